import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The keypad cheat unlocks everything, and the unlocks are read back at the next start. */
public class ProgressTest {

  @Test
  public void cheatUnlocksAllAndTheSaveIsReadBack() throws Exception {
    Phone.toMainMenu();
    // 7, 7, 1, 8 on the keypad
    for (int key : new int[] {'7', '7', '1', '8'}) {
      Phone.press(key);
    }
    Phone.await("all unlocked", () -> GameCanvas.currentResource[14] == 6
        && GameCanvas.currentResource[15] == 6 && GameCanvas.currentResource[16] == 3, 5000);

    Phone.restart();
    Phone.awaitScreen(5);
    assertEquals("characters", 6, GameCanvas.currentResource[14]);
    assertEquals("karts", 6, GameCanvas.currentResource[15]);
    assertEquals("cups", 3, GameCanvas.currentResource[16]);
  }
}
