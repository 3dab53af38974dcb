import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A quick race: loaded onto the grid, counted down, driven, and finished to the results and the unlock page. */
public class RaceTest {

  @Test
  public void quickRaceRunsFromGridToResultsAndUnlocks() throws Exception {
    Phone.toMainMenu();
    Phone.toQuickRace();
    assertEquals("racers", 5, GameCanvas.racers.length);
    for (Actor racer : GameCanvas.racers) {
      assertTrue("on the grid", racer.lap <= 0);
    }
    Phone.await("countdown", () -> GameCanvas.countdownOver, 30000);
    int start = GameCanvas.player.segment;
    Phone.await("driving", () -> GameCanvas.player.segment != start, 10000);
    Phone.await("opponents drive", () -> GameCanvas.opponents[0].speed > 0, 10000);

    Phone.finishRace();
    Phone.awaitScreen(12);
    assertTrue("finish time recorded", GameCanvas.raceResults[5] > 0);
    // A first race, even a last place, opens a track and a race type: fire shows them.
    Phone.press(Phone.FIRE);
    assertTrue("the unlock page", GameCanvas.unlockPageShown);
  }
}
