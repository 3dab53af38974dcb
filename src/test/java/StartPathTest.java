import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The first start asks for language, sound and difficulty; the next start asks no language or difficulty. */
public class StartPathTest {

  @Test
  public void firstStartReachesMenuAndNextStartSkipsQuestions() throws Exception {
    Phone.start();
    // Headless there is no phone locale, so the language is asked.
    Phone.awaitScreen(0);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    Phone.awaitScreen(1);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.awaitScreen(3);
    Phone.press(Phone.FIRE);
    Phone.awaitScreen(4);
    Phone.press(Phone.UP);
    Phone.press(Phone.FIRE);
    Phone.awaitScreen(5);
    assertEquals("language", 1, GameCanvas.saveBlock[1]);
    assertEquals("difficulty", 0, GameCanvas.saveBlock[0]);

    // Start again: the saved block is read back, and no language or difficulty is asked.
    Phone.restart();
    Phone.awaitScreen(5);
    assertEquals("language", 1, GameCanvas.saveBlock[1]);
    assertEquals("difficulty", 0, GameCanvas.saveBlock[0]);
  }
}
