import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it starts the game's one canvas, which shows itself and runs the game loop.
 */
public final class cMIDlet extends MIDlet {
    public static cMIDlet instance;

    private GameCanvas canvas;

    public cMIDlet() {
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
        } else {
            canvas.show();
        }
    }

    // Paused, the MIDlet loses the screen: the game pauses as it does when its canvas is hidden.
    protected void pauseApp() {
        canvas.hideNotify();
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    // Asks the phone to open the more-games address that the descriptor names.
    public void openMoreGames() {
        try {
            platformRequest(getAppProperty("More-Games-URL"));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
