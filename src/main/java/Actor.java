import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One racer, projectile, effect or track object of a race. The kind passed to the constructor says
 * which: 0 player, 1 opponent, 2 projectile, 3 effect, 7 the alternate mode's special actors.
 *
 * Units, as GameCanvas uses them: times and speeds are 12-bit fixed point (4096 = 1 s, 4096 = 1.0),
 * a segment is 512 track units long (segmentPos 0..511), lateral is the offset from the road
 * centre in track units (the road spans -roadHalfWidth..cellH).
 *
 * Effects (effectActors) take the kind of the track entity they become when a spawner fires: 3
 * obstacle, 4 bonus, 5 mover, 6 hazard. Racer states: 0 driving, 3 hit (spinning, timer counts
 * down from 9625, the window that the sparkle burst and the speed lines of GameCanvas expect), 4
 * boost, 5 slowed (a timed state with a HUD meter, its length from the state table of pack 0).
 *
 * Items: 0 missile (1 or 3 shots), 1 boost, 2 shield (effectType 2), 3 homing missile, 4 mine,
 * 5 lightning. The kart drives forward by itself, because the keypad reports only one held key at
 * a time and a held throttle would drop at every turn: down brakes, left and right (and 7, 9)
 * steer, fire, up, 1 and 3 use the held item.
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
  int lateralSpeed;
  int cameraPull;
  int jumpState;
  int recoverTimer;
  int steerTimer;
  int busyTimer;
  int currentLimit;

  // Stats read by readActorStats.
  short[] stats;
  int[] acceleration;
  int[] maxSpeed;
  byte trait;
  byte subtype;
  short disableFlag;
  short disableTimer;
  int driverPalette;
  int driverSprite;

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
  int moved;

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

  private static final int SEGMENT = 512;
  // Speed 4096 (1.0) covers 1536 track units, three segments, per second.
  private static final int UNITS_PER_SECOND = 1536;
  // The hit state starts where GameCanvas draws the sparkle burst (6963..9625).
  private static final int STUN_TIME = 9625;
  private static final int BOOST_TIME = 6144;
  private static final int START_BOOST_TIME = 4096;
  private static final int SHIELD_TIME = 32768;
  // A picked item is shown for half a second before it can be used (the HUD hint waits for it).
  private static final int ITEM_DELAY = 2048;
  private static final int ITEM_COUNT = 6;
  // A taken item box comes back after 2 s; a track entity's spawner fires again 3 s after the
  // entity is gone.
  private static final int BOX_RESPAWN = 8192;
  private static final int SPAWN_RESPAWN = 12288;
  // How long a broken, taken or exploded thing stays on screen as sparks, debris or smoke.
  private static final int DEATH_TIME = 2048;

  // -1 left .. 4096 right, this frame's steering; the AI steers in between.
  private int steering;
  // Height above the road surface (track entities and the special actors float).
  private int altitude;
  // The 12-bit draw scale that isVisible worked out for this frame.
  private int size;
  // The item table entry that spawned a track entity, -1 if none; its object type (image set
  // 18 + type).
  private int entry = -1;
  private int objectType;
  private boolean braking;
  // A well timed rev in the countdown gives a boost at the start.
  private boolean startBoost;
  private boolean revved;
  // The AI's lane, its item timer and its catch-up factor (out of 128).
  private int aiLane;
  private int aiItemTimer;
  private int aiBias = 128;
  // A mover's sideways speed (track units per second).
  private int drift;

  Actor(int kind) {
    this.kind = kind;
    stats = new short[6];
    acceleration = new int[4];
    maxSpeed = new int[4];
    lapTimes = new int[8];
    // status 0 marks the human player's row; every other actor counts as computer driven.
    status = kind == 0 ? 0 : 1;
    team = kind == 0 ? 0 : 1;
    heldItem = -1;
    target = -1;
    owner = -1;
    extraSprite = -1;
    animIndex = -1;
    renderType = defaultRenderType();
    if (kind == 0 || kind == 1) {
      sizeX = 40;
      sizeY = 80;
    } else if (kind == 2) {
      sizeX = 30;
      sizeY = 40;
    } else {
      sizeX = 60;
      sizeY = 60;
    }
  }

  // ---- placing and resetting -------------------------------------------------------------------

  // Puts the actor at the start of a segment, lane half road widths plus offset from the road
  // centre (the targets of the alternate mode come as segment and lateral offset). reset also
  // clears the race state of a racer.
  void place(int segment, int lane, int offset, boolean reset) {
    moveTo(segment, 0, 0);
    lateral = lane * (GameCanvas.roadHalfWidth >> 1) + offset;
    speed = 0;
    lateralSpeed = 0;
    steering = 0;
    deadTimer = 0;
    delay = 0;
    timer = 0;
    state = 0;
    stateTime = 0;
    braking = false;
    if (kind == 7) {
      altitude = 100;
      renderType = 0;
      phase = 0;
      return;
    }
    if (!reset) {
      return;
    }
    altitude = 0;
    lap = -1;
    progress = 0;
    score = 0;
    heldItem = -1;
    heldItemCount = 0;
    itemCooldown = 0;
    effectType = 0;
    effectTimer = 0;
    counter = 0;
    flags = 0;
    statusBits = 0;
    crashed = false;
    accelerating = false;
    boosting = false;
    cameraPull = 0;
    jumpState = 0;
    recoverTimer = 0;
    busyTimer = 0;
    startBoost = false;
    revved = false;
    renderType = defaultRenderType();
    if (kind == 0 || kind == 1) {
      icon = subtype;
      owner = slot;
      target = -1;
      // Cup races get faster with the cup (bronze, silver, gold); the race modes 2 and 3 set
      // their own level after this.
      speedLevel = 1;
      byte[] settings = GameCanvas.saveBlock;
      if (settings != null && settings[8] == 2) {
        speedLevel = 1 + Math.min(Math.max(settings[6], 0), 2);
      }
      topSpeed = baseTopSpeed();
    }
  }

  // Places the actor at offset in segment, then moves it back (negative) or on along the track.
  void moveTo(int segment, int offset, int back) {
    this.segment = segment;
    segmentPos = offset;
    advance(back);
  }

  // Back to unused: projectiles and effects wait in their pools until they are fired or spawned.
  void reset() {
    active = false;
    queued = false;
    deadTimer = 0;
    timer = 0;
    delay = 0;
    state = 0;
    stateTime = 0;
    speed = 0;
    moved = 0;
    mode = 0;
    behavior = 0;
    owner = -1;
    target = -1;
    entry = -1;
    altitude = 0;
    renderType = defaultRenderType();
  }

  // An opponent starts a race afresh: a new lane choice and no pending item use.
  void restart() {
    steerTimer = 0;
    aiLane = 0;
    aiItemTimer = 0;
    aiBias = 128;
    steering = 0;
    revved = false;
    startBoost = false;
  }

  // The level is unloaded: the actor is not used again.
  void release() {
    active = false;
    stats = null;
    acceleration = null;
    maxSpeed = null;
    lapTimes = null;
  }

  private int defaultRenderType() {
    if (kind == 0) {
      return 1;
    }
    if (kind == 1) {
      return 2;
    }
    return 0;
  }

  // ---- driving -----------------------------------------------------------------------------------

  // Reads this frame's keys (>0 held, <0 released this frame). After the finish the kart drives
  // on by itself.
  void updatePlayer(int steps) {
    if (lap > GameCanvas.finalLap) {
      drive(steps);
      return;
    }
    byte[] keys = GameCanvas.keysThisFrame;
    braking = keys[2] > 0;
    accelerating = !braking && state != 3;
    steering = 0;
    if (keys[3] > 0 || keys[9] > 0) {
      steering = -4096;
    } else if (keys[4] > 0 || keys[10] > 0) {
      steering = 4096;
    }
    steerTimer = steering != 0 ? steerTimer + steps : 0;
    for (int i = 1; i <= 10; i++) {
      if (keys[i] > 0) {
        busyTimer = 4096;
      }
    }
    // On release: a press and release within one slow frame still reports the release.
    if (keys[5] < 0 || keys[1] < 0 || keys[7] < 0 || keys[8] < 0) {
      useItem();
    }
  }

  void updateAI(int steps) {
    // Trails the player by more than three segments: a little faster; leads by more: a little
    // slower, so the pack stays together.
    int d = distance(this, GameCanvas.player);
    aiBias = d > 3 * SEGMENT ? 120 : d < -3 * SEGMENT ? 136 : 128;
    drive(steps);
    if (heldItem != -1 && itemCooldown <= 0 && lap <= GameCanvas.finalLap) {
      aiItemTimer -= steps;
      if (aiItemTimer <= 0) {
        useItem();
        aiItemTimer = Resources.random(2048, 8192);
      }
    }
  }

  // Computer driving: keeps a lane, cuts the inside of the coming curve and goes round a kart
  // just ahead in the same lane.
  private void drive(int steps) {
    braking = false;
    accelerating = state != 3;
    int limit = limit();
    steerTimer -= steps;
    if (steerTimer <= 0) {
      aiLane = Resources.random(-limit * 2 / 3, limit * 2 / 3 + 1);
      steerTimer = Resources.random(8192, 20480);
    }
    int want = aiLane;
    int[] curves = GameCanvas.segmentTurns;
    if (curves != null && GameCanvas.segmentCount > 0) {
      // A positive heading change turns the road left (to -x), whose inside is -x.
      int curve = curves[offsetSegment(segment, 1)] + curves[offsetSegment(segment, 2)];
      want -= Math.max(-limit / 2, Math.min(limit / 2, curve * limit / 128));
    }
    if (GameCanvas.saveBlock != null && GameCanvas.saveBlock[5] == 3 && GameCanvas.targetActors != null) {
      // In the target mode the AI heads for the next target within four segments.
      Actor[] specials = GameCanvas.targetActors;
      for (int i = 0; i < specials.length; i++) {
        int ahead = distance(specials[i], this);
        if (specials[i].active && specials[i].deadTimer == 0 && ahead > 0 && ahead < 4 * SEGMENT) {
          want = specials[i].lateral;
          break;
        }
      }
    }
    Actor[] racers = GameCanvas.racers;
    for (int i = 0; i < racers.length; i++) {
      Actor other = racers[i];
      if (other != this) {
        int ahead = distance(other, this);
        if (ahead > 0 && ahead < 2 * SEGMENT && Math.abs(other.lateral - want) < 3 * sizeX) {
          want = other.lateral + (other.lateral > 0 ? -4 * sizeX : 4 * sizeX);
          break;
        }
      }
    }
    want = Math.max(-limit, Math.min(limit, want));
    // Full steering from 128 units off the wanted lane, proportional below that.
    steering = Math.max(-4096, Math.min(4096, (want - lateral) * 32));
  }

  // Speed toward the target speed, then the move along the track; racers count laps and take item
  // boxes on the way.
  void updatePhysics(int steps) {
    if (kind == 0 || kind == 1) {
      updateRacerState(steps);
      int targetSpeed = topSpeed * aiBias >> 7;
      if (lap > GameCanvas.finalLap) {
        targetSpeed = topSpeed * 3 >> 2;
      }
      int accel = acceleration[Math.min(Math.max(speedLevel, 0), 3)];
      if (accel <= 0) {
        accel = 4096;
      }
      int decel = topSpeed >> 1;
      if (state == 3) {
        targetSpeed = 0;
        decel = topSpeed << 1;
      } else if (state == 4) {
        targetSpeed = topSpeed * 3 >> 1;
        accel <<= 2;
      } else if (state == 5) {
        targetSpeed = topSpeed >> 1;
        decel = topSpeed;
      }
      if (braking) {
        targetSpeed = 0;
        decel = topSpeed;
      }
      if (speed < targetSpeed) {
        speed = Math.min(targetSpeed, speed + (accel * steps >> 12));
      } else {
        speed = Math.max(targetSpeed, speed - (decel * steps >> 12));
      }
      // counter counts frames at full speed; GameCanvas shows speed lines past 15.
      counter = accelerating && speed >= topSpeed ? Math.min(counter + 1, 100) : 0;
      if (kind == 0 && GameCanvas.lapBannerTimer > 0) {
        GameCanvas.lapBannerTimer = Math.max(0, GameCanvas.lapBannerTimer - steps);
      }
    }
    int move = (speed * steps >> 12) * UNITS_PER_SECOND >> 12;
    moved = Math.max(move, 0);
    if (move <= 0) {
      return;
    }
    int before = segment;
    advance(move);
    if ((kind == 0 || kind == 1) && segment != before) {
      // One step per segment entered: the move is far below a lap, so a wrap means the line.
      for (int s = before; s != segment; ) {
        s = offsetSegment(s, 1);
        if (s == 0) {
          newLap();
        }
        takeItemBoxes(s);
      }
    }
  }

  // State timers of a racer, and the start boost on the first frame of the race.
  private void updateRacerState(int steps) {
    if (startBoost) {
      startBoost = false;
      setState(4);
      timer = START_BOOST_TIME;
    }
    stateTime += steps;
    if (state == 3 || state == 4) {
      timer -= steps;
      if (timer <= 0) {
        timer = 0;
        setState(0);
      }
    } else if (state != 0) {
      int[] durations = GameCanvas.stateDurations;
      int duration = durations != null && state < durations.length && durations[state] > 0 ? durations[state] : 4096;
      if (stateTime >= duration) {
        setState(0);
      }
    }
    recoverTimer = state == 3 ? timer : 0;
    if (effectTimer > 0) {
      effectTimer -= steps;
      if (effectTimer <= 0) {
        effectTimer = 0;
        effectType = 0;
      }
    }
    itemCooldown = Math.max(0, itemCooldown - steps);
    busyTimer = Math.max(0, busyTimer - steps);
  }

  private void setState(int s) {
    state = s;
    stateTime = 0;
  }

  // The racer has crossed the line into segment 0.
  private void newLap() {
    lap++;
    if (kind != 0 || lap < 1 || lap > GameCanvas.finalLap + 1) {
      return;
    }
    int done = lap - 1;
    if (lap <= GameCanvas.finalLap) {
      GameCanvas.lapBannerTimer = 24576;
      if (GameCanvas.saveBlock[5] == 2) {
        // The time-limited mode earns its time bonus through updatePlayerTimer.
        GameCanvas.timerPending = true;
        return;
      }
    }
    if (GameCanvas.saveBlock[5] != 2 && done < lapTimes.length) {
      // The lap just done is shown in place of the total for 2 s, highlighted when it is the
      // best so far.
      boolean best = true;
      for (int i = 0; i < done; i++) {
        if (lapTimes[i] <= lapTimes[done]) {
          best = false;
        }
      }
      GameCanvas.shownLapTime = lapTimes[done];
      GameCanvas.shownLapBest = best && done > 0;
      GameCanvas.lapTimeTimer = 8192;
    }
  }

  // Sideways movement: the racer's steering, the outward push of the curve, the road edges.
  // Projectiles are guided here and burst on the road edge.
  void steer(int steps) {
    int limit = limit();
    if (kind == 2) {
      if (mode == 1 && target >= 0 && target < GameCanvas.racers.length) {
        int rate = GameCanvas.roadHalfWidth * 3;
        int gap = GameCanvas.racers[target].lateral - lateral;
        int step = rate * steps >> 12;
        lateral += Math.max(-step, Math.min(step, gap));
      }
      if (Math.abs(lateral) > limit) {
        explode();
      }
      return;
    }
    if (kind != 0 && kind != 1) {
      return;
    }
    int grip = stats != null && stats[3] > 1024 ? stats[3] : 4096;
    int rate = stats != null && stats[2] > 0 ? GameCanvas.roadHalfWidth * 2 * stats[2] >> 12 : GameCanvas.roadHalfWidth * 2;
    int velocity = state == 3 ? 0 : rate * steering >> 12;
    if (GameCanvas.segmentTurns != null) {
      // Positive heading changes turn the road left, so the curve pushes the kart right.
      velocity += (GameCanvas.segmentTurns[segment] * GameCanvas.roadHalfWidth / 96 * speed >> 12) * 4096 / grip;
    }
    lateralSpeed = velocity;
    lateral += velocity * steps >> 12;
    flags &= ~4;
    if (Math.abs(lateral) > limit) {
      // Scraping the edge: held on the road and slowed down.
      lateral = lateral > 0 ? limit : -limit;
      flags |= 4;
      speed -= speed * steps >> 14;
      if (kind == 0 && GameCanvas.edgeShakeTimer == 0) {
        GameCanvas.startShake(1024, 1, 0, 2);
        GameCanvas.edgeShakeTimer = 4096;
      }
    }
  }

  // Called once per frame after the collisions.
  void finishUpdate() {
    if (kind != 0 && kind != 1) {
      return;
    }
    int limit = limit();
    lateral = Math.max(-limit, Math.min(limit, lateral));
    owner = slot;
    boosting = state == 4;
    crashed = state == 3 && kind == 0;
    // The camera widens a little during a boost (GameCanvas adds cameraPull to the view).
    int pull = state == 4 ? 50 : 0;
    cameraPull += pull > cameraPull ? 5 : pull < cameraPull ? -5 : 0;
    statusBits = state == 3 ? statusBits | 0x10 : statusBits & ~0x10;
    renderType = state == 3 ? 7 : defaultRenderType();
  }

  // Engine revving in the countdown. The player's press counts when it comes in the last 0.6 s
  // before the start (17611); an opponent gets the start boost one time in four.
  void revEngine(boolean isPlayer, boolean hold) {
    accelerating = hold;
    if (isPlayer) {
      startBoost = hold && GameCanvas.countdownTime >= 15000;
    } else if (!revved) {
      revved = true;
      startBoost = Resources.random(0, 4) == 0;
    }
  }

  // The race time up to and including lap lastLap, in ms.
  int raceTime(int lastLap) {
    int total = 0;
    for (int i = 0; i <= lastLap && i < lapTimes.length; i++) {
      total += lapTimes[i];
    }
    return total;
  }

  int bestLap(int lastLap) {
    int best = 0;
    for (int i = 0; i <= lastLap && i < lapTimes.length; i++) {
      if (lapTimes[i] > 0 && (best == 0 || lapTimes[i] < best)) {
        best = lapTimes[i];
      }
    }
    return best;
  }

  int baseTopSpeed() {
    return maxSpeed[Math.min(Math.max(speedLevel, 0), 3)];
  }

  // Length of the current idle animation of the driver.
  int getAnimDuration() {
    return animIndex < 0 ? 0 : 8192;
  }

  // ---- items -------------------------------------------------------------------------------------

  // Item boxes of a segment sit at its start; a racer entering the segment takes those it
  // drives through.
  private void takeItemBoxes(int seg) {
    short[] ranges = GameCanvas.trackTiles;
    short[] codes = GameCanvas.tileCodes;
    int[] timers = GameCanvas.tileTimers;
    if (ranges == null || codes == null || timers == null || seg >= ranges.length) {
      return;
    }
    int first = ranges[seg] & 0x7ff;
    int count = (ranges[seg] & 0xffff) >> 11;
    for (int i = first; i < first + count && i < codes.length; i++) {
      int code = codes[i];
      if ((code & 0x7000) != 0x6000 || (code & 0x8000) != 0 || timers[i] > 0) {
        continue;
      }
      int index = code & 0x7ff;
      if ((GameCanvas.cueTypes[index] & 0x80) != 0 || Math.abs(lateral - GameCanvas.cueValues[index]) > sizeX + 60) {
        continue;
      }
      // Hidden through the short mark list when it has room, else through the item timer.
      if (GameCanvas.markCount < 3) {
        GameCanvas.markTimers[GameCanvas.markCount] = BOX_RESPAWN;
        GameCanvas.markedItems[GameCanvas.markCount] = (short) i;
        GameCanvas.markCount++;
        codes[i] |= (short) 0x8000;
      } else {
        timers[i] = BOX_RESPAWN;
      }
      if (heldItem == -1) {
        giveItem();
      }
    }
  }

  // The item comes from the table of pack 0 by rank (row 0 for the player, 1 for the others).
  private void giveItem() {
    int item = Resources.random(0, ITEM_COUNT);
    byte[][][] table = GameCanvas.itemsByRank;
    if (table != null && table.length > 1 && table[0].length > 0 && table[0][0].length > 0) {
      byte[][] rows = table[kind == 0 ? 0 : 1];
      byte[] row = rows[Resources.random(0, rows.length)];
      item = row[Math.min(Math.max(rank, 0), row.length - 1)];
    }
    heldItem = Math.min(Math.max(item, 0), ITEM_COUNT - 1);
    heldItemCount = heldItem == 0 && Resources.random(0, 4) == 0 ? 3 : 1;
    itemCooldown = ITEM_DELAY;
    aiItemTimer = Resources.random(2048, 8192);
  }

  private void useItem() {
    if (heldItem < 0 || itemCooldown > 0 || state == 3) {
      return;
    }
    switch (heldItem) {
      case 0:
        if (!fire(0, 0, 0)) {
          return;
        }
        break;
      case 1:
        setState(4);
        timer = BOOST_TIME;
        break;
      case 2:
        effectType = 2;
        effectTimer = SHIELD_TIME;
        break;
      case 3:
        if (!fire(1, 2, 1)) {
          return;
        }
        break;
      case 4:
        if (!fire(102, 0, 2)) {
          return;
        }
        break;
      default:
        if (pickTarget(this) < 0 || !fire(4, 0, 3)) {
          return;
        }
        break;
    }
    if (--heldItemCount <= 0) {
      heldItem = -1;
      heldItemCount = 0;
    }
  }

  // Launches a projectile from the pool; frame picks its picture in image set 1.
  private boolean fire(int shotMode, int shotBehavior, int frame) {
    Actor shot = idle(GameCanvas.shotPool);
    if (shot == null) {
      return false;
    }
    shot.reset();
    shot.kind = 2;
    shot.active = true;
    shot.mode = shotMode;
    shot.behavior = shotBehavior;
    shot.owner = slot;
    shot.objectType = frame;
    shot.segment = segment;
    shot.segmentPos = segmentPos;
    shot.lateral = lateral;
    shot.altitude = 20;
    if (shotMode == 102) {
      // A mine is dropped behind the kart and lies there.
      shot.advance(-(sizeY + shot.sizeY + 20));
      shot.timer = 30 * 4096;
    } else if (shotMode == 4) {
      // Lightning strikes the racer ahead after half a second.
      shot.target = pickTarget(this);
      shot.delay = 2048;
      shot.timer = 4096;
      shot.renderType = 6;
      shot.follow();
    } else {
      shot.advance(sizeY + shot.sizeY + 20);
      shot.speed = Math.max(topSpeed, speed) << 1;
      shot.timer = 4 * 4096;
    }
    return true;
  }

  void updateProjectile(int steps) {
    if (dying(steps)) {
      return;
    }
    timer -= steps;
    if (timer <= 0) {
      explode();
      return;
    }
    delay = Math.max(0, delay - steps);
    if (mode == 4) {
      follow();
    }
  }

  // Lightning stays on its target.
  private void follow() {
    if (target < 0 || target >= GameCanvas.racers.length) {
      explode();
      return;
    }
    Actor t = GameCanvas.racers[target];
    segment = t.segment;
    segmentPos = t.segmentPos;
    lateral = t.lateral;
  }

  private void explode() {
    speed = 0;
    deadTimer = DEATH_TIME >> 1;
    renderType = mode == 4 ? 4 : 5;
  }

  // Counts down the last moments of a dying projectile, entity or special; true while dying.
  private boolean dying(int steps) {
    if (deadTimer <= 0) {
      return false;
    }
    deadTimer -= steps;
    if (deadTimer <= 0) {
      deadTimer = 0;
      active = false;
      if (entry >= 0 && GameCanvas.tileTimers != null && entry < GameCanvas.tileTimers.length) {
        GameCanvas.tileTimers[entry] = SPAWN_RESPAWN;
      }
      entry = -1;
    }
    return true;
  }

  // ---- track entities (effectActors) -------------------------------------------------------------

  void updateObstacle(int steps) {
    updateEntity(steps);
  }

  void updateHazard(int steps) {
    updateEntity(steps);
  }

  // A bonus (kind 4) bobs in place; a mover (kind 5) crosses the road and is gone past its edge.
  void updateMover(int steps) {
    if (updateEntity(steps)) {
      return;
    }
    phase += steps;
    if (kind == 4) {
      altitude = objectBase() + (40 * Resources.cosTable[(phase >> 2) & 0x7ff] >> 12) + 40;
    } else {
      lateral += drift * steps >> 12;
      if (Math.abs(lateral) > limit() + 2 * sizeX) {
        vanish();
      }
    }
  }

  // Lifetime of a track entity; true while it is dying or gone.
  private boolean updateEntity(int steps) {
    if (dying(steps)) {
      return true;
    }
    timer -= steps;
    if (timer <= 0) {
      vanish();
      return true;
    }
    return false;
  }

  // Gone without a trace; the spawner fires again later.
  private void vanish() {
    deadTimer = 1;
    dying(1);
  }

  private int objectBase() {
    int[] base = GameCanvas.spawnY;
    return base != null && objectType < base.length ? base[objectType] : 0;
  }

  // Layout 9: an obstacle that stands for 10 s.
  static void spawnObject(short lateral, int baseOffset, int entry) {
    Actor a = spawn(3, lateral, baseOffset, entry, 10 * 4096);
    if (a == null) {
      GameCanvas.tileTimers[entry] = 4096;
    }
  }

  // Layout 11: a bonus that gives a boost and floats for 10 s.
  static void spawnBonus(short lateral, int baseOffset, int entry) {
    Actor a = spawn(4, lateral, baseOffset, entry, 10 * 4096);
    if (a == null) {
      GameCanvas.tileTimers[entry] = 4096;
    }
  }

  // Layout 10: a mover that crosses the road; layout 14: a hazard that lies 12 s. False when no
  // effect actor is free, so the caller tries again next update.
  static boolean trySpawn(int type, int entry) {
    int code = GameCanvas.tileCodes[entry] & 0x7ff;
    int layout = GameCanvas.spawnType[type] & 0x1f;
    Actor a = spawn(layout == 14 ? 6 : 5, GameCanvas.cueValues[code], GameCanvas.spawnY[type], entry, 12 * 4096);
    if (a == null) {
      return false;
    }
    // A mover starts toward the far side of the road.
    a.drift = (a.lateral > 0 ? -1 : 1) * GameCanvas.roadHalfWidth / 2;
    return true;
  }

  // The first actor of a pool that is not in play, or null.
  private static Actor idle(Actor[] pool) {
    for (int i = 0; i < pool.length; i++) {
      if (!pool[i].active) {
        return pool[i];
      }
    }
    return null;
  }

  private static Actor spawn(int entityKind, int lateral, int baseOffset, int entry, int lifetime) {
    Actor a = idle(GameCanvas.effectActors);
    if (a == null) {
      return null;
    }
    a.reset();
    a.kind = entityKind;
    a.active = true;
    a.entry = entry;
    a.objectType = GameCanvas.cueTypes[GameCanvas.tileCodes[entry] & 0x7ff] & 0x7f;
    a.lateral = lateral;
    a.altitude = baseOffset;
    a.timer = lifetime;
    a.phase = 0;
    a.drift = 0;
    // The entity stands where its table entry is: at the start of the entry's segment.
    short[] ranges = GameCanvas.trackTiles;
    a.segment = 0;
    a.segmentPos = 0;
    for (int s = 0; s < ranges.length; s++) {
      int first = ranges[s] & 0x7ff;
      if (entry >= first && entry < first + ((ranges[s] & 0xffff) >> 11)) {
        a.segment = s;
        break;
      }
    }
    return a;
  }

  // ---- hits --------------------------------------------------------------------------------------

  private boolean overlaps(Actor other) {
    return Math.abs(distance(this, other)) < sizeY + other.sizeY
        && Math.abs(lateral - other.lateral) < sizeX + other.sizeX;
  }

  // Overlap at any point of this frame's moves: a fast shot can jump a racer in one slow frame.
  private boolean passed(Actor shot) {
    int d = distance(shot, this);
    int before = d - shot.moved + moved;
    int reach = sizeY + shot.sizeY;
    return Math.abs(lateral - shot.lateral) < sizeX + shot.sizeX && Math.min(before, d) < reach
        && Math.max(before, d) > -reach;
  }

  // Racer against racer: each call moves only this racer, half the overlap away from the other;
  // the one behind runs into the one ahead and loses its extra speed.
  void collide(Actor other) {
    if (!overlaps(other)) {
      return;
    }
    int gap = lateral - other.lateral;
    int side = gap > 0 ? 1 : gap < 0 ? -1 : slot < other.slot ? -1 : 1;
    lateral += side * ((sizeX + other.sizeX - Math.abs(gap) >> 1) + 1);
    if (distance(this, other) < 0 && speed > other.speed) {
      speed = other.speed * 7 >> 3;
      if (kind == 0) {
        GameCanvas.startShake(1024, 1, 1, 2);
      }
    }
  }

  // Two shots that meet destroy each other.
  void collideProjectile(Actor other) {
    if (other.deadTimer == 0 && overlaps(other)) {
      explode();
      other.explode();
    }
  }

  // A racer hit by a projectile, or reaching a target of the alternate mode.
  void hitBy(Actor shot) {
    if (!shot.active || shot.deadTimer > 0 || !passed(shot)) {
      return;
    }
    if (shot.kind == 7) {
      // The target is taken: a point for the racer, one target less on the track.
      shot.slot = slot;
      shot.deadTimer = DEATH_TIME;
      shot.renderType = 4;
      homeSegment++;
      score++;
      GameCanvas.targetTakenTimer = 8192;
      if (--GameCanvas.targetsLeft <= 0) {
        // No target left: the race is over for everyone.
        GameCanvas.targetsLeft = 0;
        Actor[] racers = GameCanvas.racers;
        for (int i = 0; i < racers.length; i++) {
          if (racers[i].lap <= GameCanvas.finalLap) {
            racers[i].lap = GameCanvas.finalLap + 1;
          }
        }
      }
      return;
    }
    if (shot.delay > 0) {
      return;
    }
    shot.explode();
    takeHit();
  }

  // A racer driving into a track entity.
  void touch(Actor entity) {
    if (!entity.active || entity.deadTimer > 0 || !overlaps(entity)) {
      return;
    }
    if (entity.kind == 4) {
      setState(4);
      timer = BOOST_TIME;
      entity.deadTimer = DEATH_TIME;
      entity.renderType = 4;
    } else if (entity.kind == 6) {
      if (state != 3 && state != 5 && !shielded()) {
        setState(5);
      }
    } else {
      takeHit();
      entity.deadTimer = DEATH_TIME;
      entity.renderType = 3;
    }
  }

  private boolean shielded() {
    return effectType == 2 && effectTimer > 0;
  }

  // A spin, unless the racer is spinning already or a shield takes the hit.
  private void takeHit() {
    if (state == 3) {
      return;
    }
    if (shielded()) {
      effectType = 0;
      effectTimer = 0;
      return;
    }
    setState(3);
    timer = STUN_TIME;
    speed >>= 2;
    if (kind == 0) {
      GameCanvas.startShake(2048, 2, 1, 3);
    }
  }

  // ---- the alternate mode's targets --------------------------------------------------------------

  // A target sways across the road about its home place until a racer takes it.
  void updateSpecial(int steps) {
    if (dying(steps)) {
      return;
    }
    delay = Math.max(0, delay - steps);
    phase += steps;
    int centre = homeLane * (GameCanvas.roadHalfWidth >> 1) + homeOffset;
    lateral = centre + ((GameCanvas.roadHalfWidth >> 2) * Resources.cosTable[(phase >> 3) & 0x7ff] >> 12);
  }

  // ---- geometry ----------------------------------------------------------------------------------

  // Progress of a ahead of b along the track, in track units, the shorter way round the loop.
  static int distance(Actor a, Actor b) {
    int d = (a.segment - b.segment) * SEGMENT + a.segmentPos - b.segmentPos;
    int length = GameCanvas.segmentCount * SEGMENT;
    if (length > 0) {
      d %= length;
      if (d > length >> 1) {
        d -= length;
      } else if (d <= -(length >> 1)) {
        d += length;
      }
    }
    return d;
  }

  static int offsetSegment(int segment, int delta) {
    int n = GameCanvas.segmentCount;
    if (n <= 0) {
      return segment + delta;
    }
    return ((segment + delta) % n + n) % n;
  }

  private void advance(int delta) {
    segmentPos += delta;
    while (segmentPos >= SEGMENT) {
      segmentPos -= SEGMENT;
      segment = offsetSegment(segment, 1);
    }
    while (segmentPos < 0) {
      segmentPos += SEGMENT;
      segment = offsetSegment(segment, -1);
    }
    segment = offsetSegment(segment, 0);
  }

  private int limit() {
    if (GameCanvas.segmentKinds == null || GameCanvas.segmentCount <= 0) {
      return GameCanvas.roadHalfWidth;
    }
    return GameCanvas.lateralLimit(segment, (short) 4096);
  }

  // The racer one place ahead of owner, as an index into racers; -1 for the leader.
  static int pickTarget(Actor owner) {
    if (owner.rank <= 0 || GameCanvas.racerByRank == null || owner.rank > GameCanvas.racerByRank.length) {
      return -1;
    }
    return GameCanvas.racerByRank[owner.rank - 1];
  }

  // Each item keeps its own count of shown hints (11 are saved).
  static int hintIndex(int item) {
    return Math.min(Math.max(item, 0), 10);
  }

  static byte[] hintText(int item) {
    int text = item == 0 || item == 3 ? 164 : item == 1 ? 162 : item == 2 ? 163 : 161;
    byte[][] texts = GameCanvas.textData;
    return texts != null && text < texts.length ? texts[text] : null;
  }

  // ---- drawing -----------------------------------------------------------------------------------

  // Projects the actor in view slot k (its segment) the way GameCanvas projects the road and the
  // scenery, and keeps the screen point and scale for the draw; false when it is not in view.
  boolean isVisible(int k) {
    int depth = GameCanvas.slotDepth[k] + (GameCanvas.slotDirDepth[k] * segmentPos >> 12);
    if (depth <= 370) {
      return false;
    }
    int x = GameCanvas.slotX[k] + (GameCanvas.slotDirX[k] * segmentPos >> 12) + lateral;
    int y = GameCanvas.slotY[k] + (GameCanvas.slotDirHeight[k] * segmentPos >> 12) + altitude;
    int scale = (GameCanvas.projectionScale << 12) / depth;
    screenX = 65 + (x * scale >> 12);
    screenY = 42 - (y * scale >> 12);
    // Full size up to depth 850 (where the player drives), smaller beyond: as the scenery.
    size = Math.min(4096, 3481600 / depth);
    if (screenX < -80 || screenX > 210 || screenY < 0) {
      return false;
    }
    posX = screenX;
    posY = screenY;
    // Sparks and smoke grow while their time runs out.
    int grown = 6 + (DEATH_TIME - Math.min(deadTimer, DEATH_TIME)) * 10 / DEATH_TIME;
    posZ = Math.max(1, grown * size >> 12);
    return true;
  }

  // A single picture: a projectile (image set 1), a target (set 3) or a track entity (its
  // object type's set, 18 + type).
  void drawStatic() {
    if (kind == 2) {
      drawImage(1, objectType);
    } else if (kind == 7) {
      drawImage(3, 0);
    } else {
      int set = 18 + objectType;
      Image[][][] images = GameCanvas.scaledFrames;
      if (images != null && set < images.length && images[set] != null) {
        int frames = images[set].length;
        drawImage(set, frames > 1 ? (GameCanvas.frameCount >> 1) % frames : 0);
      } else {
        // Types without baked frames draw their sprite unscaled, as the scenery does.
        short[][] refs = GameCanvas.spawnRefs;
        Sprite sprite = refs != null && objectType < refs.length && refs[objectType] != null ? sprite(refs[objectType][0]) : null;
        if (sprite != null) {
          sprite.paintFrame(GameCanvas.screenGraphics, refs[objectType][1], screenX, screenY, 0, 0, 0);
        } else {
          drawBox(0xFFFF00);
        }
      }
    }
  }

  // The player's kart, drawn from its own sprites at full size (it always drives at the depth
  // of full size): kart frame 5 straight, 19 turning left, 20 turning right, driver frame 5.
  void drawAnimated() {
    Graphics g = GameCanvas.screenGraphics;
    Sprite kart = sprite(mainSprite);
    Sprite driver = sprite(driverSprite);
    Sprite extra = extraSprite >= 0 ? sprite(extraSprite) : null;
    if (kart == null && driver == null) {
      drawBox(0xFF0000);
      return;
    }
    if (kart != null) {
      kart.paintFrame(g, steering < -1024 ? 19 : steering > 1024 ? 20 : 5, screenX, screenY, 0, 0, 0);
    }
    if (driver != null) {
      driver.paintFrame(g, 5, screenX, screenY, 0, 0, 0);
    }
    if (extra != null) {
      extra.paintFrame(g, 5, screenX, screenY, 0, 0, 0);
    }
    if (shielded()) {
      drawShield();
    }
  }

  // An opponent from its pre-scaled images: kart (straight, left, right), driver and extra.
  void drawRotating() {
    drawImage(primarySlot, steering < -1024 ? 1 : steering > 1024 ? 2 : 0);
    drawImage(secondarySlot, 0);
    if (extraSprite != -1) {
      drawImage(extraSlot, 0);
    }
    // The exhaust flickers while the engines rev in the countdown.
    if (blinkMask != 0 && !GameCanvas.countdownOver) {
      drawSmoke(screenX - (12 * size >> 12), screenY - 2, Math.max(1, 3 * size >> 12));
    }
    if (shielded()) {
      drawShield();
    }
  }

  // Debris flying apart from a broken entity.
  void drawParticles() {
    Graphics g = GameCanvas.screenGraphics;
    int spread = (DEATH_TIME - deadTimer) * 24 / DEATH_TIME * size >> 12;
    for (int i = 0; i < 8; i++) {
      int angle = i * 256 + 64;
      int x = screenX + (spread * Resources.cosTable[(512 - angle) & 0x7ff] >> 12);
      int y = screenY - (spread * Resources.cosTable[angle & 0x7ff] >> 12) - (8 * size >> 12);
      g.setColor((i & 1) == 0 ? 0x806040 : 0xC0A080);
      g.fillRect(x - 1, y - 1, 3, 3);
    }
  }

  // Lightning from the top of the view down to the struck racer, zigzagging anew every frame.
  void drawBeam() {
    Graphics g = GameCanvas.screenGraphics;
    int y = 19;
    int x = screenX;
    g.setColor(delay > 0 && (GameCanvas.frameCount & 1) != 0 ? 0x8080FF : 0xFFFFFF);
    while (y < screenY) {
      int ny = Math.min(screenY, y + 8);
      int nx = screenX + Resources.random(-4, 5);
      g.drawLine(x, y, nx, ny);
      g.drawLine(x + 1, y, nx + 1, ny);
      x = nx;
      y = ny;
    }
  }

  // A racer that was hit blinks while it spins.
  void drawFlashing() {
    if ((GameCanvas.frameCount & 2) != 0) {
      return;
    }
    if (kind == 0) {
      drawAnimated();
    } else if (kind == 1) {
      drawRotating();
    } else {
      drawStatic();
    }
  }

  private void drawImage(int set, int frame) {
    Image[][][] images = GameCanvas.scaledFrames;
    if (images == null || set < 0 || set >= images.length || images[set] == null || frame < 0
        || frame >= images[set].length || images[set][frame] == null || images[set][frame].length == 0) {
      drawBox(0xFF8000);
      return;
    }
    GameCanvas.drawSprite(set, frame, Math.max(1, size), screenX, screenY, 0);
  }

  // A stand-in when the pictures are missing: a box of the actor's size on the ground point.
  private void drawBox(int color) {
    int w = Math.max(2, (sizeX * 2 * GameCanvas.projectionScale / 850) * size >> 12);
    int h = Math.max(2, w * 2 / 3);
    GameCanvas.screenGraphics.setColor(color);
    GameCanvas.screenGraphics.fillRect(screenX - (w >> 1), screenY - h, w, h);
  }

  private void drawShield() {
    int r = Math.max(4, 20 * size >> 12);
    GameCanvas.screenGraphics.setColor(0x40C0FF);
    GameCanvas.screenGraphics.drawArc(screenX - r, screenY - r - (r >> 1), r << 1, r << 1, 0, 360);
  }

  private static Sprite sprite(int id) {
    Sprite[] sprites = GameCanvas.sprites;
    return sprites != null && id >= 0 && id < sprites.length ? sprites[id] : null;
  }

  // A frame shown for a time within its period; the placeholder sprites have one picture per
  // frame, so the frame itself is drawn whatever the time.
  static void paintTimedFrame(Sprite sprite, int frame, int x, int y, int time, int period) {
    sprite.paintFrame(GameCanvas.screenGraphics, frame, x, y, 0, 0, 0);
  }

  // A star of sparks of radius z around (x, y): a taken target or bonus.
  static void drawSpark(int x, int y, int z) {
    Graphics g = GameCanvas.screenGraphics;
    int[] colors = GameCanvas.lightColors;
    g.setColor(colors != null && colors.length > 0 ? colors[GameCanvas.frameCount % colors.length] : 0xFFFF00);
    int d = z * 7 / 10;
    g.drawLine(x - z, y - z, x + z, y - z);
    g.drawLine(x, y - 2 * z, x, y);
    g.drawLine(x - d, y - z - d, x + d, y - z + d);
    g.drawLine(x - d, y - z + d, x + d, y - z - d);
  }

  // A grey puff of radius z standing on (x, y): an exploded projectile, an exhaust.
  static void drawSmoke(int x, int y, int z) {
    Graphics g = GameCanvas.screenGraphics;
    g.setColor(0x909090);
    g.fillArc(x - z, y - 2 * z, z << 1, z << 1, 0, 360);
    g.setColor(0xC0C0C0);
    g.fillArc(x - (z >> 1), y - 2 * z + (z >> 2), z, z, 0, 360);
  }
}
