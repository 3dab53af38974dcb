import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/** More Games with its pages laid out, and the exit from the main menu. */
public class MoreGamesTest {

  @Test
  public void moreGamesOpensItsPagesAndExitEndsTheMidlet() throws Exception {
    Phone.toMainMenu();
    Phone.choose(44);
    Phone.awaitScreen(10);
    // Left from the first page wraps to the shop page, whose three lines are centred on the screen.
    Phone.press(Phone.LEFT);
    Phone.await("the shop page", () -> GameCanvas.menuIndex == 6, 5000);
    Thread.sleep(1000);
    int[] rows = textRows();
    assertEquals("the shop page's lines centred", 129, rows[0] + rows[1], 2);
    int page = GameCanvas.menuIndex;
    Phone.press(Phone.RIGHT);
    Phone.await("next page", () -> GameCanvas.menuIndex != page, 5000);
    Phone.press(Phone.LEFT_SOFT);
    Phone.awaitScreen(5);

    Phone.choose(15);
    Phone.awaitScreen(2);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.await("exit", () -> GameCanvas.state == -1 && GloftRKRT.midlet != null, 10000);
  }

  // The first and last rows of the page's text (white or green) between the side arrows, on the
  // headless display.
  private static int[] textRows() {
    int[] px = new int[130 * 130];
    ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage()
        .getRGB(px, 0, 130, 0, 0, 130, 130);
    int[] rows = {-1, -1};
    for (int y = 45; y < 120; y++) {
      for (int x = 15; x < 115; x++) {
        if ((px[y * 130 + x] >> 8 & 0xFF) > 120) {
          rows[0] = rows[0] < 0 ? y : rows[0];
          rows[1] = y;
        }
      }
    }
    return rows;
  }
}
