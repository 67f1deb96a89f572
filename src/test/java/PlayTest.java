/*
 * Later tests start from what earlier ones leave: d_ counts on four enemies remaining, and e_ uses
 * slot 7 after d_ has killed slots 6 and 8, so renaming a test can change its order and break it.
 * Actor coordinates are fixed-point with eight fraction bits, so each read is shifted right by
 * eight to give pixels as placePlayer takes them.
 */
import java.util.LinkedHashSet;
import java.util.Random;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

// Playing gate 1; the tests share one game, in name order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    private static final int HEALTH = 2, MAX_HEALTH = 3, MANA = 4, LEVEL = 0, EXPERIENCE = 11;

    @BeforeClass
    public static void start() {
        Game.startToMenu();
        Game.newGame();
    }

    private static int x() {
        return Game.actorInt(0, "x") >> 8;
    }

    private static int y() {
        return Game.actorInt(0, "y") >> 8;
    }

    @Test
    public void a_walksInEightDirections() {
        // far from the enemies, which would stop the walk with a blow
        Game.placePlayer(80, 250, false);
        int[][] moves = {{Game.RIGHT}, {Game.LEFT}, {Game.UP}, {Game.DOWN},
                {Game.UP, Game.RIGHT}, {Game.UP, Game.LEFT}, {Game.DOWN, Game.RIGHT}, {Game.DOWN, Game.LEFT}};
        for (int[] keys : moves) {
            int x = x(), y = y();
            for (int key : keys) {
                Game.keyDown(key);
            }
            // Only the sign of the change is compared, so walking speed does not matter as long as
            // twelve frames move the player.
            Game.waitFrames(12);
            for (int key : keys) {
                Game.keyUp(key);
            }
            Game.waitFrames(2);
            // The expected signs come from the keys, e.g. UP and LEFT give (-1, -1), with y
            // growing downward.
            int dx = Integer.signum(x() - x), dy = Integer.signum(y() - y);
            int wantX = 0, wantY = 0;
            for (int key : keys) {
                wantX += key == Game.RIGHT ? 1 : key == Game.LEFT ? -1 : 0;
                wantY += key == Game.DOWN ? 1 : key == Game.UP ? -1 : 0;
            }
            assertArrayEquals("keys " + java.util.Arrays.toString(keys), new int[] {wantX, wantY}, new int[] {dx, dy});
        }
    }

    @Test
    public void b_attackChainsSevenEightNine() {
        Game.placePlayer(60, 300, false);
        Set<Integer> states = new LinkedHashSet<Integer>();
        Game.press(Game.FIRE);
        // fire again every eight frames, while each blow is still swinging
        for (int i = 0; i < 60 && Game.actorInt(0, "state") != 0; i++) {
            states.add(Game.actorInt(0, "state"));
            if (i % 8 == 4) {
                Game.press(Game.FIRE);
            } else {
                Game.waitFrames(1);
            }
        }
        assertArrayEquals(new Integer[] {7, 8, 9}, states.toArray(new Integer[0]));
    }

    @Test
    public void c_skillCostsTwentyManaAndSendsTheEffect() {
        Game.placePlayer(60, 300, false);
        // The skill effect uses slot 1, so the test waits for it to be idle in state 10 before
        // casting.
        Game.waitFor("slot 1 to be free", () -> Game.actorInt(1, "state") == 10, 5000);
        Game.setStat(MANA, 60);
        Game.press('7');
        // Key 7 casts the skill: 60 mana drops by 20 to 40, and the player goes to state 12.
        assertEquals(40, Game.stat(MANA));
        assertEquals(12, Game.actorInt(0, "state"));
        Game.waitFor("the skill effect", () -> Game.actorInt(1, "kind") == 5, 2000);
        Game.waitFor("the skill to end", () -> Game.actorInt(1, "kind") == 1 && Game.actorInt(1, "state") == 10, 20000);
        Game.setStat(MANA, 21);
        Game.press('7');
        assertEquals("too little mana", 21, Game.stat(MANA));
    }

    @Test
    public void d_enemiesFallDieAndGiveExperienceUntilALevelUp() {
        assertEquals(4, Game.getInt("GameCanvas", "enemyCount"));
        int experience = Game.stat(EXPERIENCE);
        Game.killEnemy(6);
        assertEquals(3, Game.getInt("GameCanvas", "enemyCount"));
        // The kill in slot 6 gives 70 experience; the kill in slot 8 reaches level 2, where
        // maximum and current health are both 138.
        assertEquals(experience + 70, Game.stat(EXPERIENCE));
        assertTrue("the score pop-up", Game.is("GameCanvas", "popupActive"));
        Game.killEnemy(8);
        assertEquals(2, Game.stat(LEVEL));
        assertEquals(138, Game.stat(MAX_HEALTH));
        assertEquals(138, Game.stat(HEALTH));
    }

    @Test
    public void e_aDroppedPickupRestoresHealth() {
        // A Random whose nextInt always returns 0 makes the drop a health pickup, kind 4, rather
        // than leaving it to chance.
        Game.set("GameCanvas", "random", new Random() {
            public int nextInt(int bound) {
                return 0;
            }
        });
        Game.killEnemy(7);
        assertEquals("a health pickup", 4, Game.actorInt(7, "kind"));
        assertEquals(0, Game.actorInt(7, "state"));
        Game.setStat(HEALTH, 50);
        int px = Game.actorInt(7, "x") >> 8, py = Game.actorInt(7, "y") >> 8;
        Game.placePlayer(px - 40, py, false);
        Game.waitFor("the pickup", () -> {
            // Each poll walks right for four frames; the pickup is taken when slot 7 turns back to
            // kind 1, and it restores 20 health, from 50 to 70.
            Game.hold(Game.RIGHT, 4);
            return Game.actorInt(7, "kind") == 1;
        }, 10000);
        assertEquals(70, Game.stat(HEALTH));
    }

    @Test
    public void f_enemiesChaseAndHitThePlayer() {
        Game.set("GameCanvas", "random", new Random());
        int health = Game.stat(HEALTH);
        // Puts the player 60 pixels left of the enemy in slot 9, then waits up to a minute for it
        // to close in and strike.
        Game.placePlayer((Game.actorInt(9, "x") >> 8) - 60, Game.actorInt(9, "y") >> 8, false);
        Game.waitFor("a blow from the enemy", () -> Game.stat(HEALTH) < health, 60000);
        assertEquals("the player staggers", 2, Game.actorInt(0, "state"));
    }

    @Test
    public void g_hudShowsHealthAndTheActorsAreDrawnFromTheirLayers() {
        Game.placePlayer(60, 300, false);
        Game.waitFor("the camera at the left end", () -> Game.getInt("SceneManager", "cameraX") == 0, 5000);
        Game.waitFrames(2);
        // With the camera at x 0, screen and world coordinates match, so the pixel 50 above the
        // player shows the player's image colour.
        assertEquals("the player's layer image", 0x285adc, Game.pixel(60, 300 - 50));
        Game.setStat(HEALTH, Game.stat(MAX_HEALTH));
        Game.waitFrames(2);
        // The health bar is sampled 70 and 10 pixels in from x 53 in row 32: at half health the
        // far point changes, while the near one keeps its full colour.
        int red = Game.pixel(53 + 70, 32);
        Game.setStat(HEALTH, Game.stat(MAX_HEALTH) / 2);
        Game.waitFrames(2);
        assertNotEquals(red, Game.pixel(53 + 70, 32));
        assertEquals(red, Game.pixel(53 + 10, 32));
    }
}
