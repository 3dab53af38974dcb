import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static final byte[] stepPattern = {10, 8, 6, 4, 2, 0};
    static int[] lookupTable;
    static int[] bonusLimits;
    static Graphics screenGraphics = null;
    static int frameDelta = 0;
    static int frameDelta2 = 0;
    static byte[] buffer;
    static byte[] flags;
    static boolean paused;
    static byte difficulty;
    static boolean hintShown;
    static long startTime;
    static boolean finished2;
    static int activeMenu;
    static int boostTimer;
    static int boostLevel;
    static int camY2;
    static int anim;
    static int bankAngle;
    static int camUnit;
    static int headingOffset;
    static int cosTilt;
    static int pageIndex;
    static int baseTick;
    static int cameraY2;
    static int bankCount;
    static int[] barOffsets;
    static int[] effectY;
    static int[] barTimers;
    static int[] effectDelays;
    static Image[] tileImages;
    static int[] bonusOrder;
    static int[] layerOffsetY;
    static int[] layerStep;
    static int[] layerStepY;
    static short[] layerHeights;
    static boolean hasBonus;
    static byte[] layerFlags;
    static byte[][] tilesLH;
    static int colorPrimary;
    static int cellX;
    static int cellY;
    static int cellW;
    static int colorHighlight;
    static int bonusTimer;
    static int cellH;
    static byte gravity;
    static int[] angleX;
    static int[] angle;
    static byte[] entryTypes;
    static byte[] entryKinds;
    static Image[][] bg1;
    static Image backImage;
    static byte[][] bankBytes;
    static short[] bankShorts;
    static int[] colorTable3;
    static int[] colorAlt;
    static short[] die;
    static byte[] stateBytes;
    static int[] bodyOffsets;
    static short[] cellFlags;
    static byte[] cellLayout;
    static short objectCount;
    static byte[] objectTypeIdx;
    static short[] objectValues;
    static short[] objectEntries;
    static short[] objectRange;
    static int[] cellState;
    static int[] enemyHp;
    static int[] depths;
    static int[] barY;
    static int[] barX;
    static int[] barWidth;
    static int bucketTotal;
    static int[] cellXs;
    static int[] cellYs;
    static int[] cellWs;
    static int[] cellHs;
    static Actor[] actors;
    static Actor player;
    static Actor[] enemies;
    static Actor[] allCars;
    static Actor[] doneEntities;
    static boolean cinematicMode;
    static int currentFrame;
    static int penaltyTimer;
    static Actor[] enemies2;
    static int updateSlot = 1;
    static boolean timerPending = false;
    static int difficulty2 = 0;
    static int cameraShift;
    static boolean playerOnRoad;
    static boolean effectsOn;
    static long pauseTimer;
    static long nitroTimer;
    static int randomRangeA;
    static boolean boltActive;

    private static void drawTrack() {
        int hasMarker = 0;
        int drewSide = 0;
        int segment;
        int prevSegment = prevIndex(segment = camUnit);
        // Lowest scanline still free to paint. Rows go from near to far, and each painted row
        // moves this upward (see the end of the row), so farther rows never overdraw nearer ones.
        bucketTotal = 108 + (difficulty2 != 0 ? 2 : 0);
        int floorY = 108;
        int clipX = 0;
        int clipW = 130;
        int clipRight = 130;
        drawPanelBackground();
        // Perspective skew as a 12-bit fixed-point ratio, later applied as extra * tilt >> 12. It
        // divides by cellH, so cellH must not be zero. Example: cosTilt 64 and cellH 128 give (64
        // << 12) / 256 = 1024, a quarter.
        int tilt = (cosTilt << 12) / (cellH << 1);
        // Row clip state narrows as walls are met. barX and barWidth keep each row's window, and
        // slot 8 keeps the final one, so those arrays and the cellXs/cellYs/cellHs arrays (read at
        // row + 1) need at least 9 entries.
        for (int row = 0; row < 8; row++) {
            int leftClosed = 0;
            int rightClosed = 0;
            if (cellHs[row] != 0) {
                barY[row] = floorY;
                barX[row] = clipX;
                barWidth[row] = clipW;
                int x0 = cellXs[row];
                int y0 = cellYs[row];
                int w0 = cellHs[row];
                int x1 = cellXs[row + 1];
                int y1 = cellYs[row + 1];
                int w1 = cellHs[row + 1];
                int splitY = cellWs[row];
                int span0 = w0;
                int span1 = w1;
                byte type = entryTypes[segment];
                short typeFlags = bankShorts[type];
                short prevFlags = bankShorts[entryTypes[prevSegment]];
                // Only rows whose projection lies in the view band between scanlines 19 and 108
                // are drawn.
                if (y0 >= 19 && y1 <= 108) {
                    int depth;
                    int fade;
                    if ((depth = depths[row]) > cellW) {
                        // Subtraction binds tighter than the shift, so this is ((depth - cellW) <<
                        // 8) / (4096 - cellW). That is a 0..256 fog weight between cellW and depth
                        // 4096. Example: cellW 2048 and depth 3072 give 262144 / 2048 = 128. cellW
                        // must stay below 4096.
                        fade = (depth - cellW << 8) / (4096 - cellW);
                    } else {
                        fade = 0;
                    }
                    int leftWall = (typeFlags & 0x20) != 0 ? 1 : 0;
                    int rightWall = (typeFlags & 0x10) != 0 ? 1 : 0;
                    // Alternating segments get alternating wall colours, so consecutive segments
                    // can be told apart.
                    int wallColor = (segment & 1) == 0 ? colorHighlight : bonusTimer;
                    int shadedWall = blendColor(cellY, wallColor, fade);
                    screenGraphics.setColor(shadedWall);
                    int bottom = bucketTotal;
                    if (leftWall != 0) {
                        int from;
                        int to;
                        if (x0 < x1) {
                            from = x0;
                            to = x1;
                        } else {
                            from = x1;
                            to = x0;
                            if (x0 > clipX) {
                                barWidth[row] += barX[row] - to;
                                barX[row] = to;
                            }
                        }
                        if (to > clipRight) {
                            to = clipRight;
                        }
                        if (to > clipX) {
                            // When there was no earlier wall to join, the wall is stretched to the
                            // screen edge so no gap is left behind it.
                            if (drewSide == 0 || row == 0) {
                                from = 0;
                            }
                            if ((prevFlags & 0x20) == 0) {
                                from = 0;
                            }
                            if (from < clipX) {
                                from = clipX;
                            }
                            fillClipped(screenGraphics, from, 19, to - from, bottom - 19);
                            clipW += clipX - to;
                            clipX = to;
                        }
                        leftClosed = 1;
                    }
                    if (rightWall != 0) {
                        int outer = x0 + span0;
                        int inner;
                        if ((inner = x1 + span1) > outer) {
                            int swap = outer;
                            outer = inner;
                            inner = swap;
                            // The right wall's inner edge narrows the row window, but only while
                            // it is still inside the current clip.
                            if (swap < clipRight) {
                                barWidth[row] = inner - barX[row];
                            }
                        }
                        if (inner < clipX) {
                            inner = clipX;
                        }
                        if (inner < clipRight) {
                            if (drewSide == 0 || row == 0) {
                                outer = 130;
                            }
                            if ((prevFlags & 0x10) == 0) {
                                outer = 130;
                            }
                            if (outer > clipRight) {
                                outer = clipRight;
                            }
                            fillClipped(screenGraphics, inner, 19, outer - inner, bottom - 19);
                            clipW = inner - clipX;
                        }
                        rightClosed = 1;
                    }
                    drewSide = 1;
                    // Flags 0x80 and 0x40 close a side without drawing a wall, so no floor is
                    // drawn past it.
                    if ((typeFlags & 0x80) != 0) {
                        leftClosed = 1;
                    }
                    if ((typeFlags & 0x40) != 0) {
                        rightClosed = 1;
                    }
                    clipRight = clipX + clipW;
                    if (y0 < y1) {
                        if (y0 < floorY) {
                            floorY = y0 + 1;
                        }
                        barY[row] = floorY;
                    } else if (y0 >= y1) {
                        int y = y0;
                        // Keeps the start of this row below scanlines already painted by nearer
                        // rows.
                        if (y0 >= bucketTotal) {
                            y = bucketTotal - 2;
                        } else if (y >= 108) {
                            y = 106;
                        }
                        if (y1 < 19) {
                            y1 = 19;
                        }
                        if (y >= y1 && barWidth[row] > 0) {
                            // Depth-based fog weight, ((depth + 512) << 8) * 11 >> 16. Example:
                            // depth 3584 gives 1048576 * 11 >> 16 = 176.
                            int floorColor = blendColor(cellX, colorTable3[type], (depths[row] + 512 << 8) * 11 >> 16);
                            // With an open side, look for object entries 4096 or 4097 in this row.
                            // Their presence makes the side floor stop near the road edge instead
                            // of filling to the clip.
                            if (leftClosed == 0 || rightClosed == 0) {
                                hasMarker = 0;
                                int entry = enemyHp[row];
                                int first = objectRange[entry] & 0x7ff;
                                int count = objectRange[entry] >> 11;
                                for (int j = first; j < first + count; j++) {
                                    if (objectEntries[j] == 4097 || objectEntries[j] == 4096) {
                                        hasMarker = 1;
                                        break;
                                    }
                                }
                            }
                            if (leftClosed == 0 && rightClosed == 0 && (typeFlags & 1) != 0) {
                                screenGraphics.setColor(floorColor);
                                fillClipped(screenGraphics, clipX, y1, clipRight - clipX, y0 - y1);
                            } else {
                                if (leftClosed == 0) {
                                    int edge = Math.max(x0, x1) + 6;
                                    int start;
                                    if (hasMarker != 0) {
                                        // A margin of 50/128 of the wider row width is added
                                        // outside the road edge.
                                        start = Math.max(edge - (50 * Math.max(w0, w1) >> 7), clipX);
                                    } else {
                                        start = clipX;
                                    }
                                    int end = Math.min(edge, clipRight);
                                    if (start < end) {
                                        screenGraphics.setColor(floorColor);
                                        fillClipped(screenGraphics, start, y1, end - start, y0 - y1);
                                    }
                                }
                                if (rightClosed == 0) {
                                    int edge = Math.min(x0 + span0, x1 + span1) - 6;
                                    int limit;
                                    if (hasMarker != 0) {
                                        limit = edge + (50 * Math.max(w0, w1) >> 7);
                                    } else {
                                        limit = clipRight;
                                    }
                                    int start = Math.max(edge, clipX);
                                    int end = Math.min(limit, clipRight);
                                    if (start < end) {
                                        screenGraphics.setColor(floorColor);
                                        fillClipped(screenGraphics, start, y1, end - start, y0 - y1);
                                    }
                                }
                            }
                            // 16.16 fixed-point steps per scanline
                            int inv = 65536 / (y1 - y0 - 1);
                            // In this branch y1 <= y0, so the divisor is at least -1 in magnitude
                            // and is never zero. The steps come out negative. Example: y0 100 and
                            // y1 90 give 65536 / -11 = -5957.
                            int dx = (x1 - x0) * inv;
                            int dw = (w1 - w0) * inv;
                            int xFixed = (x0 << 16) + (y - y0) * dx;
                            int wFixed = (w0 << 16) + (y - y0) * dw;
                            // Every second scanline is drawn with a height of 2, so the
                            // interpolation advances two lines per step.
                            int dx2 = dx << 1;
                            int dw2 = dw << 1;
                            if (row < 12) {
                                Image[] nearImages = bg1[bankBytes[0][type]];
                                Image[] farImages = bg1[bankBytes[1][type]];
                                if ((typeFlags & 4) != 0 || (typeFlags & 2) != 0) {
                                    if ((typeFlags & 0x100) != 0 && (typeFlags & 1) != 0) {
                                        drawRoadStrips(die[type] << 1, 512, 0, row);
                                    }
                                    int stripColor = blendColor(cellX, colorAlt[type], (depths[row] + 512 << 8) * 11 >> 16);
                                    screenGraphics.setColor(stripColor);
                                }
                                int stripScale = 0;
                                if ((typeFlags & 4) != 0 || (typeFlags & 2) != 0) {
                                    stripScale = (die[type] << 12) / cellH;
                                }
                                while (y >= y1) {
                                    int w;
                                    // Width is clamped to 40..406, the range of strip widths the
                                    // backdrop sheet holds.
                                    if ((w = wFixed >> 16) < 40) {
                                        w = 40;
                                    } else if (w > 406) {
                                        w = 406;
                                    }
                                    int clampedW = w;
                                    // 341 / 4096 is just under 1/12, which snaps the width down to
                                    // a 12-pixel step. Example: w 100 gives 60 * 341 >> 12 = 4,
                                    // and tileW = 88.
                                    int level = (w - 40) * 341 >> 12;
                                    int tileW = 40 + level * 12;
                                    int drawW = tileW;
                                    int extra = tileW - clampedW;
                                    // The strip is narrower than the span (extra is not positive).
                                    // It is centred, then shifted by the skew.
                                    int drawX = (xFixed >> 16) - (extra >> 1) - (extra * tilt >> 12);
                                    if ((typeFlags & 4) != 0 || (typeFlags & 2) != 0) {
                                        int center = drawX + (drawW >> 1);
                                        int gap = stripScale * drawW >> 12;
                                        if ((typeFlags & 8) != 0) {
                                            // Small per-scanline jitter from the noise buffer
                                            // (randomInt(-3, 3)) gives flag 8 strips a ragged gap.
                                            gap += buffer[y % buffer.length];
                                        }
                                        if ((typeFlags & 4) != 0 && leftClosed == 0) {
                                            fillClipped(screenGraphics, clipX, y, center - clipX - (gap >> 1) + 1, 2);
                                        }
                                        if ((typeFlags & 2) != 0 && rightClosed == 0) {
                                            fillClipped(screenGraphics, center + (gap >> 1) - 1, y, clipRight - center - (gap >> 1) + 1, 2);
                                        }
                                    }
                                    int srcX = 0;
                                    int overLeft;
                                    // The strip is trimmed to this row's window. srcX skips the
                                    // hidden left part of the source image.
                                    if ((overLeft = drawX - barX[row]) < 0) {
                                        drawW += overLeft;
                                        srcX = 0 - overLeft;
                                        drawX = barX[row];
                                    }
                                    int overRight;
                                    if ((overRight = barX[row] + barWidth[row] - (drawX + drawW)) < 0) {
                                        drawW += overRight;
                                    }
                                    // Flag 1 marks a plain floor that was already filled, so no
                                    // backdrop strip is drawn.
                                    if ((typeFlags & 1) != 0) {
                                        drawW = 0;
                                    }
                                    if (drawW > 0) {
                                        // Scanlines above splitY use the second tileset, and the
                                        // rest use the first.
                                        if (y < splitY) {
                                            drawBackdrop(nearImages[level], bankBytes[0][type], level, srcX, drawW, drawX, y);
                                        } else {
                                            drawBackdrop(farImages[level], bankBytes[1][type], level, srcX, drawW, drawX, y);
                                        }
                                    }
                                    y -= 2;
                                    xFixed -= dx2;
                                    wFixed -= dw2;
                                }
                                // Records the topmost painted line as the new floor for farther
                                // rows.
                                bucketTotal = y + 2;
                            } else {
                                bucketTotal = y1;
                            }
                        }
                    }
                }
            }
            prevSegment = segment;
            segment = nextIndex(segment);
        }
        barX[8] = clipX;
        barWidth[8] = clipW;
    }

    private static void drawBackdrop(Image image, int tileset, int level, int srcX, int width, int x, int y) {
        Image sheet = backImage;
        // strips of growing width are packed one after another in the backdrop sheet
        int levelOffset = (80 + (level - 1) * 12) * level >> 1;
        int offset = levelOffset + tileset * spanBetween(40, 406);
        drawRegion(screenGraphics, sheet, srcX + offset, 0, width, 2, 0, x, y, 20);
    }

    private static void randomizeNoise() {
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = (byte) DataReader.randomInt(-3, 3);
        }
    }

    private static void updateVehicle(int steps) {
        Actor actor = player;
        // Eases pageIndex toward the target by steps / 4096 of the gap. A steps value of 4096 or
        // more snaps it, and 1024 moves it a quarter. The result is then clamped to ±150.
        pageIndex += Math.min(Math.max(steps, 0), 4096) * ((-actor.verticalSpeed >> 4) - pageIndex) >> 12;
        if (Math.abs(pageIndex) > 150) {
            pageIndex = (pageIndex >= 0 ? 1 : -1) * 150;
        }
        if (!cinematicMode) {
            if (nitroTimer <= 0L && pauseTimer <= 0L) {
                camY2 += Math.min(Math.max(frameDelta << 3, 0), 4096) * (350 - camY2) >> 12;
            } else if (nitroTimer > 0L) {
                // The camera pulls back in proportion to the remaining nitro time. The long maths
                // avoids overflow, and nitroTimer 9420 gives 1150.
                camY2 = 350 + (int) (800L * nitroTimer / 9420L);
            } else {
                camY2 = 350;
            }
        } else if (actor.recoverTimer > 0) {
            boostTimer += Math.min(Math.max(steps << 3, 0), 4096) * (148 - boostTimer) >> 12;
        } else {
            int offset = actor.cameraPull;
            if ((actor.stateFlags & 0x100) != 0) {
                offset = 0;
            }
            camY2 = Math.min(400, camY2 + (Math.min(Math.max(steps << 4, 0), 4096) * (offset + 350 - camY2) >> 12));
            boostTimer = 128;
            boostLevel = boostTimer << 12;
        }
        camUnit = actor.segment;
        // The camera sits 850 units behind the actor. A negative result steps back one segment and
        // adds 512.
        headingOffset = actor.segmentPos - 850;
        if (headingOffset < 0) {
            headingOffset += 512;
            camUnit = prevIndex(camUnit);
            anim = -(angleX[actor.segment] * actor.segmentPos >> 9);
            cosTilt = actor.height;
            // Index 512 - a is a quarter turn of the 2048-entry table, so it reads the cosine of
            // a.
            cosTilt -= DataReader.sinTable[512 - anim & 0x7FF] << 9 >> 12;
            cosTilt -= DataReader.sinTable[512 - (anim + angleX[player.segment]) & 0x7FF] * actor.segmentPos >> 12;
        } else {
            anim = angleX[actor.segment] * (512 - actor.segmentPos) >> 9;
            cosTilt = actor.height - (DataReader.sinTable[512 - anim & 0x7FF] * actor.segmentPos >> 12);
        }
        cosTilt += pageIndex;
        bankAngle += Math.min(Math.max(steps << 3, 0), 4096) * (angle[camUnit] - bankAngle) >> 12;
        int scrollX = baseTick + (angleX[actor.segment] * actor.segmentPos >> 9);
        int scrollY = cameraY2 + (angle[actor.segment] * actor.segmentPos >> 9);
        for (int layer = 0; layer < tilesLH.length; layer++) {
            byte tile;
            if ((tile = tilesLH[layer][actor.segment]) >= 0) {
                // Parallax: the scaled scroll is wrapped to 0..2047 and mapped onto the 130-pixel
                // width. Example: 1024 gives 65.
                bonusOrder[tile] = 130 * ((scrollX << 7) * layerStep[tile] >> 12 & 0x7FF) >> 11;
                int offset = layerHeights[tile];
                if ((layerFlags[tile] & 2) != 0) {
                    offset = 42 - tileImages[tile].getHeight() - offset;
                }
                if (hasBonus && layer > 0) {
                    layerOffsetY[tile] = offset + ((scrollY << 7) * layerStepY[tile] >> 12);
                } else {
                    layerOffsetY[tile] = offset;
                }
            }
        }
        for (int i = 0; i < bankCount; i++) {
            barOffsets[i] = effectY[i] + (130 * ((scrollX - barTimers[i] << 7) * effectDelays[i] >> 12 & 0x7FF) >> 11);
            // effectY can push the sum past the width, so one wrap brings it back into 0..129.
            if (barOffsets[i] >= 130) {
                barOffsets[i] -= 130;
            }
        }
        cameraShift = 130 * ((scrollX << 7) * 256 >> 12 & 0x7FF) >> 11;
    }

    private static boolean isSameLane(Actor actor, Actor actor2) {
        return Math.abs(actor.segment - actor2.segment) <= 1;
    }

    private static void updateWorld(int steps) {
        Actor[] actorList = actors;
        Actor[] enemyList = enemies;
        Actor playerActor = player;
        int[] states = cellState;
        short count = objectCount;
        short[] entries = objectEntries;
        if (timerPending) {
            updatePlayerTimer();
        }
        if (effectsOn) {
            // && binds before ||, so this is true when paused with jumpState 0, or when the
            // segment kind has bit 2.
            playerOnRoad = paused && player.jumpState == 0 || (entryKinds[player.segment] & 2) != 0;
            updateEffects(steps);
        }
        Actor[] doneList = doneEntities;
        for (int i = 0; i < count; i++) {
            if (states[i] > 0) {
                // In modes 2 and 3, entries whose 0x7000 field is 0x6000 do not count down.
                if ((flags[5] != 2 || (entries[i] & 0x7000) != 24576) && (flags[5] != 3 || (entries[i] & 0x7000) != 24576)) {
                    states[i] -= steps;
                    if (states[i] <= 0) {
                        states[i] = 0;
                        int typeIndex = objectTypeIdx[entries[i] & 0x7FF] & 0xFF;
                        // Only entries whose field is 0x3000, with cell flag 4, spawn anything
                        // when their timer runs out. Layout 9 spawns an object, 11 spawns a bonus,
                        // and 10 and 14 use trySpawn.
                        if ((entries[i] & 0x7000) == 12288 && (cellFlags[typeIndex] & 4) != 0) {
                            if ((cellLayout[typeIndex] & 0x1F) == 9) {
                                Actor.spawnObject(objectValues[entries[i] & 0x7FF], bodyOffsets[typeIndex], i);
                            } else if ((cellLayout[typeIndex] & 0x1F) != 10 && (cellLayout[typeIndex] & 0x1F) != 14) {
                                if ((cellLayout[typeIndex] & 0x1F) == 11) {
                                    Actor.spawnBonus(objectValues[entries[i] & 0x7FF], bodyOffsets[typeIndex], i);
                                }
                            } else {
                                // retry on the next update when nothing could be spawned
                                if (!Actor.trySpawn(typeIndex, i)) {
                                    states[i] += steps;
                                }
                            }
                        }
                    }
                }
            } else if (states[i] < 0) {
                // Negative timers count back up and stop at 0.
                states[i] += steps;
                states[i] = Math.min(states[i], 0);
            }
        }
        for (int i = 0; i < doneList.length; i++) {
            if (doneList[i].active) {
                if (doneList[i].kind == 3) {
                    doneList[i].updateObstacle(steps);
                } else if (doneList[i].kind == 4 || doneList[i].kind == 5) {
                    doneList[i].updateMover(steps);
                } else if (doneList[i].kind == 6) {
                    doneList[i].updateHazard(steps);
                }
            }
        }
        playerActor.updatePlayer(steps);
        playerActor.updatePhysics(steps);
        if (enemyList != null) {
            for (int i = 0; i < enemyList.length; i++) {
                enemyList[i].updateAI(steps);
                enemyList[i].updatePhysics(steps);
            }
        }
        // Walks the odd indices two per update and wraps back to 1.
        updateSlot += 2;
        if (updateSlot >= enemyList.length) {
            updateSlot = 1;
        }
        Actor[] projectiles = allCars;
        for (int i = 0; i < projectiles.length; i++) {
            if (projectiles[i].active) {
                projectiles[i].updateProjectile(steps);
                projectiles[i].updatePhysics(steps);
            }
        }
        if (flags[5] == 3) {
            Actor[] specials = enemies2;
            for (int i = 0; i < specials.length; i++) {
                if (specials[i].active) {
                    specials[i].updateSpecial(steps);
                    specials[i].updatePhysics(steps);
                }
            }
        }
        Actor[] shots = allCars;
        for (int i = 0; i < shots.length; i++) {
            if (shots[i].active && shots[i].deadTimer == 0) {
                // Modes 4, 102 and 105..107 are not steered here.
                if (shots[i].mode != 4 && shots[i].mode != 102 && (shots[i].mode < 105 || shots[i].mode > 107)) {
                    shots[i].steer(steps);
                }
                for (int j = 0; j < shots.length; j++) {
                    boolean near = isSameLane(shots[i], shots[j]);
                    if (shots[j].active && shots[i].deadTimer == 0 && near && shots[i].owner != shots[j].owner
                            && (shots[i].mode != 1 || shots[i].behavior != 2) && (shots[j].mode != 1 || shots[j].behavior != 2)
                            && shots[i].mode != 4 && shots[j].mode != 4 && (shots[i].mode < 105 || shots[i].mode > 107)
                            && (shots[j].mode < 105 || shots[j].mode > 107) && shots[i].mode != 102 && shots[j].mode != 102) {
                        shots[i].collideProjectile(shots[j]);
                    }
                }
                if (shots[i].active && shots[i].deadTimer == 0) {
                    for (int j = 0; j < actorList.length; j++) {
                        // Behaviour 6 hits only actors of its own owner. Other shots hit other
                        // owners, or their own owner when in mode 101/102 or when not behaviour 2
                        // and more than 200 away. Mode 4 hits only its target index.
                        if (isSameLane(shots[i], actorList[j]) && (shots[i].behavior != 6 || shots[i].owner == actorList[j].owner)
                                && (shots[i].behavior == 6 || shots[i].owner != actorList[j].owner || shots[i].mode == 101
                                || shots[i].mode == 102 || shots[i].behavior != 2 && Actor.distance(actorList[j], shots[i]) > 200)
                                && (shots[i].mode != 4 || shots[i].target == j)) {
                            actorList[j].hitBy(shots[i]);
                        }
                    }
                }
            }
        }
        if (flags[5] == 3) {
            Actor[] specials = enemies2;
            for (int i = 0; i < specials.length; i++) {
                if (specials[i].active && specials[i].deadTimer == 0 && specials[i].delay == 0) {
                    for (int j = 0; j < actorList.length; j++) {
                        if (actorList[j].spawnFrame <= currentFrame && isSameLane(specials[i], actorList[j])) {
                            actorList[j].hitBy(specials[i]);
                        }
                    }
                }
            }
        }
        for (int i = 0; i < doneList.length; i++) {
            if (doneList[i].active) {
                for (int j = 0; j < actorList.length; j++) {
                    if (isSameLane(doneList[i], actorList[j])) {
                        actorList[j].touch(doneList[i]);
                    }
                }
            }
        }
        // Actors are steered and collided last to first, and each is finished before the next.
        for (int i = actorList.length - 1; i >= 0; i--) {
            actorList[i].steer(steps);
            for (int j = actorList.length - 1; j >= 0; j--) {
                boolean near = isSameLane(actorList[i], actorList[j]);
                if (i != j && near) {
                    actorList[i].collide(actorList[j]);
                }
            }
            actorList[i].finishUpdate();
        }
        sortUnits();
        assignLaneIndex();
        if (penaltyTimer > 0) {
            penaltyTimer -= steps;
            if (penaltyTimer < 0) {
                penaltyTimer = 0;
            }
        }
        // Scales steps by 1000/4096. Example: 4096 gives 1000.
        updateVehicle(steps * 1000 >> 12);
        advanceBolt(steps);
        if (boltActive) {
            randomRangeA -= steps;
            if (randomRangeA <= 0) {
                triggerFlash();
            }
        }
        if (paused && !isTrailing()) {
            updateSparks(steps);
        }
        advancePalette();
    }

    private static void assignLaneIndex() {
        Actor[] projectiles = allCars;
        for (int i = 0; i < projectiles.length; i++) {
            // Only mode 1 and 105 projectiles retarget. Mode 105 does not change its owner's
            // target.
            if (projectiles[i].active && projectiles[i].mode != 0 && (projectiles[i].mode == 1 || projectiles[i].mode == 105)) {
                int target = Actor.pickTarget(actors[projectiles[i].owner]);
                projectiles[i].target = target;
                if (projectiles[i].mode != 105) {
                    actors[projectiles[i].owner].target = target;
                }
            }
        }
    }

    static int getSpeedLimit(int stepIdx, short id) {
        // For id 4096 the current segment is used, and for any other id the previous one.
        byte typeIdx = entryTypes[id != 4096 ? Actor.offsetSegment(stepIdx, -1) : stepIdx];
        short typeFlags = bankShorts[typeIdx];
        if ((typeFlags & 2) == 0 && (typeFlags & 4) == 0) {
            // Segments with no strips allow 120/128 of cellH, and the others allow 100/128.
            // Example: cellH 128 gives 120 or 100.
            return 120 * cellH >> 7;
        }
        return 100 * cellH >> 7;
    }
}
