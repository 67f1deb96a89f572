import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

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

    // A save as an earlier session leaves it: gate, stage cleared, stage, then the stats.
    private static void saveFromAnEarlierSession() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeInt(1);
        data.writeBoolean(false);
        data.writeInt(0);
        for (int i = 0; i < 26; i++) {
            data.writeInt(Game.stat(i));
        }
        RecordStore store = RecordStore.openRecordStore("ARPG1", true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
    }

    @Test
    public void aNewGameOverASaveAsksFirstAndOnYesPlaysTheOpeningScene() throws Exception {
        Game.startToMenu();
        saveFromAnEarlierSession();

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
        Game.waitFor("the scripted walk", () -> Game.actorInt(0, "state") == 16 && Game.actorInt(0, "vx") > 0, 5000);

        // dialog 18 of the story wakes the four actors in slots 8 to 11
        Game.call(Game.type("GameCanvas"), "startBattle", new Class<?>[] {int.class}, 18);
        Game.finishDialogs();
        for (int slot = 8; slot <= 11; slot++) {
            assertTrue((Boolean) Game.actor(slot, "isActive"));
            assertTrue(Game.active(slot));
        }
    }
}
