package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the phone maker's device graphics API, which no registry serves. It wraps a MIDP
 * Graphics; MIDP draws opaque, so the alpha byte is dropped.
 */
public final class DirectUtils {

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void setARGBColor(int argb) {
                // Nokia's keeps alpha; drawn opaque here.
                g.setColor(argb & 0xFFFFFF);
            }
        };
    }
}
