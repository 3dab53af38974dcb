import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The keypad cheat unlocks everything, the unlocks are read back at the next start, and the records list shows them. */
public class ProgressTest {

  @Test
  public void cheatUnlocksAllAndTheSaveIsReadBack() throws Exception {
    Phone.toMainMenu();
    Phone.unlockAll();

    Phone.restart();
    Phone.awaitScreen(5);
    assertEquals("characters", 6, GameCanvas.saveBlock[14]);
    assertEquals("karts", 6, GameCanvas.saveBlock[15]);
    assertEquals("cups", 3, GameCanvas.saveBlock[16]);

    // The records list moves through the open tracks.
    Phone.choose(43);
    Phone.awaitScreen(9);
    Phone.choose(48);
    Phone.awaitScreen(7);
    Phone.press(Phone.DOWN);
    Phone.await("second track", () -> GameCanvas.listCursor == 1 && GameCanvas.listTarget == -1, 5000);
    Phone.press(Phone.UP);
    Phone.await("first track", () -> GameCanvas.listCursor == 0 && GameCanvas.listTarget == -1, 5000);
  }
}
