import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Starts the MIDlet in MicroEmulator without a window and checks that GameCanvas.run drives frames. */
public class StartTest {

  @Test
  public void midletStartsAndFramesRun() throws Exception {
    Phone.start();
    int first = GameCanvas.frameCount;
    Phone.await("frames", () -> GameCanvas.frameCount > first + 10, 20000);
    assertTrue(GameCanvas.appPaused == false);
  }
}
