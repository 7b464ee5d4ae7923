/*
 * Runs the phase-1 menus. Keys gathered by forwardKey are read once per tick, which either moves
 * the list cursor or scrolls a text page, and then passes accept and back to show. show switches
 * the screen and builds any page text. The static selections let a new instance built after a game
 * put the cursor back through cursorFor, and start copies them into Display2 before a level
 * begins. paint draws either a page or a list with marks and a status line, and records where the
 * scroll arrows go so the static drawScrollHint can draw them afterwards.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

/**
 * The menus of phase 1 (Display2.menu): a title, a vertical list with a highlighted cursor, a
 * status line and the soft-key labels, or a scrolling text page. Display2 makes a new one at
 * start-up and each time a game hands back, and calls setState(0), which opens the screen Game left
 * in Display2.requestedScreen (7, 8, 13 to 17), or the main menu. The choices are static so they outlive
 * the instance.
 */
public final class GameScreen2 {
    // Screen numbers. 7, 8 and 13 to 17 are the ones Game writes to Display2.requestedScreen, 9 the one
    // it writes to screenAfterNotice; 20 and up are only used here.
    private static final int S_ENTRY = 0;
    private static final int S_MAIN = 7;
    private static final int S_TUTORIAL = 8;
    private static final int S_RETURN = 9;
    private static final int S_NEXT_BONUS = 13;
    private static final int S_UNLOCKED = 14;
    private static final int S_LEVELS = 15;
    private static final int S_COMPLETE = 16;
    private static final int S_BONUS = 17;
    private static final int S_REGIONS = 20;
    private static final int S_DIFFICULTY = 21;
    private static final int S_OPTIONS = 22;
    private static final int S_RESET = 23;
    private static final int S_HELP = 24;
    private static final int S_SCORES = 25;
    // Key masks as GameScreen makes them: arrows or 2/8/4/6, fire, '5' or left soft to accept,
    // clear or right soft to go back (the same masks Game uses).
    static final int K_UP = 513;
    static final int K_DOWN = 32770;
    static final int K_LEFT = 2052;
    static final int K_RIGHT = 8200;
    static final int K_ACCEPT = 4144;
    static final int K_BACK = 524352;
    // Text ids of the menus (texts.txt); 23, 24, 476, 26, 27 and 57 are the game's own
    // option texts.
    private static final int T_REGION = 630;
    private static final int T_DIFFICULTY = 632;
    private static final int T_LEVEL = 636;
    private static final int T_LOCKED = 637;
    private static final int T_DONE = 638;
    private static final int T_RANK = 639;
    private static final int T_HELP = 624;
    private static final int T_HELP_TEXT = 657;
    private static final int T_SCORES = 658;
    /**
     * Index order matters: accept maps items 0 to 3 through MAIN_MODES, 4 to options, 5 to help, 6
     * to scores and 7 to quit, and back and cursorFor return to these same indices.
     */
    private static final int[] MAIN_ITEMS = { 620, 621, 622, 623, 57, 624, 625, 626 };
    /**
     * Items 0 to 2 show the goal, target and board values and are stepped by change; item 3 starts
     * the tutorial.
     */
    private static final int[] TUTORIAL_ITEMS = { 642, 643, 644, 645 };
    /**
     * Items 0 to 2 toggle audio, vibration and hints and get an on/off text appended by itemLabel;
     * item 3 opens the reset confirmation.
     */
    private static final int[] OPTION_ITEMS = { 23, 24, 476, 627 };
    // Board mode of each of the first four main-menu items.
    private static final byte[] MAIN_MODES = { Game.BOARD_TIMED, Game.BOARD_PUZZLE, Game.BOARD_BONUS, Game.BOARD_TUTORIAL };
    /**
     * Colours are packed 0xRRGGBB ints for ImageRenderer.setColor: the list background, the cursor
     * bar, and the panel and border of text pages.
     */
    private static final int BACKGROUND = 1969920;
    private static final int HIGHLIGHT = 10368552;
    private static final int PANEL = 2758406;
    private static final int BORDER = 11769119;
    /**
     * mode decides which list follows the main menu and which branches count, isLocked and
     * itemMark take.
     */
    private static int mode = Game.BOARD_TIMED;
    private static int region;
    private static int difficulty;
    /**
     * The last level started; cursorFor puts the cursor back on it when Game returns to a level
     * list.
     */
    private static int level;
    /**
     * goal, target and board are the tutorial settings, which change wraps to 4, 3 and 4 values.
     */
    private static int goal;
    private static int target;
    private static int board;
    // Where the scroll arrows of an overlong list go; set by paint, drawn by drawScrollHint.
    private static boolean hintUp;
    private static boolean hintDown;
    private static int hintUpY;
    private static int hintDownY;
    /**
     * Every screen-dependent method (isPage, count, titleId, itemLabel, itemMark) switches on this
     * number.
     */
    private int screen;
    private int cursor;
    /**
     * First visible list row; paint moves it so the cursor stays on screen, and show resets it.
     */
    private int top;
    /**
     * OR of the key masks since the last tick, so two presses of the same key between ticks count
     * once.
     */
    private int keys;
    /**
     * Screen to open when a notice is dismissed; a negative value makes accept fall back to the
     * main menu.
     */
    private int after;
    /**
     * Wrap offsets from prepareTextScroll for page screens; null on list screens.
     */
    private short[] lines;
    private Label title;
    private Label body;
    /**
     * text and mark are scratch labels passed to loadLabel; because itemLabel and itemMark can
     * return them, a returned label is overwritten by the next call, so each one is drawn before
     * the next is built.
     */
    private final Label text;
    private final Label mark;

