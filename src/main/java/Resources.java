import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Reads the game's packs, plays the sounds, and holds the random source and the fixed-point tables.
 *
 * Pack file format. Pack N is the JAR resource "/N.pak"; all numbers are big-endian:
 *   u16 entryCount
 *   entryCount times: u8 partCount, then partCount times u32 start of that part in the data
 *   u32 dataLength, then dataLength bytes of data
 * An entry is its parts back to back; it ends where the next entry starts (the last one at
 * dataLength). Most entries have one part. seekEntry moves to the start of an entry, enter to a
 * part of the selected entry, and the read methods go on from there.
 */
final class Resources {

  static Random random;
  // 2048 steps a turn, 4096 = 1.0. The callers read entry a as the cosine of a and entry
  // 512 - a as its sine, so a level, straight road points ahead.
  static short[] cosTable = new short[2048];
  static boolean soundOn = true;
  // The player of each sound channel; hideNotify drops it, and the next sound makes a new one.
  static Player[] players;

  private static byte[] data;
  private static int[] entryStarts;
  private static int[][] partStarts;
  private static int entry;
  private static int pos;
  private static byte[][] sounds;
  private static int[] channelSound = { -1, -1 };

  static {
    for (int i = 0; i < 2048; i++) {
      cosTable[i] = (short) Math.floor(Math.cos(i * Math.PI / 1024) * 4096 + 0.5);
    }
  }

  static void openPack(int pack) throws Exception {
    InputStream in = Resources.class.getResourceAsStream("/" + pack + ".pak");
    if (in == null) {
      throw new Exception("no pack " + pack);
    }
    try {
      byte[] head = new byte[2];
      readFully(in, head);
      int count = (head[0] & 0xFF) << 8 | head[1] & 0xFF;
      partStarts = new int[count][];
      entryStarts = new int[count + 1];
      byte[] four = new byte[4];
      for (int i = 0; i < count; i++) {
        readFully(in, head, 1);
        partStarts[i] = new int[head[0] & 0xFF];
        for (int j = 0; j < partStarts[i].length; j++) {
          readFully(in, four);
          partStarts[i][j] = toInt(four, 0);
        }
        entryStarts[i] = partStarts[i][0];
      }
      readFully(in, four);
      entryStarts[count] = toInt(four, 0);
      data = new byte[entryStarts[count]];
      readFully(in, data);
    } finally {
      in.close();
    }
    entry = 0;
    pos = 0;
  }

  static void closePack() {
    data = null;
    entryStarts = null;
    partStarts = null;
  }

  static void seekEntry(int index) {
    entry = index;
    pos = entryStarts[index];
  }

  static void enter(int part) {
    pos = partStarts[entry][part];
  }

  static byte[] loadEntry(int index) {
    byte[] bytes = new byte[entryStarts[index + 1] - entryStarts[index]];
    System.arraycopy(data, entryStarts[index], bytes, 0, bytes.length);
    return bytes;
  }

  static Image readImage(int index) {
    return Image.createImage(data, entryStarts[index], entryStarts[index + 1] - entryStarts[index]);
  }

  static int readByte() {
    return data[pos++];
  }

  static int readSigned() {
    return data[pos++];
  }

  static int readShort() {
    pos += 2;
    return (data[pos - 2] & 0xFF) << 8 | data[pos - 1] & 0xFF;
  }

  static int readIndex() {
    return readShort();
  }

  static int readInt() {
    pos += 4;
    return toInt(data, pos - 4);
  }

  static void read(byte[] buffer, int offset, int length) {
    System.arraycopy(data, pos, buffer, offset, length);
    pos += length;
  }

  static void skip(int bytes) {
    pos += bytes;
  }

  private static int toInt(byte[] b, int i) {
    return (b[i] & 0xFF) << 24 | (b[i + 1] & 0xFF) << 16 | (b[i + 2] & 0xFF) << 8 | b[i + 3] & 0xFF;
  }

  private static void readFully(InputStream in, byte[] buffer) throws Exception {
    readFully(in, buffer, buffer.length);
  }

