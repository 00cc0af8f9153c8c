import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;

/** The program starts: the canvas shows the home page, the main menu opens, walks and ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends EmulatorTestBase {

    @BeforeClass
    public static void startMidlet() throws Exception {
        startWithServer();
        waitStart("Stand-in home");
    }

    @Test
    public void a_homePageFromTheServer() throws Exception {
        // The first request is a page fetch (command 0) of the portal, made under user id 1001.
        assertEquals(server.base() + "index.html", server.requests.get(0).url);
        assertEquals(0, server.requests.get(0).command);
        assertEquals(1001, server.requests.get(0).uid);
        // first run: the settings menu shows the defaults, e.g. Settings > Home page's row of the portal
        assertEquals("@" + server.base() + "index.html", BrowserCanvas.rootMenu.children[4].children[2].labels[0]);
    }

    @Test
    public void b_menuOpensWalksAndLeaves() throws Exception {
        softLeft();
        waitMenu(BrowserCanvas.rootMenu);
        assertEquals(7, BrowserCanvas.rootMenu.labels.length);
        gameAction(Canvas.DOWN);
        gameAction(Canvas.FIRE);
        waitMenu(BrowserCanvas.rootMenu.children[1]);
        softRight();
        waitMenu(BrowserCanvas.rootMenu);
        // Going back keeps the root menu's highlight on the row just opened.
        assertEquals(1, BrowserCanvas.rootMenu.selected);
    }

    @Test
    public void c_exitEndsTheMidlet() throws Exception {
        gameAction(Canvas.UP);
        gameAction(Canvas.UP);
        assertEquals("TE", BrowserCanvas.rootMenu.ids[BrowserCanvas.rootMenu.selected]);
        // Only a key press is sent, with FIRE mapped to the device's own key code.
        keyPressed(DeviceFactory.getDevice().getInputMethod().getKeyCode(Canvas.FIRE));
        // The MIDlet counts as ended once the emulator reports another current MIDlet, within 5000
        // ms.
        waitUntil(5000, new Callable<Boolean>() {
            public Boolean call() {
                return MIDletBridge.getCurrentMIDlet() != midlet;
            }
        });
    }
}
