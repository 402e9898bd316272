/*
 * Tests firmware loading through the Load tab. Each test starts the mount.sh stub with a fresh
 * --save folder and feeds a .pt file or a zip through the tab's file chooser. It then compares
 * what the stub saved with bytes regenerated from the same seed. Dialogs are answered from the
 * test thread while the tab waits for them, and waitForEnd judges the result by the last line of
 * the Results log.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;

import org.junit.Test;

import com.fazecast.jSerialComm.SerialPort;

public class LoadTabTest {
    /**
     * unit replaces this folder and assertLoaded reads from it, so unit must run first in each
     * test.
     */
    static File saved;

    static byte[] firmware(int size) {
        byte[] data = new byte[size];
        // The size is the seed, so equal sizes give equal bytes; saved copies are checked by
        // regenerating them.
        new Random(size).nextBytes(data);
        return data;
    }

    static File zip(String... names) throws Exception {
        File zip = File.createTempFile("firmware", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < names.length; i++) {
                out.putNextEntry(new ZipEntry(names[i]));
                // Entry i holds 1000 + 700 * i bytes, so a three-entry zip has 1000, 1700 and
                // 2400.
                out.write(firmware(1000 + 700 * i));
            }
        }
        return zip;
    }

    static mount unit(String... options) throws Exception {
        saved = Files.createTempDirectory("saved").toFile();
        String[] all = new String[options.length + 2];
        all[0] = "--save";
        all[1] = saved.getPath();
        System.arraycopy(options, 0, all, 2, options.length);
        mount unit = Harness.selectUnit(all);
        Harness.showTab("Load");
        return unit;
    }

    static void load(File file) throws Exception {
        Harness.clear(DownloadTab.class, "Results");
        // The chooser is modal, so the button is pressed later on the event thread while this
        // thread goes on to pick the file.
        Harness.clickLater(DownloadTab.class, "ChooseFile");
        Harness.chooseFile(DownloadTab.class, file);
        waitForEnd();
    }

    static void waitForEnd() throws Exception {
        // (?s) lets .* span lines; the wait ends on either final line and only then asserts
        // success, so an abort fails without waiting the full two minutes.
        Harness.waitFor(() -> Harness.text(DownloadTab.class, "Results").matches("(?s).*(Completed Download|Download Aborted)\n"), 120000);
        assertTrue(Harness.text(DownloadTab.class, "Results").endsWith("Completed Download\n"));
    }

    static void assertLoaded(String name, int size) throws Exception {
        assertArrayEquals(name, firmware(size), Files.readAllBytes(new File(saved, name).toPath()));
    }

    @Test
    public void loadsALocalPt2AndThenAZip() throws Exception {
        unit();
        File pt2 = new File(Files.createTempDirectory("fw").toFile(), "CU1-P02-16.pt2");
        Files.write(pt2.toPath(), firmware(1000));
        load(pt2);
        assertLoaded("CU1-P02-16.pt2", 1000);
        assertTrue(Harness.text(DownloadTab.class, "Results").contains("Download complete"));
        // After a load, the Unit tab's summary shows the version taken from the file name.
        assertTrue(Harness.text(UnitTab.class, "Summary").endsWith("Firmware Version: CU1-P02-16"));

        load(zip("CU1-P02-17.pt1", "CU1-P02-17.pt2"));
        assertLoaded("CU1-P02-17.pt1", 1000);
        assertLoaded("CU1-P02-17.pt2", 1700);
        assertTrue(Harness.text(UnitTab.class, "Summary").endsWith("Firmware Version: CU1-P02-17"));
    }

    @Test
    public void skipsAPartForOtherHardware() throws Exception {
        unit();
        // Only the first entry has a different hardware prefix; it is reported and not saved,
        // while the other entries still load at their positional sizes.
        load(zip("CU9-P02-18.pt1", "CU1-P02-18.pt2", "CU1-P02-18.pt3"));
        assertTrue(Harness.text(DownloadTab.class, "Results").contains("File for different HW"));
        assertTrue(!new File(saved, "CU9-P02-18.pt1").exists());
        assertLoaded("CU1-P02-18.pt2", 1700);
        assertLoaded("CU1-P02-18.pt3", 2400);
    }

    @Test
    public void unitMessageOnASingleLineIsRead() throws Exception {
        Harness.window();
        // A mount on /dev/null with canned streams lets logUnitMsg read a reply without a serial
        // device.
        mount unit = new mount(SerialPort.getCommPort("/dev/null"));
        unit.inStream = new ByteArrayInputStream("File for different HW  \r\n".getBytes());
        unit.outStream = new ByteArrayOutputStream();
        unit.rxTimeout = 100;
        DownloadTab.Update(unit);
        Method logUnitMsg = DownloadTab.class.getDeclaredMethod("logUnitMsg");
        logUnitMsg.setAccessible(true);
        // The trailing spaces and CR LF are removed from the returned message.
        assertEquals("File for different HW", logUnitMsg.invoke(null));
    }

    @Test
    public void unitStuckInLoadModeLoadsWithoutErasing() throws Exception {
        unit("--load-mode");
        assertTrue(Harness.text(UnitTab.class, "Results").contains("This unit is stuck in a download mode."));
        // A unit in load mode reports no version, so it is handled as firmware 1.0.
        Harness.clear(DownloadTab.class, "Results");
        Harness.clickLater(DownloadTab.class, "ChooseFile");
        // The dialogs come before and after the file choice; each answer waits until the dialog's
        // thread blocks in it.
        Harness.answer("upper RS-232", JOptionPane.YES_OPTION);
        Harness.chooseFile(DownloadTab.class, zip("CU1-P02-19.pt2"));
        Harness.answer("cycle Power", JOptionPane.OK_OPTION);
        waitForEnd();
        assertLoaded("CU1-P02-19.pt2", 1000);
        // The stub never logging :ds# is how this test sees that nothing was erased.
        assertTrue(!Harness.received(":ds#"));
    }

    @Test
    public void oldFirmwareAsksForPowerCycleBetweenFiles() throws Exception {
        unit("--version", "CU1-P01-08");
        Harness.clear(DownloadTab.class, "Results");
        Harness.clickLater(DownloadTab.class, "ChooseFile");
        Harness.answer("upper RS-232", JOptionPane.YES_OPTION);
        Harness.chooseFile(DownloadTab.class, zip("CU1-P01-09.pt2", "CU1-P01-09.pt1"));
        // Each of the two files brings its own power-cycle prompt at this older version.
        Harness.answer("cycle Power", JOptionPane.OK_OPTION);
        Harness.answer("cycle Power", JOptionPane.OK_OPTION);
        waitForEnd();
        assertLoaded("CU1-P01-09.pt2", 1000);
        assertLoaded("CU1-P01-09.pt1", 1700);
    }
}
