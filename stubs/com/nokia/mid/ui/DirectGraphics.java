package com.nokia.mid.ui;

/**
 * Stand-in for the phone maker's device graphics API, which no registry serves: only the member
 * the game calls.
 */
public interface DirectGraphics {

    /** Sets the colour of the next drawing, alpha in the top byte. */
    void setARGBColor(int argb);
}
