import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The options, and the help, records and credits screens reached from them. */
public class OptionsTest {

  @Test
  public void menuScreensOpenAndAct() throws Exception {
    Phone.toMainMenu();
    Phone.choose(43);
    Phone.awaitScreen(9);

    boolean sound = Resources.soundOn;
    Phone.choose(16);
    Phone.awaitScreen(9);
    assertNotEquals("sound toggled", sound, Resources.soundOn);

    byte[] english = GameCanvas.textData[29];
    Phone.choose(28);
    Phone.awaitScreen(9);
    assertEquals("next language", 1, GameCanvas.saveBlock[1]);
    assertTrue("texts reloaded", english != GameCanvas.textData[29]);
    assertTrue("version on the credits", new String(GameCanvas.textData[228]).endsWith(" " + GloftRKRT.midlet.getAppProperty("MIDlet-Version")));

    // Help, records and credits open, and Back returns to the options.
    for (int[] entry : new int[][] {{52, 8}, {48, 7}, {45, 6}}) {
      Phone.choose(entry[0]);
      Phone.awaitScreen(entry[1]);
      if (entry[1] == 6) {
        // The credits scroll 2 pixels a frame at a phone's pace: a few pixels in a tenth of a second.
        int offset = GameCanvas.creditsY;
        Thread.sleep(100);
        assertTrue("credits scroll slowly", Math.abs(offset - GameCanvas.creditsY) <= 6);
      }
      Phone.press(Phone.LEFT_SOFT);
      Phone.awaitScreen(9);
    }

    // Reset asks first, then puts the save block back to its defaults: no points.
    GameCanvas.saveBlock[20] = 7;
    Phone.choose(49);
    Phone.awaitScreen(2);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.awaitScreen(9);
    assertEquals("points", 0, GameCanvas.saveBlock[20]);
  }
}
