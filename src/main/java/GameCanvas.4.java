import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * All state is static, and drawing assumes a fixed 130x130 screen. graphics is the current target,
 * switched between the screen and the offscreen image.
 */
public final class GameCanvas extends Canvas implements Runnable {
    // Key sequence that unlocks all content
    static final int[] CHEAT_KEYS = {9, 9, 7, 2};
    static final byte[] STEP_VALUES = {10, 8, 6, 4, 2, 0};
    static int[][] doorThresholds;
    static int[] bonusDoorThresholds;
    static int[] secretThresholds;
    static int[] extraThresholds;
    static int[] trophyThresholds;
    static boolean firstFrame = true;
    static Graphics graphics = null;
    static Graphics screenGraphics = null;
    static byte[] config;
    static int lastKey;
    static volatile boolean running = false;
    static long startTime;
    static int frameCounter = 0;
    static int frameTicks = 0;
    static int elapsedMillis = 0;
    static long totalTime = 0L;
    static long pauseTime = 0L;
    static long lastTickTime = 0L;
    static int tickCount = 0;
    static long lastPaintTime = 0L;
    static long lastUpdateTime = 0L;
    static boolean paused = false;
    static int screenParam;
    static boolean selectionChanged;
    static int gameMode;
    static int[] valueTable;
    static int[] indexTable;
    static boolean needsRepaint;
    static byte[] resourceData;
    static int loadingStep;
    static int loadingTotal;
    static int pendingScreen;
    static int pendingItem;
    static int scrollOffset;
    static int scrollTarget;
    static int scrollSpeed;
    static int viewWidth;
    static int viewHeight;
    static byte[] saveData;
    static int[] savedValues;
    static boolean saveDirty;
    static long saveTime;
    static boolean bonusMode;
    static boolean demoMode;
    static boolean optionEnabled;
    static byte optionValue;
    static boolean effectEnabled;
    static long effectEndTime;
    static Sprite backgroundSprite;
    static Sprite previewSprite;
    static Sprite[] sprites;
    static Sprite arrowSprite;
    static Sprite frameSprite;
    static Sprite cursorSprite;
    static byte[][] texts;
    static Actor player;
    static int[][] screenTable;
    static int currentScreen;
    static int currentItem;
    static boolean menuActive;
    static boolean menuRedraw;
    static byte[] currentText;
    static int blinkTimer = 0;
    static int blinkCount = 0;
    static int blinkState = 2;
    static int blinkPhase = 1;
    static boolean blinkFinished = true;
    static Image offscreenImage = null;
    static Graphics offscreenGraphics = null;
    static int offscreenX = 0;
    static int offscreenY = 0;
    static int arrowTimer = 0;
    static int gridColumns;
    static int gridRows;
    static int gridCount;
    static int[] gridX;
    static int[] gridY;
    static boolean[] gridMarked;
    static int cursorX;
    static int cursorY;
    static int selectedIndex;
    static int targetIndex;
    static int cursorFlash;
    static int textIndex = -1;
    static int[] stackParams;
    static int[] stackScreens;
    static int[] stackItems;
    static int stackTop;
    static int newDoor = -1;
    static int newBonusDoor = -1;
    static int newItem = -1;
    static int newItem2 = -1;
    static int newExtra = -1;
    static int newTrophy = -1;
    static int newSecret = -1;
    static int cheatProgress = 0;
    static boolean cheatUsed = false;
    static boolean appPropertyFlag = false;
    static boolean multipleLocked;
    static int lockedInCategory3 = 0;
    static int lockedInCategory4 = 0;
    static int gridOffset = 0;

