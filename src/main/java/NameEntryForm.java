import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class NameEntryForm extends Form implements CommandListener{
    Displayable returnScreen;
    TextField nameField;
    int slot;
    GameLoop game;
    int level;

    /**
     * The entered name is stored for this track and slot, then high scores are shown and the
     * return screen restored.
     */
    public NameEntryForm(Displayable renurnScr, int track, int scoreSlot, GameLoop targetGame){
        super(GameStrings.highscoreTitle);
        returnScreen=renurnScr;
        level=track;
        slot=scoreSlot;
        game=targetGame;
        // Names are limited to 10 characters.
        nameField=new TextField(GameStrings.enterNamesPrompt, null, 10, TextField.ANY);
        append(nameField);
        // One command serves as OK; any command saves the score.
        addCommand(new Command(GameStrings.okLabel, Command.BACK, 1));
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable s) {
        HighScores.addScore(level, slot, nameField.getString());
        game.showHighScores();
        GameLoop.getMidlet().setScreen(returnScreen);
    }

}
