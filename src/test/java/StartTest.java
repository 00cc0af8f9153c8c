import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/** The program starts: the canvas shows the home page, the main menu opens and walks. */
public class StartTest extends EmulatorTestBase {

    @BeforeClass
    public static void startMidlet() throws Exception {
        start();
        waitUntil(20000, new Callable<Boolean>() {
            public Boolean call() {
                return current() instanceof BrowserCanvas && BrowserCanvas.entries.length > 0
                        && ((BrowserCanvas) current()).initialized;
            }
        });
    }

    @Test
    public void showsHomePageAndMenu() throws Exception {
        Thread.sleep(3000);
        saveScreen("start");
        System.out.println("entries=" + BrowserCanvas.entries.length + " sel=" + BrowserCanvas.settings[18] + " url=" + BrowserCanvas.entries[0][0] + " msg9=" + BrowserCanvas.messages[9]);
        softLeft();
        Thread.sleep(1000);
        saveScreen("menu");
        System.out.println("menu=" + BrowserCanvas.currentMenu + " root=" + BrowserCanvas.rootMenu + " 132=" + BrowserCanvas.settings[132]);
    }
}
