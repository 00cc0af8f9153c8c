import java.util.concurrent.Callable;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 27: the auto-off timer chosen in the settings menu ends the MIDlet (its own JVM: the MIDlet ends). */
public class SettingsOffTest extends EmulatorTestBase {

    @Test
    public void autoOffEndsTheMidlet() throws Exception {
        startWithServer();
        SettingsTest.idleAtStart();
        SettingsTest.menu(4, 6, 4);
        SettingsTest.choose(1); // SO41: 5 minutes
        SettingsTest.waitByte(134120, 11, 1); // settings[67]
        leave();
        BrowserCanvas.timers[3] = System.currentTimeMillis() - 5 * 60000 - 1000; // no key for 5 minutes
        waitUntil(10000, new Callable<Boolean>() {
            public Boolean call() {
                return MIDletBridge.getCurrentMIDlet() != midlet;
            }
        });
    }
}
