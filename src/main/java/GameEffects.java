/**
 * Defines the sound effect ids 0 to 7, with SOUND_COUNT 8, and play, stop, pause and resume
 * methods that do nothing here; MMAPIGameEffects overrides them to make sound.
 */
class GameEffects {
    public static final int CRASH_SOUND = 0;
    public static final int HAPPY_JINGLE = 1;
    public static final int SAD_JINGLE = 2;
    public static final int SPLASH_SOUND = 3;
    public static final int SUPER_JINGLE = 4;
    public static final int AMPEL_SOUND = 5;
    public static final int SCHNEEMANN_CRASH = 6;
    public static final int OELKANNE_SOUND = 7;
    public static final int SOUND_COUNT = 8;
    public static final int FIRST_FLAG = 0;
    public static final int EFFECT_COUNT = 8;

    public void playEffect(int id) {
    }

    public void stopEffects() {
    }

    public void pause() {
    }

    public void resume() {
    }
}
