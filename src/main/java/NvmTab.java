/*
 * Copies a unit's user memory (NVM) between a connected mount, an in-memory byte table and
 * comma-separated text files. Button clicks in actionPerformed either load or save the table
 * through a file chooser, or start a SwingWorker task that uploads the unit's memory into the
 * table or downloads the table into the unit. The task disables the buttons, reports progress, and
 * re-enables them in done. The table keeps the PEM curve at phase zero: it is rotated by the
 * unit's worm position just before a download, then un-rotated after the download and after every
 * upload. readNVMsize records how many table bytes hold valid data and limits later saves and
 * writes, while the widgets, the selected mount and the sizes are static fields fed by the static
 * Update call.
 */
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ProgressMonitor;
import javax.swing.SwingWorker;

public class NvmTab extends JPanel implements ActionListener
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Shared file chooser that both file buttons open; the constructor may move its starting
     * folder to a saved path.
     */
    static private JFileChooser fc = new JFileChooser();
    static private ProgressMonitor progressMonitor;
    static private task loadTask;
    /**
     * Set only by Update; while it is null the unit buttons do nothing.
     */
    static private  mount SelectedMount = null;
    static private JLabel FileLabel;
    static private JLabel WriteLabel;
    static private JTextArea Instructions = new JTextArea("",5,31);
    static private JTextArea Results = new JTextArea("",12,31);
    /**
     * The button texts finish the row labels, reading as "Read User Data from: Unit / File" and
     * "Write User Data to: Unit / File".
     */
    static private JButton  ReadFile = new JButton("File ");
    static private JButton  WriteFile = new JButton("File ");
    static private JButton  ReadNVM = new JButton("Unit ");
    static private JButton  WriteNVM = new JButton("Unit ");
    static private JLabel FileChosen = new JLabel("");
    
    /**
     * Byte address of the unit name. OKtoOverwrite keeps 0x440 to 0x45F, and senseNVM compares
     * this area with the one 0x2000 higher.
     */
    static private final int NvmHostnameAdr = 0x0440;
    /**
     * Start of the model area, which shrinkModel and expandModel treat as four blocks of
     * maxModelsize bytes: 0x1000 to 0x2FFF in the 16K layout.
     */
    static private final int NvmModelBase   = 0x1000;
    static private final int maxNVMsize     = 0x4000;  // 16kbytes
    /**
     * Memory size assumed for units reporting version 0.0: 976 bytes.
     */
    static private final int NVMsizeCP3     = 0x03D0;
    static private final int NvmStaKeyAdr   = 0x0500;
	
    /**
     * Count of valid bytes in nvmTable. A file load sets it (16 per line), senseNVM sets it on
     * upload, and it bounds file saves and unit writes.
     */
    static private int readNVMsize = maxNVMsize;
    /**
     * Size of the target unit, set by senseNVM at the start of each download.
     */
    static private int writeNVMsize = maxNVMsize;
	
    static private final int maxModelsize   = 0x0800;  // 2048 bytes

    /**
     * Working copy of user memory, always maxNVMsize long; bytes are signed, so 0xFF reads as -1.
     */
    private byte[] nvmTable = new byte [maxNVMsize];
    
    public NvmTab()
    {
        setLayout(new FlowLayout(FlowLayout.CENTER));
        setPreferredSize(new Dimension(440,400));
		
        JPanel instPanel = new JPanel();
        instPanel.add(Instructions);
        Instructions.setBackground(instPanel.getBackground());
        Instructions.setText("You may copy user data (NVM contents) from one unit to\n");
        Instructions.append("another, or archive data to a file.\n\n");
        Instructions.append("This is useful for preserving PEM curves, model data,\n");
        Instructions.append("mount settings, and other user data.\n\n");
        Instructions.append("To preserve PEM curve phasing, motors must be\ndisconnected.");
        
        Results.setEditable(false);
        JScrollPane jsp = new JScrollPane(Results);
        jsp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        jsp.setBackground(Results.getBackground());
        jsp.setPreferredSize(new Dimension(330,280));
		
        JPanel ReadPanel = new JPanel();
        JLabel ReadLabel = new JLabel("Read User Data from:");
        ReadFile.addActionListener(this);
        ReadNVM.addActionListener(this);
        // Stays disabled until Update receives a mount.
        ReadNVM.setEnabled(false);
        ReadPanel.add(ReadLabel);
        ReadPanel.add(ReadNVM);
        ReadPanel.add(ReadFile);
		
        JPanel WritePanel = new JPanel();
        WriteLabel = new JLabel("Write User Data to:");
        // The write row stays hidden until there is data to write; a file load or a finished
        // upload makes it visible.
        WriteLabel.setVisible(false);
        WriteFile.addActionListener(this);
        WriteNVM.addActionListener(this);
        WriteFile.setVisible(false);
        WriteNVM.setVisible(false);
        WritePanel.add(WriteLabel);
        WritePanel.add(WriteNVM);
        WritePanel.add(WriteFile);

        JPanel ChosenPanel = new JPanel();
        FileLabel = new JLabel("File: ");
        FileLabel.setVisible(false);
        FileChosen.setVisible(false);
        ChosenPanel.add(FileLabel);
        ChosenPanel.add(FileChosen);
		
        add(ChosenPanel);
        add(ReadPanel);
        add(WritePanel);
        add(instPanel);
        add(jsp);
		
        try
        {
            // Looks for a saved folder path next to the chooser's default folder, joined with a
            // backslash, and makes its first line the starting folder. A missing or unreadable
            // file is ignored and the default is kept.
            String fName = fc.getCurrentDirectory().toString() + "\\USBserialUtilitiesPath.txt";
            BufferedReader br = new BufferedReader(new FileReader(fName));
            fc.setCurrentDirectory(new File(br.readLine()));
            br.close();
            Log("Default Path: "+fc.getCurrentDirectory().toString());
        }
        catch (IOException e) { }
    }
	
    @Override
    public void actionPerformed(ActionEvent e) {
        // Saves readNVMsize bytes as text, 16 per line, each written as a signed decimal followed
        // by a comma; for example, bytes 0x01 and 0xFF give "1,-1,".
        if(e.getSource() == WriteFile)
        {
            int returnVal = fc.showOpenDialog(this);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                Log("File Selected");
                File FileName = fc.getSelectedFile();
                String Fname = FileName.getName();
                FileChosen.setText(Fname);
                FileChosen.setVisible(true);
                FileLabel.setVisible(true);
                try (FileWriter outputStream = new FileWriter(FileName))
                {
                    for (int i=0; i<(readNVMsize/16); i++)
                    {
                        String out = "";
                        for(int j=0; j<16; j++)
                        {
                            // i/4 is 20 only for rows 80 to 83, which are bytes 0x500 to 0x53F
                            // starting at NvmStaKeyAdr; those are saved as zeros.
                            if(((i/4)!=20)) // STA key data is left out of the file
                            {
                                out+=nvmTable[(i*16)+j] + ",";  // write all data, including PEM
                            }
                            else
                            {
                                out+="0,";
                            }
                        }
                        outputStream.write(out+"\n");
                    }
                    outputStream.close();
                    
                } catch (IOException e1) {
                    Log("Invalid File Format.");
                }
            }
        }
        // The if/else chain starts here, so WriteNVM and ReadNVM are tested only when the source
        // is not ReadFile; the WriteFile test above stands apart.
        if(e.getSource() == ReadFile)
        {
            int returnVal = fc.showOpenDialog(this);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                Log("File Selected");
                File FileName = fc.getSelectedFile();
                String Fname = FileName.getName();
                FileChosen.setText(Fname);
                FileChosen.setVisible(true);
                FileLabel.setVisible(true);
                String line;
                int i = 0;
                try (FileReader fr = new FileReader(FileName)) {
                    BufferedReader br = new BufferedReader(fr);
                    // Each line fills the next 16 table bytes. Reading stops at end of file or
                    // once 0x4000 bytes are filled, and any extra lines are ignored.
                    while(((line=br.readLine())!=null) && i<maxNVMsize)
                    {
                        // The limit of 17 keeps the first 16 cells separate and puts the rest,
                        // such as the empty cell after the trailing comma, into cell 16. Values
                        // are cast to byte, so both -1 and 255 load as 0xFF.
                        String[] cells = line.split(",",17);
                        for(int j=0; j<16; j++)
                        {
                            nvmTable[i+j] = (byte)Integer.parseInt(cells[j]);
                        }
                        i+=16;
                    }
                    // A three-line file gives 48. A short line or a non-number throws and is
                    // caught below: rows already parsed stay in the table, but readNVMsize and the
                    // write buttons keep their previous state.
                    readNVMsize = i;
                    fr.close();
                    WriteLabel.setVisible(true);
                    WriteFile.setVisible(true);
                    // Writing to a unit is offered only once a mount has been chosen.
                    if(SelectedMount!=null) WriteNVM.setVisible(true);
                } catch (IOException | RuntimeException e1)
                {
                    Log("Invalid File Format.");
                }
            }
        }
        else if(e.getSource() == WriteNVM)
        {
            if(SelectedMount!=null)
            {
                // The buttons stay disabled until the task's done method re-enables them, so no
                // second transfer can be started from them while one runs.
                setButtons(false);
                progressMonitor = new ProgressMonitor(this,"Download To Mount","Status: downloading...",0,100);
                progressMonitor.setMillisToPopup(0);
                progressMonitor.setProgress(0);
                // The worker reads SelectedMount and the static sizes when it runs, not when it is
                // created.
                loadTask = new task(nvmMode.Download);
                loadTask.execute();
            }
        }
        else if (e.getSource() == ReadNVM)
        {
            if(SelectedMount!=null)
            {
                setButtons(false);
                progressMonitor = new ProgressMonitor(this,"Upload From Mount","Status: uploading...",0,100);
                progressMonitor.setMillisToPopup(0);
                progressMonitor.setProgress(0);
                loadTask = new task(nvmMode.Upload);
                loadTask.execute();
            }
        }
}
	
    enum nvmMode { Download, Upload }
	
    /**
     * Enables or disables all four transfer buttons together; buttons that are hidden stay hidden.
     */
    static private void setButtons(boolean state)
    {
        ReadNVM.setEnabled(state);
        WriteNVM.setEnabled(state);
        ReadFile.setEnabled(state);
        WriteFile.setEnabled(state);
    }
	
    /**
     * SerialUtilities calls this with UnitTab's mount each time the Data tab is selected. A null
     * mount is stored, but the read-from-unit button is left as it was.
     */
    static public void Update(mount Mount) throws Exception {
        SelectedMount = Mount;
        if (SelectedMount != null)
        {
            ReadNVM.setVisible(true);
            ReadNVM.setEnabled(true);
        }
    }
	
    /**
     * Copies a "progress" property value into the monitor and its note; for example, 42 shows
     * "Completed 42%.".
     */
    public void propertyChange(PropertyChangeEvent evt) {
        if ("progress".equals(evt.getPropertyName()))
        {
            int progress = (Integer) evt.getNewValue();
            progressMonitor.setProgress(progress);
            String message = String.format("Completed %d%%.\n", progress);
            progressMonitor.setNote(message);
        }
    }
	
    /**
     * Runs one upload or download off the event thread. Direction is fixed at construction and
     * also decides what done shows afterwards.
     */
    class task extends SwingWorker<Void, Void> {
        /**
         * True from the start of doInBackground until done.
         */
        public boolean isRunning = false;
        private nvmMode Direction;
        
        public task(nvmMode dir){
            Direction = dir;
        }
        @Override
        public Void doInBackground() {
			
            int i = 0;
            int j = 0;
            String[] UnitData;
            isRunning = true;
            String in_data;
            String command;
			
            try {
                Log("Prep for load...");
                // The first '#'-terminated field of the reply is parsed as the worm position used
                // for the PEM rotation. A non-numeric reply throws and ends the transfer through
                // the catch below.
                in_data = SelectedMount.GetResponse("#:Q#:RT9#:Gp#:G\05#");
                UnitData = in_data.split("#",3);
                int wormPos = Integer.parseInt(UnitData[0]);
                Log("Please cycle Power to unit");
                // Waits for the user's OK before any memory command is sent.
                JOptionPane.showMessageDialog(null,"Please cycle Power to unit, and click \"OK\"");
				
		// Units reporting any version other than 0.0 are switched to 115200 baud for the transfer
		// and returned to 9600 afterwards. 100 ms pauses separate the speed command, the
		// disconnect and the reconnect.
		if((SelectedMount.VersionMajor != 0) || (SelectedMount.VersionMinor != 0)) // skipped for version 0.0 units
                {
                    SelectedMount.GetResponse("#:SB115200#");
                    SelectedMount.shortSleep(100);
                    SelectedMount.Disconnect();
                    SelectedMount.shortSleep(100);
                    SelectedMount.Connect(115200,0,50);
                    SelectedMount.flush();
                }
                if(Direction == nvmMode.Download)
                {
                    Log("Starting NVM Write...");
                    writeNVMsize = senseNVM(); // determine NVM size of this unit
					
                    Log("Aligning PEM phase.");
                    // Shifts the stored PEM curve by this unit's worm position so it lines up with
                    // the unit's phase. unRotate undoes this after the write and after an upload.
                    PEM.Rotate(nvmTable,wormPos);
                    // Major version 2 and higher move two bytes per command; older firmware moves
                    // one byte at a time.
                    if(SelectedMount.VersionMajor > 1) // word-wide memory commands
                    {
                        // The model layout follows the unit size. A 16K table going to an 8K unit
                        // is packed into 0x1000 to 0x1FFF, and 8K data going to a 16K unit is
                        // spread over 0x1000 to 0x2FFF.
                        if( (writeNVMsize == 0x2000) && (readNVMsize > 0x3000) )
                                                            shrinkModel();
                        else if( (writeNVMsize == maxNVMsize) && (readNVMsize < 0x3000) )
                        {
                                                            expandModel();
                            // 8K data now reaches 0x2FFF, so the loop below writes the moved blocks too.
                            if(readNVMsize == 0x2000) readNVMsize = 0x3000;
                        }
						
                        // Writes up to the smaller of the unit size and the valid data size, one
                        // word per even address.
                        while((i < (writeNVMsize/2)) && (i < (readNVMsize/2)))
                        {
                            // Only the word's even address is checked. Every skipped range starts
                            // and ends on an even address, so no word straddles a range edge.
                            if(OKtoOverwrite(i*2))
                            {
                                // Bytes are signed, so negative values get 256 added before the
                                // word is built; for example, bytes 52 and (byte)0xF2 = -14 become
                                // 52 + 256*242 = 62004.
                                int word_l = nvmTable[(i*2)+0];
                                if(word_l <0) word_l +=256;
                                int word_h = nvmTable[(i*2)+1];
                                if(word_h <0) word_h +=256;
                                command =  "#:Q#:RT9#:Smw"+(i*2)+"="+(word_l+(256*word_h))+'#';
                                SelectedMount.GetResponse(command);
                            }
                            // Progress is measured against the unit size; on a 16K unit, word 4096
                            // of 8192 reports 50.
                            int progress = i*100/(writeNVMsize/2);
                            progressMonitor.setProgress(Math.min(progress, 100));
                            i++;
                        }
                    }
                    else
                    {
                        Log("Older firmware, this will take a while...");
                        while((i < writeNVMsize) && (i < readNVMsize))
                        {
                            if(OKtoOverwrite(i))
                            {
                                // Old firmware receives each byte as its signed decimal value, so
                                // 0xFF is sent as -1.
                                command = "#:Q#:RT9#:Sm"+(i)+"="+nvmTable[i]+"#";
                                SelectedMount.GetResponse(command);
                            }
                            int progress = i*100/writeNVMsize;
                            progressMonitor.setProgress(Math.min(progress, 100));
                            i++;
                        }
                    }
                    // Back to phase zero, so a later write or save starts from the same data.
                    PEM.unRotate(nvmTable,wormPos);
                }
                else
                {
                    Log("Starting NVM Read...");
                    readNVMsize = senseNVM(); // determine NVM size of this unit
                    if(SelectedMount.VersionMajor > 1) // word-wide memory commands
                    {
                        // Reads 16 bytes per command as eight 16-bit words, readNVMsize/16 times;
                        // an 8K unit takes 512 commands.
                        while(i< (readNVMsize/16))
                        {
                            command = "#:Q#:RT9#:Gmw"+(i*16)+",8#";
                            in_data = SelectedMount.GetResponse(command);
                            UnitData = in_data.split("#",2);
                            String LineData[] = UnitData[0].split(",",8);
                            for(j=0; j<8; j++)
                            {
                                // Each word is split little-endian: 0x1234 stores 0x34 at the even
                                // address and 0x12 after it.
                                nvmTable[(i*16)+(j*2)+0] = (byte)((Integer.parseInt(LineData[j]))&0xff);    // LO byte
                                nvmTable[(i*16)+(j*2)+1] = (byte)((Integer.parseInt(LineData[j])>>8)&0xff); // HI byte
                            }
                            int progress = i*100/(readNVMsize/16);
                            progressMonitor.setProgress(Math.min(progress, 100));
                            i++;
                        }
                    }
                    else
                    {
                        Log("Older firmware, this will take a while...");
                        // Sends one command per byte; the decimal reply is cast to a byte.
                        while(i< readNVMsize)
                        {
                            command = "#:Q#:RT9#:Gm"+i+"#";
                            in_data = SelectedMount.GetResponse(command);
                            UnitData = in_data.split("#",2);
                            nvmTable[i] = (byte)Integer.parseInt(UnitData[0]);
                            int progress = i*100/(readNVMsize);
                            progressMonitor.setProgress(Math.min(progress, 100));
                            i++;
                        }
                    }
                    Log("Normalizing PEM phase.");
                    // Saved files and later downloads therefore hold the curve at phase zero
                    // rather than at this unit's phase.
                    PEM.unRotate(nvmTable,wormPos);
                }
                progressMonitor.setProgress(100);
				
                if((SelectedMount.VersionMajor != 0) || (SelectedMount.VersionMinor != 0)) // skipped for version 0.0 units
                {
                    SelectedMount.flush();
                    SelectedMount.GetResponse("#:SB9600#");
                    SelectedMount.shortSleep(100);
                    SelectedMount.Disconnect();
                    SelectedMount.Connect(9600,0,500);
                    SelectedMount.flush();
                    SelectedMount.GetResponse("#");
                }
            }
            catch (Exception e) {
                Log("Exception:");
                Log(e.getMessage());
            }
			
            return null;
        }
		
        // called when the transfer task is done
        @Override
        public void done() {
            // Runs on the event thread after doInBackground, whether or not it failed.
            isRunning = false;
            setButtons(true);
            Log("Completed Load");
            progressMonitor.setProgress(100);
            // After an upload the table holds data, so both write targets are offered.
            if(Direction == nvmMode.Upload)
            {
                WriteFile.setVisible(true);
                WriteLabel.setVisible(true);
                WriteNVM.setVisible(true);
                Instructions.setText("To copy this data to another unit, move power\n");
                Instructions.append("and serial cable to the other unit, and click\n\"Write User Data to Unit\"");
                Instructions.append("\n\nMake sure motors are disconnected!");
            }
            // Returns the link to 9600 baud for every unit, including version 0.0 units that were
            // never switched; failures here are ignored.
            try{
                SelectedMount.flush();
                SelectedMount.GetResponse("#:SB9600#");
                SelectedMount.shortSleep(100);
                SelectedMount.Disconnect();
                SelectedMount.Connect(9600,0,500);
                SelectedMount.flush();
                SelectedMount.GetResponse("#");
            } catch (Exception e) {}
        }
    }
    
	
    /**
     * Appends a line to the results area and scrolls to its end.
     */
    static private void Log(String log)
    {
        Results.append(log + "\n");
        Results.setCaretPosition(Results.getDocument().getLength());
    }
    /**
     * Works out the target unit's memory size from its firmware version. Version 0.0 gives 976
     * bytes and major version 0 or 1 gives 1408; later firmware is probed for 8K or 16K.
     */
    static private int senseNVM()
    {
        int nvmSize = 0;
        String command;
        String in_data;
        String[] UnitData;
        Log("Detected NVM.");
        if((SelectedMount.VersionMajor == 0) && (SelectedMount.VersionMinor == 0)) nvmSize = NVMsizeCP3;
        else if((SelectedMount.VersionMajor < 2)) nvmSize = 1408;
        else
        {
            command = ":Gmw"+NvmHostnameAdr+",8#"; // unit name location
            in_data = SelectedMount.GetResponse(command);
            UnitData = in_data.split("#", 2);
            String memLoc = UnitData[0];
            command = ":Gmw"+(NvmHostnameAdr+0x2000)+",8#"; // same location 8K higher, mirrors it on an 8K part
            in_data = SelectedMount.GetResponse(command);
            UnitData = in_data.split("#", 2);
            String shadowLoc = UnitData[0];
            // Matching contents mean the higher address wraps onto the lower one, so the part is
            // taken as 0x2000 bytes.
            if(memLoc.equals(shadowLoc)) nvmSize = maxNVMsize/2;
            else nvmSize = maxNVMsize;
        }
        return nvmSize;
    }
    /**
     * Packs model blocks 1 to 3 to half size. The first 0x400 bytes of each block move down to
     * base + i*0x400, and the source bytes become 0xFF; for example, block 2 moves from 0x2000 to
     * 0x1800. The second half of each block is dropped. Ascending order matters because block 1
     * leaves 0x1800 before block 2 lands there.
     */
    private void shrinkModel()
    {
        Log("Shrinking Model to fit smaller NVM,");
        int i,j,fromIndex,toIndex,lostCount;
        int base = NvmModelBase;
        lostCount = 0;
        for(i=1; i<4; i++)
        {
            for(j=0; j<(maxModelsize/2); j++)
            {
                fromIndex = base + (i*maxModelsize) + j;
                toIndex   = base + (i*maxModelsize)/2 + j;
                // A destination byte other than 0xFF (-1) held data that is now overwritten. Bytes
                // already cleared by an earlier block are not counted.
                if(nvmTable[toIndex] != -1) lostCount++; // count lost data points
                nvmTable[toIndex] = nvmTable[fromIndex];
                nvmTable[fromIndex] = (byte)0xff;
            }
        }
        if(lostCount>0) Log(lostCount + " Points discarded to fit smaller NVM.");  
    }
    /**
     * Reverse of shrinkModel: block i is rebuilt from the 0x400 bytes at base + i*0x400, and its
     * upper half is filled with 0xFF. Blocks run from 3 down to 0 so each source is read before a
     * lower block overwrites it; for example, block 2 reads 0x1800 before block 1 writes there.
     */
    private void expandModel()
    {
        Log("Expanding Model for larger NVM.");
        int base = NvmModelBase;
        int i,j,fromIndex,toIndex;
        for(i=3; i>=0; i--)
        {
            for(j=0; j<(maxModelsize); j++)
            {
                toIndex = base + (i*maxModelsize) + j;
                fromIndex   = base + (i*maxModelsize)/2 + j;
                if(j<(maxModelsize/2)) nvmTable[toIndex] = nvmTable[fromIndex];
                else nvmTable[toIndex] = (byte)0xff;
            }
        }
    }
    /**
     * Decides whether a target address may be written. The ranges below keep the target unit's own
     * values, including its name; every other address is copied.
     */
    static private boolean OKtoOverwrite(int adr)
    {
    // byte address ranges left untouched on the target unit:
    // 1062, 1080
    // 1152, 1248
    // 1088, 1120 - Unit name
    // 1444, 1572
        if((adr >= 0x0426) && (adr < 0x0438)) return false;
        else if((adr >= 0x0480) && (adr < 0x04E0)) return false;
        else if((adr >= NvmHostnameAdr) && (adr < 0x0460)) return false;
        else if((adr >= 0x05A4) && (adr < 0x0624)) return false;
        return true;
    }
}
