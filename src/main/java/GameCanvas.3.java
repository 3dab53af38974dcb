import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

	static final byte[] speedSteps = { 10, 8, 6, 4, 2, 0 };
	static int[] spawnX;
	static int[] spawnY;
	static int[] itemCount;
	static boolean musicOn = true;

	// ---- Display Vars ---
	static Graphics screenGraphics = null;
	static Graphics backGraphics = null;

	static byte[] buffer;
	static byte[] buffer2;
	static int frameCount;
	static long startTime2;
	static int frameCount2 = 0;
	static int frameDelta = 0;
	static int frameDelta2 = 0;
	static long deadline = 0L;
	static long frameStart = 0L;
	static long elapsedTime = 0L;
	static int hitCount = 0;
	static long frameMark = 0L;
	static long elapsedA = 0L;
	static boolean repeatFlag = false;
	static int state;
	static boolean needsRedraw;
	static int cursorX;
	static int cursorY;
	static int fadeStep;
	static boolean pause;
	static int[] buffers;
	static byte[] crystals;
	static int cameraX;
	static int cameraY;
	static int roundCount;
	static int keys;
	static int bonusIdx;
	static int combo;
	static byte[] flags;
	static int[] configValues;
	static long elapsedB;
	static boolean altMode;
	static boolean ended;
	static boolean soundOn;
	static int otherIdx;
	static boolean dirty;
	static Sprite activeWidget;
	static Sprite dialogSprite;
	static Sprite panel;
	static Image[][][] frameImages;
	static Sprite[] fontSprites;
	static Sprite cursorSprite;
	static Sprite iconSprite;
	static int boostTimer;
	static byte[][] textData;
	static byte[] cachedImage = null;
	static int cursorX1;
	static int cursorY1;
	static byte[] colData;
	static Sprite panelSprite;
	static byte[] fontData;
	static int gameMode;
	static int currentLevel;
	static int[] boardCells;
	static int pendingSelect;
	static boolean listActive;
	static int lineCount;
	static boolean cheat = false;
	static long lastBlinkTime = 0L;
	static boolean blinkOn2 = false;
	static int cooldown;
	static int bonusSlotA = -1;
	static int bonusSlotB = -1;
	static int bonusSlotC = -1;
	static int bonusSlotD = -1;
	static String splashUrl;
	static int hoverX = 0;
	static int hoverY = 0;
	static boolean helpShown;
	static byte[][] keyMap = { { 0, 0, 1, 0, 2, 0, 3, 0 }, { 4, 0, 1, 1, 0, 1, 5, 0 }, { 2, 1, 5, 1, 7, 0, 6, 1 } };
	static int countdown;
	static int countdownSteps;

	// --------------------------------------------------------------------------
	/*
	 * Game Screens Constants
	 */
	static final int SM_LOGO = 23;
	static final int SM_MAIN_MENU = 5;
	static final int SM_TITLE = 2;
	static final int SM_OPTIONS = 11;
	static final int SM_CREDITS = 6;
	static final int SM_RESULT_SCR = 7;
	static final int SM_LEVEL_COMPLETE = 8;
	static final int SM_GAME_COMPLETE = 9;
	static final int SM_CONTINUE_MENU = 1;
	static final int SM_SETUP = 14;
	static final int SM_RATING = 16;

	// Loading
	static final int TIME_LOAD = 300;

	/**
	 * Takes a packed menu entry, not a raw key. The low 16 bits are the command id, and bit
	 * 0x10000 marks an entry that cannot be chosen. Nothing happens while cooldown is positive.
	 */
	private static void handleKey(int status) throws Exception {
		clearKeys();
		if ((status & 0x10000) != 0) {
			return;
		} else if ((cooldown > 0)) {
			return;
		}
		int keyCode = (status) & 0xFFFF;
		int i = currentStage();

		// Commands shared by every screen are handled first, so a screen's own switch never sees
		// ids 0, 3, 5, 7, 16, 17 or 28.
		if (handleCommand2(keyCode)) {
			return;
		}
		if (gameMode == 0) {

			// currentLevel indexes boardCells, where choosable entries start at index 1, so
			// subtracting 1 gives a zero-based choice. For example, the third entry gives 2.
			flags[1] = (byte) (currentLevel - 1);

			syncRecord(true);

			if (flags[1] != 0) {
				loadChunks(0);
			}

			setScreen(SM_CONTINUE_MENU, SM_CONTINUE_MENU);
		} else if (gameMode == 1) {
			switch (keyCode) {
			case 1: {
				DataReader.sound = true;
				startGame(false, false);
				break;

			}
			case 2: {
				DataReader.sound = false;
				startGame(false, false);
				break;
			}
			}
			return;
		} else if (gameMode == 2 || gameMode == 24) {
			if (currentScreenMode() == 10) {
				switch (keyCode) {
				case 1: {
					if (splashUrl != null)
						openUrl();
					break;
				}
				case 2: {
					confirm();
					break;
				}
				}
				return;
			} else if (currentScreenMode() == 19) {
				switch (keyCode) {
				case 1: {
					clearSlot(flags[6]);
					popState();
					popState();
					enterScreen(SM_SETUP);
					break;
				}
				case 2: {
					confirm();
					break;
				}
				}
				return;
			} else {
				switch (keyCode) {
				case 1: {
					if (i == 14) {
						popState();
						popState();
						DataReader.loadProfile(0);
						startMusic();
						resetLevel();
						needsRedraw = true;
						return;
					} else if (i == 15) {
						restartLevel();
						return;
					} else if (i == 22) {
						configValues[5] = -1;
						startGame(true, false);
						return;
					} else if (i == 49) {
						initDefaults();
						flags[0] = 1;

						syncRecord(true);
						// continues into confirm() below
					} else if (i == 50) {
						initDefaults();
						setScreen(4, 2);
						return;
					} else {
						return;
					}

				}
				case 2: {
					confirm();
					break;
				}
				}
				return;
			}
		} else if (gameMode == 25) {
			switch (keyCode) {
			case 1: {
				popState();
				DataReader.loadProfile(0);
				startMusic();
				resetLevel();
				needsRedraw = true;
				break;
			}
			case 2: {
				popState();
				startGame(true, false);
				break;
			}
			}
			return;
		} else if (gameMode == 3) {
			switch (keyCode) {
			case 24:
				state = 6;
				combo = 0;
				return;
			}

		} else if (gameMode == 4) {

			switch (keyCode) {
			case 54:
			case 55:
			case 56:
				flags[0] = (byte) (currentLevel - 1);

				syncRecord(true);

				setScreen(SM_MAIN_MENU, 1);
			}
			return;
		} else if (gameMode == 5) {
			soundOn = false;
			altMode = false;
			ended = false;
			switch (keyCode) {
			case 15:
				enterScreen(2);
				return;
			case 45:
				enterScreen(6);
				return;
			case 44:
				startSplash();
				return;
			case 13:
				soundOn = true;
				startEncounter(flags[12], flags[9], flags[10], flags[11], flags[13]);
				return;
			case 42:
				enterScreen(11);
				return;
			case 43:
				enterScreen(SM_GAME_COMPLETE);
				return;
			case 41:
				enterScreen(SM_SETUP);
				return;
			case 52:
				enterScreen(8);
				return;

			}
			return;
		} else if (gameMode == 6) {
			return;
		} else if (gameMode == 8) {
			return;
		} else if (gameMode == 10) {
			if (splashUrl != null)
				enterScreen(2);
			return;
		} else if (gameMode == 9) {
			switch (keyCode) {
			case 49:
				enterScreen(2);
				return;
			case 50:
				enterScreen(2);
				return;
			case 52:
				enterScreen(8);
				return;
			case 48:
				enterScreen(7);
				return;
			case 45:
				enterScreen(6);
				return;
			}
			return;
		} else if (gameMode == SM_OPTIONS) {
			altMode = false;
			ended = false;
			switch (keyCode) {

			case 46: {
				altMode = true;
				enterScreen(SM_SETUP);
				break;
			}
			case 47: {
				ended = true;
				enterScreen(17);
				break;
			}
			}
			return;
		} else if (gameMode == SM_SETUP) {
			if (keyCode >= 99 && keyCode < 105) {
				flags[2] = (byte) (currentLevel - 1);

				clearShieldFlag(flags[2]);
				enterScreen(13);
				return;
			}
		} else if (gameMode == 13) {
			if (keyCode >= 0x69 && keyCode < 0x6f) {
				flags[3] = (byte) (currentLevel - 1);
				if (bonusSlotD == flags[3]) {
					bonusSlotD = -1;
				}
				popState();
				if (ended) {
					// Each slot keeps one byte at 189 + slot and one at 192 + slot. The slot comes
					// from flags[6], and a -1 at 189 + slot is read in mode 17 as an empty slot.
					flags[189 + flags[6]] = flags[2];
					flags[192 + flags[6]] = flags[3];
					popState();
					enterScreen(19);
					return;
				}
				enterScreen(15);
				return;
			}
		} else if (gameMode == 15) {
			if (keyCode >= 0x6f && keyCode < 0x78) {
				flags[4] = (byte) (currentLevel - 1);

				enterScreen(SM_RATING);
				return;
			}
		} else if (gameMode == SM_RATING) {
			// Mode 16 reads the highlighted entry itself and skips disabled ones. Ids 119 to 122
			// map to 0 to 3, and any other id leaves flags[5] as it was.
			if ((boardCells[currentLevel] & 0x10000) == 0) {

				keyCode = boardCells[currentLevel] & 0xffff;
				if (keyCode == 119) {
					flags[5] = (byte) 0;
				} else if (keyCode == 120) {
					flags[5] = (byte) 1;
				} else if (keyCode == 121) {
					flags[5] = (byte) 2;
				} else if (keyCode == 122) {
					flags[5] = (byte) 3;
				}
				if (altMode) {
					enterScreen(22);
					return;
				}

				startEncounter(flags[5], flags[2], flags[3], flags[4], (byte) -1);
			}
			return;
		} else if (gameMode == 22) {
			flags[7] = (byte) (currentLevel - 1);

			startEncounter(flags[5], flags[2], flags[3], flags[4], flags[7]);
			return;
		} else if (gameMode == 17) {
			if (keyCode >= 0x7f && keyCode < 130) {

				flags[6] = (byte) (currentLevel - 1);
				clearBonusFlag(flags[6]);

				if (flags[189 + flags[6]] == -1) {
					enterScreen(SM_SETUP);
				} else {
					enterScreen(18);
				}
				return;
			}
		} else if (gameMode == 18) {
			// The screen is popped before the key is examined, so even an unmatched key leaves
			// mode 18.
			popState();
			switch (keyCode) {
			case 90:
				enterScreen(19);
				return;
			case 91:
				clearSlot(flags[6]);
				enterScreen(SM_SETUP);
				return;
			}
		} else if (gameMode == 19) {
			byte slot = flags[6];
			switch (keyCode) {

			case 92: {
				byte preset = flags[186 + slot];
				flags[2] = flags[189 + flags[6]];
				// keyMap has three rows, so slot must be 0 to 2. Each row holds four (flags[4],
				// flags[5]) pairs, so preset must be 0 to 3. For example, slot 1 with preset 2
				// reads keyMap[1][4] = 0 and keyMap[1][5] = 1.
				flags[4] = keyMap[slot][preset * 2];
				flags[5] = keyMap[slot][preset * 2 + 1];
				startEncounter(flags[5], flags[2], flags[3], flags[4], (byte) -1);
				break;
			}
			case 93:
				enterScreen(SM_TITLE);
				break;
			}
			// The countdown is reset whichever key was pressed, including keys that match no case.
			countdown = -1;
			countdownSteps = 5;
			needsRedraw = true;
			return;
		} else if (gameMode == 12) {
			if (keyCode == 6) {
				if (helpShown) {
					helpShown = false;
				} else if (!(bonusSlotA == -1 && bonusSlotC == -1 && bonusSlotB == -1 && bonusSlotD == -1)) {
					resetBlink();
					helpShown = true;
				}

				needsRedraw = true;

				if (!helpShown) {
					if ((cheat) && (flags[22] == 0)) {
						// Four bytes flags[17..20] are joined big-endian into one int. For
						// example, 0x00, 0x1B, 0x77, 0x40 gives 0x1B7740 = 1,800,000, which
						// exactly meets 30 * 60 * 1000.
						int playTime = ((flags[17] & 255) << 24) | ((flags[18] & 255) << 16) | ((flags[19] & 255) << 8)
								| (flags[20] & 255);

						boolean playedLongEnough = (playTime >= (30 * 60 * 1000));
						boolean reachedEnd = (flags[4] >= 7) && (flags[5] >= 2);

						if (playedLongEnough && reachedEnd) {
							// Setting flags[22] means screen 21 is reached this way at most once,
							// because the check above requires flags[22] == 0.
							flags[22] = 1;

							setScreen(21, 1);

						} else {
							popState();
							popState();

							autoSave();
						}
					} else {
						popState();
						popState();

						autoSave();
					}
				}
				soundOn = false;
				return;
			}
		} else if (gameMode == 20) {
			if (altMode) {
				if (keyCode == 97) {
					popState();
					startEncounter(flags[5], flags[2], flags[3], flags[4], flags[7]);
					return;
				}
			} else {
				if (keyCode == 93) {
					clearSlot(flags[6]);
					popState();
					popState();

					autoSave();
					return;

				}
			}
		} else if (gameMode == 21) {
			setScreen(5, 1);
			if (keyCode == 1) {
				startSplash();
			} else {
				autoSave();
			}
			return;
		} else if (gameMode == 23) {
			switch (keyCode) {
			case 14:
			case 15:
			case 22:
				enterScreen(24);
				return;
			case 13:
				confirm();
				return;
			}

		}
	}

	/**
	 * Handles the commands shared by all screens; returns false when the key is
	 * left to the current screen.
	 */
	private static boolean handleCommand2(int keyCode) throws Exception {
		switch (keyCode) {
		case 0:
			confirm();
			break;
		case 3:
		case 5:
		case 7:
			processInput();
			break;
		case 16:
			toggleSound();
			break;
		case 17:
			break;
		case 28:
			cycleLanguage();
			break;
		default:
			return false;
		}
		return true;
	}

	private static void confirm() throws Exception {
		if (gameMode == 10) {
			releaseImages();

			startGame(false, true);
			return;
		}
		if (gameMode == 23) {

			updateSave();
		} else if (gameMode == 20) {

			autoSave();
		}
		needsRedraw = true;
		popState();
	}

	private static void autoSave() {
		// Plays sound 0 only when sound is on and state is 2. A failure during playback is
		// ignored.
		if (!DataReader.sound)
			return;

		if (state != 2)
			return;
		try {
			DataReader.playSound(0, 0, 3);
		} catch (Exception e) {
		}
	}

	/**
	 * A failure while loading profile 0 is dropped, so startEncounter goes on regardless.
	 */
	private static void resetProgress() {
		try {
			DataReader.loadProfile(0);
		} catch (Exception e) {

		}
	}

	private static void processInput() throws Exception {
		int keyCode;

		// Entries marked with bit 0x10000 are ignored.
		if (((keyCode = boardCells[currentLevel]) & 0x10000) != 0) {
			return;
		}
		// boardCells holds the title at index 0, entries from 1 to length-3, and two soft keys in
		// the last two cells. With three cells or fewer there is no entry, so 0xFFFE is sent, and
		// it matches no command.
		if (boardCells.length <= 3) {

			keyCode = 0xfffe;
		}

		// While a list is active, a press only starts an 8-step cooldown. The command runs only
		// once cooldown has reached -2, and it is set to -1 before handleKey so that check does
		// not swallow the key.
		if (listActive) {
			if (cooldown != -2) {
				cooldown = 0x08;
				return;
			}
			cooldown = -1;
		}
		handleKey(keyCode);
	}

	private static void restartLevel() {
		state = -1;
		syncRecord(true);
	}

	private static void openUrl() {
		syncRecord(true);
		try {
			((MIDlet) GloftRKRT.midlet).platformRequest(splashUrl);
		} catch (Exception e) {
		}
		state = -1;
	}

	/**
	 * Switches to the next of the six languages.
	 */
	private static void cycleLanguage() {
		// flags[1] wraps within 0 to 5. drawIcon relies on this range when it picks textData[29 +
		// flags[1]].
		flags[1]++;
		if (flags[1] == 6) {
			flags[1] = 0;
		}

		loadChunks(0);
		setResource(-1);
		needsRedraw = true;
		syncRecord(true);
	}

	private static boolean detectLocale() {
		String s = null;
		try {
			s = System.getProperty("microedition.locale");
			s = s.toUpperCase();
			if (s != null) {
				for (int i = 0; i < 6; i++) {
					// The first two characters of the upper-cased locale are compared with the
					// two-letter codes in textData[35] to textData[40]. The index of the match
					// becomes flags[1].
					if (s.charAt(0) == textData[35 + i][0] && s.charAt(1) == textData[35 + i][1]) {
						flags[1] = (byte) i;
						return true;
					}
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	private static void toggleSound() throws Exception {

		DataReader.sound = !DataReader.sound;

		clearKeys();

		if (state == 2) {
			if (DataReader.sound) {
				if (gameMode == 9) {
					autoSave();
					needsRedraw = true;
					return;
				}
			} else {
				DataReader.stopSound(0);
			}
		}
		needsRedraw = true;
	}

	private static void startEncounter(byte color, byte slotA, byte slotB, byte slotC, byte slotD) {

		resetProgress();

		flags[5] = color;
		flags[2] = slotA;
		flags[3] = slotB;
		flags[4] = slotC;
		// A slotD of -1 stands for the default value 2.
		flags[7] = slotD != -1 ? slotD : (byte) 2;

		// Remember the choice for the next start
		flags[9] = flags[2];
		flags[10] = flags[3];
		flags[11] = flags[4];
		flags[12] = flags[5];
		flags[13] = flags[7];

		// flags[8] records which path led here: 1 for altMode, 2 for ended, 3 otherwise when
		// soundOn is false. When soundOn is true (a replay), the recorded path's screens are
		// entered again in order.
		if (altMode) {
			flags[8] = 1;
		} else if (ended) {
			flags[8] = 2;
		} else if (!soundOn) {
			flags[8] = 3;
		} else {
			if (flags[8] == 1) {
				altMode = true;
				enterScreen(11);
				enterScreen(14);
				enterScreen(15);
				enterScreen(16);
				enterScreen(22);
			} else if (flags[8] == 2) {
				ended = true;
				enterScreen(11);
				enterScreen(17);
				enterScreen(19);
			} else {
				enterScreen(14);
				enterScreen(15);
				enterScreen(16);
			}
		}

		clearHoverFlag(flags[4]);

		setTranslation(flags[4], flags[5]);

		pushState();

		needsRedraw = true;
		state = 3;

		combo = 0;
	}

	/**
	 * Draws the screen of the current game mode.
	 */
	private static void updateScreen() {
		if (pendingSelect == 1 && gameMode == SM_MAIN_MENU) {
			needsRedraw = true;
		}
		// pendingSelect is cleared after drawing. When it was set, the next frame redraws fully.
		updateBlink(8, 300);

		if (gameMode == 1 || gameMode == 24 || gameMode == 25 || gameMode == 2) {
			if (needsRedraw) {
				drawDialog();
			}
		} else if (gameMode == 3) {
			drawLoading();
		} else if (gameMode == SM_MAIN_MENU) {
			drawMenu();
		} else if (gameMode == SM_LOGO) {
			drawIntro();
		} else if (gameMode == SM_LEVEL_COMPLETE) {
			drawIntro2();
		} else if (gameMode == SM_CREDITS) {
			drawCredits();
		} else if (gameMode == SM_RESULT_SCR) {
			drawResultScreen();
		} else if (gameMode == 10) {
			drawSelection();
		} else if (gameMode == 15) {
			drawSetup();
		} else if (gameMode == SM_SETUP) {
			drawSelectedItems();
		} else if (gameMode == 13) {
			drawOptionsPage();
		} else if (gameMode == SM_RATING) {
			drawRating();
		} else if (gameMode == 22) {
			drawTitleScreen();
		} else if (gameMode == 17) {
			drawLevelSelect();
		} else if (gameMode == 19) {
			drawScoreScreen();
		} else if (gameMode == 20) {
			drawResultPanel();
		} else if (gameMode == 21) {
			drawMessage();
		} else if (gameMode == 12) {
			drawSelectedCells();

		} else {
			drawDefault();
		}

		needsRedraw = false;
		if (pendingSelect != -1) {
			pendingSelect = -1;
			needsRedraw = true;
		}
	}

	private static void drawIntro() {
		drawClipOffset(screenGraphics, 0, 0, 130, 130);

		drawProgressBar(0, 0, 130, 130);

		int POSX_Y_BARR = 64;
		drawMenuBox(65, 65, POSX_Y_BARR, 513, POSX_Y_BARR, 1, 3);

		drawSlotIcons(boardCells[boardCells.length - 2], boardCells[boardCells.length - 1], 0, (130), (130),
				POSX_Y_BARR);
	}

    /**
     * Draws a dialog screen with its text and soft-key labels.
     */
    private static void drawDialog() {
		drawClipOffset(screenGraphics, 0, 0, 130, 130);


		int barPosition = 258;
        byte[] usedArray;

        if (gameMode != 24 && gameMode != 25) {
    		clearRect(0, 0, 130, 130);
        } else {
            barPosition = 64;

    		drawProgressBar(0, 0, 130, 130);
        }

        if (currentStage() == 50) {
            usedArray = fontData;
            resetBuffer(textData[51]);
            appendChar(' ');
            appendBytes(textData[boardCells[0]]);
        } else if (currentScreenMode() == 10) {
            usedArray = fontData;
            resetBuffer(textData[221]);
            appendChar(' ');
            appendBytes(textData[boardCells[0]]);
        } else {
            usedArray = textData[boardCells[0]];
        }

    	drawSprite(usedArray, 64, 65, 65, 3, 124);

        drawSlotIcons(boardCells[boardCells.length - 2], boardCells[boardCells.length - 1], 0, (130), (130),
                barPosition);
    }

    private static void drawMessage() {
        int n = 513;

        if (needsRedraw) {
    		drawClipOffset(screenGraphics, 0, 0, 130, 130);
    		clearRect(0, 0, 130, 130);
    		drawSprite(textData[boardCells[0]], n, 65, 65, 3, 124);
            drawSlotIcons(boardCells[boardCells.length - 2], boardCells[boardCells.length - 1], 0, (130), (130),
                    258);
        }
    }

	/**
	 * Blinks the loading text every TIME_LOAD milliseconds.
	 */
	private static void drawLoading() {

		if (needsRedraw) {
			clearRect(0, 0, 130, 130);
		}
		// Blinks every TIME_LOAD ms. In the off phase the text is cleared with a 1-pixel margin.
		// For example, w = 40 and h = 10 clear (44, 98, 42, 12).
		if ((TIME_LOAD < (startTime2 - lastBlinkTime)) || needsRedraw) {
			if (TIME_LOAD < (startTime2 - lastBlinkTime)) {
				blinkOn2 = !blinkOn2;
				lastBlinkTime = startTime2;
			}
			int w = textWidth(textData[boardCells[1]], 64, 124);
			int h = spriteHeight(64);
			if (blinkOn2) {
				drawSprite(textData[boardCells[1]], 64, 65, 104, 3, 124);
			} else {
				clearRect(65 - (w >> 1) - 1, 104 - (h >> 1) - 1, w + 2, h + 2);
			}
		}
	}

	private static void drawMenu() {
		if ((pendingSelect != -1) || needsRedraw) {
			setResource(keyToCode(boardCells[currentLevel]));
		}
		if (needsRedraw) {
			clearRect(0, 0, 130, 130);
			drawSlotIcons(boardCells[boardCells.length - 2], boardCells[boardCells.length - 1], 0, (130), (130),
					258);
		}
		if (cheat && flags[21] == 0) {
			if (hoverX != 0 || hoverY != 0) {
				drawHighlight(hoverX, hoverY);
			}

		}
		int xOffset = 2;
		// The entries move up by 6 pixels when entry 1 is shown, that is, when bit 0x20000 is
		// clear.
		int yOffset = 73 - ((boardCells[1] & 0x00020000) == 0 ? 0x06 : 0x00) - 0x00;

		int POSX_Y_BARR = 0x40;
		drawMenuBox(xOffset, yOffset, POSX_Y_BARR, 513, POSX_Y_BARR, 4, 3);
		if (cheat && flags[21] == 0) {
			drawItemIcon(hoverX, hoverY, true);
		}
	}

	private static void drawDefault() {
		int keyCode;
		if ((pendingSelect != -1) || needsRedraw) {
			if ((keyCode = keyToCode(boardCells[currentLevel])) != 0xffffffff) {
				setResource(keyCode);
			}
		}
		if (needsRedraw) {
			drawClipOffset(screenGraphics, 0, 0, 130, 130);
			clearRect(0, 0, 130, 130);
			drawSlotIcons(boardCells[boardCells.length - 2], boardCells[boardCells.length - 1], 0, (130), (130),
					258);
		}

		int POSX_Y_BARR = 0x40;
		drawMenuBox(65, 65, POSX_Y_BARR, 513, POSX_Y_BARR, 1, 3);
	}

	/**
	 * Draws the menu entries of boardCells centred around the given position.
	 * Without a full redraw only the entries whose selection changed are
	 * redrawn.
	 */
	private static void drawMenuBox(int y_barr, int x, int i_colorTitle, int i_colorDrawText, int i_colorTitleBox,
			int align, int p5) {
		int color;
		int length;
		if (needsRedraw || pendingSelect != -1) {
			int height = fontSprites[fontIndex(i_colorTitle)].height() + p5;
			// The list is centred on x. For example, with height 12 and lineCount 4, n3 = 36, so x
			// = 65 moves to 47 and the entries sit at 47, 59, 71 and 83.
			int n3 = (height * (lineCount - 1));
			x = (x - (n3 >> 1));
			int n4 = -1;

			// Without a full redraw, only the entries that are current or pending are cleared
			// before repainting.
			if (!needsRedraw) {

				for (int k = 1; k <= boardCells.length - 3; ++k) {
					if ((boardCells[k] & 0x00020000) == 0) {
						n4++;

						if (k == currentLevel || k == pendingSelect) {
							drawIcon(boardCells[k] & 0x0000FFFF);
							if (k == pendingSelect) {
								color = i_colorDrawText;
							} else {
								color = i_colorTitle;
							}
							length = x + (n4 * height);
							drawCenteredText(fontData, color, y_barr, length, align);

						}
					}
				}
			}
			// 0xFFFE in boardCells[0] means there is no title panel.
			if (boardCells[0] != 0xFFFE) {
				drawPanel(3, x - height, 124, n3 + (height << 1) - p5, 513, boardCells[0] & 0x0000FFFF);
			}
			n4 = -1;
			for (int k = 1; k <= boardCells.length - 3; ++k) {
				int i2;
				int n5;

				n5 = (i2 = boardCells[k]) & 0x0000FFFF;
				if ((i2 & 0x00020000) == 0) {
					n4++;
					drawIcon(n5);
					color = i_colorDrawText;

					if (k != currentLevel) {
						// Entry 44 is always drawn in colour 512. Its position is stored in hoverX
						// and hoverY for drawHighlight and drawItemIcon.
						if (n5 == 44) {
							color = 512;

						} else if ((i2 & 0x00010000) == 0) {
							color = i_colorTitle;

						} else {
							color = i_colorTitleBox;

						}
					}

					length = x + (n4 * height);

					drawSprite(fontData, color, y_barr, length, align | 2, 0);
					if (n5 == 44) {
						hoverX = y_barr + spriteWidth(color) + 6;

						if (align == 1) {
							hoverX = hoverX - (spriteWidth(color) >> 1);
						} else if (align == 0x08) {
							hoverX = hoverX - (spriteWidth(color) << 1);
						}

						hoverY = length - 4;

					}
				}
			}
			pendingSelect = -1;
		}
	}

	/**
	 * Clears the area behind a text drawn at the given position.
	 */
	private static void drawCenteredText(byte[] text, int color, int x, int y, int xAlign) {
		int offset;
		int width = textWidth(text, color, 0);
		int height = spriteHeight(color);
		if (xAlign == 1) {
			offset = -(width >> 1);
		} else if (xAlign == 4) {

			offset = 0;

		} else {
			offset = -width;
		}
		// The cleared area reaches 1 pixel left of the text, 4 pixels above its top half and 3
		// pixels past its width.
		clearRect((x + offset) - 1, (y - (height >> 1)) - 4, width + 0x03, height + 0x04);
	}

	/**
	 * Builds the text of a menu entry, adding the current value for toggles.
	 */
	private static void drawIcon(int id) {
		int arrowId = 0;
		switch (id) {
		case 16: {
			// Toggle entries get textData[11] followed by the text for their current value. Other
			// ids use their own text unchanged.
			arrowId = DataReader.sound ? 18 : 19;
			break;
		}
		case 17: {
			arrowId = musicOn ? 18 : 19;
			break;
		}
		case 50:
			arrowId = 54 + flags[0];
			break;
		case 28:
			arrowId = 29 + flags[1];
			break;
		default:
			resetBuffer(textData[id]);

			return;

		}
		resetBuffer(textData[id]);
		appendBytes(textData[11]);

		appendBytes(textData[arrowId]);
	}

	private static void drawSlotIcons(int slotA, int slotB, int x0, int x1, int y, int yBarr) {
		// The low half 65534 (0xFFFE) marks an empty soft key, and bit 0x20000 hides it.
		if (((slotA & 0x0000FFFF) != 65534) && ((slotA & 0x00020000) == 0)) {
			drawSprite(textData[slotA], yBarr, x0 + 3, y + 2, 32 | 0x04, 0);
		}
		if (((slotB & 0x0000FFFF) != 65534) && ((slotB & 0x00020000) == 0)) {
			drawSprite(textData[slotB], yBarr, x1 - 3, y + 2, 32 | 8, 0);
		}
	}

	private static void drawPanel(int x, int y, int w, int h, int n5, int drawIconContent) {
		// Width and height are reduced by 2 so the double lines stay inside the requested box.
		h -= 2;
		w -= 2;
		screenGraphics.setColor(0xF80008);
		drawDoubleHLine((x + 0), (x + w - 0), y);

		drawDoubleHLine(x + 0, x + w - 0, y + h);
		drawDoubleVLine(x, (y + 0), (y + h - 0));
		drawDoubleVLine(x + w, (y + 0), (y + h - 0));
		if (n5 != -1 && drawIconContent != 65534) {
			textWidth(textData[drawIconContent], n5, 0);
			drawSprite(textData[drawIconContent], n5, x + (w >> 1), y + 3, 0x01 | 0x02, 0);
		}
	}
}
