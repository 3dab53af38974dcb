import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A cup: continued with its own kart, its races in turn, the standings after each, and the final result after the last. */
public class CupTest {

  @Test
  public void cupRunsToItsFinalResult() throws Exception {
    Phone.toMainMenu();
    Phone.unlockAll();
    // The cup is set up with the first kart and left; a quick race's kart screen picks the
    // second; continued, the cup races with its own kart again.
    toCups();
    for (int screen : new int[] {17, 14, 13}) {
      Phone.leave(screen, Phone.FIRE);
    }
    for (int screen : new int[] {19, 17, 11}) {
      Phone.leave(screen, Phone.LEFT_SOFT);
    }
    Phone.awaitScreen(5);
    Phone.choose(41);
    Phone.leave(14, Phone.FIRE);
    Phone.awaitScreen(13);
    Phone.press(Phone.RIGHT);
    Phone.leave(13, Phone.FIRE);
    for (int screen : new int[] {15, 14}) {
      Phone.leave(screen, Phone.LEFT_SOFT);
    }
    Phone.awaitScreen(5);
    toCups();
    Phone.leave(17, Phone.FIRE);
    Phone.awaitScreen(18);
    Phone.choose(90);
    int races = 0;
    while (true) {
      Phone.await("a screen or a race", () -> GameCanvas.state == 2 || GameCanvas.state == 7, 60000);
      if (GameCanvas.state == 7) {
        assertEquals("the cup's kart", 0, GameCanvas.saveBlock[3]);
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
    assertEquals("races of the cup", 4, races);
  }

  private static void toCups() throws InterruptedException {
    Phone.choose(42);
    Phone.awaitScreen(11);
    Phone.choose(47);
  }
}