    /**
     * Modes 1 and 2 put the arrows left and right of (x, y) with frames 0/1 or 2/3. Mode 3 puts
     * them above and below with frames 4/5. boxColor -1 draws no box, -3 repaints the boxes from
     * the offscreen image, -2 redraws the background under them, and any other value fills them
     * with that color.
     */
    private static void drawSelector(boolean left, boolean right, int x, int y, int spacing, int boxColor, int mode) {
        int leftFrame;
        int rightFrame;
        int lx;
        int rx;
        int ly;
        int ry;
        // bit 0x10 suppresses the arrows
        boolean arrowsHidden = (mode & 16) != 0;
        // The flag bit is stripped so the mode compares as 1..3.
        if (arrowsHidden) mode &= ~16;
        if (mode == 3) {
            lx = x; ly = y - spacing;
            rx = x; ry = y + spacing;
            leftFrame = 4; rightFrame = 5;
        } else {
            lx = x - spacing; ly = y;
            rx = x + spacing; ry = y;
            leftFrame = mode == 1 ? 0 : 2;
            rightFrame = mode == 1 ? 1 : 3;
        }
        if (boxColor != -1) {
            int bw = 0, bh = 0;
            switch (mode) {
                case 1: bw = 9; bh = 13; break;
                case 2: bw = 9; bh = 13; break;
                case 3: bw = 13; bh = 9; break;
            }
            int blx, bly, brx, bry;
            if (mode == 3) {
                blx = x - bw / 2 - 1; bly = y - spacing - bh - 1;
                brx = x - bw / 2 - 1; bry = y + spacing - 1;
            } else {
                blx = x - spacing - bw - 1; bly = y - bh / 2 - 1;
                brx = x + spacing - 1; bry = y - bh / 2 - 1;
            }
            // Each box adds a 1-pixel margin around the 9x13 or 13x9 arrow area.
            int w = bw + 2, h = bh + 2;
            if (boxColor == -3) {
                setClip(graphics, blx, bly, w, h);
                flushOffscreen(0, 0);
                setClip(graphics, brx, bry, w, h);
                flushOffscreen(0, 0);
            } else if (boxColor == -2) {
                drawBackground(blx, bly, w, h);
                drawBackground(brx, bry, w, h);
            } else {
                graphics.setColor(boxColor);
                fillRect(graphics, blx, bly, w, h);
                fillRect(graphics, brx, bry, w, h);
            }
        }
        // The box branches leave a narrowed clip behind, and the arrows need the full 130x130
        // screen.
        setClip(graphics, 0, 0, 130, 130);
        if (!arrowsHidden) {
            // The arrow timer counts down by elapsed milliseconds and restarts at 2048 once it
            // runs out.
            if (arrowTimer <= 0) arrowTimer = 2048;
            if (left) Actor.paintTimedFrame(arrowSprite, leftFrame, lx, ly, arrowTimer, 8192);
            if (right) Actor.paintTimedFrame(arrowSprite, rightFrame, rx, ry, arrowTimer, 8192);
            arrowTimer -= elapsedMillis;
        }
    }

    private static void drawThickHLine(int x1, int x2, int y) {
        graphics.drawLine(x1, y, x2 + 1, y);
        graphics.drawLine(x1, y + 1, x2 + 1, y + 1);
    }

    private static void drawThickVLine(int x, int y1, int y2) {
        graphics.drawLine(x, y1, x, y2 + 1);
        graphics.drawLine(x + 1, y1, x + 1, y2 + 1);
    }

    private static void drawBorderRow(int startX, int endX, int y) {
        if (frameSprite == null) return;
        frameSprite.setPalette(0);
        for (int i = startX; i < endX; i += 19) {
            frameSprite.paintFrame(graphics, 1, i, y, 0, 0, 0);
        }
    }

    private static void drawBand(int bgColor, int startY, int height, boolean twoPass) {
        if (bgColor != -1) {
            graphics.setColor(bgColor);
            // A band with a single border row is filled 2 px shorter.
            fillRect(graphics, 0, startY, 130, height - (twoPass ? 0 : 2));
        }
        if (twoPass) {
            drawBorderRow(0, 130, startY);
            // The lower row starts at -5 so its tiles are offset from the top row's.
            drawBorderRow(-5, 130, startY + height);
        } else {
            drawBorderRow(0, 130, startY);
        }
    }

