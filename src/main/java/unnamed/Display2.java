/*
 * Holds the game's shared static state and drives a small phase machine: init() loads the saved
 * record, or writes a fresh one, and update() and render() then dispatch each frame to the menu
 * screen or the running Game according to phase. Progress is kept as bitmasks per region and
 * difficulty group, with ratings and best scores in flat arrays. saveState() serializes all of it
 * in a fixed order into saveBuffer, and init() reads it back through little-endian helpers that
 * share the bufferPos cursor. The class also picks sounds by priority and runs a scrolling text
 * box, where prepareTextScroll, drawScrollList and handleScroll share the scroll fields. It draws
 * a bottom ticker through setInfoText or setResultInfo followed by drawInfo, and keeps three
 * shuffle bags for random draws.
 */
package unnamed;

import java.util.Random;

/**
 * Static game state: the current phase (0 start, 1 menu, 2 game), saved progress bits and
 * ratings with their record layout, the scrolling text box and the bottom ticker. The constructor
 * only stores the canvas.
 */
public final class Display2 {
    /**
     * Overwritten by update() from the canvas size every frame. Until the first update the
     * defaults from the static block (176 by 208) are used for layout.
     */
    static int screenWidth;
    static int screenHeight;
    private static GameScreen canvas;
    /**
     * Four fonts created by loadFonts(). Index 0 is the one the text box, ticker and title code
     * select, so loadFonts must run before any of them measure or draw text.
     */
    public static Object[] fonts;
    static Random random;
    private static GameScreen2 menu;
    private static Game game;
    /**
     * -1 until init() calls setPhase(0), then 0 for the start, 1 for the menu and 2 for a running
     * game. update() and render() switch on it.
     */
    private static int phase;
    /**
     * -1 marks "no frame yet", so the first update() sees an elapsed time of 0 instead of the full
     * clock value.
     */
    private static long lastFrameTime;
    /**
     * Both soft key bytes go back to -1 on every setPhase call, so each new screen has to set them
     * again through setSoftKeys.
     */
    public static byte leftSoftKey;
    public static byte rightSoftKey;
    private static boolean vibrationOn;
    private static boolean hintsOn;
    private static int language;
    private static int recordId;
    /**
     * One 260-byte buffer is used both for loading the record in init() and for writing it in
     * saveState(). bufferPos is the shared cursor, and every read and write helper advances it.
     */
    private static byte[] saveBuffer;
    private static int bufferPos;
    /**
     * Eleven entries, -1 meaning no score recorded yet; updateBestScores keeps the minimum for
     * entries 2, 7 and 9 and the maximum for the rest.
     */
    public static int[] bestScores;
    /**
     * A count, not a bitmask. markBonusLevelWon raises it by one at a time and caps it at 12.
     */
    private static byte bonusLevelsWon;
    /**
     * One bit per region, taken from regionMasks. markPuzzleRegionSolved sets a region's bit once
     * all that region's puzzle bits are set.
     */
    private static byte solvedPuzzleRegions;
    /**
     * One bit per region. isRegionOpen tests it, and markRegionCleared sets the next region's bit
     * when a region's group 0 is completed.
     */
    private static byte openRegions;
    /**
     * Five per-region bitsets of solved puzzles, one bit per level from levelMasks, selected by
     * the switch in setPuzzleSolved and isPuzzleSolved.
     */
    private static byte solvedPuzzles0;
    private static byte solvedPuzzles1;
    private static byte solvedPuzzles2;
    private static byte solvedPuzzles3;
    private static byte solvedPuzzles4;
    /**
     * normalCleared, challengeCleared and hardCleared hold one bit per region for difficulty
     * groups 0, 1 and 2. isRegionCleared and markRegionCleared work on them.
     */
    private static byte normalCleared;
    private static byte challengeCleared;
    private static byte hardCleared;
    /**
     * Set to the last rating passed to setRegionRating or setBonusRating, whether or not that
     * rating beat the stored best.
     */
    public static short lastRating;
    /**
     * Two shorts per level slot, laid out by regionIndex. The array is allocated in resetRegions
     * with a length derived from levelCounts.
     */
    private static short[] regionRatings;
    private static short[] bonusRatings;
    private static int coins;
    /**
     * Bit set tested with hasAward. unlockAllAwards sets the value 8388607, which is the low 23
     * bits, bits 0 to 22.
     */
    private static int awards;
    private static short flagsTwo;
    /**
     * Two bits for each of the keys 1 to 3, one for a true value and one for a false value, as
     * listed in isModeFlagSet.
     */
    private static byte modeFlags;
    public static int languageCount;
    /**
     * 1-based index of the first wrapped line shown in the text box. prepareTextScrollCore resets
     * it to 1, handleScroll moves it, and drawScrollListCore reads it.
     */
    private static int scrollPos;
    private static boolean scrollable;
    /**
     * Scroll bar geometry in pixels. trackLength and thumbSize come from prepareTextScrollCore,
     * and thumbY is recomputed on every draw.
     */
    private static int trackLength;
    private static int thumbSize;
    private static int thumbY;
    private static byte selectedMode;
    private static byte selectedRegion;
    private static byte selectedLevel;
    private static byte selectedDifficulty;
    public static byte clearedDifficulty;
    public static int requestedScreen;
    public static int screenAfterNotice;
    /**
     * regionMasks gives bit i for region i (five regions). levelMasks gives bit i for level i, so
     * at most eight levels per region can be tracked in one value.
     */
    private static final int[] regionMasks;
    private static final int[] levelMasks;
    private static int[][] levelCounts;
    /**
     * Three rows by five regions of level bits. The static block fills it with -1 and resetRegions
     * zeroes it. Only rows 0 and 2 are saved and loaded.
     */
    private static short[][] clearedLevels;
    /**
     * One resource id per region. grantAwards picks one by selectedRegion, so selectedRegion must
     * be 0 to 4 when it runs.
     */
    private static final int[] awardStreams;
    private static SoundDriver soundDriver;
    private static int currentSound;
    /**
     * Each row pairs a track id (column 0) with a priority (column 1). A row index is the sound
     * number that playSound, preloadSound and isSoundActive take.
     */
    private static short[][] soundTable;
    private static int visibleLines;
    private static int totalLines;
    private static Label[] infoLines;
    /**
     * messageWidth is the length in pixels of one full ticker cycle, and scrollTicks is the
     * distance scrolled so far. drawInfo takes the remainder of one by the other.
     */
    private static int messageWidth;
    private static int scrollTicks;
    /**
     * Three shuffle bags and their counts. The count is the index of the highest slot still in the
     * bag, and each nextRandom method restores it to length - 1 when the bag empties.
     */
    private static byte[] bagA;
    private static byte[] bagB;
    private static byte[] bagC;
    private static int bagCountA;
    private static int bagCountB;
    private static int bagCountC;

    public Display2(final GameScreen display) {
        super();
        // The constructor only stores the canvas. Nothing else is set up until init() is called.
        Display2.canvas = display;
    }
    
    public final void init() {
        // These defaults stay in place only when no record exists. Otherwise the loaded values
        // replace them below.
        Display2.vibrationOn = true;
        Display2.hintsOn = true;
        Display2.language = -1;
        // resetState allocates regionRatings, bonusRatings and bestScores, and the load loops
        // below iterate over their lengths, so it must run before any reading.
        resetState();
        // With no stored record, the defaults set by resetState are written straight away, so a
        // record exists for later loads.
        if (BitmapFactory.isRecordMissing(Display2.recordId)) {
            saveState();
        }
        else {
            // field order must match saveState()
            Display2.saveBuffer = BitmapFactory.loadRecord(Display2.recordId);
            Display2.vibrationOn = readBool();
            Display2.hintsOn = readBool();
            Display2.language = readInt();
            Display2.bonusLevelsWon = readByte();
            Display2.solvedPuzzleRegions = readByte();
            Display2.solvedPuzzles0 = readByte();
            Display2.solvedPuzzles1 = readByte();
            Display2.solvedPuzzles2 = readByte();
            Display2.solvedPuzzles3 = readByte();
            Display2.solvedPuzzles4 = readByte();
            Display2.normalCleared = readByte();
            Display2.challengeCleared = readByte();
            Display2.hardCleared = readByte();
            // Only rows 0 and 2 of clearedLevels are read, interleaved per region (row 0, then row
            // 2), exactly as saveState writes them.
            for (int i = 0; i < 5; ++i) {
                Display2.clearedLevels[0][i] = readShort();
                Display2.clearedLevels[2][i] = readShort();
            }
            for (int i = 0; i < Display2.regionRatings.length; ++i) {
                Display2.regionRatings[i] = readShort();
            }
            for (int i = 0; i < Display2.bonusRatings.length; ++i) {
                Display2.bonusRatings[i] = readShort();
            }
            for (int i = 0; i < Display2.bestScores.length; ++i) {
                Display2.bestScores[i] = readInt();
            }
            Display2.coins = readInt();
            Display2.awards = readInt();
            // Game.activeFlags is kept in this record, even though the field belongs to Game, so
            // saving and loading must stay paired with resetState clearing it.
            Game.activeFlags = readInt();
            Display2.flagsTwo = readShort();
            Display2.modeFlags = readByte();
            Display2.openRegions = readByte();
        }
        SpriteBank.load(0);
        SpriteBank.load(6);
        SpriteBank.load(101);
        // Setting phase to -1 first means setPhase(0) finds no previous phase to release. The
        // switch into phase 0 itself creates nothing, and the first update() moves on to the menu.
        Display2.phase = -1;
        setPhase(0);
        // Created after the phase change and after loading. setPhase(2), shutdown, playSound and
        // stopSound all use soundDriver, so they need init() to have finished.
        Display2.soundDriver = new SoundDriver(this);
    }
    
