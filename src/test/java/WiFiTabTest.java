/*
 * Tests the WiFi and Join tabs against the stub unit. The status fields come from the unit's
 * replies. Each setting is sent when entered, checked by the message shown and by reading the
 * values back in one request. Switching mode runs a background update. Joining scans for networks,
 * asks for a password, and handles a wrong password, unreadable scan results and a unit that never
 * becomes ready.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order runs idleWiFiIsReportedNotActive before the others. It needs a unit whose netmask has
 * not yet been read by an update.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WiFiTabTest {

    /**
     * Enters a value, which sends it to the unit, and asserts the exact message the tab shows in
     * reply.
     */
    static void setting(String field, String value, String message) throws Exception {
        Harness.enter(WiFiTab.class, field, value);
        assertEquals(message, Harness.text(WiFiTab.class, "ErrorMsgField"));
    }

    /** Runs first, before any update has read a netmask. */
    @Test
    public void idleWiFiIsReportedNotActive() throws Exception {
        mount unit = Harness.selectUnit();
        // :IWO0# sets the stub's WiFi mode to 0 before the tab is shown, so the tab finds WiFi
        // idle.
        unit.GetResponse(":IWO0#");
        Harness.showTab("WiFi");
        assertEquals("(Wifi Idle)", Harness.text(WiFiTab.class, "SSIDfield"));
        assertTrue(Harness.text(WiFiTab.class, "Results").startsWith("Unit WiFi is not active\nUnit is NOT reachable via WiFi"));
    }

    @Test
    public void wifiStatusSettingsAndMode() throws Exception {
        mount unit = Harness.selectUnit();
        // The stub reports the host's first non-loopback IPv4 address, so the expected IP comes
        // from the same machine.
        String ip = new Computer().IPaddresses.get(0);
        Harness.showTab("WiFi");
        assertEquals("Mount-Hotspot", Harness.text(WiFiTab.class, "SSIDfield"));
        assertEquals(ip, Harness.text(WiFiTab.class, "IPadrField"));
        assertEquals(1, ((java.awt.Choice) Harness.get(WiFiTab.class, "ModeChoice")).getSelectedIndex());

        setting("HostnameField", "scope-wifi", "Hostname successfully updated.");
        setting("apSSIDfield", "Scope-AP", "SSID successfully updated.");
        setting("apPassField", "secret123", "Password successfully updated.");
        setting("ChannelField", "9", "Channel successfully updated.");
        setting("CountryField", "DE", "Country code successfully updated.");
        // Channel 12 is outside 1 to 11, so it must be rejected with a message and never reach the
        // unit as :IAC12#.
        setting("ChannelField", "12", "Channel must from 1 to 11");
        assertTrue(!Harness.received(":IAC12#"));
        Harness.chooseItem(Harness.get(WiFiTab.class, "SecurityChoice"), "Unsecured");
        assertEquals("Security method successfully updated", Harness.text(WiFiTab.class, "ErrorMsgField"));
        Harness.chooseItem(Harness.get(WiFiTab.class, "DefaultChoice"), "Retry Indefinitely");
        assertEquals("Default mode successfully updated", Harness.text(WiFiTab.class, "ErrorMsgField"));
        // The seven queries are sent as one string, and the answers come back joined by #. The 0
        // and 2 are the values chosen for Unsecured and Retry Indefinitely.
        assertEquals("scope-wifi#Scope-AP#secret123#0#9#DE#2#", unit.GetResponse(":IWH#:IAS#:IAK#:IAE#:IAC#:IWC#:ISD#"));

        Harness.chooseItem(Harness.get(WiFiTab.class, "ModeChoice"), "Network: HomeNet");
        ((SwingWorker<?, ?>) Harness.get(WiFiTab.class, "UpdateTask")).get();
        Harness.assertChangedOnEdt(WiFiTab.class);
        assertTrue(Harness.received(":IWO2#"));
        assertEquals("HomeNet", Harness.text(WiFiTab.class, "SSIDfield"));
    }

    /**
     * Each network row is a panel whose first component is its join button.
     */
    static List<JButton> networks() throws Exception {
        List<JButton> buttons = new ArrayList<>();
        for (Component box : ((JPanel) Harness.get(JoinTab.class, "ScrollBox")).getComponents())
            buttons.add((JButton) ((JPanel) box).getComponent(0));
        return buttons;
    }

    static void scan() throws Exception {
        Harness.showTab("WiFi");
        Harness.click(JoinTab.class, "scanButton");
        // The scan button shows another label while a scan runs, and the label returning marks the
        // end.
        Harness.waitFor(() -> ((JButton) Harness.get(JoinTab.class, "scanButton")).getText().equals("Scan for Wi-Fi Networks"), 20000);
    }

    @Test
    public void joinNetworkScansAndJoins() throws Exception {
        Harness.selectUnit();
        scan();
        List<String> names = new ArrayList<>();
        for (JButton b : networks()) names.add(b.getText());
        // Only the stub's three networks appear as buttons, though its scan list also includes the
        // unit's own hot spot.
        assertEquals("[HomeNet, Observatory, Cafe]", names.toString());

        // The button is clicked on the EDT, and answer then fills the password dialog it opens.
        // The stub takes a second join request before it reports the result.
        Harness.onEdt(networks().get(1)::doClick);
        Harness.answer("Password", JOptionPane.OK_OPTION, "dark&sky#42");
        Harness.waitForText(JoinTab.class, "netStatusField", "Connected to Observatory", 20000);

        Harness.onEdt(networks().get(0)::doClick);
        Harness.answer("Password", JOptionPane.OK_OPTION, "wrong");
        // A wrong password brings up a second dialog reporting the failure, which must be
        // dismissed before the status shows it.
        Harness.answer("Failed", JOptionPane.OK_OPTION);
        Harness.waitForText(JoinTab.class, "netStatusField", "Join Failed", 5000);
        Harness.assertChangedOnEdt(JoinTab.class);

        // Quotes in the hot spot's name leave the unit's scan list unreadable.
        Harness.enter(WiFiTab.class, "apSSIDfield", "Dome \"A\"");
        scan();
        assertEquals("Unable to read the scan results.", Harness.text(JoinTab.class, "netStatusField"));

        // A unit that never reports the network ready: the join gives up.
        Harness.selectUnit("--not-ready");
        scan();
        Harness.onEdt(networks().get(2)::doClick);
        Harness.waitForText(JoinTab.class, "netStatusField", "The unit is not ready on 'Cafe'.", 60000);
    }
}
