/*
 * Drives a quick race from the main menu and polls channel 0 at each stage: sound 1 while counting
 * down, then the track music, then one of sounds 2 to 4 at the finish.
 */
import org.junit.Test;

/** A race plays the countdown, the track music and a jingle at the finish. */
public class RaceSoundTest {

  @Test
  public void raceSoundsPlayInTurn() throws Exception {
    Phone.toMainMenu();
    Phone.toQuickRace();
    Phone.await("countdown sound", () -> Resources.hasSound(1, 0) && Resources.isActive(0), 20000);
    Phone.await("race start", () -> GameCanvas.countdownOver, 30000);
    // The track music id is 5 plus saveBlock[4]; an entry of 0 means sound 5.
    int music = 5 + GameCanvas.saveBlock[4];
    Phone.await("track music", () -> Resources.hasSound(music, 0) && Resources.isActive(0), 5000);
    // A lap past finalLap ends the player's race without driving it.
    GameCanvas.player.lap = GameCanvas.finalLap + 1;
    Phone.await("finish jingle", () -> Resources.isActive(0)
        && (Resources.hasSound(2, 0) || Resources.hasSound(3, 0) || Resources.hasSound(4, 0)), 5000);
  }
}
