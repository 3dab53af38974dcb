import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {

	static final byte[] speedSteps = { 10, 8, 6, 4, 2, 0 };
	static int[] bonusLimits;
	static int[] bestScores;
	static int[] extraLimits;
	static boolean musicOn = true;
	static Graphics screenGraphics = null;
	static Graphics backGraphics = null;
	static byte[] keyStates;
	static byte[] keyBuffer;
	static int frameIndex;
	static volatile boolean running = false;
	static long startTime2;
	static int frameDelta = 0;
	static int frameDelta2 = 0;
	static long elapsedA = 0L;
	static long elapsedB = 0L;
	static int state;
	static boolean needsRedraw;
	static int cycleTime;
	static int[] buffers;
	static int cursorX;
	static int selectedRow;
	static int cache;
	static int combo;
	static byte[] flags;
	static long lastTick;
	static byte difficulty;
	static int ballX;
	static int boostLevel;
	static Sprite cursorSprite;
	static byte[][][] frameData;
	static byte[] animSlots;
	static Sprite[] menuItems;
	static Sprite backdrop;
	static Sprite cursorSprite2;
	static Sprite backgroundSprite;
	static Sprite frameSprite;
	static byte[][] textBlocks;
	static byte[][] textData;
	static byte[] headerImage;
	static Sprite activeWidget;
	static int scrollPos;
	static int markerIndex;
	static byte[] kills;
	static Sprite overlaySprite;
	static Actor player;
	static byte[] colData;
	static boolean cinematicMode;
	static int currentFrame;
	static byte[] fontData;
	static int outLen;
	static StringBuffer numBuf;
	static byte[] recordBuf = null;
	static int[][] levelTable;
	static int gameMode;
	static int currentLevel;
	static int[] boardCells;
	static int pendingSelect;
	static boolean levelReset;
	static boolean listActive;
	static int lineCount;
	static int itemCount;
	static int idleTicks;
	static boolean cheat = false;
	static long lastBlinkTime = 0L;
	static boolean blinkOn2 = false;
	static int gridColumns;
	static int gridHeight;
	static int gridItemCount;
	static int focusIndex;
	static int lastFocus;
	static int cooldown;
	static int barWidth2;
	static int creditsHeight;
	static int maxWidth;
	static int extra = 0;
	static int[][] labelIds;
	public static int columnOffset = 0;
	static boolean hardMode = false;
	static boolean fastMode = false;

	/**
	 * Trims the rectangle to the clip before filling and skips it when it lies wholly outside.
	 * With clip x 0..100, x=-10 and w=30 become x=0 and w=20.
	 */
	private static void fillClipped(final Graphics g, int x, int y, int w, int h) {
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipR = clipX + g.getClipWidth();
		final int clipB = clipY + g.getClipHeight();
		if (x >= clipR || x + w < clipX || y >= clipB || y + h < clipY) {
			return;
		}
		if (x < clipX) {
			w -= clipX - x;
			x = clipX;
		}
		if (x + w >= clipR) {
			w -= x + w - clipR;
		}
		if (y < clipY) {
			h -= clipY - y;
			y = clipY;
		}
		if (y + h >= clipB) {
			h -= y + h - clipB;
		}
		g.fillRect(x, y, w, h);
	}

	private static void drawFrame(Graphics g, int x, int y, int w, int h) {
		g.drawRect(x, y, w, h);
	}

	private static void drawPixels(final Graphics g, final int[] array, final int n, final int width, final int x, final int y, final int w, final int h, final boolean b) {
		g.drawRGB(array, n, width, x, y, w, h, b);
	}

	/**
	 * Rejects the triangle only when all three corners lie beyond the same clip edge. Any triangle
	 * that crosses the clip is drawn whole.
	 */
	private static void fillTriangleClipped(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipR = clipX + g.getClipWidth();
		final int clipB = clipY + g.getClipHeight();
		if ((x1 < clipX && x2 < clipX && x3 < clipX) ||
		    (x1 > clipR && x2 > clipR && x3 > clipR) ||
		    (y1 < clipY && y2 < clipY && y3 < clipY) ||
		    (y1 > clipB && y2 > clipB && y3 > clipB)) {
			return;
		}
		g.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	private static void initBuffers() {
		// Shared text buffer with no bounds check. outLen must stay below 250, because drawing and
		// measuring write a 0 at fontData[outLen].
		fontData = new byte[250];
		resetBuffer(null);
		numBuf = new StringBuffer(15);
	}

	private static void resetBuffer(final byte[] ptr) {
		outLen = 0;
		appendBytes(ptr);
	}

	private static void appendBytes(final byte[] array) {
		if (array != null) {
			System.arraycopy(array, 0, fontData, outLen, array.length);
			outLen += array.length;
		}
	}

	// Writes the decimal digits of n, optionally inserting a group separator every three digits
	private static void appendNumber(final int n, final boolean b) {
		if (n == 0) {
			fontData[outLen++] = 48;
			return;
		}
		// delete clamps its end to the current length, so this empties any int's digits, at most
		// 11 characters.
		numBuf.delete(0, 14);
		numBuf.append(n);
		final int length = numBuf.length();
		for (int i = 0; i < length; ++i) {
			fontData[outLen++] = (byte)(numBuf.charAt(i) & 0xFF);
			// Puts a separator after every third digit counted from the right, never after the
			// last digit. 1234567 gives 1, sep, 234, sep, 567.
			if (b && (length - i - 1) % 3 == 0 && i < length - 1) {
				fontData[outLen++] = textData[12][0];
			}
		}
	}

	// Writes a millisecond value as mm:ss, or mm:ss:cc when b is set
	private static void appendTime(final int value, final boolean b) {
		// 125430 ms gives m=2, s=5, c=43, written as 02:05:43. Minutes above 99 print in full.
		int c = 0;
		final int m = value / 60000;
		final int s = (value - m * 60000) / 1000;
		if (b) {
			c = value % 1000 / 10;
		}
		if (m < 10) {
			appendNumber(0, false);
		}
		appendNumber(m, false);
		appendChar(':');
		if (s < 10) {
			appendNumber(0, false);
		}
		appendNumber(s, false);
		if (b) {
			appendChar(':');
			if (c < 10) {
				appendNumber(0, false);
			}
			appendNumber(c, false);
		}
	}

	private static void appendChar(final char c) {
		fontData[outLen++] = (byte)(c & 0xFF);
	}

	private static void drawSprite(final byte[] string, final int n, final int x, final int y, final int x2, final int y2) {
		// Ends text built in fontData just past its last written byte, so stale bytes from a
		// longer earlier string are not read.
		if (string == fontData) {
			fontData[outLen] = 0;
		}
		menuItems[layerOf(n)].setFrame(mapSlot(n));
		menuItems[layerOf(n)].draw(screenGraphics, string, x, y, x2, y2);
	}

	private static int textWidth(final byte[] string, final int n, final int n2) {
		if (string == fontData) {
			fontData[outLen] = 0;
		}
		menuItems[layerOf(n)].measure(string, 0, n2);
		return Sprite.lastWidth;
	}

	/**
	 * Returns the width from the last measure call and ignores n, so textWidth or textHeight must
	 * run first.
	 */
	private static int spriteWidth(final int n) {
		return Sprite.lastWidth;
	}

	private static int textHeight(final byte[] string, final int n, final int n2) {
		if (string == fontData) {
			fontData[outLen] = 0;
		}
		menuItems[layerOf(n)].measure(string, 0, n2);
		return Sprite.lastHeight;
	}

	private static int spriteHeight(final int n) {
		return Sprite.lastHeight;
	}

	private static String decodeLatin1(final byte[] data) {
		try {
			return new String(data, "ISO-8859-1");
		}
		catch (Exception ex) {
			return null;
		}
	}

	private static byte[] copyBytes(final byte[] data) {
		final byte[] array = new byte[data.length];
		System.arraycopy(data, 0, array, 0, data.length);
		return array;
	}

	// Saves the settings record when b is set, otherwise loads it
	private static boolean syncRecord(final boolean b) {
		// Record layout, 318 bytes: 0 is the tag 17, 2 is sound, 3 is music, 4 is difficulty,
		// 5..306 is flags and 307..317 is colData.
		RecordStore open = null;
		RecordEnumeration enumerateRecords = null;
		try {
			recordBuf = new byte[318];
			// Creates the store if it is missing. Only the first enumerated record is ever read or
			// overwritten.
			open = RecordStore.openRecordStore("RaymanKart", true);
			enumerateRecords = open.enumerateRecords(null, null, false);
			if (b) {
				recordBuf[0] = 17;
				recordBuf[1] = 0;
				recordBuf[2] = (byte)(DataReader.soundOn ? 1 : 0);
				recordBuf[4] = difficulty;
				recordBuf[3] = (byte)(musicOn ? 1 : 0);
				System.arraycopy(flags, 0, recordBuf, 5, 302);
				System.arraycopy(colData, 0, recordBuf, 307, 11);
				if (enumerateRecords.hasNextElement()) {
					open.setRecord(enumerateRecords.nextRecordId(), recordBuf, 0, recordBuf.length);
				}
				else {
					open.addRecord(recordBuf, 0, recordBuf.length);
				}
				return true;
			}
			try {
				recordBuf = open.getRecord(enumerateRecords.nextRecordId());
				final int n = recordBuf[0];
				// A record with another tag or length is ignored and the load reports false. An
				// empty store reaches the same catch through nextRecordId.
				if (n == 17 && recordBuf.length == 318) {
					DataReader.soundOn = (recordBuf[2] != 0);
					musicOn = (recordBuf[3] != 0);
					difficulty = recordBuf[4];
					System.arraycopy(recordBuf, 5, flags, 0, 302);
					System.arraycopy(recordBuf, 307, colData, 0, 11);
					return true;
				}
				throw new InvalidRecordIDException();
			}
			catch (InvalidRecordIDException ex) {
				enumerateRecords.reset();
			}
		}
		catch (RecordStoreException ex2) {
			return false;
		}
		finally {
			// Runs on every return path, so the enumeration and store are released even after a
			// successful save or load.
			if (enumerateRecords != null) {
				enumerateRecords.destroy();
			}
			if (open != null) {
				try {
					open.closeRecordStore();
				}
				catch (RecordStoreException ex3) {}
			}
		}
		return false;
	}

	private static void tickScreen() throws Exception {
		// idleTicks grows by the frame time and is floored at 0. Input is ignored until it reaches
		// 550.
		idleTicks += frameDelta;
		if (idleTicks < 0) {
			idleTicks = 0;
		}
		if (elapsedB != 0L && System.currentTimeMillis() - elapsedB < 1200L) {
			needsRedraw = true;
		}
		// For 1200 ms after elapsedA, the screen keeps redrawing and takes no input.
		if (elapsedA != 0L && System.currentTimeMillis() - elapsedA < 1200L) {
			needsRedraw = true;
			return;
		}
		if (idleTicks < 550) {
			return;
		}
		if (state == 2 && checkKeySequence()) {
			return;
		}
		if (gameMode == 6) {
			adjustScroll();
			handleInput(1, false);
			return;
		}
		if (gameMode == 8) {
			handleInput(3, true);
			return;
		}
		if (gameMode == 14) {
			handleInput(15, true);
			return;
		}
		if (gameMode == 13) {
			handleInput(11, true);
			return;
		}
		if (gameMode == 15) {
			advanceLevel();
			handleInput(9, false);
			return;
		}
		if (gameMode == 22) {
			handleInput(11, true);
			return;
		}
		if (gameMode == 16) {
			handleInput(11, true);
			return;
		}
		if (gameMode == 17) {
			handleInput(15, true);
			return;
		}
		if (gameMode == 3) {
			// Masks use the bits of handleInput. 8 is fire only, 9 is soft keys plus fire, 13 is
			// soft keys plus up/down plus fire, and 15 is everything.
			handleInput(8, false);
			return;
		}
		if (gameMode == 19) {
			handleInput(9, false);
			return;
		}
		if (gameMode == 10) {
			confirmMenu();
			return;
		}
		handleInput(13, false);
	}

	// Bits of n: 1 = soft keys, 2 = left/right, 4 = up/down, 8 = fire
	private static void handleInput(int n, final boolean b) throws Exception {
		if (levelReset && lastFocus != focusIndex) {
			return;
		}
		// A positive cooldown counts down. On reaching 0 it becomes -2, which triggers the fire
		// action once without a key press. setScreen leaves it at -1, meaning idle.
		if (cooldown > 0) {
			--cooldown;
		}
		else if (cooldown == 0) {
			cooldown = -2;
		}
		if (listActive && cooldown >= 0) {
			return;
		}
		int n2 = 0;
		// First index of the bottom grid row. With 3 columns and 4 rows it is 9, so moving up from
		// focus 1 wraps to 10.
		final int n3 = (gridHeight - 1) * gridColumns;
		if ((n & 0x4) != 0x0 && keyStates[1] < 0) {
			if (gameMode == 17) {
				if (columnOffset > 0) {
					columnOffset = 0;
					needsRedraw = true;
				}
			}
			else if (levelReset && focusIndex < gridColumns) {
				if (gridColumns != 1) {
					n2 = n3;
				}
			}
			else {
				n2 = -gridColumns;
			}
		}
		else if ((n & 0x2) != 0x0 && keyStates[3] < 0) {
			columnOffset = 0;
			// In mode 14, focusIndex stays within 0..2 and extra within 0..3. Moving past a focus
			// edge shifts extra instead.
			if (gameMode == 14) {
				if (focusIndex > 0) {
					n2 = -1;
				}
				else if (extra > 0) {
					--extra;
					++focusIndex;
					n2 = -1;
				}
			}
			else if (levelReset && focusIndex % gridColumns == 0) {
				// Left from the first column wraps to the last column of the same row.
				n2 = gridColumns - 1;
			}
			else {
				n2 = -1;
			}
		}
		else if ((n & 0x4) != 0x0 && keyStates[2] < 0) {
			if (gameMode == 17) {
				if (columnOffset == 0) {
					columnOffset = 2;
					needsRedraw = true;
				}
			}
			else if (levelReset && focusIndex >= n3) {
				if (gridColumns != 1) {
					n2 = -n3;
				}
			}
			else {
				n2 = gridColumns;
			}
		}
		else if ((n & 0x2) != 0x0 && keyStates[4] < 0) {
			columnOffset = 0;
			if (gameMode == 14) {
				if (focusIndex < 2) {
					n2 = 1;
				}
				else if (extra < 3) {
					++extra;
					--focusIndex;
					n2 = 1;
				}
			}
			else if (levelReset && focusIndex % gridColumns == gridColumns - 1) {
				n2 = -(gridColumns - 1);
			}
			else {
				n2 = 1;
			}
		}
		if (n2 != 0) {
			if (!levelReset) {
				pendingSelect = currentLevel;
				currentLevel = nextIndex(n2, !b, true);
			}
			else if (gridItemCount > 1) {
				lastFocus = focusIndex + n2;
			}
		}
		if ((n & 0x8) != 0x0 && keyStates[5] < 0 || cooldown == -2) {
			int n4 = 65534;
			// boardCells ends with two command entries: length-2 for the left soft key and
			// length-1 for the right and fire. 65534 means no command.
			if (boardCells.length > 2) {
				n4 = boardCells[boardCells.length - 1];
			}
			// Fire ignores a command that is hidden (0x20000) or marked 0x10000. Soft keys ignore
			// only hidden commands.
			if (n4 != 65534 && (n4 & 0x20000) == 0x0 && (n4 & 0x10000) == 0x0) {
				handleKey(n4);
			}
		}
		else if ((n & 0x1) != 0x0) {
			n = 65534;
			if (keyStates[13] < 0) {
				n = boardCells[boardCells.length - 2];
			}
			else if (keyStates[14] < 0) {
				n = boardCells[boardCells.length - 1];
			}
			if (n != 65534 && (n & 0x20000) == 0x0) {
				handleKey(n);
			}
		}
	}

	// Moves the selection by n entries; bit 0x20000 marks hidden entries, 0x10000 entries skipped when b is set
	private static int nextIndex(int n, final boolean b, final boolean b2) {
		int n2 = currentLevel;
		if (!b2) {
			int n3;
			if ((n3 = n2 + n) == 0) {
				return gridColumns;
			}
			if (n3 == boardCells.length - 2) {
				return (gridHeight - 1) * gridColumns + 1;
			}
			if (n3 < 1 || n3 > boardCells.length - 3) {
				return currentLevel;
			}
			if ((boardCells[n3] & 0x20000) != 0x0) {
				return currentLevel;
			}
			n2 = n3;
		}
		else {
			// Steps one entry at a time, wrapping between 1 and length-3. Hidden entries are
			// passed over without using up a step. This requires at least one reachable entry, or
			// the loop never ends.
			final int n4 = (n < 0) ? -1 : 1;
			while (n != 0) {
				do {
					n2 += n4;
					if (n2 < 1) {
						n2 = boardCells.length - 3;
					}
					else if (n2 > boardCells.length - 3) {
						n2 = 1;
					}
				} while (b && (boardCells[n2] & 0x10000) != 0x0);
				if ((boardCells[n2] & 0x20000) != 0x0) {
					continue;
				}
				n -= n4;
			}
		}
		return n2;
	}

	private static void enterScreen(int n) {
		pushState();
		setScreen(n, 1);
	}

	private static void startGame(final boolean b, final boolean b2) {
		hardMode = b;
		fastMode = b2;
		state = 4;
		needsRedraw = true;
		combo = 0;
		resetProgress();
	}

	private static void startSplash() {
		state = 5;
		needsRedraw = true;
		combo = 0;
		resetProgress();
	}

	private static void setScreen(int n, final int currentLevel) {
		// While state is 7, only screens 23 and 25 can be entered.
		if (state == 7 && n != 23 && n != 25) {
			return;
		}
		needsRedraw = true;
		pendingSelect = -1;
		gameMode = n;
		// Row 0 of boardCells holds no selectable entry. Entries run from 1 to length-3, followed
		// by the two commands.
		boardCells = levelTable[n];
		GameCanvas.currentLevel = currentLevel;
		idleTicks = 0;
		setResource(-1);
		lineCount = 0;
		itemCount = 0;
		levelReset = false;
		listActive = false;
		cooldown = -1;
		gridColumns = 1;
		resetBlink();
		if (state != 8 && state != 7) {
			releaseParticles();
		}
		switch (n) {
			case 0: {
				setResource(147);
				if (detectLocale()) {
					syncRecord(true);
					if (flags[1] != 0) {
						loadChunks(0);
					}
					// Moves straight on to screen 1 after saving, so screen 0 stays current only
					// while detectLocale is false.
					setScreen(1, 1);
				}
				break;
			}
			case 4: {
				setResource(148);
				break;
			}
			case 9: {
				for (int i = 0; i < boardCells.length; ++i) {}
				break;
			}
			case 19: {
				startRound();
				break;
			}
			case 22: {
				initPolarBuffers();
				if (labelIds[flags[4]] == null) {
					buildPolarData(flags[4], 0);
					buildPolarData(flags[4], 1);
				}
				setResource(155);
				break;
			}
			case 16: {
				setupPage();
				break;
			}
			case 17: {
				refreshBoard();
				break;
			}
			case 18: {
				boardCells[0] = 127 + flags[6];
				setResource(157);
				break;
			}
			case 20: {
				resetCursor();
				break;
			}
			case 15: {
				initLevelState();
				break;
			}
			case 13: {
				resetLevelFlags();
				break;
			}
			case 12: {
				clearFlags();
				break;
			}
			case 6: {
				barWidth2 = 130;
				creditsHeight = 0;
				maxWidth = 0;
				// After this loop, creditsHeight is the summed height of text lines 222..350 and
				// maxWidth is the tallest single line.
				for (int j = 222; j <= 350; ++j) {
					menuItems[layerOf(64)].measure(textData[j], 17, 130);
					creditsHeight = creditsHeight + Sprite.lastHeight;
					if (Sprite.lastHeight > maxWidth) {
						maxWidth = Sprite.lastHeight;
					}
				}
				break;
			}
			case 14: {
				setupBoard();
				break;
			}
			case 5: {
				clearStack();
				for (int k = 1; k < boardCells.length - 2; ++k) {
					// Entry 0xD is shown only when flags[8] is set. Entry 0x2C stays hidden unless
					// cheat is on.
					if ((boardCells[k] & 0xFFFF) == 0xD) {
						if (flags[8] != 0) {
							boardCells[k] &= 0xFFFDFFFF;
						}
						else {
							boardCells[k] |= 0x20000;
						}
					}
					else if ((boardCells[k] & 0xFFFF) == 0x2C && !cheat) {
						boardCells[k] |= 0x20000;
					}
				}
				break;
			}
			case 7: {
				initLevelSelect();
				break;
			}
		}
		if (gameMode == 23 || gameMode == 9) {
			for (int l = 1; l < boardCells.length - 2; ++l) {
				if ((boardCells[l] & 0xFFFF) == 0x11) {
					boardCells[l] |= 0x20000;
				}
			}
		}
		// lineCount counts visible entries. itemCount counts those not marked 0x10000.
		for (int n2 = 1; n2 <= boardCells.length - 3; ++n2) {
			if ((boardCells[n2] & 0x20000) == 0x0) {
				++lineCount;
				if ((boardCells[n2] & 0x10000) == 0x0) {
					++itemCount;
				}
			}
		}
		// Moves a hidden starting entry to the next visible one.
		if ((boardCells[GameCanvas.currentLevel] & 0x20000) != 0x0) {
			GameCanvas.currentLevel = nextIndex(1, false, true);
		}
	}

	private static int keyToCode(final int n) {
		int n2;
		// Only the low 16 bits pick the code. Unlisted values give -1.
		switch (n & 0xFFFF) {
			case 41:
				n2 = 131;
				break;
			case 44:
				n2 = 133;
				break;
			case 15:
				n2 = 136;
				break;
			case 45:
				n2 = 135;
				break;
			case 16:
				n2 = 139;
				break;
			case 47:
				n2 = 137;
				break;
			case 17:
				n2 = 140;
				break;
			case 46:
				n2 = 138;
				break;
			case 13:
				n2 = 130;
				break;
			case 43:
				n2 = 134;
				break;
			case 42:
				n2 = 132;
				break;
			case 50:
				n2 = 141;
				break;
			case 28:
				n2 = 142;
				break;
			case 48:
				n2 = 143;
				break;
			case 49:
				n2 = 144;
				break;
			case 52:
				n2 = 145;
				break;
			default:
				n2 = -1;
				break;
		}
		return n2;
	}

	private static void startRace() throws Exception {
		// The screen is switched before state becomes 8, so setScreen still runs releaseParticles
		// when the previous state was not 7 or 8.
		enterScreen(23);
		state = 8;
		// Picks the session call: openSession without cinematicMode, prepareSession once
		// player.frameLimit is reached, and restoreSession otherwise.
		if (!cinematicMode) {
			DataReader.openSession(0);
		}
		else if (player.frameLimit <= currentFrame) {
			DataReader.prepareSession(0);
		}
		else {
			DataReader.restoreSession(0);
		}
		elapsedA = startTime2;
	}

	private static void updateSave() {
		try {
			if (!cinematicMode) {
				DataReader.prepareSession(0);
				startMusic();
				resetLevel();
				return;
			}
			if (DataReader.soundOn && (!DataReader.isActive(0) || !DataReader.hasEntry(5 + flags[4], 0)) && player.frameLimit <= currentFrame) {
				DataReader.writeEntry(5 + flags[4], 0, -1);
				return;
			}
			if (DataReader.isActive(0)) {
				DataReader.finishSession(0);
			}
		}
		catch (Throwable t) {
		}
	}

	private static boolean handleCommand(final int n) {
		switch (n) {
			// Commands 0..3 return false and leave the state unchanged. Any other value changes
			// screen, clears keys, sets state 2 and returns true.
			default: {
				if (flags[0] == 3) {
					setScreen(4, 2);
					break;
				}
				setScreen(5, 1);
				break;
			}
			case 0: {
				lastBlinkTime = 0L;
				blinkOn2 = true;
				drawLoading();
				cursorSprite.select(0);
				return false;
			}
			case 1: {
				cursorSprite.selectRange(0, 1);
				return false;
			}
			case 2: {
				cursorSprite.stop();
				return false;
			}
			case 3: {
				return false;
			}
		}
		clearKeys();
		state = 2;
		return true;
	}
}
