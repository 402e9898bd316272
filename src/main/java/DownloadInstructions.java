/*
 * Shows a window of read-only, scrolling, step-by-step instructions for loading firmware and
 * related files into the units. Constructing the panel builds, sizes and displays the window, and
 * then fills in the fixed text.
 */
import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class DownloadInstructions extends JPanel {
  private static final long serialVersionUID = 1L;
 
  private JFrame frame = new JFrame("Northwind Optics USB Serial Utilities, Instructions for GTOCP4/5 Download");
   
  /**
   * The area is sized to 50 rows by 32 columns, but the scroll pane's explicit preferred size
   * below decides the visible area.
   */
  private JTextArea text = new JTextArea("",50,32);
  
  public  DownloadInstructions (){
    // Disposing on close shuts only this window instead of exiting the program.
    frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    setPreferredSize(new Dimension(800,800));
    text.setEditable(false);
    JScrollPane jsp = new JScrollPane(text);
    // No horizontal scrollbar appears, and line wrap is left off, so text wider than the 700-pixel
    // viewport is clipped rather than scrolled.
    jsp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    // Matching the text background keeps any part of the pane not covered by text the same color.
    jsp.setBackground(text.getBackground());
    jsp.setPreferredSize(new Dimension(700,750));
    JPanel panel = new JPanel();
    panel.add(jsp);
    // The inner panel takes the outer panel's 800 by 800 size, which leaves a margin around the
    // 700 by 750 scroll pane.
    panel.setPreferredSize(getPreferredSize());
    add(panel);
    frame.setContentPane(this);
    // pack() sizes the frame from the preferred sizes set above, so those must come first; the
    // null argument on the next line centers the window on the screen.
    frame.pack();
    frame.setLocationRelativeTo(null);
    frame.setVisible(true);
    // The text is appended after the window is already visible, and the area shows each line as it
    // is added; nothing here changes the text afterwards.
    text.append("           Instructions for downloading files to the GTOCP4/5\n\n");
    text.append("1) Save the new files that you downloaded from Northwind Optics or from an e-mail\n");
    text.append("     attachment to a directory on this computer.\n\n");
    text.append("2) Remember the directory path. Files must have appropriate permissions\n");
    text.append("    (not read-only, not hidden, not encrypted). They do NOT need to be unzipped.\n\n");
    text.append("3) Deactivate any other programs interacting with the GTOCP4/5's.\n");
    text.append("    Simultaneous activity can disrupt the download.\n\n");
    text.append("4) Use the \"Select and Download File...\" button to open directories on your computer\n");
    text.append("    and navigate to the path where the files were saved.  Some files\n");
    text.append("    may be documentation; these do not get loaded.  Loadable files have extensions\n");
    text.append("    of .zip, .pt1, .pt2, .pt3, .lic, .cmd, .wif on older units, and .net on newer units\n");
    text.append("    Choosing a zip file will automate loading the contents of the zip file\n\n");
    text.append("5) Choose first file. If there is a file with an extension of .pt2, choose it first.\n");
    text.append("    For example: VCPx-xxx-xxx.pt2. Yes, you will load .pt 2 first.\n");
    text.append("    If you select a non-loadable file, the program will alert you.\n");
    text.append("    That's OK, move on to the next file by returning to step 4.\n\n");
    text.append("6) A progress bar will indicate the status of the download.\n");
    text.append("    If loading .pt2, the GTOCP4/5 front panel LED will begin to blink rapidly.\n\n");
    text.append("7) Repeat steps 4 through 6 for the .pt1 file, if there is one.\n\n");
    text.append("8) Repeat for any other files that are part of this download package.\n\n");
    text.append("9) If a file with an extension of .pt2 has been loaded, confirm that the version\n");
    text.append("    shown has incremented to the new version loaded.\n\n");
    text.append("10) If you have loaded any files with an extension of .lic, .wif, or .net,\n");
    text.append("     a power cycle is needed for them to take effect.\n\n");
    text.append("11) Re-activate serial port connections to the GTOCP4/5, if any, and resume normal operation.\n\n");
    // The last step applies to one model only and warns that the mount must be fully
    // re-initialized after a firmware install.
    text.append("12) IMPORTANT FOR GTOCP4 ONLY!!  After installing the new firmware to the GTOCP4,\n");
    text.append("     you will need to do a full initialization of the mount to\n");
    text.append("     reestablish calibration. This INCLUDES resuming from the defined Park Position\n");
    text.append("     you selected when you started the upgrade.\n\n");
  }
}
