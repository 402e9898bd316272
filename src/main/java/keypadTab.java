/*
 * Loads firmware and database files into the selected mount from a ZIP archive, which is either
 * chosen locally or downloaded. Update(mount) shows the source buttons. A button click fills the
 * shared fileList by unzipping, then starts a task worker. Its background step runs scriptedLoad,
 * and its done step re-enables the buttons, logs the outcome and, for downloads, deletes the
 * unzipped files. The static inProcess flag, set in the task constructor and cleared in done,
 * stops a second load from starting while one runs. All widgets and state are static and shared by
 * every instance.
 */
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Base64;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ProgressMonitor;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingWorker;

public class keypadTab extends JPanel
	implements ActionListener

{
	/**
	 * Runs scriptedLoad off the event thread via SwingWorker. Its constructor runs on the caller's
	 * thread before execute, so the buttons are disabled before any background work starts.
	 */
	class task extends SwingWorker<Void, Void>
	{

		public boolean	isRunning			= false;

		private boolean	aborted;

		/**
		 * True only for Internet downloads, whose extracted files are temporary. Local loads pass
		 * false, so those extracted files are kept.
		 */
		private boolean	deleteWhenDone		= false;

		public task(boolean deleteWhenDone)
		{
			this.deleteWhenDone = deleteWhenDone;
			inProcess = true;
			LocalButton.setEnabled(false);
			WebButton.setEnabled(false);
		}

		@Override
		public Void doInBackground()
		{
			// Reset on each run, because done reads it to choose the final log message.
			aborted = false;
			isRunning = true;
			try
			{
				scriptedLoad();
			}
			catch (Exception e)	{
				// Any exception from scriptedLoad ends the run here and is reported as an aborted
				// download, not rethrown.
				Log("Exception: " + e.getMessage());
				aborted = true;
			}
			return null;
		}

		@Override
		public void done()
		{
			isRunning = false;
			inProcess = false;
			LocalButton.setEnabled(true);
			WebButton.setEnabled(true);
			if (!aborted)
			{
				Log("Completed Download");
			}
			else
			{
				if (progressMonitor != null)
				{
					progressMonitor.close();
				}
				Log("Download Aborted");
			}
			// deleteTempFiles reads the first list entry to find the directory, so an empty list
			// would throw. The isEmpty check prevents that.
			if (deleteWhenDone && !fileList.isEmpty())
			{
				deleteTempFiles();
			}
		}
	}

	private static final long		serialVersionUID	= 1L;

	/**
	 * Kept static, so the chooser reopens in the last directory used.
	 */
	private static JFileChooser		fc					= new JFileChooser();

	private static ProgressMonitor	progressMonitor;

	private static task				DownloadTask;

	private static JTextArea		Instructions		= new JTextArea("", 5, 31);

	private static JTextArea		Results				= new JTextArea("", 12, 31);

	private static JButton			LocalButton			= new JButton("Load from Local ZIP File... ");

	private static JButton			WebButton			= new JButton("Load from Internet ");

	private static JLabel			FileLabel			= new JLabel("");

	private static JCheckBox		code				= new JCheckBox("Load Firmware");

	private static JCheckBox		database			= new JCheckBox("Load Database");

	private static mount			SelectedMount;

	/**
	 * True from task construction until done. While set, actionPerformed ignores both buttons.
	 */
	private static boolean			inProcess;

	/**
	 * Filled by unzipFiles, then read by scriptedLoad and deleteTempFiles. Each unzip replaces the
	 * previous contents.
	 */
	private static ArrayList<File>	fileList			= new ArrayList<File>();

	static public String			availCode;

	static public String			availDatabase;

	static public String			webURL;

	public keypadTab()
	{
		this.setLayout(new FlowLayout(FlowLayout.CENTER));
		this.setPreferredSize(new Dimension(440, 400));

		JPanel ChoosePanel = new JPanel();
		ChoosePanel.add(code);
		ChoosePanel.add(database);

		JPanel SourcePanel = new JPanel();
		LocalButton.addActionListener(this);
		// Both source buttons start hidden; Update decides which are shown.
		LocalButton.setVisible(false);
		WebButton.addActionListener(this);
		WebButton.setVisible(false);
		SourcePanel.add(LocalButton);
		SourcePanel.add(WebButton);

		JPanel filePanel = new JPanel();
		filePanel.add(FileLabel);

		JPanel instPanel = new JPanel();
		instPanel.add(Instructions);
		Instructions.setBackground(instPanel.getBackground());
		Instructions.setText("First, choose a file to load.  Files may be chosen and\n");
		Instructions.append("loaded individually, or the zip file containing the load-set\n");
		Instructions.append("may be selected.\n\n");
		Instructions.append("After a file has been selected, click \"Download File\".\n");
		Instructions.append("If you choose files individually, you need to repeat this\n");
		Instructions.append("process with each file. Load .pt2 first.  Yes, .pt2 before .pt1\n\n");
		Instructions.append("In the unlikely event that a download fails, it will be\n");
		Instructions.append("necessary to turn power off to the GTOCP4 or GTOCP5\n");
		Instructions.append("off and on again and restart this program.");

		Results.setEditable(false);
		JScrollPane jsp = new JScrollPane(Results);
		jsp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		jsp.setBackground(Results.getBackground());
		jsp.setPreferredSize(new Dimension(380, 230));

		this.add(ChoosePanel);
		this.add(SourcePanel);
		this.add(filePanel);
		this.add(instPanel);
		this.add(jsp);
		inProcess = false;
	}

	/****************************************************************************
	 * unzipFiles
	 * 
	 * Unzip ZIP file into local temp directory, get list of loadable files from
	 * it
	 */
	private static void unzipFiles(File FileToLoad)
	{

		// Cleared first so files from an earlier load never remain. An unzip error is logged and
		// leaves the list empty or partial.
		fileList.clear();
		UnzipUtility unzipper = new UnzipUtility();
		try
		{
			unzipper.unzip(FileToLoad.getPath(), fileList);
		}
		catch (Exception e)
		{
			Log("Exception: " + e.getMessage());
		}
	}

	public void actionPerformed(ActionEvent e)
	{
		// Clicks do nothing until a mount is selected, and none start a new load while one is
		// running.
		if (SelectedMount != null)
		{
			if (!inProcess)
			{
				if (e.getSource() == LocalButton)
				{
					int returnVal = fc.showOpenDialog(this);
					if (returnVal == JFileChooser.APPROVE_OPTION)
					{
						File FileToLoad = fc.getSelectedFile();
						String Fname = FileToLoad.getName();
						FileLabel.setText("File: " + Fname);
						unzipFiles(FileToLoad);
						// The worker is started only after unzipping has finished on this thread,
						// so scriptedLoad sees the complete list.
						DownloadTask = new task(false);
						DownloadTask.execute();

					}
				}
				else
				{
					if (e.getSource() == WebButton)
					{
						System.out.println("Getting files from Internet...");
						// delete directory and contents after use!
						if (!getUpdates())
						{
							Log("Unable to get updates from Internet.");
						}
						else
						{
							System.out.println("Got files from Internet.");
							DownloadTask = new task(true);
							DownloadTask.execute();
						}
					}
				}
			}
		}
	}

	private static void deleteTempFiles()
	{
		// delete all files in temp directory, and directory
		File parentDir = fileList.get(0).getParentFile();
		System.out.println("ZIP file directrory = " + parentDir);
		for (File file : parentDir.listFiles())
		{
			System.out.println("Deleting " + file);
			file.delete();
		}
		System.out.println("Deleting " + parentDir);
		parentDir.delete();
	}

	public static void Update(final mount Mount) throws Exception
	{
		SelectedMount = Mount;
		if (SelectedMount != null)
		{
			LocalButton.setVisible(true);
			// Without webURL, both buttons are hidden, including the local one shown just above.
			if (webURL != null)
			{
				WebButton.setVisible(true);
				Log("Latest Firmware: " + availCode);
				Log("Latest Database: " + availDatabase + "\n");
				System.out.println("Keypad zip file: " + webURL);
			}
			else
			{
				WebButton.setVisible(false);
				LocalButton.setVisible(false);
			}
		}
	}

	public void propertyChange(PropertyChangeEvent evt)
	{
		// Converts the worker's 0-100 progress value into the monitor's position and a note such
		// as "Completed 42%.".
		if ("progress" == evt.getPropertyName())
		{
			int progress = (Integer) evt.getNewValue();
			progressMonitor.setProgress(progress);
			String message = String.format("Completed %d%%.\n", progress);
			progressMonitor.setNote(message);
		}
	}

	private static void Log(String log)
	{
		Results.append(log + "\n");
		// Moves the caret to the end of the text so the scroll pane follows the newest line.
		Results.setCaretPosition(Results.getDocument().getLength());
	}

	private static boolean getUpdates()
	{
		try
		{
			// A relative name, so the archive is written to the process's working directory.
			File tempFile = new File("tempFile.zip");
			final String un = "YOUR_USERNAME";
			final String pw = "YOUR_PASSWORD";
			URL url = new URL("https://" + un + ":" + pw + "@" + webURL);
			URLConnection uc = url.openConnection();
			// The user info embedded in the URL is sent explicitly as a Basic Authorization
			// header, the Base64 of "user:password".
			if (url.getUserInfo() != null)
			{
				String basicAuth = "Basic " + new String(Base64.getEncoder().encode(url.getUserInfo().getBytes()));
				uc.setRequestProperty("Authorization", basicAuth);
			}

			// Copies in 1024-byte chunks until read returns -1. Try-with-resources closes both
			// streams before unzipFiles opens the archive.
			try (InputStream infile = uc.getInputStream(); FileOutputStream fileOutputStream = new FileOutputStream(tempFile))
			{
				byte dataBuffer[] = new byte[1024];
				int bytesRead;
				while ((bytesRead = infile.read(dataBuffer, 0, 1024)) != -1)
				{
					fileOutputStream.write(dataBuffer, 0, bytesRead);
				}
			}
			System.out.println("Zip file: " + tempFile.getAbsolutePath());
			FileLabel.setText("File: " + tempFile.getName());
			unzipFiles(tempFile);
			// Only the archive is removed here. The extracted files remain until the task's done
			// step deletes them.
			tempFile.delete();
			return true;
		}
		catch (Exception e)
		{
			// Failure is reported only by the false return; the caller logs it to the results
			// area.
			System.out.println("Exception: " + e.getMessage());
			return false;
		}
	}

	public static void scriptedLoad() throws Exception
	{
		// just for now, print the list out...
		for (int i = 0; i < fileList.size(); i++)
		{
			System.out.println("File: " + fileList.get(i).toPath());
		}
		if ((SelectedMount.VersionMajor == 2) && (SelectedMount.VersionMinor < 8) || SelectedMount.VersionMajor == 1)
		{
		}
		else
		{
		}
		// Firmware selection has no effect in this method; only the database choice changes the
		// connection.
		if (code.isSelected())
		{
		}
		if (database.isSelected())
		{
			// Each Connect follows a Disconnect, so the port is reopened with new settings rather
			// than changed while open.
			SelectedMount.Disconnect();
			SelectedMount.Connect(9600, 2, 2500); // Set it to 9600 baud
			SelectedMount.Disconnect(); // & disconnectify
			SelectedMount.Connect(9600, 0, 2500); // then reconnectify to 9600
													// baud
		}
	}
}
