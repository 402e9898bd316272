import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.ItemSelectable;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/** Starts the stand-ins and drives the program's window the way a user does. */
class Harness {
    static JTabbedPane tabs;
    static Process mountStub;

    static {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (mountStub != null) mountStub.destroy();
            if (Harness.site != null) Harness.site.destroy();
        }));
    }
    static final List<String> mountLog = java.util.Collections.synchronizedList(new ArrayList<>());

    /** The program's window, opened once per test run as main opens it. */
    static synchronized JTabbedPane window() throws Exception {
        if (tabs == null) {
            // The Unit tab lists the ports when the window opens, so the stand-in's port must exist.
            if (mountStub == null) startEmptyPort();
            SwingUtilities.invokeAndWait(() -> {
                SerialUtilities.main(new String[0]);
                RepaintManager.setCurrentManager(new RepaintManager() {
                    @Override
                    public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
                        if (!SwingUtilities.isEventDispatchThread()) offEdt.add(c);
                        super.addDirtyRegion(c, x, y, w, h);
                    }
                });
            });
            for (Frame f : Frame.getFrames())
                if (f.getTitle().startsWith("USB/Serial Utilities")) tabs = find(f, JTabbedPane.class);
        }
        return tabs;
    }

    /** Components repainted off the event thread, that is, changed from another thread. */
    static final List<JComponent> offEdt = java.util.Collections.synchronizedList(new ArrayList<>());

    /** Fails if a component inside a panel of this class was changed off the event thread since the last call. */
    static void assertChangedOnEdt(Class<?> panel) {
        synchronized (offEdt) {
            for (JComponent c : offEdt)
                if (SwingUtilities.getAncestorOfClass(panel, c) != null) throw new AssertionError(c.getClass().getSimpleName() + " changed off the event thread");
            offEdt.clear();
        }
    }

    static <T> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) return type.cast(child);
            if (child instanceof Container) {
                T t = find((Container) child, type);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Starts stubs/mount.sh with the given options and waits until it answers. */
    static void startMount(String... options) throws Exception {
        stopMount();
        List<String> cmd = new ArrayList<>(Arrays.asList("bash", "stubs/mount.sh"));
        cmd.addAll(Arrays.asList(options));
        mountLog.clear();
        mountStub = start(cmd, "mount stand-in on", mountLog);
    }

    /** Starts a stand-in, waits for its first line that starts with ready, then keeps its output in log. */
    static Process start(List<String> cmd, String ready, List<String> log) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
        for (String l; (l = r.readLine()) != null && !l.startsWith(ready); ) System.out.println(l);
        new Thread(() -> { try { for (String l; (l = r.readLine()) != null; ) log.add(l); } catch (Exception e) { } }).start();
        return p;
    }

    static Process site;

    /** Starts stubs/site.sh, serving stubs/site. */
    static void startSite() throws Exception {
        if (site != null) return;
        site = start(Arrays.asList("bash", "stubs/site.sh"), "update site stand-in", new ArrayList<>());
    }

    static void stopSite() throws Exception {
        if (site != null) {
            site.destroy();
            site.waitFor();
            site = null;
        }
    }

    /** A serial port with no unit behind it. */
    static void startEmptyPort() throws Exception {
        stopMount();
        mountStub = new ProcessBuilder("socat", "pty,link=/dev/ttyUSB0,raw,echo=0", "pty,raw,echo=0").start();
        waitFor(() -> new File("/dev/ttyUSB0").exists(), 5000);
    }

    /** True when the stand-in received a command containing part. */
    static boolean received(String part) {
        synchronized (mountLog) {
            for (String l : mountLog) if (l.startsWith("got ") && l.contains(part)) return true;
        }
        return false;
    }

    static void stopMount() throws Exception {
        if (tabs != null) chooseItem(get(UnitTab.class, "PortList"), "(disconnect)");
        if (mountStub != null) {
            mountStub.destroy();
            mountStub.waitFor();
            mountStub = null;
        }
        while (new File("/dev/ttyUSB0").exists()) Thread.sleep(50);
    }

    /** Starts the stand-in and chooses its port on the Unit tab. */
    static mount selectUnit(String... options) throws Exception {
        startMount(options);
        window();
        chooseItem(get(UnitTab.class, "PortList"), "(disconnect)");
        chooseItem(get(UnitTab.class, "PortList"), "PTY Device");
        return UnitTab.getMount();
    }

    static Object get(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static String text(Class<?> c, String name) throws Exception {
        Object o = get(c, name);
        return o instanceof JTextComponent ? ((JTextComponent) o).getText() : ((javax.swing.JLabel) o).getText();
    }

    static void clear(Class<?> c, String name) throws Exception {
        JTextComponent t = (JTextComponent) get(c, name);
        onEdt(() -> t.setText(""));
    }

    static void onEdt(Runnable r) throws Exception { SwingUtilities.invokeAndWait(r); }

    /** Selects the tab, so that the window's change listener refreshes it. */
    static void showTab(String title) throws Exception {
        onEdt(() -> { tabs.setSelectedIndex(0); tabs.setSelectedIndex(tabs.indexOfTab(title)); });
    }

    /** Selects an item of an AWT Choice and tells its listeners, as a user's choice does. */
    static void chooseItem(Object choice, String item) throws Exception {
        java.awt.Choice c = (java.awt.Choice) choice;
        onEdt(() -> {
            c.select(item);
            for (ItemListener l : c.getItemListeners())
                l.itemStateChanged(new ItemEvent((ItemSelectable) c, ItemEvent.ITEM_STATE_CHANGED, item, ItemEvent.SELECTED));
        });
    }

    /** Types text into a field and presses return. */
    static void enter(Class<?> c, String name, String value) throws Exception {
        javax.swing.JTextField f = (javax.swing.JTextField) get(c, name);
        onEdt(() -> { f.setText(value); f.postActionEvent(); });
    }

    static void click(Class<?> c, String name) throws Exception {
        AbstractButton b = (AbstractButton) get(c, name);
        onEdt(b::doClick);
    }

    /** Presses the button from another thread, for buttons that open a modal dialog. */
    static void clickLater(Class<?> c, String name) throws Exception {
        AbstractButton b = (AbstractButton) get(c, name);
        SwingUtilities.invokeLater(b::doClick);
    }

    /** Waits for the showing file chooser and picks the file. */
    static void chooseFile(Class<?> c, File file) throws Exception {
        JFileChooser fc = (JFileChooser) get(c, "fc");
        waitFor(fc::isShowing, 20000);
        onEdt(() -> { fc.setSelectedFile(file); fc.approveSelection(); });
    }

    /** Waits for an option pane whose message holds part, and answers it. */
    static void answer(String part, Object value) throws Exception {
        answer(part, value, null);
    }

    static void answer(String part, Object value, String input) throws Exception {
        JOptionPane[] pane = new JOptionPane[1];
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                JOptionPane p = w.isShowing() ? find(w, JOptionPane.class) : null;
                if (p != null && String.valueOf(p.getMessage()).contains(part)) pane[0] = p;
            }
            return pane[0] != null && dialogsWaiting();
        }, 30000);
        onEdt(() -> {
            if (input != null) pane[0].setInputValue(input);
            pane[0].setValue(value);
        });
    }

    /** A modal dialog shown off the event thread keeps its thread waiting if closed before the wait begins. */
    static boolean dialogsWaiting() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            String frames = Arrays.toString(stack);
            if (frames.contains("java.awt.Dialog.show(") && !frames.contains("WaitDispatchSupport.enter(")) return false;
        }
        return true;
    }

    static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(50);
        }
    }

    static void waitForText(Class<?> c, String name, String part, long millis) throws Exception {
        try {
            waitFor(() -> text(c, name).contains(part), millis);
        } catch (AssertionError e) {
            throw new AssertionError("expected \"" + part + "\" in " + name + ":\n" + text(c, name));
        }
    }
}
