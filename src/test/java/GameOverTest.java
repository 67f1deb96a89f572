/*
 * Lets the player die beside an enemy and checks the game-over screen (state 9). Right soft plays
 * gate 1 again with health and mana at their maximum, and left soft leads to the main menu (state
 * 5).
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class GameOverTest {
    private static final int HEALTH = 2, MAX_HEALTH = 3, MANA = 4, MAX_MANA = 5;

    // Leaves the player with 1 health beside an enemy until a blow kills it.
    private static void die() {
        Game.setStat(HEALTH, 1);
        Game.waitFor("the game-over screen", () -> {
            // The player is put back 50 pixels left of the enemy in slot 6 only while its state is
            // below 2, so it stays in the enemy's reach.
            if (Game.actorInt(0, "state") < 2) {
                Game.placePlayer((Game.actorInt(6, "x") >> 8) - 50, Game.actorInt(6, "y") >> 8, false);
            }
            Game.waitFrames(5);
            return Game.state() == 9;
        }, 60000);
        assertTrue(Game.is("GameCanvas", "gameOverFlag"));
    }

    @Test
    public void deathEndsInGameOverWhereRightSoftPlaysTheGateAgainAndLeftSoftGoesToTheMenu() {
        Game.startToMenu();
        Game.newGame();
        die();
        // Mana is changed before the retry, so the check against its maximum shows what the new
        // attempt sets.
        Game.setStat(MANA, 3);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("gate 1 again", () -> Game.state() == 7, 20000);
        assertEquals(1, Game.getInt("GameCanvas", "gateId"));
        assertEquals(Game.stat(MAX_HEALTH), Game.stat(HEALTH));
        assertEquals(Game.stat(MAX_MANA), Game.stat(MANA));
        Game.finishDialogs();

        die();
        Game.press(Game.LEFT_SOFT);
        Game.waitForState(5, 5000);
    }
}