    private static void drawCursor(int x, int y, boolean selected) {
        // Shown on a toggle frame of an unfinished blink, after a selection change, or when
        // selected forces it. Frame 6 is used only during phase 0 of an unfinished blink.
        if (blinkState != 2 && !blinkFinished || selectionChanged || selected) {
            cursorSprite.setPalette(0);
            int frame = blinkPhase == 0 ? (blinkFinished ? 5 : 6) : 5;
            cursorSprite.paintFrame(graphics, frame, x, y, 0, 0, 0);
        }
    }

    private static void restoreCursorBackground(int x, int y) {
        // Frame records are 4 entries wide; entries 1 and 2 of frame 6 offset the 29x13 area to
        // repaint.
        int off = cursorSprite.frameOffsets[6] << 2;
        drawBackground(x + cursorSprite.frameData[off + 1] - 5, y + cursorSprite.frameData[off + 2] - 1, 29, 13);
    }

    private static void resetBlink() {
        blinkState = 2;
        blinkPhase = 1;
        blinkTimer = 0;
        blinkCount = 0;
        // Clearing blinkFinished lets drawCursor show frame 6 again on the next blink.
        blinkFinished = false;
    }

    /**
     * Returns 0 or 1 only on the call where the blink toggles, and 2 otherwise. blinkCount counts
     * half-cycles, so blinking is marked finished after maxBlinks full on/off cycles.
     */
    private static int updateBlink(int maxBlinks, int maxFrames) {
        blinkState = 2;
        if (blinkTimer <= 0) {
            if (blinkCount / 2 >= maxBlinks) blinkFinished = true;
            // Reload from maxFrames and the non-positive overshoot: with maxFrames 8 and
            // blinkTimer -2 the next period is 10 ticks.
            blinkTimer = maxFrames - blinkTimer;
            if (++blinkCount % 2 == 0) { blinkState = 1; blinkPhase = 1; } else { blinkState = 0; blinkPhase = 0; }
        }
        blinkTimer -= frameTicks;
        return blinkState;
    }

    private static void initGrid(int items, int cols, int rows, int centerX, int centerY, int stepX, int stepY) {
        if (items <= 0) {
            // Sized for the largest grid, 8 cells. A call with items <= 0 must come first, since
            // the building branch never allocates, and items must not exceed that size.
            gridMarked = new boolean[Math.max(Math.max(Math.max(Math.max(6, 6), 8), 4), 3)];
            gridX = new int[gridMarked.length];
            gridY = new int[gridMarked.length];
            return;
        }
        menuActive = true;
        menuRedraw = true;
        cursorFlash = -1;
        gridCount = items;
        gridColumns = cols;
        gridRows = rows;
        // Columns are centred on centerX while rows grow down from centerY: 3 columns, stepX 30
        // and centerX 65 give x 35, 65, 95.
        int startX = centerX - (gridColumns - 1) * stepX / 2;
        for (int i = 0; i < items; i++) {
            gridMarked[i] = false;
            gridX[i] = startX + i % cols * stepX;
            gridY[i] = centerY + i / cols * stepY;
        }
        if (currentScreen == 14) { targetIndex = currentItem - 1 - gridOffset; selectedIndex = targetIndex; }
        else { targetIndex = currentItem - 1; selectedIndex = targetIndex; }
        cursorX = gridX[selectedIndex];
        cursorY = gridY[selectedIndex];
    }

    /**
     * The selection commits only once the cursor sits exactly on the target cell. currentItem is
     * 1-based, and on screen 14 it is shifted by gridOffset.
     */
    private static void updateGridCursor() {
        int dx = gridX[targetIndex] - cursorX, dy = gridY[targetIndex] - cursorY;
        if (dx == 0 && dy == 0 && selectedIndex != targetIndex) {
            selectedIndex = targetIndex;
            currentItem = currentScreen == 14 ? gridOffset + targetIndex + 1 : targetIndex + 1;
            selectionChanged = true;
        }
        // The cursor covers 3/4 of the remaining distance per call and snaps when within 2 px: dx
        // 40 moves 30, then 7, then 2, then 1.
        if (dx != 0) { cursorX += Math.abs(dx) <= 2 ? dx : dx * 3 / 4; }
        if (dy != 0) { cursorY += Math.abs(dy) <= 2 ? dy : dy * 3 / 4; }
    }

