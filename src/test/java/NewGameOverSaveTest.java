import java.util.Set;
import java.util.TreeSet;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class NewGameOverSaveTest {
    private static boolean saved() {
        String[] stores = RecordStore.listRecordStores();
        return stores != null && java.util.Arrays.asList(stores).contains("ARPG1");
    }

    @Test
    public void aNewGameOverASaveAsksFirstAndOnYesPlaysTheOpeningScene() throws Exception {
        // Gate 1 is played and saved first, so the records loaded last are gate 1's.
        Game.startToMenu();
        Game.newGame();
        Game.saveAndLeaveForTheMenu();

        Game.selectMenuItem(1);
        Game.press(Game.FIRE);
        Game.waitForState(104, 2000);
        Game.press(Game.RIGHT_SOFT);
        Game.waitForState(5, 2000);
        assertTrue(saved());

        Game.press(Game.FIRE);
        Game.waitForState(104, 2000);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the opening scene", () -> Game.state() == 7 && Game.getInt("GameCanvas", "gateId") == 0, 20000);
        assertFalse(saved());
        assertEquals("the opening scene's records", 28, Game.actorCount());
        // The scene plays with no key but fire on its dialogs: two kills, two more from the left,
        // the wave that the skill clears, then dialogs 0, 1 and 2, and it waits at stage 8.
        Set<Integer> dialogs = new TreeSet<>();
        Game.waitFor("stage 8 of the opening scene", () -> {
            if (Game.is("GameCanvas", "dialogActive")) {
                dialogs.add(Game.getInt("GameCanvas", "dialogId"));
                Game.press(Game.FIRE);
            }
            return Game.getInt("GameActor", "stage") == 8;
        }, 90000);
        assertEquals(12, Game.getInt("GameCanvas", "killCount"));
        assertEquals("[0, 1, 2]", dialogs.toString());
        assertEquals("the player stands", 15, Game.actorInt(0, "state"));

        // dialog 18 of the story wakes the four actors in slots 8 to 11 (here they have fallen already)
        Game.call(Game.type("GameCanvas"), "startDialog", new Class<?>[] {int.class}, 18);
        Game.finishDialogs();
        for (int slot = 8; slot <= 11; slot++) {
            assertTrue((Boolean) Game.actor(slot, "isActive"));
        }
    }
}
