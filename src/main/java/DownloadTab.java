import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingWorker;
import javax.swing.border.Border;

public class DownloadTab extends JPanel implements ActionListener
 {
	private static final long serialVersionUID = 1L;

	/**
	 * Background worker that runs scriptedLoad off the event thread. Only one is started per
	 * button click, and only when fileList is non-empty.
	 */
	class task extends SwingWorker<Void, Void>
	 {
		public boolean isRunning = false;
		private boolean aborted;
		private boolean deleteWhenDone = false;

		/**
		 * Runs on the event thread when created, so the buttons are disabled and inProcess is set
		 * before any background work starts. done() reverses both.
		 */
		public task(boolean deleteWhenDone)
		 {
			this.deleteWhenDone = deleteWhenDone;
			inProcess = true;
			buttonEnablement(false);
		 }

		/*
		 * Main task. Executed in background thread.
		 */
		@Override
		public Void doInBackground()
		 {
			aborted = false;
			isRunning = true;
			try
			 {
				scriptedLoad();
			 }
			catch (Exception e)
			 {
				// The exception is caught here rather than propagated so that done() can report
				// "Download Aborted" from the aborted flag.
				Log( "Exception: " + e.getMessage());
				aborted = true;
			 }
			return null;
		 }

		/*
		 * Executed in event dispatching thread
		 */
		@Override
		public void done()
		 {
			isRunning = false;
			inProcess = false;
			buttonEnablement(true);
			if (!aborted)
			 {

				Log( "Completed Download");
			 }
			else
			 {
				if (progressMonitor != null)
				  progressMonitor.setProgress(100);
				Log( "Download Aborted");
			 }
			// Deletion runs on success and on abort alike.
			if(deleteWhenDone)
				deleteTempFiles();
		 }

	 }

	private static final int maxBaudRate = 57600;
	private static JFileChooser fc = new JFileChooser();
	private static CustomProgressMonitor progressMonitor;
	private static task DownloadTask;
	private static JTextArea Summary;  // For displaying unit type and port. Sent by Unit Tab
	private static JTextArea Instructions = new JTextArea( "", 5, 31);  // Insructions on how to update
	private static JTextArea Results = new JTextArea( "", 12, 31);  // This will show the log.
	private static JButton ChooseFile = new JButton( "Select and Download File...");
	private static JButton WebButton = new JButton( "Update from Internet ");
	private static JButton helpButton = new JButton( "Instructions");

	private static mount SelectedMount;
	private static String ExtensionLoaded = "";
	private static boolean inProcess = false;
	private static ArrayList<File> fileList = new ArrayList<File>();
	// fileList will either have the pt1, pt2, pt3, lic, wif and net files when there is a zip file.
	// Or it will have only one file. Otherwise nothing.

	public DownloadTab(JTextArea UnitSelection)
	 {
		setLayout( new FlowLayout( FlowLayout.CENTER));
		setPreferredSize( new Dimension( 440, 400));
		Summary = UnitSelection;

		// This is the panel at the top that if clicked, will go to Internet for the files.
		JPanel checkPanel = new JPanel();
		WebButton.addActionListener( this);
		checkPanel.add( WebButton);

		// This is the panel for manually loading files.
		JPanel manualPanel = new JPanel();
		Border blackline = BorderFactory.createLineBorder(Color.black);
		manualPanel.setBorder( blackline);
		ChooseFile.addActionListener( this);
		helpButton.addActionListener( this);
		manualPanel.add( ChooseFile);
		manualPanel.add( helpButton);

		// This is the panel for Instructions.
		JPanel instPanel = new JPanel();
		instPanel.add( Instructions);
		Instructions.setBackground( instPanel.getBackground());

		// Now the panel where we put results
		Results.setEditable( false);
		JScrollPane jsp = new JScrollPane( Results);
		jsp.setHorizontalScrollBarPolicy( ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		jsp.setBackground( Results.getBackground());
		jsp.setPreferredSize( new Dimension( 380, 230));

		// Now these separate areas to the page
		add( checkPanel);
		add( manualPanel);
		add( instPanel);
		add( jsp);
	 }

	/*
	 * When a file is identified, this function deletes everything in the fileList ArrayList and
	 * makes it a list of the files in the selected file. If the selected file is a zip file
	 * it unzips the file, and removes all non-firmware related files.
	 * 
	 * Only ".zip", ".cmd", ".pt2", ".pt1", ".pt3", ".lic", ".wif", & ".net" are touched.
	 */
   public static void makeList( File FileToLoad)
    {
		// The list is cleared before the mount check, so with no unit selected it stays empty and
		// no task is started.
		fileList.clear();
		if (SelectedMount != null)
		 {
			Log( "File Selected: " + FileToLoad.getName());
			int index = FileToLoad.getName().lastIndexOf('.');
			// index > 0 rejects names with no dot and names whose only dot is the first character,
			// such as ".zip". Both get the error dialog.
			if (index > 0)
			 {
				String extension = FileToLoad.getName().substring(index+1);
				if (extension.equals( "zip"))
				 {
					UnzipUtility unzipper = new UnzipUtility();
					try { unzipper.unzip( FileToLoad.getPath(), fileList);  }
					catch (Exception ex) { Log( "Exception: " + ex.getMessage()); fileList.clear(); }

					/* 
					 * Then we remove all files we do not want from the fileList,
					 * moving the pt2 file to the front.
					 */
					for (int i = 0; i < fileList.size(); i++)
					 {
						index = fileList.get( i).getName().lastIndexOf('.');
						extension = fileList.get( i).getName().substring(index+1);
						switch (extension)
						 {
							case "pt3":
							case "pt1":
							case "lic":
							case "wif":
							case "net":
								break;
							case "pt2":
								// Swapping pt2 into slot 0 puts it first in the load order, which
								// pre-1.9 units require before pt1.
								File pt2File = fileList.get( 0);
								fileList.set( 0, fileList.get( i));
								fileList.set( i, pt2File);
								break;
							default:
								// After the removal, i-- makes the element that shifted into slot
								// i get examined on the next pass.
								fileList.remove( i);
								i--;
						 }
					 }
				 }
				else if ((extension.equals( "pt2"))
						|| (extension.equals( "pt1"))
						|| (extension.equals( "pt3"))
						|| (extension.equals( "lic"))
						|| (extension.equals( "wif"))
						|| (extension.equals( "net"))
						|| (extension.equals( "cmd")))
				  fileList.add( FileToLoad);

				else
				 {
					Results.setText( "");
					String errMsg = "The file you have chosen is not loadable.\n" + "Please choose a valid file.";
					JOptionPane.showMessageDialog( null, errMsg);
				 }
			 }
			else
			 {
				Results.setText( "");
				String errMsg = "The file you have chosen is not loadable.\n" + "Please choose a valid file.";
				JOptionPane.showMessageDialog( null, errMsg);
			 }
		 }
		else
		 {
			Log( "No unit selected.");
			Log( "From Unit tab, connect to a unit.");
		 }
	 }

	@Override
	public void actionPerformed(ActionEvent e)
	 {
		if (e.getSource() == ChooseFile || e.getSource() == WebButton)
		 {
			// Below 1.14 (for example 1.13 or any 0.x) the user must confirm the port. Answering
			// No or closing the dialog cancels the whole action.
			if ((SelectedMount.VersionMajor == 1 && SelectedMount.VersionMinor < 14) || SelectedMount.VersionMajor < 1)
			 {
				int response = JOptionPane.showConfirmDialog(null, "Are you plugged into the upper RS-232\nPort of the control box?", "Confirm", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
              if (response == JOptionPane.NO_OPTION || response == JOptionPane.CLOSED_OPTION)
                 return;
			 }
		 }

		if (e.getSource() == ChooseFile)
		 {
			int returnVal = fc.showOpenDialog( this);
			if (returnVal == JFileChooser.APPROVE_OPTION)
			 {
				File FileToLoad = fc.getSelectedFile();  // FileToLoad is the zip or single firmware file.
				makeList( FileToLoad);
				if (fileList.size() > 0)  // Means we have at least one firmware file
				 {
					// Instantiate the SwingWorker subclass
					DownloadTask = new task( false);
					DownloadTask.execute();
				 }
			 }
		 }
		else if (SelectedMount != null  && !inProcess)
		 {
			if (e.getSource() == WebButton)
			 {
				System.out.println("Getting files from Internet...");
				// Each location is tried in turn: the working directory, then the system temp
				// directory, then the chooser's default directory. The first success stops the
				// search, and each failure logs its exception.
				if (!getUpdates(null))
				 {
					 File baseDir = new File(System.getProperty("java.io.tmpdir"));
					 if (!getUpdates(baseDir))
					 {
						JFileChooser f = new JFileChooser();
						baseDir = f.getCurrentDirectory();
						if(!getUpdates(baseDir))
						 {
							Log("Unable to get updates from Internet.");
							return;
						 }
					 }
				 }
				System.out.println("Got files from Internet.");

				// Instantiate the SwingWorker subclass
				if (fileList.size() > 0)  // Means we have at least one firmware file
				 {
					// true makes done() delete the unzipped files and their directory afterwards.
					DownloadTask = new task( true);  // parameter signals that files must be deleted when we are done.
					DownloadTask.execute();
				 }
				else
				 {
					Log( "There're no updates for us in this zip file.");
					buttonEnablement( true);
				 }
			 }
			else if (e.getSource() == helpButton)
			 {
				new DownloadInstructions();
			 }
		 }
	 }

	// Used in conjunction with Internet downloads. These not needed once the files are loaded.
	private static void deleteTempFiles()
	{
		// Deletes every file in the directory of the first list entry, then the directory itself.
		// It is reached only from a task started with a non-empty list.
		File parentDir = fileList.get(0).getParentFile();
		System.out.println("ZIP file directrory = " + parentDir);
		File[] allContents = parentDir.listFiles();
		for (File file : allContents)
		{
			System.out.println("Deleting " + file);
			file.delete();
		}
		System.out.println("Deleting " + parentDir);
		parentDir.delete();
	}

	// This function is called when a unit is selected, or a unit is de-selected.
	public static void Update( mount Mount) throws Exception
	 {
		SelectedMount = Mount;  // Remember the mount we are using

		// Generate message on what to do when selected
		if (SelectedMount != null)
		 {
			// Major version 0 marks firmware that cannot be field updated, so all buttons stay
			// disabled.
			if (SelectedMount.VersionMajor == 0)
			 {
				buttonEnablement(false);
				Instructions.setText( "Firmware is not field updatable.\n");
			 }
			else
			 {
				buttonEnablement( true);
				if (SelectedMount.updateLink != null)  // Message if Internet updates are possible
				 {
					WebButton.setVisible( true);
					Instructions.setText( "Click \"Update from Internet\" to update firmware\n");
					Instructions.append( "automatically.\n\n");
					Instructions.append( "Alternately, choose a local file to download by clicking\n" + "\"Select and Download File...\",");
					Instructions.append( "\nClick \"Instructions\" for assistance.\n\n");
				 }
				else   // Message if no Internet updates possible
				 {
					WebButton.setVisible( false);
					Instructions.setText( "Choose a local file to download by clicking\n" + "\"Select and Download File...\",");
					Instructions.append( "\nClick \"Instructions\" for assistance.\n\n");
				 }
				Instructions.append( "In the unlikely event that a download fails, it will be\n");
				Instructions.append( "necessary to turn power off to the GTOCP4 or GTOCP5\n");
				Instructions.append( "off and on again and restart this program.");
			 }
		 }
		else
		 {
			buttonEnablement( false);
			Instructions.setText( "From the \"Unit\" tab, establish a connection\n");
			Instructions.append( "with with the control unit.");
		 }
	 }

	private static void Log( String log)
	 {
		Results.append( log + "\n");
		// Moving the caret to the end keeps the scroll pane showing the newest line.
		Results.setCaretPosition( Results.getDocument().getLength());
	 }

	private static String logUnitMsg()
	 {
		// A "Timeout" reply is returned unchanged without being logged.
		String msg = SelectedMount.GetResponse("");
		if (!msg.equals( "Timeout"))
		 {
			String[] parts = msg.split("\n");
			for (int i = 0; i < parts.length; i++)
			 {
				msg = parts[i];
				if (msg.length() > 6)
                {
					parts = msg.split( "  ");
					Log( parts[0]);
					return parts[0];
				}
			 }
		 }
		return msg;
	 }

	/*
	 * This function enables and disables the buttons. This function maybe invoked when
	 * this tab is selected, when Update() function is called, or when a file is selected.
	 */
	private static void buttonEnablement(boolean enablement)
	 {
		ChooseFile.setEnabled( enablement);
		WebButton.setEnabled( enablement);
		helpButton.setEnabled( enablement);
	 }

	private static boolean FirmwareTooOld()
    {
		// 1.8 and 0.x return true, while 1.9 and 2.0 return false.
		if ((SelectedMount.VersionMajor == 1 && SelectedMount.VersionMinor < 9) || SelectedMount.VersionMajor < 1)
			return true;
		else
			return false;
	}

	// returns true on sucess.
	private static boolean getUpdates(File dir)
 {
		try
		 {
			buttonEnablement(false);
			Results.append( "Getting files on-line...\n");
			File tempFile = new File( "tempFile.zip");
			if (dir != null)
				tempFile = new File(dir, "tempFile.zip");
				
			String un = "USERNAME";  // user name
			String pw = "PASSWORD";  // password

			URL url = new URL( "https://" + un + ":" + pw + "@" + SelectedMount.updateLink);
			URLConnection uc = url.openConnection();

			if ((url.getUserInfo() != null))
			 {
				// The Authorization header is set explicitly from the URL's user info ("un:pw",
				// Base64-encoded).
				String basicAuth = "Basic " + new String(Base64.getEncoder().encode(url.getUserInfo().getBytes()));
				uc.setRequestProperty( "Authorization", basicAuth);
			 }
			try (InputStream infile = uc.getInputStream(); FileOutputStream fileOutputStream = new FileOutputStream( tempFile))
			 {
				byte[] dataBuffer = new byte[1024];
				int bytesRead;
				// Only bytesRead bytes are written per chunk, so a short final read does not copy
				// stale buffer data.
				while ((bytesRead = infile.read( dataBuffer, 0, 1024)) != -1)
				 {
					fileOutputStream.write( dataBuffer, 0, bytesRead);
				 }
			 }
			System.out.println("Zip file: " + tempFile.getAbsolutePath());
			makeList( tempFile);
			// Only the downloaded zip is removed here. The unpacked files stay until
			// deleteTempFiles runs.
			tempFile.delete();
			return true;
		 }
		catch (Exception e)
		 {
			buttonEnablement(true);
			Results.append( "Exception: " + e.getMessage() + "\n");
			return false;
		 }
	 }

	public static void scriptedLoad() throws Exception
	 {
		String extension = "";

		// Express filelist as Path because that's what YModem.java understands
		Path[] PathList = new Path[ fileList.size()];
		for (int i=0; i < fileList.size(); i++)
			PathList[i] = fileList.get( i).toPath();

		try
		{
			/* Order is critical for pre-firmware 1.9 units
			 * 1). pt2 file MUST be loaded before pt1 file.
			 * 2). pt1 must be preceded with pt2, or the unit must be power cycled between pt1 and pt2 (or any other orders.)
			 */
			int index = fileList.get( 0).getName().lastIndexOf('.');
			if (index > 0)
			 {
				extension = fileList.get( 0).getName().substring(index+1);
				// ExtensionLoaded is static and survives across tasks, so a pt2 loaded in an
				// earlier run satisfies this check. Declining the dialog throws, which aborts the
				// task.
				if (extension.equals( "pt1") && !ExtensionLoaded.equals( "pt2"))
					if (FirmwareTooOld())
					 {
						Log( "Please load \"pt2\" first.");
						int response = JOptionPane.showConfirmDialog(null, "Part 2 must be loaded first\n" + "Do you want to continue anyways???", "Confirm", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
						if (response == JOptionPane.NO_OPTION || response == JOptionPane.CLOSED_OPTION)
							throw new Exception( "Operation aborted by user");
					 }
			 }

			if(!SelectedMount.LoadMode)
			 {
				  Log("Prepping for download...");
				  // The baud rate is raised once before the loop. Pre-1.9 units drop back to 9600
				  // after each file for the power cycle.
				  SelectedMount.increaseBaud(maxBaudRate,0,2500);
			 }
			  
			for (int i=0; i < PathList.length; i++)
			 {
				boolean discardFile = false;

				if(!SelectedMount.LoadMode)
				 {
					// We are not in load mode, so we have to get into it.
					String fName = PathList[i].getFileName().toString();
					index = fName.lastIndexOf('.');
					extension = fName.substring(index+1);
					// Wi-Fi files need the module's version before the file can be matched or
					// skipped.
					if (extension.equals("net") || extension.equals("wif"))
					 {
						SelectedMount.UpdateWiFiData();
						long begin = System.currentTimeMillis();
						/*
						 * Wait for the Wi-Fi module to initialize, polling every 15 seconds
						 * and giving up after 80 seconds.
						 */
						while((SelectedMount.WiFiInitialized == 0)&& (SelectedMount.WiFiReady == 0) && 
								(SelectedMount.WiFiVersion.isEmpty() || SelectedMount.WiFiVersion.startsWith("V")))
						 {
							Log("Waiting for Wi-Fi to initialize...");
							SelectedMount.shortSleep(15000); // 15 seconds
							long timer = System.currentTimeMillis() - begin;
							// The check follows each 15 s sleep: after 15, 30, 45, 60 and 75 s it
							// keeps waiting, and at about 90 s it throws.
							if(timer > 80000)
								throw new Exception( "Wi-Fi Module not responding.");
							SelectedMount.UpdateWiFiData();
						 }

						// The dots are removed so the version can be matched against the file
						// name; for example "1.2" becomes "12".
						String newString = SelectedMount.WiFiVersion.replace(".", "");
						if( fName.contains( newString))
						 {
							Log( "File " + fName + " already current, skipping.");
							discardFile = true;
						 }
						// A net file is kept only when the version contains "VNET", and a wif file
						// only when it does not.
						if ((extension.equals("net") && !SelectedMount.WiFiVersion.contains("VNET")) ||
								(extension.equals("wif") && SelectedMount.WiFiVersion.contains("VNET")))
							discardFile = true;
					 }
					// The preparation commands are sent only for files that will actually be
					// transferred.
					if (!discardFile)
					 {
				            // delete base firmware.
							SelectedMount.GetResponse("3#:ds#");
							SelectedMount.shortSleep(1000);
							SelectedMount.flush();
					 }
				 }
				if(!discardFile)
				 {
					progressMonitor = new CustomProgressMonitor( PathList[i].getFileName().toString());
					YModem Ymodem = new YModem( SelectedMount.inStream, SelectedMount.outStream, progressMonitor);
					Log( "Downloading " + PathList[i].getFileName().toString());
					try
					 {
						Ymodem.batchSend( 128, PathList[i]);
						logUnitMsg();
					 }
					catch(Exception load)
					 {
						// A unit reply naming different hardware or an invalid extension skips
						// that file and lets the loop continue. Any other failure is rethrown with
						// the transfer's message.
						String msg = logUnitMsg();
						if( !msg.contains("File for different HW") && !msg.contains("Invalid File Extension"))
				    		throw new Exception(load.getMessage());
					 }
					// Clearing LoadMode makes the next file go through preparation again.
					SelectedMount.LoadMode = false;
					ExtensionLoaded = extension;
					if (FirmwareTooOld())  // pre-1.9 units
					 {  // The unit has to be power cycled before loading further files or returning to normal service.
						SelectedMount.decreaseBaud(9600,0,2500);

						Log("Please cycle Power to unit");
						JOptionPane.showMessageDialog(null, "Please cycle Power to unit, and click \"OK\"");
						// The rate is raised again only if another file follows. The final restore
						// happens after the loop.
						if(i < (PathList.length - 1))
							SelectedMount.increaseBaud(maxBaudRate,0,2500);
					 }
					else
					 {
						SelectedMount.shortSleep( 1500);
						SelectedMount.flush();
					 }
				 }
			 }
			Log("Cleaning up...");
			SelectedMount.decreaseBaud(9600,0,500);
			SelectedMount.flush();
			if (SelectedMount.UpdateUnitData()) 
			 {
				if (Summary != null)
					Summary.setText("Serial Number: " + SelectedMount.serialNumber + " on " + SelectedMount.PortName + "\n" + "Firmware Version: " + SelectedMount.swVersion);
			 }
		 }
		catch (Exception e)
		 {
			// The rate is restored on failure too, so the port is never left at maxBaudRate after
			// an exception.
			SelectedMount.decreaseBaud(9600,0,500);
			System.out.println( "Exception: " + e.getMessage());
			throw new Exception(e.getMessage());
		 }
	 }
 }
