import org.junit.Test;

/** More Games with its pages, and the exit from the main menu. */
public class MoreGamesTest {

  @Test
  public void moreGamesOpensItsPagesAndExitEndsTheMidlet() throws Exception {
    Phone.toMainMenu();
    Phone.choose(44);
    Phone.awaitScreen(10);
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
}
