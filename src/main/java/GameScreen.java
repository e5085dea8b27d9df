/*
 * Runs a level-based game on one full-screen MIDP canvas: a sound prompt, splash and loading lead
 * to menus, options and text pages, and from there to levels where walkers spawn, are picked with
 * a cursor and given commands that reshape a tile grid. The integer screenState drives it all: key
 * handlers change it, run() reschedules itself through callSerially about every 40 ms and advances
 * the current state, and paint draws what that state needs. Objects live in static parallel arrays
 * indexed by slot, with -1979 marking a free slot. Settings and one save go to record stores, and
 * some sprites are decoded from palette strips through PNG bytes built in memory.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    /**
     * Picture drawn behind the main menu, options and text pages and on the splash states; when
     * the splash countdown ends, run() replaces it with "/s.png".
     */
    static Image splashImage;
    /**
     * Picture shown above the ending text; it is loaded when the last level is passed and dropped
     * again when the player leaves that screen.
     */
    private static Image endImage;
    /**
     * Shared scratch buffer for text reading, line justification, HUD numbers and banner captions.
     * Each user starts with setLength(0), so its contents last only until the next user;
     * showTextPage depends on readTextResource leaving the decoded text in it, and justifyText
     * builds its result in it.
     */
    private static StringBuffer textBuffer = new StringBuffer();
    /**
     * Images indexed by the number in their resource path, so "/50" lands in images[50]. Slots 2
     * to 16 hold decoded strips only long enough to build sprites and are then set to null; slots
     * 33, 37, 38, 39 and 50 stay loaded for drawing the play screen.
     */
    private static Image[] images = new Image[52];
    /**
     * Created with 52 entries during loading, each index matching its resource number. Item kinds
     * are used directly as indices in setItemSprite and walkers get theirs through setEnemySprite,
     * so any kind placed on the map needs a sprite at that index.
     */
    private static Sprite[] sprites = null;
    /**
     * Two-frame arrow drawn on either side of the main menu, pause menu and level-intro captions;
     * its height is kept in hudSpriteHeight for vertical centring.
     */
    private static Sprite hudSprite = null;
    private static int hudSpriteHeight;
    /**
     * Two-frame edge sprite loaded in the constructor so that the first screen can paint; its
     * width and height fix the size of every bar, button and popup, and arrowHalfHeight is used
     * when sizing the instruction pages.
     */
    private static Sprite arrowSprite = null;
    private static int arrowWidth;
    private static int arrowHeight;
    private static int arrowHalfHeight;
    private static int cursorWidth;
    private static int cursorHeight;
    private static Image tileSheet;
    /**
     * Progress figures for the loading screen: loadedCount rises by one on each advanceLoading
     * call, and while loadTotal is 0 no percentage is drawn.
     */
    private static int loadTotal = 0;
    private static int loadedCount = 0;
    private static int digitHeight;
    /**
     * Memo for getText, keyed by text key; lookupText itself rereads the text resource on every
     * call, so getText spares that scan for keys it has already seen.
     */
    private Hashtable stringCache = new Hashtable();
    private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    /**
     * Font last set through setFont. Every width measurement in this class uses it, so text must
     * be drawn with the same font it was measured with.
     */
    private static Font currentFont = smallFont;
    /**
     * Computed once, while currentFont is still the small font, and used for line spacing even
     * while drawPopup has the bold font set.
     */
    private int lineHeight = currentFont.getBaselinePosition() + 2;
    /**
     * Selects what run, keyPressed and paint do. From the code: 20 is the sound prompt, 1 the
     * splash countdown, 17 loading, 3 the main menu, 8 and 19 the options page from the main and
     * pause menus, 11 and 12 text pages, 14 the level intro, 5 play, 4 the pause menu, 6 and 16
     * the two level-end banners, 15 the ending text, and 0 a transition in which nothing is drawn
     * or scheduled.
     */
    static int screenState;
    /**
     * Milliseconds left on the splash and loading screens; run() takes 40 off per tick, and a
     * select press in states 1 and 17 sets it to 0 to skip the wait.
     */
    private static int splashTimer = 3000;
    private static long lastFrameTime = 0L;
    /**
     * Game action of the last key event, or 9999 for none. Soft-key codes never get a game action,
     * and 9999 matches no Canvas constant, so every flag derived from it reads false.
     */
    private static int lastGameAction = 9999;
    /**
     * Direction and fire bits for play, kept as a bitmask so that a diagonal key can hold two
     * directions at once and a release clears only the bits its own key set.
     */
    private static int keyFlags = 0;
    /**
     * True from keyPressed until keyReleased; updateKeyFlags ANDs every flag with it, so all flags
     * go false when a key is released.
     */
    private static boolean keyHeld = false;
    private static int lastKeyCode = 0;
    /**
     * Per-key flags recomputed by updateKeyFlags from the latest key code and game action. Number
     * keys double as directions, so key 4 sets both prevPressed and key4Pressed, and each screen
     * state reads only the flags it needs.
     */
    private static boolean softLeftPressed;
    private static boolean softRightPressed;
    private static boolean selectPressed;
    private static boolean prevPressed;
    private static boolean nextPressed;
    private static boolean upPressed;
    private static boolean downPressed;
    private static boolean key0Pressed;
    private static boolean key1Pressed;
    private static boolean key2Pressed;
    private static boolean key3Pressed;
    private static boolean key4Pressed;
    private static boolean key5Pressed;
    private static boolean key6Pressed;
    /**
     * Cycles from -3 to 3 on each painted frame of the level intro; its absolute value moves the
     * two arrows in and out.
     */
    private static int arrowBounce = 0;
    /**
     * Set to -3 when a menu selection moves and counted back up to 0 by run(); while nonzero, its
     * absolute value pushes the matching arrow sideways for a short nudge.
     */
    private int leftArrowOffset = 0;
    private int rightArrowOffset = 0;
    private int popupWidth = 130;
    /**
     * Transition overlay: 1 while closing, as paint raises fadeStep to 10; 2 while opening, as
     * paint lowers it back to 0; and 0 with no overlay. waitForFade and showMainMenu spin on
     * repaints until these steps finish.
     */
    private static int fadeState = 0;
    private static int fadeStep = 0;
    /**
     * Handles reopened for each record-store operation rather than kept open; settings use the
     * store "A" and saves use "B".
     */
    private static RecordStore settingsStore = null;
    private static RecordStore levelStore = null;
    /**
     * 256-entry table filled in the static initializer; computeCrc consumes it one byte at a time.
     */
    private static int[] crcTable;
    /**
     * Working state of createPng: writeOffset is the next byte to fill in pngBuffer, chunkStart is
     * where the current chunk's CRC coverage begins, and bufferLength is the size allocated.
     * Because these are static, only one image can be under construction at a time.
     */
    private static int writeOffset;
    private static int chunkStart;
    private static int bufferLength;
    private static byte[] pngBuffer;
    /**
     * Fixed 29-byte start of every generated image. createPng copies it and then overwrites bytes
     * 19 and 23 with the low bytes of width and height, leaving the bytes around them as they are
     * here.
     */
    private static byte[] pngHeader = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0,
            0, 0, 8, 3, 0, 0, 0};
    /**
     * Closing chunk appended unchanged after the pixel-data chunk.
     */
    private static byte[] pngTrailer = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    /**
     * Shared generator behind randomInt and randomPositive, used for particle motion, spawn
     * intervals and pickup timers.
     */
    private static Random random;
    /**
     * Stored in record store "A" as a boolean followed by a byte. volume moves in steps of 5
     * between 0 and 100 and is passed straight to the player's VolumeControl.
     */
    private static boolean soundOn;
    private static byte volume;
    /**
     * Loop count given to playMusic: -1 makes playerUpdate restart the tune at end of media, and
     * any other value lets the player close after one play.
     */
    private static int musicLoopFlag;
    /**
     * Current player or null; playerUpdate sets it to null when the player reports that it has
     * closed.
     */
    private Player music = null;
    /**
     * Size of tileGrid in 14-pixel cells; setTile and getTile use it for bounds, and packed change
     * indices are y * mapWidth + x.
     */
    private static int mapWidth;
    private static int mapHeight;
    /**
     * Collision grid indexed [x][y]. In the code, 1 and 2 are solid, 4 can be stood on, 3 marks an
     * empty cell beside a ledge where walkers turn or start commands, and 0 is empty; getTile
     * reports 10 for anything outside the grid.
     */
    private static byte[][] tileGrid;
    /**
     * Packed indices of cells changed since the level loaded, with -1979 in unused entries;
     * saveGame writes these cells and loadGame replays them. It has room for a third of the cells,
     * and once it is full further changes are not recorded.
     */
    private static int[] tileChanges;
    /**
     * Drawable map built by loadLevel from the tile-sheet layer and released by releaseMap;
     * drawWorld scrolls it through its buffer image.
     */
    private TileMap tileMap = null;
    /**
     * Lines of the current text, split by showTextPage or built directly by the main menu's fourth
     * entry; null when no text is open. pageIndex selects which run of linesPerPage lines is
     * shown, and pageCount is the number of such runs.
     */
    private static Vector textLines;
    private static int linesPerPage;
    private static int pageIndex;
    private static int pageCount;
    /**
     * True while a level's intro text is shown over play; run() then skips all updates, and keys
     * only page the text or close it.
     */
    private static boolean showingDialog;
    /**
     * Text panel geometry: panelWidth 128 inside the 132-pixel screen gives panelLeft (132 - 128)
     * / 2 = 2. textBlockHeight and textTop are recomputed each time drawTextDialog runs.
     */
    private static int panelWidth;
    private static int textBlockHeight;
    private static int panelLeft;
    private static int textTop;
    /**
     * Item pool of 80 slots, where itemX of -1979 marks a free slot. itemKind picks sprite and
     * behaviour, itemState tracks setup (0), growth or animation (2) and ready (1), itemDirection
     * is 1 for rightward and 0 for leftward, and itemStartX and itemLimitY hold the fixed end of a
     * horizontal item and the lower end of a vertical line.
     */
    private static int[] itemX;
    private static int[] itemY;
    private static int[] itemStartX;
    private static int[] itemStartY;
    private static int[] itemOriginX;
    private static int[] itemLimitY;
    private static byte[] itemDirection;
    private static char[] itemKind;
    private static byte[] itemTimerA;
    private static byte[] itemFrame;
    private static byte[] itemTimerB;
    private static byte[] itemState;
    private static Sprite[] itemSprites;
    private static byte[] itemWidth;
    private static byte[] itemHeight;
    /**
     * Walker pool of 30 slots, where enemyFineX of -1979 marks a free slot. Positions are kept in
     * eighths of a pixel in enemyFineX and enemyFineY and in pixels in enemyX and enemyY (fine >>
     * 3); enemyX is the centre and enemyY the feet. Velocity, push and fall speed are in eighths
     * of a pixel per tick.
     */
    private static int[] enemyFineX;
    private static int[] enemyFineY;
    private static int[] enemyX;
    private static int[] enemyY;
    private static byte[] enemyVelX;
    private static byte[] enemyPushX;
    private static byte[] enemyFallSpeed;
    private static int[] enemyFrameTick;
    private static byte[] enemyFacing;
    /**
     * Slot of the item a walker is sliding down while its action is 7; updateEnemies reads that
     * item's itemLimitY as the stopping point.
     */
    private static int[] enemyTarget;
    /**
     * Current behaviour, which setEnemySprite maps to a sprite: 0 walks; 1, 2 and 8 place items; 4
     * moves up, 5 digs down, 6 digs sideways and 7 slides down an item; 9 to 16 are ending
     * animations after which the slot is freed.
     */
    private static byte[] enemyAction;
    /**
     * Command queued by a number key and started by moveEnemy when the terrain allows: 1 and 2 at
     * a ledge marker (2 also at a gap), 4 and 6 at a wall. While nonzero, an icon with frame
     * command - 1 is drawn over the walker.
     */
    private static byte[] enemyCommand;
    private static byte[] enemySelected;
    private static boolean[] enemyOnGround;
    private static boolean[] enemyBlocked;
    private static byte[] enemyWidth;
    private static byte[] enemyHalfWidth;
    private static byte[] enemyHeight;
    private static Sprite[] enemySprites;
    /**
     * Slot of the selected walker, or -1. With a selection the camera follows it and number keys
     * issue commands; without one the direction keys move the cursor.
     */
    private static int selectedEnemy;
    /**
     * Spawn point read from the level; walkers appear at an offset of (9, 19) from it, one every
     * 1000 to 2500 ms while spawnsLeft is above 0.
     */
    private static int spawnX;
    private static int spawnY;
    private static int spawnTimer;
    /**
     * Counter from 0 to 6 advanced once per walker update; animFrame / 2 gives the spawn point's
     * frame, 0 to 3.
     */
    private static int animFrame;
    private static int spawnsLeft;
    private static int spawnKind;
    /**
     * Command counts for keys 1 to 6, slot k - 1 for key k. -1979 hides a slot in the bottom bar;
     * a pickup for a hidden or negative slot first resets it to 0.
     */
    private static int[] inventory;
    /**
     * Pickup pool of 100 slots, where pickupX of -1979 marks a free slot. pickupKind names both
     * the inventory slot and the icon frame, pickupValue is the amount added, and pickupTimer
     * drives a small bob.
     */
    private static int[] pickupX;
    private static int[] pickupY;
    private static char[] pickupKind;
    private static char[] pickupValue;
    private static byte[] pickupTimer;
    /**
     * Particle pool of 200 slots, where effectX of -1979 marks a free slot. Velocities are in
     * tenths of a pixel per tick, accelerations in tenths per tick per tick, and effectLife counts
     * ticks left. A particle is drawn with its sprite if set, else its image, else as a coloured
     * square.
     */
    private static int[] effectX;
    private static int[] effectY;
    private static int[] effectVelX;
    private static int[] effectVelY;
    private static int[] effectAccX;
    private static int[] effectAccY;
    private static int[] effectColor;
    private static int[] effectSize;
    private static int[] effectLife;
    private static Image[] effectImages;
    private static int[] effectFrame;
    private static Sprite[] effectSprites;
    /**
     * Palettes from which spark and dust particles take a colour at random, index 0 to 2.
     */
    private static int[] sparkColors;
    private static int[] dustColors;
    /**
     * Guards the one-time loading in state 17, so entering that state again does not reload
     * anything.
     */
    private static boolean resourcesLoaded;
    /**
     * Whether store "B" holds a record; when false, the main menu cannot reach its first entry.
     */
    private static boolean hasSave;
    /**
     * Snapshot of keyFlags taken at the start of each play tick and used to steer the cursor and
     * to select a walker.
     */
    private static boolean moveLeft;
    private static boolean moveRight;
    private static boolean moveUp;
    private static boolean moveDown;
    private static boolean actionPressed;
    /**
     * Cursor top-left in map pixels; cursorVelX and cursorVelY are in pixels per tick and lose 1
     * toward zero on each tick.
     */
    private static int cursorX;
    private static int cursorY;
    private static int cursorVelX;
    private static int cursorVelY;
    /**
     * Toggled by the star key; when set, each play tick runs every update a second time, the level
     * clock included.
     */
    private static boolean fastForward;
    /**
     * Saved and restored with the game and reset to 0 on a new game.
     */
    private static int sceneProgress;
    /**
     * Number used in the level resource name "/<n>.b" and, below 6, in the intro text "/<n>.d". It
     * rises after a cleared level, and when a clear brings it to 24 the next key leads to the
     * ending.
     */
    private static int levelIndex;
    /**
     * Milliseconds left on the level clock, reduced by 40 per update; dropping below 0 ends the
     * level as failed.
     */
    private static int timeLeft;
    /**
     * Map size from the level header in 14-pixel cells, with mapPixelWidth and mapPixelHeight the
     * same size in pixels; the pixel sizes clamp cursor and camera and remove walkers that fall
     * off the bottom.
     */
    private static int mapCellsWide;
    private static int mapCellsHigh;
    private static int mapPixelWidth;
    private static int mapPixelHeight;
    /**
     * Set whenever the bottom bar's content changes; drawWorld repaints that bar only then or
     * outside play, and clears the flag afterwards.
     */
    private static boolean needsRedraw;
    /**
     * Top-left of the view in map pixels; the play view is 132 by 147 and clampCamera keeps it
     * inside the map.
     */
    private static int cameraX;
    private static int cameraY;
    /**
     * Background colour handed to the tile map; resetLevel sets it before each load.
     */
    private static int mapBackground;
    /**
     * Selected entry in whichever of the main or pause menu is showing; optionIndex selects the
     * sound row (0) or the volume row (1) of the options page.
     */
    private static int menuIndex;
    private static int optionIndex;
    private Vector mainMenuItems = null;
    private Vector pauseMenuItems = null;
    /**
     * Entry counts used to wrap the main and pause menu navigation.
     */
    private static int menuCount;
    private static int optionCount;
    /**
     * Starts at 250 when a level ends and loses 40 per painted frame; while positive it lifts the
     * end banner above centre.
     */
    private int bannerTimer;

    static {
        // CRC-32 lookup table for the generated PNG chunks
        crcTable = new int[256];
        // Each entry is the reflected CRC of one byte value, built by eight rounds of shifting
        // right and XOR-ing with the polynomial whenever the low bit is set.
        for (int n = 0; n < 256; n++) {
            int c = n;
            int bit = 8;
            while (--bit >= 0) {
                if ((c & 1) != 0) {
                    c = 0xedb88320 ^ c >>> 1;
                    continue;
                }
                c >>>= 1;
            }
            crcTable[n] = c;
        }
        // Pools are sized once here and never reallocated: 80 items, 30 walkers, 6 inventory
        // slots, 100 pickups and 200 particles. Their free-slot markers are written later by
        // clearSlots when a level resets.
        random = new Random();
        tileGrid = null;
        tileChanges = null;
        showingDialog = false;
        panelWidth = 128;
        textBlockHeight = 0;
        panelLeft = (132 - panelWidth) / 2;
        textTop = 0;
        itemX = new int[80];
        itemY = new int[80];
        itemStartX = new int[80];
        itemStartY = new int[80];
        itemOriginX = new int[80];
        itemLimitY = new int[80];
        itemDirection = new byte[80];
        itemKind = new char[80];
        itemTimerA = new byte[80];
        itemFrame = new byte[80];
        itemTimerB = new byte[80];
        itemState = new byte[80];
        itemSprites = new Sprite[80];
        itemWidth = new byte[80];
        itemHeight = new byte[80];
        enemyFineX = new int[30];
        enemyFineY = new int[30];
        enemyX = new int[30];
        enemyY = new int[30];
        enemyVelX = new byte[30];
        enemyPushX = new byte[30];
        enemyFallSpeed = new byte[30];
        enemyFrameTick = new int[30];
        enemyFacing = new byte[30];
        enemyTarget = new int[30];
        enemyAction = new byte[30];
        enemyCommand = new byte[30];
        enemySelected = new byte[30];
        enemyOnGround = new boolean[30];
        enemyBlocked = new boolean[30];
        enemyWidth = new byte[30];
        enemyHalfWidth = new byte[30];
        enemyHeight = new byte[30];
        enemySprites = new Sprite[30];
        inventory = new int[6];
        pickupX = new int[100];
        pickupY = new int[100];
        pickupKind = new char[100];
        pickupValue = new char[100];
        pickupTimer = new byte[100];
        effectX = new int[200];
        effectY = new int[200];
        effectVelX = new int[200];
        effectVelY = new int[200];
        effectAccX = new int[200];
        effectAccY = new int[200];
        effectColor = new int[200];
        effectSize = new int[200];
        effectLife = new int[200];
        effectImages = new Image[200];
        effectFrame = new int[200];
        effectSprites = new Sprite[200];
        sparkColors = new int[]{5847596, 12877883, 7490089};
        dustColors = new int[]{589311, 6355455, 1486512};
        resourcesLoaded = false;
    }

    /**
     * Sets up only what the first screens need: settings are read before the sound prompt changes
     * them, the edge sprite is loaded because every bar and button measures it, and menu labels
     * are fetched once by key. It ends in state 20, the sound prompt; everything else is loaded in
     * state 17.
     */
    public GameScreen() {
        super(false);
        setFullScreenMode(true);
        menuIndex = 1;
        optionIndex = 0;
        resetSettings();
        loadSettings();
        arrowSprite = loadSprite("/smb.png", 2, 1);
        arrowWidth = arrowSprite.getWidth();
        arrowHeight = arrowSprite.getHeight();
        arrowHalfHeight = arrowHeight / 2;
        // Main menu entries in display order: index 0 loads the save and is skipped when none
        // exists, 1 starts a new game, 2 and 3 open text pages, 4 opens options and 5 exits.
        mainMenuItems = new Vector();
        mainMenuItems.addElement(lookupText("3"));
        mainMenuItems.addElement(lookupText("2"));
        mainMenuItems.addElement(lookupText("5"));
        mainMenuItems.addElement(lookupText("6"));
        mainMenuItems.addElement(lookupText("4"));
        mainMenuItems.addElement(lookupText("8"));
        menuCount = mainMenuItems.size();
        // Pause menu entries: 0 resumes, 1 restarts the level, 2 opens options over play, and 3
        // saves to "B" and returns to the main menu.
        pauseMenuItems = new Vector();
        pauseMenuItems.addElement(lookupText("3"));
        pauseMenuItems.addElement(lookupText("10"));
        pauseMenuItems.addElement(lookupText("4"));
        pauseMenuItems.addElement(lookupText("11"));
        optionCount = pauseMenuItems.size();
        screenState = 20;
    }

    /**
     * Counts one loading step and forces an immediate repaint, because loading runs inside run()
     * on the event thread and the percentage would otherwise not change until loading finished.
     */
    private void advanceLoading(int step) {
        ++loadedCount;
        repaint();
        serviceRepaints();
    }

    /**
     * Decodes a strip into the listed image slots, copying strip entry i into images[indices[i]].
     * Nothing is done when the first slot is already filled, and on a failed read the slots stay
     * null, so the later createSprite calls return null sprites.
     */
    private void loadImageSet(int[] indices, String resourcePath, byte[] palette) {
        if (images[indices[0]] == null) {
            Image[] result = this.loadImageStrip(resourcePath, palette);
            if (result != null) {
                for (int i = 0; i < indices.length; i++) {
                    images[indices[i]] = result[i];
                }
            }
        }
    }

    /**
     * Linear search of "/s.b", which holds an int count followed by that many pairs of UTF
     * strings, key then value. Returns the trimmed value, or null when the key is absent or any
     * read fails; the stream is closed in every case.
     */
    private String lookupText(String key) {
        InputStream is = null;
        try {
            is = this.getClass().getResourceAsStream("/s.b");
            DataInputStream dis = new DataInputStream(is);
            for (int count = dis.readInt(); count > 0; count--) {
                String itemKey = dis.readUTF();
                String itemValue = dis.readUTF();
                if (itemKey.equals(key)) {
                    return itemValue.trim();
                }
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Each key goes to lookupText only the first time it is asked for here; later calls are served
     * from stringCache.
     */
    private String getText(String key) {
        if (stringCache.containsKey(key)) {
            return (String) stringCache.get(key);
        }
        String value = this.lookupText(key);
        stringCache.put(key, value);
        return value;
    }

    /**
     * Music that is already playing is not restarted.
     */
    private void playMenuMusic() {
        // With no player, or one that is not in the started state, "/mm.mid" is started again
        // looping without end (-1).
        if (this.music == null || this.music.getState() != Player.STARTED) {
            this.playMusic("/mm.mid", -1);
        }
    }

    /**
     * Keeps currentFont in step with the Graphics font so that stringWidth measurements match what
     * is drawn.
     */
    private static void setFont(Graphics g, Font f) {
        currentFont = f;
        g.setFont(currentFont);
    }

    /**
     * Draws the text twice: first one pixel lower in a fixed shadow colour, then in the caller's
     * colour on top; the caller's colour is restored in between, so it stays set afterwards.
     */
    private static void drawShadowText(String s, int x, int y, Graphics g) {
        int oldColor = g.getColor();
        g.setColor(7801644);
        g.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(oldColor);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Centres horizontally within the current clip. Worked: with a clip starting at 0 and 132 wide
     * and a 40-pixel string, x is 0 + (132 - 40) / 2 = 46.
     */
    private static void drawCenteredText(String s, int y, Graphics g) {
        drawShadowText(s, g.getClipX() + (g.getClipWidth() - currentFont.stringWidth(s)) / 2, y, g);
    }

    /**
     * Draws digits from the strip in images[50], which holds twelve equal glyphs in the order
     * "0123456789/:". Each glyph is shown by clipping to one cell and drawing the whole strip
     * shifted left; any other character just advances 3 pixels. The clip is left changed, so
     * callers reset it before drawing more.
     */
    private static void drawDigits(String s, int x, int y, Graphics g) {
        Image digitsImage = images[50];
        int charWidth = digitsImage.getWidth() / 12;
        int charHeight = digitsImage.getHeight();
        int len = s.length();
        for (int i = 0; i < len; i++) {
            int index = "0123456789/:".indexOf(s.charAt(i));
            if (index < 0) {
                x += 3;
            } else {
                g.setClip(x, y, charWidth, charHeight);
                // Worked: with a 96-pixel strip each cell is 8 wide, so "3" draws the strip at x -
                // 24 and only its fourth cell falls inside the clip; the next glyph starts 9
                // pixels further on.
                g.drawImage(digitsImage, x - charWidth * index, y, Graphics.TOP | Graphics.LEFT);
                x += 1 + charWidth;
            }
        }
    }

    /**
     * Defaults used before settings are first stored and whenever reading them fails: sound on at
     * volume 40.
     */
    private static void resetSettings() {
        soundOn = true;
        volume = 40;
    }

    /**
     * Reads the first record of store "A" as a boolean and a byte. If the store is missing or any
     * step fails, the defaults are restored and the store is created with one record holding them,
     * so saveSettings later has a record to overwrite.
     */
    private void loadSettings() {
        boolean recordFound = true;
        try {
            settingsStore = RecordStore.openRecordStore("A", false);
            int recordId = settingsStore.enumerateRecords(null, null, false).nextRecordId();
            byte[] data = settingsStore.getRecord(recordId);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            soundOn = dis.readBoolean();
            volume = dis.readByte();
            settingsStore.closeRecordStore();
        } catch (Exception ignored) {
            recordFound = false;
        }

        if (!recordFound) {
            resetSettings();
            try {
                settingsStore = RecordStore.openRecordStore("A", true);
                if (settingsStore.getNumRecords() == 0) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    dos.writeBoolean(soundOn);
                    dos.writeByte(volume);
                    // A new store gives its first record id 1, which is the id saveSettings
                    // overwrites.
                    settingsStore.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
                }
                settingsStore.closeRecordStore();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Overwrites record 1 of the existing store "A"; the store is opened without create, so it
     * relies on loadSettings having made it. Failures are ignored and the previously stored values
     * remain.
     */
    private static void saveSettings() {
        try {
            settingsStore = RecordStore.openRecordStore("A", false);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeBoolean(soundOn);
            dos.writeByte(volume);
            settingsStore.setRecord(1, baos.toByteArray(), 0, baos.toByteArray().length);
            settingsStore.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    /**
     * Record layout, which loadGame must read in the same order: the level byte, the time int, and
     * seven ints of cursor, progress and camera state. Then come the enemy, item, pickup and
     * tile-change sections, each starting with a count. The store is deleted first, so it holds
     * exactly the one record written here.
     */
    private void saveGame(String recordName) {
        deleteRecord(recordName);
        try {
            levelStore = RecordStore.openRecordStore(recordName, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeByte(levelIndex);
            dos.writeInt(timeLeft);
            dos.writeInt(cursorX);
            dos.writeInt(cursorY);
            dos.writeInt(cursorVelX);
            dos.writeInt(cursorVelY);
            dos.writeInt(sceneProgress);
            dos.writeInt(cameraX);
            dos.writeInt(cameraY);
            // Each section has its own try, so an exception ends only the section it happens in
            // and the later sections are still written.
            try {
                dos.writeInt(selectedEnemy);
                dos.writeInt(spawnsLeft);
                dos.writeInt(spawnKind);
                for (int idx = 0; idx < inventory.length; idx++) {
                    dos.writeInt(inventory[idx]);
                }
                dos.writeInt(countActive(enemyFineX));
                // All 30 slots are written, free ones included; their enemyFineX of -1979 is what
                // marks them free again on load. enemyFrameTick is narrowed to a byte here.
                for (int idx = 0; idx < 30; idx++) {
                    dos.writeInt(enemyFineX[idx]);
                    dos.writeInt(enemyFineY[idx]);
                    dos.writeByte(enemyVelX[idx]);
                    dos.writeByte(enemyPushX[idx]);
                    dos.writeByte(enemyFallSpeed[idx]);
                    dos.writeByte(enemyFrameTick[idx]);
                    dos.writeByte(enemyFacing[idx]);
                    dos.writeInt(enemyTarget[idx]);
                    dos.writeByte(enemyAction[idx]);
                    dos.writeByte(enemyCommand[idx]);
                }
            } catch (Exception ignored) {
            }
            try {
                // Only occupied item slots are written, so this count equals the number of entries
                // that follow. Each entry starts with its slot, so enemyTarget still names the same
                // item. loadGame rebuilds the sprite and size from the kind.
                dos.writeInt(countActive(itemX));
                for (int idx = 0; idx < 80; idx++) {
                    if (itemX[idx] != -1979) {
                        dos.writeInt(idx);
                        dos.writeInt(itemX[idx]);
                        dos.writeInt(itemY[idx]);
                        dos.writeInt(itemStartX[idx]);
                        dos.writeInt(itemStartY[idx]);
                        dos.writeInt(itemOriginX[idx]);
                        dos.writeInt(itemLimitY[idx]);
                        dos.writeByte(itemDirection[idx]);
                        dos.writeChar(itemKind[idx]);
                        dos.writeByte(itemTimerA[idx]);
                        dos.writeByte(itemFrame[idx]);
                        dos.writeByte(itemState[idx]);
                    }
                }
            } catch (Exception ignored) {
            }
            // Pickups are written without their slot, since nothing refers to a pickup by index;
            // loadGame puts them into whatever free slots it finds.
            try {
                dos.writeInt(countActive(pickupX));
                for (int idx = 0; idx < 100; idx++) {
                    if (pickupX[idx] != -1979) {
                        dos.writeInt(pickupX[idx]);
                        dos.writeInt(pickupY[idx]);
                        dos.writeChar(pickupKind[idx]);
                        dos.writeByte(pickupTimer[idx]);
                        dos.writeChar(pickupValue[idx]);
                    }
                }
            } catch (Exception ignored) {
            }
            try {
                // Each pass rescans tileChanges for the used entry of the given rank, then writes
                // its packed index and the cell's current value. Worked: with mapWidth 20, packed
                // 45 is cell x 5, y 2.
                int changedCount = countActive(tileChanges);
                dos.writeInt(changedCount);
                for (int idx = 0; idx < changedCount; idx++) {
                    // find the idx-th recorded tile change
                    int packed = -1979;
                    int current = 0;
                    for (int k = 0, n = tileChanges.length; k < n; k++) {
                        if (tileChanges[k] == -1979) continue;
                        if (current != idx) {
                            current++;
                        } else {
                            packed = tileChanges[k];
                            break;
                        }
                    }
                    dos.writeInt(packed);
                    int ty = packed / mapWidth;
                    int tx = packed % mapWidth;
                    dos.writeByte(tileGrid[tx][ty]);
                }
            } catch (Exception ignored) {
            }
            // The whole record is assembled in memory and added in one call, so the store gets no
            // record if an exception escapes the section tries first.
            levelStore.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
            levelStore.closeRecordStore();
        } catch (Exception e) {
            deleteRecord("B");
        } finally {
            // After the successful close above, this second close throws because the store is no
            // longer open, and that exception is ignored.
            if (levelStore != null) {
                try {
                    levelStore.closeRecordStore();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Deleting a store that does not exist throws, which is ignored, so callers can clear saves
     * without checking first.
     */
    private static void deleteRecord(String recordName) {
        try {
            RecordStore.deleteRecordStore(recordName);
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads the record in the order saveGame wrote it. The level is rebuilt from its resource
     * first, then the saved walkers, items, pickups and cell changes are laid over it; any failure
     * keeps whatever was restored so far.
     */
    private void loadGame(String recordName) {
        try {
            levelStore = RecordStore.openRecordStore(recordName, false);
            int recordId = levelStore.enumerateRecords(null, null, false).nextRecordId();

            byte[] data = levelStore.getRecord(recordId);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            levelIndex = dis.readByte();
            int savedTime = dis.readInt();
            // resetLevel reloads the level, resets the clock, clears every pool and moves to the
            // level intro, so the saved time read above is applied only after it.
            this.resetLevel();
            timeLeft = savedTime;
            cursorX = dis.readInt();
            cursorY = dis.readInt();
            cursorVelX = dis.readInt();
            cursorVelY = dis.readInt();
            sceneProgress = dis.readInt();
            cameraX = dis.readInt();
            cameraY = dis.readInt();
            try {
                selectedEnemy = dis.readInt();
                spawnsLeft = dis.readInt();
                spawnKind = dis.readInt();

                // The selection flag is set before the walker data is read; clearSlots below does
                // not touch enemySelected, so the flag survives.
                if (selectedEnemy != -1) {
                    enemySelected[selectedEnemy] = 1;
                }

                for (int idx = 0; idx < inventory.length; idx++) {
                    inventory[idx] = dis.readInt();
                }
                // Slots are cleared before refilling. Each saved entry goes back into its own slot,
                // so selectedEnemy still names the same walker. The count written by
                // saveGame is read and discarded because all 30 entries are always present.
                clearSlots(enemyFineX);
                dis.readInt();
                for (int slot = 0; slot < 30; slot++) {
                    enemyFineX[slot] = dis.readInt();
                    enemyFineY[slot] = dis.readInt();
                    // Worked: a saved enemyFineX of 800 gives enemyX 800 >> 3 = 100.
                    // setEnemySprite below sets the walker's size from its action's sprite and
                    // resets enemyFrameTick to 0, so each animation restarts from its first tick.
                    enemyX[slot] = enemyFineX[slot] >> 3;
                    enemyY[slot] = enemyFineY[slot] >> 3;
                    enemyVelX[slot] = dis.readByte();
                    enemyPushX[slot] = dis.readByte();
                    enemyFallSpeed[slot] = dis.readByte();
                    enemyFrameTick[slot] = dis.readByte();
                    enemyFacing[slot] = dis.readByte();
                    enemyTarget[slot] = dis.readInt();
                    enemyAction[slot] = dis.readByte();
                    enemyCommand[slot] = dis.readByte();
                    setEnemySprite(slot);
                }
            } catch (Exception ignored) {
            }
            try {
                // Clearing drops the items resetLevel just placed from the level file; the saved
                // ones replace them in their own slots, and setItemSprite restores sprite and size
                // from the kind.
                clearSlots(itemX);
                int itemCount = dis.readInt();
                for (int idx = 0; idx < itemCount; idx++) {
                    int slot = dis.readInt();
                    itemX[slot] = dis.readInt();
                    itemY[slot] = dis.readInt();
                    itemStartX[slot] = dis.readInt();
                    itemStartY[slot] = dis.readInt();
                    itemOriginX[slot] = dis.readInt();
                    itemLimitY[slot] = dis.readInt();
                    itemDirection[slot] = dis.readByte();
                    itemKind[slot] = dis.readChar();
                    itemTimerA[slot] = dis.readByte();
                    itemFrame[slot] = dis.readByte();
                    itemState[slot] = dis.readByte();
                    setItemSprite(slot);
                }
            } catch (Exception ignored) {
            }
            try {
                // Pickups placed by resetLevel are dropped as well, and the saved ones fill free
                // slots from the highest down.
                clearSlots(pickupX);
                int pickupCount = dis.readInt();
                for (int idx = 0; idx < pickupCount; idx++) {
                    int slot = findFreePickupSlot();
                    pickupX[slot] = dis.readInt();
                    pickupY[slot] = dis.readInt();
                    pickupKind[slot] = dis.readChar();
                    pickupTimer[slot] = dis.readByte();
                    pickupValue[slot] = dis.readChar();
                }
            } catch (Exception ignored) {
            }
            try {
                // setTile records each replayed cell in tileChanges again, so a later save writes
                // it too. Cells restored to 0 are also blanked in the drawn tile map, which
                // loadLevel filled from the resource.
                int changedCount = dis.readInt();
                for (int idx = 0; idx < changedCount; idx++) {
                    int packed = dis.readInt();
                    int ty = packed / mapWidth;
                    int tx = packed % mapWidth;
                    setTile(tx, ty, dis.readByte());
                    if (tileGrid[tx][ty] == 0) {
                        this.clearMapTile(tx, ty);
                    }
                }
            } catch (Exception ignored) {
            }
            levelStore.closeRecordStore();
        } catch (Exception ignored) {
        } finally {
            if (levelStore != null) {
                try {
                    levelStore.closeRecordStore();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Opening without create throws when the store is missing, which counts as no save, and an
     * existing but empty store also counts as none. levelStore ends up null on every path.
     */
    private static boolean saveExists(String recordName) {
        boolean exists;
        try {
            levelStore = RecordStore.openRecordStore(recordName, false);
            exists = levelStore.enumerateRecords(null, null, false).numRecords() > 0;
            levelStore.closeRecordStore();
            levelStore = null;
        } catch (Exception ignored) {
            exists = false;
        }
        if (levelStore != null) {
            try {
                levelStore.closeRecordStore();
            } catch (Exception ignored) {
            }
        }
        levelStore = null;
        return exists;
    }

    /**
     * Returns null when the resource cannot be read; a loading step is counted either way.
     */
    private Image loadImage(String resourcePath) {
        Image image = null;
        try {
            image = Image.createImage(resourcePath);
        } catch (Throwable ignored) {
        }
        this.advanceLoading(1);
        return image;
    }

    /**
     * Cuts the image into equal frames side by side: a 40-pixel-wide image with 2 frames gives
     * 20-pixel frames of full height. Returns null when the image is missing, since getWidth on
     * null throws inside the try.
     */
    private Sprite loadSprite(String resourcePath, int frames, int rows) {
        Sprite sprite;
        try {
            Image image = this.loadImage(resourcePath);
            int frameWidth = image.getWidth() / frames;
            int frameHeight = image.getHeight();
            sprite = new Sprite(image, frameWidth, frameHeight);
        } catch (Exception e) {
            sprite = null;
        }
        this.advanceLoading(1);
        return sprite;
    }

    /**
     * Same frame cutting as loadSprite for an image already in memory; a null image gives a null
     * sprite.
     */
    private Sprite createSprite(Image image, int frames, int rows) {
        Sprite sprite;
        try {
            int frameWidth = image.getWidth() / frames;
            int frameHeight = image.getHeight();
            sprite = new Sprite(image, frameWidth, frameHeight);
        } catch (Exception e) {
            sprite = null;
        }
        this.advanceLoading(1);
        return sprite;
    }

    /**
     * Leaves the decoded text in textBuffer for the caller. Characters are read through the
     * default encoding, turned back into bytes with the same default by getBytes, and those bytes
     * are then decoded as UTF-8 by decodeUtf8.
     */
    private boolean readTextResource(String resourcePath) {
        boolean success = false;
        textBuffer.setLength(0);
        try {
            InputStream stream = this.getClass().getResourceAsStream(resourcePath);
            InputStreamReader reader = new InputStreamReader(stream);
            int current;
            for (current = reader.read(); current != -1; current = reader.read()) {
                textBuffer.append((char) current);
            }
            reader.close();
            success = true;
        } catch (Exception ignored) {
        }
        String decoded = decodeUtf8(textBuffer.toString().getBytes());
        textBuffer.setLength(0);
        textBuffer.append(decoded);
        return success;
    }

    /**
     * Hand-written UTF-8 decoder for one-, two- and three-byte sequences chosen by the lead byte:
     * below 128 is a single byte, below 224 starts a two-byte sequence, and anything higher is
     * taken as three bytes. The output never needs more chars than there are input bytes.
     */
    private static String decodeUtf8(byte[] data) {
        int len = data.length;
        char[] chars = new char[len];
        int outIdx = 0;

        for (int i = 0; i < len; i++) {
            int c = data[i] & 0xff;
            if (c >= 128) {
                if (c < 224) {
                    i++;
                    // Worked: bytes 0xC3 0xA9 give (0x03 << 6) | 0x29 = 233.
                    c = (c & 0x1f) << 6 | data[i] & 0x3f;
                } else {
                    i++;
                    int partial = (c & 0xf) << 12 | (data[i] & 0x3f) << 6;
                    i++;
                    c = partial | data[i] & 0x3f;
                    // skip the byte order mark
                    if (c == 65279) {
                        continue;
                    }
                }
            }
            chars[outIdx++] = (char) c;
        }

        return new String(chars, 0, outIdx);
    }

    // builds an indexed-colour PNG in memory from raw pixel indices and a palette
    private static Image createPng(
            int width, int height, int paletteSize,
            byte[] rawPixels, byte[] palette,
            int u1, int u2, int u3, int u4) {

        // Size covers the palette, every row plus its leading filter byte, and 93 bytes of fixed
        // chunk overhead. Worked: 16 by 8 pixels with 25 colours needs 75 + 17 * 8 + 93 = 304
        // bytes.
        bufferLength = paletteSize * 3 + (width + 1) * height + 80 + 13;
        pngBuffer = new byte[bufferLength];

        for (int i = 0; i < pngHeader.length; i++) {
            pngBuffer[i] = pngHeader[i];
        }

        // Only the low byte of each size is written, so width and height must stay below 256;
        // loadImageStrip reads both as unsigned bytes, which keeps them in that range.
        pngBuffer[19] = (byte) width;
        pngBuffer[23] = (byte) height;

        writeOffset = 29;
        // The CRC covers the 17 bytes from offset 12 to the end of the 29-byte header: the chunk
        // tag and its data, but not its length field. Every later chunk follows the same rule,
        // with chunkStart marking where coverage begins.
        writeInt32(computeCrc(pngBuffer, 12, 17));

        // Palette chunk. Its length is 3 bytes per colour, and chunkStart is set after the length
        // so the CRC starts at the tag.
        writeInt32(paletteSize * 3);
        chunkStart = writeOffset;
        writeInt32(1347179589L);
        // Copies paletteSize * 3 bytes, so palette must hold at least that many; loadImageStrip
        // passes its whole array with paletteSize set to its length / 3.
        for (int i = 0; i < paletteSize * 3; i++) {
            pngBuffer[writeOffset++] = palette[i];
        }
        writeInt32(computeCrc(pngBuffer, chunkStart, writeOffset - chunkStart));

        // A further chunk with one data byte, a zero, follows the same length, tag, data and CRC
        // pattern.
        writeInt32(1L);
        chunkStart = writeOffset;
        writeInt32(1951551059L);
        pngBuffer[writeOffset++] = 0;
        writeInt32(computeCrc(pngBuffer, chunkStart, writeOffset - chunkStart));

        // The data chunk holds 2 fixed bytes, a 5-byte block header, the rows and a 4-byte
        // checksum, hence dataLength + 11. With sizes under 256, dataLength is at most 256 * 255 =
        // 65280, so it always fits the two length bytes of a single stored block.
        int dataLength = (width + 1) * height;
        writeInt32(dataLength + 11);
        chunkStart = writeOffset;
        writeInt32(1229209940L);
        pngBuffer[writeOffset++] = 120;
        pngBuffer[writeOffset++] = -38;
        pngBuffer[writeOffset++] = 1;
        // The block length goes in little-endian order, low byte first.
        pngBuffer[writeOffset++] = (byte) dataLength;
        pngBuffer[writeOffset++] = (byte) (dataLength >>> 8);
        // Each complement byte is the bitwise inverse of the length byte written two positions
        // earlier: this one inverts the low byte, the next one the high byte.
        pngBuffer[writeOffset] = (byte) ~pngBuffer[writeOffset - 2];
        writeOffset++;
        pngBuffer[writeOffset] = (byte) ~pngBuffer[writeOffset - 2];
        int dataStart = ++writeOffset;

        int rawIdx = 0;
        // Each row gets a leading 0 filter byte and then its width raw palette indices; rawPixels
        // must hold width * height bytes in row order.
        for (int y = 0; y < height; y++) {
            pngBuffer[writeOffset++] = 0;
            for (int x = 0; x < width; x++) {
                pngBuffer[writeOffset++] = rawPixels[rawIdx++];
            }
        }

        // Adler-32 of the stored block
        int sum1 = 1;
        int sum2 = 0;
        // The checksum runs over the filter bytes as well as the indices, reducing both sums
        // modulo 65521 at each step. Worked: over bytes 0 and 5, sum1 goes 1, 6 and sum2 goes 1,
        // 7, giving (7 << 16) | 6.
        for (int k = 0; k < dataLength; k++) {
            int next1 = sum1 + (pngBuffer[dataStart + k] & 0xff);
            int next2 = next1 + sum2;
            sum1 = next1 % 65521;
            sum2 = next2 % 65521;
        }
        writeInt32(sum2 << 16 | sum1);
        // CRC over the data chunk's tag, data and checksum, measured from chunkStart.
        writeInt32(computeCrc(pngBuffer, chunkStart, writeOffset - chunkStart));

        for (int i = 0; i < pngTrailer.length; i++) {
            pngBuffer[writeOffset++] = pngTrailer[i];
        }

        // The platform's PNG decoder builds the image from the bytes written so far; the buffer is
        // dropped afterwards.
        Image result = Image.createImage(pngBuffer, 0, writeOffset);
        pngBuffer = null;
        return result;
    }

    /**
     * Writes the low 32 bits big-endian at writeOffset and advances it by 4.
     */
    private static void writeInt32(long value) {
        pngBuffer[writeOffset++] = (byte) ((value >>> 24) & 0xff);
        pngBuffer[writeOffset++] = (byte) ((value >>> 16) & 0xff);
        pngBuffer[writeOffset++] = (byte) ((value >>> 8) & 0xff);
        pngBuffer[writeOffset++] = (byte) ((value) & 0xff);
    }

    /**
     * Table-driven CRC: starts from all ones, folds in each byte through crcTable, inverts at the
     * end and widens to an unsigned long so writeInt32 gets all 32 bits.
     */
    private static long computeCrc(byte[] buffer, int offset, int length) {
        int crc = -1;
        while (--length >= 0) {
            crc = crcTable[(crc ^ buffer[offset++]) & 0xff] ^ crc >>> 8;
        }
        return ~crc & 0xffffffffL;
    }

    /**
     * Reads a resource below the root; a positive expectedLength gives the byte count directly,
     * while 0 means the first four bytes hold it big-endian. readFully throws when the resource is
     * shorter, and every failure returns null. The callers ask for 75 and 45 bytes, that is 25 and
     * 15 palette colours.
     */
    private byte[] readBytesResource(String resourcePath, int offset, int expectedLength) {
        try {
            InputStream stream = this.getClass().getResourceAsStream("/" + resourcePath);
            stream.skip(0L);
            int length = expectedLength;
            if (expectedLength == 0) {
                length = (stream.read() & 0xff) << 24
                        | (stream.read() & 0xff) << 16
                        | (stream.read() & 0xff) << 8
                        | (stream.read() & 0xff);
            }
            byte[] buffer = new byte[length];
            new DataInputStream(stream).readFully(buffer);
            stream.close();
            return buffer;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Strip format: an unsigned count, then for each image an unsigned width and height followed
     * by width * height palette indices. An image that fails to build is left null without
     * stopping the rest; a failed read returns null for the whole strip.
     */
    private Image[] loadImageStrip(String resourcePath, byte[] palette) {
        try {
            DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream(resourcePath));
            int imageCount = dis.readUnsignedByte();
            Image[] result = new Image[imageCount];
            for (int idx = 0; idx < imageCount; idx++) {
                int width = dis.readUnsignedByte();
                int height = dis.readUnsignedByte();
                byte[] pixels = new byte[width * height];
                dis.readFully(pixels);
                Image image = null;
                try {
                    image = createPng(width, height, palette.length / 3, pixels, palette,
                            0, 0, 0, 0);
                } catch (Exception ignored) {
                }
                result[idx] = image;
            }
            dis.close();
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Can be negative, since % keeps the sign of nextInt(): with bound 4 the result lies in -3..3.
     */
    private static int randomInt(int bound) {
        return random.nextInt() % bound;
    }

    /**
     * Result lies in 0..bound - 1; taking the remainder first keeps Math.abs away from
     * Integer.MIN_VALUE.
     */
    private static int randomPositive(int bound) {
        return Math.abs(random.nextInt() % bound);
    }

    // widens the spaces of a line so that it fills the panel
    private String justifyText(String input, int targetLength) {
        // targetLength is how many single spaces the line is short of the panel. The padding per
        // gap is targetLength / spacesCount clamped to 1 or 2, and gaps get it left to right until
        // targetLength insertions are made or the line ends. Segments from showTextPage end with
        // the space after their last word, so spacesCount is at least 1.
        int spacesCount = 0;
        int spacesNeeded = targetLength;
        String padding = " ";

        int len = input.length();
        for (int i = 0; i < len; i++) {
            if (input.charAt(i) == ' ') {
                spacesCount++;
            }
        }

        spacesNeeded /= spacesCount;
        if (spacesNeeded < 1) spacesNeeded = 1;
        if (spacesNeeded > 2) spacesNeeded = 2;
        if (spacesNeeded == 2) padding = "  ";

        textBuffer.setLength(0);
        textBuffer.append(input);
        len = textBuffer.length();

        // Worked: "a b c" with targetLength 3 gives padding " "; both gaps widen to make "a  b
        // c", and the third insertion finds no more gaps.
        int i = 0;
        while (i < len && targetLength > 0) {
            if (textBuffer.charAt(i) == ' ') {
                textBuffer.insert(i, padding);
                i += spacesNeeded;
                len = textBuffer.length();
                targetLength--;
            }
            i++;
        }

        return textBuffer.toString();
    }

    /**
     * Only events for the current player count. End of media restarts it when endless looping was
     * asked for and closes it otherwise; a stop also closes it; and the closed event clears music,
     * which is how playMenuMusic learns that nothing is playing.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        if (player == this.music) {
            if (event.compareTo("endOfMedia") == 0) {
                if (musicLoopFlag == -1) {
                    try {
                        this.music.setMediaTime(0L);
                        this.setVolume(volume);
                        this.music.start();
                    } catch (Exception ignored) {
                    }
                } else {
                    this.music.close();
                }
            } else if (event.compareTo("stopped") == 0) {
                this.music.close();
            } else if (event.compareTo("closed") == 0) {
                this.music = null;
            }
        }
    }

    /**
     * Does nothing with sound off. Otherwise the previous player is stopped and a MIDI player is
     * built, realized and prefetched, given the stored volume and started; musicLoopFlag is set
     * before start so the end-of-media event sees it. Errors are ignored.
     */
    private void playMusic(String resourcePath, int loopCount) {
        if (!soundOn) {
            return;
        }
        this.stopMusic();
        try {
            this.music = Manager.createPlayer(this.getClass().getResourceAsStream(resourcePath), "audio/midi");
            this.music.addPlayerListener(this);
            this.music.realize();
            this.music.prefetch();
            this.setVolume(volume);
            musicLoopFlag = loopCount;
            this.music.start();
        } catch (Exception ignored) {
        }
    }

    /**
     * Levels run 0 to 100 as the player's VolumeControl defines them; with no player the call does
     * nothing.
     */
    private void setVolume(int level) {
        if (this.music != null) {
            ((VolumeControl) this.music.getControl("VolumeControl")).setLevel(level);
        }
    }

    /**
     * Stop, then close; music becomes null only when playerUpdate receives the closed event.
     */
    final void stopMusic() {
        try {
            if (this.music != null) {
                this.music.stop();
                this.music.close();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Drops the grid and the change list; getTile and setTile must not run again until loadLevel
     * creates new ones.
     */
    private static void clearTileData() {
        tileGrid = null;
        tileChanges = null;
    }

    /**
     * Writes outside the grid are ignored. A changed cell is added to tileChanges once, as y *
     * mapWidth + x: with mapWidth 20, cell (5, 2) is recorded as 45.
     */
    private static void setTile(int x, int y, byte value) {
        if (x < 0) return;
        if (y < 0) return;
        if (x >= mapWidth) return;
        if (y >= mapHeight) return;

        tileGrid[x][y] = value;

        // remember the changed cell so it can be saved
        int index = y * mapWidth + x;
        boolean found = false;
        for (int j = 0, m = tileChanges.length; j < m; j++) {
            if (tileChanges[j] == index) {
                found = true;
                break;
            }
        }
        if (!found) {
            for (int k = 0, len = tileChanges.length; k < len; k++) {
                if (tileChanges[k] == -1979) {
                    tileChanges[k] = index;
                    return;
                }
            }
        }
    }

    /**
     * Clearing a cell can create a new ledge, so the turning markers are recomputed over the whole
     * grid.
     */
    private void clearTileAndFix(int x, int y) {
        setTile(x, y, (byte) 0);
        fixTileEdges();
    }

    /**
     * Outside the grid it reports 10, which moveEnemy treats as an edge that turns walkers and
     * kind 34 treats as a stop that removes the item.
     */
    private static byte getTile(int x, int y) {
        if (x < 0) return 10;
        if (y < 0) return 10;
        if (x >= mapWidth) return 10;
        if (y >= mapHeight) return 10;
        return tileGrid[x][y];
    }

    // marks the empty cells beside a ledge above a drop as turning points
    private static void fixTileEdges() {
        // For each surface cell (1 or 2 with an empty cell above), each empty side neighbour is
        // tested: if none of the three cells below it is 1, 2 or 4, the empty cell above that
        // neighbour becomes 3. Markers are only added here, never removed. Worked: ground at (5,
        // 8) with (4, 8) to (4, 11) empty marks (4, 7).
        for (int x = 0; x < mapWidth; x++) {
            // Rows start at 1 so the cell above exists and stop short of the last two rows;
            // getTile covers the lookups below the grid.
            for (int y = 1; y < mapHeight - 2; y++) {
                byte current;
                if (tileGrid[x][y - 1] == 0 && ((current = tileGrid[x][y]) == 1 || current == 2)) {
                    if (x > 0 && tileGrid[x - 1][y] == 0) {
                        boolean blocked = false;
                        for (int k = 1; k <= 3 && !blocked; k++) {
                            byte below = getTile(x - 1, y + k);
                            if (below == 1 || below == 2 || below == 4) {
                                blocked = true;
                            }
                        }
                        if (!blocked && tileGrid[x - 1][y - 1] == 0) {
                            tileGrid[x - 1][y - 1] = 3;
                        }
                    }
                    if (x < mapWidth - 1 && tileGrid[x + 1][y] == 0) {
                        boolean blocked = false;
                        for (int k = 1; k <= 3 && !blocked; k++) {
                            byte below = getTile(x + 1, y + k);
                            if (below == 1 || below == 2 || below == 4) {
                                blocked = true;
                            }
                        }
                        if (!blocked && tileGrid[x + 1][y - 1] == 0) {
                            tileGrid[x + 1][y - 1] = 3;
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears the old map's layer data, images, sizes and buffer so their memory can be reclaimed
     * before the next level is read.
     */
    private void releaseMap() {
        if (this.tileMap != null) {
            TileMap map = this.tileMap;
            for (int i = map.layerData.length - 1; i >= 0; i--) {
                map.layerData[i] = null;
                map.tileImages[i] = null;
            }
            map.rows = 0;
            map.columns = 0;
            map.pixelHeight = 0;
            map.pixelWidth = 0;
            map.tileHeight = 0;
            map.tileWidth = 0;
            map.bufferImage = null;
            map.bufferGraphics = null;
            map.viewHeight = 0;
            map.viewWidth = 0;
        }
        this.tileMap = null;
    }

    /**
     * Level resource "/<levelIndex>.b": a char layer count and the width and height in 14-pixel
     * cells, then the layers. The whole read is in one try, so a failure keeps whatever was loaded
     * up to that point.
     */
    private void loadLevel(int levelIndex) {
        try {
            this.releaseMap();
            InputStream stream = this.getClass().getResourceAsStream("/" + levelIndex + ".b");
            DataInputStream dis = new DataInputStream(stream);
            char layerCount = dis.readChar();
            mapCellsWide = dis.readChar();
            mapCellsHigh = dis.readChar();
            mapPixelWidth = mapCellsWide * 14;
            mapPixelHeight = mapCellsHigh * 14;
            // Worked: 30 cells give 420 pixels and (420 + 7) / 14 = 30, so the grid matches the
            // cell count.
            mapWidth = (mapPixelWidth + 7) / 14;
            mapHeight = (mapPixelHeight + 7) / 14;

            clearTileData();
            tileGrid = new byte[mapWidth][mapHeight];
            // The change list has room for a third of the cells, and clearSlots marks every entry
            // unused.
            tileChanges = new int[mapWidth * mapHeight / 3];
            clearSlots(tileChanges);

            this.tileMap = new TileMap();
            TileMap map = this.tileMap;

            map.tileImages[0] = tileSheet;
            map.sheetColumns[0] = tileSheet.getWidth() / 14;
            if (map.tileWidth == 0) {
                map.tileWidth = 14;
                map.tileHeight = 14;
            }
            this.tileMap.setSize(mapCellsWide, mapCellsHigh);
            // The view is 132 by 147, the screen above the 29-pixel bottom bar. The buffer gets
            // one spare tile plus one more for a partial tile: 132 / 14 + 1 + 1 = 11 tiles (154
            // pixels) across and 147 / 14 + 1 + 1 = 12 tiles (168 pixels) down.
            int height = 147;
            int width = 132;
            if (map.viewWidth != width || map.viewHeight != height) {
                map.viewWidth = width;
                map.viewHeight = height;
                map.bufferWidth = width / map.tileWidth + 1;
                if (width % map.tileWidth != 0) map.bufferWidth++;
                map.bufferHeight = height / map.tileHeight + 1;
                if (height % map.tileHeight != 0) map.bufferHeight++;
                map.bufferImage = null;
                map.bufferGraphics = null;
                map.bufferWidth *= map.tileWidth;
                map.bufferHeight *= map.tileHeight;
                map.bufferImage = Image.createImage(map.bufferWidth, map.bufferHeight);
                map.bufferGraphics = map.bufferImage.getGraphics();
            }
            map.backgroundColor = mapBackground;
            map.bufferValid = false;

            for (int layer = 0; layer < layerCount; layer++) {
                // Every layer starts with a char that is read and skipped; layer 0 has one more
                // before its data.
                dis.readChar();
                switch (layer) {
                    case 0: {
                        dis.readChar();
                        // Layer 0 lists tile-sheet indices column by column (x outer, y inner),
                        // while layer 1 below lists collision bytes row by row.
                        for (int x = 0; x < mapCellsWide; x++) {
                            for (int y = 0; y < mapCellsHigh; y++) {
                                char tileIndex = dis.readChar();
                                this.tileMap.setTile(0, x, y, tileIndex);
                            }
                        }
                        break;
                    }
                    case 1: {
                        for (int y = 0; y < mapCellsHigh; y++) {
                            for (int x = 0; x < mapCellsWide; x++) {
                                byte tileData = dis.readByte();
                                if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
                                    tileGrid[x][y] = tileData;
                                }
                            }
                        }
                        break;
                    }
                    case 2: {
                        // Spawn records overwrite the same fields, so the last record wins; its
                        // third value is the time limit in seconds. Worked: 150 gives timeLeft
                        // 150000 ms.
                        short spawnCount = dis.readShort();
                        for (int idx = 0; idx < spawnCount; idx++) {
                            spawnsLeft = (byte) dis.readChar();
                            spawnKind = (byte) dis.readChar();
                            timeLeft = dis.readChar() * 1000;
                            spawnX = dis.readInt();
                            spawnY = dis.readInt();
                        }

                        short pickupCount = dis.readShort();
                        for (int idx = 0; idx < pickupCount; idx++) {
                            char kind = dis.readChar();
                            char value = dis.readChar();
                            int x = dis.readInt();
                            int y = dis.readInt();
                            int slot;
                            if ((slot = findFreePickupSlot()) != -1) {
                                pickupX[slot] = x;
                                pickupY[slot] = y;
                                pickupKind[slot] = kind;
                                pickupValue[slot] = value;
                                // Pickups start at random points of their bob cycle so that they
                                // do not move in step.
                                pickupTimer[slot] = (byte) Math.abs(randomInt(4));
                            }
                        }

                        // Inventory entries give a slot and a count; slots not listed stay at
                        // -1979 from resetLevel and are hidden in the bottom bar.
                        short invCount = dis.readShort();
                        for (int idx = 0; idx < invCount; idx++) {
                            char slot = dis.readChar();
                            inventory[slot] = (byte) dis.readChar();
                        }

                        short itemCount = dis.readShort();
                        for (int idx = 0; idx < itemCount; idx++) {
                            char itemType = dis.readChar();
                            // Items from the level start ready (state 1), skipping the setup and
                            // growth that items placed during play go through.
                            int slot = addItem(dis.readInt(), dis.readInt(), itemType, (byte) 1);
                            itemState[slot] = 1;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            dis.close();
        } catch (Exception ignored) {
        }
    }

    private static void clearText() {
        textBuffer.setLength(0);
        textLines = null;
    }

    // splits a text resource into justified lines that fit the panel
    private void showTextPage(String resourcePath, int availableHeight) {
        // Greedy word wrap. Word widths are measured and each space is counted as 7 pixels. A
        // newline (10) since lineStart forces a break. Full lines are justified with justifyText;
        // the last line is not.
        this.readTextResource(resourcePath);
        textLines = null;
        // linesPerPage reserves one line. Worked: with 13-pixel spacing and 105 pixels available,
        // 105 / 13 - 1 = 7 lines per page; maxWidth is 126 - 4 = 122.
        int lineHeightWithPadding = this.lineHeight + 1;
        int panelMargin = 132 - panelWidth;
        linesPerPage = availableHeight / lineHeightWithPadding - 1;
        String text = textBuffer.toString();
        int maxWidth = 126 - panelMargin;

        Vector lines = new Vector();
        // The appended space lets the loop find the last word.
        text = text.concat(" ");
        int len = 0;
        int pos = 0;
        int lineStart = 0;
        int space;

        while ((space = text.indexOf(" ", pos)) != -1) {
            int wordWidth = currentFont.stringWidth(text.substring(pos, space));
            int newlineIndex = text.substring(lineStart, pos).indexOf(10);

            if (len + wordWidth <= maxWidth && newlineIndex == -1) {
                len += wordWidth + 7;
                pos = space + 1;
                continue;
            }
            len = 0;
            if (newlineIndex != -1) {
                if (newlineIndex > 0) {
                    lines.addElement(text.substring(lineStart, lineStart + newlineIndex));
                    len = currentFont.stringWidth(text.substring(lineStart + newlineIndex, pos));
                } else {
                    lines.addElement("");
                }
                pos = lineStart = lineStart + newlineIndex + 1;
                continue;
            }
            // A single word wider than the panel is placed on a line of its own.
            if (lineStart == pos) {
                lines.addElement(text.substring(pos, space));
                pos = space;
            } else if (!text.substring(lineStart, pos).trim().equals("")) {
                String lineSegment = text.substring(lineStart, pos);
                // The justify target is the missing width measured in spaces. Worked: a 110-pixel
                // line in the 128-pixel panel with 3-pixel spaces needs (128 - 110) / 3 = 6 extra.
                lines.addElement(this.justifyText(lineSegment,
                        (panelWidth - currentFont.stringWidth(lineSegment)) / currentFont.stringWidth(" ")));
            }
            lineStart = pos;
        }

        if (!text.substring(lineStart, pos).trim().equals("")) {
            lines.addElement(text.substring(lineStart, pos));
        }

        textLines = lines;
        // Ceiling division. Worked: 15 lines at 7 per page give 2 + 1 = 3 pages.
        pageCount = lines.size() / linesPerPage + (textLines.size() % linesPerPage > 0 ? 1 : 0);
        pageIndex = 0;
    }

    /**
     * Draws a band across the full width, from -2 to 132, then an inset fill and outline starting
     * 2 pixels lower and 5 pixels shorter, so the band's colour shows as a rim.
     */
    private static void drawTextPanel(Graphics g, int top, int height) {
        g.setColor(16777215);
        g.fillRect(-2, top, 134, height);

        g.setColor(13893691);
        g.fillRect(-2, top + 2, 134, height - 5);

        g.setColor(13893691);
        g.drawRect(-2, top + 2, 134, height - 5);
    }

    /**
     * Draws the current page, each line centred in the panel and moved down by yOffset. The clip
     * is reset to the whole screen first, because earlier drawing may have narrowed it.
     */
    private void drawTextLines(Graphics g, int yOffset) {
        int startLine = pageIndex * linesPerPage;
        int totalLines = textLines.size();
        int lineSpacing = lineHeight + 1;

        g.setClip(0, 0, 132, 176);
        g.setColor(16777215);

        for (int i = startLine; i < totalLines && i < startLine + linesPerPage; i++) {
            textBuffer.setLength(0);
            textBuffer.append((String) textLines.elementAt(i));
            int lineWidth = currentFont.stringWidth(textBuffer.toString());
            int xShift = 0;

            if (textBuffer.length() != 0) {
                // "#n" at the start of a line shows pickup icon n
                if (textBuffer.charAt(0) == '#') {
                    // The digit after '#' minus 48 ('0') is the icon frame; the two marker
                    // characters are removed, and the rest is drawn as text moved 17 pixels right
                    // past the icon.
                    char prefix = textBuffer.charAt(1);
                    textBuffer.delete(0, 2);

                    g.setColor(5312293);
                    g.fillRect(0, textTop + yOffset + (i - startLine) * lineSpacing - 1, 132, lineSpacing);
                    g.setColor(16777215);

                    sprites[43].setFrame(prefix - 48);
                    sprites[43].setPosition(panelLeft + (panelWidth - lineWidth) / 2,
                            textTop + yOffset + (i - startLine) * lineSpacing - (16 - lineSpacing));
                    sprites[43].paint(g);
                    xShift += 17;
                }

                drawShadowText(textBuffer.toString(),
                        panelLeft + (panelWidth - lineWidth) / 2 + xShift,
                        textTop + yOffset + (i - startLine) * lineSpacing,
                        g);
            }
        }
    }

    /**
     * Shows "page/total" on the right button only when there is more than one page, for example
     * "2/3".
     */
    private void drawPageNumber(Graphics g) {
        if (pageCount > 1) {
            textBuffer.setLength(0);
            textBuffer.append(pageIndex + 1);
            textBuffer.append("/");
            textBuffer.append(pageCount);
            drawRightButton(g, textBuffer.toString());
        }
    }

    /**
     * Fits the panel to a full page and centres it. Worked: 7 lines at 13-pixel spacing give 91 +
     * 2 + 6 = 99 pixels, so textTop is (176 - 99) / 2 = 38. The popup above uses key "9" during
     * play, "6" in state 12 and "5" otherwise.
     */
    private void drawTextDialog(Graphics g) {
        int lineSpacing = lineHeight + 1;
        int totalHeight = linesPerPage * lineSpacing + 2 + lineSpacing / 2;
        textBlockHeight = totalHeight;
        textTop = (176 - textBlockHeight) / 2;

        g.setClip(0, 0, 132, 176);
        drawTextPanel(g, textTop - lineHeight / 2, textBlockHeight);
        drawTextLines(g, 0);
        drawPageNumber(g);

        if (screenState == 5) {
            this.drawPopup(g, textTop - arrowHeight - 8, getText("9"));
            return;
        }
        if (screenState == 12) {
            this.drawPopup(g, textTop - arrowHeight - 8, getText("6"));
            return;
        }
        this.drawPopup(g, textTop - arrowHeight - 8, getText("5"));
    }

    /**
     * The kind doubles as the sprite index, and that sprite's size becomes the item's contact box.
     */
    private static void setItemSprite(int itemIndex) {
        itemSprites[itemIndex] = sprites[itemKind[itemIndex]];
        itemWidth[itemIndex] = (byte) itemSprites[itemIndex].getWidth();
        itemHeight[itemIndex] = (byte) itemSprites[itemIndex].getHeight();
    }

    /**
     * Scans from the highest slot down and returns the first free one, or -1 when all 80 are
     * taken.
     */
    private static int findFreeItemSlot() {
        for (int i = itemX.length - 1; i >= 0; i--) {
            if (itemX[i] == -1979) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Fills a free slot and returns its index, or -1 when the pool is full. New items start in
     * state 0 with their start position copied from the given one; extra becomes itemDirection.
     */
    private static int addItem(int x, int y, char kind, byte extra) {
        int slot = findFreeItemSlot();
        if (slot == -1) {
            return -1;
        }

        itemX[slot] = x;
        itemY[slot] = y;
        itemStartX[slot] = itemX[slot];
        itemStartY[slot] = itemY[slot];
        itemOriginX[slot] = 0;
        itemLimitY[slot] = 0;
        itemDirection[slot] = extra;
        itemKind[slot] = kind;
        itemTimerA[slot] = 0;
        itemFrame[slot] = 0;
        itemState[slot] = 0;
        itemTimerB[slot] = 0;

        setItemSprite(slot);

        return slot;
    }

    /**
     * One tick of item behaviour, by kind. Most kinds only animate; kinds 34 and 35 grow step by
     * step and then write into the collision grid or fix their lower end. State 1 means ready, and
     * walkers trigger items only in that state.
     */
    private void updateItems() {
        for (int idx = itemX.length - 1; idx >= 0; idx--) {
            if (itemX[idx] == -1979) continue;

            char type = itemKind[idx];

            // These kinds loop itemFrame from -3 to 3; drawWorld shows abs(itemFrame / 2), so the
            // frames run 1, 1, 0, 0, 0, 1, 1 and repeat.
            if (type == 21) {
                if (itemFrame[idx] < 3) {
                    itemFrame[idx]++;
                } else {
                    itemFrame[idx] = -3;
                }
            }

            if (type == 22) {
                if (itemFrame[idx] < 3) {
                    itemFrame[idx]++;
                } else {
                    itemFrame[idx] = -3;
                }
            }

            if (type == 23) {
                if (itemFrame[idx] < 3) {
                    itemFrame[idx]++;
                } else {
                    itemFrame[idx] = -3;
                }
            }

            if (type == 26) {
                if (itemFrame[idx] < 3) {
                    itemFrame[idx]++;
                } else {
                    itemFrame[idx] = -3;
                }
            }

            // Kind 36 plays its 8 frames once and then stays ready; the continue skips every later
            // kind test.
            if (type == 36) {
                if (itemFrame[idx] < 7) {
                    itemFrame[idx]++;
                } else {
                    itemState[idx] = 1;
                }
                continue;
            }

            // Kind 34 grows sideways 4 pixels per tick while the cell at its tip is empty, and a
            // tip outside the map removes it. Any other obstacle finishes it: cells under its
            // length become 4 (cells holding 2 are kept), both ends become 2, and the cells just
            // above both ends are cleared with clearTileAndFix, which recomputes the turning
            // markers.
            if (type == 34) {
                if (itemState[idx] == 0) {
                    itemStartX[idx] = itemX[idx];
                    itemState[idx] = 2;
                } else if (itemState[idx] == 2) {
                    byte tile = getTile(itemX[idx] / 14, itemY[idx] / 14);
                    if (tile == 0) {
                        if (itemDirection[idx] == 1) {
                            // Worked: started at x 100 facing right, the tip is at 104, 108, 112
                            // on later ticks until its cell is not empty.
                            itemX[idx] += 4;
                        } else {
                            itemX[idx] -= 4;
                        }
                    } else {
                        if (tile == 10) {
                            itemX[idx] = -1979;
                            continue;
                        }

                        if (itemDirection[idx] == 1) {
                            for (int x = itemStartX[idx]; x < itemX[idx]; x += 7) {
                                if (getTile(x / 14, (itemY[idx] + 2) / 14) != 2) {
                                    setTile(x / 14, (itemY[idx] + 2) / 14, (byte) 4);
                                }
                            }

                            setTile(itemX[idx] / 14, (itemY[idx] + 2) / 14, (byte) 2);
                            setTile((itemStartX[idx] - 4) / 14, (itemY[idx] + 2) / 14, (byte) 2);
                            clearTileAndFix((itemX[idx] - 4) / 14, (itemY[idx] - 2) / 14);
                        }

                        if (itemDirection[idx] == 0) {
                            for (int x = itemStartX[idx]; x > itemX[idx]; x -= 7) {
                                if (getTile(x / 14, (itemY[idx] + 2) / 14) != 2) {
                                    setTile(x / 14, (itemY[idx] + 2) / 14, (byte) 4);
                                }
                            }

                            setTile(itemX[idx] / 14, (itemY[idx] + 2) / 14, (byte) 2);
                            setTile((itemStartX[idx] + 4) / 14, (itemY[idx] + 2) / 14, (byte) 2);
                            clearTileAndFix((itemX[idx] + 4) / 14, (itemY[idx] - 2) / 14);
                        }

                        clearTileAndFix(itemStartX[idx] / 14, (itemY[idx] - 2) / 14);
                        itemState[idx] = 1;
                    }
                }
            }

            // Kind 35 sets its lower end just below its sprite, then extends that end 4 pixels per
            // tick while the cell under its line is empty; the line's x is 2 pixels inside the
            // sprite on the side the item faces.
            if (type == 35) {
                if (itemState[idx] == 0) {
                    itemState[idx] = 2;
                    itemLimitY[idx] = itemY[idx] + itemHeight[idx];
                } else if (itemState[idx] == 2) {
                    int xOffset = itemX[idx] + itemWidth[idx] - 2;
                    if (itemDirection[idx] == 0) {
                        xOffset = itemX[idx] + 2;
                    }

                    byte tile = getTile(xOffset / 14, itemLimitY[idx] / 14);
                    if (tile == 0) {
                        itemLimitY[idx] += 4;
                    } else {
                        itemState[idx] = 1;
                    }
                }
            }

            // Kinds 20 and 25 idle in state 1. A walker sets state 0 with a start frame; the frame
            // counts up to 3 (5 for kind 25), jumps to -3 (-5) in state 2, counts back to 0, and
            // the item becomes ready again.
            if (type == 20) {
                if (itemState[idx] == 0) {
                    if (itemFrame[idx] < 3) {
                        itemFrame[idx]++;
                    } else {
                        itemFrame[idx] = -3;
                        itemState[idx] = 2;
                    }
                } else if (itemState[idx] == 2) {
                    if (itemFrame[idx] < 0) {
                        itemFrame[idx]++;
                    } else {
                        itemState[idx] = 1;
                    }
                }
            }

            if (type == 25) {
                if (itemState[idx] == 0) {
                    if (itemFrame[idx] < 5) {
                        itemFrame[idx]++;
                    } else {
                        itemFrame[idx] = -5;
                        itemState[idx] = 2;
                    }
                } else if (itemState[idx] == 2) {
                    if (itemFrame[idx] < 0) {
                        itemFrame[idx]++;
                    } else {
                        itemState[idx] = 1;
                    }
                }
            }
        }
    }

    private static int findFreeEnemySlot() {
        for (int idx = enemyFineX.length - 1; idx >= 0; idx--) {
            if (enemyFineX[idx] == -1979) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * Clears the flag on occupied slots and marks the bottom bar for redraw, since its command
     * icons depend on the selection.
     */
    private static void clearSelection() {
        selectedEnemy = -1;
        for (int idx = enemyFineX.length - 1; idx >= 0; idx--) {
            if (enemyFineX[idx] == -1979) continue;
            enemySelected[idx] = 0;
        }
        needsRedraw = true;
    }

    /**
     * Returns an enemy whose centre point lies within cursorWidth horizontally and cursorHeight
     * vertically of (x, y), or -1 if there is none.
     */
    private static int findEnemyAt(int x, int y) {
        int closestX = cursorWidth + 1;
        int closestY = cursorWidth + 1;
        int closestIndex = -1;

        for (int idx = enemyFineX.length - 1; idx >= 0; idx--) {
            if (enemyFineX[idx] == -1979) continue;

            int dx = x - enemyX[idx];
            if (Math.abs(dx) > cursorWidth) continue;

            // The vertical distance is measured to the walker's middle, half its height above the
            // feet.
            int dy = y - (enemyY[idx] - enemyHeight[idx] / 2);
            if (Math.abs(dy) > cursorHeight) continue;

            if (dx < closestX || dy < closestY) {
                closestX = dx;
                closestY = dy;
                closestIndex = idx;
            }
        }

        return closestIndex;
    }

    /**
     * Maps the action to a sprite; actions with no case, such as 1, keep whatever sprite the slot
     * had. Width, half width and height are refreshed from that sprite, and the animation restarts
     * at tick 0.
     */
    private static int setEnemySprite(int idx) {
        switch (enemyAction[idx]) {
            case 0:
                enemySprites[idx] = sprites[2];
                break;
            case 2:
                enemySprites[idx] = sprites[7];
                break;
            case 4:
                enemySprites[idx] = sprites[3];
                break;
            case 5:
                enemySprites[idx] = sprites[8];
                break;
            case 6:
                enemySprites[idx] = sprites[5];
                break;
            case 7:
                enemySprites[idx] = sprites[4];
                break;
            case 8:
                enemySprites[idx] = sprites[6];
                break;
            case 9:
                enemySprites[idx] = sprites[15];
                break;
            case 10:
                enemySprites[idx] = sprites[11];
                break;
            case 11:
                enemySprites[idx] = sprites[12];
                break;
            case 12:
                enemySprites[idx] = sprites[13];
                break;
            case 13:
                enemySprites[idx] = sprites[9];
                break;
            case 14:
                enemySprites[idx] = sprites[15];
                break;
            case 15:
                enemySprites[idx] = sprites[16];
                break;
            case 16:
                enemySprites[idx] = sprites[14];
                break;
            default:
                break;
        }

        enemyWidth[idx] = (byte) enemySprites[idx].getWidth();
        enemyHalfWidth[idx] = (byte) (enemyWidth[idx] / 2);
        enemyHeight[idx] = (byte) enemySprites[idx].getHeight();
        enemyFrameTick[idx] = 0;
        return -1;
    }

    /**
     * Flips the facing and sets the walking speed to 6 eighths of a pixel per tick in the new
     * direction.
     */
    private static void turnAround(int idx) {
        if (enemyFacing[idx] == 1) {
            enemyFacing[idx] = 0;
            enemyVelX[idx] = -6;
        } else {
            enemyFacing[idx] = 1;
            enemyVelX[idx] = 6;
        }
    }

    /**
     * Tries to move walker idx to the fine position (x, y). A probe 7 pixels ahead at the feet row
     * decides walls, edges and markers; the cell under the proposed feet decides landing. A queued
     * command that fits the terrain is started here and the move abandoned. onGroundX is true for
     * the horizontal step, which enables the gap test.
     */
    private void moveEnemy(int idx, int x, int y, boolean onGroundX) {
        enemyOnGround[idx] = false;

        int cellX = x >> 3;
        int cellY = y >> 3;

        if (enemyFacing[idx] == 1) {
            cellX += 7;
        } else {
            cellX -= 7;
        }

        // Probe indices below 0 become -1 so that getTile reports them as outside the map.
        byte sideTile = getTile(cellX > 0 ? cellX / 14 : -1, enemyY[idx] / 14);
        byte belowTile = getTile(enemyX[idx] / 14, cellY > 0 ? cellY / 14 : -1);

        int sideColumn = cellX > 0 ? cellX / 14 : -1;
        int sideRow = enemyY[idx] / 14;

        // two empty cells ahead mean a gap that a bridge can span
        boolean gapAhead = false;
        // Worked: with the probe column empty at the feet row and the row below, step reaches 2
        // and gapAhead is true; a non-empty cell in either stops the count.
        if (sideColumn >= 0 && sideColumn <= mapWidth - 1) {
            boolean solid = false;
            int step = 0;
            for (int row = sideRow; row < mapHeight && step < 2; step++, row++) {
                if (tileGrid[sideColumn][row] != 0) {
                    solid = true;
                    break;
                }
            }
            gapAhead = !solid && step >= 2;
        }

        // Landing: 1, 2 and 4 hold a walker up. When the move was downward the walker is marked
        // blocked and, if its feet are in the top half of a cell, lifted to the last pixel of the
        // cell above. Worked: enemyY 59 gives 59 % 14 = 3, so it moves up 4 to 55, where 55 % 14 =
        // 13.
        if (belowTile == 1 || belowTile == 2 || belowTile == 4) {
            enemyFallSpeed[idx] = 0;
            if (y > enemyFineY[idx]) {
                enemyBlocked[idx] = true;
                int rem = enemyY[idx] % 14;
                if (rem < 7) {
                    enemyY[idx] -= 1 + rem;
                    enemyFineY[idx] = enemyY[idx] << 3;
                }
                y = enemyFineY[idx];
            }
        } else {
            enemyBlocked[idx] = false;
        }

        // A queued command 2 starts at a gap ahead, but only on the horizontal step and only while
        // enemyBlocked is false.
        if (!enemyBlocked[idx] && onGroundX && gapAhead && enemyCommand[idx] == 2) {
            enemyCommand[idx] = 0;
            enemyAction[idx] = 2;
            enemyFrameTick[idx] = 0;
            setEnemySprite(idx);
            return;
        }

        // At a marker a queued 1 or 2 begins, otherwise the walker turns; at the map edge it
        // always turns; at a wall of 1 or 2 a queued 6 or 4 begins, otherwise it turns. Turning
        // keeps the old x but still commits the new y below.
        if (sideTile == 3) {
            if (enemyCommand[idx] == 1) {
                enemyCommand[idx] = 0;
                enemyAction[idx] = 1;
                enemyFrameTick[idx] = 0;
                setEnemySprite(idx);
                return;
            } else if (enemyCommand[idx] == 2) {
                enemyCommand[idx] = 0;
                enemyAction[idx] = 2;
                enemyFrameTick[idx] = 0;
                setEnemySprite(idx);
                return;
            } else {
                turnAround(idx);
                x = enemyFineX[idx];
                enemyOnGround[idx] = true;
            }
        } else if (sideTile == 10) {
            turnAround(idx);
            x = enemyFineX[idx];
            enemyOnGround[idx] = true;
        } else if (sideTile == 1 || sideTile == 2) {
            if (enemyCommand[idx] == 6) {
                enemyCommand[idx] = 0;
                enemyAction[idx] = 6;
                setEnemySprite(idx);

                if (enemyFacing[idx] == 0) {
                    enemyFineX[idx] -= 2;
                } else {
                    enemyFineX[idx] += 2;
                }
                enemyOnGround[idx] = false;
            } else if (enemyCommand[idx] == 4) {
                enemyCommand[idx] = 0;
                enemyAction[idx] = 4;
                setEnemySprite(idx);
                enemyOnGround[idx] = false;
            } else {
                turnAround(idx);
                x = enemyFineX[idx];
                enemyOnGround[idx] = true;
            }
        }

        enemyFineX[idx] = x;
        enemyFineY[idx] = y;
        enemyX[idx] = enemyFineX[idx] >> 3;
        enemyY[idx] = enemyFineY[idx] >> 3;
    }

    /**
     * Blanks the drawn cell and invalidates the buffer, so drawWorld repaints the whole view on
     * its next frame.
     */
    private void clearMapTile(int x, int y) {
        tileMap.setTile(0, x, y, 0);
        tileMap.bufferValid = false;
    }

    /**
     * One tick of walkers: spawning, item and pickup contact, animation, and then movement by
     * action.
     */
    private void updateEnemies() {
        if (animFrame < 6) {
            animFrame++;
        } else {
            animFrame = 0;
        }

        // While walkers remain to spawn the timer falls 40 ms per tick; each new walker starts
        // walking right at the spawn offset with a burst of 20 particles, and the next wait is
        // 1000 + (0 to 3) * 500 ms.
        if (spawnsLeft > 0) {
            if (spawnTimer <= 0) {
                int sx = spawnX + 9;
                int sy = spawnY + 19;
                int idx = findFreeEnemySlot();
                enemyX[idx] = sx;
                enemyY[idx] = sy;
                enemyFineX[idx] = sx << 3;
                enemyFineY[idx] = sy << 3;
                enemyVelX[idx] = 6;
                enemyPushX[idx] = 0;
                enemyFallSpeed[idx] = 0;
                enemyAction[idx] = 0;
                enemyCommand[idx] = 0;
                enemySelected[idx] = 0;
                enemyFacing[idx] = 1;
                setEnemySprite(idx);

                spawnBurst(sx, sy, 16770393, 20);

                spawnsLeft--;
                spawnTimer = 1000 + randomPositive(4) * 500;
            } else {
                spawnTimer -= 40;
            }
        }

        for (int idx = enemyFineX.length - 1; idx >= 0; idx--) {
            if (enemyFineX[idx] == -1979) continue;

            // Contact box from the walker's centre and feet. The test accepts dx from 0 to item
            // width + walker width, which holds exactly when the two boxes overlap horizontally,
            // edges touching included; dy works the same way vertically.
            int ex = enemyX[idx] - enemyHalfWidth[idx];
            int ey = enemyY[idx] - enemyHeight[idx];
            byte ew = enemyWidth[idx];
            byte eh = enemyHeight[idx];
            int slice = ew / 3;

            for (int item = itemX.length - 1; item >= 0; item--) {
                if (itemX[item] == -1979) continue;

                int dx = ex + ew - itemX[item];
                if (dx < 0 || dx > itemWidth[item] + ew) continue;

                int dy = ey + eh - itemY[item];
                if (dy < 0 || dy > itemHeight[item] + eh) continue;

                // Kind 36 blocks in every state: the walker is turned away from it and pushed one
                // pixel back on each tick of contact.
                if (itemKind[item] == 36) {
                    if (enemyX[idx] < itemX[item]) {
                        if (enemyFacing[idx] == 1) {
                            turnAround(idx);
                        }
                        enemyX[idx]--;
                        enemyFineX[idx] = enemyX[idx] << 3;
                    }
                    if (enemyX[idx] >= itemX[item]) {
                        if (enemyFacing[idx] == 0) {
                            turnAround(idx);
                        }
                        enemyX[idx]++;
                        enemyFineX[idx] = enemyX[idx] << 3;
                    }
                } else if (itemState[item] == 1) {
                    // Kind 20 catches walkers heading right once their centre is 6 pixels past the
                    // item's left edge, and restarts the item's animation.
                    if (itemKind[item] == 20 && enemyFacing[idx] == 1) {
                        if (enemyAction[idx] < 9 && enemyX[idx] - (itemX[item] + 6) >= 0) {
                            itemState[item] = 0;
                            itemFrame[item] = 0;
                            enemyAction[idx] = 9;
                            enemyFrameTick[idx] = 0;
                            setEnemySprite(idx);
                        }
                    } else if (itemKind[item] == 21) {
                        if (enemyAction[idx] < 9) {
                            int diff = enemyX[idx] - (itemX[item] + itemWidth[item] / 2);
                            if (diff >= -2 && diff <= 2) {
                                enemyAction[idx] = 10;
                                enemyFrameTick[idx] = 0;
                                setEnemySprite(idx);
                            }
                        }
                    } else if (itemKind[item] == 22) {
                        // Kind 22 launches one sprite particle upward with speed and drift from
                        // random values, lasting 14 to 18 ticks.
                        if (enemyAction[idx] < 9) {
                            int speed = randomInt(5);
                            int spread = randomPositive(7);
                            int shot;
                            if ((shot = addEffect(enemyX[idx], enemyY[idx] - enemyHeight[idx], speed * (spread / 3), -42,
                                    (speed <= 0 ? -1 : 1) * randomPositive(2), 10, 2 + randomPositive(2), 0)) == -1) {
                                // no free slot: take over an active effect without a sprite
                                shot = -1;
                                for (int eff = effectX.length - 1; eff >= 0; eff--) {
                                    if (effectX[eff] == -1979 || effectSprites[eff] != null) continue;
                                    effectX[eff] = -1979;
                                    shot = eff;
                                    break;
                                }
                            }
                            effectLife[shot] = 14 + randomPositive(5);
                            effectSprites[shot] = sprites[10];
                            enemyAction[idx] = 11;
                            enemyFrameTick[idx] = 0;
                            setEnemySprite(idx);
                        }
                    } else if (itemKind[item] == 23) {
                        // Kinds 23 and 27 catch a walker whose box reaches no deeper than two
                        // thirds of the item's height; the shift applies after the division, so
                        // height 30 gives 10 << 1 = 20.
                        if (enemyAction[idx] < 9 && dy <= itemHeight[item] / 3 << 1) {
                            enemyAction[idx] = 12;
                            enemyFrameTick[idx] = 0;
                            setEnemySprite(idx);
                        }
                    } else if (itemKind[item] == 24) {
                        if (enemyAction[idx] < 9) {
                            // Kind 24 catches a walker whose centre is within 2 pixels of the
                            // point 17 pixels past the item's left edge.
                            int diff = enemyX[idx] - (itemX[item] + 17);
                            if (diff >= -2 && diff <= 2) {
                                enemyAction[idx] = 13;
                                enemyFrameTick[idx] = 0;
                                setEnemySprite(idx);
                            }
                        }
                    } else if (itemKind[item] == 25) {
                        // Kind 25 catches a walker lying inside the item with at least a third of
                        // its own width to spare on each side, and resets the item to state 0 at
                        // frame 2.
                        if (enemyAction[idx] < 9 && dx >= ew + slice && dx <= itemWidth[item] - slice) {
                            itemState[item] = 0;
                            itemFrame[item] = 2;
                            enemyAction[idx] = 14;
                            enemyFrameTick[idx] = 0;
                            setEnemySprite(idx);
                        }
                    } else if (itemKind[item] == 26 && enemyFacing[idx] == 1) {
                        // Kind 26 catches a walker heading right once its right edge is 7 pixels
                        // into the item.
                        if (enemyAction[idx] < 9 && dx >= 7) {
                            enemyAction[idx] = 15;
                            enemyFrameTick[idx] = 0;
                            setEnemySprite(idx);
                        }
                    } else if (itemKind[item] == 27) {
                        if (enemyAction[idx] < 9 && dy <= itemHeight[item] / 3 << 1) {
                            enemyAction[idx] = 16;
                            enemyFrameTick[idx] = 0;
                            setEnemySprite(idx);
                        }
                    } else if (itemKind[item] == 35) {
                        enemyX[idx] = itemX[item] + itemWidth[item] + 5;
                        if (itemDirection[item] == 0) {
                            enemyX[idx] = itemX[item] - 5;
                        }
                        enemyFineX[idx] = enemyX[idx] << 3;
                        enemyAction[idx] = 7;
                        enemyTarget[idx] = item;
                        setEnemySprite(idx);
                    }
                }
            }

            // Recomputed because item contact may have moved the walker or changed its sprite.
            ex = enemyX[idx] - enemyHalfWidth[idx];
            ey = enemyY[idx] - enemyHeight[idx];
            ew = enemyWidth[idx];
            eh = enemyHeight[idx];

            // Pickups use a fixed 17-pixel icon size in the box test. Collecting adds pickupValue
            // to the slot named by pickupKind, first resetting a hidden or negative count to 0,
            // and then frees the pickup.
            for (int item = pickupX.length - 1; item >= 0; item--) {
                if (pickupX[item] == -1979) continue;

                int dx = ex + ew - pickupX[item];
                if (dx < 0 || dx > ew + 17) continue;

                int dy = ey + eh - pickupY[item];
                if (dy < 0 || dy > eh + 17) continue;

                if (inventory[pickupKind[item]] < 0) {
                    inventory[pickupKind[item]] = 0;
                }

                inventory[pickupKind[item]] += pickupValue[item];
                needsRedraw = true;
                spawnBurst(pickupX[item], pickupY[item], 15983453, 10);
                pickupX[item] = -1979;
            }

            // Number of ticks each action lasts before the end handling below; actions with no
            // case get 0 and reach that handling at once.
            byte action = enemyAction[idx];
            int maxFrames = 0;
            switch (action) {
                case 0:
                    maxFrames = 8;
                    break;
                case 2:
                case 4:
                case 5:
                case 6:
                case 7:
                case 9:
                case 10:
                case 14:
                    maxFrames = 4;
                    break;
                case 8:
                case 13:
                    maxFrames = 8;
                    break;
                case 11:
                case 12:
                    maxFrames = 12;
                    break;
                case 15:
                    maxFrames = 9;
                    break;
                case 16:
                    maxFrames = 8;
                    break;
                default:
                    break;
            }

            // While the action runs its tick advances, and ending animations emit their particles
            // on every tick.
            if (enemyFrameTick[idx] < maxFrames - 1) {
                enemyFrameTick[idx]++;

                if (enemyAction[idx] == 9) {
                    spawnExplosion(enemyX[idx], enemyY[idx], 16711680, 20);
                }

                // Action 10 throws 20 dust particles per tick, each lasting 9 to 11 ticks.
                if (enemyAction[idx] == 10) {
                    int x = enemyX[idx];
                    int y = enemyY[idx];
                    for (int count = 19; count >= 0; count--) {
                        int shotSpeed = randomInt(5);
                        int shotRand = randomPositive(7);
                        int slot;
                        if ((slot = addEffect(x, y - shotRand, shotSpeed * (shotRand / 4), -35, shotSpeed <= 0 ? -1 : 1,
                                10, 2 + randomPositive(2), dustColors[randomPositive(3)])) != -1) {
                            effectLife[slot] = 9 + randomPositive(3);
                        }
                    }
                }

                // Action 11 emits 5 particles per tick from near the top of the walker, just
                // inside its right side.
                if (enemyAction[idx] == 11) {
                    spawnExplosion(enemyX[idx] + enemyHalfWidth[idx] - 2, enemyY[idx] - enemyHeight[idx] + 1, 16711680, 5);
                }

                if (enemyAction[idx] == 12) {
                    int x = enemyX[idx];
                    int y = enemyY[idx] + 1;
                    for (int count = 7; count >= 0; count--) {
                        int shotSpeed = randomInt(5);
                        int shotRand = randomPositive(7);
                        int slot;
                        if ((slot = addEffect(x + randomInt(7), y - 2, shotSpeed * (shotRand / 2), -14,
                                shotSpeed <= 0 ? -randomPositive(2) : randomPositive(2), 5, 2 + randomPositive(2),
                                9510712)) != -1) {
                            effectLife[slot] = 6 + randomPositive(3);
                        }
                    }
                }

                if (enemyAction[idx] == 13) {
                    int x = enemyX[idx];
                    int y = enemyY[idx];
                    for (int count = 9; count >= 0; count--) {
                        int shotSpeed = randomInt(5);
                        int shotRand = randomPositive(7);
                        int slot;
                        if ((slot = addEffect(x, y - shotRand, shotSpeed * (shotRand / 4), -21, shotSpeed <= 0 ? -1 : 1,
                                10, 2 + randomPositive(2), 0)) != -1) {
                            effectLife[slot] = 6 + randomPositive(3);
                        }
                    }
                }

                if (enemyAction[idx] == 14) {
                    int x = enemyX[idx];
                    int y = enemyY[idx];
                    for (int count = 19; count >= 0; count--) {
                        int shotSpeed = randomInt(5);
                        int shotRand = randomPositive(7);
                        int slot;
                        if ((slot = addEffect(x, y - shotRand, shotSpeed * (shotRand / 2), -14,
                                shotSpeed <= 0 ? -randomPositive(2) : randomPositive(2), 5, 2 + randomPositive(2),
                                16711680)) != -1) {
                            effectLife[slot] = 9 + randomPositive(3);
                        }
                    }
                }

                if (enemyAction[idx] == 15) {
                    spawnExplosion(enemyX[idx], enemyY[idx], 16711680, 10);
                }

                if (enemyAction[idx] == 16) {
                    int x = enemyX[idx];
                    int y = enemyY[idx];
                    for (int count = 4; count >= 0; count--) {
                        int shotSpeed = randomInt(5);
                        int shotRand = randomPositive(7);
                        int slot;
                        if ((slot = addEffect(x + shotSpeed, y - shotRand, shotSpeed * (shotRand / 4), -21,
                                shotSpeed <= 0 ? -1 : 1, 10, 2 + randomPositive(2), 16711680)) != -1) {
                            effectLife[slot] = 4 + randomPositive(3);
                        }
                    }
                }
            } else {
                // Ending animations free the slot when they finish. If that walker was selected,
                // the cursor is moved to it before the selection is cleared, since focusOnSelected
                // reads selectedEnemy.
                if (enemyAction[idx] >= 9) {
                    enemyFineX[idx] = -1979;
                    if (enemySelected[idx] == 1) {
                        this.focusOnSelected();
                        clearSelection();
                    }
                    continue;
                }

                enemyFrameTick[idx] = 0;

                // Action 8 leaves a kind-36 blocker 10 pixels ahead and 17 above the feet, but
                // only over a cell holding 1 or 2, and then returns to walking.
                if (action == 8) {
                    int tx = enemyX[idx];
                    if (enemyFacing[idx] == 1) {
                        tx += 10;
                    }
                    if (enemyFacing[idx] == 0) {
                        tx -= 10;
                    }
                    byte tile = getTile(tx / 14, (enemyY[idx] + 2) / 14);
                    if (tile == 1 || tile == 2) {
                        addItem(tx, enemyY[idx] - 17, (char) 36, enemyFacing[idx]);
                    }

                    enemyCommand[idx] = 0;
                    enemyAction[idx] = 0;
                    enemyFrameTick[idx] = 0;
                    setEnemySprite(idx);
                    if (selectedEnemy == idx) {
                        needsRedraw = true;
                    }
                    continue;
                }

                // Action 1 leaves a kind-35 item 4 pixels right of the centre when facing right,
                // or 16 pixels left when facing left, 6 pixels above the feet, and then returns to
                // walking.
                if (action == 1) {
                    int tx = enemyX[idx] + 4;
                    if (enemyFacing[idx] == 0) {
                        tx = enemyX[idx] - 16;
                    }
                    addItem(tx, enemyY[idx] - 6, (char) 35, enemyFacing[idx]);

                    enemyCommand[idx] = 0;
                    enemyAction[idx] = 0;
                    enemyFrameTick[idx] = 0;
                    setEnemySprite(idx);
                    if (selectedEnemy == idx) {
                        needsRedraw = true;
                    }
                    continue;
                }

                // Action 2 leaves a kind-34 item 8 pixels ahead, one pixel below the feet, then
                // turns the walker around before it walks on.
                if (action == 2) {
                    int tx = enemyX[idx] + 7 + 1;
                    if (enemyFacing[idx] == 0) {
                        tx = enemyX[idx] - 7 - 1;
                    }
                    addItem(tx, enemyY[idx] + 1, (char) 34, enemyFacing[idx]);

                    enemyCommand[idx] = 0;
                    enemyAction[idx] = 0;
                    enemyFrameTick[idx] = 0;
                    turnAround(idx);
                    setEnemySprite(idx);
                    if (selectedEnemy == idx) {
                        needsRedraw = true;
                    }
                    continue;
                }
            }

            // Movement for every action that is not a stationary ending animation. Action 15 walks
            // faster (9), and action 12 starts each tick with a fall speed of 3.
            if (enemyAction[idx] != 9 && enemyAction[idx] != 10 && enemyAction[idx] != 14) {
                if (enemyAction[idx] == 15) {
                    enemyVelX[idx] = 9;
                }

                if (enemyAction[idx] == 12) {
                    enemyFallSpeed[idx] = 3;
                }

                if (action != 8 && action != 2) {
                    // Action 6 digs sideways one eighth of a pixel per tick, throwing dust once
                    // per animation loop.
                    if (action == 6) {
                        if (enemyFrameTick[idx] == 0) {
                            int x = enemyX[idx] + (enemyFacing[idx] == 1 ? enemyHalfWidth[idx] : -enemyHalfWidth[idx]);
                            int y = enemyY[idx];
                            byte facing = enemyFacing[idx];
                            for (int count = 4; count >= 0; count--) {
                                int shotSpeed = randomPositive(5) * (facing == 0 ? 1 : -1);
                                int shotRand = randomPositive(14);
                                int slot;
                                if ((slot = addEffect(x, y - shotRand, shotSpeed * (shotRand / 3), -21,
                                        shotSpeed <= 0 ? -randomPositive(2) : randomPositive(2), 7,
                                        2 + randomPositive(2), dustColors[randomPositive(3)])) != -1) {
                                    effectLife[slot] = 9 + randomPositive(3);
                                }
                            }
                        }

                        if (enemyFacing[idx] == 0) {
                            enemyFineX[idx]--;
                        } else {
                            enemyFineX[idx]++;
                        }

                        enemyX[idx] = enemyFineX[idx] >> 3;
                        int checkX = enemyX[idx];
                        if (enemyFacing[idx] == 1) {
                            checkX += 7;
                        } else {
                            checkX -= 7;
                        }

                        // The probe 7 pixels ahead ends the dig when it is not in a 1 cell, and
                        // any other non-empty cell also pushes the walker 24 pixels back. When the
                        // probe reaches the far pixel of its cell (0 going left, 13 going right),
                        // that cell is cleared from the grid and from the drawn map.
                        byte tile = getTile(checkX / 14, enemyY[idx] / 14);
                        if (tile != 1) {
                            enemyAction[idx] = 0;
                            setEnemySprite(idx);

                            if (tile != 0) {
                                if (enemyFacing[idx] == 0) {
                                    enemyX[idx] += 24;
                                } else {
                                    enemyX[idx] -= 24;
                                }

                                enemyFineX[idx] = enemyX[idx] << 3;
                            }

                            if (selectedEnemy == idx) {
                                needsRedraw = true;
                            }
                        } else if (enemyFacing[idx] == 0 && checkX % 14 == 0 || enemyFacing[idx] == 1 && checkX % 14 == 13) {
                            clearTileAndFix(checkX / 14, enemyY[idx] / 14);
                            this.clearMapTile(checkX / 14, enemyY[idx] / 14);

                            if (enemyFacing[idx] == 0) {
                                if (getTile((checkX - 1) / 14, enemyY[idx] / 14) == 1) {
                                    enemyX[idx]--;
                                }
                            } else if (getTile((checkX + 1) / 14, enemyY[idx] / 14) == 1) {
                                enemyX[idx]++;
                            }

                            enemyFineX[idx] = enemyX[idx] << 3;
                        }
                    } else if (action == 5) {
                        // Action 5 digs down 2 eighths of a pixel per tick. Falling below the map
                        // frees the slot; a cell that is not 1 ends the dig; reaching the last
                        // pixel row of a cell (y % 14 == 13) clears it and drops the walker 2
                        // pixels into the next.
                        if (enemyFrameTick[idx] == 0) {
                            int x = enemyX[idx];
                            int y = enemyY[idx] + enemyHeight[idx] / 2;
                            for (int count = 4; count >= 0; count--) {
                                int shotSpeed = randomInt(5);
                                int shotRand = randomPositive(14);
                                int slot;
                                if ((slot = addEffect(x, y - shotRand, shotSpeed * (shotRand / 3), -35,
                                        shotSpeed <= 0 ? -randomPositive(2) : randomPositive(2), 10,
                                        2 + randomPositive(2), sparkColors[randomPositive(3)])) != -1) {
                                    effectLife[slot] = 9 + randomPositive(3);
                                }
                            }
                        }

                        enemyFineY[idx] += 2;
                        enemyY[idx] = enemyFineY[idx] >> 3;

                        if (enemyY[idx] > mapPixelHeight) {
                            enemyFineX[idx] = -1979;
                        } else {
                            byte tile = getTile(enemyX[idx] / 14, enemyY[idx] / 14);
                            if (tile != 1) {
                                enemyAction[idx] = 0;
                                setEnemySprite(idx);
                                if (selectedEnemy == idx) {
                                    needsRedraw = true;
                                }
                            } else if (enemyY[idx] % 14 == 13) {
                                clearTileAndFix(enemyX[idx] / 14, enemyY[idx] / 14);
                                this.clearMapTile(enemyX[idx] / 14, enemyY[idx] / 14);

                                enemyY[idx] += 2;
                                enemyFineY[idx] = enemyY[idx] << 3;
                            }
                        }
                    } else if (action == 4) {
                        // Action 4 moves up 7 eighths per tick. A 1 or 2 above the head, or an
                        // empty cell 14 pixels to the facing side a third of the height below the
                        // feet, ends it with a sideways push of 12 eighths toward the facing side.
                        enemyFineY[idx] -= 7;
                        enemyY[idx] = enemyFineY[idx] >> 3;

                        byte topTile = getTile(enemyX[idx] / 14, (enemyY[idx] - enemyHeight[idx]) / 14);
                        byte leftTile = getTile((enemyX[idx] - 14) / 14, (enemyY[idx] + enemyHeight[idx] / 3) / 14);
                        byte rightTile = getTile((enemyX[idx] + 14) / 14, (enemyY[idx] + enemyHeight[idx] / 3) / 14);

                        if (topTile == 1 || topTile == 2) {
                            enemyAction[idx] = 0;
                            setEnemySprite(idx);
                            enemyPushX[idx] = 12;
                            if (enemyFacing[idx] == 0) {
                                enemyPushX[idx] = -12;
                            }
                            if (selectedEnemy == idx) {
                                needsRedraw = true;
                            }
                        }
                        if (enemyFacing[idx] == 0 && leftTile == 0) {
                            enemyAction[idx] = 0;
                            setEnemySprite(idx);
                            enemyPushX[idx] = -12;
                            if (selectedEnemy == idx) {
                                needsRedraw = true;
                            }
                        }
                        if (enemyFacing[idx] == 1 && rightTile == 0) {
                            enemyAction[idx] = 0;
                            setEnemySprite(idx);
                            enemyPushX[idx] = 12;
                            if (selectedEnemy == idx) {
                                needsRedraw = true;
                            }
                        }
                    } else if (action == 7) {
                        // Action 7 slides down 7 eighths per tick until the feet are within 2
                        // pixels of the item's lower end.
                        if (enemyY[idx] + 2 < itemLimitY[enemyTarget[idx]]) {
                            enemyFineY[idx] += 7;
                            enemyY[idx] = enemyFineY[idx] >> 3;
                        } else {
                            enemyAction[idx] = 0;
                            setEnemySprite(idx);
                            if (selectedEnemy == idx) {
                                needsRedraw = true;
                            }
                        }
                    } else {
                        // Walking and falling: a fall that would take the feet past the map's
                        // bottom frees the slot. Otherwise the vertical step is tried first; in
                        // the air the fall speed grows by 3 while below 14 (0, 3, ..., 15), and
                        // once landed the fall speed and push reset and the horizontal step is
                        // tried.
                        if ((enemyFineY[idx] + enemyFallSpeed[idx] >> 3) >= mapPixelHeight) {
                            enemyFineX[idx] = -1979;
                        } else {
                            int testX = enemyFineX[idx] + enemyPushX[idx];
                            int testY = enemyFineY[idx] + enemyFallSpeed[idx];
                            this.moveEnemy(idx, testX, testY, false);

                            if (!enemyBlocked[idx]) {
                                if (enemyFallSpeed[idx] < 14) {
                                    enemyFallSpeed[idx] += 3;
                                }
                            } else {
                                enemyFallSpeed[idx] = 1;
                                enemyPushX[idx] = 0;
                                this.moveEnemy(idx, enemyFineX[idx] + enemyVelX[idx], enemyFineY[idx], true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Highest free slot first, -1 when all 100 are taken.
     */
    private static int findFreePickupSlot() {
        for (int i = pickupX.length - 1; i >= 0; i--) {
            if (pickupX[i] == -1979) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The bob timer cycles -4..4; drawWorld lowers the icon by abs(timer) / 2, that is 0 to 2
     * pixels.
     */
    private static void updatePickups() {
        for (int i = pickupX.length - 1; i >= 0; i--) {
            if (pickupX[i] == -1979) continue;

            if (pickupTimer[i] < 4) {
                pickupTimer[i]++;
            } else {
                pickupTimer[i] = -4;
            }
        }
    }

    /**
     * Takes the highest free slot and returns it, or -1 when all 200 are in use. Default life is 3
     * to 5 ticks, and sprite and image are cleared, so callers set those after the call when they
     * want them.
     */
    private static int addEffect(int x, int y, int velX, int velY, int accX, int accY, int size, int color) {
        for (int i = effectX.length - 1; i >= 0; i--) {
            if (effectX[i] == -1979) {
                effectX[i] = x;
                effectY[i] = y;
                effectVelX[i] = velX;
                effectVelY[i] = velY;
                effectAccX[i] = accX;
                effectAccY[i] = accY;
                effectSize[i] = size;
                effectColor[i] = color;
                effectLife[i] = 3 + randomPositive(3);
                effectImages[i] = null;
                effectSprites[i] = null;
                return i;
            }
        }
        return -1;
    }

    /**
     * A particle moves once for each tick of life and is freed on the tick after life reaches 0.
     * Position uses velocity / 10 with truncation, so speeds under 10 tenths do not move it until
     * acceleration builds them up.
     */
    private static void updateEffects() {
        for (int i = effectX.length - 1; i >= 0; i--) {
            if (effectX[i] == -1979) continue;

            if (effectLife[i] <= 0) {
                effectX[i] = -1979;
                continue;
            }

            effectLife[i]--;
            effectX[i] += effectVelX[i] / 10;
            effectY[i] += effectVelY[i] / 10;
            effectVelX[i] += effectAccX[i];
            effectVelY[i] += effectAccY[i];
        }
    }

    /**
     * Sprite particles cycle effectFrame 0..3 and show frame effectFrame / 2; plain squares are
     * centred on the particle's point.
     */
    private static void drawEffects(Graphics g) {
        for (int i = effectX.length - 1; i >= 0; i--) {
            if (effectX[i] == -1979) continue;

            int offset = effectSize[i] / 2;
            int drawY = effectY[i] - cameraY;

            if (effectSprites[i] != null) {
                effectSprites[i].setPosition(effectX[i] + offset - cameraX, drawY + offset);
                effectSprites[i].setFrame(effectFrame[i] / 2);

                if (effectFrame[i] < 3) {
                    effectFrame[i]++;
                } else {
                    effectFrame[i] = 0;
                }

                effectSprites[i].paint(g);
            } else if (effectImages[i] != null) {
                g.drawImage(effectImages[i], effectX[i] + offset - cameraX, drawY + offset,
                        Graphics.VCENTER | Graphics.HCENTER);
            } else {
                g.setColor(effectColor[i]);
                g.fillRect(effectX[i] - offset - cameraX, drawY - offset,
                        effectSize[i], effectSize[i]);
            }
        }
    }

    /**
     * Velocities are multiples of 8 from -24 to 24 tenths, and each axis accelerates by 1 in its
     * own direction, so the burst spreads outward; a zero velocity gets -1.
     */
    private static void spawnBurst(int x, int y, int color, int count) {
        for (int i = count - 1; i >= 0; i--) {
            int velX = randomInt(4) << 3;
            int velY = randomInt(4) << 3;
            addEffect(x, y, velX, velY, velX <= 0 ? -1 : 1, velY <= 0 ? -1 : 1, 2 + randomPositive(2), color);
        }
    }

    /**
     * Launches upward at -35 tenths with gravity 10. Worked: the particle rises 3, 2, 1, 0 pixels
     * on successive ticks, then moves 0, 1, 2, 3 pixels down, over a life of 9 to 11 ticks.
     */
    private static void spawnExplosion(int x, int y, int color, int count) {
        for (int i = count - 1; i >= 0; i--) {
            int speed = randomInt(5);
            int rand = randomPositive(7);
            int slot;
            if ((slot = addEffect(x, y - rand, speed * (rand / 4), -35, speed <= 0 ? -1 : 1, 10,
                    2 + randomPositive(2), color)) != -1) {
                effectLife[slot] = 9 + randomPositive(3);
            }
        }
    }

    /**
     * Frame step scheduled through callSerially. A call under 40 ms after the last frame only
     * reschedules itself; when another displayable is current nothing is scheduled, and showNotify
     * restarts the chain. States that break out of the switch record the frame time and sleep
     * briefly.
     */
    public final void run() {
        Thread.yield();
        if (System.currentTimeMillis() - lastFrameTime < 40L) {
            Display.getDisplay(GameMidlet.midlet).callSerially(this);
            return;
        }
        if (Display.getDisplay(GameMidlet.midlet).getCurrent() != this) {
            return;
        }

        switch (screenState) {
            // Splash countdown, then a switch to state 17 with "/s.png" as background; loading
            // begins on the next call.
            case 1:
                if (splashTimer > 0) {
                    splashTimer -= 40;
                } else {
                    screenState = 17;
                    splashImage = null;
                    splashImage = this.loadImage("/s.png");
                    splashTimer = 0;
                    this.repaint();
                }
                Display.getDisplay(GameMidlet.midlet).callSerially(this);
                break;

            // Lets the remaining particles finish, then moves on to loading.
            case 2:
                updateEffects();
                if (countActive(effectX) == 0) {
                    screenState = 17;
                }
                this.repaint();
                Display.getDisplay(GameMidlet.midlet).callSerially(this);
                break;

            // Reschedules only while an arrow nudge is running; when both offsets are 0 the chain
            // stops, and key presses restart it through requestRedraw.
            case 3:
                if (leftArrowOffset == 0 && rightArrowOffset == 0) {
                    break;
                }
                if (leftArrowOffset != 0) leftArrowOffset++;
                if (rightArrowOffset != 0) rightArrowOffset++;
                this.repaint();
                Display.getDisplay(GameMidlet.midlet).callSerially(this);
                break;

            // The pause menu keeps the loop running so that the world stays drawn beneath it.
            case 4:
                if (leftArrowOffset != 0) leftArrowOffset++;
                if (rightArrowOffset != 0) rightArrowOffset++;
                this.repaint();
                Display.getDisplay(GameMidlet.midlet).callSerially(this);
                break;

            case 5:
                if (!showingDialog && screenState != 4 && screenState != 19) {
                    // Updates are skipped while the intro text is shown.
                    input:
                    {
                        // keyFlags uses the GameCanvas key-state bits, but it is maintained by
                        // keyPressed and keyReleased.
                        if (screenState == 5) {
                            moveLeft = (keyFlags & GameCanvas.LEFT_PRESSED) != 0;
                            moveRight = (keyFlags & GameCanvas.RIGHT_PRESSED) != 0;
                            moveUp = (keyFlags & GameCanvas.UP_PRESSED) != 0;
                            moveDown = (keyFlags & GameCanvas.DOWN_PRESSED) != 0;
                            actionPressed = (keyFlags & GameCanvas.FIRE_PRESSED) != 0;

                            if (selectedEnemy != -1) {
                                // keep the selected enemy in view
                                int scrollSpeed = 1;
                                // The camera follows the selected walker by 1 pixel per tick (2 in
                                // fast forward), plus one more when the walker heads out of view,
                                // keeping it about half a screen from the edges.
                                if (fastForward) {
                                    scrollSpeed++;
                                }

                                if (enemyX[selectedEnemy] - 66 < cameraX) {
                                    cameraX -= scrollSpeed;
                                    if (enemyFacing[selectedEnemy] == 0 && enemyX[selectedEnemy] - 66 < cameraX) {
                                        cameraX--;
                                    }
                                }

                                if (enemyX[selectedEnemy] + 66 > cameraX + 132) {
                                    cameraX += scrollSpeed;
                                    if (enemyFacing[selectedEnemy] == 1 && enemyX[selectedEnemy] + 66 > cameraX + 132) {
                                        cameraX++;
                                    }
                                }

                                if (enemyY[selectedEnemy] - 88 < cameraY) {
                                    cameraY -= scrollSpeed;
                                }

                                if (enemyY[selectedEnemy] + enemyHeight[selectedEnemy] + 88 > cameraY + 176) {
                                    cameraY += scrollSpeed;
                                }

                                clampCamera();

                                // Key 0 deselects, leaving the cursor on the walker. Command keys
                                // work only on a walker that is walking with nothing queued; each
                                // costs one unit from inventory slot key - 1, and an empty slot
                                // ends input handling for this tick while the updates still run.
                                if (key0Pressed) {
                                    this.focusOnSelected();
                                    clearSelection();
                                    clearKeys();
                                } else if (enemyAction[selectedEnemy] == 0 && enemyCommand[selectedEnemy] == 0) {
                                    if (key1Pressed) {
                                        if (inventory[0] <= 0) {
                                            break input;
                                        }
                                        inventory[0]--;
                                        enemyCommand[selectedEnemy] = 1;
                                        this.focusOnSelected();
                                        clearSelection();
                                        keyFlags = 0;
                                    }

                                    if (key2Pressed) {
                                        if (inventory[1] <= 0) {
                                            break input;
                                        }
                                        inventory[1]--;
                                        enemyCommand[selectedEnemy] = 2;
                                        this.focusOnSelected();
                                        clearSelection();
                                        keyFlags = 0;
                                    }

                                    if (key3Pressed) {
                                        if (inventory[2] <= 0) {
                                            break input;
                                        }
                                        inventory[2]--;
                                        // Key 3 starts its action at once instead of queueing a
                                        // command.
                                        enemyAction[selectedEnemy] = 8;
                                        setEnemySprite(selectedEnemy);
                                        this.focusOnSelected();
                                        clearSelection();
                                        keyFlags = 0;
                                    }

                                    if (key4Pressed) {
                                        if (inventory[3] <= 0) {
                                            break input;
                                        }
                                        inventory[3]--;
                                        enemyCommand[selectedEnemy] = 4;
                                        this.focusOnSelected();
                                        clearSelection();
                                        keyFlags = 0;
                                    }

                                    if (key5Pressed) {
                                        if (inventory[4] <= 0) {
                                            break input;
                                        }
                                        inventory[4]--;
                                        // snap to the middle of the tile before digging down
                                        int startX = enemyX[selectedEnemy];
                                        // Worked: x 100 gives 100 / 14 * 14 = 98 and then 98 + 7 =
                                        // 105, the centre of that cell; the feet then go 2 pixels
                                        // down into the cell below before digging starts.
                                        enemyX[selectedEnemy] = startX / 14 * 14;
                                        if (startX < enemyX[selectedEnemy]) {
                                            enemyX[selectedEnemy] -= 7;
                                        } else {
                                            enemyX[selectedEnemy] += 7;
                                        }
                                        enemyFineX[selectedEnemy] = enemyX[selectedEnemy] << 3;
                                        enemyY[selectedEnemy] += 2;
                                        enemyFineY[selectedEnemy] = enemyY[selectedEnemy] << 3;
                                        enemyAction[selectedEnemy] = 5;
                                        setEnemySprite(selectedEnemy);
                                        this.focusOnSelected();
                                        clearSelection();
                                        keyFlags = 0;
                                    }

                                    // When key 6 is not the key, flags are cleared so a command
                                    // key acts once per press.
                                    if (key6Pressed) {
                                        if (inventory[5] > 0) {
                                            inventory[5]--;
                                            enemyCommand[selectedEnemy] = 6;
                                            this.focusOnSelected();
                                            clearSelection();
                                            keyFlags = 0;
                                            clearKeys();
                                        }
                                    } else {
                                        clearKeys();
                                    }
                                }
                            } else {
                                // Cursor mode. Each tick moves by the velocity, takes 1 off it
                                // toward zero, then adds 2 per held direction while under 4.
                                // Worked: holding left moves 0, 2, 3, 4, 5 pixels on successive
                                // ticks and then alternates 4 and 5; the cursor is clamped to the
                                // map.
                                followCursor();

                                if (cursorVelX != 0) {
                                    cursorX += cursorVelX;

                                    if (cursorX < 0) {
                                        cursorX = 0;
                                    }

                                    if (cursorX + cursorWidth > mapPixelWidth) {
                                        cursorX = mapPixelWidth - cursorWidth;
                                    }

                                    if (cursorVelX < 0) {
                                        cursorVelX++;
                                    } else {
                                        cursorVelX--;
                                    }
                                }

                                if (cursorVelY != 0) {
                                    cursorY += cursorVelY;

                                    if (cursorY < 0) {
                                        cursorY = 0;
                                    }

                                    if (cursorY + cursorHeight > mapPixelHeight) {
                                        cursorY = mapPixelHeight - cursorHeight;
                                    }

                                    if (cursorVelY < 0) {
                                        cursorVelY++;
                                    } else {
                                        cursorVelY--;
                                    }
                                }

                                if (moveLeft && cursorVelX > -4) {
                                    cursorVelX -= 2;
                                }

                                if (moveRight && cursorVelX < 4) {
                                    cursorVelX += 2;
                                }

                                if (moveUp && cursorVelY > -4) {
                                    cursorVelY -= 2;
                                }

                                if (moveDown && cursorVelY < 4) {
                                    cursorVelY += 2;
                                }

                                if (actionPressed) {
                                    // Fire selects the walker nearest the cursor's centre, if
                                    // there is one; keyFlags is cleared so one press selects once.
                                    int idx = findEnemyAt(cursorX + cursorWidth / 2, cursorY + cursorHeight / 2);
                                    if (idx != -1) {
                                        clearSelection();
                                        enemySelected[idx] = 1;
                                        needsRedraw = true;
                                        selectedEnemy = idx;
                                    }
                                    keyFlags = 0;
                                    clearKeys();
                                }
                            }
                        }
                    }

                    // Update order: walkers, pickups, items, particles, then the clock, whose tick
                    // may end the level.
                    this.updateEnemies();
                    updatePickups();
                    this.updateItems();
                    updateEffects();
                    this.tickLevelTimer();

                    if (fastForward) {
                        this.updateEnemies();
                        updatePickups();
                        this.updateItems();
                        updateEffects();
                        this.tickLevelTimer();
                    }
                }

                this.repaint();
                Display.getDisplay(GameMidlet.midlet).callSerially(this);
                break;

            // Banners, level intro, ending text and options over play only need repainting.
            case 6:
            case 13:
            case 14:
            case 15:
            case 16:
            case 19:
                this.repaint();
                Display.getDisplay(GameMidlet.midlet).callSerially(this);
                break;

            case 17:
                if (!resourcesLoaded) {
                    this.playMenuMusic();
                    // loadTotal is the number of advanceLoading calls for the progress figure,
                    // the three made before this screen included. loadImage, loadSprite and
                    // createSprite each count once, so a sprite loaded from a path counts twice,
                    // and the loop below adds one more per image.
                    loadTotal = 70;
                    this.playMenuMusic();

                    // Of these, drawWorld draws 50 as digits, 33 as the cursor, 37 as the bottom
                    // bar and 38 and 39 in the top corners.
                    int[] imageIds = {50, 51, 33, 37, 38, 39};
                    int idCount = imageIds.length;

                    for (int i = 0; i < idCount; i++) {
                        this.advanceLoading(1);
                        images[imageIds[i]] = this.loadImage("/" + imageIds[i]);
                    }

                    // Sprites loaded from files and cut into the given number of frames: 20 to 27
                    // and 34 to 36 are item kinds of the same numbers, 40 to 45 are icons for the
                    // bottom bar, commands, pickups and fast forward, and 32 is the spawn point.
                    sprites = new Sprite[52];
                    sprites[35] = this.loadSprite("/35", 2, 1);
                    sprites[36] = this.loadSprite("/36", 4, 1);
                    sprites[34] = this.loadSprite("/34", 2, 1);
                    sprites[42] = this.loadSprite("/42", 7, 1);
                    sprites[40] = this.loadSprite("/40", 7, 1);
                    sprites[41] = this.loadSprite("/41", 2, 1);
                    sprites[44] = this.loadSprite("/44", 6, 1);
                    sprites[45] = this.loadSprite("/45", 2, 1);
                    sprites[43] = this.loadSprite("/43", 6, 1);
                    sprites[32] = this.loadSprite("/32", 4, 1);
                    sprites[20] = this.loadSprite("/20", 2, 1);
                    sprites[21] = this.loadSprite("/21", 2, 1);
                    sprites[22] = this.loadSprite("/22", 2, 1);
                    sprites[23] = this.loadSprite("/23", 2, 1);
                    sprites[24] = this.loadSprite("/24", 1, 1);
                    sprites[25] = this.loadSprite("/25", 3, 1);
                    sprites[26] = this.loadSprite("/26", 2, 1);
                    sprites[27] = this.loadSprite("/27", 1, 1);
                    sprites[45].setPosition(96, 1);

                    digitHeight = images[50].getHeight();

                    hudSprite = this.loadSprite("/sma.png", 2, 1);
                    hudSpriteHeight = hudSprite.getHeight();

                    // Walker sprites come from palette strips: 75 bytes give a 25-colour palette
                    // for images 2 to 8, and 45 bytes give 15 colours for 9 to 16. Each image is
                    // cut into a sprite and its slot then cleared, the sprite keeping the image it
                    // needs.
                    byte[] palette = this.readBytesResource("s.pal", 0, 75);
                    this.loadImageSet(new int[]{2, 3, 4, 5, 6, 7, 8}, "/s.p", palette);
                    sprites[2] = this.createSprite(images[2], 4, 1);
                    sprites[3] = this.createSprite(images[3], 2, 1);
                    sprites[4] = this.createSprite(images[4], 2, 1);
                    sprites[5] = this.createSprite(images[5], 2, 1);
                    sprites[6] = this.createSprite(images[6], 1, 1);
                    sprites[7] = this.createSprite(images[7], 2, 1);
                    sprites[8] = this.createSprite(images[8], 2, 1);
                    images[2] = null;
                    images[3] = null;
                    images[4] = null;
                    images[5] = null;
                    images[6] = null;
                    images[7] = null;
                    images[8] = null;
                    palette = this.readBytesResource("sd.pal", 0, 45);
                    this.loadImageSet(new int[]{9, 10, 11, 12, 13, 14, 15, 16}, "/sd.p", palette);
                    sprites[9] = this.createSprite(images[9], 2, 1);
                    sprites[10] = this.createSprite(images[10], 2, 1);
                    sprites[11] = this.createSprite(images[11], 2, 1);
                    sprites[12] = this.createSprite(images[12], 1, 1);
                    sprites[13] = this.createSprite(images[13], 3, 1);
                    sprites[14] = this.createSprite(images[14], 2, 1);
                    sprites[15] = this.createSprite(images[15], 2, 1);
                    sprites[16] = this.createSprite(images[16], 3, 1);
                    images[9] = null;
                    images[10] = null;
                    images[11] = null;
                    images[12] = null;
                    images[13] = null;
                    images[14] = null;
                    images[15] = null;
                    images[16] = null;
                    // Tile sheet for loadLevel, which cuts it into 14-pixel tiles.
                    tileSheet = this.loadImage("/0");
                    this.loadImage("/b.png");
                    cursorWidth = 20;
                    cursorHeight = 20;
                    resourcesLoaded = true;
                }

                // After loading, the splash timer, if still above 0, runs out before the main
                // menu; the return skips the frame bookkeeping because showMainMenu has taken
                // over.
                if (splashTimer > 0) {
                    splashTimer -= 40;
                    Display.getDisplay(GameMidlet.midlet).callSerially(this);
                    break;
                }
                this.showMainMenu();
                return;

            default:
                break;
        }

        lastFrameTime = System.currentTimeMillis();
        try {
            Thread.sleep(5L);
        } catch (Exception ignored) {
        }
    }

    /**
     * Rebuilds every flag from the key code and lastGameAction, and with keyHeld false all flags
     * are false. Soft keys are recognised by a code of 1 or 4 in absolute value.
     */
    private static void updateKeyFlags(int key) {
        softLeftPressed = keyHeld && Math.abs(key) == 1;
        softRightPressed = keyHeld && Math.abs(key) == 4;

        selectPressed = keyHeld && (key == Canvas.KEY_NUM5 || lastGameAction == Canvas.FIRE);

        prevPressed =
                keyHeld && (key == Canvas.KEY_NUM4 || lastGameAction == Canvas.LEFT);

        nextPressed =
                keyHeld && (key == Canvas.KEY_NUM6 || lastGameAction == Canvas.RIGHT);

        upPressed =
                keyHeld && (key == Canvas.KEY_NUM2 || lastGameAction == Canvas.UP);

        downPressed =
                keyHeld && (key == Canvas.KEY_NUM8 || lastGameAction == Canvas.DOWN);

        key0Pressed = keyHeld && key == Canvas.KEY_NUM0;
        key1Pressed = keyHeld && key == Canvas.KEY_NUM1;
        key2Pressed = keyHeld && key == Canvas.KEY_NUM2;
        key3Pressed = keyHeld && key == Canvas.KEY_NUM3;
        key4Pressed = keyHeld && key == Canvas.KEY_NUM4;
        key5Pressed = keyHeld && key == Canvas.KEY_NUM5;
        key6Pressed = keyHeld && key == Canvas.KEY_NUM6;
    }

    /**
     * 9999 matches no key or game action, so every flag goes false.
     */
    private static void clearKeys() {
        lastKeyCode = 9999;
        lastGameAction = 9999;
        updateKeyFlags(9999);
    }

    /**
     * Clamps the cursor to the map, then moves the camera the least distance that keeps the
     * 20-pixel cursor inside the 132 by 147 view. Worked: cursor x 300 with cameraX 100 puts
     * cameraX at 300 + 20 - 132 = 188.
     */
    private static void followCursor() {
        if (cursorX < 0) {
            cursorX = 0;
        }

        if (cursorY < 0) {
            cursorY = 0;
        }

        if (cursorX > mapPixelWidth - cursorWidth) {
            cursorX = mapPixelWidth - cursorWidth;
        }

        if (cursorY > mapPixelHeight - cursorHeight) {
            cursorY = mapPixelHeight - cursorHeight;
        }

        if (cursorX < cameraX) {
            cameraX = cursorX;
        }

        if (cursorX + cursorWidth > cameraX + 132) {
            cameraX = cursorX + cursorWidth - 132;
        }

        if (cursorY < cameraY) {
            cameraY = cursorY;
        }

        if (cursorY + cursorHeight > cameraY + 147) {
            cameraY = cursorY + cursorHeight - 147;
        }
    }

    /**
     * Clearing keys matters inside keyPressed: later stages re-derive flags from lastKeyCode,
     * which is now 9999, so a press handled in one stage cannot act again in the state it just
     * set.
     */
    private void requestRedraw() {
        clearKeys();
        this.repaint();
        Display.getDisplay(GameMidlet.midlet).callSerially(this);
    }

    /**
     * One press passes through three stages: start-up screens, menu screens and play screens. A
     * stage may change screenState, so without the requestRedraw or clearKeys between them the
     * same press could also act in the new state.
     */
    protected final void keyPressed(int keyCode) {
        super.keyPressed(keyCode);
        keyHeld = true;
        lastKeyCode = keyCode;
        lastGameAction = 9999;

        // Soft keys are not mapped to game actions; their codes are kept and matched by absolute
        // value.
        if (Math.abs(lastKeyCode) != 1 &&
                Math.abs(lastKeyCode) != 4) {
            lastGameAction = this.getGameAction(lastKeyCode);
        }

        int key = lastKeyCode;
        switch (screenState) {
            case 1:
            case 17:
                updateKeyFlags(key);

                if (selectPressed) {
                    splashTimer = 0;
                }
                break;

            // Sound prompt: the left soft key turns sound on and starts music, the right one turns
            // it off; either saves the choice and starts the 3000 ms splash countdown.
            case 20:
                if (Math.abs(key) == 1) {
                    soundOn = true;
                    saveSettings();
                    screenState = 1;
                    splashTimer = 3000;
                    this.playMenuMusic();
                }

                if (Math.abs(key) == 4) {
                    soundOn = false;
                    saveSettings();
                    screenState = 1;
                    splashTimer = 3000;
                    this.repaint();
                    this.serviceRepaints();
                }

                this.requestRedraw();
                break;

            default:
                break;
        }

        updateKeyFlags(lastKeyCode);

        switch (screenState) {
            case 3:
                if (prevPressed) {
                    leftArrowOffset = -3;
                    // The main menu wraps, but its lowest index is 1 without a save, so the load
                    // entry cannot be reached.
                    if (menuIndex > (hasSave ? 0 : 1)) {
                        menuIndex--;
                    } else {
                        menuIndex = menuCount - 1;
                    }
                    this.requestRedraw();
                    break;
                }

                if (nextPressed) {
                    rightArrowOffset = -3;
                    menuIndex = menuIndex < menuCount - 1 ? menuIndex + 1 : hasSave ? 0 : 1;
                    this.requestRedraw();
                    break;
                }

                // Load and new game fade out first. Loading rebuilds the level in resetLevel and
                // overlays the save; a new game deletes both save stores and starts at level 0.
                if (selectPressed) {
                    if (menuIndex == 0) {
                        this.waitForFade();
                        screenState = 0;
                        this.loadGame("B");
                    }

                    if (menuIndex == 1) {
                        this.waitForFade();
                        screenState = 0;
                        deleteRecord("B");
                        deleteRecord("C");
                        this.stopMusic();
                        levelIndex = 0;
                        sceneProgress = 0;
                        needsRedraw = true;
                        this.resetLevel();
                    } else if (menuIndex == 2) {
                        // Instructions are wrapped to leave room for two and a half arrow heights
                        // of button and popup.
                        this.showTextPage("/ins.d", 176 - (2 * arrowHeight + arrowHalfHeight));
                        screenState = 11;
                    } else if (menuIndex == 3) {
                        // This page is built from fixed lines rather than a resource, with the
                        // same page arithmetic as showTextPage.
                        textLines = null;
                        textLines = new Vector();
                        linesPerPage = (176 - (2 * arrowHeight + arrowHalfHeight)) / (this.lineHeight + 1) - 1;

                        textLines.addElement("Easter Nightmare");
                        textLines.addElement("(c)2009");
                        textLines.addElement("");
                        textLines.addElement("Developed by");
                        textLines.addElement("Bright Hill Games");
                        textLines.addElement("www.brighthill.example");

                        pageCount = textLines.size() / linesPerPage + (textLines.size() % linesPerPage > 0 ? 1 : 0);
                        pageIndex = 0;
                        screenState = 12;
                    } else if (menuIndex == 4) {
                        screenState = 8;
                    } else if (menuIndex == 5) {
                        screenState = 0;
                        GameMidlet.exit();
                    }

                    // Paths that leave screenState at 0, such as exit, skip the redraw request.
                    if (screenState != 0) {
                        this.requestRedraw();
                    }
                }
                break;

            case 4:
                if (prevPressed) {
                    leftArrowOffset = -3;
                    if (menuIndex > 0) {
                        menuIndex--;
                    } else {
                        menuIndex = optionCount - 1;
                    }
                    this.requestRedraw();
                    break;
                }

                if (nextPressed) {
                    rightArrowOffset = -3;
                    if (menuIndex < optionCount - 1) {
                        menuIndex++;
                    } else {
                        menuIndex = 0;
                    }
                    this.requestRedraw();
                    break;
                }

                // Pause menu: resume, restart the level, options over play (19), or save to "B"
                // and return to the main menu after a fade.
                if (selectPressed) {
                    if (menuIndex == 0) {
                        screenState = 5;
                    }

                    if (menuIndex == 1) {
                        this.resetLevel();
                    }

                    if (menuIndex == 2) {
                        screenState = 19;
                    }

                    if (menuIndex == 3) {
                        this.waitForFade();
                        this.saveGame("B");
                        this.stopMusic();
                        this.showMainMenu();
                    }

                    if (screenState != 0) {
                        this.requestRedraw();
                    }
                }
                break;

            case 8:
            case 19:
                // Options: two rows that wrap. Left and right toggle sound on row 0 or change
                // volume by 5 within 0..100 on row 1; select toggles sound. Music restarts on
                // sound-on only on the main-menu options (8), not over a paused level.
                if (upPressed) {
                    if (optionIndex > 0) {
                        optionIndex--;
                    } else {
                        optionIndex = 1;
                    }
                    this.requestRedraw();
                }

                if (downPressed) {
                    if (optionIndex < 1) {
                        optionIndex++;
                    } else {
                        optionIndex = 0;
                    }
                    this.requestRedraw();
                }

                if (nextPressed) {
                    if (optionIndex == 0) {
                        if (!(soundOn = !soundOn)) {
                            this.stopMusic();
                        } else if (screenState == 8) {
                            this.playMenuMusic();
                        }
                    }

                    if (optionIndex == 1) {
                        if (volume < 100) {
                            volume += 5;
                        }
                        this.setVolume(volume);
                    }
                    this.requestRedraw();
                }

                if (prevPressed) {
                    if (optionIndex == 0) {
                        if (!(soundOn = !soundOn)) {
                            this.stopMusic();
                        } else if (screenState == 8) {
                            this.playMenuMusic();
                        }
                    }

                    if (optionIndex == 1) {
                        if (volume > 0) {
                            volume -= 5;
                        }
                        this.setVolume(volume);
                    }
                    this.requestRedraw();
                }

                if (selectPressed) {
                    if (optionIndex == 0) {
                        if (!(soundOn = !soundOn)) {
                            this.stopMusic();
                        } else if (screenState == 8) {
                            this.playMenuMusic();
                        }
                    }
                    this.requestRedraw();
                }

                // left soft key discards the changes, right soft key keeps them
                if (softLeftPressed) {
                    this.stopMusic();
                    this.loadSettings();
                    if (screenState == 8) {
                        menuIndex = 4;
                        this.showMainMenu();
                    }
                    if (screenState == 19) {
                        showPauseMenu();
                    }
                    this.requestRedraw();
                }

                if (softRightPressed) {
                    saveSettings();
                    if (screenState == 8) {
                        menuIndex = 4;
                        this.showMainMenu();
                    }
                    if (screenState == 19) {
                        showPauseMenu();
                    }
                }
                break;

            case 11:
                // Text pages: down and up move within 0..pageCount - 1; select or the left soft
                // key closes the text and returns to the main menu at the entry that opened it.
                if (downPressed) {
                    if (pageIndex < pageCount - 1) {
                        pageIndex++;
                        this.requestRedraw();
                    }
                    break;
                }
                if (upPressed) {
                    if (pageIndex > 0) {
                        pageIndex--;
                        this.requestRedraw();
                    }
                    break;
                }
                if (!selectPressed && !softLeftPressed) {
                    break;
                }
                clearText();
                menuIndex = 2;
                this.showMainMenu();
                this.requestRedraw();
                break;

            case 12:
                if (downPressed) {
                    if (pageIndex < pageCount - 1) {
                        pageIndex++;
                        this.requestRedraw();
                    }
                    break;
                }
                if (upPressed) {
                    if (pageIndex > 0) {
                        pageIndex--;
                        this.requestRedraw();
                    }
                    break;
                }
                if (!selectPressed && !softLeftPressed) {
                    break;
                }
                clearText();
                menuIndex = 3;
                this.showMainMenu();
                this.requestRedraw();
                break;

            default:
                break;
        }

        key = lastKeyCode;
        updateKeyFlags(key);

        switch (screenState) {
            case 5:
                // With the intro text open, keys only page it; select closes it and play starts
                // updating.
                if (showingDialog) {
                    if (downPressed) {
                        if (pageIndex < pageCount - 1) {
                            pageIndex++;
                            this.requestRedraw();
                        }
                    } else if (upPressed) {
                        if (pageIndex > 0) {
                            pageIndex--;
                            this.requestRedraw();
                        }
                    } else if (selectPressed) {
                        clearText();
                        showingDialog = false;
                        needsRedraw = true;
                    }
                    return;
                }

                // Diagonal keys set two direction bits and clear the opposite two; straight
                // directions set one bit, and left and right also clear each other.
                if (key == Canvas.KEY_NUM9) {
                    keyFlags |= GameCanvas.DOWN_PRESSED;
                    keyFlags |= GameCanvas.RIGHT_PRESSED;
                    keyFlags &= ~GameCanvas.UP_PRESSED;
                    keyFlags &= ~GameCanvas.LEFT_PRESSED;
                } else if (key == Canvas.KEY_NUM3) {
                    keyFlags |= GameCanvas.UP_PRESSED;
                    keyFlags |= GameCanvas.RIGHT_PRESSED;
                    keyFlags &= ~GameCanvas.DOWN_PRESSED;
                    keyFlags &= ~GameCanvas.LEFT_PRESSED;
                } else if (key == Canvas.KEY_NUM7) {
                    keyFlags |= GameCanvas.DOWN_PRESSED;
                    keyFlags |= GameCanvas.LEFT_PRESSED;
                    keyFlags &= ~GameCanvas.UP_PRESSED;
                    keyFlags &= ~GameCanvas.RIGHT_PRESSED;
                } else if (key == Canvas.KEY_NUM1) {
                    keyFlags |= GameCanvas.UP_PRESSED;
                    keyFlags |= GameCanvas.LEFT_PRESSED;
                    keyFlags &= ~GameCanvas.DOWN_PRESSED;
                    keyFlags &= ~GameCanvas.RIGHT_PRESSED;
                } else if (key == Canvas.KEY_NUM8 || lastGameAction == Canvas.DOWN) {
                    keyFlags |= GameCanvas.DOWN_PRESSED;
                } else if (key == Canvas.KEY_NUM2 || lastGameAction == Canvas.UP) {
                    keyFlags |= GameCanvas.UP_PRESSED;
                } else if (key == Canvas.KEY_NUM4 || lastGameAction == Canvas.LEFT) {
                    keyFlags |= GameCanvas.LEFT_PRESSED;
                    keyFlags &= ~GameCanvas.RIGHT_PRESSED;
                } else if (key == Canvas.KEY_NUM6 || lastGameAction == Canvas.RIGHT) {
                    keyFlags |= GameCanvas.RIGHT_PRESSED;
                    keyFlags &= ~GameCanvas.LEFT_PRESSED;
                } else if (key == Canvas.KEY_NUM5 || lastGameAction == Canvas.FIRE) {
                    keyFlags |= GameCanvas.FIRE_PRESSED;
                }

                // The star key toggles fast forward and marks the bar for redraw so its icon
                // changes.
                if (key == Canvas.KEY_STAR) {
                    fastForward = !fastForward;
                    needsRedraw = true;
                    return;
                }

                // Either soft key pauses.
                if (!softLeftPressed && !softRightPressed) {
                    break;
                }
                showPauseMenu();
                return;

            // End banners: after a clear levelIndex has already advanced, so resetLevel loads the
            // next level; after a time-out it reloads the same one. When a clear brings it to 24,
            // the saves are deleted and the ending text is shown below its picture.
            case 6:
            case 16:
                if (!softRightPressed && !selectPressed) {
                    break;
                }
                if (levelIndex < 24) {
                    this.resetLevel();
                } else {
                    deleteRecord("B");
                    deleteRecord("C");
                    endImage = this.loadImage("/e.png");
                    this.showTextPage("/cng.d", 176 - endImage.getHeight() - arrowHeight);
                    screenState = 15;
                }
                this.repaint();
                return;

            case 14:
                // Select on the level intro starts play and saves to "B" at once, so the save
                // holds the level's starting layout.
                if (selectPressed) {
                    needsRedraw = true;
                    screenState = 5;
                    this.saveGame("B");
                    this.requestRedraw();
                    return;
                }
                break;

            case 15:
                // Ending text pages; select or the left soft key returns to the main menu with the
                // load entry chosen when a save exists.
                if (downPressed) {
                    if (pageIndex < pageCount - 1) {
                        pageIndex++;
                        this.requestRedraw();
                    }
                } else if (upPressed && pageIndex > 0) {
                    pageIndex--;
                    this.requestRedraw();
                }

                if (!softLeftPressed && !selectPressed) {
                    break;
                }
                endImage = null;
                this.showMainMenu();
                menuIndex = hasSave ? 0 : 1;
                break;

            default:
                break;
        }
    }

    /**
     * Clears the direction and fire bits the released key had set, mirroring keyPressed, then
     * drops keyHeld so every flag reads false.
     */
    protected final void keyReleased(int keyCode) {
        lastGameAction = 9999;
        if (Math.abs(keyCode) != 1 &&
                Math.abs(keyCode) != 4) {
            lastGameAction = this.getGameAction(keyCode);
        }

        if (keyCode == Canvas.KEY_NUM9) {
            keyFlags &= ~GameCanvas.DOWN_PRESSED;
            keyFlags &= ~GameCanvas.RIGHT_PRESSED;
        } else if (keyCode == Canvas.KEY_NUM3) {
            keyFlags &= ~GameCanvas.UP_PRESSED;
            keyFlags &= ~GameCanvas.RIGHT_PRESSED;
        } else if (keyCode == Canvas.KEY_NUM7) {
            keyFlags &= ~GameCanvas.DOWN_PRESSED;
            keyFlags &= ~GameCanvas.LEFT_PRESSED;
        } else if (keyCode == Canvas.KEY_NUM1) {
            keyFlags &= ~GameCanvas.UP_PRESSED;
            keyFlags &= ~GameCanvas.LEFT_PRESSED;
        } else if (keyCode == Canvas.KEY_NUM8 || lastGameAction == Canvas.DOWN) {
            keyFlags &= ~GameCanvas.DOWN_PRESSED;
        } else if (keyCode == Canvas.KEY_NUM2 || lastGameAction == Canvas.UP) {
            keyFlags &= ~GameCanvas.UP_PRESSED;
        } else if (keyCode == Canvas.KEY_NUM4 || lastGameAction == Canvas.LEFT) {
            keyFlags &= ~GameCanvas.LEFT_PRESSED;
        } else if (keyCode == Canvas.KEY_NUM6 || lastGameAction == Canvas.RIGHT) {
            keyFlags &= ~GameCanvas.RIGHT_PRESSED;
        } else if (keyCode == Canvas.KEY_NUM5 || lastGameAction == Canvas.FIRE) {
            keyFlags &= ~GameCanvas.FIRE_PRESSED;
        }

        keyHeld = false;
        updateKeyFlags(keyCode);
    }

    /**
     * Bottom-left button 54 pixels wide with the edge sprite just right of it and the label
     * centred in the box.
     */
    private void drawLeftButton(Graphics g, String label) {
        int buttonHeight = arrowHeight;
        int buttonTop = 176 - buttonHeight;

        g.setClip(0, 0, 132, 176);
        g.setColor(16777215);
        g.fillRect(-2, buttonTop, 54, buttonHeight);

        g.setColor(13893691);
        g.fillRect(-2, 2 + buttonTop, 54, buttonHeight - 5);

        g.setColor(13893691);
        g.drawRect(-2, 2 + buttonTop, 54, buttonHeight - 5);

        arrowSprite.setFrame(1);
        arrowSprite.setPosition(52, buttonTop);
        arrowSprite.paint(g);

        int textWidth = currentFont.stringWidth(label);
        g.setColor(16777215);

        drawShadowText(label, (54 - textWidth) / 2,
                buttonTop + (arrowHeight - lineHeight) / 2, g);
    }

    /**
     * Bottom-right button from x 78 to the screen edge. Worked: the label x is 132 - (textWidth +
     * 54) / 2, which for a 30-pixel label is 90, centring it in the box.
     */
    private void drawRightButton(Graphics g, String label) {
        int buttonHeight = arrowHeight;
        int buttonTop = 176 - buttonHeight;

        g.setClip(0, 0, 132, 176);
        g.setColor(16777215);
        g.fillRect(78, buttonTop, 54, buttonHeight);

        g.setColor(13893691);
        g.fillRect(78, 2 + buttonTop, 54, buttonHeight - 5);

        g.setColor(13893691);
        g.drawRect(78, 2 + buttonTop, 54, buttonHeight - 5);

        arrowSprite.setFrame(0);
        arrowSprite.setPosition(78 - arrowWidth + 2, buttonTop);
        arrowSprite.paint(g);

        int textWidth = currentFont.stringWidth(label);
        g.setColor(16777215);

        drawShadowText(label, 132 - (textWidth + 54) / 2,
                buttonTop + (arrowHeight - lineHeight) / 2, g);
    }

    /**
     * Uses lookupText, which rereads the text resource on every paint.
     */
    private void drawBackButton(Graphics g) {
        drawLeftButton(g, lookupText("18"));
    }

    /**
     * Black screen with the splash picture, when present, at the top-left.
     */
    private static void drawBackground(Graphics g) {
        g.setClip(0, 0, 132, 176);
        g.setColor(0);
        g.fillRect(0, 0, 132, 176);

        if (splashImage != null) {
            g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Bar between two edge sprites 3 pixels in from each side; the caller draws the caption on it.
     */
    private static void drawPanelBar(Graphics g, int top) {
        int margin = 3 + arrowWidth;

        g.setColor(16777215);
        g.fillRect(margin - 1, top, 132 - margin * 2 + 1, arrowHeight);

        g.setColor(13893691);
        g.fillRect(margin - 1, 2 + top, 132 - margin * 2 + 1, arrowHeight - 5);

        g.setColor(13893691);
        g.drawRect(margin - 1, 2 + top, 132 - margin * 2 + 1, arrowHeight - 5);

        arrowSprite.setFrame(0);
        arrowSprite.setPosition(3, top);
        arrowSprite.paint(g);

        arrowSprite.setFrame(1);
        arrowSprite.setPosition(132 - (3 + arrowWidth), top);
        arrowSprite.paint(g);
    }

    /**
     * Popup at the right edge, widened leftward when the bold label does not fit in 54 pixels. The
     * bold font is set only for this call and the small font restored afterwards, so text measured
     * elsewhere is unaffected.
     */
    private void drawPopup(Graphics g, int top, String label) {
        setFont(g, boldFont);

        int textHeight = lineHeight + 2;
        int width = 54;
        int height = arrowHeight;
        int x = 78;

        // Worked: a 50-pixel label gives textWidth 60; with a 10-pixel arrow, 60 + 10 + 2 = 72
        // exceeds 54, so the box is 72 wide starting at x 60.
        int textWidth = currentFont.stringWidth(label) + 10;

        if (54 < textWidth + arrowWidth + 2) {
            width = textWidth + arrowWidth + 2;
            x = 132 - width;
        }

        g.setClip(0, 0, 132, 176);

        g.setColor(16777215);
        g.fillRect(x, top, width, height);

        g.setColor(13893691);
        g.fillRect(x, 2 + top, width, height - 5);

        g.setColor(13893691);
        g.drawRect(x, 2 + top, width, height - 5);

        arrowSprite.setFrame(0);
        arrowSprite.setPosition(x - arrowWidth + 2, top);
        arrowSprite.paint(g);

        textWidth = currentFont.stringWidth(label);
        g.setColor(16777215);

        drawShadowText(label, 132 - (width + textWidth) / 2,
                top + (height - textHeight) / 2, g);

        setFont(g, smallFont);
    }

    /**
     * A row inside the panel: highlighted when selected, the primary text at the left and the
     * secondary right-aligned, both in lower case and clipped 10 pixels inside the panel.
     */
    private void drawMenuRow(Graphics g, String primary, String secondary, int y, boolean selected) {
        g.setClip(0, 0, 132, 176);
        g.setColor(16777215);

        if (selected) {
            g.setColor(7081001);
            g.fillRect(2, y - 1, 128, lineHeight + 1);
            g.setColor(16777215);
        }

        g.setClip(panelLeft + 10, 0, panelWidth - 2 * 10, 176);

        primary = primary.toLowerCase();
        drawShadowText(primary, g.getClipX() + 3, y, g);

        secondary = secondary.toLowerCase();
        drawShadowText(secondary,
                g.getClipX() + (g.getClipWidth() - currentFont.stringWidth(secondary) - 3),
                y, g);
    }

    /**
     * Two rows in a three-row panel. Worked: with optionIndex 1, selectionY is rowY + itemHeight -
     * 1, so only the volume row's y falls within selectionY..selectionY + itemHeight and only it
     * is highlighted.
     */
    private void drawOptionsMenu(Graphics g) {
        int itemHeight = lineHeight + 1;

        drawBackButton(g);
        drawRightButton(g, lookupText("17"));

        g.setClip(0, 0, 132, 176);

        int totalHeight = itemHeight + itemHeight + itemHeight;
        int panelTop = (176 - totalHeight) / 2;

        drawPopup(g, panelTop - arrowHeight - 2, getText("4"));
        drawTextPanel(g, panelTop, totalHeight);

        int rowY = panelTop + itemHeight / 2;
        int selectionY = rowY + optionIndex * itemHeight - 1;
        g.setColor(16777215);

        this.drawMenuRow(g, lookupText("13"), soundOn ? lookupText("19") : lookupText("20"),
                rowY, rowY >= selectionY && rowY <= selectionY + itemHeight);

        int volumeY = rowY + itemHeight;
        this.drawMenuRow(g, lookupText("14"), volume + "%",
                volumeY, volumeY >= selectionY && volumeY <= selectionY + itemHeight);
    }

    /**
     * Loose test against a 132 by 176 view, so objects under the bottom bar still count as
     * visible, as do edges that only touch.
     */
    private static boolean isOnScreen(int worldX, int worldY, int width, int height) {
        if (worldX > cameraX + 132) return false;
        if (worldX + width < cameraX) return false;
        if (worldY > cameraY + 176) return false;
        return worldY + height >= cameraY;
    }

    /**
     * Draws the tile map through its ring buffer, then pickups, items, the spawn point, walkers,
     * particles, cursor and HUD, all offset by the camera.
     */
    private void drawWorld(Graphics g) {
        tileMap.x = -cameraX;
        tileMap.y = -cameraY;
        g.setClip(0, 0, 132, 147);

        TileMap tm = tileMap;
        int px = Math.abs(tm.x);
        int py = Math.abs(tm.y);
        int limitX = tm.tileWidth * 3;
        int limitY = tm.tileHeight * 3;

        // scroll the tile buffer by whole tiles, redrawing only the exposed edges
        scroll:
        {
            // tm.x and tm.y are the negated camera. bufferedX and bufferedY track the tile-aligned
            // origin held in the buffer, and bufferOffsetX and bufferOffsetY are where that origin
            // sits in the wrapping buffer. A move of one tile redraws a single column or row;
            // larger jumps invalidate the buffer for the full redraw below.
            if (tm.bufferValid && (tm.lastX != tm.x || tm.lastY != tm.y)) {
                int ix = 0;
                int iy = 0;
                int edges = 0;

                if (tm.lastX > tm.x) {
                    if (tm.bufferedX - tm.tileWidth >= tm.x) {
                        if (tm.bufferedX - limitX >= tm.x) {
                            tm.bufferValid = false;
                            break scroll;
                        }
                        edges = 1;
                        tm.bufferedX -= tm.tileWidth;
                        ix = tm.bufferOffsetX;
                        if ((tm.bufferOffsetX += tm.tileWidth) == tm.bufferWidth) {
                            tm.bufferOffsetX = 0;
                        }
                    }
                } else if (tm.x > tm.bufferedX) {
                    if (tm.x - tm.tileWidth >= tm.bufferedX) {
                        tm.bufferValid = false;
                        break scroll;
                    }
                    edges = 2;
                    tm.bufferedX += tm.tileWidth;
                    if ((tm.bufferOffsetX -= tm.tileWidth) < 0) {
                        tm.bufferOffsetX = tm.bufferWidth - tm.tileWidth;
                    }
                    ix = tm.bufferOffsetX;
                }

                if (tm.lastY > tm.y) {
                    if (tm.bufferedY - tm.tileHeight >= tm.y) {
                        if (tm.bufferedY - limitY >= tm.y) {
                            tm.bufferValid = false;
                            break scroll;
                        }
                        edges |= 4;
                        tm.bufferedY -= tm.tileHeight;
                        iy = tm.bufferOffsetY;
                        if ((tm.bufferOffsetY += tm.tileHeight) == tm.bufferHeight) {
                            tm.bufferOffsetY = 0;
                        }
                    }
                } else if (tm.y > tm.bufferedY) {
                    if (tm.y - tm.tileHeight >= tm.bufferedY) {
                        tm.bufferValid = false;
                        break scroll;
                    }
                    edges |= 8;
                    tm.bufferedY += tm.tileHeight;
                    if ((tm.bufferOffsetY -= tm.tileHeight) < 0) {
                        tm.bufferOffsetY = tm.bufferHeight - tm.tileHeight;
                    }
                    iy = tm.bufferOffsetY;
                }

                // Edge bits: 1 and 2 for the column exposed on either side, 4 and 8 for the row.
                // The exposed strip is drawn from the map starting at the view's top-left tile,
                // limited to the map's size.
                if (edges != 0) {
                    int startCol = px / tm.tileWidth;
                    int startRow = py / tm.tileHeight;
                    int startIdx = startCol + startRow * tm.columns;

                    int width = tm.bufferWidth / tm.tileWidth;
                    int height = tm.bufferHeight / tm.tileHeight;

                    int wOut = startCol + width <= tm.columns ? width : tm.columns - startCol;
                    int hOut = startRow + height <= tm.rows ? height : tm.rows - startRow;

                    if ((edges & 3) != 0) {
                        if ((edges & 2) != 0) {
                            tm.drawTiles(ix, tm.bufferOffsetY, 1, hOut, startIdx);
                        } else {
                            tm.drawTiles(ix, tm.bufferOffsetY, 1, hOut, startIdx + wOut - 1);
                        }
                    }

                    if ((edges & 12) != 0) {
                        if ((edges & 8) != 0) {
                            tm.drawTiles(tm.bufferOffsetX, iy, wOut, 1, startIdx);
                        } else {
                            tm.drawTiles(tm.bufferOffsetX, iy, wOut, 1, startIdx + (hOut - 1) * tm.columns);
                        }
                    }
                }
            }
        }

        // Full redraw: as many tiles as the buffer holds, fewer near the map's right or bottom
        // edge, with the ring offsets reset to 0.
        if (!tm.bufferValid) {
            int startX = Math.abs(tm.x);
            int cols;
            if (startX + tm.bufferWidth <= tm.pixelWidth) {
                cols = tm.bufferWidth / tm.tileWidth;
            } else {
                cols = (tm.pixelWidth - startX) / tm.tileWidth;
                if ((tm.pixelWidth - startX) % tm.tileWidth != 0) {
                    cols++;
                }
            }
            int startY = Math.abs(tm.y);
            int rows;
            if (startY + tm.bufferHeight <= tm.pixelHeight) {
                rows = tm.bufferHeight / tm.tileHeight;
            } else {
                rows = (tm.pixelHeight - startY) / tm.tileHeight;
                if ((tm.pixelHeight - startY) % tm.tileHeight != 0) {
                    rows++;
                }
            }
            tm.bufferOffsetX = 0;
            tm.bufferOffsetY = 0;
            tm.drawTiles(0, 0, cols, rows, startX / tm.tileWidth + startY / tm.tileHeight * tm.columns);
            // The buffered origin is the camera rounded to whole 14-pixel tiles.
            tm.bufferedX = -(Math.abs(tm.lastX = tm.x) / 14) * 14;
            tm.bufferedY = -(Math.abs(tm.lastY = tm.y) / 14) * 14;
            tm.bufferValid = true;
        }

        // The view is copied out of the ring buffer in up to four pieces where it wraps. Worked:
        // in a 154-pixel buffer, sx 100 leaves segW 54, so the remaining 78 pixels come from the
        // buffer's left edge, drawn at px0 + 54.
        int sx = tm.bufferOffsetX + px % 14;
        int sy = tm.bufferOffsetY + py % 14;
        int rx = 0;
        int ry = 0;
        int segW;
        int segH;

        if (sx + tm.viewWidth > tm.bufferWidth) {
            segW = tm.bufferWidth - sx;
            rx = tm.viewWidth - segW;
        } else {
            segW = tm.viewWidth;
        }
        if (sy + tm.viewHeight > tm.bufferHeight) {
            segH = tm.bufferHeight - sy;
            ry = tm.viewHeight - segH;
        } else {
            segH = tm.viewHeight;
        }

        int px0 = g.getClipX();
        int py0 = g.getClipY();
        int pw = g.getClipWidth();
        int ph = g.getClipHeight();

        TileMap.drawRegion(tm.bufferImage, g, sx, sy, segW, segH, px0, py0);
        if (rx != 0) {
            TileMap.drawRegion(tm.bufferImage, g, 0, sy, rx, segH, px0 + segW, py0);
        }
        if (ry != 0) {
            TileMap.drawRegion(tm.bufferImage, g, sx, 0, segW, ry, px0, py0 + segH);
            if (rx != 0) {
                TileMap.drawRegion(tm.bufferImage, g, 0, 0, rx, ry, px0 + segW, py0 + segH);
            }
        }
        g.setClip(px0, py0, pw, ph);

        tm.lastX = tm.x;
        tm.lastY = tm.y;

        int i;
        // Pickups bob down by up to 2 pixels and are skipped when off screen.
        for (i = pickupX.length - 1; i >= 0; i--) {
            if (pickupX[i] == -1979) continue;

            int heightBob = Math.abs(pickupTimer[i]) / 2;
            int x = pickupX[i];
            int y = pickupY[i] + heightBob;

            if (!isOnScreen(x, y, 17, 16)) continue;

            sprites[43].setFrame(pickupKind[i]);
            sprites[43].setPosition(x - cameraX, y - cameraY);
            sprites[43].paint(g);
        }

        for (i = itemX.length - 1; i >= 0; i--) {
            if (itemX[i] == -1979) continue;

            int x = itemX[i];
            int y = itemY[i];
            char kind = itemKind[i];

            // Kinds 35 and 34 are always drawn, since their lines can reach the view while the
            // sprite is outside it.
            if (kind != 35 && kind != 34 &&
                    !isOnScreen(x, y, itemWidth[i], itemHeight[i])) {
                continue;
            }

            itemSprites[i].setPosition(x - cameraX, y - cameraY);

            if (kind == 36) {
                itemSprites[i].setFrame(itemFrame[i] / 2);
            }
            if (kind == 20) {
                itemSprites[i].setFrame(Math.abs(itemFrame[i] / 2));
            }
            if (kind == 21) {
                itemSprites[i].setFrame(Math.abs(itemFrame[i] / 2));
            }
            if (kind == 22) {
                itemSprites[i].setFrame(Math.abs(itemFrame[i] / 2));
            }
            if (kind == 23) {
                itemSprites[i].setFrame(Math.abs(itemFrame[i] / 2));
            }
            if (kind == 25) {
                itemSprites[i].setFrame(Math.abs(itemFrame[i] / 2));
            }
            if (kind == 26) {
                itemSprites[i].setFrame(Math.abs(itemFrame[i] / 2));
            }

            // The line runs from the item's start to its tip while it grows and after it is done.
            if (kind == 34) {
                if (itemState[i] == 2 || itemState[i] == 1) {
                    int lineY = itemY[i] - cameraY;
                    g.setColor(6634515);
                    g.drawLine(itemStartX[i] - cameraX, lineY, itemX[i] - cameraX, lineY);
                }
                itemSprites[i].setFrame(itemDirection[i]);
            }

            itemSprites[i].paint(g);

            // The vertical line runs from the sprite's bottom to itemLimitY, on the side the item
            // faces.
            if (kind == 35 && (itemState[i] == 2 || itemState[i] == 1)) {
                int startX = itemX[i] + itemWidth[i] - 2 - cameraX;
                if (itemDirection[i] == 0) {
                    startX = itemX[i] + 2 - cameraX;
                }
                int startY = itemY[i] + itemHeight[i] - cameraY;
                int endY = itemLimitY[i] - cameraY;

                g.setColor(6634515);
                g.drawLine(startX, startY, startX, endY);
                g.fillRect(startX, startY, 2, endY - startY);
            }
        }

        // The spawn point animates with animFrame / 2.
        sprites[32].setFrame(animFrame / 2);
        sprites[32].setPosition(spawnX - cameraX, spawnY - cameraY);
        sprites[32].paint(g);

        for (i = enemyFineX.length - 1; i >= 0; i--) {
            if (enemyFineX[i] == -1979) continue;

            int x = enemyX[i] - enemyHalfWidth[i];
            int y = enemyY[i] - enemyHeight[i];

            if (!isOnScreen(x, y, enemyWidth[i], enemyHeight[i])) continue;

            int drawX = x - cameraX;
            int drawY = y - cameraY;

            // Sprites face right, so walkers heading left are mirrored.
            if (enemyFacing[i] == 1) {
                enemySprites[i].setTransform(Sprite.TRANS_NONE);
            } else {
                enemySprites[i].setTransform(Sprite.TRANS_MIRROR);
            }

            if (enemyAction[i] == 2) {
                drawY += 6;
            }

            // Tick to frame: most actions change frame every 2 ticks, while action 11 uses one
            // frame per 12 ticks, 12 per 6, 13 and 16 per 4, 15 per 3, and action 8 holds frame 0.
            int frame = enemyFrameTick[i];
            switch (enemyAction[i]) {
                case 0:
                case 2:
                case 4:
                case 5:
                case 6:
                case 7:
                case 9:
                case 10:
                case 14:
                    frame /= 2;
                    break;
                case 8:
                    frame = 0;
                    break;
                case 11:
                    frame /= 12;
                    break;
                case 12:
                    frame /= 6;
                    break;
                case 13:
                    frame /= 4;
                    break;
                case 15:
                    frame /= 3;
                    break;
                case 16:
                    frame /= 4;
                    break;
                default:
                    break;
            }

            enemySprites[i].setFrame(frame);
            enemySprites[i].setPosition(drawX, drawY + 1);
            enemySprites[i].paint(g);

            // A queued command shows its icon above the head; a selected walker gets a rectangle 2
            // pixels outside its box.
            if (enemyCommand[i] != 0) {
                int cmdX = enemyX[i] - cameraX;
                int cmdY = enemyY[i] - enemyHeight[i] - cameraY;
                sprites[44].setFrame(enemyCommand[i] - 1);
                sprites[44].setPosition(cmdX - 8, cmdY - 16 - 2);
                sprites[44].paint(g);
            }

            if (enemySelected[i] == 1) {
                g.setColor(16776960);
                g.drawRect(enemyX[i] - enemyHalfWidth[i] - cameraX - 2,
                        enemyY[i] - enemyHeight[i] - cameraY - 2,
                        enemyWidth[i] + 4, enemyHeight[i] + 4);
            }
        }

        drawEffects(g);

        g.setClip(0, 0, 132, 147);

        // The cursor is shown only without a selection, as its image or, if that failed to load, a
        // 20-pixel outline.
        if (selectedEnemy == -1) {
            if (images[33] != null) {
                g.drawImage(images[33], cursorX - cameraX, cursorY - cameraY, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setColor(65535);
                g.drawRect(cursorX - cameraX, cursorY - cameraY, 20, 20);
            }
        }

        g.drawImage(images[38], 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(images[39], 132, 0, Graphics.TOP | Graphics.RIGHT);

        sprites[45].setFrame(fastForward ? 0 : 1);
        sprites[45].paint(g);

        // Walker count at the top-left, ending near x 25, and the clock at the top-right. Worked:
        // 125000 ms is 125 s, shown as "2:05" at x 132 - 16 - 5 = 111.
        textBuffer.setLength(0);
        textBuffer.append(countActive(enemyFineX));
        drawDigits(textBuffer.toString(), 25 - (textBuffer.length() << 2), 4, g);

        int totalSeconds = timeLeft / 1000;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        textBuffer.setLength(0);
        textBuffer.append(minutes);
        textBuffer.append(":");
        if (seconds < 10) textBuffer.append("0");
        textBuffer.append(seconds);
        drawDigits(textBuffer.toString(), 132 - (textBuffer.length() << 2) - 5, 4, g);

        // the bottom bar is only redrawn when something in it changed
        if (needsRedraw || screenState != 5) {
            g.setClip(0, 0, 132, 176);

            if (images[37] != null) {
                g.drawImage(images[37], 0, 147, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setColor(673925);
                g.fillRect(0, 147, 132, 29);
                g.setColor(0);
                g.fillRect(0, 147, 132, 1);
            }

            // Inventory icons sit 18 pixels apart, skipping hidden slots. With a selection an
            // extra icon follows, and when the walker can take a command the active icons are
            // drawn over the normal ones.
            int slotX = 2;
            for (i = 0; i < 6; i++) {
                if (inventory[i] == -1979) continue;
                sprites[42].setFrame(i);
                sprites[42].setPosition(slotX, 150);
                sprites[42].paint(g);
                slotX += 18;
            }

            if (selectedEnemy != -1) {
                sprites[42].setPosition(slotX, 150);
                sprites[42].setFrame(6);
                sprites[42].paint(g);

                if (enemyAction[selectedEnemy] == 0 &&
                        enemyCommand[selectedEnemy] == 0) {
                    int activeX = 2;
                    for (i = 0; i < 6; i++) {
                        if (inventory[i] == -1979) continue;
                        sprites[40].setFrame(i);
                        sprites[40].setPosition(activeX, 150);
                        sprites[40].paint(g);
                        activeX += 18;
                    }
                }
            }

            // Fast-forward button, then the count under each visible icon.
            sprites[41].setFrame(fastForward ? 1 : 0);
            sprites[41].setPosition(113, 150);
            sprites[41].paint(g);

            int countX = 2;
            for (i = 0; i < 6; i++) {
                if (inventory[i] == -1979) continue;
                textBuffer.setLength(0);
                textBuffer.append(inventory[i]);
                drawDigits(textBuffer.toString(), countX + 6, 156, g);
                countX += 18;
            }

            needsRedraw = false;
        }
    }

    /**
     * Blocks until the closing fade completes: paint raises fadeStep to 10 and then sets fadeState
     * 2, leaving the screen covered for the next screen's opening.
     */
    private void waitForFade() {
        fadeState = 1;
        fadeStep = 0;
        do {
            this.repaint();
            serviceRepaints();
        } while (fadeState == 1);
    }

    /**
     * Three switches: play screens drawn over the world, menu and text screens over the
     * background, and start-up screens on black; the fade overlay comes last.
     */
    public final void paint(Graphics g) {
        setFont(g, smallFont);

        switch (screenState) {
            case 4: {
                this.drawWorld(g);
                g.setClip(0, 0, 132, 176);

                int top = (176 - arrowHeight) / 2;

                drawPanelBar(g, top);
                g.setColor(16777215);

                // The bar shows only the selected pause entry, flanked by arrows nudged by the
                // offset counters.
                drawCenteredText(this.pauseMenuItems.elementAt(menuIndex).toString(),
                        top + (arrowHeight - this.lineHeight) / 2, g);

                hudSprite.setFrame(0);
                hudSprite.setPosition(3 + arrowWidth + Math.abs(leftArrowOffset),
                        top + (arrowHeight - hudSpriteHeight) / 2);
                hudSprite.paint(g);

                hudSprite.setFrame(1);
                hudSprite.setPosition(129 - (arrowWidth << 1) + Math.abs(rightArrowOffset),
                        top + (arrowHeight - hudSpriteHeight) / 2);
                hudSprite.paint(g);
                break;
            }

            case 5:
                this.drawWorld(g);
                if (showingDialog) {
                    this.drawTextDialog(g);
                }
                break;

            case 6: {
                this.drawWorld(g);
                g.setClip(0, 0, 132, 176);

                int y = (176 - arrowHeight) / 2;

                // the banner slides in from above
                if (bannerTimer > 0) {
                    // The offset scales bannerTimer from 250 down to 98 pixels in fixed point:
                    // 64000 is 250 << 8 and 25088 is 98 << 8. Worked: bannerTimer 250 gives 98 and
                    // 130 gives 50. The timer drops by 40 per painted frame, so the banner slides
                    // down to the centre.
                    y -= (bannerTimer << 8 << 8) / 64000 * 25088 >> 8 >> 8;
                }

                drawPanelBar(g, y);
                g.setColor(16777215);

                // Caption built from text keys "24" and "25" around levelIndex, which
                // tickLevelTimer has already raised past the cleared level.
                textBuffer.setLength(0);
                textBuffer.append(this.getText("24"));
                textBuffer.append(" ");
                textBuffer.append(levelIndex);
                textBuffer.append(" ");
                textBuffer.append(this.getText("25"));

                g.setColor(16777215);
                drawCenteredText(textBuffer.toString(), y + (arrowHeight - this.lineHeight) / 2, g);
                bannerTimer -= 40;
                break;
            }

            case 14: {
                this.drawWorld(g);
                g.setClip(0, 0, 132, 176);

                // arrowBounce advances once per painted frame, so the arrows move at the paint
                // rate.
                if (arrowBounce < 3) {
                    arrowBounce++;
                } else {
                    arrowBounce = -3;
                }

                int top = (176 - arrowHeight) / 2;

                drawPanelBar(g, top);
                g.setColor(16777215);

                drawCenteredText(this.getText("23"), top + (arrowHeight - this.lineHeight) / 2, g);

                hudSprite.setFrame(1);
                hudSprite.setPosition(3 + arrowWidth - Math.abs(arrowBounce),
                        top + (arrowHeight - hudSpriteHeight) / 2);
                hudSprite.paint(g);

                hudSprite.setFrame(0);
                hudSprite.setPosition(129 - (arrowWidth << 1) + Math.abs(arrowBounce),
                        top + (arrowHeight - hudSpriteHeight) / 2);
                hudSprite.paint(g);
                break;
            }

            case 15:
                g.setColor(0);
                g.fillRect(0, 0, 132, 176);
                // The ending text goes below the picture: drawTextLines adds textTop, so passing
                // height - textTop puts the first line at the picture's bottom.
                g.drawImage(endImage, 66, 0, Graphics.TOP | Graphics.HCENTER);
                this.drawTextLines(g, endImage.getHeight() - textTop);
                this.drawPageNumber(g);
                this.drawLeftButton(g, this.lookupText("3"));
                break;

            case 16: {
                this.drawWorld(g);
                g.setClip(0, 0, 132, 176);

                int y = (176 - arrowHeight) / 2;

                if (bannerTimer > 0) {
                    // This uses the same scaling as the cleared-level banner: 98 pixels above
                    // centre at bannerTimer 250, reaching the centre as the timer runs out.
                    y -= (bannerTimer << 8 << 8) / 64000 * 25088 >> 8 >> 8;
                }

                drawPanelBar(g, y);
                g.setColor(16777215);

                textBuffer.setLength(0);
                textBuffer.append(this.getText("24"));
                textBuffer.append(" ");
                // The time-out caption adds 1 to levelIndex, which was not raised for this level.
                textBuffer.append(levelIndex + 1);
                textBuffer.append(" ");
                textBuffer.append(this.getText("26"));

                g.setColor(16777215);
                drawCenteredText(textBuffer.toString(), y + (arrowHeight - this.lineHeight) / 2, g);
                bannerTimer -= 40;
                break;
            }

            case 19:
                this.drawWorld(g);
                this.drawOptionsMenu(g);
                break;

            case 21:
                g.setColor(0);
                g.fillRect(0, 0, 132, 176);

                g.setColor(16777215);
                drawCenteredText(this.getText("22"), 176 - 2 * this.lineHeight, g);
                break;

            default:
                break;
        }

        switch (screenState) {
            case 3: {
                drawBackground(g);
                g.setClip(0, 0, 132, 176);

                // The menu bar sits above the bottom edge by one arrow height plus one arrow
                // width.
                int top = 176 - arrowHeight - arrowWidth;
                drawPanelBar(g, top);

                g.setColor(16777215);

                drawCenteredText(this.mainMenuItems.elementAt(menuIndex).toString(),
                        top + (arrowHeight - this.lineHeight) / 2, g);

                hudSprite.setFrame(0);
                hudSprite.setPosition(3 + arrowWidth + Math.abs(leftArrowOffset),
                        top + (arrowHeight - hudSpriteHeight) / 2);
                hudSprite.paint(g);

                hudSprite.setFrame(1);
                hudSprite.setPosition(129 - (arrowWidth << 1) + Math.abs(rightArrowOffset),
                        top + (arrowHeight - hudSpriteHeight) / 2);
                hudSprite.paint(g);
                break;
            }

            case 8:
                drawBackground(g);
                this.drawOptionsMenu(g);
                break;

            case 11:
            case 12:
                drawBackground(g);
                this.drawTextDialog(g);
                g.setClip(0, 0, 132, 176);
                this.drawBackButton(g);
                break;

            default:
                break;
        }

        switch (screenState) {
            case 1:
                g.setColor(0);
                g.fillRect(0, 0, 132, 176);

                if (splashImage != null) {
                    g.drawImage(splashImage, 66, 88,
                            Graphics.VCENTER | Graphics.HCENTER);
                }
                break;

            case 2:
                g.setColor(0);
                g.fillRect(0, 0, 132, 176);

                if (splashImage != null) {
                    g.drawImage(splashImage, 132, 0, Graphics.TOP | Graphics.RIGHT);
                }

                drawEffects(g);
                break;

            case 17: {
                g.setColor(0);
                g.fillRect(0, 0, 132, 176);

                if (splashImage != null) {
                    g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                }

                int top = 176 - arrowHeight - arrowWidth;
                drawPanelBar(g, top);

                if (loadTotal != 0) {
                    textBuffer.setLength(0);
                    // This is a fixed-point percentage with 8 fractional bits. loadedCount /
                    // loadTotal is scaled by 256, multiplied by 100 << 8, and shifted back by 16.
                    // Worked: 30 of 70 gives 30 * 256 / 70 = 109, and 109 * 25600 >> 16 = 42,
                    // shown as "42%".
                    textBuffer.append((loadedCount << 8 << 8) / (loadTotal << 8) * 25600 >> 8 >> 8);
                    textBuffer.append("%");

                    g.setColor(16777215);
                    drawCenteredText(textBuffer.toString(), top + (arrowHeight - this.lineHeight) / 2, g);
                }
                break;
            }

            case 20:
                g.setColor(0);
                g.fillRect(0, 0, 132, 176);

                g.setColor(16777215);
                // Start-up prompt; its two button labels match the soft keys handled in
                // keyPressed.
                drawCenteredText(this.lookupText("29"), (176 - this.lineHeight) / 2, g);

                this.drawLeftButton(g, this.getText("30"));
                this.drawRightButton(g, this.getText("31"));
                break;

            default:
                break;
        }

        // closing/opening black frame used for screen transitions
        if (fadeState != 0) {
            // fadeStep moves one step per painted frame: up to 10 while closing, then down to 0
            // while opening.
            if (fadeState == 1) {
                if (fadeStep < 10) {
                    fadeStep++;
                } else {
                    fadeState = 2;
                }
            } else if (fadeStep > 0) {
                fadeStep--;
            } else {
                fadeState = 0;
            }

            g.setClip(0, 0, 132, 176);
            g.setColor(0);

            // Fixed-point fraction fadeStep / 10 scaled to half the screen: 2560 is 10 << 8, 16896
            // is 66 << 8 and 22528 is 88 << 8. Worked: fadeStep 5 gives bars 33 pixels wide at the
            // sides and 44 high at top and bottom; at 10 the screen is fully covered.
            int sideWidth = (fadeStep << 8 << 8) / 2560 * 16896 >> 8 >> 8;
            int barHeight = (fadeStep << 8 << 8) / 2560 * 22528 >> 8 >> 8;

            g.fillRect(0, 0, 132, barHeight);
            g.fillRect(0, 176 - barHeight, 132, barHeight);
            g.fillRect(0, 0, sideWidth, 176);
            g.fillRect(132 - sideWidth, 0, sideWidth, 176);
        }
    }

    /**
     * Paints at once and restarts the run loop, which stops scheduling itself while the canvas is
     * hidden.
     */
    protected final void showNotify() {
        repaint();
        serviceRepaints();
        Display.getDisplay(GameMidlet.midlet).callSerially(this);
    }

    /**
     * Play pauses whenever the canvas is hidden.
     */
    protected final void hideNotify() {
        if (screenState == 5) {
            showPauseMenu();
        }
    }

    /**
     * Starts the current level from its resource: all pools cleared, the level read, a 180000 ms
     * clock when the level left timeLeft at 0, markers computed, and the camera centred on the
     * spawn point. The intro state is painted before playMusic starts "/mls.mid" once, and levels
     * below 6 open their intro text.
     */
    private void resetLevel() {
        stopMusic();

        clearSlots(enemyFineX);
        clearSlots(inventory);
        clearSlots(itemX);
        clearSlots(pickupX);
        selectedEnemy = -1;
        clearSlots(effectX);
        for (int i = 0; i < effectImages.length; i++) {
            effectImages[i] = null;
        }

        mapBackground = 135730;
        loadLevel(levelIndex);
        if (timeLeft == 0) timeLeft = 180000;
        fastForward = false;
        fixTileEdges();

        cursorX = spawnX;
        cursorY = spawnY;
        // Worked: spawn x 200 gives cameraX 134, which clampCamera then keeps inside the map.
        cameraX = cursorX - 66;
        cameraY = cursorY - 88;
        clampCamera();

        needsRedraw = true;

        screenState = 14;
        repaint();
        serviceRepaints();

        playMusic("/mls.mid", 1);

        if (levelIndex < 6) {
            textBuffer.setLength(0);
            textBuffer.append("/");
            textBuffer.append(levelIndex);
            textBuffer.append(".d");
            this.showTextPage(textBuffer.toString(), 105);
            showingDialog = true;
        }
    }

    /**
     * State 0 while the map is released, so paint draws nothing from the freed world. The first
     * entry depends on whether a save exists, and when waitForFade left the screen covered the
     * opening fade is played out before the menu is drawn.
     */
    private void showMainMenu() {
        screenState = 0;
        releaseMap();
        clearTileData();
        hasSave = saveExists("B");
        menuIndex = 0;
        if (!hasSave) {
            menuIndex = 1;
        }
        playMenuMusic();
        screenState = 3;
        if (fadeState == 2) {
            do {
                repaint();
                serviceRepaints();
            } while (fadeState != 0);
        }
        repaint();
        serviceRepaints();
    }

    private static void showPauseMenu() {
        menuIndex = 0;
        screenState = 4;
    }

    /**
     * -1979 is the free-slot marker that every pool test compares against.
     */
    private static void clearSlots(int[] arr) {
        int length = arr.length;
        for (int i = 0; i < length; i++) {
            arr[i] = -1979;
        }
    }

    /**
     * Counts entries other than -1979; the HUD's walker count and the level-end tests use it.
     */
    private static int countActive(int[] arr) {
        int count = 0;
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] != -1979) {
                count++;
            }
        }
        return count;
    }

    /**
     * Keeps the 132 by 147 view inside the map. Worked: a 420-pixel-wide map allows cameraX from 0
     * to 288.
     */
    private static void clampCamera() {
        if (cameraX < 0) cameraX = 0;
        if (cameraY < 0) cameraY = 0;
        if (cameraX + 132 > mapPixelWidth) cameraX = mapPixelWidth - 132;
        if (cameraY + 147 > mapPixelHeight) cameraY = mapPixelHeight - 147;
    }

    /**
     * Counts down only in play, twice per tick in fast forward. Time running out fails the level
     * (state 16); no walkers, none left to spawn and no particles in flight clears it (state 6),
     * with levelIndex raised first.
     */
    private void tickLevelTimer() {
        if (screenState != 5) return;

        timeLeft -= 40;
        if (timeLeft < 0) {
            timeLeft = 0;
            screenState = 16;
            bannerTimer = 250;
            playMusic("/mlf.mid", 1);
            repaint();
            return;
        }

        if (countActive(enemyFineX) == 0 && spawnsLeft == 0 && countActive(effectX) == 0) {
            levelIndex++;
            screenState = 6;
            bannerTimer = 250;
            playMusic("/mlc.mid", 1);
            repaint();
        }
    }

    /**
     * Puts the cursor box over the walker, 10 pixels left of its centre and 20 above its feet, and
     * scrolls the camera to it. It must run before clearSelection, which sets selectedEnemy to -1.
     */
    private void focusOnSelected() {
        cursorX = enemyX[selectedEnemy] - 10;
        cursorY = enemyY[selectedEnemy] - 20;
        followCursor();
    }
}
