import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state is static, so there is one set of it, and the load methods overwrite it in place.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static final byte[] speedSteps = new byte[] { 10, 8, 6, 4, 2, 0 };
    static int[][] cellGrid;
    static int[] bonusLimits;
    static Graphics screenGraphics = null;
    static int frameDelta2 = 0;
    static long frameStart = 0L;
    static long elapsedTime = 0L;
    static int cameraX;
    static int cameraY;
    static int fadeStep;
    static boolean pauseFlag;
    static int[] buffers;
    static int[] fadeSteps;
    static int cursorY;
    static int hitCount;
    static int maxCombo;
    static byte[] flags;
    static int[] configValues;
    static long deadline;
    static boolean altMode;
    static boolean ignore;
    static boolean ended;
    static int cycleTime;
    static Sprite[] sprites;
    static int[] pixelBuffer;
    static byte[][][] frameData;
    static Image[][][] frameImages;
    static byte[] animSlots;
    static byte[][] textData;
    static int[] colorTable;
    static int effectCount;
    static int[] effectY;
    static boolean[] barVisible;
    static int[] barTimers;
    static int[] effectDelays;
    static short[] barShifts;
    static byte[] effectKinds;
    static short[] barXs;
    static short[] barYs;
    static boolean[] activeFlags;
    static Image[] tileImages;
    static int[] colorTable2;
    static int[] layerOffsetY;
    static int[] bonusOrder;
    static int[] layerStep;
    static short[] layerHeights;
    static boolean hasBonus;
    static byte[] layerFlags;
    static int[][] paletteRows;
    static byte[][] gridRows;
    static byte[] kindBytes;
    static short[] regionXMin;
    static short[] gaugeWidths;
    static byte[] gaugeData;
    static int colorPrimary;
    static int cellX;
    static int cellY;
    static int cellW;
    static int colorHighlight;
    static int bonusTimer;
    static int cellH;
    static int paletteCursor;
    static byte gravity;
    static int ballX;
    static int ballY;
    static int horizon;
    static int cameraHeight;
    static int cameraDepth;
    static int[] angleX;
    static int[] angle;
    static byte[] entryTypes;
    static byte[] entryKinds;
    static short[] entryIds;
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
    static short[] itemValues;
    static short[][] actionRows;
    static short[] cellFlags;
    static byte[] cellLayout;
    static Actor[] actors;
    static Actor player;
    static int currentFrame;
    static int[][] frameIndexes;
    static short[][] dropTable;
    static Actor[] enemies2;
    static int enemyCount;
    static byte[] fontData;
    static int shakeDistance;
    static int shakeTicks;
    static int shakeDx;
    static int shakeDy;
    static int shakeSign;
    static int shakeDuration;
    static int offsetX = 0;
    static int difficulty2 = 0;
    static boolean[] dead;
    static int count;
    static int cursorIndex;
    static int lastHit;
    static int hoverSlot2;
    static int lastIconSub;
    static int bonusLevel;
    static boolean boltActive;

    private static void loadActorTables() throws Exception {
        // The count is a signed byte, so a stored count above 127 turns negative and array
        // creation throws. Records follow in the field order below, and each read advances the
        // stream.
        bannerAlpha = (byte)Resources.readByte();
        bankBytes = new byte[2][bannerAlpha];
        bankShorts = new short[bannerAlpha];
        bankRows = new byte[3][bannerAlpha];
        bankShortRows = new short[3][bannerAlpha];
        colorTable3 = new int[bannerAlpha];
        colorAlt = new int[bannerAlpha];
        iconIndex = new byte[bannerAlpha];
        itemValues = new short[bannerAlpha];
        for(int i = 0; i < bannerAlpha; ++i) {
            bankShorts[i] = (short)Resources.readShort();
            bankBytes[0][i] = (byte)Resources.readByte();
            bankBytes[1][i] = (byte)Resources.readByte();
            bankRows[0][i] = (byte)Resources.readByte();
            bankShortRows[0][i] = (short)Resources.readShort();
            bankRows[1][i] = (byte)Resources.readByte();
            bankShortRows[1][i] = (short)Resources.readShort();
            bankRows[2][i] = (byte)Resources.readByte();
            bankShortRows[2][i] = (short)Resources.readShort();
            itemValues[i] = (short)Resources.readShort();
            iconIndex[i] = (byte)Resources.readByte();
            // The red byte is not masked. If it comes back negative, its sign bits land in the
            // alpha byte, which 0xFF000000 sets anyway.
            colorTable3[i] = (int)(0xFF000000 | (long)(Resources.readByte() << 16) | (long)((Resources.readByte() & 0xFF) << 8) | (long)(Resources.readByte() & 0xFF));
            colorAlt[i] = (int)(0xFF000000 | (long)(Resources.readByte() << 16) | (long)((Resources.readByte() & 0xFF) << 8) | (long)(Resources.readByte() & 0xFF));
        }
    }

    private static void loadLevel(int offset, int mode, boolean flag) {
        // Reads are strictly sequential. Any exception ends the load silently: fields set before
        // it keep their new values and Resources.close is skipped.
        try {
            Resources.open(22 + offset);
            int slot = 0;
            Resources.select(mode == 1 ? 1 : 0);
            cameraHeight = Resources.readShort();
            // The addition binds before the shift, giving ((currentFrame + 1) << 9) *
            // cameraHeight. Frame 0 with 100 entries gives 51200.
            cameraDepth = (currentFrame + 1 << 9) * cameraHeight;
            angleX = new int[cameraHeight];
            angle = new int[cameraHeight];
            entryTypes = new byte[cameraHeight];
            entryKinds = new byte[cameraHeight];
            entryIds = new short[cameraHeight];
            for(int j = 0; j < cameraHeight; ++j) {
                byte rawAngle = (byte)Resources.readSigned();
                // degrees to a 2048-step circle
                angleX[j] = (rawAngle << 11) / 360;
                // Division truncates toward zero, so 90 gives 512 and -45 gives -256.
                angle[j] = ((byte)Resources.readSigned() << 11) / 360;
                entryTypes[j] = (byte)Resources.readSigned();
                entryKinds[j] = (byte)Resources.readSigned();
                entryIds[j] = (short)Resources.readShort();
            }
            enemyCount = (byte)Resources.readByte();
            readPathDeltas();
            // With flag set, only the path table and enemy count are read. The rest of the level
            // stays as it was.
            if(flag) {
                Resources.close();
                return;
            }
            effectCount = Resources.readByte();
            int extra = Resources.readByte();
            colorTable = new int[3 + extra];
            // Unused bytes still have to be read to keep the following fields aligned.
            Resources.readByte();
            Resources.readByte();
            Resources.readByte();
            Resources.readByte();
            colorPrimary = (int)(0xFF000000 | (long)(Resources.readByte() << 16) | (long)((Resources.readByte() & 0xFF) << 8) | (long)(Resources.readByte() & 0xFF));
            Resources.readByte();
            Resources.readByte();
            Resources.readByte();
            cellX = (int)(0xFF000000 | (long)(Resources.readByte() << 16) | (long)((Resources.readByte() & 0xFF) << 8) | (long)(Resources.readByte() & 0xFF));
            cellY = (int)(0xFF000000 | (long)(Resources.readByte() << 16) | (long)((Resources.readByte() & 0xFF) << 8) | (long)(Resources.readByte() & 0xFF));
            cellW = Resources.readShort();
            colorTable[2] = Resources.readShort();
            cursorY = Resources.readByte() * 1000;
            bonusLevel = Resources.readByte();
            hasBonus = (Resources.readByte() & 1) != 0;
            cellH = Resources.readShort();
            paletteCursor = Resources.readShort();
            Resources.readByte();
            Resources.readByte();
            Resources.readByte();
            Resources.readByte();
            Resources.readByte();
            Resources.readByte();
            gravity = (byte)Resources.readByte();
            // ballX is 16 percent of cellH. With cellH 1000 and gravity 10, ballX is 160, ballY
            // 168 and horizon -840. A gravity of 0 throws here, and the catch ends the load.
            ballX = cellH * 16 / 100;
            ballY = (cellH - ballX) * 2 / gravity;
            horizon = -(cellH - ballX);
            colorHighlight = (int)(0xFF000000 | (long)(Resources.readByte() << 16) | (long)((Resources.readByte() & 0xFF) << 8) | (long)(Resources.readByte() & 0xFF));
            bonusTimer = (int)(0xFF000000 | (long)(Resources.readByte() << 16) | (long)((Resources.readByte() & 0xFF) << 8) | (long)(Resources.readByte() & 0xFF));
            boltActive = Resources.readByte() != 0;
            // Bit 2 of effectCount marks an optional colour block that comes before the palette.
            if((effectCount & 4) != 0) {
                readColors();
            }
            readPalette();
            readTriggers();
            readImages();
            readFrames(extra);
            readGridRows();
            readPaletteRows();
            readTileTable();
            readHitBoxes();
            readCommandScripts();
            readLinksAndWaypoints();
            loadActorTables();
            if(mode == 3) {
                enemies2 = new Actor[enemyCount];

                // Each enemy takes one kind byte and one param short. Other modes skip the same 3
                // bytes per enemy.
                for(int j = 0; j < enemyCount; ++j) {
                    enemies2[j] = new Actor(7);
                    byte kindByte = (byte)Resources.readByte();
                    short paramShort = (short)Resources.readShort();
                    enemies2[j].kind = kindByte;
                    enemies2[j].param = paramShort;
                    enemies2[j].init(kindByte, 0, paramShort, false);
                    enemies2[j].target = -1;
                    enemies2[j].sizeX = 150;
                    enemies2[j].sizeY = 150;
                }
            } else {
                Resources.skip(enemyCount * 3);
            }

            Resources.close();
        } catch (Exception e) {
        }
    }

    private static void drawCells(boolean flag) {
        Object unused1 = null;
        int[] slots = new int[5];
        int i;
        short spriteId;
        short arg1;
        short arg2;
        for(i = 0; i < actionRows.length; ++i) {
            if(actionRows[i] != null) {
                spriteId = actionRows[i][0];
                arg1 = actionRows[i][1];
                arg2 = actionRows[i][2];
                // Sprite 23 is left alone when flags[5] is 2 or 3.
                if((flags[5] != 2 || spriteId != 23) && (flags[5] != 3 || spriteId != 23)) {
                    if(flag && (cellFlags[i] & 128) != 0) {
                        int cellPos;
                        // Bit 6 picks cellX as the tint instead of cellY.
                        if((cellFlags[i] & 64) != 0) {
                            cellPos = cellX;
                        } else {
                            cellPos = cellY;
                        }

                        // The top three bits of cellLayout give the frame count, and slots has 5
                        // entries, so the count must not exceed 5. Frames run on from arg1: arg1
                        // 10 with n 3 gives 10, 11, 12, 0, 0.
                        int n = (cellLayout[i] & 224) >> 5;
                        slots[0] = arg1;

                        for(int i2 = 1; i2 < n; ++i2) {
                            slots[i2] = slots[i2 - 1] + 1;
                        }

                        for(int i2 = n; i2 < 5; ++i2) {
                            slots[i2] = 0;
                        }

                        sprites[spriteId].setPalette(arg2);
                        buildRotatedFrames(18 + i, spriteId, slots, n, 3, cellPos, true);
                    } else {
                        markDirty(spriteId);
                    }
                }
            }
        }

        if(flag) {
            // Unloading waits for this second pass, so every row that shares a sprite has finished
            // baking from it first.
            for(i = 0; i < actionRows.length; ++i) {
                if(actionRows[i] != null) {
                    spriteId = actionRows[i][0];
                    arg2 = actionRows[i][2];
                    if((flags[5] != 2 || spriteId != 23) && (flags[5] != 3 || spriteId != 23)) {
                        if((cellFlags[i] & 128) != 0) {
                            unloadSprite(spriteId);
                        } else {
                            sprites[spriteId].setPalette(arg2);
                            sprites[spriteId].prepare(arg2, false);
                        }
                    }
                }
            }
        }

    }

    private static void loadItemImages() {
        Object unused1 = null;
        Object unused2 = null;

        try {
            Resources.open(2);
            int seenLength;
            int[] seen = new int[seenLength = Resources.readInt()];
            int k;
            for(k = 0; k < seenLength; ++k) {
                seen[k] = -1;
            }

            // count distinct image ids referenced by the tables
            int distinct = 0;
            int cell;
            int row;
            byte key;
            for(cell = 0; cell < bannerAlpha; ++cell) {
                for(row = 0; row < bankBytes.length; ++row) {
                    key = bankBytes[row][cell];
                    // Ids index seen directly, so each must be from 0 to seenLength - 1. Any other
                    // id throws, and the catch ends the load.
                    if(seen[key] == -1) {
                        seen[key] = cell;
                        ++distinct;
                    }
                }
            }

            // seen is cleared so the build pass can find each id's first occurrence again.
            for(k = 0; k < seenLength; ++k) {
                seen[k] = -1;
            }

            cachedImages = new Image[distinct][31];
            int[] firstIds = new int[distinct];
            // The atlas must exist and atlasOffset must be reset before any strip is built, since
            // every strip is drawn into backImage at atlasOffset.
            backImage = createAtlas(distinct);
            int written = 0;
            int unusedIndex = 0;

            int m;
            for(cell = 0; cell < bannerAlpha; ++cell) {
                for(row = 0; row < bankBytes.length; ++row) {
                    key = bankBytes[row][cell];
                    if(seen[key] == -1) {
                        seen[key] = 0;
                        buildSpriteFrames((int) key, cachedImages[written], 40, 406, 2, colorPrimary, cellX, colorTable[2], 406);
                        firstIds[written] = key;
                        ++written;
                    }
                }
            }

            // remap image ids to their index in the cache
            for(cell = 0; cell < bannerAlpha; ++cell) {
                for(row = 0; row < bankBytes.length; ++row) {
                    for(m = 0; m < distinct; ++m) {
                        if(firstIds[m] == bankBytes[row][cell]) {
                            // After this pass bankBytes holds cache indexes, not resource ids.
                            // Running loadItemImages again on the same tables would read them as
                            // ids.
                            bankBytes[row][cell] = (byte)m;
                            break;
                        }
                    }
                }
            }

            Resources.close();
        } catch (Exception e) {
        }
    }

    // Mixes colorA over colorB per channel; alpha runs from 0 to 256.
    private static int blendColor(int colorA, int colorB, int alpha) {
        int mask = 16711680;
        int result = colorB & -16777216;
        if(alpha <= 0) {
            return colorB;
        } else if(alpha >= 256) {
            return colorA;
        } else {
            while(mask > 0) {
                // Red's products can pass the int range, but after the arithmetic shift the mask
                // keeps only that channel's eight bits, and those stay exact through the wrap.
                // With alpha 128, channel 0xFF over 0x00 gives 0x7F. The result keeps colorB's
                // alpha byte.
                result |= (colorA & mask) * alpha + (colorB & mask) * (256 - alpha) >> 8 & mask;
                mask >>= 8;
            }

            return result;
        }
    }

    private static int sumStepWidths(int from, int to) {
        int sum = 0;

        for(; from <= to; from += 12) {
            sum += from;
        }

        return sum;
    }

    private static Image createAtlas(int count) {
        atlasOffset = 0;
        int width;
        Image image;
        // The widths 40, 52, ... 400 are the 31 strips buildSpriteFrames renders from 40 to 406 in
        // steps of 12. They sum to 6820, so the atlas is 6820 pixels wide per distinct id and 2
        // high. A count of 0 gives width 0, which Image.createImage rejects.
        return image = Image.createImage(width = sumStepWidths(40, 406) * count, 2);
    }

    private static void buildSpriteFrames(int id, Image[] images, int startY, int endY, int step, int bottomColor, int topColor, int topLimit, int bottomLimit) {
        int unused1 = 0;
        int imageIndex = 0;
        int y = startY;
        Sprite sprite = new Sprite();

        try {
            sprite.load(Resources.loadData(id), 0);
        } catch (Throwable e) {
        }

        int[] palette = sprite.getPalette(0, 0);
        int[] pixels = new int[endY * step];

        while(y <= endY) {
            int scale = 0;
            int tint = 0;
            if(y > bottomLimit) {
                scale = (y - bottomLimit << 8) / (endY - bottomLimit);
                tint = bottomColor;
            } else if(y <= topLimit) {
                // Tint weight falls linearly from 256 at y == startY to 0 at y == topLimit.
                scale = (y - topLimit << 8) / (startY - topLimit);
                tint = topColor;
            }
            int row; 
            // Maps y to a palette row of about y * 15 / 106 - 1: y 40 gives row 4, and y 406 gives
            // 56, wrapped to 8.
            int frameRow = (row = (15 * ((y << 16) / 106) >> 16) - 1) % 16;
            images[imageIndex++] = renderSpriteFrame(palette, pixels, y, frameRow, 2, tint, scale);
            y += 12; frameRow += 2;
        }

    }

    private static Image renderSpriteFrame(int[] palette, int[] pixels, int width, int rowOffset, int rows, int color, int alpha) {
        int unused = 0;

        try {
            // Half the width spans 64 palette entries, one full row, in 8.8 fixed point. For width
            // 40 the step is 819, and 20 columns advance 16380, just under 64 << 8.
            int step = 32768 / width;

            int pos;
            int rowBase;
            for(int r = 0; r < rows; ++r) {
                pos = rowOffset + r;

                // wrap into the 16 palette rows
                for(; pos >= 16; pos -= 16) {
                }

                // pos is a palette index in 8.8 fixed point: pos >> 8 is the entry and pos & 255
                // the blend toward the next one. Each of the 16 rows is 64 entries, so the palette
                // needs at least 1024 entries.
                pos = 64 * pos << 8;
                rowBase = r * width;
                int half = width >> 1;

                // fill both halves symmetrically
                for(int c = 0; c < half; ++c) {
                    int px;
                    int next;
                    int shade;
                    px = palette[pos >> 8];
                    // The last entry of a 64-entry row is not blended with the first entry of the
                    // next row.
                    if(((pos >> 8) + 1) % 64 != 0) {
                        next = palette[(pos >> 8) + 1];
                        px = blendColor(next, px, pos & 255);
                    }

                    shade = blendColor(color, px, alpha);
                    pixels[rowBase + c] = shade;
                    pixels[rowBase + (width - c - 1)] = shade;
                    pos += step;
                }
            }

            // Strips are packed side by side into backImage, and atlasOffset is the x of the next
            // free column. The return value is always null.
            drawPixels(backImage.getGraphics(), pixels, 0, width, atlasOffset, 0, width, 2, true);
            atlasOffset += width;
        }
        catch(Exception e) {}

        return null;
    }

    private static void drawHud() {
        Actor[] actorList = actors;
        // When the first actor's time entry, configValues[5], is 0, nothing is drawn.
        if(configValues[5] == 0) {
            return;
        } else {
            setClipOffset(screenGraphics, 0, 19, 130, 197);
            drawSprite(textData[24], 513, 65, 22, 17, 0);
            sprites[15].draw(screenGraphics, 7, 65, 108, 0, 0, 0);
            sprites[15].draw(screenGraphics, 1, 122, 123, 0, 0, 0);

            for(int i = 0; i < actorList.length; ++i) {
                if(configValues[5 + i] != 0) {
                    // Rows are 17 pixels apart starting at y 41, ordered by the rank in
                    // configValues[i]. configValues[5 + i] holds the time, and 0 hides the row, so
                    // at most 5 actors fit these indexes.
                    int y = 37 + configValues[0 + i] * 17 + 4;
                    if(actorList[i].status == 0) {
                        screenGraphics.setColor(16711680);
                        fillClipped(screenGraphics, 0, y - 8, 130, 16);
                    }

                    resetBuffer((byte[]) null);
                    appendNumber(configValues[0 + i] + 1, false);
                    drawSprite(fontData, 513, 10, y, 6, 0);
                    sprites[9].draw(screenGraphics, actorList[i].icon, 35, y, 0, 0, 0);
                    int textX = 64;
                    if(actorList[i].status == 0) {
                        textX = 513;
                    }

                    resetBuffer((byte[]) null);
                    appendTime(configValues[5 + i], true);
                    drawSprite(fontData, textX, 60, y, 6, 0);
                }
            }

            if(deadline > 12288L && cycleTime > 1228) {
                drawSprite(textData[25], 64, 65, 126, 3, 0);
            }

        }
    }

    private static void buildRotatedFrames(int slot, int spriteId, int[] angles, int frameCount, int steps, int tint, boolean shade) {
        Object unused1 = null;
        Object unused2 = null;
        // animSlots maps a module byte to the first frame that built images for it. It is cleared
        // on every call, so sharing never crosses slots.
        if(animSlots == null) {
            animSlots = new byte[30];
        }

        int f;
        for(f = 0; f < 30; ++f) {
            animSlots[f] = -1;
        }

        int[] box = new int[4];
        Sprite sprite = sprites[spriteId];
        frameData[slot] = new byte[frameCount][];
        frameImages[slot] = new Image[frameCount][];

        for(f = 0; f < frameCount; ++f) {
            frameData[slot][f] = new byte[steps << 1];
            frameImages[slot][f] = new Image[steps];
        }

        int maxH = 0;
        int maxW = 0;

        // This pass sizes one scratch image to the largest frame so every frame can be drawn into
        // it. Bounds come back in 8-bit fixed point.
        for(f = 0; f < frameCount; ++f) {
            sprite.getBounds(box, angles[f], 0, 0, 0, 32, 0, 0);
            box[0] >>= 8;
            box[1] >>= 8;
            box[2] >>= 8;
            box[3] >>= 8;
            if(box[2] - box[0] > maxW) {
                maxW = box[2] - box[0];
            }

            if(box[3] - box[1] > maxH) {
                maxH = box[3] - box[1];
            }
        }

        Image image;
        Graphics graphics = (image = Image.createImage(maxW, maxH)).getGraphics();
        // magenta marks transparent pixels
        int keyColor = graphics.getDisplayColor(16711935) & 16777215;

        for(int fi = 0; fi < frameCount; ++fi) {
            sprite.getBounds(box, angles[fi], 0, 0, 0, 32, 0, 0);
            box[0] >>= 8;
            box[1] >>= 8;
            box[2] >>= 8;
            box[3] >>= 8;
            int w = box[2] - box[0];
            int h = box[3] - box[1];
            graphics.setColor(16711935);
            fillClipped(graphics, 0, 0, w, h);
            sprite.draw(graphics, angles[fi], 0, -box[0], -box[1], 0, 0, 0);
            int[] sampled = new int[w * h];
            // pixelBuffer must hold at least w * h entries. Rows are read with stride w.
            image.getRGB(pixelBuffer, 0, w, 0, 0, w, h);

            int sh;
            for(int s = 0; s < steps; ++s) {
                int fade;
                if(s >= (4096 - cellW) * steps / 4096) {
                    fade = 0;
                } else {
                    int raw;
                    int div;
                    int sq;
                    // The first T = (4096 - cellW) * steps / 4096 steps fade toward the tint by
                    // ((T - s) / T) squared times 192, in 8-bit units. With steps 3 and cellW 0, T
                    // is 3 and steps 0, 1 and 2 get 192, 84 and 21. A cellW of 4096 or more makes
                    // T zero or negative, so the branch above always sets 0 and this division is
                    // never reached.
                    fade = (sq = (div = (raw = (4096 - cellW) * steps / 4096 - s << 8) / ((4096 - cellW) * steps / 4096)) * div >> 8) * 192 >> 8;
                }

                // Scale is (s + 1) / steps in 12-bit fixed point. With steps 3 that gives 1365,
                // 2730 and 4096, so the last step is full size. Sizes never drop below 1 pixel.
                int sc = (s + 1 << 12) / steps;
                int sw = w * sc >> 12;
                sh = h * sc >> 12;
                if(sw < 1) {
                    sw = 1;
                }

                if(sh < 1) {
                    sh = 1;
                }

                // Scaled offsets are stored before the reuse check, so a shared frame still keeps
                // its own. They must fit a signed byte.
                frameData[slot][fi][s << 1] = (byte)(box[0] * sc >> 12);
                frameData[slot][fi][(s << 1) + 1] = (byte)(box[1] * sc >> 12);
                int tintR = (tint & 16711680) >> 16;
                int tintG = (tint & '\uff00') >> 8;
                int tintB = tint & 255;
                int inv = 255 - fade;
                if(sprite.frameTypes[angles[fi]] == 1) {
                    // The module byte indexes animSlots, so it must be from 0 to 29.
                    byte keyByte = (byte)(sprite.getModule(angles[fi], 0) & 255);
                    // reuse frames already built from the same image
                    if(animSlots[keyByte] >= 0) {
                        // This frame now points at the earlier frame's array. The continue skips
                        // building, and the same happens on every step.
                        frameImages[slot][fi] = frameImages[slot][animSlots[keyByte]];
                        continue;
                    }

                    // The marker is set only on the last step, so a later frame only shares an
                    // array whose steps are all built.
                    if(s == steps - 1) {
                        animSlots[keyByte] = (byte)(fi & 255);
                    }
                }

                // Inverse scale in 12-bit: sc 1365 gives 12291, about 3.0, so each output pixel
                // samples every third source pixel around the centre, clamped to the edges.
                int zoomStep = 16777216 / sc;

                for(int py = 0; py < sh; ++py) {
                    for(int px = 0; px < sw; ++px) {
                        int sy = ((py - (sh >> 1)) * zoomStep >> 12) + (h >> 1);
                        int sx;
                        if((sx = ((px - (sw >> 1)) * zoomStep >> 12) + (w >> 1)) < 0) {
                            sx = 0;
                        }

                        if(sx >= w) {
                            sx = w - 1;
                        }

                        if(sy < 0) {
                            sy = 0;
                        }

                        if(sy >= h) {
                            sy = h - 1;
                        }

                        int pixel;
                        if(((pixel = pixelBuffer[sx + sy * w]) & 16777215) == keyColor) {
                            // 0x00FF00FF has zero alpha, so key pixels come out transparent from
                            // createRGBImage.
                            pixel = 16711935;
                        } else if(shade && fade != 0) {
                            // Each channel becomes (c * (255 - fade) + tint * fade) >> 8, so fade
                            // 192 is about three quarters tint. Alpha is kept.
                            pixel = pixel & -16777216 | ((pixel & 16711680) >> 16) * inv + tintR * fade >> 8 << 16 | ((pixel & '\uff00') >> 8) * inv + tintG * fade >> 8 << 8 | (pixel & 255) * inv + tintB * fade >> 8;
                        }

                        sampled[px + py * sw] = pixel;
                    }
                }

                frameImages[slot][fi][s] = Image.createRGBImage(sampled, sw, sh, true);
            }
        }

    }

    private static void drawPanelBackground() {
        setClipOffset(screenGraphics, 0, 19, 130, 89);
    }

    private static void setClipOffset(Graphics graphics, int x, int y, int w, int h) {
        // Clip coordinates are in the translated space. Subtracting the shake offset keeps clips
        // fixed on screen while the content moves.
        graphics.setClip(x - offsetX, y - difficulty2, w, h);
    }

    private static void clipRectOffset(Graphics graphics, int x, int y, int w, int h) {
        graphics.clipRect(x - offsetX, y - difficulty2, w, h);
    }

    static void startShake(int distance, int dx, int dy, int duration) {
        // A new shake replaces a running one only when its duration is at least the current one,
        // so weaker requests are dropped until it ends. A distance of 0 or less never starts, so
        // updateShake never divides by it.
        if(shakeTicks <= 0 || shakeDuration <= duration) {
            shakeDistance = distance;
            shakeDx = dx;
            shakeDy = dy;
            shakeDuration = duration;
            shakeSign = 1;
            shakeTicks = distance;
        }

    }

    static void resetShake() {
        shakeTicks = 0;
        resetTranslation();
    }

    private static void updateShake(int step) {
        if(shakeTicks > 0) {
            // Amplitude falls linearly from shakeDuration to 0 as ticks run out, in 12-bit.
            // Distance 8, duration 4, dx 2 and step 1 give x offsets 8, -7, 6 and so on.
            int amount = (shakeTicks * shakeDuration << 12) / shakeDistance;
            setTranslation((shakeDx * amount >> 12) * shakeSign, (shakeDy * amount >> 12) * shakeSign);
            shakeSign = -shakeSign;
            shakeTicks -= step;
            if(shakeTicks <= 0) {
                resetTranslation();
            }

        }
    }

    private static void resetTranslation() {
        setTranslation(0, 0);
    }

    private static void setTranslation(int x, int y) {
        // translate is relative, so the previous offset is subtracted to land exactly on (x, y).
        screenGraphics.translate(x - offsetX, y - difficulty2);
        offsetX = x;
        difficulty2 = y;
    }

    private static void initAngles() {
        for(int i = 0; i < 5; ++i) {
            frameIndexes[i][0] = Resources.random(0, 2048);
            frameIndexes[i][1] = Resources.random(0, 100);
        }

    }

    private static void drawEnemyRays() {
        if(player.speed <= 0) {
            return;
        } else if(player.boosting || player.state == 4 && player.speed > 0 || player.counter > 15 && (player.flags & 4) == 0) {
            if(player.state == 4 || player.accelerating && player.speed > player.speedLevels[1] || player.state == 3 && (player.timer <= 9625 && player.timer > 9216 || player.timer <= 2662 && player.timer > 2253)) {
                screenGraphics.setColor(16777215);

                for(int i = 0; i < 5; ++i) {
                    // (512 - a) & 2047 is a quarter turn back, giving cosine from the sine table.
                    // Table values are 12-bit, hence >> 12.
                    short cos = Resources.sinTable[512 - frameIndexes[i][0] & 2047];
                    short sin = Resources.sinTable[frameIndexes[i][0] & 2047];
                    int len = frameIndexes[i][1] + 20;
                    screenGraphics.drawLine(65 + (cos * len >> 12), 72 + (sin * len >> 12), 65 + (cos * (len + 44) >> 12), 72 + (sin * (len + 15) >> 12));
                }

            }
        }
    }

    private static void initSparkles() {
        for(int i = 0; i < 40; ++i) {
            dropTable[i][0] = (short)Resources.random(0, 2048);
            dropTable[i][1] = (short)Resources.random(0, 60);
        }

    }

    private static void drawSparkles(int x, int y) {
        int i = player.timer;
        if(player.state == 3 && i <= 9625 && i > 6963) {
            setClipOffset(screenGraphics, 0, 19, 130, 89);
            // clipRect intersects with the clip just set, leaving the inner 128 by 87 area.
            clipRectOffset(screenGraphics, 1, 20, 128, 87);
            screenGraphics.setColor(16777215);

            for(i = 0; i < 40; ++i) {
                short cos = Resources.sinTable[512 - dropTable[i][0] & 2047];
                short sin = Resources.sinTable[dropTable[i][0] & 2047];
                short radius = dropTable[i][1];
                screenGraphics.drawLine(x + (cos * radius >> 12), y + (sin * radius >> 12), x + (cos * (radius + 20) >> 12), y + (sin * (radius + 20) >> 12));
            }

        }
    }

    private static void initSlots() {
        int i;
        if(flags[5] == 3) {
            count = 2;
            dead = new boolean[count];
            buffers = new int[count];
            fadeSteps = new int[count];

            for(i = 0; i < count; ++i) {
                dead[i] = false;
                // buffers maps rank to actor index, so ranks must be distinct and below count.
                buffers[actors[i].rank] = i;
            }

            fadeSteps[0] = 48;
            fadeSteps[1] = 95;
        } else {
            count = 5;
            buffers = new int[count];
            fadeSteps = new int[count];
            dead = new boolean[5];
            fadeStep = 3;
            cursorIndex = 0;
            lastHit = -1;
            hoverSlot2 = -1;
            lastIconSub = -1;

            for(i = 0; i < count; ++i) {
                buffers[actors[i].rank] = i;
                dead[i] = false;
            }

            pauseFlag = false;
            resetSlotY();
        }

    }

    private static void clearSlots() {
        buffers = null;
        fadeSteps = null;
        dead = null;
    }

    private static void resetSlotY() {
        for(int i = 0; i < count; ++i) {
            // Slot rows start at y 44, 19 apart: 44, 63, 82, 101, 120.
            fadeSteps[i] = 44 + i * 19;
        }

    }

    private static void moveSlot() {
        int moved = buffers[cameraX];

        // Moves the entry at cameraX up to cameraY and shifts the ones between down by one: [a, b,
        // c, d] with cameraX 3 and cameraY 1 becomes [a, d, b, c]. cameraY must not exceed
        // cameraX.
        for(int i = cameraX; i > cameraY; --i) {
            buffers[i] = buffers[i - 1];
        }

        buffers[cameraY] = moved;
        pauseFlag = true;
    }
}
