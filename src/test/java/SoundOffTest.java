import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The sound prompt answered with the right soft key, in a JVM of its own.
 */
public class SoundOffTest {

    @Test
    public void rightSoftKeyTurnsSoundOff() throws Exception {
        Phone.start();
        Phone.waitFor("the sound prompt", () -> Phone.state() == 20, 5000);
        Phone.press("SOFT2");
        assertFalse((Boolean) Phone.get("soundOn"));
        assertEquals(0, Phone.settingsRecord()[0]);
        Phone.waitFor("the main menu", () -> Phone.state() == 3, 15000);
        assertNull(Phone.instanceField("music"));
    }
}
