/*
 * Exercises typed URLs and the history of visited pages through the menus, checking after each
 * step the stored lists (typed URLs at 72680, history at 77800) and the arrays the canvas keeps in
 * memory. Tests run in name order on shared state: the pages opened in the first test make up the
 * history that the next tests list, reopen, pad to its size limit and finally clear. record()
 * decodes a count-prefixed list, and the menu, dialog and wait helpers come from BookmarkTest.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Typed URLs (job 3) and the history of visited pages (job 15), issue 4. Menu helpers are BookmarkTest's. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HistoryTest extends EmulatorTestBase {

    @BeforeClass
    public static void startMidlet() throws Exception {
        // Starts the browser with the server and waits until the home page has loaded.
        startWithServer();
        waitIn("processState");
        BookmarkTest.waitPage(server.base() + "index.html");
    }

    static String base() {
        return server.base();
    }

    /** A stored list: u16 count, then per entry fields strings (u16 byte length, UTF-16) and u16 numbers. */
    static List<String> record(int offset, int strings, int numbers) throws Exception {
        // Reads up to 5120 bytes of the list stored at offset.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(BookmarkTest.record(offset, 5120)));
        List<String> r = new ArrayList<String>();
        for (int n = in.readUnsignedShort(); n > 0; n--) {
            for (int s = 0; s < strings; s++) {
                char[] c = new char[in.readUnsignedShort() / 2];
                for (int i = 0; i < c.length; i++) c[i] = in.readChar();
                r.add(new String(c));
            }
            // The numbers are skipped, so the list holds only strings, in entry order.
            in.skipBytes(2 * numbers);
        }
        return r;
    }

    static List<String> typed() throws Exception {
        // One string per entry and no numbers.
        return record(72680, 1, 0);
    }

    /** URLs of the stored history, newest first. */
    static List<String> history() throws Exception {
        // Each history entry yields its title, then its URL.
        List<String> r = record(77800, 2, 2), urls = new ArrayList<String>();
        // Odd indices hold the URLs: [t0,u0,t1,u1] gives [u0,u1].
        for (int i = 1; i < r.size(); i += 2) urls.add(r.get(i));
        return urls;
    }

    static void enterUrl(String url) throws Exception {
        BookmarkTest.menu(1, 0); // Go to URL, Enter URL
        enterText(url);
        BookmarkTest.waitPage(url);
    }

    /** Colour of the first link of the current page whose address is href. */
    static int linkColour(String href) {
        // settings[18] picks the current tab; slot 5 of a page holds item arrays and slot 6 its
        // text.
        Object[] page = BrowserCanvas.entries[BrowserCanvas.settings[18]];
        String[] text = (String[]) page[6];
        for (int[] item : (int[][]) page[5]) {
            // Items with item[5] == 0 whose text index item[6] is positive and leads to href
            // match; item[8] is returned as the colour.
            if (item != null && item[5] == 0 && item[6] > 0 && href.equals(text[item[6]])) return item[8];
        }
        // Fails the test rather than returning a default when no item matches.
        throw new AssertionError("no link " + href);
    }

    @Test
    public void a_typedUrlsReopenEditDelete() throws Exception {
        String page2 = base() + "page2.html", notes = base() + "notes.txt", home = base() + "index.html";
        enterUrl(page2);
        enterUrl(notes);
        // Typed URLs are kept newest first.
        assertEquals(Arrays.asList(notes, page2), typed());
        // Menu labels 2 and 3 mirror the typed list, after two fixed entries.
        assertEquals(Arrays.asList(notes, page2), Arrays.asList(BrowserCanvas.rootMenu.children[1].labels).subList(2, 4));
        // re-open: the URL opens and moves to the top
        BookmarkTest.menu(1, 3);
        BookmarkTest.waitPage(page2);
        assertEquals(Arrays.asList(page2, notes), typed());
        // edit and open
        BookmarkTest.menu(1);
        // Action 0 on the typed entry opens a TextBox holding its URL for editing.
        BookmarkTest.action(3, 0);
        waitUntil(5000, new Callable<Boolean>() {
            public Boolean call() {
                return current() instanceof TextBox;
            }
        });
        assertEquals(notes, ((TextBox) current()).getString());
        enterText(home);
        BookmarkTest.waitPage(home); // in a new tab
        assertEquals(Arrays.asList(home, page2, notes), typed());
        // delete one, then all; the menu stays
        BookmarkTest.menu(1);
        // Action 1 deletes the entry under the cursor; four labels are left (two fixed, two URLs)
        // and the same menu stays current.
        BookmarkTest.action(3, 1);
        BookmarkTest.waitMenu();
        assertEquals(Arrays.asList(home, notes), typed());
        assertEquals(4, BrowserCanvas.rootMenu.children[1].labels.length);
        assertSame(BrowserCanvas.rootMenu.children[1], BrowserCanvas.currentMenu);
        // Action 2 deletes all entries, leaving only the two fixed labels.
        BookmarkTest.action(2, 2);
        BookmarkTest.waitMenu();
        assertEquals(0, typed().size());
        assertEquals(2, BrowserCanvas.rootMenu.children[1].labels.length);
        leave();
    }

    @Test
    public void b_historyByDateOpenEntry() throws Exception {
        String page2 = base() + "page2.html", notes = base() + "notes.txt", home = base() + "index.html";
        // each page once, newest first: a page seen again the same day moves to the top
        assertEquals(Arrays.asList(home, page2, notes), history());
        // The in-memory arrays hold the same order as the stored record.
        assertEquals(Arrays.asList(home, page2, notes), Arrays.asList(BrowserCanvas.historyUrls));
        assertEquals("Stand-in home", BrowserCanvas.historyTitles[0]);
        BookmarkTest.menu(3);
        Calendar c = Calendar.getInstance();
        MenuList dates = BrowserCanvas.currentMenu;
        assertEquals(2, dates.labels.length); // today, "Clear history"
        // The date label is the month's string from strings[638 + month] and the day of the month.
        assertEquals(BrowserCanvas.strings[638 + c.get(Calendar.MONTH)] + " " + c.get(Calendar.DATE), dates.labels[0]);
        assertEquals(Arrays.asList("Stand-in home", "Second page"), Arrays.asList(dates.children[0].labels).subList(0, 2));
        // Opens today's submenu, then its second entry, which loads page2.
        BookmarkTest.choose(0);
        BookmarkTest.choose(1);
        BookmarkTest.waitPage(page2);
        waitFor(() -> Arrays.asList(page2, home, notes).equals(history())); // seen again: on top
    }

    @Test
    public void c_visitedLinksRecoloured() throws Exception {
        BookmarkTest.menu(3, 0, 1); // back to the home page through the history
        BookmarkTest.waitPage(base() + "index.html");
        int visited = linkColour(base() + "page2.html"), other = linkColour(base() + "form.html");
        assertNotEquals(visited, other);
        // 0x551A8B is the colour a visited link is drawn in here.
        assertEquals(0x551A8B, visited);
    }

    /** The stored history stays under 5120 bytes: the oldest entries go, in memory too. */
    @Test
    public void d_historyTrimmedAt5120Bytes() throws Exception {
        char[] pad = new char[100];
        Arrays.fill(pad, 'x');
        for (int i = 10; i < 40; i++) {
            // Each title is "Title NN" plus 100 'x', so 108 chars, to fill the 5120 bytes quickly.
            BrowserCanvas.addCacheEntry("Title " + i + new String(pad), base() + "p" + i + ".html");
        }
        List<String> urls = history();
        // Bytes per entry: 2 + 216 for the title, 2 + 2 * (length of base + 8) for the URL
        // "pNN.html", and 4 for two u16 numbers; that is 240 + 2 * length of base.
        int entry = 2 + 2 * 108 + 2 + 2 * (base().length() + 8) + 4;
        // The kept count is the largest one whose list fits under 5120 bytes.
        assertTrue(2 + urls.size() * entry < 5120);
        assertTrue(2 + (urls.size() + 1) * entry >= 5120);
        assertEquals(base() + "p39.html", urls.get(0));
        // Entries are dropped oldest first, so the oldest kept is p(40 - count).
        assertEquals(base() + "p" + (40 - urls.size()) + ".html", urls.get(urls.size() - 1));
        assertEquals(urls, Arrays.asList(BrowserCanvas.historyUrls));
        assertEquals(urls.size(), BrowserCanvas.historyTitles.length);
    }

    @Test
    public void e_clearHistory() throws Exception {
        BookmarkTest.menu(3);
        BookmarkTest.choose(BrowserCanvas.currentMenu.labels.length - 1); // "HD"
        // Confirms the dialog with strings[133].
        BookmarkTest.dialog(133);
        waitIn("processState");
        assertEquals(0, history().size());
        assertEquals(0, BrowserCanvas.historyUrls.length);
        // The history menu is left with only its "Clear history" entry.
        assertEquals(1, BrowserCanvas.rootMenu.children[3].labels.length);
    }
}
