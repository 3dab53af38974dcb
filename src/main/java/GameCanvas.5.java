import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * All state is kept in static fields shared by the staged loader, the menus, the level list and
 * the credits below, so these methods assume a single instance.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    static final byte[] stepTable = {10, 8, 6, 4, 2, 0};
    static int[][] gridTables;
    static int[] valueTable;
    static Graphics screenGraphics = null;
    static Graphics bufferGraphics = null;
    static byte[] saveData;
    static int loadStep;
    static volatile boolean paused = false;
    static int blinkA = 0;
    static int frameDelta = 0;
    static long frameStart = 0L;
    static int blinkB = 0;
    static boolean dirty = false;
    static boolean needsRedraw;
    static int eventCount;
    static int focusIndex;
    static boolean stateFlag;
    static int[] layerIds;
    static int layerCount;
    static int layerTop;
    static int layerIndex;
    static int slotCount;
    static byte[] flags;
    static boolean blocksLoaded;
    static int selectedX;
    static int selectedY;
    static boolean selectionActive;
    static int selectedValue;
    static int cursorX;
    static int cursorY;
    static Sprite bgSprite;
    static Sprite uiSprite;
    static Sprite fxSprite;
    static Sprite boardSprite;
    static Sprite[] sprites;
    static int[] spriteFlags;
    static byte[][][] frameData;
    static Sprite[] fonts;
    static Sprite itemSprite;
    static Sprite stackSprite;
    static byte[][] textData;
    static byte[][] optionLabels;
    static int[] itemCounts;
    static byte[] headerImage;
    static Sprite cache;
    static int layerMask;
    static int loadCount;
    static byte[] fontData;
    static int currentLevel;
    static int[] boardCells;
    static int listSize;
    static int[] itemY;
    static int cursorY3;
    static int lastFocus;
    static boolean debugMode = false;
    static Image[] menuImages = null;
    static Image extraImage = null;
    static Sprite hudSprite = null;
    static boolean multipleMissing;
    static int cursorFrame = 0;
    static int frameBase = 0;
    static int holdTimer = 0;
    static boolean blinkOn3 = false;
    static int idleTimer = 0;
    static int moveDirection = 0;
    static int menuIndex = 0;
    static int itemIndex = 0;
    static String hintText;
    static int highlightY = 0;
    static int hintWidth = 0;
    static int hintHeight = 0;
    static int titleWidth = 0;
    static int titleHeight = 0;
    static int rowWidth = 0;
    static int rowWidthTotal = 0;
    static int mainItemTotal = 0;
    static int missingB = 0;
    public static int scrollTop = 0;
    public static int scrollSub = 0;
    static int barWidth2;
    static int creditsHeight;
    static int maxWidth;
    static int markerHalfWidth;
    static int listCursor;
    static int listTarget;
    static int listTop = 0;
    static int[] recordIds;
    static int[] recordScores;
    static int[] recordTimes;
    static int[] frameIndices;
    static int extra = 0;

    /**
     * Performs one loading step per call, then collects garbage and sleeps 100 ms; returns false
     * once the steps run out, so the caller can loop until false. Steps 2 to 6 must run in order,
     * because the reader opened in step 2 stays open until step 6 closes it.
     */
    private static boolean runStep(int step) throws Exception
    {
        switch (step)
        {
        case 0:
            dirty = false;
            releaseAllLayers();
            releaseBlocks(false);
            break;
        case 1:
            // flags[21] makes the record sync in this step happen only the first time it is
            // reached.
            if (flags[21] == 0)
            {
                flags[21] = 1;
                syncRecord(true);
            }
            break;
        case 2:
            DataReader.open(21);
            menuImages = new Image[3];
            // A failed menu image read is swallowed and leaves that slot null, so loading carries
            // on. Steps 3 and 4 follow the same rule.
            try
            {
                menuImages[0] = DataReader.readImage(0);
            }
            catch (Exception _ex)
            {
            }
            break;
        case 3:
            try
            {
                menuImages[1] = DataReader.readImage(1);
            }
            catch (Exception _ex)
            {
            }
            break;
        case 4:
            try
            {
                menuImages[2] = DataReader.readImage(2);
            }
            catch (Exception _ex)
            {
            }
            break;
        case 5:
            // Unlike the menu images, a failure here is not caught and propagates to the caller.
            if (debugMode) extraImage = DataReader.readImage(4);
            break;
        case 6:
            hudSprite = new Sprite();
            hudSprite.load(DataReader.readData(3), 0);
            DataReader.close();
            hudSprite.prepare(0, false);
            break;
        case 7:
            removeLayer(0);
            addLayerFlag(608);
            loadLayers();
            addLayerFlag(290);
            loadLayers();
            break;
        case 8:
            // With menuIndex at -1 and direction 1, changeMenu tries index (7 - 1 + 1) % 7 = 0
            // first, so the first available entry is selected. changeMenu also clears
            // moveDirection again.
            moveDirection = 1;
            menuIndex = -1;
            changeMenu(moveDirection);
            hintWidth = 6 + textWidth(textData[196], 32, 130);
            hintHeight = 6 + fontHeight(32);
            titleWidth = 6 + textWidth(textData[193], 32, 130);
            titleHeight = 6 + fontHeight(32);
            // rowWidth sums the line heights for the menu 5 page (texts 194 and 195), and
            // rowWidthTotal sums them for the menu 6 page (texts 194, 199 and 200).
            rowWidth = textHeight(textData[194], 34, 88);
            rowWidthTotal = rowWidth;
            rowWidth += textHeight(textData[195], 512, 88);
            rowWidthTotal += textHeight(textData[199], 512, 88);
            rowWidthTotal += textHeight(textData[200], 34, 88);
            break;
        default:
            dirty = false;
            return false;
        }
        System.gc();
        try
        {
            Thread.sleep(100L);
        }
        catch (Exception _ex)
        {
        }
        return true;
    }

    private static void releaseImages()
    {
        hudSprite = null;
        menuImages = null;
        extraImage = null;
    }

    // Reads the application property whose key is stored in the text table for this slot;
    // values shorter than 6 characters are ignored unless they are "DEL"
    private static String readAppSetting(int slot, int variant)
    {
        // Maps a menu slot to its key in the text table. Slot 3 maps to 208 + variant and slot 4
        // to 217 + variant. Slots 0 to 2 map to 189 + slot, except that slot 1 uses 192. Slot 5
        // maps to 197 and slot 6 to 201. Any other slot is used as the table index unchanged.
        if (slot == 3)
        {
            slot = 208 + variant;
        }
        else if (slot == 4)
        {
            slot = 217 + variant;
        }
        else if (slot < 3)
        {
            if ((slot += 189) == 190)
            {
                slot = 192;
            }
        }
        else if (slot == 5)
        {
            slot = 197;
        }
        else if (slot == 6)
        {
            slot = 201;
        }
        String key = decodeLatin1(textData[slot]);
        String appProperty;
        if ((appProperty = ((MIDlet) GloftRKRT.instance).getAppProperty(key)) != null && appProperty.length() < 6 && appProperty.compareTo("DEL") != 0)
        {
            appProperty = null;
        }
        return appProperty;
    }

    /**
     * Slots 3, 4 and 5 are locked unless a usable value other than "DEL" is present. Slots 0 to 2
     * and 6 are locked only when the value is "DEL".
     */
    private static boolean isItemLocked(int slot, int variant)
    {
        String value = readAppSetting(slot, variant);
        boolean deleted = false;
        if (value != null)
        {
            deleted = value.compareTo("DEL") == 0;
        }
        if (slot >= 3 && slot != 6)
        {
            if (value != null && !deleted)
            {
                return false;
            }
            return true;
        }
        return deleted;
    }

    private static void handleInput() throws Exception
    {
        // Only the first matching check acts in each call. A direction change takes effect only
        // when it differs from the current one, and it restarts idleTimer.
        if (saveData[3] < 0 && moveDirection != -1)
        {
            idleTimer = 0;
            moveDirection = -1;
            return;
        }
        if (saveData[4] < 0 && moveDirection != 1)
        {
            idleTimer = 0;
            moveDirection = 1;
            return;
        }
        if (saveData[5] < 0)
        {
            processInput();
            return;
        }
        if (saveData[1] < 0 && (menuIndex == 3 || menuIndex == 4))
        {
            moveCursor(-1);
            return;
        }
        if (saveData[2] < 0 && (menuIndex == 3 || menuIndex == 4))
        {
            moveCursor(1);
            return;
        }
        // 65534 is the same value setupBoard writes into the last board cell, so that soft key
        // does nothing until the cell is changed.
        int key = 65534;  // no command
        if (saveData[13] < 0)
        {
            key = boardCells[boardCells.length - 2];
        }
        else if (saveData[14] < 0)
        {
            key = boardCells[boardCells.length - 1];
        }
        // Cells carrying bit 0x20000, which setupBoard sets for cells 7 and up, are ignored as
        // commands.
        if (key != 65534 && (key & 0x20000) == 0) 
        {
            handleKey(key);
        }
    }

    /**
     * Steps through entries 0 to 6 with wrap-around, skipping unavailable ones. At least one entry
     * must be available, or this loop never ends. Entry 3 needs mainItemTotal > 0 and entry 4
     * needs missingB > 0.
     */
    private static void changeMenu(int dir)
    {
        do
        {
            // Adding 7 keeps the value non-negative when going back from 0; for example, (7 + 0 -
            // 1) % 7 = 6.
            menuIndex = (7 + menuIndex + dir) % 7;
        }
        while ((menuIndex < 0 || menuIndex >= 7 || (menuIndex < 3 && isItemLocked(menuIndex, 0)) || (menuIndex == 3 && mainItemTotal == 0) || (menuIndex == 4 && missingB == 0) || (menuIndex == 5 && isItemLocked(menuIndex, 0)) || (menuIndex == 6 && isItemLocked(menuIndex, 0))));
        moveDirection = 0;
        if (menuIndex == 3 || menuIndex == 4)
        {
            itemIndex = -1;
            // moveCursor picks the first unlocked row from 0. Scrolling is reset after the call
            // because moveCursor also steps the scroll.
            moveCursor(1);
            scrollTop = 0;
            scrollSub = 0;
        }
        else
        {
            itemIndex = 0;
        }
        needsRedraw = true;
        holdTimer = 0;
        blinkOn3 = false;
    }

    /**
     * Moves to the nearest unlocked item among 0 to 3 in the given direction. If there is none,
     * itemIndex stays as it is. The two-row scroll still steps either way.
     */
    private static void moveCursor(int dir)
    {
        int count = menuIndex == 4 ? missingB : mainItemTotal;
        int trial = itemIndex;
        while (trial + dir >= 0 && trial + dir <= 3)
        {
            trial += dir;
            if (!isItemLocked(menuIndex, trial))
            {
                itemIndex = trial;
                break;
            }
        }
        // scrollSub stays in 0..1 as the position inside the two visible rows, and scrollTop stays
        // in 0..count-2. Scrolling changes scrollSub first and only then moves the window.
        if (count > 1)
        {
            if (dir == -1)
            {
                if (scrollSub > 0)
                {
                    scrollSub--;
                }
                else if (scrollTop > 0)
                {
                    scrollTop--;
                }
            }
            else if (dir == 1)
            {
                if (scrollSub < 1)
                {
                    scrollSub++;
                }
                else if (scrollTop < count - 2)
                {
                    scrollTop++;
                }
            }
        }
        needsRedraw = true;
    }

    private static void renderFrame()
    {
        if (moveDirection != 0)
        {
            // Holding a direction for more than 500 units of frameDelta moves to the next entry;
            // changeMenu then clears moveDirection.
            idleTimer += frameDelta;
            if (idleTimer > 500)
            {
                changeMenu(moveDirection);
            }
        }
        if (needsRedraw)
        {
            hintText = readAppSetting(menuIndex, itemIndex);
        }
        // The debug page of entry 6 covers the whole screen, so the gradient, header and side
        // panels are skipped for it.
        int debugPanel = (menuIndex == 6 && debugMode) ? 1 : 0;
        // Toggles the blink once per period of about 1000. The reload is 1000 minus a non-positive
        // remainder, so -30 gives 1030.
        if (holdTimer <= 0)
        {
            holdTimer = 1000 - holdTimer;
            blinkOn3 = !blinkOn3;
        }
        holdTimer -= frameDelta;
        setClipOffset(screenGraphics, 0, 0, 130, 130);
        if (needsRedraw && debugPanel == 0)
        {
            drawGradient(screenGraphics, 0, 0, 130, 130);
        }
        if (menuIndex < 3)
        {
            drawMainMenu();
        }
        else
        {
            int iconId = -1;
            int showHint = 0;
            // Stays -1 unless drawSubMenu finds the selected row among the visible ones, and no
            // frame is drawn in that case.
            highlightY = -1;
            if (menuIndex == 3 || menuIndex == 4)
            {
                // iconId 203 or 212 selects the header text, -1 draws only the plain header icon,
                // and -2 draws no header.
                iconId = menuIndex == 3 ? 203 : 212;
                drawSubMenu();
            }
            else if (menuIndex == 5)
            {
                showHint = 1;
                int startX = (130 - rowWidth >> 1) + 15;
                drawSprite(textData[194], 34, 65, startX, 17, 88);
                int nextX = startX + fontHeight(34);
                drawSprite(textData[195], 512, 65, nextX, 17, 88);
            }
            else if (menuIndex == 6 && debugMode)
            {
                screenGraphics.setColor(0);
                fillClipped(screenGraphics, 0, 0, 130, 130);
                drawImage(screenGraphics, extraImage, 65, 65, 3);
                if (hintText != null && blinkOn3)
                {
                    screenGraphics.setColor(16711680);
                    fillClipped(screenGraphics, 130 - hintWidth >> 1, 105 - (hintHeight >> 1), hintWidth, hintHeight);
                    drawSprite(textData[196], 32, 65, 107, 3, 130);
                }
                iconId = -2;
            }
            else if (menuIndex == 6)
            {
                iconId = 198;
                showHint = 1;
                int startX = 130 - rowWidth >> 1;
                drawSprite(textData[194], 34, 65, startX, 17, 88);
                int nextX = startX + fontHeight(34);
                drawSprite(textData[199], 512, 65, nextX, 17, 88);
                int thirdX = nextX + fontHeight(512);
                drawSprite(textData[200], 34, 65, thirdX, 17, 88);
            }
            if (debugPanel == 0)
            {
                if (needsRedraw)
                {
                    if (iconId >= 0)
                    {
                        hudSprite.paint(screenGraphics, 6, 65, 3, 0, 0, 0);
                        drawSprite(textData[iconId], 512, 65, 29, 17, 0);
                    }
                    else if (iconId == -1)
                    {
                        hudSprite.paint(screenGraphics, 7, 65, 3, 0, 0, 0);
                    }
                }
                else
                {
                    drawPanel(21, false);
                }
                setClipOffset(screenGraphics, 0, 0, 130, 130);
                if (highlightY >= 0)
                {
                    screenGraphics.setColor(16711680);
                    int boxY = highlightY - 15 - 1;
                    drawFrame(screenGraphics, 17, boxY, 96, 30);
                }
                if (showHint != 0 && hintText != null)
                {
                    if (blinkOn3)
                    {
                        screenGraphics.setColor(16711680);
                        fillClipped(screenGraphics, 130 - hintWidth >> 1, 124 - hintHeight - 7, hintWidth, hintHeight);
                        drawSprite(textData[196], 32, 65, 124 - (hintHeight >> 1) - 6, 3, 130);
                    }
                    else
                    {
                        setClipOffset(screenGraphics, 130 - hintWidth >> 1, 124 - hintHeight - 7, hintWidth, hintHeight);
                        drawGradient(screenGraphics, 0, 0, 130, 130);
                    }
                }
            }
        }
        setClipOffset(screenGraphics, 0, 0, 130, 130);
        if (multipleMissing)
        {
            // Arrows bob back and forth over an 8-step cycle
            cursorFrame = (blinkA - frameBase) / 1;
            cursorFrame %= 8;
            // Triangle wave over 0..7: frames 0 to 4 give an offset of 0 to 4, then frame 6 gives
            // 2, so the arrows move out and back.
            int bob = cursorFrame <= 4 ? cursorFrame : 8 - cursorFrame;
            hudSprite.paint(screenGraphics, moveDirection == -1 ? 3 : 2, 2 + bob, 65, 0, 0, 0);
            hudSprite.paint(screenGraphics, moveDirection == 1 ? 1 : 0, 128 - bob - 11, 65, 0, 0, 0);
        }
        if (needsRedraw || debugPanel != 0)
        {
            hudSprite.paint(screenGraphics, 4, 2, 128, 0, 0, 0);
            if (hintText != null)
            {
                hudSprite.paint(screenGraphics, 5, 118, 128, 0, 0, 0);
            }
        }
    }

    private static void drawMainMenu()
    {
        if (!needsRedraw)
        {
            // Without a full redraw, only the centre band is restored, at a height of at least 21
            // or the title box height.
            drawPanel(Math.max(21, titleHeight), true);
        }
        drawImage(screenGraphics, menuImages[menuIndex], 65, 90, 33);
        if (needsRedraw)
        {
            // The label is 185 + index, except that entry 1 uses 188, giving 185, 188 and 187.
            int textId = 185 + menuIndex;
            if (menuIndex == 1)
            {
                textId = 188;
            }
            drawSprite(textData[textId], 34, 65, 112, 3, 100);
        }
        if (hintText != null && blinkOn3)
        {
            screenGraphics.setColor(16711680);
            fillClipped(screenGraphics, 130 - titleWidth >> 1, 130 - titleHeight >> 1, titleWidth, titleHeight);
            drawSprite(textData[193], 32, 65, 67, 3, 130);
        }
    }
    
    private static void drawSubMenu()
    {
        // visibleIndex counts only unlocked rows, so locked rows take no space in the two-row
        // window. Visible rows are drawn 30 px apart from y = 64.
        int visibleIndex = -1;
        int total = mainItemTotal;
        int iconBase = 9;
        int labelBase = 204;
        int boxBase = 207;
        if (menuIndex == 4)
        {
            total = missingB;
            iconBase = 12;
            labelBase = 213;
            boxBase = 216;
        }
        int y = 64;
        for (int row = 0; row < 3; row++)
        {
            if (!isItemLocked(menuIndex, row))
            {
                visibleIndex++;
                if (visibleIndex >= scrollTop && visibleIndex < scrollTop + 2)
                {
                    hudSprite.paint(screenGraphics, iconBase + row, 34, y, 0, 0, 0);
                    drawSprite(textData[labelBase + row], 34, 46, y + 2, 6, 60);
                    if (itemIndex == row) { highlightY = y; }
                    y += 30;
                }
            }
        }
        // Row 3 has its own icon and label instead of iconBase + 3 and labelBase + 3.
        if (!isItemLocked(menuIndex, 3))
        {
            visibleIndex++;
            if (visibleIndex >= scrollTop && visibleIndex < scrollTop + 2)
            {
                hudSprite.paint(screenGraphics, 8, 34, y, 0, 0, 0);
                drawSprite(textData[boxBase], 512, 46, y + 2, 6, 60);
                if (itemIndex == 3) { highlightY = y; }
            }
        }
        drawSelector(scrollTop > 0, scrollTop + 2 < total, 65, 79, 33, -1, 3);
    }

    // Vertical gradient from the top colour to the bottom colour at mid-height, mirrored below
    private static void drawGradient(Graphics g, int x, int y, int w, int h)
    {
        // The row is compared with h / 2 and not with y + h / 2, so callers pass y = 0 and limit
        // the area with the clip. h must be at least 2, or half is 0 and the division fails.
        int topColor = menuIndex == 5 ? 1376812 : 0;
        int bottomColor = menuIndex == 5 ? 5310631 : 250;
        int r1 = topColor >> 16;
        int g1 = topColor >> 8 & 0xff;
        int b1 = topColor & 0xff;
        int r2 = bottomColor >> 16;
        int g2 = bottomColor >> 8 & 0xff;
        int b2 = bottomColor & 0xff;
        int dr = r2 - r1;
        int dg = g2 - g1;
        int db = b2 - b1;
        int cr = r1;
        int cg = g1;
        int cb = b1;
        int half = h >> 1;
        int t = 0;
        // For h = 130, half is 65: row 0 has the top colour, row 64 is almost the bottom colour,
        // and row 65 starts from the bottom colour and moves back toward the top colour at t =
        // -64.
        for (int row = y; row < y + h; row++)
        {
            if (row < half)
            {
                t = row;
            }
            else if (row == half)
            {
                cr = r2;
                cg = g2;
                cb = b2;
                t = 0;
            }
            else
            {
                t = (h >> 1) - row;
            }
            g.setColor(cr + (dr * t / half), cg + (dg * t / half), cb + (db * t / half));
            g.drawLine(x, row, x + w, row);
        }
    }

    private static void drawPanel(int height, boolean wide)
    {
        // Centres a strip of height + 2 rows. For height 21, top = (109 >> 1) - 1 = 53 and 23 rows
        // are repainted.
        int top = (130 - height >> 1) - 1;
        int h2 = height + 2;
        if (wide)
        {
            setClipOffset(screenGraphics, 0, top, 130, h2);
            drawGradient(screenGraphics, 0, 0, 130, 130);
            return;
        }
        // When the panel is not wide, only the 18 px columns at each side are repainted, so the
        // centre content stays as drawn.
        setClipOffset(screenGraphics, 0, top, 18, h2);
        drawGradient(screenGraphics, 0, 0, 130, 130);
        setClipOffset(screenGraphics, 112, top, 18, h2);
        drawGradient(screenGraphics, 0, 0, 130, 130);
    }

    private static void adjustScroll()
    {
        // Entry [1] takes precedence over entry [2] when both are non-zero.
        if (saveData[1] != 0)
        {
            barWidth2 += 6;
            return;
        }
        if (saveData[2] != 0)
        {
            barWidth2 -= 4;
        }
    }

    private static void drawCredits()
    {
        setClipOffset(screenGraphics, 0, 0, 130, 130);
        fillBackground(0, 0, 130, 130);
        drawSlotIcons(boardCells[boardCells.length - 2], boardCells[boardCells.length - 1], 0, 130, 130, 258);
        setClipOffset(screenGraphics, 0, 0, 130, 120);
        int rowH = fonts[layerOf(64)].getLineHeight();
        int idx = 222;
        // Text lines 222 to 350 are stacked from the scroll offset. Lines longer than 5 bytes
        // advance by Sprite.lineSpacing, shorter ones by one line height. Every line must have at
        // least one byte, because byte 0 is read.
        for (int y = barWidth2 + 0 * rowH; y < 120 && idx <= 350; y += textData[idx].length > 5 ? Sprite.lineSpacing : rowH, idx++)
        {
            // Lines starting with '#' use the other font
            int imgW = textData[idx][0] == 35 ? 512 : 64;
            fonts[layerOf(imgW)].setTextPalette(2);
            // Lines wholly above the top are only laid out and not drawn.
            if (y + maxWidth > 0)
            {
                drawSprite(textData[idx], imgW, 65, y, 17, 126);
            }
            else
            {
                fonts[layerOf(imgW)].layoutText(textData[idx], 17, 126);
            }
            // Restores palette 0 so other text drawn with this font keeps its normal colours.
            fonts[layerOf(imgW)].setTextPalette(0);
        }
        barWidth2 -= 2;
        // After the last line scrolls past the top, the credits restart from the bottom at 130.
        // Scrolling back never goes below the bottom either.
        if (barWidth2 < -creditsHeight)
        {
            barWidth2 = 130;
        }
        if (barWidth2 > 130)
        {
            barWidth2 = 130;
        }
    }

    private static void drawIntro2()
    {
        if (needsRedraw)
        {
            setClipOffset(screenGraphics, 0, 0, 130, 130);
            fillBackground(0, 0, 130, 130);
            loadSelectedBlocks(currentLevel - 1);
            drawOptionsPage(currentLevel - 1, false);
            drawSlotIcons(boardCells[boardCells.length - 2], boardCells[boardCells.length - 1], 0, 130, 130, 258);
        }
        drawSelector(true, true, 65, 65, 56, -2, 2);
    }

    private static void drawToggleIcon(int index, boolean on, int x, int y)
    {
        if (on)
        {
            cache.setPalette(0);
        }
        else
        {
            cache.setPalette(1);
        }
        // Places index 0 to 8 on a 3x3 grid, 22 px by 15 px, centred on (x, y). Index 0 is at (x -
        // 22, y - 15) and index 4 at (x, y).
        int bx = x - 22 + (index % 3) * 22;
        int by = y - 15 + (index / 3) * 15;
        cache.paint(screenGraphics, 0, bx, by, 0, 0, 0);
        cache.paint(screenGraphics, 1 + index, bx, by, 0, 0, 0);
        // Reset so later uses of cache draw with the normal palette.
        cache.setPalette(0);
    }

    private static void drawOptionsPage(int page, boolean wide)
    {
        int baseY = wide ? 57 : 70;
        // The text width is 124 on the wide layout and 106 otherwise.
        int maxW = (wide ? 130 : 112) - 6;
        drawSprite(headerImage, 513, 65, 4, 17, 0);
        switch (page)
        {
        case 0:
            for (int i = 0; i < 9; i++)
            {
                drawToggleIcon(i, i == 3 || i == 5 || i == 7, 65, baseY - 10);
            }
            drawSprite(optionLabels[0], 258, 65, baseY + 32, 17, maxW);
            int labelH = textHeight(optionLabels[2], 258, maxW);
            drawSprite(optionLabels[2], 258, 65, baseY - 30 - labelH, 17, maxW);
            drawSprite(optionLabels[3], 258, 65, baseY + 12, 17, maxW);
            break;
        case 1:
            for (int i = 0; i < 9; i++)
            {
                drawToggleIcon(i, i == 0 || i == 1 || i == 2 || i == 4, 65, baseY - 10);
            }
            drawSprite(optionLabels[1], 258, 65, baseY + 32, 17, maxW);
            int labelH2 = textHeight(optionLabels[2], 258, maxW);
            drawSprite(optionLabels[2], 258, 65, baseY - 30 - labelH2, 17, maxW);
            drawSprite(optionLabels[3], 258, 65, baseY + 12, 17, maxW);
            break;
        case 2:
            int sum = 0;
            if (wide)
            {
                baseY += 8;
            }
            cache.paint(screenGraphics, 11, 65, baseY + 0, 0, 0, 0);
            drawSprite(optionLabels[2], 258, 65, baseY - 48, 17, maxW);
            drawSprite(optionLabels[3], 258, 65, baseY - 26, 17, maxW);
            // With maxW 106, both side labels get 35 px: 47 - 12 on the left of the centre icon
            // and 118 - 83 on the right.
            drawSprite(optionLabels[4], 258, 47, baseY + 0, 10, 47 - (130 - maxW >> 1));
            drawSprite(optionLabels[5], 258, 83, baseY + 0, 6, (130 + maxW >> 1) - 83);
            drawSprite(optionLabels[6], 258, 65, baseY + 36, 33, maxW);
            break;
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
            int sum2 = 0;
            if (wide)
            {
                baseY += 8;
            }
            // Total height of icons and labels, used to centre the block
            for (int j = 0; j < 3; j++)
            {
                // An item count of -1 means no icon row. A second or third label without an icon
                // gets an extra 31 px gap. The same rules are applied again in the drawing loop,
                // so the two loops must stay in step.
                if (itemCounts[j] != -1)
                {
                    sum2 += 20;
                }
                if (optionLabels[j] != null)
                {
                    sum2 += textHeight(optionLabels[j], 258, maxW);
                    if (j != 0)
                    {
                        if (itemCounts[j] != -1)
                        {
                            sum2 += 0;
                        }
                        else
                        {
                            sum2 += 31;
                        }
                    }
                }
            }
            // Starts half the block height above baseY so that the block is centred on it.
            int x = baseY - (sum2 >> 1);
            for (int i = 0; i < 3; i++)
            {
                if (optionLabels[i] != null && i != 0)
                {
                    if (itemCounts[i] != -1)
                    {
                        x += 0;
                    }
                    else
                    {
                        x += 31;
                    }
                }
                if (itemCounts[i] != -1)
                {
                    // Pages 6 to 8 draw the text in optionLabels[i + 3] in place of the item icon.
                    if (page != 6 && page != 7 && page != 8)
                    {
                        itemSprite.paint(screenGraphics, itemCounts[i], 65, x + 10, 0, 0, 0);
                    }
                    else
                    {
                        drawSprite(optionLabels[i + 3], 64, 65, x + 10, 17, 0);
                    }
                    x += 20;
                }
                if (optionLabels[i] != null)
                {
                    drawSprite(optionLabels[i], 258, 65, x, 17, maxW);
                    x += fontHeight(258) - 5;
                }
            }
            break;
        }
    }

    private static void initLevelSelect()
    {
        clearStack();
        int slot;
        initGrid(slot = countUsedSlots(), 1, slot, 65, 0, 1, 100);
        markerHalfWidth = textHeight(textData[111], 64, 0) / 2;
        // currentLevel is 1-based, and the list cursor is 0-based.
        listCursor = currentLevel - 1;
        listTarget = -1;
        listTop = 0;
    }

    private static void updateListMenu()
    {
        stepCursor();
        // At most 4 rows are shown. The height is (rows - 2) * 15 + 39, for example 69 for 4 rows
        // and 24 for a single row.
        int rows, height = (rows = listSize < 4 ? listSize : 4) - 2;
        height *= 15;
        height += 39;
        int delta;
        // Scales the offset between focus and cursor to 24 px per 100. A negative value moves
        // toward the row above and a positive one toward the row below.
        if ((delta = 24 * (itemY[lastFocus] - cursorY3) / 100) < 0)
        {
            listTarget = listCursor;
            if (listCursor <= listTop && listTop > 0)
            {
                listTop--;
                needsRedraw = true;
            }
        }
        else if (delta > 0)
        {
            listTarget = listCursor + 1;
            if (listCursor >= listTop + 4 - 1 && listTop + 4 < listSize)
            {
                listTop++;
                needsRedraw = true;
            }
        }
        else if (listTarget != -1 && delta == 0)
        {
            if (listTarget > listCursor)
            {
                listCursor++;
            }
            else
            {
                listCursor--;
            }
            listTarget = -1;
            needsRedraw = true;
        }
        if (needsRedraw)
        {
            fillBackground(0, 0, 130, 130);
            drawSprite(textData[48], 513, 65, 4, 17, 0);
            int y = 69 - (height >> 1);
            for (int row = 0; row < listSize; row++)
            {
                if (row >= listTop)
                {
                    if (row >= listTop + 4)
                    {
                        break;
                    }
                    // The row that is moving is drawn separately below, at its animated position.
                    if (row != listTarget)
                    {
                        drawSprite(textData[111 + row], 64, 65, y, 3, 0);
                    }
                    // The selected row expands to 39 px (11 + 10 + 18) to show two status lines.
                    // Each line has a label on the left and a value right-aligned at x = 125.
                    if (row == listCursor)
                    {
                        y += 11;
                        resetBuffer(textData[119]);
                        appendBytes(textData[11]);
                        drawSprite(fontData, 258, 5, y, 6, 0);
                        resetBuffer((byte[])null);
                        drawStatusLine(0, row);
                        drawSprite(fontData, 258, 125, y, 10, 0);
                        y += 10;
                        resetBuffer(textData[120]);
                        appendBytes(textData[11]);
                        drawSprite(fontData, 258, 5, y, 6, 0);
                        resetBuffer((byte[])null);
                        drawStatusLine(1, row);
                        drawSprite(fontData, 258, 125, y, 10, 0);
                        y += 18;
                    }
                    else
                    {
                        y += 15;
                    }
                }
            }
            drawSlotIcons(boardCells[boardCells.length - 2], boardCells[boardCells.length - 1], 0, 130, 130, 258);
        }
        if (delta != 0)
        {
            // Redraw only the strip the moving entry passes through
            int y = 69 - (height >> 1) + (listCursor - listTop) * 15;
            int top;
            int bottom;
            int markerY;
            if (delta < 0)
            {
                top = y - markerHalfWidth - 2;
                bottom = y + 24 + markerHalfWidth + 2;
                markerY = y + (24 + delta);
            }
            else
            {
                top = y + markerHalfWidth + 1;
                bottom = y + 39 + markerHalfWidth + 2;
                markerY = y + (15 + delta);
            }
            fillBackground(0, top, 130, bottom - top);
            drawSprite(textData[111 + listTarget], 64, 65, markerY + delta, 3, 0);
        }
        drawSelector(listCursor != 0, listCursor < listSize - 1, 65, 69, (height >> 1) + markerHalfWidth + 5, -2, 3);
    }

    /**
     * Loads six records, each holding an id, a score and a time from selections 6 to 11, and a
     * frame index from selections 0 to 5. The arrays are allocated once and then reused.
     */
    private static void loadRecords()
    {
        try
        {
            DataReader.open(19);
            if (recordIds == null)
            {
                recordIds = new int[6];
                recordScores = new int[6];
                recordTimes = new int[6];
                frameIndices = new int[6];
            }
            for (int i = 0; i < 6; i++)
            {
                DataReader.select(6 + i);
                recordIds[i] = DataReader.readInt();
                recordScores[i] = DataReader.readInt();
                recordTimes[i] = DataReader.readInt();
            }
            for (int i = 0; i < 6; i++)
            {
                DataReader.select(0 + i);
                frameIndices[i] = DataReader.readInt();
            }
            DataReader.close();
        }
        catch (Exception _ex)
        {
        }
    }

    private static void clearRecords()
    {
        recordIds = null;
        recordScores = null;
        frameIndices = null;
        recordTimes = null;
    }

    private static void setupBoard()
    {
        // Cells 1 to length - 3 get bit 0x10000 from reachedShieldLimit(i - 1). Bit 0x20000 is set
        // from cell 7 on, which makes handleInput ignore that cell.
        for (int i = 1; i < boardCells.length - 2; i++)
        {
            if (!reachedShieldLimit(i - 1))
            {
                boardCells[i] = boardCells[i] & ~0x10000;
            }
            else
            {
                boardCells[i] = boardCells[i] | 0x10000;
            }
            if (i < 7)
            {
                boardCells[i] = boardCells[i] & ~0x20000;
            }
            else
            {
                boardCells[i] = boardCells[i] | 0x20000;
            }
        }
        boardCells[boardCells.length - 1] = 65534;
        // A negative flags[2] leaves currentLevel unchanged. Otherwise extra is 0 for levels 1 to
        // 3 and 3 from level 4 on.
        if (flags[2] >= 0)
        {
            currentLevel = flags[2] + 1;
            extra = currentLevel < 4 ? 0 : 3;
        }
        initGrid(6, 3, 1, 65, 30, 34, 27);
        for (int i = 0; i < 6; i++)
        {
            if (hasShieldFlag(i))
            {
                markItemDone(i);
            }
        }
    }
}
