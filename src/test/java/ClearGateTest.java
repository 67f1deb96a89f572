import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClearGateTest {
    private static final int EXIT = 10;

    @BeforeClass
    public static void start() {
        Game.startToMenu();
        Game.newGame();
    }

    // Gate 37's enemies take their level from the gate (38 and up), which makes them too strong
    // for a level-1 player; here they are weakened to one blow, and their touch no longer kills.
    private static void weakenEnemies() {
        for (int slot = 6; slot <= 9; slot++) {
            java.lang.reflect.Array.setInt(Game.actor(slot, "stats"), 1, 1);
            java.lang.reflect.Array.setInt(Game.actor(slot, "stats"), 2, 0);
        }
    }

    private static void killAll() {
        for (int slot = 6; slot <= 9; slot++) {
            Game.killEnemy(slot);
        }
        assertEquals(0, Game.getInt("GameCanvas", "enemyCount"));
    }

    // Walks right from the place until the wipe to what follows starts.
    private static void walkRightFrom(int x, int y) {
        Game.placePlayer(x, y, false);
        Game.waitFor("the way out", () -> {
            Game.hold(Game.RIGHT, 4);
            return Game.is("GameCanvas", "transitionFlag") || Game.state() != 7;
        }, 10000);
    }

    @Test
    public void a_theExitStaysShutWhileAnEnemyIsLeftAndTheCameraStaysOnTheMap() {
        Game.placePlayer(Game.actorInt(EXIT, "x") >> 8, Game.actorInt(EXIT, "y") >> 8, false);
        Game.waitFor("the camera at the map's right end", () -> Game.getInt("SceneManager", "cameraX") == 960 - 240, 5000);
        assertFalse(Game.is("GameCanvas", "transitionFlag"));
        assertEquals(1, Game.getInt("GameCanvas", "gateId"));
        Game.placePlayer(20, 250, false);
        Game.waitFor("the camera at the map's left end", () -> Game.getInt("SceneManager", "cameraX") == 0, 5000);
    }

    @Test
    public void b_clearedGatesLeadToGate37ThenTheCreditsThenTheMenu() {
        killAll();
        walkRightFrom((Game.actorInt(EXIT, "x") >> 8) - 30, Game.actorInt(EXIT, "y") >> 8);
        Game.waitFor("gate 37", () -> Game.getInt("GameCanvas", "gateId") == 37 && Game.state() == 7
                && Game.getInt("GameCanvas", "enemyCount") == 4, 20000);
        weakenEnemies();
        killAll();
        // Gate 37 has no exit: with its last enemy down, walking right past x 800 ends the game.
        assertEquals(25, Game.getInt("GameActor", "stage"));
        walkRightFrom(780, 250);
        Game.waitForState(13, 10000);
        Game.press(Game.RIGHT_SOFT);
        Game.waitForState(5, 10000);
    }
}