    private static void drawGrid(boolean flag) {
        if (flag) {
            // While cursorFlash >= 0 the palette alternates between 1 and 0 with it. Otherwise it
            // cycles through palettes 0..2, changing every 2 frames.
            if (cursorFlash >= 0) frameSprite.setPalette(cursorFlash % 2 == 0 ? 1 : 0);
            else frameSprite.setPalette((frameCounter >> 1) % 3);
            frameSprite.paintFrame(graphics, 0, cursorX, cursorY, 0, 0, 0);
        } else {
            frameSprite.setPalette(3);
            for (int i = 0; i < gridCount; i++) {
                frameSprite.paintFrame(graphics, 0, gridX[i], gridY[i], 0, 0, 0);
            }
        }
    }

    private static void drawFrame(int x, int y, int w, int h) {
        if (cursorFlash >= 0) frameSprite.setPalette(cursorFlash % 2 == 0 ? 1 : 0);
        else frameSprite.setPalette((frameCounter >> 1) % 3);
        int hw = w >> 1, hh = h >> 1;
        setClip(graphics, x - hw, 0, w, 130);
        // Edges are tiled every 18 px, with the bottom and right rows shifted back 4 px. Each clip
        // keeps tiles within the frame's width or height.
        for (int i = x - hw; i < x + hw + 4; i += 18) {
            frameSprite.paintFrame(graphics, 3, i, y - hh, 0, 0, 0);
            frameSprite.paintFrame(graphics, 3, i - 4, y + hh, 0, 0, 0);
        }
        setClip(graphics, 0, y - hh, 130, h);
        for (int i = y - hh; i < y + hh + 4; i += 18) {
            frameSprite.paintFrame(graphics, 2, x - hw, i, 0, 0, 0);
            frameSprite.paintFrame(graphics, 2, x + hw, i - 4, 0, 0, 0);
        }
        setClip(graphics, 0, 0, 130, 130);
    }

    private static void drawGridSelection(int itemIndex) {
        frameSprite.setPalette(3);
        for (int i = 0; i < 3; i++) frameSprite.paintFrame(graphics, 0, gridX[i], gridY[i], 0, 0, 0);
        frameSprite.setPalette(0);
        frameSprite.paintFrame(graphics, 0, gridX[itemIndex - gridOffset], gridY[itemIndex - gridOffset], 0, 0, 0);
    }

    private static void clipGridCursor() {
        int x = gridX[selectedIndex], y = gridY[selectedIndex];
        if (selectedIndex != targetIndex) {
            int tx = gridX[targetIndex], ty = gridY[targetIndex];
            int rx = Math.min(x, tx), ry = Math.min(y, ty);
            int rw = Math.max(x, tx) - rx, rh = Math.max(y, ty) - ry;
            // The clip covers both cells plus a 14-px margin, half the 28x28 cell box.
            setClip(graphics, rx - 14, ry - 14, rw + 28, rh + 28);
        } else {
            setClip(graphics, x - 14, y - 14, 28, 28);
        }
    }

    private static void markGridItem(int i) {
        gridMarked[i] = true;
    }

    private static void drawGridCursors() {
        setClip(graphics, 0, 0, 130, 130);
        // Marks sit below the cell on screen 17 and above it elsewhere.
        int yOffset = currentScreen == 17 ? 8 : -11;
        for (int i = 0; i < gridCount; i++) {
            if (gridMarked[i]) {
                drawCursor(gridX[i] - 12, gridY[i] + yOffset, i == targetIndex || i == selectedIndex);
            }
        }
    }