    /**
     * Only the first construction loads fonts and the header; later instances, made when a game
     * hands back, skip it.
     */
    public GameScreen2(final boolean firstStart) {
        super();
        if (firstStart) {
            // Fonts and the text table must be there before the first frame draws text.
            Display2.loadFonts();
            Display2.loadHeader();
        }
        this.text = new Label();
        this.mark = new Label();
        Display2.playSound((short)0, -1);
    }

    /**
     * Every state goes through show with cursor 0; Display2 passes 0, which redirects to the
     * screen Game requested.
     */
    public final void setState(final int state) {
        show(state, 0);
    }

    /**
     * Kept empty: the menus keep no sprite fields, and drawScrollHint only draws from SpriteBank
     * set 6.
     */
    public final void releaseSprites() {
    }

    /**
     * Keys arrive from Display2.onKeyEvent and are handled by the next tick. During play they go
     * to the screen play left, which no tick reads and the return from play replaces.
     */
    public final void forwardKey(final int keyMask) {
        this.keys |= keyMask;
    }

    public final void tick(final long elapsed) {
        // The mask is copied and cleared before handling, so keys arriving while a new screen is
        // set up wait for the next tick.
        final int pressed = this.keys;
        this.keys = 0;
        // Pages take only scrolling, accept and back; they have no cursor to move.
        if (isPage()) {
            // Held up/down scroll the text one line per tick.
            if (this.screen == S_HELP) {
                // The help page is passed by its text id, while other pages pass the title label
                // show built.
                Display2.handleScroll(this.lines, pageHeight(), T_HELP);
            }
            else {
                Display2.handleScroll(this.lines, pageHeight(), this.title);
            }
            // When accept and back arrive in the same tick, accept wins.
            if ((pressed & K_ACCEPT) != 0) {
                accept();
            }
            else if ((pressed & K_BACK) != 0) {
                back();
            }
            return;
        }
        // Adding count before % keeps the result non-negative: with 8 items and cursor 0, up gives
        // (0 + 8 - 1) % 8 = 7, so the list wraps.
        final int count = count();
        if ((pressed & K_UP) != 0) {
            this.cursor = (this.cursor + count - 1) % count;
        }
        // Up and down in the same tick cancel out.
        if ((pressed & K_DOWN) != 0) {
            this.cursor = (this.cursor + 1) % count;
        }
        // Left and right step only tutorial items 0 to 2, and they act on the cursor as already
        // moved this tick.
        if (this.screen == S_TUTORIAL && this.cursor < 3) {
            if ((pressed & K_LEFT) != 0) {
                change(-1);
            }
            if ((pressed & K_RIGHT) != 0) {
                change(1);
            }
        }
        if ((pressed & K_ACCEPT) != 0) {
            accept();
        }
        else if ((pressed & K_BACK) != 0) {
            back();
        }
    }

