/*
 * Finds and selects a mount on one of the serial ports, then reports its serial number, firmware
 * version and whether newer firmware exists. refreshPorts enumerates the ports, makes one mount
 * per port and fills the port menu. A unit can be chosen in three ways: by port through
 * checkCommPort, by the Scan button, whose scanTask probes every port in the background and fills
 * the unit menu, or by picking an entry in that unit menu. Each successful path sets the shared
 * static SelectedMount, calls Update for the summary and then additionalChecks, which starts at
 * most one updateTask at a time. Other code reads the result through getMount.
 */
import com.fazecast.jSerialComm.SerialPort;

import java.awt.Choice;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingWorker;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class UnitTab extends JPanel implements ActionListener {
	private static final long serialVersionUID = 1L;
    /**
     * Probes every port in the background and builds NewList with the units that answer; done then
     * turns that count into menu entries and a selection.
     */
    class scanTask extends SwingWorker<Void, Void> {
        private int mount_count;
        private LinkedList<mount> NewList;

        public scanTask(LinkedList<mount> MountList) {
            // The port button and menu stay disabled until done runs, and actionPerformed ignores
            // Scan while ScanPorts is disabled, so two scans cannot overlap.
            ScanPorts.setEnabled(false);
            PortList.setEnabled(false);
		}

        /*
         * Main task. Executed in background thread.
         */
        @Override
        public Void doInBackground() {
    		log("Scanning COM Ports...");
    		Summary.setText("Scanning COM Ports...");
  
    		// Rebuilds ListOfMounts from the currently attached ports, releasing the old ones
    		// first, so the loop below probes only ports that exist now.
    		refreshPorts();
     		 		 	
    		NewList = new LinkedList<>();
    		mount_count = 0;
    		UnitList.setEnabled(false);
    		UnitList.removeAll();
    		for(mount NextMount : ListOfMounts){
    			try {
    				NextMount.Connect(9600, 0, 500);
       				// A true result means a unit answered on this port at 9600 baud.
       				if (NextMount.UpdateUnitData()){
    					// Holds the last unit found; done relies on it only when exactly one unit
    					// was found, where it is that unit.
    					SelectedMount = NextMount;
    					log("Found S/N "+SelectedMount.serialNumber+" on "+SelectedMount.PortName);
    					NewList.add(NextMount);
    					mount_count++;
    				}else{
    					log("No Unit Found on "+NextMount.PortName);
    				}	

    				// Each port is released after its probe, found or not, so done must reconnect
    				// the chosen unit.
    				NextMount.Disconnect();
    			}catch (Exception e) {
     				e.printStackTrace();
     				NextMount.Disconnect();
    			}
    		}
    		return null;
        }

        /*
         * Executed in event dispatching thread
         */
        @Override
        public void done() {
    		Summary.setText("No Unit Selected");
    		UnitList.setEnabled(true);
    		// Three outcomes. With zero units nothing is selected; with two or more the menu gets
    		// "(select one)" plus one "SN … on …" line per unit and the user must choose; with
    		// exactly one the unit is selected directly.
    		if (mount_count == 0){
    			UnitList.add("(nothing found)");
    			log("No units found on any Comm Port.");
    			Instructions.setText("Please check power and serial connection.\n");
    			Instructions.append("Make sure port is not open in another application.\n");
    			SelectedMount = null; // clear out the selected unit in case it was open and now was disconnected
    		}else if (mount_count != 1){
    			UnitList.add("(select one)");
    			for(mount NextMount : NewList){
    				String itemText = "SN "+NextMount.serialNumber+" on "+NextMount.PortName;
    				UnitList.add(itemText);
    			}
    			SelectedMount = null; // clear out the selected unit given there is now no unit selected
    			log("No Unit Selected.");
    			Instructions.setText("More than one unit has been found.\n");
    			Instructions.append("Please select the appropriate unit from the second menu.");
    		}else{
    			// The reconnect is needed because doInBackground disconnected every port after
    			// probing.
    			SelectedMount.Connect(9600, 0, 500);
				String itemText = "SN "+SelectedMount.serialNumber+" on "+SelectedMount.PortName;
				UnitList.add(itemText);
				log("Unit Selected.\nS/N "+SelectedMount.serialNumber+" on "+SelectedMount.PortName);
				Update();
				additionalChecks();
    		}
    		ScanPorts.setEnabled(true);
    		PortList.setEnabled(true);
        }
    }
	
    /**
     * Fetches the newest version list as JSON, stores the download links for the keypad and load
     * tabs, and logs whether the selected unit's firmware is older.
     */
    class updateTask extends SwingWorker<Void, Void> {
        public updateTask() {
		}

        /*
         * Main task. Executed in background thread.
         */
        @Override
        public Void doInBackground() {
    		try {
				URL verLookup = new URL("https://downloads.example/firmware/newestVersions.txt");
    			BufferedReader intxt = new BufferedReader(new InputStreamReader(verLookup.openStream()));
    			String inputLine;
    			String payLoad = "";
    			while ((inputLine=intxt.readLine()) != null)
    			{
    				System.out.println(inputLine);
    				// Lines are joined with no separator, so the text must still parse as one JSON
    				// object once joined.
    				payLoad += inputLine;
    			}
    			intxt.close();

    			Object obj = new JSONParser().parse(payLoad);
				JSONObject jo = (JSONObject) obj;
				String cpuVer = (String)jo.get("CPx");
				keypadTab.availCode = (String)jo.get("keypad");
				keypadTab.availDatabase = (String)jo.get("database");
				keypadTab.webURL = (String)jo.get("key_link");
				SelectedMount.updateLink = (String) jo.get("cpx_link");
    			System.out.println("Latest Version: " + cpuVer + ", Current Version: " + SelectedMount.swVersion );
    			// Splits the newest version on '-' into at most 20 pieces; element 0 of the parsed
    			// parts is compared with the major version and element 1 with the minor.
    			String[] VersionData = cpuVer.split("-",20);
    			int[] versionParts = mount.getVersionParts(VersionData);
    			// If a new version exists on the internet then offer it up.  
    			if (SelectedMount.VersionMajor == 0){
    				log("Firmware is not field updatable\n");
    			}else{
    				// The major version decides first, and the minor is compared only when the
    				// majors are equal. Example: current 2.5 and newest 2.7 means an update is
    				// offered; newest 1.9 means none, because 1 < 2. updateLink is kept only when
    				// an update is offered.
    				if (versionParts[0] > SelectedMount.VersionMajor){
    					log("\nA Firmware update is available,\nUse the 'Load' tab to update.");	
    				}else if (versionParts[0] < SelectedMount.VersionMajor){
    					SelectedMount.updateLink = null;
    					log("No firmware update is available.");
    				}else if (versionParts[1] > SelectedMount.VersionMinor){
    					log("\nA Firmware update is available,\nUse the 'Load' tab to update.\n");	
    				}else {
    					SelectedMount.updateLink = null;
    	    			log("No firmware update is available.");
    				}
    			}
    		} catch (Exception e) {
    			System.out.println("Exception: "+e.getMessage());
    			// Any failure in fetching, parsing or comparing clears the link, so no stale
    			// update is offered.
    			SelectedMount.updateLink = null;
				log("Unable to determine if firmware update is available\nPlease verify Internet connection.");
    		}
			return null;
        }

        /*
         * Executed in event dispatching thread
         */
        @Override
        public void done() {
        	// Clearing the field lets additionalChecks start a new check for the next selection;
        	// while it is set, no second check starts.
        	UpdateTask = null;
        }

        
    }	
	private static JButton ScanPorts = new JButton("Scan Ports ");
	private static JButton tryAgain = new JButton("Try Again ");

	/**
	 * Holds a blank entry, one entry per port, and "(disconnect)" at the end, all filled by
	 * refreshPorts.
	 */
	private static Choice PortList = new Choice();
	/**
	 * Filled only by a scan, with either placeholders or "SN <serial> on <port>" entries that the
	 * item listener matches by port name.
	 */
	private static Choice UnitList = new Choice();
	
	private static JTextArea Instructions = new JTextArea("",5,31);
    private static JTextArea Results = new JTextArea("",12,31);
    
    private static SerialPort ComPort[];
    
    /**
     * One mount per enumerated port, in the same order as the ports in PortList.
     */
    private static LinkedList<mount> ListOfMounts = new LinkedList<>();
	private static scanTask ScanTask = null;
	private static updateTask UpdateTask = null;
	/**
	 * The caller's text area, assigned by the constructor; the static methods write to it, so a
	 * tab must be built before Update runs.
	 */
	private static JTextArea Summary;
	/**
	 * The unit currently chosen and connected, returned by getMount; it is null after a failed
	 * selection or a scan that does not find exactly one unit.
	 */
	private static mount SelectedMount = null;	
	
    public UnitTab(JTextArea UnitSelection){
		super();
		setLayout(new FlowLayout(FlowLayout.CENTER));
		this.setPreferredSize(new Dimension(440, 500));
		// Because the field is static, a later UnitTab would take over the summary area for every
		// instance.
		Summary = UnitSelection;
		Summary.setText("No Unit Selected.");
		
		// add the components to the panel
		JPanel CommPanel = new JPanel();
		JLabel CommPrompt = new JLabel("Choose by COM Port: ");
		CommPanel.add(CommPrompt);
		tryAgain.setVisible(false);
		CommPanel.add(PortList);
		CommPanel.add(tryAgain);
		
		JPanel UnitPanel = new JPanel();
		JLabel UnitPrompt = new JLabel("OR, Choose by Unit: ");
		UnitPanel.add(UnitPrompt);
		UnitPanel.add(UnitList);
		UnitPanel.add(ScanPorts);
    		
		JPanel instPanel = new JPanel();  	
		instPanel.add(Instructions);
		Instructions.setBackground(instPanel.getBackground());
		Instructions.setText("First, close APCC to remove any possible virtual ports.\n");
		Instructions.append("Make sure all other serial connections are closed.\n\n");
		Instructions.append("If you know the COM Port, select it from the first menu.\n");
		Instructions.append("Otherwise, scan all available ports by clicking the button.");
		
		Results.setEditable(false);
		JScrollPane jsp = new JScrollPane(Results);
		jsp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		jsp.setBackground(Results.getBackground());
		jsp.setPreferredSize(new Dimension(380, 320));
				
		this.add(CommPanel);
		this.add(UnitPanel);
		this.add(Instructions);
		this.add(jsp);
		
    	ScanPorts.addActionListener(this);
	    ScanPorts.setActionCommand("Scan");
		tryAgain.addActionListener(this);
	    tryAgain.setActionCommand("Try");
   	    	
    	refreshPorts();

    	PortList.addItemListener(new ItemListener(){
    		@Override
    		public void itemStateChanged(ItemEvent ie){
    			checkCommPort();
    		}
    	});
    	    	
    	UnitList.addItemListener(new ItemListener(){
    		@Override
    		public void itemStateChanged(ItemEvent ie){
    			// Items read "SN <serial> on <port>" or are placeholders. The mount whose port
    			// name ends the text is connected, and the one selected before is released.
    			String unitText = UnitList.getSelectedItem();
    			
    			// Only disconnect if we are disconnecting! 
    			if (!unitText.contains("disconnect")){
	    			for(mount NextMount : ListOfMounts){
						// Matches the suffix, so "SN 1234 on COM3" selects the mount on COM3,
						// while placeholder entries match no port and change nothing.
						if (unitText.endsWith(" on "+NextMount.PortName)){
							// The previous unit is released before switching, so only one port
							// stays held.
							if (SelectedMount != null) SelectedMount.Disconnect();
			    			SelectedMount = NextMount;
			    			SelectedMount.Connect(9600, 0, 500);
	    					log("Found S/N "+SelectedMount.serialNumber+" on "+SelectedMount.PortName);
	    					Update();
							additionalChecks();
							log("Unit Selected.");
							Instructions.setText("You may select a different unit at any time\n");
			    			Instructions.append("from the first menu or by scanning.");
	    				}
	    			}
    			}else{
    				// Releases the port but leaves SelectedMount set.
    				if (SelectedMount != null)
    				{
    					SelectedMount.Disconnect();
    				}
    				
    			}
    		}
    	});
    			
	}
	
    // if the ScanPorts button was clicked, execute scanTask thread    
	@Override
	public void actionPerformed(ActionEvent act){
		// These strings are the action commands set for ScanPorts and tryAgain in the constructor.
		if (act.getActionCommand() == "Scan") {
			// disabled while a scan is running to prevent a double scan
			if (!ScanPorts.isEnabled()) return;
			ScanTask = new scanTask(ListOfMounts);
		    ScanTask.execute();
		}else if (act.getActionCommand() == "Try") {
			checkCommPort();
		}
	}


	/**
	 * Walks every mount. The one whose port equals the menu choice is probed at 9600 baud and then
	 * at 115200, and every other port is released. A blank or "(disconnect)" choice matches no
	 * port, so all ports are released and the selection is left as it was.
	 */
	private void checkCommPort(){
		try{

		String CommNum = PortList.getSelectedItem();
		// Check every mount port to see if it matches
		for(mount NextMount : ListOfMounts) {
			if (NextMount.PortName.equals(CommNum)){
				NextMount.Connect(9600, 0, 500);
				if (NextMount.UpdateUnitData()) {
					SelectedMount = NextMount;
					log("Unit Selected.\nS/N "+SelectedMount.serialNumber+" on "+SelectedMount.PortName);
					Update();
					// A unit in download mode skips additionalChecks, so no firmware version check
					// starts for it.
					if (SelectedMount.LoadMode) {
						log("\nThis unit is stuck in a download mode.\nPlease load firmware.");
					} else {
						additionalChecks();
					}
					tryAgain.setVisible(false);
					Instructions.setText("You may select a different unit at any time\n");
	    			Instructions.append("from the first menu or by scanning.");
				}else{  //  mount not found, try again at another baud rate....
					NextMount.Disconnect();
					NextMount.Connect(115200, 0, 500);
	    				if (NextMount.UpdateUnitData()){
						SelectedMount = NextMount;
						log("Unit Selected.\nS/N "+SelectedMount.serialNumber+" on "+SelectedMount.PortName);
						Update();
						if (SelectedMount.LoadMode){
							log("\nThis unit is stuck in a download mode.\nPlease load firmware.");
						}else{
							additionalChecks();
						}
						tryAgain.setVisible(false);
						Instructions.setText("To select a different unit, please\n");
		    			Instructions.append("click the \"Scan Ports\" button.");
					}else{
						// After both rates fail, the port is reopened at 9600, the selection is
						// cleared and Try Again is shown so the same port can be probed again.
						NextMount.Disconnect();
						NextMount.Connect(9600, 0, 500);
						SelectedMount = null;
	    					log("Mount not found on "+CommNum);
	    					Summary.setText("No Unit Selected");
						// No unit found at any baud rate for the selected port...	...try again
	    					Instructions.setText("Please check power and serial connection.\n");
		    					Instructions.append("Make sure port is not open in another application.\n");
						Instructions.append("Then, click \"Try Again\".");
						tryAgain.setVisible(true);
					} // check baud 115200
				} // check baud 9600
			}else{
				// not the selected port: release it.
				NextMount.Disconnect();
			}
		} // done checking each port
		}catch(Exception e1){
			// Any exception stops the loop, so later ports keep whatever connection state they
			// had.
			e1.printStackTrace();
		}
					
	}

	//===========================================================================================

	public static void Update() {
        // Requires a non-null SelectedMount; every caller sets it just before.
        Summary.setText("Serial Number: " + SelectedMount.serialNumber + " on " + SelectedMount.PortName + "\nFirmware Version: " + SelectedMount.swVersion);
    }
	
	public static mount getMount(){
		return SelectedMount;
	}

	public static void log(String message){
	    Results.append(message+"\n");
		// Moving the caret to the end keeps the newest line in view.
		Results.setCaretPosition(Results.getDocument().getLength());
    }


	private static void refreshPorts() {
		
       	ComPort = SerialPort.getCommPorts();
		// Close all our existing ports before we create new ones
		for(mount NextMount : ListOfMounts){
			// Old mounts are disconnected before the list is replaced, so no port stays open
			// through a mount that is no longer referenced.
			NextMount.Disconnect();
		}
		ListOfMounts = new LinkedList<>();	// build a new list
		PortList.removeAll();
		// With this entry selected first, no port is chosen until the user picks one.
		PortList.add(" ");	// blank first entry so no port is selected by default
		for(int i = 0; i < ComPort.length; i++){
			mount newMount = new mount(ComPort[i]);
			ListOfMounts.add(newMount);
			PortList.add(newMount.PortName);
		}
		PortList.add("(disconnect)");
	}

	private void additionalChecks(){	// Special useful checks that are done after we find a mount 
	
		// When bit 0x100 of featureMask is set, the log lists an active keypad modeling license.
		if ((SelectedMount.featureMask & 0x100) != 0){
        	log("Active Licenses: Keypad Modeling (CP4-KEYPADMODEL-256)");
       	}
		// Starts a version check only when none is running, since updateTask clears UpdateTask in
		// done.
		if (SelectedMount != null && UpdateTask == null){
			UpdateTask = new updateTask();
			UpdateTask.execute();
		}

	}

}
