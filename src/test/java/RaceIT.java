/*
 * Races run by stepping the game loop's updateObjects frame by frame from the test, so frame
 * counts and the race clock depend on the test, not on wall time. The drive helper holds LEFT or
 * RIGHT to keep the wok near a target offset while it steps. Results are read from pixels of the
 * painted screen, from panel text, and from private fields of the track and wok layers. The
 * unlocked tracks and high score entries are set and read through HighScores. One test restarts
 * the MIDlet to show that unlocking lasts across a restart.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * The race from the main menu's first row: track and wok choice, racing, the result, unlocking
 * and the high score entry. Races are stepped through the running game's own loop.
 */
public class RaceIT {

    private static RaceTrack track() {
        return Phone.layer(RaceTrack.class);
    }

    private static WokPanel wok() {
        return Phone.layer(WokPanel.class);
    }

    private static int offset() {
        // The wok's sideways offset, read from its private field; positive is left of centre.
        return (Integer) Phone.field(wok(), "offset");
    }

    /**
     * Steps the race, steering the wok's offset (positive is left) towards target, until the
     * condition holds.
     */
    private static void drive(int target, Phone.Condition until) {
        // Holds the key now pressed, so a key event is sent only when the wanted key changes.
        int held = 0;
        // The loop stops after 2000 frames, and the assert at the end then fails.
        for (int frame = 0; frame < 2000 && !until.holds(); frame++) {
            // Inside 10 either side of the target no key is held. With target -30, an offset of
            // -10 gets RIGHT, -45 gets LEFT, and -25 gets none.
            int key = offset() > target + 10 ? Phone.RIGHT : offset() < target - 10 ? Phone.LEFT : 0;
            if (key != held) {
                if (held != 0) {
                    Phone.release(held);
                }
                if (key != 0) {
                    Phone.hold(key);
                }
                held = key;
            }
            Phone.step(1);
            // Each stepped frame is painted, as the running game would paint it.
            Phone.screen();
        }
        // The last key is let go, so the next step of the test starts with no key down.
        if (held != 0) {
            Phone.release(held);
        }
        assertTrue("reached", until.holds());
    }

    private static void driveToFinish() {
        // The wok panel's selection stays 0 until the result is done; the tests then see 1 for
        // qualified and 2 for missed.
        drive(0, () -> wok().getSelection() != 0);
    }

    @Test
    public void trackChoiceShowsTimesAndLocksAndStartsOnTheNewestUnlocked() {
        // With one track unlocked past the first, the cursor opens on track 1 and shows that
        // track's time.
        Phone.openTrackChoice(1);
        assertEquals(Arrays.asList("Qualifikationszeit: 1:10.0"), Phone.shownText());
        // Markers lie 23 pixels apart, one per track: y 55 and 78 for tracks 0 and 1, then 101 and
        // 124 for the locked tracks 2 and 3.
        assertTrue(Phone.shows("/on.png", 135, 55) && Phone.shows("/on.png", 135, 78));
        assertTrue(Phone.shows("/off.png", 135, 101) && Phone.shows("/off.png", 135, 124));
        Phone.press(Phone.UP);
        assertEquals(Arrays.asList("Qualifikationszeit: 1:15.0"), Phone.shownText());
        // Two DOWN presses from track 0 reach the locked track 2, and FIRE there keeps the track
        // choice on screen.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(Arrays.asList("Qualifikationszeit nicht erreicht"), Phone.shownText());
        Phone.sleep(300);
        assertTrue("a locked track can't be started", Phone.shows("/bahnwahl.png", 40, 100));

        // SOFT1 goes back to the main menu, so the new unlock is read when the track choice opens
        // again.
        Phone.press(Phone.SOFT1);
        HighScores.setUnlockedLevels(3);
        Phone.press(Phone.FIRE);
        Phone.waitFor("track choice", () -> Phone.shows("/bahnwahl.png", 40, 100));
        // Track 3 shows the best time of the default high score list, 0:59.0.
        assertEquals(Arrays.asList("Weltrekord: 0:59.0"), Phone.shownText());
        assertTrue(Phone.shows("/on.png", 135, 124));
    }

