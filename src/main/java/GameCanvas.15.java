import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    private static final int UNIT = 4096; // 1.0 in 12-bit fixed point
    private static final int CENTER_X = 65, CENTER_Y = 65;

    static final byte[] speedSteps = {10, 8, 6, 4, 2, 0};
    static int[][] tableGrid;
    static int[] workValues;
    static int[] scratchValues;
    static int[] tempValues;
    static int[] extraValues;
    static boolean musicOn = true;
    static Graphics screenGraphics = null;
    static byte[] saveData, buffer2;
    static volatile boolean running = false;
    static long startTime2;
    static int frameDelta = 0;
    static int frameDelta2 = 0;
    static long elapsedTime = 0L;
    static long frameMark = 0L;
    static int blinkB = 0;
    static boolean dirty = false;
    static int state;
    static boolean needsRedraw;
    static int pendingEvent;
    static boolean finished;
    static int levelIndex;
    static int aimAngle;
    static int frameTick;
    static int cursorX;
    static int cursorY;
    static int boostTime;
    static int introTimer;
    static int hitCount;
    static int combo;
    static byte[] flags;
    static int[] configValues;
    static boolean paused;
    static long deadline;
    static boolean altMode;
    static boolean ended;
    static boolean soundOn;
    static byte difficulty;
    static boolean hintShown;
    static long startTime;
    static int cursorX2;
    static int cursorY2;
    static boolean finished2;
    static int activeMenu;
    static int fadeStep2;
    static int cycleTime;
    static Sprite dialogSprite;
    static Sprite bannerSprite;
    static Sprite[] sprites;
    static int[] pixelBuffer;
    static Sprite backdrop;
    static Sprite logo;
    static Sprite arrowSprite;
    static int animIndex;
    static byte[][] textData;
    static int[] rankScores;
    static int viewHeight;
    static int viewHeightFixed;
    static int viewDistance;
    static int cameraOffsetX;
    static int cameraOffsetY;
    static int cameraSegment;
    static int headingOffset;
    static int cameraX;
    static int cameraDriftX;
    static int cameraDriftY;
    static int cameraDriftZ;
    static int scrollOffset;
    static int barCount;
    static int[] barOffsets;
    static boolean[] barVisible;
    static int[] barTimers;
    static boolean[] activeFlags;
    static Image[] tileImages;
    static int[] colorTable2;
    static int[] layerOffsetY;
    static int[] layerStep;
    static short[] layerHeights;
    static boolean hasBonus;
    static byte[] layerFlags;
    static int[][] paletteRows;
    static byte[][] gridRows;
    static byte[] kindBytes;
    static int gaugeAnim;
    static byte currentFlags;
    static int cellX;
    static int cellY;
    static int cellW;
    static int bonusTimer;
    static int cellH;
    static byte gravity;
    static int ballX;
    static int ballY;
    static int horizon;
    static int cameraHeight;
    static byte[] entryTypes;
    static byte[] entryKinds;
    static short[] entryIds;
    static byte[] mapX;
    static byte[] colData;
    static int lastRow;
    static Sprite activeWidget;
    static boolean upgradePending;
    static int mapSize;
    static Image[][] cachedImages;
    static Image backImage;
    static int atlasOffset;
    static byte bannerAlpha;
    static byte[][] bankBytes;
    static short[] bankShorts;
    static byte[][] bankRows;
    static short[][] bankShortRows;
    static int[] colorTable3;
    static int[] colorAlt;
    static byte[] iconIndex;
    static int bonusTimer2;
    static int[] iconY;
    static int[] wallY;
    static short[] cellFlags;
    static byte[] linkKinds;
    static short[] cellFlags2;
    static int[] cellState;
    static int baseTime;
    static int[] colOffsets;
    static int[] cosTilt;
    static int[] barY;
    static int[] barX;
    static int[] barWidth;
    static short[] bucketCount;
    static Actor[][] actorBuckets;
    static int bucketTotal;
    static Actor[] actors;
    static int[] actorOrder;
    static Actor player;
    static Actor[] enemies;
    static Actor[] allCars;
    static Actor[] doneEntities;
    static int counterA;
    static boolean cinematicMode;
    static long[] actorTimes;
    static int currentFrame;
    static int[] frameFlags;
    static short[] frameKinds;
    static int timerCount;
    static int penaltyTimer;
    static Actor[] enemies2;
    static int enemyCount;
    static int gateCur;
    static int gateEnd;
    static boolean suspended;
    static boolean retryPending = false;
    static byte[] fontData;
    static int gameMode;
    static int currentLevel;
    static int pendingSelect;
    static boolean cheatUnlocked = false;
    static byte[][] keyMap = {{0, 0, 1, 0, 2, 0, 3, 0}, {4, 0, 1, 1, 0, 1, 5, 0}, {2, 1, 5, 1, 7, 0, 6, 1}};
    static int[] playerLayout;
    static boolean hardMode = false;
    static boolean fastMode = false;
    static boolean effectsOn;
    static int bonusLevel;
    static long pauseTimer;
    static long nitroTimer;
    static long lastMediaTime;
    static int elapsedTicks;
    static boolean boltActive;

    private static boolean updateGameplay() throws Exception {
        int dt = frameDelta2;
        int ds = frameDelta;
        frameMark += (long) dt;
        blinkB++;
        // Wraps by one period of 2457 per frame. A dt longer than two periods would leave the
        // value above 2457.
        if ((cycleTime += dt) > 2457) cycleTime -= 2457;

        // A lap number past currentFrame means the actor is done. configValues holds rank at 0+i,
        // time at 5+i, the player's best lap at 10 and, in mode 3, home segment at 16+i. This only
        // stays apart for at most five actors.
        if (player.lap > currentFrame && !paused) {
            // the player has just finished: record the results of everyone who is done
            for (int j = 0; j < actorOrder.length; j++) {
                int vi = actorOrder[j];
                if (flags[5] == 3) configValues[16 + vi] = actors[vi].homeSegment;
                if (actors[vi].lap > currentFrame) {
                    configValues[0 + vi] = actors[vi].rank;
                    configValues[5 + vi] = actors[vi].raceTime(currentFrame);
                    if (actors[vi] == player) configValues[10] = player.bestLap(currentFrame);
                    placeCar(vi);
                } else {
                    // A time of 0 marks an actor that has not finished yet. The paused branch
                    // below relies on it to record each late finisher once.
                    configValues[5 + vi] = 0;
                }
            }
            paused = true;
            DataReader.play(getPlacement(), 0, 1);
            if (player.rank == 0) {
                startCelebration();
                // Same particle setup as showIntro, used for a first-place finish.
                initParticles(50, false, false, null, 4, 7, 7, UNIT, 20480, 20480, 61440, 409, 40);
            }
        } else if (paused) {
            // collect the results of actors that finish after the player
            for (int j = 0; j < actorOrder.length; j++) {
                int vi = actorOrder[j];
                if (actors[vi].lap > currentFrame
                        && configValues[5 + vi] == 0) {
                    configValues[0 + vi] = actors[vi].rank;
                    configValues[5 + vi] = actors[vi].raceTime(currentFrame);
                    placeCar(vi);
                }
            }
            // After about three seconds past the player's finish, actors still racing are given
            // places and returns false, so this frame is not drawn.
            if (deadline > 3 * UNIT && saveData[5] < 0) {
                for (int j = 1; j < actorOrder.length; j++) {
                    int vi = actorOrder[j];
                    // actors still racing get a time behind the one placed before them
                    if (actors[vi].lap <= currentFrame) {
                        // Each unfinished actor gets a time 200 above the one before it in
                        // actorOrder. The loop starts at 1 because it reads entry j - 1.
                        configValues[5 + vi] = configValues[5 + actorOrder[j - 1]] + 200;
                        configValues[0 + vi] = j;
                        placeCar(vi);
                    }
                }
                startGame(true, false);
                return false;
            }
            deadline += (long) dt;
        }

        if (!cinematicMode) {
            // countdown before the start
            if (counterA <= 0 && !retryPending) {
                lastMediaTime = -1L;
                pauseTimer = 0L;
                nitroTimer = 0L;
                DataReader.play(1, 0, 1);
                suspended = true;
                retryPending = true;
                return false;
            }
            if (viewDistance == 350) counterA += frameDelta2;
            // keep the countdown in step with the playing sound
            try {
                if (DataReader.ready) {
                    long mt = DataReader.cache[0].getMediaTime();
                    long dur = DataReader.cache[0].getDuration();
                    // A media time of -1 is an unknown value and is skipped. The first real
                    // reading always counts as new because lastMediaTime was set to -1 at 236.
                    if (mt > 0L && mt != lastMediaTime && mt != -1L && dur != -1L) {
                        // Maps playback position to 0..7000 ms of sound, converts that to 12-bit
                        // fixed-point seconds and subtracts 9420. Halfway through (mt/dur = 0.5):
                        // 3500 << 12 = 14336000, / 1000 = 14336, minus 9420 = 4916. At the end it
                        // reaches 19252, which is past the 17611 start threshold.
                        counterA = (int) ((7000L * mt / dur << 12) / 1000L) - 9420;
                        if (counterA < 0) {
                            // A negative value means the sound has not yet reached the countdown.
                            // How far short it is goes to nitroTimer, and the countdown stays at
                            // 0.
                            nitroTimer = -counterA;
                            counterA = 0;
                        } else {
                            nitroTimer = 0L;
                        }
                        if (counterA > pauseTimer) pauseTimer = counterA;
                    }
                    lastMediaTime = mt;
                    // pauseTimer holds the highest countdown value seen. If the sound later
                    // reports a lower one outside the negative lead-in, the countdown is forced to
                    // 18611, above 17611, so the race starts this same frame.
                    if (pauseTimer > 0L && counterA < pauseTimer && nitroTimer == 0L)
                        counterA = 18611;
                }
            } catch (Throwable t) {
            }
            // countdown over: the race starts
            if (counterA > 17611) {
                elapsedTime = startTime2;
                DataReader.play(5 + flags[4], 0, -1);
                viewDistance = 350;
                cinematicMode = true;
                difficulty++;
                elapsedTicks = 0;
                retryPending = false;
            }
            for (int i = 0; i < enemies.length; i++) {
                // Enemies start revving 200 before the race start at 17611.
                if (counterA >= 17411) enemies[i].revEngine(false, true);
                enemies[i].blinkMask = ~enemies[i].blinkMask;
            }
            if (saveData[5] > 0) {
                // The player's engine revs only in the window 11877..17611, and only when
                // saveData[5] is 1.
                if (counterA >= 11877 && counterA <= 17611 && saveData[5] == 1)
                    player.revEngine(true, true);
                hintShown = true;
                if (saveData[5] == 1) startTime = startTime2;
            } else {
                hintShown = false;
                startTime = 0L;
            }

            // Converts 12-bit fixed-point seconds to milliseconds: a dt of 4096 gives 1000.
            updateVehicle(dt * 1000 >> 12);
            updateShake(0);
            return true;
        }

        for (int i = 0; i < actors.length; i++) {
            int m;
            if ((m = actors[i].lap) < 0) m = 0;
            // Lap times only accumulate while the lap is within currentFrame, so lapTimes must
            // have at least currentFrame + 1 entries.
            if (m <= currentFrame)
                actors[i].lapTimes[m] += ds;
            if (actors[i].controlType == 0)
                activeMenu += ds;
        }
        if (cursorX2 > 0) cursorX2 = Math.max(cursorX2 - dt, 0);
        if (flags[5] == 3 && animIndex > 0)
            animIndex = Math.max(0, animIndex - dt);
        // Walks backwards because an expired entry is swapped with the last one. The entry moved
        // in from the end has already been visited, so none is skipped. The list order is not
        // kept.
        for (int i = timerCount - 1; i >= 0; i--) {
            if (frameFlags[i] != 0) {
                frameFlags[i] -= dt;
                if (frameFlags[i] <= 0) {
                    // timer expired: clear the mark and drop the entry
                    cellFlags2[frameKinds[i]] &= ~0x8000;
                    if (timerCount > 1) {
                        int t = frameFlags[i];
                        frameFlags[i] = frameFlags[timerCount - 1];
                        frameFlags[timerCount - 1] = t;
                        short s = frameKinds[i];
                        frameKinds[i] = frameKinds[timerCount - 1];
                        frameKinds[timerCount - 1] = s;
                    }
                    timerCount--;
                }
            }
        }
        if (bonusTimer2 > 0)
            bonusTimer2 = Math.max(bonusTimer2 - dt, 0);
        // aimAngle keeps the value levelIndex had before this frame's advance.
        aimAngle = levelIndex;
        levelIndex += dt;
        if (flags[5] == 2 && player.lap <= currentFrame) {
            // time-limited mode
            cursorX -= ds;
            if (boostTime > 0)
                boostTime = Math.max(boostTime -= dt, 0);
            if (cursorX <= 0) {
                cursorX = 0;
                endGame();
                return false;
            }
        }
        randomizeNoise();
        updateWorld(dt);
        updateShake(dt);
        initAngles();
        if (player.status == 3)
            initSparkles();
        return true;
    }

    private static void handleInputReset() {
        try {
            // Track 1 already loaded is resumed. Otherwise slot 0 gets track 1 and slot 1 the race
            // music played at 269. If any call throws, retryPending stays set.
            if (DataReader.isLoaded(1, 0)) {
                DataReader.resume(0);
            } else {
                DataReader.stop(0);
                DataReader.prepare(1, 0);
                DataReader.prepare(5 + flags[4], 1);
            }
            retryPending = false;
        } catch (Throwable t) {
        }
    }

    private static void showIntro() {
        initParticles(50, false, false, null,
                4, 7, 7, UNIT, 20480, 20480,
                61440, 409, 40);
    }

    private static void resetLevel() {
        cursorX2 = 0;
        bucketTotal = 108;
        elapsedTime = 0L;
        retryPending = false;
        resetShake();
        resetBolt();
        frameMark = 0L;
        blinkB = 0;
        player.placeAt(0, 0, 0, true);
        player.crashed = false;
        gaugeAnim = -1;
        for (int i = 0; i < allCars.length; i++) {
            allCars[i].reset();
            allCars[i].placeAt(0, 0, 0, true);
        }
        if (enemies != null)
            for (int i = 0; i < enemies.length; i++) {
                enemies[i].restart();
                enemies[i].placeAt(0, 0, 0, true);
            }
        for (int i = 0; i < actors.length; i++) {
            actors[i].active = true;
            for (int j = 0; j < actors[i].lapTimes.length; j++) actors[i].lapTimes[j] = 0;
        }

        cursorX2 = 0;
        finished2 = false;
        if (flags[5] == 3) {
            Actor[] t = enemies2;
            for (int i = 0; i < t.length; i++) {
                t[i].active = true;
                t[i].placeAt(t[i].homeSegment, 0, t[i].homeOffset, false);
                t[i].slot = -1;
                t[i].timer = 0;
            }
            gateCur = enemyCount;
            gateEnd = enemyCount;
            animIndex = 0;
        }
        for (int i = 0; i < doneEntities.length; i++)
            doneEntities[i].reset();

        if (effectsOn) {
            if (bonusLevel == 1) {
                initParticles(50, false, true, null,
                        1, 1, 5, UNIT, 16384, 8192,
                        40960, 409, 204);
            } else if (bonusLevel == 3) {
                initParticles(50, false, true, null,
                        3, 1, 5, UNIT, 33 * 4096, 8192,
                        200 * 1024, UNIT, 204);
            } else {
                showIntro();
            }
        }
        // At most three expiring cell marks at a time. Kind -1 marks an unused entry.
        frameFlags = new int[3];
        frameKinds = new short[3];
        timerCount = 0;
        for (int i = 0; i < 3; i++) {
            frameFlags[i] = 0;
            frameKinds[i] = -1;
        }
        // start position
        player.segment = 0;
        player.x = 0;
        if (ended) placeActors(playerLayout);
        else
            placeActors((int[]) null);
        viewHeight = 128;
        // 128 in 12-bit fixed point is 524288.
        viewHeightFixed = viewHeight << 12;
        viewDistance = 1150;
        cameraOffsetX = cameraOffsetY = 0;
        cameraSegment = player.segment;
        // Stepping back below 0 adds one segment length of 512 and moves the camera one segment
        // back.
        headingOffset = player.x - 850;
        cameraX = player.lateral;
        cameraDriftX = cameraDriftY = cameraDriftZ = 0;
        if (headingOffset < 0) {
            headingOffset += 512;
            cameraSegment = prevIndex(cameraSegment);
        }
        for (int i = 0; i < barX.length; i++) barX[i] = 0;
        for (int i = 0; i < barWidth.length; i++) barWidth[i] = 130;
        for (int i = 0; i < barY.length; i++) barY[i] = 108;
        for (int i = 0; i < tileImages.length; i++) {
            colorTable2[i] = 0;
            if ((layerFlags[i] & 0x02) != 0)
                layerOffsetY[i] = 42 - tileImages[i].getHeight() - layerHeights[i];
            else layerOffsetY[i] = layerHeights[i];
        }
        for (int i = 0; i < barCount; i++) {
            activeFlags[i] = false;
            barVisible[i] = false;
            barTimers[i] = 0;
            barOffsets[i] = 0;
        }
        paused = false;
        initSlots();
        deadline = 0L;
        levelIndex = 0;
        aimAngle = 0;
        if (flags[5] == 3) {
            for (int i = 0; i < actors.length; i++) {
                actors[i].homeSegment = 0;
                actors[i].homeOffset = 0;
                actors[i].homeLane = 0;
                actors[i].speedLevel = 1;
                actors[i].topSpeed = actors[i].baseTopSpeed();
            }
        }
        bonusTimer2 = 0;
        for (int i = 0; i < configValues.length; i++) configValues[i] = 0;
        initAngles();
        initSparkles();
        // The timer list is emptied just above, so every bit-15 mark it would have cleared later
        // is dropped here. Otherwise those cells would stay marked.
        for (int i = 0; i < cellFlags2.length; i++) cellFlags2[i] &= ~0x8000;
        for (int i = 0; i < cellState.length; i++) {
            int t = cellFlags2[i] & 0x7000;
            // cells of kind 0x6000 keep their state in modes 2 and 3
            if ((flags[5] == 2 && t == 0x6000) || (flags[5] == 3 && t == 0x6000)) {
            } else if (t == 0x3000) {
                // Kind 0x3000 cells take their state from a linked cell. The low 11 bits index
                // linkKinds, and bit 4 of that cell's flags decides.
                int j = linkKinds[cellFlags2[i] & 0x07FF] & 0xff;
                short c;
                if (((c = cellFlags[j]) & 4) != 0) {
                    cellState[i] = 0x3000;
                } else cellState[i] = 0;
            } else
                cellState[i] = 0;
        }
        for (int i = 0; i < actorTimes.length; i++) actorTimes[i] = startTime2;
        activeMenu = 0;
        fadeStep2 = 0;
        resetTranslation();
        if (flags[5] == 2) {
            player.speedLevel = 0;
            player.topSpeed = player.baseTopSpeed();
            // The time limit starts at cursorY, the same amount shown as the bonus on screen.
            cursorX = cursorY;
            boostTime = 0;
        }
        penaltyTimer = 0;
        clearKeys();
    }

    // puts the actors on the start grid; compression gives each actor's grid place
    private static void placeActors(int[] compression) {
        int hamRadio;
        // Grid columns sit 200 either side of horizon + (ballY * gravity >> 1). Odd grid places
        // take the lower side and even places the higher.
        int epoll = (hamRadio = horizon + (ballY * gravity >> 1)) - 200;
        int sysfs = hamRadio + 200;
        if (compression == null) {
            compression = new int[actors.length];
            // By default actor i gets grid place length-1-i, so the last actor starts in front.
            for (int i = 0; i < actors.length; i++) compression[i] = actors.length - i - 1;
        }
        for (byte i = 0; i < actors.length; i++) {
            Actor a = actors[i];
            int k = compression[i];
            a.slot = i;
            a.phase = 0;
            // -1 means the actor has not yet crossed the start line. The lap-time loop clamps it
            // to index 0.
            a.lap = -1;
            if ((k & 1) != 0) a.lateral = epoll;
            else a.lateral = sysfs;
            // Each grid place is 200 further back: place 3 starts at -600.
            a.moveTo((cameraHeight - 1), 312, -200 * k);
            a.rank = k;
            // compression must be a permutation of 0..length-1, or actorOrder gets overwritten or
            // indexed out of range.
            actorOrder[a.rank] = i;
            if (a.controlType == 1) a.steerTimer = 0;
        }
    }

    private static void updateStage() throws Exception {
        if (saveData[14] < 0) {
            pauseGame();
            if (gameMode == 23) currentLevel = 1;
            needsRedraw = true;
            return;
        } else if (suspended || !updateGameplay()) {
        } else {
            renderFrame();
            needsRedraw = false;
        }
        if (cheatUnlocked && saveData[13] < 0) {
            // Putting the player one lap past currentFrame makes the next gameplay update take the
            // finish path.
            player.lap = (byte) (currentFrame + 1);
        }
    }

    private static void updateOverlay() throws Exception {
        if (needsRedraw || pendingSelect != -1) {
            if (finished)
                currentLevel = 1;
            needsRedraw = true;
            renderFrame();
            drawOverlay();
        }
        flushScreen();
    }

    private static void drawTitle() {
        if (needsRedraw) {
            setClipOffset(screenGraphics, 0, 0, 130, 130);
            screenGraphics.setColor(0);
            fillClipped(screenGraphics, 0, 0, 130, 130);
        }

        // -1 marks the first call. It only clears the screen and starts the timer, so nothing is
        // drawn over an uncleared frame.
        if (introTimer == -1) {
            introTimer = 0;
            return;
        }
        if (hitCount == 0)
            Actor.drawScaled(dialogSprite, 0, CENTER_X, CENTER_Y, introTimer, 1024);
        else {
            bannerSprite.draw(screenGraphics, 0, CENTER_X, 30, 0, 0, 0);
            drawSprite(textData[22], 34, 65, 70, 17, 124);
        }
        // Title timeline in fixed-point seconds: data loads after 4, the banner replaces the
        // dialog after 5, and state 1 begins after 10.
        if ((introTimer += frameDelta2) > 40960) {
            state = 1;
            combo = 0;
        } else if (introTimer > 20480) {
            hitCount = 1;
            needsRedraw = true;
        } else if (introTimer > 16384 && textData == null) {
            // load the game data while the title is shown
            try {
                loadResources();
                // 7 * 7 * 100 = 4900 ints, shared with Sprite through Sprite.data.
                pixelBuffer = new int[7 * 7 * 100];
                Sprite.data = pixelBuffer;
                initTables();
                addLayerFlag(34);
                initGraphics();
                loadChunks(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void handleMenuSelect() throws Exception {
        // Runs one init step per frame, drawing between steps, until runInitStep returns false.
        if (runInitStep(combo++)) {
            drawFrame(4);
            return;
        }
        clearStack();
        state = 2;

        if (flags[1] == 6)
            setScreen(0, 1);
        else setScreen(1, 1);
    }

    private static void handleRestart() throws Exception {
        drawOverlay();
        flushScreen();
    }

    private static void handleLevelClear() throws Exception {
        boolean done = runSetupStep(combo);

        combo++;
        if (!done) {
            state = 7;
            needsRedraw = true;
            return;
        }
        drawFrame(64);
    }

    private static void handleDeath() throws Exception {
        if (!runLoadStep(combo++)) {
            state = 2;
            if (hardMode) {
                if (configValues[5] > 0) {
                    flags[8] = 0;
                    if (altMode) {
                        if (configValues[0] <= 1)
                            setScreen(20, 1);
                        else {
                            popState();
                            popState();
                            popState();
                            autoSave();
                        }
                    } else if (ended) {
                        advanceRound();
                        // Compared with half of a keyMap row's length, which is 4 for rows of 8
                        // bytes.
                        if (flags[186 + flags[6]] >= keyMap[flags[6]].length / 2 && playerLayout[0] <= 2)
                            setScreen(20, 1);
                        else {
                            popState();
                            autoSave();
                        }

                    } else {
                        updateRanks();
                        setScreen(12, 1);
                    }
                    syncRecord(true);
                } else if (configValues[5] == -1) {
                    setScreen(5, 1);
                    autoSave();
                } else {
                    if (altMode) {
                        popState();
                        popState();
                        popState();
                    } else if (ended) {
                        popState();
                    } else {
                        popState();
                        popState();
                    }
                    autoSave();
                }
            } else if (fastMode) {
                setScreen(5, 1);
                autoSave();
            } else {
                setScreen(3, 1);
                autoSave();
            }

        } else drawFrame(28);
    }

    private static void handleSelectLevel() throws Exception {
        if (!runStep(combo++)) {
            state = 2;
            enterScreen(10);
            return;
        }
        drawFrame(9);
    }

    private static void endGame() throws Exception {
        needsRedraw = true;
        enterScreen(25);
        state = 8;
        DataReader.play(4, 0, 1);
    }

    // sort by descending x and add actor to its segment's bucket
    private static void insertActorSorted(Actor ptr) {
        ptr.queued = false;
        if (!ptr.active) return;

        int k;
        // k counts segments ahead of baseTime, wrapped by cameraHeight. Only segments 0..6 are
        // drawn, plus the part of segment 7 before headingOffset.
        if ((k = ptr.segment - baseTime) < 0) k += cameraHeight;
        if (k < 7 || (k == 7 && ptr.x < headingOffset)) {
            if (!ptr.isVisible(k)) return;

            short c = bucketCount[k];
            Actor[] buf = actorBuckets[k];
            // When a bucket is full the actor is dropped for this frame and queued stays false.
            if (c >= buf.length) return; // bucket full
            int pos = 0;
            // Keeps each bucket in descending x. Using >= puts an actor after others with equal x,
            // so insertion order decides ties.
            while (pos < c && buf[pos].x >= ptr.x)
                pos++;

            for (int i = c; i > pos; i--)
                buf[i] = buf[i - 1];
            buf[pos] = ptr;
            bucketCount[k]++;
            ptr.queued = true;
        }
    }

    private static void renderFrame() {
        projectRoad();
        projectPieces();

        // The order of these loops is the order in which equal-x actors end up in a bucket.
        for (int i = 0; i < doneEntities.length; i++) insertActorSorted(doneEntities[i]);
        for (int i = 0; i < allCars.length; i++) insertActorSorted(allCars[i]);

        if (flags[5] == 3) {
            Actor[] lst = enemies2;
            for (int j = 0; j < lst.length; j++) insertActorSorted(lst[j]);
        }
        for (int i = 0; i < actors.length; i++) insertActorSorted(actors[i]);

        drawTrack();
        drawRoadStrips();
        drawScene();

        if (!boltActive)
            drawSparksBoltFlash();
        drawEnemyRays();

        drawPlayerMarker(player.screenX, player.screenY - 20);

        if (effectsOn) drawParticles();
        if (paused && !isTrailing()) drawSparks();

        // countdown display
        if (!cinematicMode && viewDistance == 350) {
            setClipOffset(screenGraphics, 0, 19, 130, 89);
            int maxLifetime;
            // Each 4402 of countdown selects the next arrow frame (5, 6, 7). From 13206 up the
            // final frame from sprites[15] is drawn.
            if ((maxLifetime = counterA / 4402) < 3)
                arrowSprite.draw(screenGraphics, 5 + maxLifetime, CENTER_X, CENTER_Y - 11, 0, 0, 0);
            else
                sprites[15].draw(screenGraphics, 6, CENTER_X, CENTER_Y - 11, 0, 0, 0);
            if (counterA >= 11877 && counterA <= 14744)
                drawSprite(textData[23], 64, 65, 78, 33, 0);
        }

        // time bonus notice in the time-limited mode
        if (flags[5] == 2 && boostTime > 0) {
            drawSprite(textData[39], 64, 65, 73, 33, 0);
            resetBuffer((byte[]) null);
            appendChar('+');
            appendChar(' ');
            appendTime(cursorY, true);
            drawSprite(fontData, 64, 65, 98, 33, 0);
        }

        paintHud();
        drawTargetMarker();
        drawMap();
        // The badge shows only while racing, and the finish HUD only after the player is done.
        if (player.lap <= currentFrame) drawBadge();

        drawStatus();
        if (player.lap > currentFrame) drawHud();
    }

    private static void drawBadge() {
        if (flags[5] == 2 && boostTime > 0) return;
        if ((player.statusBits & 0x10) != 0) return;
        try {
            if ((entryKinds[player.segment] & 0x40) != 0)
                Actor.drawScaled(sprites[15], 0, CENTER_X, CENTER_Y - 32, (int) (frameMark % 819L), 20485);
            if ((entryKinds[player.segment] & 0x20) != 0)
                Actor.drawScaled(sprites[15], 1, CENTER_X, CENTER_Y - 32, (int) (frameMark % 819L), 20485);
        } catch (Throwable t) {
        }
    }

    // blinking red triangle under the car that targets the player
    private static void drawTargetMarker() {
        Actor enemyTarget = null;
        Actor pl = player;
        Actor[] t = allCars;
        int d, x;
        for (int i = 0; i < t.length; i++) {
            if (t[i].active && t[i].targetSlot == pl.slot) {
                enemyTarget = t[i];
                break;
            }
        }
        if (enemyTarget != null)
            if ((d = Actor.distance(enemyTarget, pl)) <= 0 && (blinkB >> 2 & 1) != 0) {
                x = (cosTilt[1] * enemyTarget.x >> 12) + enemyTarget.lateral + colOffsets[1];
                if (x < 0) x = 0;
                if (x > 130) x = 130;
                setClipOffset(screenGraphics, 0, 19, 130, 89);
                screenGraphics.setColor(0xff0000);
                fillTriangleClipped(screenGraphics, x + 65 - 6, 102,
                        x + 65 + 6, 102,
                        x + 65, 108);
            }
    }
}
