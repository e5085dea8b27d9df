/*
 * Test helpers around one emulator run: key presses go through the device's J2SE input method as
 * press and release pairs, and GameScreen's fields are read and written by reflection. Painting
 * for snapshots is run on the display's event thread through callSerially, in the same way the
 * display runs its serial calls. Every wait polls with a deadline and fails with an AssertionError
 * naming what it waited for.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs GameMidlet in MicroEmulator's headless launcher inside the test JVM, presses the device
 * profile's keys and reads GameScreen's state.
 */
final class Phone {
    private static boolean started;
    private static GameScreen game;

    static synchronized void start() throws Exception {
        // The synchronized flag makes later calls do nothing; the GameScreen found here is kept
        // for instanceField and picture.
        if (!started) {
            started = true;
            org.microemu.app.Headless.main(new String[]{"--device", "phone/device.xml",
                    "--appclassloader", "system", "GameMidlet"});
            waitFor("the game screen", () -> screen() != null, 10000);
            game = (GameScreen) screen();
        }
    }

    static Displayable screen() {
        Displayable current = GameMidlet.midlet == null ? null : Display.getDisplay(GameMidlet.midlet).getCurrent();
        // Any other current displayable, such as the blank form, reads as null.
        return current instanceof GameScreen ? current : null;
    }

    /**
     * Presses and releases the button of that name in the device profile (SOFT1, SOFT2, UP, DOWN,
     * LEFT, RIGHT, SELECT, 0 to 9, ASTERISK), holding it for a few frames.
     */
    static void press(String name) throws Exception {
        // Besides the hold, 80 ms of idle time lets the game handle the release before the next
        // step.
        hold(name, 120);
        Thread.sleep(80);
    }

    static void hold(String name, long millis) throws Exception {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        J2SEButton button = button(name);
        input.buttonPressed(button, '\0');
        Thread.sleep(millis);
        input.buttonReleased(button, '\0');
    }

    private static J2SEButton button(String name) {
        for (Object o : DeviceFactory.getDevice().getButtons()) {
            if (((J2SEButton) o).getName().equals(name)) {
                return (J2SEButton) o;
            }
        }
        // A name missing from the device profile fails here.
        throw new IllegalArgumentException(name);
    }

    static int state() throws Exception {
        return GameScreen.screenState;
    }

    /**
     * The settings record as loadSettings reads it at start: {sound on ? 1 : 0, volume}.
     */
    static int[] settingsRecord() throws Exception {
        // false means the store is not created, so this throws if settings were never saved; only
        // record 1 is read.
        RecordStore store = RecordStore.openRecordStore("A", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        int[] record = {in.readBoolean() ? 1 : 0, in.readByte()};
        store.closeRecordStore();
        return record;
    }

    static Object get(String name) throws Exception {
        return field(name).get(null);
    }

    static int getInt(String name) throws Exception {
        return field(name).getInt(null);
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(null, value);
    }

    private static Field field(String name) throws Exception {
        // getDeclaredField with setAccessible reaches GameScreen's private fields; get(null) works
        // only for static ones, and instanceField reads from the cached screen.
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object instanceField(String name) throws Exception {
        return field(name).get(game);
    }

    static void onEventThread(Runnable task) throws Exception {
        Object done = new Object();
        boolean[] ran = new boolean[1];
        // Holding the lock from before callSerially until the wait means the task's notify can't
        // come before the wait; wait releases the lock so the task can take it, and the loop stops
        // after 10 seconds.
        synchronized (done) {
            Display.getDisplay(GameMidlet.midlet).callSerially(() -> {
                task.run();
                synchronized (done) {
                    ran[0] = true;
                    done.notifyAll();
                }
            });
            long end = System.currentTimeMillis() + 10000;
            while (!ran[0] && System.currentTimeMillis() < end) {
                done.wait(100);
            }
        }
        if (!ran[0]) {
            throw new AssertionError("the event thread did not run the task");
        }
    }

    /**
     * Paints the game screen onto an image on the event thread and returns its pixels.
     */
    static int[] picture() throws Exception {
        Image image = Image.createImage(132, 176);
        onEventThread(() -> game.paint(image.getGraphics()));
        int[] rgb = new int[132 * 176];
        image.getRGB(rgb, 0, 132, 0, 0, 132, 176);
        return rgb;
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The check runs before the deadline test, so a true check passes even with millis 0.
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
