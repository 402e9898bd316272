/*
 * Tests the Data tab's NVM handling. It reads a unit into the tab's byte table, saves the table to
 * a text file and writes it to units of another size. It also calls the model refit methods
 * directly by reflection. The stub's NVM starts filled by pattern, so expected bytes and words are
 * computed here.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import javax.swing.JOptionPane;

import org.junit.Test;

public class NvmTabTest {

    /** The stand-in's starting NVM pattern. */
    static byte pattern(int adr) { return (byte) (adr * 7 + adr / 97); }

    /**
     * Builds the expected :Gmw reply: eight 16-bit words, low byte first, comma-separated with a
     * closing #. A negative value takes the bytes from pattern at adr; otherwise every byte is
     * value, so 5 gives 1285 eight times.
     */
    static String words(int adr, int value) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            int lo = value < 0 ? pattern(adr + 2 * i) & 0xff : value, hi = value < 0 ? pattern(adr + 2 * i + 1) & 0xff : value;
            s.append(i > 0 ? "," : "").append(lo + 256 * hi);
        }
        return s + "#";
    }

    /** A stalled machine can answer later than the 50 ms the tab waits at 115200 baud; such a transfer ends in "Timeout" and runs again, up to five times. */
    static void transfer(String button) throws Exception {
        for (int tries = 0; tries < 5; tries++) {
            Harness.clear(NvmTab.class, "Results");
            Harness.clickLater(NvmTab.class, button);
            Harness.answer("cycle Power", JOptionPane.OK_OPTION);
            Harness.waitForText(NvmTab.class, "Results", "Completed Load", 600000);
            Harness.onEdt(() -> { });  // done() goes on to reconnect at 9600 baud
            // After five timed-out runs the loop returns without failing, and the later assertions
            // decide.
            if (!Harness.text(NvmTab.class, "Results").contains("\"Timeout\"")) return;
        }
    }

    /** Runs the tab's model refit on an image whose model blocks hold block numbers and 0xFF. */
    static byte[] refit(String method, int fullHalves, int halfBlocks) throws Exception {
        Object tab = Harness.window().getComponentAt(Harness.tabs.indexOfTab("Data"));
        Field f = NvmTab.class.getDeclaredField("nvmTable");
        f.setAccessible(true);
        byte[] nvm = (byte[]) f.get(tab);
        // 0x55 marks bytes outside the model area, so a refit that writes past 0x2FFF shows up.
        java.util.Arrays.fill(nvm, (byte) 0x55);
        for (int adr = 0x1000; adr < 0x3000; adr++) {
            int half = (adr - 0x1000) / 0x400;
            // The area 0x1000 to 0x2FFF is split into eight halves of 0x400 bytes. A half below
            // halfBlocks holds its own index. Otherwise even halves hold half/2, and odd halves
            // hold -1 unless below fullHalves. With 0 and 0 this gives 0, -1, 1, -1, 2, -1, 3, -1.
            nvm[adr] = half < halfBlocks ? (byte) half : half % 2 == 0 || half < fullHalves ? (byte) (half / 2) : -1;
        }
        Harness.clear(NvmTab.class, "Results");
        java.lang.reflect.Method m = NvmTab.class.getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(tab);
        return nvm;
    }

    @Test
    public void shrinkingCountsOnlyOverwrittenData() throws Exception {
        byte[] nvm = refit("shrinkModel", 0, 0);
        // Shrinking packs the even halves, so block n lands at 0x1000 + n * 0x400 and 0x2000 reads
        // -1.
        for (int block = 0; block < 4; block++) assertEquals(block, nvm[0x1000 + block * 0x400]);
        assertEquals(-1, nvm[0x2000]);
        assertTrue(!Harness.text(NvmTab.class, "Results").contains("discarded"));
        refit("shrinkModel", 2, 0);
        // With fullHalves 2, half 1 holds data instead of -1, and its 1024 bytes are reported as
        // discarded.
        assertTrue(Harness.text(NvmTab.class, "Results").contains("\n1024 Points discarded to fit smaller NVM."));
    }

    @Test
    public void expandingSpreadsTheHalfBlocks() throws Exception {
        byte[] nvm = refit("expandModel", 0, 4);
        for (int adr = 0x1000; adr < 0x3000; adr++)
            assertEquals(Integer.toHexString(adr), (adr - 0x1000) % 0x800 < 0x400 ? (adr - 0x1000) / 0x800 : -1, nvm[adr]);
        assertEquals(0x55, nvm[0x3000]);
    }

    @Test
    public void readUnitToFileAndFileToUnit() throws Exception {
        mount unit = Harness.selectUnit("--nvm", "8K");
        Harness.showTab("Data");
        transfer("ReadNVM");
        Field f = NvmTab.class.getDeclaredField("nvmTable");
        f.setAccessible(true);
        byte[] nvm = (byte[]) f.get(Harness.tabs.getComponentAt(Harness.tabs.indexOfTab("Data")));
        // The first 970 bytes come back rotated, so nvm[0] is pattern(123) and nvm[847] is
        // pattern(0).
        for (int i = 0; i < 970; i++) assertEquals(pattern((i + 123) % 970), nvm[i]);
        assertEquals(pattern(0x1FFF), nvm[0x1FFF]);

        File saved = File.createTempFile("nvm", ".txt");
        Harness.clickLater(NvmTab.class, "WriteFile");
        Harness.chooseFile(NvmTab.class, saved);
        Harness.onEdt(() -> { });
        List<String> lines = Files.readAllLines(saved.toPath());
        assertEquals(512, lines.size());
        assertEquals(String.join("", Collections.nCopies(16, "0,")), lines.get(80));
        assertEquals(pattern(0x1FF0) + ",", lines.get(511).substring(0, lines.get(511).indexOf(',') + 1));

        // The same 8K data to a 16K unit: the model's half blocks spread out up to 0x2FFF, and the
        // PEM curve is saved unrotated afterwards.
        mount big = Harness.selectUnit("--nvm", "16K");
        Harness.showTab("Data");
        transfer("WriteNVM");
        // On the 16K unit, data from 0x1800 appears at 0x2000, 0xFF fills 0x2400, and data from
        // 0x1C00 sits at 0x2800.
        assertEquals(words(0x1800, -1), big.GetResponse(":Gmw8192,8#"));
        assertEquals(words(0, 255), big.GetResponse(":Gmw9216,8#"));
        assertEquals(words(0x1C00, -1), big.GetResponse(":Gmw10240,8#"));
        Harness.clickLater(NvmTab.class, "WriteFile");
        Harness.chooseFile(NvmTab.class, saved);
        Harness.onEdt(() -> { });
        // 61 lines are 976 bytes, covering the 970-byte rotated region.
        assertEquals(lines.subList(0, 61), Files.readAllLines(saved.toPath()).subList(0, 61));

        unit = Harness.selectUnit("--nvm", "8K");
        Harness.showTab("Data");
        File small = File.createTempFile("nvm", ".txt");
        Files.write(small.toPath(), Collections.nCopies(100, String.join("", Collections.nCopies(16, "5,"))));
        Harness.clickLater(NvmTab.class, "ReadFile");
        Harness.chooseFile(NvmTab.class, small);
        transfer("WriteNVM");
        // The file holds 1600 bytes of 5; they show at 0x400 and 0x630, while 0x440, 0x5B0 and
        // 0x700 keep the starting pattern.
        assertEquals(words(0x400, 5), unit.GetResponse(":Gmw1024,8#"));
        assertEquals(words(0x440, -1), unit.GetResponse(":Gmw1088,8#"));
        assertEquals(words(0x5B0, -1), unit.GetResponse(":Gmw1456,8#"));
        assertEquals(words(0x630, 5), unit.GetResponse(":Gmw1584,8#"));
        assertEquals(words(0x700, -1), unit.GetResponse(":Gmw1792,8#"));
        saved.delete();
        small.delete();
    }
}
