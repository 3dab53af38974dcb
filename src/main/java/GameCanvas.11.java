import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    static final byte[] speedSteps = {10, 8, 6, 4, 2, 0};
    static int[] bonusLimits;
    static Graphics screenGraphics = null;
    static int frameDelta2 = 0;
    static long frameMark = 0L;
    static boolean fullRedraw;
    static int swapIndexA;
    static int swapIndexB;
    static int raceState;
    static boolean hudRedraw;
    static int[] rankOrder;
    static int[] rankSlotX;
    static int modeScore;
    static int menuSelection;
    static int menuScroll;
    static int menuTimer;
    static byte[] gameConfig;
    static int[] raceTotals;
    static boolean soundOn;
    static boolean vibrationOn;
    static long pauseTime;
    static int bonusTimer;
    static int bonusScore;
    static boolean bonusHighlight;
    static int scoreRedrawTimer;
    static int lastScoreThousands;
    static Sprite fontSprite;
    static Sprite iconSprite;
    static Sprite[] sprites;
    static int[] bestTimes;
    static byte[][][] levelData;
    static Sprite itemSprite;
    static Sprite rankSprite;
    static byte[][] texts;
    static int projectionScale;
    static int cameraHeight;
    static int cameraPitch;
    static int cameraYaw;
    static int cameraSegment;
    static int cameraDepth;
    static int cameraOffsetX;
    static short[] segmentData;
    static byte[] segmentTypes;
    static int segmentTotal;
    static byte trackTheme;
    static byte trackVariant;
    static int startSegment;
    static int startOffset;
    static int roadHalfWidth;
    static int segmentCount;
    static int finishProgress;
    static int[] segmentPitch;
    static int[] segmentYaw;
    static byte[] mapPointX;
    static byte[] mapPointY;
    static Sprite minimapSprite;
    static boolean minimapMirrored;
    static int minimapWidth;
    static int lapBannerTimer;
    static int[] stateDurations;
    static int[] stateDurationScale;
    static int firstVisibleSegment;
    static int[] sliceSegment;
    static int[] sliceX;
    static int[] sliceDepth;
    static int[] sliceHeight;
    static int[] sliceDirX;
    static int[] sliceDirDepth;
    static int[] sliceDirHeight;
    static short[] sliceMarks;
    static int[] sliceScale;
    static int[] sliceScreenX;
    static int[] sliceScreenY;
    static int[] sliceHorizonY;
    static int[] sliceScreenWidth;
    static Actor[] racers;
    static int[] raceOrder;
    static Actor player;
    static Actor[] rivals;
    static byte[] hintShownCount;
    static int finalLap;
    static int modeCounter;
    static int shownModeCounter;
    static byte[] textBuffer;
    static boolean[] racerIconDirty;
    static int racerCount;
    static int hintTimer;
    static int currentHint;
    static int shownItem;
    static int shownItemCount;
    static int scoreTextWidth;

    private static void drawHud() {
        int iconsDirty = 0;
        Actor[] list = racers;
        Actor self = player;
        if (gameConfig[5] != 3 && raceState == 3) {
            for (int racer = 0; racer < racerCount; racer++) {
                // rankOrder is the slot order shown on screen. At most one out-of-place racer is
                // handed to swapRankSlots per frame, with swapIndexA >= swapIndexB.
                if (rankOrder[list[racer].rank] != racer) {
                    swapIndexA = list[racer].rank;
                    for (int rank = 0; rank < racerCount; rank++) {
                        if (rankOrder[rank] == racer) {
                            swapIndexB = rank;
                            break;
                        }
                    }
                    if (swapIndexA < swapIndexB) {
                        int tmp = swapIndexB;
                        swapIndexB = swapIndexA;
                        swapIndexA = tmp;
                    }
                    swapRankSlots();
                    break;
                }
            }
        }
        for (int racer = 0; racer < list.length; racer++) {
            Actor current = list[racer];
            // Racers in states 5, 6 and 9 show a timer meter. Their dirty flag stays set until the
            // slot is drawn while out of those states.
            if (racerIconDirty[racer] || current.state == 5 || current.state == 6 || current.state == 9) {
                racerIconDirty[racer] = true;
                iconsDirty = 1;
            }
        }
        int partial;
        // Partial mode repaints only the dirty icon slots. Otherwise the whole top strip is
        // repainted from its background first.
        if ((partial = !fullRedraw && !hudRedraw && raceState == 3 ? 1 : 0) == 0 || iconsDirty != 0) {
            hudRedraw = false;
            if (gameConfig[5] != 3) {
                updateRankSlots();
            }
            clipTo(screenGraphics, 0, 0, 130, 19);
            if (partial == 0) {
                sprites[15].draw(screenGraphics, 0, 65, 0, 0, 0, 0);
                clipTo(screenGraphics, 0, 0, 130, 18);
            }
            if (partial != 0) {
                for (int slot = 0; slot < racerCount; slot++) {
                    if (racerIconDirty[rankOrder[slot]]) {
                        clipTo(screenGraphics, rankSlotX[slot] - 9 - 1, 0, 20, 19);
                        sprites[15].draw(screenGraphics, 0, 65, 0, 0, 0, 0);
                    }
                }
            }
            if (gameConfig[5] == 3) {
                clipTo(screenGraphics, 0, 0, 130, 38);
                sprites[15].draw(screenGraphics, 2, 46, 0, 0, 0, 0);
            } else {
                clipTo(screenGraphics, 0, 0, 130, 38);
                sprites[15].draw(screenGraphics, 2, 44 + player.rank * 19, 0, 0, 0, 0);
            }
            clipTo(screenGraphics, 0, 0, 130, 38);
            // With gameConfig[5] equal to 3, the HUD shows two team columns, team 0 at the left
            // and any other team at the right, instead of rank slots.
            if (gameConfig[5] == 3) {
                for (int racer = 0; racer < list.length; racer++) {
                    int iconX;
                    int scoreX;
                    if (list[racer].team == 0) {
                        iconX = 48;
                        scoreX = 80;
                    } else {
                        iconX = 95;
                        scoreX = 127;
                    }
                    clipTo(screenGraphics, scoreX - 20, 5, 20, 10);
                    sprites[15].draw(screenGraphics, 0, 65, 0, 0, 0, 0);
                    clipTo(screenGraphics, 0, 0, 130, 38);
                    int icon = list[racer].iconIndex;
                    if (list[racer].effectTimer > 0 && list[racer].effectType == 2) {
                        icon = 5;
                    }
                    sprites[9].draw(screenGraphics, icon, iconX, 10, 0, 0, 0);
                    if (list[racer].state == 5 || list[racer].state == 6 || list[racer].state == 9) {
                        clipTo(screenGraphics, iconX - 9 - 1, 0, 20, 19);
                        // The meter shows the time left in the state, out of that state's scale.
                        Actor.drawMeter(sprites[62], 0, iconX, 10, stateDurations[list[racer].state] - list[racer].stateTime, stateDurationScale[list[racer].state]);
                        clipTo(screenGraphics, 0, 0, 130, 38);
                    }
                    setText((byte[]) null);
                    appendNumber(list[racer].score, false);
                    drawText(textBuffer, 64, scoreX, 10, 10, 0);
                }
            } else {
                for (int slot = 0; slot < list.length; slot++) {
                    Actor current;
                    if ((current = list[rankOrder[slot]]).state != 5 && current.state != 6 && current.state != 9) {
                        racerIconDirty[rankOrder[slot]] = false;
                    }
                    int icon = current.iconIndex;
                    if (current.effectTimer > 0 && current.effectType == 2) {
                        icon = 5;
                    }
                    sprites[9].draw(screenGraphics, icon, rankSlotX[slot], 9, 0, 0, 0);
                    if (racerIconDirty[rankOrder[slot]]) {
                        clipTo(screenGraphics, rankSlotX[slot] - 9 - 1, 0, 20, 19);
                        Actor.drawMeter(sprites[62], 0, rankSlotX[slot], 9, stateDurations[current.state] - current.stateTime, stateDurationScale[current.state]);
                        clipTo(screenGraphics, 0, 0, 130, 38);
                    }
                }
            }
            // The lap shown is clamped to 0..finalLap; with finalLap 2 it reads at most 3/3.
            int lap = Math.max(Math.min(player.lap, finalLap), 0);
            setText((byte[]) null);
            appendNumber(lap + 1, true);
            appendChar('/');
            appendNumber(finalLap + 1, true);
            drawText(textBuffer, 513, 29, 10, 10, 0);
        }
        int item = self.heldItem;
        int itemIcon = self.heldItem;
        if (fullRedraw || player.rank != player.previousRank) {
            if (!fullRedraw) {
                clipTo(screenGraphics, 4, 108, 37, 22);
            } else {
                clipTo(screenGraphics, 0, 108, 130, 22);
            }
            sprites[15].draw(screenGraphics, 7, 65, 108, 0, 0, 0);
        }
        // Once the player has finished, the item, score, banner and rank areas below are no longer
        // drawn.
        if (player.lap > finalLap) {
            return;
        }
        if (player.lap <= finalLap) {
            if (item != -1 && (fullRedraw || shownItem != item || shownItemCount != self.heldItemCount)) {
                shownItem = itemIcon;
                shownItemCount = self.heldItemCount;
                // Item ids above 5 share icon 5. Item 0 held more than once uses icon 6.
                if (item > 5) {
                    itemIcon = 5;
                }
                if (self.heldItem == 0 && self.heldItemCount > 1) {
                    itemIcon = 6;
                }
                clipTo(screenGraphics, 50, 104, 31, 31);
                sprites[15].draw(screenGraphics, 7, 65, 108, 0, 0, 0);
                itemSprite.draw(screenGraphics, itemIcon, 65, 119, 0, 0, 0);
            }
            if (item == -1) {
                if (shownItem >= 0) {
                    clipTo(screenGraphics, 50, 104, 31, 31);
                    sprites[15].draw(screenGraphics, 7, 65, 108, 0, 0, 0);
                    shownItem = -1;
                    self.heldItemCount = -1;
                }
                // A hint is counted when its item is used up and stops showing after 5 counts.
                if (currentHint >= 0 && hintShownCount[currentHint] < 5) {
                    hintShownCount[currentHint]++;
                }
                currentHint = -1;
                hintTimer = 0;
            } else {
                // Each hint is shown only for the first few pickups of its item
                if (self.itemCooldown <= 0 && hintTimer < 12288) {
                    int hint;
                    currentHint = hint = Actor.hintIndex(item);
                    if (hintShownCount[hint] < 5) {
                        clipTo(screenGraphics, 0, 19, 130, 89);
                        drawText(Actor.hintText(item), 64, 65, 101, 3, 0);
                    }
                }
                if (self.itemCooldown <= 0) {
                    // The hint stays up until 12288 units of frame time have passed with no item
                    // cooldown.
                    hintTimer += frameDelta2;
                }
            }
        }
        // Besides full redraws, the score is refreshed after scoreRedrawTimer passes 500 and on
        // every frame of a bonus count.
        if ((fullRedraw || scoreRedrawTimer > 500 || bonusTimer > 0) && gameConfig[5] != 3) {
            drawScore();
            scoreRedrawTimer = 0;
        }
        if (gameConfig[5] == 3) {
            if (fullRedraw || modeCounter != shownModeCounter) {
                clipTo(screenGraphics, 90, 108, 33, 22);
                sprites[15].draw(screenGraphics, 7, 65, 108, 0, 0, 0);
            }
            if (fullRedraw || modeCounter != shownModeCounter) {
                clipTo(screenGraphics, 0, 108, 130, 22);
                drawText(texts[27], 64, 120, 128, 10, 0);
                sprites[15].draw(screenGraphics, 3, 123, 118, 0, 0, 0);
            }
            if (fullRedraw || modeCounter != shownModeCounter) {
                clipTo(screenGraphics, 0, 0, 130, 130);
                setText((byte[]) null);
                appendNumber(modeCounter, false);
                drawText(textBuffer, 64, 107, 118, 10, 0);
                shownModeCounter = modeCounter;
            }
        }
        if (lapBannerTimer > 0 && self.lap <= finalLap && self.lap > 0) {
            clipTo(screenGraphics, 0, 19, 130, 89);
            int slide = FixedMath.curve(24576 - lapBannerTimer, 32, 24576);
            Actor.drawMeter(sprites[11], 2, 140 - slide, 96, lapBannerTimer % 4096, 4096);
            // Banner frames start at lap 1, and the condition above keeps self.lap above 0, so the
            // index is never negative.
            sprites[11].draw(screenGraphics, -1 + self.lap, 140 - slide, 96, 0, 0, 0);
        }
        if (fullRedraw || player.rank != player.previousRank) {
            clipTo(screenGraphics, 0, 108, 130, 22);
            rankSprite.draw(screenGraphics, 0 + player.rank, 4, 119, 0, 0, 0);
        }
        if (fullRedraw || scoreRedrawTimer == 0) {
            // This corner is repainted on a full redraw and whenever scoreRedrawTimer is 0, which
            // includes the frame right after drawScore.
            clipTo(screenGraphics, 122, 123, 8, 7);
            sprites[15].draw(screenGraphics, 1, 122, 123, 0, 0, 0);
        }
    }

    private static void drawScore() {
        int lap = player.lap;
        int anchor = 64;
        int score = 0;
        int visible = 1;
        if (gameConfig[5] == 2) {
            score = modeScore;
        } else {
            // Blink while the bonus is being counted
            if (bonusTimer > 0 && bonusTimer % 2048 < 1024) {
                visible = 0;
            }
            // While racing, the total is the sum of lap scores up to the current lap. After the
            // finish, raceTotals[5] is used.
            if ((lap = Math.max(lap, 0)) > finalLap) {
                score = raceTotals[5];
            } else {
                for (int l = 0; l <= lap; l++) {
                    score += player.lapScores[l];
                }
            }
            if (bonusTimer > 0) {
                score = bonusScore;
                if (bonusHighlight) {
                    anchor = 513;
                }
            }
        }
        if (bonusTimer <= 0 && player.lap <= finalLap) {
            int thousands;
            // Outside a bonus count, the score is redrawn only when its thousands change; 12345 to
            // 12999 causes no redraw unless fullRedraw is set.
            if ((thousands = score / 1000) == lastScoreThousands && !fullRedraw) {
                return;
            }
            lastScoreThousands = thousands;
        }
        clipTo(screenGraphics, 92, 108, 38, 15);
        sprites[15].draw(screenGraphics, 7, 65, 108, 0, 0, 0);
        setText((byte[]) null);
        appendScore(score, false);
        if (visible != 0) {
            drawText(textBuffer, anchor, 92, 120, 6, 0);
            // The width is kept from the last visible draw, so the meter below still has a width
            // on hidden frames.
            scoreTextWidth = textWidth(anchor);
        }
        if (bonusTimer > 4096 && lap > 1 && bonusHighlight && gameConfig[5] != 2) {
            clipTo(screenGraphics, 92, 108, scoreTextWidth, 15);
            // Runs only while bonusTimer exceeds 4096. Example: 6144 shows 2048 of 4096.
            Actor.drawMeter(sprites[22], 2, 92 + (scoreTextWidth >> 1), 120, 8192 - bonusTimer, 4096);
        }
    }

    private static void drawMinimap() {
        if (minimapMirrored) {
            minimapSprite.drawTransformed(screenGraphics, 0, 0, 90 + minimapWidth, 31, 1, 0, 0);
            sprites[12].draw(screenGraphics, 55, 90 + minimapWidth - mapPointX[0], 31 + mapPointY[0], 0, 0, 0);
        } else {
            minimapSprite.drawTransformed(screenGraphics, 0, 0, 90, 31, 0, 0, 0);
            sprites[12].draw(screenGraphics, 55, 90 + mapPointX[0], 31 + mapPointY[0], 0, 0, 0);
        }
        screenGraphics.setColor(255);
        if (rivals != null) {
            for (int i = 0; i < rivals.length; i++) {
                drawMinimapMarker(rivals[i].segment, rivals[i].segmentOffset);
            }
        }
        // The player's red marker is drawn after the rivals' blue ones so it stays on top.
        screenGraphics.setColor(16711680);
        drawMinimapMarker(player.segment, player.segmentOffset);
    }

    private static void drawMinimapMarker(int segment, int offset) {
        int previous = previousSegment(segment);
        int x = mapPointX[segment];
        int previousX = mapPointX[previous];
        if (minimapMirrored) {
            // The mirrored map is drawn from x = 90 + minimapWidth, so points are flipped as
            // minimapWidth - x to match.
            x = minimapWidth - x;
            previousX = minimapWidth - previousX;
        }
        int dx = x - previousX;
        int dy = mapPointY[segment] - mapPointY[previous];
        // Interpolate between the two map points by the offset within the segment (1/512 units)
        int px = 90 + (dx * offset >> 9) + previousX;
        int py = 31 + (dy * offset >> 9) + mapPointY[previous];
        fillBox(screenGraphics, px - 2, py - 2, 5, 5);
    }

    /** Overall race progress: laps, segments and offset within the segment, in 1/512 units. */
    static int raceProgress(Actor racer) {
        // Example: 100 segments, lap 1, segment 3, offset 200 gives 100*512 + 1536 + 200 = 52936.
        // This assumes segmentOffset stays below 512.
        return segmentCount * (racer.lap << 9) + (racer.segment << 9) + racer.segmentOffset;
    }

    private static void updateRanking() {
        Actor[] list = racers;
        for (int i = 0; i < list.length; i++) {
            // previousRank is snapshotted before any swap; drawHud compares the two to decide
            // whether the rank icon needs redrawing.
            list[i].previousRank = list[i].rank;
            // Progress freezes once a racer is past finalLap, so finishers keep their last value.
            if (list[i].lap <= finalLap) {
                list[i].progress = raceProgress(list[i]);
            }
        }
        for (int i = 0; i < list.length; i++) {
            Actor racer;
            if ((racer = list[i]).lap <= finalLap) {
                // Keeps raceOrder[r.rank] == r.index by swapping ranks with the racer ahead. The
                // swapping stops at any racer who has finished, so finishers are never passed on
                // progress.
                while (racer.rank > 0 && list[raceOrder[racer.rank - 1]].lap <= finalLap && list[raceOrder[racer.rank - 1]].progress < racer.progress) {
                    Actor other = list[raceOrder[racer.rank - 1]];
                    racer.rank--;
                    other.rank++;
                    raceOrder[racer.rank] = racer.index;
                    raceOrder[other.rank] = other.index;
                }
                // Near the finish, racers that already finished drop behind
                if (racer.progress > finishProgress - 1024) {
                    while (racer.rank < raceOrder.length - 1 && list[raceOrder[racer.rank + 1]].lap > finalLap) {
                        Actor other = list[raceOrder[racer.rank + 1]];
                        racer.rank++;
                        other.rank--;
                        raceOrder[racer.rank] = racer.index;
                        raceOrder[other.rank] = other.index;
                    }
                }
            }
        }
    }

    private static void projectRoad() {
        int midDepth = 0;
        int endX = 0;
        int endDepth = 0;
        int endHeight = 0;
        int segment = cameraSegment;
        int pitch = cameraPitch;
        int yaw = segmentYaw[segment] - cameraYaw;
        int x = -cameraOffsetX;
        int depth = -cameraDepth;
        int baseHeight = -cameraHeight;
        // Angles run 2048 to a turn, so sinTable[512 - a & 0x7ff] is the cosine of a. The climb is
        // the player's offset along its segment, scaled by that segment's slope relative to the
        // camera.
        int climb = player.segmentOffset * FixedMath.sinTable[512 - (segmentYaw[player.segment] - cameraYaw) & 0x7ff] >> 12;
        if (player.segment != cameraSegment) {
            // When the camera trails on another segment, that whole segment (512 units) is also
            // climbed, so the road is drawn from the player's ground level.
            climb += FixedMath.sinTable[512 - (segmentYaw[cameraSegment] - cameraYaw) & 0x7ff] << 9 >> 12;
        }
        int playerHeight = player.height;
        if ((player.flags & 0x100) != 0) {
            playerHeight = 0;
        }
        int height = baseHeight - (climb + playerHeight);
        firstVisibleSegment = segment;
        int roadWidth = roadHalfWidth << 1;
        int slice;
        for (slice = 0; slice < 8; slice++) {
            sliceMarks[slice] = 0;
            int dirX = -FixedMath.sinTable[512 - pitch & 0x7ff];
            int dirDepth = FixedMath.sinTable[pitch & 0x7ff] * FixedMath.sinTable[yaw & 0x7ff] >> 12;
            short dirHeight = FixedMath.sinTable[512 - yaw & 0x7ff];
            sliceSegment[slice] = segment;
            sliceX[slice] = x;
            sliceDepth[slice] = depth;
            sliceHeight[slice] = height;
            sliceDirX[slice] = dirX;
            sliceDirDepth[slice] = dirDepth;
            sliceDirHeight[slice] = dirHeight;
            int startX = x - roadHalfWidth;
            int startDepth = depth;
            int startHeight = height;
            // The table is scaled by 4096, so dir << 9 >> 12 advances exactly one 512-unit segment
            // per slice.
            x += dirX << 9 >> 12;
            depth += dirDepth << 9 >> 12;
            height += dirHeight << 9 >> 12;
            endX = x - roadHalfWidth;
            endDepth = depth;
            endHeight = height;
            midDepth = startDepth + (endDepth - startDepth >> 1);
            sliceScreenWidth[slice] = 0;
            sliceScale[slice] = 0;
            // A slice ending in front of the near plane (depth 370) keeps width and scale 0, which
            // marks it as not drawn.
            if (endDepth >= 370) {
                // Clip the slice start against the near plane
                if (startDepth < 370) {
                    // Fraction of the slice hidden behind the near plane, in 1/4096. For example,
                    // start 170 and end 570 give (200 << 12) / 400 = 2048, so the start moves
                    // halfway.
                    int clipFraction = (370 - startDepth << 12) / (endDepth - startDepth);
                    startX = ((endX - startX) * clipFraction >> 12) + startX;
                    startHeight = ((endHeight - startHeight) * clipFraction >> 12) + startHeight;
                    startDepth = 370;
                }
                int scale = (projectionScale << 12) / startDepth;
                int screenY = 42 - (startHeight * scale >> 12);
                int screenX = 65 + (startX * scale >> 12);
                int width = roadWidth * scale >> 12;
                int horizonY = 42 - startHeight * projectionScale / midDepth;
                // Screen rows are rounded up to an even value, so 41 and 42 both become 42.
                int evenScreenY = screenY + 1 & ~1;
                int evenHorizonY = horizonY + 1 & ~1;
                // Width is held between 40 and 406 pixels. A narrow road grows about its centre; a
                // wide one is cut, shifted by half the excess plus a share set by the camera's
                // lateral offset.
                if (width < 40) {
                    screenX += width - 40 >> 1;
                    width = 40;
                } else if (width > 406) {
                    int excess = width - 406;
                    screenX += (excess >> 1) + excess * cameraOffsetX / (roadHalfWidth << 1);
                    width = 406;
                }
                sliceScreenX[slice] = screenX;
                sliceScreenY[slice] = evenScreenY;
                sliceScreenWidth[slice] = width;
                sliceHorizonY[slice] = evenHorizonY;
                sliceScale[slice] = scale;
            }
            segment = nextSegment(segment);
            // Pitch adds up per-segment deltas, while yaw is read absolute from each segment
            // relative to the camera.
            pitch += segmentPitch[segment];
            yaw = segmentYaw[segment] - cameraYaw;
        }
        // Project the far end of the last slice
        int endScale = (projectionScale << 12) / endDepth;
        int endScreenY = 42 - (endHeight * endScale >> 12);
        int endScreenX = 65 + (endX * endScale >> 12);
        int endWidth = roadWidth * endScale >> 12;
        int endHorizonY = 42 - endHeight * projectionScale / midDepth;
        int evenEndScreenY = endScreenY + 1 & ~1;
        int evenEndHorizonY = endHorizonY + 1 & ~1;
        sliceX[slice] = x;
        sliceDepth[slice] = depth;
        sliceHeight[slice] = height;
        if (endWidth < 40) {
            endScreenX += endWidth - 40 >> 1;
            endWidth = 40;
        }
        sliceScreenX[slice] = endScreenX;
        sliceScreenY[slice] = evenEndScreenY;
        sliceScreenWidth[slice] = endWidth;
        sliceHorizonY[slice] = evenEndHorizonY;
        sliceScale[slice] = endScale;
    }
}
