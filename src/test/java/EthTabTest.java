/*
 * Drives the Ethernet tab against the mount.sh stub. It checks the status shown on opening, enters
 * hostname, address and mask values, and reads back what the unit stored through the mount that
 * Harness.selectUnit returns. It then switches the address mode and pings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.JButton;
import javax.swing.SwingWorker;

import org.junit.Test;

public class EthTabTest {

    @Test
    public void ethernetStatusSettingsModeAndPing() throws Exception {
        mount unit = Harness.selectUnit();
        Computer pc = new Computer();
        // The tab must show this computer's first address as the unit's address.
        String ip = pc.IPaddresses.get(0);
        Harness.showTab("Ethernet");
        assertEquals(ip, Harness.text(EthTab.class, "IPadrField"));
        assertEquals("Connected to Something", Harness.text(EthTab.class, "ConnectionField"));
        String log = Harness.text(EthTab.class, "Results");
        assertTrue(log, log.contains("Unit Subnet is " + pc.SubNets.get(0)) && log.contains("Subnet match between unit and this computer"));

        Harness.enter(EthTab.class, "HostnameField", "scope-01");
        assertEquals("Hostname successfully updated.", Harness.text(EthTab.class, "ErrorMsgField"));
        assertEquals("scope-01#", unit.GetResponse(":ICH#"));
        Harness.enter(EthTab.class, "HostnameField", "ab");
        assertTrue(Harness.text(EthTab.class, "ErrorMsgField").startsWith("Hostname must be at least 3"));
        Harness.enter(EthTab.class, "HostnameField", "bad_name");
        assertTrue(Harness.text(EthTab.class, "ErrorMsgField").startsWith("Hostname must contain only"));
        // Rejected names must never reach the unit; received searches the stub's log of commands.
        assertTrue(!Harness.received(":ICHab#") && !Harness.received(":ICHbad_name#"));

        // Keeps the address up to its last dot, so a.b.c.d becomes a.b.c. and entering 77 yields
        // a.b.c.77.
        String base = ip.substring(0, ip.lastIndexOf('.') + 1);
        Harness.enter(EthTab.class, "DefIP4", "77");
        assertEquals("Default Subnet successfully updated.", Harness.text(EthTab.class, "ErrorMsgField"));
        assertEquals(base + "77#", unit.GetResponse(":ICP#"));
        // The expected gateway is the subnet under the first netmask, with a final .0 turned into
        // .1.
        assertEquals(pc.GetSubnet(ip, pc.NetMasks.get(0)).replaceAll("\\.0$", ".1") + "#", unit.GetResponse(":ICG#"));
        Harness.enter(EthTab.class, "Mask3", "0");
        assertEquals("255.255.0.0#", unit.GetResponse(":ICN#"));
        // Widening the mask also recomputes the gateway from the wider subnet.
        assertEquals(pc.GetSubnet(ip, "255.255.0.0").replaceAll("\\.0$", ".1") + "#", unit.GetResponse(":ICG#"));
        Harness.enter(EthTab.class, "Mask1", "254");
        assertEquals("Subnet Mask must begin with 255.", Harness.text(EthTab.class, "ErrorMsgField"));

        Harness.chooseItem(Harness.get(EthTab.class, "DHCPchoice"), "Peer-to-Peer");
        ((SwingWorker<?, ?>) Harness.get(EthTab.class, "UpdateTask")).get();
        Harness.assertChangedOnEdt(EthTab.class);
        assertTrue(Harness.received(":ICD2#"));
        assertEquals("2#", unit.GetResponse(":ICD#"));

        JButton ping = (JButton) Harness.get(EthTab.class, "PingButton");
        assertTrue(ping.isVisible());
        Harness.onEdt(ping::doClick);
        Harness.waitForText(EthTab.class, "Results", "Ping successful", 10000);
        Harness.assertChangedOnEdt(EthTab.class);
    }
}
