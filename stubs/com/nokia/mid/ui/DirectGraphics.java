package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API, which no registry serves: the drawing calls the game makes
 * beyond MIDP's Graphics.
 */
public interface DirectGraphics {

    /**
     * Fills the polygon of nPoints corners with argbColor, blended over what is drawn by its alpha.
     */
    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints,
                            int argbColor);
}
