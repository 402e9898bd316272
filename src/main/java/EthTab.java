/*
 * Shows and edits a mount's Ethernet settings in a two-tab Swing panel: live status on one tab,
 * default address, mask, gateway and hostname on the other. The static Update method pulls
 * Ethernet data from a mount and fills the labels, the DHCP menu and the four-field dotted-quad
 * groups. It also logs whether this computer shares a subnet with the unit. actionPerformed checks
 * user edits to those fields, restores them from the mount on error, and otherwise sends new
 * hostname or address commands. All widgets and the selected mount are static, so every EthTab
 * instance shares them, and Update must run before any listener that uses SelectedMount or ThisPC.
 */
import java.awt.Choice;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class EthTab extends JPanel implements ActionListener
{
	private static final long serialVersionUID = 1L;
	/**
	 * Picks which branch doInBackground runs for a given task.
	 */
	private enum TaskMode
	{
		Periodic,
		Once,
		Ping
	}
	/**
	 * Each request builds a new task, because a SwingWorker can be executed only once;
	 * doInBackground runs off the event thread.
	 */
	class task extends SwingWorker<Void, Void> {

		TaskMode taskmode;
		public task(TaskMode mode)
		{
			this.taskmode = mode;
		}
		
		@Override
		public Void doInBackground() throws Exception
		{
			if(taskmode == TaskMode.Periodic)
			{
				int sleepInterval = 2000;
				// Integer division gives 31000/2000 = 15 polls at most, about 30 seconds in all.
				int retries = 31000/sleepInterval; // time out after ~30s
				do {
					SelectedMount.shortSleep(sleepInterval);
					// Update changes Swing components, so it runs on the event thread.
					SwingUtilities.invokeAndWait(() -> { try { Update(SelectedMount); } catch (Exception e) { throw new RuntimeException(e); } });
					retries--;
				} while (SelectedMount.ethIP.equals("0.0.0.0") && retries > 0); // wait for a new IP
			}
			else if(taskmode == TaskMode.Ping)
			{
				// This code runs on the worker thread, so button and log changes are posted to the
				// event thread. Disabling the button stops a second ping from starting while this
				// one waits.
				SwingUtilities.invokeLater(() -> PingButton.setEnabled(false));
				// TryPing is called here on the background thread, so the UI stays responsive
				// while it waits for a reply.
				if(ThisPC.TryPing(SelectedMount.ethIP))
					SwingUtilities.invokeLater(() -> Log("Ping successful"));
				else
					SwingUtilities.invokeLater(() -> Log("No reply to Ping"));
				SwingUtilities.invokeLater(() -> PingButton.setEnabled(true));
			}
			return null;
		} // end of doInBackground()
		
		/**
		 * Nothing is left to do on completion; results were already posted to the UI inside
		 * doInBackground.
		 */
		@Override
		public void done()
		{

		} // end of done()

	} // end of private class task
	/**
	 * Holds only the most recently started task; a new one replaces the reference without
	 * cancelling the previous one.
	 */
	private static task UpdateTask;
	/**
	 * Stays null until Update is called; the DHCP listener and actionPerformed dereference it
	 * without a check.
	 */
	private static mount SelectedMount = null;
	/**
	 * Rebuilt on every successful Update and used by actionPerformed to compute the subnet for a
	 * new gateway.
	 */
	private static Computer ThisPC;
	/**
	 * AWT Choice menus; the DHCP menu's selected index is the mode number sent to the mount.
	 */
	private static Choice DHCPchoice = new Choice(), ResolveChoice = new Choice();
	private static JLabel ConnectionLabel = new JLabel("Ethernet Link Status: "), ConnectionField = new JLabel("------------"), IPadrField = new JLabel("---.---.---.---"), MACfield = new JLabel("--:--:--:--:--:--");
	private static JTextArea ErrorMsgField = new JTextArea(2, 0);
	private static JTextField HostnameField = new JTextField(15);
	/**
	 * Each address is edited as four separate octet fields, three columns wide, joined with dots
	 * only when read back.
	 */
	private static JTextField DefIP1 = new JTextField(3), DefIP2 = new JTextField(3), DefIP3 = new JTextField(3), DefIP4 = new JTextField(3),
	Gate1 = new JTextField(3), Gate2 = new JTextField(3), Gate3 = new JTextField(3), Gate4 = new JTextField(3),
	Mask1 = new JTextField(3), Mask2 = new JTextField(3), Mask3 = new JTextField(3), Mask4 = new JTextField(3);
	private static JTextArea Instructions1 = new JTextArea("", 5, 31), Instructions2 = new JTextArea("", 5, 31), Results = new JTextArea("", 13, 15);
	private static JButton PingButton = new JButton("Ping Unit");

	public EthTab()
	{
		this.setLayout(new FlowLayout(FlowLayout.CENTER));
		this.setPreferredSize(new Dimension(440, 460));
		JPanel StatusPanel = new JPanel();
		JPanel AdvancedPanel = new JPanel();
		JLabel DHCPlabel = new JLabel("DHCP Mode: "), IPlabel = new JLabel("Current IP Address: ")
		, DefIPlabel = new JLabel("Default IP Address:  "), MaskLabel = new JLabel("Default Subnet Mask: "), GateLabel = new JLabel("Default Gateway IP:  ")
		, HostnameLabel = new JLabel("Hostname: "), MAClabel = new JLabel("MAC Address: "), ResolveLabel = new JLabel("Hostname Resolution: ");
		// Placeholder entries so the menus are not empty before Update fills them.
		DHCPchoice.add("-----------");
		ResolveChoice.add("-----------");

		JPanel EthPanel = new JPanel();
		EthPanel.add(ConnectionLabel);
		EthPanel.add(ConnectionField);

		JPanel DHCPpanel = new JPanel();
		DHCPpanel.add(DHCPlabel);
		DHCPpanel.add(DHCPchoice);

		JPanel IPpanel = new JPanel();
		IPpanel.add(IPlabel);
		IPpanel.add(IPadrField);

		JPanel PingPanel = new JPanel();
		PingPanel.add(PingButton);
		// Hidden until Update finds that this computer and the unit share a subnet.
		PingButton.setVisible(false);
		// All listeners point to this object, and actionPerformed tells the sources apart by
		// identity.
		PingButton.addActionListener(this);
		
		JPanel instPanel1 = new JPanel();
		instPanel1.add(Instructions1);
		Instructions1.setBackground(instPanel1.getBackground());
		Instructions1.setText("You may define the Ethernet configuration by selecting\n");
		Instructions1.append("the appropriate DHCP Mode from the Menu.\n");
		Instructions1.append("This is useful for switching between direct-connect\n");
		Instructions1.append("and network connect.");
		JPanel instPanel2 = new JPanel();
		instPanel2.add(Instructions2);
		Instructions2.setBackground(instPanel1.getBackground());
		Instructions2.setText("You may change the settings by entering a new value\n");
		Instructions2.append("into a non-highlighted box and hitting return.\n\n");
		Instructions2.append("Defaults for IP address, netmask and gateway are not\n");
		Instructions2.append("applicable to the Network Client DHCP Mode, as\n");
		Instructions2.append("indicated on the \"Basic Status\" tab.");
		Results.setEditable(false);

		JScrollPane jsp = new JScrollPane(Results);
		jsp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		jsp.setBackground(Results.getBackground());
		jsp.setPreferredSize(new Dimension(390, 220));
		
		JPanel HostnamePanel = new JPanel();
		HostnamePanel.add(HostnameLabel);
		HostnamePanel.add(HostnameField);
		HostnameField.addActionListener(this);

		JPanel MACpanel = new JPanel();
		MACpanel.add(MAClabel);
		MACpanel.add(MACfield);

		JPanel DefIPpanel = new JPanel();
		DefIPpanel.add(DefIPlabel);
		DefIPpanel.add(DefIP1);
		DefIP1.addActionListener(this);
		DefIPpanel.add(new JLabel(".")); // add delimiters
		DefIPpanel.add(DefIP2);
		DefIP2.addActionListener(this);
		DefIPpanel.add(new JLabel("."));
		DefIPpanel.add(DefIP3);
		DefIP3.addActionListener(this);
		DefIPpanel.add(new JLabel("."));
		DefIPpanel.add(DefIP4);
		DefIP4.addActionListener(this);

		JPanel MaskPanel = new JPanel();
		MaskPanel.add(MaskLabel);
		MaskPanel.add(Mask1);
		Mask1.addActionListener(this);
		// Mask1 and Mask4 start read-only. Update makes them editable only when the mount's stored
		// value is not 255 (Mask1) or not 0 (Mask4).
		Mask1.setEditable(false);
		MaskPanel.add(new JLabel("."));
		MaskPanel.add(Mask2);
		Mask2.addActionListener(this);
		MaskPanel.add(new JLabel("."));
		MaskPanel.add(Mask3);
		Mask3.addActionListener(this);
		MaskPanel.add(new JLabel("."));
		MaskPanel.add(Mask4);
		Mask4.setEditable(false);
		Mask4.addActionListener(this);

		JPanel GatePanel = new JPanel();
		GatePanel.add(GateLabel);
		GatePanel.add(Gate1);
		// The gateway fields are display-only, because actionPerformed derives the gateway from
		// the IP and mask.
		Gate1.setEditable(false);
		GatePanel.add(new JLabel("."));
		GatePanel.add(Gate2);
		Gate2.setEditable(false);
		GatePanel.add(new JLabel("."));
		GatePanel.add(Gate3);
		Gate3.setEditable(false);
		GatePanel.add(new JLabel("."));
		GatePanel.add(Gate4);
		Gate4.setEditable(false);

		JPanel ResolvePanel = new JPanel();
		ResolvePanel.add(ResolveLabel);
		ResolvePanel.add(ResolveChoice);
		// The resolution row is built but kept hidden, and its menu holds only the placeholder.
		ResolvePanel.setVisible(false);

		JPanel MessagePanel = new JPanel();
		// The text area is styled as a bold red message line with the panel background, so it
		// reads as a label rather than an input.
		ErrorMsgField.setBackground(MessagePanel.getBackground());
		Font newTextAreaFont=new Font(ErrorMsgField.getFont().getName(), Font.BOLD,ErrorMsgField.getFont().getSize());
		ErrorMsgField.setFont(newTextAreaFont);
		ErrorMsgField.setEditable(false);
		ErrorMsgField.setForeground(Color.RED);
		MessagePanel.add(ErrorMsgField);

		JTabbedPane Tabs = new JTabbedPane();
		Tabs.addTab("Basic Status", StatusPanel);
		StatusPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		StatusPanel.setPreferredSize(new Dimension(400, 440));
		Tabs.addTab("Advanced Settings", AdvancedPanel);
		AdvancedPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		AdvancedPanel.setPreferredSize(new Dimension(400, 350));
		StatusPanel.add(EthPanel);
		StatusPanel.add(DHCPpanel);
		StatusPanel.add(IPpanel);
		StatusPanel.add(PingPanel);
		StatusPanel.add(instPanel1);
		StatusPanel.add(jsp);
		AdvancedPanel.add(MACpanel);
		AdvancedPanel.add(HostnamePanel);
		AdvancedPanel.add(DefIPpanel);
		AdvancedPanel.add(MaskPanel);
		AdvancedPanel.add(GatePanel);
		AdvancedPanel.add(ResolvePanel);
		AdvancedPanel.add(MessagePanel);
		AdvancedPanel.add(instPanel2);
		this.add(Tabs);
		
		// Choosing a mode sends the chosen index to the mount, then starts a Periodic task to poll
		// until a new IP appears. For example, "Peer-to-Peer" is index 2 and sends ":ICD2#:KR#".
		// Failures are only printed to the console.
		DHCPchoice.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent ie) {
				String cmd;
				try {
					int DHCPmode = DHCPchoice.getSelectedIndex();
					cmd = ":ICD"+DHCPmode+"#:KR#";
					SelectedMount.GetResponse(cmd);
					UpdateTask = new task(TaskMode.Periodic);
					UpdateTask.execute();
				}
				catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		});
	}
	/**
	 * Appends one line and moves the caret to the end, so the scroll pane follows the newest line.
	 * It touches Swing, so callers off the event thread wrap it in invokeLater.
	 */
	private static void Log(String log)
	{
		Results.append(log + "\n");
		Results.setCaretPosition(Results.getDocument().getLength());
	}
	/**
	 * Ping and hostname edits return early. Mask and default-IP edits clear UserInputValid on
	 * error and otherwise fall through to the shared send step at the end.
	 */
	public void actionPerformed(ActionEvent act)
	{
		String Command, Reply;
		boolean UserInputValid = true;
		if (act.getSource() == PingButton)
		{
			Log("Attempting to ping unit over Ethernet...");
			UpdateTask = new task(TaskMode.Ping);
			UpdateTask.execute();
			return;
		}
		else if (act.getSource() == HostnameField)
		{
			// The regex needs at least one letter, digit or dash, so empty text fails here. The
			// length must then be 3 to 15: "my-mount" (8) passes, "ab" fails.
			if (!HostnameField.getText().matches("^[a-zA-Z0-9\\-]+$"))
			{
				ErrorMsgField.setText("Hostname must contain only letters,\nnumbers, and dashes.");
				UserInputValid = false;
			}
			else if (HostnameField.getText().length() > 15 || HostnameField.getText().length() < 3)
			{
				ErrorMsgField.setText("Hostname must be at least 3 characters\nbut no more than 15.");
				UserInputValid = false;
			}
			if (UserInputValid) // hostname is valid, send it to the mount
			{
				Command = ":ICH" + HostnameField.getText() + "#";
				Reply = SelectedMount.GetResponse(Command);
				// The update counts as successful only when the reply starts with "1".
				if (Reply.indexOf("1") == 0)
					ErrorMsgField.setText("Hostname successfully updated.");
				else
					ErrorMsgField.setText("There was a problem updating the Hostname.");
			}
			return;
		}
		else if (act.getSource() == Mask1 || act.getSource() == Mask2 || act.getSource() == Mask3 || act.getSource() == Mask4
				)
		{
			// All four mask fields must first be plain 0..255 numbers; after that, only the field
			// that fired gets its specific rule.
			if (isValidIP(Mask1) && isValidIP(Mask2) && isValidIP(Mask3) && isValidIP(Mask4))
			{
				if (act.getSource() == Mask1)
				{
					int value = Integer.valueOf(Mask1.getText());
					if (value != 255)
					{
						ErrorMsgField.setText("Subnet Mask must begin with 255.");
						UserInputValid = false;
					}
				}
				else if (act.getSource() == Mask4)
				{
					int value = Integer.valueOf(Mask4.getText());
					if (value != 0)
					{
						ErrorMsgField.setText("Subnet Mask end with 0.");
						UserInputValid = false;
					}
				}
				else if (act.getSource() == Mask2)
				{
					int value = Integer.valueOf(Mask2.getText());
					// Only the octet values that can appear in a contiguous mask are accepted:
					// 255, 254, 252, 248, 240, 224, 192, 128 or 0.
					if (value != 0 && value != 255 && value != 254 && value != 252 && value != 248 &&
							value != 240 && value != 224 && value != 192 && value != 128)
					{
						UserInputValid = false;
						ErrorMsgField.setText("Invalid entry for Subnet Mask.");
					}
					else if (value != 255) // valid value entered for Mask2, set Mask1 to 255, Mask3 and Mask4 to 0
					{
						Mask1.setText("255");
						Mask3.setText("0");
						Mask4.setText("0");
					}
				}
				else if (act.getSource() == Mask3)
				{
					int value = Integer.valueOf(Mask3.getText());
					if (value != 0 && value != 255 && value != 254 && value != 252 && value != 248 &&
							value != 240 && value != 224 && value != 192 && value != 128)
					{
						UserInputValid = false;
						ErrorMsgField.setText("Invalid entry for Subnet Mask.");
					}
					else if  (value != 255) // valid value entered for Mask3, set Mask1 and Mask2 to 255, Mask4 to 0
					{
						Mask1.setText("255");
						Mask2.setText("255");
						Mask4.setText("0");
					}
				}
			}
			else
			{
				UserInputValid = false;
				ErrorMsgField.setText("Invalid entry for Subnet Mask.");
			}
			// On any mask error, all four fields are reloaded from the mount's stored default
			// mask, discarding the user's edit.
			if (!UserInputValid) // error, fetch the value again
				PopulateFields(SelectedMount.ethDefMask, Mask1, Mask2, Mask3, Mask4);
		}
		else if (act.getSource() == DefIP1 || act.getSource() == DefIP2 || act.getSource() == DefIP3 || act.getSource() == DefIP4)
		{
			if (isValidIP(DefIP1) && isValidIP(DefIP2) && isValidIP(DefIP3) && isValidIP(DefIP4))
			{
				if (act.getSource() == DefIP1)
				{
					int value = Integer.valueOf(DefIP1.getText());
					// The first octet must be 1..223, so 0 or 224 are rejected.
					if (value > 223 || value < 1)
					{
						ErrorMsgField.setText("Invalid entry for IP Address.");
						UserInputValid = false;
					}
				}
				else if (act.getSource() == DefIP2)
				{
					int value = Integer.valueOf(DefIP2.getText());
					if (value > 255 || value < 0)
					{
						ErrorMsgField.setText("Invalid entry for IP Address.");
						UserInputValid = false;
					}
				}
				else if (act.getSource() == DefIP3)
				{
					int value = Integer.valueOf(DefIP3.getText());
					if (value > 255 || value < 0)
					{
						ErrorMsgField.setText("Invalid entry for IP Address.");
						UserInputValid = false;
					}
				}
				else if (act.getSource() == DefIP4)
				{
					int value = Integer.valueOf(DefIP4.getText());
					// The last octet must be 2..254.
					if (value > 254 || value < 2)
					{
						ErrorMsgField.setText("Invalid entry for IP Address.");
						UserInputValid = false;
					}
				}
			}
			else
			{
				UserInputValid = false;
				ErrorMsgField.setText("Invalid entry for IP Address.");
			}
			if (!UserInputValid) // error, fetch the value again
				PopulateFields(SelectedMount.ethDefIP, DefIP1, DefIP2, DefIP3, DefIP4);
		}
		// UserInputValid starts true and only failing checks clear it, so valid mask and IP edits
		// reach this step.
		if (UserInputValid) // IP, netmask, or gateway has been updated
		{
			String netmaskS = Mask1.getText() + "." + Mask2.getText() + "." + Mask3.getText() + "." + Mask4.getText();
			String IPadrS = DefIP1.getText() + "." + DefIP2.getText() + "." + DefIP3.getText() + "." + DefIP4.getText();

			String gatewayS = ThisPC.GetSubnet(IPadrS,netmaskS);  // find the subnet implied by this IP and Mask
			gatewayS = gatewayS.substring(0, gatewayS.length() - 1) + '1'; // set the last digit to 1
			PopulateFields(gatewayS, Gate1, Gate2, Gate3, Gate4);
			// IP, mask and gateway go out in one command string, and success requires the reply to
			// start with "111".
			Command = ":ICP" + IPadrS + "#:ICN" + netmaskS + "#:ICG" + gatewayS  + "#";
			Reply = SelectedMount.GetResponse(Command);
			if (Reply.indexOf("111") == 0)
				ErrorMsgField.setText("Default Subnet successfully updated.");
			else
				ErrorMsgField.setText("There was a problem updating the Subnet.");
		}
	}

	private static void PopulateFields(String ip, JTextField field1, JTextField field2, JTextField field3, JTextField field4)
	{
		String delimiter = ".";
		String[] adr = ip.split(Pattern.quote(delimiter)); // split takes a regular expression
		field1.setText(adr[0]);
		field2.setText(adr[1]);
		field3.setText(adr[2]);
		field4.setText(adr[3]);
	}
	/**
	 * Accepts only digit strings whose value is 0..255, so "007" passes as 7. A digit string too
	 * long for an int makes parseInt throw NumberFormatException.
	 */
	private static boolean isValidIP(JTextField ip)
	{
		if (!ip.getText().matches("^[0-9]+$"))
			return false;
		int value = Integer.parseInt(ip.getText());
		if (value > 255 || value < 0)
			return false;
		return true;
	}
	/**
	 * Records the mount and clears the log and message line. If the mount is null or UpdateEthData
	 * returns false, every other field keeps its previous contents. The Periodic task calls this
	 * through invokeAndWait.
	 */
	public static void Update(mount Mount) throws Exception
	{
		SelectedMount = Mount;
		Results.setText("");
		ErrorMsgField.setText("");
		if (SelectedMount != null && SelectedMount.UpdateEthData())
		{
			// Firmware before 1.4 has no link status: 1.3 and 0.9 hide it, while 1.4 and 2.0 show it.
			if (!SelectedMount.Version14OrLater())
			{
				ConnectionLabel.setVisible(false);
				ConnectionField.setVisible(false);
			}
			else
			{
				ConnectionLabel.setVisible(true);
				ConnectionField.setVisible(true);
				if (SelectedMount.ethLink == 1)
					ConnectionField.setText("Connected to Something");
				else
					ConnectionField.setText("NOT Connected to Anything");
			}

			IPadrField.setText(SelectedMount.ethIP);
			// The menu is rebuilt on each call to replace the placeholder. Its indices 0..3 match
			// the numbers the item listener sends, and a programmatic select does not fire an
			// ItemEvent, so no command is resent here.
			DHCPchoice.removeAll();
			DHCPchoice.add("Fixed IP");			DHCPchoice.add("Network");
			DHCPchoice.add("Peer-to-Peer");		DHCPchoice.add("Client-to-Server");
			DHCPchoice.select(SelectedMount.dhcp_mode);
			PopulateFields(SelectedMount.ethDefIP, DefIP1, DefIP2, DefIP3, DefIP4);
			PopulateFields(SelectedMount.ethDefMask, Mask1, Mask2, Mask3, Mask4);
			PopulateFields(SelectedMount.ethDefGate, Gate1, Gate2, Gate3, Gate4);
			// These checks only ever turn editing on; a later Update with 0 or 255 does not make
			// the field read-only again.
			if (Integer.parseInt(Mask4.getText()) != 0)
				Mask4.setEditable(true);
			if (Integer.parseInt(Mask1.getText()) != 255)
				Mask1.setEditable(true);
			MACfield.setText(SelectedMount.ethMAC);
			HostnameField.setText(SelectedMount.ethHostname);

			// A fresh Computer is built on each call, and it supplies the unit's subnet for the
			// log lines below.
			ThisPC = new Computer();
			String UnitSubnet = ThisPC.GetSubnet(SelectedMount.ethIP, SelectedMount.ethMask);
			// The reachability check runs when the link is reported up, or when the firmware
			// cannot report link state at all.
			if (SelectedMount.ethLink != 0 || !SelectedMount.Version14OrLater()) // link is up, or the mount does not support reporting of eth jack
			{
				if (ThisPC.isReachable(SelectedMount.ethIP, SelectedMount.ethMask)) // are we on the same net?
				{
					Log("Unit Subnet is " + UnitSubnet);
					Log("PC Subnet(s):");
					for (String NextSubnet : ThisPC.SubNets)
					{
						if (!NextSubnet.equals("128.0.0.0")) // skip this subnet
							Log(NextSubnet);
					}
					Log("Subnet match between unit and this computer");
					Log("Unit may be reachable on Ethernet from this computer");
					Log("Would you like to try to ping the unit?");
					PingButton.setVisible(true);
				}
				else
				{
					Log("Unit Subnet is " + UnitSubnet);
					Log("PC Subnet(s):");
					for (String NextSubnet : ThisPC.SubNets)
						Log(NextSubnet);
					Log("Subnet mismatch between unit and this computer");
					Log("Unit is NOT reachable via Ethernet from this computer");
					PingButton.setVisible(false);
				}
			}
			else
			{
				Log("Unit Ethernet jack is not live");
				Log("Unit is NOT reachable via Ethernet");
				PingButton.setVisible(false);
			}
		} // else we could not retrieve the Data
	}
}