    /**
     * screen is set first because isPage and count read it; on a list, a cursor past the end falls
     * back to 0 (show(S_LEVELS, 7) with 6 levels opens on 0), while pages keep any value.
     */
    private void show(int state, final int at) {
        this.screen = state;
        this.cursor = (isPage() || at < count()) ? at : 0;
        // Resetting top lets paint scroll afresh from the new cursor.
        this.top = 0;
        // Cleared so that list screens keep null; only the page cases below refill it.
        this.lines = null;
        switch (state) {
            case S_ENTRY: {
                // the screen Game asked for, once
                state = Display2.requestedScreen;
                // Cleared so that the request opens only once and a later entry leads to the main
                // menu.
                Display2.requestedScreen = -1;
                if (state < 0) {
                    state = S_MAIN;
                }
                // The recursive call opens the real screen with the cursor on the item last used
                // there.
                show(state, cursorFor(state));
                return;
            }
            case S_RETURN: {
                // where the games of the current mode are chosen
                state = (GameScreen2.mode == Game.BOARD_TUTORIAL) ? S_TUTORIAL : ((GameScreen2.mode == Game.BOARD_BONUS) ? S_BONUS : S_LEVELS);
                show(state, cursorFor(state));
                return;
            }
            case S_NEXT_BONUS: {
                // the mode-3 list with its next unplayed level selected
                show(S_BONUS, bonusOpened());
                return;
            }
            case S_UNLOCKED: {
                // Game sets the difficulty whose group was completed in clearedDifficulty.
                final int completedDifficulty = Display2.clearedDifficulty;
                this.title = BitmapFactory.loadLabel(646, null);
                // The '%' placeholders take the 1-based region and the difficulty text; region 0
                // with difficulty 2 gives "1" and text 634.
                this.body = BitmapFactory.loadLabel(647, null).join(new Label[] { new Label(String.valueOf(GameScreen2.region + 1)), BitmapFactory.loadLabel(T_DIFFICULTY + completedDifficulty, null) });
                // A second line, after '|', is added only for difficulty 0, for a region below the
                // last (index 4), and when the next region is open; it shows region + 2, the next
                // region's 1-based number.
                if (completedDifficulty == 0 && GameScreen2.region < 4 && Display2.isRegionOpen(GameScreen2.region + 1)) {
                    this.body.append("|").append(BitmapFactory.loadLabel(648, null).withValue(GameScreen2.region + 2));
                }
                // Both values are consumed here and reset to -1 so that the same notice is not
                // shown twice.
                this.after = Display2.screenAfterNotice;
                Display2.screenAfterNotice = -1;
                Display2.clearedDifficulty = -1;
                break;
            }
            case S_COMPLETE: {
                // Recorded as shown, so Game does not send this notice again.
                Display2.setModeFlag(GameScreen2.mode, false);
                this.title = BitmapFactory.loadLabel(649, null);
                // The mode's name is the main-menu text at index (mode + 3) % 4, the same index
                // that back and cursorFor use for the mode's item.
                this.body = BitmapFactory.loadLabel(650, null).join(new Label[] { BitmapFactory.loadLabel(MAIN_ITEMS[(GameScreen2.mode + 3) % 4], null) });
                this.after = Display2.screenAfterNotice;
                Display2.screenAfterNotice = -1;
                break;
            }
            case S_RESET: {
                this.title = BitmapFactory.loadLabel(627, null);
                this.body = BitmapFactory.loadLabel(651, null);
                break;
            }
            case S_SCORES: {
                // one row per best-score entry, under its own label
                this.title = BitmapFactory.loadLabel(625, null);
                this.body = new Label();
                // An entry below zero shows as "-"; rows are joined with '|', which wrapText
                // treats as a line break.
                for (int i = 0; i < Display2.bestScores.length; ++i) {
                    if (i > 0) {
                        this.body.append("|");
                    }
                    final int value = Display2.bestScores[i];
                    this.body.append(BitmapFactory.loadLabel(T_SCORES + i, null)).append(" ").append((value < 0) ? "-" : String.valueOf(value));
                }
                break;
            }
            case S_HELP: {
                // Help is built from text ids and returns before the shared prepareTextScroll call
                // at the end.
                this.lines = Display2.prepareTextScroll(Display2.screenWidth - 8, pageHeight(), T_HELP, T_HELP_TEXT, 0, 0, false, (String)null);
                return;
            }
            // List screens have no page text.
            default: {
                return;
            }
        }
        // The width w - 8 matches the panel that paint draws at x 4, so the wrapped lines fit it.
        this.lines = Display2.prepareTextScroll(Display2.screenWidth - 8, pageHeight(), this.title, this.body, 0, 0, false, -1);
    }

