import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** With the sound off, a race starts after its countdown all the same. */
public class SilentRaceTest {

  @Test
  public void withSoundOffTheRaceStartsAfterItsCountdown() throws Exception {
    Phone.toMainMenu();
    Phone.choose(43);
    Phone.awaitScreen(9);
    Phone.choose(16);
    Phone.awaitScreen(9);
    Phone.press(Phone.LEFT_SOFT);
    Phone.awaitScreen(5);
    Phone.toQuickRace();
    Phone.await("race start", () -> GameCanvas.countdownOver, 15000);
    assertFalse("silent", Resources.isActive(0));
  }
}
