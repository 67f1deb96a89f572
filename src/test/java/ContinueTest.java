import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContinueTest {
    private static final int EXPERIENCE = 11, ATTACK = 6;

    @BeforeClass
    public static void start() {
        Game.startToMenu();
    }

    @Test
    public void a_withoutASaveContinueStartsANewGame() {
        Game.selectMenuItem(2);
        Game.press(Game.FIRE);
        Game.waitFor("the tutorial dialog", () -> Game.state() == 7 && Game.is("GameCanvas", "battleActive"), 20000);
        assertEquals(1, Game.getInt("GameCanvas", "gateId"));
        assertEquals(4, Game.getInt("GameCanvas", "battleId"));
        Game.finishDialogs();
    }

    @Test
    public void b_continueLoadsTheSavedGateStageAndStats() {
        Game.setStat(EXPERIENCE, 77);
        Game.setStat(ATTACK, 99);
        Game.set("GameActor", "stage", 3);
        Game.press(Game.LEFT_SOFT);
        Game.waitForState(14, 2000);
        Game.press(Game.DOWN);
        Game.press(Game.LEFT_SOFT);
        for (int i = 0; i < 3; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.LEFT_SOFT);
        Game.waitForState(63, 2000);
        Game.press(Game.LEFT_SOFT);
        Game.waitForState(5, 2000);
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