    private void accept() {
        final int i = this.cursor;
        switch (this.screen) {
            case S_MAIN: {
                // Items 0 to 3 pick a mode, then open that mode's first choice screen.
                if (i < 4) {
                    GameScreen2.mode = MAIN_MODES[i];
                    if (GameScreen2.mode == Game.BOARD_BONUS) {
                        show(S_BONUS, bonusOpened());
                    }
                    else if (GameScreen2.mode == Game.BOARD_TUTORIAL) {
                        // The tutorial opens on item 3, the start line, so a single accept starts
                        // it.
                        show(S_TUTORIAL, 3);
                    }
                    else {
                        // Timed and puzzle modes go to the region list, with the cursor on the
                        // last region chosen.
                        show(S_REGIONS, GameScreen2.region);
                    }
                }
                else if (i == 7) {
                    // Item 7 quits the MIDlet.
                    SDKMIDlet.stopRunning();
                }
                else {
                    // Items 4, 5 and 6 open options, help and scores.
                    show((i == 4) ? S_OPTIONS : ((i == 5) ? S_HELP : S_SCORES), 0);
                }
                break;
            }
            case S_REGIONS: {
                // Accept does nothing on a locked region; isLocked locks regions only in timed
                // mode.
                if (isLocked(i)) {
                    break;
                }
                GameScreen2.region = i;
                // Only timed mode asks for a difficulty; the other modes go straight to the
                // levels.
                if (GameScreen2.mode == Game.BOARD_TIMED) {
                    show(S_DIFFICULTY, GameScreen2.difficulty);
                }
                else {
                    show(S_LEVELS, 0);
                }
                break;
            }
            case S_DIFFICULTY: {
                GameScreen2.difficulty = i;
                show(S_LEVELS, 0);
                break;
            }
            case S_LEVELS: {
                // Modes other than timed pass -1 as the difficulty.
                start(GameScreen2.mode, GameScreen2.region, i, (GameScreen2.mode == Game.BOARD_TIMED) ? GameScreen2.difficulty : -1);
                break;
            }
            case S_BONUS: {
                if (!isLocked(i)) {
                    // Bonus levels always use region 0 and -1 as the difficulty.
                    start(Game.BOARD_BONUS, 0, i, -1);
                }
                break;
            }
            case S_TUTORIAL: {
                // Accept on items 0 to 2 steps the value forward, like right.
                if (i < 3) {
                    change(1);
                    break;
                }
                // loadLevel(0, goal 0..3, target 0..2, board 0..3)
                Display2.startTutorial((byte)GameScreen2.goal, (byte)GameScreen2.target, (byte)GameScreen2.board);
                break;
            }
            case S_OPTIONS: {
                if (i == 0) {
                    // Each toggle is read back afterwards: a sound plays only when audio has just
                    // been turned on, and vibration gives a 200 buzz only when turned on.
                    Display2.setAudio(!Display2.isAudioOn());
                    if (Display2.isAudioOn()) {
                        Display2.playSound((short)12, 1);
                    }
                    else {
                        Display2.stopSound();
                    }
                }
                else if (i == 1) {
                    Display2.setVibration(!Display2.isVibrationOn());
                    if (Display2.isVibrationOn()) {
                        Display2.vibrate(200);
                    }
                }
                else if (i == 2) {
                    Display2.setHints(!Display2.isHintsOn());
                }
                else {
                    // Opening the reset confirmation saves nothing; the break skips saveState.
                    show(S_RESET, 0);
                    break;
                }
                // Every toggle is saved at once.
                Display2.saveState();
                break;
            }
            case S_RESET: {
                // Resets, saves, and returns to options with the cursor on the reset item.
                Display2.resetState();
                Display2.saveState();
                show(S_OPTIONS, 3);
                break;
            }
            case S_UNLOCKED:
            case S_COMPLETE: {
                // A notice leads to the screen Game asked for, or to the main menu when none was
                // given.
                final int next = (this.after >= 0) ? this.after : S_MAIN;
                show(next, cursorFor(next));
                break;
            }
            default: {
                // Help and scores have no action of their own, so accept there acts as back.
                back();
                break;
            }
        }
    }

