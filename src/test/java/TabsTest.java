import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Tabs, the per-tab history and the tabs kept across a restart (issue 3). Helpers are BrowseBase's. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TabsTest extends BrowseBase {

    @BeforeClass
    public static void startMidlet() throws Exception {
        startWithServer();
        waitPage("Stand-in home");
    }

    static String[] titles() {
        String[] t = new String[BrowserCanvas.entries.length];
        for (int i = 0; i < t.length; i++) t[i] = (String) BrowserCanvas.entries[i][0];
        return t;
    }

    /** Opens the focused link in a new tab (second bank '#', '6'). */
    static void newTab(String link, String title) throws Exception {
        int n = BrowserCanvas.entries.length;
        focusLink(link);
        keys("#6");
        waitFor(() -> BrowserCanvas.entries.length == n + 1);
        waitFor(() -> title.equals(BrowserCanvas.entries[n][0]) && BrowserCanvas.settings[45] == 0 && BrowserCanvas.settings[18] == n);
        waitPage(title);
    }

    /** Moves down the shown menu to the row whose id is {@code id} or whose label starts with it, and takes it. */
    static void pick(MenuList m, String id) throws Exception {
        for (int i = 0; i < m.labels.length && !(id.equals(m.ids[m.selected]) || m.labels[m.selected].startsWith(id)); i++) {
            gameAction(Canvas.DOWN);
        }
        gameAction(Canvas.FIRE);
    }

    /** The tab list (second bank '#', '8'). */
    static void tabList() throws Exception {
        keys("#8");
        waitIn("selectFromList");
    }

    @Test
    public void a_linkOpensInANewTab() throws Exception {
        newTab("page2.html", "Second page");
        assertEquals(server.base() + "page2.html", lastPage().url);
    }

    @Test
    public void b_menuTabRowSwitchesTabs() throws Exception {
        int other = 1 - BrowserCanvas.settings[18];
        softLeft();
        waitMenu(BrowserCanvas.rootMenu);
        softRight(); // up from the root: the tab row
        waitFor(() -> BrowserCanvas.settings[132] == 0);
        while (BrowserCanvas.tabMenu.selected != other) gameAction(Canvas.RIGHT);
        gameAction(Canvas.FIRE);
        waitFor(() -> BrowserCanvas.settings[18] == other);
        waitPage(titles()[other]);
    }

    @Test
    public void c_tabListSwitchesAndClosesOthers() throws Exception {
        keys("1");
        waitFor(() -> refs()[48] == 0);
        newTab("form.html", "Form");
        tabList();
        gameAction(Canvas.DOWN);
        gameAction(Canvas.FIRE); // the second tab
        waitFor(() -> BrowserCanvas.settings[18] == 1);
        waitPage(titles()[1]);
        tabList();
        gameAction(Canvas.DOWN);
        softRight(); // options of the second tab
        waitFor(() -> inside("chooseOption"));
        gameAction(Canvas.DOWN);
        gameAction(Canvas.DOWN);
        gameAction(Canvas.FIRE); // close the others
        waitFor(() -> BrowserCanvas.entries.length == 1 && inside("selectFromList"));
        gameAction(Canvas.FIRE);
        waitPage(titles()[0]);
    }

    @Test
    public void d_closeTheCurrentTab() throws Exception {
        newTab("index.html", "Stand-in home");
        assertEquals(2, BrowserCanvas.entries.length);
        tabList();
        gameAction(Canvas.DOWN);
        gameAction(Canvas.FIRE);
        waitFor(() -> BrowserCanvas.settings[18] == 1);
        tabList();
        gameAction(Canvas.DOWN); // the current tab
        softRight();
        waitFor(() -> inside("chooseOption"));
        gameAction(Canvas.FIRE); // close
        waitFor(() -> BrowserCanvas.entries.length == 1 && inside("selectFromList"));
        gameAction(Canvas.FIRE);
        waitPage(titles()[0]);
    }

    @Test
    public void e_historyKeepsTheLastTenPages() throws Exception {
        List<String> seen = new ArrayList<String>();
        for (int i = 0; i < 12; i++) {
            boolean home = "Stand-in home".equals(strs()[3]);
            focusLink(home ? "page2.html" : "index.html");
            gameAction(Canvas.FIRE);
            waitPage(home ? "Second page" : "Stand-in home");
            seen.add(strs()[1]);
        }
        assertEquals(9, refs()[70]);
        String[] slots = (String[]) page()[10];
        assertEquals(seen.subList(2, 12), Arrays.asList(slots));
        assertNotNull(((byte[][]) page()[11])[0]); // the oldest kept page still has its bytes
    }

    @Test
    public void f_tabsComeBackAfterARestart() throws Exception {
        // settings menu: "Restore tabs" On (off by default)
        menu(4);
        pick(BrowserCanvas.rootMenu.children[4], "Other");
        waitFor(() -> BrowserCanvas.currentMenu != BrowserCanvas.rootMenu.children[4]);
        MenuList other = BrowserCanvas.currentMenu;
        pick(other, "Restore tabs");
        waitFor(() -> BrowserCanvas.currentMenu != other);
        pick(BrowserCanvas.currentMenu, "SO30");
        waitFor(() -> BrowserCanvas.settings[66] == 0);
        for (int i = 0; i < 5 && inside("runMainMenu"); i++) softRight(); // back to the page
        waitFor(() -> refs()[8] == 1 && !inside("runMainMenu"));
        newTab("index.html", "Stand-in home");
        String[] before = titles();
        int n = pageRequests();
        restart(); // left through the menu's last row, as a user ends the browser
        waitFor(() -> BrowserCanvas.entries.length == before.length && ((BrowserCanvas) current()).initialized);
        assertArrayEquals(before, titles());
        waitFor(() -> pageRequests() > n); // the shown tab is requested again: page bytes are not kept
        waitPage(before[BrowserCanvas.settings[18]]);
        assertEquals(lastPage().url, strs()[1]);
    }
}
