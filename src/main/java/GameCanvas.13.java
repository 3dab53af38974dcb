import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Keeps the game state in static fields. The scene is built from eight depth slots, and slot 0 is
 * drawn last.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static final byte[] FADE_STEPS = {10, 8, 6, 4, 2, 0};
    static int[][] tables;
    static int[] workBuffer;
    static int[] rowBuffer;
    static boolean running = true;
    static Graphics gfx = null;
    static int deltaTime = 0;
    static int frameCount = 0;
    static long lastTime = 0L;
    static int gameState;
    static int wavePhase;
    static int lastWavePhase;
    static int targetObject;
    static Sprite[] sprites;
    static Sprite hudSprite;
    static Sprite fontSprite;
    static Sprite iconSprite;
    static int fogColor;
    static int fogStart;
    static int trackBend;
    static int speed;
    static int segmentCount;
    static byte[] segmentTypes;
    static short[] segmentTypeFlags;
    static byte[] segmentTypeFrames;
    static short[][][] shapes;
    static int[] objectBaseY;
    static short[] objectFlags;
    static byte[] objectKinds;
    static short[] objectAmplitude;
    static byte[] objectFrequency;
    static byte[] itemObjects;
    static short[] itemOffsets;
    static short[] itemCodes;
    static short[] pieceItems;
    static int[] itemTimers;
    static int[] slotPieces;
    static int[] slotX;
    static int[] slotDepth;
    static int[] slotY;
    static int[] clipBottom;
    static int[] clipLeft;
    static int[] clipWidth;
    static short[] slotActorCounts;
    static Actor[][] slotActors;
    static int[] slotScale;
    static short[] decalFrom;
    static short[] decalTo;
    static byte[] decalFlags;
    static short[][] decalShapes;
    static int wallColorA;
    static int floorColorA;
    static int wallColorB;
    static int floorColorB;
    static int gateColor;
    static int gateWidth;
    static int gateHeight;
    static int wallHeight;
    static int[] slotWallType;
    static int[] slotLeft;
    static int[] slotRight;
    static int[] slotFloorY;
    static int[] slotCeilY;
    static boolean nearWall;
    static Actor player;
    static int boltItem;
    static int boltTimer;
    static int boltFlash;

    // Projects the wall outline of every visible slot to screen coordinates.
    private static void projectPieces() {
        int wallCount = 0;
        nearWall = false;
        for (int slot = 7; slot >= 0; slot--) {
            // The type is cleared first, so a slot with no wall item ends up as 0.
            slotWallType[slot] = 0;
            int piece = slotPieces[slot];
            // A piece's item range is packed into one short. The low 11 bits are the first index
            // into itemCodes and the bits above are the count, so 0x180A covers items 10, 11 and
            // 12.
            int first = pieceItems[piece] & 0x7ff;
            int count = pieceItems[piece] >> 11;
            int item = 0;
            while (item < count) {
                short code;
                if ((code = itemCodes[first + item]) == 4098) {
                    code = 4097;
                }
                if (code != 4096 && code != 4097) {
                    item++;
                    continue;
                }
                if (slot == 0) {
                    nearWall = true;
                }
                int halfWidth;
                int left = (halfWidth = verticalSway(piece, code)) * -1 + slotX[slot];
                int right = halfWidth + slotX[slot];
                int bottom = 0 + slotY[slot];
                int top = wallHeight + slotY[slot];
                int depth = slotDepth[slot];
                int scale = slotScale[slot];
                // Walls at depth 370 or nearer are not projected. Their type stays 0 and the edge
                // values from the previous call are left in place, but nearWall is still set for
                // slot 0.
                if (depth > 370) {
                    // Code 4096 stores type 1, drawn as a gate frame. Code 4097, with 4098 folded
                    // into it above, stores type 2, drawn as solid walls. drawScene reads the type
                    // from the low two bits.
                    slotWallType[slot] = (code & 1) + 1;
                    int fog;
                    if (depth >= fogStart) {
                        // Fog rises linearly from 0 at fogStart to 255 at depth 4096. With
                        // fogStart 2048, depth 3072 gives 1024 * 255 / 2048 = 127. fogStart must
                        // stay below 4096, or this divides by zero.
                        fog = (depth - fogStart) * 255 / (4096 - fogStart);
                    } else {
                        fog = 0;
                    }
                    // the fog amount is kept in the bits above the wall type
                    slotWallType[slot] |= fog << 8;
                    // Scale is 12-bit fixed point (4096 is 1.0) and the view centre is (65, 42). A
                    // right edge of 400 at scale 1024 lands at x 165. Heights are subtracted so
                    // that higher points sit higher on screen.
                    slotLeft[slot] = 65 + (left * scale >> 12);
                    slotRight[slot] = 65 + (right * scale >> 12);
                    slotFloorY[slot] = 42 - (bottom * scale >> 12);
                    slotCeilY[slot] = 42 - (top * scale >> 12);
                }
                // Only the first wall item of a piece counts; any later ones are ignored.
                break;
            }
        }
    }

    /**
     * Draws each slot's shapes, walls, decals, objects and actors, clipped to that slot's window.
     */
    private static void drawScene() {
        int[] slotXs = slotX;
        int[] slotDepths = slotDepth;
        int[] slotYs = slotY;
        int[] scales = slotScale;
        int[] pieces = slotPieces;
        short[] ranges = pieceItems;
        short[] codes = itemCodes;
        // Slots go from 7 down to 0 so that later slots paint over earlier ones.
        for (int slot = 7; slot >= 0; slot--) {
            if (clipWidth[slot] > 0) {
                setClipOffset(gfx, 0, 19, 130, 89);
                // A slot draws only from clipLeft across clipWidth, and from the top of the view
                // down to clipBottom. Slots of zero width draw nothing, actors included.
                clipRectOffset(gfx, clipLeft[slot], 19, clipWidth[slot], clipBottom[slot] - 19);
                int scale = scales[slot];
                int piece = pieces[slot];
                int first = ranges[piece] & 0x7ff;
                int count = ranges[piece] >> 11;
                for (int item = first; item < first + count; item++) {
                    short code;
                    // An item code holds the kind in bits 12 to 14, a mirror flag in bit 11 and an
                    // index in the low 11 bits. Bit 15 hides kind 12288 and 24576 objects further
                    // down.
                    int kind = (code = codes[item]) & 0x7000;
                    int mirrored = (code & 0x800) != 0 ? 1 : 0;
                    int index = code & 0x7ff;
                    // Shapes are never drawn in slot 0 and only beyond depth 370.
                    if (kind == 20480 && slot != 0 && slot < 15) {
                        int depth = slotDepths[slot];
                        int color = 0;
                        if (depth > 370) {
                            int fog;
                            if (depth >= fogStart) {
                                fog = (depth - fogStart << 8) / (4096 - fogStart);
                            } else {
                                fog = 0;
                            }
                            for (int part = 0; part < shapes[index].length; part++) {
                                short[] prim;
                                // A type 0 part sets the fogged colour from red, green and blue in
                                // entries 1 to 3. It applies to the parts after it, and until one
                                // appears the colour is black.
                                if ((prim = shapes[index][part])[0] == 0) {
                                    color = prim[3] + (prim[2] << 8) + (prim[1] << 16);
                                    if (fog != 0) {
                                        color = blendColor(fogColor, color, fog);
                                    }
                                } else if (prim[0] != 1 && prim[0] != 5) {
                                    if (prim[0] == 2) {
                                        // The top two bits of each vertex's y word pick a slot
                                        // relative to this one, so a triangle can reach into the
                                        // slices behind it. The low 13 bits are the height: 0x4064
                                        // means one slot further, height 100.
                                        int slotA = slot + (prim[2] >> 14);
                                        int slotB = slot + (prim[4] >> 14);
                                        int slotC = slot + (prim[6] >> 14);
                                        // If any vertex falls in an unprojected slot (scale 0),
                                        // the whole triangle is dropped.
                                        if (slotA < 8 && slotB < 8 && slotC < 8) {
                                            int scaleA = scales[slotA];
                                            int scaleB = scales[slotB];
                                            int scaleC = scales[slotC];
                                            if (scaleA != 0 && scaleB != 0 && scaleC != 0) {
                                                int yA = (prim[2] & 0x1fff) + slotYs[slotA];
                                                int yB = (prim[4] & 0x1fff) + slotYs[slotB];
                                                int yC = (prim[6] & 0x1fff) + slotYs[slotC];
                                                int xA;
                                                int xB;
                                                int xC;
                                                if (mirrored != 0) {
                                                    xA = -prim[1] + slotXs[slotA];
                                                    xB = -prim[3] + slotXs[slotB];
                                                    xC = -prim[5] + slotXs[slotC];
                                                } else {
                                                    xA = prim[1] + slotXs[slotA];
                                                    xB = prim[3] + slotXs[slotB];
                                                    xC = prim[5] + slotXs[slotC];
                                                }
                                                int screenXA = 65 + (xA * scaleA >> 12);
                                                int screenXB = 65 + (xB * scaleB >> 12);
                                                int screenXC = 65 + (xC * scaleC >> 12);
                                                int screenYA = 42 - (yA * scaleA >> 12);
                                                int screenYB = 42 - (yB * scaleB >> 12);
                                                int screenYC = 42 - (yC * scaleC >> 12);
                                                gfx.setColor(color);
                                                fillTriangleClipped(gfx, screenXA, screenYA, screenXB, screenYB, screenXC, screenYC);
                                            }
                                        }
                                    } else if (prim[0] == 3) {
                                        int slotA = slot + (prim[2] >> 14);
                                        int slotB = slot + (prim[4] >> 14);
                                        if (slotA <= 8 && slotB <= 8) {
                                            int scaleA = scales[slotA];
                                            int scaleB = scales[slotB];
                                            if (scaleA != 0 && scaleB != 0) {
                                                int yA = (prim[2] & 0x1fff) + slotYs[slotA];
                                                int yB = (prim[4] & 0x1fff) + slotYs[slotB];
                                                int xA;
                                                int xB;
                                                if (mirrored != 0) {
                                                    xA = -prim[1] + slotXs[slotA];
                                                    xB = -prim[3] + slotXs[slotB];
                                                } else {
                                                    xA = prim[1] + slotXs[slotA];
                                                    xB = prim[3] + slotXs[slotB];
                                                }
                                                int screenXA = 65 + (xA * scaleA >> 12);
                                                int screenXB = 65 + (xB * scaleB >> 12);
                                                int screenYA = 42 - (yA * scaleA >> 12);
                                                int screenYB = 42 - (yB * scaleB >> 12);
                                                gfx.setColor(color);
                                                gfx.drawLine(screenXA, screenYA, screenXB, screenYB);
                                            }
                                        }
                                    }
                                } else {
                                    int right;
                                    int left;
                                    if (mirrored != 0) {
                                        // Types 1 (box) and 5 (arc) use entry 1 as x offset, 2 as
                                        // bottom, 3 as width and 4 as height. Mirroring reflects
                                        // the box about the slot centre: -x becomes the right
                                        // edge, and the left edge lies width further left.
                                        left = (right = -prim[1] + slotXs[slot]) - prim[3];
                                    } else {
                                        right = (left = prim[1] + slotXs[slot]) + prim[3];
                                    }
                                    int bottom;
                                    int top = (bottom = prim[2] + slotYs[slot]) + prim[4];
                                    int screenLeft = 65 + (left * scale >> 12);
                                    int screenRight = 65 + (right * scale >> 12);
                                    int screenTop = 42 - (top * scale >> 12);
                                    int screenBottom = 42 - (bottom * scale >> 12);
                                    gfx.setColor(color);
                                    if (prim[0] == 5) {
                                        // Entries 5 and 6 are the start and arc angles, in degrees
                                        // as Graphics.fillArc takes them. The arc relies on the
                                        // clip rather than fillClipped.
                                        gfx.fillArc(screenLeft, screenTop, screenRight - screenLeft, screenBottom - screenTop, prim[5], prim[6]);
                                    } else {
                                        fillClipped(gfx, screenLeft, screenTop, screenRight - screenLeft, screenBottom - screenTop);
                                    }
                                }
                            }
                        }
                    }
                    if (kind == 4096) {
                        if ((slotWallType[slot] & 3) == 2) {
                            int left = slotLeft[slot];
                            int right = slotRight[slot];
                            int floorY = slotFloorY[slot];
                            int ceilY = slotCeilY[slot];
                            int sideColor;
                            int middleColor;
                            int edgeColor;
                            // Colour sets follow piece parity, so neighbouring pieces swap the A
                            // and B colours.
                            if ((slotPieces[slot] & 1) == 0) {
                                sideColor = wallColorA;
                                middleColor = floorColorA;
                                edgeColor = wallColorB;
                            } else {
                                sideColor = wallColorB;
                                middleColor = floorColorB;
                                edgeColor = wallColorA;
                            }
                            int fog;
                            if ((fog = slotWallType[slot] >> 8 & 0xff) != 0) {
                                sideColor = blendColor(fogColor, sideColor, fog);
                                middleColor = blendColor(fogColor, middleColor, fog);
                                edgeColor = blendColor(fogColor, edgeColor, fog);
                            }
                            gfx.setColor(sideColor);
                            // If slot - 1 also has a wall, this draws the strip and side walls
                            // joining the two outlines. Otherwise it draws a face with an opening.
                            if (slot > 0 && slotWallType[slot - 1] != 0) {
                                int nearCeil = slotCeilY[slot];
                                int farCeil = slotCeilY[slot - 1];
                                if (slot != 0) {
                                    gfx.setColor(edgeColor);
                                    int farLeftEdge = slotLeft[slot - 1];
                                    int farRightEdge = slotRight[slot - 1];
                                    fillClipped(gfx, farLeftEdge, farCeil, farRightEdge - farLeftEdge, nearCeil - farCeil);
                                }
                                int nearLeft = slotLeft[slot];
                                int nearRight = slotRight[slot];
                                int nearTop = slotCeilY[slot];
                                int farLeft = slotLeft[slot - 1];
                                int farRight = slotRight[slot - 1];
                                int farFloor = slotFloorY[slot - 1];
                                int farTop = slotCeilY[slot - 1];
                                gfx.setColor(sideColor);
                                // left wall, drawn in 8 pixel wide columns
                                int floorAcc = farFloor - floorY << 12;
                                // Floor and ceiling edges are interpolated in 12-bit fixed point
                                // and stepped once per 8-pixel column. For a 20 pixel drop over 40
                                // pixels, the accumulator starts at 81920 and falls by 16384, or 4
                                // pixels, per column. A width of zero or less gives step 0.
                                int floorStep = (nearLeft - farLeft > 0 ? floorAcc / (nearLeft - farLeft) : 0) * 8;
                                int ceilAcc = nearTop - farTop << 12;
                                int ceilStep = (nearLeft - farLeft > 0 ? ceilAcc / (nearLeft - farLeft) : 0) * 8;
                                for (int column = farLeft; column < nearLeft; column += 8) {
                                    int columnTop = nearTop - (ceilAcc >> 12);
                                    fillClipped(gfx, column, columnTop, 8, floorY - columnTop + (floorAcc >> 12));
                                    ceilAcc -= ceilStep;
                                    floorAcc -= floorStep;
                                }
                                // right wall, drawn in 8 pixel wide columns
                                int rightFloorAcc = farFloor - floorY << 12;
                                int rightFloorStep = (farRight - nearRight > 0 ? rightFloorAcc / (farRight - nearRight) : 0) * 8;
                                int rightCeilAcc = nearTop - farTop << 12;
                                int rightCeilStep = (farRight - nearRight > 0 ? rightCeilAcc / (farRight - nearRight) : 0) * 8;
                                for (int column = farRight - 1; column >= nearRight; column -= 8) {
                                    int columnTop = nearTop - (rightCeilAcc >> 12);
                                    fillClipped(gfx, column, columnTop, 8, floorY - columnTop + (rightFloorAcc >> 12));
                                    rightCeilAcc -= rightCeilStep;
                                    rightFloorAcc -= rightFloorStep;
                                }
                            } else {
                                fillClipped(gfx, 0, 19, left, floorY - 19);
                                fillClipped(gfx, right, 19, 130 - right, floorY - 19);
                                gfx.setColor(middleColor);
                                fillClipped(gfx, left, 19, right - left, ceilY - 19);
                            }
                        } else if ((slotWallType[slot] & 3) == 1) {
                            int left = slotLeft[slot];
                            int right = slotRight[slot];
                            int floorY = slotFloorY[slot];
                            int ceilY = slotCeilY[slot];
                            byte segmentType = segmentTypes[pieces[slot]];
                            short typeFlags;
                            int width;
                            if (((typeFlags = segmentTypeFlags[segmentType]) & 2) == 0 && (typeFlags & 4) == 0) {
                                width = gateWidth;
                            } else {
                                // On segment types with flag 2 or 4, the width follows speed
                                // instead of gateWidth. Speed 1024 gives 512 * 27 >> 7 = 108.
                                width = (speed >> 1) * 27 >> 7;
                            }
                            // Each post reaches width/512 of the opening: a 100 pixel opening with
                            // width 128 gets 25 pixel posts. padY scales gateHeight to this slot's
                            // wall, so wallHeight must not be 0.
                            int padX = (right - left) * width / 512;
                            int padY = (floorY - ceilY) * gateHeight / wallHeight;
                            int outerLeft = left - padX;
                            int outerRight = right + padX;
                            int outerTop = floorY - padY;
                            int color = gateColor;
                            int fog;
                            if ((fog = slotWallType[slot] >> 8 & 0xff) != 0) {
                                color = blendColor(fogColor, color, fog);
                            }
                            gfx.setColor(color);
                            // Two posts beside the opening, then a lintel from the frame top down
                            // to the opening's ceiling.
                            fillClipped(gfx, outerLeft, outerTop, left - outerLeft, floorY - outerTop);
                            fillClipped(gfx, right, outerTop, outerRight - right, floorY - outerTop);
                            fillClipped(gfx, left, outerTop, right - left, ceilY - outerTop);
                        }
                    }
                    if (kind == 16384) {
                        short offset = itemOffsets[index];
                        int decal = itemObjects[index] & 0xff;
                        // A decal may have both a span (flag 2) and a shape (flag 8), and both are
                        // drawn.
                        if ((decalFlags[decal] & 2) != 0) {
                            drawDecalSpan(decalFrom[decal], decalTo[decal], offset, slot);
                        }
                        if ((decalFlags[decal] & 8) != 0) {
                            drawDecalShape(decalShapes[decal], slot);
                        }
                    }
                    int obj;
                    // Skipped while the item timer runs, when code bit 15 is set, when the object
                    // id has bit 0x80, or when object flag 4 is set.
                    if ((kind == 12288 || kind == 24576) && itemTimers[item] <= 0 && (itemCodes[item] & 0x8000) == 0
                            && ((obj = itemObjects[index] & 0xff) & 0x80) == 0 && (objectFlags[obj] & 4) == 0) {
                        int objX = slotX[slot] + itemOffsets[index] + horizontalSway(obj);
                        int objDepth = slotDepth[slot];
                        int objY = slotY[slot] + objectBaseY[obj] + verticalSway(obj, wavePhase);
                        if (objDepth > 370) {
                            // Size stays 4096 up to depth 850 and then falls as 3481600 / depth,
                            // so depth 1700 gives 2048. The depth > 370 test keeps the divisor
                            // positive.
                            int size = Math.min(4096, 3481600 / objDepth);
                            int screenX = 65 + (objX * scale >> 12);
                            int screenY = 42 - (objY * scale >> 12);
                            // Objects with flag 0x2000 show only while swayShifted stays within
                            // 200 of zero.
                            if ((objectFlags[obj] & 0x2000) == 0 || Math.abs(swayShifted(obj, wavePhase)) <= 200) {
                                if (gameState == 7) {
                                    // In state 7, a flag 0x1000 object starts a bolt when none is
                                    // active, keyed by the piece's first item index. Only that
                                    // piece draws it, and each draw spends deltaTime.
                                    if ((objectFlags[obj] & 0x1000) != 0 && boltItem <= 0) {
                                        boltItem = first;
                                        boltTimer = 3276;
                                    }
                                    if (boltItem == first && boltTimer > 0) {
                                        boltTimer -= deltaTime;
                                        int tipRight = 65 + ((objX + 150) * scale >> 12);
                                        int tipLeft = 65 + ((objX - 150) * scale >> 12);
                                        int tipY = 42 - ((objY - 200) * scale >> 12);
                                        drawBolt(screenX, screenY, screenX, tipY, false);
                                        drawBoltBranch(screenX, screenY, tipRight, tipY, false);
                                        drawBoltBranch(screenX, screenY, tipLeft, tipY, false);
                                        setBoltColors(16777215, 5592575, 7829367, 2237047);
                                        boltFlash = 0;
                                    }
                                    // When the timer runs out, the bolt resets to -1 and endBolt
                                    // runs, so another flag 0x1000 object can start one.
                                    if (boltTimer <= 0 && boltItem >= 0) {
                                        boltItem = -1;
                                        endBolt();
                                    }
                                }
                                // With flag 0x800 the object turns round in two cases: within 50
                                // of its amplitude, or while its sway is lower than at the last
                                // phase. The flip holds for this item only.
                                if ((Math.abs(objectAmplitude[obj] - sway(obj, wavePhase)) < 50 || sway(obj, lastWavePhase) > sway(obj, wavePhase))
                                        && (objectFlags[obj] & 0x800) != 0) {
                                    mirrored = mirrored == 0 ? 1 : 0;
                                }
                                Sprite sprite;
                                Graphics target;
                                int frame;
                                int subFrame;
                                int drawX;
                                int drawY;
                                int flip;
                                if ((objectKinds[obj] & 0x1f) == 16 && verticalSway(obj, wavePhase) < 0) {
                                    int shadowSize;
                                    // Dropped when size is under 1366, which is depth beyond 2548.
                                    // Otherwise it is drawn at base height, ignoring the sway.
                                    if ((shadowSize = 3 * Math.min(size, 4096) - 1 >> 12) < 1) {
                                        continue;
                                    }
                                    sprite = sprites[13];
                                    target = gfx;
                                    frame = segmentTypeFrames[segmentTypes[player.piece]];
                                    subFrame = (frameCount >> 1) % 5;
                                    drawX = screenX;
                                    drawY = 42 - ((slotY[slot] + objectBaseY[obj]) * scale >> 12);
                                    flip = 0;
                                } else {
                                    if ((objectFlags[obj] & 0x80) != 0) {
                                        if ((objectKinds[obj] & 0x1f) == 7) {
                                            int poleTop = 42 - ((800 + slotY[slot]) * scale >> 12);
                                            gfx.setColor(16777215);
                                            gfx.drawLine(screenX, poleTop, screenX, screenY);
                                        }
                                        int frames;
                                        // The top three bits of objectKinds give the frame count.
                                        // It must not be 0, since animated objects divide by it.
                                        if ((frames = (objectKinds[obj] & 0xe0) >> 5) == 1) {
                                            drawSpriteScaled(18 + obj, 0, size, screenX, screenY, mirrored != 0 ? 2 : 0);
                                            continue;
                                        }
                                        if ((objectKinds[obj] & 0x1f) == 12) {
                                            // Kind 12 shows frame 1 while the target object's
                                            // horizontal sway is within 270 of this item's offset.
                                            if (Math.abs(horizontalSway(targetObject) - itemOffsets[index]) < 270) {
                                                drawSpriteScaled(18 + obj, 1, size, screenX, screenY, mirrored != 0 ? 2 : 0);
                                                continue;
                                            }
                                            drawSpriteScaled(18 + obj, 0, size, screenX, screenY, mirrored != 0 ? 2 : 0);
                                            continue;
                                        }
                                        drawSpriteScaled(18 + obj, (frameCount >> 1) % frames, size, screenX, screenY, mirrored != 0 ? 2 : 0);
                                        continue;
                                    }
                                    // Without flag 0x80, only kind 13 is drawn.
                                    if ((objectKinds[obj] & 0x1f) != 13) {
                                        continue;
                                    }
                                    // 4 * size - 1 >> 12 gives frame 3 at full size and frame 0 at
                                    // size 1024 or less.
                                    int scaledFrame = 0 + (4 * Math.min(size, 4096) - 1 >> 12);
                                    sprite = sprites[43];
                                    target = gfx;
                                    frame = scaledFrame;
                                    subFrame = (frameCount >> 1) % 2;
                                    drawX = screenX;
                                    drawY = screenY;
                                    if (mirrored != 0) {
                                        flip = 1;
                                    } else {
                                        flip = 0;
                                    }
                                }
                                sprite.draw(target, frame, subFrame, drawX, drawY, flip, 0, 0);
                            }
                        }
                    }
                }
                // Actors come after the slot's items, so they cover them. Render types other than
                // 0 to 7 draw nothing.
                if (slot <= 12) {
                    short actorCount = slotActorCounts[slot];
                    Actor[] actors = slotActors[slot];
                    for (int n = 0; n < actorCount; n++) {
                        int type;
                        if ((type = actors[n].renderType) == 0) {
                            actors[n].drawStatic();
                        } else if (type == 1) {
                            actors[n].drawAnimated();
                        } else if (type == 2) {
                            actors[n].drawRotating();
                        } else if (type == 7) {
                            actors[n].drawFlashing();
                        } else if (type == 3) {
                            actors[n].drawParticles();
                        } else if (type == 4) {
                            Actor.drawSpark(actors[n].posX, actors[n].posY, actors[n].posZ);
                        } else if (type == 5) {
                            Actor.drawSmoke(actors[n].posX, actors[n].posY, actors[n].posZ);
                        } else if (type == 6) {
                            actors[n].drawBeam();
                        }
                    }
                }
            }
        }
        // Restores the full view clip so that later drawing is not held to the last slot's window.
        setClipOffset(gfx, 0, 19, 130, 89);
    }

    /**
     * Returns 0 unless the object has flag 8.
     */
    static int horizontalSway(int obj) {
        if ((objectFlags[obj] & 8) != 0) {
            // The phase is scaled by 2 to the frequency and shifted down 12 bits to an angle. The
            // index is 512 minus that angle, masked to 0..2047, so phase 4096 with frequency 1
            // reads entry 510. The final shift treats the entry as 12-bit fixed point.
            return objectAmplitude[obj] * Trig.sinTable[512 - (wavePhase << objectFrequency[obj] >> 12) & 0x7ff] >> 12;
        }
        return 0;
    }

    /**
     * Returns 0 unless the object has flag 0x10.
     */
    static int verticalSway(int obj, int phase) {
        if ((objectFlags[obj] & 0x10) != 0) {
            return objectAmplitude[obj] * Trig.sinTable[512 - (phase << objectFrequency[obj] >> 12) & 0x7ff] >> 12;
        }
        return 0;
    }

    /**
     * Gives the same wave when either flag 8 or 0x10 is set, so facing can be judged on either
     * axis.
     */
    private static int sway(int obj, int phase) {
        if ((objectFlags[obj] & 0x10) == 0 && (objectFlags[obj] & 8) == 0) {
            return 0;
        }
        return objectAmplitude[obj] * Trig.sinTable[512 - (phase << objectFrequency[obj] >> 12) & 0x7ff] >> 12;
    }

    // Same wave as sway, a quarter turn ahead.
    private static int swayShifted(int obj, int phase) {
        if ((objectFlags[obj] & 0x2000) != 0) {
            return objectAmplitude[obj] * Trig.sinTable[512 - ((phase << objectFrequency[obj] >> 12) + 1024) & 0x7ff] >> 12;
        }
        return 0;
    }

    /**
     * Steps back one segment around the loop; the input must be in 0..segmentCount-1. With 50
     * segments, 0 becomes 49.
     */
    static int prevSegment(int segment) {
        if (--segment >= 0) {
            return segment;
        }
        return segment + segmentCount;
    }

    /**
     * With 50 segments, 49 becomes 0.
     */
    static int nextSegment(int segment) {
        segment++;
        if (segment < segmentCount) {
            return segment;
        }
        return segment - segmentCount;
    }
}
