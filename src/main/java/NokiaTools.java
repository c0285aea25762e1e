import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public class NokiaTools extends GraphicsTools{
    private static int[] rotations={0, 90, 180, 270};

    /**
     * The ARGB color is passed to the direct graphics fill; the rectangle is drawn as a
     * four-corner polygon.
     */
    public void fillTranslucentRect(Graphics gc, int x, int y, int width, int height, int color) {
        int[] xPositions={x, x, x+width, x+width};
        int[] yPositions={y, y+height, y+height, y};
        DirectUtils.getDirectGraphics(gc).fillPolygon(xPositions, 0, yPositions, 0, 4, color);
    }

}
