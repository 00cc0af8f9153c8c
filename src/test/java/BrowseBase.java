import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.microemu.device.DeviceFactory;

/** Helpers of the browsing tests of issue 3 (BrowseTest, TabsTest) and FeedTest: page, wait, keys, links. */
public abstract class BrowseBase extends EmulatorTestBase {

    static void sleepQuietly(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** True while the browser's own thread runs inside this method of BrowserCanvas. */
    static boolean inside(String method) {
        StackTraceElement[] st = canvasThread();
        for (int i = 0; st != null && i < st.length; i++) {
            if (st[i].getClassName().equals("BrowserCanvas") && st[i].getMethodName().equals(method)) return true;
        }
        return false;
    }

    // ---- helpers shared by the tests of issue 3 ----

    static Object[] page() {
        return BrowserCanvas.entries[BrowserCanvas.settings[18]];
    }

    static String[] strs() {
        return (String[]) page()[2];
    }

    static int[] refs() {
        return (int[]) page()[1];
    }

    static int[][] items() {
        return (int[][]) page()[5];
    }

    static String text(int item) {
        return ((String[]) page()[6])[items()[item][7]];
    }

    /** The page's texts joined by spaces. */
    static String pageText() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < items().length; i++) if (items()[i][5] == 0) b.append(text(i)).append(' ');
        return b.toString();
    }

    static void waitFor(Callable<Boolean> c) throws Exception {
        try {
            waitUntil(15000, c);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + " - " + state(), e);
        }
    }

    /** What the browser shows, for failure messages. */
    static String state() {
        try {
            StringBuilder b = new StringBuilder(current() + " tab " + BrowserCanvas.settings[18] + "/" + BrowserCanvas.entries.length
                    + " '" + strs()[3] + "' " + strs()[1] + " view " + refs()[8] + " slot " + refs()[70] + " focus " + refs()[16] + " r68/75 " + refs()[68] + "/" + refs()[75] + " list " + (page()[16] != null)
                    + " loading " + BrowserCanvas.settings[45] + " dialog " + BrowserCanvas.messages[2] + " requests " + server.requests + " in");
            StackTraceElement[] st = canvasThread();
            for (int i = 0; st != null && i < st.length; i++) if (st[i].getClassName().equals("BrowserCanvas")) b.append(' ').append(st[i].getMethodName()).append(':').append(st[i].getLineNumber());
            return b.toString();
        } catch (RuntimeException e) {
            return e.toString();
        }
    }

    /** The item that a frame finds under the cursor, as paintItems does: the last linked item holding it, or -1. */
    static int underCursor() {
        int hot = -1;
        for (int i = 0; items() != null && i < items().length; i++) {
            int[] it = items()[i];
            if (it[6] > 0 && it[1] <= refs()[45] && it[1] + it[3] > refs()[45] && it[2] <= refs()[46] && it[2] + it[4] > refs()[46]) hot = i;
        }
        return hot;
    }

    /**
     * Waits until the current tab shows the page with this title: no transfer runs, the page is
     * parsed and stored, a frame of it has found the focus, and the page waits for keys.
     */
    static void waitPage(final String title) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return current() instanceof BrowserCanvas && ((BrowserCanvas) current()).initialized
                        && BrowserCanvas.settings[18] < BrowserCanvas.entries.length && BrowserCanvas.entryTypes[BrowserCanvas.settings[18]] == 1
                        && title.equals(strs()[3]) && BrowserCanvas.settings[45] == 0 && refs()[8] == 1
                        && !BookmarkTest.busy() && refs()[16] == underCursor() && "processState".equals(where()) && waiting();
            }
        });
    }

    static void waitTextBox() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return current() instanceof TextBox;
            }
        });
    }

    static int pageRequests() {
        int n = 0;
        synchronized (server.requests) {
            for (ProxyStub.Request r : server.requests) if (r.command == 0) n++;
        }
        return n;
    }

    /** Keys of the keypad, in order (the second bank of shortcuts is '#' then a key). */
    static void keys(String s) throws Exception {
        for (int i = 0; i < s.length(); i++) key(s.charAt(i));
    }

    static int fire() {
        return DeviceFactory.getDevice().getInputMethod().getKeyCode(Canvas.FIRE);
    }

    /** Opens a URL typed into the menu's URL entry (root row 1, first row). */
    static void typeUrl(String url) throws Exception {
        menu(1);
        gameAction(Canvas.FIRE);
        enterText(url);
    }

    /** Opens the main menu from the page and enters the submenu of root row {@code row}. */
    static void menu(int row) throws Exception {
        softLeft();
        waitMenu(BrowserCanvas.rootMenu);
        for (int i = 0; i < row; i++) gameAction(Canvas.DOWN);
        assertEquals(row, BrowserCanvas.rootMenu.selected);
        gameAction(Canvas.FIRE);
        waitMenu(BrowserCanvas.rootMenu.children[row]);
    }

    /** Moves the focus with the next/previous-link keys until the focused item passes the test. */
    static void focus(java.util.function.Predicate<int[]> test) throws Exception {
        key('1');
        for (int i = 0; i < 40; i++) {
            waitFor(() -> "processState".equals(sleepingIn())); // the frame after the key is drawn: it found the focus
            int f = refs()[16];
            if (f >= 0 && test.test(items()[f])) return;
            key(i < 10 ? '4' : '6'); // up from the middle of the screen, then down
        }
        fail("no such item on " + strs()[1] + ", focus " + refs()[16]);
    }

    static void focusLink(String end) throws Exception {
        focus(it -> it[6] > 0 && ((String[]) page()[6])[it[6]].endsWith(end));
    }

    /** Holds FIRE until the long-press popup is up and picks its row {@code row}. */
    static void longPress(int row) throws Exception {
        keyPressed(fire());
        waitFor(() -> inside("chooseOption"));
        keyReleased(fire());
        for (int i = 0; i < row; i++) gameAction(Canvas.DOWN);
        gameAction(Canvas.FIRE);
    }

    static String param(ProxyStub.Request r, String name) {
        for (String[] p : r.params) if (p[0].equals(name)) return p[1];
        return null;
    }
}
