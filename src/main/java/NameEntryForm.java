/*
 * Asks the player for a name of up to 10 characters after a high score. Pressing the single OK
 * command stores the name with the score at the given rank, has the game show the high scores, and
 * then puts the previous screen back on display.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class NameEntryForm extends Form implements CommandListener{
    Displayable returnScreen;
    TextField nameField;
    int score;
    GameLoop game;
    int rank;

    /**
     * The entered name is stored with the score at this rank, then high scores are shown and the
     * return screen restored.
     */
    public NameEntryForm(Displayable returnScr, int newRank, int newScore, GameLoop targetGame){
        super(GameStrings.highscoreTitle);
        returnScreen=returnScr;
        rank=newRank;
        score=newScore;
        game=targetGame;
        nameField=new TextField(GameStrings.enterNamesPrompt, null, 10, TextField.ANY);
        append(nameField);
        addCommand(new Command(GameStrings.okLabel, Command.BACK, 1));
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable s) {
        // Any command triggers the save, and the score is stored before the table is shown.
        HighScores.addScore(rank, score, nameField.getString());
        game.showHighScores();
        GameLoop.getMidlet().setScreen(returnScreen);
    }

}
