/*
 * Each test starts the MIDlet through Phone, gets past the splash with FIRE and picks main menu
 * rows by counting DOWN presses from row 1. It checks results by matching a pixel of the painted
 * screen against the top left pixel of a known image, by reading text panel rows, and by reading
 * private fields through reflection. Every screen change is awaited with Phone.waitFor, which
 * gives up after 15 seconds. The sound test restarts the MIDlet in a class loader of its own, so
 * the off setting can only come from the record store, and it leaves sound on again before it
 * ends.
 */
import static org.junit.Assert.*;

import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/**
 * The main menu and its screens, started the way the phone starts the MIDlet.
 */
public class MenuIT {

    @Test
    public void startShowsSplashWithJingleAndAKeyLeadsToTheMainMenuOverTrackZero() {
        // The system class loader lets the test read the running game's static fields and layers
        // directly.
        Phone.start(true);
        Phone.waitFor("splash", () -> Phone.shows("/splash.png", 88, 100));
        assertTrue("jingle", Phone.played(GameEffects.SUPER_JINGLE));
        // The splash is left up for a second, and the main menu must then appear within 3000 ms of
        // the key, so the key has to cut the splash's own wait short.
        Phone.sleep(1000);
        long pressed = System.currentTimeMillis();
        Phone.press(Phone.FIRE);
        Phone.waitFor("main menu", () -> Phone.shows("/hauptmenue.png", 88, 120));
        assertTrue("the key skips the splash's wait", System.currentTimeMillis() - pressed < 3000);
        assertEquals(99, Phone.field(Phone.loop(), "loadProgress"));

        // six rows: the bar moves down to the sixth and no further
        for (int row = 0; row < 7; row++) {
            // The bar is drawn 19 pixels lower per row, probed 9 pixels below the row's top: row 0
            // at y 74, row 5 at 65 + 95 + 9 = 169. On the seventh pass six DOWN presses have been
            // made, and the bar must still be on row 5.
            int barRow = Math.min(row, 5);
            assertTrue("bar on row " + barRow, Phone.shows("/menubar.png", 5, 65 + 19 * barRow + 9));
            Phone.press(Phone.DOWN);
        }

        RaceTrack track = Phone.layer(RaceTrack.class);
        assertEquals(0, track.getTrackIndex());
        // The frame is read, then again a second later; a higher count shows the track still
        // animating under the menu.
        int frame = track.getFrame();
        Phone.sleep(1000);
        assertTrue("track 0 runs behind the menu", track.getFrame() > frame);
    }

    @Test
    public void highScoresShowTenDefaultRanksAndFireReturns() {
        Phone.startToMainMenu();
        // Row 2 takes one DOWN press from the cursor's first row.
        Phone.chooseMainRow(2);
        Phone.waitFor("high scores", () -> Phone.shownText().size() == 10);
        // Each row is the panel's columns joined by spaces: rank, name and time.
        List<String> rows = Phone.shownText();
        assertEquals("1. Anton 0:59.0", rows.get(0));
        assertEquals("3. Carsten 1:01.2", rows.get(2));
        assertEquals("10. Ingo 1:20.8", rows.get(9));
        Phone.press(Phone.FIRE);
        Phone.waitFor("main menu", () -> Phone.shows("/hauptmenue.png", 88, 120));
    }

    @Test
    public void soundToggleShowsOffMarkerSilencesEffectsAndSurvivesARestart() {
        Phone.startToMainMenu();
        // Sound starts on, so the off marker must not be drawn yet.
        assertFalse(Phone.shows("/off.png", 105, 108));
        Phone.chooseMainRow(3);
        Phone.waitFor("off marker", () -> Phone.shows("/off.png", 105, 108));
        Phone.chooseMainRow(6);

        // A class loader of its own starts SoundSettings' static flag at true again, so the only
        // source for off is the saved record.
        Phone.start(false);
        Phone.waitFor("splash", () -> Phone.shows("/splash.png", 88, 100));
        assertFalse("no jingle while sound is off", Phone.played(GameEffects.SUPER_JINGLE));
        Phone.sleep(1000);
        Phone.press(Phone.FIRE);
        Phone.waitFor("main menu with the off marker", () -> Phone.shows("/off.png", 105, 108));

        // Row 3 toggles the setting back, and the restart then has to play the jingle.
        Phone.chooseMainRow(3);
        Phone.waitFor("sound on again", () -> !Phone.shows("/off.png", 105, 108));
        Phone.chooseMainRow(6);
        Phone.start(false);
        Phone.waitFor("splash", () -> Phone.shows("/splash.png", 88, 100));
        assertTrue("jingle once sound is on", Phone.played(GameEffects.SUPER_JINGLE));
    }

