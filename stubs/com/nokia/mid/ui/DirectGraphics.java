// Stand-in for Nokia's UI API, written for this project: only what the game uses.
package com.nokia.mid.ui;

public interface DirectGraphics {

    /**
     * Fills the polygon of count points, read from xs[xOffset..] and ys[yOffset..], in the colour
     * argb (0xAARRGGBB).
     */
    void fillPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int count, int argb);
}
