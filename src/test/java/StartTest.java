import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Starts the MIDlet in MicroEmulator without a window and checks that GameCanvas.run drives frames. */
public class StartTest {

  static void startHeadless() throws Exception {
    if (GloftRKRT.midlet != null) {
      return;
    }
    Thread t = new Thread(() -> org.microemu.app.Headless.main(
        new String[] {"--rms", "memory", "--appclassloader", "system", "GloftRKRT"}));
    t.setDaemon(true);
    t.start();
    waitFor(() -> GloftRKRT.canvas != null, 20000);
  }

  static boolean waitFor(java.util.function.BooleanSupplier cond, long millis) throws InterruptedException {
    long end = System.currentTimeMillis() + millis;
    while (!cond.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        return false;
      }
      Thread.sleep(20);
    }
    return true;
  }

  @Test
  public void midletStartsAndFramesRun() throws Exception {
    startHeadless();
    int first = GameCanvas.frameCount;
    assertTrue("frames advance", waitFor(() -> GameCanvas.frameCount > first + 10, 20000));
  }
}
