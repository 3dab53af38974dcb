"""Text and screen-table literals for the pack generator (GameCanvas.java line numbers are cited).

TEXTS  -> the language pack (pack 18): one block per text id, ids 0..350 (max id read: 350, the
          last credits line, GameCanvas.java 2388 and 4943). loadPack(0) (8451-8484) reads
          `count` blocks, and initTextData (13128) makes textData[i] = decode(block i). decode (13134)
          returns the block unchanged, so a text's bytes ARE the glyph codes: plain ASCII here.
          The pack must hold at least 351 blocks (textData[350] is read).
          Part 1 of each language (loadPack(1), 7933) is loaded into packBlocks but nothing reads it:
          textData is only ever built from part 0, so the race texts (22..27, 39) come from part 0
          too. Writing the same TEXTS into part 1 is harmless.
          The help/tip pages read packBlocks[...] directly (loadHelpPage(scene), 8243-8349, ids 99..104,
          160..184); they use part 0 as well, since both callers (help screen 4979, race setup steps
          1 and 23, 7582/7799) run before loadPack(1) at step 32.

LINE BREAKS: GameCanvas itself honours no line-break byte: nothing in it scans a text for '\\n',
          '|' or the like. It only passes a wrap width (maxWidth: 124, 126, 114, 106, 92, 88, 60...;
          0/-1 = no wrap) and ends the shared buffer builtText with byte 0 (drawText 1909-1917).
          Breaking is Sprite's job: Sprite.draw/measure end a text at byte 0, start a new line at
          byte 10 ('\\n'), and wrap at the last space past maxWidth. The texts here contain no
          byte 10: multi-line pages are built from several ids (credits: one id per line; help: up
          to 7 blocks per page) plus width wrapping.
          Credits (drawCredits 4932-4970): every line 222..350 must be at least 1 byte long (byte 0
          is read), so blank lines are " ". A line of 5 bytes or less advances by the font height; a
          longer one advances by Sprite.lineSpacing, which Sprite.measure sets to the text's laid-out
          height and the 1-pixel gap below it. A line whose first byte is '#' (35) is drawn in font
          512; the '#' is drawn too, so no line here starts with it.

SCREENS -> pack 0 entry 4 (loadGameTables 1709-1720): byte M (= 26), then per screen: byte count,
          then count+3 shorts = [title, entry_1..entry_count, left soft key, right soft key].
          setScreen (2304) uses the row itself as menuEntries (NOT a copy, so runtime flag changes
          stay in screenMenus). handleInput (2203-2226): fire AND the right soft key run
          menuEntries[len-1]; the left soft key runs menuEntries[len-2]. 0xFFFE = none.
          The 0x10000 (locked) / 0x20000 (hidden) flags do not fit in a 16-bit short and no static
          row needs them: setScreen and the per-screen init code set them at runtime.
          NOTE for Resources.readShort: 0xFFFE is compared as 65534 (3472, 3578-3583, 2206-2222,
          4549). If readShort sign-extended, 0xFFFE would read as -2, which fails those checks, and
          nextIndex (2253-2263) would loop forever on a -2 title (bit 0x10000 set).
          Resources.readShort is unsigned big-endian, which is what this entry needs.
"""