    @Test
    public void wokChoiceShowsRatingsAndTheChosenWokSetsTheHandling() {
        Phone.startRace(0, 0, 0);
        // Both woks are read after the same number of stepped frames, so their speeds can be
        // compared.
        Phone.step(46 + 30);
        int slowWok = track().getSpeed();

        // SOFT1 opens the in-game menu, and its second row leaves the race.
        Phone.press(Phone.SOFT1, Phone.DOWN, Phone.FIRE);
        Phone.waitFor("main menu", () -> Phone.shows("/hauptmenue.png", 88, 120));
        Phone.press(Phone.FIRE);
        Phone.waitFor("track choice", () -> Phone.shows("/bahnwahl.png", 40, 100));
        Phone.press(Phone.FIRE);
        Phone.waitFor("wok choice", () -> Phone.shows("/wokauswahl.png", 40, 60));
        // Rows show one to three plus signs per rating; wok 0 trades speed for cornering, and wok
        // 2, two DOWN presses on, does the reverse.
        assertEquals(Arrays.asList("Beschleunigung +", "Höchstgeschwindigkeit +", "Kurvenverhalten + + +"),
                     Phone.shownText());
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(Arrays.asList("Beschleunigung + + +", "Höchstgeschwindigkeit + + +", "Kurvenverhalten +"),
                     Phone.shownText());
        Phone.press(Phone.FIRE);
        Phone.waitFor("race", () -> Phone.layer(WokPanel.class) != null);
        Phone.step(46 + 30);
        assertTrue(slowWok + " < " + track().getSpeed(), slowWok < track().getSpeed());
    }

    @Test
    public void raceCountsDownThenSteersBrakesAndShowsTheDashboard() {
        Phone.startRace(0, 0, 2);
        StartLights lights = Phone.layer(StartLights.class);
        // Steps frame by frame until the lights reach stage 1, the first lamp with its sound.
        while ((Integer) Phone.field(lights, "stage") < 1) {
            Phone.step(1);
        }
        Phone.screen();
        assertTrue("start lights sound", Phone.played(GameEffects.AMPEL_SOUND));
        assertTrue(Phone.shows("/rot.png", 25, 45));
        while (!track().isStarted()) {
            // The clock must stay at 0 for every frame before green.
            assertEquals("no clock before green", 0, track().getElapsedTime());
            Phone.step(1);
        }
        assertTrue(Phone.shows("/gruen.png", 133, 45));
        Phone.step(10);
        // Ten frames make at least 1000 ms of race time, so each stepped frame counts 100 ms or
        // more.
        assertTrue("the clock runs", track().getElapsedTime() >= 1000);

        Phone.hold(Phone.LEFT);
        int before = offset();
        Phone.step(5);
        // Five frames of LEFT must move the offset up by more than 10; RIGHT must move it down by
        // as much.
        assertTrue("left steers left", offset() > before + 10);
        Phone.release(Phone.LEFT);
        Phone.hold(Phone.RIGHT);
        before = offset();
        Phone.step(5);
        assertTrue("right steers right", offset() < before - 10);
        Phone.release(Phone.RIGHT);

        // over 90 takes an oil can's boost: track 0 has one on the right at frame 110
        drive(-30, () -> track().getSpeed() * 100 / 500 > 90);
        // Percent is speed * 100 / 500, so a speed of 455 shows 91, and over 90 the dashboard lamp
        // is lit in one of its two images.
        assertTrue("lamp over 90", Phone.shows("/lampe_1.png", 147, 167) || Phone.shows("/lampe_2.png", 147, 167));
        assertTrue("face", Phone.shows("/rausch.png", 10, 210));
        int percent = track().getSpeed() * 100 / 500;
        // Digits come from one image per digit: 91 shows /9.png at x 152 and /1.png at x 165.
        assertTrue("speed tens", Phone.shows("/" + percent / 10 + ".png", 152, 186));
        assertTrue("speed ones", Phone.shows("/" + percent % 10 + ".png", 165, 186));

        Phone.hold(Phone.DOWN);
        int speed = track().getSpeed();
        Phone.step(10);
        // Ten frames of DOWN must cut the speed by more than 30.
        assertTrue("down brakes", track().getSpeed() < speed - 30);
        Phone.release(Phone.DOWN);
        // The lamp is checked below 88, not just below 90, before it must be off.
        drive(0, () -> track().getSpeed() * 100 / 500 < 88);
        assertFalse("lamp off below 88", Phone.shows("/lampe_1.png", 147, 167) || Phone.shows("/lampe_2.png", 147, 167));
    }

