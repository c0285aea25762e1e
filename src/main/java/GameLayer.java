import javax.microedition.lcdui.Graphics;

/**
 * One layer of the game screen; GameLoop updates and paints its layers every frame.
 */
public abstract class GameLayer {

    public abstract void update();

    public abstract void paint(Graphics gc);

    /**
     * The state this layer asks GameLoop to move to; 0 asks for none.
     */
    public int getSelection(){
        // Layers that never change the state keep this default.
        return 0;
    }
}
