import javax.microedition.lcdui.Graphics;

/** A frame-based sprite (also the fonts): modules, frames and palettes read from a pack entry. */
final class Sprite {

  static int[] data;
  static int lastWidth;
  static int lastHeight;
  static int lineSpacing;

  byte[] frameData;
  int[] frameOffsets;
  byte[] frameTypes;
  byte[] moduleMap;

  void load(byte[] bytes, int offset) {
  }

  void prepare(int palette, boolean keep) {
  }

  void cacheFrames(int frame, int palette) {
  }

  void cacheModules(int set, int palette, int first, int last, boolean keep) {
  }

  void select(int set) {
  }

  void selectRange(int set, int palette) {
  }

  void stop() {
  }

  void update() {
  }

  boolean isReady() {
    return false;
  }

  void setPalette(int palette) {
  }

  void setFrame(int palette) {
  }

  int[] getPalette(int palette, int row) {
    return null;
  }

  int getModule(int frame, int index) {
    return 0;
  }

  void paintFrame(Graphics g, int frame, int x, int y, int transform, int ax, int ay) {
  }

  void paintFrame(Graphics g, int frame, int sub, int x, int y, int transform, int ax, int ay) {
  }

  void draw(Graphics g, int frame, int sub, int x, int y, int transform, int ax, int ay) {
  }

  void drawTransformed(Graphics g, int frame, int sub, int x, int y, int transform, int ax, int ay) {
  }

  void getFrameRect(int[] box, int frame, int sub, int x, int y, int anchor, int ax, int ay) {
  }

  void draw(Graphics g, byte[] text, int x, int y, int anchor, int maxWidth) {
  }

  void measure(byte[] text, int anchor, int maxWidth) {
  }

  int height() {
    return 0;
  }
}
