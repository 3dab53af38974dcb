import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules a race rests on: laps are counted at the line, ranks follow the order on the track. */
public class RaceRulesTest {

  @Test
  public void lapsCountAtTheLineAndRanksFollowTheTrack() throws Exception {
    Phone.toMainMenu();
    Phone.toQuickRace();
    Phone.await("countdown", () -> GameCanvas.countdownOver, 30000);
    Actor player = GameCanvas.player;
    Actor rival = GameCanvas.opponents[0];

    // Just before the line, the player's lap goes up by one when it is crossed, and only then.
    int lap = player.lap;
    player.segment = GameCanvas.segmentCount / 2;
    Thread.sleep(500);
    assertEquals("no lap mid-track", lap, player.lap);
    player.segment = GameCanvas.segmentCount - 1;
    player.segmentPos = 500;
    Phone.await("the lap", () -> player.lap == lap + 1, 5000);

    // A rival put half a lap ahead of everyone leads; put back, it falls behind the player.
    rival.lap = player.lap;
    rival.segment = (player.segment + GameCanvas.segmentCount / 3) % GameCanvas.segmentCount;
    Phone.await("rival leads", () -> rival.rank == 0, 5000);
    rival.lap = player.lap - 1;
    Phone.await("rival behind", () -> rival.rank > player.rank, 5000);
    assertTrue(player.rank < GameCanvas.racers.length);
  }
}
