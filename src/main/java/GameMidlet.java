import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * What the game's screen, loop, panels and forms call on the MIDlet.
 */
public interface GameMidlet {

    /**
     * Ends the MIDlet; Phone.start calls it so that only one game runs at a time.
     */
    public void quit();

    public void setScreen(Displayable screen);

    /**
     * Back to the main menu, or the in-game menu during a race.
     */
    public void showMainMenu();

    public void handleKey(int keyCode, int action);

    public void render(Graphics graphics);
}
