import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game and screen state lives in static fields shared by the drawing routines. boardCells
 * keeps two flags in bits 16 and 17 above a 16-bit id, and its last two entries feed
 * drawSlotIcons.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static final byte[] speedSteps = new byte[]{10, 8, 6, 4, 2, 0};
   
    static int[][] cellGrid;

    static int[] boundsLeft;
    static int[] bonusLimits;
    static int[] bestScores;
    static int[] extraLimits;
    static Graphics screenGraphics = null;
    static byte[] saveData;
    static byte[] buffer2;
    static int frameCount;
    static volatile boolean running = false;
    static long startTime2;
    static int blinkA = 0;
    static int frameDelta = 0;
    static int frameDelta2 = 0;
    static long elapsedB = 0;
    static boolean dirty = false;
    static boolean needsRedraw;
    static int[] buffers;
    static int[] fadeSteps;
    static boolean finished;
    static byte[] buffer;
    static int frameTick;
    static byte[] flags;
    static boolean altMode;
    static boolean ended;
    static Image[][][] frameImages;
    static byte[] animSlots;
    static Sprite[] menuItems;
    static Sprite backdrop;
    static Sprite logo;
    static Sprite cursorSprite2;
    static Sprite backgroundSprite;
    static Sprite buttonSprite;
    static Sprite barSprite;
    static Sprite menuSprite;
    static Sprite frameLayer;
    static Sprite frameSprite;
    static Sprite arrowSprite;
    static byte[][] textData;
    static int cameraHeight;
    static int[] angle;
    static byte[] mapX;
    static byte[] colData;
    static int enemyCount;
    static byte[] fontData;
    static int gameMode;
    static int currentLevel;
    static int[] boardCells;
    static boolean levelReset;
    static int blinkPhase = 2;
    static int blinkLevel = 1;
    static int itemCount;
    static int[] itemX;
    static int[] itemY;
    static boolean[] itemDone;
    static int focusIndex;
    static int lastFocus;
    static int[] recordIds;
    static int[] recordScores;
    static int[] recordTimes;
    static int[] frameIndices;
    static int extra;
    static int[][] labelIds;
    static int[][] polarY;
    static int[][] polarZ;
    static int[] lineX;
    static int[] lineY;
    static int[] lineScale;
    static int[] levelSizes;
    static int rotation = 0;
    static boolean isNewGame;
    static int introTimer;
    static int transitionAmount;
    
    // Four candidate target levels per level; -1 means none
    static int[] nextLevelMap = new int[] {
                                -1, 1, -1, -1,
                                 0, 4,  2,  3,
                                -1, 1, -1,  1,
                                -1, 1,  1, -1,
                                 1, 7,  6,  5,
                                 4, -1, 4, -1,
                                -1, 4, -1,  4,
                                 4, -1, 4, -1 };
    


    private static void drawResultScreen() {
        int i;

        setClipOffset(screenGraphics, 0, 0, 130, 130);

        stepCursor();
        int levelIndex = currentLevel - 1;
        boolean shieldDone = reachedShieldLimit(levelIndex);

        // Static parts are painted only on a full redraw. The cursor, the focused slot and the
        // done icons below are repainted every frame.
        if (needsRedraw) {
            translateTo(0, 8);

            drawPanel(0, 0, 130, 130);



            cursorSprite2.setPalette(3);
            for (i = 0; i < 3; i++) {
                cursorSprite2.draw(screenGraphics, 0, itemX[i], itemY[i], 0, 0, 0);
            }



            for (i = 0; i < 3; i++) {
                // Every slot uses palette 1 except the current level's, which keeps palette 0
                // until its shield limit is reached.
                drawSlot(itemX[i], itemY[i], extra + i, (extra + i != levelIndex) || shieldDone);
            }



            // Done icons sit 11 above each slot, or 8 below it in mode 17.
            int offset = gameMode != 17 ? -11 : 8;
            for (i = 0; i < 3; i++) {
                if (itemDone[extra + i]) {
                    drawItemIcon(itemX[i] - 12, itemY[i] + offset, i == focusIndex || i == lastFocus);
                }
            }

            useMainGraphics();
            drawPanel(0, 0, 130, 130);
            drawBackground(0, 8);

            drawSprite(textData[57], 513, 65, 4, 17, 0);


            if (!shieldDone) {
                setResource(149);
                boardCells[boardCells.length - 1] = 3;
                resetBuffer(textData[58]);
                appendBytes(textData[11]);
                drawSprite(fontData, 64, 4, 62, 20, 0);

                drawSprite(textData[165 + levelIndex], 258, 4, 73, 20, 123);

            } else {
                setResource(146);
                boardCells[boardCells.length - 1] = 65534;
                logo.draw(screenGraphics, 7, 65, 84, 0, 0, 0);
                drawSprite(textData[25], 258, 65, 62, 17, 114);

                int x = 62 + spriteHeight(258);
                resetBuffer(null);
                appendNumber(bestScores[levelIndex], true);
                appendChar(' ');
                appendBytes(textData[20]);
                drawSprite(fontData, 64, 65, x, 17, 0);
            }

            drawSprite(textData[99 + levelIndex], 64, 65, 48, 17, 0);


            resetBuffer(textData[20]);
            appendBytes(textData[11]);
            // Each byte is masked with 255 so a negative byte does not spread its sign into the
            // higher bytes.
            appendNumber(((flags[17] & 255) << 24) | ((flags[18] & 255) << 16) | ((flags[19] & 255) << 8) | (flags[20] & 255), true);
            drawSprite(fontData, 258, 3, 112, 20, 0);
            drawSlotIcons(boardCells[boardCells.length - 2], boardCells[boardCells.length - 1], 0, 130, 130, 258);
        }
        drawSelectionBox();



        drawBackground(0, 8);
        drawCursor(true);
        // The previously focused slot is repainted with palette 1 so its highlight goes away.
        drawSlot(itemX[focusIndex], itemY[focusIndex], extra + focusIndex, shieldDone);

        if (focusIndex != lastFocus) {
            drawSlot(itemX[lastFocus], itemY[lastFocus], extra + lastFocus, true);
        }



        int offset = gameMode != 17 ? -11 : 8;
        for (i = 0; i < 3; i++) {
            if (itemDone[extra + i]) {
                drawItemIcon(itemX[i] - 12, itemY[i] + offset, i == focusIndex || i == lastFocus);
            }
        }



        // extra is the first of three visible entries. Arrows show while it is above 0 or below 3,
        // so entries 0..5 are reachable and itemDone needs six.
        drawSelector(extra > 0, extra < 3, 65, 30, 50, -2, 2);
    }

    private static void drawSlot(int x, int y, int index, boolean selected) {
        buttonSprite.setPalette(selected ? 1 : 0);
        buttonSprite.draw(screenGraphics, frameIndices[index], x, y, 0, 0, 0);
    }
    

    private static void resetLevelFlags() {
        // -65537 clears bit 16 and 65536 sets it; -131073 and 131072 do the same for bit 17. The
        // low 16 bits hold the entry's id and are left alone. Entry i describes slot i-1, and
        // index 0 and the last two entries are skipped.
        for (int i = 1; i < boardCells.length - 2; i++) {
            if (!reachedExtraLimit(i - 1)) {
                boardCells[i] &= -65537;
            } else {
                boardCells[i] |= 65536;
            }

            // Entries from index 7 onward always get bit 17 set.
            if (i < 7) {
                boardCells[i] &= -131073;
            } else {
                boardCells[i] |= 131072;
            }
        }

        boardCells[boardCells.length - 1] = 65534;

        // A negative stored choice leaves currentLevel unchanged.
        if (flags[3] >= 0) {
            currentLevel = flags[3] + 1;
        }

        initGrid(6, 3, 1, 65, 30, 34, 27);
        levelReset = false;
    }

    private static void drawScoreScreen() {
        setClipOffset(screenGraphics, 0, 0, 130, 130);

        stepCursor();

        byte selected = flags[2];
        int levelIndex = currentLevel - 1;
        
        boolean extraDone = reachedExtraLimit(levelIndex);

        if (needsRedraw) {
            drawPanel(0, 0, 130, 130);
            drawSelectedItems(selected);



            for (int i = 0; i < 3; i++) {
                drawSlot(itemX[i], itemY[i], i + extra, (i + extra) != selected);
            }

            if (!extraDone) {
                setResource(150);
                boardCells[boardCells.length - 1] = 3;

                int y = 26;

                // Ratings start 5 pixels right of the widest of the three labels. y holds the
                // labels' left edge, 26.
                int width = Math.max(textWidth(textData[60], 64, 0), textWidth(textData[61], 64, 0));
                int rateX = y + Math.max(width, textWidth(textData[62], 64, 0)) + 5;

                drawSprite(textData[60], 64, 26, 53, 20, 0);
                drawRating(recordIds[levelIndex], rateX, 52);

                drawSprite(textData[61], 64, 26, 67, 20, 0);
                drawRating(recordScores[levelIndex], rateX, 66);

                drawSprite(textData[62], 64, 26, 81, 20, 0);
                drawRating(recordTimes[levelIndex], rateX, 80);

            } else {
                setResource(146);
                boardCells[boardCells.length - 1] = 65534;

                logo.draw(screenGraphics, 7, 65, 75, 0, 0, 0);
                drawSprite(textData[25], 258, 65, 53, 17, 114);

                int x = 53 + spriteHeight(258);
                resetBuffer(null);
                appendNumber(extraLimits[levelIndex], true);

                appendChar(' ');
                appendBytes(textData[20]);
                drawSprite(fontData, 64, 65, x, 17, 0);
            }



            drawSprite(textData[59], 513, 65, 4, 17, 0);



            drawSprite(textData[105 + levelIndex], 64, 64, 110, 3, 0);



            drawSlotIcons(boardCells[boardCells.length - 2], boardCells[boardCells.length - 1], 0, 130, 130, 258);
        }

        drawSelector(true, true, 65 - 1, 107, 40, -2, 17);
        drawFrame(64, 107, 80, 16);
        drawSelector(true, true, 65 - 1, 107, 40, -1, 1);
    }

    private static void drawRating(int rating, int x, int y) {
        for (int i = 0; i < 4; i++) {
            // Each full mark is worth 2, up to four marks. Rating 5 draws frame 5 at x and x+10
            // and frame 4 at x+20 and x+30, then the half mark over x+20.
            if (i < rating >> 1) {
                logo.draw(screenGraphics, 5, x + i * 10, y, 0, 0, 0);
            } else {
                logo.draw(screenGraphics, 4, x + i * 10, y, 0, 0, 0);
            }
        }

        // Odd ratings add a half mark after the full ones
        if ((rating & 1) == 1) {
            int i = x + (rating >> 1) * 10;
            logo.draw(screenGraphics, 4, i, y, 0, 0, 0);
            logo.draw(screenGraphics, 6, i, y, 0, 0, 0);
        }
    }

    private static boolean initPolarBuffers() {
        if (labelIds != null) {
            return false;
        }

        labelIds = new int[16][];
        polarY = new int[16][];
        polarZ = new int[16][];
        levelSizes = new int[16];
        
        
        return true;
    }

    /**
     * Loads the level in the given phase and turns its points into an outline centred on the
     * origin, scaled to radius 35, with heights taken from the running cotangent sums.
     */
    private static void buildPolarData(int index, int phase) {
        loadLevel(index, phase, true);

        // Phase 1 goes eight slots higher, so index must be 0..7 to fit the 16 slots.
        int slot = index;
        if (phase == 1) {
            slot = index + 8;
        }

        levelSizes[slot] = enemyCount;
        labelIds[slot] = new int[cameraHeight];
        polarY[slot] = new int[cameraHeight];
        polarZ[slot] = new int[cameraHeight];

        // These scratch arrays are shared by every slot and only grown, so they always fit the
        // longest outline built so far.
        if (lineX == null || lineX.length < cameraHeight) {
            lineX = new int[cameraHeight];
            lineY = new int[cameraHeight];
            lineScale = new int[cameraHeight];
        }

        int minCol = 1000;
        int minX = 1000;
        int maxCol = -1000;
        int maxX = -1000;
        int minZ = 1000;
        int maxZ = -1000;

        int total = 0;
        for (int i = 0; i < cameraHeight; i++) {
            if (mapX[i] < minX) {
                minX = mapX[i];
            }

            if (mapX[i] > maxX) {
                maxX = mapX[i];
            }

            if (colData[i] < minCol) {
                minCol = colData[i];
            }

            if (colData[i] > maxCol) {
                maxCol = colData[i];
            }
            
            // Adds cos/sin of each angle in 12-bit fixed point. A turn is 2048 steps, so the entry
            // at 512 minus the angle is the cosine; the subtraction binds before the mask. An
            // angle of 256 adds 4096 and one of 512 adds 0. No angle may hit a zero sine entry, or
            // the division fails.
            total += (FixedMath.sinTable[512 - angle[i] & 2047] * 4096) / FixedMath.sinTable[angle[i] & 2047];

            polarZ[slot][i] = total;
        }

        // Remove the overall slope so the outline closes on itself
        for (int i = 0; i < cameraHeight; i++) {
            // With four points and a total of 1200, point 2 loses 600, and the last point ends at
            // total/cameraHeight above the start instead of at the full total.
            polarZ[slot][i] -= total * i / cameraHeight;

            if (polarZ[slot][i] < minZ) {
                minZ = polarZ[slot][i];
            }

            if (polarZ[slot][i] > maxZ) {
                maxZ = polarZ[slot][i];
            }
        }

        // The shift binds after the addition, so this is the midpoint: minX -10 and maxX 30 give
        // 10.
        int centerX = minX + maxX >> 1;
        int centerY = minCol + maxCol >> 1;
        int maxDist = 0;

        for (int i = 0; i < cameraHeight; i++) {
            int distance = (mapX[i] - centerX) * (mapX[i] - centerX) + (colData[i] - centerY) * (colData[i] - centerY);
            if (distance > maxDist) {
                maxDist = distance;
            }
        }

        // If sqrt throws, maxDist stays squared and the outline comes out smaller. 143360 is 35 in
        // 12-bit fixed point, so the farthest point lands 35 pixels out: maxDist 70 gives scaleX
        // 2048, and 70*2048>>12 = 35. An outline with every point at the centre leaves maxDist 0,
        // and the division below throws.
        try {
            maxDist = FixedMath.sqrt(maxDist);
        } catch (Exception e) {
        }

        // Scale the outline to a fixed radius and height range
        int scaleX = 143360 / maxDist;

        int rangeZ = maxZ - minZ;
        // A flat outline would otherwise divide by zero below.
        if (rangeZ == 0) {
            rangeZ = 1;
        }

        int scaleZ;
        // Ranges of 3.0 or more map to heights 0..30, since 122880 is 30 in fixed point; rangeZ
        // 24576 gives scaleZ 5 and a top of 30. Smaller ranges get a third of that scale, so a
        // nearly flat outline rises only to about 10 rather than being stretched.
        if (rangeZ < 12288) {
            scaleZ = 122880 / (rangeZ * 3);
        } else {
            scaleZ = 122880 / rangeZ;
        }

        for (int i = 0; i < cameraHeight; i++) {
            labelIds[slot][i] = ((mapX[i] - centerX) * scaleX) >> 12;
            polarY[slot][i] = ((colData[i] - centerY) * scaleX) >> 12;
            polarZ[slot][i] = ((polarZ[slot][i] - minZ) * scaleZ) >> 12;
        }
    }

    private static void releasePolarBuffers() {
        if (labelIds == null) {
            return;
        }

        for (int i = 0; i < 8; i++) {
            labelIds[i] = null;
            polarY[i] = null;
            polarZ[i] = null;
        }

        labelIds = null;
        polarY = null;
        polarZ = null;
        lineX = null;
        lineY = null;
        lineScale = null;
        levelSizes = null;
    }

    private static void initLevelState() {
        if (isSlotFree(flags[4])) {
            currentLevel = flags[4] + 1;
        }

        if (flags[4] >= 0) {
            if (isSlotFree(flags[4])) {
                flags[4] = 0;
            }
            currentLevel = flags[4] + 1;
        }

        isNewGame = isSlotFree(0);
        transitionAmount = 0;
        introTimer = 2048;

        if (isNewGame) {
            boardCells[boardCells.length - 1] = 65534;
            boardCells[boardCells.length - 2] = 0;
            setResource(152);
            currentLevel = 1;
            return;
        }

        setResource(151);
        // flags 17..20 hold a big-endian total. Once it reaches 500000 while flags[23] is 0, the
        // transition starts. updateSpinner counts it down from 8192 and then sets flags[23] to 1,
        // so it plays only once.
        if (flags[23] == 0 && (((flags[17] & 255) << 24) | ((flags[18] & 255) << 16) | ((flags[19] & 255) << 8) | (flags[20] & 255)) >= 500000) {
            boardCells[boardCells.length - 1] = 65534;
            boardCells[boardCells.length - 2] = 65534;
            transitionAmount = 8192;
            return;
        }

        boardCells[boardCells.length - 1] = 3;
        boardCells[boardCells.length - 2] = 0;

    }

    private static void advanceLevel() {
        // The level cannot change while the unlock transition is running.
        if (transitionAmount > 0) {
            return;
        }

        // There are four map entries per level. The first negative among saveData 4, 1, 2, 3 picks
        // column 1, 2, 3 or 0; if none is negative nothing moves. A target of -1 or a free slot is
        // ignored.
        int select = (currentLevel - 1) << 2;
        if (saveData[4] < 0) {
            select += 1;
        } else if (saveData[1] < 0) {
            select += 2;
        } else if (saveData[2] < 0) {
            select += 3;
        } else if (saveData[3] >= 0) {
            return;
        }

        if (nextLevelMap[select] >= 0 && !isSlotFree(nextLevelMap[select])) {
            currentLevel = nextLevelMap[select] + 1;
            needsRedraw = true;
        }
    }


    private static void drawMenuFrame() {
        int levelIndex = currentLevel - 1;

        if (needsRedraw) {
            drawPanel(0, 0, 130, 130);
            drawLockIcons();



            drawSprite(textData[63], 513, 65, 4, 17, 0);

            resetBuffer(textData[26]);
            appendBytes(textData[11]);
            appendNumber(computeScorePercent(), false);
            appendChar('%');

            drawSprite(fontData, 258, 127, 113, 24, 0);



            drawSlotIcons(boardCells[boardCells.length - 2], boardCells[boardCells.length - 1], 0, 130, 130, 258);
        }

        setClipOffset(screenGraphics, 0, 0, 130, 130);

        updateSpinner();

        drawSprite(textData[111 + levelIndex], 64, 65, 17, 17, 0);
    }

    private static void drawLockIcons() {
        barSprite.setPalette(0);
        barSprite.draw(screenGraphics, flags[23] == 0 ? 0 : 1, 65, 62, 0, 0, 0);

        drawBar(-1, 14, 95, true);

        for (int i = 0; i < 8; i++) {
            // Slot 7 is shown only once flags[23] is 1.
            if (i == 7 && flags[23] != 1) {
                continue;
            }

            barSprite.setPalette(isSlotFree(i) ? 3 : 0);
            barSprite.draw(screenGraphics, 2 + i, 65, 62, 0, 0, 0);
        }

    }

    private static void updateSpinner() {
        if (transitionAmount > 0) {
            // Progress goes from 0 to 8192 as transitionAmount falls by frameDelta2 each frame.
            SpriteEffects.drawAnimated(barSprite, 0, 65, 62, 8192 - transitionAmount, 2048);
            transitionAmount -= frameDelta2;

            if (transitionAmount <= 0) {
                boardCells[boardCells.length - 1] = 3;
                boardCells[boardCells.length - 2] = 0;
                drawSlotIcons(boardCells[boardCells.length - 2], boardCells[boardCells.length - 1], 0, 130, 130, 258);
                resetBlink();
                // Marking it done keeps initLevelState from starting it again and lets
                // drawLockIcons show slot 7.
                flags[23] = 1;

                if (isSlotFree(7)) {
                    barSprite.setPalette(3);
                    barSprite.draw(screenGraphics, 9, 65, 62, 0, 0, 0);
                }
            }
        }

        // Active slots are repainted only while blinking or on a full redraw; free slots are
        // skipped.
        if (blinkPhase != 2 || needsRedraw) {
            if (transitionAmount <= 0) {
                for (int i = 0; i < 8; i++) {
                    if (isSlotFree(i)) {
                        continue;
                    }

                    boolean hover = hasHoverFlag(i);
                    boolean active;
                    if (active = hasActiveFlag(i)) {
                        if (blinkLevel == 1) {
                            barSprite.setPalette(0);
                        } else if (hover) {
                            barSprite.setPalette(1);
                        } else {
                            barSprite.setPalette(2);
                        }

                        barSprite.draw(screenGraphics, 2 + i, 65, 62, 0, 0, 0);
                    }
                }
            }
        }

        barSprite.setPalette(0);

        // introTimer restarts at 2048 whenever it runs out, so the animation loops.
        if (introTimer <= 0) {
            introTimer = 2048;
        }

        SpriteEffects.drawAnimated(barSprite, 1 + (currentLevel - 1), 65, 62, introTimer, 8192);
        introTimer -= frameDelta2;
    }

    /**
     * Draws the outline of slot wheel spinning about x, y: a flat base ring, then a ring raised by
     * each point's height.
     */
    private static void drawWheel(int wheel, int x, int y) {
        int prevX = 0;
        int prevY = 0;

        // The loop below runs j one past the last point and wraps to index 0 to close the ring.
        // The line arrays receive entry j-1, so they need at least count entries.
        int count = labelIds[wheel].length;

        // Rotate each point, project it with a simple perspective and draw the base outline
        for (int j = 0; j <= count; j++) {
            int cosValue = rotation;
            short cosShort = FixedMath.sinTable[cosValue & 2047];
            short sinShort = FixedMath.sinTable[(512 - cosValue) & 2047];

            int index = j < count ? j : 0;

            int polarXVal = labelIds[wheel][index];
            int polarYVal = polarY[wheel][index];
            int polarZVal = polarZ[wheel][index];

            int polarXVal2 = polarXVal;
            polarXVal = (polarXVal * cosShort + polarYVal * sinShort) >> 12;
            polarYVal = (-polarXVal2 * sinShort + polarYVal * cosShort) >> 12;

            // Perspective factor in 12-bit fixed point. A point at the centre gets 130*4096/280 =
            // 1901, about 0.46. A point with polarYVal 75 and polarXVal 0 gets exactly 4096, and
            // nearer points get more.
            int scale = (((130 + (polarYVal << 1) + Math.abs(polarXVal)) << 12) / 280);
            int polarX = (polarXVal * scale) >> 12;
            int z = (polarYVal * scale >> 12) >> 1;
            int y0 = z - ((polarZVal * scale) >> 12) - 3;
            int scale2 = scale;
            // Only the brightness is clamped to 1.0, which keeps the colour parts below within
            // 0..250; positions use the unclamped scale.
            if (scale > 4096) {
                scale2 = 4096;
            }

            if (j > 0) {
                screenGraphics.setColor(9535315);
                screenGraphics.drawLine(x + prevX, y + prevY, x + polarX, y + z);
                // A second line one pixel to the right gives a two-pixel stroke.
                screenGraphics.drawLine(x + prevX + 1, y + prevY, x + polarX + 1, y + z);
                lineX[j - 1] = polarX;
                lineY[j - 1] = y0;
                lineScale[j - 1] = scale2;
            }

            prevX = polarX;
            prevY = z;
        }

        // Raised outline, shaded by depth
        for (int j = 0; j < count; j++) {
            int idx0 = j;
            int idx1 = j + 1;
            if (idx1 == count) {
                idx1 = 0;
            }

            int brightness = lineScale[idx1];
            // Red and blue are each 250 times the depth factor and green is zero, so nearer edges
            // are brighter.
            screenGraphics.setColor((250 * brightness >> 12 << 16) + (0 * brightness >> 12 << 8) + (250 * brightness >> 12));
            screenGraphics.drawLine(x + lineX[idx0], y + lineY[idx0], x + lineX[idx1], y + lineY[idx1]);
            screenGraphics.drawLine(x + lineX[idx0] + 1, y + lineY[idx0], x + lineX[idx1] + 1, y + lineY[idx1]);
        }

        // The spin advances a fixed 34 units per call, not per elapsed time: about 60 calls per
        // turn of 2048.
        rotation += 34;
        rotation %= 2048;
    }


    private static void refreshFlags() {
        for (int i = 1; i < boardCells.length - 2; i++) {
            if (!isSlotFree(i - 1)) {
                boardCells[i] &= -65537;
            } else {
                boardCells[i] |= 65536;
            }

            if (i - 1 < 8) {
                boardCells[i] &= -131073;
            } else {
                boardCells[i] |= 131072;
            }
        }
    }

    private static void setupPage() {
        initPolarBuffers();
        // Both phases are built together, so checking the phase-0 slot builds each group once.
        // initPolarBuffers keeps existing data when already allocated.
        if (labelIds[flags[4]] == null) {
            buildPolarData(flags[4], 0);
            buildPolarData(flags[4], 1);
        }

        int limit = 4;
        if (altMode) {
            limit = 2;
        }

        for (int i = 1; i < boardCells.length - 2; i++) {
            int code = 0;

            // Ids 119 to 122 in the low 16 bits map to codes 0 to 3; any other id keeps code 0.
            switch (boardCells[i] & 65535) {
                case 119: {
                    code = 0;
                    break;
                }

                case 120: {
                    code = 1;
                    break;
                }

                case 121: {
                    code = 2;
                    break;
                }

                case 122: {
                    code = 3;
                    break;
                }
            }

            if (!isBitClear(flags[4], code)) {
                boardCells[i] &= -65537;
            } else {
                boardCells[i] |= 65536;
            }

            // Only the first limit entries keep bit 17 clear: four, or two in altMode. initGrid
            // gets the same limit.
            if (i - 1 < limit) {
                boardCells[i] &= -131073;
            } else {
                boardCells[i] |= 131072;
            }
        }

        initGrid(limit, limit, 1, 65, 29, 30, 0);
        boardCells[boardCells.length - 1] = 65534;

        if (!altMode) {
            for (int bit = 0; bit < 4; bit++) {
                if (hasSlotBit(flags[4], bit)) {
                    markItemDone(bit);
                }
            }
        }
    }


    private static void drawSelection() {
        setClipOffset(screenGraphics, 0, 0, 130, 130);

        byte group = flags[4];
        stepCursor();

        int levelIndex = currentLevel - 1;
        // pending is 1 when the current level's bit is set for this group. It selects the details
        // text and the spinning outline.
        int pending = !isBitClear(flags[4], levelIndex) ? 1 : 0;

        if (needsRedraw) {
            translateTo(0, 1);
            if (needsRedraw) {
                drawPanel(0, 0, 130, 130);
            } else {
                drawPanel(0, 1, 130, 55);
            }
            
            drawCursor(false);



            for (int i = 0; i < itemCount; i++) {
                drawEntry(itemX[i], itemY[i], i, i != levelIndex);
            }

            drawItems();
            useMainGraphics();

            drawPanel(0, 0, 130, 130);
            drawBackground(0, 1);



            if (needsRedraw) {
                drawSprite(textData[64], 513, 65, 4, 17, 0);


                drawSprite(textData[111 + group], 64, 65, 53, 3, -1);

                if (pending != 0) {
                    if (altMode) {
                        setResource(154);
                        boardCells[boardCells.length - 1] = 3;
                    } else {
                        setResource(153);
                        boardCells[boardCells.length - 1] = 5;
                    }

                    drawSprite(textData[123 + levelIndex], 258, 65, 66, 3, 124);
                    resetBuffer(textData[65]);
                    appendBytes(textData[11]);
                    drawStatusLine(levelIndex, group);
                    drawSprite(fontData, 258, 65, 113, 17, 0);
                } else {
                    setResource(146);
                    boardCells[boardCells.length - 1] = 65534;

                    logo.draw(screenGraphics, 7, 65, 75, 0, 0, 0);
                    drawSprite(textData[25], 258, 65, 98, 17, 114);

                    int x = 98 + spriteHeight(258);
                    resetBuffer(null);
                    appendNumber(cellGrid[group][levelIndex + 1], true);

                    appendChar(' ');
                    appendBytes(textData[20]);
                    drawSprite(fontData, 64, 65, x, 17, 114);
                }

                drawSlotIcons(boardCells[boardCells.length - 2], boardCells[boardCells.length - 1], 0, 130, 130, 258);
            }
        }

        drawSelectionBox();



        drawBackground(0, 1);
        drawCursor(true);
        drawEntry(itemX[focusIndex], itemY[focusIndex], focusIndex, false);

        if (focusIndex != lastFocus) {
            drawEntry(itemX[lastFocus], itemY[lastFocus], lastFocus, true);
            needsRedraw = true;
        }

        drawItems();

        if (pending != 0) {
            // The wheel is clipped to a 70 by 40 box centred on 65, 91, where it is drawn.
            setClipOffset(screenGraphics, 30, 71, 70, 40);
            drawPanel(30, 71, 70, 40);

            int wheel = group;
            // Level index 1 shows the phase-1 outline, stored eight slots higher.
            if (levelIndex == 1) {
                wheel += 8;
            }

            drawWheel(wheel, 65, 91);
        }
    }

    private static void drawEntry(int x, int y, int slot, boolean highlighted) {
        byte group = flags[4];
        // A cleared bit shows frame 4 in palette 1 whatever the slot. Otherwise the slot's own
        // frame is drawn, with frame 7 overlaid 12 pixels down and right when its stored value is
        // 0.
        if (isBitClear(group, slot)) {
            menuSprite.setPalette(1);
            menuSprite.draw(screenGraphics, 4, x, y, 0, 0, 0);
        } else {
            if (highlighted) {
                menuSprite.setPalette(1);
            } else {
                menuSprite.setPalette(0);
            }

            menuSprite.draw(screenGraphics, slot, x, y, 0, 0, 0);
            if (readSlotValue(group, slot) == 0) {
                menuSprite.setPalette(0);
                menuSprite.draw(screenGraphics, 7, x + 12, y + 12, 0, 0, 0);
            }
        }
    }

    /**
     * Appends the status value for mode to the text buffer; mode 4 first resolves to 0 or 1.
     */
    private static void drawStatusLine(int mode, int group) {
        // Mode 4 shows whichever of the two stored values is smaller
        if (mode == 4) {
            int first = ((flags[58 + group * 4] & 255) << 24) | ((flags[58 + group * 4 + 1] & 255) << 16) | ((flags[58 + group * 4 + 2] & 255) << 8) | (flags[58 + group * 4 + 3] & 255);
            int second = ((flags[90 + group * 4] & 255) << 24) | ((flags[90 + group * 4 + 1] & 255) << 16) | ((flags[90 + group * 4 + 2] & 255) << 8) | (flags[90 + group * 4 + 3] & 255);
            // A non-positive time counts as unset and becomes the other value plus one, so a set
            // value wins. If both are 0, first becomes 1 and second 2, mode 0 is picked, and the
            // line shows textData[66].
            if (first <= 0) {
                first = second + 1;
            }

            if (second <= 0) {
                second = first + 1;
            }

            if (first < second) {
                mode = 0;
            } else {
                mode = 1;
            }
        }

        switch (mode) {
        case 0:
        case 1:
        case 2: {
            // Each table holds one big-endian int per group, four bytes apart: group 2 in mode 1
            // reads flags 98..101.
            int tableOffset = mode == 0 ? 58 : mode == 1 ? 90 : 154;
            
            int time = ((flags[tableOffset + group * 4] & 255) << 24)
                    | ((flags[tableOffset + group * 4 + 1] & 255) << 16)
                    | ((flags[tableOffset + group * 4 + 2] & 255) << 8)
                    | (flags[tableOffset + group * 4 + 3] & 255);
            
            if (time > 0) {
                appendTime(time, true);
            } else {
                appendBytes(textData[66]);
            }
            break;
        }
        case 3: {
            // The denominator is the group's phase-0 point count, so buildPolarData must already
            // have run for this group.
            byte count = flags[122 + group];
            if (count > 0) {
                appendNumber(count, false);
                appendChar('/');
                appendNumber(levelSizes[group], true);
                appendChar(' ');
                appendBytes(textData[20]);
            } else {
                appendBytes(textData[66]);
            }
            break;
        }
        }
    }
}