# ---------------------------------------------------------------------------------------------
# TEXTS
# ---------------------------------------------------------------------------------------------
TEXTS = {
    # Command ids 0..7 (handleSharedCommand 3014-3035, runEntryCommand 2585-3003). Their labels are drawn as
    # soft keys by drawSoftKeys (3577-3585).
    0: "BACK",            # cmd 0: back (confirm -> popScreen), left soft key
    1: "YES",             # cmd 1: yes (screens 1, 2, 21, 24, 25)
    2: "NO",              # cmd 2: no
    3: "SELECT",          # cmd 3: select current entry (selectEntry); set at runtime 5385, 5504, 5767...
    4: "PRESS 5",         # screen 3 blinking entry (drawPressStart 3377-3380), allocated here (no literal read)
    5: "START",           # cmd 5: select on race-type screen 16 (race starts), 6116
    6: "NEXT",            # cmd 6: continue on results screen 12 (2925)
    7: "OK",              # cmd 7: select/skip on standings screen 19 (initStandings 6735)
    8: "ENABLE SOUND?",   # screen 1 title (drawDialog), allocated here
    9: "ARE YOU SURE?",   # screens 2 and 24 title (drawDialog 3330-3343), allocated here
    10: "LOADING...",     # packBlocks[10] -> loadingText, loading-screen caption (8482, 6989-6990)
    11: ": ",             # label separator, appended after labels (3572, 5387, 6303...)
    12: ",",              # thousands separator, only byte [0] is used (1874)
    13: "CONTINUE",       # main menu: replay last race setup (2747); pause: resume (2996-3002)
    14: "RESTART",        # pause: restart race (via screen 24, 2641-2649)
    15: "EXIT GAME",      # main menu / pause: exit (2738, 2650)
    16: "SOUND",          # toggle, drawn "SOUND: ON/OFF" (buildEntryText 3549-3553)
    17: "MUSIC",          # toggle (musicOn), always hidden on screens 9/23 (2425-2431)
    18: "ON",             # toggle value (3552)
    19: "OFF",            # toggle value
    20: "PTS",            # points label / suffix (5402, 5409, 6319, 6332, 6429...)
    21: "TIME",           # results time label (6317)
    # 22 is read twice: the caption under the title banner in state 0 (12269, font 34) and the
    # pause entry "quit race" (2996-3000; 24 -> 2656 -> back to the main menu via 12357-12359).
    22: "MAIN MENU",
    23: "GO!",            # countdown caption (12469)
    24: "FINISH",         # finish board title (9201); also the screen 3 start command id (2714-2718)
    # 25 is read twice: "unlock at" above the point figure on locked entries (5396, 5527, 6129,
    # 6689) and the blinking prompt on the finish board (9232).
    25: "UNLOCK AT",
    26: "COMPLETE",       # "COMPLETE: 45%" (5810, 6433)
    27: "LEFT",           # race type 3 counter label (9777)
    28: "LANGUAGE",       # options entry, drawn "LANGUAGE: <29+lang>" (3560); screen 0 title
    # 29..34: language names (buildEntryText 29 + flags[1], 3561; screen 0 entries -> flags[1]).
    29: "ENGLISH", 30: "FRANCAIS", 31: "DEUTSCH", 32: "ITALIANO", 33: "ESPANOL", 34: "PORTUGUES",
    # 35..40: locale codes. detectLocale (3140-3160) compares the first 2 bytes with the upper-cased
    # microedition.locale. 39 is also the time-bonus label drawn in race type 2 (12474), so its
    # first two bytes "TI" match no real locale: language 4 is never auto-detected, only chosen.
    35: "EN", 36: "FR", 37: "DE", 38: "IT",
    39: "TIME BONUS",
    40: "PT",
    41: "QUICK RACE",     # main menu (2759)
    42: "PLAY MODES",     # main menu -> screen 11 (2753)
    43: "OPTIONS",        # main menu -> screen 9 (2756)
    44: "MORE GAMES",     # main menu -> state 5 (2744); drawn in font 512 (3489)
    45: "CREDITS",        # -> screen 6 (2741, 2790)
    46: "TIME TRIAL",     # screen 11: alternate mode (2799)
    47: "CUP",            # screen 11: cup mode (2804)
    48: "RECORDS",        # options -> screen 7 (2787); records title (5181)
    49: "RESET DATA",     # options -> screen 2 (2777)
    50: "DIFFICULTY",     # options -> screen 2 (2780), drawn "DIFFICULTY: <54+d>"; screen 4 title
    51: "PROGRESS WILL BE LOST.",  # screen 2 prefix when the entry below is 50 (3329-3333)
    52: "HELP",           # -> screen 8 (2762, 2784)
    53: "PAUSE",          # screen 23 title, allocated here
    54: "EASY", 55: "NORMAL", 56: "HARD",   # screen 4 entries -> flags[0] (2722-2733); 3557
    57: "CHOOSE RACER",   # screen 14 title (5380)
    58: "PROFILE",        # screen 14 description label (5386)
    59: "CHOOSE KART",    # screen 13 title (5540)
    60: "SPEED", 61: "ACCEL", 62: "GRIP",   # kart ratings (5510-5519)
    63: "CHOOSE TRACK",   # screen 15 title (5808)
    64: "RACE TYPE",      # screen 16 title (6105)
    65: "BEST",           # record label (6120, 6272)
    66: "---",            # no record yet (6239, 6254)
    67: "TIME TRIAL",     # screen 22 title (6268)
    # 68..70: screen 22 entries (alternate-mode option -> flags[7], default 2, which the race
    # loader takes as the index of the last lap: 1 to 3 laps); drawn in font 513 (6269). Ids
    # allocated here.
    68: "1 LAP", 69: "2 LAPS", 70: "3 LAPS",
    71: "", 72: "", 73: "", 74: "",
    75: "RESULTS",        # screen 12 title (6301)
    76: "WELL DONE!",     # unlock page title (6365), screen 20 caption (6614), hint on cup end (6741)
    77: "TOTAL",          # results footer (6425)
    78: "POSITION",       # (6302)
    79: "REWARD",         # (6344)
    80: "BONUS",          # previous rank bonus (6329)
    81: "",
    82: "NEW TRACK!",     # unlock notices, width 92 (6374-6404), one for each new unlock
    83: "NEW KART!",
    84: "NEW RACE TYPE!",
    85: "NEW RACER!",
    86: "NEW CUP!",
    87: "CHOOSE CUP",     # screen 17 title (6668)
    88: "STANDINGS",      # screen 19 header (6800)
    89: "PTS",            # cup points suffix (6609, 6749, 6848)
    90: "CONTINUE CUP",   # screen 18 (2892)
    91: "NEW CUP",        # screen 18 (2895)
    92: "NEXT RACE",      # screen 19 right soft key (6782, 2903)
    93: "END CUP",        # screen 19 after the last race (6780 -> screen 2) and screen 20 (6584, 2976)
    94: "RACE LOST! RETRY?",  # screen 25 title, allocated here
    95: "BEST LAP",       # screen 20, time trial (6599)
    96: "SCORE",          # screen 20, cup (6605)
    97: "AGAIN",          # screen 20, time trial right soft key (6581, 2971)
    98: "THANKS FOR PLAYING! SEE MORE GAMES?",  # screen 21 title (drawMessage 3356), allocated
    # 99..104: racers (screen 14 entries, 5406; help pages 6-8 labels, 8315-8336)
    99: "ACE", 100: "BOLT", 101: "COBRA", 102: "DUKE", 103: "EDDY", 104: "FOX",
    # 105..110: karts (screen 13 entries, 5544)
    105: "ROCKET", 106: "BUGGY", 107: "HOT ROD", 108: "TANK", 109: "HOVER", 110: "DRAGSTER",
    # 111..118: tracks (screens 7/15 entries, 5194, 5826, 6108, 6270, 6680); 118 = bonus track
    111: "MEADOW", 112: "BEACH", 113: "FOREST", 114: "DESERT",
    115: "CANYON", 116: "SNOWFIELD", 117: "VOLCANO", 118: "SKY CASTLE",
    # 119..122: race types (screen 16 entries -> flags[5], 2846-2867; records labels 5201/5208)
    119: "RACE", 120: "REVERSE", 121: "TIME LIMIT", 122: "DUEL",
    # 123..126: race type descriptions, font 258, width 124/120 (6119, 6271)
    123: "BEAT 4 RIVALS TO THE LINE",
    124: "THE TRACK RUN BACKWARDS",
    125: "BEAT THE CLOCK, GRAB BONUSES",
    126: "ONE RIVAL: HIT MORE TARGETS",
    # 127..129: cups (screen 17 entries -> flags[6], 2874-2885; titles 2362, 6595, 6669, 6799)
    127: "BRONZE CUP", 128: "SILVER CUP", 129: "GOLD CUP",
    # 130..145: entry hints (entryHintId 2447-2503 -> setText). setText (3900) only stores/measures
    # them; nothing draws currentText.
    130: "RACE AGAIN, SAME SETUP",   # 13
    131: "ONE RACE, YOUR PICK",      # 41
    132: "CUP OR TIME TRIAL",        # 42
    133: "DISCOVER MORE GAMES",      # 44
    134: "SOUND, LANGUAGE, MORE",    # 43
    135: "WHO MADE THE GAME",        # 45
    136: "LEAVE THE GAME",           # 15
    137: "WIN A 4-RACE CUP",         # 47
    138: "RACE FOR BEST TIMES",      # 46
    139: "SOUND ON OR OFF",          # 16
    140: "MUSIC ON OR OFF",          # 17
    141: "CHANGE DIFFICULTY",        # 50
    142: "CHANGE LANGUAGE",          # 28
    143: "BEST TIMES PER TRACK",     # 48
    144: "ERASE ALL PROGRESS",       # 49
    145: "HOW TO PLAY",              # 52
    # 146..158: per-screen hints (setText calls)
    146: "LOCKED: EARN POINTS",      # 5393, 5523, 6125, 6686
    147: "CHOOSE YOUR LANGUAGE",     # screen 0 (2320)
    148: "CHOOSE DIFFICULTY",        # screen 4 (2333)
    149: "PICK A RACER",             # screen 14 (5384)
    150: "PICK A KART",              # screen 13 (5503)
    151: "PICK A TRACK",             # screen 15 (5756)
    152: "NO TRACK OPEN YET",        # screen 15, track 0 locked (5751)
    153: "PICK A RACE TYPE",         # screen 16 (6115)
    154: "PICK A TRIAL TYPE",        # screen 16 in time trial (6112)
    155: "PICK AN OPTION",           # screen 22 (2350)
    156: "PICK A CUP",               # screen 17 (6672)
    157: "GO ON OR START OVER",      # screen 18 (2363)
    158: "ON TO THE NEXT RACE",      # screen 19 (6743)
    159: "",
    # 160..184: help and loading-tip pages (loadHelpPage 8243-8349, drawn by drawHelpPage
    # 5007-5121, font 258, width 106 on help / 124 on the race loading screen). One block per
    # paragraph; keep each to 1-2 wrapped lines.
    160: "BOXES GIVE YOU AN ITEM",        # page 3, with item icon 1
    161: "PRESS 5 TO USE IT",             # page 3, icon 6
    162: "BOOST: A BURST OF SPEED",       # page 4, icon 2
    163: "SHIELD: BLOCKS ONE HIT",        # page 4, icon 4
    164: "MISSILE: HITS A RIVAL",         # page 5, icon 3; the race hint, font 64 unwrapped
    # 165..170: racer descriptions (screen 14, 5390, width 123; help pages 6-8 with 99..104)
    165: "FAST BUT LIGHT",
    166: "STRONG AND HEAVY",
    167: "GOOD ALL-ROUNDER",
    168: "GREAT HANDLING",
    169: "QUICK STARTER",
    170: "TOP SPEED KING",
    # page 2 (HUD): 175 top, 171 second, 173 left of the icon, 172 right (both 35 px wide), 174 bottom
    171: "WATCH THE MAP",
    172: "LAP",
    173: "RANK",
    174: "FINISH TOP 3 FOR POINTS",
    175: "RACE SCREEN",
    # pages 0/1 (keypad picture): 179/178 above it, 177/176 below it, 180/181 at the bottom
    176: "1/2/3/5: USE ITEM",
    177: "4/6: STEER  8: BRAKE",
    178: "ACTIONS",
    179: "STEERING",
    180: "ARROW KEYS WORK TOO",
    181: "THE KART SPEEDS UP ITSELF",
    182: "CONTROLS",      # title of help pages 0-2
    183: "ITEMS",         # title of help pages 3-5
    184: "RACERS",        # title of help pages 6-8
    # 185..221: More Games screen 10 (runMoreGamesStep 4336-4431, readAppSetting 4461-4480,
    # renderMoreGames 4635-4770, drawPromoPage 4776-4806, drawPromoList 4808-4848).
    185: "NEW GAME",      # page 0 label (4794)
    186: "",              # never read (page 1 uses 188 and 192)
    187: "HOT GAME",      # page 2 label
    188: "TOP GAME",      # page 1 label
    # JAD PROPERTY NAMES: these ids hold the name of the JAD/manifest attribute that the code
    # looks up with getAppProperty(decodeLatin1(textData[id])) (4306, 4473-4475). The names are
    # ours: set them in the JAD to enable a page. A value shorter than 6 chars counts as absent,
    # except "DEL". Pages 0-2 and 6 show unless the value is "DEL"; pages 3-5 show only with a
    # value (isPromoLocked 4486-4501). The value is the URL opened by platformRequest (3117).
    189: "Promo-1-URL",   # JAD property name, page 0
    190: "",              # never read (slot 1 uses 192, 4465-4468)
    191: "Promo-3-URL",   # JAD property name, page 2
    192: "Promo-2-URL",   # JAD property name, page 1
    193: "GET IT NOW!",   # blinking red box on pages 0-2 (4803)
    194: "VISIT OUR SITE",        # pages 5 and 6, font 34, width 88
    195: "FOR MORE GAMES",        # page 5, font 512
    196: "PRESS 5",               # blinking red box on pages 3-6 (4702, 4748)
    197: "Promo-Web-URL", # JAD property name, page 5
    198: "SHOP",          # page 6 header (4720)
    199: "NEW GAMES",     # page 6, font 512
    200: "EVERY WEEK",    # page 6, font 34
    201: "Promo-Shop-URL",  # JAD property name, page 6
    202: "Promo-Image",   # JAD property name: value "1" makes page 6 a full-screen image (4306)
    203: "ACTION",        # page 3 header
    204: "GAME A1", 205: "GAME A2", 206: "GAME A3",   # page 3 rows 0-2, width 60
    207: "MORE ACTION",   # page 3 row 3
    # JAD property names, page 3 rows 0-3 (208 + row)
    208: "Promo-A1-URL", 209: "Promo-A2-URL", 210: "Promo-A3-URL", 211: "Promo-A4-URL",
    212: "PUZZLE",        # page 4 header
    213: "GAME B1", 214: "GAME B2", 215: "GAME B3",   # page 4 rows 0-2
    216: "MORE PUZZLE",   # page 4 row 3
    # JAD property names, page 4 rows 0-3 (217 + row)
    217: "Promo-B1-URL", 218: "Promo-B2-URL", 219: "Promo-B3-URL", 220: "Promo-B4-URL",
    221: "THE GAME WILL CLOSE.",  # screen 2 prefix when coming from screen 10 (3334-3338)
    # 222..350: credits, one line per id (setScreen 2385-2393, drawCredits 4932-4970).
    # Non-empty, blank = " ". 228 gets " " + MIDlet-Version appended (appendVersion 7322-7333).
    222: "KART RACING", 223: " ", 224: "A MIDP 2.0 GAME", 225: " ", 226: " ", 227: " ",
    228: "VERSION",
    229: " ", 230: "CODE", 231: "THE KART TEAM", 232: " ",
    233: "ART AND SOUND", 234: "PLACEHOLDERS", 235: " ",
    236: "RUNS ON", 237: "MICROEMULATOR", 238: " ",
    239: "THANKS FOR", 240: "PLAYING!",
    241: " ", 242: " ", 243: " ", 244: " ", 245: " ", 246: " ", 247: " ", 248: " ", 249: " ",
    250: " ", 251: " ", 252: " ", 253: " ", 254: " ", 255: " ", 256: " ", 257: " ", 258: " ", 259: " ",
    260: " ", 261: " ", 262: " ", 263: " ", 264: " ", 265: " ", 266: " ", 267: " ", 268: " ", 269: " ",
    270: " ", 271: " ", 272: " ", 273: " ", 274: " ", 275: " ", 276: " ", 277: " ", 278: " ", 279: " ",
    280: " ", 281: " ", 282: " ", 283: " ", 284: " ", 285: " ", 286: " ", 287: " ", 288: " ", 289: " ",
    290: " ", 291: " ", 292: " ", 293: " ", 294: " ", 295: " ", 296: " ", 297: " ", 298: " ", 299: " ",
    300: " ", 301: " ", 302: " ", 303: " ", 304: " ", 305: " ", 306: " ", 307: " ", 308: " ", 309: " ",
    310: " ", 311: " ", 312: " ", 313: " ", 314: " ", 315: " ", 316: " ", 317: " ", 318: " ", 319: " ",
    320: " ", 321: " ", 322: " ", 323: " ", 324: " ", 325: " ", 326: " ", 327: " ", 328: " ", 329: " ",
    330: " ", 331: " ", 332: " ", 333: " ", 334: " ", 335: " ", 336: " ", 337: " ", 338: " ", 339: " ",
    340: " ", 341: " ", 342: " ", 343: " ", 344: " ", 345: " ", 346: " ", 347: " ", 348: " ", 349: " ",
    350: " ",
}

