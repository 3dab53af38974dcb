import org.junit.Test;

/** Race type 2: when the time runs out the race is lost (screen 25); retry restarts it, quit leaves it. */
public class TimeLimitTest {

  @Test
  public void timeRunsOutThenRetryAndQuit() throws Exception {
    Phone.toMainMenu();
    Phone.unlockAll();
    Phone.toRaceTypes();
    Phone.press(Phone.RIGHT);
    Phone.press(Phone.RIGHT);
    Phone.press(Phone.FIRE);
    Phone.await("the race", () -> GameCanvas.state == 7 && GameCanvas.countdownOver, 60000);

    GameCanvas.timeRemaining = 1;
    Phone.awaitRaceScreen(25);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.await("race again", () -> GameCanvas.state == 7 && GameCanvas.timeRemaining > 1, 30000);

    Phone.countdown();
    GameCanvas.timeRemaining = 1;
    Phone.awaitRaceScreen(25);
    Phone.press(Phone.LEFT_SOFT);
    Phone.await("back in the menus", () -> GameCanvas.state == 2, 30000);
  }
}
