import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static final byte[] descendingSteps = {10, 8, 6, 4, 2, 0};
    static int[] intBuffer;
    static byte[] tempData;
    static int counter;
    static byte[] settings;
    static boolean stateFlag;
    static long timestamp;
    static boolean secondaryFlag;
    static byte cycleIndex;
    static Sprite[] sprites;
    static byte[][][] spriteData;
    static Image[][][] spriteImages;
    static byte[][] packBlocks;
    static byte[][] layerData;
    static int[] layerParams;
    static byte[] baseData;
    static byte[] commonData = null;
    static Sprite sharedSprite;
    static int statusValue;
    static int statusCounter;
    static int statusTimer;
    static int[] imageIds;
    static int[] objectImageIds;
    static int objectIndex;
    static int objectCount;
    static Image[] objectImages;
    static int[] objectFrame;
    static int[] objectStart;
    static boolean[] objectActive;
    static int[] objectProgress;
    static int[] objectScale;
    static short[] objectEnd;
    static byte[] objectKind;
    static short[] objectLeft;
    static short[] objectRight;
    static boolean[] objectDrawn;
    static Image[] propImages;
    static int[] propX;
    static int[] propY;
    static int[] propScaleX;
    static int[] propScaleY;
    static short[] propPosition;
    static byte[] propKind;
    static int[][] colorGradients;
    static byte[][] trackLayers;
    static byte[] markerTypes;
    static short[] markerStart;
    static short[] markerEnd;
    static byte[] markerParams;
    static int imageMode;
    static int segmentIndex;
    static int trackLength;
    static int[] pathX;
    static int[] pathY;
    static byte[] pathFlags;
    static byte[] pathTypes;
    static short[] pathValues;
    static byte[] curveX;
    static byte[] curveY;
    static int curveMode;
    static boolean trackLooped;
    static Image backgroundImage;
    static byte[][] sceneryData;
    static short[] sceneryIds;
    static byte[][] sceneryFrames;
    static short[][] sceneryPositions;
    static int[] sceneryX;
    static int[] sceneryY;
    static byte[] sceneryTypes;
    static short[] sceneryOffsets;
    static byte[] sceneryFlags;
    static short eventCount;
    static short[][][] eventCommands;
    static int[] eventPositions;
    static short[][] spawnRefs;
    static int[] spawnX;
    static int[] spawnY;
    static short[] spawnDelay;
    static byte[] spawnType;
    static short[] spawnValue;
    static byte[] spawnMode;
    static short cueCount;
    static short tileCount;
    static byte[] cueTypes;
    static short[] cueValues;
    static short[] tileCodes;
    static short[] trackTiles;
    static int[] tileOffsets;
    static int[] racerPosX;
    static int[] racerPosY;
    static int[] racerSpeed;
    static int[] racerAccel;
    static int[] racerLap;
    static int[] racerSegment;
    static int[] racerOffset;
    static int[] racerTarget;
    static int[] racerTimer;
    static int[] racerRank;
    static short[] racerFlags;
    static Actor[][] actorGroups;
    static int[] groupIds;
    static int[] groupCounts;
    static int[] groupStarts;
    static int[] groupEnds;
    static int[] groupTimers;
    static int triggerCount;
    static short[] triggerStart;
    static short[] triggerEnd;
    static byte[] triggerType;
    static short[][] triggerArgs;
    static int skyTopColor;
    static int skyBottomColor;
    static int skyStart;
    static int skyHeight;
    static int roadColor;
    static int roadAltColor;
    static int edgeColor;
    static int edgeAltColor;
    static int lineColor;
    static int lineWidth;
    static int edgeWidth;
    static int roadWidth;
    static int[] resultIds;
    static int[] resultTimes;
    static int[] resultLaps;
    static int[] resultPoints;
    static int[] resultOrder;
    static Actor[] actors;
    static int[] actorOrder;
    static Actor player;
    static Actor[] opponents;
    static Actor[] traffic;
    static Actor[] effects;
    static long[] lapTimes;
    static int[][] checkpoints;
    static short[][] checkpointData;
    static int[] checkpointIds;
    static short[] checkpointTimes;
    static boolean[] checkpointPassed;
    static Actor[] obstacles;

    private static void releaseObjects() {
        objectImageIds = null;
        if (objectImages != null) {
            // Elements are cleared before the array is dropped, so the images lose this reference
            // even if another reference to the array still exists.
            for (int i = 0; i < objectImages.length; i++) {
                objectImages[i] = null;
            }
            objectImages = null;
        }
        objectFrame = null;
        objectStart = null;
        objectActive = null;
        objectEnd = null;
        objectProgress = null;
        objectScale = null;
        objectKind = null;
        objectLeft = null;
        objectRight = null;
        objectDrawn = null;
    }

    private static void releaseProps() {
        if (propImages != null) {
            for (int i = 0; i < propImages.length; i++) {
                propImages[i] = null;
            }
            propImages = null;
        }
        propPosition = null;
        propKind = null;
        propScaleX = null;
        propScaleY = null;
        propX = null;
        propY = null;
        colorGradients = (int[][]) null;
    }

    private static void releaseMarkers() {
        trackLayers = (byte[][]) null;
        markerTypes = null;
        markerStart = null;
        markerEnd = null;
        markerParams = null;
    }

    private static void releaseLevel() throws Exception {
        // State is reset first, before the data it may refer to is dropped.
        resetState();
        // settings must still be set here, since settings[4] selects which resource from 5 upward
        // is unloaded.
        ResourceFile.unload(5 + settings[4]);
        ResourceFile.unload(1);
        ResourceFile.unload(2);
        ResourceFile.unload(3);
        ResourceFile.unload(4);
        if (spriteData != null) {
            for (int i = 0; i < spriteData.length; i++) {
                if (spriteData[i] != null) {
                    for (int j = 0; j < spriteData[i].length; j++) {
                        spriteData[i][j] = null;
                    }
                    spriteData[i] = (byte[][]) null;
                }
            }
            spriteData = (byte[][][]) null;
        }
        if (spriteImages != null) {
            for (int i = 0; i < spriteImages.length; i++) {
                if (spriteImages[i] != null) {
                    for (int j = 0; j < spriteImages[i].length; j++) {
                        if (spriteImages[i][j] != null) {
                            for (int k = 0; k < spriteImages[i][j].length; k++) {
                                if (spriteImages[i][j][k] != null) {
                                    spriteImages[i][j][k] = null;
                                }
                            }
                            spriteImages[i][j] = null;
                        }
                    }
                    spriteImages[i] = (Image[][]) null;
                }
            }
            spriteImages = (Image[][][]) null;
        }
        curveX = null;
        curveY = null;
        releaseObjects();
        releaseProps();
        releaseMarkers();
        imageIds = null;
        objectImageIds = null;
        checkpointPassed = null;
        racerPosX = null;
        racerPosY = null;
        racerSpeed = null;
        racerAccel = null;
        racerLap = null;
        racerSegment = null;
        racerOffset = null;
        racerTarget = null;
        racerTimer = null;
        racerRank = null;
        racerFlags = null;
        groupIds = null;
        if (actorGroups != null) {
            for (int i = 0; i < actorGroups.length; i++) {
                if (actorGroups[i] != null) {
                    for (int j = 0; j < actorGroups[i].length; j++) {
                        actorGroups[i][j] = null;
                    }
                    actorGroups[i] = null;
                }
            }
            actorGroups = (Actor[][]) null;
        }
        groupCounts = null;
        groupStarts = null;
        groupEnds = null;
        groupTimers = null;
        resultIds = null;
        resultTimes = null;
        resultLaps = null;
        resultPoints = null;
        resultOrder = null;
        pathX = null;
        pathY = null;
        pathTypes = null;
        pathValues = null;
        pathFlags = null;
        triggerStart = null;
        triggerEnd = null;
        triggerType = null;
        triggerArgs = (short[][]) null;
        spawnX = null;
        spawnY = null;
        spawnDelay = null;
        spawnType = null;
        spawnValue = null;
        spawnMode = null;
        if (spawnRefs != null) {
            for (int i = 0; i < spawnRefs.length; i++) {
                spawnRefs[i] = null;
            }
            spawnRefs = (short[][]) null;
        }
        cueTypes = null;
        cueValues = null;
        tileCodes = null;
        trackTiles = null;
        tileOffsets = null;
        backgroundImage = null;
        sceneryData = (byte[][]) null;
        sceneryIds = null;
        sceneryFrames = (byte[][]) null;
        sceneryPositions = (short[][]) null;
        sceneryTypes = null;
        sceneryOffsets = null;
        sceneryX = null;
        sceneryY = null;
        eventPositions = null;
        if (eventCommands != null) {
            for (int i = 0; i < eventCommands.length; i++) {
                if (eventCommands[i] != null) {
                    for (int j = 0; j < eventCommands[i].length; j++) {
                        eventCommands[i][j] = null;
                    }
                    eventCommands[i] = (short[][]) null;
                }
            }
            eventCommands = (short[][][]) null;
        }
        checkpoints = (int[][]) null;
        checkpointData = (short[][]) null;
        // opponents and player are only dropped. release() is called only on entries of actors,
        // obstacles, traffic and effects.
        if (opponents != null) {
            opponents = null;
        }
        actorOrder = null;
        if (player != null) {
            player = null;
        }
        if (actors != null) {
            for (int i = 0; i < actors.length; i++) {
                if (actors[i] != null) {
                    actors[i].release();
                    actors[i] = null;
                }
            }
            actors = null;
        }
        if (obstacles != null) {
            for (int i = 0; i < obstacles.length; i++) {
                if (obstacles[i] != null) {
                    obstacles[i].release();
                    obstacles[i] = null;
                }
            }
        }
        obstacles = null;
        if (traffic != null) {
            for (int i = 0; i < traffic.length; i++) {
                if (traffic[i] != null) {
                    traffic[i].release();
                    traffic[i] = null;
                }
            }
            traffic = null;
        }
        if (effects != null) {
            for (int i = 0; i < effects.length; i++) {
                if (effects[i] != null) {
                    effects[i].release();
                    effects[i] = null;
                }
            }
            effects = null;
        }
        releaseHud();
        lapTimes = null;
        checkpointIds = null;
        checkpointTimes = null;
        tempData = null;
        releaseParticles();
        releasePack();
        releaseResults();
        // Collection is requested only after every reference above has been cleared.
        System.gc();
    }

    private static void loadVehicleImages() {
        int[] frames;
        (frames = new int[4])[0] = 0;
        frames[2] = 2;
        frames[1] = 1;
        frames[3] = 3;
        loadSpriteImages(1, 16, frames, frames.length, 3, imageMode, true);
        finishImageSlot(16);
        // Slot 19 is filled only when the player has upgrade 105, and slot 18 only with upgrade
        // 102.
        if (hasUpgrade(player, 105)) {
            int[] extraFrames;
            (extraFrames = new int[4])[0] = 0;
            extraFrames[1] = 1;
            extraFrames[2] = 2;
            extraFrames[3] = 3;
            loadSpriteImages(5, 19, extraFrames, extraFrames.length, 3, imageMode, true);
            finishImageSlot(19);
        }
        if (!hasUpgrade(player, 102)) {
            return;
        }
        int[] extraFrames;
        (extraFrames = new int[2])[0] = 0;
        extraFrames[1] = 1;
        loadSpriteImages(6, 18, extraFrames, extraFrames.length, 3, imageMode, true);
        finishImageSlot(18);
    }

    private static void loadLayers(int scene) {
        // The shared sprite is loaded once and kept across calls until releaseLayers(true) drops
        // it. A failure while loading it is ignored.
        if (sharedSprite == null) {
            try {
                ResourceFile.open(6);
                sharedSprite = new Sprite();
                sharedSprite.load(ResourceFile.readBlock(1), 0);
                ResourceFile.close();
            } catch (Exception e) {}
        }
        int baseBlock = -1;
        int[] layerBlocks = new int[7];
        for (int i = 0; i < 7; i++) {
            layerBlocks[i] = -1;
        }
        layerData = new byte[7][];
        layerParams = new int[3];
        layerParams[0] = -1;
        layerParams[1] = -1;
        layerParams[2] = -1;
        // Only scenes 0 to 8 are handled. Any other value leaves baseBlock at -1, and the
        // packBlocks lookup below then throws ArrayIndexOutOfBoundsException. Layer slots left at
        // -1 are stored as null, and unset layerParams entries stay -1.
        switch (scene) {
            case 0:
                baseBlock = 182;
                layerBlocks[0] = 180;
                layerBlocks[1] = 181;
                layerBlocks[2] = 179;
                layerBlocks[3] = 177;
                break;
            case 1:
                baseBlock = 182;
                layerBlocks[0] = 180;
                layerBlocks[1] = 181;
                layerBlocks[2] = 178;
                layerBlocks[3] = 176;
                layerBlocks[4] = 181;
                break;
            case 2:
                baseBlock = 182;
                layerBlocks[0] = 180;
                layerBlocks[1] = 181;
                layerBlocks[2] = 175;
                layerBlocks[3] = 171;
                layerBlocks[4] = 173;
                layerBlocks[5] = 172;
                layerBlocks[6] = 174;
                break;
            case 3:
                baseBlock = 183;
                layerBlocks[0] = 160;
                layerParams[0] = 1;
                layerBlocks[1] = 161;
                layerParams[1] = 6;
                break;
            case 4:
                baseBlock = 183;
                layerBlocks[0] = 162;
                layerParams[0] = 2;
                layerBlocks[1] = 163;
                layerParams[1] = 4;
                break;
            case 5:
                baseBlock = 183;
                layerBlocks[0] = 164;
                layerParams[0] = 3;
                break;
            case 6:
                baseBlock = 184;
                layerBlocks[0] = 165;
                layerBlocks[3] = 99;
                layerParams[0] = 0;
                layerBlocks[1] = 166;
                layerBlocks[4] = 100;
                layerParams[1] = 0;
                break;
            case 7:
                baseBlock = 184;
                layerBlocks[0] = 168;
                layerBlocks[3] = 102;
                layerParams[0] = 0;
                layerBlocks[1] = 167;
                layerBlocks[4] = 101;
                layerParams[1] = 0;
                break;
            case 8:
                baseBlock = 184;
                layerBlocks[0] = 169;
                layerBlocks[3] = 103;
                layerParams[0] = 0;
                layerBlocks[1] = 170;
                layerBlocks[4] = 104;
                layerParams[1] = 0;
                break;
            default:
                break;
        }
        baseData = decode(packBlocks[baseBlock]);
        for (int i = 0; i < 7; i++) {
            if (layerBlocks[i] != -1) {
                layerData[i] = decode(packBlocks[layerBlocks[i]]);
            } else {
                layerData[i] = null;
            }
        }
    }

    private static void releaseLayers(boolean releaseSprite) {
        baseData = null;
        layerData = (byte[][]) null;
        layerParams = null;
        // Pass true to also drop the shared sprite; loadLayers then reloads it on its next call.
        if (releaseSprite) {
            sharedSprite = null;
        }
    }

    private static int nextCycleIndex() {
        // This wraps cycleIndex into 0-8 and writes it back without advancing it. Java's % keeps
        // the sign, so a negative index stays negative.
        cycleIndex %= 9;
        byte index;
        return index = cycleIndex;
    }

    // Actors sharing the same sprite and palette reuse the image slot loaded first.
    private static void loadPrimarySprites(int slot, int[] frames) {
        // sharedSlot holds the slot of the last match found. slot advances only when a new sprite
        // and palette pair is loaded.
        int sharedSlot = slot;
        for (int i = 0; i < opponents.length; i++) {
            int found = 0;
            for (int j = 0; j < i; j++) {
                if (opponents[i].primarySprite == opponents[j].primarySprite && opponents[i].primaryPalette == opponents[j].primaryPalette) {
                    found = 1;
                    sharedSlot = opponents[j].primarySlot;
                    break;
                }
            }
            if (found == 0) {
                // The palette is set just before this pair's images are loaded. A later opponent
                // with another palette sets it again on the same Sprite.
                sprites[opponents[i].primarySprite].setPalette(opponents[i].primaryPalette);
                // Kind 104 always goes to slot 4, yet slot still advances, so the next new pair
                // skips one slot number.
                if (opponents[i].kind == 104) {
                    loadSpriteImages(4, opponents[i].primarySprite, frames, frames.length, 4, imageMode, true);
                    opponents[i].primarySlot = 4;
                } else {
                    loadSpriteImages(slot, opponents[i].primarySprite, frames, frames.length, 4, imageMode, true);
                    opponents[i].primarySlot = slot;
                }
                slot++;
            } else {
                opponents[i].primarySlot = sharedSlot;
            }
        }
    }

    private static void loadSecondarySprites(int slot, int[] frames) {
        int sharedSlot = slot;
        for (int i = 0; i < opponents.length; i++) {
            int found = 0;
            for (int j = 0; j < i; j++) {
                if (opponents[i].secondarySprite == opponents[j].secondarySprite && opponents[i].secondaryPalette == opponents[j].secondaryPalette) {
                    found = 1;
                    sharedSlot = opponents[j].secondarySlot;
                    break;
                }
            }
            if (found == 0) {
                sprites[opponents[i].secondarySprite].setPalette(opponents[i].secondaryPalette);
                loadSpriteImages(slot, opponents[i].secondarySprite, frames, frames.length, 4, imageMode, true);
                opponents[i].secondarySlot = slot;
                slot++;
            } else {
                opponents[i].secondarySlot = sharedSlot;
            }
        }
    }

    private static void loadExtraSprites(int slot, int[] frames) {
        int sharedSlot = slot;
        for (int i = 0; i < opponents.length; i++) {
            // A value of -1 means no extra sprite, and extraSlot is then left untouched. Extras
            // are shared by sprite alone, with no palette check and no palette change.
            if (opponents[i].extraSprite != -1) {
                int found = 0;
                for (int j = 0; j < i; j++) {
                    if (opponents[i].extraSprite == opponents[j].extraSprite) {
                        found = 1;
                        sharedSlot = opponents[j].extraSlot;
                        break;
                    }
                }
                if (found == 0) {
                    loadSpriteImages(slot, opponents[i].extraSprite, frames, frames.length, 4, imageMode, true);
                    opponents[i].extraSlot = slot;
                    slot++;
                } else {
                    opponents[i].extraSlot = sharedSlot;
                }
            }
        }
    }

    private static void loadPack(int part) {
        byte region;
        // Any region value of 6 or more falls back to region 0.
        if ((region = settings[1]) >= 6) {
            region = 0;
        }
        try {
            ResourceFile.open(18);
            // Each region owns two consecutive entries, one per part, so region 2 part 1 is entry
            // 5.
            ResourceFile.seek(2 * region + part);
            int count;
            // The header holds the block count, then one cumulative end offset per block. A
            // block's size is its end minus the previous end, so ends 10 and 25 give sizes 10 and
            // 15. All sizes are read before any data because the block bytes follow the whole
            // offset table.
            packBlocks = new byte[count = ResourceFile.readInt()][];
            int previousEnd = 0;
            for (int i = 0; i < count; i++) {
                int end = ResourceFile.readInt();
                packBlocks[i] = new byte[end - previousEnd];
                previousEnd = end;
            }
            for (int i = 0; i < count; i++) {
                ResourceFile.read(packBlocks[i], 0, packBlocks[i].length);
            }
            ResourceFile.close();
        } catch (Exception e) {}
        // Only part 0 carries the common block, which is decoded from index 10 after initCommon.
        if (part == 0) {
            initCommon();
            commonData = decode(packBlocks[10]);
        }
    }

    private static void releasePack() {
        if (packBlocks != null) {
            for (int i = 0; i < packBlocks.length; i++) {
                packBlocks[i] = null;
            }
            packBlocks = (byte[][]) null;
        }
    }

    // Colors are stored as three bytes (red, green, blue) and made opaque.
    private static void readSkyColors() throws Exception {
        // The first byte needs no mask because any sign bits it spreads into bits 24-31 are
        // already set by the opaque alpha. The middle and last bytes are masked so their sign bits
        // cannot overwrite the higher channels.
        skyTopColor = 0xff000000 | ResourceFile.readByte() << 16 | (ResourceFile.readByte() & 0xff) << 8 | ResourceFile.readByte() & 0xff;
        skyBottomColor = 0xff000000 | ResourceFile.readByte() << 16 | (ResourceFile.readByte() & 0xff) << 8 | ResourceFile.readByte() & 0xff;
        skyStart = ResourceFile.readByte();
        skyHeight = ResourceFile.readByte();
    }

    private static void readRoadColors() throws Exception {
        roadColor = 0xff000000 | ResourceFile.readByte() << 16 | (ResourceFile.readByte() & 0xff) << 8 | ResourceFile.readByte() & 0xff;
        roadAltColor = 0xff000000 | ResourceFile.readByte() << 16 | (ResourceFile.readByte() & 0xff) << 8 | ResourceFile.readByte() & 0xff;
        edgeColor = 0xff000000 | ResourceFile.readByte() << 16 | (ResourceFile.readByte() & 0xff) << 8 | ResourceFile.readByte() & 0xff;
        edgeAltColor = 0xff000000 | ResourceFile.readByte() << 16 | (ResourceFile.readByte() & 0xff) << 8 | ResourceFile.readByte() & 0xff;
        lineColor = 0xff000000 | ResourceFile.readByte() << 16 | (ResourceFile.readByte() & 0xff) << 8 | ResourceFile.readByte() & 0xff;
        roadWidth = ResourceFile.readShort();
        edgeWidth = ResourceFile.readShort();
        lineWidth = ResourceFile.readShort();
    }

    private static void readObjects() throws Exception {
        objectCount = ResourceFile.readByte();
        // With a count of zero or less, no object arrays are allocated and the previous ones are
        // kept.
        if (objectCount > 0) {
            objectImageIds = new int[objectCount];
            objectImages = new Image[objectCount];
            objectFrame = new int[objectCount];
            objectActive = new boolean[objectCount];
            objectStart = new int[objectCount];
            objectEnd = new short[objectCount];
            objectProgress = new int[objectCount];
            objectScale = new int[objectCount];
            objectKind = new byte[objectCount];
            objectLeft = new short[objectCount];
            objectRight = new short[objectCount];
            objectDrawn = new boolean[objectCount];
            for (int i = 0; i < objectCount; i++) {
                objectImageIds[i] = ResourceFile.readByte();
                objectKind[i] = (byte) ResourceFile.readByte();
                objectStart[i] = (short) ResourceFile.readShort();
                objectEnd[i] = (short) ResourceFile.readShort();
                // The scale is 4096 divided by the stored short, so 2048 gives 2 and 1024 gives 4.
                // A stored 0 throws ArithmeticException and aborts the read.
                objectScale[i] = 4096 / (short) ResourceFile.readShort();
                objectLeft[i] = (short) ResourceFile.readShort();
                objectRight[i] = (short) ResourceFile.readShort();
            }
        }
    }

    private static void readProps(int count) throws Exception {
        propPosition = new short[count];
        propKind = new byte[count];
        propScaleX = new int[count];
        propScaleY = new int[count];
        propX = new int[count];
        propY = new int[count];
        for (int i = 0; i < count; i++) {
            // Prop image ids go into imageIds from index 3 on, so imageIds must already hold at
            // least count + 3 entries.
            imageIds[3 + i] = ResourceFile.readByte();
            propPosition[i] = (short) ResourceFile.readShort();
            propKind[i] = (byte) ResourceFile.readByte();
            // This uses the same 4096-over-value scaling as objects: a stored 512 gives 8, and 0
            // throws ArithmeticException.
            propScaleX[i] = 4096 / ResourceFile.readShort();
            propScaleY[i] = 4096 / ResourceFile.readShort();
        }
    }

    private static void readTrackLayers() throws Exception {
        int count;
        // Each layer holds one byte per track step, so trackLength must be set before this runs.
        trackLayers = new byte[count = ResourceFile.readByte()][trackLength];
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < trackLength; j++) {
                trackLayers[i][j] = (byte) ResourceFile.readByte();
            }
        }
    }

    // Each gradient holds pairs of (position, color).
    private static void readGradients() throws Exception {
        int count;
        colorGradients = new int[count = ResourceFile.readByte()][];
        for (int i = 0; i < count; i++) {
            int steps = ResourceFile.readByte();
            // The layout is position, color, position, color, so 3 steps give 6 ints.
            colorGradients[i] = new int[steps * 2];
            int pos = 0;
            for (int j = 0; j < steps; j++) {
                colorGradients[i][pos++] = (short) ResourceFile.readShort();
                colorGradients[i][pos++] = 0xff000000 | ResourceFile.readByte() << 16 | (ResourceFile.readByte() & 0xff) << 8 | ResourceFile.readByte() & 0xff;
            }
        }
    }

    private static void readMarkers() throws Exception {
        int count;
        markerTypes = new byte[count = ResourceFile.readByte()];
        markerStart = new short[count];
        markerEnd = new short[count];
        markerParams = new byte[count];
        for (int i = 0; i < count; i++) {
            markerTypes[i] = (byte) ResourceFile.readByte();
            markerStart[i] = (short) ResourceFile.readByte();
            markerEnd[i] = (short) ResourceFile.readByte();
            markerParams[i] = (byte) ResourceFile.readByte();
        }
    }

    private static void readTriggers() throws Exception {
        triggerCount = ResourceFile.readShort();
        // With zero triggers, no arrays are allocated and the previous ones are kept.
        if (triggerCount != 0) {
            triggerStart = new short[triggerCount];
            triggerEnd = new short[triggerCount];
            triggerType = new byte[triggerCount];
            triggerArgs = new short[triggerCount][];
            for (int i = 0; i < triggerCount; i++) {
                triggerStart[i] = (short) ResourceFile.readShort();
                triggerEnd[i] = (short) ResourceFile.readShort();
                triggerType[i] = (byte) ResourceFile.readByte();
                int argCount = ResourceFile.readByte();
                triggerArgs[i] = new short[argCount];
                for (int j = 0; j < argCount; j++) {
                    triggerArgs[i][j] = (short) ResourceFile.readShort();
                }
            }
        }
    }

    // The command type decides its length; type 0 stores byte arguments, others store shorts.
    private static void readEvents() throws Exception {
        int commandLength = 0;
        eventCount = (short) ResourceFile.readShort();
        // A count of zero or less allocates nothing and leaves eventCommands and eventPositions as
        // they were.
        if (eventCount > 0) {
            eventCommands = new short[eventCount][][];
            eventPositions = new int[eventCount];
            for (int i = 0; i < eventCount; i++) {
                byte commandCount = (byte) ResourceFile.readByte();
                eventCommands[i] = new short[commandCount][];
                eventPositions[i] = ResourceFile.readShort();
                for (int j = 0; j < eventCommands[i].length; j++) {
                    byte commandType;
                    // The length includes the type stored at index 0. Type 0 carries 3 byte
                    // arguments, types 1 and 3 carry 4 shorts, and types 2 and 5 carry 6 shorts.
                    if ((commandType = (byte) ResourceFile.readByte()) == 0) {
                        commandLength = 4;
                    } else if (commandType == 1) {
                        commandLength = 5;
                    } else if (commandType == 5) {
                        commandLength = 7;
                    } else if (commandType == 2) {
                        commandLength = 7;
                    } else if (commandType == 3) {
                        commandLength = 5;
                    }
                    eventCommands[i][j] = new short[commandLength];
                    eventCommands[i][j][0] = (short) commandType;
                    for (int k = 1; k < eventCommands[i][j].length; k++) {
                        if (commandType == 0) {
                            eventCommands[i][j][0 + k] = (short) ResourceFile.readByte();
                        } else {
                            eventCommands[i][j][0 + k] = (short) ResourceFile.readShort();
                        }
                    }
                }
            }
        }
    }

    // After the first point, each byte packs signed deltas: bit 7 and bits 3-5 for x, bit 6 and bits 0-2 for y.
    private static void readCurve() throws Exception {
        curveX = new byte[trackLength];
        curveY = new byte[trackLength];
        curveMode = ResourceFile.readByte();
        trackLooped = (ResourceFile.readByte() & 1) != 0;
        // The first point is stored as two plain bytes; only the later trackLength - 1 points are
        // deltas. trackLength must be set before this method runs.
        curveX[0] = (byte) ResourceFile.readByte();
        curveY[0] = (byte) ResourceFile.readByte();
        byte x = curveX[0];
        byte y = curveY[0];
        for (int i = 1; i < trackLength; i++) {
            byte packed;
            // The sign bits are tested before the delta is applied, so each step moves by -7 to 7.
            // For example, 0xA5 has bit 7 set and bits 3-5 equal to 4, giving dx = -4. It has bit
            // 6 clear and bits 0-2 equal to 5, giving dy = +5.
            byte xSign = (byte) ((packed = (byte) ResourceFile.readByte()) & ~0x7f);
            byte dx = (byte) ((packed & 0x38) >> 3);
            if (xSign != 0) {
                dx *= -1;
            }
            // Points are accumulated in byte arithmetic, so a running sum above 127 or below -128
            // wraps around.
            curveX[i] = (byte) (x + dx);
            x = curveX[i];
            byte ySign = (byte) (packed & 0x40);
            byte dy = (byte) (packed & 7);
            if (ySign != 0) {
                dy *= -1;
            }
            curveY[i] = (byte) (y + dy);
            y = curveY[i];
        }
    }

    private static void readSpawns() throws Exception {
        int count;
        if ((count = ResourceFile.readShort()) > 0) {
            spawnX = new int[count];
            spawnY = new int[count];
            spawnDelay = new short[count];
            spawnType = new byte[count];
            spawnRefs = new short[count][];
            spawnValue = new short[count];
            spawnMode = new byte[count];
            for (int i = 0; i < count; i++) {
                byte spriteRef = (byte) ResourceFile.readByte();
                byte paletteRef = (byte) ResourceFile.readByte();
                short frameRef = (short) (byte) ResourceFile.readByte();
                // Refs are kept only when the sprite or the palette is set; when both are -1, the
                // entry in spawnRefs stays null. A negative frame ref is stored as 0.
                if (spriteRef != -1 || paletteRef != -1) {
                    spawnRefs[i] = new short[3];
                    spawnRefs[i][0] = (short) spriteRef;
                    spawnRefs[i][1] = (short) paletteRef;
                    spawnRefs[i][2] = frameRef >= 0 ? frameRef : (short) 0;
                }
                spawnX[i] = ResourceFile.readShort();
                spawnY[i] = ResourceFile.readShort();
                spawnDelay[i] = (short) ResourceFile.readShort();
                spawnType[i] = (byte) ResourceFile.readByte();
                spawnValue[i] = (short) ResourceFile.readShort();
                spawnMode[i] = (byte) ResourceFile.readByte();
            }
        }
        // The first 18 slots are fixed, and each spawn gets one further slot after them, so 5
        // spawns give 23. With no spawns, only the 18 fixed slots exist.
        spriteImages = new Image[18 + count][][];
        spriteData = new byte[18 + count][][];
    }

    private static void readTiles() throws Exception {
        cueCount = (short) ResourceFile.readShort();
        if (cueCount > 0) {
            cueTypes = new byte[cueCount];
            cueValues = new short[cueCount];
            for (int i = 0; i < cueCount; i++) {
                cueTypes[i] = (byte) ResourceFile.readByte();
                cueValues[i] = (short) (1 * ResourceFile.readShort());
            }
        }
        tileCount = (short) ResourceFile.readShort();
        if (tileCount > 0) {
            tileCodes = new short[tileCount];
            tileOffsets = new int[tileCount];
            for (int i = 0; i < tileCount; i++) {
                tileCodes[i] = (short) ResourceFile.readShort();
                // A tile gets an offset of 12288 only in modes 2 and 3, and only when its bits
                // 12-14 equal 6 (0x6000). Every other tile keeps 0.
                if (settings[5] == 2 && (tileCodes[i] & 0x7000) == 24576) {
                    tileOffsets[i] = 12288;
                }
                if (settings[5] == 3 && (tileCodes[i] & 0x7000) == 24576) {
                    tileOffsets[i] = 12288;
                }
            }
            // The per-step tile list is present only when tileCount is positive; otherwise
            // trackTiles is not allocated and nothing more is read.
            trackTiles = new short[trackLength];
            for (int i = 0; i < trackLength; i++) {
                trackTiles[i] = (short) ResourceFile.readShort();
            }
        }
    }
}
