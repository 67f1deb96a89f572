/*
 * Walks the main menu's exit item (item 7) through its two questions. Right soft at the first
 * question (state -7) goes back to the menu, and fire leads on to the second (-6). Fire there asks
 * the phone for the more-games address, seen through MicroEmulator's messages, with the state
 * still -6. Right soft then ends the MIDlet and the state reads 0.
 */
import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.app.ui.Message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ExitTest {
    @Test
    public void exitAsksTwiceThenEndsTheMidlet() {
        List<String> messages = new ArrayList<String>();
        // Every message text the emulator reports is kept, so the platform request's address can
        // be found.
        Message.addListener((level, title, text, throwable) -> messages.add(text));
        Game.startToMenu();
        MIDlet game = Game.midlet();
        Game.selectMenuItem(7);
        Game.press(Game.FIRE);
        Game.waitForState(-7, 2000);
        Game.press(Game.RIGHT_SOFT);
        Game.waitForState(5, 2000);

        Game.press(Game.FIRE);
        Game.waitForState(-7, 2000);
        Game.press(Game.FIRE);
        Game.waitForState(-6, 2000);
        Game.press(Game.FIRE);
        Game.waitFor("the more-games address", () -> messages.stream().anyMatch(m -> m.endsWith("http://localhost/more-games")), 5000);
        assertEquals(-6, Game.state());
        // the game loop ends, so no frame comes to let the key go
        Game.keyDown(Game.RIGHT_SOFT);
        Game.waitFor("the MIDlet to end", () -> Game.midlet() != game, 5000);
        assertEquals(0, Game.state());
    }
}