    private void back() {
        // The main menu has no case, so back there does nothing, and paint hides its right soft
        // key.
        switch (this.screen) {
            case S_REGIONS:
            case S_BONUS:
            case S_TUTORIAL: {
                // Returns to the main menu with the cursor on the item for the current mode.
                show(S_MAIN, (GameScreen2.mode + 3) % 4);
                break;
            }
            case S_DIFFICULTY: {
                show(S_REGIONS, GameScreen2.region);
                break;
            }
            case S_LEVELS: {
                if (GameScreen2.mode == Game.BOARD_TIMED) {
                    show(S_DIFFICULTY, GameScreen2.difficulty);
                }
                else {
                    show(S_REGIONS, GameScreen2.region);
                }
                break;
            }
            case S_OPTIONS: {
                show(S_MAIN, 4);
                break;
            }
            case S_RESET: {
                show(S_OPTIONS, 3);
                break;
            }
            case S_HELP: {
                show(S_MAIN, 5);
                break;
            }
            case S_SCORES: {
                show(S_MAIN, 6);
                break;
            }
            case S_UNLOCKED:
            case S_COMPLETE: {
                // On a notice, back works like accept, so it still leads to the screen stored in
                // after.
                accept();
                break;
            }
        }
    }

    private void start(final int mode, final int region, final int level, final int difficulty) {
        // grantAwards reads the selected mode, region and difficulty when a level ends, so they are set first.
        GameScreen2.level = level;
        Display2.setSelectedMode((byte)mode);
        Display2.setSelectedRegion((byte)region);
        Display2.setSelectedLevel((byte)level);
        Display2.setSelectedDifficulty((byte)difficulty);
        Display2.startLevel((byte)mode, (byte)region, (byte)level, (byte)difficulty);
    }

    // the item a screen opens on when Game sends the player back to it
    private static int cursorFor(final int state) {
        // Screens not listed, such as levels and bonus, get the last level started; show resets it
        // to 0 when that list is shorter.
        switch (state) {
            case S_MAIN: {
                return (GameScreen2.mode + 3) % 4;
            }
            case S_TUTORIAL: {
                return 3;
            }
            default: {
                return GameScreen2.level;
            }
        }
    }

    // steps the tutorial choice under the cursor: goal 0..3, target 0..2, board 0..3
    private void change(final int step) {
        // Adding 4 (or 3) before % keeps the result non-negative: goal 0 with step -1 gives (0 - 1
        // + 4) % 4 = 3.
        if (this.cursor == 0) {
            GameScreen2.goal = (GameScreen2.goal + step + 4) % 4;
        }
        else if (this.cursor == 1) {
            GameScreen2.target = (GameScreen2.target + step + 3) % 3;
        }
        else {
            GameScreen2.board = (GameScreen2.board + step + 4) % 4;
        }
    }

