import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite: modules (plain rectangles or 1-bit masks), frames made of modules, and palettes. The
 * fonts are sprites too: each glyph is a module, and moduleMap turns a character code into one.
 *
 * Data format, as load reads it (all numbers big-endian, dx and dy signed):
 *   u8 moduleCount, then per module: u8 width, u8 height, u8 kind
 *     (kind 0 = filled rectangle; kind 1 = a 1-bit mask of width * height bits follows, row by
 *     row, the high bit first, padded to whole bytes; set bits are drawn)
 *   u8 frameCount, then per frame: u8 partCount, then per part 4 bytes: module, dx, dy, flags
 *     (flag 1 = mirrored)
 *   u8 paletteCount, then per palette: u16 colorCount, then colorCount times u24 RGB;
 *     module m is drawn in colour m % colorCount of the selected palette
 */
final class Sprite {

  // The shared decode buffer of the game.
  static int[] data;
  // Size of the last measured or drawn text.
  static int lastWidth;
  static int lastHeight;
  // How far down the last measured or drawn text reaches: its lines and the gap below them.
  static int lineSpacing;
  private static final int GAP = 1;

  byte[] frameData;
  int[] frameOffsets;
  byte[] frameTypes;
  byte[] moduleMap;

  private int[] moduleWidth;
  private int[] moduleHeight;
  private byte[][] moduleMask;
  private int[][] palettes;
  private int palette;
  // Mask modules drawn once per palette, as images with transparent pixels.
  private Image[][] images;

  void load(byte[] bytes, int offset) {
    int p = offset;
    int count = bytes[p++] & 0xFF;
    moduleWidth = new int[count];
    moduleHeight = new int[count];
    moduleMask = new byte[count][];
    for (int m = 0; m < count; m++) {
      moduleWidth[m] = bytes[p++] & 0xFF;
      moduleHeight[m] = bytes[p++] & 0xFF;
      if (bytes[p++] == 1) {
        moduleMask[m] = new byte[(moduleWidth[m] * moduleHeight[m] + 7) / 8];
        System.arraycopy(bytes, p, moduleMask[m], 0, moduleMask[m].length);
        p += moduleMask[m].length;
      }
    }
    count = bytes[p++] & 0xFF;
    frameOffsets = new int[count + 1];
    frameTypes = new byte[count];
    int start = p;
    for (int f = 0; f < count; f++) {
      int parts = bytes[p++] & 0xFF;
      frameTypes[f] = (byte) (parts == 1 ? 1 : 0);
      frameOffsets[f + 1] = frameOffsets[f] + parts;
      p += parts * 4;
    }
    // frameData holds the part records alone, 4 bytes each, so frameOffsets[f] << 2 finds them.
    frameData = new byte[frameOffsets[count] * 4];
    for (int f = 0, q = start; f < count; f++) {
      int parts = bytes[q++] & 0xFF;
      System.arraycopy(bytes, q, frameData, frameOffsets[f] * 4, parts * 4);
      q += parts * 4;
    }
    count = bytes[p++] & 0xFF;
    palettes = new int[count][];
    for (int i = 0; i < count; i++) {
      int[] colors = palettes[i] = new int[(bytes[p] & 0xFF) << 8 | bytes[p + 1] & 0xFF];
      p += 2;
      for (int c = 0; c < colors.length; c++, p += 3) {
        colors[c] = 0xFF000000 | (bytes[p] & 0xFF) << 16 | (bytes[p + 1] & 0xFF) << 8 | bytes[p + 2] & 0xFF;
      }
    }
    images = new Image[palettes.length][moduleWidth.length];
    palette = 0;
  }

  boolean isReady() {
    return palettes != null;
  }

  void setPalette(int palette) {
    if (palette >= 0 && palette < palettes.length) {
      this.palette = palette;
    }
  }

  int[] getPalette(int palette, int row) {
    return palettes[palette];
  }

  int getModule(int frame, int index) {
    return frameData[(frameOffsets[frame] + index) * 4];
  }

  // The cache steps build the mask images of a palette ahead of the first draw.
  void prepare(int palette, boolean keep) {
    cacheModules(0, palette, -1, -1, keep);
  }

  void cacheFrames(int frame, int palette) {
    for (int i = frameOffsets[frame]; i < frameOffsets[frame + 1]; i++) {
      moduleImage(frameData[i * 4] & 0xFF, palette);
    }
  }

  // Modules first to last of a palette; -1 means all of them. The set selects a palette too.
  void cacheModules(int set, int palette, int first, int last, boolean keep) {
    palette = Math.min(Math.max(set, palette), palettes.length - 1);
    if (first < 0) {
      first = 0;
      last = moduleWidth.length - 1;
    }
    for (int m = first; m <= last; m++) {
      moduleImage(m, palette);
    }
  }

  void cachePalette(int set) {
    cacheModules(set, 0, -1, -1, false);
  }

  void cachePalette(int set, int palette) {
    cacheModules(set, palette, -1, -1, false);
  }

  // Drops the images of the palettes that are not selected.
  void dropOtherPalettes() {
    for (int i = 0; i < images.length; i++) {
      if (i != palette) {
        images[i] = new Image[moduleWidth.length];
      }
    }
  }

  private Image moduleImage(int m, int pal) {
    if (moduleMask[m] == null || images[pal][m] != null) {
      return images[pal][m];
    }
    int w = moduleWidth[m];
    int h = moduleHeight[m];
    int[] rgb = new int[Math.max(1, w * h)];
    int color = palettes[pal][m % palettes[pal].length];
    for (int i = 0; i < w * h; i++) {
      rgb[i] = (moduleMask[m][i >> 3] & 0x80 >> (i & 7)) != 0 ? color : 0;
    }
    return images[pal][m] = Image.createRGBImage(rgb, Math.max(1, w), Math.max(1, h), true);
  }

