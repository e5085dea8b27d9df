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
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("A", false);
        assertEquals(0, store.getRecord(1)[0]);
        store.closeRecordStore();
        Phone.waitFor("the main menu", () -> Phone.state() == 3, 15000);
        assertNull(Phone.instanceField("music"));
    }
}
