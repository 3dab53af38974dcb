import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    static final int[] upgradeCosts = {70000, 55000, 30000, 15000, 5000, 0};
    static final int[] upgradeRates = {11, 10, 1, 1, 9, 10};
    static final byte[] speedSteps = {10, 8, 6, 4, 2, 0};
    static int[][] cellGrid;
    static int[] boundsLeft;
    static int[] bonusLimits;
    static int[] bestScores;
    static  Graphics screenGraphics = null;
    static  int frameCount;
    static volatile  boolean running = false;
    static  long startTime2;
    static  int blinkA = 0;
    static  int frameDelta = 0;
    static  int frameDelta2 = 0;
    static  long frameStart = 0;
    static  long elapsedTime = 0;
    static  boolean dirty = false;
    static int state;
    static boolean needsRedraw;
    static int[] buffers;
    static int[] fadeSteps;
    static  boolean finished;
    static byte[] buffer;
    static int levelIndex;
    static int frameTick;
    static int combo;
    static byte[] flags;
    static int[] configValues;
    static boolean paused2;
    static long deadline;
    static  boolean altMode;
    static boolean ended;
    static long startTime;
    static Sprite logo;
    static Sprite frameLayer;
    static Sprite frameSprite;
    static Sprite arrowSprite;
    static int animIndex;
    static byte[][] imageBanks;
    static byte[][] textData;
    static byte[][] optionLabels;
    static int[] itemCounts;
    static byte[] headerImage;
    static  byte[] cachedImage = null;
    static Sprite cache;
    static int boostTimer;
    static int boostLevel;
    static int camX;
    static int anim;
    static int ballY;
    static byte[] fontData;
    static int currentLevel;
    static int[] boardCells;
    static int[] itemX;
    static int[] itemY;
    static int focusIndex;
    static int lastFocus;
    static int bonusSlotA = -1;
    static int bonusSlotB = -1;
    static int bonusSlotC = -1;
    static int bonusSlotD = -1;
    static int bonusSlotE = -1;
    static  int rankTarget = 5;
    static  int rankCurrent = 5;
    static  int rankCost = 0;
    static  int rankBonus = 0;
    static  boolean helpShown;
    static int[] dropOffsets = {30, 36, 34, 33, 33};
    static int offsetX2 = 0;
    static byte[][] keyMap = {{0, 0, 1, 0, 2, 0, 3, 0}, {4, 0, 1, 1, 0, 1, 5, 0}, {2, 1, 5, 1, 7, 0, 6, 1}};
    public static int columnOffset = 0;
    static int countdown;
    static int countdownSteps;
    static  int[] playerLayout;
    static int[] rankOrder;
    static int scoreX;
    static int loadedLevel = 0;
    static  boolean effectsOn;

    private static void drawTitleScreen() {
        setClipOffset(screenGraphics, 0, 0, 130, 130);
        stepCursor();
        byte selection = flags[4];
        byte mode = flags[5];
        if (needsRedraw) {
            drawPanel(0, 0, 130, 130);
            drawSprite(textData[67], 513, 65, 4, 17, 0);
            drawSprite(textData[boardCells[currentLevel] & 0xffff], 513, 65, 25, 3, 0);
            drawSprite(textData[111 + selection], 64, 65, 46, 3, -1);
            drawSprite(textData[123 + mode], 258, 65, 63, 3, 120);
            resetBuffer(textData[65]);
            appendBytes(textData[11]);
            drawStatusLine(mode, selection);
            drawSprite(fontData, 258, 65, 113, 17, 0);
            drawSlotIcons(boardCells[boardCells.length - 2], boardCells[boardCells.length - 1], 0, 130, 130, 258);
        }

        drawSelector(true, true, 65, 22, 30, -2, 2);
        setClipOffset(screenGraphics, 30, 71, 70, 40);
        drawPanel(30, 71, 70, 40);
        // Mode 1 uses the wheel frames from 8 upward.
        drawWheel(mode == 1 ? (8 + selection) : selection, 65, 91);
    }

    private static void clearFlags() {
        helpShown = false;
        effectsOn = false;
    }

    private static void drawResultPanel() {
        // Particles animate only when effects are on while the help page is shown. That forces a
        // full redraw each frame.
        int stateFlag = effectsOn && helpShown ? 1 : 0;
        boolean redraw = needsRedraw || stateFlag != 0;
        setClipOffset(screenGraphics, 0, 0, 130, 130);
        if (redraw) {
            drawPanel(0, 0, 130, 130);
        }
        if (!helpShown && needsRedraw) {
            drawSprite(textData[75], 513, 65, 4, 17, 0);
            resetBuffer(textData[78]);
            appendBytes(textData[11]);
            drawSprite(fontData, 64, 3, 25, 20, 0);
            int frame = 0 + configValues[0];
            // frame is the rank and indexes dropOffsets (0..4). The sprite is right-aligned to x =
            // 127 by its per-frame width.
            arrowSprite.draw(screenGraphics, frame, 127 - dropOffsets[frame], 25, 0, 0, 0);
            resetBuffer((byte[])null);
            int labelIndex = 0;
            switch (flags[5]) {
                case 0:
                case 1:
                case 2:
                    appendTime(configValues[5], true);
                    labelIndex = 21;
                    break;
                case 3:
                    appendNumber(configValues[16], true);
                    labelIndex = 20;
                    break;
            }

            drawSprite(fontData, 258, 127, 45, 24, 0);
            resetBuffer(textData[labelIndex]);
            appendBytes(textData[11]);
            drawSprite(fontData, 64, 3, 45, 20, 0);
            if (rankCurrent != 5) {
                resetBuffer(textData[80]);
                appendBytes(textData[11]);
                appendNumber(rankBonus, true);
                appendBytes(textData[20]);
                drawSprite(fontData, 258, 127, 60, 24, 0);
                // A worse rank than the one held is the only case where a previous bonus was paid
                // out, so that bonus is struck through.
                if (rankCurrent > rankTarget) {
                    // strike through the previous bonus
                    int width = spriteWidth(258);
                    screenGraphics.setColor(0);
                    screenGraphics.drawLine(127 - width - 2, 62, 129, 62);
                }
            }

            resetBuffer(textData[79]);
            appendBytes(textData[11]);

            drawSprite(fontData, 64, 3, 70, 20, 0);
            resetBuffer((byte[])null);
            // rankCost already has rankBonus taken off, so adding it back shows the full value of
            // the new rank. A zero cost stays shown as 0.
            appendNumber(rankCost == 0 ? 0 : rankCost + rankBonus, true);
            appendChar(' ');
            appendBytes(textData[20]);
            drawSprite(fontData, 258, 127, 70, 24, 0);
            if (redraw) {
                drawFooter();
            }
        } else if (helpShown) {
            if (stateFlag != 0) {
                updateEffects(frameDelta2);
                drawParticles();
            }

            if (redraw) {
                drawSprite(textData[76], 513, 65, 4, 17, 0);
            }

            // Heights are summed in a different order from drawing, but the sum is the same. The
            // sum centres the block in 120 pixels. Example: a total of 40 starts at y = 40, since
            // subtraction binds before the shift.
            int spacing = 0;
            int totalHeight = 0;
            if (bonusSlotA != -1) {
                totalHeight += textHeight(textData[82], 64, 92);
            }

            if (bonusSlotC != -1) {
                totalHeight += textHeight(textData[84], 64, 92);
            }

            if (bonusSlotB != -1) {
                totalHeight += textHeight(textData[85], 64, 92);
            }

            if (bonusSlotD != -1) {
                totalHeight += textHeight(textData[83], 64, 92);
            }

            if (bonusSlotE != -1) {
                totalHeight += textHeight(textData[86], 64, 92);
            }

            totalHeight += spacing;
            int y = 120 - totalHeight >> 1;
            if (bonusSlotB != -1) {
                y = drawStatLine(redraw, 85, y, 92);
            }

            if (bonusSlotA != -1) {
                y = drawStatLine(redraw, 82, y, 92);
            }

            if (bonusSlotD != -1) {
                y = drawStatLine(redraw, 83, y, 92);
            }

            if (bonusSlotC != -1) {
                y = drawStatLine(redraw, 84, y, 92);
            }

            if (bonusSlotE != -1) {
                drawStatLine(redraw, 86, y, 92);
            }
        }

        if (redraw) {
            drawSlotIcons(boardCells[boardCells.length - 2], boardCells[boardCells.length - 1], 0, 130, 130, 258);
        }

    }

    private static void drawFooter() {
        if (!helpShown) {
            drawBar(9095161, 82, 35, true);
            drawSprite(textData[77], 64, 65, 88, 17, 0);
        } else {
            drawBar(9095161, 95, 22, true);
        }
        resetBuffer(textData[20]);
        appendBytes(textData[11]);
        appendNumber((flags[17] & 255) << 24 | (flags[18] & 255) << 16 | (flags[19] & 255) << 8 | flags[20] & 255, true);
        drawSprite(fontData, 258, 65, 100, 17, 0);
        resetBuffer(textData[26]);
        appendBytes(textData[11]);
        appendNumber(computeScorePercent(), false);
        appendChar('%');
        drawSprite(fontData, 258, 65, 110, 17, 0);
    }

    /**
     * Drawing advances by the font line height. Otherwise the wrapped text height is measured. The
     * y below the line is returned.
     */
    private static int drawStatLine(boolean redraw, int labelIndex, int y, int width) {
        int height = 0;
        drawItemIcon(4, y, true);
        if (redraw) {
            drawSprite(textData[labelIndex], 64, 32, y, 20, width);
            height += spriteHeight(64);
        } else {
            height += textHeight(textData[labelIndex], 64, width);
        }
        return y + height;
    }

    private static void updateRanks() {
        rankTarget = 5;
        rankCurrent = 5;
        rankCost = 0;
        rankBonus = 0;
        switch (flags[5]) {
            case 0:
            case 1:
            case 2:
                rankTarget = configValues[0];
                int base = 0;
                switch (flags[5]) {
                    case 0:
                        base = 270;
                        break;
                    case 1:
                        base = 278;
                        break;
                    case 2:
                        base = 286;
                }

                // Ranks are one byte per selection, with an eight-byte block per mode starting at
                // 270, 278 or 286. A lower number is better, so only an improvement is stored.
                int index = base + flags[4];
                rankCurrent = flags[index];
                if (rankTarget < rankCurrent) {
                    flags[index] = (byte) rankTarget;
                }

                switch (flags[5]) {
                    case 0:
                        index = 58;
                        break;
                    case 1:
                        index = 90;
                        break;
                    case 2:
                        index = 154;
                }

                // best time stored as a big-endian int; keep the lower one
                int slot = index + flags[4] * 4;
                // A stored value of zero or below counts as no record yet, so the first finished
                // run always writes its time even though it is not lower.
                if (configValues[5] <((flags[slot] & 255) << 24 | (flags[slot + 1] & 255) << 16 | (flags[slot + 2] & 255) << 8 | flags[slot + 3] & 255) ||((flags[slot] & 255) << 24 | (flags[slot + 1] & 255) << 16 | (flags[slot + 2] & 255) << 8 | flags[slot + 3] & 255) <= 0) {
                    flags[slot] = (byte) (configValues[5] >>> 24);
                    flags[slot + 1] = (byte) (configValues[5] >>> 16);
                    flags[slot + 2] = (byte) (configValues[5] >>> 8);
                    flags[slot + 3] = (byte) (configValues[5] & 255);
                }
                break;
            case 3:
                // Mode 3: a strictly higher configValues[16] wins, and a tie wins only when
                // configValues[0] is 0. Any other result is rank 4.
                if (configValues[16] > configValues[17] || configValues[16] == configValues[17] && configValues[0] == 0) {
                    rankTarget = 0;
                } else {
                    rankTarget = 4;
                }

                int rankIndex = 294 + flags[4];
                rankCurrent = flags[rankIndex];
                if (rankTarget < rankCurrent) {
                    flags[rankIndex] = (byte) rankTarget;
                }

                int bestIndex = 122 + flags[4];
                // The comparison is against a signed byte, and the stored value is truncated to a
                // byte.
                if (configValues[16] > flags[bestIndex]) {
                    flags[bestIndex] = (byte) configValues[16];
                }
        }

        // The reward is the value of the rank just earned. If a rank was already held (not 5),
        // only an improvement pays, and then only the difference. Example with type 0 (rate
        // 11/10): earning rank 0 over a previous rank 2 pays 77000 - 33000 = 44000.
        rankCost = costForRank(rankTarget);
        if (rankCurrent != 5) {
            rankBonus = costForRank(rankCurrent);
            if (rankCurrent > rankTarget) {
                rankCost -= rankBonus;
            } else {
                rankCost = 0;
            }
        }

        int score;
        // The running total lives big-endian in flags[17..20] and is shown by drawFooter. Int
        // addition wraps on overflow.
        int total = (score = (flags[17] & 255) << 24 | (flags[18] & 255) << 16 | (flags[19] & 255) << 8 | flags[20] & 255) + rankCost;
        flags[17] = (byte) (total >>> 24);
        flags[18] = (byte) (total >>> 16);
        flags[19] = (byte) (total >>> 8);
        flags[20] = (byte) (total & 255);
        activateWeapons();
        activateSlots();
        activateShields();
        activateExtras();
        activateBonuses();
    }

    private static int costForRank(int rank) {
        // Rank 5 means unranked and is worth nothing.
        if (rank == 5) {
            return 0;
        } else {
            byte type;
            if ((type = flags[0]) == 3) {
                type = 1;
            }

            // Each type owns a rate/divisor pair in upgradeRates. Type 3 shares type 1's pair
            // (1/1). Example: rank 2 for type 2 costs 30000 * 9 / 10 = 27000.
            int pair = type * 2;
            int rate = upgradeRates[pair];
            int divisor = upgradeRates[pair + 1];
            return upgradeCosts[rank] * rate / divisor;
        }
    }

    private static void resetCursor() {
        if (altMode) {
            offsetX2 = configValues[0];
            boardCells[boardCells.length - 1] = 97;
        } else {
            offsetX2 = playerLayout[0];
            boardCells[boardCells.length - 1] = 93;
            effectsOn = false;
        }
    }

    private static void drawSetup() {
        byte category = flags[6];
        if (needsRedraw) {
            setClipOffset(screenGraphics, 0, 0, 130, 130);
            drawPanel(0, 0, 130, 130);
            int labelIndex = altMode ? 111 + flags[4] : 127 + category;
            drawSprite(textData[labelIndex], 513, 65, 4, 17, 0);
            if (altMode) {
                arrowSprite.draw(screenGraphics, 0 + offsetX2, 29, 42, 0, 0, 0);
                drawSlot2(101, 51, 2 - offsetX2, false);
                resetBuffer(textData[95]);
                appendChar(' ');
                appendTime(configValues[10], true);
                drawSprite(fontData, 64, 65, 21, 3, 124);
            } else {
                arrowSprite.draw(screenGraphics, 0 + offsetX2, 50, 42, 0, 0, 0);
                resetBuffer(textData[96]);
                appendChar(' ');
                appendNumber(flags[paramOffset(category, 0)], false);
                appendChar(' ');
                appendBytes(textData[89]);
                drawSprite(fontData, 513, 65, 21, 3, 124);
            }

            drawBar(5878265, 85, 30, true);
            drawSprite(textData[76], 513, 65, 102, 3, 0);
            drawSlotIcons(boardCells[boardCells.length - 2], boardCells[boardCells.length - 1], 0, 130, 130, 258);
        }
    }

    private static void refreshBoard() {
        columnOffset = 0;
        // Entries 1..length-3 map to slots 0.., and the last two entries are the soft keys. Bit 16
        // is set once the slot's bonus limit is reached. Bit 17 is set for entries from 4 on.
        for (int i1 = 1; i1 < boardCells.length - 2; ++i1) {
            if (!reachedBonusLimit(i1 - 1)) {
                boardCells[i1] = boardCells[i1] & -65537;
            } else {
                boardCells[i1] = boardCells[i1] | 1 << 16;
            }

            if (i1 < 4) {
                boardCells[i1] = boardCells[i1] & -131073;
            } else {
                boardCells[i1] = boardCells[i1] | 2 << 16;
            }
        }

        if (flags[6] >= 0) {
            // A negative category leaves currentLevel unchanged.
            currentLevel = flags[6] + 1;
        }

        initGrid(3, 3, 1, 65, 30, 42, 0);

        for (int i = 0; i < 3; ++i) {
            if (hasBonusFlag(i)) {
                markItemDone(i);
            }
        }

    }

    private static void drawLevelSelect() {
        setClipOffset(screenGraphics, 0, 0, 130, 130);
        stepCursor();
        int slot;
        boolean locked = reachedBonusLimit(slot = currentLevel - 1);
        if (needsRedraw) {
            translateTo(0 , 0);
            drawPanel(0, 0, 130, 130);
            drawCursor(false);
            for (int i = 0; i < 3; ++i) {
                drawSlot2(itemX[i], itemY[i] + 6, i, i != slot || locked);
            }
            drawItems();
            useMainGraphics();
            drawPanel(0, 0, 130, 130);
            drawBackground(0, 0);
            drawSprite(textData[87], 513, 65, 4, 17, 0);
            drawSprite(textData[127 + slot], 64, 65, 45, 17, 0);
            int y;
            if (!locked) {
                setResource(156);
                boardCells[boardCells.length - 1] = 3;
                y = 73;
                // Each keyMap row holds four (first, second) pairs and two are shown at a time, so
                // columnOffset is 0 or 2 here.
                for (int column = columnOffset; column < columnOffset + 2; ++column) {
                    byte first = keyMap[slot][column * 2];
                    byte second = keyMap[slot][column * 2 + 1];
                    drawSprite(textData[111 + first], 258, 65, y, 17, 0);
                    y += spriteHeight(258);
                    drawSprite(textData[119 + second], 258, 65, y, 17, 0);
                    y += spriteHeight(258);
                }
            } else {
                setResource(146);
                boardCells[boardCells.length - 1] = 65534;
                logo.draw(screenGraphics, 7, 65, 73, 0, 0, 0);
                drawSprite(textData[25], 258, 65, 99, 17, 0);
                y = 99 + spriteHeight(258);
                resetBuffer((byte[])null);
                appendNumber(bonusLimits[slot], true);
                appendChar(' ');
                appendBytes(textData[20]);
                drawSprite(fontData, 64, 65, y, 17, 0);
            }

            drawSlotIcons(boardCells[boardCells.length - 2], boardCells[boardCells.length - 1], 0, 130, 130, 258);
        }

        if (!locked) {
            boolean hasPrev;
            drawSelector(hasPrev = columnOffset > 0, !hasPrev, 65, 88, 20, -2, 19);
            drawSelector(hasPrev, !hasPrev, 65, 88, 20, -1, 3);
        }

        drawSelectionBox();
        drawBackground(0, 0);
        drawCursor(true);
        drawSlot2(itemX[focusIndex], itemY[focusIndex] + 6, focusIndex, locked);
        // When focus moves, the previously focused slot is redrawn with the locked frames.
        if (focusIndex != lastFocus) {
            drawSlot2(itemX[lastFocus], itemY[lastFocus] + 6, lastFocus, true);
        }

        drawItems();
    }

    private static void drawSlot2(int x, int y, int idx, boolean isLocked) {
        // Locked slots use layer frame 3 and overlay frame 1; unlocked ones use the slot index and
        // overlay frame 0.
        if (isLocked) {
            frameLayer.setFrame(3);
            frameSprite.setFrame(1);
        } else {
            frameLayer.setFrame(idx);
            frameSprite.setFrame(0);
        }

        frameLayer.draw(screenGraphics, 0, x, y, 0, 0, 0);
        frameSprite.draw(screenGraphics, idx, x, y, 0, 0, 0);
    }

    private static void startRound() {
        boardCells[boardCells.length - 1] = 7;
        boardCells[boardCells.length - 2] = 65534;
        effectsOn = false;
        // After four rounds in this category (half the eight-byte keyMap row), a different
        // resource is chosen.
        if (flags[186 + flags[6]] >= keyMap[flags[6]].length / 2) {
            setResource(76);
        } else {
            setResource(158);
        }

        countdown = 3500;
        countdownSteps = -1;
        computeRanks(flags[6]);
        resetBuffer(textData[89]);
        appendChar(' ');
        appendNumber(99, false);
        // The width of the label plus "99" is measured so the point column is right-aligned at x =
        // 124.
        scoreX = 124 - textWidth(fontData, 513, 0);
    }

    private static void tickRound() {
        byte category = flags[6];
        int step;
        if (countdown >= 0) {
            // The countdown is five 700 ms phases. Landing exactly on a multiple of 700 advances
            // countdownSteps and steps one below it. A frame never skips past a multiple, so every
            // row is revealed. Example: 3500 goes to 3499 and row 0 starts; at 0 it drops to -1
            // with countdownSteps at 5.
            if ((step = countdown % 700) == 0) {
                --countdown;
                ++countdownSteps;
            } else if (step <= frameDelta) {
                countdown -= step;
            } else {
                countdown -= frameDelta;
            }
        }

        // Runs once: the extra decrement moves the countdown to -2, so the soft keys and the full
        // redraw are set only one time.
        if (countdown == -1) {
            boardCells[boardCells.length - 2] = 0;
            if (flags[186 + flags[6]] >= keyMap[flags[6]].length / 2) {
                boardCells[boardCells.length - 1] = 93;
            } else {
                boardCells[boardCells.length - 1] = 92;
            }
            needsRedraw = true;
            --countdown;
        }

        // With effects on, every frame after the countdown repaints the whole screen so the
        // particles can move.
        int flagSet = effectsOn && countdown < 0 ? 1 : 0;
        if (needsRedraw || flagSet != 0) {
            setClipOffset(screenGraphics, 0, 0, 130, 130);
            drawPanel(0, 0, 130, 130);
            if (flagSet != 0) {
                updateEffects(frameDelta2);
                drawParticles();
            }

            drawSprite(textData[127 + category], 513, 65, 4, 17, 0);
            drawSprite(textData[88], 64, 65, 18, 17, 0);

            int row;
            // Rows already past their phase are drawn in place; the row still sliding is drawn
            // below.
            for (row = 0; row <= 4; ++row) {
                if (row < countdownSteps) {
                    drawRankRow(row, 0, false);
                }
            }

            drawSlotIcons(boardCells[boardCells.length - 2], boardCells[boardCells.length - 1], 0, 130, 130, 258);
        }

        if (countdown >= 0) {
            // current row slides in from the left
            int offset = -(130 * (countdown % 700)) / 700;
            drawRankRow(countdownSteps, offset, true);
        }

    }

    private static void drawRankRow(int row, int offsetX, boolean redraw) {
        byte category = flags[6];
        int rank = rankOrder[row];
        int rowY = 40 + row * 18;
        int highlightX = 2 + offsetX;
        if (redraw) {
            drawPanel(0, rowY - 9, 130, 18);
            setClipOffset(screenGraphics, 0, 0, 130, 130);
        }

        if (rank == 0) {
            screenGraphics.setColor(9095161);
            fillClipped(screenGraphics, highlightX, rowY - 9, 126, 18);
        }

        resetBuffer((byte[])null);
        appendNumber(row + 1, false);
        drawSprite(fontData, 513, 6 + offsetX, rowY, 6, 0);
        drawSlot(26 + offsetX, rowY, cycleValue(rank), false);
        resetBuffer((byte[])null);
        appendTime((flags[pairOffset(category, rank)] & 255) << 24 | (flags[pairOffset(category, rank) + 1] & 255) << 16 | (flags[pairOffset(category, rank) + 2] & 255) << 8 | flags[pairOffset(category, rank) + 3] & 255, true);
        drawSprite(fontData, 64, 38 + offsetX, rowY, 6, 0);
        int x = rank == 0 ? 513 : 512;
        resetBuffer((byte[])null);
        appendNumber(flags[paramOffset(category, rank)], false);
        appendChar(' ');
        appendBytes(textData[89]);
        drawSprite(fontData, x, 126 + offsetX, rowY, 10, 0);
    }

    private static int cycleValue(int i) {
        return (flags[189 + flags[6]] + i) % 6;
    }

    private static int paramOffset(int a, int b) {
        // Five one-byte values per category: category 0 uses 195..199, category 2 uses 205..209.
        return 195 + a * 5 + b;
    }

    private static int pairOffset(int a, int b) {
        // Four-byte big-endian totals, five per category (20 bytes). Example: category 1, entry 2
        // starts at 210 + 20 + 8 = 238. The whole block ends at 269, just below the rank bytes at
        // 270.
        return 210 + 4 * a * 5 + b * 4;
    }

    private static void computeRanks(int category) {
        for (int entry = 0; entry <= 4; ++entry) {
            byte value = flags[paramOffset(category, entry)];
            int score = (flags[pairOffset(category, entry)] & 255) << 24 | (flags[pairOffset(category, entry) + 1] & 255) << 16 | (flags[pairOffset(category, entry) + 2] & 255) << 8 | flags[pairOffset(category, entry) + 3] & 255;
            // An entry's position is the count of entries ahead of it. More points is better. With
            // equal points, the lower accumulated time is better, and a full tie goes to the lower
            // index. The order is strict, so positions 0..4 are a permutation and rankOrder is
            // completely filled.
            int better = 0;
            for (int other = 0; other <= 4; ++other) {
                if (other != entry) {
                    byte otherValue = flags[paramOffset(category, other)];
                    int otherScore = (flags[pairOffset(category, other)] & 255) << 24 | (flags[pairOffset(category, other) + 1] & 255) << 16 | (flags[pairOffset(category, other) + 2] & 255) << 8 | flags[pairOffset(category, other) + 3] & 255;
                    if (otherValue > value) {
                        ++better;
                    } else if (otherValue == value) {
                        if (score > otherScore) {
                            ++better;
                        } else if (score == otherScore && other < entry) {
                            ++better;
                        }
                    }
                }
            }

            // playerLayout maps entry to position; rankOrder maps position back to entry.
            playerLayout[entry] = better;
            rankOrder[better] = entry;
        }

    }

    private static void advanceRound() {
        byte category;
        computeRanks(category = flags[6]);
        int total;
        byte step;
        int amount;
        // Entry 0 takes its result from configValues[0] and [5], entries 1..4 from configValues[i]
        // and [5 + i]. Rank 0 adds 10 points and rank 5 adds none. The point byte is signed and
        // wraps past 127.
        step = speedSteps[configValues[0]];
        amount = configValues[5];
        int offset = paramOffset(category, 0);
        flags[offset] += step;
        offset = pairOffset(category, 0);
        total = amount + ((flags[offset] & 255) << 24 | (flags[offset + 1] & 255) << 16 | (flags[offset + 2] & 255) << 8 | flags[offset + 3] & 255);
        flags[offset] = (byte) (total >>> 24);
        flags[offset + 1] = (byte) (total >>> 16);
        flags[offset + 2] = (byte) (total >>> 8);
        flags[offset + 3] = (byte) (total & 255);
        for (int i = 1; i <= 4; i++) {
            step = speedSteps[configValues[0 + i]];
            int entryOffset = paramOffset(category, i);
            flags[entryOffset] += step;
            amount = configValues[5 + i];
            entryOffset = pairOffset(category, i);
            total = amount + ((flags[entryOffset] & 255) << 24 | (flags[entryOffset + 1] & 255) << 16 | (flags[entryOffset + 2] & 255) << 8 | flags[entryOffset + 3] & 255);
            flags[entryOffset] = (byte) (total >>> 24);
            flags[entryOffset + 1] = (byte) (total >>> 16);
            flags[entryOffset + 2] = (byte) (total >>> 8);
            flags[entryOffset + 3] = (byte) (total & 255);
        }

        // The round counter is bumped before the ranks are recomputed. startRound and tickRound
        // compare it against four rounds (half a keyMap row).
        ++flags[186 + category];
        computeRanks(category);
    }

    private static void clearSlot(int slot) {
        flags[186 + slot] = 0;
        // Resets the category's rounds, points and times. Its cycle byte is set to -1.
        flags[189 + slot] = -1;
        for (int entry = 0; entry <= 4; ++entry) {
            flags[paramOffset(slot, entry)] = 0;
            flags[pairOffset(slot, entry)] = 0;
            flags[pairOffset(slot, entry) + 1] = 0;
            flags[pairOffset(slot, entry) + 2] = 0;
            flags[pairOffset(slot, entry) + 3] = 0;
        }

    }

    private static void drawProgressBar(int total, int y) {
        screenGraphics.setColor(1849166);
        fillClipped(screenGraphics, -1, y, 132, 16);
        // The fill width is combo * 132 / total, so total must be non-zero whenever combo is
        // positive. Example: 3 of 4 fills 99 pixels. The bar spans -1..131, so a full bar covers
        // the whole 130-pixel screen.
        if (combo > 0) {
            screenGraphics.setColor(5878265);
            fillClipped(screenGraphics, -1, y, combo * 132 / total, 16);
        }

        screenGraphics.setColor(9095161);
        drawFrame(screenGraphics, -1, y, 132, 16);
    }

    private static void drawLoadingScreen(int total) {
        setClipOffset(screenGraphics, 0, 0, 130, 130);
        if (needsRedraw) {
            screenGraphics.setColor(16314528);
            fillClipped(screenGraphics, 0, 0, 130, 130);
            if (state == 3 && optionLabels != null && combo >= 1) {
                drawOptionsPage(loadedLevel, true);
            }

            // While finished is set, the screen keeps repainting. Otherwise, after the second
            // step, repainting stops unless dirty is set.
            if (finished) {
                needsRedraw = true;
            }

            if (combo > 1 && !dirty) {
                needsRedraw = false;
            }
        }

        // In state 6 the bar and its caption sit 6 pixels higher.
        drawProgressBar(total, 113 - (state != 6 ? 0 : 6));
        if (cachedImage != null && state != 1) {
            drawSprite(cachedImage, 64, 65, 118 - (state != 6 ? 0 : 6), 17, 0);
        }
    }
}
