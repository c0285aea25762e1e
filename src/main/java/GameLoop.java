/*
 * Runs a game's frame loop on its own thread and acts as the screen manager. Every 100 ms frame it
 * updates a shared, ordered list of GameLayer objects and repaints the canvas, which calls back
 * into paintFrame. It then turns the highest selection code any layer reports into a screen
 * change. Codes of 4096 and up are menu commands that advanceState handles at once by clearing the
 * list and building the next screen; smaller nonzero codes first wait out an idle delay. The phase
 * field tracks loading, menus and a live race, and transitionLock stops updating and painting
 * while a screen is rebuilt.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

class GameLoop implements Runnable {
  /**
   * Phase values. phaseLoading makes paintFrame draw the progress screen instead of the layers,
   * and phaseReady lets layers keep updating under an open menu.
   */
  private final int phaseInit = -2;
  private final int phaseLoading = -1;
  private final int phaseReady = 0;
  private final int phaseRacing = 1;
  private static GameMidlet midlet;
  /**
   * Static and set by each constructor call, so the static accessors and addObject see the latest
   * loop's canvas, effects and layers.
   */
  private static Canvas canvas = null;
  private static GameEffects effects = null;
  private volatile Thread thread = null;
  private volatile int lastFrameTime = 0;
  private volatile boolean paused = false;
  private volatile boolean wasShown = false;
  /**
   * 0 when free, 1 while advanceState rebuilds a screen, 2 while showMainMenu does. Any nonzero
   * value makes updateObjects return and paintFrame skip the layers.
   */
  private volatile int transitionLock = 0;
  /**
   * 0 means nothing pending, and 1 and 2 are race results. With no menu open, 3 makes advanceState
   * fall back to showMainMenu. Values from 4096 up are menu commands.
   */
  private volatile int state;
  private volatile int phase;
  /**
   * Milliseconds waited with a small nonzero state, counted up by 100 per frame. At 5000 the
   * pending state is acted on.
   */
  private volatile int idleTime = 0;
  private volatile GameLayer currentMenu;
  private RaceTrack session;
  /**
   * Update and paint order, so later entries draw on top. Capacity is maxObjects.
   */
  private static GameLayer objects[];
  /**
   * Layers queued by removeObject and taken out only in flushRemovals, so a removal during an
   * update pass does not shift the array under that loop.
   */
  private static GameLayer pendingRemovals[];
  private static volatile int objectCount;
  private static volatile int removeCount;
  private static int maxObjects = 64;
  public static int sharedCount = 0;
  private Image loadingImage;
  private int loadProgress = 0;
  /**
   * Loading screen layout in pixels: the image corner, then the progress bar, which is barMaxWidth
   * wide at 100 percent.
   */
  private final int splashX = 61;
  private final int splashY = 94;
  private final int barX = 62;
  private final int barY = 107;
  private final int barMaxWidth = 50;
  private final int barHeight = 4;
  private final int buttonY = 48;
  private final int titleY = 33;
  private final int stateDefault = 4096;
  private final int stateMainMenu = 4096;
  private final int stateHighScores = 4097;
  private final int stateToggleSound = 4098;
  private final int stateHelp = 4099;
  private final int stateAbout = 4100;
  private final int stateExit = 4101;
  private final int stateGameMenu = 4352;
  private final int stateLeaveRace = 4353;
  private final int stateLevel0 = 4608;
  private final int stateLevel1 = 4609;
  private final int stateLevel2 = 4610;
  private final int stateLevel3 = 4611;
  private final int stateRace0 = 4864;
  private final int stateRace1 = 4865;
  private final int stateRace2 = 4866;
  /**
   * One row per wok choice, holding acceleration, top speed and cornering ratings. Each is an
   * index into GameStrings.ratingSymbols.
   */
  private final int wokRatings[][] = {
    { 0, 0, 2 },
    { 1, 1, 1 },
    { 2, 2, 0 }
  };
  /**
   * Qualifying limits packed as m:ss.t digits, so 1150 reads 1:15.0.
   */
  private final int qualifyTimes[] = {
    1150, 1100, 1050, 1300
  };
  private int qualifyTime = 0;
  private int level = 0;

  /**
   * Starts in phaseInit with state 3 and only the splash sprite. The loop shows the splash until
   * the idle delay ends or a key skips it, then advanceState loads resources.
   */
  public GameLoop(Canvas newCanvas, GameEffects newEffects)
  {
    canvas = newCanvas;
    effects = newEffects;
    idleTime = 0;
    currentMenu = null;
    objects = new GameLayer[maxObjects];
    pendingRemovals = new GameLayer[maxObjects];
    objectCount = 0;
    removeCount = 0;
    state = 3;
    phase = phaseInit;
    idleTime = 0;
    addObject(new ImageSprite("/splash.png", 0, 0));
    effects.playEffect(GameEffects.SUPER_JINGLE);
  }

  public static void setMidlet(GameMidlet midlet)
  {
    GameLoop.midlet = midlet;
  }

  public static GameMidlet getMidlet()
  {
    return GameLoop.midlet;
  }

  /**
   * Skipped while paused, while a screen is rebuilt, or while a nonzero state waits with no menu
   * open, so a pending transition is not overwritten by layer selections.
   */
  public synchronized void updateObjects()
  {
    if (paused || transitionLock != 0 ||
        (state != 0 && currentMenu == null)) { return; }
    // Hiding the canvas pauses the game, but only once it has been shown, so frames before the
    // first display do not pause.
    if (!canvas.isShown()) {
      if (wasShown) { pause(); }
      return;
    }
    wasShown = true;

    if (currentMenu != null) { currentMenu.update(); }
    // During a race an open menu freezes the other layers. Outside a race the background layers
    // keep animating under the menu.
    if (currentMenu == null || phase == phaseReady) {
      for (int i=0; i<objectCount; i++) { objects[i].update(); }
    }
    // Removals queued by the updates are applied before the selection pass. A second flush follows
    // because getSelection may queue more.
    flushRemovals();

    if (currentMenu != null) {
      state = currentMenu.getSelection();
    }
    // The highest code wins, so any menu command of 4096 or more outranks the race codes 1 to 3.
    for (int i=0; i<objectCount; i++) {
      state = Math.max(state, objects[i].getSelection());
    }
    flushRemovals();
    if (state != 0 && state < stateMainMenu) { idleTime = 0; }
  }

  /**
   * Exits once stopLoop clears thread or startLoop replaces it, because each pass compares the
   * field with the thread running here.
   */
  public void run()
  {
    Thread runningThread = Thread.currentThread();

    try {
      while (runningThread == thread) {
        long startTime = System.currentTimeMillis();

        if (!paused && state != 0) {
          // Menu commands act at once. Codes 1 to 4095 wait 50 frames, about 5 seconds, unless
          // keyPressed pushes idleTime past the limit.
          if (state >= stateMainMenu) {
            advanceState();
          } else if (idleTime < 5000) {
            idleTime += 100;
          } else {
            advanceState();
          }
        }

        updateObjects();
        if (canvas.isShown()) {
          canvas.repaint();
          canvas.serviceRepaints();
          // Auto-resume applies only outside a race. A race paused by hiding the canvas stays
          // paused until keyPressed resumes it.
          if (paused && phase == phaseReady) { resume(); }
	}

        // What is left of the 100 ms frame budget: a frame that took 30 ms waits 70 ms, and at 6
        // ms or less the thread only yields. wait needs the monitor, hence the synchronized block.
        lastFrameTime = (int)(100 - (System.currentTimeMillis() - startTime));
        if (lastFrameTime > 6) {
          synchronized (this) {
            wait(lastFrameTime);
          }
        } else {
          Thread.yield();
        }
      }
    } catch (InterruptedException e) { }
  }

  /**
   * Builds the screen for the current state. The first call also loads resources while paintFrame
   * shows the progress screen.
   */
  private void advanceState()
  {
    if (phase == phaseInit) {
      clearObjects();

      phase = phaseLoading;
      loadingImage = GraphicsTools.loadImage("/loading.png");
      GraphicsTools.loadImageSet("/wokwm.set", this);
      loadingImage = null;
      session = new RaceTrack();
      phase = phaseReady;
    }

    // With no menu open and no race result, control falls to showMainMenu at the end.
    if (currentMenu != null ||
        state == 1 || state == 2) {
      // Spins until lock type 1 is held, so updates and painting stay off while the layer list is
      // half built.
      while (acquireLock(1) != 1) { Thread.yield(); }
      switch (state) {
        case stateAbout:
          clearObjects();
          addObject(session);
          String desc = ((MIDlet) midlet).getAppProperty("MIDlet-Description");
          String version = GameStrings.versionPrefix +
              ((MIDlet) midlet).getAppProperty("MIDlet-Version");
          String lgpl = GameStrings.creditsText;
          String all = desc + "\n" + version + "\n\n" + lgpl;
          addObject(new TextPanel(all,
              5, 5, 178 - 12, 208 - 10, 10, 10, -1, Integer.MIN_VALUE, true, true));
          // State 0 means nothing pending, so the panel stays until a layer reports a new code.
          state = 0;
          break;

        case stateHelp:
          clearObjects();
          addObject(session);

          addObject(new TextPanel(GameStrings.helpText,
              5, 5, 178 - 12, 208 - 10, 10, 10, -1, Integer.MIN_VALUE, true, true));
          state = 0;
          break;

        case stateHighScores:
          clearObjects();
	  addObject(session);
          final int lineCount = 10;
          String[][] text = new String[3][lineCount];
          int[] coords = { 0, 20, 25, 158 };
          int[] gaps = { 8, 4, 8 };
          for (int i=1; i<=lineCount; i++) {
            int score = HighScores.getScore(i);
            text[0][i-1] = String.valueOf(i) + ".";
            text[1][i-1] = HighScores.getName(i);
            // Scores are packed m:ss.t digits. For example, 1153 splits into 1, 1, 5 and 3 and
            // prints as 1:15.3.
            text[2][i-1] = String.valueOf(score / 1000) + ":" +
              String.valueOf((score % 1000) / 100) + String.valueOf((score % 100) / 10) +
              "." + String.valueOf(score % 10);
          }
          addObject(new TextPanel(text, 5, 5, 178 - 12, 208 - 10, coords, 48 - 10, 5, gaps, -1, Integer.MIN_VALUE, true, false));
          addObject(new ImageSprite("/wokwm.png", 31, 10));
          state = 0;
          break;

        case stateToggleSound:
          currentMenu = null;
          SoundSettings.setEnabled(! SoundSettings.isEnabled());
          // The lock is released before showMainMenu, because that method spins for lock type 2
          // and could never get it while type 1 is held.
          acquireLock(0);
          showMainMenu();
          break;

        case 1:
          // Result 1 unlocks the next track, up to the fourth, and then ends like result 2.
          if (level < 3 && level + 1 > HighScores.getUnlockedLevels()) {
            HighScores.setUnlockedLevels(level + 1);
          }
          // falls through

        case 2:
          session.stop();
          phase = phaseReady;
          state = 3;
          clearObjects();
          session.loadTrack(0);
          WokPanel race;
          if (level == 3) {
            // For 75300 ms the packing gives 1000 + 100 + 50 + 3 = 1153, which is 1:15.3.
            int time = session.getElapsedTime();
            // pack the elapsed milliseconds as m:ss.t digits
            time = (time / 60000) * 1000 + (time % 60000 / 10000) * 100 +
                (time % 10000 / 1000) * 10 + (time % 1000 / 100);
	    for (int i=1; i<=10; i++) {
	      // The first rank the time beats gets the name entry screen. Setting time to -1 marks
	      // that the track list must not be built here.
	      if (time < HighScores.getScore(i)) {
	        NameEntryForm form = new NameEntryForm(canvas, i, time, this);
	        midlet.setScreen(form);
		time = -1;
	        break;
	      }
            }
            if (time == -1) { break; }
          }
          // falls through to the track selection

        case stateMainMenu:
          // Track selection screen. Unlocked tracks show their qualifying time, except the fourth,
          // which shows the top high score as the world record. Locked tracks show the missed
          // text.
          int unlockedLevels = HighScores.getUnlockedLevels() + 1;
          clearObjects();

          int colOffsets[] = { 10, 88 };
          int spacings[] = { 1 };
          GameLayer items[] = new GameLayer[4];
          for (int i=0; i<4; i++) {
            String[][] text2 = new String[1][1];
            if (i < unlockedLevels) {
              int recordTime = (i < 3 ? qualifyTimes[i] : HighScores.getScore(1));
              text2[0][0] = (i < 3 ? GameStrings.qualifyTimePrefix : GameStrings.worldRecordPrefix)
                + String.valueOf(recordTime / 1000) + ":" +
                String.valueOf((recordTime % 1000) / 100) + String.valueOf((recordTime % 100) / 10)
                + "." + String.valueOf(recordTime % 10);
            } else {
              text2[0][0] = GameStrings.qualifyTimeMissed;
            }
            items[i] = new TextPanel(text2, 0, 87 + 88, 176, 208, colOffsets, 0, 0, spacings, 0, 0, false, false);
          }
          // Offers only the unlocked tracks. stateLevel0 is the first of the track codes handled
          // further down.
          currentMenu = new MenuPanel("/menubar.png", 52, 23, 4, unlockedLevels, stateLevel0, unlockedLevels - 1, items);
          addObject(new ImageSprite("/auswahlmenue.png", 0, 0));
          addObject(new ImageSprite("/wokwm.png", 3, 3));
          addObject(currentMenu);
          addObject(new ImageSprite("/bahnwahl.png", 17, 58));
          for (int i=0; i<4; i++) {
            addObject(new ImageSprite(i < unlockedLevels ? "/on.png" : "/off.png", 130, 53 + 23 * i));
          }
          break;

        case stateRace0:
        case stateRace1:
        case stateRace2:
          clearObjects();
          addObject(session);
          // The wok index is the offset from stateRace0, 0 to 2, matching a row of wokRatings.
          race = new WokPanel(session, state - stateRace0, qualifyTime);
          addObject(race);
          Dashboard dashBoard = new Dashboard(session, race, qualifyTime);
          addObject(dashBoard);
          StartLights lights = new StartLights(session);
          addObject(lights);
          session.start();
          // phaseRacing makes an open menu freeze the race layers, and makes showMainMenu add the
          // in-game menu instead of rebuilding.
          phase = phaseRacing;
          state = 0;
          break;

        // The second in-game menu entry abandons the race and returns to the main menu.
        case stateLeaveRace:
          currentMenu = null;
          phase = phaseReady;
          effects.stopEffects();
          // Phase returns to phaseReady first so that showMainMenu rebuilds the full main menu.
          // The lock is released because showMainMenu takes lock type 2.
          acquireLock(0);
          showMainMenu();
          break;

        case stateExit:
          currentMenu = null;
          midlet.quit();
          break;

        case stateGameMenu:
          // Closes the in-game menu and continues the race, undoing the effects pause from
          // showMainMenu.
          removeObject(currentMenu);
          flushRemovals();
          state = 0;
          currentMenu = null;
          effects.resume();
          break;

        case stateLevel0:
        case stateLevel1:
        case stateLevel2:
        case stateLevel3:
          // Maps stateLevel0 to stateLevel3 onto tracks 0 to 3.
          level = state - stateLevel0;
          clearObjects();

          // Level 3 must beat the tenth high score to qualify, the others a fixed time from
          // qualifyTimes.
          qualifyTime = (level < 3 ? qualifyTimes[level] : HighScores.getScore(10));
          // unpack the m:ss.t record into milliseconds
          qualifyTime = (qualifyTime / 1000) * 60000 + ((qualifyTime % 1000) / 100) * 10000 +
            ((qualifyTime % 100) / 10) * 1000 + (qualifyTime % 10) * 100;
          // The limit is now in milliseconds: a packed 1150 became 60000 + 10000 + 5000 + 0 =
          // 75000.
          session.loadTrack(level);

          colOffsets = new int[] { 10, 10, 135 };
          spacings = new int[] { 4, 4 };
          items = new GameLayer[3];
          for (int i=0; i<3; i++) {
            text = new String[2][3];
            text[0][0] = GameStrings.accelerationLabel;
            text[0][1] = GameStrings.topSpeedLabel;
            text[0][2] = GameStrings.cornerHandlingLabel;
            text[1][0] = GameStrings.ratingSymbols[wokRatings[i][0]];
            text[1][1] = GameStrings.ratingSymbols[wokRatings[i][1]];
            text[1][2] = GameStrings.ratingSymbols[wokRatings[i][2]];
            items[i] = new TextPanel(text, 0, 160, 176, 208, colOffsets, 0, 0, spacings, 0, 0, false, false);
          }

          currentMenu = new MenuPanel("/menubar.png", 58, 35, 3, 3, stateRace0, 0, items);
          addObject(new ImageSprite("/auswahlmenue.png", 0, 0));
          addObject(new ImageSprite("/wokwm.png", 3, 3));
          addObject(currentMenu);
          addObject(new ImageSprite("/wokauswahl.png", 13, 48));
          break;
      }
      // Releases the lock after every case. Where a case already released it, this call just
      // returns -1.
      acquireLock(0);
      return;
    }

    showMainMenu();
  }

  public void startLoop()
  {
    resume();
    ((InputSource)canvas).consumePressedKeys();
    // A fresh thread each call. An older loop sees the field change and stops at its next check.
    thread = new Thread(this);
    thread.start();
  }

  public void stopLoop()
  {
    // Clearing thread makes run exit at its next check. This call does not wait for that.
    thread = null;
    effects.pause();
    clearObjects();
  }

  public synchronized void paintFrame(Graphics gfx)
  {
    gfx.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
    // While loading or rebuilding, the layers are not drawn. The progress screen appears only
    // while loadingImage is set; otherwise nothing is drawn.
    if (phase != phaseLoading && transitionLock == 0) {
      for (int i=0; i<objectCount; i++) { objects[i].paint(gfx); }
    } else {
      // Local copy, because advanceState sets the field to null once loading ends.
      Image loadingImage = this.loadingImage;
      if (loadingImage != null) {
        gfx.setColor(0xffffff);
        gfx.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        // Anchor 20 is Graphics.TOP | Graphics.LEFT. The bar width scales with loadProgress, so 60
        // percent draws 30 of 50 pixels.
        gfx.drawImage(loadingImage, splashX, splashY, 20);
        gfx.setColor(0xff0000);
        gfx.fillRect(barX, barY, barMaxWidth * loadProgress / 100, barHeight);
      }
    }
  }

  public void setLoadProgress(int percent)
  {
    // Repaints and services the repaint at once instead of waiting for the next frame.
    loadProgress = percent;
    if (canvas.isShown()) {
      canvas.repaint();
      canvas.serviceRepaints();
    }
  }

  public void keyPressed(int keyCode, int action)
  {
    if (paused && canvas.isShown()) { resume(); }
    // A key press after the first 500 ms of waiting pushes idleTime past the 5000 ms limit, so the
    // next frame acts on the pending state.
    if (state != 0 && idleTime > 500) { idleTime = 1000000; }
  }

  /**
   * Phase ladder: phaseInit (-2) goes to phaseLoading (-1) and then phaseReady (0) exactly once,
   * in advanceState; phaseRacing (1) marks a race in progress.
   */
  public void showMainMenu()
  {
    // Before loading, advanceState loads resources, and with no menu and state 3 it comes back
    // here.
    if (phase == phaseInit) {
      advanceState();
      return;
    }
    if (phase == phaseLoading) { return; }
    // Outside a race, or with state 3, the whole list is rebuilt into the main menu under lock
    // type 2. During a race the in-game menu is laid over the race instead.
    if (phase == phaseReady || state == 3) {
      while (acquireLock(2) != 2) { Thread.yield(); }
      clearObjects();
      session.stop();
      phase = phaseReady;
      state = 3;
      // stateMainMenu is the first of the commands 4096 to 4101 that advanceState handles.
      currentMenu = new MenuPanel("/menubar.png", 65, 19, 6, 6, stateMainMenu, 0, null);
      session.loadTrack(0);
      addObject(session);
      addObject(currentMenu);
      addObject(new ImageSprite("/hauptmenue.png", 54, 71));
      if (! SoundSettings.isEnabled()) { addObject(new ImageSprite("/off.png", 102, 104)); }
      addObject(new ImageSprite("/wokwm.png", 31, 20));
      acquireLock(0);
      return;
    }

    if (currentMenu == null) {
      ImageSprite items[] = new ImageSprite[2];
      items[0] = items[1] = new ImageSprite("/gamemenue.png", 47, 87);
      currentMenu = new MenuPanel("/menubar.png", 81, 23, 2, 2, stateGameMenu, 0, items);
      addObject(currentMenu);
      // This effects pause is undone by the stateGameMenu case when the race continues.
      effects.pause();
    }
  }

  public void pause()
  {
    paused = true;
    effects.pause();
  }

  public void resume()
  {
    effects.resume();
    paused = false;
  }

  public static Canvas getCanvas()
  {
    return canvas;
  }

  public static void addObject(GameLayer object)
  {
    // When the list is full, the layer is dropped silently.
    if (objectCount < maxObjects) { objects[objectCount] = object; objectCount++; }
  }

  public static void removeObject(GameLayer object)
  {
    pendingRemovals[removeCount++] = object;
  }

  /**
   * Removes the first matching reference for each queued layer and shifts the tail left so draw
   * order is kept. Layers not in the list are ignored.
   */
  private void flushRemovals()
  {
    for (int i=0; i<removeCount; i++) {
      int index = 0;
      for (; index < objectCount && objects[index] != pendingRemovals[i]; index++) { }
      if (index < objectCount) {
        for (int j=index; j<objectCount - 1; j++) { objects[j] = objects[j+1]; }
        objectCount--;
        objects[objectCount] = null;
      }
      pendingRemovals[i] = null;
    }
    removeCount = 0;
  }

  /**
   * Also drops the open menu and any queued removals. It is synchronized so it cannot run in the
   * middle of updateObjects or paintFrame.
   */
  public synchronized void clearObjects()
  {
    objectCount = 0;
    removeCount = 0;
    currentMenu = null;
    for (int i=0; i<maxObjects; i++) { objects[i] = pendingRemovals[i] = null; }
  }

  public static GameEffects getEffects()
  {
    return effects;
  }

  public void showHighScores()
  {
    // Runs the transition on the calling thread instead of waiting for the loop.
    state = stateHighScores;
    advanceState();
  }

  private synchronized int acquireLock(int lockType)
  {
    // Passing 0 releases the lock, and any other type takes it only when it is free. The return is
    // -1 if the lock already has that type, otherwise the type now held, so callers spin until it
    // equals their own type.
    if (lockType == transitionLock) { return -1; }
    if (lockType == 0 || transitionLock == 0) { transitionLock = lockType; }
    return transitionLock;
  }
}
