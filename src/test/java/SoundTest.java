import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The menu music plays, and the sound option stops it and starts it again. */
public class SoundTest {

  @Test
  public void menuMusicFollowsTheSoundOption() throws Exception {
    Phone.toMainMenu();
    Phone.await("menu music", () -> Resources.hasEntry(0, 0) && Resources.isActive(0), 10000);
    Phone.choose(43);
    Phone.awaitScreen(9);
    Phone.choose(16);
    Phone.awaitScreen(9);
    assertFalse("sound off", Resources.soundOn || Resources.isActive(0));
    Phone.choose(16);
    Phone.await("music again", () -> Resources.isActive(0), 10000);
    assertTrue(Resources.soundOn);
  }
}
