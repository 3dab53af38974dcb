import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The in-race menu: opened by the right soft key, resumes the race, restarts and quits it after asking. */
public class InRaceMenuTest {

  @Test
  public void pauseMenuResumesAndQuits() throws Exception {
    Phone.toMainMenu();
    Phone.toQuickRace();
    Phone.await("countdown", () -> GameCanvas.countdownOver, 30000);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.awaitRaceScreen(23);
    Phone.choose(13);
    Phone.await("racing again", () -> GameCanvas.state == 7, 10000);

    // Restart asks, then puts the racers back on the grid for a new countdown.
    Phone.press(Phone.RIGHT_SOFT);
    Phone.awaitRaceScreen(23);
    Phone.choose(14);
    Phone.awaitRaceScreen(24);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.countdown();

    // Quit in the middle of a screen shake: the menus stand in their place again.
    GameCanvas.startShake(1 << 20, 2, 1, 3);
    Phone.await("the shake", () -> GameCanvas.offsetX != 0, 5000);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.awaitRaceScreen(23);
    Phone.choose(22);
    Phone.awaitRaceScreen(24);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.awaitScreen(5);
    assertEquals("menus not shifted", 0, GameCanvas.offsetX);
  }
}
