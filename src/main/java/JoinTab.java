/*
 * Scans for Wi-Fi networks and joins one by sending text commands to the selected mount and
 * reading its replies. The scan button starts a background worker in Scan mode. It polls until a
 * JSON list of networks arrives and then fills the scroll box with one button per network.
 * Clicking a network button, or typing an SSID and pressing Join, starts a worker in Join mode,
 * which sends the join command and polls until the unit reports it is ready. The widgets, the
 * mount and the running flags are static, so every JoinTab instance shares them.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class JoinTab extends JPanel implements ActionListener {

	private static final long serialVersionUID = 1L;
	/**
	 * Chooses which branch of doInBackground a worker runs.
	 */
	private enum TaskMode   { Scan, Join }
	
	final private static String scanMsg = "Scan for Wi-Fi Networks";
	final private static String clickMsg = "Click SSID to Join:";
	
    /**
     * A new worker is made for each scan or join; nextNet holds the chosen network's JSON fields
     * and is null in Scan mode.
     */
    class task extends SwingWorker<Void, Void> {
    	TaskMode taskmode;
    	JSONObject nextNet;
    	JButton sourceButton;
    	
    	//Task constructor (thread)
    	public task (TaskMode mode, JSONObject net, JButton but) {
       		taskmode = mode;
       		nextNet = net;
       		sourceButton = but;
    	}
    	
        @Override //Runs in background
        public Void doInBackground() throws Exception {
        	//Scan Function
        	if (taskmode == TaskMode.Scan) {
        		// invokeAndWait makes these widget changes on the event thread and finishes them
        		// before polling starts.
        		SwingUtilities.invokeAndWait(() -> {
        			netStatusField.setText(clickMsg);
        			netStatusField.setVisible(false);
        			scanButton.setEnabled(false);
        		});
	             
				String resp = "";
							 
				//Pause and wait until scan is complete
				while (!resp.startsWith("{\"scan\":1") && !resp.contains("Timeout")) {
					SelectedMount.GetResponse(":IWS#");	
					SelectedMount.shortSleep(1000);
					resp = SelectedMount.GetResponse(":IWs#");
				}
				
				//Scan complete, get the results
		 		while (!resp.endsWith("}]}") && !resp.contains("Timeout")) {
					resp += SelectedMount.GetResponse(":IWs#");
				}
		 		// The list is built on the event thread, since it changes Swing components.
		 		String scanReply = resp;
		 		SwingUtilities.invokeAndWait(() -> {
		 		try {
		 		if (!scanReply.contains("Timeout")) {										 		
		 			
		 			//Parse JSON response
		 			JSONParser parser = new JSONParser();
		 			// The reply must be an object whose "nets" array holds objects with "net",
		 			// "stat" and "sec" strings; a parse error or bad cast goes to the catch below.
		 			Object obj = parser.parse(scanReply);
		 			JSONObject jo = (JSONObject) obj;
		 			JSONArray networks = (JSONArray) jo.get("nets");
		 			Iterator<Object> iterator = networks.iterator();
		 			
		 			//Walk through the SSID network card objects, create button for each while excluding the unit's own AP
		 			while (iterator.hasNext()) {
		 				JSONObject thisNet = (JSONObject) iterator.next();
		 				final JButton newButton = new JButton((String)thisNet.get("net"));
	 					// A stat of "1" marks the network the unit is on now, so its button is
	 					// disabled and the status line names it.
	 					if (thisNet.get("stat").equals("1")) {
	 						netStatusField.setText("Connected to '"+thisNet.get("net")+"', to join anoither SSID, click below:");
	 						newButton.setEnabled(false);
	 					}
		 				JPanel UnitBox = new JPanel();
		 				UnitBox.setBackground(Color.WHITE);
		 				UnitBox.add(newButton);
		 				newButton.addActionListener(new java.awt.event.ActionListener() {
		 				    public void actionPerformed(java.awt.event.ActionEvent evt) {
		 				    		// Each listener captures its own thisNet and button; unlike
		 				    		// the hidden Join button, this path neither checks nor sets
		 				    		// joinRunning.
		 				    		JoinTask = new task (TaskMode.Join, thisNet, newButton);
		 				    		JoinTask.execute();
		 				    }
		 				});
		 				// The button for the unit's own access point is built but never added, so
		 				// it does not show.
		 				if (!thisNet.get("net").equals(SelectedMount.apSSID)) {
		 					ScrollBox.add(UnitBox);
		 				}
		 			}		 			
		 		} else {
		 			netStatusField.setText("Timeout. Check Power and Serial Connection.");
		 		}		 		
		 		} catch (Exception e) {
		 			netStatusField.setText("Unable to read the scan results.");
		 		}
	             // Runs after the parsed, the Timeout and the failed path, so the scan button and
	             // flag are restored in each.
	             scanRunning = false;
	             netStatusField.setVisible(true);
	             netPrompt.setEnabled(true);
	             scanButton.setEnabled(true);
	             scanButton.setText(scanMsg);
		 		});
	             
        	//Join Function
        	} else if (taskmode == TaskMode.Join) {
        		// Stays empty for an open network (sec "0"), so no PASS part goes into the
        		// command.
        		String password = "";
        		if (nextNet.get("stat").equals("1")) {
        			status("The unit is already joined to this network.");
        			return null;
        		}
        		if (!nextNet.get("sec").equals("0")) {
        			status("Please enter the password for network "+nextNet.get("net"));
        			String[] answer = new String[1];
        			// The dialog must run on the event thread; the one-element array lets the
        			// lambda hand the answer back.
        			SwingUtilities.invokeAndWait(() -> answer[0] = JOptionPane.showInputDialog("Password: "));
        			password = answer[0];
        						
        			// A null answer means the dialog was cancelled; clearing joinRunning lets the
        			// hidden Join button start a new join.
        			if (password == null) {
        				status("Operation cancelled");
        				joinRunning = false;
        				return null;
        			}
 					password = "&PASS="+encode(password);
        		}
        		
        		status("Attempting to Join '"+nextNet.get("net") + "'...");
 				
 				// With net "Home", sec "6" and password "a&b c" this gives
 				// :IWJ?SSID=Home&SEC=6&PASS=a%26b%20c&CMD=JOIN#.
 				String joinCmd = ":IWJ?SSID="+encode((String)nextNet.get("net"))+"&SEC="+nextNet.get("sec")+password+"&CMD=JOIN#";
 				// Seeding with "..." makes the loop send the command at least once, and it is sent
 				// again each second while the reply still contains "...".
 				String resp = "...";
 				while (resp.contains("..."))
 				{
 					SelectedMount.shortSleep(1000);
 					resp = SelectedMount.GetResponse(joinCmd);
 				}					 				
 				// Keeps only the text before the first '#'.
 				resp = resp.split("#")[0];
 				if (resp.contains("Failed") || resp.contains("Timeout")) {
 					String failure = resp;
 					// The modal error dialog holds up the worker until it is closed.
 					SwingUtilities.invokeAndWait(() -> JOptionPane.showMessageDialog(netScrollPane, failure, "ERROR", JOptionPane.ERROR_MESSAGE));
 					status(resp);
 					joinRunning = false;
 					return null;
 				} else {
 					status(resp+", Initializing...");
 					// Polls :IWR# once a second; the loop ends on a reply starting with "1", one
 					// containing Timeout, or after 30 polls.
 					int retries = 30;
 					// The first check reads the join reply, so if it already starts with "1" no
 					// :IWR# poll is sent.
 					while (true) {
 						if (resp.startsWith("1")) {
 							status("Connected to "+nextNet.get("net"));										
 							break;
 						}
 						SelectedMount.shortSleep(1000);
 						resp = SelectedMount.GetResponse(":IWR#");
 						if (resp.contains("Timeout")) {
 							status("Timeout. Check Power and Serial Connection.");
 							break;
 						}
 						if (--retries == 0) {
 							status("The unit is not ready on '"+nextNet.get("net")+"'.");
 							break;
 						}
 					}
 				}
 				joinRunning = false;
        	}
        	
        	return null;
         }
      
        /**
         * Left empty because every widget update is already made from doInBackground.
         */
        public void done() {
        }
    }

    
    // Shows text in the status line from the tasks' worker thread.
    private static void status(String text) {
    	// invokeLater does not block the worker, so the text may change after the worker's next
    	// steps have already run.
    	SwingUtilities.invokeLater(() -> netStatusField.setText(text));
    }

    // Percent-encodes a value of the join command, so '&', '#' and spaces stay inside it.
    private static String encode(String value) throws UnsupportedEncodingException {
    	// URLEncoder turns spaces into '+', so they are rewritten as %20; "a b&c" becomes
    	// "a%20b%26c".
    	return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
    }

    private static JButton scanButton = new JButton("Scan for Wi-Fi Networks");
    private static JLabel netStatusField = new JLabel("");	 
    /**
     * Hold the most recently started workers.
     */
    private static task UpdateTask, JoinTask;
    private static mount SelectedMount = null;
    /**
     * Checked in actionPerformed to stop a second scan or hidden join from starting while one
     * runs; they are only read and written on the event thread or in the workers.
     */
    private static boolean scanRunning = false, joinRunning = false;
    
    private static JLabel hiddenPrompt = new JLabel("Don't see your network listed? Enter SSID and click 'Join':");
    private static JTextField hiddenSSID = new JTextField(32);
    private static JButton hiddenBut = new JButton("Join");
    
    private static JPanel ScrollBox = new JPanel();
 	private static JScrollPane netScrollPane = new JScrollPane(ScrollBox);
 	private static JLabel netPrompt = new JLabel("Click on an SSID to join:");
    
    /**
     * Since the widgets are static, each new JoinTab adds itself as one more listener on the same
     * two buttons.
     */
    public JoinTab() {   
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        this.setPreferredSize(new Dimension(440, 480));
        this.setBorder(new EmptyBorder(10,10,10,10));

        hiddenBut.addActionListener(this);
        scanButton.addActionListener(this);
 		scanButton.setAlignmentX(CENTER_ALIGNMENT);
 		netPrompt.setEnabled(false);
 		
        netStatusField.setForeground(Color.RED);
        netStatusField.setBackground(this.getBackground());
        Font newTextAreaFont = new Font(netStatusField.getFont().getName(), Font.BOLD, netStatusField.getFont().getSize());
        netStatusField.setFont(newTextAreaFont);
        netStatusField.setAlignmentX(CENTER_ALIGNMENT);
        
        ScrollBox.setLayout(new BoxLayout(ScrollBox, BoxLayout.PAGE_AXIS));
        ScrollBox.setBorder(new EmptyBorder(20,20,20,20));
        ScrollBox.setBackground(Color.WHITE);
        
        netScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        netScrollPane.setPreferredSize(new Dimension(390, 250));
        netScrollPane.setBorder(new EmptyBorder(10,10,10,10));        
        
        JPanel hiddenPanel = new JPanel();
        hiddenPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
        hiddenPanel.setBorder(new EmptyBorder(10,10,10,10));
        hiddenPanel.add(hiddenPrompt);
        hiddenPanel.add(hiddenSSID);
        hiddenPanel.add(hiddenBut);
        
        this.add(scanButton);
        this.add(netStatusField);
        this.add(netScrollPane);
        this.add(hiddenPanel);
        
    }
    
    @Override
    public void actionPerformed(ActionEvent act) {
     	//Scan button clicked
     	if (act.getSource() == scanButton && !scanRunning) {
            scanRunning = true;
            if (ScrollBox != null) {
            	ScrollBox.removeAll();
            }
            scanButton.setText("Scanning...");
            UpdateTask = new task(TaskMode.Scan, null, null);
            UpdateTask.execute();  //Runs in background
     	} else if (act.getSource() == hiddenBut && !joinRunning) {
 			System.out.println("Hidden button clicked"); 			
 			joinRunning = true;
 			// A typed SSID is joined as sec "6" with stat "0", so a password is always asked for
 			// and the already-joined check never stops it.
 			JSONObject thisNet = new JSONObject();
 			thisNet.put("net", hiddenSSID.getText());
 			thisNet.put("sec", "6");
 			thisNet.put("stat", "0");
 			JoinTask = new task(TaskMode.Join, thisNet, hiddenBut);
 			JoinTask.execute();
     	}
    }
    
	/**
	 * Both buttons are disabled first and turned back on only for a mount with new enough
	 * firmware; with no mount the list is cleared.
	 */
	public static void Update (mount Mount) {
	    
		SelectedMount = Mount;
		scanButton.setEnabled(false);
		hiddenBut.setEnabled(false);
		//If there is no mount, clear netscrollpanel
		if (SelectedMount == null) {
		   if (ScrollBox != null) {
			   ScrollBox.removeAll();
		   }
		} 
		else if (SelectedMount.VersionMajor >=2 && (SelectedMount.VersionMinor >= 12 || SelectedMount.VersionMajor !=2)){
	        scanButton.setEnabled(true);
	        hiddenBut.setEnabled(true);
	    } else {
	    	netStatusField.setText("Firmware version too old, please upgrade.");
	    }
	}

}
