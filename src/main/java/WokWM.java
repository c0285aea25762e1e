/*
 * MIDlet entry point that owns the sound effects, the canvas and the game loop, and routes the
 * canvas's paint, key and menu calls to the loop. The constructor registers itself with GameLoop
 * first, because NokiaGameScreen's constructor reads it back through GameLoop.getMidlet. It then
 * creates the effects and the canvas from ordered lists of class names and loads the sound
 * settings and high scores. The loop exists only after the first startApp, so routed calls made
 * before then are ignored.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class WokWM extends MIDlet implements GameMidlet {
    // The canvas for this MIDlet
    private Canvas canvas;

    private GameEffects effects;
    private GameLoop gameLoop=null;
    private static final String[] effectClassNames = {
        "MMAPIGameEffects",
        "NokiaGameEffects",
        "GameEffects"
    };

    private static final String[] screenClassNames = {
        "NokiaGameScreen"
        ,"GameScreen"
    };

    public WokWM() {
        GameLoop.setMidlet(this);
        effects=(GameEffects) GraphicsTools.createFirstAvailable(effectClassNames);
        canvas=(Canvas) GraphicsTools.createFirstAvailable(screenClassNames);
        SoundSettings.isEnabled();
        SoundSettings.load();
        HighScores.getUnlockedLevels();
    }

    /**
     * Starts the game loop on the first start, otherwise shows the canvas again.
     */
    protected void startApp() {
        if (Display.getDisplay(this).getCurrent()==null){
            // The loop is built with the canvas before the canvas is shown, so render and key
            // calls find it.
            gameLoop=new GameLoop(canvas, effects);
            Display.getDisplay(this).setCurrent(canvas);
            gameLoop.startLoop();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    /**
     * Pauses the game.
     */
    protected void pauseApp() {
        if (gameLoop!=null){
            gameLoop.pause();
        }
    }

    /**
     * Ends the game.
     */
    protected void destroyApp(boolean unconditional) {
        if (gameLoop!=null){
            gameLoop.stopLoop();
        }
    }

    /**
     * Ends the game and the MIDlet.
     */
    public void quit() {
        // destroyApp(false) stops the loop before the platform is told that the MIDlet is
        // finished.
        destroyApp(false);
        notifyDestroyed();
    }

    public void setScreen(Displayable screen) {
            Display.getDisplay(this).setCurrent(screen);
    }

    public void showMainMenu() {
        if (gameLoop!=null){
            gameLoop.showMainMenu();
        }
    }

    public void handleKey(int keyCode, int action) {
        if (gameLoop!=null){
            gameLoop.keyPressed(keyCode, action);
        }
    }

    public void render(Graphics graphics) {
        if (gameLoop!=null){
            gameLoop.paintFrame(graphics);
        }
    }
}
