/*
 * Starts the game, waits for the logo to end and answers the sound question with left soft, which
 * must turn the music on, start sound1 and run the intro.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SoundQuestionTest {
    @Test
    public void leftSoftTurnsTheMusicOnAndPlaysTheIntroTune() {
        Game.start();
        Object canvas = Game.canvas();
        Game.waitFor("the sound question", () -> !(Boolean) Game.get(canvas, "showingLogo"), 10000);
        Game.press(Game.LEFT_SOFT);
        assertTrue(Game.is("GameCanvas", "soundOn"));
        assertEquals("sound1", Game.get("GameCanvas", "currentSong"));
        assertTrue("the intro runs", (Boolean) Game.get(canvas, "playingIntro"));
    }
}
