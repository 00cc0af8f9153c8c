import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.junit.AfterClass;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceButtonsHelper;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.device.ui.CommandUI;

/**
 * Base class of the tests: runs a MIDlet in MicroEmulator 2.0.4 in this JVM (no window) and
 * drives it the way a phone user would. One MIDlet per test class (the emulator's state is
 * static; Surefire gives each test class its own JVM). RMS is kept in files under
 * ${user.home}/.microemulator/MIDLET-TESTCLASS/suite-null/ (user.home = target/mehome, see the pom),
 * emptied when the MIDlet is started.
 */
public abstract class EmulatorTestBase {

    /** Raw key codes of the soft keys (MicroEmulator sends them only in full-screen mode). */
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    protected static MIDlet midlet;
    private static String runId;
    /** The emulator options of the last start(), used again by restart(). */
    private static List<String> params;
    /** URLs the MIDlet passed to platformRequest, in order. */
    protected static final List<String> platformRequests = Collections.synchronizedList(new ArrayList<String>());

    /** The stand-in proxy server of stubs/, when started by startWith() or startWithServer(). */
    protected static ProxyStub server;

    /** Starts the stand-in server of stubs/pages, then ReaderMidlet with its JAD pointed at it (see startWith). */
    protected static MIDlet startWithServer() throws Exception {
        return startWith(new ProxyStub(new File("stubs/pages")), "index.html");
    }

    /**
     * Starts the stand-in {@code s} (it may be a subclass) on a free port of 127.0.0.1, then
     * ReaderMidlet with its JAD pointed at it: Server-URL, Widget-URL, and Home-URL = its base + {@code home}.
     */
    protected static MIDlet startWith(ProxyStub s, String home) throws Exception {
        server = s.listen(0);
        Map<String, String> jad = new LinkedHashMap<String, String>();
        jad.put("Server-URL", s.base());
        jad.put("Home-URL", s.base() + home);
        jad.put("Widget-URL", s.base());
        return start("ReaderMidlet", jad);
    }

    /**
     * Starts a MIDlet class with the repository's JAD (ReaderMidlet.jad in the project root),
     * its properties overridden by {@code jad} (may be null). Returns when startApp has run.
     */
    protected static MIDlet start(String midletClass, Map<String, String> jad) throws Exception {
        String id = runId = midletClass + "-" + callerClass();
        File jadFile = writeJad(id, jad);
        File rms = new File(System.getProperty("user.home"), ".microemulator/" + id);
        deleteTree(rms);
        params = new ArrayList<String>(Arrays.asList("--rms", "file", "--id", id, "--appclassloader", "system"));
        params.addAll(Arrays.asList(midletClass, "--propertiesjad", jadFile.getAbsolutePath()));
        launch();
        if (midlet == null || !midlet.getClass().getName().equals(midletClass)) {
            throw new IllegalStateException("MIDlet " + midletClass + " did not start");
        }
        return midlet;
    }

    /**
     * Ends the running ReaderMidlet as a user does (the main menu's last row), unless it has ended
     * itself, and starts it again on the same record store, as a phone runs it a second time. The
     * old VM's statics stay in this JVM: the tab list, settings[] and messages[] are first cleared
     * as a fresh VM holds them.
     */
    protected static MIDlet restart() throws Exception {
        if (MIDletBridge.getCurrentMIDlet() == midlet) {
            softLeft();
            waitMenu(BrowserCanvas.rootMenu);
            gameAction(Canvas.UP);
            displayAccess().keyPressed(DeviceFactory.getDevice().getInputMethod().getKeyCode(Canvas.FIRE)); // it ends on the press
        }
        waitUntil(10000, () -> MIDletBridge.getCurrentMIDlet() != midlet && canvasThread() == null);
        BrowserCanvas.entries = new Object[0][];
        BrowserCanvas.entryTypes = new int[0];
        Arrays.fill(BrowserCanvas.settings, 0);
        Arrays.fill(BrowserCanvas.messages, null);
        return launch();
    }

