/*
 * Shows and edits the WiFi settings of a unit in a Swing panel with three tabs: basic status,
 * advanced settings and a separate join-network tab. The static Update(mount) method reads the
 * unit's WiFi, hot-spot and client data, refreshes every shared widget, and logs whether this
 * computer's subnets match the unit's. User edits are checked and sent to the unit as commands of
 * the form ":XXX<value>#" through GetResponse; a reply starting with "1" counts as success. A
 * SwingWorker inner class polls Update after a mode change or pings the unit off the event thread.
 * SelectedMount is set only by Update and the handlers call methods on it, so Update must run with
 * a unit before any edit is made.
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

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * The tab is itself the ActionListener for the ping button and the text fields, and
 * actionPerformed tells them apart by event source.
 */
public class WiFiTab extends JPanel implements ActionListener {
	private static final long serialVersionUID = 1L;
	
    /**
     * Selects the branch of task.doInBackground; Periodic and Once run the same polling loop.
     */
    private enum TaskMode {
    	Periodic,
    	Once,
    	Ping };
	
	/**
	 * Unit whose settings are on screen; null until Update is called, and replaced on every Update
	 * call.
	 */
	private static mount SelectedMount = null;
	/**
	 * Created anew in each Update that has a unit; the ping worker uses it, so pinging needs an
	 * earlier Update with a unit.
	 */
	private static Computer ThisPC;
	/**
	 * Changed only for hot-spot and network modes in Update; in other modes the previous value
	 * stays and is still used for the subnet check.
	 */
	private static String UnitNetmask = "0.0.0.0";
	private static JLabel SSIDfield = new JLabel("------------");
	private static JLabel IPadrField = new JLabel("---.---.---.---");
	/**
	 * Update refills this in the order Idle, Hot Spot, Network, Off, so the selected index equals
	 * the mode number sent with ":IWO" and the WiFiMode value selected.
	 */
	private static Choice ModeChoice = new Choice();						// Operating Mode Choice
	private static JButton PingButton = new JButton("Ping Unit");
	private static JTextArea Results = new JTextArea("", 13, 30);	// Scroll Area for displaying communication results
	private static JLabel MACfield = new JLabel("--:--:--:--:--:--");		// MAC address
	private static JLabel VersionLabel = new JLabel("WiFi Firmware Version: ");
	private static JLabel VersionField = new JLabel("---------------");		// WiFi Module version
	private static JTextField HostnameField = new JTextField(15);				// Network Host Name
	private static JTextField apSSIDfield = new JTextField(28);			// Hot Spot SSID
	private static JTextField apPassField = new JTextField(28);			// Hot Spot password
	/**
	 * Index 0 stands for firmware value 0 and index 1 for firmware value 6; the listener and
	 * Update translate between them.
	 */
	private static Choice SecurityChoice = new Choice();						// Hot Spot Security
	private static JTextField ChannelField = new JTextField(2);			// Hot Spot Channel
	private static JLabel staDefaultLabel = new JLabel("When Network Unavailable: ");
	private static Choice DefaultChoice = new Choice();						// Behaviour when network is unavailable
	private static JTextField CountryField = new JTextField(2);			// Country Code;
	private static JCheckBox WiFiEnabled = new JCheckBox("Turn WiFi on");
	/**
	 * Shared red status line for both success and error messages of every setting.
	 */
	private static JTextArea ErrorMsgField = new JTextArea(2, 0);
	private static JTextArea Instructions1 = new JTextArea("", 5, 31);
	private static JTextArea Instructions2 = new JTextArea("", 5, 31);
	
