import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A held item is used with its key and hits an opponent; karts that meet are pushed apart. */
public class ItemsTest {

  @Test
  public void itemHitsOpponentAndKartsCollide() throws Exception {
    Phone.toMainMenu();
    Phone.toQuickRace();
    Phone.await("countdown", () -> GameCanvas.countdownOver, 30000);
    Actor player = GameCanvas.player;

    // A homing missile, fired with the fire key at the rivals just ahead, spins one of them.
    for (Actor o : GameCanvas.opponents) {
      o.segment = Actor.offsetSegment(player.segment, 2);
      // The grid stands before the line: a rival put past it is a lap on, and so ahead.
      o.lap = o.segment < player.segment ? player.lap + 1 : player.lap;
      o.lateral = player.lateral;
    }
    player.heldItem = 3;
    player.heldItemCount = 1;
    Phone.press(Phone.FIRE);
    Phone.await("missile used", () -> player.heldItem == -1, 3000);
    Phone.await("a rival hit", () -> {
      for (Actor o : GameCanvas.opponents) {
        if (o.state == 3) {
          return true;
        }
      }
      return false;
    }, 8000);

    // A rival driven into the player's place is pushed aside.
    Actor other = GameCanvas.opponents[1];
    other.segment = player.segment;
    other.segmentPos = player.segmentPos;
    other.lateral = player.lateral;
    Phone.await("pushed apart", () -> Math.abs(other.lateral - player.lateral) > 0
        || other.segment != player.segment, 3000);
    assertTrue(player.rank >= 0);
  }
}
