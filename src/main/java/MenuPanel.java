/*
 * Shows a menu as an icon that moves down one row for each step of the selection, plus the child
 * layer painted for the current item. update reads newly pressed keys to move the selection or to
 * activate it, and getSelection reports the choice only after activation.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//Displays a menu at a given position.
public class MenuPanel extends GameLayer {
    private int rowCount=4;
    private Image icon;
    private int itemCount;
    private GameLayer[] children;
    private int selected;
    private int baseIndex;
    private int topY, rowHeight;
    private int enabledCount;
    private boolean activated=false;


    public MenuPanel(String iconName, int firstY, int stepY, int count, int maxIndex, int firstIndex, int startIndex, GameLayer[] menus){
        icon=GraphicsTools.loadImage(iconName);
        topY=firstY;
        rowHeight=stepY;
        itemCount=count;
        baseIndex=firstIndex;
        selected=startIndex;
        children=menus;
        // maxIndex limits which rows can be activated: rows from maxIndex on can be selected, but
        // FIRE does nothing there. The following consume drops key presses made before the menu
        // existed.
        enabledCount=maxIndex;
        ((InputSource) GameLoop.getCanvas()).consumePressedKeys();
    }

    public int getSelection(){
        if (activated) {
            // For example, firstIndex 1 with the third row selected (selected 2) gives 3; before
            // activation the result is 0.
            return baseIndex+selected;
        } else {
            return 0;
        }
    }

    public void update(){
        int keys=((InputSource) GameLoop.getCanvas()).consumePressedKeys();
        int oldSelected=selected;
        // Only one key is acted on per update, checked in the order UP, DOWN, FIRE, and the
        // selection stays within 0 to count-1.
        if (((keys&(1 << Canvas.UP))!=0) && (selected>0)) {
            selected--;
        }
        else if (((keys&(1 << Canvas.DOWN))!=0) && (selected<itemCount-1)) {
            selected++;
        }
        else if ((selected<enabledCount) && ((keys&(1 << Canvas.FIRE))!=0)) {
            activated=true;
        }

    }

    public void paint(Graphics gc){
        // The icon moves vertically by row.
        gc.drawImage(icon, 0, topY+selected*rowHeight, Graphics.LEFT | Graphics.TOP);
        if (children!=null){
            // children needs an entry for every row index the selection can reach.
            children[selected].paint(gc);
        }
    }
}