    @Test
    public void snowmenSlowOilCansBoostAndLeavingTheChannelCrashes() {
        Phone.startRace(0, 0, 2);
        // track 0: an oil can on the right at frame 40, a snowman on the left at 75
        drive(-30, () -> track().getFrame() >= 41 && Phone.shows("/speedup.png", 88, 80));
        assertTrue("oil can sound", Phone.played(GameEffects.OELKANNE_SOUND));
        assertEquals(1000, Phone.field(wok(), "boost"));
        // At 30 the wok is left of centre, in the snowman's path, and the hit must bring the speed
        // under 60.
        drive(30, () -> track().getFrame() >= 76);
        assertTrue("snowman crash sound", Phone.played(GameEffects.SCHNEEMANN_CRASH));
        assertTrue("a snowman stops the wok", track().getSpeed() < 60);

        Phone.hold(Phone.LEFT);
        // Twenty frames of LEFT push the offset past 100 and the wok crashes; the crash image is
        // matched at either of two points.
        Phone.step(20);
        assertTrue("past 100 crashes", wok().isCrashed());
        assertTrue(Phone.played(GameEffects.CRASH_SOUND));
        assertTrue(Phone.shows("/raab_crash.png", 63, 180) || Phone.shows("/raab_crash.png", 56, 175));
        Phone.release(Phone.LEFT);
        // Driving on after the crash, the wok comes back within 10 of the centre.
        drive(0, () -> !wok().isCrashed());
        assertTrue("recovers at the centre", Math.abs(offset()) < 10);
    }

    @Test
    public void minimapMarkerMovesAlongTheTrack() {
        Phone.startRace(0, 0, 2);
        drive(0, () -> track().getFrame() >= 10);
        int[] start = Phone.screen();
        drive(0, () -> track().getFrame() >= 120);
        // Only the top 60 rows, 176 * 60 pixels, are compared, the part of the screen where the
        // minimap lies.
        assertFalse(Arrays.equals(Arrays.copyOfRange(start, 0, 176 * 60), Arrays.copyOfRange(Phone.screen(), 0, 176 * 60)));
        int height = (Integer) Phone.field(track(), "currentHeight");
        int offset = (Integer) Phone.field(track(), "currentOffset");
        // The marker is drawn 3 pixels in from the map's corner, moved by the track's current
        // height and offset.
        assertTrue(Phone.shows("/wokposition.png", 3 + height, 3 + offset));
    }

    @Test
    public void inTimeTheDriverWinsAndTheNextTrackIsUnlockedAcrossRestarts() {
        Phone.startRace(0, 0, 2);
        drive(0, () -> track().isFinished());
        drive(0, () -> Phone.shows("/raab_sieg.png", 88, 170));
        assertTrue("happy jingle", Phone.played(GameEffects.HAPPY_JINGLE));
        // The result image is checked once the wok's timer field reaches 1000.
        drive(0, () -> Phone.field(wok(), "timer").equals(1000));
        assertTrue("qualified", Phone.shows("/quali.png", 88, 100));
        driveToFinish();
        assertEquals(1, wok().getSelection());
        // A time of at most 75000 ms, 1:15.0, is track 0's time shown in the track choice.
        assertTrue(track().getElapsedTime() <= 75000);

        Phone.sleep(700);
        Phone.press(Phone.FIRE);
        Phone.waitFor("track choice", () -> Phone.shows("/bahnwahl.png", 40, 100));
        // The track choice now opens on the newly unlocked track 1 with its 1:10.0.
        assertEquals(Arrays.asList("Qualifikationszeit: 1:10.0"), Phone.shownText());
        assertEquals(1, HighScores.getUnlockedLevels());

        Phone.press(Phone.SOFT1);
        Phone.chooseMainRow(6);
        // A restart in a class loader of its own leaves only the saved unlock to show track 1 as
        // open.
        Phone.start(false);
        Phone.sleep(1000);
        Phone.press(Phone.FIRE);
        Phone.waitFor("main menu", () -> Phone.shows("/hauptmenue.png", 88, 120));
        Phone.press(Phone.FIRE);
        Phone.waitFor("track choice", () -> Phone.shows("/bahnwahl.png", 40, 100));
        assertTrue("still unlocked", Phone.shows("/on.png", 135, 78));
        assertTrue(Phone.shows("/off.png", 135, 101));
    }

