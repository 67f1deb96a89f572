/*
 * Exercises the main menu of a started game: cycling its items, the frame rate, and the settings,
 * help, about and address screens, then pausing through the emulator. Each test reads the game's
 * fields by name through Game helpers and drives it with key presses. A listener added once in
 * start gathers the text of every emulator message into a shared list, which the address test
 * searches.
 */
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// The main menu and the screens it opens; every test starts and ends in the main menu.
public class MenuTest {
    /**
     * Filled from the emulator's message callback, which may run on another thread, so every
     * access is synchronized on the list itself.
     */
    private static final List<String> messages = new ArrayList<String>();

    @BeforeClass
    public static void start() {
        Message.addListener((level, title, text, throwable) -> {
            synchronized (messages) {
                messages.add(text);
            }
        });
        Game.startToMenu();
    }

    private static int menuItem() {
        return Game.getInt("GameCanvas", "menuItem");
    }

    @Test
    public void leftAndRightCycleTheSevenItems() {
        int first = menuItem();
        List<Integer> seen = new ArrayList<Integer>();
        // Seven right presses must give seven distinct items and land back on the first, so the
        // menu wraps around.
        for (int i = 0; i < 7; i++) {
            Game.press(Game.RIGHT);
            seen.add(menuItem());
        }
        assertEquals(first, menuItem());
        assertEquals(7, seen.stream().distinct().count());
        Game.press(Game.LEFT);
        // Items are numbered 1 to 7, so left from 1 wraps to 7, e.g. starting at 4 expects 3.
        assertEquals(first == 1 ? 7 : first - 1, menuItem());
        Game.press(Game.RIGHT);
    }

    @Test
    public void theGameLoopKeepsToFiftyFramesASecond() throws InterruptedException {
        int start = Game.getInt("GameCanvas", "frameCounter");
        // At fifty frames a second about 50 frames pass; 52 allows a little timer slack, while 20
        // only catches a stalled loop.
        Thread.sleep(1000);
        int frames = Game.getInt("GameCanvas", "frameCounter") - start;
        assertTrue(frames + " frames", frames > 20 && frames <= 52);
    }

    @Test
    public void settingsTurnTheMusicOnAndOff() {
        Game.selectMenuItem(4);
        Game.press(Game.LEFT_SOFT);
        Game.waitForState(62, 2000);
        boolean on = Game.is("GameCanvas", "soundOn");
        Game.press(Game.LEFT_SOFT);
        assertEquals(!on, Game.is("GameCanvas", "soundOn"));
        // Music on starts the song soundopen and music off leaves currentSong empty; the two
        // presses check both ways and leave the setting as it was.
        assertEquals(on ? "" : "soundopen", Game.get("GameCanvas", "currentSong"));
        Game.press(Game.LEFT_SOFT);
        assertEquals(on, Game.is("GameCanvas", "soundOn"));
        assertEquals(on ? "soundopen" : "", Game.get("GameCanvas", "currentSong"));
        Game.press(Game.RIGHT_SOFT);
        Game.waitForState(5, 2000);
    }

    @Test
    public void helpShowsItsTextAndGoesBack() {
        Game.selectMenuItem(5);
        Game.press('5');
        Game.waitForState(60, 2000);
        Game.waitFrames(3);
        Game.press(Game.RIGHT_SOFT);
        Game.waitForState(5, 2000);
    }

    @Test
    public void aboutShowsItsTextAndGoesBack() {
        Game.selectMenuItem(6);
        Game.press(Game.FIRE);
        Game.waitForState(61, 2000);
        Game.waitFrames(3);
        Game.press(Game.RIGHT_SOFT);
        Game.waitForState(5, 2000);
    }

    @Test
    public void moreGamesOpensTheDescriptorsAddress() {
        Game.selectMenuItem(3);
        Game.press(Game.FIRE);
        Game.waitForState(-5, 2000);
        Game.press(Game.FIRE);
        // The second fire must produce an emulator message ending with the address, while the game
        // stays in state -5.
        Game.waitFor("the address to be asked for", () -> {
            synchronized (messages) {
                return messages.stream().anyMatch(m -> m.endsWith("http://localhost/more-games"));
            }
        }, 5000);
        assertEquals(-5, Game.state());
        Game.press(Game.RIGHT_SOFT);
        Game.waitForState(5, 2000);
    }

    @Test
    public void pausingHidesTheGameUntilRightSoft() {
        // music on first, so that the pause can be seen to stop it
        Game.selectMenuItem(4);
        Game.press(Game.FIRE);
        Game.waitForState(62, 2000);
        // Left soft toggles the music, so it is pressed only when the music is off.
        if (!Game.is("GameCanvas", "soundOn")) {
            Game.press(Game.LEFT_SOFT);
        }
        Game.press(Game.RIGHT_SOFT);
        Game.waitForState(5, 2000);

        // what MicroEmulator does when its window is minimized, then restored
        MIDletBridge.getMIDletAccess(Game.midlet()).pauseApp();
        // pauseApp moves the game to state 101, marks it paused and stops the music, clearing the
        // song.
        Game.waitForState(101, 2000);
        assertTrue(Game.is("GameCanvas", "paused"));
        assertFalse(Game.is("GameCanvas", "soundOn"));
        assertEquals("", Game.get("GameCanvas", "currentSong"));
        try {
            // startApp declares a checked exception; wrapping it in AssertionError keeps the test
            // free of a throws clause.
            MIDletBridge.getMIDletAccess(Game.midlet()).startApp();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        Game.waitFor("the canvas to show again", () -> !Game.is("GameCanvas", "paused"), 2000);
        Game.waitFrames(3);
        // After resuming, the game stays in state 101 until right soft, which returns to the menu
        // and restarts the music that was on before the pause.
        assertEquals(101, Game.state());
        Game.press(Game.RIGHT_SOFT);
        Game.waitForState(5, 2000);
        assertTrue(Game.is("GameCanvas", "soundOn"));
        assertEquals("soundopen", Game.get("GameCanvas", "currentSong"));
    }
}
