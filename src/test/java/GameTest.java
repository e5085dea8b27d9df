/*
 * Drives one run of the game through the Phone helper, from the sound prompt on the first start to
 * the exit entry of the main menu. Helpers read GameScreen's static fields by name, wait on its
 * screenState number, and steer the cursor with key presses to pick walkers and give them tools.
 * Assertions check the inventory counts, the collision grid, the tile array, the record stores and
 * painted pixels. JUnit's NAME_ASCENDING order sorts t05EachToolOnItsLevel before
 * t05WalkersLeavingTheMapAtItsBottomAreGone, because 'E' comes before 'W'.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Plays the game from its start to its exit, one job a test; each test goes on from where the one
 * before it left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    @BeforeClass
    public static void start() throws Exception {
        // Phone.start launches the emulator only on its first call, so every test shares one
        // running game.
        Phone.start();
    }

    private static int[] ints(String name) throws Exception {
        return (int[]) Phone.get(name);
    }

    private static byte[] bytes(String name) throws Exception {
        return (byte[]) Phone.get(name);
    }

    /**
     * Polls the static screenState every 20 ms and throws an AssertionError once millis pass
     * without a match.
     */
    private static void waitState(int state, long millis) throws Exception {
        Phone.waitFor("screen state " + state, () -> Phone.state() == state, millis);
    }

    private static byte[][] grid() throws Exception {
        // The grid is indexed [column][row], so grid()[7][4] is column 7, row 4, and a walker's
        // column is enemyX / 14.
        return (byte[][]) Phone.get("tileGrid");
    }

    /**
     * The tile indices of the drawn map, column + row * columns.
     */
    private static char[] tiles() throws Exception {
        // Reads layer 0 only, at column + row * columns; the tests index it with 14 as the column
        // count on levels whose mapWidth is 14.
        return ((TileMap) Phone.instanceField("tileMap")).layerData[0];
    }

    private static int walkers() throws Exception {
        int count = 0;
        for (int x : ints("enemyFineX")) {
            // A slot counts as a walker whenever its enemyFineX is anything but -1979; inventory
            // and item slots use the same value when they are unused.
            count += x == -1979 ? 0 : 1;
        }
        return count;
    }

    private static boolean saved() throws Exception {
        // listRecordStores returns null when the MIDlet has no record stores, so that case reads
        // as nothing saved; the game save lives in store "B".
        return Arrays.asList(RecordStore.listRecordStores() == null ? new String[0]
                : RecordStore.listRecordStores()).contains("B");
    }

    interface WalkerCheck {
        boolean ok(int slot) throws Exception;
    }

    /**
     * Steers the cursor with the arrow keys onto a free walker that passes the check and picks it
     * with 5, as a player does; returns its slot.
     */
    private static int pick(WalkerCheck check) throws Exception {
        // The loop stops after 60 seconds, or as soon as the screen leaves state 5, and then
        // fails.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end && Phone.state() == 5) {
            int[] fineX = ints("enemyFineX");
            int target = -1;
            // Scans from slot 29 down to 0, so the highest slot that is idle (action and command
            // both 0) and passes the check is chosen.
            for (int i = 29; i >= 0 && target == -1; i--) {
                if (fineX[i] != -1979 && bytes("enemyAction")[i] == 0 && bytes("enemyCommand")[i] == 0
                        && check.ok(i)) {
                    target = i;
                }
            }
            // No candidate yet, so it waits and rescans, since walkers keep spawning and finishing
            // their actions.
            if (target == -1) {
                Thread.sleep(40);
                continue;
            }
            // The cursor's aim point is 10 pixels into its 20-pixel box, and the target is the
            // walker's mid-height; a walker at X 60 with cursorX 40 gives dx = 60 - 50 = 10.
            int dx = ints("enemyX")[target] - (Phone.getInt("cursorX") + 10);
            int dy = ints("enemyY")[target] - bytes("enemyHeight")[target] / 2 - (Phone.getInt("cursorY") + 10);
            // Within 6 pixels across and 8 down, 5 selects; in the example above dx is 10, so
            // RIGHT is held for 30 ms instead.
            if (Math.abs(dx) <= 6 && Math.abs(dy) <= 8) {
                Phone.press("5");
                int selected = Phone.getInt("selectedEnemy");
                // The walker may have moved or turned by the time 5 lands, so the selection is
                // checked again, and a wrong one is dropped with 0 before retrying.
                if (selected != -1 && check.ok(selected) && bytes("enemyAction")[selected] == 0
                        && bytes("enemyCommand")[selected] == 0) {
                    return selected;
                }
                if (selected != -1) {
                    Phone.press("0");
                }
            } else if (Math.abs(dx) > 6) {
                Phone.hold(dx < 0 ? "LEFT" : "RIGHT", 30);
            } else {
                Phone.hold(dy < 0 ? "UP" : "DOWN", 30);
            }
            Thread.sleep(30);
        }
        throw new AssertionError("no walker to pick");
    }

    /**
     * Picks a walker that passes the check and gives it the tool of that key.
     */
    private static int give(String key, WalkerCheck check) throws Exception {
        // Keys "1" to "6" map to inventory indices 0 to 5, so "3" gives '3' - '1' = 2.
        int tool = key.charAt(0) - '1';
        int before = ints("inventory")[tool];
        int walker = pick(check);
        Phone.press(key);
        // A gift must use up exactly one of the tool and clear the selection.
        assertEquals("tool " + key + " given", before - 1, ints("inventory")[tool]);
        assertEquals(-1, Phone.getInt("selectedEnemy"));
        return walker;
    }

    private static WalkerCheck facingRight() {
        return i -> bytes("enemyFacing")[i] == 1;
    }

    private static boolean hasItem(int kind) throws Exception {
        for (int i = 0; i < 80; i++) {
            // Looks through all 80 item slots for one that is in use and of that kind.
            if (ints("itemX")[i] != -1979 && ((char[]) Phone.get("itemKind"))[i] == kind) {
                return true;
            }
        }
        return false;
    }

    private static void startPlay() throws Exception {
        // From state 14, SELECT starts play in state 5; a second SELECT closes the intro text when
        // the level shows one, so the test always goes on with no dialog open.
        waitState(14, 5000);
        Phone.press("SELECT");
        waitState(5, 2000);
        if ((Boolean) Phone.get("showingDialog")) {
            Phone.press("SELECT");
        }
        assertFalse((Boolean) Phone.get("showingDialog"));
    }

    private static void waitCleared(long millis) throws Exception {
        // State 6 alone is not taken as a win: no walkers may be left and the clock must still
        // run.
        waitState(6, millis);
        assertEquals(0, walkers());
        assertTrue(Phone.getInt("timeLeft") > 0);
    }

    private static void nextLevel(int levelIndex) throws Exception {
        // From the cleared state, SELECT loads the next level into state 14.
        Phone.press("SELECT");
        waitState(14, 5000);
        assertEquals(levelIndex, Phone.getInt("levelIndex"));
    }

    private static void pause() throws Exception {
        // SOFT2 opens the pause menu in state 4 with its cursor on entry 0.
        Phone.press("SOFT2");
        waitState(4, 2000);
        assertEquals(0, Phone.getInt("menuIndex"));
    }

    private static void pauseMenu(int entry) throws Exception {
        while (Phone.getInt("menuIndex") != entry) {
            Phone.press("RIGHT");
        }
        Phone.press("SELECT");
    }

    /**
     * Restarts play on that level from the pause menu.
     */
    private static void restartAt(int levelIndex) throws Exception {
        // Writing levelIndex before choosing the pause menu's restart entry makes the restart load
        // that level, which is how t10 visits every level.
        Phone.set("levelIndex", levelIndex);
        pause();
        pauseMenu(1);
        waitState(14, 5000);
    }

    private static void mainMenu(int entry) throws Exception {
        // Waits for the main menu before moving its cursor with RIGHT.
        waitState(3, 5000);
        while (Phone.getInt("menuIndex") != entry) {
            Phone.press("RIGHT");
        }
        Phone.press("SELECT");
    }

    @Test
    public void t01StartAsksForSoundThenLoadsToTheMainMenu() throws Exception {
        // State 20 is the first screen; SOFT1 there answers yes to sound.
        waitState(20, 5000);
        int[] prompt = Phone.picture();
        assertEquals(0xff000000, prompt[0]);
        // Samples the pixel at x 10, y 170 near the bottom edge of the 132-pixel-wide picture and
        // expects it to differ from the black at the corner.
        assertNotEquals("the yes button is drawn", prompt[0], prompt[132 * 170 + 10]);
        Phone.press("SOFT1");
        Phone.waitFor("the splash", () -> Phone.state() != 20, 10000);
        assertTrue((Boolean) Phone.get("soundOn"));
        // The yes answer is written to settings store "A" as its first value.
        assertEquals(1, Phone.settingsRecord()[0]);
        Phone.Check playing = () -> Phone.instanceField("music") != null
                && ((Player) Phone.instanceField("music")).getState() == Player.STARTED;
        Phone.waitFor("the menu music", playing, 10000);
        waitState(17, 5000);
        waitState(3, 10000);
        // The main menu may appear only after every item counted in loadTotal has loaded.
        assertEquals("loading reached 100%", Phone.getInt("loadTotal"), Phone.getInt("loadedCount"));
        Phone.waitFor("the menu music", playing, 5000);
    }

    @Test
    public void t02MainMenuCyclesWithoutContinueWhenNothingIsSaved() throws Exception {
        // With nothing saved, continue (entry 0) is skipped: from 1, six RIGHT presses visit 2, 3,
        // 4, 5, 1, 2, which gives the counts below.
        assertFalse(saved());
        assertEquals(1, Phone.getInt("menuIndex"));
        int[] seen = new int[6];
        for (int i = 0; i < 6; i++) {
            Phone.press("RIGHT");
            seen[Phone.getInt("menuIndex")]++;
        }
        assertArrayEquals(new int[]{0, 1, 2, 1, 1, 1}, seen);
        // From 2, LEFT goes to 1 and then wraps to 5, again skipping 0.
        Phone.press("LEFT");
        Phone.press("LEFT");
        assertEquals(5, Phone.getInt("menuIndex"));
        Phone.press("RIGHT");
        assertEquals(1, Phone.getInt("menuIndex"));
    }

    @Test
    public void t03NewGameShowsTheFirstLevelAndItsIntroText() throws Exception {
        Player menuMusic = (Player) Phone.instanceField("music");
        Phone.press("SELECT");
        waitState(14, 5000);
        assertEquals(0, Phone.getInt("levelIndex"));
        // The Player kept from the menu must be closed once the level has loaded its own music.
        assertEquals("the menu music is closed for the level's", Player.CLOSED, menuMusic.getState());
        Phone.press("SELECT");
        waitState(5, 2000);
        // The save store appears once play starts, before any pause.
        assertTrue(saved());
        assertTrue((Boolean) Phone.get("showingDialog"));
        assertTrue(Phone.getInt("pageCount") > 1);
        int[] firstPage = Phone.picture();
        Phone.press("DOWN");
        assertEquals(1, Phone.getInt("pageIndex"));
        assertFalse(Arrays.equals(firstPage, Phone.picture()));
        Phone.press("UP");
        assertEquals(0, Phone.getInt("pageIndex"));
        // timeLeft must not change while the intro text is open.
        int time = Phone.getInt("timeLeft");
        Thread.sleep(300);
        assertEquals("the clock waits for the text", time, Phone.getInt("timeLeft"));
        Phone.press("SELECT");
        assertFalse((Boolean) Phone.get("showingDialog"));
    }

    @Test
    public void t04PlayTheFirstLevelWithTheRope() throws Exception {
        int x = Phone.getInt("cursorX");
        Phone.hold("RIGHT", 300);
        assertTrue(Phone.getInt("cursorX") > x);
        int y = Phone.getInt("cursorY");
        // Key 8 moves the cursor down just as DOWN does.
        Phone.hold("8", 200);
        assertTrue(Phone.getInt("cursorY") > y);
        Phone.waitFor("a walker", () -> walkers() > 0, 5000);
        // The level hands out a pickup that brings the first tool's count to 3.
        Phone.waitFor("the pickup", () -> ints("inventory")[0] == 3, 10000);

        pick(i -> true);
        // Pressing a tool key with no stock, here -1979 for the bridge, leaves the walker
        // selected, and 0 then drops it.
        Phone.press("2");
        assertEquals("no bridge in this level", -1979, ints("inventory")[1]);
        assertTrue(Phone.getInt("selectedEnemy") != -1);
        Phone.press("0");
        assertEquals(-1, Phone.getInt("selectedEnemy"));

        give("1", facingRight());
        // ASTERISK switches fast play on, which the later waits rely on to finish in time.
        Phone.press("ASTERISK");
        assertTrue((Boolean) Phone.get("fastForward"));
        Phone.waitFor("a walker on the rope", () -> {
            for (byte action : bytes("enemyAction")) {
                // Action 7 is what a walker using the rope is seen doing here.
                if (action == 7) {
                    return true;
                }
            }
            return false;
        }, 20000);
        waitCleared(30000);
    }

    @Test
    public void t05EachToolOnItsLevel() throws Exception {
        nextLevel(1);
        // left alone, the time runs out and the same level starts again
        startPlay();
        // Left alone in fast play, the clock runs out into state 16 with all 3 walkers still
        // there, and SELECT reloads the same level 1.
        Phone.press("ASTERISK");
        waitState(16, 40000);
        assertEquals(3, walkers());
        nextLevel(1);

        startPlay();
        Phone.press("ASTERISK");
        give("2", facingRight());
        // The bridge shows in the grid as value 4 in column 7, row 4.
        Phone.waitFor("the bridge", () -> grid()[7][4] == 4, 10000);
        waitCleared(30000);
        nextLevel(2);

        startPlay();
        give("3", facingRight());
        Phone.press("ASTERISK");
        Phone.waitFor("the barrier", () -> hasItem(36), 5000);
        waitCleared(30000);
        nextLevel(3);

        startPlay();
        Phone.press("ASTERISK");
        for (int i = 0; i < 3; i++) {
            // Three right-facing walkers left of x 80 each get tool 4, one after another.
            give("4", i0 -> bytes("enemyFacing")[i0] == 1 && ints("enemyX")[i0] < 80);
        }
        waitCleared(40000);
        nextLevel(4);

        startPlay();
        int digger = give("5", i -> true);
        int column = ints("enemyX")[digger] / 14;
        char[] tiles = tiles();
        // The digger's column holds tile 1 in row 7 before it digs.
        assertEquals(1, tiles[column + 7 * 14]);
        Phone.hold("UP", 300);
        // Screen position of a pixel inside that cell: 1 pixel in from its left edge and 12 down
        // from its top, minus the camera.
        int px = column * 14 + 1 - Phone.getInt("cameraX");
        int py = 7 * 14 + 12 - Phone.getInt("cameraY");
        int before = Phone.picture()[py * 132 + px];
        Phone.waitFor("the dug cell", () -> grid()[column][7] == 0, 10000);
        assertEquals(0, tiles[column + 7 * 14]);
        Phone.waitFor("the digger to fall", () -> ints("enemyY")[digger] > 112, 5000);
        Thread.sleep(500);
        // The camera must not have moved, so both pictures sample the same cell.
        assertEquals(px, column * 14 + 1 - Phone.getInt("cameraX"));
        assertNotEquals("the dug cell is gone from the picture", before, Phone.picture()[py * 132 + px]);

        // the dug cell survives a save and a continue
        pause();
        // Pause entry 3 saves and returns to the main menu, and main menu entry 0 continues the
        // saved level 4.
        pauseMenu(3);
        mainMenu(0);
        waitState(14, 5000);
        assertEquals(4, Phone.getInt("levelIndex"));
        assertEquals(0, grid()[column][7]);
        assertEquals(0, tiles()[column + 7 * 14]);
        // The first SELECT starts play and the second closes the intro text.
        Phone.press("SELECT");
        Phone.press("SELECT");
        Phone.press("ASTERISK");
        waitCleared(30000);
        nextLevel(5);

        // the level file: size, collision grid row by row, tiles column by column, spawner,
        // tools and traps
        assertEquals(14, Phone.getInt("mapWidth"));
        // Level 5 is 14 by 11 cells; grid value 2 lines the border and 1 marks a cell inside, and
        // the tile array matches them.
        assertEquals(11, Phone.getInt("mapHeight"));
        byte[][] grid = grid();
        assertEquals(1, grid[7][5]);
        assertEquals(2, grid[0][5]);
        assertEquals(2, grid[5][10]);
        assertEquals(0, grid[5][5]);
        tiles = tiles();
        assertEquals(1, tiles[7 + 5 * 14]);
        assertEquals(2, tiles[5 + 10 * 14]);
        assertEquals(0, tiles[5 + 5 * 14]);
        assertEquals(28, Phone.getInt("spawnX"));
        assertEquals(120, Phone.getInt("spawnY"));
        assertEquals(3, Phone.getInt("spawnsLeft"));
        assertEquals(90000, Phone.getInt("timeLeft"));
        // Only the sixth tool is stocked, with 2 uses.
        assertArrayEquals(new int[]{-1979, -1979, -1979, -1979, -1979, 2}, ints("inventory"));
        // The trap loads into item slot 79 as kind 25 at pixel 140, 132.
        int trap = 79;
        assertEquals(25, ((char[]) Phone.get("itemKind"))[trap]);
        assertEquals(140, ints("itemX")[trap]);
        assertEquals(132, ints("itemY")[trap]);

        startPlay();
        Phone.press("ASTERISK");
        give("6", facingRight());
        // Tool 6 removes column 7, row 9 of the grid but leaves row 8 above it.
        Phone.waitFor("the dug wall", () -> grid()[7][9] == 0, 20000);
        assertEquals(1, grid()[7][8]);
        waitCleared(30000);
        nextLevel(6);
    }

    @Test
    public void t05WalkersLeavingTheMapAtItsBottomAreGone() throws Exception {
        startPlay();
        // startPlay enters level 6, which the previous test reached, and then the level is
        // restarted as 4.
        restartAt(4);
        startPlay();
        Phone.press("ASTERISK");
        // Waits until every walker has spawned, so the slots checked below stay the diggers'.
        Phone.waitFor("all walkers out", () -> Phone.getInt("spawnsLeft") == 0, 20000);
        byte[][] grid = grid();
        // one digger falls into a pit that ends at the map's bottom edge
        int falls = give("5", i -> ints("enemyX")[i] / 14 >= 9);
        int pit = ints("enemyX")[falls] / 14;
        grid[pit][10] = 0;
        // the other digs down through the edge, beside a column empty down to the edge
        int digs = give("5", i -> ints("enemyX")[i] / 14 <= pit - 3);
        int column = ints("enemyX")[digs] / 14;
        grid[column][8] = grid[column][9] = grid[column][10] = 1;
        grid[column + 1][10] = 0;
        // Both slots must return to -1979, which is how walkers() stops counting them.
        Phone.waitFor("both diggers gone", () -> ints("enemyFineX")[falls] == -1979
                && ints("enemyFineX")[digs] == -1979, 30000);
        // Puts the game back on level 6 for the pause test.
        restartAt(6);
    }

    private static int[] sorted(int[] values) {
        // Sorts a copy, so after a reload the values can be compared even if walkers and items
        // come back in other slots.
        int[] copy = values.clone();
        Arrays.sort(copy);
        return copy;
    }

    @Test
    public void t06PauseMenuAndSaveAndQuit() throws Exception {
        startPlay();
        pause();
        pauseMenu(0);
        waitState(5, 2000);

        Phone.waitFor("a walker", () -> walkers() > 0, 5000);
        pause();
        // Restart (entry 1) puts back the full 90000 clock and removes the walkers.
        pauseMenu(1);
        waitState(14, 5000);
        assertEquals(6, Phone.getInt("levelIndex"));
        assertEquals(90000, Phone.getInt("timeLeft"));
        assertEquals(0, walkers());
        startPlay();

        // hiding the screen, as a call does, pauses the game
        Display display = Display.getDisplay(GameMidlet.midlet);
        GameScreen screen = (GameScreen) Phone.screen();
        // Making another displayable current must move the game to pause state 4.
        display.setCurrent(new Form(""));
        waitState(4, 3000);
        display.setCurrent(screen);
        Phone.waitFor("the game screen", () -> Phone.screen() != null, 3000);

        // options over the game
        pauseMenu(2);
        // Options over the game are state 19; if the cursor is on sound (index 0), DOWN moves it
        // to volume, RIGHT adds 5, and SOFT2 keeps it and returns to the pause menu.
        waitState(19, 2000);
        int volume = Phone.settingsRecord()[1];
        if (Phone.getInt("optionIndex") == 0) {
            Phone.press("DOWN");
        }
        Phone.press("RIGHT");
        Phone.press("SOFT2");
        waitState(4, 2000);
        assertEquals(volume + 5, Phone.settingsRecord()[1]);
        pauseMenu(0);
        waitState(5, 2000);

        give("1", facingRight());
        Phone.waitFor("the rope", () -> hasItem(35), 10000);
        Phone.waitFor("two walkers", () -> walkers() >= 2, 20000);
        // the walker that came out last, in the lowest slot in use
        int selected = pick(i -> i == 30 - walkers());
        pause();
        // the pickup keeps its worth, here one that its level file does not give
        assertNotEquals(-1979, ints("pickupX")[99]);
        ((char[]) Phone.get("pickupValue"))[99] = 2;
        int selectedX = ints("enemyFineX")[selected];
        int selectedY = ints("enemyFineY")[selected];
        int time = Phone.getInt("timeLeft");
        int[] inventory = ints("inventory").clone();
        int[] walkersX = sorted(ints("enemyFineX"));
        int[] walkersY = sorted(ints("enemyFineY"));
        int[] itemsX = sorted(ints("itemX"));
        int[] pickups = sorted(ints("pickupX"));
        // Everything read just before this is compared after pause entry 3 saves and the main
        // menu's continue reloads.
        pauseMenu(3);
        waitState(3, 5000);
        assertTrue(saved());
        assertEquals("continue is offered", 0, Phone.getInt("menuIndex"));
        // Continue now takes part in the cycle: LEFT then RIGHT lands back on entry 0.
        Phone.press("LEFT");
        Phone.press("RIGHT");
        assertEquals(0, Phone.getInt("menuIndex"));
        Phone.press("SELECT");
        waitState(14, 5000);
        assertEquals(6, Phone.getInt("levelIndex"));
        assertEquals(time, Phone.getInt("timeLeft"));
        assertArrayEquals(inventory, ints("inventory"));
        assertArrayEquals(walkersX, sorted(ints("enemyFineX")));
        assertArrayEquals(walkersY, sorted(ints("enemyFineY")));
        assertArrayEquals(itemsX, sorted(ints("itemX")));
        assertArrayEquals(pickups, sorted(ints("pickupX")));
        assertEquals(2, ((char[]) Phone.get("pickupValue"))[99]);
        // the box comes back on the walker that was selected
        selected = Phone.getInt("selectedEnemy");
        assertEquals(selectedX, ints("enemyFineX")[selected]);
        assertEquals(selectedY, ints("enemyFineY")[selected]);
    }

    @Test
    public void t07ScrollingRedrawsOnlyTheNewTiles() throws Exception {
        startPlay();
        // drop the selection brought back, so the camera follows the cursor
        Phone.press("0");
        assertEquals(-1, Phone.getInt("selectedEnemy"));
        // The level is bigger than the 132 by 147 view, so the camera can scroll both ways.
        assertTrue(Phone.getInt("mapWidth") * 14 > 132 && Phone.getInt("mapHeight") * 14 > 147);
        // Holding LEFT and UP long enough pins the camera at 0, 0; the later RIGHT and DOWN then
        // move it at least 28 pixels across.
        Phone.hold("LEFT", 1500);
        Phone.hold("UP", 1000);
        Thread.sleep(300);
        assertEquals(0, Phone.getInt("cameraX"));
        assertEquals(0, Phone.getInt("cameraY"));
        Phone.hold("RIGHT", 1500);
        Phone.hold("DOWN", 1400);
        Thread.sleep(300);
        assertTrue(Phone.getInt("cameraX") >= 28);
        assertTrue(Phone.getInt("cameraY") > 0);
        Image scrolled = Image.createImage(132, 176);
        Image redrawn = Image.createImage(132, 176);
        boolean[] valid = new boolean[1];
        GameScreen screen = (GameScreen) Phone.screen();
        TileMap map = (TileMap) Phone.instanceField("tileMap");
        // Both paints run on the event thread: the first uses the buffer as scrolled, the second
        // is forced to redraw everything by clearing bufferValid, and the top 147 rows must match.
        Phone.onEventThread(() -> {
            valid[0] = map.bufferValid;
            screen.paint(scrolled.getGraphics());
            map.bufferValid = false;
            screen.paint(redrawn.getGraphics());
        });
        assertTrue("the buffer was scrolled, not redrawn", valid[0]);
        int[] a = new int[132 * 147];
        int[] b = new int[132 * 147];
        scrolled.getRGB(a, 0, 132, 0, 0, 132, 147);
        redrawn.getRGB(b, 0, 132, 0, 0, 132, 147);
        assertArrayEquals(b, a);
        pause();
        pauseMenu(3);
    }

    @Test
    public void t08InstructionsAndAbout() throws Exception {
        // Entry 2 shows pages in state 11 and entry 3 shows six text lines in state 12; SELECT and
        // SOFT1 return to the menu.
        mainMenu(2);
        waitState(11, 2000);
        assertTrue(Phone.getInt("pageCount") > 1);
        Phone.press("DOWN");
        assertEquals(1, Phone.getInt("pageIndex"));
        Phone.press("UP");
        assertEquals(0, Phone.getInt("pageIndex"));
        Phone.press("SELECT");
        waitState(3, 2000);
        mainMenu(3);
        waitState(12, 2000);
        assertEquals(6, ((java.util.Vector) Phone.get("textLines")).size());
        Phone.press("SOFT1");
        waitState(3, 2000);
    }

    @Test
    public void t09OptionsKeepOrDiscardChanges() throws Exception {
        mainMenu(4);
        waitState(8, 2000);
        // Makes sure the cursor starts on sound, index 0, before toggling it.
        if (Phone.getInt("optionIndex") == 1) {
            Phone.press("UP");
        }
        boolean sound = (Boolean) Phone.get("soundOn");
        Phone.press("RIGHT");
        assertEquals(!sound, Phone.get("soundOn"));
        Phone.press("DOWN");
        assertEquals(1, Phone.getInt("optionIndex"));
        // 21 steps of 5 take any volume of 0 or more to at least 100, and the assertion shows it
        // stops at 100.
        for (int i = 0; i < 21; i++) {
            Phone.press("RIGHT");
        }
        assertEquals(100, ((Byte) Phone.get("volume")).intValue());
        // SOFT2 keeps the changes and writes them to the settings store.
        Phone.press("SOFT2");
        waitState(3, 2000);
        assertArrayEquals(new int[]{sound ? 0 : 1, 100}, Phone.settingsRecord());

        mainMenu(4);
        waitState(8, 2000);
        // LEFT lowers the volume to 95 and SELECT on sound flips it back; SOFT1 then discards
        // both, leaving the stored record unchanged.
        Phone.press("LEFT");
        assertEquals(95, ((Byte) Phone.get("volume")).intValue());
        Phone.press("UP");
        Phone.press("SELECT");
        assertEquals(sound, Phone.get("soundOn"));
        Phone.press("SOFT1");
        waitState(3, 2000);
        assertEquals(100, ((Byte) Phone.get("volume")).intValue());
        assertEquals(!sound, Phone.get("soundOn"));
        assertArrayEquals(new int[]{sound ? 0 : 1, 100}, Phone.settingsRecord());
    }

    @Test
    public void t10EveryLevelLoadsAndDraws() throws Exception {
        mainMenu(1);
        // Visits levels 0 to 23 through restartAt, leaving levelIndex at 23 for t11.
        for (int level = 0; level < 24; level++) {
            startPlay();
            restartAt(level);
            int width = Phone.getInt("mapWidth");
            int height = Phone.getInt("mapHeight");
            assertTrue("level " + level, width * 14 >= 132 && height * 14 >= 147);
            byte[][] grid = grid();
            for (int x = 0; x < width; x++) {
                // The bottom row and both side columns must be value 2 in every level.
                assertEquals("level " + level, 2, grid[x][height - 1]);
            }
            for (int y = 0; y < height; y++) {
                assertEquals("level " + level, 2, grid[0][y]);
                assertEquals("level " + level, 2, grid[width - 1][y]);
            }
            int spawns = Phone.getInt("spawnsLeft");
            assertTrue("level " + level, spawns > 0 && spawns <= 30);
            assertTrue("level " + level, Phone.getInt("timeLeft") > 0);
            boolean trap = false;
            for (int kind = 20; kind <= 27; kind++) {
                trap |= hasItem(kind);
            }
            assertTrue("level " + level, trap);
            int[] picture = Phone.picture();
            int cameraX = Phone.getInt("cameraX");
            int cameraY = Phone.getInt("cameraY");
            int cursorX = Phone.getInt("cursorX") - cameraX;
            int cursorY = Phone.getInt("cursorY") - cameraY;
            int solidCells = 0;
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    int sx = x * 14 + 7 - cameraX;
                    int sy = y * 14 + 7 - cameraY;
                    // A cell whose centre lies under the 20 by 20 cursor box or in rows 70 to 105
                    // of the picture is skipped.
                    boolean covered = sx >= cursorX && sx < cursorX + 20 && sy >= cursorY && sy < cursorY + 20
                            || sy >= 70 && sy < 106;
                    // Checks each value-2 cell whose centre is in view (x 0 to 131, y 16 to 146):
                    // its centre pixel must be 0xff6e6e78.
                    if (grid[x][y] == 2 && sx >= 0 && sx < 132 && sy >= 16 && sy < 147 && !covered) {
                        assertEquals("level " + level + " cell " + x + "," + y, 0xff6e6e78, picture[sy * 132 + sx]);
                        solidCells++;
                    }
                }
            }
            assertTrue("level " + level, solidCells > 0);
        }
    }

    @Test
    public void t11ClearingTheLastLevelShowsTheEnding() throws Exception {
        assertEquals(23, Phone.getInt("levelIndex"));
        startPlay();
        give("3", i -> true);
        Phone.press("ASTERISK");
        // A pickup raises the fifth tool's count above 0 before the digger can be given.
        Phone.waitFor("the pickup", () -> ints("inventory")[4] > 0, 20000);
        give("5", i -> ints("enemyX")[i] < 70);
        waitCleared(40000);
        Phone.press("SELECT");
        // Clearing the last level leads to state 15, which deletes the save, and SELECT returns to
        // a main menu without continue, on entry 1.
        waitState(15, 5000);
        assertFalse(saved());
        assertTrue(Phone.getInt("pageCount") >= 1);
        Phone.press("SELECT");
        waitState(3, 2000);
        assertEquals(1, Phone.getInt("menuIndex"));
    }

    @Test
    public void t12ExitEndsTheMidlet() throws Exception {
        // MicroEmulator would end the JVM with the MIDlet; the test keeps it to look.
        java.lang.reflect.Field common = org.microemu.app.Common.class.getDeclaredField("instance");
        common.setAccessible(true);
        java.lang.reflect.Field exit = org.microemu.app.Common.class.getDeclaredField("exitOnMIDletDestroy");
        exit.setAccessible(true);
        exit.setBoolean(common.get(null), false);
        // Kept so the wait below can tell when the emulator's current MIDlet is no longer this
        // one.
        GameMidlet midlet = GameMidlet.midlet;
        mainMenu(5);
        Phone.waitFor("the MIDlet to end", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != midlet, 5000);
        Player music = (Player) Phone.instanceField("music");
        // destroyApp stops the music, so no started Player may remain.
        assertTrue(music == null || music.getState() != Player.STARTED);
    }
}
