import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Race type 3, the one-against-one race: one rival, the special actors on the track, run to its results. */
public class DuelTest {

  @Test
  public void duelRunsToItsResults() throws Exception {
    Phone.toMainMenu();
    Phone.unlockAll();
    Phone.toRaceTypes();
    for (int i = 0; i < 3; i++) {
      Phone.press(Phone.RIGHT);
    }
    Phone.press(Phone.FIRE);
    Phone.await("the duel", () -> GameCanvas.state == 7 && GameCanvas.countdownOver, 60000);
    assertTrue("race type 3", GameCanvas.saveBlock[5] == 3);
    assertTrue("special actors", GameCanvas.targetActors.length > 0 && GameCanvas.targetActors[0].active);

    Phone.finishRace();
    Phone.awaitScreen(12);
  }
}
