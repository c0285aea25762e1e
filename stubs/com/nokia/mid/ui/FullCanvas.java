package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API, which no registry serves: a full-screen canvas, here a MIDP 2.0
 * Canvas in full-screen mode, so the soft keys reach keyPressed.
 */
public abstract class FullCanvas extends Canvas {

    /**
     * Unlike the Nokia UI API, addCommand here does not throw.
     */
    public FullCanvas() {
        setFullScreenMode(true);
    }
}