  private void drawModule(Graphics g, int m, int x, int y) {
    if (moduleMask[m] == null) {
      g.setColor(palettes[palette][m % palettes[palette].length]);
      g.fillRect(x, y, moduleWidth[m], moduleHeight[m]);
    } else if (moduleWidth[m] > 0 && moduleHeight[m] > 0) {
      g.drawImage(moduleImage(m, palette), x, y, Graphics.TOP | Graphics.LEFT);
    }
  }

  // Draws a frame with its origin at x, y; transform 1 mirrors it around the origin.
  void paintFrame(Graphics g, int frame, int x, int y, int transform, int ax, int ay) {
    if (frame < 0 || frame >= frameTypes.length) {
      return;
    }
    for (int i = frameOffsets[frame]; i < frameOffsets[frame + 1]; i++) {
      int m = frameData[i * 4] & 0xFF;
      int dx = frameData[i * 4 + 1];
      int dy = frameData[i * 4 + 2];
      boolean mirrored = ((frameData[i * 4 + 3] ^ transform) & 1) != 0;
      drawModule(g, m, mirrored ? x - dx - moduleWidth[m] : x + dx, y + dy);
    }
  }

  // Step sub of the animation whose frames follow frame; a sprite with fewer frames shows frame.
  void draw(Graphics g, int frame, int sub, int x, int y, int transform, int ax, int ay) {
    paintFrame(g, frame + sub < frameTypes.length ? frame + sub : frame, x, y, transform, ax, ay);
  }

  // The bounds of a frame around its origin, in 8.8 fixed point: left, top, right, bottom.
  void getFrameRect(int[] box, int frame, int sub, int x, int y, int anchor, int ax, int ay) {
    int left = 0;
    int top = 0;
    int right = 0;
    int bottom = 0;
    for (int i = frameOffsets[frame]; i < frameOffsets[frame + 1]; i++) {
      int m = frameData[i * 4] & 0xFF;
      int dx = frameData[i * 4 + 1];
      int dy = frameData[i * 4 + 2];
      if (i == frameOffsets[frame] || dx < left) left = dx;
      if (i == frameOffsets[frame] || dy < top) top = dy;
      if (i == frameOffsets[frame] || dx + moduleWidth[m] > right) right = dx + moduleWidth[m];
      if (i == frameOffsets[frame] || dy + moduleHeight[m] > bottom) bottom = dy + moduleHeight[m];
    }
    box[0] = x + left << 8;
    box[1] = y + top << 8;
    box[2] = x + right << 8;
    box[3] = y + bottom << 8;
  }

  // Text. A text ends at its first 0 byte or at its end; byte 10 starts a new line, and a line
  // wider than maxWidth (when it is above 0) breaks at its last space.

  int height() {
    return moduleHeight.length == 0 ? 0 : moduleHeight[glyph(' ')];
  }

  private int glyph(int code) {
    code &= 0xFF;
    return moduleMap != null && code < moduleMap.length ? moduleMap[code] & 0xFF : 0;
  }

  private int advance(int code) {
    return moduleWidth[glyph(code)] + 1;
  }

  private static int end(byte[] text) {
    int n = 0;
    while (n < text.length && text[n] != 0) {
      n++;
    }
    return n;
  }

  // The end of the line that starts at i.
  private int lineEnd(byte[] text, int i, int n, int maxWidth) {
    int w = 0;
    int space = -1;
    for (int j = i; j < n; j++) {
      if (text[j] == 10) {
        return j;
      }
      if (text[j] == ' ') {
        space = j;
      }
      w += advance(text[j]);
      if (maxWidth > 0 && w - 1 > maxWidth && space > i) {
        return space;
      }
    }
    return n;
  }

  private int width(byte[] text, int i, int j) {
    int w = 0;
    for (; i < j; i++) {
      w += advance(text[i]);
    }
    return w > 0 ? w - 1 : 0;
  }

  void measure(byte[] text, int anchor, int maxWidth) {
    int n = end(text);
    lastWidth = 0;
    lastHeight = 0;
    for (int i = 0; i <= n; ) {
      int j = lineEnd(text, i, n, maxWidth);
      lastWidth = Math.max(lastWidth, width(text, i, j));
      lastHeight += height() + (lastHeight > 0 ? GAP : 0);
      i = j + 1;
    }
    lineSpacing = lastHeight + GAP;
  }

  // The anchor is that of Graphics: HCENTER or RIGHT, VCENTER or BOTTOM, else left and top.
  void draw(Graphics g, byte[] text, int x, int y, int anchor, int maxWidth) {
    measure(text, anchor, maxWidth);
    if ((anchor & Graphics.VCENTER) != 0) {
      y -= lastHeight >> 1;
    } else if ((anchor & Graphics.BOTTOM) != 0) {
      y -= lastHeight;
    }
    int n = end(text);
    for (int i = 0; i <= n; ) {
      int j = lineEnd(text, i, n, maxWidth);
      int w = width(text, i, j);
      int cx = (anchor & Graphics.HCENTER) != 0 ? x - (w >> 1) : (anchor & Graphics.RIGHT) != 0 ? x - w : x;
      for (int k = i; k < j; k++) {
        if (text[k] != 10) {
          drawModule(g, glyph(text[k]), cx, y);
        }
        cx += advance(text[k]);
      }
      y += height() + GAP;
      i = j + 1;
    }
  }
}
