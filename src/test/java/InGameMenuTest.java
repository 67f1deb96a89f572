/*
 * Drives the in-game menu of a running game with soft keys and menu picks, waiting after each step
 * for the game's state number to show that the next screen is up. The setup runs once for the
 * class, so both tests share one game.
 */
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

// The in-game menu and the status screen; both tests start and end in play.
public class InGameMenuTest {
    @BeforeClass
    public static void start() {
        Game.startToMenu();
        Game.newGame();
    }

    @Test
    public void menuSavesOpensSettingsAndHelpAndAsksBeforeTheMainMenu() throws Exception {
        Game.press(Game.LEFT_SOFT);
        Game.waitForState(14, 2000);
        Game.pick(1);
        // Opening with false fails if the store does not exist, so this also checks that picking
        // item 1 created the save store, holding one record.
        RecordStore store = RecordStore.openRecordStore("ARPG1", false);
        assertEquals("saved", 1, store.getNumRecords());
        store.closeRecordStore();
        assertEquals(14, Game.state());
        // Item 2 leads to state 62, the same state MenuTest reaches through the main menu's
        // settings item.
        Game.pick(2);
        Game.waitForState(62, 2000);
        Game.press(Game.RIGHT_SOFT);
        Game.waitForState(14, 2000);
        Game.pick(3);
        Game.waitForState(60, 2000);
        Game.press(Game.RIGHT_SOFT);
        Game.waitForState(14, 2000);
        Game.pick(4);
        Game.waitForState(63, 2000);
        Game.press(Game.RIGHT_SOFT);
        Game.waitForState(14, 2000);
        Game.pick(0);
        Game.waitForState(7, 2000);
    }

    @Test
    public void rightSoftShowsTheStatusScreenAndGoesBack() {
        Game.press(Game.RIGHT_SOFT);
        Game.waitForState(55, 2000);
        Game.waitFrames(3);
        Game.press(Game.RIGHT_SOFT);
        Game.waitForState(7, 2000);
    }
}
