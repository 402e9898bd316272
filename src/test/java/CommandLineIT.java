/*
 * Runs the packaged jar as a separate process and checks its printed messages and exit code
 * against the mount.sh stub started through Harness. Each call to run starts a fresh process, and
 * the static exit code belongs to the latest call only.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The command line, run from the built jar as a user runs it. */
public class CommandLineIT {
    static int exitCode;

    /**
     * Output and errors are merged and read to the end before waitFor, so the child cannot block
     * on a full pipe.
     */
    static String run(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList("java", "-jar", "target/serial-utilities-1.0.jar"));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = p.getInputStream().read(buf)) > 0; ) out.write(buf, 0, n);
        exitCode = p.waitFor();
        return out.toString();
    }

    @Test
    public void findsAndLoadsTheUnit() throws Exception {
        File saved = Files.createTempDirectory("saved").toFile();
        Harness.startMount("--save", saved.getPath());
        assertTrue(run("PTY").contains("Success: Found Unit on PTY Device"));
        assertEquals(0, exitCode);

        File pt2 = new File(Files.createTempDirectory("fw").toFile(), "CU1-P02-21.pt2");
        Files.write(pt2.toPath(), LoadTabTest.firmware(2000));
        assertTrue(run("PTY", "load", pt2.getPath()).contains("Success: Download Complete"));
        // The stub was started with --save, so the loaded file lands in that folder under its own
        // name and must equal the 2000 generated bytes.
        assertArrayEquals(LoadTabTest.firmware(2000), Files.readAllBytes(new File(saved, pt2.getName()).toPath()));

        assertTrue(run("PTY", "load").contains("Error: Filename not Specified"));
        assertTrue(run("PTY", "erase").contains("Error: Unrecognized Directive: erase"));
        assertTrue(run("NoSuchPort").contains("Error: Unit not found on NoSuchPort"));
        // This exit code is from the NoSuchPort run; the earlier error runs are checked only by
        // their text.
        assertTrue(exitCode != 0);
    }

    @Test
    public void aPortWithoutUnitIsNotReportedFound() throws Exception {
        Harness.startEmptyPort();
        String out = run("PTY");
        assertTrue(out, out.contains("Error: Unit not found on PTY"));
        assertTrue(exitCode != 0);
    }
}