    // The mode-3 levels are opened in order; getBonusLevelsWon counts those won so far.
    private static int bonusOpened() {
        // With 5 wins the result is 5, so bonus levels 0 to 5 are open; with 20 wins it stays at
        // 11.
        return Math.min(Display2.getBonusLevelsWon(), 11);
    }

    private boolean isPage() {
        // These five screens show wrapped text in a panel instead of a list.
        return this.screen == S_HELP || this.screen == S_SCORES || this.screen == S_RESET || this.screen == S_UNLOCKED || this.screen == S_COMPLETE;
    }

    private static int pageHeight() {
        // Selecting font 0 is a side effect that callers rely on; the strip left below is one font
        // height plus 10 pixels, for the soft keys.
        BitmapFactory.selectFont(Display2.fonts[0]);
        return Display2.screenHeight - BitmapFactory.getFontHeight() - 10;
    }

    private int count() {
        switch (this.screen) {
            case S_MAIN: {
                return MAIN_ITEMS.length;
            }
            case S_REGIONS: {
                return 5;
            }
            case S_DIFFICULTY: {
                return 3;
            }
            case S_LEVELS: {
                // column 0 for mode 1 (6 to 8 levels), column 1 for mode 2 (6 levels)
                return Display2.getLevelCount(GameScreen2.region, (GameScreen2.mode == Game.BOARD_PUZZLE) ? 2 : 1);
            }
            case S_BONUS: {
                return 12;
            }
            default: {
                // The tutorial and options lists have four items each.
                return 4;
            }
        }
    }

    private int titleId() {
        switch (this.screen) {
            case S_REGIONS: {
                return 629;
            }
            case S_DIFFICULTY: {
                return 631;
            }
            case S_LEVELS: {
                return 635;
            }
            case S_BONUS: {
                return 622;
            }
            case S_TUTORIAL: {
                return 623;
            }
            case S_OPTIONS: {
                return 57;
            }
            default: {
                // The main menu and any other screen not listed use title 628.
                return 628;
            }
        }
    }

    private boolean isLocked(final int i) {
        if (this.screen == S_REGIONS) {
            // Regions lock only in timed mode; bonus level i locks only beyond bonusOpened, so
            // that index itself is open. Every other screen has no locked items.
            return GameScreen2.mode == Game.BOARD_TIMED && !Display2.isRegionOpen(i);
        }
        return this.screen == S_BONUS && i > bonusOpened();
    }

    private Label itemLabel(final int i) {
        switch (this.screen) {
            case S_MAIN: {
                return BitmapFactory.loadLabel(MAIN_ITEMS[i], this.text);
            }
            case S_REGIONS: {
                // withValue fills the '%' with the 1-based number.
                return BitmapFactory.loadLabel(T_REGION, this.text).withValue(i + 1);
            }
            case S_DIFFICULTY: {
                return BitmapFactory.loadLabel(T_DIFFICULTY + i, this.text);
            }
            case S_LEVELS:
            case S_BONUS: {
                return BitmapFactory.loadLabel(T_LEVEL, this.text).withValue(i + 1);
            }
            case S_TUTORIAL: {
                BitmapFactory.loadLabel(TUTORIAL_ITEMS[i], this.text);
                if (i < 3) {
                    // Shows the current 1-based value: goal 0 is displayed as 1.
                    this.text.withValue(((i == 0) ? GameScreen2.goal : ((i == 1) ? GameScreen2.target : GameScreen2.board)) + 1);
                }
                return this.text;
            }
            default: {
                // the option texts followed by on/off, as in Game's pause options
                BitmapFactory.loadLabel(OPTION_ITEMS[i], this.text);
                if (i < 3) {
                    final boolean on = (i == 0) ? Display2.isAudioOn() : ((i == 1) ? Display2.isVibrationOn() : Display2.isHintsOn());
                    this.text.append(BitmapFactory.loadLabel(on ? 26 : 27, null));
                }
                return this.text;
            }
        }
    }

