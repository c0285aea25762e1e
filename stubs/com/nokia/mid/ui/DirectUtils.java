package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API, which no registry serves: hands out a DirectGraphics that draws
 * through the MIDP 2.0 Graphics it wraps.
 */
public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset,
                                    int nPoints, int argbColor) {
                int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE;
                int right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
                for (int i = 0; i < nPoints; i++) {
                    left = Math.min(left, xPoints[xOffset + i]);
                    right = Math.max(right, xPoints[xOffset + i]);
                    top = Math.min(top, yPoints[yOffset + i]);
                    bottom = Math.max(bottom, yPoints[yOffset + i]);
                }
                int width = right - left;
                int height = bottom - top;
                if (width <= 0 || height <= 0) {
                    return;
                }
                // Even-odd rule at pixel centres: each edge crossing a row flips the pixels right of it.
                int[] argb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    double y = top + row + 0.5;
                    for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                        double yi = yPoints[yOffset + i];
                        double yj = yPoints[yOffset + j];
                        if ((yi > y) != (yj > y)) {
                            double xi = xPoints[xOffset + i];
                            double cross = xi + (y - yi) * (xPoints[xOffset + j] - xi) / (yj - yi);
                            for (int col = 0; col < width; col++) {
                                if (left + col + 0.5 > cross) {
                                    argb[row * width + col] ^= argbColor;
                                }
                            }
                        }
                    }
                }
                // Drawn as an image: drawImage blends by alpha where this host's drawRGB only copies.
                g.drawImage(Image.createRGBImage(argb, width, height, true), left, top,
                            Graphics.LEFT | Graphics.TOP);
            }
        };
    }
}
