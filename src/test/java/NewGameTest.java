/*
 * Starts a new game from the main menu and checks the dialogs that open it, then drives dialog
 * text through its pages by reading TextRenderer's fields and calling isPageComplete through
 * reflection helpers. The tests run in name order because b_ reopens dialog 4 in the game that a_
 * started.
 */
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {
    @BeforeClass
    public static void start() {
        Game.startToMenu();
    }

    private static boolean pageComplete() {
        // A static method with no parameters, called by reflection; the returned Boolean is
        // unboxed.
        return (Boolean) Game.call(Game.type("TextRenderer"), "isPageComplete", new Class<?>[0]);
    }

    private static int page() {
        return Game.getInt("TextRenderer", "page");
    }

    @Test
    public void a_newGameLoadsGateOneAndShowsTheTutorialDialogsFourThenFive() {
        Game.selectMenuItem(1);
        Game.press(Game.FIRE);
        Game.waitFor("the first dialog", () -> Game.state() == 7 && Game.is("GameCanvas", "dialogActive"), 20000);
        assertEquals(1, Game.getInt("GameCanvas", "gateId"));
        assertEquals(4, Game.getInt("GameCanvas", "dialogId"));
        // Counts dialog 4's pages: fire first completes a typing page, and a second fire on a
        // complete page turns it, adding one unless that turn moved on to dialog 5.
        int pages = 1;
        while (Game.getInt("GameCanvas", "dialogId") == 4) {
            Game.press(Game.FIRE);
            if (pageComplete()) {
                Game.press(Game.FIRE);
                pages += Game.getInt("GameCanvas", "dialogId") == 4 ? 1 : 0;
            }
        }
        assertTrue("pages of dialog 4: " + pages, pages > 1);
        assertEquals(5, Game.getInt("GameCanvas", "dialogId"));
        assertTrue(Game.is("GameCanvas", "dialogActive"));
        Game.finishDialogs();
        assertEquals(7, Game.state());
        assertEquals(11, Game.actorCount());
        assertEquals(4, Game.getInt("GameCanvas", "enemyCount"));
    }

    @Test
    public void b_dialogPagesTypeOutShowAllAndEndAfterTheLast() {
        Game.call(Game.type("GameCanvas"), "startDialog", new Class<?>[] {int.class}, 4);
        // Waits for the renderer to leave state 13, after which dialogLines and linesPerPage are
        // read.
        Game.waitFor("the dialog's first page", () -> Game.getInt("TextRenderer", "state") != 13, 2000);
        Vector<?> lines = (Vector<?>) Game.get("TextRenderer", "dialogLines");
        int perPage = Game.getInt("TextRenderer", "linesPerPage");
        assertEquals("two lines a page", 2, perPage);
        assertTrue("the text is longer than a page", lines.size() > perPage);
        assertFalse("the first page is still typing", pageComplete());
        Game.press(Game.FIRE);
        assertTrue("fire shows the rest of the page", pageComplete());
        assertEquals(0, page());
        // Each page is whole before fire turns it, however late this thread is.
        int last = (lines.size() - 1) / perPage;
        for (int next = 1; next <= last; next++) {
            Game.waitFor("a whole page", NewGameTest::pageComplete, 5000);
            Game.press(Game.FIRE);
            assertEquals(next, page());
            assertEquals(4, Game.getInt("GameCanvas", "dialogId"));
        }
        Game.waitFor("the last page whole", NewGameTest::pageComplete, 5000);
        // Fire on the complete last page ends dialog 4, and as in the first test dialog 5 follows.
        Game.press(Game.FIRE);
        assertEquals("after the last page dialog 5 follows", 5, Game.getInt("GameCanvas", "dialogId"));
    }
}
