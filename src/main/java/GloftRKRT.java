import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: holds the one GameCanvas and drives its callSerially loop. */
public final class GloftRKRT extends MIDlet {

  static GloftRKRT midlet;
  static Display display;
  static GameCanvas canvas;

  public GloftRKRT() {
    midlet = this;
  }

  protected void startApp() {
    display = Display.getDisplay(this);
    if (canvas == null) {
      canvas = new GameCanvas();
    } else {
      // A later startApp comes after pauseApp: the canvas clears its appPaused flag and restarts its clock.
      canvas.resumeGame();
    }
    display.setCurrent(canvas);
    display.callSerially(canvas);
  }

  protected void pauseApp() {
    // While appPaused is set, GameCanvas.run returns without queueing the next frame.
    GameCanvas.resetInput();
    GameCanvas.appPaused = true;
  }

  public void destroyApp(boolean unconditional) {
    GameCanvas.requestExit();
    notifyDestroyed();
  }
}
