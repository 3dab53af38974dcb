import java.util.function.BooleanSupplier;

/** Runs the MIDlet in MicroEmulator without a window and presses its keys, for the tests. */
final class Phone {

  static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26, LEFT_SOFT = -1, RIGHT_SOFT = -4;

  static void start() throws Exception {
    Thread t = new Thread(() -> org.microemu.app.Headless.main(
        new String[] {"--rms", "memory", "--appclassloader", "system",
            "GloftRKRT", "--propertiesjad", "target/jad/kart.jad"}));
    t.setDaemon(true);
    t.start();
    await("the canvas runs", () -> GloftRKRT.canvas != null && GameCanvas.frameCount > 0, 20000);
  }

  static void await(String what, BooleanSupplier cond, long millis) throws InterruptedException {
    long end = System.currentTimeMillis() + millis;
    while (!cond.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what + " (state " + GameCanvas.state
            + ", screen " + GameCanvas.gameMode + ")");
      }
      Thread.sleep(20);
    }
  }

  static void awaitScreen(int screen) throws InterruptedException {
    await("screen " + screen, () -> GameCanvas.state == 2 && GameCanvas.gameMode == screen, 30000);
    awaitInput();
  }

  // A screen takes keys after 550 ms of frame time, and 1200 ms after a pause or a resume.
  private static void awaitInput() throws InterruptedException {
    Thread.sleep(100);
    await("input", () -> GameCanvas.screenTime >= 550
        && System.currentTimeMillis() - GameCanvas.inputBlockStart >= 1200, 30000);
    twoFrames();
  }

  // Moves the cursor down to the entry with that command id and fires it.
  static void choose(int entry) throws InterruptedException {
    for (int i = 0; i < 12 && (GameCanvas.menuEntries[GameCanvas.selectedEntry] & 0xFFFF) != entry; i++) {
      press(DOWN);
    }
    press(FIRE);
  }

  // The first start: English, sound on, normal difficulty, then the main menu.
  static void toMainMenu() throws Exception {
    start();
    awaitScreen(0);
    press(FIRE);
    awaitScreen(1);
    press(RIGHT_SOFT);
    awaitScreen(3);
    press(FIRE);
    awaitScreen(4);
    press(FIRE);
    awaitScreen(5);
  }

  // From the main menu: quick race with the first racer, kart, track and race type, until the race runs.
  static void toQuickRace() throws Exception {
    choose(41);
    for (int screen : new int[] {14, 13, 15, 16}) {
      awaitScreen(screen);
      press(FIRE);
    }
    await("the race", () -> GameCanvas.state == 7, 60000);
  }

  // Starts the game again, as the phone does, with a new canvas and the fields as the class starts
  // them; the record store stays. Sound yes and press-start lead to the main menu.
  static void restart() throws Exception {
    GameCanvas.saveBlock = null;
    GameCanvas.textData = null;
    GameCanvas.titleTime = -1;
    GameCanvas.titlePhase = 0;
    GloftRKRT.canvas = null;
    GloftRKRT.midlet.startApp();
    awaitScreen(1);
    press(RIGHT_SOFT);
    awaitScreen(3);
    press(FIRE);
  }

  // The keypad cheat 7, 7, 1, 8 on the main menu unlocks everything.
  static void unlockAll() throws Exception {
    for (int key : new int[] {'7', '7', '1', '8'}) {
      press(key);
    }
    await("all unlocked", () -> GameCanvas.saveBlock[16] == 3, 5000);
    awaitScreen(5);
  }

  // Quick race from the main menu, through the racer, kart and track screens, to the race types.
  static void toRaceTypes() throws Exception {
    choose(41);
    for (int screen : new int[] {14, 13, 15}) {
      leave(screen, FIRE);
    }
    awaitScreen(16);
  }

  // A screen of the in-race menu; the pause ignores keys for a moment.
  static void awaitRaceScreen(int screen) throws InterruptedException {
    await("race screen " + screen, () -> GameCanvas.state == 8 && GameCanvas.gameMode == screen, 10000);
    awaitInput();
  }

  // The player crosses the line for the last time; fire goes on to the results once the finish
  // board has been shown for three seconds of race time. A race with no time on the player's
  // clock is not counted, so the clock must have run first.
  static void finishRace() throws InterruptedException {
    await("the race clock", () -> GameCanvas.player.raceTime(GameCanvas.finalLap) > 0, 10000);
    GameCanvas.player.lap = GameCanvas.finalLap + 1;
    await("finish board", () -> GameCanvas.playerFinished, 5000);
    await("the board's time", () -> GameCanvas.timeSinceFinish > 3 * 4096, 30000);
    press(FIRE);
  }

  // A race on its grid counts down before it starts; a finished countdown left over would start it at once.
  static void countdown() throws InterruptedException {
    await("the countdown", () -> GameCanvas.state == 7 && GameCanvas.countdownTime < 17611 && !GameCanvas.countdownOver, 60000);
    await("the start", () -> GameCanvas.countdownOver, 30000);
  }

  // Presses a key on a screen until the game leaves it: some screens first end an animation.
  static void leave(int screen, int keyCode) throws InterruptedException {
    awaitScreen(screen);
    for (int i = 0; i < 6 && GameCanvas.gameMode == screen && GameCanvas.state == 2; i++) {
      press(keyCode);
      Thread.sleep(800);
    }
  }

  // Holds a key for at least two frames, so that a slow frame cannot miss the press.
  static void press(int keyCode) throws InterruptedException {
    GloftRKRT.canvas.keyPressed(keyCode);
    twoFrames();
    GloftRKRT.canvas.keyReleased(keyCode);
    twoFrames();
  }

  // Waits for two frames, or half a second when no frames run (the MIDlet has ended).
  private static void twoFrames() throws InterruptedException {
    int frame = GameCanvas.frameCount;
    Thread.sleep(150);
    for (int i = 0; i < 25 && GameCanvas.frameCount < frame + 2; i++) {
      Thread.sleep(20);
    }
  }
}
