import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.DeviceFactory;

/** Browsing through the stand-in server (issue 3): URLs, links, moving, views, history, forms, search, images. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrowseTest extends BrowseBase {

    /** The referer of the last page the stand-in fetched. */
    static volatile String lastReferer;
    /** A copy of stubs/pages, served: the tests put the operator's files in it. */
    static File pages;
    /** Set when the stand-in starts on the slow page. */
    static volatile boolean slow;
    /** While set, the stand-in sends its answers without a length. */
    static volatile boolean noLength;

    @BeforeClass
    public static void startMidlet() throws Exception {
        pages = new File("target/browse-pages");
        PluginTest.copyTree(new File("stubs/pages").toPath(), pages.toPath());
        new File(pages, "notice.txt").delete();
        new File(pages, "exit.txt").delete();
        startWith(new ProxyStub(pages) {
            boolean dropped;

            synchronized byte[] packet(byte[] body) throws IOException {
                byte[] a = super.packet(body);
                ProxyStub.Request r = lastPage();
                if (r != null && r.url.endsWith("?drop") && !dropped) {
                    dropped = true;
                    throw new IOException("dropped"); // no answer at all, once
                }
                return a;
            }

            public void handle(com.sun.net.httpserver.HttpExchange ex) throws IOException {
                if (!noLength || !ex.getRequestMethod().equals("POST")) {
                    super.handle(ex);
                    return;
                }
                byte[] a = packet(readAll(ex.getRequestBody()));
                ex.sendResponseHeaders(200, 0); // chunked: no Content-Length
                ex.getResponseBody().write(a);
                ex.close();
            }

            Resp fetch(String url, byte[] post, String contentType, String referer) throws IOException {
                if (url.endsWith("?slow")) {
                    slow = true;
                    sleepQuietly(3000); // a page that takes a while
                }
                if (referer != null) lastReferer = referer;
                return super.fetch(url, post, contentType, referer);
            }
        }, "index.html");
        waitPage("Stand-in home");
    }

    // ---- jobs ----

    @Test
    public void a_typedUrlOpensAndIsListed() throws Exception {
        typeUrl(server.base() + "long.html");
        waitPage("Long page");
        assertEquals(server.base() + "long.html", lastPage().url);
        assertEquals(server.base() + "long.html", strs()[1]);
    }

    @Test
    public void b_anchorScrollsWithoutRequest() throws Exception {
        int n = pageRequests(), slot = refs()[70];
        focusLink("#end");
        gameAction(Canvas.FIRE);
        waitFor(() -> refs()[48] > 0);
        assertEquals(n, pageRequests());
        assertEquals(slot + 1, refs()[70]); // the jump takes a history step
    }

    @Test
    public void c_mailNumberAndLinkGoToThePhone() throws Exception {
        focusLink("#end");
        assertEquals(0, refs()[16]); // the page's first item
        longPress(4); // "Open in phone browser": the link, not the page
        waitFor(() -> platformRequests.contains(server.base() + "long.html#end"));
        focusLink("\u0003");
        gameAction(Canvas.FIRE);
        waitFor(() -> platformRequests.contains("mailto:ann@example.com"));
        focusLink("0312345678");
        gameAction(Canvas.FIRE);
        waitFor(() -> platformRequests.contains("tel:0312345678"));
    }

    @Test
    public void d_moveAroundThePage() throws Exception {
        int y = refs()[46];
        int down = DeviceFactory.getDevice().getInputMethod().getKeyCode(Canvas.DOWN);
        keyPressed(down); // the cursor moves while the key is held
        waitFor(() -> refs()[46] > y);
        keyReleased(down);
        keys("7"); // end
        waitFor(() -> refs()[48] > 0);
        int bottom = refs()[48];
        keys("2"); // page up
        waitFor(() -> refs()[48] < bottom);
        keys("8"); // page down
        waitFor(() -> refs()[48] == bottom);
        keys("1"); // top
        waitFor(() -> refs()[48] == 0);
        focusLink("page2.html");
        int f = refs()[16];
        keys("4"); // previous link
        waitFor(() -> refs()[16] < f && refs()[16] >= 0);
    }

    @Test
    public void e_overviewJumpsToTheBottom() throws Exception {
        keys("1#2");
        waitFor(() -> refs()[8] == 2);
        keys("#"); // the bottom right cell of the 3x4 grid
        gameAction(Canvas.FIRE);
        waitFor(() -> refs()[8] == 1 && refs()[48] > 0);
    }

    @Test
    public void f_linkListOpensALink() throws Exception {
        keys("1#4");
        waitFor(() -> refs()[8] == 3 && refs()[68] == 0);
        java.util.Vector<?> list = (java.util.Vector<?>) page()[16];
        int links = 0;
        for (Object o : list) links += ((int[]) o)[6] == 1 ? 1 : 0;
        assertEquals(5, links);
        for (int i = 0; i < 6 && !linkText(refs()[63]).endsWith("page2.html"); i++) {
            int at = refs()[63];
            gameAction(Canvas.DOWN);
            waitFor(() -> refs()[63] != at);
        }
        gameAction(Canvas.FIRE);
        // the list view stays and is rebuilt for the new page, unless the rebuild ran into the parse
        waitFor(() -> "Second page".equals(strs()[3]) && BrowserCanvas.settings[45] == 0 && refs()[75] == 0
                && (refs()[8] == 1 || refs()[8] == 3 && refs()[68] == 0 && page()[16] != null));
        assertEquals(server.base() + "long.html", lastReferer);
        if (refs()[8] == 3) softRight(); // back to the page view
        waitPage("Second page");
    }

    static String linkText(int listRow) {
        if (listRow < 0) return "";
        int item = ((int[]) ((java.util.Vector<?>) page()[16]).elementAt(listRow))[1];
        return ((String[]) page()[6])[items()[item][6]];
    }

    @Test
    public void g_backForwardFromTheCacheAndReload() throws Exception {
        int n = pageRequests();
        keys("#1"); // back
        waitPage("Long page");
        keys("#3"); // forward
        waitPage("Second page");
        assertEquals(n, pageRequests()); // both from the tab's history cache
        keys("9"); // reload
        waitFor(() -> pageRequests() == n + 1);
        assertEquals(server.base() + "page2.html", lastPage().url);
        waitPage("Second page");
    }

    @Test
    public void h_stopEndsALoad() throws Exception {
        typeUrl(server.base() + "index.html?slow");
        waitFor(() -> slow); // the browser waits for the answer
        softRight(); // stop
        waitFor(() -> BrowserCanvas.settings[45] == 0); // had the stop failed, this comes with the late answer's page
        assertEquals(0, BrowserCanvas.settings[44]); // the connection is closed: the late answer finds no reader
        assertEquals("Second page", strs()[3]);
    }

    @Test
    public void i_formIsFilledInAndSent() throws Exception {
        typeUrl(server.base() + "form.html");
        waitPage("Form");
        focus(it -> it[5] == 7 && it[10] == 0); // the plain text field
        gameAction(Canvas.FIRE);
        enterText("Bob");
        focus(it -> it[5] == 6); // the checkbox, checked at first
        int box = refs()[16];
        gameAction(Canvas.FIRE);
        waitFor(() -> items()[box][10] == 0);
        focus(it -> it[5] == 3 && it[9] == 0); // the submit button
        gameAction(Canvas.FIRE);
        waitPage("Form sent");
        ProxyStub.Request r = lastPage();
        assertEquals(server.base() + "form-done.html", r.url);
        assertEquals("Bob", param(r, "name"));
        assertEquals("l", param(r, "size"));
        assertEquals("g", param(r, "colour"));
        assertEquals("form", param(r, "from"));
        assertEquals("Send", param(r, "go"));
        assertNull(param(r, "news"));
    }

    @Test
    public void j_searchTextInThePage() throws Exception {
        typeUrl(server.base() + "long.html");
        waitPage("Long page");
        keys("1#5");
        waitFor(() -> refs()[89] == 1);
        gameAction(Canvas.FIRE);
        enterText("long page");
        waitFor(() -> refs()[90] == 2);
        int y = refs()[46];
        gameAction(Canvas.UP);
        gameAction(Canvas.FIRE); // backward from a cursor over no text: the only match lies after it
        assertEquals(y, refs()[46]);
        gameAction(Canvas.DOWN);
        gameAction(Canvas.FIRE); // forward
        waitFor(() -> refs()[48] > 0 && refs()[46] > 300);
        softRight();
        waitFor(() -> refs()[89] == 0);
    }

    @Test
    public void k_copyTextShowsTheVisibleText() throws Exception {
        keys("#7");
        waitTextBox();
        String t = ((TextBox) current()).getString();
        assertTrue(t, t.endsWith("20\nEnd of the long page. Home\n"));
        command("Cancel");
        waitPage("Long page");
    }

    @Test
    public void l_webSearch() throws Exception {
        keys("#0");
        enterText("blue cats");
        waitPage("Search");
        assertEquals("http://localhost/search", lastPage().url);
        assertEquals("blue cats", param(lastPage(), "q"));
    }

    @Test
    public void m_infoScreenHandsTheUrlToThePhone() throws Exception {
        keys("5");
        waitFor(() -> refs()[8] == 21);
        assertEquals("Search", strs()[11]);
        for (int i = 0; i < 4; i++) gameAction(Canvas.DOWN);
        gameAction(Canvas.FIRE); // open in the phone's browser
        waitFor(() -> platformRequests.contains(strs()[12]));
        softRight();
        waitFor(() -> refs()[8] == 1);
    }

    @Test
    public void n_imageSetAsWallpaper() throws Exception {
        typeUrl(server.base() + "image.html");
        waitPage("Images");
        javax.microedition.lcdui.Image[] im = (javax.microedition.lcdui.Image[]) page()[7];
        waitFor(() -> im[0] != null && im[1] != null); // two images split from one stream
        assertEquals(160, im[0].getWidth());
        assertEquals(40, im[1].getWidth());
        longPress(3); // image options
        waitFor(() -> inside("chooseOption"));
        gameAction(Canvas.DOWN);
        gameAction(Canvas.FIRE); // set as wallpaper
        waitFor(() -> inside("showDialog"));
        byte[] png = ((byte[][][]) page()[12])[refs()[70]][0];
        byte[] r = BrowserCanvas.readRecord(1000, 4 + png.length);
        assertEquals(png.length, (r[2] & 255) << 8 | r[3] & 255);
        assertEquals(png[png.length - 1], r[3 + png.length]);
        gameAction(Canvas.FIRE);
        waitPage("Images");
    }

    @Test
    public void o_imageViewedAsAPage() throws Exception {
        longPress(2); // view image
        waitFor(() -> server.base().concat("pic.png").equals(strs()[1]) && BrowserCanvas.settings[45] == 0);
        assertEquals(server.base() + "pic.png", lastPage().url);
        assertEquals(1, items()[0][5]); // a page of the image alone
        assertEquals(16, items()[items().length - 1][5]);
    }

    @Test
    public void p_helpPageFromTheServer() throws Exception {
        menu(5);
        gameAction(Canvas.FIRE); // the first help row, L0
        waitPage("Help");
        assertEquals(server.base() + "menu.html", lastPage().url);
    }

    @Test
    public void q_failedPageShowsTheServerMessage() throws Exception {
        typeUrl(server.base() + "missing.html");
        dialog("Not found");
        waitFor(() -> !inside("showDialog"));
    }

    @Test
    public void r_lostAnswerOffersARetry() throws Exception {
        int n = pageRequests();
        typeUrl(server.base() + "index.html?drop");
        dialog(BrowserCanvas.strings[391]); // yes
        waitPage("Stand-in home");
        assertEquals(n + 2, pageRequests());
    }

    @Test
    public void s_operatorNoticeIsShownOnce() throws Exception {
        Files.write(new File(pages, "notice.txt").toPath(), "Maintenance tonight".getBytes("UTF-8"));
        keys("9"); // reload
        dialog("Maintenance tonight");
        waitPage("Stand-in home");
        int n = pageRequests();
        keys("9");
        waitFor(() -> pageRequests() > n);
        waitPage("Stand-in home");
        assertEquals(0, BrowserCanvas.settings[122]); // no notice the second time
    }

    @Test
    public void t_pageSourceFromTheInfoScreen() throws Exception {
        typeUrl(server.base() + "news.html"); // a page without links: the info screen is the page's
        waitPage("News");
        keys("5");
        waitFor(() -> refs()[8] == 21);
        for (int i = 0; i < 7; i++) gameAction(Canvas.DOWN);
        gameAction(Canvas.FIRE);
        waitFor(() -> strs()[1].equals(BrowserCanvas.strings[552] + server.base() + "news.html") && BrowserCanvas.settings[45] == 0);
        assertTrue(pageText(), pageText().replace(" ", "").contains("<p>Nothingnew.</p>"));
    }

    @Test
    public void u_answerWithoutLengthIsRead() throws Exception {
        int[][] before = items();
        String title = strs()[3];
        noLength = true;
        keys("9"); // reload
        waitFor(() -> items() != before); // the answer was read and laid out again
        waitPage(title);
        noLength = false;
    }

    @Test
    public void v_relativeLinkOnAHostWithoutPath() {
        assertEquals("http://h/a.html", BrowserCanvas.resolveUrl("http://h", "a.html"));
        assertEquals("http://h/b/c", BrowserCanvas.resolveUrl("http://h", "/b/c"));
    }

    @Test
    public void z_operatorExitEndsTheMidlet() throws Exception {
        Files.write(new File(pages, "exit.txt").toPath(), "Service ended".getBytes("UTF-8"));
        keys("9");
        waitDialog("Service ended");
        keyPressed(fire()); // the MIDlet ends before the key comes up
        waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != midlet);
        assertTrue(platformRequests.contains("http://www.vendor.example/"));
    }
}
