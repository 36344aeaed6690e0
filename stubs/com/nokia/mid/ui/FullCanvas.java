// Stand-in for Nokia's UI API, written for this project: only what the game uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A Canvas that takes the whole screen. On a full-screen Canvas with no Commands, MicroEmulator's
 * default device already hands the soft keys to keyPressed/keyReleased as -6 (left) and -7
 * (right), the codes Nokia's FullCanvas uses, so key codes pass through unchanged.
 */
public abstract class FullCanvas extends Canvas {

    /**
     * Commands allowed here; Nokia's throws.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