    /**
     * The progress mark beside an item: locks, ranks, completed levels and ratings as '*'s.
     */
    private Label itemMark(final int i) {
        int rating = 0;
        boolean done = false;
        switch (this.screen) {
            case S_REGIONS: {
                if (isLocked(i)) {
                    return BitmapFactory.loadLabel(T_LOCKED, this.mark);
                }
                if (GameScreen2.mode == Game.BOARD_TIMED) {
                    // Timed mode shows the region's rank; the other modes count solved puzzles out
                    // of getLevelCount(i, 2), for example "3/6".
                    return BitmapFactory.loadLabel(T_RANK, this.mark).withValue(Display2.regionRank((byte)i));
                }
                int doneCount = 0;
                final int limit = Display2.getLevelCount(i, 2);
                for (int j = 0; j < limit; ++j) {
                    if (Display2.isPuzzleSolved(i, j)) {
                        ++doneCount;
                    }
                }
                return new Label(new StringBuffer().append(doneCount).append('/').append(limit).toString());
            }
            case S_DIFFICULTY: {
                // A difficulty row is marked done when the region has been cleared at that
                // difficulty.
                done = Display2.isRegionCleared(GameScreen2.region, i);
                break;
            }
            case S_LEVELS: {
                if (GameScreen2.mode == Game.BOARD_TIMED) {
                    rating = Display2.getRegionRating(GameScreen2.region, i, GameScreen2.difficulty);
                    // Row 1 of the level bits is not saved, so Challenge shows ratings only.
                    done = GameScreen2.difficulty != 1 && Display2.isLevelCleared(GameScreen2.region, i, GameScreen2.difficulty);
                }
                else {
                    done = Display2.isPuzzleSolved(GameScreen2.region, i);
                }
                break;
            }
            case S_BONUS: {
                if (isLocked(i)) {
                    return BitmapFactory.loadLabel(T_LOCKED, this.mark);
                }
                rating = Display2.getBonusRating(i);
                done = i < Display2.getBonusLevelsWon();
                break;
            }
        }
        // A rating takes precedence over the done mark and is capped at five stars, so a rating of
        // 7 still shows "*****".
        if (rating > 0) {
            return new Label("*****".substring(0, Math.min(rating, 5)));
        }
        // null means no mark, and paint then draws nothing on the right.
        return done ? BitmapFactory.loadLabel(T_DONE, this.mark) : null;
    }

    private Label status() {
        if (isLocked(this.cursor)) {
            // Only a locked item gets a status message: 641 on the bonus list, 640 elsewhere.
            return BitmapFactory.loadLabel((this.screen == S_BONUS) ? 641 : 640, this.mark);
        }
        return null;
    }

