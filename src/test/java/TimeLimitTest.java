import org.junit.Test;

/** Race type 2: when the time runs out the race is lost (screen 25); retry restarts it, quit leaves it. */
public class TimeLimitTest {

  static void awaitRaceScreen(int screen) throws InterruptedException {
    Phone.await("race screen " + screen, () -> GameCanvas.state == 8 && GameCanvas.gameMode == screen, 10000);
    Thread.sleep(1500);
  }

  @Test
  public void timeRunsOutThenRetryAndQuit() throws Exception {
    Phone.toMainMenu();
    for (int key : new int[] {'7', '7', '1', '8'}) {
      Phone.press(key);
    }
    Phone.await("all unlocked", () -> GameCanvas.currentResource[16] == 3, 5000);
    Phone.awaitScreen(5);
    Phone.choose(41);
    for (int screen : new int[] {14, 13, 15}) {
      Phone.leave(screen, Phone.FIRE);
    }
    Phone.awaitScreen(16);
    Phone.press(Phone.RIGHT);
    Phone.press(Phone.RIGHT);
    Phone.press(Phone.FIRE);
    Phone.await("the race", () -> GameCanvas.state == 7 && GameCanvas.cinematicMode, 60000);

    GameCanvas.modeScore = 1;
    awaitRaceScreen(25);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.await("race again", () -> GameCanvas.state == 7 && GameCanvas.modeScore > 1, 30000);

    Phone.await("countdown", () -> GameCanvas.cinematicMode, 30000);
    GameCanvas.modeScore = 1;
    awaitRaceScreen(25);
    Phone.press(Phone.LEFT_SOFT);
    Phone.await("back in the menus", () -> GameCanvas.state == 2, 30000);
  }
}