	/**
	 * The widgets are static, so building a second instance would move them into the new panels
	 * and register another listener on each, making every edit send its command once per instance.
	 */
	public WiFiTab() {
		// Configure top level panel
        setLayout(new FlowLayout(FlowLayout.CENTER));
        setPreferredSize(new Dimension(440,460));
        
        // Make Tabbed pane for basic and advanced tools
        JPanel StatusPanel = new JPanel();
        JPanel apPanel = new JPanel();
        JPanel JoinPanel = new JoinTab();
        JTabbedPane Tabs = new JTabbedPane();
        Tabs.addTab("Basic Status", StatusPanel);
        StatusPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        StatusPanel.setPreferredSize(new Dimension(400,440));
        Tabs.addTab("Advanced Settings", apPanel);
        apPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        apPanel.setPreferredSize(new Dimension(400,420));
        Tabs.addTab("Join Network", JoinPanel);
        JoinPanel.setPreferredSize(new Dimension(400,420));

        // Add SSID and Status Lines at top        
        JPanel SSIDpanel = new JPanel();
        JLabel SSIDlabel = new JLabel("Current SSID: ");
        SSIDpanel.add(SSIDlabel);
        SSIDpanel.add(SSIDfield);
        
        JPanel IPpanel = new JPanel();
        JLabel IPlabel = new JLabel("Current IP Address: ");
        IPpanel.add(IPlabel);
        IPpanel.add(IPadrField);
        
        JPanel ModePanel = new JPanel();
        JLabel ModeLabel = new JLabel("Operating Mode: ");
        // Placeholder only; Update removes it and adds the four real modes.
        ModeChoice.add("-----------");
        ModePanel.add(ModeLabel);
        ModePanel.add(ModeChoice);
        
        JPanel PingPanel = new JPanel();
        PingPanel.add(PingButton);
        // Stays hidden until Update finds a subnet match between this computer and an active unit.
        PingButton.setVisible(false);
        PingButton.addActionListener(this);
                
        JPanel instPanel1 = new JPanel();
        instPanel1.add(Instructions1);
        // Matching the panel background makes the text area read like a plain label.
        Instructions1.setBackground(instPanel1.getBackground());
		Instructions1.setText("You may define the WiFi configuration by selecting\n");
		Instructions1.append("the appropriate Operating Mode from the Menu.");
		
		JPanel instPanel2 = new JPanel();
		instPanel2.add(Instructions2);
		Instructions2.setBackground(instPanel1.getBackground());
		Instructions2.setText("You may change the settings by entering a new value\n");
		Instructions2.append("into a non-highlighted box and hitting return.\n\n");
		Instructions2.append("Default IP Address, netmask and gateway apply to\n");
		Instructions2.append("non network client DHCP modes, as shown on\n\"Basic Status\" tab.");       
        
        // Add communication Results in middle
		Results.setEditable(false);
		JScrollPane jsp = new JScrollPane( Results );
        // Line wrap is not turned on, so log lines longer than the area are cut at the right edge
        // instead of scrolled.
        jsp.setHorizontalScrollBarPolicy( ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER );
        jsp.setBackground( Results.getBackground());
        jsp.setPreferredSize(new Dimension(390,220));
        
        // Add Hostname to advanced tab
        JPanel HostnamePanel = new JPanel();
        JLabel HostnameLabel = new JLabel("Hostname: ");
        HostnamePanel.add(HostnameLabel);
        HostnamePanel.add(HostnameField);
        // A JTextField fires its action only when Enter is pressed, so a value is checked and sent
        // only then, not while typing.
        HostnameField.addActionListener(this);
        
        // Assemble panel for the MAC information
        JPanel MACpanel = new JPanel();
        JLabel MAClabel = new JLabel("MAC Address: ");
        MACpanel.add(MAClabel);
        MACpanel.add(MACfield);
        JPanel VersionPanel = new JPanel();
        VersionPanel.add(VersionLabel);
        VersionPanel.add(VersionField);
        
        // Enter Hot Spot SSID on next lines
        JPanel apSSIDpanel1 = new JPanel();
        JLabel apSSIDlabel = new JLabel("Hot Spot SSID: ");
        apSSIDpanel1.add(apSSIDlabel);
        JPanel apSSIDpanel2 = new JPanel();
        apSSIDpanel2.add(apSSIDfield);
        apSSIDfield.addActionListener(this);
        
        // Enter Hot Spot Password on next lines
        JPanel apPassPanel1 = new JPanel();
        JLabel apPassLabel = new JLabel("Hot Spot Password: ");
        apPassPanel1.add(apPassLabel);
        JPanel apPassPanel2 = new JPanel();
        apPassPanel2.add(apPassField);
        apPassField.addActionListener(this);
        
        // Enter Hot Spot Security on next lines
        JPanel apSecurityPanel = new JPanel();
        JLabel apSecurityLabel = new JLabel("Hot Spot Security: ");
        apSecurityPanel.add(apSecurityLabel);
        apSecurityPanel.add(SecurityChoice);
        // Entry order matters: index 1 is translated to firmware value 6 in the listener and back
        // in Update.
        SecurityChoice.add("Unsecured");
        SecurityChoice.add("WPA2 Personal");
        
        // Enter Hot Spot Channel on next lines
        JPanel apChannelPanel = new JPanel();
        JLabel apChannelLabel = new JLabel("Channel (1-11): ");
        apChannelPanel.add(apChannelLabel);
        apChannelPanel.add(ChannelField);
        ChannelField.addActionListener(this);
        
        // Client Default Mode
        JPanel staDefaultPanel = new JPanel();
        staDefaultPanel.add(staDefaultLabel);
        staDefaultPanel.add(DefaultChoice);
        // The index of these entries is sent as is with ":ISD" and selected from staDefault, so
        // reordering them changes what is stored on the unit.
        DefaultChoice.add("Activate Hot-spot");
        DefaultChoice.add("Idle Indefinitely");
        DefaultChoice.add("Retry Indefinitely");
        
        // Enter local Country Code on next lines
        JPanel CountryPanel = new JPanel();
        JLabel CountryLabel = new JLabel("Country Code: ");
        CountryPanel.add(CountryLabel);
        CountryPanel.add(CountryField);
        CountryField.addActionListener(this);
        
        // Add Error message at bottom
        JPanel MessagePanel = new JPanel();
        ErrorMsgField.setBackground( MessagePanel.getBackground());
        // Keeps the current font family and size and only switches it to bold.
        Font newTextAreaFont = new Font(ErrorMsgField.getFont().getName(), Font.BOLD, ErrorMsgField.getFont().getSize());
        ErrorMsgField.setFont(newTextAreaFont);
        ErrorMsgField.setEditable(false);
        ErrorMsgField.setForeground(Color.RED);
        MessagePanel.add(ErrorMsgField);
        
        // Enable/Disable WiFi
        JPanel EnablePanel = new JPanel();
       	// No listener is attached; Update ticks or clears the box to reflect the mode.
       	EnablePanel.add(WiFiEnabled);
        
        // Add panels to top level panel
        StatusPanel.add(SSIDpanel);
        StatusPanel.add(IPpanel);
        StatusPanel.add(ModePanel);
        StatusPanel.add(PingPanel);
        StatusPanel.add(instPanel1);
		StatusPanel.add(jsp);
        apPanel.add(EnablePanel);
        apPanel.add(HostnamePanel);
        apPanel.add(apSSIDpanel1);
        apPanel.add(apSSIDpanel2);
        apPanel.add(apPassPanel1);
        apPanel.add(apPassPanel2);
        apPanel.add(apSecurityPanel);
        apPanel.add(apChannelPanel);
        apPanel.add(CountryPanel);
        apPanel.add(staDefaultPanel);
        apPanel.add(MACpanel);
        apPanel.add(VersionPanel);
        apPanel.add(MessagePanel);
        add(Tabs);

        // Add handlers for settings lines
        ModeChoice.addItemListener(new ItemListener() {
        	public void itemStateChanged( ItemEvent ie ) {
        		try {
        			int mode = ModeChoice.getSelectedIndex();
        			// Picking "Network: ..." at index 2 sends ":IWO2#".
        			String cmd = ":IWO" + mode + "#";
            		String Reply = SelectedMount.GetResponse(cmd);
            		// Success means the reply starts with "1"; an empty reply or "01" gives index
            		// -1 or 1 and shows the error.
            		if( Reply.indexOf("1") != 0 ) {
            			ErrorMsgField.setText("There was a problem updating the operating mode");
            		}
            		// After a mode change, poll the unit until its WiFi reports initialized or the
            		// retry budget runs out. An earlier poll still running is stopped first.
            		if( UpdateTask != null ) UpdateTask.cancel( false );
            		UpdateTask = new task( TaskMode.Periodic );
            		UpdateTask.execute();	
         		} catch( Exception e ) {
        			e.printStackTrace();
        			ErrorMsgField.setText("There was a problem updating the operating mode");
        		}
        	}
        });
        
        SecurityChoice.addItemListener(new ItemListener() {
        	public void itemStateChanged( ItemEvent ie ) {
        		try {
        			int security = SecurityChoice.getSelectedIndex();
        			if( security == 1 ) security = 6;	// Firmware uses different value to indicate WPA2 Personal
        			// Picking "WPA2 Personal" sends ":IAE6#"; "Unsecured" sends ":IAE0#".
        			String cmd = ":IAE" + security + "#";
            		String Reply = SelectedMount.GetResponse(cmd);
            		if( Reply.indexOf("1") == 0 ) {
            			ErrorMsgField.setText("Security method successfully updated");
            		} else {
            			ErrorMsgField.setText("There was a problem updating Security method");
            		}	
         		} catch( Exception e ) {
        			// Only printed; the status line keeps its earlier text.
        			e.printStackTrace();
        		}
        	}
        });
        
        DefaultChoice.addItemListener(new ItemListener() {
        	public void itemStateChanged( ItemEvent ie ) {
        		try {
        			int mode = DefaultChoice.getSelectedIndex();
        			// Picking "Idle Indefinitely" at index 1 sends ":ISD1#".
        			String cmd = ":ISD" + mode + "#";
            		String Reply = SelectedMount.GetResponse(cmd);
            		if( Reply.indexOf("1") == 0 ) {
            			ErrorMsgField.setText("Default mode successfully updated");
            		} else {
            			ErrorMsgField.setText("There was a problem updating default mode");
            		}
         		} catch( Exception e ) {
        			e.printStackTrace();
        		}
        	}
        });
                
	}
	
	
	/**
	 * Moving the caret to the end makes the scroll pane follow the newest line; it touches Swing,
	 * so the worker calls it through invokeLater.
	 */
	private static void Log( String log) {
		Results.append(log + "\n");
		Results.setCaretPosition( Results.getDocument().getLength() );
	}
	
