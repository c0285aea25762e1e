import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives the MIDlet in MicroEmulator's headless launcher: keys go in through the game's screen,
 * and the tests read what the screen shows and what the game stores.
 */
class Phone {
    /**
     * Key codes as the game's screen receives them for the arrows, fire and the left soft key.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6;

    static {
        // A new phone for each test class: no record stores yet.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    /**
     * Starts the MIDlet with the jar's attributes. With the system class loader the test shares
     * the game's classes; without it the game comes up in a class loader of its own, as after a
     * restart of the phone.
     */
    static void start(boolean systemClassLoader) {
        // A MIDlet still running from an earlier start is ended first.
        if (MIDletBridge.getCurrentMIDlet() instanceof GameMidlet) {
            ((GameMidlet) MIDletBridge.getCurrentMIDlet()).quit();
        }
        // The JAD is made from the jar's manifest, so the MIDlet gets the jar's own attributes.
        try (JarFile jar = new JarFile("target/wokwm.jar")) {
            Files.copy(jar.getInputStream(jar.getEntry("META-INF/MANIFEST.MF")),
                       Paths.get("target/wokwm.jad"), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        List<String> args = new ArrayList<>(Arrays.asList(
            "--rms", "file", "--propertiesjad", "target/wokwm.jad", "WokWM"));
        if (systemClassLoader) {
            // The option goes ahead of the MIDlet's class name.
            args.add(0, "--usesystemclassloader");
        }
        Headless.main(args.toArray(new String[0]));
    }

    /** Starts the game, skips the splash and waits for the main menu. */
    static void startToMainMenu() {
        start(true);
        // Gives the splash time to come up before the key skips it.
        sleep(1000);
        press(FIRE);
        waitFor("main menu", () -> shows("/hauptmenue.png", 88, 120));
    }

    /** Starts the game and opens the track choice, with that many tracks unlocked past the first. */
    static void openTrackChoice(int unlocked) {
        startToMainMenu();
        // Set before FIRE, so the track choice that opens reads the new count.
        HighScores.setUnlockedLevels(unlocked);
        press(FIRE);
        waitFor("track choice", () -> shows("/bahnwahl.png", 40, 100));
    }

    /** Starts the game and a race on the track (0 to 3) with the wok (0 to 2). */
    static void startRace(int unlocked, int track, int wok) {
        openTrackChoice(unlocked);
        // The cursor starts on the newest unlocked track; unlocked 3 and track 0 take three UP
        // presses.
        for (int row = unlocked; row > track; row--) {
            press(UP);
        }
        press(FIRE);
        waitFor("wok choice", () -> shows("/wokauswahl.png", 40, 60));
        // The wok choice starts on wok 0.
        for (int row = 0; row < wok; row++) {
            press(DOWN);
        }
        press(FIRE);
        waitFor("race", () -> layer(WokPanel.class) != null);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void hold(int key) {
        display().keyPressed(key);
        // Held for 100 ms, about one frame of the running loop, so that the game sees the key
        // down.
        sleep(100);
    }

    static void release(int key) {
        display().keyReleased(key);
        sleep(100);
    }

    static void press(int... keys) {
        for (int key : keys) {
            hold(key);
            release(key);
        }
        sleep(150);
    }

    /** Picks main menu row 1 to 6, with the cursor on row 1. */
    static void chooseMainRow(int row) {
        for (int i = 1; i < row; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** What the current screen paints, 176x220 pixels. */
    static int[] screen() {
        // The whole screen is 176x220 pixels.
        Image image = Image.createImage(176, 220);
        display().paint(image.getGraphics());
        int[] rgb = new int[176 * 220];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 220);
        return rgb;
    }

    /** Whether x, y shows the flat placeholder colour of the image. */
    static boolean shows(String imageName, int x, int y) {
        int[] rgb = new int[1];
        // Test images are one flat colour, so their top left pixel stands for all of them.
        GraphicsTools.loadImage(imageName).getRGB(rgb, 0, 1, 0, 0, 1, 1);
        // Only the RGB bits are compared; alpha is masked off on both sides.
        return (screen()[y * 176 + x] & 0xffffff) == (rgb[0] & 0xffffff);
    }

    static GameLoop loop() {
        return (GameLoop) field(GameLoop.getMidlet(), "gameLoop");
    }

    static GameLayer[] layers() {
        // objects is static, so it is read from the class itself.
        return (GameLayer[]) field(GameLoop.class, "objects");
    }

    /** The first layer of the given class that the game shows, or null. */
    static <T> T layer(Class<T> type) {
        for (GameLayer layer : layers()) {
            if (type.isInstance(layer)) {
                return type.cast(layer);
            }
        }
        return null;
    }

    /**
     * The rows of text that the text panels on screen hold, columns joined by spaces, with the
     * panel that a menu shows for its selected row.
     */
    static List<String> shownText() {
        List<String> rows = new ArrayList<>();
        for (GameLayer layer : layers()) {
            if (layer instanceof MenuPanel && field(layer, "children") != null) {
                // A menu with children shows only the child panel of its selected row.
                layer = ((GameLayer[]) field(layer, "children"))[(Integer) field(layer, "selected")];
            }
            if (layer instanceof TextPanel) {
                String[][] lines = (String[][]) field(layer, "lines");
                // Only the first lineCount rows count; the arrays may hold more.
                for (int row = 0; row < (Integer) field(layer, "lineCount"); row++) {
                    StringBuilder text = new StringBuilder();
                    for (String[] column : lines) {
                        // lines is indexed by column first, then by row.
                        text.append(text.length() > 0 ? " " : "").append(column[row]);
                    }
                    rows.add(text.toString());
                }
            }
        }
        return rows;
    }

    /** Steps the running game's own loop by frames, without its 100 ms waits. */
    static void step(int frames) {
        for (int i = 0; i < frames; i++) {
            loop().updateObjects();
        }
    }

    /**
     * Whether the running MIDlet's sound effect has been started (MicroEmulator's MIDI player
     * closes itself at the end of the sound).
     */
    static boolean played(int effect) {
        Object effects = field(MIDletBridge.getCurrentMIDlet(), "effects");
        Player player = ((Player[]) field(effects, "players"))[effect];
        return player.getState() == Player.STARTED || player.getState() == Player.CLOSED;
    }

    static Object field(Object owner, String name) {
        try {
            Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            // A name that no class in the chain declares runs past Object to a null superclass and
            // a NullPointerException.
            while (Arrays.stream(type.getDeclaredFields()).noneMatch(f -> f.getName().equals(name))) {
                type = type.getSuperclass();
            }
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // A Class owner reads a static field, so there is no instance.
            return field.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition condition) {
        // Polls every 50 ms and fails the test after 15 seconds.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(50);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static void delete(File file) {
        // listFiles gives null for a plain or missing file; children go first because a folder
        // must be empty to be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
