import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/** The program starts: the canvas shows the home page, the main menu opens and walks. */
public class StartTest extends EmulatorTestBase {

    @BeforeClass
    public static void startMidlet() throws Exception {
        startWithServer();
        waitUntil(20000, new Callable<Boolean>() {
            public Boolean call() {
                return current() instanceof BrowserCanvas && ((BrowserCanvas) current()).initialized;
            }
        });
    }

    @Test
    public void showsHomePageAndMenu() throws Exception {
        waitUntil(10000, new Callable<Boolean>() {
            public Boolean call() {
                return BrowserCanvas.entries.length == 1 && server.requests.size() > 0 && BrowserCanvas.settings[45] == 0
                       ;
            }
        });
        Thread.sleep(1000);
        saveScreen("start");
        System.out.println("entries=" + BrowserCanvas.entries.length + " sel=" + BrowserCanvas.settings[18] + " url=" + BrowserCanvas.entries[0][0] + " msg9=" + BrowserCanvas.messages[9]+" req="+server.requests);
        softLeft();
        Thread.sleep(1000);
        saveScreen("menu");
        System.out.println("menu=" + BrowserCanvas.currentMenu + " root=" + BrowserCanvas.rootMenu + " 132=" + BrowserCanvas.settings[132]);
    }
}
