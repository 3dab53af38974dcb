import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A quick race: loaded onto the grid, counted down, driven, and finished to the results. */
public class RaceTest {

  @Test
  public void quickRaceRunsFromGridToResults() throws Exception {
    Phone.toMainMenu();
    Phone.toQuickRace();
    assertEquals("racers", 5, GameCanvas.racers.length);
    for (Actor racer : GameCanvas.racers) {
      assertTrue("on the grid", racer.lap <= 0);
    }
    Phone.await("countdown", () -> GameCanvas.cinematicMode, 30000);
    int start = GameCanvas.player.segment;
    Phone.await("driving", () -> GameCanvas.player.segment != start, 10000);
    Phone.await("opponents drive", () -> GameCanvas.opponents[0].speed > 0, 10000);

    // The player crosses the line for the last time: the finish board, and fire after it goes on
    // to the results.
    GameCanvas.player.lap = GameCanvas.currentFrame + 1;
    Phone.await("finish board", () -> GameCanvas.levelLoaded, 5000);
    Thread.sleep(3500);
    Phone.press(Phone.FIRE);
    Phone.awaitScreen(12);
    assertTrue("finish time recorded", GameCanvas.currentItems[5] > 0);
  }
}
