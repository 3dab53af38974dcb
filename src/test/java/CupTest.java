import org.junit.Test;

/** A cup: its races in turn, the standings after each, and the final result after the last. */
public class CupTest {

  @Test
  public void cupRunsToItsFinalResult() throws Exception {
    Phone.toMainMenu();
    Phone.choose(42);
    Phone.awaitScreen(11);
    Phone.choose(47);
    int races = 0;
    while (true) {
      Phone.await("a screen or a race", () -> GameCanvas.state == 2 || GameCanvas.state == 7, 60000);
      if (GameCanvas.state == 7) {
        Phone.countdown();
        Phone.finishRace();
        races++;
        Phone.await("results or standings", () -> GameCanvas.state == 2 && (GameCanvas.gameMode == 12
            || GameCanvas.gameMode == 19 || GameCanvas.gameMode == 20), 30000);
        // The loader sets state 2 before it picks the screen; a frame later the screen is the new one.
        int frame = GameCanvas.frameCount;
        Phone.await("a frame", () -> GameCanvas.frameCount > frame + 1, 5000);
      }
      int screen = GameCanvas.gameMode;
      if (screen == 20) {
        break;
      }
      Phone.awaitScreen(screen);
      if (screen == 18) {
        Phone.choose(91);
      } else {
        Phone.leave(screen, Phone.RIGHT_SOFT);
      }
      Phone.await("next screen", () -> GameCanvas.gameMode != screen || GameCanvas.state != 2, 30000);
    }
    org.junit.Assert.assertEquals("races of the cup", 4, races);
  }
}