	/**
	 * Shared by mode changes and pings; each new worker overwrites it, so cancel reaches only the
	 * worker stored last.
	 */
	private static task UpdateTask;
	
    /**
     * A non-static inner class, so it needs an enclosing WiFiTab; the handlers create it with
     * their own instance.
     */
    class task extends SwingWorker<Void, Void> {
    	TaskMode taskmode;
    	
        public task( TaskMode mode ) {
        	taskmode = mode;
        }
        
        /**
         * Runs on a worker thread; every Swing change is handed to the event thread with
         * invokeAndWait or invokeLater.
         */
        public Void doInBackground() throws Exception {
        	if( taskmode == TaskMode.Periodic ) {
        		int sleepInterval = 2000; 				// Milliseconds
        		// Integer division gives 31000 / 2000 = 15, so at most 15 passes, about 30
        		// seconds; the do-while makes at least one pass even if WiFi is already
        		// initialized.
        		int retries = 31000 / sleepInterval;
        		do {
        			// Sleeping before the first read gives the unit time to act on the mode change
        			// before it is queried.
        			SelectedMount.shortSleep( sleepInterval );
        			// invokeAndWait blocks until Update has finished, so the loop condition below
        			// sees data from that pass.
        			SwingUtilities.invokeAndWait( () -> Update( SelectedMount ) );	// Update changes Swing components
        			retries--;
        		} while( (SelectedMount.WiFiInitialized == 0) && (retries > 0) && !isCancelled() );
        		return null;
        	} else if( taskmode == TaskMode.Once ) {
        		int sleepInterval = 2000; 				// Milliseconds
        		int retries = 31000 / sleepInterval;
        		do {
        			SelectedMount.shortSleep( sleepInterval );
        			SwingUtilities.invokeAndWait( () -> Update( SelectedMount ) );	// Update changes Swing components
        			retries--;
        		} while( (SelectedMount.WiFiInitialized == 0) && (retries > 0) && !isCancelled() );
        		return null;
    		} else if( taskmode == TaskMode.Ping ) {
    			// The button stays disabled while the ping runs, so a second click cannot start an
    			// overlapping ping.
    			SwingUtilities.invokeLater( () -> PingButton.setEnabled(false) );
				// The address pinged is the one Update last wrote to the IP label.
				if( ThisPC.TryPing( IPadrField.getText() ) ) {
					SwingUtilities.invokeLater( () -> Log( "Ping successful" ) );
				} else {
					SwingUtilities.invokeLater( () -> Log( "No reply to Ping" ) );
				}
    			SwingUtilities.invokeLater( () -> PingButton.setEnabled(true) );
    			return null;
    		} else {
    			return null;
    		}
    	}
    	