    public static void pauseGame() {
        // Only a running game (phase 2) has anything to pause. In the start and menu phases the
        // call does nothing.
        if (Display2.phase == 2) {
            Display2.game.pause();
        }
    }
    
    public static void shutdown() {
        // Progress is written before the sound is stopped. soundDriver must already exist, so
        // shutdown is meant to follow init().
        saveState();
        Display2.soundDriver.stop();
    }
    
    public static final void loadFonts() {
        // Fonts 0 to 2 share one metrics table (resource 4) and differ only in their palette
        // resources 1 to 3. Font 3 is built from asset 5 with its own metrics, resource 6.
        Display2.fonts = new Object[4];
        final byte[] sharedMetrics = ResourceStream.loadBytes(4);
        Display2.fonts[0] = BitmapFactory.loadFont(ResourceStream.loadWithPalette(1), sharedMetrics);
        Display2.fonts[1] = BitmapFactory.loadFont(ResourceStream.loadWithPalette(2), sharedMetrics);
        Display2.fonts[2] = BitmapFactory.loadFont(ResourceStream.loadWithPalette(3), sharedMetrics);
        final byte[] metrics = ResourceStream.loadBytes(6);
        Display2.fonts[3] = BitmapFactory.loadFont(ResourceStream.loadAsset(5), metrics);
    }
    
    public static final void loadHeader() {
        final byte[] header = ArrayReader.readResource("/hdr");
        // parseHeader returns the number of languages, which is stored in languageCount.
        Display2.languageCount = BitmapFactory.parseHeader(header);
        byte language;
        // validLanguage's result is narrowed to a byte. A negative value sets language to -1 and applies
        // no direction.
        if ((language = (byte)BitmapFactory.validLanguage(Display2.language)) >= 0) {
            Display2.language = language;
            BitmapFactory.loadLanguage(language);
        }
        else {
            Display2.language = -1;
        }
        // The mode is set whether or not a stored language was accepted.
        BitmapFactory.setMode(1);
    }
    
    public static void onKeyEvent(final int keyCode) {
        // Codes 2097152 (1 << 21) and 4194304 (1 << 22) step the volume up or down by 10, and the
        // checks keep it within 0 to 100. The key is still forwarded to menu afterwards.
        if (keyCode == 2097152) {
            // The null check keeps the volume keys inert until init() has created soundDriver.
            if (Display2.soundDriver != null) {
                final int volume = SoundTrack.getInstance().getVolume();
                if (volume <= 90) {
                    SoundDriver.instance.setVolume(volume + 10);
                }
            }
        }
        else if (keyCode == 4194304 && Display2.soundDriver != null) {
            final int volume = SoundTrack.getInstance().getVolume();
            if (volume >= 10) {
                SoundDriver.instance.setVolume(volume - 10);
            }
        }
        if (Display2.menu != null) {
            Display2.menu.forwardKey(keyCode);
        }
    }
    
    public static void update(final long now) {
        if (Display2.lastFrameTime < 0L) {
            Display2.lastFrameTime = now;
        }
        // elapsed is in the same units as now. It is 0 on the first call because lastFrameTime was
        // just set to now.
        final long elapsed = now - Display2.lastFrameTime;
        final int width = Display2.canvas.getWidth();
        final int height = Display2.canvas.getHeight();
        // The canvas size is read every frame, so layout code that uses screenWidth and
        // screenHeight follows any change of canvas size from the next frame on.
        if (Display2.screenWidth != width || Display2.screenHeight != height) {
            Display2.screenWidth = width;
            Display2.screenHeight = height;
        }
        switch (Display2.phase) {
            case 0: {
                // Phase 0 lasts a single update, moving to phase 1 and creating the first menu
                // screen.
                setPhase(1);
                break;
            }
            case 1: {
                Display2.menu.tick(elapsed);
                break;
            }
            case 2: {
                // An exception from the game update is printed and swallowed, so one failing frame
                // does not stop later frames; lastFrameTime still advances after it.
                try {
                    Display2.game.update(elapsed);
                }
                catch (Exception ex) {
                    System.out.println(new StringBuffer(" ERROR @ LEVEL UPDATE  :: ").append(ex).toString());
                }
                break;
            }
        }
        Display2.lastFrameTime = now;
    }
    
    public static void startLevel(final byte mode, final byte region, final byte level, final byte difficulty) {
        // A fresh Game is built for every start, and its settings are applied before setPhase(2),
        // because setPhase(2) calls reset() on the game it finds.
        Display2.game = new Game();
        Display2.game.applyLevelSettings(mode, region, level, difficulty);
        setPhase(2);
    }
    
    public static void startTutorial(final byte goal, final byte target, final byte board) {
        Display2.game = new Game();
        // The tutorial goes through loadLevel with a first argument of 0, not through
        // applyLevelSettings, and then enters the same game phase.
        Display2.game.loadLevel((byte)0, goal, target, board);
        setPhase(2);
    }
    
    /**
     * Each digit character minus '0' indexes a glyph of sprite set 19, so value must not be negative.
     * x advances by each glyph's width, read as unsigned.
     */
    public static void drawNumber(final long value, int x, final int y) {
        final char[] chars = String.valueOf(value).toCharArray();
        final TileSet set = SpriteBank.sprites[19];
        for (int i = 0; i < chars.length; ++i) {
            final int digit = chars[i] - '0';
            final int width = set.widths[digit] & 0xFF;
            set.drawPiece(digit, x, y, 0);
            x += width;
        }
    }
    
    public static void drawText(final String text, int x, final int y) {
        // Works like drawNumber: each character minus '0' indexes a glyph of sprite set 19, so
        // only characters that map to a glyph index in that set can be drawn.
        final char[] chars = text.toCharArray();
        final TileSet set = SpriteBank.sprites[19];
        for (int i = 0; i < chars.length; ++i) {
            final int glyph = chars[i] - '0';
            final int width = set.widths[glyph] & 0xFF;
            set.drawPiece(glyph, x, y, 0);
            x += width;
        }
    }
    
    public static void render(final ImageRenderer imageRenderer) {
        // The clip is widened to the whole screen and filled with colour 0 before any phase draws,
        // so each frame starts from a cleared screen.
        imageRenderer.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
        imageRenderer.setColor(0);
        imageRenderer.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
        BitmapFactory.selectDefaultFont(imageRenderer);
        TileSet.setRenderer(imageRenderer);
        switch (Display2.phase) {
            default: {
                break;
            }
            case 0: {
                // Phase 0 lasts one update, so only the cleared screen is shown.
                return;
            }
            case 1: {
                Display2.menu.paint(imageRenderer);
                // In the menu phase the scroll hint is drawn after the menu, so it appears on top.
                GameScreen2.drawScrollHint();
                return;
            }
            case 2: {
                Display2.game.render(imageRenderer);
                break;
            }
        }
    }
    
    public static final void showMenu() {
        setPhase(1);
    }
    
    private static void setPhase(final int newPhase) {
        // Soft keys are cleared on every transition. Screens entered afterwards set their own
        // through setSoftKeys.
        Display2.rightSoftKey = (Display2.leftSoftKey = -1);
        switch (Display2.phase) {
            case 1: {
                // Leaving the menu releases its sprites. The switch reads the old phase, which is
                // why phase is assigned only at the end.
                Display2.menu.releaseSprites();
                break;
            }
        }
        switch (newPhase) {
            case 1: {
                // A new menu screen is made only when arriving from phase 0 (argument true) or
                // phase 2 (argument false).
                if (Display2.phase == 0) {
                    (Display2.menu = new GameScreen2(true)).setState(0);
                    break;
                }
                if (Display2.phase == 2) {
                    (Display2.menu = new GameScreen2(false)).setState(0);
                    break;
                }
                break;
            }
            case 2: {
                // game must already be assigned; startLevel and startTutorial create
                // it before switching. soundDriver must also exist, which holds only after init().
                Display2.soundDriver.stop();
                Display2.game.reset();
                break;
            }
        }
        Display2.phase = newPhase;
    }
    
    public static void setSoftKeys(final byte leftSoftKey, final byte rightSoftKey) {
        Display2.leftSoftKey = leftSoftKey;
        Display2.rightSoftKey = rightSoftKey;
    }
    
    public static byte[] readBytes(final int id) {
        return ResourceStream.loadBytes(id);
    }
    
    public static byte highestShopItem() {
        // Checks group 0 from region 2 downwards and returns the first cleared one. For example,
        // with regions 0 and 1 cleared it returns 1, and with none cleared it returns -1.
        int region = -1;
        if (isRegionCleared(2, 0)) {
            region = 2;
        }
        else if (isRegionCleared(1, 0)) {
            region = 1;
        }
        else if (isRegionCleared(0, 0)) {
            region = 0;
        }
        return (byte)region;
    }
    
    public static Game getGame() {
        return Display2.game;
    }
    
    /**
     * mode is 1-based. getLevelCount(i, 1) reads column 0 (6, 7, 7, 7, 8) and getLevelCount(i, 2)
     * reads column 1 (6 for every row).
     */
    public static int getLevelCount(final int region, final int mode) {
        return Display2.levelCounts[region][mode - 1];
    }
    
    /**
     * Sums one column over all five rows; totalLevelCount(1) is 35.
     */
    public static int totalLevelCount(final int mode) {
        int sum = 0;
        for (int i = 0; i < 5; ++i) {
            sum += getLevelCount(i, mode);
        }
        return sum;
    }
    
    public static void setLanguage(final int language) {
        Display2.language = language;
    }
    
    public static int getLanguage() {
        return Display2.language;
    }
    
    public static void setHints(final boolean hintsOn) {
        Display2.hintsOn = hintsOn;
    }
    
