import javax.swing.ProgressMonitor;

/**
 * Progress window for one file's transfer, 0 to 100 through setProgress.
 */
public class CustomProgressMonitor extends ProgressMonitor {

    public CustomProgressMonitor(String fileName) {
        super(null, "Downloading " + fileName, null, 0, 100);
        setMillisToDecideToPopup(0);
        setMillisToPopup(0);
    }
}