    	/**
    	 * Results reach the user through Log while the work runs, so nothing is left to do on
    	 * completion.
    	 */
    	public void done() {
        }
    	
    }

	public void actionPerformed( ActionEvent act ) {
		// Set false by the first failed check of a field, so the command is sent only when every
		// check for that field passes.
		boolean UserInputValid = true;
		
		if( act.getSource() == PingButton ) {
			Log( "Attempting to ping unit over WiFi..." );
			// Does not cancel a running poll; it only replaces the stored worker reference.
			UpdateTask = new task( TaskMode.Ping );
    		UpdateTask.execute();
		} else if( act.getSource() == HostnameField ) {
			// Letters, digits and dashes, at least one character; length is checked next, so "ab"
			// passes here but fails there, and "my_host" fails here.
			if( !HostnameField.getText().matches("^[a-zA-Z0-9\\-]+$") ) {
				ErrorMsgField.setText("Hostname must contain only letters,\nnumbers, and dashes.");
				UserInputValid = false;
			} else if( (HostnameField.getText().length() > 15) || (HostnameField.getText().length() < 3) ) {
				ErrorMsgField.setText("Hostname must be at least 3 characters\nbut no more than 15.");
				UserInputValid = false;
			}
			if( UserInputValid ) {
				// The name "scope-01" is sent as ":IWHscope-01#".
				String Command = ":IWH" + HostnameField.getText() + "#";
				String Reply = SelectedMount.GetResponse(Command);
				if( Reply.indexOf("1") == 0 ) {
					ErrorMsgField.setText("Hostname successfully updated.");
				} else {
					ErrorMsgField.setText("There was a problem updating the Hostname.");
				}
			}
		} else if( act.getSource() == apSSIDfield ) {
			// '#' closes every command built here, so it is rejected inside the value.
			if( apSSIDfield.getText().contains("#") ) {
				ErrorMsgField.setText("SSID may not contain '#' characters");
				UserInputValid = false;
			} else if( (apSSIDfield.getText().length() > 32) || (apSSIDfield.getText().length() < 3) ) {
				ErrorMsgField.setText("SSID must be 3 to 32 characters");
				UserInputValid = false;
			}
			if( UserInputValid ) {
				String Command = ":IAS" + apSSIDfield.getText() + "#";
				String Reply = SelectedMount.GetResponse(Command);
				if( Reply.indexOf("1") == 0 ) {
					ErrorMsgField.setText("SSID successfully updated.");
				} else {
					ErrorMsgField.setText("There was a problem updating the SSID");
				}
			}
		} else if( act.getSource() == apPassField ) {
			// Same '#' and 3 to 32 character rules as the hot-spot SSID.
			if( apPassField.getText().contains("#") ) {
				ErrorMsgField.setText("Password may not contain '#' characters");
				UserInputValid = false;
			} else if( (apPassField.getText().length() > 32) || (apPassField.getText().length() < 3) ) {
				ErrorMsgField.setText("Password must be 3 to 32 characters");
				UserInputValid = false;
			}
			if( UserInputValid ) {
				String Command = ":IAK" + apPassField.getText() + "#";
				String Reply = SelectedMount.GetResponse(Command);
				if( Reply.indexOf("1") == 0 ) {
					ErrorMsgField.setText("Password successfully updated.");
				} else {
					ErrorMsgField.setText("There was a problem updating the Password");
				}
			}
		} else if( act.getSource() == ChannelField ) {
			// Only one or two digits pass, so a leading zero is allowed: "06" is checked as 6 and
			// sent as typed, ":IAC06#".
			if( !ChannelField.getText().matches("^[0-9]{1,2}$") ) {
				ErrorMsgField.setText("Channel must be number from 1 to 11");
				UserInputValid = false;
			} else {
				// The regex guarantees one or two digits, so parsing cannot fail; "0" and "00"
				// parse but fail the range, as does "12".
				int value = Integer.valueOf( ChannelField.getText() );
				if( (value > 11) || (value < 1) ) {
					ErrorMsgField.setText("Channel must from 1 to 11");
					UserInputValid = false;
				}
			}
			if( UserInputValid ) {
				String Command = ":IAC" + ChannelField.getText() + "#";
				String Reply = SelectedMount.GetResponse(Command);
				if( Reply.indexOf("1") == 0 ) {
					ErrorMsgField.setText("Channel successfully updated.");
				} else {
					ErrorMsgField.setText("There was a problem updating the Channel");
				}
			}
		} else if( act.getSource() == CountryField ) {
			// Checked before length, so "us" reports the uppercase rule and "USA" passes this test
			// but fails the length test.
			if( !CountryField.getText().matches("^[A-Z]+$") ) {
				ErrorMsgField.setText("Country code must be all uppercase");
				UserInputValid = false;
			} else if( CountryField.getText().length() != 2 ) {
				ErrorMsgField.setText("Country Code must be 2 characters");
				UserInputValid = false;
			}
			if( UserInputValid ) {
				// "DE" is sent as ":IWCDE#".
				String Command = ":IWC" + CountryField.getText() + "#";
				String Reply = SelectedMount.GetResponse(Command);
				if( Reply.indexOf("1") == 0 ) {
					ErrorMsgField.setText("Country code successfully updated.");
				} else {
					ErrorMsgField.setText("There was a problem updating the Country code");
				}
			}
		}
	}
	