    public static boolean isHintsOn() {
        return Display2.hintsOn;
    }
    
    public static void setVibration(final boolean vibrationOn) {
        Display2.vibrationOn = vibrationOn;
    }
    
    public static boolean isVibrationOn() {
        return Display2.vibrationOn;
    }
    
    public static void setAudio(final boolean enabled) {
        SoundDriver.instance.setEnabled(enabled);
    }
    
    public static boolean isAudioOn() {
        return SoundDriver.instance.isEnabled();
    }
    
    public static boolean isSoundActive(int track) {
        // A negative index gives false; otherwise the check uses the value in column 0 of
        // soundTable.
        if (track >= 0) {
            track = Display2.soundTable[track][0];
            return Display2.soundDriver.isActive(track);
        }
        return false;
    }
    
    public static void preloadSound(final short sound) {
        // No range check is made here, so sound must be a valid row of soundTable.
        final short track = Display2.soundTable[sound][0];
        SoundDriver.instance.preload(track);
    }
    
    public static void playSound(final short sound, final int loops) {
        // A negative sound number, or a row whose track id is negative, is ignored.
        if (sound < 0 || Display2.soundTable[sound][0] < 0) {
            return;
        }
        // while a track is playing, only switch to one of equal or higher priority
        if (Display2.currentSound != -1 && SoundDriver.isBusy()) {
            if (Display2.currentSound == sound) {
                return;
            }
            // Column 1 is the priority. For example, while sound 0 (priority 2) is busy, a request
            // for sound 1 (priority 0) gives 0 - 2 < 0 and is dropped, while sound 5 (priority 2)
            // replaces it.
            if (Display2.soundTable[sound][1] - Display2.soundTable[Display2.currentSound][1] < 0) {
                return;
            }
        }
        Display2.currentSound = sound;
        final SoundDriver soundDriver = Display2.soundDriver;
        final short track = Display2.soundTable[sound][0];
        // Only pendingId and pendingLoops are set, so the driver starts the track itself.
        // currentSound records the choice so the priority check above can use it next time.
        soundDriver.pendingId = track;
        soundDriver.pendingLoops = loops;
    }
    
    public static void stopSound() {
        Display2.soundDriver.stop();
    }
    
    public static void stopLoopSound() {
        final SoundDriver soundDriver = Display2.soundDriver;
        SoundDriver.instance.halt();
        // Track 16 is the one in soundTable row 9. If it is still pending it is dropped, so it
        // does not start after the halt.
        if (soundDriver.pendingId == 16) {
            soundDriver.pendingId = -1;
        }
    }
    
    public static void loopSound(final int resId) {
        SoundDriver.instance.queueLoop(resId);
    }
    
    /**
     * Vibrates for millis milliseconds. Callers check the vibration option (isVibrationOn) first.
     */
    public static void vibrate(final int millis) {
        SoundTrack.getInstance().vibrate(millis);
    }
    
    public static short[] prepareTextScroll(final int width, final int height, final Label title, final Label body, final int titleFont, final int n4, final boolean appendValue, final int value) {
        // The numeric value becomes a decimal string suffix, used only when appendValue is true.
        String suffix = null;
        if (appendValue) {
            suffix = new StringBuffer("").append(value).toString();
        }
        return prepareTextScrollCore(width, height, title, body, titleFont, 0, appendValue, suffix);
    }
    
    public static short[] prepareTextScroll(final int width, final int height, final int titleId, final int bodyId, final int n5, final boolean appendValue, final int value) {
        String suffix = null;
        if (appendValue) {
            suffix = new StringBuffer("").append(value).toString();
        }
        // The title and body ids are passed on to the string overload, which loads the labels from
        // those ids.
        return prepareTextScroll(width, height, titleId, bodyId, 0, 0, appendValue, suffix);
    }
    
    public static short[] prepareTextScroll(final int width, final int height, final int titleId, final int bodyId, final int n5, final int n6, final boolean appendValue, final String suffix) {
        Label title = new Label();
        final Label body = new Label();
        // A titleId of -1 means no title, and the null title makes the core code keep the full
        // height for the body.
        if (titleId != -1) {
            BitmapFactory.loadLabel(titleId, title);
        }
        else {
            title = null;
        }
        BitmapFactory.loadLabel(bodyId, body);
        return prepareTextScrollCore(width, height, title, body, 0, 0, appendValue, suffix);
    }
    
    private static short[] prepareTextScrollCore(final int width, int height, final Label title, final Label body, final int titleFont, final int n4, final boolean appendValue, final String suffix) {
        new Label("");
        // A title takes one line of its font plus 3 pixels. For example, a height of 100 with a
        // 12-pixel font leaves 85.
        if (title != null) {
            BitmapFactory.selectFont(Display2.fonts[titleFont]);
            height -= BitmapFactory.getFontHeight() + 3;
        }
        BitmapFactory.selectFont(Display2.fonts[0]);
        Label text = body;
        if (appendValue) {
            text = text.append(suffix);
        }
        // Text is wrapped to the box width minus 15 pixels.
        final short[] wrapText = BitmapFactory.wrapText(text, null, width - 8 - 7, (short)Label.LINE_BREAK);
        Display2.scrollPos = 1;
        // wrapText[0] holds the number of wrapped lines
        if ((Display2.visibleLines = height / BitmapFactory.getFontHeight()) < wrapText[0]) {
            Display2.scrollable = true;
            Display2.trackLength = height - 16;
            Display2.thumbSize = Display2.trackLength * Display2.visibleLines / wrapText[0];
            Display2.thumbY = 8;
        }
        else {
            Display2.scrollable = false;
            // When everything fits, the visible count shrinks to the actual number of lines and no
            // scroll bar state is set.
            Display2.visibleLines = wrapText[0];
        }
        Display2.totalLines = wrapText[0];
        // The same wrap table has to be passed to drawScrollList and handleScroll, which read its
        // line count from entry 0.
        return wrapText;
    }
    
    public static void drawScrollList(final ImageRenderer renderer, final int x, final int y, final int width, final int height, final short[] lines, final Label title, final Label body, final int n5, final int fillColor, final int borderColor, final int align, final boolean appendValue, final int value, final boolean rect) {
        String suffix = null;
        if (appendValue) {
            suffix = new StringBuffer("").append(value).toString();
        }
        // The numeric value is passed as a decimal string suffix, as in prepareTextScroll.
        drawScrollListCore(renderer, x, y, width, height, lines, title, body, 0, 0, fillColor, borderColor, align, appendValue, suffix, rect, false);
    }
    
    public static void drawScrollList(final ImageRenderer renderer, final int x, final int y, final int width, final int height, final short[] lines, final int titleId, final int bodyId, final int n7, final int fillColor, final int borderColor, final int align, final boolean appendValue, final int value, final boolean rect, final boolean striped) {
        String suffix = null;
        if (appendValue) {
            suffix = new StringBuffer("").append(value).toString();
        }
        drawScrollList(renderer, x, y, width, height, lines, titleId, bodyId, 0, 0, fillColor, borderColor, align, appendValue, suffix, rect, striped);
    }
    
    public static void drawScrollList(final ImageRenderer renderer, final int x, final int y, final int width, final int height, final short[] lines, final int titleId, final int bodyId, final int n7, final int n8, final int fillColor, final int borderColor, final int align, final boolean appendValue, final String suffix, final boolean rect, final boolean striped) {
        Label title = new Label();
        final Label body = new Label();
        // As in prepareTextScroll, a titleId of -1 draws no title band and gives the body the full
        // height.
        if (titleId != -1) {
            BitmapFactory.loadLabel(titleId, title);
        }
        else {
            title = null;
        }
        BitmapFactory.loadLabel(bodyId, body);
        drawScrollListCore(renderer, x, y, width, height, lines, title, body, 0, 0, fillColor, borderColor, align, appendValue, suffix, rect, striped);
    }
    
