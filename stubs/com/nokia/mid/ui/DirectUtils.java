// Stand-in for Nokia's UI API, written for this project: only what the game uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    private DirectUtils() {
    }

    /** Returns a DirectGraphics that draws on g. */
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void fillPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int count, int argb) {
                int oldColor = g.getColor();
                // Alpha is ignored here; Nokia's DirectGraphics applies it.
                g.setColor(argb & 0xFFFFFF);
                // Triangles fanned from the first point fill a convex polygon.
                for (int i = 1; i + 1 < count; i++) {
                    g.fillTriangle(xs[xOffset], ys[yOffset],
                            xs[xOffset + i], ys[yOffset + i],
                            xs[xOffset + i + 1], ys[yOffset + i + 1]);
                }
                g.setColor(oldColor);
            }
        };
    }
}
