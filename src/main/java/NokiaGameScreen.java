/*
 * Full-screen Nokia canvas that paints through the midlet's render and turns key events into two
 * bitmasks indexed by game action: held for keys that are down now and pressed for new presses not
 * yet read. keyPressed sets bits and forwards every key except the menu-opening ones to handleKey.
 * keyReleased clears held bits, and consumePressedKeys hands the pressed bits to a reader once.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class NokiaGameScreen extends FullCanvas implements InputSource {

    private GameMidlet game;
    private int held = 0;
    private int pressed = 0;

    public NokiaGameScreen() {
        game = GameLoop.getMidlet();
    }

    protected void paint(Graphics graphics) {
        game.render(graphics);
    }

    protected void hideNotify() {
        // Clearing both masks on hide stops keys that are released while the screen is hidden from
        // staying down.
        pressed = 0;
        held = 0;
    }

    protected void showNotify() {
    }

    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        // Soft keys and select with no game action show the menu instead of key handling.
        if ((keyCode == -6) || (keyCode == -7) || (keyCode == -5)) {
            if (action == 0) {
                game.showMainMenu();
                return;
            }
        }
        if (action != 0) {
            // A press counts as new only if its action is not already held.
            pressed |= (1 << action) & (~held);
            held |= 1 << action;
        }
        game.handleKey(keyCode, action);
    }

    protected void keyReleased(int keyCode) {
        int act = getGameAction(keyCode);
        if (act != 0) {
            held &= ~(1 << act);
        } else if (keyCode == Canvas.KEY_NUM1) {
            // keypad 1 releases up and left
            held &= ~((1 << UP) | (1 << LEFT));
        } else if (keyCode == Canvas.KEY_NUM3) {
            // keypad 3 releases up and right
            held &= ~((1 << UP) | (1 << RIGHT));
        } else if (keyCode == -6) {
            // Releasing key -6 clears bit 30 of held, and releasing -7 clears bit 29.
            held &= 0xbfffffff;
        } else if (keyCode == -7) {
            held &= 0xdfffffff;
        }
    }

    public int getHeldKeys() {
        return held;
    }

    public int consumePressedKeys() {
        int retval = pressed;
        pressed &= ~retval;
        return retval;
    }
}