	/**
	 * Called from the polling worker on the event thread and passed the unit to show; with a null
	 * unit only JoinTab and the log are reset, and every other widget keeps its earlier value.
	 */
	public static void Update( mount Mount ) {

		boolean wifiStatus, apStatus, staStatus;
		
		SelectedMount = Mount;
		JoinTab.Update( SelectedMount );
		// The log is rebuilt on every call, so it shows only the latest pass, every 2 seconds
		// while polling.
		Results.setText("");
		if( SelectedMount != null ) {
			// Update all WiFi settings from the unit
			try {
				wifiStatus = SelectedMount.UpdateWiFiData();
				apStatus = SelectedMount.UpdateAPdata();
				staStatus = SelectedMount.UpdateSTAdata();
		 	} catch ( Exception e ) {
		 		SSIDfield.setText( "    (booting...)    " );
	    	  	IPadrField.setText( "0.0.0.0" );
		 		return;
		 	}

		 	// WiFiMode must be 0 to 3 here, as Choice.select throws IllegalArgumentException
		 	// outside the four entries.
		 	ModeChoice.removeAll();
		 	ModeChoice.add("Idle");
		 	ModeChoice.add("Hot Spot: " + SelectedMount.apSSID);
		 	ModeChoice.add("Network: " + SelectedMount.staSSID);
		 	ModeChoice.add("Off");
		 	ModeChoice.select( SelectedMount.WiFiMode );
		 	
		 	// Settings are shown only if all three reads succeeded; otherwise only the booting
		 	// text below is shown.
		 	if( wifiStatus && apStatus && staStatus ) {
			    // Update saved settings to screen
			    if ( (SelectedMount.WiFiInitialized != 0) || 
			    		((SelectedMount.WiFiMode == 0) || (SelectedMount.WiFiMode == 3)) ) {
					WiFiEnabled.setSelected(true);
					switch (SelectedMount.WiFiMode) {
					case 0:
						SSIDfield.setText("(Wifi Idle)");
						IPadrField.setText( "0.0.0.0" );
						break;
					case 1:
						SSIDfield.setText(SelectedMount.apSSID);
						IPadrField.setText( SelectedMount.apIP );
						UnitNetmask = "255.255.0.0";
						break;
					case 2:
						SSIDfield.setText(SelectedMount.staSSID);
						IPadrField.setText( SelectedMount.staIP );
						UnitNetmask = SelectedMount.staNetmask;
						break;	
					// Covers Off (3) and any other mode value, and is the only case that unticks
					// the WiFi box.
					default:
						SSIDfield.setText("(WiFi Off)");
						IPadrField.setText("0.0.0.0");
						WiFiEnabled.setSelected(false);	
						break;
					} 
			    } else {
		 			SSIDfield.setText( "    (booting...)    " );
			   	  	IPadrField.setText( "0.0.0.0" );
			    }
				
				// Show the unit's advanced settings
				apSSIDfield.setText(SelectedMount.apSSID);
				apPassField.setText(SelectedMount.apPass);
				HostnameField.setText(SelectedMount.WiFiHostname);
				MACfield.setText(SelectedMount.WiFiMAC);
				// Concatenating with "" turns the number into text.
				ChannelField.setText("" + SelectedMount.apChannel);
				CountryField.setText(SelectedMount.WiFiCountry);
				// The default-mode choice and firmware version are shown only from firmware 1.4 on.
				// For example, 1.4 and 2.0 show them; 1.3 and 0.9 hide them.
				if( SelectedMount.Version14OrLater() ) {
					VersionField.setText(SelectedMount.WiFiVersion);
			    	DefaultChoice.select( SelectedMount.staDefault );
					VersionField.setVisible(true);
					DefaultChoice.setVisible(true);
					staDefaultLabel.setVisible(true);
					VersionLabel.setVisible(true);
				} else {
					VersionField.setVisible(false);
					DefaultChoice.setVisible(false);
				   	staDefaultLabel.setVisible(false);
				   	VersionLabel.setVisible(false);
				}
		
				// A firmware value other than 0 or 6 leaves the previous selection in place.
				switch( SelectedMount.apSecurity ) {
				case 0:
					SecurityChoice.select(0);
					break;
				case 6:	
					SecurityChoice.select(1);
					break;
				default:
					break;
				}
					
			} else {
				// Data missing from this unit: show no address, so nothing of an earlier unit remains.
	 			SSIDfield.setText( "    (booting...)    " );
		   	  	IPadrField.setText( "0.0.0.0" );
			}
			
			// See if this computer is on the same subnet(s) as unit, so they can talk over WiFi
			ThisPC = new Computer(); 
			String UnitSubnet = ThisPC.GetSubnet( IPadrField.getText(), UnitNetmask );
			// Checked before any subnet match, so an idle, off or uninitialized unit is always
			// reported unreachable and cannot be pinged.
			if( (SelectedMount.WiFiMode == 0) || (SelectedMount.WiFiMode == 3) || (SelectedMount.WiFiInitialized == 0) ) {
				Log( "Unit WiFi is not active" );
				Log( "Unit is NOT reachable via WiFi" );
				PingButton.setVisible(false);
			} else if( ThisPC.isReachable( IPadrField.getText(), UnitNetmask )) {
				Log( "Unit Subnet is " + UnitSubnet );
				Log( "PC Subnet(s):" );
				for( String NextSubnet : ThisPC.SubNets ) Log( NextSubnet );
				Log( "Subnet match between unit and this computer" );
				Log( "Unit may be reachable on WiFi from this computer" );
				Log( "Would you like to try to ping the unit?" );
				PingButton.setVisible(true);
			} else {
				Log( "Unit Subnet is " + UnitSubnet );
				Log( "PC Subnet(s):" );
				for( String NextSubnet : ThisPC.SubNets ) Log( NextSubnet );
				Log( "Subnet mismatch between unit and this computer" );
				Log( "Unit is NOT reachable via WiFi from this computer" );
				PingButton.setVisible(false);
			}
		}
	}
}