    private static void drawBackground(int x, int y, int w, int h) {
        boolean largePreview = currentScreen == 5 || currentScreen == 3;
        int drawStatus = currentScreen == 3 ? 1 : 0;
        int mode2 = currentScreen == 3 ? 0 : 1;
        setClip(graphics, x, y, w, h);
        if (backgroundSprite == null) {
            // Flat fill when no background sprite is loaded.
            graphics.setColor(16314528);
            fillRect(graphics, x, y, w, h);
        } else {
            backgroundSprite.setPalette(mode2);
            backgroundSprite.paintFrame(graphics, 0, 65, 65, 0, 0, 0);
            setClip(graphics, 0, 0, 130, 130);
        }
        if (previewSprite != null && largePreview) previewSprite.paintFrame(graphics, 0, 65, 81, 0, 0, 0);
        // The status text is drawn only on screen 3, and only on a full-width redraw.
        if (drawStatus != 0 && w == 130) drawText(texts[222], 64, 65, 130, 33, 0);
        setClip(graphics, 0, 0, 130, 130);
    }

    private static void drawShadedArea(int x, int y, int w, int h) {
        setClip(graphics, 0, 108, 130, 22);
        sprites[15].paintFrame(graphics, 7, 65, 108, 0, 0, 0);
        setClip(graphics, 0, 0, 130, 130);
        graphics.setColor(0);
        // 2-px black stripes every 4 px darken whatever is underneath.
        for (int row = y; row < y + h; row += 4) {
            fillRect(graphics, x, row, w, 2);
        }
    }

    /**
     * The index is cached, so repeating it does nothing. Index 0 or below clears the text, and a
     * null entry leaves currentText null without preparing it.
     */
    private static void setText(int newIndex) {
        if (newIndex == textIndex) return;
        textIndex = newIndex;
        if (newIndex <= 0) { currentText = null; return; }
        currentText = texts[newIndex];
        if (currentText == null) return;
        prepareText(currentText, 258, 0);
    }

    private static void createOffscreen(int w, int h) {
        offscreenImage = Image.createImage(w, h);
        offscreenGraphics = offscreenImage.getGraphics();
        offscreenY = 0;
        offscreenX = 0;
    }

    private static void createDefaultOffscreen() {
        createOffscreen(130, 78);
    }

    private static void releaseOffscreen() {
        offscreenGraphics = null;
        offscreenImage = null;
    }

    /**
     * Points graphics at the offscreen image and shifts its cumulative translation to (-toX,
     * -toY), so drawing in screen coordinates lands in the image. With toY 52, a draw at y 52 hits
     * row 0. Every helper draws offscreen until endOffscreen.
     */
    private static void beginOffscreen(int toX, int toY) {
        graphics = offscreenGraphics;
        graphics.translate(offscreenX - toX, offscreenY - toY);
        if (offscreenX != toX) offscreenX = toX;
        if (offscreenY != toY) offscreenY = toY;
    }

    private static void endOffscreen() {
        graphics = screenGraphics;
        setClip(graphics, 0, 0, 130, 130);
    }

