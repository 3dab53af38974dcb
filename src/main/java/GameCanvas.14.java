import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static final byte[] speedSteps = {10, 8, 6, 4, 2, 0};
    static int[][] layoutTable;
    static int[] colOffsets;
    static Graphics screenGraphics = null;
    static int blinkA = 0;
    static int blinkB = 0;
    static int state;
    static int animTick;
    static int loadingStage;
    static byte[] gameFlags;
    static int[] gameValues;
    static long startTime;
    static int boostTimer;
    static int bonusTimer;
    static Sprite[] sprites;
    static int focalLength;
    static int cameraHeight;
    static byte bannerAlpha;
    static int cameraDepth;
    static int bucketTotal;
    static int colorA;
    static int colorB;
    static int scrollOffset;
    static int[] depths;
    static int[] cellIds;
    static byte[] entryTypes;
    static byte[] entryKinds;
    static short[] entryIds;
    static boolean mirrorX;
    static int mapSize;
    static Image[][] imageBanks;
    static Image backImage;
    static int atlasOffset;
    static byte bankIndex;
    static byte[][] bankBytes;
    static short[] bankShorts;
    static int[] segmentX;
    static int[] segmentZ;
    static int[] segmentY;
    static int horizonY;
    static int[] segmentScale;
    static int stripeColorEven;
    static int stripeColorOdd;
    static int stripeRatio;
    static int stripeCount;
    static Actor[] racers;
    static int[] racerOrder;
    static Actor player;
    static int noticeTimer;
    static boolean noticeActive;
    static int[] paletteColors;
    static int paletteOffset;
    static int paletteIndex;
    // Particle records, 7 ints each: x, y, size, drift, fall speed, previous x, previous y.
    static int[] particleData;
    static int[] splashPositions;
    static int particleCount;
    static int spawnTimer;
    static int accelTimer;
    static int moveTimer;
    static int cameraShift;
    static boolean spawningParticles;
    static boolean particlesEnabled;
    static int[] sparkColors;
    static int maxParticles;
    static boolean flipVertical;
    static boolean scrollWithCamera;
    static Sprite particleSprite;
    static Sprite splashSprite;
    static int minSize;
    static int maxSize;
    static int particleType;
    static int minDrift;
    static int maxDrift;
    static int startSpeed;
    static int maxFallSpeed;
    static int fallAcceleration;
    static int spawnInterval;
    static int splashFrame;

    // Draws a colour-cycled arrow on the road between a segment and the next one, then its outline.
    private static void drawRoadArrow(int width, int length, int lateral, int segment) {
        int startX = segmentX[segment];
        int endX = segmentX[segment + 1];
        int startZ = segmentZ[segment];
        int endZ = segmentZ[segment + 1];
        int startY = segmentY[segment];
        int endY = segmentY[segment + 1];
        // Segment delta times 8 in 12-bit fixed point, so a length of 512 reaches the next segment
        // exactly. With length 512 the tip lands on segment+1, and with 256 it lands halfway.
        int stepX = startX - endX << 12 >> 9;
        int stepZ = startZ - endZ << 12 >> 9;
        int stepY = startY - endY << 12 >> 9;
        int baseX = startX;
        int baseZ = startZ;
        int baseY = startY;
        int neckX = startX - (stepX * 80 >> 12);
        int neckZ = startZ - (stepZ * 80 >> 12);
        int neckY = startY - (stepY * 80 >> 12);
        int wingX = startX - (stepX * (length - 80) >> 12);
        int wingZ = startZ - (stepZ * (length - 80) >> 12);
        int wingY = startY - (stepY * (length - 80) >> 12);
        int tipX = startX - (stepX * length >> 12);
        int tipZ = startZ - (stepZ * length >> 12);
        int tipY = startY - (stepY * length >> 12);
        int halfWidth = width >> 1;
        int wingLeftX = lateral - halfWidth + wingX;
        int wingRightX = lateral + halfWidth + wingX;
        int tipWorldX = lateral + tipX;
        int baseLeftX = lateral - halfWidth + baseX;
        int baseRightX = lateral + halfWidth + baseX;
        int neckWorldX = lateral + neckX;
        // 370 acts as the near plane for the far tip. The nonzero checks guard the perspective
        // divides below.
        if (tipZ > 370 && baseZ != 0 && wingZ != 0 && neckZ != 0) {
            // Each arrow restarts at the current palette offset. nextPaletteColor advances before
            // reading, so the first row takes the colour after the offset and each later row the
            // next one, wrapping to 0.
            paletteIndex = paletteOffset;
            // Scale is focalLength/z in 12-bit fixed point. Screen points are centred on (65, 42),
            // and world y grows upward.
            int baseScale = (focalLength << 12) / baseZ;
            int tipScale = (focalLength << 12) / tipZ;
            int wingScale = (focalLength << 12) / wingZ;
            int neckScale = (focalLength << 12) / neckZ;
            int wingLeftSx = 65 + (wingLeftX * wingScale >> 12);
            int wingRightSx = 65 + (wingRightX * wingScale >> 12);
            int tipSx = 65 + (tipWorldX * tipScale >> 12);
            int baseLeftSx = 65 + (baseLeftX * baseScale >> 12);
            int baseRightSx = 65 + (baseRightX * baseScale >> 12);
            int neckSx = 65 + (neckWorldX * neckScale >> 12);
            int baseSy = 42 - (baseY * baseScale >> 12);
            int tipSy = 42 - (tipY * tipScale >> 12);
            int neckSy = 42 - (neckY * neckScale >> 12);
            int wingSy = 42 - (wingY * wingScale >> 12);
            // The arrow is drawn only when its base sits lower on screen than its tip. Each band
            // divides by a height difference that its own test keeps positive.
            if (baseSy > tipSy) {
                if (wingSy > tipSy) {
                    int leftStep = (tipSx - wingLeftSx << 12) / (wingSy - tipSy);
                    int rightStep = (tipSx - wingRightSx << 12) / (wingSy - tipSy);
                    // Rows stop at 108, the bottom of the view. No upper row limit is applied
                    // here.
                    for (int y = tipSy; y < wingSy && y <= 108; y++) {
                        int left = wingLeftSx + (leftStep * (wingSy - y) >> 12);
                        int right = wingRightSx + (rightStep * (wingSy - y) >> 12);
                        screenGraphics.setColor(nextPaletteColor());
                        screenGraphics.drawLine(left, y, right, y);
                    }
                }
                if (neckSy > wingSy && baseSy > wingSy) {
                    int leftStep = (wingLeftSx - baseLeftSx << 12) / (baseSy - wingSy);
                    int rightStep = (wingRightSx - baseRightSx << 12) / (baseSy - wingSy);
                    for (int y = wingSy; y < neckSy && y <= 108; y++) {
                        int left = baseLeftSx + (leftStep * (baseSy - y) >> 12);
                        int right = baseRightSx + (rightStep * (baseSy - y) >> 12);
                        screenGraphics.setColor(nextPaletteColor());
                        screenGraphics.drawLine(left, y, right, y);
                    }
                }
                // Between neck and base the arrow splits into two prongs, leaving a notch whose
                // apex is the neck point.
                if (baseSy > neckSy && baseSy > wingSy) {
                    int leftOuterStep = (wingLeftSx - baseLeftSx << 12) / (baseSy - wingSy);
                    int leftInnerStep = (neckSx - baseLeftSx << 12) / (baseSy - neckSy);
                    int rightInnerStep = (neckSx - baseRightSx << 12) / (baseSy - neckSy);
                    int rightOuterStep = (wingRightSx - baseRightSx << 12) / (baseSy - wingSy);
                    for (int y = neckSy; y < baseSy && y <= 108; y++) {
                        int leftOuter = baseLeftSx + (leftOuterStep * (baseSy - y) >> 12);
                        int leftInner = baseLeftSx + (leftInnerStep * (baseSy - y) >> 12);
                        screenGraphics.setColor(nextPaletteColor());
                        screenGraphics.drawLine(leftOuter, y, leftInner, y);
                        screenGraphics.drawLine(baseRightSx + (rightInnerStep * (baseSy - y) >> 12), y, baseRightSx + (rightOuterStep * (baseSy - y) >> 12), y);
                    }
                }
                screenGraphics.setColor(7388927);
                screenGraphics.drawLine(wingLeftSx - 1, wingSy, tipSx, tipSy);
                screenGraphics.drawLine(wingRightSx, wingSy, tipSx, tipSy);
                screenGraphics.drawLine(wingLeftSx - 1, wingSy, baseLeftSx - 1, baseSy);
                screenGraphics.drawLine(wingRightSx, wingSy, baseRightSx, baseSy);
                screenGraphics.drawLine(baseLeftSx - 1, baseSy, neckSx, neckSy);
                screenGraphics.drawLine(baseRightSx, baseSy, neckSx, neckSy);
            }
        }
    }

    private static int nextPaletteColor() {
        paletteIndex++;
        if (paletteIndex >= paletteColors.length) {
            paletteIndex = 0;
        }
        return paletteColors[paletteIndex];
    }

    /**
     * Moving the start colour by three per call makes the colour bands crawl along the arrows.
     */
    private static void advancePalette() {
        paletteOffset += 3;
        if (paletteOffset >= paletteColors.length) {
            paletteOffset -= paletteColors.length;
        }
    }

    // Draws a red beam between two visible road segments, each end swaying with a sine wave.
    private static void drawBeam(short[] beam, int segmentOffset) {
        int startSegment = segmentOffset + beam[2];
        // Both ends must fall on segments 1 to 7, whose segmentScale is read directly.
        if (startSegment > 0 && startSegment < 8) {
            int endSegment = segmentOffset + beam[5];
            if (endSegment > 0 && endSegment < 8) {
                // The phase is masked to 0..2047 of the sine table. beam[8] and beam[9] shift
                // animTick to set each end's sway rate, and beam[6] and beam[7] are the sway
                // amplitudes in 12-bit fixed point.
                int startX = beam[0] + segmentX[startSegment] + (beam[6] * DataReader.sineTable[512 - (animTick << beam[8] >> 12) & 0x7ff] >> 12);
                int startY = beam[1] + segmentY[startSegment];
                int endX = beam[3] + segmentX[endSegment] + (beam[7] * DataReader.sineTable[512 - (animTick << beam[9] >> 12) & 0x7ff] >> 12);
                int endY = beam[4] + segmentY[endSegment];
                int startScale = segmentScale[startSegment];
                int endScale = segmentScale[endSegment];
                int startSx = 65 + (startX * startScale >> 12);
                int startSy = 42 - (startY * startScale >> 12);
                int endSx = 65 + (endX * endScale >> 12);
                int endSy = 42 - (endY * endScale >> 12);
                screenGraphics.setColor(16646144);
                screenGraphics.drawLine(startSx, startSy, endSx, endSy);
                // The second colour on both sides of the centre line makes the beam three pixels
                // wide.
                screenGraphics.setColor(16675584);
                screenGraphics.drawLine(startSx + 1, startSy, endSx + 1, endSy);
                screenGraphics.drawLine(startSx - 1, startSy, endSx - 1, endSy);
            }
        }
    }

    // Draws a band of alternating stripes along the road; -65281 marks a stripe that is not drawn.
    private static void drawStripedBand(int width, int length, int lateral, int segment) {
        if (width <= 0) {
            return;
        }
        int startX = segmentX[segment];
        int endX = segmentX[segment + 1];
        int startZ = segmentZ[segment];
        int endZ = segmentZ[segment + 1];
        int startY = segmentY[segment];
        int endY = segmentY[segment + 1];
        int stepX = startX - endX << 12 >> 9;
        int stepZ = startZ - endZ << 12 >> 9;
        int stepY = startY - endY << 12 >> 9;
        int halfWidth = width >> 1;
        int stripeSteps = stripeCount << 1;
        int prevX = endX;
        int prevZ = endZ;
        int prevY = endY;
        // stripeCount must be nonzero. stripeRatio is out of 128: length 512, 4 stripes and ratio
        // 96 give 128-unit stripes split into 96 even and 32 odd.
        int stripeLength = length / stripeCount;
        int evenLength = stripeLength * stripeRatio >> 7;
        int oddLength = stripeLength - evenLength;
        int evenTotal = evenLength;
        int oddTotal = 0;
        // Walks from segment+1 back toward segment. 2*stripeCount+1 pieces are visited, so one
        // extra even piece runs past length.
        for (int step = 0; step <= stripeSteps; step++) {
            int pointX = endX + (stepX * (evenTotal + oddTotal) >> 12);
            int pointZ = endZ + (stepZ * (evenTotal + oddTotal) >> 12);
            int pointY = endY + (stepY * (evenTotal + oddTotal) >> 12);
            int color = (step & 1) == 0 ? stripeColorEven : stripeColorOdd;
            if (color != -65281) {
                int pointLeft = lateral - halfWidth + pointX;
                int pointRight = lateral + halfWidth + pointX;
                int prevLeft = lateral - halfWidth + prevX;
                int prevRight = lateral + halfWidth + prevX;
                // The near-plane test is on the previous point. pointZ only needs to be nonzero
                // for the divide.
                if (prevZ > 370 && pointZ != 0) {
                    int pointScale = (focalLength << 12) / pointZ;
                    int prevScale = (focalLength << 12) / prevZ;
                    int pointLeftSx = 65 + (pointLeft * pointScale >> 12);
                    int pointRightSx = 65 + (pointRight * pointScale >> 12);
                    int prevLeftSx = 65 + (prevLeft * prevScale >> 12);
                    int prevRightSx = 65 + (prevRight * prevScale >> 12);
                    int pointSy = 42 - (pointY * pointScale >> 12);
                    int prevSy = 42 - (prevY * prevScale >> 12);
                    if (pointSy >= prevSy) {
                        fillQuad(pointLeftSx, pointRightSx, prevLeftSx, prevRightSx, pointSy, prevSy, color);
                    }
                }
            }
            // Advanced even when the stripe is skipped, so gaps keep their length.
            prevX = pointX;
            prevZ = pointZ;
            prevY = pointY;
            if ((step & 1) == 0) {
                oddTotal += oddLength;
            } else {
                evenTotal += evenLength;
            }
        }
    }

    // Fills the rows between upperY and lowerY, interpolating the edges; rows below 108 are skipped.
    private static void fillQuad(int lowerLeft, int lowerRight, int upperLeft, int upperRight, int lowerY, int upperY, int color) {
        screenGraphics.setColor(color);
        if (lowerY == upperY) {
            screenGraphics.drawLine(lowerLeft, upperY, lowerRight, upperY);
            return;
        }
        // lowerY must be greater than upperY here; the equal case is handled above.
        int leftStep = (upperLeft - lowerLeft << 12) / (lowerY - upperY);
        int rightStep = (upperRight - lowerRight << 12) / (lowerY - upperY);
        for (int y = upperY; y < lowerY; y++) {
            // Rows only increase, so the first row past 108 ends the fill.
            if (y > 108) {
                return;
            }
            screenGraphics.drawLine(lowerLeft + (leftStep * (lowerY - y) >> 12), y, lowerRight + (rightStep * (lowerY - y) >> 12), y);
        }
    }

    private static void initParticles(int limit, boolean flip, boolean scroll, Sprite sprite, int type, int sizeMin, int sizeMax, int driftMin, int driftMax,
            int speed, int speedMax, int accel, int interval) {
        // 350 ints hold 50 seven-int records, so limit must not exceed 50.
        particleData = new int[350];
        splashPositions = new int[4];
        particleCount = 0;
        spawnTimer = 0;
        accelTimer = 0;
        moveTimer = 0;
        // Spawning stays off until turned on elsewhere. particlesEnabled is not changed here.
        spawningParticles = false;
        maxParticles = limit;
        flipVertical = flip;
        scrollWithCamera = scroll;
        particleSprite = sprite;
        minSize = sizeMin;
        maxSize = sizeMax;
        particleType = type;
        minDrift = driftMin;
        maxDrift = driftMax;
        startSpeed = speed;
        maxFallSpeed = speedMax;
        fallAcceleration = accel;
        spawnInterval = interval;
        // The splash always uses sprites[56], so sprites must be loaded before this runs.
        splashSprite = sprites[56];
        splashFrame = 0;
    }

    /**
     * Draw and update test only particlesEnabled, so it must be false while these arrays are null.
     */
    private static void releaseParticles() {
        spawningParticles = false;
        particleData = null;
        splashPositions = null;
        particleSprite = null;
        splashSprite = null;
    }

    private static void drawParticles() {
        if (!particlesEnabled) {
            return;
        }
        int offset = 0;
        // maxDrift must be at least 4096 or this divides by zero. It runs for every particle type.
        byte shadeStep = (byte) (155 / (maxDrift >> 12) & 0xff);
        // cameraShift minus the player's lateral offset divided by 16, rounded toward zero. It is
        // 0 when there is no player.
        int shift = player == null ? 0 : cameraShift - (player.lateral >= 0 ? 1 : -1) * (Math.abs(player.lateral) >> 4);
        for (int i = 0; i < particleCount; i++) {
            int x = particleData[offset + 0] >> 12;
            int y = particleData[offset + 1] >> 12;
            if (flipVertical) {
                // Mirrors y within the 19..108 view band, so 19 becomes 108 and 108 becomes 19.
                y = 108 - (y - 19);
            }
            if (scrollWithCamera) {
                x += shift;
            }
            if (x >= 0 && x <= 130 && y >= 19 && y <= 108) {
                int size = particleData[offset + 2];
                screenGraphics.setColor(16777215);
                if (particleSprite != null) {
                    particleSprite.draw(screenGraphics, size, x, y, 0, 0, 0);
                } else if (particleType == 1) {
                    screenGraphics.fillArc(x, y, size, size, 0, 360);
                } else if (particleType == 3) {
                    byte shade = (byte) (((particleData[offset + 3] & 0xff) * shadeStep & 0xff) + 100);
                    screenGraphics.setColor((shade << 16) + (shade << 8) + shade);
                    // The streak runs from the position saved before the last move to the current
                    // one.
                    int tailX = (particleData[offset + 5] >> 12) + shift;
                    int tailY = particleData[offset + 6] >> 12;
                    screenGraphics.drawLine(tailX, tailY, x, y);
                } else if (particleType == 2) {
                    screenGraphics.drawArc(x, y, size, size, 0, 360);
                } else if (particleType == 4) {
                    screenGraphics.setColor(sparkColors[particleData[offset + 3] % 3]);
                    int half = size >> 1;
                    // The spark's slant alternates with the parity of a blink counter: blinkA in
                    // race state 2, blinkB otherwise.
                    int frame = state == 2 ? blinkA : blinkB;
                    int tilt = (frame & 1) != 0 ? half : -half;
                    drawTriangle(screenGraphics, x, y - half, x, y + half, x + half, y + tilt);
                    drawTriangle(screenGraphics, x, y - half, x, y + half, x - half, y - tilt);
                }
            }
            offset += 7;
        }
        if (splashSprite != null) {
            int position = 0;
            // At most two splashes are drawn, and none once no particles remain.
            for (int i = 0; i < Math.min(particleCount, 2); i++) {
                splashSprite.draw(screenGraphics, splashFrame, splashPositions[0 + position], splashPositions[1 + position], 0, 0, 0);
                position += 2;
            }
        }
    }

    private static void updateParticles(int elapsed) {
        if (!particlesEnabled) {
            return;
        }
        spawnTimer += elapsed;
        accelTimer += elapsed;
        moveTimer += elapsed;
        // At most one particle spawns per call, however much time has built up.
        if (spawningParticles && particleCount < maxParticles && spawnTimer >= spawnInterval) {
            spawnParticle();
        }
        accelerateParticles();
        moveParticles();
    }

    private static void accelerateParticles() {
        if (!particlesEnabled) {
            return;
        }
        int offset = 0;
        // Accumulated time over 409 triggers a speed change and over 204 a move, so particles move
        // about twice per speed change. Leftover time is dropped when a timer resets.
        if (accelTimer <= 409) {
            return;
        }
        accelTimer = 0;
        for (int i = 0; i < particleCount; i++) {
            // Type 3 accelerates in proportion to its whole-number drift. Every speed is capped at
            // maxFallSpeed.
            particleData[offset + 4] += particleType == 3 ? particleData[offset + 3] * fallAcceleration : fallAcceleration;
            if (particleData[offset + 4] > maxFallSpeed) {
                particleData[offset + 4] = maxFallSpeed;
            }
            offset += 7;
        }
    }

    private static void moveParticles() {
        if (!particlesEnabled) {
            return;
        }
        if (moveTimer <= 204) {
            return;
        }
        int offset = 0;
        moveTimer = 0;
        int i = 0;
        while (i < particleCount) {
            // The previous position is saved first; type 3 draws its streak from it.
            particleData[offset + 5] = particleData[offset + 0];
            particleData[offset + 6] = particleData[offset + 1];
            int speed = particleData[offset + 4];
            if (particleType == 3) {
                // Type 3 moves sideways 819/4096, about 0.2 pixel per pixel fallen.
                particleData[offset + 0] += 819 * speed >> 12;
            } else {
                // Other types jitter sideways by their drift, in a random direction on each move.
                particleData[offset + 0] += particleData[offset + 3] * (DataReader.randomInRange(0, 100) > 50 ? 1 : -1);
            }
            particleData[offset + 1] += speed;
            // A particle is kept while y is at most 130 pixels and x stays within -400..530
            // pixels, all in 12-bit fixed point.
            if (particleData[offset + 1] <= 532480 && particleData[offset + 0] > -1638400 && particleData[offset + 0] < 2170880) {
                offset += 7;
                i++;
                continue;
            }
            // The last particle moves into this slot, so the same index is checked again.
            removeParticle(i);
            // The replacement is written at the end, so this loop also moves it in the same pass.
            // The count never grows here.
            if (spawningParticles) {
                spawnParticle();
            }
        }
        if (splashSprite != null) {
            int position = 0;
            for (int j = 0; j < Math.min(particleCount, 2); j++) {
                splashPositions[0 + position] = DataReader.randomInRange(0, 130);
                splashPositions[1 + position] = DataReader.randomInRange(horizonY + 10, 108);
                position += 2;
            }
            splashFrame++;
            if (splashFrame > 2) {
                splashFrame = 0;
            }
        }
    }

    private static void spawnParticle() {
        if (!particlesEnabled) {
            return;
        }
        // There is no capacity check here. updateParticles checks maxParticles first, and a
        // respawn only follows a removal.
        int offset = particleCount * 7;
        spawnTimer = 0;
        // x spans -400..530 pixels and y lies 5 to 10 pixels above the top, in 12-bit fixed point.
        particleData[offset + 0] = DataReader.randomInRange(-1638400, 2170880);
        particleData[offset + 1] = DataReader.randomInRange(-20480, -40960);
        particleData[offset + 2] = DataReader.randomInRange(minSize, maxSize);
        particleData[offset + 3] = DataReader.randomInRange(minDrift, maxDrift);
        particleData[offset + 4] = startSpeed;
        particleData[offset + 5] = particleData[offset + 0];
        particleData[offset + 6] = particleData[offset + 1];
        if (particleType == 3) {
            // Type 3 keeps drift as a whole number, which scales its acceleration and its shade.
            particleData[offset + 3] = particleData[offset + 3] >> 12;
        }
        particleCount++;
    }

    private static void removeParticle(int index) {
        if (!particlesEnabled) {
            return;
        }
        // The last record moves into the freed slot, so particle order is not kept. Removing the
        // last record copies it onto itself.
        int from = (particleCount - 1) * 7;
        int to = index * 7;
        for (int i = 0; i < 7; i++) {
            particleData[to++] = particleData[from++];
        }
        particleCount--;
    }

    private static void updateState() throws Exception {
        switch (state) {
            case 0:
                updateIntro();
                return;
            case 1:
                updateMainMenu();
                return;
            case 2:
                updateRace();
                return;
            case 3:
                updateRaceEnd();
                return;
            case 4:
                updateTrackSelect();
                return;
            case 5:
                updateOptions();
                return;
            case 6:
                // One loading stage runs per update. When loadResources returns false, control
                // moves to state 4.
                if (!loadResources(loadingStage++)) {
                    changeState(4);
                    return;
                }
                break;
            case 7:
                updateHelp();
                return;
            case 8:
                updateAbout();
                break;
            default:
                break;
        }
    }

    // Keeps a racer's finish time behind the time of the racer placed just ahead of it.
    private static void orderFinishTime(int racer) {
        // The leader has no one ahead. Racers must be handled in rank order so the one ahead
        // already holds its final time.
        if (racers[racer].rank <= 0) {
            return;
        }
        int ahead = racerOrder[racers[racer].rank - 1];
        if (gameValues[5 + racer] <= gameValues[5 + ahead]) {
            // Racer 3 placed behind a time of 60000 gets 60145. The 10*racer term keeps adjusted
            // racers apart.
            gameValues[5 + racer] = gameValues[5 + ahead] + 115 + 10 * racer;
        }
    }

    private static boolean playerWon() {
        // Mode 2 in gameFlags[5] is always a win. In mode 3 the higher of gameValues[16] and
        // gameValues[17] decides, and a tie falls back to rank.
        if (gameFlags[5] == 2) {
            return true;
        }
        if (gameFlags[5] == 3) {
            if (gameValues[16] > gameValues[17]) {
                return true;
            }
            if (gameValues[16] < gameValues[17]) {
                return false;
            }
        }
        if (player.rank == 0) {
            return true;
        }
        return false;
    }

    private static boolean playerLost() {
        if (gameFlags[5] == 3) {
            if (gameValues[16] < gameValues[17]) {
                return true;
            }
            if (gameValues[16] > gameValues[17]) {
                return false;
            }
        }
        // Only last place counts as a loss outside a decided mode 3 comparison.
        if (player.rank == racers.length - 1) {
            return true;
        }
        return false;
    }

    private static int raceOutcome() {
        // The win test comes first, so a lone racer, both first and last, wins. Results are 2 for
        // a win, 4 for a loss and 3 otherwise.
        if (playerWon()) {
            return 2;
        }
        if (playerLost()) {
            return 4;
        }
        return 3;
    }

    private static void resetNotice() {
        noticeTimer = 0;
        noticeActive = false;
    }
}
