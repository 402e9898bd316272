import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

/**
 * Panel for sending raw command strings to the selected mount and showing its replies. All widgets
 * and the mount are static, so every instance shares them and the static Update can reach them.
 */
public class TerminalTab extends JPanel implements ActionListener {
	private static final long serialVersionUID = 1L;
	private static mount SelectedMount = null;

    private static JTextField Cmd1 = new JTextField(25);
    private static JTextField Cmd2 = new JTextField(25);
    private static JTextField Cmd3 = new JTextField(25);
    private static JTextArea Response = new JTextArea("",15,31);
    private static JButton Send1 = new JButton("Send");
    private static JButton Send2 = new JButton("Send");
    private static JButton Send3 = new JButton("Send");
    private static JButton InitButton = new JButton("Initialize Mount ");
    private static JButton ClearButton = new JButton("Clear Window ");
    private static JCheckBox OverwriteCheck = new JCheckBox("Overwrite");
    

    
	public TerminalTab(){		
		super();
		setLayout(new FlowLayout(FlowLayout.CENTER));
		this.setPreferredSize(new Dimension(440, 480));

		// The Send buttons stay disabled until Update receives a non-null mount.
		Send1.setEnabled(false);
		Send2.setEnabled(false);
		Send3.setEnabled(false);
		Send1.addActionListener(this);
		Send2.addActionListener(this);
		Send3.addActionListener(this);
		
		// First row of objects: label and 3 command line text fields
		JPanel LabelPanel1 = new JPanel();
		JLabel Label1 = new JLabel("Command Sets: ");
		LabelPanel1.add(Label1);
		
		JPanel Panel1 = new JPanel();
		Panel1.add(Cmd1);	Panel1.add(Send1);
 
		JPanel Panel2 = new JPanel();
		Panel2.add(Cmd2);	Panel2.add(Send2);
		
		JPanel Panel3 = new JPanel();
		Panel3.add(Cmd3);	Panel3.add(Send3);
			
		JPanel InitPanel = new JPanel(); 
		InitPanel.add(InitButton);	InitButton.addActionListener(this);
		InitPanel.add(OverwriteCheck);
		InitPanel.add(ClearButton);	ClearButton.addActionListener(this);

		JPanel LabelPanel2 = new JPanel();
		JLabel Label2 = new JLabel("Responses from Unit: ");
		LabelPanel2.add(Label2);

	    Response.setEditable(false);
		JScrollPane jsp = new JScrollPane(Response);
		jsp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		jsp.setBackground(Response.getBackground());
		jsp.setPreferredSize(new Dimension(380, 250));
		
		this.add(LabelPanel1);
		this.add(Panel1);
		this.add(Panel2);
		this.add(Panel3);
		this.add(InitPanel);
		this.add(LabelPanel2);
		this.add(jsp);
				
	}

	//========================================================================================
	// If Send button is clicked, transmit command (if enabled):
	@Override
	public void actionPerformed(ActionEvent but){
		String Command = null;
		if(but.getSource() == InitButton){
			if (!InitButton.isEnabled()){
				return;
			}  // disable it to prevent double send !!
			InitButton.setEnabled(false);

			// A single clock reading feeds both the date and time strings, so they describe the
			// same instant even near midnight.
			LocalDateTime myDateObj = LocalDateTime.now();
			DateTimeFormatter myFormatObj = DateTimeFormatter.ofPattern("MM/dd/yy");
			String formattedDate = myDateObj.format(myFormatObj);
			myFormatObj = DateTimeFormatter.ofPattern("HH:mm:ss");
			String formattedTime = myDateObj.format(myFormatObj);

			// Each command starts with ':' and ends with '#'. The local time (HH:mm:ss, 24-hour)
			// and date (MM/dd/yy) are embedded as text, and the second send always follows this
			// setup string.
			Command = ":U#:SL"+formattedTime+"#:SC"+formattedDate+"#:PO#";
			SelectedMount.SendCmd(Command);
			Command = ":GR#:GD#";
			SelectedMount.SendCmd(Command);
			return;
		}
		if(but.getSource() == ClearButton){
			Response.setText("");
			return;
		}
		if(but.getSource() == Send1){
			Command = Cmd1.getText();
		}else if(but.getSource() == Send2){
			Command = Cmd2.getText();
		}else if(but.getSource() == Send3){
			Command = Cmd3.getText();
		}

		// Nothing is sent without a mount or with an empty field.
		if ((SelectedMount == null) || (Command == null) || (Command.length() <= 0)) {return;}
		
		// With Overwrite checked, the window is cleared first so it shows only the replies to this
		// command.
		if(OverwriteCheck.isSelected()) { Response.setText("");	}
		SelectedMount.SendCmd(Command);
	}


	//================================================================================
	// Called when a mount is selected/re-selected:
	public static void Update(mount Mount){

		// Any failure while refreshing unit data is ignored, so the home check below uses whatever
		// raCoord and decCoord hold afterwards.
		SelectedMount = Mount;
		if (SelectedMount != null){
			Send1.setEnabled(true);
			Send2.setEnabled(true);
			Send3.setEnabled(true);
			// update RA and Dec -- If they are at home values, then the mount can be init'd
			try {
				SelectedMount.UpdateUnitData();
			}catch (Exception e){
			}
			
			// Init is offered only when both coordinates read as home: RA containing "00:00" and
			// Dec containing "90*00". These are substring matches.
			if ((SelectedMount.raCoord.contains("00:00")) && (SelectedMount.decCoord.contains("90*00"))) {
				InitButton.setEnabled(true);
			}else {
				InitButton.setEnabled(false);
			}

			// listen for serial events so we can print to screen.
			SelectedMount.UnitPort.openPort();
			// Every call to Update registers another listener on the port.
			SelectedMount.UnitPort.addDataListener(new SerialPortDataListener() {
				@Override
				public int getListeningEvents() { return SerialPort.LISTENING_EVENT_DATA_AVAILABLE; }
				@Override
				public void serialEvent(SerialPortEvent event)
				{
					if (event.getEventType() != SerialPort.LISTENING_EVENT_DATA_AVAILABLE)
						return;
					// Reads only the bytes available right now. A reply split across several
					// events is appended piece by piece, in order.
					// The event's own port is read, which stays right when another unit is selected.
					byte[] newData = new byte[event.getSerialPort().bytesAvailable()];
					event.getSerialPort().readBytes(newData, newData.length);
					// Each byte is shown as one char, and a line break follows each '#', so every
					// '#'-terminated reply ends its own line. The text area is changed on the event thread.
					SwingUtilities.invokeLater(() -> {
					for(byte NextChar : newData){
					      String NextString = Character.toString((char) NextChar);
						  Response.append(NextString);
						  if (NextString.equals("#")) {
							  Response.append("\n");
						  }
					}
					// Keeps the view scrolled to the newest text.
					Response.setCaretPosition(Response.getDocument().getLength());
					});
				 }
			});


		} else {	// mount is null so disable the buttons
			Send1.setEnabled(false);
			Send2.setEnabled(false);
			Send3.setEnabled(false);
			InitButton.setEnabled(false);
		}

	}

}