    public final void paint(final ImageRenderer g) {
        final int w = Display2.screenWidth;
        // The whole screen is cleared each frame before anything is drawn.
        g.setColor(BACKGROUND);
        g.fillRect(0, 0, w, Display2.screenHeight);
        // Both flags are reset so that pages and lists short enough to fit draw no arrows.
        GameScreen2.hintUp = false;
        GameScreen2.hintDown = false;
        BitmapFactory.selectFont(Display2.fonts[0]);
        final int fh = BitmapFactory.getFontHeight();
        // The soft-key line sits one font height plus 2 pixels above the bottom.
        final int softY = Display2.screenHeight - fh - 2;
        // The soft-key text ids default to 654 and 655, and -1 hides a key.
        int left = 654;
        int right = 655;
        if (isPage()) {
            if (this.screen == S_HELP) {
                Display2.drawScrollList(g, 4, 4, w - 8, pageHeight(), this.lines, T_HELP, T_HELP_TEXT, 0, 0, PANEL, BORDER, 0, false, (String)null, true, false);
            }
            else {
                Display2.drawScrollList(g, 4, 4, w - 8, pageHeight(), this.lines, this.title, this.body, 0, PANEL, BORDER, 0, false, -1, true);
            }
            // The reset page uses 652 and 653, notices use 656 on the left only, and help and
            // scores use 655 on the right only.
            left = (this.screen == S_RESET) ? 652 : ((this.screen == S_UNLOCKED || this.screen == S_COMPLETE) ? 656 : -1);
            right = (this.screen == S_RESET) ? 653 : ((left == -1) ? 655 : -1);
        }
        else {
            BitmapFactory.selectFont(Display2.fonts[3]);
            BitmapFactory.drawLabel(BitmapFactory.loadLabel(titleId(), this.text), w >> 1, 4, 17);
            // The list starts below the title, measured in font 3, while rows use the font-0
            // height taken earlier.
            int y = 8 + BitmapFactory.getFontHeight();
            final int rowH = fh + 3;
            final int statusY = softY - fh - 3;
            final int count = count();
            // For example, with a screen height of 208, fh 12 and title height 14: softY 194,
            // statusY 179, y 22, rowH 15, and rows = (179 - 2 - 22) / 15 = 10.
            final int rows = Math.max((statusY - 2 - y) / rowH, 1);
            // the list scrolls to keep the cursor in view
            if (this.cursor < this.top) {
                this.top = this.cursor;
            }
            if (this.cursor >= this.top + rows) {
                this.top = this.cursor - rows + 1;
            }
            // The arrows mark rows hidden above and below, and sit beside the first and last
            // visible rows.
            GameScreen2.hintUp = this.top > 0;
            GameScreen2.hintDown = this.top + rows < count;
            GameScreen2.hintUpY = y;
            GameScreen2.hintDownY = y + (rows - 1) * rowH;
            for (int i = this.top; i < count && i < this.top + rows; ++i) {
                if (i == this.cursor) {
                    g.setColor(HIGHLIGHT);
                    // The highlight bar is inset 10 pixels on each side, and the item text starts
                    // at x 14.
                    g.fillRect(10, y, w - 20, rowH);
                }
                // locked items use the dimmed font
                BitmapFactory.selectFont(Display2.fonts[isLocked(i) ? 1 : 0]);
                BitmapFactory.drawLabel(itemLabel(i), 14, y + 1, 20);
                final Label markLabel = itemMark(i);
                if (markLabel != null) {
                    // Marks are drawn at w - 14, opposite the item text.
                    BitmapFactory.drawLabel(markLabel, w - 14, y + 1, 24);
                }
                y += rowH;
            }
            BitmapFactory.selectFont(Display2.fonts[0]);
            final Label statusLabel = status();
            if (statusLabel != null) {
                // a long objective wraps upwards from the status line
                final short[] wrapped = BitmapFactory.wrapText(statusLabel, null, w - 8, (short)Label.LINE_BREAK);
                // With wrapped[0] equal to 1, the text sits on statusY; each extra unit raises the
                // start by one font height.
                BitmapFactory.drawWrapped(statusLabel, wrapped, 1, wrapped[0], w >> 1, statusY - (wrapped[0] - 1) * fh, 17);
            }
            if (this.screen == S_MAIN) {
                // The main menu has no screen to go back to, so its right label is hidden.
                right = -1;
            }
        }
        // Soft keys always use font 0, whatever font the last list row selected.
        BitmapFactory.selectFont(Display2.fonts[0]);
        if (left != -1) {
            BitmapFactory.drawLabel(BitmapFactory.loadLabel(left, this.text), 2, softY, 20);
        }
        if (right != -1) {
            BitmapFactory.drawLabel(BitmapFactory.loadLabel(right, this.text), w - 2, softY, 24);
        }
    }

    /**
     * Display2.render calls this after paint: the arrows beside a list longer than the screen
     * (sequences 3 up and 2 down of set 6, as on Display2's scroll bar).
     */
    public static void drawScrollHint() {
        final TileSet set = SpriteBank.sprites[6];
        // No arrows are drawn until sprite set 6 is loaded.
        if (set == null) {
            return;
        }
        if (GameScreen2.hintUp) {
            // Both arrows sit at x 2, at the heights recorded by paint.
            set.drawTile(3, 2, GameScreen2.hintUpY, 0);
        }
        if (GameScreen2.hintDown) {
            set.drawTile(2, 2, GameScreen2.hintDownY, 0);
        }
    }
}