    private static void flushOffscreen(int toX, int toY) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        drawImage(screenGraphics, offscreenImage, toX, toY, 20);
    }

    /**
     * stackTop is -1 when the stack is empty and is pre-incremented here.
     */
    private static void pushScreen() {
        stackTop++;
        stackParams[stackTop] = screenParam;
        stackScreens[stackTop] = currentScreen;
        stackItems[stackTop] = currentItem;
    }

    /**
     * screenParam is restored before setScreen so that call sees the saved parameter.
     */
    private static void popScreen() {
        screenParam = stackParams[stackTop];
        setScreen(stackScreens[stackTop], stackItems[stackTop]);
        if (stackTop >= 0) stackTop--;
    }

    private static void clearScreenStack() {
        stackTop = -1;
    }

    /**
     * Returns the table value of the entry on top of the stack, low 16 bits only, and -1 when the
     * stack is empty.
     */
    private static int getPreviousScreenValue() {
        if (stackTop < 0) return -1;
        return screenTable[stackScreens[stackTop]][stackItems[stackTop]] & '\uffff';
    }

    private static int getPreviousScreen() {
        if (stackTop < 0) return -1;
        return stackScreens[stackTop];
    }

    /**
     * Bytes 24..31 hold normal doors and 40..47 bonus doors. Returns the highest unlocked slot
     * plus one, and 1 even when none is unlocked.
     */
    private static int getUnlockedDoorCount() {
        int base = 24;
        if (bonusMode) base = 40;
        for (int i = 7; i >= 0; --i) {
            if (saveData[base + i] != 0) return i + 1;
        }
        return 1;
    }

    private static boolean isDoorLocked(int slot) {
        int base = 24;
        if (bonusMode) base = 40;
        return saveData[base + slot] == 0;
    }

    /**
     * Item bits 0..3 always come from the normal bytes 24..31, whatever bonusMode is.
     */
    private static boolean isItemLocked(int door, int pix) {
        return (saveData[24 + door] & bit(pix)) == 0;
    }

    /**
     * Extras, trophies and secrets store a count, not a bitmask. Slot i counts as unlocked once
     * the count in byte 14, 15 or 16 exceeds i.
     */
    private static boolean isExtraLocked(int curComboUniq) {
        return curComboUniq >= saveData[14];
    }

    private static boolean isTrophyLocked(int maxComboUniq) {
        return maxComboUniq >= saveData[15];
    }

    private static boolean isSecretLocked(int enemyCount) {
        return enemyCount >= saveData[16];
    }

    private static boolean isSecretNew(int slot) {
        return (saveData[57] & (1 << slot)) != 0;
    }

    private static void clearSecretNew(int monsterId) {
        saveData[57] = (byte)(saveData[57] & ~(1 << monsterId));
        if (newSecret == monsterId) newSecret = -1;
    }

    private static boolean isExtraNew(int slot) {
        return (saveData[56] & (1 << slot)) != 0;
    }

    private static void clearExtraNew(int monsterId) {
        saveData[56] = (byte)(saveData[56] & ~(1 << monsterId));
        if (newExtra == monsterId) newExtra = -1;
    }

    // bit 4 of a door's flag byte marks the door as new, bit 5 marks new items behind it
    private static boolean isDoorNew(int slot) {
        int base = 32;
        if (bonusMode) base = 48;
        return (saveData[base + slot] & bit(4)) != 0;
    }

    private static boolean hasNewItem(int slot) {
        int base = 32;
        if (bonusMode) base = 48;
        return (saveData[base + slot] & bit(5)) != 0;
    }

    private static void clearDoorNew(int slot) {
        int base = 32;
        if (bonusMode) {
            base = 48;
            if (newBonusDoor == slot) newBonusDoor = -1;
        } else {
            if (newDoor == slot) newDoor = -1;
        }
        saveData[base + slot] = (byte)(saveData[base + slot] & ~bit(4));
    }

    private static boolean isItemNew(int door, int slot) {
        return (saveData[32 + door] & bit(slot)) != 0;
    }

    /**
     * Nothing changes in bonus or demo mode. The door's bit 5 is cleared only after its last new
     * item among bits 0..3 is cleared.
     */
    private static void clearItemNew(int door, int slot) {
        if (bonusMode || demoMode) return;
        saveData[32 + door] = (byte)(saveData[32 + door] & ~bit(slot));
        for (int i = 0; i < 4; i++) {
            if (isItemNew(door, i)) return;
        }
        saveData[32 + door] = (byte)(saveData[32 + door] & ~bit(5));
    }

    /**
     * A negative index yields 0, so masking with it changes nothing.
     */
    private static int bit(int i) {
        return i >= 0 ? 1 << i : 0;
    }

    private static boolean isScoreReached(int slot) {
        // The score is a big-endian int in bytes 17..20, and masking each byte stops sign
        // extension.
        int score = (saveData[17] & 255) << 24 | (saveData[18] & 255) << 16 | (saveData[19] & 255) << 8 | saveData[20] & 255;
        return slot <= score;
    }

    private static boolean unlockDoors() {
        newDoor = -1;
        boolean flag = false;
        for (int i = 0; i < 8; ++i) {
            int[] reward = doorThresholds[i];
            if (isDoorLocked(i) && isScoreReached(reward[0])) {
                newDoor = i;
                flag = true;
                // A door counts as unlocked once its byte in 24..31 is non-zero. Bit 4 goes into
                // both that byte and its flag byte in 32..39. newDoor ends as the highest slot
                // unlocked in this pass.
                saveData[24 + i] = (byte)(saveData[24 + i] | bit(4));
                saveData[32 + i] = (byte)(saveData[32 + i] | bit(4));
            }
        }
        return flag;
    }

    private static boolean unlockItems() {
        newItem = -1;
        newItem2 = -1;
        boolean flag = false;
        for (int i = 0; i < 8; ++i) {
            for (int j = 0; j < 4; ++j) {
                int[] reward = doorThresholds[i];
                if (isItemLocked(i, j) && isScoreReached(reward[j + 1])) {
                    flag = true;
                    saveData[24 + i] = (byte)(saveData[24 + i] | bit(j));
                    saveData[32 + i] = (byte)(saveData[32 + i] | bit(j));
                    int base = 32;
                    if (bonusMode) base = 48;
                    // Bit 5 goes into the flag byte of the current mode, 48..55 in bonus mode.
                    saveData[base + i] = (byte)(saveData[base + i] | bit(5));
                    // Only the first two items unlocked in one pass are recorded, as door*4 + item
                    // (door 2, item 3 gives 11). Later ones still unlock but get no marker.
                    if (newItem == -1) {
                        newItem = i * 4 + j;
                        continue;
                    }
                    if (newItem2 == -1) {
                        newItem2 = i * 4 + j;
                        continue;
                    }
                }
            }
        }
        return flag;
    }

    private static boolean unlockExtras() {
        newExtra = -1;
        boolean flag = false;
        for (int i = 0; i < 6; ++i) {
            if (isExtraLocked(i) && isScoreReached(extraThresholds[i])) {
                newExtra = i;
                saveData[56] = (byte)(saveData[56] | 1 << i);
                saveData[14]++;
                flag = true;
            }
        }
        return flag;
    }

    private static boolean unlockTrophies() {
        newTrophy = -1;
        boolean flag = false;
        for (int i = 0; i < 6; ++i) {
            if (isTrophyLocked(i) && isScoreReached(trophyThresholds[i])) {
                // Unlike doors and extras, newTrophy and newSecret keep the lowest slot unlocked
                // in the pass.
                if (newTrophy == -1) newTrophy = i;
                saveData[15]++;
                flag = true;
            }
        }
        return flag;
    }

    private static boolean unlockSecrets() {
        newSecret = -1;
        newBonusDoor = -1;
        boolean flag = false;
        for (int i = 0; i < 3; ++i) {
            if (isSecretLocked(i) && isScoreReached(secretThresholds[i])) {
                if (newSecret == -1) newSecret = i;
                saveData[16]++;
                saveData[57] = (byte)(saveData[57] | 1 << i);
                flag = true;
            }
        }
        // Forces bonusMode so isDoorLocked reads the bonus bytes 40..47, then restores the
        // caller's mode.
        boolean flag2 = bonusMode;
        bonusMode = true;
        for (int i = 0; i < 8; ++i) {
            if (isDoorLocked(i) && isScoreReached(bonusDoorThresholds[i])) {
                newBonusDoor = i;
                flag = true;
                saveData[40 + i] = (byte)bit(4);
                saveData[48 + i] = (byte)bit(4);
                saveData[48 + i] = (byte)bit(5);
            }
        }
        bonusMode = flag2;
        return flag;
    }

    /**
     * Four 8-byte tables start at 270, one per reward index, and any other index gives 0. Values
     * come back as signed bytes.
     */
    private static int getReward(int slot, int rew_index) {
        switch (rew_index) {
            case 0:
                return saveData[270 + slot];
            case 1:
                return saveData[278 + slot];
            case 2:
                return saveData[286 + slot];
            case 3:
                return saveData[294 + slot];
            default:
                return 0;
        }
    }

    private static int getCompletionPercent() {
        int uniqNumber = (saveData[17] & 255) << 24 | (saveData[18] & 255) << 16 | (saveData[19] & 255) << 8 | saveData[20] & 255;
        int maxScore = 32 * getItemTotal(0);
        return uniqNumber * 100 / maxScore;
    }

    private static void clearNewFlags() {
        newExtra = -1;
        newTrophy = -1;
        newDoor = -1;
        newBonusDoor = -1;
        newItem = -1;
        newItem2 = -1;
        newSecret = -1;
        saveData[56] = 0;
        saveData[57] = 0;
        for (int i = 0; i < 8; ++i) {
            saveData[32 + i] = 0;
            saveData[48 + i] = 0;
        }
    }

    /**
     * Returns true for every key that extends the sequence, and false for -1 (no key) or a
     * mismatch. A mismatch restarts from the first key without testing that key as a new start.
     */
    private static boolean checkCheatCode() {
        if (lastKey == -1) {
            return false;
        }
        if (lastKey == CHEAT_KEYS[cheatProgress]) {
            cheatProgress++;
            if (cheatProgress == CHEAT_KEYS.length) {
                cheatUsed = true;
                cheatProgress = 0;
                // set the score to its maximum so that everything unlocks
                saveData[17] = (byte)(32 * getItemTotal(0) >>> 24);
                saveData[18] = (byte)(32 * getItemTotal(0) >>> 16);
                saveData[19] = (byte)(32 * getItemTotal(0) >>> 8);
                saveData[20] = (byte)(32 * getItemTotal(0) & 255);
                // The score written above equals maxScore in getCompletionPercent, so that reports
                // 100 afterwards.
                unlockDoors();
                unlockItems();
                unlockExtras();
                unlockTrophies();
                unlockSecrets();
                // Runs after the unlocks so nothing just unlocked is shown as new.
                clearNewFlags();
                saveProgress(true);
                setScreen(5, 1);
                return true;
            }
            return true;
        }
        cheatProgress = 0;
        return false;
    }

    private static void updateIdleAnimation() {
        // Nothing runs while config[11] is non-negative, saveData[5] is 2 or 3, or the player is
        // busy.
        if (config[11] >= 0 || saveData[5] == 2 || saveData[5] == 3 || player.busyTimer > 0) {
            return;
        }
        if (player.animTimer > 0 || player.animIndex == -1) {
            // Steps through 0..5, and an index above 6 restarts at 0. Index 5 is replaced below by
            // the player's default animation.
            player.animIndex = player.animIndex > 6 ? 0 : (byte) ((player.animIndex + 1) % 6);
        }
        if (player.animIndex == 5) {
            player.animIndex = player.defaultAnim;
        }
        player.animTimer = player.getAnimDuration();
    }

    private static boolean checkLockedContent() {
        appPropertyFlag = false;
        String str;
        // The property name comes from texts[202], and only the exact value "1" sets
        // appPropertyFlag.
        if ((str = ((MIDlet)GloftRKRT.instance).getAppProperty(bytesToString(texts[202]))) != null && str.compareTo("1") == 0) {
            appPropertyFlag = true;
        }
        int total = 0;
        lockedInCategory3 = 0;
        lockedInCategory4 = 0;
        // Categories 3 and 4 count once each if any of entries 0..3 is locked. Categories 0..2, 5
        // and 6 count only their entry 0. multipleLocked means more than one of these counts.
        for (int i = 0; i <= 3; i++) {
            if (!isUnlocked(3, i)) lockedInCategory3++;
            if (!isUnlocked(4, i)) lockedInCategory4++;
        }
        if (lockedInCategory3 > 0) total++;
        if (lockedInCategory4 > 0) total++;
        int count = 0;
        for (int i = 0; i < 3; i++) {
            if (!isUnlocked(i, 0)) count++;
        }
        total += count;
        if (!isUnlocked(5, 0)) total++;
        if (!isUnlocked(6, 0)) total++;
        multipleLocked = total > 1;
        return total != 0;
    }
}