# ---------------------------------------------------------------------------------------------
# SCREENS: row n = [title, entries..., left soft key, right soft key]; NONE = 0xFFFE.
# Drawn titles: drawMenuBox draws menuEntries[0] as a panel unless 0xFFFE (3471-3474); drawDialog /
# drawMessage draw it as the message (3341, 3356). Other drawers use literal ids, so there the title
# is only documentation. In dialogs, fire = right soft key = YES, like SELECT on the menus.
# ---------------------------------------------------------------------------------------------
NONE = 0xFFFE

SCREENS = [
    # 0 language choice (first start). setScreen 2319-2331; runEntryCommand 2600-2612: any non-shared id
    # sets flags[1] = selectedEntry - 1, so entries are the 6 language names in language order.
    [28, 29, 30, 31, 32, 33, 34, NONE, 3],
    # 1 "enable sound?" dialog. drawDialog 3315-3348 (title + soft keys, no entries);
    # runEntryCommand 2613-2627: 1 sound on, 2 sound off.
    [8, 2, 1],
    # 2 yes/no confirmation (meaning from the entry below it: 15, 49, 50, 93 on 19, 10).
    # runEntryCommand 2628-2696; drawDialog prefixes 51 / 221 (3329-3338).
    [9, 2, 1],
    # 3 press-start. drawPressStart 3365-3383 blinks menuEntries[1]; tickScreen 2084-2088 mask 8
    # (fire only) -> right soft key 24 -> state 6 (2714-2718).
    [NONE, 4, NONE, 24],
    # 4 difficulty choice. setScreen 2332-2335 (hint 148); runEntryCommand 2722-2733: 54/55/56 ->
    # flags[0] = selectedEntry - 1; entered with setScreen(4, 2) (2551, 2683), no stack to go back to.
    [50, 54, 55, 56, NONE, 3],
    # 5 main menu. setScreen 2401-2418: 13 hidden unless flags[8] != 0, 44 hidden unless cheat;
    # drawMenu 3405 shifts the list when entry [1] (13) shows; runEntryCommand 2735-2767. Order follows
    # the hint ids in entryHintId (130..136 = 13, 41, 42, 44, 43, 45, 15).
    [NONE, 13, 41, 42, 44, 43, 45, 15, NONE, 3],
    # 6 credits. drawCredits 4932-4970 (own title, draws only the soft keys); tickScreen 2050-2053
    # mask 1 (soft keys only).
    [45, 0, NONE],
    # 7 records. initRecords 5124-5134 / drawRecords 5136-5250 (literal title 48, tracks
    # 111+row); grid cursor, no select command. initRecords keeps the screen stack, so BACK
    # (popScreen) returns to the screen that opened the records.
    [48, 111, 112, 113, 114, 115, 116, 117, 118, 0, NONE],
    # 8 help: 9 pages, page = selectedEntry - 1 (drawHelp 4973-4984); tickScreen 2054-2057 mask 3
    # (soft keys + left/right). Entry ids are only page markers (the page header ids).
    [52, 182, 182, 182, 183, 183, 183, 184, 184, 184, 0, NONE],
    # 9 options. setScreen 2425-2431 hides 17; runEntryCommand 2776-2794 (49, 50, 52, 48, 45) plus the
    # shared 16 and 28 (3014-3035); order follows hint ids 139..145 (16, 17, 50, 28, 48, 49, 52),
    # then credits (45, handled at 2790).
    [43, 16, 17, 50, 28, 48, 49, 52, 45, 0, 3],
    # 10 More Games. handleInput() 4508-4558: fire -> selectEntry -> runEntryCommand(entry) -> screen 2
    # when a URL is set (2772-2775); left 0 -> confirm leaves (3041-3046).
    [44, 44, 0, 3],
    # 11 play modes. runEntryCommand 2795-2811 (46 time trial, 47 cup); hint order 137 (47), 138 (46).
    [42, 47, 46, 0, 3],
    # 12 race results + unlock page. drawResultPanel 6291-6414 (no entries drawn); fire -> 6
    # (runEntryCommand 2924-2968).
    [75, NONE, 6],
    # 13 kart choice. initKartScreen 5452-5480 (locks, right key reset to NONE), drawKartScreen
    # sets right 3 (5504); runEntryCommand 2820-2838: 105..110 -> flags[3].
    [59, 105, 106, 107, 108, 109, 110, 0, 3],
    # 14 character choice. initCharacterScreen 5292-5333, drawCharacterScreen sets right 3 (5385);
    # runEntryCommand 2812-2819: 99..104 -> flags[2].
    [57, 99, 100, 101, 102, 103, 104, 0, 3],
    # 15 track choice. initTrackScreen 5732-5769 sets both soft keys (0 / 3) at runtime;
    # runEntryCommand 2839-2845: 111..118 -> flags[4].
    [63, 111, 112, 113, 114, 115, 116, 117, 118, 0, 3],
    # 16 race type. initRaceTypeScreen 6001-6067, drawRaceTypeScreen sets right 5 (or 3 in time trial)
    # (6112-6116); runEntryCommand 2846-2868: 119..122 -> flags[5].
    [64, 119, 120, 121, 122, 0, 5],
    # 17 cup choice. initCupScreen 6619-6650, drawCupScreen sets right 3 (6673);
    # runEntryCommand 2874-2886: 127..129 -> flags[6].
    [87, 127, 128, 129, 0, 3],
    # 18 cup slot menu. setScreen 2361-2364 overwrites the title with 127 + flags[6];
    # drawDefault; runEntryCommand 2887-2899 (90 continue, 91 new).
    [127, 90, 91, 0, 3],
    # 19 cup standings. initStandings 6734-6755 sets left NONE / right 7, drawStandings 6775-6785 then
    # 0 / 92 or 93; no entries (7 -> selectEntry on an empty row sends 0xFFFE, which only skips
    # the countdown, 2900-2922). tickScreen 2089-2092 mask 9.
    [88, NONE, 7],
    # 20 final result. initFinalResult 6578-6587 sets right 97 (time trial) or 93 (cup);
    # drawFinalResult 6589-6617; runEntryCommand 2969-2986; left 0 -> confirm (playMenuMusic + pop, 3047-3050).
    [76, 0, 93],
    # 21 one-time promo message. drawMessage 3350-3361; runEntryCommand 2987-2994: 1 -> More Games,
    # anything else -> main menu.
    [98, 2, 1],
    # 22 time-trial option. drawAltModeScreen 6261-6289 draws the current entry (6269);
    # tickScreen 2070-2073 mask 11; runEntryCommand 2869-2873: flags[7] = selectedEntry - 1 (default 2, so 3+
    # entries).
    [67, 68, 69, 70, 0, 3],
    # 23 pause menu. drawInRaceMenu 3300-3310 (drawMenuBox, title panel); setScreen 2425-2431 hides 17;
    # hideNotify puts the cursor on entry 1 (1204-1209) = resume; runEntryCommand 2995-3003 (14/15/22 ->
    # screen 24, 13 resume), 16 shared; left 0 -> confirm -> resumeRace (resume) + pop (3043-3045).
    [53, 13, 14, 16, 17, 22, 15, 0, 3],
    # 24 in-race yes/no confirmation. drawDialog (shaded, font 64); runEntryCommand 2628-2696 with the
    # pause entry below it (14 restart, 15 exit, 22 quit race).
    [9, 2, 1],
    # 25 race lost. endGame 12393-12398; runEntryCommand 2697-2713: 1 retry, 2 quit.
    [94, 2, 1],
]

assert sorted(TEXTS) == list(range(351))
assert len(SCREENS) == 26
