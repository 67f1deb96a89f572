/*
 * Stand-in for the Nokia UI API's DirectUtils, which no package registry serves. The game asks
 * for the direct graphics of a Graphics and calls nothing on it, so the MIDP Graphics itself is
 * handed back.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {
    private DirectUtils() {
    }

    public static Graphics getDirectGraphics(Graphics graphics) {
        return graphics;
    }
}
