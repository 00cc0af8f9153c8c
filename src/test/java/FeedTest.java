/*
 * Drives the browser through the feed jobs (subscribing from a page link, syncing, then reading,
 * marking, deleting and unsubscribing through the FeedReader plug-in) and then checks the rules of
 * the stored feed table. Tests run in name order because each one starts from the state the
 * previous one left, both in the browser and in the ProxyStub server's per-user feed map. Class
 * setup copies the page tree, packs FeedReader into feeds.jar beside it and starts the browser on
 * index.html. Assertions compare two decoded views: stored() turns record 82920 into text, and
 * seen() reads the plug-in's "feeds" field. The last tests add feeds on the server side, rewrite
 * feed.xml, and feed a hand-built table and answer straight to the canvas.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Feed jobs (issue 6, jobs.md §31): subscribe from a page link, sync through the stand-in, read and
 * manage through the test plug-in FeedReader (src/test/plugin), checking the table in record 82920.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FeedTest extends BrowseBase {
    /**
     * Directory the stub serves; tests rewrite feed.xml here so that the next sync finds new
     * items.
     */
    static File pages;
    /**
     * Key of the server-side user whose feed map the tests read and fill.
     */
    static final int UID = 1001;

    @BeforeClass
    public static void startMidlet() throws Exception {
        // Pages are copied under target so that later edits to feed.xml never touch stubs/pages.
        pages = new File("target/feed-pages");
        PluginTest.copyTree(new File("stubs/pages").toPath(), pages.toPath());
        // Manifest lines are CRLF-terminated key=value pairs; Class names the plug-in class packed
        // beside it.
        String manifest = "Name=Feeds\r\nClass=FeedReader\r\nVersion=1.0\r\nDataSize=16\r\nPermission=home\r\nRequire=1.0.0\r\nShortName=Feeds\r\n";
        // DESCRIPTORS builds deflated entries with data descriptors, as the jar tool writes them.
        Files.write(new File(pages, "feeds.jar").toPath(), PluginTest.jar(PluginTest.DESCRIPTORS, "jiglet.txt", manifest.getBytes("UTF-8"),
                "FeedReader.class", PluginTest.compile("FeedReader").get("FeedReader")));
        startWith(new ProxyStub(pages), "index.html"); // the JAD's User-Id is UID
        waitPage("Stand-in home");
    }

    // ---- helpers ----

    /** Record 82920 as "id,active,state,title,url" per feed, then "item id,read,feed,MMDDhhmm,title" per item, joined by ";". */
    static String stored() throws IOException {
        // Reads up to 51200 bytes of the record; layout: long, u16 feed count, feed rows, u16 item
        // count, item rows.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(BrowserCanvas.readRecord(82920, 51200)));
        StringBuilder s = new StringBuilder();
        // The leading 8-byte value is skipped; only the rows are compared.
        in.readLong();
        for (int n = in.readUnsignedShort(); n > 0; n--) {
            // Feed row: int id, byte active, byte state, then the title as a length-prefixed
            // UTF-16 string.
            s.append(in.readInt()).append(',').append(in.readUnsignedByte()).append(',').append(in.readUnsignedByte())
                    .append(',').append(str(in));
            // An 8-byte value sits between title and url; row() writes 0 there.
            in.readLong();
            s.append(',').append(str(in)).append(';');
        }
        for (int n = in.readUnsignedShort(); n > 0; n--) {
            // Item row: int id, byte read, int feed id, int stamp, title.
            s.append(' ').append(in.readInt()).append(',').append(in.readUnsignedByte()).append(',').append(in.readInt())
                    .append(',').append(in.readInt()).append(',').append(str(in));
            // A second string ends each item row; it is read only to move past it.
            str(in);
        }
        return s.toString();
    }

    static String str(DataInputStream in) throws IOException {
        // The prefix counts bytes, so it is halved for UTF-16 chars: a prefix of 6 reads 3 chars.
        char[] c = new char[in.readUnsignedShort() / 2];
        for (int i = 0; i < c.length; i++) c[i] = in.readChar();
        return new String(c);
    }

    /**
     * waitFor polls until the table matches; on timeout the AssertionError is replaced by an
     * assertEquals so the failure shows expected and actual tables.
     */
    static void waitStored(final String table) throws Exception {
        try {
            waitFor(() -> table.equals(stored()));
        } catch (AssertionError e) {
            assertEquals(table, stored());
        }
    }

    /** What the plug-in's last listing shows. */
    static String seen() {
        // Null while the current tab has no VM; waitSeen then keeps polling because no list equals
        // null.
        JavaVM vm = PluginTest.vm();
        return vm == null ? null : (String) PluginTest.field(vm, "feeds");
    }

    static void waitSeen(final String list) throws Exception {
        try {
            waitFor(() -> list.equals(seen()));
        } catch (AssertionError e) {
            assertEquals(list, seen());
        }
    }

    /** An item as 398 lists it: date of the feed file's pubDate as MM/DD,hh:mm. */
    static String item(int id, String title, String url, String date, int unread) {
        // The stamp is read as decimal digit pairs MMDDhhmm: 1021030 gives 01/02,10:30.
        int t = ProxyStub.stamp(date);
        return String.format("[%d,%s,http://localhost/%s,%02d/%02d,%02d:%02d,%d]", id, title, url, t / 1000000, t / 10000 % 100,
                t / 100 % 100, t % 100, unread);
    }

    /**
     * RSS-style pubDates that the tests splice into feed.xml and turn into stamps.
     */
    static final String D1 = "Mon, 01 Jan 2024 09:00:00 +0000", D2 = "Tue, 02 Jan 2024 10:30:00 +0000",
            D3 = "Wed, 03 Jan 2024 11:45:00 +0000";

    /**
     * Counts requests of type 2, the type that carries the feed sync in these tests.
     */
    static int typeTwoRequests() {
        int n = 0;
        // The server thread appends to this list, so it is read under its lock.
        synchronized (server.requests) {
            for (ProxyStub.Request r : server.requests) if (r.type == 2) n++;
        }
        return n;
    }

    // ---- jobs ----

    @Test
    public void a_subscribeFromAPageLink() throws Exception {
        // Focuses a link whose text, looked up through the link's text index it[6], starts with
        // strings[82].
        focus(it -> it[6] > 0 && ((String[]) page()[6])[it[6]].startsWith(BrowserCanvas.strings[82]));
        gameAction(Canvas.FIRE);
        waitFor(() -> inside("addFeed"));
        softLeft();
        // Soft left confirms the add; the dialog that follows must carry strings[79].
        waitFor(() -> inside("showDialog") && BrowserCanvas.messages[2] != null);
        assertEquals(BrowserCanvas.strings[79], BrowserCanvas.messages[2]);
        gameAction(Canvas.FIRE);
        // A new feed is stored with id 0 and state 2 until a server answer gives it its id.
        waitStored("0,1,2,Stand-in news,http://localhost/feed.xml;");
    }

    @Test
    public void b_syncRidesOnPageRequests() throws Exception {
        // The dialog dismissed at the end of the previous test may still be on screen.
        waitFor(() -> !inside("showDialog"));
        int before = typeTwoRequests();
        focusLink("page2.html");
        gameAction(Canvas.FIRE);
        waitPage("Second page");
        // Exactly one more type-2 request: the sync goes out with the page request instead of as a
        // separate one.
        assertEquals(before + 1, typeTwoRequests());
        // After the answer the feed has id 1 and state 1.
        waitStored(FEED);
        assertEquals("http://localhost/feed.xml", server.user(UID).feeds.get(1).url);
        // Key '0' opens the URL entry; loading the home page again brings the feed's two items.
        key('0');
        enterText(server.base() + "index.html");
        waitPage("Stand-in home");
        int s1 = ProxyStub.stamp(D1), s2 = ProxyStub.stamp(D2);
        // Items carry read flag 1 and feed id 1, the id the server assigned.
        waitStored(FEED + " 1,1,1," + s1 + ",First item 2,1,1," + s2 + ",Second item");
    }

    static final String FEED = "1,1,1,Stand-in news,http://localhost/feed.xml;";

    @Test
    public void c_listAndSyncThroughAPlugin() throws Exception {
        key('0');
        enterText(server.base() + "feeds.jar");
        // The listing shows the newest item first; the last number of each item is 1 for all three
        // at this point.
        String two = item(2, "Second item", "page2.html", D2, 1) + item(1, "First item", "index.html", D1, 1);
        waitSeen("1,Stand-in news,1,2,2;" + two);
        File xml = new File(pages, "feed.xml");
        String feed = new String(Files.readAllBytes(xml.toPath()), "UTF-8");
        // The new item goes before the first existing <item>, so it becomes the first item of the
        // file.
        Files.write(xml.toPath(), feed.replaceFirst("<item>", "<item><title>Third item</title><link>long.html</link><pubDate>" + D3
                + "</pubDate></item>\n<item>").getBytes("UTF-8"));
        int before = server.requests.size();
        // Key '1' in the plug-in syncs; exactly one request, of type 2, must follow.
        key('1');
        waitSeen("1,Stand-in news,1,3,3;" + item(3, "Third item", "long.html", D3, 1) + two);
        assertEquals(before + 1, server.requests.size());
        assertEquals(2, server.requests.get(before).type);
        assertTrue(stored().endsWith(" 3,1,1," + ProxyStub.stamp(D3) + ",Third item"));
    }

    @Test
    public void d_markReadThroughThePlugin() throws Exception {
        // Key '2' turns item 3's last number to 0 and the feed's last count from 3 to 2; key '1'
        // then syncs, which stores read flag 0.
        key('2');
        waitSeen("1,Stand-in news,1,3,2;" + item(3, "Third item", "long.html", D3, 0) + item(2, "Second item", "page2.html", D2, 1)
                + item(1, "First item", "index.html", D1, 1));
        key('1');
        waitFor(() -> stored().endsWith(" 3,0,1," + ProxyStub.stamp(D3) + ",Third item"));
    }

    @Test
    public void e_deleteAnItemThroughThePlugin() throws Exception {
        // Key '3' drops item 3 from the listing; after the sync it stays stored with read value 2.
        key('3');
        String two = item(2, "Second item", "page2.html", D2, 1) + item(1, "First item", "index.html", D1, 1);
        waitSeen("1,Stand-in news,1,2,2;" + two);
        int before = server.requests.size();
        key('1');
        waitFor(() -> server.requests.size() > before && stored().endsWith(" 3,2,1," + ProxyStub.stamp(D3) + ",Third item"));
        waitSeen("1,Stand-in news,1,2,2;" + two); // not sent again: the deleted item still counts as the highest
    }

    @Test
    public void f_unsubscribeThroughThePlugin() throws Exception {
        // Key '4' empties the listing; after key '1' both the stored table and the server's map
        // are empty.
        key('4');
        waitSeen("");
        key('1');
        waitStored("");
        assertTrue(server.user(UID).feeds.isEmpty());
    }

    // ---- rules of the feed table ----

    static void serverFeed(int id, String url, String title) {
        // Puts a feed straight into the server's map, so the browser learns of it only on its next
        // sync.
        ProxyStub.Feed f = new ProxyStub.Feed();
        f.id = id;
        f.url = url;
        f.title = title;
        server.user(UID).feeds.put(id, f);
    }

    @Test
    public void g_serverFeedsAreActiveWhenFirstOrMarked() throws Exception {
        serverFeed(5, "http://localhost/feed.xml", "A");
        serverFeed(6, "http://localhost/feed.xml?b", "B");
        serverFeed(7, "http://localhost/feed.xml?c", "C\n");
        key('1');
        // Of the three server feeds, 5 and 7 come out active and 6 does not; all are stored with
        // state 0 and an empty url.
        waitSeen("5,A,1,0,0;6,B,0,0,0;7,C\n,1,0,0;");
        waitStored("5,1,0,A,;6,0,0,B,;7,1,0,C\n,;");
        key('1'); // the active ones get their items, and their titles from the feed file
        // Each active feed now lists three bracketed items, while feed 6 keeps title B and no
        // items.
        waitFor(() -> seen().matches("5,Stand-in news,1,3,3;(\\[[^]]*\\]){3}6,B,0,0,0;7,Stand-in news,1,3,3;(\\[[^]]*\\]){3}"));
    }

    @Test
    public void h_purgeDropsTheItemsOfInactiveFeeds() throws Exception {
        key('4'); // a server feed stays listed when unsubscribed
        waitFor(() -> seen().startsWith("5,Stand-in news,0,3,3;["));
        // Key '5' purges: inactive feed 5 drops to 0 items while active feed 7 keeps its 3, so
        // every stored item belongs to feed 7.
        key('5');
        waitFor(() -> seen().matches("5,Stand-in news,0,0,0;6,B,0,0,0;7,Stand-in news,1,3,3;(\\[[^]]*\\]){3}"));
        assertTrue(stored().matches("5,0,0,Stand-in news,;6,0,0,B,;7,1,0,Stand-in news,;( \\d+,1,7,\\d+,[^ ]+ item){3}"));
    }

    @Test
    public void i_keepsTheNewestFiftyItemsPerFeed() throws Exception {
        StringBuilder items = new StringBuilder();
        // 55 new items without pubDate go before the existing ones, more than the 50 the feed
        // keeps.
        for (int i = 1; i <= 55; i++) items.append("<item><title>New ").append(i).append("</title><link>n").append(i).append("</link></item>\n");
        File xml = new File(pages, "feed.xml");
        String feed = new String(Files.readAllBytes(xml.toPath()), "UTF-8");
        Files.write(xml.toPath(), feed.replaceFirst("<item>", items + "<item>").getBytes("UTF-8"));
        key('1');
        // Feed 7 lists 50 items, and the first is "New 1" with the highest id the server gave out
        // (nextItem - 1).
        waitFor(() -> seen().contains(";7,Stand-in news,1,50,50;[" + (server.user(UID).nextItem - 1) + ",New 1,"));
        assertTrue(seen().matches(".*\\[\\d+,New 50,http://localhost/n50,[^]]*\\]"));
        // None of the three older "... item" titles survives, as all 50 kept items are new.
        assertFalse(seen().contains(" item,"));
        // Splitting on each item row of feed 7 with read flag 1 yields one piece more than there
        // are rows.
        assertEquals(50, stored().split(" \\d+,1,7,").length - 1);
    }

    /**
     * Writes one feed row in the layout stored() reads, with 0 as the 8-byte value and byte
     * lengths of chars * 2.
     */
    static void row(DataOutputStream o, int id, int active, int state, String title, String url) throws IOException {
        o.writeInt(id);
        o.writeByte(active);
        o.writeByte(state);
        o.writeShort(title.length() * 2);
        o.writeChars(title);
        o.writeLong(0);
        o.writeShort(url.length() * 2);
        o.writeChars(url);
    }

    /** The answer of §9 to a table of an unsubscribing feed 20, a server feed 21 and a new feed: 21 deleted, ids 20 and 30. */
    @Test
    public void j_answerDeletingAFeedKeepsTheWaitingRowsInPlace() throws Exception {
        // Works on the canvas directly: the record is written and the answer loaded without any
        // network request.
        BrowserCanvas c = (BrowserCanvas) current();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        // Table of three feeds (20 unsubscribing with state 2, server feed 21, and a new feed with
        // id 0) and no items.
        o.writeLong(0);
        o.writeShort(3);
        row(o, 20, 0, 2, "", "");
        row(o, 21, 0, 0, "X", "");
        row(o, 0, 1, 2, "V", "http://localhost/v.xml");
        o.writeShort(0);
        BrowserCanvas.writeRecord(82920, b.toByteArray());
        // loadTables reads the record back into memory; the decoded table is kept to check that a
        // cut answer leaves it unchanged.
        c.loadTables();
        String table = stored();
        c.serialize();
        b.reset();
        // Answer bytes: one deleted id, 21; an empty block for the new feed; then ids 20 and 30.
        o.writeLong(1);
        o.writeInt(1);
        o.writeInt(21);
        o.writeShort(0);
        o.writeInt(0); // the new feed's block: no items
        o.writeLong(1);
        o.writeInt(0);
        o.writeInt(20);
        o.writeInt(30);
        // The last byte is cut off; the feed array keeps its 3 entries and the stored table stays
        // as it was.
        c.load(Arrays.copyOf(b.toByteArray(), b.size() - 1)); // a cut answer changes nothing
        assertEquals(3, BrowserCanvas.feedIds.length);
        assertEquals(table, stored());
        c.serialize();
        c.load(b.toByteArray());
        // Feeds 20 and 21 are gone and the new feed is stored with id 30 and state 1.
        assertEquals("30,1,1,V,http://localhost/v.xml;", stored());
    }
}
