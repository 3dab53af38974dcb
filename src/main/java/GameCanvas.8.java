import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * All state is static. Each run*Step method is called with stage 0, 1, 2 and so on, does one slice
 * of work, and returns false once the sequence is done.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static final byte[] stepTable = {10, 8, 6, 4, 2, 0};
    static int[][] gridData;
    static int[] slotValues;
    static int[] scratchValues;
    static int[] indexTable;
    static int stateCounter = 0;
    static boolean loading = false;
    static boolean needsRedraw;
    static byte[] slotFlags;
    static int gameState;
    static int nextState;
    static int prevState;
    static int subState;
    static int stateTimer;
    static int menuIndex;
    static int menuCount;
    static int menuOffset;
    static int menuScroll;
    static byte[] raceSettings;
    static int[] colorTable;
    static boolean paused;
    static long lastFrameTime;
    static long startTime;
    static boolean soundOn;
    static int screenWidth;
    static int screenHeight;
    static int halfWidth;
    static Sprite loadingSprite;
    static Sprite fontSprite;
    static Sprite titleSprite;
    static Sprite arrowSprite2;
    static Sprite[] sprites;
    static int[] buffer;
    static Image[][][] cachedImages;
    static Sprite[] layerSprites;
    static Sprite backdrop;
    static Sprite nodeSprite;
    static Sprite logo;
    static Sprite backgroundSprite;
    static Sprite cursorSprite;
    static Sprite menuItems;
    static Sprite barSprite;
    static Sprite frameLayer;
    static Sprite frameSprite;
    static Sprite buttonSprite;
    static byte[][] nodeDepths;
    static byte[][] texts;
    static int areaX;
    static int areaY;
    static int areaWidth;
    static int areaHeight;
    static int areaRight;
    static int areaBottom;
    static int[] imageIds;
    static int[] itemImageIds;
    static int equipmentFlags;
    static int itemImageCount;
    static Image[] interactionColors;
    static int[] bonusValues;
    static Image[] nodeImages;
    static int[] orderTable;
    static int rotationSteps;
    static int menuMode;
    static byte[] recordData;
    static byte[] backupData;
    static int hudSpriteIndex;
    static Sprite hudSprite;
    static int hudWidth;
    static short[][] pathPoints;
    static short[] pathLengths;
    static int[] trackValues;
    static int[] xLefts;
    static int[] charArrays;
    static int[] xRight;
    static int[] yBottom;
    static int[] xs;
    static int[] yUppers;
    static int[] hash;
    static int[] squadFilled;
    static int[] yLefts;
    static int[] alignVals;
    static short[] bucketCount;
    static Actor[][] actorBuckets;
    static int[] cellIds;
    static int[] cellXs;
    static int[] cellYs;
    static int[] cellWidths;
    static int[] quadsLeft;
    static int[] tabFocus;
    static int[] quadsRight;
    static int[] quadsUpper;
    static int[] quadsBottom;
    static int[] quadsDepth;
    static int loadIndex;
    static Actor[] racers;
    static int[] entities;
    static Actor player;
    static Actor[] opponents;
    static Actor[] rivals;
    static Actor[] effectActors;
    static boolean warmedUp;
    static long[] timers;
    static int lapLimit;
    static int opponentCount;
    static int[][] rankPairs;
    static short[][] trailPoints;
    static boolean[] zoomCoeff;
    static boolean itemsMissing = false;
    static int[] markerX;
    static int[] markerY;
    static int[] markerType;
    static Sprite widgetSprite;
    static int[] layerColors;
    static boolean useCharBuffer = false;
    static boolean extraLayer = false;
    static int[] layerBitmasks;
    static int[] pendingLayerBitmasks;
    /**
     * For each layer, position j holds the flag bit that asks for module set j. Layer 0 maps 64 to
     * set 0, 512 to set 1 and 32 to set 2. Layer 1 maps 512 to set 0. Layer 2 maps 256 to set 0.
     */
    static int[][] layerMaskTable = {{64, 512, 32}, {512}, {256, 32}};
    static int currentBlock = 0;
    static boolean savedMusicEnabled = false;
    static boolean effectsOn;
    static int trackMode;

    /**
     * Does one slice of menu loading per stage, then collects garbage and pauses 100 ms, so the
     * work spreads across calls. Stages must run in order from 0, because stages 5 and 12 to 26
     * use sprites created in stages 2 and 7 to 11. Returns false once stage passes 27.
     */
    private static boolean runLoadStep(int stage) throws Exception {
        switch (stage) {
            case 0:
                loading = false;
                if (useCharBuffer) {
                    releaseBlocks();
                }
                break;
            case 1:
                if (buffer == null) {
                    // Allocated only when absent and shared with Sprite, so repeated loads reuse
                    // the same buffer.
                    buffer = new int[4900];
                    Sprite.sharedBuffer = buffer;
                }
                if (useCharBuffer) {
                    loadChunks(0);
                }
                break;
            case 2:
                if (titleSprite == null) {
                    Resources.begin(3);
                    titleSprite = new Sprite();
                    titleSprite.load(Resources.getData(0), 0);
                    arrowSprite2 = new Sprite();
                    arrowSprite2.load(Resources.getData(1), 0);
                    Resources.end();
                }
                break;
            case 3:
                Resources.begin(17);
                Resources.initArchive(0);
                Resources.end();
                break;
            case 4:
                if (extraLayer) {
                    // 513 requests set 0 of layer 1, and 258 requests set 0 of layer 2. 576
                    // requests sets 0 and 1 of layer 0.
                    addLayerFlag(513);
                }
                addLayerFlag(258);
                addLayerFlag(576);
                loadLayers();
                break;
            case 5:
                if (titleSprite.isReady()) {
                    if (useCharBuffer || extraLayer) {
                        titleSprite.cacheFrames(0, 1);
                        titleSprite.update();
                    } else {
                        titleSprite.cacheFrames(0, 0);
                    }
                }
                if (arrowSprite2.isReady()) {
                    arrowSprite2.cachePalette(0, false);
                }
                break;
            case 6:
                loadRecords();
                initGrid(0, 0, 0, 0, 0, 0, 0);
                break;
            case 7:
                Resources.begin(4);
                if (nodeSprite == null) {
                    nodeSprite = new Sprite();
                    nodeSprite.load(Resources.getData(0), 0);
                }
                if (logo == null) {
                    logo = new Sprite();
                    logo.load(Resources.getData(1), 0);
                }
                if (backdrop == null) {
                    backdrop = new Sprite();
                    backdrop.load(Resources.getData(2), 0);
                }
                Resources.end();
                break;
            case 8:
                Resources.begin(5);
                if (cursorSprite == null) {
                    cursorSprite = new Sprite();
                    cursorSprite.load(Resources.getData(2), 0);
                }
                if (buttonSprite == null) {
                    buttonSprite = new Sprite();
                    buttonSprite.load(Resources.getData(1), 0);
                }
                if (widgetSprite == null) {
                    widgetSprite = new Sprite();
                    widgetSprite.load(Resources.getData(0), 0);
                }
                Resources.end();
                break;
            case 9:
                Resources.begin(7);
                if (menuItems == null) {
                    menuItems = new Sprite();
                    menuItems.load(Resources.getData(1), 0);
                }
                if (barSprite == null) {
                    barSprite = new Sprite();
                    barSprite.load(Resources.getData(0), 0);
                }
                Resources.end();
                break;
            case 10:
                Resources.begin(6);
                if (backgroundSprite == null) {
                    backgroundSprite = new Sprite();
                    backgroundSprite.load(Resources.getData(0), 0);
                }
                Resources.end();
                loadBlock(0);
                break;
            case 11:
                Resources.begin(8);
                if (frameLayer == null) {
                    frameLayer = new Sprite();
                    frameLayer.load(Resources.getData(0), 0);
                }
                if (frameSprite == null) {
                    frameSprite = new Sprite();
                    frameSprite.load(Resources.getData(1), 0);
                }
                Resources.end();
                break;
            case 12:
                if (cursorSprite.isReady()) {
                    cursorSprite.cacheModules(0, 0, -1, -1, false);
                    cursorSprite.cacheModules(1, 0, -1, -1, false);
                    cursorSprite.update();
                }
                break;
            case 13:
                if (backgroundSprite.isReady()) {
                    backgroundSprite.cachePalette(0, false);
                }
                break;
            case 14:
                if (nodeSprite.isReady()) {
                    nodeSprite.cachePalette(0, false);
                    logo.cacheFrames(0, 0);
                }
                break;
            case 15:
                if (logo.isReady()) {
                    logo.cacheFrames(0, 3);
                }
                break;
            case 16:
            case 17:
            case 18:
                if (logo.isReady()) {
                    // The second argument is stage − 16, giving 0, 1 and 2.
                    logo.cacheFrames(0, stage - 16);
                }
                break;
            case 19:
                if (logo.isReady()) {
                    logo.cacheFrames(1, 0);
                    logo.update();
                }
                break;
            case 20:
                if (frameSprite.isReady()) {
                    frameSprite.cacheModules(1, 0, -1, -1, false);
                    frameSprite.cacheModules(0, 0, -1, -1, false);
                    frameSprite.update();
                }
                break;
            case 21:
                if (backdrop.isReady()) {
                    backdrop.cacheModules(0, 0, -1, -1, false);
                    backdrop.update();
                }
                if (buttonSprite.isReady()) {
                    buttonSprite.cachePalette(0, false);
                }
                break;
            case 22:
                break;
            case 23:
                if (menuItems.isReady()) {
                    menuItems.cacheModules(0, 0, -1, -1, false);
                }
                break;
            case 24:
                if (menuItems.isReady()) {
                    for (int i = 0; i < 8; i++) {
                        menuItems.cacheFrames(2 + i, 1);
                        menuItems.cacheFrames(2 + i, 2);
                        menuItems.cacheFrames(2 + i, 3);
                    }
                    menuItems.update();
                }
                break;
            case 25:
                if (barSprite.isReady()) {
                    for (int i2 = 0; i2 < 4; i2++) {
                        barSprite.cacheFrames(i2, 0);
                        barSprite.cacheFrames(i2, 1);
                    }
                }
                break;
            case 26:
                if (barSprite.isReady()) {
                    barSprite.cacheFrames(4, 1);
                    barSprite.cacheFrames(5, 0);
                    barSprite.cacheFrames(6, 0);
                    barSprite.cacheFrames(7, 0);
                    barSprite.update();
                }
                break;
            case 27:
                createDefaultOffscreen();
                break;
            default:
                loading = false;
                return false;
        }
        System.gc();
        try {
            Thread.sleep(100L);
        } catch (Exception ex) {
        }
        return true;
    }

    /**
     * Unlike releaseAllLayers, this keeps backgroundSprite and buttonSprite, so the null checks in
     * runLoadStep reuse them. A failing freeSlot propagates to the caller.
     */
    private static void releaseResources() throws Exception {
        Resources.freeSlot(0);
        titleSprite = null;
        arrowSprite2 = null;
        clearRecords();
        releasePolarBuffers();
        releaseOffscreen();
        releaseParticles();
        backdrop = null;
        nodeSprite = null;
        logo = null;
        menuItems = null;
        barSprite = null;
        frameLayer = null;
        frameSprite = null;
        cursorSprite = null;
        widgetSprite = null;
    }

    /**
     * Also drops the background and button sprites and layer 1's sprite. A failure in freeSlot is
     * ignored so the rest still runs.
     */
    private static void releaseAllLayers() {
        clearRecords();
        releasePolarBuffers();
        releaseOffscreen();
        try {
            Resources.freeSlot(0);
        } catch (Throwable throwable) {
        }
        titleSprite = null;
        arrowSprite2 = null;
        removeLayer(513);
        nodeSprite = null;
        cursorSprite = null;
        logo = null;
        menuItems = null;
        barSprite = null;
        frameLayer = null;
        frameSprite = null;
        cursorSprite = null;
        backgroundSprite = null;
        widgetSprite = null;
        buttonSprite = null;
    }

    /**
     * The layer flags request set 0 of layers 1, 2 and 0. Flags are ORed, so repeating 64 adds
     * nothing.
     */
    private static boolean runInitStep(int stage) throws Exception {
        switch (stage) {
            case 0:
                loadingSprite = null;
                fontSprite = null;
                break;
            case 1:
                markerX = new int[16];
                markerY = new int[16];
                markerType = new int[16];
                sprites = new Sprite[64];
                initGameData();
                // The second call runs only when the first returns true.
                if (syncRecords(false)) {
                    syncRecords(true);
                }
                break;
            case 2:
                addLayerFlag(513);
                addLayerFlag(64);
                addLayerFlag(64);
                addLayerFlag(258);
                addLayerFlag(64);
                loadLayers();
                break;
            case 3:
                itemsMissing = checkMissingItems();
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Appends a space and the MIDlet-Version property to text 228. A 3-byte text and a 5-byte
     * version give 9 bytes, with the space at index 3. If the property is absent, getAppProperty
     * returns null, the exception is swallowed and the text stays unchanged. getBytes uses the
     * platform default encoding.
     */
    private static void appendVersion() {
        try {
            byte[] version = ((MIDlet) GloftRKRT.instance).getAppProperty("MIDlet-Version").getBytes();
            int length = texts[228].length;
            byte[] array = new byte[length + version.length + 1];
            System.arraycopy(texts[228], 0, array, 0, length);
            array[length] = 32;
            System.arraycopy(version, 0, array, length + 1, version.length);
            texts[228] = array;
        } catch (Exception ex) {
        }
    }

    /**
     * Fills the actor's stats, speeds and sprite ids from pack 19. Block 6 + unitOffset is read
     * first, then block actorIndex. Any exception is swallowed, and the actor keeps only what was
     * read before it.
     */
    private static void readUnitStats(int actorIndex, int unitOffset, Actor actor) {
        try {
            Resources.begin(19);
            Resources.selectBlock(6 + unitOffset);
            actor.update(0, 0, 0, true);
            actor.stats = new short[6];
            Resources.enter(1);
            actor.stats[0] = (short) Resources.readValue();
            actor.stats[1] = (short) Resources.readValue();
            actor.mainSprite = Resources.readValue();
            actor.extraSprite = (byte) Resources.readValue();
            actor.mainPalette = Resources.readValue();
            actor.trait = (byte) Resources.readValue();
            for (int i = 0; i <= 3; i++) {
                byte accelerationCurve = (byte) Resources.readValue();
                // Acceleration becomes tenths in 12-bit fixed point. A byte of 5 gives 5 × 4096 /
                // 10 = 2048, i.e. 0.5. Because of the byte cast, table values above 127 turn
                // negative.
                actor.acceleration[i] = (accelerationCurve << 12) / 10;
            }
            for (int i2 = 0; i2 <= 3; i2++) {
                int maxSpeed = Resources.readValue();
                // Speed becomes fixed point with 12 fraction bits, divided by 36. A table value of
                // 36 gives 4096 (1.0), and 90 gives 10240 (2.5).
                actor.maxSpeed[i2] = (maxSpeed << 12) / 36;
                if (i2 >= 1 && actor.kind == 1) {
                    if (raceSettings[0] == 0) {
                        // For kind 1 actors, each entry from index 1 on is scaled by 117/128
                        // (about 0.91) when raceSettings[0] is 0, by 131/128 (about 1.02) when it
                        // is 2, and by 126/128 otherwise. Index 0 keeps the table value.
                        actor.maxSpeed[i2] = actor.maxSpeed[i2] * 117 >> 7;
                    } else if (raceSettings[0] == 2) {
                        actor.maxSpeed[i2] = actor.maxSpeed[i2] * 131 >> 7;
                    } else {
                        actor.maxSpeed[i2] = actor.maxSpeed[i2] * 126 >> 7;
                    }
                    int n = actor.slot % 4 - 1;
                    // n is slot % 4 − 1, so slots 1, 2, 3 and 4 give 0, 1, 2 and −1. The factor
                    // ((97 + 2n) << 7) / 100 truncates to 124, 126, 129 and 121 parts of 128,
                    // about 0.97, 0.98, 1.01 and 0.95.
                    actor.maxSpeed[i2] = (97 + n * 2 << 7) / 100 * actor.maxSpeed[i2] >> 7;
                }
            }
            // This is (v × 10) << 12, then / 1000, i.e. v hundredths in 12-bit fixed point. A
            // value of 25 gives 1024 (0.25).
            actor.stats[2] = (short) ((Resources.readValue() * 10 << 12) / 1000);
            actor.stats[3] = (short) ((Resources.readValue() * 10 << 12) / 1000);
            // These are stored as short, so table values above 327 wrap once multiplied by 100.
            // The current limit starts equal to stats[5].
            actor.stats[4] = (short) (Resources.readValue() * 100);
            actor.stats[5] = (short) (Resources.readValue() * 100);
            actor.currentLimit = actor.stats[5];
            // Both are stored as short, so values above 3276 wrap after the × 10.
            actor.disableFlag = (short) (Resources.readValue() * 10);
            actor.disableTimer = (short) (Resources.readValue() * 10);
            // The last four values come from block actorIndex, not the unit block. Read order must
            // match the data layout exactly.
            Resources.selectBlock(0 + actorIndex);
            actor.subtype = (byte) Resources.readValue();
            actor.disableParam = Resources.readValue();
            actor.unitType = (byte) Resources.readValue();
            actor.disableMode = Resources.readValue();
            Resources.end();
        } catch (Exception ex) {
        }
    }

    /**
     * Builds, per layer, a map from module id to its order in the pack. The block holds a count,
     * the highest id, three skipped values, then count ids. The jth id read gets value j. Ids not
     * listed stay 0, as does the first listed id. Read errors are swallowed, but the bitmask
     * arrays and layerSprites are reset anyway, dropping any loaded layer sprites. addLayerFlag
     * and loadLayers work on the arrays created here.
     */
    private static void loadTileMaps() {
        if (nodeDepths == null) {
            nodeDepths = new byte[3][];
        }
        try {
            Resources.begin(16);
            for (int layer = 0; layer < 3; ++layer) {
                Resources.selectBlock(layer);
                int readCount = Resources.readIndex();
                nodeDepths[layer] = new byte[Resources.readIndex() + 1];
                for (int i = 0; i < 3; ++i) {
                    Resources.readIndex();
                }
                for (int i = 0; i < nodeDepths[layer].length; ++i) {
                    nodeDepths[layer][i] = 0;
                }
                for (int j = 0; j < readCount; ++j) {
                    nodeDepths[layer][Resources.readIndex()] = (byte) j;
                }
            }
            Resources.end();
        } catch (Exception ex) {
        }
        layerBitmasks = new int[3];
        for (int k = 0; k < 3; ++k) {
            layerBitmasks[k] = 0;
        }
        pendingLayerBitmasks = new int[3];
        for (int l = 0; l < 3; ++l) {
            pendingLayerBitmasks[l] = 0;
        }
        layerSprites = new Sprite[3];
    }

    // A layer flag holds the layer index outside the bits 0x7E0, which select the parts to load.
    private static void addLayerFlag(int layerFlag) {
        int layerIndex = layerOf(layerFlag);
        layerFlag &= 0x7E0;
        pendingLayerBitmasks[layerIndex] |= layerFlag;
    }

    /**
     * Builds a new sprite for each layer with pending bits and caches the module sets those bits
     * select. layerBitmasks is then replaced, not merged, and the layer's previous sprite is
     * dropped. Pending bits are cleared layer by layer as reached. An exception stops the loop and
     * leaves later layers pending, but Resources.end still runs.
     */
    private static void loadLayers() throws Exception {
        try {
            Resources.begin(16);
            for (int i = 0; i < 3; ++i) {
                if (pendingLayerBitmasks[i] != 0) {
                    layerSprites[i] = new Sprite();
                    layerSprites[i].load(Resources.getData(3 + i), 0);
                    layerSprites[i].moduleMap = nodeDepths[i];
                    int bitmask = pendingLayerBitmasks[i];
                    for (int j = 0; j < layerMaskTable[i].length; ++j) {
                        if ((layerMaskTable[i][j] & bitmask) != 0x0) {
                            layerSprites[i].cacheModules(j, 0, -1, -1, false);
                        }
                    }
                    layerSprites[i].update();
                    layerBitmasks[i] = bitmask;
                }
                pendingLayerBitmasks[i] = 0;
            }
        } catch (Exception ex) {
        }
        Resources.end();
    }

    /**
     * Only the sprite is dropped. layerBitmasks for that layer keeps its old bits.
     */
    private static void removeLayer(int layerFlag) {
        int layerIndex = layerOf(layerFlag);
        layerSprites[layerIndex] = null;
    }

    private static int layerOf(int layerFlag) {
        // Clearing bits 5–10 (0x7E0) leaves the layer index. For example, 513 gives 1, 258 gives
        // 2, and 576 and 64 give 0. The result must lie in 0–2, the size of the per-layer arrays.
        layerFlag &= 0xFFFFF81F;
        return layerFlag;
    }

    /**
     * Returns the position of the first module set in layerMaskTable selected by the flag's bits,
     * or −1 if none matches. For example, 576 gives 0, since 64 is listed before 512.
     */
    private static int findLayerIndex(int layerFlag) {
        int layerIndex = layerOf(layerFlag);
        layerFlag &= 0x7E0;
        for (int i = 0; i < layerMaskTable[layerIndex].length; i++) {
            if ((layerMaskTable[layerIndex][i] & layerFlag) != 0) {
                return i;
            }
        }
        return -1;
    }

    private static void markDirty(int spriteIndex) {
        zoomCoeff[spriteIndex] = true;
    }

    private static void loadSprite(int spriteIndex, int entry) throws Exception {
        sprites[spriteIndex] = new Sprite();
        sprites[spriteIndex].load(Resources.getData(entry), 0);
    }

    private static void unloadSprite(int spriteIndex) {
        sprites[spriteIndex] = null;
    }

    /**
     * Does nothing until zoomCoeff is created in setup step 10.
     */
    private static void unloadDirtySprites() {
        if (zoomCoeff != null) {
            for (int i = 0; i < zoomCoeff.length; i++) {
                if (zoomCoeff[i]) {
                    unloadSprite(i);
                }
            }
        }
    }

    /**
     * Maps unit types to sprite slots. Steps 16 and 27 rely on 100 → 20 and 103 → 21. Other types
     * have no slot.
     */
    private static int mapUnitType(int unitType) {
        if (unitType == 100) {
            return 20;
        }
        if (unitType == 102) {
            return 18;
        }
        if (unitType == 103) {
            return 21;
        }
        if (unitType == 105) {
            return 19;
        }
        return -1;
    }

    private static boolean hasUnitType(Actor actor, int n) {
        return actor.unitType == n;
    }

    private static boolean runSetupStep(int stage) throws Exception {
        switch (stage) {
            case 0: {
                loading = false;
                releaseResources();
                resetBlocks(false);
                // Saved here and written back when the sequence ends, because step 34 turns music
                // off.
                savedMusicEnabled = Resources.musicEnabled;
                break;
            }
            case 1: {
                if (buffer == null) {
                    buffer = new int[4900];
                    Sprite.sharedBuffer = buffer;
                }
                // The block chosen here is loaded again at step 23, after the sprite packs.
                currentBlock = nextCycle();
                loadBlock(currentBlock);
                needsRedraw = true;
                break;
            }
            case 2: {
                syncRecords(true);
                break;
            }
            case 3: {
                // Pack 17 stays open across steps 4 to 8, whose initArchive calls run inside it.
                // Step 9 closes it.
                Resources.begin(17);
                break;
            }
            case 4: {
                Resources.initArchive(5 + raceSettings[4]);
                break;
            }
            case 5: {
                Resources.initArchive(1);
                break;
            }
            case 6: {
                Resources.initArchive(2);
                break;
            }
            case 7: {
                Resources.initArchive(3);
                break;
            }
            case 8: {
                Resources.initArchive(4);
                break;
            }
            case 9: {
                startMusic();
                Resources.end();
                break;
            }
            case 10: {
                lapLimit = raceSettings[7];
                timers = new long[2];
                // Holds 64 load flags, one per entry of sprites. markDirty sets them in step 16,
                // and steps 17 to 22 read them.
                zoomCoeff = new boolean[64];
                break;
            }
            case 11: {
                loadLevel(raceSettings[4], raceSettings[5], false);
                break;
            }
            case 12: {
                loadItemImages();
                break;
            }
            case 13: {
                // The first three ids in imageIds are not loaded here. Both id arrays are dropped
                // afterwards, so this step cannot repeat until they are filled again.
                // interactionColors needs at least itemImageCount entries.
                nodeImages = new Image[imageIds.length - 3];
                Resources.begin(1);
                for (int i = 0; i < nodeImages.length; ++i) {
                    nodeImages[i] = Resources.loadImage(imageIds[3 + i]);
                }
                for (int j = 0; j < itemImageCount; ++j) {
                    interactionColors[j] = Resources.loadImage(itemImageIds[j]);
                }
                Resources.end();
                imageIds = null;
                itemImageIds = null;
                break;
            }
            case 14: {
                drawCells(false);
                break;
            }
            case 15: {
                if (raceSettings[5] == 3) {
                    opponentCount = 1;
                }
                else {
                    opponentCount = 4;
                }
                byte n3 = raceSettings[3];
                int n = raceSettings[2];
                player = new Actor(0);
                player.slot = 0;
                readUnitStats(n, n3, player);
                if (opponentCount > 0) {
                    opponents = new Actor[opponentCount];
                    for (int i = 0; i < opponents.length; ++i) {
                        // Opponents take the following actor indices mod 6, with unit offset 0. A
                        // player index of 4 gives opponents 5, 0, 1 and 2.
                        n = (n + 1) % 6;
                        opponents[i] = new Actor(1);
                        // slot equals the actor's position in racers. readUnitStats derives each
                        // opponent's speed factor from it.
                        opponents[i].slot = i + 1;
                        readUnitStats(n, 0, opponents[i]);
                    }
                }
                else {
                    opponents = null;
                }
                racers = new Actor[opponentCount + 1];
                entities = new int[opponentCount + 1];
                racers[0] = player;
                for (int i = 1; i < opponentCount + 1; ++i) {
                    racers[i] = opponents[i - 1];
                }
                rivals = new Actor[15];
                for (int i = 0; i < 15; ++i) {
                    rivals[i] = new Actor(2);
                }
                effectActors = new Actor[6];
                for (int i = 0; i < 6; ++i) {
                    effectActors[i] = new Actor(3);
                }
                break;
            }
            case 16: {
                // Sprite slots come from mapUnitType and from the actors' own ids. Every id must
                // be below 64, the size of zoomCoeff and sprites.
                for (int i = 0; i < racers.length; ++i) {
                    int n = mapUnitType(racers[i].unitType);
                    if (n != -1) {
                        markDirty(n);
                    }
                }
                markDirty(12);
                markDirty(62);
                markDirty(15);
                markDirty(11);
                markDirty(9);
                // Bits 0–1 and bits 4–5 of equipmentFlags each hold a palette number plus one,
                // where 0 means none. For example, 0x21 gives sprite 13 palette 0 and sprite 14
                // palette 1 in step 30.
                if ((equipmentFlags & 0x3) > 0) {
                    markDirty(13);
                }
                if ((equipmentFlags & 0x30) != 0x0) {
                    markDirty(14);
                }
                if (trackMode == 3) {
                    markDirty(56);
                }
                effectsOn = true;
                markDirty(16);
                markDirty(17);
                markDirty(10);
                markDirty(22);
                if (raceSettings[5] == 3) {
                    markDirty(26);
                }
                for (int i = 0; i < racers.length; ++i) {
                    markDirty(racers[i].disableParam);
                    markDirty(racers[i].mainSprite);
                    if (racers[i].extraSprite != -1) {
                        markDirty(racers[i].extraSprite);
                    }
                }
                if (buffer == null) {
                    buffer = new int[4900];
                    Sprite.sharedBuffer = buffer;
                }
                break;
            }
            case 17:
                loadIndex = 0;
                // falls through: steps 17 to 22 load the needed sprites, ten slots per pack
            default: {
                // Stages 35 to 63 (34 has its own case) each run one gameplay update and return
                // before the pause below. warmedUp is set from stage 45 on. Stage 64 and later
                // free the shared buffer, reset the level, restore the music flag saved at step 0,
                // and end the sequence.
                if (stage >= 34) {
                    if (stage < 64) {
                        if (stage > 44) {
                            warmedUp = true;
                        }
                        if (updateGameplay()) {
                            renderFrame();
                            needsRedraw = true;
                        }
                        return true;
                    }
                    Sprite.sharedBuffer = null;
                    buffer = null;
                    resetLevel();
                    Resources.musicEnabled = savedMusicEnabled;
                    try {
                        Thread.sleep(1000L);
                    }
                    catch (Exception ex2) {}
                    loading = false;
                    return false;
                }
                // Steps 17 to 22 open packs 10 to 15. Entry i of a pack fills sprite slot
                // loadIndex, so each pack covers ten slots from 10 × (stage − 17). Step 22 reads
                // the remaining 64 − 50 = 14 slots. Steps must run in order, since loadIndex
                // carries over from one to the next.
                Resources.begin(10 + stage - 17);
                int n2 = 10;
                if (stage == 22) {
                    n2 = 64 - loadIndex;
                }
                for (int i = 0; i < n2; ++i) {
                    if (zoomCoeff[loadIndex]) {
                        loadSprite(loadIndex, i);
                    }
                    loadIndex++;
                }
                Resources.end();
                break;
            }
            case 23: {
                loadBlock(currentBlock);
                needsRedraw = true;
                break;
            }
            case 24: {
                final int[] array = new int[4];
                hudSprite = new Sprite();
                Resources.begin(9);
                hudSprite.load(Resources.getData(hudSpriteIndex), 0);
                Resources.end();
                hudSprite.getFrameRect(array, 0, 0, 0, 0, 32, 0, 0);
                // Frame coordinates carry 8 fraction bits. For example, array[0] of 0x200 and
                // array[2] of 0x3200 become 2 and 50, giving a width of 48.
                array[0] >>= 8;
                array[1] >>= 8;
                array[2] >>= 8;
                array[3] >>= 8;
                hudWidth = array[2] - array[0];
                break;
            }
            case 25: {
                drawCells(true);
                break;
            }
            case 26: {
                sprites[player.mainSprite].cacheModules(player.mainPalette, 0, -1, -1, false);
                sprites[player.disableParam].cacheModules(player.disableMode, 0, -1, -1, false);
                if (player.extraSprite != -1) {
                    sprites[player.extraSprite].cachePalette(0, false);
                }
                sprites[12].cachePalette(0, false);
                sprites[62].cachePalette(0, false);
                sprites[17].cachePalette(0, false);
                sprites[15].cachePalette(raceSettings[5], false);
                sprites[15].setPalette(raceSettings[5]);
                break;
            }
            case 27: {
                if (hasUnitType(player, 100)) {
                    sprites[20].cachePalette(0, false);
                }
                int n4 = 0;
                if (hasUnitType(player, 103)) {
                    n4 = 1;
                }
                if (n4 != 0) {
                    sprites[21].cachePalette(0, false);
                }
                break;
            }
            case 28: {
                if (raceSettings[5] == 3) {
                    final int[] array2 = new int[1];
                    array2[0] = 1;
                    buildRotatedFrames(3, 26, array2, array2.length, 5, rotationSteps, true);
                    sprites[26].cachePalette(0, false);
                }
                final int[] array3 = new int[3];
                array3[0] = 5;
                array3[1] = 19;
                array3[2] = 20;
                if (opponents != null) {
                    assignOpponentSlots(12, array3);
                }
                if (opponents != null) {
                    final int[] array4 = new int[1];
                    array4[0] = 5;
                    assignPaletteSlots(8, array4);
                    assignExtraSlots(16, array4);
                    int playerSprite = -1;
                    if (player.unitType == 104) {
                        playerSprite = player.disableParam;
                    }
                    if (playerSprite != -1) {
                        buildRotatedFrames(4, playerSprite, array4, array4.length, 4, rotationSteps, true);
                    }
                    if (opponents != null) {
                        // Opponent sprites are unloaded only after the slot assignments above. A
                        // sprite shared with the player is never unloaded, since the player's
                        // sprites are updated just below.
                        for (int i = 0; i < opponents.length; ++i) {
                            if (opponents[i].mainSprite != player.mainSprite) {
                                unloadSprite(opponents[i].mainSprite);
                            }
                            if (opponents[i].disableParam != player.disableParam) {
                                unloadSprite(opponents[i].disableParam);
                            }
                        }
                    }
                }
                sprites[player.mainSprite].update();
                sprites[player.disableParam].update();
                sprites[player.mainSprite].setPalette(player.mainPalette);
                sprites[player.disableParam].setPalette(player.disableMode);
                break;
            }
            case 29: {
                startAnimations();
                final int[] array5 = new int[1];
                array5[0] = 3;
                buildRotatedFrames(2, 12, array5, array5.length, 4, rotationSteps, true);
                break;
            }
            case 30: {
                sprites[11].cachePalette(0, false);
                sprites[9].cachePalette(0, false);
                sprites[9].setPalette(0);
                if ((equipmentFlags & 0x3) > 0) {
                    sprites[13].cachePalette((equipmentFlags & 0x3) - 1, false);
                    sprites[13].setPalette((equipmentFlags & 0x3) - 1);
                }
                if ((equipmentFlags & 0x30) != 0x0) {
                    sprites[14].cachePalette(((equipmentFlags & 0x30) >> 4) - 1, false);
                    sprites[14].setPalette(((equipmentFlags & 0x30) >> 4) - 1);
                }
                if (trackMode == 3) {
                    sprites[56].cachePalette(0, false);
                }
                break;
            }
            case 31: {
                loading = false;
                sprites[10].cachePalette(0, false);
                sprites[22].cachePalette(0, false);
                hudSprite.cachePalette(0, false);
                break;
            }
            case 32: {
                // Layer 0 is rebuilt with only module set 0 (flag 64), so set 1, cached through
                // flag 576 during menu loading, is gone.
                clearChunks();
                removeLayer(0);
                addLayerFlag(64);
                loadLayers();
                loadChunks(1);
                break;
            }
            case 33: {
                initBolts();
                initSparks();
                xLefts = new int[8];
                charArrays = new int[10];
                xRight = new int[10];
                yBottom = new int[10];
                xs = new int[8];
                yUppers = new int[8];
                hash = new int[8];
                squadFilled = new int[8];
                yLefts = new int[9];
                alignVals = new int[9];
                bucketCount = new short[8];
                actorBuckets = new Actor[8][15];
                cellIds = new int[9];
                cellXs = new int[9];
                cellYs = new int[9];
                cellWidths = new int[9];
                quadsLeft = new int[9];
                tabFocus = new int[8];
                quadsRight = new int[8];
                quadsUpper = new int[8];
                quadsBottom = new int[8];
                quadsDepth = new int[8];
                rankPairs = new int[5][2];
                trailPoints = new short[40][2];
                slotFlags = new byte[15];
                break;
            }
            case 34: {
                resetLevel();
                // Music stays off through the warm-up frames. The end of the sequence restores the
                // value saved at step 0.
                Resources.musicEnabled = false;
                break;
            }
        }
        try {
            System.gc();
            Thread.sleep(100L);
        }
        catch (Exception ex3) {
        }
        return true;
    }

}
