import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A layer that draws one image with its top left corner at x, y.
 */
public class ImageSprite extends GameLayer {
    private Image image;
    private int x, y;

    public ImageSprite(String resource, int x, int y){
        // Loaded once here, so paint only draws.
        image=GraphicsTools.loadImage(resource);
        this.x=x;
        this.y=y;
    }

    /**
     * A still image: nothing changes from frame to frame.
     */
    public void update(){
    }

    public void paint(Graphics gc){
        gc.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
    }
}
