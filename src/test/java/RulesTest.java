/*
 * Checks the tile map's wall types, how walls stop the player, and how much blows deal and where
 * they land, in one new game with the tests in name order. getTileType is called by reflection,
 * and walk places the player, holds a key for 25 frames and returns the position on one axis in
 * pixels.
 */
import java.lang.reflect.Array;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// The rules that play rests on: the tile map, the boxes and the blows.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {
    @BeforeClass
    public static void start() {
        Game.startToMenu();
        Game.newGame();
    }

    private static int tile(int column, int row) {
        // getTileType gives a byte, boxed by the reflection call; outside the map it still
        // answers, 3 to the left and 1 to the right.
        return (Byte) Game.call(Game.type("GameCanvas"), "getTileType", new Class<?>[] {int.class, int.class}, column, row);
    }

    private static int walk(int key, int x, int y, String axis) {
        Game.placePlayer(x, y, key == Game.LEFT);
        Game.hold(key, 25);
        return Game.actorInt(0, axis) >> 8;
    }

    @Test
    public void a_wallsOfTheTileMapStopThePlayerFlushAgainstThem() {
        assertEquals("wall above the band", 3, tile(5, 11));
        assertEquals("floor", 0, tile(5, 12));
        assertEquals("wall below the band", 3, tile(5, 19));
        assertEquals("wall at the right end", 3, tile(59, 14));
        assertEquals("left of the map", 3, tile(-1, 14));
        assertEquals("right of the map", 1, tile(60, 14));
        // Each walk runs into a wall and must stop at the exact pixel where the player is flush
        // with it.
        assertEquals(204, walk(Game.UP, 100, 215, "y"));
        assertEquals(303, walk(Game.DOWN, 100, 290, "y"));
        assertEquals(10, walk(Game.LEFT, 30, 250, "x"));
        assertEquals(933, walk(Game.RIGHT, 915, 250, "x"));
    }

    @Test
    public void b_blowsTakeAttackLessDefenceStaggerAndLandOnlyInFront() {
        int slot = 6;
        // One blow takes the player's stat 6 less the enemy's stat 3; the loss may span several
        // blows, so it must be a whole multiple.
        int damage = Game.stat(6) - Array.getInt(Game.actor(slot, "stats"), 3);
        int health = Game.enemyHealth(slot);
        Game.hitEnemy(slot);
        int lost = health - Game.enemyHealth(slot);
        assertTrue("lost " + lost + " in blows of " + damage, lost > 0 && lost % damage == 0);
        assertEquals("staggered", 2, Game.actorInt(slot, "state"));
        assertTrue(Game.actorInt(slot, "pauseTimer") > 0);

        int x = Game.actorInt(slot, "x") >> 8;
        health = Game.enemyHealth(slot);
        // Standing 36 pixels to the right and facing right puts the enemy behind the player, so
        // the blow must miss.
        Game.placePlayer(x + 36, Game.actorInt(slot, "y") >> 8, false);
        Game.press(Game.FIRE);
        Game.waitFrames(12);
        assertEquals("no blow behind the player", health, Game.enemyHealth(slot));
        assertEquals("the staggered enemy stands still", x, Game.actorInt(slot, "x") >> 8);

        int before = health;
        // Facing left, fire repeats until a blow lands, and the player is placed again each time
        // because the enemy may move.
        Game.waitFor("a blow to the left", () -> {
            Game.placePlayer((Game.actorInt(slot, "x") >> 8) + 36, Game.actorInt(slot, "y") >> 8, true);
            Game.press(Game.FIRE);
            Game.waitFrames(10);
            return Game.enemyHealth(slot) < before;
        }, 10000);
    }
}
