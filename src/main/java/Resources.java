import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/** Reads the game's packs, holds the sound players, the random source and the fixed-point tables. */
final class Resources {

  static Random random;
  static short[] sinTable;
  static boolean soundOn;
  static Player[] cache;

  static void openPack(int pack) {
  }

  static void closePack() {
  }

  static void seekEntry(int entry) {
  }

  static void enter(int part) {
  }

  static byte[] loadEntry(int entry) {
    return null;
  }

  static Image readImage(int entry) {
    return null;
  }

  static int readByte() {
    return 0;
  }

  static int readSigned() {
    return 0;
  }

  static int readShort() {
    return 0;
  }

  static int readInt() {
    return 0;
  }

  static int readIndex() {
    return 0;
  }

  static void read(byte[] buffer, int offset, int length) {
  }

  static void skip(int bytes) {
  }

  static void release() {
  }

  static int random(int min, int max) {
    return min;
  }

  static int sqrt(int value) {
    return 0;
  }

  static int curve(int t, int range, int max) {
    return 0;
  }

  static void prepareResource(int count) {
  }

  static void initPack(int sound, int channel) {
  }

  static void initArchive(int sound) {
  }

  static void freeSlot(int sound) {
  }

  static void writeEntry(int sound, int channel, int loops) {
  }

  static void stopSound(int channel) {
  }

  static boolean hasEntry(int sound, int channel) {
    return false;
  }

  static boolean isActive(int channel) {
    return false;
  }

  static void openSession(int channel) {
  }

  static void prepareSession(int channel) {
  }

  static void restoreSession(int channel) {
  }

  static void finishSession(int channel) {
  }
}
