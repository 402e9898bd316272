/*
 * Drives the Terminal tab against the stub unit. A typed :GD# command must come back in the
 * response area, and the Init button must be enabled for a unit at its starting position. Pressing
 * Init must send the date, location and other setup commands. The button must then be disabled
 * once a unit reporting a different position is selected.
 */
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javax.swing.JButton;

import org.junit.Test;

public class TerminalTabTest {

    @Test
    public void typedCommandAndInitializeAtHome() throws Exception {
        Harness.selectUnit();
        Harness.showTab("Terminal");
        Harness.enter(TerminalTab.class, "Cmd1", ":GD#");
        Harness.click(TerminalTab.class, "Send1");
        Harness.waitForText(TerminalTab.class, "Response", "+90*00:00#\n", 5000);

        JButton init = (JButton) Harness.get(TerminalTab.class, "InitButton");
        assertTrue(init.isEnabled());
        Harness.onEdt(init::doClick);
        // Init's own replies are appended ahead of the earlier :GD# answer, so the wait matches
        // the whole joined text, not just the newest line.
        Harness.waitForText(TerminalTab.class, "Response", "1100:00:00.0#\n+90*00:00#", 5000);
        // The :SC command carries today's date as MM/dd/yy, so the expected command is built from
        // the clock rather than fixed.
        String date = LocalDate.now().format(DateTimeFormatter.ofPattern("MM/dd/yy"));
        Harness.waitFor(() -> Harness.received(":SC" + date + "#"), 5000);
        assertTrue(Harness.received(":U#") && Harness.received(":PO#") && Harness.received(":SL"));

        // --away makes the stub report a different RA and Dec, which is the case where Init must
        // be refused.
        Harness.selectUnit("--away");
        Harness.showTab("Terminal");
        assertTrue(!init.isEnabled());
    }
}
