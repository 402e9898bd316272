/*
 * Covers firmware update checks and loads against a local update site and the stub unit. Selecting
 * a unit checks the site and shows or hides the Load tab's web button. Loading from the site must
 * deliver each firmware part unchanged and leave no temporary files. The instructions window and
 * the keypad tab's site and zip loads are tested as well.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTextArea;

import org.junit.Test;

public class UpdateSiteTest {

    /**
     * Results is cleared before selecting so the wait cannot match a message left by an earlier
     * selection. The options go to the stub unit, and the update check may take up to 20 s.
     */
    static void selectAndCheck(String message, String... options) throws Exception {
        Harness.clear(UnitTab.class, "Results");
        Harness.selectUnit(options);
        Harness.waitForText(UnitTab.class, "Results", message, 20000);
        Harness.showTab("Load");
    }

    static boolean webButtonShown() throws Exception { return ((JButton) Harness.get(DownloadTab.class, "WebButton")).isVisible(); }

    @Test
    public void updateCheckAfterSelectingAUnit() throws Exception {
        Harness.startSite();
        selectAndCheck("A Firmware update is available");
        assertTrue(webButtonShown());
        // A unit already reporting CU1-P02-16 is the case where the site offers nothing newer.
        selectAndCheck("No firmware update is available", "--version", "CU1-P02-16");
        assertTrue(!webButtonShown());
        Harness.stopSite();
        // With the site stopped the check cannot complete, which must be reported as undetermined
        // and must also hide the button.
        selectAndCheck("Unable to determine if firmware update is available");
        assertTrue(!webButtonShown());
    }

    @Test
    public void updateFromInternetLoadsTheSitesZip() throws Exception {
        Harness.startSite();
        File saved = Files.createTempDirectory("saved").toFile();
        // --save makes the stub write each received file into this directory, so the sent bytes
        // can be compared with the site's copies.
        selectAndCheck("A Firmware update is available", "--save", saved.getPath());
        Harness.clear(DownloadTab.class, "Results");
        Harness.click(DownloadTab.class, "WebButton");
        LoadTabTest.waitForEnd();
        for (String part : new String[] {"CU1-P02-16.pt2", "CU1-P02-16.pt1"})
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/site/firmware/cpx", part)), Files.readAllBytes(new File(saved, part).toPath()));
        // The stub takes its new version from the received .pt2 name, so the summary shows
        // CU1-P02-16 only if that file arrived whole.
        assertTrue(Harness.text(UnitTab.class, "Summary").endsWith("Firmware Version: CU1-P02-16"));
        // Both the downloaded zip and the folder it was unpacked into must be gone after the load.
        assertTrue(!new File("tempFile.zip").exists());
        assertTrue(!WindowTest.fileList().get(0).getParentFile().exists());
    }

    @Test
    public void instructionsOpenTheirWindow() throws Exception {
        Harness.selectUnit();
        Harness.showTab("Load");
        // Clicking twice must open two instruction windows, and each must hold the steps exactly
        // once.
        Harness.click(DownloadTab.class, "helpButton");
        Harness.click(DownloadTab.class, "helpButton");
        int shown = 0;
        for (Frame f : Frame.getFrames())
            if (f.isShowing() && f.getTitle().contains("Instructions for GTOCP4/5 Download")) {
                String text = Harness.find(f, JTextArea.class).getText();
                assertTrue(text, text.contains("1) Save") && text.indexOf("1) Save") == text.lastIndexOf("1) Save"));
                shown++;
            }
        assertEquals(2, shown);
    }

    @SuppressWarnings("unchecked")
    static TreeSet<String> keypadFiles() throws Exception {
        TreeSet<String> names = new TreeSet<>();
        for (File f : (ArrayList<File>) Harness.get(keypadTab.class, "fileList")) names.add(f.getName());
        return names;
    }

    /**
     * The empty EDT task returns only after GUI work queued before it has run, so the file list is
     * final when read.
     */
    static void waitForKeypadLoad() throws Exception {
        Harness.waitForText(keypadTab.class, "Results", "Completed Download", 20000);
        Harness.onEdt(() -> { });
    }

    @Test
    public void keypadTabLoadsFromTheSiteAndFromAZip() throws Exception {
        Harness.startSite();
        selectAndCheck("A Firmware update is available");
        Harness.showTab("Keypad");
        String log = Harness.text(keypadTab.class, "Results");
        assertTrue(log, log.contains("Latest Firmware: KP5-3.1\nLatest Database: KPDB-2026-11"));
        assertTrue(((JButton) Harness.get(keypadTab.class, "WebButton")).isVisible());
        assertTrue(((JButton) Harness.get(keypadTab.class, "LocalButton")).isVisible());

        // Ticking database adds the keypad database to the web load, which is why two files are
        // expected.
        JCheckBox database = (JCheckBox) Harness.get(keypadTab.class, "database");
        Harness.onEdt(() -> database.setSelected(true));
        Harness.clear(keypadTab.class, "Results");
        Harness.click(keypadTab.class, "WebButton");
        waitForKeypadLoad();
        assertEquals("[KP5-3.1.kpf, KPDB-2026-11.kdb]", keypadFiles().toString());
        assertTrue(!new File("tempFile.zip").exists());
        // The port was reopened by scriptedLoad; a pty takes no parity, so it stays closed here.
        mount unit = UnitTab.getMount();
        assertEquals(2500, unit.rxTimeout);
        assertEquals(0, unit.unitParity);

        // The zip holds only a firmware file, so the local load must list just that one.
        File zip = WindowTest.zip("KP5-3.2.kpf");
        Harness.clear(keypadTab.class, "Results");
        // The click is queued without waiting because it opens a file chooser that chooseFile must
        // answer.
        Harness.clickLater(keypadTab.class, "LocalButton");
        Harness.chooseFile(keypadTab.class, zip);
        waitForKeypadLoad();
        assertEquals("[KP5-3.2.kpf]", keypadFiles().toString());
    }
}