    private static void drawScrollListCore(final ImageRenderer renderer, final int x, int y, final int width, int height, final short[] lines, final Label title, final Label body, final int n5, final int n6, final int fillColor, final int borderColor, final int align, final boolean appendValue, final String suffix, final boolean rect, final boolean striped) {
        new Label("");
        int anchor = 0;
        int textX = 0;
        // align selects left, centred or right alignment
        switch (align) {
            // Case 0 insets the text 4 pixels from the left edge, case 2 from the right edge; case 1
            // anchors it at half of width.
            case 0: {
                anchor = 20;
                textX = x + 4;
                break;
            }
            case 1: {
                anchor = 17;
                textX = x + (width >> 1);
                break;
            }
            case 2: {
                anchor = 24;
                textX = x + width - 4;
                break;
            }
        }
        if (rect) {
            renderer.setColor(fillColor);
            // Fill and border use width - 1, so the box covers exactly width pixels, including its
            // outline.
            renderer.fillRect(x, y, width - 1, height);
            renderer.setColor(borderColor);
            renderer.drawRect(x, y, width - 1, height);
        }
        int textY = y;
        if (title != null) {
            BitmapFactory.selectFont(Display2.fonts[0]);
            // The title band is filled in whatever colour was set last, which is borderColor when
            // rect is true.
            renderer.fillRect(x, y, width, BitmapFactory.getFontHeight() + 2);
            BitmapFactory.drawLabel(title, x + 5, y + 1, 20);
            textY += BitmapFactory.getFontHeight() + 3;
            // The body height is reduced by the same title allowance as in prepareTextScrollCore,
            // so both compute the same visible line count.
            height -= BitmapFactory.getFontHeight() + 3;
        }
        BitmapFactory.selectFont(Display2.fonts[0]);
        final int visible = height / BitmapFactory.getFontHeight();
        if (body != null) {
            Label text = body;
            if (appendValue) {
                text = text.append(suffix);
            }
            if (striped) {
                int stripY = textY;
                // The stripes start at x = 2 and span the screen width minus 4, whatever the box's
                // x and width. Each stripe is one font height tall, with a 1-pixel gap between
                // stripes.
                final int stripCount = height / BitmapFactory.getFontHeight();
                renderer.setColor(2759179);
                for (int i = 0; i < stripCount; ++i) {
                    renderer.fillRect(2, stripY, Display2.screenWidth - 4, BitmapFactory.getFontHeight());
                    stripY += BitmapFactory.getFontHeight() + 1;
                }
            }
            // The bar uses trackLength and thumbSize from the last prepareTextScroll, so that call
            // must have run for the same text and size.
            if (visible < lines[0]) {
                // scroll bar with thumb and arrows
                final TileSet set = SpriteBank.sprites[6];
                int barX = 0;
                switch (align) {
                    case 0: {
                        // For left alignment the bar sits near the right edge. For example, x = 0
                        // and width = 176 give textX = 4 and barX = 4 + 176 - 11 = 169.
                        barX = textX + width - 7 - 4;
                        break;
                    }
                    case 1: {
                        barX = textX + (width >> 1) - 2;
                        break;
                    }
                    case 2: {
                        barX = textX - 7;
                        break;
                    }
                }
                renderer.setColor(2758406);
                renderer.fillRect(barX, textY + 8, 4, Display2.trackLength);
                renderer.setColor(11769119);
                renderer.drawRect(barX - 1, textY + 8, 5, Display2.trackLength);
                // Past the last full page the thumb is pinned to the track's end. Otherwise it
                // moves in proportion: with trackLength 69, totalLines 10 and scrollPos 3, thumbY
                // = 8 + 69 * 2 / 10 = 21.
                if (Display2.scrollPos > lines[0] - visible) {
                    Display2.thumbY = 8 + Display2.trackLength - Display2.thumbSize;
                }
                else {
                    Display2.thumbY = 8 + Display2.trackLength * (Display2.scrollPos - 1) / Display2.totalLines;
                }
                renderer.fillRect(barX, Display2.thumbY + textY, 4, Display2.thumbSize);
                final int arrowX = barX - 2;
                // Tile 3 is drawn above the track only when the view is not at the first line.
                // Tile 2 is drawn below it while more lines remain past the current page.
                if (Display2.scrollPos == 1) {
                    set.drawTile(2, arrowX, textY + 8 + 3 + Display2.trackLength, 0);
                }
                else {
                    set.drawTile(3, arrowX, textY + 8 - 3, 0);
                    if (Display2.scrollPos <= lines[0] - visible) {
                        set.drawTile(2, arrowX, textY + 8 + 3 + Display2.trackLength, 0);
                    }
                }
            }
            BitmapFactory.drawWrapped(text, lines, (visible < lines[0]) ? Display2.scrollPos : 1, (visible < lines[0]) ? visible : lines[0], textX, textY, anchor);
        }
    }
    
