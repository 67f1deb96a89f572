import javax.microedition.lcdui.Graphics;

/**
 * The box behind the story texts, across the lower part of the screen. Each animate() call grows
 * or shrinks it by (speed + 1) * 10 pixels and draws it.
 */
public final class DialogBox {
    private static final int FULL_HEIGHT = 130;

    private static int height;

    // Draws the box opening (or closing); true once it is fully open (or shut).
    public static boolean animate(Graphics g, boolean closing, int speed) {
        int step = (speed + 1) * 10;
        height = closing ? Math.max(0, height - step) : Math.min(FULL_HEIGHT, height + step);
        int centreY = GameCanvas.screenHeight - 70;
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0x202040);
        g.fillRect(10, centreY - height / 2, GameCanvas.screenWidth - 20, height);
        g.setColor(0xffffff);
        g.drawRect(10, centreY - height / 2, GameCanvas.screenWidth - 20, height);
        return closing ? height == 0 : height == FULL_HEIGHT;
    }
}