  private static void readFully(InputStream in, byte[] buffer, int length) throws Exception {
    for (int n = 0; n < length; ) {
      int r = in.read(buffer, n, length - n);
      if (r < 0) {
        throw new Exception("pack truncated");
      }
      n += r;
    }
  }

  static void release() {
    for (int ch = 0; ch < channelSound.length; ch++) {
      closeSound(ch);
    }
    sounds = null;
    closePack();
  }

  // A value from min up to, but not including, max; either bound may be the larger one.
  static int random(int min, int max) {
    if (min == max) {
      return min;
    }
    if (max < min) {
      int t = min;
      min = max;
      max = t;
    }
    return min + (random.nextInt() >>> 1) % (max - min);
  }

  static int sqrt(int value) {
    int root = 0;
    for (int bit = 1 << 30; bit > 0; bit >>= 2) {
      if (value >= root + bit) {
        value -= root + bit;
        root = (root >> 1) + bit;
      } else {
        root >>= 1;
      }
    }
    return root;
  }

  // Eases from 0 at t = 0 to range at t = max, fast at first and slowing at the end.
  static int curve(int t, int range, int max) {
    if (t <= 0) {
      return 0;
    }
    if (t >= max) {
      return range;
    }
    long u = t;
    return (int) (range * (2 * u * max - u * u) / ((long) max * max));
  }

  // Sounds. Each sound id has its own entry in pack 17; a channel plays one of them at a time.

  static void initSounds(int count) {
    sounds = new byte[count][];
  }

  // Keeps the bytes of sound id from the open pack until freeSound.
  static void loadSound(int sound) {
    sounds[sound] = loadEntry(sound);
  }

  static void freeSound(int sound) {
    sounds[sound] = null;
  }

  // Makes the player of a sound ready on a channel without starting it.
  static void prefetchSound(int sound, int channel) {
    if (!soundOn || sounds == null || sounds[sound] == null) {
      return;
    }
    if (hasSound(sound, channel)) {
      return;
    }
    closeSound(channel);
    try {
      Player p = Manager.createPlayer(new java.io.ByteArrayInputStream(sounds[sound]), "audio/midi");
      p.prefetch();
      if (players == null) {
        players = new Player[channelSound.length];
      }
      players[channel] = p;
      channelSound[channel] = sound;
    } catch (Throwable e) {
      // No audio device: the game goes on without sound.
    }
  }

  // Plays a sound on a channel; loops -1 repeats it until stopped.
  static void playSound(int sound, int channel, int loops) {
    prefetchSound(sound, channel);
    if (!hasSound(sound, channel)) {
      return;
    }
    try {
      Player p = players[channel];
      p.stop();
      p.setMediaTime(0);
      p.setLoopCount(loops == 0 ? 1 : loops);
      p.start();
    } catch (Throwable e) {
    }
  }

  // A player that has played to its end may be closed, and then it needs making again.
  static boolean hasSound(int sound, int channel) {
    return players != null && players[channel] != null && channelSound[channel] == sound
        && players[channel].getState() != Player.CLOSED;
  }

  static boolean isActive(int channel) {
    return players != null && players[channel] != null && players[channel].getState() == Player.STARTED;
  }

  static void stopSound(int channel) {
    if (players != null && players[channel] != null) {
      try {
        players[channel].stop();
      } catch (Throwable e) {
      }
    }
  }

  // Pauses a channel where it is.
  static void pauseSound(int channel) {
    stopSound(channel);
  }

  // Goes on from where pauseSound paused.
  static void resumeSound(int channel) {
    if (soundOn && players != null && players[channel] != null) {
      try {
        players[channel].start();
      } catch (Throwable e) {
      }
    }
  }

  // Stops a channel and frees its player.
  static void closeSound(int channel) {
    if (players != null && players[channel] != null) {
      try {
        players[channel].close();
      } catch (Throwable e) {
      }
      players[channel] = null;
    }
    channelSound[channel] = -1;
  }
}
