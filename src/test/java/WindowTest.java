/*
 * Checks the main window's tab layout and how the Load tab builds its list of files to load. Given
 * a zip, only the .pt files are kept, with pt2 first, unpacked into a private folder. A single
 * part file is used as it is. A file that cannot be loaded empties the list after a dialog. The
 * zip helper is shared with the update-site tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

import org.junit.Test;

import com.fazecast.jSerialComm.SerialPort;

public class WindowTest {

    @Test
    public void windowHoldsTheEightTabs() throws Exception {
        JTabbedPane tabs = Harness.window();
        String[] titles = {"Unit", "Ethernet", "WiFi", "Load", "Terminal", "Data", "Encoder", "Keypad"};
        assertEquals(titles.length, tabs.getTabCount());
        for (int i = 0; i < titles.length; i++) assertEquals(titles[i], tabs.getTitleAt(i));
    }

    /**
     * Each entry's content is "data of " plus its name, so tests can tell which entry a file came
     * from. The file is removed when the JVM exits.
     */
    static File zip(String... names) throws Exception {
        File zip = File.createTempFile("set", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                out.write(("data of " + name).getBytes());
            }
        }
        zip.deleteOnExit();
        return zip;
    }

    @SuppressWarnings("unchecked")
    static ArrayList<File> fileList() throws Exception { return (ArrayList<File>) Harness.get(DownloadTab.class, "fileList"); }

    @Test
    public void loadTabKeepsOnlyLoadableFilesWithPt2First() throws Exception {
        Harness.window();
        // Update gives the tab a mount on /dev/null, which makeList is expected to need.
        DownloadTab.Update(new mount(SerialPort.getCommPort("/dev/null")));
        DownloadTab.makeList(zip("CU1-P02-16.pt1", "docs/CU1-P02-16.pt2", "readme.txt"));
        ArrayList<File> list = fileList();
        assertEquals(2, list.size());
        assertEquals("CU1-P02-16.pt2", list.get(0).getName());
        assertEquals("CU1-P02-16.pt1", list.get(1).getName());
        File dir = list.get(0).getParentFile();
        assertEquals(dir, list.get(1).getParentFile());
        // The extracted files must sit in their own folder, not loose in the system temp
        // directory.
        assertTrue(!dir.equals(new File(System.getProperty("java.io.tmpdir"))));
        // The pt2 came from docs/ in the zip, but it is stored by its plain name.
        assertEquals("data of docs/CU1-P02-16.pt2", new String(Files.readAllBytes(list.get(0).toPath())));

        File single = File.createTempFile("CU1-P02-16", ".pt2");
        DownloadTab.makeList(single);
        assertEquals(1, fileList().size());
        assertEquals(single, fileList().get(0));

        File text = File.createTempFile("notes", ".txt");
        // makeList blocks on a dialog for a file it cannot load, so it runs on its own thread
        // while answer dismisses the dialog.
        Thread t = new Thread(() -> DownloadTab.makeList(text));
        t.start();
        Harness.answer("not loadable", JOptionPane.OK_OPTION);
        t.join();
        assertEquals(0, fileList().size());
        single.delete();
        text.delete();
    }
}
