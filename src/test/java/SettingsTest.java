import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Settings menu, keys, palette, PIN, auto-off, counters, language, wallpaper, server resets (issue 7). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest extends EmulatorTestBase {

    /** The stand-in server, also keeping the bytes of each command record it received. */
    static class Recorder extends ProxyStub {
        final Map<Request, byte[]> bodies = Collections.synchronizedMap(new IdentityHashMap<Request, byte[]>());

        Recorder() {
            super(new File("stubs/pages"));
        }

        byte[] command(DataInputStream in, Request r, User u) throws IOException {
            in.mark(1 << 24);
            bodies.put(r, readAll(in));
            in.reset();
            return super.command(in, r, u);
        }
    }

    static Recorder rec;

    @BeforeClass
    public static void startMidlet() throws Exception {
        startWith(rec = new Recorder(), "index.html");
        idleAtStart();
    }

    static void idleAtStart() throws Exception {
        waitUntil(20000, new Callable<Boolean>() {
            public Boolean call() {
                return current() instanceof BrowserCanvas && ((BrowserCanvas) current()).initialized
                        && BrowserCanvas.entries.length == 1 && "processState".equals(where()) && server.requests.size() > 0;
            }
        });
    }

    // ---- helpers ----

    static int[] S = BrowserCanvas.settings;

    /** From a page: opens the main menu and walks to path (row indexes), pressing FIRE on each. */
    static void menu(int... path) throws Exception {
        BookmarkTest.menu(path);
    }

    static byte[] record(int off, int len) throws Exception {
        return BookmarkTest.record(off, len);
    }

    /** Waits until byte i of the record at off holds v. */
    static void waitByte(final int off, final int i, final int v) throws Exception {
        waitFor(() -> (record(off, i + 1)[i] & 255) == v);
    }

    /** Moves the highlight of the current menu to row (the shorter way round) and presses FIRE. */
    static void choose(int row) throws Exception {
        MenuList m = BrowserCanvas.currentMenu;
        int n = m.labels.length;
        int dir = (row - m.selected + n) % n <= n / 2 ? Canvas.DOWN : Canvas.UP;
        while (m.selected != row) {
            gameAction(dir);
        }
        gameAction(Canvas.FIRE);
    }

    /** Fields of a page request (protocol.md 5.1): char width, line height, options, identity, language, record type. */
    static int[] parse(ProxyStub.Request r) throws IOException {
        byte[] b = rec.bodies.get(r);
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(b));
        in.skipBytes(9);
        int cw = in.readUnsignedByte(), lh = in.readUnsignedByte(), options = in.readUnsignedShort();
        in.readUnsignedByte();
        in.skipBytes(in.readUnsignedShort());
        in.skipBytes(in.readUnsignedShort());
        for (int n = in.readUnsignedShort(); n > 0; n--) {
            in.skipBytes(in.readUnsignedShort());
            int kind = in.readUnsignedByte();
            in.skipBytes(in.readUnsignedShort());
            if (kind == 1) in.skipBytes(in.readInt());
        }
        in.readUnsignedShort();
        return new int[] {cw, lh, options, in.readUnsignedByte(), b[b.length - 2], r.type};
    }

    /** Presses a key in the page and returns the page request it causes. */
    static ProxyStub.Request pageAfter(int keyCode) throws Exception {
        idle();
        final int before = rec.requests.size();
        key(keyCode);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (int i = before; i < rec.requests.size(); i++) {
                    if (rec.requests.get(i).command == 0) return true;
                }
                return false;
            }
        });
        waitIn("processState");
        return lastPage();
    }

    /** Waits until the page loop runs with no transfer going on. */
    static void idle() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "processState".equals(where()) && S[44] == 0 && S[45] == 0 && waiting()
                        && ((int[]) BrowserCanvas.entries[S[18]][1])[20] < 0; // no tab waits to be shown: its start resets the keys
            }
        });
    }

    static ProxyStub.Request reload() throws Exception {
        return pageAfter(Canvas.KEY_NUM9);
    }

    static String url() {
        return ((String[]) BrowserCanvas.entries[BrowserCanvas.settings[18]][2])[1];
    }

    // ---- job 22: settings menu rows ----

    @Test
    public void a_displayAndOtherSettingsReachTheRequest() throws Exception {
        waitIn("processState");
        assertEquals(64, parse(reload())[2] & 64);
        menu(4, 0, 0);
        choose(1); // SV01: images off
        assertEquals("@", BrowserCanvas.currentMenu.labels[1].substring(0, 1));
        assertEquals(" ", BrowserCanvas.currentMenu.labels[0].substring(0, 1));
        dialog(BrowserCanvas.strings[134], Canvas.FIRE); // "applies from the next page"
        waitByte(134120, 1, 1); // settings[51] is the 2nd byte
        softRight();
        choose(9); // the language row is there
        assertEquals(3, BrowserCanvas.currentMenu.labels.length);
        leave();
        menu(4, 6, 5);
        choose(2); // SO52: browser identity 2
        leave();
        int[] req = parse(reload());
        assertEquals(0, req[2] & 64);
        assertEquals(2, req[3]);
        // the menu built again marks the choice
        menu(4, 0, 0);
        assertEquals('@', BrowserCanvas.currentMenu.labels[1].charAt(0));
        choose(0);
        dialog(BrowserCanvas.strings[134], Canvas.FIRE);
        leave();
        assertEquals(64, parse(reload())[2] & 64);
    }

    @Test
    public void b_pointerSpeedSliders() throws Exception {
        menu(4, 1);
        int v = S[77];
        choose(1);
        gameAction(Canvas.RIGHT);
        gameAction(Canvas.RIGHT);
        assertEquals(v + 20, S[77]);
        choose(4); // SC
        assertEquals(v + 20, S[75]);
        waitByte(134220, 1, v + 20);
        leave();
    }

    @Test
    public void c_homePage() throws Exception {
        menu(4, 2);
        choose(1); // SH1: blank page
        assertEquals('@', BrowserCanvas.currentMenu.labels[1].charAt(0));
        waitByte(134120, 15, 1);
        leave();
        int n = rec.requests.size();
        key(Canvas.KEY_NUM3); // home
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return url().equals(BrowserCanvas.strings[7]);
            }
        });
        assertEquals(n, rec.requests.size()); // a local page
        menu(4, 2);
        choose(2); // SH2: the portal (Home-URL) again
        leave();
        assertEquals(rec.base() + "index.html", pageAfter(Canvas.KEY_NUM3).url);
    }

    // ---- job 24: font size reaches the request and the layout ----

    @Test
    public void d_fontSize() throws Exception {
        menu(4, 0, 2);
        choose(2); // SV22: large
        dialog(BrowserCanvas.strings[134], Canvas.FIRE);
        leave();
        idle();
        key(Canvas.KEY_NUM0); // go to URL: a new page (a reload keeps the page's first layout)
        enterText(rec.base() + "news.html");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return url().endsWith("news.html");
            }
        });
        idle();
        int[] req = parse(lastPage());
        javax.microedition.lcdui.Font f = BrowserCanvas.getFont(BrowserCanvas.fontSizes[2]);
        assertEquals(f.stringWidth("A") * 2, req[0]);
        assertEquals(f.getHeight(), req[1]);
        assertTrue(req[1] > BrowserCanvas.getFont(BrowserCanvas.fontSizes[0]).getHeight());
        assertEquals(f.getHeight(), ((int[]) BrowserCanvas.entries[S[18]][1])[30]); // line height of the layout
        waitByte(134120, 2, 2);
    }

    // ---- job 25: key customisation, shortcut list (70), second key bank (71); job 32: 72, 76 ----

    /** "Bookmark..." from the history: a day after a newest day of two entries opens its own entries (issue 32). */
    @Test
    public void e_keysShortcutFromAnOlderHistoryDay() throws Exception {
        String older = rec.base() + "page2.html";
        BrowserCanvas.addCacheEntry("Older day", older);
        BrowserCanvas.addCacheEntry("Newest 1", rec.base() + "notes.txt");
        BrowserCanvas.addCacheEntry("Newest 2", rec.base() + "form.html");
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -1);
        for (int i = 2; i < BrowserCanvas.historyDates.length; i++) {
            BrowserCanvas.historyDates[i] = (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DATE);
        }
        BrowserCanvas.buildHistoryMenu(); // rows: the newest day (id "0"), the older day (id "2"), "Clear history"
        menu(4, 3, 3); // key '4'
        choose(32);    // 98: open a URL chosen with pickItem
        waitIn("selectFromList");
        gameAction(Canvas.DOWN);
        gameAction(Canvas.DOWN); // history
        gameAction(Canvas.FIRE);
        gameAction(Canvas.DOWN); // the older day
        gameAction(Canvas.FIRE);
        assertEquals("selectFromList", where()); // its entries are listed
        gameAction(Canvas.FIRE);
        assertEquals(98, BrowserCanvas.codes[3]);
        assertEquals("Older day\n" + older, BrowserCanvas.shortcutTargets[3]);
        leave();
    }

    @Test
    public void e_keysShortcutListAndSecondBank() throws Exception {
        menu(4, 3, 2); // key '3'
        choose(32);    // 98: open a URL chosen with pickItem
        waitIn("selectFromList");
        gameAction(Canvas.DOWN); // typed URLs
        gameAction(Canvas.FIRE);
        waitIn("selectFromList");
        gameAction(Canvas.FIRE); // "enter a URL"
        enterText(rec.base() + "page2.html");
        waitByte(136368, 6, 98); // 3rd key entry: code, u16 length, "title\nurl"
        assertEquals("3 " + rec.base() + "page2.html", BrowserCanvas.currentMenu.parent.labels[2]);
        softRight();
        choose(0);  // key '1'
        choose(31); // 76: request type toggle
        waitByte(136368, 0, 76);
        choose(33); // 99: no plug-in to pick, the key keeps 76
        dialog(BrowserCanvas.strings[455], Canvas.FIRE);
        waitIn("runMainMenu");
        assertEquals(76, BrowserCanvas.codes[0]);
        leave();
        assertEquals(rec.base() + "page2.html", pageAfter(Canvas.KEY_NUM3).url);
        // the shortcut list (right soft key) runs entry 1 = step 76
        idle();
        softRight();
        assertEquals(31, ((int[]) BrowserCanvas.entries[S[18]][1])[8]);
        key(Canvas.KEY_NUM1);
        waitByte(134120, 21, 1); // settings[59]
        assertEquals(3, parse(reload())[5]);
        idle(); // the reloaded page is shown: the page view starts again and resets the keys
        key(Canvas.KEY_NUM1); // the key itself toggles back
        waitByte(134120, 21, 0);
        assertEquals(0, parse(reload())[5]);
        // '#' (71) makes '*' use the second bank: 72 pointer on/off
        int pointer = S[42];
        key(Canvas.KEY_POUND);
        key(Canvas.KEY_STAR);
        assertEquals(1 - pointer, S[42]);
    }

    @Test
    public void f_rotate() throws Exception {
        idle();
        int up = S[109];
        for (int i = 1; i <= 4; i++) {
            key(Canvas.KEY_POUND);
            key(Canvas.KEY_NUM9); // second bank '9' = 74
            assertEquals(i % 4, S[108]);
            if (i == 1) assertTrue(S[109] != up);
        }
        assertEquals(up, S[109]);
    }

    // ---- job 26: PIN lock ----

    static void digits(String d) throws Exception {
        for (char c : d.toCharArray()) {
            key(c);
        }
    }

    @Test
    public void g_pinLock() throws Exception {
        menu(4, 6, 6);
        choose(1); // SO91
        waitIn("enterPin");
        digits(BrowserCanvas.strings[605]); // the default PIN
        gameAction(Canvas.FIRE);
        waitIn("confirmPin");
        digits("12");
        gameAction(Canvas.FIRE);
        digits("12");
        gameAction(Canvas.FIRE);
        dialog(BrowserCanvas.strings[601], Canvas.FIRE); // too short
        gameAction(Canvas.UP);
        digits("123");
        gameAction(Canvas.FIRE);
        digits("124");
        gameAction(Canvas.FIRE);
        dialog(BrowserCanvas.strings[600], Canvas.FIRE); // no match
        gameAction(Canvas.UP);
        digits("123");
        gameAction(Canvas.FIRE);
        digits("123");
        gameAction(Canvas.FIRE);
        dialog(BrowserCanvas.strings[603], Canvas.FIRE);
        waitByte(134120, 19, 1); // settings[72]
        choose(0); // SO90 asks the PIN: a wrong one is refused, then cancelled
        waitIn("enterPin");
        digits(BrowserCanvas.strings[605]);
        gameAction(Canvas.FIRE);
        dialog(BrowserCanvas.strings[599], Canvas.FIRE);
        softLeft();
        waitIn("runMainMenu");
        assertEquals(1, S[72]);
        leave();
    }

    // ---- job 28: packet counter, fee, threshold dialog, L6 ----

    @Test
    public void h_counterAndFee() throws Exception {
        menu(4, 6, 0);
        choose(1); // SO01: plan A
        leave();
        S[84] = 499; // the fee so far
        reload();
        dialog("500", Canvas.FIRE);
        assertTrue(S[84] >= 500);
        waitFor(() -> {
            byte[] r = record(141588, 20);
            return ((r[6] & 255) << 8 | (r[7] & 255)) == S[84];
        });
        menu(4, 7); // Usage = L6
        dialog(String.valueOf(S[83]), Canvas.RIGHT, Canvas.FIRE);
        dialog(BrowserCanvas.strings[572], Canvas.FIRE);
        assertEquals(0, S[83]);
        assertEquals(0, S[84]);
        waitByte(141588, 7, 0);
        leave();
    }

    // ---- job 19: wallpaper ----

    @Test
    public void i_wallpaper() throws Exception {
        BrowserCanvas.background = null;
        menu(4, 5, 0); // SI1
        dialog(BrowserCanvas.strings[555], Canvas.FIRE);
        assertNotNull(BrowserCanvas.background);
        int size = EmulatorTestBase.class.getResourceAsStream("/jigb-bg.png").available();
        waitFor(() -> { // the image's length heads the record (a read while another record is written gives zeros)
            byte[] r = record(1000, 4);
            return ((r[0] & 255) << 24 | (r[1] & 255) << 16 | (r[2] & 255) << 8 | r[3] & 255) == size;
        });
        leave();
    }

    // ---- job 33: language ----

    @Test
    public void j_language() throws Exception {
        menu(4, 0, 9);
        choose(0); // SV90
        dialog(BrowserCanvas.strings[135], Canvas.FIRE);
        waitByte(134120, 20, 0);
        assertEquals(0, parse(reload())[4]);
        menu(4, 0, 9);
        assertEquals('@', BrowserCanvas.currentMenu.labels[0].charAt(0));
        choose(1);
        dialog(BrowserCanvas.strings[135], Canvas.FIRE);
        waitByte(134120, 20, 1);
        assertEquals(1, parse(reload())[4]);
    }

    // ---- job 34: server resets and data transfer ----

    @Test
    public void k_serverResetAndTransfer() throws Exception {
        menu(4, 4, 1); // SR1
        dialog(BrowserCanvas.strings[352], Canvas.FIRE);
        dialog(BrowserCanvas.strings[356], Canvas.FIRE);
        ProxyStub.Request r = rec.requests.get(rec.requests.size() - 1);
        assertEquals(2, r.command);
        assertEquals(0, S[125]);
        waitIn("processState");
        menu(4, 4, 0); // SB
        dialog(BrowserCanvas.strings[255], Canvas.FIRE);
        assertEquals(15, rec.requests.get(rec.requests.size() - 1).command);
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(rec.user(1001).upload));
        in.readInt();
        in.readUnsignedByte();
        assertEquals(7488, in.readInt());
        byte[] block = new byte[100];
        in.readFully(block);
        assertArrayEquals(record(134120, 100), block);
    }

    // ---- the settings stored so far in force after a restart; job 23: palette; job 35: reset all settings ----

    @Test
    public void l_settingsInForceAfterARestartThenResetAll() throws Exception {
        menu(4, 0, 0);
        choose(1); // SV01: images off
        dialog(BrowserCanvas.strings[134], Canvas.FIRE);
        waitByte(134120, 1, 1);
        leave();
        byte[] pal = new byte[100];
        for (int i = 0; i < 66; i++) pal[i] = (byte) (0x12 + i % 3 * 0x22);
        BrowserCanvas.writeRecord(141488, pal);
        int n = rec.requests.size();
        restart();
        idleAtStart();
        idle();
        int[] req = parse(rec.requests.get(n)); // the home page of the new start
        javax.microedition.lcdui.Font f = BrowserCanvas.getFont(BrowserCanvas.fontSizes[2]);
        assertArrayEquals(new int[] {f.stringWidth("A") * 2, f.getHeight(), 0, 2, 1}, new int[] {req[0], req[1], req[2] & 64, req[3], req[4]});
        byte[] speed = record(134220, 2);
        assertEquals((speed[0] & 255) << 8 | speed[1] & 255, S[75]); // pointer speed (b_)
        assertEquals(1, S[72]); // the PIN lock (g_)
        assertEquals("123", BrowserCanvas.messages[11]);
        assertEquals(0x123456, BrowserCanvas.colors[3]);
        menu();
        assertTrue(onScreen(0x123456)); // the menu panel is drawn in the stored colour
        choose(4);
        choose(4);
        choose(3); // SR0
        dialog(BrowserCanvas.strings[516], Canvas.LEFT, Canvas.FIRE);
        dialog(BrowserCanvas.strings[517], Canvas.FIRE);
        waitIn("processState");
        assertEquals(0xD2D2D2, BrowserCanvas.colors[3]);
        waitByte(141488, 9, 0xD2);
        assertEquals(0, S[53]);
        waitByte(136368, 0, 21); // default keys again
        assertEquals(rec.base() + "index.html", pageAfter(Canvas.KEY_NUM3).url);
    }

    static boolean onScreen(int rgb) throws Exception {
        java.awt.image.BufferedImage img = screen();
        for (int x = 0; x < img.getWidth(); x++)
            for (int y = 0; y < img.getHeight(); y++)
                if ((img.getRGB(x, y) & 0xFFFFFF) == rgb) return true;
        return false;
    }

    // ---- job 29: about box ----

    @Test
    public void m_about() throws Exception {
        menu(5, 5); // L7
        gameAction(Canvas.UP);
        gameAction(Canvas.FIRE);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return current() instanceof javax.microedition.lcdui.TextBox;
            }
        });
        assertEquals("ReaderMidlet 1.0", ((javax.microedition.lcdui.TextBox) current()).getString());
        command("OK");
        waitIn("runCommand");
        gameAction(Canvas.DOWN);
        gameAction(Canvas.FIRE);
        waitIn("processState");
    }

    // ---- job 32: exit (38) from a key ----

    @Test
    public void z_exitKey() throws Exception {
        menu(4, 3, 1); // key '2'
        choose(21);    // 38
        waitByte(136368, 3, 38);
        leave();
        try {
            key(Canvas.KEY_NUM2);
        } catch (RuntimeException gone) {
            // the MIDlet ended before the key was released
        }
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return org.microemu.MIDletBridge.getCurrentMIDlet() != midlet;
            }
        });
    }
}
