/*
 * Follows start-up through its states: 888 while the logo shows, then after right soft declines
 * sound, state 3 and the title 999, from which down leads to the menu, 5. The ordered set keeps
 * each state once, so the final assertion checks the order in which they were seen.
 */
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StartTest {
    @Test
    public void logoSoundQuestionIntroLoadingTitleThenMenu() {
        Game.start();
        assertTrue(Game.state() == 888);
        Object canvas = Game.canvas();
        Game.waitFor("the sound question", () -> !(Boolean) Game.get(canvas, "showingLogo"), 10000);
        Set<Integer> states = new LinkedHashSet<Integer>();
        states.add(Game.state());
        Game.press(Game.RIGHT_SOFT);
        assertFalse(Game.is("GameCanvas", "soundOn"));
        Game.waitFor("the title", () -> {
            states.add(Game.state());
            return Game.state() == 999;
        }, 20000);
        Game.waitFrames(3);
        Game.press(Game.DOWN);
        Game.waitForState(5, 2000);
        states.add(Game.state());
        assertArrayEquals(new Integer[] {888, 3, 999, 5}, states.toArray(new Integer[0]));
    }
}
