import javax.microedition.lcdui.Graphics;

/**
 * One racer, projectile, effect or track object of a race. The kind passed to the constructor says
 * which: 0 player, 1 opponent, 2 projectile, 3 effect, 7 the alternate mode's special actors.
 */
final class Actor {

  int kind;
  int slot;
  int state;
  int stateTime;
  int status;
  int statusBits;
  int flags;
  int mode;
  int behavior;
  int phase;
  int timer;
  int counter;
  int delay;
  boolean active;
  boolean crashed;
  boolean queued;
  boolean accelerating;
  boolean boosting;

  // Race progress.
  int segment;
  int segmentPos;
  int lateral;
  int lap;
  int[] lapTimes;
  int rank;
  int previousRank;
  int progress;
  int score;
  int team;
  int speed;
  int speedLevel;
  int topSpeed;
  int verticalSpeed;
  int cameraPull;
  int jumpState;
  int recoverTimer;
  int steerTimer;
  int busyTimer;
  int currentLimit;

  // Stats read by readUnitStats.
  short[] stats;
  int[] acceleration;
  int[] maxSpeed;
  byte trait;
  byte subtype;
  short disableFlag;
  short disableTimer;
  int disableMode;
  int disableParam;

  // Items and hits.
  int heldItem;
  int heldItemCount;
  int itemCooldown;
  int owner;
  int target;
  int deadTimer;
  int effectType;
  int effectTimer;
  int sizeX;
  int sizeY;

  // The alternate mode's special actors.
  int unitType;
  int homeSegment;
  int homeOffset;
  int homeLane;

  // Drawing.
  int renderType;
  int mainSprite;
  int mainPalette;
  int extraSprite;
  int primarySlot;
  int secondarySlot;
  int extraSlot;
  int icon;
  int blinkMask;
  byte animIndex;
  byte defaultAnim;
  int animTimer;
  int screenX;
  int screenY;
  int posX;
  int posY;
  int posZ;

  Actor(int kind) {
    this.kind = kind;
    stats = new short[6];
    acceleration = new int[4];
    maxSpeed = new int[4];
    lapTimes = new int[8];
  }

  void update(int segment, int lane, int offset, boolean reset) {
  }

  void moveTo(int segment, int offset, int back) {
  }

  void reset() {
  }

  void restart() {
  }

  void release() {
  }

  void updatePlayer(int steps) {
  }

  void updateAI(int steps) {
  }

  void updatePhysics(int steps) {
  }

  void updateProjectile(int steps) {
  }

  void updateHazard(int steps) {
  }

  void updateObstacle(int steps) {
  }

  void updateMover(int steps) {
  }

  void updateSpecial(int steps) {
  }

  void finishUpdate() {
  }

  void steer(int steps) {
  }

  void revEngine(boolean isPlayer, boolean hold) {
  }

  int raceTime(int lastLap) {
    return 0;
  }

  int bestLap(int lastLap) {
    return 0;
  }

  int baseTopSpeed() {
    return 0;
  }

  int getAnimDuration() {
    return 0;
  }

  void collide(Actor other) {
  }

  void collideProjectile(Actor other) {
  }

  void hitBy(Actor shot) {
  }

  void touch(Actor entity) {
  }

  boolean isVisible(int slot) {
    return false;
  }

  void drawStatic() {
  }

  void drawAnimated() {
  }

  void drawRotating() {
  }

  void drawParticles() {
  }

  void drawBeam() {
  }

  void drawFlashing() {
  }

  static int distance(Actor a, Actor b) {
    return 0;
  }

  static int offsetSegment(int segment, int delta) {
    return 0;
  }

  static int pickTarget(Actor owner) {
    return -1;
  }

  static void spawnObject(short lateral, int baseOffset, int entry) {
  }

  static void spawnBonus(short lateral, int baseOffset, int entry) {
  }

  static boolean trySpawn(int type, int entry) {
    return false;
  }

  static int hintIndex(int item) {
    return 0;
  }

  static byte[] hintText(int item) {
    return null;
  }

  // A frame shown for a time within its period; the placeholder sprites have one picture per
  // frame, so the frame itself is drawn whatever the time.
  static void paintTimedFrame(Sprite sprite, int frame, int x, int y, int time, int period) {
    sprite.paintFrame(GameCanvas.screenGraphics, frame, x, y, 0, 0, 0);
  }

  static void drawSpark(int x, int y, int z) {
  }

  static void drawSmoke(int x, int y, int z) {
  }
}
