import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The keypad cheat unlocks everything, and the unlocks are read back at the next start. */
public class ProgressTest {

  @Test
  public void cheatUnlocksAllAndTheSaveIsReadBack() throws Exception {
    Phone.toMainMenu();
    Phone.unlockAll();

    Phone.restart();
    Phone.awaitScreen(5);
    assertEquals("characters", 6, GameCanvas.currentResource[14]);
    assertEquals("karts", 6, GameCanvas.currentResource[15]);
    assertEquals("cups", 3, GameCanvas.currentResource[16]);
  }
}