    @Test
    public void helpIsWrappedToTheScreenScrollsAndFireReturns() {
        Phone.startToMainMenu();
        Phone.chooseMainRow(4);
        Phone.waitFor("help", () -> !Phone.shownText().isEmpty());
        List<String> lines = Phone.shownText();
        // Wrapped lines keep their trailing space, so the first line ends in one.
        assertEquals("Stelle dich der ", lines.get(0));
        assertTrue(String.join("", lines).endsWith("Bremsen mit AB."));
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        for (String line : lines) {
            // Each line, trimmed, must fit in 146 pixels, the 166 pixel width less 20.
            assertTrue(line, font.stringWidth(line.trim()) <= 166 - 20);
        }

        TextPanel help = Phone.layer(TextPanel.class);
        Phone.press(Phone.UP);
        // UP on the first line leaves the offset at 0 instead of going negative.
        assertEquals("already at the top", 0, Phone.field(help, "scrollOffset"));
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals("down scrolls", 2, Phone.field(help, "scrollOffset"));
        Phone.press(Phone.UP);
        assertEquals("up scrolls back", 1, Phone.field(help, "scrollOffset"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("main menu", () -> Phone.shows("/hauptmenue.png", 88, 120));
    }

    @Test
    public void aboutShowsDescriptionVersionAndCredits() {
        Phone.startToMainMenu();
        Phone.chooseMainRow(5);
        Phone.waitFor("about", () -> !Phone.shownText().isEmpty());
        // Rows are joined by newlines, so the version check needs a row that is exactly "Version:
        // 1.0".
        String text = String.join("\n", Phone.shownText());
        assertTrue(text, text.startsWith("Wok WM: das Wokrennen"));
        assertTrue(text, text.contains("\nVersion: 1.0\n"));
        assertTrue(text, text.contains("Developed by Nordlicht"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("main menu", () -> Phone.shows("/hauptmenue.png", 88, 120));
    }

    @Test
    public void exitEndsTheMidlet() {
        Phone.startToMainMenu();
        // The loop is fetched before Exit, so its thread field can still be read once the MIDlet
        // has quit.
        GameLoop loop = Phone.loop();
        Phone.chooseMainRow(6);
        Phone.waitFor("the game's screen gone", () -> !(Phone.display().getCurrent() instanceof NokiaGameScreen));
        assertNull("loop stopped", Phone.field(loop, "thread"));
    }

    @Test
    public void pausedAndStartedAgainTheRaceIsWhereItWas() throws Exception {
        Phone.startRace(0, 0, 0);
        Phone.waitFor("race running", () -> Phone.layer(RaceTrack.class).getElapsedTime() > 500);
        RaceTrack track = Phone.layer(RaceTrack.class);
        org.microemu.MIDletAccess access = org.microemu.MIDletBridge.getMIDletAccess();
        // The emulator's own pause and start calls stand in for the phone suspending and resuming
        // the MIDlet.
        access.pauseApp();
        // The 200 ms wait lets any frame in progress end before the clock is read.
        Phone.sleep(200);
        int time = track.getElapsedTime();
        Phone.sleep(1000);
        assertEquals("paused", time, track.getElapsedTime());
        access.startApp();
        Phone.sleep(500);
        // Resuming must keep the same track object and the wok panel, not start a new race.
        assertSame(track, Phone.layer(RaceTrack.class));
        assertTrue(Phone.layer(WokPanel.class) != null);
        // After resuming, the clock stays where it was until a key is pressed, and only then runs
        // again.
        assertEquals("shown where it was", time, track.getElapsedTime());
        Phone.press(Phone.UP);
        Phone.waitFor("racing on", () -> track.getElapsedTime() > time);
    }
}
