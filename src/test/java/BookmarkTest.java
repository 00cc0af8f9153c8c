import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Bookmarks (job 14) and their sync with the stand-in server (job 14-i), issue 4. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BookmarkTest extends EmulatorTestBase {

    /** The stand-in server, able to leave bookmark journals unanswered (as when it is out of reach) or to send the keys last. */
    static class Stub extends ProxyStub {
        volatile boolean offline, keysLast;

        Stub() {
            super(new File("stubs/pages"));
        }

        byte[] bookmarks(DataInputStream in, User u) throws IOException {
            byte[] a = offline ? null : super.bookmarks(in, u);
            return a == null || !keysLast ? a : keysLast(a);
        }

        /** The answer with its key assignments (kind 3) moved after the other records. */
        static byte[] keysLast(byte[] a) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(), keys = new ByteArrayOutputStream();
            out.write(a, 0, 17); // the header
            for (int p = 17, q; p < a.length; p = q) {
                q = p + (a[p] == 0 ? 18 : 9);
                for (int s = 0; a[p] == 0 && s < 2; s++) q += 2 + ((a[q] & 0xff) << 8 | a[q + 1] & 0xff); // name, url
                (a[p] == 3 ? keys : out).write(a, p, q - p);
            }
            out.write(keys.toByteArray(), 0, keys.size());
            return out.toByteArray();
        }
    }

    static Stub stub;
    static final int UID = 1001;

    @BeforeClass
    public static void startMidlet() throws Exception {
        stub = new Stub();
        ProxyStub.User u = stub.user(UID); // kept on the server from an earlier store
        ProxyStub.Mark m = new ProxyStub.Mark();
        m.key = u.nextKey++;
        m.name = "Kept".getBytes();
        m.url = "http://localhost/news.html".getBytes();
        m.rev = ++u.rev;
        u.marks.put(m.key, m);
        startWith(stub, "index.html");
        waitIn("processState");
        waitPage(stub.base() + "index.html");
    }

    // ---- helpers (HistoryTest and PluginTest use them too) ----

    /** True while a thread parses a page or writes a record (the page is not done or a record is not whole). */
    static boolean busy() {
        for (StackTraceElement[] st : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : st) {
                if (e.getClassName().equals("BrowserCanvas")
                        && (e.getMethodName().equals("processData") || e.getMethodName().equals("writeRecord"))) return true;
            }
        }
        return false;
    }

    /** From the page: opens the main menu and enters the rows of path. */
    static void menu(int... path) throws Exception {
        softLeft();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "runMainMenu".equals(where()) && BrowserCanvas.currentMenu == BrowserCanvas.rootMenu
                        && BrowserCanvas.settings[132] == 1;
            }
        });
        for (int row : path) {
            final MenuList next = BrowserCanvas.currentMenu.children[row];
            choose(row);
            if (next != null) {
                waitFor(new Callable<Boolean>() {
                    public Boolean call() {
                        return BrowserCanvas.currentMenu == next;
                    }
                });
            }
        }
    }

    /** Moves the highlight of the current menu to row and presses FIRE. */
    static void choose(int row) throws Exception {
        MenuList m = BrowserCanvas.currentMenu;
        while (m.selected != row) {
            gameAction(m.selected < row ? Canvas.DOWN : Canvas.UP);
        }
        gameAction(Canvas.FIRE);
    }

    /** Runs action k of the highlighted row (left soft key, the action list). */
    static void action(int row, int k) throws Exception {
        MenuList m = BrowserCanvas.currentMenu;
        while (m.selected != row) {
            gameAction(m.selected < row ? Canvas.DOWN : Canvas.UP);
        }
        action(k);
    }

    /** Waits for the message strings[n], then answers it with the game actions given (FIRE if none). */
    static void dialog(int n, int... actions) throws Exception {
        dialog(BrowserCanvas.strings[n], actions);
    }

    /** In the folder picker: moves to row and takes it. */
    static void pick(int row) throws Exception {
        waitIn("pickBookmark");
        for (int i = 0; i < row; i++) {
            gameAction(Canvas.DOWN);
        }
        gameAction(Canvas.FIRE);
    }

    static void waitMenu() throws Exception {
        waitIn("runMainMenu");
    }

    static Bookmark mark(String name) {
        for (Bookmark b : Bookmark.getBookmarks()) {
            if (b.name.equals(name)) return b;
        }
        return null;
    }

    static Bookmark mark(String name, int parent) {
        for (Bookmark b : Bookmark.getBookmarks()) {
            if (b.name.equals(name) && b.parentSequence == parent) return b;
        }
        return null;
    }

    /** A record as stored, read when no thread writes (a store read in the middle of a write is lost). */
    static byte[] record(int offset, int length) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !busy();
            }
        });
        return BrowserCanvas.readRecord(offset, length);
    }

    static Bookmark[] stored(int offset) throws Exception {
        return Bookmark.deserialize(record(offset, 20480));
    }

    static ProxyStub.Mark serverMark(String name) {
        for (ProxyStub.Mark m : stub.user(UID).marks.values()) {
            if (!m.deleted && new String(m.name).equals(name)) return m;
        }
        return null;
    }

    /** Waits until the current tab shows url, the last page requested from the stand-in. */
    static void waitPage(final String url) throws Exception {
        waitFor(() -> url.equals(((String[]) BrowserCanvas.entries[BrowserCanvas.settings[18]][2])[1]) && url.equals(lastPage().url)
                && "processState".equals(where()) && !busy());
    }

    static String[] labels(MenuList m) {
        return Arrays.copyOf(m.labels, m.labels.length - 1); // without the trailing "add bookmark" row
    }

    // ---- jobs ----

    @Test
    public void a_journalRidesOnTheFirstPageRequest() throws Exception {
        assertEquals(0, stub.requests.get(0).command);
        assertEquals(1, stub.requests.get(1).type);
        assertEquals(UID, stub.requests.get(1).uid);
        // the answer was merged and saved: the server's revision is in the stored list
        assertEquals(stub.user(UID).rev, Bookmark.readRevision(record(21480, 20480)));
        assertEquals("Kept", BrowserCanvas.rootMenu.children[0].labels[0]); // and in the menu of this run
        synchronized (stub) { // deleted on the server: the next sync takes it away
            serverMark("Kept").rev = ++stub.user(UID).rev;
            serverMark("Kept").deleted = true;
        }
    }

    @Test
    public void b_addCurrentPageWithTheFolderPicker() throws Exception {
        key('*'); // step 31, "Add bookmark"
        pick(0); // the top level
        dialog(93);
        Bookmark b = mark("Stand-in home");
        assertEquals(stub.base() + "index.html", b.description);
        assertEquals(0, b.parentSequence);
        // saved, and sent to the server by itself: the key came back
        assertTrue(b.storeKey > 0);
        assertEquals(stub.base() + "index.html", new String(serverMark("Stand-in home").url));
        assertEquals("Stand-in home", stored(21480)[0].name);
        assertEquals(0, stored(41960).length);
        assertEquals("Stand-in home", BrowserCanvas.rootMenu.children[0].labels[0]);
    }

    @Test
    public void c_addHereThenOpen() throws Exception {
        menu(1, 0); // Go to URL, Enter URL
        enterText(stub.base() + "page2.html");
        waitPage(stub.base() + "page2.html");
        menu(0);
        choose(BrowserCanvas.currentMenu.labels.length - 1); // "BA0"
        dialog(93);
        assertArrayEquals(new String[] {"Stand-in home", "Second page"}, labels(BrowserCanvas.rootMenu.children[0]));
        assertEquals(stub.base() + "page2.html", new String(serverMark("Second page").url));
        leave();
        menu(0, 0);
        waitPage(stub.base() + "index.html");
    }

    @Test
    public void d_editNameAndUrl() throws Exception {
        menu(0);
        action(1, 0);
        enterText("Page two");
        dialog(94);
        waitMenu();
        action(1, 1);
        enterText(stub.base() + "notes.txt");
        dialog(95);
        Bookmark b = mark("Page two");
        assertEquals(stub.base() + "notes.txt", b.description);
        assertEquals("Page two", BrowserCanvas.rootMenu.children[0].labels[1]);
        assertEquals(stub.base() + "notes.txt", new String(stub.user(UID).marks.get(b.storeKey).url));
        assertEquals("Page two", new String(stub.user(UID).marks.get(b.storeKey).name));
        assertEquals("Page two", stored(21480)[1].name);
        leave();
    }

    @Test
    public void e_newFolderMoveIntoItNeverUnderItself() throws Exception {
        menu(0);
        action(1, 3); // new folder next to "Page two"
        enterText("F1");
        dialog(100);
        Bookmark f1 = mark("F1");
        assertTrue(f1.isFolder);
        assertEquals(0, f1.parentSequence);
        waitMenu();
        action(1, 2); // move "Page two"
        pick(1); // into F1
        dialog(102);
        assertEquals(f1.sequence, mark("Page two").parentSequence);
        assertEquals(f1.storeKey, stub.user(UID).marks.get(mark("Page two").storeKey).parent);
        MenuList root = BrowserCanvas.rootMenu.children[0];
        assertArrayEquals(new String[] {"Stand-in home", "F1"}, labels(root));
        assertArrayEquals(new String[] {"Page two"}, labels(root.children[1]));
        // a folder inside F1, then F1 cannot go into it
        waitMenu();
        choose(1);
        waitMenu();
        action(0, 3);
        enterText("F2");
        dialog(100);
        assertEquals(f1.sequence, mark("F2").parentSequence);
        waitMenu();
        softRight();
        waitMenu();
        action(1, 2); // move F1
        pick(2); // the picker: top level, F1, F2 (indented)
        dialog(101);
        assertEquals(0, mark("F1").parentSequence);
        leave();
    }

    @Test
    public void f_moveUp() throws Exception {
        menu(0);
        action(1, 5); // F1 above "Stand-in home"
        waitMenu();
        assertArrayEquals(new String[] {"F1", "Stand-in home"}, labels(BrowserCanvas.rootMenu.children[0]));
        leave();
        Bookmark[] s = stored(21480); // the two swapped places in the stored list
        assertEquals("F1", s[0].name);
        assertEquals("Stand-in home", s[2].name);
    }

    @Test
    public void g_deleteFolderWithItsSubtree() throws Exception {
        final int f1 = mark("F1").storeKey, page = mark("Page two").storeKey, f2 = mark("F2").storeKey;
        menu(0);
        action(0, 4);
        dialog(519, Canvas.LEFT, Canvas.FIRE); // "Delete this bookmark?" yes
        dialog(98);
        assertNull(mark("F1"));
        assertNull(mark("Page two"));
        assertNull(mark("F2"));
        assertEquals(1, stored(21480).length);
        assertArrayEquals(new String[] {"Stand-in home"}, labels(BrowserCanvas.rootMenu.children[0]));
        // the deletions reached the server
        Map<Integer, ProxyStub.Mark> marks = stub.user(UID).marks;
        assertTrue(marks.get(f1).deleted && marks.get(page).deleted && marks.get(f2).deleted);
        assertEquals(0, stored(41960).length);
        leave();
    }

    // ---- sync rules ----

    /** Server-side changes (a new folder with a bookmark in it, a rename, a deletion) come back with the next sync. */
    @Test
    public void h_serverChangesAreMerged() throws Exception {
        ProxyStub.User u = stub.user(UID);
        synchronized (stub) {
            ProxyStub.Mark home = serverMark("Stand-in home");
            home.name = "Home".getBytes();
            home.rev = ++u.rev;
            ProxyStub.Mark f = new ProxyStub.Mark();
            f.key = u.nextKey++;
            f.folder = true;
            f.name = "Srv".getBytes();
            f.url = new byte[0];
            f.rev = ++u.rev;
            ProxyStub.Mark m = new ProxyStub.Mark();
            m.key = u.nextKey++;
            m.parent = f.key;
            m.name = "Srv page".getBytes();
            m.url = (stub.base() + "page2.html").getBytes();
            m.rev = ++u.rev;
            u.marks.put(f.key, f);
            u.marks.put(m.key, m);
        }
        menu(0);
        choose(1); // "BA0": add the current page (index.html) again
        dialog(93);
        waitIn("processState");
        Bookmark srv = mark("Srv"), page = mark("Srv page");
        assertTrue(srv.isFolder);
        assertEquals(srv.sequence, page.parentSequence);
        assertEquals(srv.storeKey, page.parentKey);
        assertEquals(stub.base() + "page2.html", page.description);
        MenuList list = BrowserCanvas.rootMenu.children[0];
        assertArrayEquals(new String[] {"Home", "Stand-in home", "Srv"}, labels(list));
        assertArrayEquals(new String[] {"Srv page"}, labels(list.children[2]));
        // a deletion on the server removes the folder with its contents
        synchronized (stub) {
            ProxyStub.Mark f = u.marks.get(srv.storeKey);
            f.deleted = true;
            f.rev = ++u.rev;
        }
        menu(0);
        action(1, 0);
        enterText("Home 2");
        dialog(94);
        assertNull(mark("Srv"));
        assertNull(mark("Srv page"));
        assertEquals(2, stored(21480).length);
        leave();
    }

    /** Out of reach, the journal stays (a new folder and a bookmark in it); the next sync keys both, the child under the folder. */
    @Test
    public void i_journalKeptWhileOfflineFolderChildKeyed() throws Exception {
        stub.offline = true;
        menu(0);
        action(0, 3);
        enterText("Off");
        dialog(100);
        waitMenu();
        choose(2); // into "Off"
        waitMenu();
        choose(0); // its "add bookmark" row: BA<seq of Off>
        dialog(93);
        waitIn("processState");
        Bookmark off = mark("Off"), child = mark("Stand-in home", off.sequence);
        assertEquals(0, off.storeKey);
        assertEquals(0, child.storeKey);
        Bookmark[] journal = stored(41960);
        assertEquals(2, journal.length);
        assertEquals("Off", journal[0].name);
        assertEquals(off.sequence, journal[1].parentSequence);
        stub.offline = false;
        menu(0);
        action(2, 0);
        enterText("On");
        dialog(94);
        assertTrue(off.storeKey > 0 && child.storeKey > 0);
        assertEquals(off.storeKey, child.parentKey);
        assertEquals(off.storeKey, stub.user(UID).marks.get(child.storeKey).parent);
        assertEquals("On", new String(stub.user(UID).marks.get(off.storeKey).name));
        assertEquals(0, stored(41960).length);
        leave();
    }

    /** A reset ordered by the server sends everything again under new keys; a clear empties the list. */
    @Test
    public void j_serverResetAndClear() throws Exception {
        stub.user(UID).order = 4;
        menu(0);
        action(0, 0);
        enterText("Home 3");
        dialog(94); // this sync brought the reset: all keys dropped, all entries queued
        waitMenu();
        int n = Bookmark.getBookmarks().length;
        Bookmark[] journal = stored(41960);
        assertEquals(4, journal[0].kind);
        assertEquals(n + 1, journal.length);
        for (Bookmark b : Bookmark.getBookmarks()) assertEquals(0, b.storeKey);
        action(0, 0);
        enterText("Home 4");
        dialog(94);
        int live = 0;
        for (ProxyStub.Mark m : stub.user(UID).marks.values()) if (!m.deleted) live++;
        assertEquals(n, live);
        for (Bookmark b : Bookmark.getBookmarks()) assertEquals(b.name, new String(stub.user(UID).marks.get(b.storeKey).name));
        stub.user(UID).order = 5;
        waitMenu();
        action(0, 0);
        enterText("Home 5");
        dialog(94);
        assertEquals(0, Bookmark.getBookmarks().length);
        assertEquals(0, stored(21480).length);
        leave();
    }

    /** A new top-level entry from the server stays at the top while the answer has yet to key the local new entry. */
    @Test
    public void k_newTopLevelEntryBeforeTheKeys() throws Exception {
        key('*'); // a first sync takes the clear of j_ to the server
        pick(0);
        dialog(93);
        ProxyStub.User u = stub.user(UID);
        synchronized (stub) {
            ProxyStub.Mark m = new ProxyStub.Mark();
            m.key = u.nextKey++;
            m.name = "Srv top".getBytes();
            m.url = (stub.base() + "page2.html").getBytes();
            m.rev = ++u.rev;
            u.marks.put(m.key, m);
        }
        stub.keysLast = true;
        key('*'); // a second "Stand-in home", keyed by the answer's last record
        pick(0);
        dialog(93);
        stub.keysLast = false;
        assertEquals(0, mark("Srv top").parentSequence);
        assertArrayEquals(new String[] {"Stand-in home", "Stand-in home", "Srv top"}, labels(BrowserCanvas.rootMenu.children[0]));
    }
}
