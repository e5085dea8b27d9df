import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
    static GameMidlet midlet;
    private GameScreen screen = null;

    /**
     * Runs again after a pause; the one screen made on the first start is shown again.
     */
    protected final void startApp() {
        midlet = this;
        if (this.screen == null) {
            this.screen = new GameScreen();
            // The emulator calls showNotify before the screen becomes current, and GameScreen's
            // showNotify paints at once; a blank form gives that paint a current screen.
            Display.getDisplay(this).setCurrent(new Form(""));
        }
        Display.getDisplay(this).setCurrent(this.screen);
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        if (this.screen != null) {
            this.screen.stopMusic();
        }
    }

    /**
     * Called by the main menu's exit entry.
     */
    static void exit() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }
}