    @Test
    public void tooSlowShowsTheMissedImageAndUnlocksNothing() {
        // Runs track 0, then track 3, as the step of 3 gives no more. Unlocked equals the track,
        // so startRace presses no UP.
        for (int track = 0; track < 4; track += 3) {
            Phone.startRace(track, track, 2);
            Phone.hold(Phone.DOWN);
            // Holding DOWN keeps the wok slow until 60000 ms have run, too slow to qualify.
            drive(0, () -> track().getElapsedTime() >= 60000);
            Phone.release(Phone.DOWN);
            drive(0, () -> Phone.field(wok(), "timer").equals(1000));
            assertTrue(Phone.shows("/verfehlt.png", 88, 100));
            assertTrue("sad jingle", Phone.played(GameEffects.SAD_JINGLE));
            drive(0, () -> wok().getSelection() != 0);
            assertEquals(2, wok().getSelection());
            Phone.sleep(700);
            Phone.press(Phone.FIRE);
            Phone.waitFor("track choice", () -> Phone.shows("/bahnwahl.png", 40, 100));
            // The unlock count must stay at the track's number, so a miss unlocks nothing.
            assertEquals(track, HighScores.getUnlockedLevels());
        }
    }

    @Test
    public void aFinalTimeBetterThanAListedOneIsEnteredAtItsRank() throws Exception {
        Phone.startRace(3, 3, 2);
        driveToFinish();
        // Times go to tenths of a second: 63450 ms gives 634, shown as 634 / 600 = 1, then 34 as
        // "03", then ".4", so "1:03.4".
        int time = track().getElapsedTime() / 100;
        String shown = time / 600 + ":" + time % 600 / 100 + time % 100 / 10 + "." + time % 10;
        // The stored form is minutes times 1000 plus tenths within the minute: 634 packs to 1034.
        int packed = time / 600 * 1000 + time % 600;
        int rank = 1;
        // The rank is the first whose stored score is above the packed time, so an equal time goes
        // below the listed one.
        while (HighScores.getScore(rank) <= packed) {
            rank++;
        }
        // Names are kept 1-based, so index 0 stays unused.
        String[] before = new String[11];
        for (int i = 1; i <= 10; i++) {
            before[i] = HighScores.getName(i);
        }

        Phone.sleep(700);
        Phone.press(Phone.FIRE);
        Phone.waitFor("name entry", () -> Phone.display().getCurrent() instanceof Form);
        Form form = (Form) Phone.display().getCurrent();
        assertEquals("Highscore", form.getTitle());
        TextField name = (TextField) form.get(0);
        assertEquals("Namen eingeben", name.getLabel());
        // MIDP has no public method that lists a Displayable's commands, so the private one is
        // called by reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Command ok = (Command) ((Vector<?>) commands.invoke(form)).get(0);
        assertEquals("Ok", ok.getLabel());
        name.setString("Tester");
        // Sends Ok through the display as if the player chose it, with the name filled in.
        Phone.display().commandAction(ok, form);

        Phone.waitFor("high scores", () -> Phone.shownText().size() == 10);
        assertEquals(rank + ". Tester " + shown, Phone.shownText().get(rank - 1));
        assertEquals("Tester", HighScores.getName(rank));
        assertEquals(packed, HighScores.getScore(rank));
        for (int i = rank + 1; i <= 10; i++) {
            // Every entry below the new rank moves down one place, each taking the name from the
            // rank above.
            assertEquals("moved down", before[i - 1], HighScores.getName(i));
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor("main menu", () -> Phone.shows("/hauptmenue.png", 88, 120));
    }

    @Test
    public void aSoftKeyPausesTheRaceWithAMenuToGoOnOrToLeave() {
        Phone.startRace(0, 0, 2);
        drive(0, () -> track().getElapsedTime() > 1000);
        Phone.press(Phone.SOFT1);
        assertTrue(Phone.shows("/gamemenue.png", 60, 100));
        int time = track().getElapsedTime();
        // Five steps and a wait with the in-game menu open must not move the clock.
        Phone.step(5);
        Phone.sleep(300);
        assertEquals("paused", time, track().getElapsedTime());
        Phone.press(Phone.FIRE);
        Phone.waitFor("racing on", () -> {
            // Steps one frame on each check, so the clock can move while the test drives the loop.
            Phone.step(1);
            return track().getElapsedTime() > time;
        });
        assertFalse(Phone.shows("/gamemenue.png", 60, 100));

        // DOWN to the menu's second row and FIRE leaves the race for the main menu.
        Phone.press(Phone.SOFT1, Phone.DOWN, Phone.FIRE);
        Phone.waitFor("main menu", () -> Phone.shows("/hauptmenue.png", 88, 120));
    }
}