    public static void drawRepeated(final int n, final int seq, final int length, final boolean horizontal, int x, int y) {
        final ImageRenderer renderer = TileSet.getRenderer();
        final TileSet set = SpriteBank.sprites[7];
        final int clipX = renderer.graphics.getClipX();
        final int clipY = renderer.graphics.getClipY();
        final int clipWidth = renderer.graphics.getClipWidth();
        final int clipHeight = renderer.graphics.getClipHeight();
        final int tileWidth = set.getTileWidth(seq);
        final int tileHeight = set.getTileHeight(seq, 0);
        int count = 0;
        // tiles horizontally when horizontal is set, otherwise vertically
        if (horizontal) {
            // count is one more than the whole tiles that fit, and the loop runs to count
            // inclusive, so the strip overruns its length and is trimmed by the clip. For example,
            // length 50 with 16-pixel tiles gives count 4, draws 5 tiles (80 pixels) and clips to
            // 50.
            count = length / tileWidth + 1;
            renderer.setClip(x, y, length, tileHeight);
        }
        else {
            count = length / tileHeight + 1;
            renderer.setClip(x, y, tileWidth, length);
        }
        for (int i = 0; i <= count; ++i) {
            if (horizontal) {
                set.drawTile(seq, x, y, 0);
                x += tileWidth;
            }
            else {
                set.drawTile(seq, x, y, 0);
                y += tileHeight;
            }
        }
        // The clip saved on entry is restored, so callers keep their own clipping.
        renderer.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    public static void setInfoText(final Label label) {
        (Display2.infoLines = new Label[1])[0] = label;
        Display2.messageWidth = 0;
        Display2.scrollTicks = 0;
        BitmapFactory.selectFont(Display2.fonts[0]);
        // One screen width is added to the label width, so the text scrolls fully off the left
        // before the cycle repeats. For example, a 120-pixel label on a 176-pixel screen gives a
        // cycle of 296.
        Display2.messageWidth = BitmapFactory.measureLabel(Display2.infoLines[0]) + Display2.screenWidth;
    }
    
    public static void setResultInfo(final int rating) {
        Display2.infoLines = new Label[2];
        Display2.messageWidth = 0;
        Display2.scrollTicks = 0;
        final Label footer = new Label();
        final Label message = new Label();
        // In state 3, rating below 5 shows rating + 1 and 50 * (5 - rating); for example, rating = 2 gives 3 and 150.
        // rating of 5 or more shows a label without numbers.
        if (Display2.game.getMode() == 3) {
            if (rating >= 5) {
                BitmapFactory.loadLabel(585, message);
                Display2.infoLines[0] = message;
            }
            else {
                if (rating == 0) {
                    BitmapFactory.loadLabel(605, message);
                }
                else {
                    BitmapFactory.loadLabel(584, message);
                }
                final Label first = new Label(new StringBuffer("").append(rating + 1).toString());
                final Label[] values = { first, new Label(new StringBuffer("").append(50 * (5 - rating)).toString()) };
                final Label joined = message.join(values);
                Display2.infoLines[0] = joined;
            }
            BitmapFactory.loadLabel(583, footer);
            Display2.infoLines[1] = footer;
        }
        else {
            if (rating >= 5) {
                BitmapFactory.loadLabel(588, message);
                Display2.infoLines[0] = message;
            }
            else {
                if (rating == 0) {
                    BitmapFactory.loadLabel(606, message);
                }
                else {
                    BitmapFactory.loadLabel(587, message);
                }
                // The other state shows (rating + 1) * 20000 and rating + 1; for example, rating = 2 gives 60000
                // and 3.
                final Label first = new Label(new StringBuffer("").append((rating + 1) * 20000).toString());
                final Label[] values = { first, new Label(new StringBuffer("").append(rating + 1).toString()) };
                final Label joined = message.join(values);
                Display2.infoLines[0] = joined;
            }
            BitmapFactory.loadLabel(586, footer);
            Display2.infoLines[1] = footer;
        }
        BitmapFactory.selectFont(Display2.fonts[0]);
        // The cycle covers both labels, the half-screen gap that drawInfo puts between them and
        // one more screen width of lead-in. For example, widths 100 and 80 on a 176-pixel screen
        // give 180 + 264 = 444.
        Display2.messageWidth = BitmapFactory.measureLabel(Display2.infoLines[0]) + BitmapFactory.measureLabel(Display2.infoLines[1]) + 3 * (Display2.screenWidth >> 1);
    }
    
    // draws the ticker line scrolling along the bottom of the screen
    public static void drawInfo() {
        final ImageRenderer renderer = TileSet.getRenderer();
        BitmapFactory.selectFont(Display2.fonts[0]);
        final int y = Display2.screenHeight - BitmapFactory.getFontHeight() - 1;
        // The text starts at the right edge and moves left 4 pixels per call. For example,
        // scrollTicks 8 with a cycle of 444 puts it at x = 168. messageWidth must be non-zero, so
        // setInfoText or setResultInfo has to run first.
        int x = Display2.screenWidth - Display2.scrollTicks % Display2.messageWidth;
        final int clipX = renderer.graphics.getClipX();
        final int clipY = renderer.graphics.getClipY();
        final int clipWidth = renderer.graphics.getClipWidth();
        final int clipHeight = renderer.graphics.getClipHeight();
        final int tileWidth = SpriteBank.sprites[0].getTileWidth(0);
        // The clip leaves out a border one tile wide (tile 0 of sprite set 0) on each side, and
        // covers only the band from y down to the bottom of the screen.
        renderer.setClip(tileWidth, y, Display2.screenWidth - (tileWidth << 1), Display2.screenHeight - y);
        for (int i = 0; i < Display2.infoLines.length; ++i) {
            if (i > 0) {
                // Each later line starts after the previous label's width plus half a screen
                // width.
                x += BitmapFactory.measureLabel(Display2.infoLines[i - 1]) + (Display2.screenWidth >> 1);
            }
            BitmapFactory.drawLabel(Display2.infoLines[i], x, y, 20);
        }
        Display2.scrollTicks += 4;
        renderer.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    public static void setAllNormalCleared() {
        // 31 sets all five bits, one per regionMasks entry.
        Display2.normalCleared = 31;
    }
    
    public static void setAllChallengeCleared() {
        Display2.challengeCleared = 31;
    }
    
    public static void setAllHardCleared() {
        Display2.hardCleared = 31;
    }
    
    public static void openAllBonusLevels() {
        Display2.bonusLevelsWon = 11;
    }
    
    public static void setAllPuzzlesAndNormalCleared() {
        // Sets both solvedPuzzleRegions and normalCleared.
        Display2.solvedPuzzleRegions = (Display2.normalCleared = 31);
    }
    
    public static void unlockAllAwards() {
        // Bits 0 to 22 are set here, so hasAward is true for those bits.
        Display2.awards = 8388607;
    }
    
    // draws from a shuffle bag, restarting once it is used up
    public static byte nextRandomA() {
        int index = 0;
        byte value;
        // An empty count hands out slot 0, which is the only value not yet drawn this cycle, and
        // refills the bag without moving anything. A cycle of four draws from {0, 1, 2, 3}
        // therefore returns each value once.
        if (Display2.bagCountA == 0) {
            value = Display2.bagA[Display2.bagCountA];
            Display2.bagCountA = Display2.bagA.length - 1;
        }
        else {
            // index falls between 0 and bagCountA - 1, and that slot is swapped into the top
            // position, returned and then excluded by lowering the count. For example, with count
            // 3 and index 1, slots 1 and 3 swap and the old slot 1 value is returned.
            index = Math.abs(Display2.random.nextInt()) % Display2.bagCountA;
            final byte top = Display2.bagA[Display2.bagCountA];
            Display2.bagA[Display2.bagCountA] = Display2.bagA[index];
            Display2.bagA[index] = top;
            value = Display2.bagA[Display2.bagCountA];
            --Display2.bagCountA;
        }
        return value;
    }
    
    public static byte nextRandomB() {
        int index = 0;
        byte value;
        // Same scheme as nextRandomA over bagB.
        if (Display2.bagCountB == 0) {
            value = Display2.bagB[Display2.bagCountB];
            Display2.bagCountB = Display2.bagB.length - 1;
        }
        else {
            index = Math.abs(Display2.random.nextInt()) % Display2.bagCountB;
            final byte top = Display2.bagB[Display2.bagCountB];
            Display2.bagB[Display2.bagCountB] = Display2.bagB[index];
            Display2.bagB[index] = top;
            value = Display2.bagB[Display2.bagCountB];
            --Display2.bagCountB;
        }
        return value;
    }
    
    public static byte nextRandomC() {
        int index = 0;
        byte value;
        // Same scheme over bagC, which holds three values, so a cycle is three draws.
        if (Display2.bagCountC == 0) {
            value = Display2.bagC[Display2.bagCountC];
            Display2.bagCountC = Display2.bagC.length - 1;
        }
        else {
            index = Math.abs(Display2.random.nextInt()) % Display2.bagCountC;
            final byte top = Display2.bagC[Display2.bagCountC];
            Display2.bagC[Display2.bagCountC] = Display2.bagC[index];
            Display2.bagC[index] = top;
            value = Display2.bagC[Display2.bagCountC];
            --Display2.bagCountC;
        }
        return value;
    }
    
    public static void setSelectedMode(final byte selectedMode) {
        Display2.selectedMode = selectedMode;
    }
    
    public static byte getSelectedMode() {
        return Display2.selectedMode;
    }
    
    public static void setSelectedRegion(final byte selectedRegion) {
        Display2.selectedRegion = selectedRegion;
    }
    
    public static byte getSelectedRegion() {
        return Display2.selectedRegion;
    }
    
    public static void setSelectedLevel(final byte selectedLevel) {
        Display2.selectedLevel = selectedLevel;
    }
    
    public static byte getSelectedLevel() {
        return Display2.selectedLevel;
    }
    
    public static byte regionRank(final byte region) {
        // Returns 0 when group 0 is not cleared and 1 when only group 0 is cleared. With groups 0
        // and 1 cleared the result is 2, except in the case noted below.
        if (isRegionCleared(region, 0)) {
            if (isRegionCleared(region, 1)) {
                // With groups 0 and 1 set but not group 2, returns 2 only for region = 0 or when entry
                // region - 1 has its group-2 bit, else 0.
                if (!isRegionCleared(region, 2)) {
                    return (byte)((region == 0 || isRegionCleared(region - 1, 2)) ? 2 : 0);
                }
                return 2;
            }
            else {
                return 1;
            }
        }
        else {
            return 0;
        }
    }
    
    public static byte getSelectedDifficulty() {
        return Display2.selectedDifficulty;
    }
    
    public static void setSelectedDifficulty(final byte selectedDifficulty) {
        Display2.selectedDifficulty = selectedDifficulty;
    }
    
    public static void drawFrame(final boolean drawTop) {
        final TileSet set = SpriteBank.sprites[6];
        if (drawTop) {
            // Tile 0 is drawn at the top-left corner only on request. Tile 1 is always drawn at x
            // = 0, y = screenHeight.
            set.drawTile(0, 0, 0, 0);
        }
        set.drawTile(1, 0, Display2.screenHeight, 0);
    }
    
    /**
     * region indexes regionMasks (0 to 4). A group other than 0, 1 or 2 always gives false.
     */
    public static boolean isRegionCleared(final int region, final int difficulty) {
        switch (difficulty) {
            case 0: {
                if ((Display2.normalCleared & Display2.regionMasks[region]) == Display2.regionMasks[region]) {
                    return true;
                }
                break;
            }
            case 1: {
                if ((Display2.challengeCleared & Display2.regionMasks[region]) == Display2.regionMasks[region]) {
                    return true;
                }
                break;
            }
            case 2: {
                if ((Display2.hardCleared & Display2.regionMasks[region]) == Display2.regionMasks[region]) {
                    return true;
                }
                break;
            }
        }
        return false;
    }
    
    public static boolean markRegionCleared(final int region, int level, final int difficulty) {
        int levelBits = -1;
        // When level is -1, no bit is recorded and levelBits stays -1. Every bit of -1 is
        // set, so the completion check below passes. markLevelCleared also returns -1 for an out-of-range
        // level, with the same effect.
        if (level != -1) {
            level = (levelBits = markLevelCleared(region, level, difficulty));
        }
        // Group 1 marks the region's bit straight away and returns true, without checking any
        // level bits.
        if (difficulty == 1) {
            final byte challengeCleared = Display2.challengeCleared;
            final int mask = Display2.regionMasks[region];
            final byte bit = (byte)mask;
            final byte cleared = (byte)(challengeCleared | bit);
            Display2.challengeCleared = cleared;
            return true;
        }
        // Groups 0 and 2 need bits 0 up to getLevelCount(region, 1) - 1 all set: 6 bits for entry 0, 8
        // for entry 4.
        for (int i = 0; i < getLevelCount(region, 1); ++i) {
            // For example, region 0 has 6 slots and needs bits 0 to 5 (value 63). An entry of 31
            // fails on bit 5 and returns false, with no region bit set.
            if ((levelBits & Display2.levelMasks[i]) != Display2.levelMasks[i]) {
                return false;
            }
        }
        if (difficulty == 0) {
            final byte normalCleared = Display2.normalCleared;
            final int mask = Display2.regionMasks[region];
            final byte bit = (byte)mask;
            final byte cleared = (byte)(normalCleared | bit);
            Display2.normalCleared = cleared;
            // Completing group 0 for entry region sets bit region + 1 of openRegions. Entry 4 is the last
            // and has no successor.
            if (region != 4) {
                final byte openRegions = Display2.openRegions;
                final int nextMask = Display2.regionMasks[region + 1];
                final byte nextBit = (byte)nextMask;
                Display2.openRegions = (byte)(openRegions | nextBit);
            }
        }
        else {
            // Any difficulty other than 0 or 1 reaches this branch and sets the region's bit in
            // hardCleared.
            final byte hardCleared = Display2.hardCleared;
            final int mask = Display2.regionMasks[region];
            final byte bit = (byte)mask;
            final byte cleared = (byte)(hardCleared | bit);
            Display2.hardCleared = cleared;
        }
        return true;
    }
    
    /**
     * ORs bit level into row difficulty, entry region, and returns the whole updated entry. A level above
     * getLevelCount(region, 1) returns -1 and changes nothing.
     */
    public static int markLevelCleared(final int region, final int level, final int difficulty) {
        // The range check compares against column 0 of levelCounts with >, so levels 0 through the
        // slot count pass it. The row is chosen by difficulty directly.
        if (level > getLevelCount(region, 1)) {
            return -1;
        }
        final short[] row = Display2.clearedLevels[difficulty];
        row[region] |= Display2.levelMasks[level];
        return Display2.clearedLevels[difficulty][region];
    }
    
    public static boolean isLevelCleared(final int region, final int level, final int difficulty) {
        // Same range check as markLevelCleared. A level outside it reports false and does not
        // index levelMasks.
        if (level > getLevelCount(region, 1)) {
            return false;
        }
        if ((Display2.clearedLevels[difficulty][region] & Display2.levelMasks[level]) == Display2.levelMasks[level]) {
            return true;
        }
        return false;
    }
    
    public static boolean markPuzzleRegionSolved(final int region, final int level) {
        // The updated puzzle bits of the region come back from setPuzzleSolved. Only the first six
        // bits (column 1 of levelCounts) decide completion.
        final int levelBits = setPuzzleSolved(region, level);
        // Once the first levelCounts[region][1] category bits are all set, bit region of solvedPuzzleRegions is
        // set. A -1 from setPuzzleSolved has every bit set and so also passes.
        for (int i = 0; i < Display2.levelCounts[region][1]; ++i) {
            if ((levelBits & Display2.levelMasks[i]) != Display2.levelMasks[i]) {
                return false;
            }
        }
        final byte solvedPuzzleRegions = Display2.solvedPuzzleRegions;
        final int mask = Display2.regionMasks[region];
        final byte bit = (byte)mask;
        Display2.solvedPuzzleRegions = (byte)(solvedPuzzleRegions | bit);
        return true;
    }
    
    public static boolean isRegionOpen(final int region) {
        // Region 0 starts open because resetState sets bit 0. Other regions open through
        // markRegionCleared completing group 0 on the region before.
        if ((Display2.openRegions & Display2.regionMasks[region]) == Display2.regionMasks[region]) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns the lowest index below levelCounts[region][1] whose bit is clear in levelBits, or -1 when
     * all are set.
     */
    public static byte firstUnsolvedPuzzle(final byte region, final int levelBits) {
        // For example, with levelBits 0b000111 and six puzzles, the first clear bit is 3, so it
        // returns 3.
        for (byte level = 0; level < Display2.levelCounts[region][1]; ++level) {
            if ((levelBits & Display2.levelMasks[level]) != Display2.levelMasks[level]) {
                return level;
            }
        }
        return -1;
    }
    
    public static int setPuzzleSolved(final int region, final int level) {
        // Levels above column 1 of levelCounts (6 for every region) return -1 and change nothing.
        if (level > Display2.levelCounts[region][1]) {
            return -1;
        }
        byte levelBits = 0;
        // A region outside 0 to 4 changes nothing and returns 0.
        switch (region) {
            case 0: {
                final byte updated = (byte)(Display2.solvedPuzzles0 | Display2.levelMasks[level]);
                Display2.solvedPuzzles0 = updated;
                levelBits = updated;
                break;
            }
            case 1: {
                final byte updated = (byte)(Display2.solvedPuzzles1 | Display2.levelMasks[level]);
                Display2.solvedPuzzles1 = updated;
                levelBits = updated;
                break;
            }
            case 2: {
                final byte updated = (byte)(Display2.solvedPuzzles2 | Display2.levelMasks[level]);
                Display2.solvedPuzzles2 = updated;
                levelBits = updated;
                break;
            }
            case 3: {
                final byte updated = (byte)(Display2.solvedPuzzles3 | Display2.levelMasks[level]);
                Display2.solvedPuzzles3 = updated;
                levelBits = updated;
                break;
            }
            case 4: {
                final byte updated = (byte)(Display2.solvedPuzzles4 | Display2.levelMasks[level]);
                Display2.solvedPuzzles4 = updated;
                levelBits = updated;
                break;
            }
        }
        return levelBits;
    }
    
    public static boolean isPuzzleSolved(final int region, final int level) {
        // Same range check as setPuzzleSolved, reading the same per-region byte.
        if (level > Display2.levelCounts[region][1]) {
            return false;
        }
        // A region outside 0 to 4 reports false.
        switch (region) {
            case 0: {
                if ((Display2.solvedPuzzles0 & Display2.levelMasks[level]) == Display2.levelMasks[level]) {
                    return true;
                }
                break;
            }
            case 1: {
                if ((Display2.solvedPuzzles1 & Display2.levelMasks[level]) == Display2.levelMasks[level]) {
                    return true;
                }
                break;
            }
            case 2: {
                if ((Display2.solvedPuzzles2 & Display2.levelMasks[level]) == Display2.levelMasks[level]) {
                    return true;
                }
                break;
            }
            case 3: {
                if ((Display2.solvedPuzzles3 & Display2.levelMasks[level]) == Display2.levelMasks[level]) {
                    return true;
                }
                break;
            }
            case 4: {
                if ((Display2.solvedPuzzles4 & Display2.levelMasks[level]) == Display2.levelMasks[level]) {
                    return true;
                }
                break;
            }
        }
        return false;
    }
    
    public static void markBonusLevelWon(final int level) {
        // Lives grow only when level is at least the current count, and never past 12. With 3 lives, level
        // = 3 gives 4 and level = 2 leaves 3.
        if (level < Display2.bonusLevelsWon) {
            return;
        }
        if (++Display2.bonusLevelsWon > 12) {
            Display2.bonusLevelsWon = 12;
        }
    }
    
    public static int getBonusLevelsWon() {
        return Display2.bonusLevelsWon;
    }
    
    public static int countSolvedPuzzles() {
        int count = 0;
        for (int i = 0; i < 5; ++i) {
            // getLevelCount(i, 2) reads column 1, which is 6 for every region, so the count runs
            // from 0 to 30.
            for (int j = 0; j < getLevelCount(i, 2); ++j) {
                if (isPuzzleSolved(i, j)) {
                    ++count;
                }
            }
        }
        return count;
    }
    
    /**
     * Counts set bits in rows 0 and 2 of clearedLevels over each entry's slots. Row 1 is not counted.
     */
    public static int countEarnedRatings() {
        int count = 0;
        for (int i = 0; i < 5; ++i) {
            // Each of the 35 slots can add up to 2, so the result runs from 0 to 70.
            for (int j = 0; j < getLevelCount(i, 1); ++j) {
                if (isLevelCleared(i, j, 0)) {
                    ++count;
                }
                if (isLevelCleared(i, j, 2)) {
                    ++count;
                }
            }
        }
        return count;
    }
    
    public static void setRegionRating(final int region, final int level, final int difficulty, final short rating) {
        Display2.lastRating = rating;
        final int regionIndex = regionIndex(region, level, difficulty);
        // Only a higher rating replaces the stored best. For example, a stored 3 and a new 2 leave
        // 3, but lastRating still becomes 2.
        if (Display2.lastRating > Display2.regionRatings[regionIndex]) {
            Display2.regionRatings[regionIndex] = Display2.lastRating;
        }
    }
    
    public static short getRegionRating(final int region, final int level, final int difficulty) {
        return Display2.regionRatings[regionIndex(region, level, difficulty)];
    }
    
    public static short sumRegionRating(final int region, final int difficulty) {
        short sum = 0;
        try {
            int levelsBefore = 0;
            for (int i = 0; i < region; ++i) {
                levelsBefore += getLevelCount(i, 1);
            }
            // Starts at the same base as regionIndex with level = 0 and steps by 2, so it sums one
            // mode's ratings across entry region's slots. For region = 1, difficulty = 2 it reads indices 13, 15,
            // ..., 25.
            int index = (levelsBefore << 1) + ((difficulty == 2) ? 1 : 0);
            for (int limit = getLevelCount(region, 1), j = 0; j < limit; ++j) {
                sum += Display2.regionRatings[index];
                index += 2;
            }
        }
        catch (Exception ex) {
            // An exception here, such as one from an index out of range, is printed, and the sum
            // collected so far is returned.
            System.out.println(new StringBuffer("getAdventureRegionRating:").append(ex).toString());
        }
        return sum;
    }
    
    // two entries per level: even index for mode 0, odd index for mode 2
    private static int regionIndex(final int region, final int level, final int difficulty) {
        int levelsBefore = 0;
        for (int i = 0; i < region; ++i) {
            levelsBefore += getLevelCount(i, 1);
        }
        // The + binds before <<. For example, region = 2, level = 3, difficulty = 2: the slots before entry 2 are
        // 6 + 7 = 13, so the index is (13 + 3) * 2 + 1 = 33.
        return ((levelsBefore + level << 1) + ((difficulty == 2) ? 1 : 0));
    }
    
    public static void setBonusRating(final int level, final short lastRating) {
        Display2.lastRating = lastRating;
        // Like setRegionRating: lastRating always changes, and the stored value only rises. level
        // must be from 0 to 11.
        if (Display2.lastRating > Display2.bonusRatings[level]) {
            Display2.bonusRatings[level] = Display2.lastRating;
        }
    }
    
    public static short getBonusRating(final int level) {
        return Display2.bonusRatings[level];
    }
    
    public static short totalRating() {
        short regionTotal = 0;
        // Every region and bonus rating is added, and the total is narrowed to a short on return.
        for (int i = 0; i < Display2.regionRatings.length; ++i) {
            regionTotal += Display2.regionRatings[i];
        }
        int bonusTotal = 0;
        for (int j = 0; j < 12; ++j) {
            bonusTotal += Display2.bonusRatings[j];
        }
        return (short)(regionTotal + bonusTotal);
    }
    
    public static void setCoins(final int coins) {
        Display2.coins = coins;
    }
    
    public static int getCoins() {
        return Display2.coins;
    }
    
    private static void grantAward(final int bit) {
        final int awards = Display2.awards;
        final int mask = 1 << bit;
        Display2.awards = (awards | mask);
        // Each award is saved at once, so granting several awards writes the record once per bit.
        saveState();
    }
    
    public static boolean hasAward(final int bit) {
        // The whole mask is compared, so the check works for any bit from 0 to 31.
        if ((Display2.awards & 1 << bit) == 1 << bit) {
            return true;
        }
        return false;
    }
    
    // reads the unlock lists of the selected stream and applies those matching the current selection
    public static int grantAwards() {
        byte[] normalAwards = null;
        byte[] challengeAwards = null;
        byte[] hardAwards = null;
        try {
            // selectedRegion, from 0 to 4, picks the resource to read.
            final ResourceStream resourceStream = new ResourceStream(Display2.awardStreams[Display2.selectedRegion]);
            int run = 0;
            byte previous;
            byte opcode;
            // previous holds the previous opcode, and run counts how many times in a row the same opcode
            // has appeared. Value bytes are read separately and do not break a run.
            for (previous = (opcode = -1); resourceStream.available() > 0; previous = opcode) {
                opcode = (byte)resourceStream.read();
                // For example, the opcode sequence 5, 5, 6, 5 gives run 0, 1, 0, 0: the first two
                // build a two-entry normal list, and the last 5 starts a new one-entry normal
                // list.
                if (previous == opcode) {
                    ++run;
                }
                else {
                    run = 0;
                }
                switch (opcode) {
                    case 5: {
                        final byte[] entry;
                        (entry = new byte[1])[0] = (byte)resourceStream.read();
                        // A repeat of the same opcode appends its value, giving a list of length run
                        // + 1. If any other opcode came in between, this starts a fresh one-entry
                        // list that replaces the old one.
                        if (run > 0) {
                            final byte[] old = normalAwards;
                            final byte[] grown = new byte[run + 1];
                            System.arraycopy(old, 0, normalAwards = grown, 0, old.length);
                            System.arraycopy(entry, 0, grown, old.length, entry.length);
                            break;
                        }
                        normalAwards = entry;
                        break;
                    }
                    case 6: {
                        final byte[] entry;
                        (entry = new byte[1])[0] = (byte)resourceStream.read();
                        if (run > 0) {
                            final byte[] old = challengeAwards;
                            final byte[] grown = new byte[run + 1];
                            System.arraycopy(old, 0, challengeAwards = grown, 0, old.length);
                            System.arraycopy(entry, 0, grown, old.length, entry.length);
                            break;
                        }
                        challengeAwards = entry;
                        break;
                    }
                    case 7: {
                        final byte[] entry;
                        (entry = new byte[1])[0] = (byte)resourceStream.read();
                        if (run > 0) {
                            final byte[] old = hardAwards;
                            final byte[] grown = new byte[run + 1];
                            System.arraycopy(old, 0, hardAwards = grown, 0, old.length);
                            System.arraycopy(entry, 0, grown, old.length, entry.length);
                            break;
                        }
                        hardAwards = entry;
                        break;
                    }
                    // Opcodes 9 and 8 are skipped with their 7 and 1 data bytes. Any other opcode
                    // consumes no extra bytes, so the next byte is read as an opcode.
                    case 9: {
                        resourceStream.skip(1L);
                        resourceStream.skip(4L);
                        resourceStream.skip(2L);
                        break;
                    }
                    case 8: {
                        resourceStream.skip(1L);
                        break;
                    }
                }
            }
            resourceStream.close();
            System.gc();
        }
        catch (Exception ex) {}
        byte first = -1;
        // The challenge list is also granted from a difficulty 0 selection when the region's group
        // 1 is already cleared. The second block below can still overwrite first.
        if (isRegionCleared(Display2.selectedRegion, 1) && Display2.selectedMode == 1 && Display2.selectedDifficulty == 0) {
            for (int j = 0; j < challengeAwards.length; ++j) {
                if (challengeAwards[j] != -1) {
                    grantAward(challengeAwards[j]);
                }
            }
            first = challengeAwards[0];
        }
        // For example, with mode 1, difficulty 2 and the region's hard bit set, every entry of the
        // hard list except -1 is granted, and first is the list's first entry.
        if (isRegionCleared(Display2.selectedRegion, Display2.selectedDifficulty) && Display2.selectedMode == 1) {
            switch (Display2.selectedDifficulty) {
                case 0: {
                    for (int k = 0; k < normalAwards.length; ++k) {
                        if (normalAwards[k] != -1) {
                            grantAward(normalAwards[k]);
                        }
                    }
                    first = normalAwards[0];
                    break;
                }
                case 1: {
                    for (int l = 0; l < challengeAwards.length; ++l) {
                        if (challengeAwards[l] != -1) {
                            grantAward(challengeAwards[l]);
                        }
                    }
                    first = challengeAwards[0];
                    break;
                }
                case 2: {
                    for (int m = 0; m < hardAwards.length; ++m) {
                        if (hardAwards[m] != -1) {
                            grantAward(hardAwards[m]);
                        }
                    }
                    first = hardAwards[0];
                    break;
                }
            }
        }
        // The result is the first entry of the last list granted, or -1 when nothing was granted.
        return first;
    }
    
    public static void setFlagBit(final int bit) {
        final short flagsTwo = Display2.flagsTwo;
        final int mask = 1 << bit;
        final short shortMask = (short)mask;
        Display2.flagsTwo = (short)(flagsTwo | shortMask);
        // Like grantAward, each flag is saved as soon as it is set.
        saveState();
    }
    
    public static boolean hasFlagBit(final int bit) {
        if ((Display2.flagsTwo & 1 << bit) == 1 << bit) {
            return true;
        }
        return false;
    }
    
    public static void setModeFlag(final int mode, final boolean value) {
        int mask = 0;
        switch (mode) {
            case 1: {
                if (value) {
                    mask = 1;
                    break;
                }
                mask = 2;
                break;
            }
            case 2: {
                if (value) {
                    mask = 4;
                    break;
                }
                mask = 8;
                break;
            }
            case 3: {
                if (value) {
                    mask = 16;
                    break;
                }
                mask = 32;
                break;
            }
        }
        // A mode outside 1 to 3 leaves mask at 0, so no bit changes, but the state is still saved.
        Display2.modeFlags |= (byte)mask;
        saveState();
    }
    
    /**
     * Each key 1 to 3 has one bit for true and one for false: 1/2, 4/8 and 16/32. A mode outside 1
     * to 3 tests mask 0 and so always returns true.
     */
    public static boolean isModeFlagSet(final int mode, final boolean value) {
        int mask = 0;
        switch (mode) {
            case 1: {
                if (value) {
                    mask = 1;
                    break;
                }
                mask = 2;
                break;
            }
            case 2: {
                if (value) {
                    mask = 4;
                    break;
                }
                mask = 8;
                break;
            }
            case 3: {
                if (value) {
                    mask = 16;
                    break;
                }
                mask = 32;
                break;
            }
        }
        if ((Display2.modeFlags & mask) == mask) {
            return true;
        }
        return false;
    }
    
    public static void resetState() {
        // Replaces the -1 sentinels set by the static block with a clean starting profile. init()
        // calls it before loading, so any field missing from a short record keeps these values.
        Display2.bonusLevelsWon = 0;
        Display2.solvedPuzzleRegions = 0;
        // Only bit 0 is set, so only entry 0 starts unlocked. markRegionCleared sets the following bits.
        Display2.openRegions = 1;
        Display2.solvedPuzzles0 = 0;
        Display2.solvedPuzzles1 = 0;
        Display2.solvedPuzzles2 = 0;
        Display2.solvedPuzzles3 = 0;
        Display2.solvedPuzzles4 = 0;
        Display2.awards = 0;
        Game.activeFlags = 0;
        // -1 marks an empty score slot, which updateBestScores treats as "no score yet".
        Display2.bestScores = new int[11];
        for (int i = 0; i < Display2.bestScores.length; ++i) {
            Display2.bestScores[i] = -1;
        }
        Display2.bonusRatings = new short[12];
        // modeFlags is zeroed before resetRegions runs, so the key 1 bit checks there find nothing
        // to clear on this path.
        Display2.modeFlags = 0;
        resetRegions();
    }
    
    public static void resetRegions() {
        // Only the cleared bits, level rows, key 1 mode flags, ratings, coins, awards and flagsTwo
        // are reset. openRegions, puzzle progress and bonus progress are left as they are.
        Display2.normalCleared = 0;
        Display2.challengeCleared = 0;
        Display2.hardCleared = 0;
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 5; ++j) {
                Display2.clearedLevels[i][j] = 0;
            }
        }
        if (isModeFlagSet(1, true)) {
            final byte modeFlags = Display2.modeFlags;
            int mask = 1;
            final byte bit = (byte)mask;
            // Subtracting the bit equals clearing it, because the check above proved it set. For
            // example, modeFlags 7 becomes 6 and then 4.
            Display2.modeFlags = (byte)(modeFlags - bit);
        }
        if (isModeFlagSet(1, false)) {
            final byte modeFlags = Display2.modeFlags;
            int mask = 2;
            final byte bit = (byte)mask;
            Display2.modeFlags = (byte)(modeFlags - bit);
        }
        // Two ratings per slot. totalLevelCount(1) is 6 + 7 + 7 + 7 + 8 = 35 slots, so this gives
        // 70 entries. saveState and init() loop over this length, so it must be set before either
        // runs.
        Display2.regionRatings = new short[totalLevelCount(1) << 1];
        Display2.coins = 0;
        Display2.awards = 0;
        Display2.flagsTwo = 0;
    }
    
    // serializes the progress into the record buffer; field order must match init()
    public static void saveState() {
        // The layout written here is 260 bytes: 2 bools, 1 int, 10 bytes, 10 shorts, 70 region
        // ratings, 12 bonus ratings, 11 best scores, 3 ints, 1 short and 2 bytes. That equals
        // the length of saveBuffer, so any new field needs a larger buffer.
        Display2.bufferPos = 0;
        writeBool(Display2.vibrationOn);
        writeBool(Display2.hintsOn);
        writeInt(Display2.language);
        writeByte(Display2.bonusLevelsWon);
        writeByte(Display2.solvedPuzzleRegions);
        writeByte(Display2.solvedPuzzles0);
        writeByte(Display2.solvedPuzzles1);
        writeByte(Display2.solvedPuzzles2);
        writeByte(Display2.solvedPuzzles3);
        writeByte(Display2.solvedPuzzles4);
        writeByte(Display2.normalCleared);
        writeByte(Display2.challengeCleared);
        writeByte(Display2.hardCleared);
        // Only rows 0 and 2 of clearedLevels are stored. Row 1 is zeroed by resetRegions and starts at
        // 0 in every session.
        for (int i = 0; i < 5; ++i) {
            writeShort(Display2.clearedLevels[0][i]);
            writeShort(Display2.clearedLevels[2][i]);
        }
        for (int j = 0; j < Display2.regionRatings.length; ++j) {
            writeShort(Display2.regionRatings[j]);
        }
        for (int k = 0; k < Display2.bonusRatings.length; ++k) {
            writeShort(Display2.bonusRatings[k]);
        }
        for (int l = 0; l < Display2.bestScores.length; ++l) {
            writeInt(Display2.bestScores[l]);
        }
        writeInt(Display2.coins);
        writeInt(Display2.awards);
        writeInt(Game.activeFlags);
        writeShort(Display2.flagsTwo);
        writeByte(Display2.modeFlags);
        writeByte(Display2.openRegions);
        // The whole buffer is stored, including any bytes a refused write left unchanged.
        BitmapFactory.saveRecord(Display2.recordId, Display2.saveBuffer);
    }
    
    private static void writeInt(int value) {
        // A write that would reach the buffer end is refused with a printed message and no bytes
        // written, and bufferPos stays where it was.
        if (Display2.bufferPos + 4 >= Display2.saveBuffer.length) {
            System.out.println(new StringBuffer("int Constants.BUFFER_SIZE too small!").append(Display2.bufferPos).toString());
            return;
        }
        for (int i = 0; i < 4; ++i) {
            // Bytes go out low byte first. For example, 300 is written as 44, 1, 0, 0, and -1 as
            // four bytes of 0xFF.
            Display2.saveBuffer[Display2.bufferPos++] = (byte)value;
            value >>= 8;
        }
    }
    
    private static void writeBool(final boolean value) {
        if (Display2.bufferPos >= Display2.saveBuffer.length) {
            System.out.println("bool Constants.BUFFER_SIZE too small!");
            return;
        }
        // true is stored as 1 and false as 0. readBool accepts only 1 as true.
        Display2.saveBuffer[Display2.bufferPos++] = (byte)(value ? 1 : 0);
    }
    
    private static void writeShort(short value) {
        if (Display2.bufferPos + 2 >= Display2.saveBuffer.length) {
            System.out.println(new StringBuffer("short Constants.BUFFER_SIZE too small!").append(Display2.bufferPos).toString());
            return;
        }
        for (int i = 0; i < 2; ++i) {
            // Same low-byte-first order as writeInt, two bytes per short.
            Display2.saveBuffer[Display2.bufferPos++] = (byte)value;
            value >>= 8;
        }
    }
    
    private static void writeByte(final byte value) {
        if (Display2.bufferPos >= Display2.saveBuffer.length) {
            System.out.println(new StringBuffer("int Constants.BUFFER_SIZE too small!").append(Display2.bufferPos).toString());
            return;
        }
        Display2.saveBuffer[Display2.bufferPos++] = value;
    }
    
    private static int readInt() {
        // On an out-of-range read, 0 is returned and bufferPos is not advanced.
        if (Display2.bufferPos + 4 >= Display2.saveBuffer.length) {
            return 0;
        }
        int value = 0;
        for (int i = 0; i < 4; ++i) {
            // Each byte is masked to 0 to 255 and shifted by 0, 8, 16 and 24 bits. The four bytes
            // 44, 1, 0, 0 rebuild 300.
            value += ((Display2.saveBuffer[Display2.bufferPos++] & 0xFF) << (i << 3));
        }
        return value;
    }
    
    private static boolean readBool() {
        if (Display2.bufferPos >= Display2.saveBuffer.length) {
            return false;
        }
        // Any stored byte other than 1 reads as false.
        if (Display2.saveBuffer[Display2.bufferPos++] == 1) {
            return true;
        }
        return false;
    }
    
    private static short readShort() {
        if (Display2.bufferPos + 2 >= Display2.saveBuffer.length) {
            return 0;
        }
        short value = 0;
        for (int i = 0; i < 2; ++i) {
            // The high byte is shifted and narrowed to a short, so sign is restored. Bytes 0xFF,
            // 0xFF give 255 + (-256) = -1.
            value += (short)((Display2.saveBuffer[Display2.bufferPos++] & 0xFF) << (i << 3));
        }
        return value;
    }
    
    private static byte readByte() {
        if (Display2.bufferPos >= Display2.saveBuffer.length) {
            return 0;
        }
        // The byte is returned as stored, with its sign, matching writeByte.
        return Display2.saveBuffer[Display2.bufferPos++];
    }
    
    // entries 2, 7 and 9 keep the lowest value, all others the highest
    public static void updateBestScores(final int[] scores) {
        for (int i = 0; i < Display2.bestScores.length; ++i) {
            if (i == 2 || i == 7 || i == 9) {
                if (Display2.bestScores[i] == -1) {
                    Display2.bestScores[i] = scores[i];
                }
                else if (Display2.bestScores[i] >= 0 && scores[i] > -1 && scores[i] < Display2.bestScores[i]) {
                    Display2.bestScores[i] = scores[i];
                }
            }
            else if (scores[i] > Display2.bestScores[i]) {
                Display2.bestScores[i] = scores[i];
            }
        }
    }
    
    public static void handleScroll(final short[] lines, int height, final int titleId) {
        Label title = null;
        if (titleId != -1) {
            // The title label is built from the id's digits. Below, only whether it is null
            // matters, because it decides the height reduction.
            title = new Label(new StringBuffer("").append(titleId).toString());
        }
        handleScroll(lines, height, title);
    }
    
    public static void handleScroll(final short[] lines, int height, final Label title) {
        if (title != null) {
            BitmapFactory.selectFont(Display2.fonts[0]);
            height -= BitmapFactory.getFontHeight() + 3;
        }
        BitmapFactory.selectFont(Display2.fonts[0]);
        // The visible line count is worked out the same way as in prepareTextScrollCore and
        // drawScrollListCore, so all three agree on the scroll limits.
        int visible = height / BitmapFactory.getFontHeight();
        if (visible < lines[0]) {
            Display2.scrollable = true;
            Display2.thumbY = 0;
        }
        else {
            Display2.scrollable = false;
            visible = lines[0];
        }
        if (Display2.scrollable) {
            if (GameScreen.isKeyHeld(GameScreen2.K_UP)) {
                // A held key moves one line per call. With lines[0] = 10 and 7 visible lines,
                // scrollPos stays from 1 to 4.
                if (--Display2.scrollPos < 1) {
                    Display2.scrollPos = 1;
                }
            }
            else if (GameScreen.isKeyHeld(GameScreen2.K_DOWN) && ++Display2.scrollPos > lines[0] - visible) {
                Display2.scrollPos = lines[0] - visible + 1;
            }
        }
    }
    
    static {
        // These are starting values. Screen size is overwritten by update(), and most progress
        // fields hold -1 until init() calls resetState.
        Display2.screenWidth = 176;
        Display2.screenHeight = 208;
        Display2.random = new Random();
        Display2.menu = null;
        Display2.game = null;
        Display2.lastFrameTime = -1L;
        Display2.leftSoftKey = -1;
        Display2.rightSoftKey = -1;
        Display2.hintsOn = true;
        Display2.recordId = 1;
        // 260 bytes equals the total that saveState writes, which the write helpers check against.
        Display2.saveBuffer = new byte[260];
        Display2.bufferPos = 0;
        Display2.bestScores = new int[11];
        Display2.bonusLevelsWon = -1;
        Display2.solvedPuzzleRegions = -1;
        Display2.openRegions = -1;
        Display2.solvedPuzzles0 = -1;
        Display2.solvedPuzzles1 = -1;
        Display2.solvedPuzzles2 = -1;
        Display2.solvedPuzzles3 = -1;
        Display2.solvedPuzzles4 = -1;
        Display2.normalCleared = -1;
        Display2.challengeCleared = -1;
        Display2.hardCleared = -1;
        Display2.lastRating = 0;
        Display2.coins = -1;
        Display2.awards = -1;
        Display2.flagsTwo = -1;
        Display2.modeFlags = -1;
        Display2.languageCount = 0;
        Display2.scrollPos = 0;
        Display2.scrollable = false;
        Display2.trackLength = 0;
        Display2.thumbSize = 0;
        Display2.thumbY = 0;
        Display2.selectedMode = -1;
        Display2.selectedRegion = -1;
        Display2.selectedLevel = -1;
        Display2.selectedDifficulty = -1;
        Display2.clearedDifficulty = -1;
        Display2.requestedScreen = -1;
        Display2.screenAfterNotice = -1;
        regionMasks = new int[] { 1, 2, 4, 8, 16 };
        levelMasks = new int[] { 1, 2, 4, 8, 16, 32, 64, 128 };
        // Column 0 is read by getLevelCount(i, 1) and sizes regionRatings; column 1 is the
        // category bit count checked by markPuzzleRegionSolved.
        Display2.levelCounts = new int[][] { { 6, 6 }, { 7, 6 }, { 7, 6 }, { 7, 6 }, { 8, 6 } };
        // Filled with -1 here, and zeroed by resetRegions during init() before any load.
        Display2.clearedLevels = new short[][] { { -1, -1, -1, -1, -1 }, { -1, -1, -1, -1, -1 }, { -1, -1, -1, -1, -1 } };
        awardStreams = new int[] { 235, 254, 276, 298, 320 };
        Display2.soundDriver = null;
        Display2.currentSound = -1;
        Display2.soundTable = new short[][] { { 7, 2 }, { 8, 0 }, { 9, 0 }, { 10, 0 }, { 11, 0 }, { 12, 2 }, { 13, 2 }, { 14, 0 }, { 15, 1 }, { 16, 0 }, { 17, 2 }, { 18, 2 }, { 19, 0 }, { 20, 0 }, { 21, 0 }, { 22, 0 } };
        Display2.messageWidth = 0;
        Display2.scrollTicks = 0;
        Display2.bagA = new byte[] { 0, 1, 2, 3 };
        Display2.bagB = new byte[] { 0, 1, 2, 3 };
        Display2.bagC = new byte[] { 0, 1, 2 };
        // Each bag starts full, with its count at the top slot index.
        Display2.bagCountA = Display2.bagA.length - 1;
        Display2.bagCountB = Display2.bagB.length - 1;
        Display2.bagCountC = Display2.bagC.length - 1;
    }
}
