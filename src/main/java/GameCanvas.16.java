import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Draws the scenery panel and the bolt lightning effect, and runs the spark particles.
public final class GameCanvas extends Canvas 
                              implements Runnable {
    private static void paintHud()
    {
        // Nothing is drawn while entry 8 of barWidth is zero or negative.
        if (barWidth[8] <= 0)
            return;
        Actor a = player;
        // The band lookup is cached per region; when nothing matches, gaugeAnim stays unchanged
        // and the search repeats each frame.
        if (a.region != gaugeAnim)
        {
            currentRegion = -1;
            for (int i = 0; i < kindBytes.length; i++)
            {
                if (inRange(a.region, regionXMin[i], gaugeWidths[i]))
                {
                    currentRegion = kindBytes[i];
                    gaugeAnim = a.region;
                    currentFlags = gaugeData[i];
                    break;
                }
            }
        }
        
        drawPanelBackground();
          
        if (currentRegion >= 0)
        {
            int y = 19;
            // paletteRows holds (height, colour) pairs, stacked downward from y 19.
            for (int i = 0, j = 0; i < paletteRows[currentRegion].length >> 1; i++) 
            {
                int h = paletteRows[currentRegion][j++];
                int p = paletteRows[currentRegion][j++];
        
                // Flag bit 0 clips bands to the last cellYs entry and to the panel bottom at 108.
                if ((currentFlags & 0x01) != 0) 
                {
                    if (y > cellYs[cellYs.length - 1] || y > 108) 
                        break;
                    
                    if (y + h > cellYs[cellYs.length - 1]) 
                        h = cellYs[cellYs.length - 1] - y;
                    if (y + h > 108) 
                        h = 108 - y;
                }

                screenGraphics.setColor(p);
                fillClipped(screenGraphics, 0, y, 130, h);
                y += h;
            }
        }

        for (int m = 0; m < gridRows.length; m++) 
        {
            byte ti;
            // A negative entry means this layer has nothing at the player's region.
            if ((ti = gridRows[m][a.region]) >= 0) 
            {
                paintTiled(tileImages[ti], colorTable2[ti], layerOffsetY[ti], 108, layerFlags[ti]);
                // The bolt is painted right after layer 0, so later layers cover it.
                if (boltFlash && m == 0) {
                    drawBoltFlash();
                }
            }
        }

        Image[] ia = bankImages;
        int wall, wc, x, y1, w, left, right;
        for (int i = 0; i < bankCount; i++) 
        {    
            boolean over = inRange(a.region, barXs[i], barYs[i]);
            left = 0;
            right = 0;
            
            if (!over)
            {
                // Within three cells before or after the bar, only one half is drawn, picked by
                // the sign of angleX for the region.
                if (inRange(a.region, Actor.shiftCell(barXs[i], -3), Actor.shiftCell(barYs[i], 3)))
                {
                    if (angleX[a.region] > 0)
                        left = 1;
                    else
                        right = 1;

                    if (inRange(a.region, barYs[i], Actor.shiftCell(barYs[i], 3)))
                    {
                        // Swaps the sides picked above, so left 1 and right 0 become left 0 and
                        // right 1; past the bar's end the opposite half is the one shown.
                        right = (left = left == 0 ? 1 : 0) == 0 ? 1 : 0;
                        barVisible[i] = false;
                    }
                }
                
                // Out of reach: the timer is cleared so it restarts from baseTick when the bar
                // next comes near.
                if (left == 0 && right == 0)
                {
                    barTimers[i] = 0;
                    continue;
                }
                
                if (barTimers[i] == 0)
                    barTimers[i] = baseTick;
            }
            else
            {
                left = 1;
                right = 1;
            }
            
            wall = ia[i].getHeight();
            wc = 0;
            
            // A negative shift crops that many rows off the top; a positive one moves the image
            // down from y 19.
            if (barShifts[i] < 0)
                wc = -barShifts[i];
            
            y1 = barShifts[i] > 0 ? 19 + barShifts[i] : 19;
            
            w = wall - wc;
            
            if (y1 + w > 108)
                w -= y1 + w - 108;

            if (w <= 0 || wc < 0)
                continue;

            wall = ia[i].getWidth();
            if ((x = 0 + barOffsets[i]) + wall > 130)
                wall -= x + wall - 130;

            // A bar that fits without clipping is marked visible, and from then on both halves are
            // drawn.
            if (wall == ia[i].getWidth())
                barVisible[i] = true;
                
            if (barVisible[i])
                left = right = 1;
                            
            if (right != 0)     
                drawRegion(screenGraphics, ia[i], 0, wc, wall, w, 0, x, y1, 0);
            
            // The part cut off at the right edge is drawn from screen x 0; with width 50 and
            // offset 100, source columns 30 to 49 land at x 0 to 19.
            if (wall != ia[i].getWidth() && left != 0)
                drawRegion(screenGraphics, ia[i], 0 + wall, wc, ia[i].getWidth() - (0 + wall),
                 w, 0, 0, y1, 0);
        }
    }

    private static void paintTiled(Image img, int ox, int oy, int rightBound, int mode)
    {
        int left = 0, localLeft = 0, fLeft = 0, fRight = 0;
        int win = 0;
        int fWidth = img.getHeight();
        int wall = img.getWidth();
        
        int wc = 0;
        
        if (oy < 0)
            wc = -oy;
                    
        int y1 = oy > 0 ? 19 + oy : 19;
        
        int h = fWidth - wc;
        
        if (y1 + h > rightBound)
            h -= y1 + h - rightBound;

        if (h <= 0 || wc < 0)
            return;
        
        // tiles from ox to the right edge; a clipped tile's width carries over to the left pass
        for (fLeft = ox, fRight = 130 - fLeft; fRight > 0; fLeft += left, fRight -= left)
        {
            if (fRight < wall)
                left = localLeft = fRight;
            else
                left = wall;
            
            // With mode bit 0, every other tile is drawn with transform 2 from the mirrored source
            // offset.
            if ((mode & 0x01) != 0 && win != 0)
            {
                drawRegion(screenGraphics, img, wall - left, wc, left,
                 h, 2, fLeft, y1, 0);
            }
            else
            {
                drawRegion(screenGraphics, img, 0, wc, left, h, 0, fLeft, y1, 0);
            }

            // Parity flips only after a full tile; the clipped last tile keeps its parity so its
            // continuation in the second pass matches it.
            if (localLeft <= 0)
            {
                if (win == 0)
                    win = 1;
                else
                    win = 0;
            }
        }

        // tiles from the left edge up to ox
        fLeft = 0;
        // Starts with the rest of the tile clipped in the first pass (source from localLeft), so
        // the strip wraps seamlessly from the right edge to the left.
        for (fRight = ox; fRight > 0;)
        {
            int mx = localLeft;
            
            left = Math.min(fRight < wall ? fRight : wall, wall - localLeft);
            if ((mode & 0x01) != 0 && win != 0)
            {
                drawRegion(screenGraphics, img, wall - mx - left, wc, left, h,  2,
                 fLeft, y1, 0);
            }
            else
            {
                drawRegion(screenGraphics, img, mx, wc, left, h, 0, fLeft, y1, 0);
            }

            fRight -= left;
            fLeft += left;
            localLeft = 0;

            // Flipping after the continuation piece is correct because that piece did not flip in
            // the first pass.
            if (win == 0)
                win = 1;
            else
                win = 0;
        }
    }

    /**
     * Inclusive range when min <= max; when min > max the range wraps and both ends are excluded,
     * so with min 10 and max 3, 11 and 2 match while 10, 3 and 5 do not.
     */
    static boolean inRange(int value, int min, int max) {
        if (min <= max && value >= min && value <= max) {
            return true;
        }
        if (min > max && (value > min || value < max)) {
            return true;
        }
        return false;
    }

    private static void initBolts()
    {
        segmentBuffer = new short[100 * 5];
        pointXs = new int[2];
        pointYs = new int[2];
        segmentTotal = 0;
        splitDepth = 0;
        alarmOwner = -1;
        initRandoms();
    }   
    
    private static void setAnchors(int color1, int color2, int baseColor1, int baseColor2)
    {
        startX = color1;
        startY = color2;
        endX = baseColor1;
        endY = baseColor2;
    }
    
    private static void initRandoms()
    {
        randomRangeA = DataReader.randomBetween(6144, 12 * 1024);
        restartsLeft = DataReader.randomBetween(1, 1);
    }

    private static void releaseBolts()
    {
        // initBolts must run again before any bolt is drawn or subdivided.
        segmentBuffer = null;
        pointXs = null;
        pointYs = null;
    }
    
    static void strikeBolt(int x1, int y1, int x2, int y2, boolean b)
    {
        strikeBoltWithReset(x1, y1, x2, y2, b, true);
    }
    
    private static void strikeBoltNoReset(int x1, int y1, int x2, int y2, boolean b)
    {
        strikeBoltWithReset(x1, y1, x2, y2, b, false);
    }

    private static void strikeBoltWithReset(int x1, int y1, int x2, int y2, boolean b, boolean reset)
    {
        if (reset)
            resetBolt();
        midpointX = y1 + (Math.abs(y2 - y1) / 3);
        subdivideBolt(1, 1, x1, y1, x2, y2, b);
        
        centerX = x2;
        centerY = y2;
        tickLimit = DataReader.randomBetween(614, 1228);
        
        setAnchors(0xFFFFFF, 0x5555FF, 0x777777, 0x222277);
    }
        
    private static void triggerFlash()
    {
        if (!boltActive)
            return;
        
        // Once strikes run out, new random limits are drawn and no bolt is struck, leaving
        // segmentTotal at 0 so advanceBolt stops.
        if (restartsLeft <= 0)
        {
            initRandoms();
            return;
        }
        
        restartsLeft--;
        strikeBolt(
        DataReader.randomBetween(32, 98),
        19, 
        DataReader.randomBetween(32, 98),
        DataReader.randomBetween(37, 38), true);
        
        setAnchors(0xFFFFFF, 0x5555FF, 0x777777, 0x222277);
        // Must come after strikeBolt, whose resetBolt clears boltFlash.
        boltFlash = true;
    }

    private static void subdivideBolt(int depth, int iter, int x1, int y1, int x2, int y2, boolean branch)
    {
        if (segmentTotal >= 100)
            return;
        
        // A full subdivision makes at most four leaves per bolt (depth 1 splits, depth 3 stops),
        // and the 100-segment cap guards the buffer of 100 * 5 shorts.
        if (depth > 2 || iter >= 2 || (Math.abs(x1 - x2) < 10 && Math.abs(y1 - y2) < 10))
        {
            // five shorts per segment: x1, y1, x2, y2 and the colour index
            int s = segmentTotal * 5;
            segmentBuffer[s++] = (short)x1;
            segmentBuffer[s++] = (short)y1;
            segmentBuffer[s++] = (short)x2;
            segmentBuffer[s++] = (short)y2;

            // Colour index 0 for the main bolt and 1 for a branch; leaves stop at iter 2, so the
            // index never exceeds the two entries of pointXs and pointYs.
            segmentBuffer[s] = (short)(iter - 1);
            segmentTotal++;
            return;
        }

        int span = Math.max(Math.abs(x1 - x2), Math.abs(y1 - y2));
        int x = x2 + ((x1 - x2) >> 1);
        int y = y2 + ((y1 - y2) >> 1);
        // q1 and q2 are equal, so the midpoint always moves by exactly a quarter of the span; a
        // span of 19 moves it by 4 in x and 4 in y.
        int q1 = span >> 2;
        int q2 = span >> 2;

        int q6 = DataReader.randomBetween(q1, q2);
        int q7 = DataReader.randomBetween(q1, q2);

        if (DataReader.randomBetween(0, 100) > 50)
            x -= q6;
        else 
            x += q6;

        if (DataReader.randomBetween(0, 100) > 50)
            y -= q7;
        else 
            y += q7;

        subdivideBolt(depth + 1, iter, x1, y1, x, y, branch);
        subdivideBolt(depth + 1, iter, x, y, x2, y2, branch);

        if (branch && splitDepth < 4)
        {    
            q6 = 0;
            if (DataReader.randomBetween(0, 100) < q6 / depth)
            {
                splitDepth++;
                int _x, _y;
                if (Math.abs(x1 - x2) < Math.abs(y1 - y2))
                {
                    if (iter < 1)
                    {
                        _x = DataReader.randomBetween(x1 - (centerX - x1), centerX + (centerX - x1));
                        _y = DataReader.randomBetween(y, centerY);
                    }
                    else
                    {
                        _x = DataReader.randomBetween(x1, x2);
                        _y = DataReader.randomBetween(y, y2);
                    }
                }
                else 
                {
                    if (iter < 1)
                    {
                        _x = DataReader.randomBetween(x, centerX);
                        _y = DataReader.randomBetween(y1 - (centerY - y1), centerY + (centerY - y1));
                    }
                    else
                    {
                        _x = DataReader.randomBetween(x, x2);
                        _y = DataReader.randomBetween(y1, y2);
                    }                   
                }
                
                subdivideBolt(1, iter + 1, x, y, _x, _y, branch);
            }
    	}
    }

    static void resetBolt() {
        segmentTotal = 0;
        splitDepth = 0;
        elapsedTicks = 0;
        boltFlash = false;
    }

    private static void drawBoltSegments() {
        // Triangle wave over a 409-tick cycle, rising 0 to 255 in the first 204 ticks, then
        // falling.
        int phase = (elapsedTicks % 409 * 255) / 204;
        if (phase > 255) {
            phase = 255 - (phase - 255);
        }
        for (int i = 0; i < 2; i++) {
            // (2 - i << 1) parses as (2 - i) << 1, so colour 0 blends by phase / 4 and colour 1 by
            // phase / 2; phase 200 gives 50 and 100.
            pointXs[i] = blendColor(endX, startX, phase / (2 - i << 1));
            pointYs[i] = blendColor(endY, startY, phase / (2 - i << 1));
        }
        // Clips to the panel, 130 by 89 starting at y 19.
        setClipOffset(screenGraphics, 0, 19, 130, 89);
        for (int i = 0; i < segmentTotal * 5;) {
            short x1 = segmentBuffer[i++];
            short y1 = segmentBuffer[i++];
            short x2 = segmentBuffer[i++];
            short y2 = segmentBuffer[i++];
            short c = segmentBuffer[i++];
            drawSegment(x1, y1, x2, y2, true, pointXs[c], pointYs[c]);
        }
    }

    private static void advanceBolt(int dt) {
        if (segmentTotal <= 0) {
            return;
        }
        elapsedTicks += dt;

        // A new strike follows only via triggerFlash, which does nothing unless boltActive is set
        // and strikes remain.
        if (elapsedTicks > tickLimit) {
            resetBolt();
            triggerFlash();
        }
    }

    private static void drawBoltFlash() {
        int t = elapsedTicks % 409;
        // Only the first half of each 409-tick cycle is drawn, so a tickLimit of 1000 shows the
        // bolt three times.
        if (t < 204) {
            drawBoltSegments();
        }
    }

    private static void drawSegment(int x1, int y1, int x2, int y2, boolean h, int c1,
                                    int c2) {
        screenGraphics.setColor(c1);
        screenGraphics.drawLine(x1, y1, x2, y2);
        if (!h)
            return;

        int dx = 0, dy = 0;
        // The two outline lines sit one pixel to each side across the line's main direction: x for
        // steep segments, y for flat ones.
        if (Math.abs(x1 - x2) < Math.abs(y1 - y2)) {
            dx = 1;
        } else {
            dy = 1;
        }

        screenGraphics.setColor(c2);
        screenGraphics.drawLine(x1 - dx, y1 - dy, x2 - dx, y2 - dy);
        screenGraphics.drawLine(x1 + dx, y1 + dy, x2 + dx, y2 + dy);
    }

    // six ints per spark: x, start y, end y, unused, time left, colour
    private static void initSparks() {
        sparkData = new int[8 * 6];
    }

    private static void updateSparks(int dt) {
        int[] arr = sparkData;
        for (int i = 0; i < 8; i++) {
            int offset = i * 6;
            // Timers are clamped at 0 because 0 is what marks a free slot for spawnSpark.
            if (arr[offset + 4] > 0) {
                arr[offset + 4] -= dt;
                arr[offset + 4] = Math.max(0, arr[offset + 4]);
            }
        }
        // One spawn attempt every 819 ticks; it is silently dropped when all 8 slots are busy.
        if (sparkTimer == 0) {
            spawnSpark();
            sparkTimer = 819;
        } else {
            sparkTimer = Math.max(0, sparkTimer - dt);
        }
    }

    private static boolean spawnSpark() {
        int[] arr = sparkData;
        for (int i = 0; i < 8; i++) {
            int offset = i * 6;
            if (arr[offset + 4] == 0) {
                arr[offset + 4] = 5734;
                arr[offset + 0] = DataReader.randomBetween(30, 100);
                arr[offset + 1] = 78;
                arr[offset + 2] = DataReader.randomBetween(56, 71);
                arr[offset + 5] = sparkColors[DataReader.randomBetween(0, sparkColors.length)];
                return true;
            }
        }
        return false;
    }

    private static void drawSparks() {
        int[] arr = sparkData;
        for (int i = 0; i < 8; i++) {
            int offset = i * 6;
            boolean h = false;
            int timeLeft;
            if ((timeLeft = arr[offset + 4]) > 0) {
                int x = arr[offset + 0];
                int y = arr[offset + 1];
                int y2 = arr[offset + 2];
                screenGraphics.setColor(arr[offset + 5]);
                // Lifetime 5734 splits in three: until 2867 a line rises from y 78 to y2 (at 4300
                // left it is about halfway), then the trail shrinks as a star grows to 20 pixels,
                // then the rays retreat outward.
                if (timeLeft >= 2867) {
                    screenGraphics.drawLine(x, y, x, y + ((y2 - y) * (5734 - timeLeft) / 2867));
                } else if (timeLeft >= 1433) {
                    screenGraphics.drawLine(x, y2 - (((y2 - y) * (timeLeft - 1433)) / 1433), x, y2);
                    int size = 20 * (2867 - timeLeft) / 1433;
                    screenGraphics.drawLine(x, y2, x + size, y2);
                    screenGraphics.drawLine(x, y2, x + size, y2 + size);
                    screenGraphics.drawLine(x, y2, x, y2 + size);
                    screenGraphics.drawLine(x, y2, x - size, y2 + size);
                    screenGraphics.drawLine(x, y2, x - size, y2);
                    screenGraphics.drawLine(x, y2, x - size, y2 - size);
                    screenGraphics.drawLine(x, y2, x, y2 - size);
                    screenGraphics.drawLine(x, y2, x + size, y2 - size);
                    h = true;
                } else {
                    int maxsize = 20;
                    int size = (maxsize * (1433 - timeLeft) / 1433);
                    screenGraphics.drawLine(x + size, y2, x + maxsize, y2);
                    screenGraphics.drawLine(x + size, y2 + size, x + maxsize, y2 + maxsize);
                    screenGraphics.drawLine(x, y2 + size, x, y2 + maxsize);
                    screenGraphics.drawLine(x - size, y2 + size, x - maxsize, y2 + maxsize);
                    screenGraphics.drawLine(x - size, y2, x - maxsize, y2);
                    screenGraphics.drawLine(x - size, y2 - size, x - maxsize, y2 - maxsize);
                    screenGraphics.drawLine(x, y2 - size, x, y2 - maxsize);
                    screenGraphics.drawLine(x + size, y2 - size, x + maxsize, y2 - maxsize);
                    h = true;
                }
                // The sprite gets the time since the burst started, 2867 - timeLeft.
                if (h)
                    Actor.drawActorSprite(sprites[22], 1, x, y2,
                     2867 - timeLeft,
                     5851);
            }
        }
    }
    static final byte[] speedSteps = { 10, 8, 6, 4, 2, 0 };
    static int[][] cellGrid;
    static int[] bonusLimits;

    static Graphics screenGraphics = null;

    static boolean finished2;

    static int activeMenu;

    static Sprite[] sprites;

    static int baseTick;

    static int bankCount;

    static Image[] bankImages;

    static int[] barOffsets;
    static boolean[] barVisible;
    static int[] barTimers;
    static short[] barShifts;
    static short[] barXs;
    static short[] barYs;

    static Image[] tileImages;
    static int[] colorTable2;
    static int[] layerOffsetY;
    static short[] layerHeights;
    static byte[] layerFlags;

    static int[][] paletteRows;
    static byte[][] gridRows;

    static byte[] kindBytes;

    static short[] regionXMin;
    static short[] gaugeWidths;
    static byte[] gaugeData;
    static int gaugeAnim;
    static byte currentRegion;
    static byte currentFlags;

    static int[] angleX;
    static byte[] iconIndex;

    static short[] itemValues;

    static int bonusTimer2;

    static byte[] byteBuffer;

    static byte[] objectTypeIdx;

    static int[] angleTable;

    static int[] iconY;

    static int[] rowCounts;
    static int[] colorSpan;

    static int[] wallY;
    static int[] barWidth;
    static int[] cellYs;

    static Actor player;

    static int alarmOwner;

    static short[] segmentBuffer;
    static int segmentTotal;

    static int elapsedTicks;
    static int tickLimit;

    static int centerX;
    static int centerY;

    static int splitDepth;

    static int randomRangeA;
    static int restartsLeft;

    static boolean boltActive;
    static boolean boltFlash;

    static int[] pointXs;
    static int[] pointYs;
    static int startX;
    static int startY;
    static int endX;
    static int endY;
    static int midpointX;

    static int[] sparkData;

    static int sparkTimer;

    static int[] sparkColors;

}
