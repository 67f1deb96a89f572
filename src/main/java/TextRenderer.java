import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text that types itself out. Dialogs are split into pages of as many wrapped lines as
 * their box holds; wrapped texts grow inside their box and scroll up once it is full.
 */
public final class TextRenderer {
    // What getState() answers: the page is typing, the page is whole, or no page is open.
    private static final int TYPING = 0;
    private static final int PAGE_SHOWN = 1;
    private static final int CLOSED = 13;

    private static String dialogText;
    private static Vector dialogLines;
    private static int linesPerPage;
    private static int page;
    private static int typed;
    private static int state = CLOSED;
    private static boolean followUp;

    private static String wrappedText;
    private static Vector wrappedLines;
    private static int wrappedTyped;
    private static boolean finished;

    // Closes the dialog; the next drawDialog() starts its text from the first page.
    public static void reset(boolean hasFollowUp) {
        dialogText = null;
        state = CLOSED;
        followUp = hasFollowUp;
    }

    // Types the current page of the text, one character a call, inside width x height.
    public static void drawDialog(Graphics g, String text, int color, int x, int y, int width, int height) {
        Font font = g.getFont();
        if (text != dialogText) {
            dialogText = text;
            dialogLines = wrap(font, text, width);
            linesPerPage = Math.max(1, height / font.getHeight());
            page = 0;
            typed = 0;
            state = TYPING;
        }
        int first = page * linesPerPage;
        int last = Math.min(first + linesPerPage, dialogLines.size());
        g.setClip(x, y, width, height);
        g.setColor(color);
        if (typed >= drawLines(g, dialogLines, first, last, typed, x, y, font.getHeight())) {
            state = PAGE_SHOWN;
        } else {
            typed++;
        }
    }

    public static int getState() {
        return state;
    }

    public static boolean isPageComplete() {
        return state == PAGE_SHOWN;
    }

    // Shows the rest of the page at once.
    public static void showAll() {
        typed = dialogText.length();
    }

    // Turns to the next page; false when the last page was shown.
    public static boolean nextPage() {
        if ((page + 1) * linesPerPage >= dialogLines.size()) {
            return false;
        }
        page++;
        typed = 0;
        state = TYPING;
        return true;
    }

    public static boolean hasFollowUp() {
        return followUp;
    }

    /**
     * Types the text, speed characters a call, wrapped inside width x height with lineGap extra
     * pixels between lines; once the lines pass the bottom they scroll up.
     */
    public static void drawWrapped(Graphics g, String text, int x, int y, int width, int height, int color, int speed, int lineGap) {
        Font font = g.getFont();
        if (text != wrappedText) {
            wrappedText = text;
            wrappedLines = wrap(font, text, width);
            wrappedTyped = 0;
        }
        int lineHeight = font.getHeight() + lineGap;
        // The lines typing has reached are kept inside the box.
        int started = 0;
        for (int chars = 0; started < wrappedLines.size() && chars < wrappedTyped; started++) {
            chars += ((String) wrappedLines.elementAt(started)).length();
        }
        g.setClip(x, y, width, height);
        g.setColor(color);
        drawLines(g, wrappedLines, 0, wrappedLines.size(), wrappedTyped, x, y + Math.min(0, height - started * lineHeight), lineHeight);
        finished = wrappedTyped >= text.length();
        if (!finished) {
            wrappedTyped += speed;
        }
    }

    public static boolean isFinished() {
        return finished;
    }

    // Starts the wrapped text again from its first character.
    public static void resetScroll() {
        wrappedText = null;
        wrappedTyped = 0;
        finished = false;
    }

    // Draws the first count characters of lines from to to; returns how many characters they hold.
    private static int drawLines(Graphics g, Vector lines, int from, int to, int count, int x, int y, int lineHeight) {
        int total = 0;
        for (int i = from; i < to; i++) {
            String line = (String) lines.elementAt(i);
            if (count > total) {
                g.drawString(line.substring(0, Math.min(count - total, line.length())), x, y + (i - from) * lineHeight, Graphics.TOP | Graphics.LEFT);
            }
            total += line.length();
        }
        return total;
    }

    // Splits the text into lines no wider than width.
    private static Vector wrap(Font font, String text, int width) {
        Vector lines = new Vector();
        int start = 0;
        for (int end = 1; end <= text.length(); end++) {
            if (end - start > 1 && font.substringWidth(text, start, end - start) > width) {
                lines.addElement(text.substring(start, end - 1));
                start = end - 1;
            }
        }
        if (start < text.length()) {
            lines.addElement(text.substring(start));
        }
        return lines;
    }
}
