import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The menu music plays, and the sound option stops it and starts it again. */
public class SoundTest {

  @Test
  public void menuMusicFollowsTheSoundOption() throws Exception {
    Phone.toMainMenu();
    Phone.await("menu music", () -> Resources.hasSound(0, 0) && Resources.isActive(0), 10000);
    Phone.choose(43);
    Phone.awaitScreen(9);
    Phone.choose(16);
    Phone.await("sound off", () -> !Resources.soundOn, 5000);
    Phone.await("music stopped", () -> !Resources.isActive(0), 5000);
    Phone.awaitScreen(9);
    Phone.choose(16);
    Phone.await("music again", () -> Resources.isActive(0), 10000);
    assertTrue(Resources.soundOn);
  }
}
