/*
 * Checks the main menu's continue item (item 2) against what the record store holds: a save at
 * gate 37 brings that gate's own ten records, no save leads into a new game's tutorial dialog, and
 * a save brings back its gate, stage and stats. The tests run in name order and share one MIDlet
 * started once, each resting on what the one before left. a_ deletes the record store at its end
 * so that b_ finds no save, and b_ leaves play running at gate 1, where c_ saves.
 */
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContinueTest {
    private static final int EXPERIENCE = 11, ATTACK = 6;

    @BeforeClass
    public static void start() {
        Game.startToMenu();
    }

    // A save as an earlier session's in-game menu leaves it at that gate.
    private static void saveAt(int gate) {
        Game.set("GameCanvas", "gateId", gate);
        // saveGame is private and takes no arguments, so it is reached by reflection through the
        // emulator's class loader; its Boolean answer must be true for the save to count.
        assertTrue((Boolean) Game.call(Game.type("GameCanvas"), "saveGame", new Class<?>[0]));
    }

    // In a fresh start the records loaded last are the opening scene's, which gate 37 must not keep.
    @Test
    public void a_aGameSavedAtGate37ContinuesWithItsOwnRecordsInAFreshStart() throws Exception {
        saveAt(37);
        Game.selectMenuItem(2);
        Game.press(Game.FIRE);
        Game.waitFor("gate 37", () -> Game.state() == 7 && Game.getInt("GameCanvas", "gateId") == 37, 20000);
        assertEquals("gate 37's records", 10, Game.actorCount());
        assertEquals("the player arrives at the entrance", 60, Game.actorInt(0, "x") >> 8);
        Game.saveAndLeaveForTheMenu();
        // Without this deletion the next test would still find the gate 37 save and continue it
        // instead of starting a new game.
        RecordStore.deleteRecordStore("ARPG1");
    }

    @Test
    public void b_withoutASaveContinueStartsANewGame() {
        Game.selectMenuItem(2);
        Game.press(Game.FIRE);
        Game.waitFor("the tutorial dialog", () -> Game.state() == 7 && Game.is("GameCanvas", "dialogActive"), 20000);
        assertEquals(1, Game.getInt("GameCanvas", "gateId"));
        assertEquals(4, Game.getInt("GameCanvas", "dialogId"));
        Game.finishDialogs();
    }

    @Test
    public void c_continueLoadsTheSavedGateStageAndStats() {
        Game.setStat(EXPERIENCE, 77);
        Game.setStat(ATTACK, 99);
        Game.set("GameActor", "stage", 3);
        Game.saveAndLeaveForTheMenu();
        // The values are changed after the save, so matching values after continuing can only come
        // from the loaded save.
        Game.setStat(EXPERIENCE, 0);
        Game.setStat(ATTACK, 1);
        Game.set("GameActor", "stage", 0);

        Game.selectMenuItem(2);
        Game.press(Game.FIRE);
        Game.waitForState(7, 20000);
        assertEquals(1, Game.getInt("GameCanvas", "gateId"));
        assertEquals(77, Game.stat(EXPERIENCE));
        assertEquals(99, Game.stat(ATTACK));
        assertEquals(3, Game.getInt("GameActor", "stage"));
        assertEquals("the player arrives at the entrance", 60, Game.actorInt(0, "x") >> 8);
    }
}
