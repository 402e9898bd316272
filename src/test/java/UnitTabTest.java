/*
 * Exercises the Unit tab's port and unit selection. Choosing a port reads the unit's serial
 * number, firmware and licence mask into Summary and Results. A port with no answering unit leaves
 * no mount and shows a retry button. Scanning finds the single stub unit. Choosing from the unit
 * list must match the whole port name, checked by swapping the tab's static mount list through
 * reflection and restoring it afterwards.
 */
import static org.junit.Assert.assertTrue;

import java.awt.Choice;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.LinkedList;

import javax.swing.JButton;

import org.junit.Test;

import com.fazecast.jSerialComm.SerialPort;

public class UnitTabTest {

    @Test
    public void choosingThePortSelectsTheUnitAndReportsItsLicence() throws Exception {
        // --mask sets the stub's licence values, and 388 is a mask the tab reports as including
        // Keypad Modeling.
        Harness.selectUnit("--mask", "388");
        String summary = Harness.text(UnitTab.class, "Summary");
        assertTrue(summary, summary.startsWith("Serial Number: 4711 on PTY Device\nFirmware Version: CU1-P02-15"));
        Harness.waitForText(UnitTab.class, "Results", "Keypad Modeling", 5000);

        // Results is cleared first so the following wait and the absence check see only what the
        // second selection writes.
        Harness.clear(UnitTab.class, "Results");
        Harness.selectUnit("--mask", "132");
        Harness.waitForText(UnitTab.class, "Results", "Unit Selected.", 5000);
        assertTrue(!Harness.text(UnitTab.class, "Results").contains("Keypad Modeling"));
    }

    @Test
    public void aPortWithoutUnitOffersTryAgain() throws Exception {
        // The port is opened with nothing answering, so selection must time out and report that no
        // mount was found.
        Harness.startEmptyPort();
        Harness.window();
        // Choosing "(disconnect)" first makes the later choice of the port a real change of
        // selection.
        Harness.chooseItem(Harness.get(UnitTab.class, "PortList"), "(disconnect)");
        Harness.chooseItem(Harness.get(UnitTab.class, "PortList"), "PTY Device");
        Harness.waitForText(UnitTab.class, "Results", "Mount not found on PTY Device", 1000);
        assertTrue(((JButton) Harness.get(UnitTab.class, "tryAgain")).isVisible());
        assertTrue(UnitTab.getMount() == null);
    }

    @Test
    public void scanPortsSelectsTheSingleUnit() throws Exception {
        Harness.startMount();
        Harness.window();
        Harness.onEdt(() -> ((JButton) get("ScanPorts")).doClick());
        // The scan disables its button while it runs; waiting for it to come back enabled is how
        // the test knows the scan is over.
        Harness.waitFor(() -> ((JButton) get("ScanPorts")).isEnabled(), 60000);
        assertTrue(Harness.text(UnitTab.class, "Summary").startsWith("Serial Number: 4711 on PTY Device"));
        assertTrue(((Choice) get("UnitList")).getItem(0).equals("SN 4711 on PTY Device"));
        assertTrue(UnitTab.getMount().PortName.equals("PTY Device"));
    }

    @Test
    public void choosingAUnitMatchesItsWholePortName() throws Exception {
        Harness.window();
        // Both mounts wrap /dev/null only so they can exist; only their PortName values matter
        // here.
        mount com10 = new mount(SerialPort.getCommPort("/dev/null")), com1 = new mount(SerialPort.getCommPort("/dev/null"));
        com10.PortName = "COM10";
        com1.PortName = "COM1";
        // ListOfMounts is static and non-public, so reflection swaps in the two test mounts, and
        // the old list is put back in the finally block so later tests see the real one.
        Field list = UnitTab.class.getDeclaredField("ListOfMounts");
        list.setAccessible(true);
        Object ports = list.get(null);
        list.set(null, new LinkedList<>(Arrays.asList(com10, com1)));
        try {
            Choice units = (Choice) get("UnitList");
            // COM1 is listed before COM10, so a match on a name prefix would wrongly land on the
            // COM1 mount.
            Harness.onEdt(() -> { units.removeAll(); units.add("(select one)"); units.add("SN 1 on COM1"); units.add("SN 10 on COM10"); });
            Harness.chooseItem(units, "SN 10 on COM10");
            assertTrue(UnitTab.getMount() == com10);
            assertTrue(!Harness.text(UnitTab.class, "Results").contains("on COM1\n"));
        } finally {
            list.set(null, ports);
        }
    }

    /**
     * Wraps the checked exception so the lookup can be used inside lambdas passed to onEdt and
     * waitFor.
     */
    static Object get(String name) {
        try { return Harness.get(UnitTab.class, name); } catch (Exception e) { throw new RuntimeException(e); }
    }
}
