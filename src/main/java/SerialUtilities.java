/*
 * Starts the utility either as a window or as a command-line loader. With no arguments it builds a
 * fixed-size window with a logo, a unit-summary text area and eight tabs. Whenever a tab is
 * selected, the change listener passes the mount held by UnitTab to that tab's static Update, so
 * each tab works on the current unit. With arguments it looks for a serial port whose name
 * contains the first argument and connects at 9600 baud. If "load" and a file name follow, it runs
 * a scripted download from that file; any error ends the program with exit code -1.
 */
import com.fazecast.jSerialComm.SerialPort;

import java.awt.FlowLayout;
import java.awt.Font;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SerialUtilities {
    /**
     * Shown in the window title and in the command-line banner.
     */
    final static String Version = "VSU-10";
    public final ImageIcon ii = new ImageIcon(getClass().getResource("/AP_Logo.png"));
    /**
     * Two-row summary shared by the Unit and Load tabs, shown bold and read-only above the tabs.
     */
    JTextArea UnitSelection = new JTextArea("",2,0);
    /**
     * Each tab panel is built once, when this object is constructed.
     */
    JPanel UnitPanel = new UnitTab(UnitSelection);
    JPanel EthPanel = new EthTab();
    JPanel WiFiPanel = new WiFiTab();
    JPanel LoadPanel = new DownloadTab(UnitSelection);
    JPanel TerminalPanel = new TerminalTab();
    JPanel NvmPanel = new NvmTab();
    JPanel encoderPanel = new encoderTab();
    JPanel keypadPanel = new keypadTab();

    public SerialUtilities() {
        JPanel Picture = new JPanel();
        JLabel jii = new JLabel(ii);
        Picture.add(jii);
		
        JPanel Summary = new JPanel();
        UnitSelection.setBackground(Summary.getBackground());
        Font newTextAreaFont = new Font(UnitSelection.getFont().getName(),Font.BOLD,UnitSelection.getFont().getSize());
        UnitSelection.setFont(newTextAreaFont);
        UnitSelection.setEditable(false);
        Summary.add(UnitSelection);
		
        JTabbedPane Tabs = new JTabbedPane();
        Tabs.addTab("Unit", UnitPanel);
        Tabs.addTab("Ethernet",EthPanel);
        Tabs.addTab("WiFi", WiFiPanel);
        Tabs.addTab("Load",LoadPanel);
        Tabs.addTab("Terminal",TerminalPanel);
        Tabs.addTab("Data",NvmPanel);
        Tabs.addTab("Encoder",encoderPanel);
        Tabs.addTab("Keypad",keypadPanel);
        // The listener is a field, and field initializers run before this constructor body, so it
        // is already set here.
        Tabs.addChangeListener(changeListener);
		
        JFrame jfrm = new JFrame("USB/Serial Utilities, version "+Version);
        jfrm.setLayout(new FlowLayout());
        jfrm.setSize(480, 750);
        jfrm.setResizable(false);
        jfrm.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        jfrm.add(Picture);
        jfrm.add(Summary);
        jfrm.add(Tabs);
        jfrm.setVisible(true);
    }
	
    ChangeListener changeListener = new ChangeListener()
    {
        public void stateChanged(ChangeEvent changeEvent)
        {
            JTabbedPane sourceTabbedPane = (JTabbedPane) changeEvent.getSource();
            int index = sourceTabbedPane.getSelectedIndex();
            // Tabs are matched by title, so these strings must match the ones passed to addTab.
            String Source = sourceTabbedPane.getTitleAt(index);
            try {
		// Only the Unit tab refreshes with no argument; every other tab receives UnitTab's current
		// mount. Exceptions from any Update are swallowed.
		if (Source.equals("Unit")) UnitTab.Update();
		else if (Source.equals("Ethernet")) EthTab.Update(UnitTab.getMount());
		else if (Source.equals("WiFi")) WiFiTab.Update(UnitTab.getMount());
		else if (Source.equals("Load")) DownloadTab.Update(UnitTab.getMount());
		else if (Source.equals("Terminal")) TerminalTab.Update(UnitTab.getMount());
		else if (Source.equals("Data")) NvmTab.Update(UnitTab.getMount());
		else if (Source.equals("Encoder")) encoderTab.Update(UnitTab.getMount());
		else if (Source.equals("Keypad")) keypadTab.Update(UnitTab.getMount());
            }
            catch (Exception e) {  }
        }
    };
    /**
     * Prints to standard output, not standard error, then ends the JVM with status -1.
     */
    public static void exitFail(String message)
    {
        System.out.println(message);
        System.exit(-1);
    }
	
    public static void main(String args[]) {
        // Any argument selects command-line mode, and the first one is matched as a substring of
        // the port names.
        if(args.length!=0)  // command-line mode
        {
            System.out.println("Astro-Physics, Serial Utilities, version "+Version);
            SerialPort[] ComPort = SerialPort.getCommPorts();
            mount SelectedMount = null;
            for(int i=0; i<ComPort.length; i++)
            {
                mount newMount = new mount(ComPort[i]);
		// The first matching port that connects and passes UpdateUnitData is used. A port that
		// connects but fails that check is closed, and one that throws is skipped; in both cases
		// the search goes on.
		if(newMount.PortName.contains(args[0]))
		{
                    int baud = 9600;
                    try
                    {
			newMount.Connect(baud,0,500);
			if(!newMount.UpdateUnitData()) { newMount.Disconnect(); continue; }
                        SelectedMount = newMount;
                        // With only a port argument, finding the unit is the whole job.
                        if(args.length<2) System.out.println("Success: Found Unit on " + newMount.PortName);
			break;
                    }
                    catch (Exception e)
                    {
                    }
		}
            }
            if(SelectedMount==null) { exitFail("Error: Unit not found on "+args[0]); return; }
	    if(args.length > 1)
	    {
                if(args[1].equalsIgnoreCase("load")) // download data to mount
                {
                    if(args.length > 2)
                    {
                        try
                        {
                            File fname = new File(args[2]);
                            // The download tab gets the mount first, then builds its list from the
                            // file, and only then runs the scripted load.
                            DownloadTab.Update(SelectedMount);
                            DownloadTab.makeList(fname);
                            DownloadTab.scriptedLoad();
                            System.out.println("Success: Download Complete");
                        }
                        catch (Exception e)
                        {
                            // Any failure while loading exits with the exception's message.
                            exitFail(e.getMessage());
                        }
                    }
                    else exitFail("Error: Filename not Specified");
                }
                else exitFail("Error: Unrecognized Directive: " + args[1]); // Fail: Directive not found
	    }
        }
        else  // GUI Mode
        {
            new SerialUtilities();
        }
    }
}