    /** Runs the emulator with the options of the last start() on its record store. */
    private static MIDlet launch() throws Exception {
        EmulatorContext context = new EmulatorContext() {
            DisplayComponent component = new NoUiDisplayComponent();
            InputMethod input = new J2SEInputMethod();
            DeviceDisplay display = new J2SEDeviceDisplay(this);
            FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) {
                platformRequests.add(url);
                return false;
            }
        };
        Common emulator = new Common(context);
        emulator.initParams(new ArrayList<String>(params), new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        emulator.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        flush();
        return midlet;
    }

    /** Destroys the MIDlet (destroyApp(true)) after the test class. */
    @AfterClass
    public static void stop() throws Exception {
        if (midlet != null && MIDletBridge.getMIDletContext(midlet) != null) {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
            midlet = null;
        }
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    protected static DisplayAccess displayAccess() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** The shown Displayable, or null once the MIDlet has ended. */
    protected static Displayable current() {
        MIDletContext c = MIDletBridge.getMIDletContext(midlet);
        DisplayAccess d = c == null || c.getMIDletAccess() == null ? null : c.getMIDletAccess().getDisplayAccess();
        return d == null ? null : d.getCurrent();
    }

    /** Waits until the display event thread has handled everything queued so far (3 barriers). */
    protected static void flush() throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            final CountDownLatch done = new CountDownLatch(1);
            Display.getDisplay(midlet).callSerially(new Runnable() {
                public void run() {
                    done.countDown();
                }
            });
            if (!done.await(10, TimeUnit.SECONDS)) {
                throw new IllegalStateException("display event thread stuck");
            }
        }
    }

    /** Key press by MIDP key code (Canvas.KEY_NUM5, -1 ... -7), straight to the current Displayable; returns once it is taken. */
    protected static void keyPressed(int keyCode) throws Exception {
        displayAccess().keyPressed(keyCode);
        flush();
        keyTaken();
    }

    /** Waits (at most 10 s, else fails) until the browser's loop has taken the pending key (settings[13]). */
    protected static void keyTaken() throws Exception {
        waitUntil(10000, 5, () -> !(current() instanceof BrowserCanvas) || BrowserCanvas.settings[13] == -1);
    }

    protected static void keyReleased(int keyCode) throws InterruptedException {
        displayAccess().keyReleased(keyCode);
        flush();
    }

    /** Press and release of a key code; returns when the browser waits for the next key. */
    protected static void key(int keyCode) throws Exception {
        keyPressed(keyCode);
        keyReleased(keyCode);
        settled();
    }

    /** Press and release of the key of a game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE ...). */
    protected static void gameAction(int action) throws Exception {
        key(DeviceFactory.getDevice().getInputMethod().getKeyCode(action));
    }

    /**
     * A phone button through MicroEmulator's input method, as the emulator window sends it:
     * SOFT1/SOFT2 run the Command shown on that soft key (raw -6/-7 in full-screen mode).
     */
    protected static void button(ButtonName name) throws Exception {
        J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        J2SEButton b = J2SEDeviceButtonsHelper.getButton(name);
        im.buttonPressed(b, '\0');
        im.buttonReleased(b, '\0');
        flush();
        keyTaken();
        settled();
    }

    protected static void softLeft() throws Exception {
        button(ButtonName.SOFT1);
    }

    protected static void softRight() throws Exception {
        button(ButtonName.SOFT2);
    }

    /** Types characters into the shown TextBox as keys of the phone (the TextBox takes each at once). */
    protected static void type(String text) throws InterruptedException {
        J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        J2SEButton any = J2SEDeviceButtonsHelper.getButton(ButtonName.KEY_NUM1);
        for (int i = 0; i < text.length(); i++) {
            im.buttonPressed(any, text.charAt(i));
            im.buttonReleased(any, text.charAt(i));
        }
        flush();
    }

    /** Runs the current Displayable's Command with this label, as choosing it on the phone. */
    protected static void command(String label) throws InterruptedException {
        Displayable d = current();
        for (Object o : displayAccess().getCurrentUI().getCommandsUI()) {
            Command c = ((CommandUI) o).getCommand();
            if (c.getLabel().equals(label)) {
                displayAccess().commandAction(c, d);
                flush();
                return;
            }
        }
        throw new IllegalStateException("no command " + label + " on " + d);
    }

    /** Waits for a TextBox, replaces its text by typing {@code text}, and runs its OK Command. */
    protected static void enterText(String text) throws Exception {
        waitUntil(5000, new Callable<Boolean>() {
            public Boolean call() {
                return current() instanceof TextBox;
            }
        });
        final TextBox box = (TextBox) current();
        flush(); // shown: its input method listener is set
        box.setString("");
        type(text);
        if (!box.getString().equals(text)) {
            throw new IllegalStateException("TextBox holds '" + box.getString() + "', not '" + text + "'");
        }
        for (Object o : displayAccess().getCurrentUI().getCommandsUI()) {
            Command c = ((CommandUI) o).getCommand();
            if (c.getCommandType() == Command.OK) {
                displayAccess().commandAction(c, box);
                flush();
                return;
            }
        }
        throw new IllegalStateException("TextBox has no OK command");
    }

    /** The whole emulated screen (soft-key labels included) as last painted. */
    protected static BufferedImage screen() throws InterruptedException {
        flush();
        return (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage())
                .getImage();
    }

    /** Saves the screen as target/screens/NAME.png (to look at a failure). */
    protected static File saveScreen(String name) throws Exception {
        File f = new File("target/screens/" + name + ".png");
        f.getParentFile().mkdirs();
        ImageIO.write(screen(), "png", f);
        return f;
    }

    /** Polls {@code condition} every 50 ms; fails with an AssertionError after {@code millis}. */
    protected static void waitUntil(long millis, Callable<Boolean> condition) throws Exception {
        waitUntil(millis, 50, condition);
    }

    /** Polls {@code condition} every {@code step} ms; fails with an AssertionError after {@code millis}. */
    static void waitUntil(long millis, long step, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + millis + " ms");
            }
            Thread.sleep(step);
        }
    }

    static void waitFor(Callable<Boolean> c) throws Exception {
        waitUntil(15000, c);
    }

    /** Waits until the canvas has started and shows one tab, titled {@code title}. */
    protected static void waitStart(final String title) throws Exception {
        waitUntil(20000, () -> current() instanceof BrowserCanvas && ((BrowserCanvas) current()).initialized
                && BrowserCanvas.entries.length == 1 && title.equals(BrowserCanvas.entries[0][0]));
    }

    /** The stack of the browser's own thread (the one in BrowserCanvas.initialize), or null. */
    protected static StackTraceElement[] canvasThread() {
        Thread t = browserThread;
        StackTraceElement[] st = t == null ? null : t.getStackTrace();
        if (runsBrowser(st)) return st;
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            if (runsBrowser(e.getValue())) {
                browserThread = e.getKey();
                return e.getValue();
            }
        }
        return null;
    }

    private static Thread browserThread;

    private static boolean runsBrowser(StackTraceElement[] st) {
        for (int i = 0; st != null && i < st.length; i++) {
            if (st[i].getClassName().equals("BrowserCanvas") && st[i].getMethodName().equals("initialize")) return true;
        }
        return false;
    }

    static final List<String> LOOPS = Arrays.asList("showDialog", "chooseOption", "pickBookmark", "enterPin", "confirmPin",
            "selectFromList", "promptText", "runCommand", "handleCommand", "runMainMenu", "processState");

    /** The innermost of the canvas thread's waiting loops (showDialog, enterPin, processState ...), or null. */
    protected static String where() {
        StackTraceElement[] st = canvasThread();
        for (int i = 0; st != null && i < st.length; i++) {
            if (st[i].getClassName().equals("BrowserCanvas") && LOOPS.contains(st[i].getMethodName())) return st[i].getMethodName();
        }
        return null;
    }

    /**
     * Where the browser's thread sleeps between reading two keys: the loops that sleep between
     * frames, and showFrame for the loops paced by the frame alone (runCommand, the page search).
     */
    static final List<String> KEY_LOOPS = Arrays.asList("processState", "runMainMenu", "chooseOption", "pickBookmark", "selectFromList",
            "enterPin", "confirmPin", "showDialog", "addFeed", "selectItem", "showFrame");

    /** True when the browser waits for a key: it sleeps in one of KEY_LOOPS or a plug-in, another screen has the keys, or it has ended. */
    protected static boolean waiting() {
        String in = sleepingIn();
        return canvasThread() == null || !(current() instanceof BrowserCanvas) || "JavaVM".equals(in) || KEY_LOOPS.contains(in);
    }

    /** The method (or "JavaVM" for a plug-in) from which the browser's thread sleeps, or null while it works. */
    protected static String sleepingIn() {
        StackTraceElement[] st = canvasThread();
        int i = 0;
        while (st != null && i < st.length && (st[i].getMethodName().equals("sleep") || st[i].getClassName().equals("java.lang.Thread"))) i++;
        if (i == 0 || i == st.length || !st[0].getMethodName().startsWith("sleep")) return null;
        return st[i].getClassName().equals("BrowserCanvas") ? st[i].getMethodName() : st[i].getClassName();
    }

    /** Waits (at most 10 s, else fails) until the browser waits for the next key. */
    protected static void settled() throws Exception {
        try {
            waitUntil(10000, 5, EmulatorTestBase::waiting);
        } catch (AssertionError e) {
            throw new AssertionError("the browser takes no key: " + Arrays.toString(canvasThread()), e);
        }
    }

    /** Waits until the innermost of the browser's loops is {@code loop} and the browser waits for a key. */
    protected static void waitIn(final String loop) throws Exception {
        waitFor(() -> loop.equals(where()) && waiting());
    }

    /** Waits until the main menu shows {@code menu}. */
    protected static void waitMenu(final MenuList menu) throws Exception {
        waitFor(() -> BrowserCanvas.currentMenu == menu && BrowserCanvas.settings[132] == 1);
    }

    /** Waits for a dialog (showDialog) whose text holds {@code text}. */
    protected static void waitDialog(String text) throws Exception {
        waitFor(() -> "showDialog".equals(where()) && waiting() && BrowserCanvas.messages[2] != null && BrowserCanvas.messages[2].indexOf(text) >= 0);
    }

    /** Waits for a dialog whose text holds {@code text}, answers it with the game actions given (FIRE if none), returns its text. */
    protected static String dialog(String text, int... actions) throws Exception {
        waitDialog(text);
        String shown = BrowserCanvas.messages[2];
        for (int a : actions.length == 0 ? new int[] {Canvas.FIRE} : actions) {
            gameAction(a);
        }
        return shown;
    }

    /** The left soft key's action {@code k} (the action list) on the highlighted row. */
    protected static void action(int k) throws Exception {
        softLeft();
        waitIn("chooseOption");
        for (int i = 0; i < k; i++) {
            gameAction(Canvas.DOWN);
        }
        gameAction(Canvas.FIRE);
    }

    /** Back from the menu to the page (right soft key up the levels). */
    protected static void leave() throws Exception {
        for (int i = 0; i < 8 && !"processState".equals(where()); i++) {
            softRight();
        }
        waitIn("processState");
    }

    /** The last page request (command 0) the stand-in received. */
    protected static ProxyStub.Request lastPage() {
        synchronized (server.requests) {
            for (int i = server.requests.size() - 1; i >= 0; i--) {
                if (server.requests.get(i).command == 0) return server.requests.get(i);
            }
        }
        return null;
    }

    /** Reads ReaderMidlet.jad, overrides it with {@code extra}, writes target/jad/ID.jad. */
    private static File writeJad(String id, Map<String, String> extra) throws Exception {
        Map<String, String> props = new LinkedHashMap<String, String>();
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream("ReaderMidlet.jad"), "UTF-8"));
        try {
            for (String line; (line = in.readLine()) != null;) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    props.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
        } finally {
            in.close();
        }
        if (extra != null) {
            props.putAll(extra);
        }
        File f = new File("target/jad/" + id + ".jad");
        f.getParentFile().mkdirs();
        Writer out = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
        try {
            for (Map.Entry<String, String> e : props.entrySet()) {
                out.write(e.getKey() + ": " + e.getValue() + "\n");
            }
        } finally {
            out.close();
        }
        return f;
    }

    /** Simple name of the test class that called into this base class. */
    private static String callerClass() {
        for (StackTraceElement e : new Throwable().getStackTrace()) {
            if (!e.getClassName().equals(EmulatorTestBase.class.getName())) {
                return e.getClassName().replaceAll(".*[.$]", "");
            }
        }
        return "test";
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }
}
