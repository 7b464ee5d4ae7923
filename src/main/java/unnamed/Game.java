package unnamed;

// Match board logic: cell bitsets, match scanning, swaps and board filling.
/**
 * Match-three board state. Cells hold piece types in cellData and cell units in cells, both
 * indexed [row][col]. A cell pitch of 18 pixels from boardOriginX and boardOriginY is used for effects.
 */
public final class Game {
    static final int S_MENU_LOAD = 1, S_MENU_RUN = 2;
    private static final int G_PLAYING = 4, G_PAUSED = 6;
    static final byte BOARD_TUTORIAL = 0;
    static final byte BOARD_TIMED = 1, BOARD_PUZZLE = 2, BOARD_BONUS = 3;
    private boolean freezeMatched = false;

    private static short[] goalFlags = {8577, 8579, 1412, 2436, 4484, 8609, 8585, 8593, 8641, 512, 512, 512, 512, 24960};

    private static int[] pieceAttrs = {15, 15, 15, 7, 7, 274, 82, 274, 7, 7, 7, 7, 7, 15, 7, 18, 130, 274, 305, 305, 305, 305,
            305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305};

    private static byte[] cellAttrs = {3, 64, 5, 32, 19, 8, 3, 3, 3};

    private static short[][] timedLevelIds = {{235, 236, 237, 238, 235, 239, 240, 241, 235, 242, 243, 244, 235, 245, 246, 247,
            235, 248, 249, 250, 235, 251, 252, 253},
            {254, 255, 256, 257, 254, 258, 259, 260, 254, 261, 262, 263, 254, 264, 265, 266, 254, 267, 268, 269, 254,
            270, 271, 272, 254, 273, 274, 275},
            {276, 277, 278, 279, 276, 280, 281, 282, 276, 283, 284, 285, 276, 286, 287, 288, 276, 289, 290, 291, 276,
            292, 293, 294, 276, 295, 296, 297},
            {298, 299, 300, 301, 298, 302, 303, 304, 298, 305, 306, 307, 298, 308, 309, 310, 298, 311, 312, 313, 298,
            314, 315, 316, 298, 317, 318, 319},
            {320, 321, 322, 323, 320, 324, 325, 326, 320, 327, 328, 329, 320, 330, 331, 332, 320, 333, 334, 335, 320,
            336, 337, 338, 320, 339, 340, 341, 320, 342, 343, 344}};

    private static short[] bonusLevelIds = {345, 346, 347, 348, 349, 350, 351, 352, 353, 354, 355, 356, 357, 358, 359, 360, 361,
            362, 363, 364, 365, 366, 367, 368};

    private static short[][] puzzleLevelIds = {{369, 370, 371, 372, 373, 374, 375, 376, 377, 378, 379, 380, 381, 382, 383, 384,
            385, 386}, {387, 388, 389, 390, 391, 392, 393, 394, 395, 396, 397, 398, 399, 400, 401, 402, 403, 404},
            {405, 406, 407, 408, 409, 410, 411, 412, 413, 414, 415, 416, 417, 418, 419, 420, 421, 422},
            {423, 424, 425, 426, 427, 428, 429, 430, 431, 432, 433, 434, 435, 436, 437, 438, 439, 440},
            {441, 442, 443, 444, 445, 446, 447, 448, 449, 450, 451, 452, 453, 454, 455, 456, 457, 458}};

    private short[] tutorialObjectiveIds = {152, 153, 154, 155};
    private static byte[] tutorialGoalTypes = {0, 1, 6, 3};

    private static short[] tutorialLevelIds = {459, 460, 461, 462, 463, 464, 465, 466};

    private byte mode = -1, region = -1, level = -1, levelDifficulty = -1;
    private byte tutorialGoal = -1, tutorialTarget = -1, tutorialBoard = -1;
    private boolean returnsToMenu = false;
    private int challengeValue = -1;
    private byte bgSpriteIndex;
    private byte bgLayer;
    private byte boardSpriteIndex;
    private byte boardLayer;
    private byte goalType;
    private byte goalItem;
    private int goalCount;
    private int puzzleResultTextId;
    private int objectiveTextId;
    private int tipTextId;
    private int resultTextId;
    private long timeLimit = 0L;
    /**
     * Set from the canvas and screen size each time a grid is loaded.
     */
    static int boardOriginX = 0, boardOriginY = 0;
    private Unit[][] cells;
    /**
     * -1 marks a cell without a value. Snapshots store values in 4 bits, so a value must stay within
     * 0..14 to round-trip.
     */
    private byte[][] cellData;
    private int[][] cellFlags;
    private int rowCount = 0, columnCount = 0;
    /**
     * One int per row, with bit col set while that cell is being processed in playPhase 3. The
     * int width limits a row to 32 columns.
     */
    private int[] rowMasks;
    private byte[][] levelItems;
    private byte[] bag;
    private int bagSize = 0;
    private int gameState;
    private int playPhase;
    private int lastRound = -1;
    private int solvePhase;
    private int phaseTicks;
    private byte phase;
    private int loadStep = 0;
    private byte boardDiagonal = 0;
    private int coins;
    private int movesMade = 0;
    private int collectedDrops = 0;
    private int kindFiveCount = 0;
    private int kindSixteenCount = 0;
    private int markedTiles = 0;
    private int openedMarkedTiles = 0;
    private int dropItemCount = 0;
    private int animFrame = 0;
    private int extraCount = 0;
    private int scrollOffset = -16;
    private int collectedDropBits = 0, firstDropItem = 0, snapshotCount, goalProgress;
    /**
     * For each row r of a snapshot, entry 2r packs values 4 bits per column (15 means empty) and
     * entry 2r+1 flags locked cells. The second-to-last entry holds cursorCol in bits 0-7 and
     * cursorRow in bits 8-15, and the last entry holds goalProgress.
     */
    private long[][] snapshots;
    private Animator selectedAnimator = null, cursorAnimator = null;
    private boolean swapAnimating = false;
    private byte swapResult = -1;
    private boolean softKeyActive = false;
    private static boolean frameThrottle = true;
    private boolean shopItemUsed = false;
    private boolean hintsActive, timeFrozen;
    private static int shopCursor = 0, lastShopItem = 0;
    private final int[] shopItemTexts = {43, 46, 44};
    private final int[] shopItemCosts = {3, 3, 6};
    private long elapsedTime, bonusEnergy, playTime, recentEnergy;
    private int segmentTime;
    private int animTick = 0;
    private long sweepTime;
    private byte sweepFlags;
    private int diagonalIndex;
    private int cursorRow, cursorCol, lastCursorRow, lastCursorCol, deltaX, deltaY;
    private byte cursorFrame;
    private byte dragDirection;
    private int dragStep;
    private int selectedRow, selectedCol;
    private int selectedMatchCount, cursorMatchCount, bestRun, bannerIndex;
    private boolean dragInvalid;
    private int actionType;
    private int actionPhase = 0;
    private int bannerStyle = 0;
    private int bandHeight, bandGrowth, bandColor, animOffset;
    private int bannerSubTextId = -1, bannerTextId = -1, bannerKey = -1;
    private int bannerX, bannerSpeed, actionTicks;
    private byte freezeStage, lowTimeState;
    private long lowTimeElapsed;
    private long freezeTime;
    private long segmentState;
    private byte flashTimer;
    private Sprite freezeEndSprite, segmentSprite;
    private int scoreLag = 0, scoreLagStep = 0, score = 0;
    private int cascadeBonus = 0, longestChain = 0, chainLength = 0, matchedPieces = 0;
    private int matchedPenalties = 0;
    public static boolean rivalTurn = false;
    private static boolean rivalMoved = false;
    private boolean hasGroups = false;
    private boolean showOverlay;
    private int playerTiles = 0;
    private int rivalTiles = 0;
    private int overlayKind, overlayValue, challengeTextValue;
    private boolean alarmSent = false;
    private int shownOverlayValue = -1, confirmType = -1;
    /**
     * labelIds and labelValues are indexed together and must keep the same length.
     */
    private static int[] labelIds = {432, 607, 608, 434, 478, 479, 480, 481, 482, 483, 435};
    /**
     * Static, so these 11 slots, one per labelIds entry, are shared across Game instances.
     */
    private static int[] labelValues = new int[11];
    private int totalOffset = 0;
    private int totalStep = 0;
    private int resultsHeight = 0;
    private Label levelTitle;
    private static int[] dropTextIds = {337, 340, 343, 334};
    private static int[] levelStats = new int[11];
    private boolean spawnAnimating = false;
    private Sprite spawnSprite;
    private byte energyMode;
    /**
     * energy runs from 0 to 4000 and is drawn as energyBar from 0 to 54.
     */
    private int energyBar = 0;
    private long energy;
    private boolean doubleLayer;
    private long idleTime = 0L;
    /**
     * Each entry packs a move: bits 8-11 hold direction flags (1 up, 2 down, 4 right, 8 left), bits
     * 4-7 the row and bits 0-3 the column.
     */
    private int[] candidateMoves;
    private int[] dropCells;
    private boolean hintsShown = false;
    private static final int[] pauseItems = {10, 516, 13, 57, 58, 595, 9};
    private final int[] menuLabels = {23, 24, 476};
    /** 道具名称 */
    private final String[] itemNames = {"One Move Win", "Score Boost(+5000)", "Gold Coin (+10)", "Timer Stop"};
    private static boolean oneMoveWin, timerStopped;
    private int menuCursor = 0, optionCursor = 0;
    /** 动态文本标签 */
    private Label labelText = new Label(), timeLabel = new Label();
    private short[] objectiveLines = null, introLines;
    private Label introText = null;
    private int messageId;
    private short[] helpLines = null;
    private boolean challengeUnlocked = false, challengeUnlockedNow = false;
    private int[] bitSet = new int[8];
    private int[] unvisitedMasks;
    private int groupSize = 0, savedCursorRow = 4, savedCursorCol = 4, savedLastCursorRow = 4, savedLastCursorCol = 4;
    private int hintRow = -1, hintCol = -1;
    private int rivalDirection = 0, rivalFrame = 0, rivalInterval = 5;
    private boolean timeUp = false;
    private int roundResult = -1;
    private Label panelText;
    private short[] textLines;
    private int textLineCount;
    private short[] bannerLines;
    private int bannerLineCount;
    private short[] dialogLines;
    private static int optionFlags = 0;
    static int activeFlags = 0;
    private static int activeEffect = 0;
    private static boolean currentSilent = false;
    private static int bubbleTextId = -1;
    private static Label bubbleText;
    private boolean arrowShown = true;
    private int slideX = 0;
    private int bubbleTop = LayoutConstants.bubbleTopY, bubbleSide = 1, bubbleDir = -1, bubbleStep = 1;
    private int pointerX = 0, pointerY = 0, hintMoveCol = 0, hintMoveRow = 0, hintMoveDir = 0;
    private int openHeight = 2, bubbleHeight = 70;
    private boolean blinking = false;
    private int frameCount = 0;
    private static int bubbleStage = 0, queuedEffects = 0;
    private int[][] messageQueue = new int[10][];
    private int queuedCount = 0;
    private static int msgState = 0;
    private Label msgTop = null; // картинка для вывода
    private Label msgBottom = null; // вторая картинка
    private static int msgBonus = 0; // бонус, который выводится
    private int lastTimeWarning = 0;
    /**
     * Slide percentages by step; the slide-in reads from 100 down to 1.
     */
    private short[] slidePercents = {100, 60, 30, 10, 5, 3, 2, 1};
    /**
     * Indexed by wordId and multiplied by 1000 for the banner bonus.
     */
    private short[] comboScores = {0, 1, 2, 3, 4, 5, 8, 10, 12, 15, 20, 22, 25, 30, 35, 0, 40, 0, 45, 0, 50, 0, 55, 0, 60, 0, 65, 0, 70};
    private short[] levelScores = {50, 100, 150, 200, 260, 320, 380, 420, 480, 550, 620, 700, 800};
    private short[] levelPoints = {1, 2, 5, 10, 15, 20, 20, 20, 40, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50};
    /**
     * Indexed by wordId. -2 means no label and 597 gets the step count.
     */
    private short[] comboLabels = {-1, -2, 597, -2, 467, -2, 597, -2, 468, -2, 597, -2, 469, -2, 597, -1, 470, -1, 597, -1, 471,
            -1, 597, -1, 472, -1, 597, -1, 473};
    private int bonusScore = 0;
    private int msgStep = 0, msgX = 40;
    private int msgY = LayoutConstants.bannerY, starClipWidth = 0;
    private static Particle itemHead;
    /**
     * Key masks that must be pressed in this order in gameState 6; hiddenKeyCount is taken from the
     * length at construction.
     */
    private int[] hiddenKeys = {131072, 131072, 2048, 512, 8192, 1024, 131072};
    /**
     * Must stay declared after hiddenKeys, because instance fields initialise in textual order. It
     * starts at 7, the number of bonus costs.
     */
    private int hiddenKeyCount = hiddenKeys.length;
    private int hiddenKeyIndex = 0;

    /**
     * bubbleText is static, so constructing a Game replaces the label shared by all instances.
     */
    public Game() {
        panelText = new Label("");
        bubbleText = new Label("");
        setState(S_MENU_LOAD);
    }

    /**
     * Switches to the tutorial board and reads a three-int config record for goal.
     * board must be 0..3 for tutorialLevelIds, goal 0..3 for tutorialObjectiveIds, and target
     * 0..2 for the values array.
     */
    public final void loadLevel(byte kind, byte goal, byte target, byte board) {
        mode = BOARD_TUTORIAL;
        this.tutorialGoal = goal;
        this.tutorialTarget = target;
        this.tutorialBoard = board;
        level = board;
        region = -1;
        int[] values = new int[3];
        try {
            ResourceStream stream = null;
            // Only even slots of tutorialLevelIds are opened. For example, board 2 opens
            // tutorialLevelIds[4], and slots 1, 3, 5 and 7 are never used here.
            stream = new ResourceStream(tutorialLevelIds[this.tutorialBoard << 1]);
            int index = 0;
            boolean done = false;
            // Skip records until the config set (tag 11) for the current direction has been read
            while (!done) {
                byte tag;
                // Tags 0, 1 and 4 are fixed-length records skipped whole. Any other tag except 11
                // consumes only its own byte before the next read.
                if ((tag = (byte) stream.read()) == 0) {
                    stream.skip(6L);
                    continue;
                }
                if (tag == 1) {
                    stream.skip(2L);
                    continue;
                }
                if (tag == 4) {
                    stream.skip(2L);
                    continue;
                }
                if (tag == 11) {
                    if (index == this.tutorialGoal) {
                        values[0] = stream.readInt();
                        values[1] = stream.readInt();
                        values[2] = stream.readInt();
                        done = true;
                    } else {
                        // Skipping 3 << 2 = 12 bytes steps over three 4-byte ints, so the next
                        // read lands on the following tag byte.
                        stream.skip(3L << 2);
                    }
                    // index counts tag 11 records only. goal 2 therefore selects the third
                    // such record, whatever other records lie between them.
                    index++;
                    continue;
                }
            }
            stream.close();
            System.gc();
        } catch (Exception ex) {
        }

        // If opening or reading fails, the exception is swallowed and unread entries of values
        // stay 0. overlayValue then becomes 0 instead of the load being aborted.
        overlayValue = values[target];
        // These are the tutorial-board values. applyLevelSettings overwrites them for other board
        // kinds only when it finds a tag 3 record.
        objectiveTextId = tutorialObjectiveIds[goal];
        puzzleResultTextId = -1;
        tipTextId = 436;
    }

    /**
     * Stores the four board coordinates. For timed, puzzle and bonus boards it also reads puzzleResultTextId,
     * objectiveTextId and tipTextId from that board's resource. BOARD_TUTORIAL and unknown modes only
     * store the fields. If no tag 3 record turns up or reading fails, the three fields keep their
     * previous values.
     */
    public final void applyLevelSettings(byte mode, byte region, byte level, byte difficulty) {
        this.mode = mode;
        this.region = region;
        this.level = level;
        this.levelDifficulty = difficulty;
        switch (mode) {
            default -> {
            }
            case BOARD_TIMED -> {
                try {
                    ResourceStream stream = null;
                    // Difficulty 2 uses the third entry of each group of four, and every other
                    // difficulty uses the second.
                    int offset = difficulty == 2 ? 2 : 1;
                    // For example, level 3 at difficulty 2 opens
                    // timedLevelIds[region][14]. Rows hold 24 to 32 entries, so level
                    // must stay below row length / 4: 6 for row 0, 7 for rows 1 to 3, 8 for row 4.
                    stream = new ResourceStream(timedLevelIds[region][(level << 2) + offset]);
                    label:
                    while (stream.available() > 0) {
                        byte tag;
                        switch (tag = (byte) stream.read()) {
                            case 0 -> stream.skip(6L);
                            case 1 -> stream.skip(2L);
                            case 2 -> stream.skip(5L);
                            case 4 -> stream.skip(2L);
                            case 3 -> {
                                // Two bytes follow tag 3 before the three shorts, and they must be
                                // skipped to read them aligned.
                                stream.skip(2L);
                                puzzleResultTextId = stream.readShort();
                                // For region 2 at difficulty 1, the stored move count is
                                // skipped and 613 is used instead. The skip keeps tipTextId
                                // reading from the right position.
                                if (region == 2 && difficulty == 1) {
                                    stream.skip(2L);
                                    objectiveTextId = 613;
                                } else {
                                    objectiveTextId = stream.readShort();
                                }
                                tipTextId = stream.readShort();
                                // Stops at the first tag 3 record, so any later tag 3 records are
                                // never read.
                                break label;
                            }
                        }
                    }
                    stream.close();
                    System.gc();
                } catch (Exception ex) {
                }
                return;
            }
            case BOARD_PUZZLE -> {
                try {
                    ResourceStream stream = null;
                    // Only every third entry of a puzzleLevelIds row is used. Rows have 18 entries, so
                    // level ranges 0..5.
                    stream = new ResourceStream(puzzleLevelIds[region][level * 3]);
                    label:
                    while (stream.available() > 0) {
                        byte tag;
                        // In this format tag 10 is a 6-byte record, and tags 1, 2 and 4 are not
                        // skipped as records.
                        switch (tag = (byte) stream.read()) {
                            case 0 -> stream.skip(6L);
                            case 10 -> stream.skip(6L);
                            case 3 -> {
                                stream.skip(2L);
                                puzzleResultTextId = stream.readShort();
                                objectiveTextId = stream.readShort();
                                tipTextId = stream.readShort();
                                break label;
                            }
                        }
                    }
                    stream.close();
                    System.gc();
                } catch (Exception ex) {
                }
                return;
            }
            case BOARD_BONUS -> {
                try {
                    ResourceStream stream = null;
                    // The bonus resource depends only on level, not region. bonusLevelIds
                    // has 24 entries and only even slots are used, so level ranges
                    // 0..11.
                    stream = new ResourceStream(bonusLevelIds[this.level << 1]);
                    label:
                    while (stream.available() > 0) {
                        byte tag;
                        switch (tag = (byte) stream.read()) {
                            case 0 -> stream.skip(6L);
                            case 1 -> stream.skip(2L);
                            case 4 -> stream.skip(2L);
                            case 3 -> {
                                stream.skip(2L);
                                puzzleResultTextId = stream.readShort();
                                objectiveTextId = stream.readShort();
                                tipTextId = stream.readShort();
                                break label;
                            }
                        }
                    }
                    stream.close();
                    System.gc();
                } catch (Exception ex) {
                }
                // On bonus boards puzzleResultTextId always ends as -1, whether the read succeeded or failed.
                // The read still has to pass over that short to reach objectiveTextId and tipTextId.
                puzzleResultTextId = -1;
            }
        }
    }

    /**
     * Clears optionFlags and msgState, sets optionFlags again only for timed boards, then enters
     * S_MENU_RUN. optionFlags, msgState and activeFlags are static, so these changes are shared
     * by every Game instance.
     */
    public final void reset() {
        roundResult = -1;
        msgState = 0;
        optionFlags = 0;
        if (mode != BOARD_BONUS && mode != BOARD_TUTORIAL) {
            if (mode == BOARD_TIMED) {
                // The very first timed level gets its own flag set
                if (region == 0 && levelDifficulty == 0 && level == 0) {
                    optionFlags = 6398;
                    // Clears bits 1 to 7 of activeFlags and keeps bit 0 and every bit above 7.
                    activeFlags &= ~0xfe;
                } else {
                    optionFlags = 4185600;
                }
            }
        }
        setState(S_MENU_RUN);
    }

    /**
     * loadStep is zeroed after reset() has already entered S_MENU_RUN, and before loadLevelStep()
     * runs.
     */
    private void restart() {
        reset();
        loadStep = 0;
        loadLevelStep();
    }

    /**
     * Only the playing state moves on, straight to G_PAUSED. Every other gameState is left
     * unchanged here.
     */
    public final void pause() {
        if (gameState == G_PLAYING) {
            setState(G_PAUSED);
        }
    }

  /**
   * Advances one frame for the current gameState. The frameThrottle value seen here was set by the
   * previous call.
   */
  public final void update(long elapsed) {
    // Throttled frames see a third of the elapsed time, integer-divided.
    if (frameThrottle) {
      elapsed /= 3L;
    }
    animTick++;
    // Masking to 28 bits keeps animTick non-negative when it wraps.
    animTick &= 0xfffffff;
    switch (gameState) {
      case 2:
        loadLevelStep();
        break;
      case 3: {
        frameThrottle = false;
        processItems();
        this.resetTileStates();
        this.checkMovedTiles();
        // Sub-phases run from 1 to 9 in order. In mode 2, phases 5 and 6 go straight to 8,
        // skipping the drain in 7.
        switch (this.phase) {
          case 1: {
            // Phase 1 starts attribute-1 cells one anti-diagonal per frame, picking the cells
            // where row + col equals boardDiagonal. A 3x3 board needs five frames (diagonals 0 to
            // 4).
            int settled = 1;
            for (int row = 0; row < this.rowCount; row++) {
              for (int col = 0; col < this.columnCount; col++) {
                byte type = this.cells[row][col].type;
                if (hasAllCellAttrs(type, 1)) {
                  int step;
                  if ((step = this.cells[row][col].action) == -1) {
                    if (row + col == this.boardDiagonal) {
                      this.cells[row][col].setAction(1);
                    }
                    settled = 0;
                  } else if (step == 1) {
                    settled &= this.cells[row][col].action == 0 ? 1 : 0;
                  }
                }
              }
            }
            this.boardDiagonal++;
            // Once settled, the cells without attribute 1 are started together and phase 2 waits
            // for them. If there are none, phase 3 follows directly.
            if (settled != 0) {
              int started = 0;
              for (int row = 0; row < this.rowCount; row++) {
                for (int col = 0; col < this.columnCount; col++) {
                  if (this.cells[row][col].type != -1
                      && !hasAllCellAttrs(this.cells[row][col].type, 1)) {
                    started = 1;
                    this.cells[row][col].setAction(1);
                  }
                }
              }
              if (started != 0) {
                this.setSubState((byte) 2);
                break;
              }
              this.setSubState((byte) 3);
            }
            break;
          }
          case 2: {
            int settled = 1;
            for (int row = 0; row < this.rowCount; row++) {
              for (int col = 0; col < this.columnCount; col++) {
                if (this.cells[row][col].type != -1
                    && !hasAllCellAttrs(this.cells[row][col].type, 1)) {
                  settled &= this.cells[row][col].action == 0 ? 1 : 0;
                }
              }
            }
            if (settled != 0) {
              for (int row = 0; row < this.rowCount; row++) {
                for (int col = 0; col < this.columnCount; col++) {
                  if (hasAllCellAttrs(this.cells[row][col].type, 4)) {
                    this.cells[row][col].animator.setState(0);
                  }
                }
              }
              this.setSubState((byte) 3);
            }
            break;
          }
          case 3:
            // Phases 3 and 4 each hold until phaseTicks reaches 6.
            if (this.phaseTicks < 6) {
              this.phaseTicks++;
              break;
            }
            this.setSubState((byte) 4);
            break;
          case 4:
            if (this.phaseTicks < 6) {
              this.phaseTicks++;
              break;
            }
            this.setSubState((byte) 5);
            break;
          case 5: {
            if (this.hasPieceOtherThan(0)) {
              this.phaseTicks++;
              int row;
              // While any piece other than 0 remains, rows are triggered bottom-up, one every 3
              // frames: phaseTicks 3 triggers the last row and 6 the row above it. Row indexes
              // below 0 are skipped.
              if (this.phaseTicks % 3 == 0 && (row = this.rowCount - this.phaseTicks / 3) >= 0) {
                for (int col = 0; col < this.columnCount; col++) {
                  if (hasAllCellAttrs(this.cells[row][col].type, 1)
                      && this.cells[row][col].animator.getState() == -1) {
                    this.cells[row][col].animator.setState(8);
                  }
                }
              }
              break;
            }
            int spawned = 0;
            for (int row = 0; row < this.rowCount; row++) {
              for (int col = 0; col < this.columnCount; col++) {
                if (this.cells[row][col].type != -1 && hasAllCellAttrs(this.cells[row][col].type, 4)) {
                  Particle particle;
                  (particle = new Particle()).configure(9, 35, boardOriginX + col * 18,
                                                        boardOriginY + row * 18, row, col, 0);
                  addItemFirst(particle);
                  spawned = 1;
                }
              }
            }
            this.phaseTicks = 0;
            if (spawned != 0) {
              this.setSubState((byte) 6);
              break;
            }
            if (this.mode == 2) {
              this.elapsedTime = 0L;
              this.setSubState((byte) 8);
              break;
            }
            this.setSubState((byte) 7);
            break;
          }
          case 6:
            if (this.phaseTicks <= 6) {
              this.phaseTicks++;
              break;
            }
            for (int row = 0; row < this.rowCount; row++) {
              for (int col = 0; col < this.columnCount; col++) {
                if (hasAllCellAttrs(this.cells[row][col].type, 4)) {
                  this.cells[row][col].animator.setState(0);
                }
              }
            }
            if (this.mode == 2) {
              this.elapsedTime = 0L;
              this.setSubState((byte) 8);
              break;
            }
            this.setSubState((byte) 7);
            break;
          case 7:
            if (this.elapsedTime > 0L) {
              // elapsedTime drains by a seventh of timeLimit per frame, clamped at 0, so timeLimit
              // 70000 drains 10000 per frame. With timeLimit below 7 the step is 0.
              this.elapsedTime -= this.timeLimit / 7L;
              if (this.elapsedTime < 0L) {
                this.elapsedTime = 0L;
              }
              break;
            }
            this.elapsedTime = 0L;
            this.setSubState((byte) 8);
            break;
          case 8:
            // Phases 8 and 9 wait for actionType 3 with actionTicks at 5 or more.
            if (this.actionType == 3 && this.actionTicks >= 5) {
              this.setSubState((byte) 9);
            }
            break;
          case 9:
            if (this.actionType == 3 && this.actionTicks >= 5) {
              Display2.playSound((short) 5, 1);
              this.setTimerRunning(true);
              this.setFreezeStage((byte) 0);
              this.setState(G_PLAYING);
              this.setPhase(1);
              this.openBubble(2, false);
              if (this.isShopAvailable()) {
                // Each message carries its option bit in slot 0 (524288 is 0x80000, 2097152 is
                // 0x200000, 1048576 is 0x100000). A message is queued only while its bit is set in
                // optionFlags and not yet in activeFlags.
                if (firstShopItemUnlocked() && (optionFlags & 0x80000) != 0
                    && (activeFlags & 0x80000) == 0) {
                  int[] message;
                  (message = new int[3])[0] = 524288;
                  this.enqueueMessage(message);
                }
                if (secondShopItemUnlocked() && (optionFlags & 0x200000) != 0
                    && (activeFlags & 0x200000) == 0) {
                  int[] message;
                  (message = new int[3])[0] = 2097152;
                  this.enqueueMessage(message);
                }
                if (thirdShopItemUnlocked() && (optionFlags & 0x100000) != 0
                    && (activeFlags & 0x100000) == 0) {
                  int[] message;
                  (message = new int[3])[0] = 1048576;
                  this.enqueueMessage(message);
                }
              }
              this.dequeueMessage();
            }
            break;
          default:
            break;
        }
        tickAction();
        break;
      }
      case 4: {
        updateBody: {
          try {
            // Input is read in every playPhase except 4, where it is read only while lastRound
            // is 0.
            if (this.playPhase != 4 || this.lastRound == 0) {
              int proceed = 1;
              byte acceptKey = Display2.leftSoftKey;
              byte cancelKey = Display2.rightSoftKey;
              if (cancelKey != -1 && GameScreen.isKeyPressed(GameScreen2.K_BACK)) {
                this.setState(G_PAUSED);
                proceed = 0;
              } else if (acceptKey != -1 && GameScreen.isKeyPressed(32)) {
                if (this.playPhase == 1) {
                  if (this.mode == 2) {
                    // Undo restores the previous snapshot, so snapshotCount must be above 0. Any
                    // selection is cleared and phase 3 follows.
                    if (this.snapshotCount > 0) {
                      this.snapshotCount--;
                      for (int row = 0; row < this.rowCount; row++) {
                        // Each row takes two longs in the snapshot: entry row*2 holds the cell
                        // values and entry row*2+1 the locked-cell bits, so row 3 reads entries 6
                        // and 7.
                        long packedLow = this.snapshots[this.snapshotCount][row << 1];
                        long packedHigh = this.snapshots[this.snapshotCount][(row << 1) + 1];
                        for (int col = 0; col < this.columnCount; col++) {
                          // Values are stored 4 bits per column from the low end, so one long
                          // holds at most 16 columns. A stored 15 is read back as an empty cell
                          // (-1).
                          byte cellValue = (byte) (packedLow & 0xfL);
                          packedLow >>= 4;
                          this.cellData[row][col] = cellValue == 15 ? -1 : cellValue;
                        }
                        int col = 0;
                        // Bit col of the second long marks a locked cell. The loop stops as soon
                        // as no set bits remain.
                        for (; col < this.columnCount && packedHigh != 0L; packedHigh >>= 1,
                            col++) {
                          if ((packedHigh & 1L) != 0L) {
                            this.cells[row][col].type = 2;
                            this.cells[row][col].animator.setLocked(true);
                          }
                        }
                      }
                      // The second-to-last entry holds cursorCol in its low byte and cursorRow in
                      // the next byte. The shift is written back into the snapshot before the row
                      // byte is read. For 0x0305 the column is 5 and the row is 3.
                      this.cursorCol = (int) (this.snapshots[this.snapshotCount][
                          this.snapshots[this.snapshotCount].length - 2] & 0xffL);
                      this.snapshots[this.snapshotCount][
                          this.snapshots[this.snapshotCount].length - 2] >>= 8;
                      this.cursorRow = (int) (this.snapshots[this.snapshotCount][
                          this.snapshots[this.snapshotCount].length - 2] & 0xffL);
                      // The last entry of a snapshot holds goalProgress.
                      this.goalProgress = (int) this.snapshots[this.snapshotCount][
                          this.snapshots[this.snapshotCount].length - 1];
                      this.selectedCol = -1;
                      this.selectedRow = -1;
                      this.setPhase(3);
                    }
                  } else if (this.mode == 1 && this.softKeyActive) {
                    this.setState(7);
                  }
                }
                proceed = 0;
              } else {
                boolean select = false;
                boolean left = false;
                boolean right = false;
                boolean up = false;
                boolean down = false;
                // automatic play picks and walks to a move instead of reading keys
                if (rivalTurn && this.hasRival()) {
                  // Automatic play acts only on every rivalInterval-th frame, since rivalFrame counts
                  // frames modulo rivalInterval. With the default of 5, one step is taken every fifth
                  // frame.
                  if (!rivalMoved) {
                    this.rivalFrame++;
                    this.rivalFrame %= this.rivalInterval;
                    if (this.rivalFrame == 0) {
                      // Once a cell is selected, press the direction stored in rivalDirection (8 left, 4
                      // right, 1 up, 2 down).
                      if (this.selectedCol != -1 && this.selectedRow != -1) {
                        left = this.rivalDirection == 8;
                        right = this.rivalDirection == 4;
                        up = this.rivalDirection == 1;
                        down = this.rivalDirection == 2;
                      } else if (this.hintRow != -1 && this.hintCol != -1) {
                        if (this.hintRow == this.cursorRow && this.hintCol == this.cursorCol) {
                          select = true;
                        } else {
                          // Walk the cursor toward the hint along the axis with the larger
                          // distance; ties go vertical.
                          int dRow = this.hintRow - this.cursorRow;
                          int dCol = this.hintCol - this.cursorCol;
                          if (Math.abs(dRow) < Math.abs(dCol)) {
                            if (dCol < 0) {
                              // dCol < 0 means the cursor is right of the hint, so cursorCol - 1
                              // is in range. If that neighbour is one the cursor skips over, a row
                              // step is taken first while the rows still differ.
                              if (!this.cells[this.cursorRow][this.cursorCol - 1].isUnplayable()) {
                                left = true;
                              } else if (dRow < 0) {
                                up = true;
                              } else if (dRow <= 0) {
                                left = true;
                              } else {
                                down = true;
                              }
                            } else if (!this.cells[this.cursorRow][this.cursorCol + 1]
                                .isUnplayable()) {
                              right = true;
                            } else if (dRow < 0) {
                              up = true;
                            } else if (dRow <= 0) {
                              right = true;
                            } else {
                              down = true;
                            }
                          } else if (dRow < 0) {
                            // dRow < 0 puts the cursor below the hint, so cursorRow - 1 is in
                            // range. The cursor steps up unless the cell above is one it would
                            // skip; in that case the column gap is closed first.
                            if (this.cells[this.cursorRow - 1][this.cursorCol].isUnplayable()) {
                              if (dCol < 0) {
                                left = true;
                              } else if (dCol > 0) {
                                right = true;
                              } else {
                                up = true;
                              }
                            } else {
                              up = true;
                            }
                          } else if (this.cells[this.cursorRow + 1][this.cursorCol]
                              .isUnplayable()) {
                            if (dCol < 0) {
                              left = true;
                            } else if (dCol > 0) {
                              right = true;
                            } else {
                              down = true;
                            }
                          } else {
                            down = true;
                          }
                        }
                      } else {
                        if (this.candidateMoves != null && this.candidateMoves.length > 0) {
                          if (hasAnyFlag(this.goalType, 1024)) {
                            int pick =
                                Math.abs(Display2.random.nextInt()) % this.candidateMoves.length;
                            // Unpack a candidate: bits 8-11 are direction flags, bits 4-7 the row
                            // and bits 0-3 the column. For example, 0x435 gives flags 4, row 3,
                            // column 5.
                            int pickBits = (this.candidateMoves[pick] & 0xf00) >> 8;
                            int pickRow = (this.candidateMoves[pick] & 0xff) >> 4;
                            int pickCol = this.candidateMoves[pick] & 0xf;
                            // Each slot holds the flag value itself (1, 2, 4 or 8) or 0, so a slot
                            // compares directly with the direction constants.
                            int[] dirs = {pickBits & 1, pickBits & 2, pickBits & 4, pickBits & 8};
                            int index = 3;
                            int dir = -1;
                            // The scan runs from slot 3 down and takes the highest set flag;
                            // continue leaves the loop because dir is no longer -1. With no flags
                            // set, dir stays -1, the hint falls on the candidate cell itself, and
                            // rivalDirection is 2.
                            while (index >= 0 && dir == -1) {
                              if (dirs[index] != 0) {
                                dir = dirs[index];
                                continue;
                              }
                              index--;
                            }
                            // Up (1) and left (8) moves are restated from the neighbour's side.
                            // The hint cell is then always the upper or left cell of the pair, and
                            // rivalDirection is only down (2) or right (4).
                            this.hintRow = pickRow + (dir == 1 ? -1 : 0);
                            this.hintCol = pickCol + (dir == 8 ? -1 : 0);
                            this.rivalDirection = dir != 8 && dir != 4 ? 2 : 4;
                          } else {
                            int bestRow = -1;
                            int bestCol = -1;
                            int bestDir = 0;
                            int bestScore = 0;
                            for (int k = 0; k < this.candidateMoves.length; k++) {
                              int bits = (this.candidateMoves[k] & 0xf00) >> 8;
                              int moveRow = (this.candidateMoves[k] & 0xff) >> 4;
                              int moveCol = this.candidateMoves[k] & 0xf;
                              int[] dirs = {bits & 1, bits & 2, bits & 4, bits & 8};
                              byte[][] scratch = new byte[this.rowCount][this.columnCount];
                              // System.arraycopy on a byte[][] copies row references, so each
                              // scratch row is the same array as the matching cellData row. The
                              // trial swaps below therefore write into cellData, and the swap-back
                              // at the end of each trial is what restores it.
                              System.arraycopy(this.cellData, 0, scratch, 0, this.rowCount);
                              for (int d = 0; d < 4; d++) {
                                int dstRow = moveRow;
                                int dstCol = moveCol;
                                // Flags 1, 2, 8 and 4 move the destination up, down, left and
                                // right. A zero slot is skipped without a swap.
                                if (dirs[d] == 1) {
                                  dstRow = moveRow - 1;
                                } else if (dirs[d] == 2) {
                                  dstRow = moveRow + 1;
                                } else if (dirs[d] == 8) {
                                  dstCol = moveCol - 1;
                                } else {
                                  if (dirs[d] != 4) {
                                    continue;
                                  }
                                  dstCol = moveCol + 1;
                                }
                                byte swapTmp = scratch[moveRow][moveCol];
                                scratch[moveRow][moveCol] = scratch[dstRow][dstCol];
                                scratch[dstRow][dstCol] = swapTmp;
                                int[] lineMasks;
                                (lineMasks = new int[4])[0] =
                                    this.scanLine(0, moveRow, 1, 0, scratch);
                                lineMasks[1] = this.scanLine(0, dstRow, 1, 0, scratch);
                                lineMasks[2] = this.scanLine(moveCol, 0, 0, 1, scratch);
                                lineMasks[3] = this.scanLine(dstCol, 0, 0, 1, scratch);
                                int matchCount = 0;
                                // Marking into one grid counts a cell shared by a row and a column
                                // only once.
                                boolean[][] marked =
                                    new boolean[this.rowCount][this.columnCount];
                                for (int col = 0; col < this.columnCount; col++) {
                                  marked[moveRow][col] |= (lineMasks[0] & 1 << col) != 0;
                                  marked[dstRow][col] |= (lineMasks[1] & 1 << col) != 0;
                                }
                                for (int row = 0; row < this.rowCount; row++) {
                                  marked[row][moveCol] |= (lineMasks[2] & 1 << row) != 0;
                                  marked[row][dstCol] |= (lineMasks[3] & 1 << row) != 0;
                                }
                                for (int row = 0; row < this.rowCount; row++) {
                                  for (int col = 0; col < this.columnCount; col++) {
                                    if (marked[row][col]) {
                                      // With mode bit 2048 every flagged cell scores; with 4096
                                      // only cells whose type isn't 7 score. With neither bit set,
                                      // no move scores.
                                      if (hasAnyFlag(this.goalType, 2048)) {
                                        matchCount++;
                                      } else if (hasAnyFlag(this.goalType, 4096)
                                          && this.cells[row][col].type != 7) {
                                        matchCount++;
                                      }
                                    }
                                  }
                                }
                                // The strict comparison keeps the first candidate among equal
                                // scores. If nothing scores above zero, the hint stays at -1 and
                                // rivalDirection at 0.
                                if (matchCount > bestScore) {
                                  bestRow = moveRow;
                                  bestCol = moveCol;
                                  bestDir = dirs[d];
                                  bestScore = matchCount;
                                }
                                byte swapBack = scratch[moveRow][moveCol];
                                scratch[moveRow][moveCol] = scratch[dstRow][dstCol];
                                scratch[dstRow][dstCol] = swapBack;
                              }
                            }
                            this.hintRow = bestRow;
                            this.hintCol = bestCol;
                            this.rivalDirection = bestDir;
                          }
                        } else {
                          // With no candidates, take the first playable, idle cell that has a playable
                          // neighbour holding a value. When both sides qualify, one is chosen at
                          // random.
                          for (int row = 0; row < this.rowCount; row++) {
                            for (int col = 0; col < this.columnCount; col++) {
                              if (this.cells[row][col].isPlayable()
                                  && this.cells[row][col].animator.getPiece() == -1) {
                                boolean leftOk = col > 0 && this.cells[row][col - 1].isPlayable()
                                    && this.cellData[row][col - 1] != -1;
                                boolean rightOk = col < this.columnCount - 1
                                    && this.cells[row][col + 1].isPlayable()
                                    && this.cellData[row][col + 1] != -1;
                                int pickDir = 0;
                                if (leftOk && rightOk) {
                                  // This parses as (x % 2) & 1, a coin flip between the left and
                                  // right neighbour.
                                  pickDir = (Math.abs(Display2.random.nextInt()) % 2 & 1) == 0
                                      ? 1 : 2;
                                } else if (leftOk) {
                                  pickDir = 1;
                                } else if (rightOk) {
                                  pickDir = 2;
                                }
                                // The hint goes on the neighbour and rivalDirection points back toward the
                                // found cell: a left neighbour moves right (4), a right neighbour
                                // moves left (8). Setting both counters to their limits leaves
                                // both loops.
                                if (pickDir == 1) {
                                  this.hintRow = row;
                                  this.hintCol = col - 1;
                                  this.rivalDirection = 4;
                                  row = this.rowCount;
                                  col = this.columnCount;
                                } else if (pickDir == 2) {
                                  this.hintRow = row;
                                  this.hintCol = col + 1;
                                  this.rivalDirection = 8;
                                  row = this.rowCount;
                                  col = this.columnCount;
                                }
                              }
                            }
                          }
                        }
                      }
                    }
                  }
                } else {
                  select = GameScreen.isKeyPressed(4112);
                  left = GameScreen.isKeyChanged(GameScreen2.K_LEFT);
                  right = GameScreen.isKeyChanged(GameScreen2.K_RIGHT);
                  up = GameScreen.isKeyChanged(GameScreen2.K_UP);
                  down = GameScreen.isKeyChanged(GameScreen2.K_DOWN);
                }
                if (select) {
                  // Select works only on a playable cell, and not while dragInvalid is set.
                  if (!this.dragInvalid && this.cells[this.cursorRow][this.cursorCol].isPlayable()) {
                    // In playPhase 6, select only sets direction 5, and not while dragStep is
                    // 2.
                    if (this.playPhase == 6) {
                      if (this.dragStep != 2) {
                        this.setDirection((byte) 5);
                      }
                    } else if (this.playPhase == 1
                        && this.cellData[this.cursorRow][this.cursorCol] != -1) {
                      // A second select on the selected cell clears the selection. A select on
                      // another cell leaves the existing selection as it is.
                      if (this.selectedCol != -1 && this.selectedRow != -1) {
                        if (this.selectedCol == this.cursorCol
                            && this.selectedRow == this.cursorRow) {
                          this.cells[this.selectedRow][this.selectedCol].animator.setState(2);
                          this.selectedCol = -1;
                          this.selectedRow = -1;
                        }
                      } else {
                        this.selectedCol = this.cursorCol;
                        this.selectedRow = this.cursorRow;
                        this.cells[this.selectedRow][this.selectedCol].animator.setState(1);
                      }
                      this.setDirection((byte) 5);
                    }
                  }
                } else if (!this.dragInvalid && this.playPhase != 0
                    && (this.playPhase != 6 || this.dragStep != 2)) {
                  if (left) {
                    this.lastCursorRow = this.cursorRow;
                    this.lastCursorCol = this.cursorCol;
                    // Cursor movement wraps around the board, and adding columnCount - 1 instead
                    // of subtracting 1 keeps the modulo non-negative. The loop passes over
                    // unplayable cells, so the row must hold at least one cell that is playable
                    // or the loop never ends.
                    do {
                      this.cursorCol =
                          (this.cursorCol + this.columnCount - 1) % this.columnCount;
                    } while (this.cells[this.cursorRow][this.cursorCol].isUnplayable());
                    this.setDirection((byte) 2);
                    this.finishDrag();
                  } else if (right) {
                    this.lastCursorRow = this.cursorRow;
                    this.lastCursorCol = this.cursorCol;
                    do {
                      this.cursorCol = (this.cursorCol + 1) % this.columnCount;
                    } while (this.cells[this.cursorRow][this.cursorCol].isUnplayable());
                    this.setDirection((byte) 3);
                    this.finishDrag();
                  } else if (up) {
                    this.lastCursorRow = this.cursorRow;
                    this.lastCursorCol = this.cursorCol;
                    // Rows wrap the same way, and the column must hold a cell that is playable.
                    do {
                      this.cursorRow = (this.cursorRow + this.rowCount - 1) % this.rowCount;
                    } while (this.cells[this.cursorRow][this.cursorCol].isUnplayable());
                    this.setDirection((byte) 1);
                    this.finishDrag();
                  } else if (down) {
                    this.lastCursorRow = this.cursorRow;
                    this.lastCursorCol = this.cursorCol;
                    do {
                      this.cursorRow = (this.cursorRow + 1) % this.rowCount;
                    } while (this.cells[this.cursorRow][this.cursorCol].isUnplayable());
                    this.setDirection((byte) 4);
                    this.finishDrag();
                  }
                }
              }
              // Cancel and accept end the frame body here, skipping timers, board updates and item
              // processing. tickAction and the throttle flag below still run.
              if (proceed == 0) {
                break updateBody;
              }
            }
            if (hasAllFlags(this.goalType, 128)) {
              if (!timerStopped) {
                // Mode 3 counts bonusEnergy down, decrementing it only while it is below
                // timeLimit. Reaching timeLimit ends the round with roundResult 0; reaching 0 ends
                // it with roundResult 1.
                if (this.mode == 3) {
                  // Checking roundResult != 0 keeps this branch from firing a second time.
                  if (this.bonusEnergy >= this.timeLimit && this.roundResult != 0) {
                    this.recentEnergy = 0L;
                    this.setEnergyMode((byte) 1);
                    this.roundResult = 0;
                    this.setScreen(0);
                    this.lastRound = 1;
                    this.setPhase(4);
                  } else {
                    int totalSeconds;
                    // playTime is in milliseconds and is shown as mm:ss, with negatives clamped to
                    // 0. For example, 75500 ms shows "01:15".
                    int minutes = (totalSeconds = Math.max(0, (int) (this.playTime / 1000L))) / 60;
                    int seconds = totalSeconds % 60;
                    this.timeLabel = new Label(new StringBuffer().append("")
                        .append(minutes < 10 ? "0" : "").append(minutes).append(":")
                        .append(seconds < 10 ? "0" : "").append(seconds).toString());
                    if (this.freezeStage == 0) {
                      this.playTime += elapsed;
                      // recentEnergy decays four times faster than play time and never goes below
                      // 0.
                      this.recentEnergy -= elapsed << 2;
                      if (this.recentEnergy < 0L) {
                        this.recentEnergy = 0L;
                      }
                      if (this.bonusEnergy < this.timeLimit) {
                        this.bonusEnergy -= elapsed;
                      }
                      // timeUp makes the time-out fire only once.
                      if (this.bonusEnergy <= 0L && !this.timeUp) {
                        this.timeUp = true;
                        this.bonusEnergy = 0L;
                        this.roundResult = 1;
                        this.setScreen(3);
                        this.lastRound = 1;
                        this.setPhase(4);
                      }
                    }
                  }
                } else if (this.freezeStage == 0) {
                  // Other modes count elapsedTime up to timeLimit; remaining is what is left, in the
                  // same units as elapsed.
                  if (this.elapsedTime < this.timeLimit) {
                    this.elapsedTime += elapsed;
                    long remaining = this.timeLimit - this.elapsedTime;
                    if (this.gameState == 3) {
                      this.segmentState = 0L;
                    } else if (this.segmentState != 0L
                        && (remaining / this.segmentTime != (remaining + elapsed) / this.segmentTime
                        || this.elapsedTime >= this.timeLimit)) {
                      // remaining + elapsed is the previous frame's remaining, so the two quotients
                      // differ exactly when a multiple of segmentTime was crossed this frame. For
                      // example, with segmentTime 10000, going from 30005 to 29990 gives 3 versus
                      // 2. A crossing only counts once segmentState is non-zero, and segmentTime
                      // must not be 0.
                      this.segmentState = 3L;
                    } else {
                      this.segmentState = 2L;
                    }
                    this.segmentSprite.update();
                    TileSet sprite = SpriteBank.sprites[16];
                    if (this.segmentState == 2L) {
                      int phasePick;
                      // The current segment is split into thirds, picking frame 0, 3 or 2. With
                      // segmentTime 9000 and remaining 25000, 7000 / 3000 gives 2, so frame 2 is
                      // drawn. segmentTime must be at least 3, or the divisor is 0.
                      if ((phasePick = (int) (remaining % this.segmentTime)
                          / (this.segmentTime / 3)) == 1) {
                        this.segmentSprite.play(sprite, 3, false, true);
                      } else if (phasePick == 2) {
                        this.segmentSprite.play(sprite, 2, false, true);
                      } else {
                        this.segmentSprite.play(sprite, 0, false, true);
                      }
                    } else if (this.segmentState == 3L) {
                      // One particle is placed per crossed segment, 7 pixels apart. While time is
                      // left it lands one slot further right; with steps 2 it lands at LayoutConstants.timerBarX
                      // + 31.
                      int steps = (int) (remaining / this.segmentTime);
                      int extra = this.elapsedTime >= this.timeLimit ? 0 : 1;
                      Particle particle;
                      (particle = new Particle()).configure(13, 16,
                                                            LayoutConstants.timerBarX + 10 + (steps + extra) * 7,
                                                            LayoutConstants.timerBarY + 4, 0, 0, 0);
                      addItemFirst(particle);
                      if (this.elapsedTime >= this.timeLimit) {
                        this.segmentState = 4L;
                      } else {
                        this.segmentState = 2L;
                      }
                    }
                    // lowTimeState enters 1 when remaining falls below 20000. It leaves only when
                    // remaining climbs back to 20000 or more.
                    if (this.lowTimeState == 1) {
                      if (!Display2.isSoundActive(8)) {
                        Display2.playSound((short) 8, 1);
                      }
                      this.lowTimeElapsed += elapsed;
                      if (remaining >= 20000L) {
                        this.setAuxState((byte) 0);
                      }
                    } else if (this.lowTimeState == 0 && remaining < 20000L) {
                      this.setAuxState((byte) 1);
                    }
                    // lastTimeWarning remembers the last threshold passed (60000, 30000, 10000), so
                    // each warning is shown once. If a frame skips past a threshold, the lower one
                    // is used directly.
                    if (remaining < 60000L) {
                      int bonusMessage = -1;
                      if (remaining < 10000L) {
                        if (this.lastTimeWarning != 10000) {
                          this.lastTimeWarning = 10000;
                          bonusMessage = 524;
                        }
                      } else if (remaining < 30000L) {
                        if (this.lastTimeWarning != 30000) {
                          this.lastTimeWarning = 30000;
                          bonusMessage = 523;
                        }
                      } else if (remaining < 60000L && this.lastTimeWarning != 60000) {
                        this.lastTimeWarning = 60000;
                        bonusMessage = 522;
                      }
                      if (bonusMessage != -1) {
                        BitmapFactory.selectFont(Display2.fonts[3]);
                        BitmapFactory.loadLabel(bonusMessage, this.labelText);
                        this.textLines = BitmapFactory.wrapText(this.labelText, null,
                                                                LayoutConstants.panelWidth - 10, (short) Label.LINE_BREAK);
                        // The first entry of the layout is read as the line count and the
                        // following entries as offsets into labelText. Two or more lines are shown
                        // as the first line and the rest.
                        this.textLineCount = this.textLines[0];
                        if (this.textLineCount >= 2) {
                          this.showMessage(
                              this.labelText.substring(this.textLines[1], this.textLines[2]),
                              this.labelText.substring(this.textLines[2],
                                  this.textLines[this.textLines.length - 2]),
                              0);
                        } else {
                          if (msgState == 0 && bonusMessage != -1) {
                            this.msgTop = BitmapFactory.loadLabel(bonusMessage, this.msgTop);
                            this.showMessage(this.msgTop, null, 0);
                          }
                        }
                        Display2.playSound((short) 13, 1);
                      }
                    }
                  } else {
                    this.elapsedTime = this.timeLimit;
                  }
                } else if (this.freezeStage == 1) {
                  // freezeStage 1 ends after 30000 of accumulated elapsed time.
                  this.freezeTime += elapsed;
                  if (this.freezeTime > 30000L) {
                    this.freezeTime = 0L;
                    this.setFreezeStage((byte) 2);
                    this.timeFrozen = false;
                    this.freezeMatched = this.computeMatches(2);
                    this.setPhase(3);
                  }
                } else if (this.freezeStage == 2) {
                  this.freezeEndSprite.update();
                  if (!this.freezeEndSprite.alive) {
                    this.setTimerRunning(true);
                    this.setFreezeStage((byte) 0);
                  }
                }
              }
              // This handles time-up during playPhase 1 or 6. If checkGoals returns bit
              // 2, nothing ends this frame.
              if (this.elapsedTime >= this.timeLimit
                  && (this.playPhase == 1 || this.playPhase == 6)) {
                this.timeUp = true;
                int flags = this.checkGoals();
                // In mode 1 with levelDifficulty 1 and challengeUnlocked set, time-up leads to screen 6 with
                // roundResult 0 instead of screen 1 with roundResult 2.
                if (this.challengeUnlocked && this.mode == 1 && this.levelDifficulty == 1
                    && (flags & 2) == 0) {
                  Display2.markRegionCleared(this.region, -1, 1);
                  this.challengeUnlocked = true;
                  this.challengeUnlockedNow = true;
                  Display2.stopLoopSound();
                  this.roundResult = 0;
                  this.setScreen(6);
                  this.lastRound = 1;
                  this.setPhase(4);
                } else if ((flags & 2) == 0) {
                  this.roundResult = 2;
                  this.setScreen(1);
                  this.lastRound = 1;
                  this.setPhase(4);
                }
              }
            }
            if (this.freezeStage == 0) {
              if (hasAllFlags(this.goalType, 8192)) {
                // Any exception in the energy update is swallowed, and the frame goes on.
                try {
                  // energy stays within 0..4000 and maps to energyBar 0..54, so 2000 gives 27.
                  // Mode 0 refills by 1000 per frame.
                  if (this.energyMode == 0 && this.energy != 4000L) {
                    if (this.energy < 4000L) {
                      this.energy += 1000L;
                    } else {
                      this.energy = 4000L;
                    }
                    this.energyBar = (int) (this.energy * 54L / 4000L);
                  } else if (this.energyMode == 1) {
                    // Mode 1 fills by elapsed time, or by 1000 per frame once lastRound is 1. Its
                    // bar runs backwards, showing 54 when empty. Full energy switches to mode 2.
                    this.energy += this.lastRound == 1 ? 1000L : elapsed;
                    if (this.energy > 4000L) {
                      this.energy = 4000L;
                    }
                    this.energyBar = (int) (54L - this.energy * 54L / 4000L);
                    if (this.energy >= 4000L) {
                      this.setEnergyMode((byte) 2);
                    }
                  } else if (this.energyMode == 3) {
                    // Mode 3 drains 1000 per frame. The bar is computed before the drain, so it
                    // shows the previous frame's level, and 54 at zero.
                    this.energyBar = (int) (54L - this.energy * 54L / 4000L);
                    if (this.energy > 0L) {
                      this.energy -= 1000L;
                    } else {
                      this.energy = 0L;
                      this.energyBar = 54;
                    }
                  }
                } catch (Exception ex) {
                }
              }
            }
            // The spawnSprite is stepped only while spawnAnimating is set, and spawnAnimating is cleared once
            // the spawnSprite goes inactive.
            if (!this.spawnSprite.alive) {
              this.spawnAnimating = false;
            }
            if (this.spawnAnimating) {
              this.spawnSprite.update();
            }
            this.resetTileStates();
            this.checkMovedTiles();
            this.processItems();
            this.updateMessage();
            this.tick(elapsed);
            if (hasAllFlags(this.goalType, 256)) {
              if (this.timeFrozen && this.hintsShown) {
                this.clearHints();
              } else {
                if (!this.hintsShown || this.hintsActive) {
                  // idleTime counts idle time and is masked to 31 bits so it stays non-negative.
                  this.idleTime += elapsed;
                  this.idleTime &= 0x7fffffffL;
                }
                // hintsActive lasts for 30000 of idleTime; after that the queue is processed and the
                // timer restarts.
                if (this.hintsActive && this.idleTime > 30000L) {
                  this.clearHints();
                  this.idleTime = 0L;
                  this.hintsActive = false;
                  this.setTimerRunning(true);
                }
                // After 5000 of idleTime in playPhase 1 with nothing queued, showHints is
                // called.
                if (this.idleTime > 5000L && !this.hintsActive && !this.timeFrozen
                    && !this.hintsShown && this.playPhase == 1) {
                  this.showHints();
                }
              }
            }
            switch (this.playPhase) {
              case 0:
                this.updateBoard();
                break;
              case 1:
                if (hasAllFlags(this.goalType, 2) && this.fillUntilTarget()) {
                  if (this.selectedRow != -1 && this.selectedCol != -1) {
                    this.cells[this.selectedRow][this.selectedCol].animator.setState(2);
                    this.selectedCol = -1;
                    this.selectedRow = -1;
                  }
                  this.setPhase(3);
                }
                break;
              case 2:
                this.endTurn();
                break;
              case 3: {
                this.refreshTileStates();
                boolean allOk = true;
                for (int row = 0; row < this.rowCount; row++) {
                  for (int col = 0; col < this.columnCount; col++) {
                    // A set rowMasks bit marks a cell still being processed. The phase ends only
                    // when every marked cell is ready.
                    if ((this.rowMasks[row] & 1 << col) != 0) {
                      boolean ready = this.cells[row][col].isReady();
                      allOk &= ready;
                      if (ready) {
                        // A ready cell with mode attribute 4 passes its mark to the run of playable,
                        // empty cells directly below it, stopping at the first cell that isn't
                        // both.
                        if (hasAllCellAttrs(this.cells[row][col].mode, 4)) {
                          this.cells[row][col].mode = -1;
                          this.rowMasks[row] &= ~(1 << col);
                          for (int below = row + 1; below < this.rowCount
                              && this.cells[below][col].isPlayable()
                              && this.cellData[below][col] == -1; below++) {
                            this.rowMasks[below] |= 1 << col;
                          }
                        } else if (hasAllCellAttrs(this.cells[row][col].type, 8)) {
                          // A ready cell with type attribute 8 is unmarked and emptied.
                          this.rowMasks[row] &= ~(1 << col);
                          this.cellData[row][col] = -1;
                          this.cells[row][col].setPiece((byte) -1);
                        }
                        // If fillUntilTarget returns true, the phase is kept for another frame.
                        if (this.fillUntilTarget()) {
                          allOk = false;
                        }
                      }
                    }
                  }
                }
                if (allOk) {
                  this.dequeueMessage();
                  this.setPhase(0);
                }
                break;
              }
              case 4: {
                boolean allDone = true;
                // lastRound 1 waits until every cell is ready (the first busy cell ends the scan),
                // scoreLag is 0 and energyMode is idle. roundResult then picks the exit.
                if (this.lastRound == 1) {
                  for (int row = 0; row < this.rowCount; row++) {
                    for (int col = 0; col < this.columnCount; col++) {
                      if (!(allDone &= this.cells[row][col].isReady())) {
                        row = this.rowCount;
                        col = this.columnCount;
                      }
                    }
                  }
                  if (allDone && this.scoreLag == 0
                      && (this.energyMode == 0 || this.energyMode == 2 || this.energyMode == -1)) {
                    this.finishAllItems();
                    if (this.roundResult == 0) {
                      this.setState(11);
                      this.lastRound = -1;
                      break;
                    }
                    if (this.roundResult == 1) {
                      this.lastRound = -1;
                      this.setAction(4, 1);
                      break;
                    }
                    if (this.roundResult == 2) {
                      this.lastRound = -1;
                      this.setAction(4, 1);
                      break;
                    }
                    // roundResult 3 continues through lastRound 3 and then lastRound 4 before play
                    // resumes.
                    if (this.roundResult == 3) {
                      this.setAction(2, 2);
                      this.removeMatched(false);
                      this.lastRound = 3;
                    }
                  }
                  break;
                }
                if (this.lastRound == 3) {
                  int ok = 1;
                  for (int row = 0; row < this.rowCount; row++) {
                    for (int col = 0; col < this.columnCount; col++) {
                      Animator anim;
                      // In lastRound 3, cells playing animation 10 are reset once their animator
                      // is idle. ok drops to 0 while any of them is still busy.
                      if ((anim = this.cells[row][col].animator).getPiece() != -1
                          && anim.getState() == 10) {
                        if (!anim.isBusy()) {
                          this.cells[row][col].reset(row, col);
                          this.cellData[row][col] = -1;
                          ok &= 1;
                        } else {
                          ok = 0;
                        }
                      }
                    }
                  }
                  if (ok != 0) {
                    // Once all are reset, fillBoard runs and every idle cell holding a value
                    // starts animation 11.
                    this.fillBoard();
                    for (int row = 0; row < this.rowCount; row++) {
                      for (int col = 0; col < this.columnCount; col++) {
                        Animator anim;
                        if ((anim = this.cells[row][col].animator).getPiece() == -1
                            && this.cellData[row][col] != -1) {
                          anim.play(this.cellData[row][col], 11);
                        }
                      }
                    }
                    this.lastRound = 4;
                  }
                  break;
                }
                if (this.lastRound == 4) {
                  int ok = 1;
                  for (int row = 0; row < this.rowCount; row++) {
                    for (int col = 0; col < this.columnCount; col++) {
                      Animator anim;
                      // In lastRound 4, cells on animation 11 return to target 0 once idle. When
                      // none is busy, play resumes with phase 1.
                      if ((anim = this.cells[row][col].animator).getState() == 11) {
                        if (!anim.isBusy()) {
                          anim.setState(0);
                          ok &= 1;
                        } else {
                          ok = 0;
                        }
                      }
                    }
                  }
                  if (ok != 0) {
                    this.setAction(3, 2);
                    this.lastRound = -1;
                    this.setPhase(1);
                  }
                  break;
                }
                if (this.lastRound == 0) {
                  // lastRound 0 waits four more frames, counted in boardDiagonal. The counter is
                  // reset to 0 afterwards because phase 1 of gameState 3 also counts with it.
                  if (this.boardDiagonal < 4) {
                    this.boardDiagonal++;
                    break;
                  }
                  this.setPhase(3);
                  this.boardDiagonal = 0;
                  this.lastRound = -1;
                }
                break;
              }
              default:
                break;
            }
          } catch (Exception ex) {
            // An exception in the frame body is printed with playPhase, and the frame still
            // reaches tickAction.
            System.out.println(new StringBuffer().append("ERROR ").append(this.playPhase)
                .append(" EX ").append(ex).toString());
          }
        }
        tickAction();
        // The flag takes effect on the next call, whose elapsed is divided by 3 unless another
        // mode clears the flag first; for example, 50 becomes 16.
        frameThrottle = true;
        break;
      }
      case 5: {
        frameThrottle = false;
        // bubbleStage steps a message bubble through stages. Stage 1 places it one screen width off to
        // the side given by bubbleSide, 2 slides it in 30 pixels per frame, and 3 grows
        // openHeight by 9 up to bubbleHeight. Stage 4 shows it and waits, 5 shrinks it back to 2, and 6
        // slides it out and calls closeBubble.
        switch (bubbleStage) {
          case 1:
            if (this.bubbleSide == 1) {
              this.slideX = LayoutConstants.panelWidth;
            } else {
              this.slideX = -LayoutConstants.panelWidth;
            }
            this.openHeight = 2;
            bubbleStage = 2;
            break;
          case 2:
            if (this.bubbleSide == 1) {
              if (this.slideX > 0) {
                this.slideX -= 30;
              } else {
                this.slideX = 0;
                bubbleStage = 3;
              }
            } else if (this.slideX < 0) {
              this.slideX += 30;
            } else {
              this.slideX = 0;
              bubbleStage = 3;
            }
            // Either key during the slide-in skips straight to the slide-out. During growth it
            // goes to shrinking.
            if (!GameScreen.isKeyPressed(4112) && !GameScreen.isKeyPressed(32)) {
              break;
            }
            bubbleStage = 6;
            break;
          case 3:
            if (this.openHeight < this.bubbleHeight) {
              this.openHeight += 9;
            } else {
              this.openHeight = this.bubbleHeight;
              bubbleStage = 4;
            }
            if (!GameScreen.isKeyPressed(4112) && !GameScreen.isKeyPressed(32)) {
              break;
            }
            bubbleStage = 5;
            break;
          case 4: {
            Display2.handleScroll(this.textLines, this.bubbleHeight - 14, null);
            if (this.bubbleDir != -1) {
              TileSet bubbleSprite = SpriteBank.sprites[98];
              // The prefix increment followed by the modulo cycles through the pieces of the
              // sequence.
              this.bubbleStep =
                  ++this.bubbleStep % bubbleSprite.getSeqPieceCount(this.bubbleDir);
            }
            // The dismissing key depends on activeEffect. 2 and 64 start actions without leaving,
            // 4 blinks until dismissed, and the listed flag values accept either key.
            switch (activeEffect) {
              case 2:
                if (GameScreen.isKeyPressed(GameScreen2.K_ACCEPT)) {
                  this.openBubble(4, true);
                }
                break;
              case 4:
                this.blinking = true;
                if (GameScreen.isKeyPressed(GameScreen2.K_ACCEPT)) {
                  bubbleStage = 5;
                  this.blinking = false;
                }
                break;
              case 8:
                if (GameScreen.isKeyPressed(GameScreen2.K_ACCEPT)) {
                  bubbleStage = 5;
                }
                break;
              case 64:
                if (GameScreen.isKeyPressed(GameScreen2.K_ACCEPT)) {
                  this.openBubble(128, true);
                }
                break;
              case 4096:
              case 524288:
              case 1048576:
              case 2097152:
                if (!GameScreen.isKeyPressed(GameScreen2.K_ACCEPT) && !GameScreen.isKeyPressed(GameScreen2.K_BACK)) {
                  break;
                }
                bubbleStage = 5;
                break;
              default:
                if (GameScreen.isKeyPressed(GameScreen2.K_ACCEPT)) {
                  bubbleStage = 5;
                }
                break;
            }
            break;
          }
          case 5:
            if (this.openHeight > 2) {
              this.openHeight -= 9;
              break;
            }
            this.openHeight = 2;
            // currentSilent sends the bubble back to grow once more instead of sliding out.
            if (currentSilent) {
              currentSilent = false;
              bubbleStage = 3;
              break;
            }
            bubbleStage = 6;
            break;
          case 6:
            if (this.bubbleSide == 1) {
              if (this.slideX < LayoutConstants.panelWidth) {
                this.slideX += 30;
                break;
              }
              this.closeBubble();
              break;
            }
            if (this.slideX > -LayoutConstants.panelWidth) {
              this.slideX -= 30;
              break;
            }
            this.closeBubble();
            break;
          default:
            break;
        }
        this.frameCount++;
        break;
      }
      case 6: {
        int mask;
        // Each press must match the next mask in hiddenKeys, and any other key restarts the
        // sequence. Completing all entries opens state 19. The menu keys below are still handled
        // in the same frame.
        if (GameScreen.isKeyPressed(mask = hiddenKeys[this.hiddenKeyIndex])) {
          this.hiddenKeyIndex++;
          if (this.hiddenKeyIndex == this.hiddenKeyCount) {
            this.hiddenKeyIndex = 0;
            this.setState(19);
          }
        } else if (GameScreen.isKeyPressed(~mask)) {
          this.hiddenKeyIndex = 0;
        }
        if (GameScreen.isKeyPressed(GameScreen2.K_DOWN)) {
          // The menu cursor wraps in both directions, and adding length - 1 keeps the modulo
          // non-negative.
          menuCursor = (menuCursor + 1) % pauseItems.length;
        } else if (GameScreen.isKeyPressed(GameScreen2.K_UP)) {
          menuCursor = (menuCursor + pauseItems.length - 1) % pauseItems.length;
        } else if (!GameScreen.isKeyPressed(4112) && !GameScreen.isKeyPressed(32)) {
          if (GameScreen.isKeyPressed(GameScreen2.K_BACK)) {
            setState(G_PLAYING);
          }
        } else if (pauseItems[menuCursor] == 10) {
          setState(G_PLAYING);
        } else if (pauseItems[menuCursor] == 516) {
          setState(15);
        } else if (pauseItems[menuCursor] == 13) {
          this.confirmType = 6;
          setState(12);
        } else if (pauseItems[menuCursor] == 57) {
          setState(14);
        } else if (pauseItems[menuCursor] == 58) {
          setState(16);
        } else if (pauseItems[menuCursor] == 9) {
          this.confirmType = 7;
          setState(12);
        } else if (pauseItems[menuCursor] == 595) {
          this.confirmType = 8;
          setState(12);
        }
        frameThrottle = false;
        break;
      }
      case 7:
        handleShopInput();
        break;
      case 9: {
        // confirmType 9 waits for confirmation: accept leaves for screen 15 or 17 depending on mode,
        // and cancel drops back.
        if (this.confirmType == 9) {
          if (GameScreen.isKeyPressed(GameScreen2.K_ACCEPT)) {
            if (this.mode == 2) {
              Display2.requestedScreen = 15;
            } else if (this.mode == 3) {
              Display2.requestedScreen = 17;
            }
            Display2.showMenu();
            break;
          }
          if (GameScreen.isKeyPressed(GameScreen2.K_BACK)) {
            Display2.setSoftKeys((byte) 0, (byte) 3);
            this.confirmType = -1;
          }
          break;
        }
        if (this.mode == 2) {
          Display2.handleScroll(this.textLines, 120, -1);
        } else if (this.totalOffset < 0) {
          this.totalOffset += this.totalStep;
          if (this.totalOffset >= 0) {
            this.totalOffset = 0;
            this.totalStep = 0;
            Display2.setSoftKeys((byte) 0, (byte) -1);
          }
        }
        // Accept is honoured only once totalOffset is 0.
        if (this.totalOffset == 0 && GameScreen.isKeyPressed(GameScreen2.K_ACCEPT)) {
          if (this.returnsToMenu) {
            Display2.showMenu();
            break;
          }
          if (this.mode != 2 && this.mode != 3 || this.returnsToMenu) {
            break;
          }
          this.setState(18);
          break;
        }
        if (GameScreen.isKeyPressed(GameScreen2.K_BACK)) {
          byte cancelKey = Display2.rightSoftKey;
          if (cancelKey == 3) {
            Display2.setSoftKeys((byte) 0, (byte) 1);
            this.dialogLines = Display2.prepareTextScroll(Display2.screenWidth,
                                                        Display2.screenHeight >> 1, 14, 15, 0,
                                                        false, -1);
            this.confirmType = 9;
          }
        }
        break;
      }
      case 10:
        frameThrottle = false;
        advanceTurn();
        tickAction();
        break;
      case 11:
        frameThrottle = false;
        stepPhase();
        tickAction();
        updateMessage();
        break;
      case 12: {
        // Confirm leaves through Display2 with a requestedScreen chosen by confirmType and mode;
        // cancel returns to state 6.
        switch (this.confirmType) {
          case 6:
            if (GameScreen.isKeyPressed(GameScreen2.K_ACCEPT)) {
              Display2.requestedScreen = 7;
              this.restart();
              break;
            }
            if (GameScreen.isKeyPressed(GameScreen2.K_BACK)) {
              this.setState(G_PAUSED);
            }
            break;
          case 7:
            if (GameScreen.isKeyPressed(GameScreen2.K_ACCEPT)) {
              Display2.requestedScreen = 7;
              Display2.showMenu();
              break;
            }
            if (GameScreen.isKeyPressed(GameScreen2.K_BACK)) {
              this.setState(G_PAUSED);
            }
            break;
          case 8:
          case 9:
            if (GameScreen.isKeyPressed(GameScreen2.K_ACCEPT)) {
              if (this.mode == 0) {
                Display2.requestedScreen = 8;
              } else if (this.mode == 3) {
                Display2.requestedScreen = 17;
              } else if (this.mode == 1 || this.mode == 2) {
                Display2.requestedScreen = 15;
              }
              Display2.showMenu();
              break;
            }
            if (GameScreen.isKeyPressed(GameScreen2.K_BACK)) {
              this.setState(G_PAUSED);
            }
            break;
          default:
            break;
        }
        break;
      }
      case 14:
        if (GameScreen.isKeyPressed(GameScreen2.K_DOWN)) {
          optionCursor = (optionCursor + 1) % menuLabels.length;
          break;
        }
        if (GameScreen.isKeyPressed(GameScreen2.K_UP)) {
          optionCursor = (optionCursor + menuLabels.length - 1) % menuLabels.length;
          break;
        }
        if (!GameScreen.isKeyPressed(4112) && !GameScreen.isKeyPressed(32)) {
          if (GameScreen.isKeyPressed(GameScreen2.K_BACK)) {
            setState(G_PAUSED);
          }
          break;
        }
        if (menuLabels[optionCursor] == 23) {
          Display2.setAudio(!Display2.isAudioOn());
          if (Display2.isAudioOn()) {
            Display2.playSound((short) 12, 1);
          } else {
            Display2.stopSound();
          }
        }
        if (menuLabels[optionCursor] == 476) {
          Display2.setHints(!Display2.isHintsOn());
        }
        // Turning flag nine on also sets volume 200.
        if (menuLabels[optionCursor] == 24) {
          Display2.setVibration(!Display2.isVibrationOn());
          if (Display2.isVibrationOn()) {
            Display2.vibrate(200);
          }
        }
        break;
      case 15:
        if (GameScreen.isKeyPressed(GameScreen2.K_BACK)) {
          setState(G_PAUSED);
        }
        break;
      case 16: {
        if (GameScreen.isKeyPressed(GameScreen2.K_BACK)) {
          this.setState(G_PAUSED);
        }
        BitmapFactory.selectFont(Display2.fonts[0]);
        Display2.handleScroll(this.helpLines,
                             (Display2.screenHeight >> 1) - (BitmapFactory.getFontHeight() << 1), -1);
        break;
      }
      case 17:
        tickAction();
        break;
      case 18: {
        Display2.handleScroll(dialogLines, LayoutConstants.listHeight, 431);
        if (!GameScreen.isKeyPressed(4112) && !GameScreen.isKeyPressed(32)) {
          break;
        }
        Display2.startLevel(this.mode, this.region, this.level, (byte) -1);
        break;
      }
      case 19: {
        if (GameScreen.isKeyPressed(GameScreen2.K_DOWN)) {
          this.optionCursor = (this.optionCursor + 1) % this.itemNames.length;
          break;
        }
        if (GameScreen.isKeyPressed(GameScreen2.K_UP)) {
          this.optionCursor =
              (this.optionCursor + this.itemNames.length - 1) % this.itemNames.length;
          break;
        }
        if (!GameScreen.isKeyPressed(4112) && !GameScreen.isKeyPressed(32)) {
          if (GameScreen.isKeyPressed(GameScreen2.K_BACK)) {
            this.setState(G_PAUSED);
          }
          break;
        }
        switch (this.optionCursor) {
          case 0:
            oneMoveWin = !oneMoveWin;
            break;
          case 1:
            // Item 1 adds 5000 only when goalType has bit 8192.
            if (hasAllFlags(this.goalType, 8192)) {
              this.score += 5000;
            }
            break;
          case 2:
            this.coins += 10;
            break;
          case 3:
            timerStopped = !timerStopped;
            break;
          default:
            break;
        }
        break;
      }
      default:
        break;
    }
    System.out.println(
        new StringBuffer().append("m_timeDeley ________________ ").append(frameThrottle).toString());
  }

    // Runs one step of loading a level; loadStep tells which one.
    private void loadLevelStep() {
        // Loading is spread over many calls, one step per call. Step 0 reads the grid, 1 reads the
        // level data, 2 places items, 3 to 11 handle images, 12 sounds, 13 only advances, and 14
        // resets play state before falling into 15. Every step except 15 raises loadStep before
        // returning, so the caller keeps calling until the step reaches 15.
        int titleY = Display2.screenHeight - 31 - 19 - 8 - 20;
        Display2.handleScroll(introLines, titleY, levelTitle);
        switch (loadStep) {
            case 0:
                {
                    short gridResource = -1;
                    short itemResource = -1;
                    if (mode == 1) {
                        byte levelIndex = level;
                        challengeValue = -1;
                        byte[] firstValues = null;
                        byte[] secondValues = null;
                        byte[] thirdValues = null;
                        int track = -1;
                        try {
                            // Classic levels use four resources per level. Index 4*level holds the
                            // tags read here, 4*level+1 or +2 holds the level data, and 4*level+3
                            // holds the grid. For example, level 2 uses 8, 9 or 10, and 11.
                            ResourceStream stream = new ResourceStream(timedLevelIds[region][levelIndex << 2]);
                            int repeat = 0;
                            byte previousTag = -1;
                            // Equal tags that follow each other are appended into one array.
                            // repeat counts how many identical tags came directly before this one.
                            // If the same tag appears again after a different tag, repeat is back
                            // to 0 and the earlier values are replaced instead of extended.
                            while (stream.available() > 0) {
                                byte tag = (byte) stream.read();
                                if (previousTag == tag) {
                                    repeat++;
                                } else {
                                    repeat = 0;
                                }
                                previousTag = tag;
                                switch (tag) {
                                    case 5:
                                        {
                                            byte[] value;
                                            (value = new byte[1])[0] = (byte) stream.read();
                                            if (repeat > 0) {
                                                byte[] previous = firstValues;
                                                firstValues = new byte[repeat + 1];
                                                System.arraycopy(previous, 0, firstValues, 0, previous.length);
                                                System.arraycopy(value, 0, firstValues, previous.length, value.length);
                                                continue;
                                            }
                                            firstValues = value;
                                            continue;
                                        }
                                    case 6:
                                        {
                                            byte[] value;
                                            (value = new byte[1])[0] = (byte) stream.read();
                                            if (repeat > 0) {
                                                byte[] previous = secondValues;
                                                secondValues = new byte[repeat + 1];
                                                System.arraycopy(previous, 0, secondValues, 0, previous.length);
                                                System.arraycopy(value, 0, secondValues, previous.length, value.length);
                                                continue;
                                            }
                                            secondValues = value;
                                            continue;
                                        }
                                    case 7:
                                        {
                                            byte[] value;
                                            (value = new byte[1])[0] = (byte) stream.read();
                                            if (repeat > 0) {
                                                byte[] previous = thirdValues;
                                                thirdValues = new byte[repeat + 1];
                                                System.arraycopy(previous, 0, thirdValues, 0, previous.length);
                                                System.arraycopy(value, 0, thirdValues, previous.length, value.length);
                                                continue;
                                            }
                                            thirdValues = value;
                                            continue;
                                        }
                                    case 8:
                                        {
                                            // Tag 8 carries one byte that is not used.
                                            stream.skip(1L);
                                            continue;
                                        }
                                    case 9:
                                        {
                                            stream.skip(1L);
                                            track = stream.readInt();
                                            // Tag 9 holds one skipped byte, a 4-byte track number
                                            // and two more skipped bytes. Only the track is kept.
                                            stream.skip(2L);
                                            continue;
                                        }
                                    default:
                                        continue;
                                }
                            }
                            stream.close();
                            System.gc();
                        } catch (Exception ignored) {}
                        challengeValue = track;
                        gridResource = timedLevelIds[region][(level << 2) + 3];
                    } else if (mode == 2) {
                        // Puzzle levels use three resources per level: 3*level for level data, +1
                        // for the grid and +2 for the item grid. For example, level 4 uses 12, 13
                        // and 14.
                        gridResource = puzzleLevelIds[region][level * 3 + 1];
                        itemResource = puzzleLevelIds[region][level * 3 + 2];
                    } else if (mode == 3) {
                        // Bonus and tutorial levels use two resources per entry: 2*n for level
                        // data and 2*n+1 for the grid.
                        gridResource = bonusLevelIds[(level << 1) + 1];
                    } else if (mode == 0) {
                        gridResource = tutorialLevelIds[(tutorialBoard << 1) + 1];
                    }
                    byte[][] grid;
                    if ((grid = readByteMatrix(gridResource)) != null) {
                        rowCount = grid.length;
                        // Every row is taken to be as wide as the first.
                        columnCount = grid[0].length;
                        cells = new Unit[rowCount][columnCount];
                        cellData = new byte[rowCount][columnCount];
                        cellFlags = new int[rowCount][columnCount];
                        rowMasks = new int[rowCount];
                        // Centres the board horizontally with 18-pixel tiles; the shift applies
                        // after the subtraction. For example, a canvas 240 wide with 8 columns
                        // gives (240 - 144) / 2 = 48.
                        boardOriginX = Display2.screenWidth - columnCount * 18 >> 1;
                        // Centres the board vertically between y 36 and LayoutConstants.boardBottomY - 2. For
                        // example, height 320 with 9 rows gives 36 + (320 - 2 - 36 - 162) / 2 =
                        // 96.
                        boardOriginY = 36 + (LayoutConstants.boardBottomY - 2 - 36 - rowCount * 18) / 2;
                        for (int row = 0; row < rowCount; row++) {
                            for (int column = 0; column < columnCount; column++) {
                                // -1 marks a cell with no item. Puzzle mode replaces the whole
                                // array below, so its item grid must match the board size.
                                cellData[row][column] = -1;
                            }
                            rowMasks[row] = 0;
                        }
                    }
                    if (itemResource != -1) {
                        cellData = readByteMatrix(itemResource);
                    }
                    markedTiles = 0;
                    openedMarkedTiles = 0;
                    for (int row = 0; row < rowCount; row++) {
                        for (int column = 0; column < columnCount; column++) {
                            byte cellType = grid[row][column];
                            cells[row][column] = new Unit(row, column);
                            cells[row][column].type = cellType;
                            this.cellFlags[row][column] = 0;
                            if (hasAllCellAttrs(cellType, 32)) {
                                // In tutorial steps 0 and 3, flag 32 tiles lose all their flags.
                                // Elsewhere they are counted, and the count later requests image
                                // 36 and sets power flag 0x10.
                                if (mode == 0 && (tutorialGoal == 0 || tutorialGoal == 3)) {
                                    cells[row][column].type = 0;
                                } else {
                                    markedTiles++;
                                    // The hint is queued only while its bit is pending and not yet
                                    // shown. It points at the tile centre, which is half of 18
                                    // pixels from the tile origin. The value 16384 is the same bit
                                    // as 0x4000, and this check runs for every such tile.
                                    if ((optionFlags & 0x4000) != 0 && (activeFlags & 0x4000) == 0) {
                                        int[] hint;
                                        (hint = new int[3])[1] = cells[row][column].pixelX + 9;
                                        hint[2] = cells[row][column].pixelY + 9;
                                        hint[0] = 16384;
                                        enqueueMessage(hint);
                                    }
                                }
                            } else if (hasAllCellAttrs(cellType, 4) && (optionFlags & 0x40000) != 0 && (activeFlags & 0x40000) == 0) {
                                int[] hint;
                                (hint = new int[3])[1] = cells[row][column].pixelX + 9;
                                hint[2] = cells[row][column].pixelY + 9;
                                hint[0] = 262144;
                                enqueueMessage(hint);
                            }
                        }
                    }
                    loadStep = 1;
                    return;
                }
            case 1:
                {
                    short levelResource = -1;
                    if (mode == 1) {
                        int part = levelDifficulty == 2 ? 2 : 1;
                        levelResource = timedLevelIds[region][(level << 2) + part];
                    } else if (mode == 2) {
                        levelResource = puzzleLevelIds[region][level * 3];
                    } else if (mode == 3) {
                        levelResource = bonusLevelIds[level << 1];
                    } else if (mode == 0) {
                        levelResource = tutorialLevelIds[tutorialBoard << 1];
                    }
                    bgSpriteIndex = -1;
                    bgLayer = -1;
                    boardSpriteIndex = -1;
                    boardLayer = -1;
                    levelItems = null;
                    goalType = -1;
                    goalCount = -1;
                    timeLimit = 0L;
                    goalItem = -1;
                    short[] imageData = null;
                    byte[] itemData = null;
                    int[] goalData = null;
                    long limit = 0L;
                    int[] tutorialGoals = null;
                    try {
                        ResourceStream stream = new ResourceStream(levelResource);
                        int repeat = 0;
                        byte previousTag = -1;
                        while (stream.available() > 0) {
                            byte tag = (byte) stream.read();
                            if (previousTag == tag) {
                                repeat++;
                            } else {
                                repeat = 0;
                            }
                            previousTag = tag;
                            switch (tag) {
                                case 0:
                                    {
                                        short[] entry;
                                        (entry = new short[4])[0] = stream.readShort();
                                        entry[1] = stream.readShort();
                                        entry[2] = (short) (stream.read() & 0xff);
                                        entry[3] = (short) (stream.read() & 0xff);
                                        if (repeat > 0) {
                                            short[] previous = imageData;
                                            // Each tag 0 entry is four shorts, so the array grows
                                            // by 4 per repeat. The shift binds after the addition,
                                            // giving (repeat+1)*4; the third entry in a row
                                            // (repeat 2) makes 12 shorts.
                                            imageData = new short[repeat + 1 << 2];
                                            System.arraycopy(previous, 0, imageData, 0, previous.length);
                                            System.arraycopy(entry, 0, imageData, previous.length, entry.length);
                                            continue;
                                        }
                                        imageData = entry;
                                        continue;
                                    }
                                case 1:
                                    {
                                        byte[] pair;
                                        (pair = new byte[2])[0] = (byte) stream.read();
                                        pair[1] = (byte) stream.read();
                                        if (repeat > 0) {
                                            byte[] previous = itemData;
                                            // Each tag 1 entry is an item and count byte pair,
                                            // giving (repeat+1)*2 bytes.
                                            itemData = new byte[repeat + 1 << 1];
                                            System.arraycopy(previous, 0, itemData, 0, previous.length);
                                            System.arraycopy(pair, 0, itemData, previous.length, pair.length);
                                            continue;
                                        }
                                        itemData = pair;
                                        continue;
                                    }
                                case 2:
                                    (goalData = new int[3])[0] = (byte) stream.read();
                                    goalData[1] = -1;
                                    goalData[2] = stream.readInt();
                                    continue;
                                case 3:
                                    {
                                        // Tag 3 carries 8 bytes that are skipped; tag 12 below
                                        // carries 4.
                                        stream.skip(8L);
                                        continue;
                                    }
                                case 4:
                                    // The limit is stored in seconds and kept in milliseconds. For
                                    // example, 90 becomes 90000.
                                    limit = stream.readShort() * 1000;
                                    continue;
                                case 10:
                                    (goalData = new int[3])[0] = (byte) stream.read();
                                    goalData[1] = (byte) stream.read();
                                    goalData[2] = stream.readInt();
                                    continue;
                                case 11:
                                    {
                                        int[] triple;
                                        (triple = new int[3])[0] = stream.readInt();
                                        triple[1] = stream.readInt();
                                        triple[2] = stream.readInt();
                                        if (repeat > 0) {
                                            int[] previous = tutorialGoals;
                                            tutorialGoals = new int[(repeat + 1) * 3];
                                            System.arraycopy(previous, 0, tutorialGoals, 0, previous.length);
                                            System.arraycopy(triple, 0, tutorialGoals, previous.length, triple.length);
                                            continue;
                                        }
                                        tutorialGoals = triple;
                                        continue;
                                    }
                                case 12:
                                    {
                                        stream.skip(4L);
                                        continue;
                                    }
                                case 13:
                                    // The start cursor from tag 13 is kept only in puzzle mode.
                                    // Step 14 picks a random cursor in all other modes.
                                    cursorRow = (byte) stream.read();
                                    cursorCol = (byte) stream.read();
                                    continue;
                                default:
                                    continue;
                            }
                        }
                        stream.close();
                        System.gc();
                    } catch (Exception ignored) {}
                    // Both background and frame values are read from imageData, so the level data
                    // needs at least two consecutive tag 0 entries (indices up to 5). If it has
                    // fewer, the catch below prints the exception and the rest of this block is
                    // skipped, leaving the goal and item setup at the defaults set above.
                    try {
                        // Entry fields 2 and 3 are not used. Step 3 overwrites these four values
                        // for every mode.
                        bgSpriteIndex = (byte) imageData[0];
                        bgLayer = (byte) imageData[1];
                        boardSpriteIndex = (byte) imageData[4];
                        boardLayer = (byte) imageData[5];
                        if (mode == 0) {
                            goalType = tutorialGoalTypes[tutorialGoal];
                            // tutorialGoals holds three ints per tutorial step, and tutorialTarget
                            // picks one of them. For example, step 2 with goal 1 reads index 7,
                            // and the goal type is 6.
                            goalCount = tutorialGoals[3 * tutorialGoal + tutorialTarget];
                            if (goalType == 0) {
                                byte[] allItems = itemData;
                                // Goal type 0 keeps only the first goalCount pairs, then resets
                                // the count to 0. For example, goalCount 3 keeps the first 6
                                // bytes.
                                itemData = new byte[goalCount << 1];
                                System.arraycopy(allItems, 0, itemData, 0, goalCount << 1);
                                goalCount = 0;
                            } else if (goalType == 6) {
                                // Goal type 6 drops the second- and third-to-last pairs but keeps
                                // the last pair. For example, 10 bytes (five pairs) become 6 bytes
                                // holding pairs 0, 1 and 4.
                                byte[] allItems = itemData;
                                itemData = new byte[itemData.length - 4];
                                System.arraycopy(allItems, 0, itemData, 0, itemData.length - 2);
                                System.arraycopy(allItems, allItems.length - 2, itemData, itemData.length - 2, 2);
                            } else {
                                // Any other tutorial goal type drops the last two pairs. For
                                // example, five pairs become three.
                                byte[] allItems = itemData;
                                itemData = new byte[itemData.length - 4];
                                System.arraycopy(allItems, 0, itemData, 0, itemData.length);
                            }
                        }
                        if (itemData != null) {
                            levelItems = new byte[itemData.length >> 1][2];
                            byte[][] table = new byte[itemData.length >> 1][2];
                            for (int index = 0; index < itemData.length; index += 2) {
                                byte[] pair;
                                (pair = new byte[2])[0] = itemData[index];
                                pair[1] = itemData[index + 1];
                                table[index >> 1] = pair;
                            }
                            levelItems = table;
                        }
                        if (goalData != null) {
                            goalType = (byte) goalData[0];
                            // In variant 1, a goal with flag 4 becomes goal type 3.
                            if (levelDifficulty == 1 && hasAllFlags(goalType, 4)) {
                                goalType = 3;
                            }
                            goalItem = (byte) goalData[1];
                            goalCount = goalData[2];
                        }
                        timeLimit = limit;
                        // Puzzle item counts come from the items already on the board and replace
                        // the counts from level data. At most 10 distinct kinds fit. Counts are
                        // bytes, so a kind on more than 127 cells wraps negative.
                        if (mode == 2) {
                            // count the items already placed on the board
                            byte[][] found = new byte[10][2];
                            int kinds = 0;
                            for (int row = 0; row < rowCount; row++) {
                                for (int column = 0; column < columnCount; column++) {
                                    if (cellData[row][column] >= 0) {
                                        boolean known = false;
                                        for (int kind = 0; kind < kinds; kind++) {
                                            if (cellData[row][column] == found[kind][0]) {
                                                found[kind][1]++;
                                                known = true;
                                                break;
                                            }
                                        }
                                        if (!known) {
                                            found[kinds][0] = cellData[row][column];
                                            found[kinds][1] = 1;
                                            kinds++;
                                        }
                                    }
                                }
                            }
                            // If the board holds no items, the counts from the level data are
                            // kept.
                            if (kinds > 0) {
                                levelItems = new byte[kinds][2];
                                for (int kind = 0; kind < kinds; kind++) {
                                    levelItems[kind][0] = found[kind][0];
                                    levelItems[kind][1] = found[kind][1];
                                }
                            }
                            // Puzzle goal types are 9 plus the stored goal byte. Only types 10 and
                            // 11 take an item. A type outside 9 to 12 keeps the count set earlier.
                            goalType = (byte) (9 + goalData[0]);
                            if (goalType == 9) {
                                goalCount = goalData[2];
                            } else if (goalType == 10) {
                                goalItem = (byte) goalData[1];
                                goalCount = goalData[2];
                            } else if (goalType == 11) {
                                goalItem = (byte) goalData[1];
                                goalCount = goalData[2];
                            } else if (goalType == 12) {
                                goalCount = goalData[2];
                            }
                        }
                        if (mode == 3) {
                            // Bonus levels always use goal type 13, whatever the level data said.
                            goalType = 13;
                        }
                    } catch (Exception e) {
                        System.out.println(new StringBuffer().append("exc in mapping :").append(e).toString());
                    }
                    // Advances even when the mapping above failed.
                    loadStep = 2;
                    return;
                }
            case 2:
                {
                    // Puzzle boards keep the item grid loaded in step 0; all other modes generate
                    // their items here.
                    if (mode != 2) {
                        int placedCount = 0;
                        int lateCount = 0;
                        int dropCount = 0;
                        int blockerCount = 0;
                        byte[][] placedItems = null;
                        byte[][] lateItems = null;
                        byte[][] blockerItems = null;
                        byte[][] dropItems = null;
                        // Sorts the item kinds by flag. Flag 32 marks drop items. Flag 1 marks
                        // placed items, and those that also carry flag 8 go to the blocker list as
                        // well. Flag 2 is checked separately, so a kind can also be in the late
                        // list.
                        for (int index = 0; index < levelItems.length; index++) {
                            if (hasAllAttrs(levelItems[index][0], 32)) {
                                if (++dropCount == 1) {
                                    (dropItems = new byte[1][2])[0] = levelItems[index];
                                    dropItems[0][1] = 1;
                                } else {
                                    byte[][] previous = dropItems;
                                    dropItems = new byte[dropCount][2];
                                    System.arraycopy(previous, 0, dropItems, 0, dropCount - 1);
                                    dropItems[dropCount - 1] = levelItems[index];
                                    dropItems[dropCount - 1][1] = 1;
                                }
                            } else if (hasAllAttrs(levelItems[index][0], 1)) {
                                if (++placedCount == 1) {
                                    (placedItems = new byte[1][2])[0] = levelItems[index];
                                } else {
                                    byte[][] previous = placedItems;
                                    placedItems = new byte[placedCount][2];
                                    System.arraycopy(previous, 0, placedItems, 0, placedCount - 1);
                                    placedItems[placedCount - 1] = levelItems[index];
                                }
                                if (hasAllAttrs(levelItems[index][0], 8)) {
                                    if (++blockerCount == 1) {
                                        (blockerItems = new byte[1][2])[0] = levelItems[index];
                                    } else {
                                        byte[][] previous = blockerItems;
                                        blockerItems = new byte[blockerCount][2];
                                        System.arraycopy(previous, 0, blockerItems, 0, blockerCount - 1);
                                        blockerItems[blockerCount - 1] = levelItems[index];
                                    }
                                }
                            }
                            if (hasAllAttrs(levelItems[index][0], 2)) {
                                if (++lateCount == 1) {
                                    (lateItems = new byte[1][2])[0] = levelItems[index];
                                } else {
                                    byte[][] previous = lateItems;
                                    lateItems = new byte[lateCount][2];
                                    System.arraycopy(previous, 0, lateItems, 0, lateCount - 1);
                                    lateItems[lateCount - 1] = levelItems[index];
                                }
                            }
                        }
                        if (blockerCount > 0) {
                            // Blockers are placed first. Then every tile with flag 4 gets a random
                            // item, before drop items, placed items, the fill and finally the late
                            // items.
                            fillBag(blockerItems);
                            for (int row = 0; row < rowCount; row++) {
                                for (int column = 0; column < columnCount; column++) {
                                    if (hasAllCellAttrs(cells[row][column].type, 4)) {
                                        cellData[row][column] = drawFromBag();
                                    }
                                }
                            }
                        }
                        if (dropItems != null) {
                            // Keeps the smallest item type id among the drop items.
                            firstDropItem = dropItems[0][0];
                            for (int index = 0; index < dropItems.length; index++) {
                                if (firstDropItem > dropItems[index][0]) {
                                    firstDropItem = dropItems[index][0];
                                }
                            }
                        }
                        dropItemCount = dropCount;
                        if (dropCount > 0) {
                            fillBag(dropItems);
                            // spread the drop items over the top three rows
                            int width;
                            // Drop items are spread evenly across the width. Each one aims at
                            // start + drop * width / dropCount and, when its row differs from the
                            // previous drop's row, is shifted by -spacing/2 up to spacing/2 - 1,
                            // then clamped to the board. For example, width 8 with 2 drops gives
                            // spacing 4, start 0 to 3, and the second drop aiming at start + 4
                            // with a shift of -2 to 1.
                            int spacing = (width = cells[0].length) / dropCount;
                            int start = Math.abs(Display2.random.nextInt()) % spacing;
                            int previousRow = -1;
                            for (int drop = 0; drop < dropCount; drop++) {
                                int row;
                                int column;
                                do {
                                    row = Math.abs(Display2.random.nextInt()) % 3;
                                    column = start + drop * width / dropCount;
                                    if (previousRow != row) {
                                        if ((column += Math.abs(Display2.random.nextInt()) % spacing - (spacing >> 1)) < 0) {
                                            column = 0;
                                        }
                                        if (column > width - 1) {
                                            column = width - 1;
                                        }
                                        if (column < 0) {
                                            column = 0;
                                        } else if (column >= columnCount) {
                                            column = columnCount - 1;
                                        }
                                    }
                                } while (!cells[row][column].isPlayable());
                                previousRow = row;
                                cellData[row][column] = drawFromBag();
                                // Uses the same bit and hint layout as the tile hints; 1024 equals
                                // 0x400.
                                if ((optionFlags & 0x400) != 0 && (activeFlags & 0x400) == 0) {
                                    int[] hint;
                                    (hint = new int[3])[1] = cells[row][column].pixelX + 9;
                                    hint[2] = cells[row][column].pixelY + 9;
                                    hint[0] = 1024;
                                    enqueueMessage(hint);
                                }
                            }
                        }
                        // Late items are placed only after fillBoard has run.
                        fillBag(placedItems);
                        fillBoard();
                        fillBag(lateItems);
                    }
                    // Copies the item grid into the tiles in every mode.
                    for (int row = 0; row < rowCount; row++) {
                        for (int column = 0; column < columnCount; column++) {
                            cells[row][column].setPiece(cellData[row][column]);
                        }
                    }
                    loadStep = 3;
                    return;
                }
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                {
                    if (loadStep == 3) {
                        for (int index = 0; index < bitSet.length; index++) {
                            bitSet[index] = 0;
                        }
                        setBit(101);
                        setBit(6);
                        setBit(0);
                        setBit(15);
                        setBit(17);
                        setBit(18);
                        setBit(19);
                        setBit(14);
                        setBit(34);
                        setBit(42);
                        setBit(43);
                        setBit(44);
                        setBit(37);
                        setBit(88);
                        setBit(98);
                        for (int index = 0; index < levelItems.length; index++) {
                            // Item images start at id 45, offset by item type.
                            setBit(45 + levelItems[index][0]);
                        }
                        bgLayer = 0;
                        // The shift in the puzzle value binds after the addition, giving (world*6
                        // + level)*2; for example, world 1 level 2 gives 16. The byte cast wraps
                        // above 127.
                        boardLayer = (byte) (level * 3);
                        if (mode == 0) {
                            bgSpriteIndex = 25;
                            boardSpriteIndex = 31;
                        } else if (mode == 3) {
                            bgSpriteIndex = 25;
                            boardSpriteIndex = 32;
                        } else if (mode == 2) {
                            bgSpriteIndex = (byte) (20 + region);
                            boardSpriteIndex = 97;
                            boardLayer = (byte) (region * 6 + level << 1);
                        } else {
                            bgSpriteIndex = (byte) (20 + region);
                            boardSpriteIndex = (byte) (26 + region);
                        }
                        setBit(bgSpriteIndex);
                        setBit(boardSpriteIndex);
                        setBit(33);
                        boolean hasBlockedTiles = false;
                        for (int row = 0; row < rowCount; row++) {
                            for (int column = 0; column < columnCount; column++) {
                                // The assignment is evaluated on every cell, but setting row and
                                // column to their limits ends both loops as soon as a cell
                                // matches. The flag is therefore true exactly when some tile has
                                // flag 4.
                                if (hasBlockedTiles = hasAllCellAttrs(cells[row][column].type, 4)) {
                                    row = rowCount;
                                    column = columnCount;
                                }
                            }
                        }
                        if (hasBlockedTiles) {
                            setBit(35);
                        }
                        if (hasAnyMatch()) {
                            setBit(38);
                            setBit(41);
                        }
                        boolean hasMarkedTiles = false;
                        for (int row = 0; row < rowCount; row++) {
                            for (int column = 0; column < columnCount; column++) {
                                // Uses the same early exit as the flag 4 search above.
                                if (hasMarkedTiles = hasAnyCellAttrs(cells[row][column].type, 64)) {
                                    row = rowCount;
                                    column = columnCount;
                                }
                            }
                        }
                        if (hasMarkedTiles) {
                            setBit(40);
                        }
                        if (markedTiles > 0) {
                            setBit(36);
                        }
                        if (dropItemCount > 0) {
                            setBit(79);
                            setBit(80);
                        }
                        int hasItemFive = 0;
                        // The empty loop stops at the first item of type 5 and leaves hasItemFive
                        // at 1 if one was found.
                        for (int index = 0; index < levelItems.length && (hasItemFive = levelItems[index][0] == 5 ? 1 : 0) == 0; index++) {}
                        if (hasItemFive != 0) {
                            setBit(81);
                        }
                        if (hasAnyFlag(goalType, 16512)) {
                            setBit(16);
                        }
                        if (hasRival()) {
                            setBit(39);
                            if (hasAnyFlag(goalType, 1024)) {
                                setBit(89);
                            } else if (hasAnyFlag(goalType, 2048)) {
                                setBit(90);
                            } else if (hasAnyFlag(goalType, 4096)) {
                                setBit(91);
                            }
                        }
                        lastShopItem = Display2.highestShopItem();
                        if (isShopAvailable()) {
                            setBit(11);
                        }
                        if (firstShopItemUnlocked() || hasAnyMatch()) {
                            setBit(12);
                        }
                        if (thirdShopItemUnlocked()) {
                            setBit(13);
                        }
                        // Every id below 105 that was not requested is released before any loading
                        // begins. This frees memory left over from the previous level first.
                        for (int image = 0; image < 256 && image < 105; image++) {
                            if (!isBitSet(image)) {
                                SpriteBank.release(image);
                                clearBit(image);
                            }
                        }
                        // Id 33 was requested above, so releasing it here makes step 6 (ids 26 to
                        // 38) load it again.
                        SpriteBank.release(33);
                    } else if (loadStep >= 4 && loadStep < 11) {
                        // load the requested images in batches of 13
                        int batch;
                        // Steps 4 to 10 each load one batch of 13 ids. Step 4 covers 0 to 12 and
                        // step 10 covers 78 to 90.
                        int image = (batch = loadStep - 4) * 13;
                        int end = (batch + 1) * 13;
                        for (; image < end; image++) {
                            if (isBitSet(image)) {
                                loadIfMissing(image);
                                clearBit(image);
                            }
                        }
                    } else if (loadStep == 11) {
                        // The last step loads ids 91 to 104 (14 ids), so every id below 105 is
                        // covered.
                        int batch = loadStep - 4;
                        for (int image = batch * 13; image < 105; image++) {
                            if (isBitSet(image)) {
                                loadIfMissing(image);
                                clearBit(image);
                            }
                        }
                    }
                    loadStep++;
                    return;
                }
            case 12:
                // All sounds are released before the set used during play is loaded.
                Display2.stopSound();
                Display2.preloadSound((short) 1);
                Display2.preloadSound((short) 2);
                Display2.preloadSound((short) 3);
                Display2.preloadSound((short) 7);
                Display2.preloadSound((short) 8);
                Display2.preloadSound((short) 9);
                Display2.preloadSound((short) 12);
                Display2.preloadSound((short) 13);
                Display2.preloadSound((short) 15);
                loadStep = 13;
                return;
            case 13:
                loadStep = 14;
                return;
            case 14:
                {
                    if (mode == 1 && levelDifficulty != 2) {
                        // Only classic levels outside variant 2 ask the engine; every other level
                        // counts as unlocked.
                        challengeUnlocked = Display2.isRegionCleared(region, 1);
                    } else {
                        challengeUnlocked = true;
                    }
                    timeUp = false;
                    energyMode = -1;
                    savedCursorRow = 4;
                    savedCursorCol = 4;
                    savedLastCursorRow = 4;
                    savedLastCursorCol = 4;
                    hintRow = -1;
                    hintCol = -1;
                    rivalDirection = 0;
                    rivalFrame = 0;
                    rivalTurn = false;
                    rivalMoved = false;
                    scrollOffset = -4;
                    playerTiles = 0;
                    rivalTiles = 0;
                    movesMade = 0;
                    collectedDrops = 0;
                    collectedDropBits = 0;
                    openedMarkedTiles = 0;
                    animFrame = 0;
                    bannerKey = -1;
                    alarmSent = false;
                    lastRound = -1;
                    scoreLag = 0;
                    scoreLagStep = 0;
                    kindFiveCount = 0;
                    kindSixteenCount = 0;
                    score = 0;
                    cascadeBonus = 0;
                    longestChain = 0;
                    chainLength = 0;
                    if (mode != 2) {
                        // pick a start cell in the lower right part of the board
                        do {
                            // The column falls in columns/2 to columns/2 + columns/2 - 2, and the
                            // row is chosen the same way. For example, 8 columns gives columns 4
                            // to 6. The loop retries until the tile is not blocked and holds an
                            // item.
                            cursorCol = (columnCount >> 1) + Math.abs(Display2.random.nextInt()) % (columnCount / 2 - 1);
                            cursorRow = (rowCount >> 1) + Math.abs(Display2.random.nextInt()) % (rowCount / 2 - 1);
                        } while (cells[cursorRow][cursorCol].isUnplayable() || cells[cursorRow][cursorCol].animator.getPiece() == -1);
                    }
                    cursorFrame = 0;
                    dragStep = 0;
                    deltaX = 0;
                    deltaY = 0;
                    selectedRow = -1;
                    selectedCol = -1;
                    phaseTicks = 0;
                    elapsedTime = 0L;
                    // The warning time is one twelfth of the limit. For example, 60000 ms gives
                    // 5000.
                    segmentTime = (int) (timeLimit * 7L / 84L);
                    segmentState = 0L;
                    idleTime = 0L;
                    energy = 0L;
                    lowTimeElapsed = 0L;
                    freezeTime = 0L;
                    hintsShown = false;
                    timeFrozen = false;
                    hintsActive = false;
                    swapAnimating = false;
                    dragInvalid = false;
                    doubleLayer = false;
                    bonusEnergy = 10000L;
                    playTime = 0L;
                    recentEnergy = 0L;
                    spawnAnimating = false;
                    shopItemUsed = false;
                    coins = Display2.getCoins();
                    lastShopItem = Display2.highestShopItem();
                    // These arrays are static and are replaced for every level. Every goal starts
                    // at -1 except indices 3, 4 and 5, which start at 0.
                    labelValues = new int[11];
                    levelStats = new int[11];
                    for (int index = 0; index < levelStats.length; index++) {
                        levelStats[index] = -1;
                    }
                    levelStats[3] = 0;
                    levelStats[5] = 0;
                    levelStats[4] = 0;
                    if (mode == 2) {
                        // Holds three rows of 2*rows + 2 times each. For example, 9 rows gives 20.
                        snapshots = new long[3][(rowCount << 1) + 2];
                        snapshotCount = 0;
                        goalProgress = 0;
                    } else if (mode == 3) {
                        int seconds;
                        // playTime was just reset to 0, so the label reads "00:00".
                        int minutes = (seconds = Math.max(0, (int) (playTime / 1000L))) / 60;
                        int remainder = seconds % 60;
                        timeLabel = new Label(new StringBuffer().append("").append(minutes < 10 ? "0" : "").append(minutes).append(":")
                                .append(remainder < 10 ? "0" : "").append(remainder).toString());
                    }
                    sweepTime = 0L;
                    diagonalIndex = 0;
                    sweepFlags = 0;
                    // Power flags: goal flag 128 sets bits 1 and 2, goal group 5 sets 4, a timed
                    // level sets 8, and special tiles set 0x10.
                    if (hasAllFlags(goalType, 128)) {
                        sweepFlags |= 1;
                        sweepFlags |= 2;
                    }
                    if (hasAnyFlag(goalType, 5)) {
                        sweepFlags |= 4;
                    }
                    if (hasPatternMatch()) {
                        sweepFlags |= 8;
                    }
                    if (markedTiles > 0) {
                        sweepFlags |= 0x10;
                    }
                    setTimerRunning(false);
                    setFreezeStage((byte) -1);
                    setAuxState((byte) 0);
                    // The notice is static and created once; only its text is cleared for each
                    // level.
                    if (itemHead == null) {
                        itemHead = new Particle();
                    }
                    itemHead.next = null;
                    spawnSprite = new Sprite();
                    freezeEndSprite = new Sprite();
                    // Without goal flag 128, segmentSprite keeps whatever it held before.
                    if (hasAllFlags(goalType, 128)) {
                        segmentSprite = new Sprite();
                    }
                    // Falls through, so the same call also runs the last step.
                    loadStep = 15;
                }
                // falls through to the last step
            case 15:
                Display2.setSoftKeys((byte) 0, (byte) -1);
                if (GameScreen.isKeyPressed(GameScreen2.K_ACCEPT)) {
                    setState(3);
                }
                // Step 15 leaves loadStep unchanged, so any further call repeats it.
                break;
            default:
                break;
        }
    }

	/**
	 * bitSet holds 8 words, so bit must be in 0..255. Example: bit = 37 sets bit 5 of word 1.
	 */
	private void setBit(int bit) {
		bitSet[bit / 32] |= (1 << (bit % 32));
	}

	private void clearBit(int bit) {
		bitSet[bit / 32] &= ~(1 << (bit % 32));
	}

	private boolean isBitSet(int bit) {
		return (bitSet[bit / 32] & (1 << (bit % 32))) != 0;
	}

	private static void loadIfMissing(int id) {
		if (SpriteBank.sprites[id] == null) {
			SpriteBank.load(id);
		}
	}

	private boolean hasRival() {
		return hasAnyFlag(goalType, 4);
	}

	private boolean hasAnyMatch() {
		for (int r = 0; r < rowCount; r++) {
			for (int c = 0; c < columnCount; c++) {
				Unit cell = cells[r][c];
				byte type = cell.type;
				if (hasAnyCellAttrs(type, 24)) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean hasPatternMatch() {
		for(int i = 0; i < levelItems.length; i++) {
			if(hasAllAttrs(levelItems[i][0], 256)) {
				return true;
			}
		}
		return false;
	}

	private void fillBag(byte[][] dist) {
		int total = 0;
		for (int i = 0; i < dist.length; i++) {
			total += dist[i][1];
		}
		bag = new byte[total];
		// bagSize indexes the last undrawn entry. Example: {{2,3},{5,1}} gives bag {2,2,2,5} with
		// bagSize 3. An empty dist leaves bagSize at -1.
		bagSize = total - 1;
		int idx = 0;
		for (int i = 0; i < dist.length; i++) {
			byte val = dist[i][0];
			byte count = dist[i][1];
			for (byte j = 0; j < count; j = (byte) (j + 1)) {
				bag[idx++] = val;
			}
		}
	}

	/**
	 * Partial shuffle: a random unused slot below bagSize is swapped into bagSize, returned, and
	 * the boundary moves down. At bagSize 0 the last slot is returned and the whole bag is reused.
	 * Example: for a bag of length 4, draws at 3, 2, 1 and then 0 return each entry once before
	 * refilling.
	 */
	private byte drawFromBag() {
		byte result;
		if (bagSize == 0) {
			result = bag[bagSize];
			bagSize = bag.length - 1;
		} else {

			int roll = Display2.random.nextInt();
			int pick = java.lang.Math.abs(roll) % bagSize;

			byte temp = bag[bagSize];
			bag[bagSize] = bag[pick];
			bag[pick] = temp;

			result = bag[bagSize];
			bagSize--;
		}
		return result;
	}

	private void fillBoard() {
		boolean refill;
		do {
			for (int i = 0; i < rowCount; i++) {
				for (int j = 0; j < columnCount; j++) {
					Unit cell = cells[i][j];
					if (cellData[i][j] == -1 && cell.isPlayable()) {
						byte val = -1;
						boolean vertical = true;
						boolean horizontal = true;

						// Redraw until the piece suits the tile below it and starts no run of three
						while (vertical || horizontal) {
							while (true) {
								val = drawFromBag();
								if (!isComboReady(val)) {
									// Values with attribute 16 or 128 need a non-empty tile below
									// and are refused on the bottom row. Values with attribute 64
									// or 128 are refused above a tile whose type has attribute 8.
									if (!(hasAllAttrs(val, 16) && (i >= rowCount - 1 || cells[i + 1][j].type == -1))
											& !(hasAllAttrs(val, 64) && i < rowCount - 1 && hasAllCellAttrs(cells[i + 1][j].type, 8))
											& !(hasAllAttrs(val, 128) && i < rowCount - 1 && hasAllCellAttrs(cells[i + 1][j].type, 8))
											& !(hasAllAttrs(val, 128) && (i >= rowCount - 1 || cells[i + 1][j].type == -1))) {
										// Rejects val as the bottom, middle or top of three equal
										// cells in the column. Unfilled neighbours hold -1, so
										// they only match a -1 value.
										vertical = (i > 1
												&& val == cellData[i - 1][j]
												&& val == cellData[i - 2][j])
												|| (i > 0
												&& i < rowCount - 1
												&& val == cellData[i - 1][j]
												&& val == cellData[i + 1][j])
												|| (i < rowCount - 2
												&& val == cellData[i + 1][j]
												&& val == cellData[i + 2][j]);
										horizontal = (j > 1
												&& val == cellData[i][j - 1]
												&& val == cellData[i][j - 2])
												|| (j > 0
												&& j < columnCount - 1
												&& val == cellData[i][j - 1]
												&& val == cellData[i][j + 1])
												|| (j < columnCount - 2
												&& val == cellData[i][j + 1]
												&& val == cellData[i][j + 2]);
										break;
									}
								}
							}
						}
						cellData[i][j] = val;
						addCounter(val, 1);
					}
				}
			}
			// The board is kept only when computeHints returns true. Otherwise the refillable
			// cells are cleared and the whole fill runs again.
			refill = !computeHints();
			if (refill) {
				removeMatched(true);
			}
		} while (refill);
	}

	private void removeMatched(boolean reset) {
		kindFiveCount = 0;
		kindSixteenCount = 0;
		for (int i = 0; i < rowCount; i++) {
			for (int j = 0; j < columnCount; j++) {
				Unit cell = cells[i][j];
				// Cells whose value has attribute 32 survive both a reset and the clear animation.
				if (cell.isPlayable() & !hasAllAttrs(cellData[i][j], 32)) {
					if (reset) {
						cell.reset(i, j);
						cellData[i][j] = -1;
					} else {
						cell.animator.setState(10);
					}
				}
			}
		}
	}

	// Scans a line from (startCol, startRow) stepping by (dx, dy) and returns a bitmask
	// (by column for horizontal scans, by row for vertical ones) of the cells that lie
	// in runs of three or more equal, matchable cells.
	private int scanLine(int startCol, int startRow, int dx, int dy, byte[][] grid) {
		// Bit positions are 1 << col or 1 << row, so a line can hold at most 32 cells. The
		// do-while reads the second cell unchecked, so the line needs at least two cells. Example:
		// a row A A A B B gives 0b00111 = 7; the B pair is dropped at the end.
		if (0 <= startCol && startCol < columnCount && 0 <= startRow && startRow < rowCount) {
			byte runLen = 1;
			byte cell = grid[startRow][startCol];
			int bits;
			if (dx != 0) {
				bits = 1 << startCol;
			} else {
				bits = 1 << startRow;
			}
			int col = startCol + dx;
			int row = startRow + dy;
			do {
				byte lastVal = cell;
				cell = grid[row][col];
				if (lastVal == cell && hasAllCellAttrs(cells[row][col].type, 1) && lastVal != -1 && cell != -1) {
					runLen++;
					if (dx != 0) {
						bits |= 1 << col;
					} else {
						bits |= 1 << row;
					}
				} else {
					// The run just ended: drop it if it was shorter than three
					if (runLen < 3) {
						for (int i = 1; i <= runLen; i++) {
							if (dx != 0) {
								bits &= ~(1 << (col - dx * i));
							} else {
								bits &= ~(1 << (row - dy * i));
							}
						}
					}
					if (dx != 0) {
						bits |= 1 << col;
					} else {
						bits |= 1 << row;
					}
					runLen = 1;
				}
				col += dx;
				row += dy;
			} while (col >= 0 && col < columnCount && row >= 0 && row < rowCount);

			// The final run is never closed inside the loop, so it gets the same length check
			// here.
			if (runLen < 3) {
				for (int i = 1; i <= runLen; i++) {
					if (dx != 0) {
						bits &= ~(1 << (col - dx * i));
					} else {
						bits &= ~(1 << (row - dy * i));
					}
				}
			}
			return bits;
		}
		return 0;
	}

	// Tries the swap of the selected and cursor cells, checks it for matches and
	// sets directional join flags (bits 1/2/4/8) on the matched cells.
	private boolean trySwap() {
		// Adjacency check: cursor must be within 1 cell of selected
		if (cursorCol < selectedCol - 1 || cursorCol > selectedCol + 1
				|| cursorRow < selectedRow - 1 || cursorRow > selectedRow + 1) {
			return false;
		}
		// computeMatches writes rowMasks[0..rowCount-1], so it must be allocated first.
		rowMasks = new int[rowCount];

		byte selectedValue = cellData[selectedRow][selectedCol];
		byte cursorValue = cellData[cursorRow][cursorCol];
		cellData[selectedRow][selectedCol] = cursorValue;
		cellData[cursorRow][cursorCol] = selectedValue;

		// Matches are computed on the swapped grid. The swap is undone below on every path that
		// reaches it.
		boolean result = computeMatches(0);
		if (result) {
			if (cursorCol != selectedCol) {
				int minCol, maxCol;
				if (cursorCol < selectedCol) {
					minCol = cursorCol;
					maxCol = selectedCol;
				} else {
					minCol = selectedCol;
					maxCol = cursorCol;
				}
				for (int r = 0; r < rowCount; r++) {
					for (int c = 0; c < columnCount; c++) {
						// Bit 16 marks a matched cell. Here it is replaced by the direction toward
						// the swapped column: 8 from the left, 4 from the right, 1 from above, 2
						// from below. The cell in the swapped column on cursorRow keeps 16.
						if ((cellFlags[r][c] & 16) != 0) {
							cellFlags[r][c] = cellFlags[r][c] & ~16;
							if ((rowMasks[r] & (1 << c)) != 0) {
								if (c < minCol) {
									cellFlags[r][c] |= 8;
									cellFlags[cursorRow][minCol] |= 8;
								} else if (c == minCol) {
									if (r < cursorRow) {
										cellFlags[r][c] |= 1;
										cellFlags[cursorRow][c] |= 1;
									} else if (r == cursorRow) {
										cellFlags[r][c] |= 16;
									} else {
										cellFlags[r][c] |= 2;
										cellFlags[cursorRow][c] |= 2;
									}
								} else if (c > maxCol) {
									cellFlags[r][c] |= 4;
									cellFlags[cursorRow][maxCol] |= 4;
								} else if (c == maxCol) {
									if (r < cursorRow) {
										cellFlags[r][c] |= 1;
										cellFlags[cursorRow][c] |= 1;
									} else if (r == cursorRow) {
										cellFlags[r][c] |= 16;
									} else {
										cellFlags[r][c] |= 2;
										cellFlags[cursorRow][c] |= 2;
									}
								}
							}
						}
					}
				}
			} else {
				int minRow, maxRow;
				if (cursorRow < selectedRow) {
					minRow = cursorRow;
					maxRow = selectedRow;
				} else {
					minRow = selectedRow;
					maxRow = cursorRow;
				}
				for (int r = 0; r < rowCount; r++) {
					for (int c = 0; c < columnCount; c++) {
						if ((cellFlags[r][c] & 16) != 0) {
							cellFlags[r][c] = cellFlags[r][c] & ~16;
							if ((rowMasks[r] & (1 << c)) != 0) {
								if (r < minRow) {
									cellFlags[r][c] |= 1;
									cellFlags[minRow][cursorCol] |= 1;
								} else if (r == minRow) {
									if (c < cursorCol) {
										cellFlags[r][c] |= 8;
										cellFlags[r][cursorCol] |= 8;
									} else if (c == cursorCol) {
										cellFlags[r][c] |= 16;
									} else {
										cellFlags[r][c] |= 4;
										cellFlags[r][cursorCol] |= 4;
									}
								} else if (r > maxRow) {
									cellFlags[r][c] |= 2;
									cellFlags[maxRow][cursorCol] |= 2;
								} else if (r == maxRow) {
									if (c < cursorCol) {
										cellFlags[r][c] |= 8;
										cellFlags[r][cursorCol] |= 8;
									} else if (c == cursorCol) {
										cellFlags[r][c] |= 16;
									} else {
										cellFlags[r][c] |= 4;
										cellFlags[r][cursorCol] |= 4;
									}
								}
							}
						}
					}
				}
			}
		}
		cellData[selectedRow][selectedCol] = selectedValue;
		cellData[cursorRow][cursorCol] = cursorValue;
		return result;
	}

	// Scans the grid for matches, fills rowMasks and cellFlags for the matched cells
	// and counts the sizes of the matched groups.
	private boolean computeMatches(int phase) {
		for (int i = 0; i < rowCount; i++) {
			rowMasks[i] = 0;
		}
		int colMatch = 0;
		int rowMatch = 0;
		int[] vertScans = new int[columnCount];
		int[] horizScans = new int[rowCount];
		for (int c = 0; c < columnCount; c++) {
			vertScans[c] = scanLine(c, 0, 0, 1, cellData);
			colMatch |= (vertScans[c] != 0 ? 1 : 0);
		}
		for (int r = 0; r < rowCount; r++) {
			horizScans[r] = scanLine(0, r, 1, 0, cellData);
			rowMatch |= (horizScans[r] != 0 ? 1 : 0);
		}
		if (rowMatch == 0 && colMatch == 0) {
			// Returns before cellFlags are touched, so flags from an earlier scan remain.
			return false;
		}
		matchedPieces = 0;
		matchedPenalties = 0;
		for (int r = 0; r < rowCount; r++) {
			for (int c = 0; c < columnCount; c++) {
				// Vertical scans are keyed by row bit and horizontal scans by column bit; both are
				// merged into rowMasks[r] bit c.
				rowMasks[r] |= ((horizScans[r] & (1 << c)) | (((vertScans[c] & (1 << r)) != 0 ? 1 : 0) << c));
				if ((rowMasks[r] & (1 << c)) != 0) {
					Unit cell = cells[r][c];
					if (hasAllCellAttrs(cell.type, 4)) {
						cellFlags[r][c] = cellFlags[r][c] | 128;
						cellFlags[r][c] = cellFlags[r][c] | 16;
					} else {
						if (cellData[r][c] == 15 && phase != 1) {
							matchedPenalties++;
						} else {
							matchedPieces++;
						}
						cellFlags[r][c] = cellFlags[r][c] | 16;
					}
				} else {
					cellFlags[r][c] = 0;
				}
			}
		}
		unvisitedMasks = new int[rowCount];
		System.arraycopy(rowMasks, 0, unvisitedMasks, 0, rowCount);
		boolean matchResult = true;
		// While time is frozen, this only tests for a match. For a swap, the match counts only if it
		// includes one of the two swapped cells. All masks and flags are cleared afterwards.
		if (timeFrozen) {
			if (phase == 0) {
				matchResult = ((rowMasks[selectedRow] & (1 << selectedCol)) != 0)
						|| ((rowMasks[cursorRow] & (1 << cursorCol)) != 0);
			}
			for (int r = 0; r < rowCount; r++) {
				rowMasks[r] = 0;
				for (int c = 0; c < columnCount; c++) {
					cellFlags[r][c] = 0;
				}
			}
		} else {
			if (mode != 2) {
				boolean countGroups = (phase == 2 || phase == 0);
				if (countGroups) {
					selectedMatchCount = 0;
					cursorMatchCount = 0;
					for (int r = 0; r < rowCount; r++) {
						for (int c = 0; c < columnCount; c++) {
							if ((rowMasks[r] & (1 << c)) != 0) {
								if (phase == 0) {
									// For a swap, matched cells equal to each swapped value are
									// counted. Counts of 7+, 5-6 and 4 bump levelStats[3],
									// [5] and [4].
									if (cellData[r][c] == cellData[selectedRow][selectedCol]) {
										selectedMatchCount++;
									}
									if (cellData[r][c] == cellData[cursorRow][cursorCol]) {
										cursorMatchCount++;
									}
								} else {
									// unvisitedMasks is a copy of rowMasks that markConnected
									// consumes. Each connected group is therefore measured once,
									// from its first cell in row-major order, and rowMasks stays
									// intact.
									if ((unvisitedMasks[r] & (1 << c)) != 0) {
										groupSize = 0;
										markConnected(r, c);
										if (groupSize > bestRun) {
											bestRun = groupSize;
										}
										if (groupSize >= 7) {
											levelStats[3]++;
										} else if (groupSize >= 5) {
											levelStats[5]++;
										} else if (groupSize >= 4) {
											levelStats[4]++;
										}
									}
								}
								if (cellData[r][c] == 15) {
									cells[r][c].wasBlocked = true;
								}
							}
						}
					}
					if (phase == 0) {
						if (selectedMatchCount >= 7) {
							levelStats[3]++;
						} else if (selectedMatchCount >= 5) {
							levelStats[5]++;
						} else if (selectedMatchCount >= 4) {
							levelStats[4]++;
						}
						if (cursorMatchCount >= 7) {
							levelStats[3]++;
						} else if (cursorMatchCount >= 5) {
							levelStats[5]++;
						} else if (cursorMatchCount >= 4) {
							levelStats[4]++;
						}
						if (selectedMatchCount > cursorMatchCount) {
							bestRun = selectedMatchCount;
						} else {
							bestRun = cursorMatchCount;
						}
					}
				}
			}
		}
		if (phase != 0 && matchResult) {
			if (!timeFrozen) {
				for (int r = 0; r < rowCount; r++) {
					for (int c = 0; c < columnCount; c++) {
						if ((cellFlags[r][c] & 16) != 0) {
							cellFlags[r][c] = cellFlags[r][c] & ~16;
							// Bit 16 stays only on a matched cell with no matched neighbour above
							// or to its left. Other matched cells get 2 for a vertical link and 4
							// for a horizontal one.
							if (r == 0 && c == 0) {
								cellFlags[r][c] = cellFlags[r][c] | 16;
							} else if (r == 0 && (rowMasks[r] & (1 << (c - 1))) == 0) {
								cellFlags[r][c] = cellFlags[r][c] | 16;
							} else if (c == 0 && (rowMasks[r - 1] & (1 << c)) == 0) {
								cellFlags[r][c] = cellFlags[r][c] | 16;
							} else if (c > 0 && (rowMasks[r] & (1 << (c - 1))) == 0
									&& (rowMasks[r - 1] & (1 << c)) == 0) {
								cellFlags[r][c] = cellFlags[r][c] | 16;
							}
							if ((cellFlags[r][c] & 16) == 0) {
								if (r > 0 && (rowMasks[r - 1] & (1 << c)) != 0) {
									cellFlags[r][c] = cellFlags[r][c] | 2;
								}
								if (c > 0 && (rowMasks[r] & (1 << (c - 1))) != 0) {
									cellFlags[r][c] = cellFlags[r][c] | 4;
								}
							}
							if (r < rowCount - 1 && (rowMasks[r + 1] & (1 << c)) != 0) {
								cellFlags[r][c] = cellFlags[r][c] | 2;
							}
							if (c < columnCount - 1 && (rowMasks[r] & (1 << (c + 1))) != 0) {
								cellFlags[r][c] = cellFlags[r][c] | 4;
							}
						}
					}
				}
			}
		}
		return matchResult;
	}

	/**
	 * Flood fill over the cells still set in unvisitedMasks with the same value. Each bit is cleared
	 * before the recursion, so no cell is counted twice. Example: an L of five equal matched cells
	 * adds 5 to groupSize. Recursion depth can reach the number of such cells.
	 */
	private void markConnected(int row, int col) {
		byte val = cellData[row][col];
		groupSize++;
		unvisitedMasks[row] = unvisitedMasks[row] & ~(1 << col);
		if (row > 0 && (unvisitedMasks[row - 1] & (1 << col)) != 0 && cellData[row - 1][col] == val) {
			markConnected(row - 1, col);
		}
		if (row < rowCount - 1 && (unvisitedMasks[row + 1] & (1 << col)) != 0
				&& cellData[row + 1][col] == val) {
			markConnected(row + 1, col);
		}
		if (col > 0 && (unvisitedMasks[row] & (1 << (col - 1))) != 0 && cellData[row][col - 1] == val) {
			markConnected(row, col - 1);
		}
		if (col < columnCount - 1 && (unvisitedMasks[row] & (1 << (col + 1))) != 0
				&& cellData[row][col + 1] == val) {
			markConnected(row, col + 1);
		}
	}

  /**
   * Fills board with packed hints for every piece that forms a three by one step. Up, down, right
   * and left set flags 1, 2, 4 and 8. The hints are shuffled, and one on a type 0 cell, if any, is
   * moved to the front. board stays null when no move exists.
   */
  private boolean computeHints() {
    boolean found = false;
    byte[][] hintFlags = new byte[this.rowCount][this.columnCount];
    this.candidateMoves = null;
    int groupCount;
    byte[] groupTypes = new byte[groupCount = this.levelItems.length];
    for(int group = 0; group < groupCount; ++group) {
      groupTypes[group] = this.levelItems[group][0];
    }

    for(int group = 0; group < groupCount; ++group) {
      // bit masks of the group's pieces per row and per column, padded by two on each side
      int[] rowBits = new int[this.rowCount + 4];
      int[] colBits = new int[this.columnCount + 4];

      for(int row = 0; row < this.rowCount; ++row) {
        for(int col = 0; col < this.columnCount; ++col) {
          if(this.cellData[row][col] == groupTypes[group]) {
            rowBits[row + 2] |= 1 << col + 2;
          }
        }
      }

      for(int col = 0; col < this.columnCount; ++col) {
        for(int row = 0; row < this.rowCount; ++row) {
          if(this.cellData[row][col] == groupTypes[group]) {
            colBits[col + 2] |= 1 << row + 2;
          }
        }
      }

      for(int row = 2; row < this.rowCount + 2; ++row) {
        if(rowBits[row] != 0) {
          for(int col = 2; col < this.columnCount + 2; ++col) {
            if((rowBits[row] & 1 << col) != 0) {
              if(row > 2) {
                // Moving this piece up one row: rowWindow holds columns col - 2 to col + 2 of the
                // destination row, with the mover's bit forced on. Any three adjacent set bits
                // there mean a horizontal three. colWindow holds the destination and the two cells
                // above it.
                int rowWindow = (rowBits[row - 1] & 31 << col - 2 | 1 << col) >> col - 2;
                int colWindow = (colBits[col] & 7 << row - 3 | 1 << row - 1) >> row - 3;
                if((colWindow & 7) == 7 || (rowWindow & 7) == 7 || (rowWindow >> 1 & 7) == 7 || (rowWindow >> 2 & 7) == 7) {
                  if(this.cells[row - 3][col - 2].isPlayable() && this.cells[row - 2][col - 2].isPlayable()) {
                    hintFlags[row - 2][col - 2] |= 1;
                    found = true;
                  }
                }
              }

              if(col > 2) {
                int rowWindow = (rowBits[row] & 7 << col - 3 | 1 << col - 1) >> col - 3;
                int colWindow = (colBits[col - 1] & 31 << row - 2 | 1 << row) >> row - 2;
                if((rowWindow & 7) == 7 || (colWindow & 7) == 7 || (colWindow >> 1 & 7) == 7 || (colWindow >> 2 & 7) == 7) {
                  if(this.cells[row - 2][col - 3].isPlayable() && this.cells[row - 2][col - 2].isPlayable()) {
                    hintFlags[row - 2][col - 2] |= 8;
                    found = true;
                  }
                }
              }

              if(row < this.rowCount + 1) {
                int rowWindow = (rowBits[row + 1] & 31 << col - 2 | 1 << col) >> col - 2;
                // Moving down: bits row + 1 to row + 3 are the destination and the two cells below
                // it. The two-cell padding keeps these shifts, and the negative offsets in the
                // other cases, inside the padded masks, so the board side plus four must fit in 32
                // bits.
                int colWindow = (colBits[col] & 7 << row + 1 | 1 << row + 1) >> row + 1;
                if((colWindow & 7) == 7 || (rowWindow & 7) == 7 || (rowWindow >> 1 & 7) == 7 || (rowWindow >> 2 & 7) == 7) {
                  if(this.cells[row - 2][col - 2].isPlayable() && this.cells[row - 1][col - 2].isPlayable()) {
                    hintFlags[row - 2][col - 2] |= 2;
                    found = true;
                  }
                }
              }

              if(col < this.columnCount + 1) {
                int rowWindow = (rowBits[row] & 7 << col + 1 | 1 << col + 1) >> col + 1;
                int colWindow = (colBits[col + 1] & 31 << row - 2 | 1 << row) >> row - 2;
                if((rowWindow & 7) == 7 || (colWindow & 7) == 7 || (colWindow >> 1 & 7) == 7 || (colWindow >> 2 & 7) == 7) {
                  if(this.cells[row - 2][col - 2].isPlayable() && this.cells[row - 2][col - 1].isPlayable()) {
                    hintFlags[row - 2][col - 2] |= 4;
                    found = true;
                  }
                }
              }
            }
          }
        }
      }
    }

    if(found) {
      this.candidateMoves = new int[0];

      for(int row = 0; row < this.rowCount; ++row) {
        for(int col = 0; col < this.columnCount; ++col) {
          if(hintFlags[row][col] != 0) {
            int[] previous = this.candidateMoves;
            this.candidateMoves = new int[previous.length + 1];
            System.arraycopy(previous, 0, this.candidateMoves, 0, previous.length);
            // packed as direction flags << 8 | row << 4 | column
            this.candidateMoves[previous.length] = (hintFlags[row][col] & 0xf) << 8 | (row & 0xf) << 4 | col & 0xf;
          }
        }
      }

      int remaining = this.candidateMoves.length;
      while(remaining > 1) {
        // Shuffle by swapping each slot from the end with a random earlier or equal one.
        int pick = Math.abs(Display2.random.nextInt()) % remaining;
        --remaining;
        int swap = this.candidateMoves[remaining];
        this.candidateMoves[remaining] = this.candidateMoves[pick];
        this.candidateMoves[pick] = swap;
      }

      // move the first hint on a plain cell to the front
      for(int index = 0; index < this.candidateMoves.length; ++index) {
        // This unpacks the row and column written above.
        int row = (this.candidateMoves[index] & 0xff) >> 4;
        int col = this.candidateMoves[index] & 0xf;
        if(this.cells[row][col].type == 0) {
          if(index != 0) {
            int swap = this.candidateMoves[0];
            this.candidateMoves[0] = this.candidateMoves[index];
            this.candidateMoves[index] = swap;
          }
          break;
        }
      }
    }

    return found;
  }

  /**
   * Collects the empty playable cells that have a filled playable neighbour: 8 for the left, 4 for the
   * right, packed like the hints. dropCells stays null when none exist.
   */
  private boolean computeDropCells() {
    boolean found = false;
    this.dropCells = null;
    for(int col = 0; col < this.columnCount; ++col) {
      for(int row = 0; row < this.rowCount; ++row) {
        if(this.cells[row][col].isPlayable() && this.cellData[row][col] == -1) {
          int sides = 0;
          if(col > 0 && this.cells[row][col - 1].isPlayable() && this.cellData[row][col - 1] != -1) {
            sides = 8;
          }

          if(col < this.columnCount - 1 && this.cells[row][col + 1].isPlayable() && this.cellData[row][col + 1] != -1) {
            sides |= 4;
          }

          if(sides != 0) {
            if(this.dropCells == null) {
              this.dropCells = new int[0];
            }

            int[] previous = this.dropCells;
            this.dropCells = new int[previous.length + 1];
            System.arraycopy(previous, 0, this.dropCells, 0, previous.length);
            this.dropCells[previous.length] = (sides & 0xf) << 8 | (row & 0xf) << 4 | col & 0xf;
            found = true;
          }
        }
      }
    }

    return found;
  }

  /**
   * Cases 1 to 4 step 9 pixels on one axis. When the position is already at or past the target in
   * that case's test, movement ends at once with dragInvalid set. Case 5 does not move.
   */
  private void setDirection(byte direction) {
    this.dragDirection = direction;
    switch(this.dragDirection) {
      case 1:
        this.deltaX = 0;
        this.deltaY = 9;
        this.dragStep = 1;
        if(this.lastCursorRow <= this.cursorRow) {
          this.dragInvalid = true;
          this.cursorFrame = 0;
          return;
        }
        break;
      case 2:
        this.deltaY = 0;
        this.deltaX = 9;
        this.dragStep = 1;
        if(this.lastCursorCol <= this.cursorCol) {
          this.dragInvalid = true;
          this.cursorFrame = 0;
          return;
        }
        break;
      case 3:
        this.deltaY = 0;
        this.deltaX = -9;
        this.dragStep = 1;
        if(this.lastCursorCol >= this.cursorCol) {
          this.dragInvalid = true;
          this.cursorFrame = 0;
          return;
        }
        break;
      case 4:
        this.deltaX = 0;
        this.deltaY = -9;
        this.dragStep = 1;
        if(this.lastCursorRow >= this.cursorRow) {
          this.dragInvalid = true;
          this.cursorFrame = 0;
        }
        break;
      case 5:
        this.deltaX = 0;
        this.deltaY = 0;
        this.dragStep = 2;
        if(this.playPhase == 6) {
          this.cursorFrame = 0;
          Display2.playSound((short)12, 1);
          return;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Exchanges the current and saved target and position; the saved ones start at 4. It also resets
   * hover and the result counters.
   */
  private void swapCursors() {
    int oldTargetX = this.savedCursorRow;
    int oldTargetY = this.savedCursorCol;
    int oldPosX = this.savedLastCursorRow;
    int oldPosY = this.savedLastCursorCol;
    this.savedCursorRow = this.cursorRow;
    this.savedCursorCol = this.cursorCol;
    this.savedLastCursorRow = this.lastCursorRow;
    this.savedLastCursorCol = this.lastCursorCol;
    this.cursorRow = oldTargetX;
    this.cursorCol = oldTargetY;
    this.lastCursorRow = oldPosX;
    this.lastCursorCol = oldPosY;
    this.selectedCol = -1;
    this.selectedRow = -1;
    this.hintRow = -1;
    this.hintCol = -1;
    this.dragInvalid = false;
    rivalMoved = false;
    this.cursorFrame = 0;
  }

  /**
   * Only an occupied cell whose animator is idle (state 0) is moved to state 2.
   */
  private void markCell(int row, int col) {
    Animator animator = this.cells[row][col].animator;
    if(this.cellData[row][col] != -1 && animator.getState() == 0) {
      animator.setState(2);
    }
  }

  /**
   * The target scales markedTiles by progress. For example, markedTiles 10, movesMade 3 and goalCount
   * 6 give 5. goalCount or dropItemCount must be non-zero for the active goal.
   */
  private boolean fillUntilTarget() {
    if(this.openedMarkedTiles >= this.markedTiles) {
      return false;
    }
    int target = 0;
    if(hasAllFlags(this.goalType, 8)) {
      target = this.markedTiles * this.movesMade / this.goalCount;
    } else if(hasAllFlags(this.goalType, 64)) {
      target = this.markedTiles * this.collectedDrops / this.dropItemCount;
    } else if(hasAllFlags(this.goalType, 2)) {
      target = this.markedTiles * this.score / this.goalCount;
    }

    // openedMarkedTiles is only ever lowered here, never raised.
    if(this.openedMarkedTiles > target) {
      this.openedMarkedTiles = target;
    }

    int remaining;
    if((remaining = target - this.openedMarkedTiles) > 0) {
      for(int row = this.rowCount - 1; row >= 0; --row) {
        for(int col = 0; col < this.columnCount; ++col) {
          Unit cell = this.cells[row][col];
          if(hasAllCellAttrs(cell.type, 32)) {
            this.rowMasks[row] |= 1 << col;
            this.cellFlags[row][col] |= 0x100;

            // Starts at row itself and also marks the empty playable cells below it.
            for(int below = row; below < this.rowCount; ++below) {
              if(this.cells[below][col].isPlayable() && this.cellData[below][col] == -1) {
                this.rowMasks[below] |= 1 << col;
              }
            }

            if(--remaining == 0) {
              // leave both loops
              col = this.columnCount;
              row = 0;
            }
          }
        }
      }

      // This returns true once cells were asked for, even if no cell of kind 32 was found.
      return true;
    }
    return false;
  }

  /**
   * Phase 0 drops pieces, phase 1 refills, phase 2 resolves matches and falls, and phase 3 checks
   * moves and goals. Mode 2 skips the refill.
   */
  private void updateBoard() {
    int[] movedMask = new int[this.rowCount];
    int[] spawnedMask = new int[this.rowCount];
    if(this.solvePhase == 0) {
      // let pieces fall into the cleared cells
      for(int col = 0; col < this.columnCount; ++col) {
        for(int row = this.rowCount - 1; row >= 0; --row) {
          if((this.rowMasks[row] & 1 << col) != 0) {
            this.cellData[row][col] = -1;

            // Walking up from a hole: a unplayable cell stops the pull and the scan resumes above
            // it. The first uncleared cell gives its piece to the hole, and the hole moves up to
            // that cell. Cleared cells passed on the way are emptied.
            for(int above = row - 1; above >= 0; --above) {
              if(this.cells[above][col].isUnplayable()) {
                this.cellData[row][col] = -1;
                row = above;
                // Setting above to 0 ends the inner loop; the outer --row then resumes just above
                // the unplayable cell.
                above = 0;
              } else if((this.rowMasks[above] & 1 << col) == 0) {
                this.rowMasks[above] |= 1 << col;
                this.rowMasks[row] ^= 1 << col;
                this.cellData[row][col] = this.cellData[above][col];
                movedMask[row] |= 1 << col;
                this.cellData[above][col] = -1;
                above = 0;
              } else {
                this.cellData[above][col] = -1;
                if(above == 0) {
                  // Reaching the top with only cleared cells above ends this column.
                  row = 0;
                }
              }
            }
          }
        }
      }

      this.solvePhase = this.mode == 2?2:1;
    }

    if(this.solvePhase == 1) {
      // refill the cleared cells that nothing above can fall into
      for(int row = 0; row < this.rowCount; ++row) {
        for(int col = 0; col < this.columnCount; ++col) {
          if((this.rowMasks[row] & 1 << col) != 0) {
            if(!this.cells[row][col].isUnplayable()) {
              int blocked = 0;
              // A hole is refilled only if its empty run reaches row 0 without hitting an
              // obstacle. A gap of type -1 blocks it unless the gap runs all the way to the top.
              for(int check = row; check > 0 && this.cellData[check][col] == -1; --check) {
                if(this.cells[check - 1][col].isObstacle()) {
                  blocked = 1;
                  break;
                }

                Unit cellAbove = this.cells[check - 1][col];
                if(cellAbove.type == -1) {
                  int scan;
                  for(scan = check - 2; scan >= 0 && this.cells[scan][col].type == -1; --scan) {
                  }

                  if(scan != -1) {
                    blocked = 1;
                    break;
                  }
                }
              }

              if(blocked == 0) {
                // Draws again for as long as isComboReady accepts the drawn piece.
                do {
                  this.cellData[row][col] = this.drawFromBag();
                } while(this.isComboReady(this.cellData[row][col]));

                switch(this.cellData[row][col]) {
                  case 5:
                    if((optionFlags & 0x800) != 0 && (activeFlags & 0x800) == 0) {
                      int[] hint = new int[3];
                      // The offset 9 is half the 18-pixel cell pitch used for the particle
                      // positions below.
                      hint[1] = this.cells[row][col].pixelX + 9;
                      hint[2] = this.cells[row][col].pixelY + 9;
                      hint[0] = 2048;
                      this.enqueueMessage(hint);
                    }
                    break;
                  case 6:
                    if((optionFlags & 0x8000) != 0 && (activeFlags & 0x8000) == 0) {
                      int[] hint = new int[3];
                      hint[1] = this.cells[row][col].pixelX + 9;
                      hint[2] = this.cells[row][col].pixelY + 9;
                      hint[0] = 32768;
                      this.enqueueMessage(hint);
                    }
                    break;
                  case 15:
                    if((optionFlags & 0x10000) != 0 && (activeFlags & 0x10000) == 0) {
                      int[] hint = new int[3];
                      hint[1] = this.cells[row][col].pixelX + 9;
                      hint[2] = this.cells[row][col].pixelY + 9;
                      hint[0] = 65536;
                      this.enqueueMessage(hint);
                    }
                    break;
                  case 16:
                    if((optionFlags & 0x200) != 0 && (activeFlags & 0x200) == 0) {
                      int[] hint = new int[3];
                      hint[1] = this.cells[row][col].pixelX + 9;
                      hint[2] = this.cells[row][col].pixelY + 9;
                      hint[0] = 512;
                      this.enqueueMessage(hint);
                    }
                    break;
                  case 17:
                    if((optionFlags & 0x20000) != 0 && (activeFlags & 0x20000) == 0) {
                      int[] hint = new int[3];
                      hint[1] = this.cells[row][col].pixelX + 9;
                      hint[2] = this.cells[row][col].pixelY + 9;
                      hint[0] = 131072;
                      this.enqueueMessage(hint);
                    }
                    break;
                  default:
                    break;
                }

                this.addCounter(this.cellData[row][col], 1);
                movedMask[row] |= 1 << col;
                spawnedMask[row] |= 1 << col;
              }
            } else {
              this.cellData[row][col] = -1;
            }
          }
        }
      }

      this.solvePhase = 2;
    }

    // This stays 0 when a call reaches phase 3 without passing through phase 2, so no drop cells
    // are computed then.
    int hasEmptyCell = 0;
    if(this.solvePhase == 2) {
      boolean matched = this.computeMatches(1);
      int changed = 0;
      this.hasGroups = false;
      this.playerTiles = 0;
      this.rivalTiles = 0;

      for(int row = 0; row < this.rowCount; ++row) {
        for(int col = 0; col < this.columnCount; ++col) {
          this.playerTiles += this.cells[row][col].type == 6?1:0;
          this.rivalTiles += this.cells[row][col].type == 7?1:0;
          this.cells[row][col].setPiece(this.cellData[row][col]);
          hasEmptyCell |= this.cells[row][col].isPlayable() && this.cellData[row][col] == -1?1:0;
          if((movedMask[row] & 1 << col) != 0) {
            this.cells[row][col].animator.setState(5);
            if((spawnedMask[row] & 1 << col) != 0) {
              this.cells[row][col].animator.finish();
            }
          }

          // Cells already marked for clearing are skipped, so a cell is not handled twice in one
          // pass.
          if(!this.timeFrozen && (this.rowMasks[row] & 1 << col) == 0) {
            if(hasAllAttrs(this.cellData[row][col], 64) && row < this.rowCount - 1 && hasAllCellAttrs(this.cells[row + 1][col].type, 8)) {
              this.rowMasks[row] |= 1 << col;
              this.rowMasks[row + 1] |= 1 << col;
              this.cellFlags[row + 1][col] |= 0x100;
              ++this.animFrame;
              changed = 1;

              Particle spark = new Particle();
              spark.configure(14, 41, boardOriginX + col * 18, boardOriginY + row * 18, 0, 0, 0);
              addItemFirst(spark);
              Particle dust = new Particle();
              dust.configure(5, 12, boardOriginX + col * 18, boardOriginY + row * 18, 0, 0, 0);
              addItemFirst(dust);
            }

            // The bottom-row test comes first so row + 1 is only read when it exists.
            if(hasAllAttrs(this.cellData[row][col], 128) && (row == this.rowCount - 1 || this.cells[row + 1][col].type == -1 || hasAllCellAttrs(this.cells[row + 1][col].type, 8))) {
              this.rowMasks[row] |= 1 << col;
              this.cellFlags[row][col] |= 0x100;
              changed = 1;
              this.addCounter(this.cellData[row][col], -1);

              Particle dust = new Particle();
              dust.configure(5, 12, boardOriginX + col * 18, boardOriginY + row * 18, 0, 0, 0);
              addItemFirst(dust);
            } else if(hasAnyAttrs(this.cellData[row][col], 16) && (row == this.rowCount - 1 || this.cells[row + 1][col].type == -1)) {
              this.rowMasks[row] |= 1 << col;
              // This assigns the flag rather than or-ing it, so earlier flags on this cell are
              // dropped.
              this.cellFlags[row][col] = 64;
              changed = 1;
              this.addCounter(this.cellData[row][col], -1);
              // Checked before the piece is set to -1 below, because the flag is read from the
              // piece value.
              if(hasAnyAttrs(this.cellData[row][col], 32)) {
                ++this.collectedDrops;
                this.fillUntilTarget();
              }

              this.cellData[row][col] = -1;
              this.cells[row][col].animator.setState(6);
            }
          }
        }
      }

      if(this.timeFrozen) {
        this.setPhase(1);
      } else if(changed != 0) {
        // A chain counts as started only when the board changed without any match.
        this.hasGroups = !matched && changed != 0;

        for(int row = 0; row < this.rowCount; ++row) {
          for(int col = 0; col < this.columnCount; ++col) {
            // All empty playable cells are marked so the next pass refills them.
            if(this.cellData[row][col] == -1 && this.cells[row][col].isPlayable()) {
              this.rowMasks[row] |= 1 << col;
            }
          }
        }

        this.lastRound = 0;
        this.setPhase(4);
      } else if(matched) {
        int goals;
        if(!this.challengeUnlocked && this.mode == 1 && this.goalType != 5 && this.goalType != 4 && ((goals = this.checkGoals()) & 0x20) != 0 && (goals & 2) == 0) {
          this.showStatusMessage();
        }

        this.lastRound = 0;
        this.setPhase(4);
      } else {
        this.solvePhase = 3;
      }
    }

    if(this.solvePhase == 3) {
      if(!this.hintsActive) {
        this.idleTime = 0L;
      }

      if(this.energyMode == 0 || this.energyMode == 3) {
        this.setEnergyMode((byte)1);
      }

      this.computeHints();
      this.dropCells = null;
      // Drop cells are only looked for when some playable cell is empty and fewer than three hints
      // exist.
      if(hasEmptyCell != 0 && (this.candidateMoves == null || this.candidateMoves.length < 3)) {
        this.computeDropCells();
      }

      // Play goes on if this is mode 2 or if there is at least one hint or drop cell. Otherwise
      // the no-move branch below runs.
      if(this.mode == 2 || this.candidateMoves != null || this.dropCells != null) {
        if(hasEmptyCell != 0 && (this.candidateMoves == null || this.candidateMoves.length < 3)) {
          this.computeDropCells();
        }

        this.matchedPieces = 0;
        this.matchedPenalties = 0;
        this.cascadeBonus = 0;
        int goals = this.checkGoals();
        if(oneMoveWin) {
          // Forcing exactly 2 also clears the 1 and 0x20 bits, so the loop-back and the special
          // never run.
          goals = 2;
        }

        if((goals & 0x20) != 0) {
          this.showStatusMessage();
        }

        // Music states 2 and 4 become 5, and 1 becomes 0.
        if((goals & 1) == 0) {
          this.clearHints();
          if(bubbleStage != 2 && bubbleStage != 4) {
            if(bubbleStage == 1) {
              bubbleStage = 0;
            }
          } else {
            bubbleStage = 5;
          }
        }

        if((goals & 1) != 0) {
          if(this.hasRival()) {
            rivalTurn = !rivalTurn;
            this.swapCursors();
          }

          this.setPhase(1);
          return;
        }

        if(this.challengeUnlocked && this.mode == 1 && this.levelDifficulty == 1 && (goals & 2) == 0) {
          this.roundResult = 0;
          this.setScreen(6);
          this.lastRound = 1;
          this.setPhase(4);
          return;
        }

        // A win is checked before a loss (bit 4) and before time up, so it wins when several hold.
        if((goals & 2) != 0) {
          if(hasAllFlags(this.goalType, 16384)) {
            this.recentEnergy = 0L;
            this.setEnergyMode((byte)1);
          }

          this.roundResult = 0;
          this.setScreen(0);
          this.lastRound = 1;
          this.setPhase(4);
          return;
        }

        if((goals & 4) != 0) {
          this.roundResult = 1;
          this.setScreen(3);
          this.lastRound = 1;
          this.setPhase(4);
          return;
        }

        if(this.timeUp) {
          this.roundResult = 2;
          this.setScreen(1);
          this.lastRound = 1;
          this.setPhase(4);
        }
        return;
      }

      // no move left on the board
      if(this.lastRound == -1) {
        if(this.timeUp) {
          this.roundResult = 2;
          this.setScreen(1);
          this.lastRound = 1;
          this.setPhase(4);
          return;
        }

        if(this.hasRival()) {
          rivalTurn = !rivalTurn;
          this.swapCursors();
        }

        this.clearHints();
        this.removeMatched(false);
        this.lastRound = 3;
        this.setScreen(2);
        this.setPhase(4);
        if(Display2.isVibrationOn()) {
          Display2.vibrate(200);
        }
      }
    }
  }

	private void showStatusMessage()
	{
		Display2.markRegionCleared(region, -1, 1);
		Display2.grantAwards();
		Display2.saveState();
		challengeUnlocked = true;
		challengeUnlockedNow = true;

		//create message: title, separator and goal text for the current mode
		final Label message = new Label(100, 0);

		BitmapFactory.loadLabel(477, labelText);
		message.append(labelText);
		message.append(" - ");

		// Flag 4 is tested first, so it wins over the goalType values below. Other modes get
		// only the title and separator.
		if (hasAnyFlag(goalType, 4))
		{
			BitmapFactory.loadLabel(527, labelText);
			labelText = labelText.withValue(challengeValue);
			message.append(labelText);
		}
		else if (goalType == 5)
		{
			BitmapFactory.loadLabel(528, labelText);
			labelText = labelText.withValue(challengeValue);
			message.append(labelText);
		}
		else if (goalType == 0)
		{
			BitmapFactory.loadLabel(525, labelText);
			labelText = labelText.withValue(challengeValue);
			message.append(labelText);
		}
		else if (goalType == 1)
		{
			BitmapFactory.loadLabel(526, labelText);
			labelText = labelText.withValue(challengeValue);
			message.append(labelText);
		}
		else if (goalType == 6)
		{
			BitmapFactory.loadLabel(529, labelText);
			labelText = labelText.withValue(challengeValue);
			message.append(labelText);
		}

		showMessage(message, Display2.screenHeight >> 1);
		dequeueMessage();
	}

	private boolean isComboReady(final byte kind)
	{
		// Only kinds 5 and 16 have counters. Any other kind is never ready, and addCounter ignores
		// it.
		if (kind == 5)
		{
			if (kindFiveCount >= 5)
			{
				return true;
			}
			return false;
		}
		if (kind == 16)
		{
			if (kindSixteenCount >= 5)
			{
				return true;
			}
			return false;
		}

		return false;
	}

	public final void incrementMoves()
	{
		movesMade++;
		// alarmSent latches, so the message is shown once. It applies only in mode 0, or in mode 1
		// when levelDifficulty is not 1.
		if (!alarmSent && hasAllFlags(goalType, 8) && movesMade >= goalCount && (mode == 0 || mode == 1 && levelDifficulty != 1))
		{
			alarmSent = true;
			showItemMessage(531, Display2.screenHeight >> 1);
		}
	}

	private void addCounter(final byte kind, final int amount)
	{
		if (kind == 5)
		{
			kindFiveCount += amount;
		}

		if (kind == 16)
		{
			kindSixteenCount += amount;
		}
	}

	private void refreshTileStates()
	{
		for (int row = 0; row < rowCount; row++)
		{
			for (int col = 0; col < columnCount; col++)
			{
				if ((cellFlags[row][col] & 0x10) != 0)
				{
					if ((cellFlags[row][col] & 0x80) != 0)
					{
						if (goalType == 12)
						{
							// goalProgress counts cleared cells toward goalCount: every 0x80 cell in
							// goalType 12, every cleared cell in 10, only goalItem cells in 11.
							goalProgress++;
						}

						Particle particle = new Particle();
						particle.configure(10, 35, boardOriginX + col * 18, boardOriginY + row * 18, 0, 0, 0);
						addItemFirst(particle);

						cells[row][col].animator.setActive(false);
						cells[row][col].setAction(2);
					}
					else
					{
						//show animation for point value
						if (hasAllFlags(goalType, 8192))
						{
							int points;

							if (cellData[row][col] == 15 && matchedPenalties > 0)
							{
								// Example: with a penalty, a type 6 unit gives -75 and any other
								// gives -25. Without one, a normal unit gives 50 + cascadeBonus, and
								// type 6 or goalType 13 gives cascadeBonus alone.
								points = (cells[row][col].type == 6 ? -50 : 0) - 25;
							}
							else
							{
								points = (cells[row][col].type != 6 && goalType != 13 ? 50 : 0) + cascadeBonus;
							}

							score += points;
							Particle particle = new Particle();
							particle.configure(7, 19, boardOriginX + col * 18, boardOriginY + row * 18, 0, 0, points);
							addItemFirst(particle);
						}

						if (mode != 3 && mode != 2)
						{
							if (!hasAllFlags(goalType, 4))
							{
								addCounter(cellData[row][col], -1);
							}
							cells[row][col].setAction(2);

							//point out the tile once if the tip is enabled and not yet shown
							if ((optionFlags & 0x20) != 0 && (activeFlags & 0x20) == 0)
							{
								int[] hint = new int[3];
								hint[1] = cells[row][col].pixelX + 9;
								hint[2] = cells[row][col].pixelY + 9;
								// Entry layout: [0] is the message kind and [1],[2] the point. The
								// +9 offsets by half of the 18-pixel cell pitch.
								hint[0] = 32;
								enqueueMessage(hint);
							}
						}

						if (goalType == 10)
						{
							goalProgress++;
						}
						else if (goalType == 11 && cellData[row][col] == goalItem)
						{
							goalProgress++;
						}

						cells[row][col].animator.setState(7);
					}
				}
				else
				{
					if ((cellFlags[row][col] & 0x100) == 0)
					{
						continue;
					}
					Unit cell = cells[row][col];
					if (hasAllCellAttrs(cell.type, 32))
					{
						openedMarkedTiles++;
						if ((mode == 0 || mode == 1 && levelDifficulty != 1) && openedMarkedTiles >= markedTiles && hasAllFlags(goalType, 2))
						{
							showItemMessage(530, Display2.screenHeight >> 1);
						}
					}
					cells[row][col].setAction(2);

					if (hasAllAttrs(cellData[row][col], 128))
					{
						Unit hiddenUnit = cells[row][col];
						hiddenUnit.hidden = true;
						hiddenUnit.spriteIndex = 38;
						hiddenUnit.sprite.play(SpriteBank.sprites[hiddenUnit.spriteIndex], 0, true, false);

						cells[row][col].animator.setPiece((byte) -1);
					}
				}

				cellFlags[row][col] |= 0x20;
			}
		}
		// Second pass: each cell handled above (flag 0x20) passes the clear flag 0x10 to a
		// neighbour only when both cells carry the matching link bit: 1 up, 2 down, 8 left, 4
		// right. The neighbour must not already be marked (0x30). A newly marked neighbour lacks
		// 0x20, so it is cleared on the next call. The clear therefore grows one ring per call.
		for (int row = 0; row < rowCount; row++)
		{
			for (int col = 0; col < columnCount; col++)
			{
				if ((cellFlags[row][col] & 0x20) != 0)
				{
					//spread the clear flag to linked neighbours
					if (row > 0 && (cellFlags[row][col] & 1) != 0 && (cellFlags[row - 1][col] & 1) != 0 && (cellFlags[row - 1][col] & 0x30) == 0)
					{
						cellFlags[row - 1][col] |= 0x10;
					}
					if (row < rowCount - 1 && (cellFlags[row][col] & 2) != 0 && (cellFlags[row + 1][col] & 2) != 0 && (cellFlags[row + 1][col] & 0x30) == 0)
					{
						cellFlags[row + 1][col] |= 0x10;
					}
					if (col > 0 && (cellFlags[row][col] & 8) != 0 && (cellFlags[row][col - 1] & 8) != 0 && (cellFlags[row][col - 1] & 0x30) == 0)
					{
						cellFlags[row][col - 1] |= 0x10;
					}
					if (col < columnCount - 1 && (cellFlags[row][col] & 4) != 0 && (cellFlags[row][col + 1] & 4) != 0 && (cellFlags[row][col + 1] & 0x30) == 0)
					{
						cellFlags[row][col + 1] |= 0x10;
					}

					// Reset after the neighbour checks. A cell above or to the left that was
					// already reset has no link bits left, so it can't be marked again.
					cellFlags[row][col] = 0;
				}
			}
		}
	}

	/**
	 * The result is 1, 2 or 4, and 32 may be ORed onto it (34 = 32 | 2). Bit 32 is added only
	 * while challengeUnlocked is false and mode is 1.
	 */
	private int checkGoals()
	{
		int specialBit = 0;

		if (hasAnyFlag(goalType, 4))
		{
			// The opponent is tested first, so when both totals reach goalCount this returns 4.
			if (rivalTiles >= goalCount)
			{
				return 4;
			}

			if (playerTiles >= goalCount)
			{
				if (!challengeUnlocked && this.mode == 1 && hasAnyFlag(goalType, 2048) && playerTiles - rivalTiles >= challengeValue)
				{
					return 34;
				}
				return 2;
			}

			return 1;
		}
		if (hasAllFlags(goalType, 16384))
		{
			// The score is clamped so it never passes timeLimit.
			if (bonusEnergy >= timeLimit)
			{
				bonusEnergy = timeLimit;
				return 2;
			}

			return 1;
		}
		if (hasAllFlags(goalType, 1))
		{
			if (!challengeUnlocked && this.mode == 1)
			{
				if (goalType == 0 && bestRun >= challengeValue)
				{
					specialBit = 32;
				}
				else if (goalType == 1 && score > challengeValue)
				{
					specialBit = 32;
				}
				else if (goalType == 6 && movesMade >= challengeValue)
				{
					specialBit = 32;
				}
			}

			for (int row = 0; row < rowCount; row++)
			{
				for (int col = 0; col < columnCount; col++)
				{
					if (cells[row][col].type != 6)
					{
						Unit cell = cells[row][col];
						if (hasAnyCellAttrs(cell.type, 33))
						{
							// Returns on the first match. The goalType 5 bonus below is only
							// reached when no such unit remains.
							return specialBit | 1;
						}
					}
				}
			}

			if (!challengeUnlocked && this.mode == 1 && goalType == 5 && animFrame <= challengeValue)
			{
				specialBit = 32;
			}

			return specialBit | 2;
		}
		if (hasAllFlags(goalType, 512))
		{
			// complete starts true, so a 512 mode other than 9-12 always returns 2. Mode 9 is complete
			// only when every cellData cell is -1.
			boolean complete = true;
			if (goalType == 9)
			{
				for (int row = 0; complete && row < rowCount; row++)
				{
					for (int col = 0; complete && col < columnCount; col++)
					{
						if (cellData[row][col] != -1)
						{
							complete = false;
						}
					}
				}
			}
			else if (goalType == 10)
			{
				complete = goalProgress >= goalCount;
			}
			else if (goalType == 11)
			{
				complete = goalProgress >= goalCount;
			}
			else if (goalType == 12)
			{
				complete = goalProgress >= goalCount;
			}

			if (complete)
			{
				return 2;
			}

			if (goalType == 9)
			{
				if (goalProgress >= goalCount)
				{
					return 4;
				}
			}
			else if (goalType == 10)
			{
				int matchable = 0;
				for (int i = 0; i < levelItems.length; i++)
				{
					int count;
					if ((count = countTilesOfType(levelItems[i][0])) >= 3)
					{
						matchable += count;
					}
				}
				// Example: goalCount 20, goalProgress 12, colour counts 5, 2, 4. Only colours with 3
				// or more count, so matchable = 9. Since 8 <= 9 this does not return 4.
				if (goalCount - goalProgress > matchable)
				{
					return 4;
				}
			}
			else if (goalType == 11)
			{
				int tilesLeft = countTilesOfType(goalItem);
				// Returns 4 when the goalItem tiles left can't close the gap, or when fewer than
				// 3 are still needed.
				if (goalProgress < goalCount - tilesLeft || goalCount - goalProgress < 3)
				{
					return 4;
				}
			}
			else if (goalType == 12)
			{
				int[] counts = new int[levelItems.length];
				for (int i = 0; i < levelItems.length; i++)
				{
					counts[i] = countTilesOfType(levelItems[i][0]);
				}

				for (int row = 0; row < rowCount; row++)
				{
					for (int col = 0; col < columnCount; col++)
					{
						Unit cell = cells[row][col];
						if (hasAllCellAttrs(cell.type, 4))
						{
							byte piece = cells[row][col].animator.getPiece();
							for (int i = 0; i < levelItems.length; i++)
							{
								// Returns 4 as soon as a type 4 unit's colour has fewer than 3
								// tiles on the board.
								if (levelItems[i][0] == piece && counts[i] < 3)
								{
									return 4;
								}
							}
						}
					}
				}
			}
		}
		return 1;
	}

	private int countTilesOfType(final int type)
	{
		int count = 0;
		for (int row = 0; row < rowCount; row++)
		{
			for (int col = 0; col < columnCount; col++)
			{
				if (cellData[row][col] == type)
				{
					count++;
				}
			}
		}

		return count;
	}

	private void advanceTurn()
	{
		resetTileStates();
		checkMovedTiles();

		if (phase == 1)
		{
			// Phase 1 goes on clearing type 2 and 3 cells each tick. It moves to phase 2 only on a
			// pass that finds none.
			boolean noneFound = true;
			for (int row = 0; row < rowCount; row++)
			{
				for (int col = 0; col < columnCount; col++)
				{
					if (cells[row][col].type == 2 || cells[row][col].type == 3)
					{
						noneFound = false;
						cells[row][col].type = 0;
						cells[row][col].setAction(0);
						cells[row][col].animator.setState(-1);
					}
				}
			}
			if (noneFound)
			{
				phase = 2;
				phaseTicks = 2;
			}
			return;
		}

		if (!hasPieceOtherThan(-1) && phaseTicks >= 3)
		{
			if (bannerIndex == 0)
			{
				setState(9);
				return;
			}
			if (bannerKey == 0)
			{
				restart();
				return;
			}
			if (mode != 1 && mode != 2)
			{
				if (mode == 3)
				{
					Display2.requestedScreen = 13;
				}
				else
				{
					Display2.requestedScreen = 8;
				}
			}
			else
			{
				Display2.requestedScreen = 15;
			}

			Display2.showMenu();
		}
		else
		{
			phaseTicks++;
			if ((phaseTicks % 2) == 0)
			{
				// Every second tick one more row from the bottom joins the fall. Example:
				// phaseTicks 4 covers the bottom two rows. Cells with anim -1 or colour -1 are
				// skipped, and cells already at 9 are not restarted.
				for (int r = rowCount - 1; r >= 0 && r >= rowCount - (phaseTicks / 2); r--)
				{
					for (int c = columnCount - 1; c >= 0; c--)
					{
						if (cells[r][c].animator.getState() != 9 && cells[r][c].animator.getState() != -1 && cells[r][c].animator.getPiece() != -1)
						{
							cells[r][c].animator.setState(9);
						}
					}
				}
				return;
			}
		}
	}

	private void stepPhase()
	{
		resetTileStates();
		checkMovedTiles();
		processItems();

		if (phase < 7)
		{
			int rowSelect = Math.abs(Display2.random.nextInt()) % rowCount;
			int colSelect = Math.abs(Display2.random.nextInt()) % columnCount;
			// Retries random cells until one has type 6 or 0.
			while (cells[rowSelect][colSelect].type != 6 && cells[rowSelect][colSelect].type != 0)
			{
				rowSelect = Math.abs(Display2.random.nextInt()) % rowCount;
				colSelect = Math.abs(Display2.random.nextInt()) % columnCount;
			}

			//add sparkle animation
			Particle sparkle = new Particle();
			sparkle.configure(8, 42 + Math.abs(Display2.random.nextInt()) % 3, boardOriginX + colSelect * 18, boardOriginY + rowSelect * 18, 0, 0, 0);
			addItemFirst(sparkle);
		}

		switch (phase)
		{
			case 1:
				phaseTicks++;
				if (phaseTicks == 20)
				{
					phaseTicks = 0;
					phase = 2;
					return;
				}
				break;

			case 2:
				phaseTicks++;
				// Phase 1 leaves phaseTicks at 0, so this branch is taken on the first tick of
				// phase 2.
				if (phaseTicks == 1)
				{
					phase = 4;
					phaseTicks = 2;
					return;
				}
				break;

			case 4:
				if (!hasPieceOtherThan(-1) && phaseTicks >= 3)
				{
					phaseTicks = 0;
					phase = 5;
					return;
				}
				phaseTicks++;
				if ((phaseTicks % 2) == 0)
				{
					for (int r = rowCount - 1; r >= 0 && r >= rowCount - (phaseTicks / 2); r--)
					{
						for (int c = columnCount - 1; c >= 0; c--)
						{
							if (cells[r][c].animator.getState() != 9 && cells[r][c].animator.getState() != -1 && cells[r][c].animator.getPiece() != -1)
							{
								cells[r][c].animator.setState(9);
							}
						}
					}
					return;
				}
				break;

			case 5:
				if (phaseTicks < 10)
				{
					phaseTicks++;
					return;
				}
				phaseTicks = 0;
				// Modes 2 and 3 skip the obstacle and flip steps and end here.
				if (mode != 2 && mode != 3)
				{
					phaseTicks = 0;
					phase = 6;
					return;
				}
				setState(9);
				return;

			case 6:
			{
				if (phaseTicks < 6)
				{
					phaseTicks++;
					return;
				}
				boardDiagonal = 0;
				phaseTicks = 1;

				boolean hasObstacle = false;
				for (int row = 0; row < rowCount; row++)
				{
					for (int col = 0; col < columnCount; col++)
					{
						if (cells[row][col].isObstacle())
						{
							hasObstacle = true;
							cells[row][col].setAction(3);
						}
					}
				}
				if (hasObstacle)
				{
					phase = 7;
					return;
				}
				phase = 8;
				return;
			}

			case 7:
			{
				boolean allReady = true;
				for (int row = 0; row < rowCount; row++)
				{
					for (int col = 0; col < columnCount; col++)
					{
						if (cells[row][col].isObstacle() && cells[row][col].action != -1)
						{
							allReady &= cells[row][col].isReady();
						}
					}
				}
				if (allReady)
				{
					boardDiagonal = 0;
					phaseTicks = 1;
					phase = 8;
				}
				return;
			}

			case 8:
			{
				//flip the board diagonal by diagonal
				for (int row = 0; row < rowCount; row++)
				{
					for (int col = 0; col < columnCount; col++)
					{
						// One diagonal (row + col) per tick. Example: a 3x4 board has diagonals 0
						// to 5.
						if (row + col == boardDiagonal && cells[row][col].action != 3 && cells[row][col].action != -1 && !cells[row][col].isUnplayable())
						{
							cells[row][col].setAction(3);
						}
					}
				}
				boardDiagonal++;
				phaseTicks++;

				boolean done;
				// Finishes only once the index has reached rowCount + columnCount - 2 and every
				// playable cell still in play reports ready.
				if (done = boardDiagonal >= rowCount + columnCount - 2)
				{
					for (int row = 0; row < rowCount; row++)
					{
						for (int col = 0; col < columnCount; col++)
						{
							if (!cells[row][col].isUnplayable() && cells[row][col].action != -1)
							{
								done &= cells[row][col].isReady();
							}
						}
					}
				}

				if (done)
				{
					setAction(3, 2);
					phase = 9;
				}
				return;
			}

			case 9:
				// Waits until action 3 has run for at least 5 ticks.
				if (actionType == 3 && actionTicks >= 5)
				{
					phaseTicks = 0;

					if (mode == 1 && levelDifficulty == 1 && Display2.isRegionCleared(region, levelDifficulty) && bannerIndex == 6)
					{
						Display2.screenAfterNotice = 9;
						Display2.requestedScreen = 14;
						Display2.clearedDifficulty = 1;
						Display2.grantAwards();
						Display2.saveState();
						Display2.showMenu();
						return;
					}

					setState(9);
				}
				break;

			default:
				break;
		}
	}

	private void showHints()
	{
		int colorPick = hintsActive ? 3 : 1;
		int replayPick = 0;
		// replayPick runs across both arrays, so at most colorPick entries are used in total: 3 in
		// hintsActive, otherwise 1.
		for (int source = 0; source < 2 && replayPick < colorPick; source++)
		{
			int[] recordedColumns;
			if (source == 0)
			{
				recordedColumns = this.candidateMoves;
			}
			else
			{
				recordedColumns = dropCells;
			}
			for (int index = 0; recordedColumns != null && replayPick < colorPick && index < recordedColumns.length; replayPick++, index++)
			{
				hintsShown = true;
				// Packed entry: bits 8-11 hold direction bits, bits 4-7 the row, bits 0-3 the
				// column. Example: 0x235 gives sides 2, row 3, col 5.
				int sides = (recordedColumns[index] & 0xf00) >> 8;
				int row = (recordedColumns[index] & 0xff) >> 4;
				int col = recordedColumns[index] & 0xf;
				// Holds the bit values (1, 2, 4, 8), not indices. dir becomes the highest set
				// bit, or stays -1 when sides is 0.
				int[] chosen = {sides & 1, sides & 2, sides & 4, sides & 8};
				int slot = 3;
				int dir = -1;
				//pick the highest set direction bit
				while (slot >= 0 && dir == -1)
				{
					if (chosen[slot] != 0)
					{
						dir = chosen[slot];
						continue;
					}
					slot--;
				}
				if (gameState == 5)
				{
					// In gameState 5 nothing is drawn. The last entry used overwrites these three
					// fields.
					hintMoveCol = col;
					hintMoveRow = row;
					hintMoveDir = dir;
				}
				else
				{
					// Direction 1 moves the row up one and direction 8 moves the column left one.
					// The row gives the y position.
					int targetRow = row + (dir == 1 ? -1 : 0);
					int targetCol = col + (dir == 8 ? -1 : 0);
					int vertical = 0;
					if (dir == 1 || dir == 2)
					{
						vertical = 1;
					}
					Particle particle = new Particle();
					particle.configure(6, 14, boardOriginX + targetCol * 18, boardOriginY + targetRow * 18, 0, hintsActive ? 1 : 0, vertical);
					addItemFirst(particle);
				}
			}
		}
	}

	private void clearHints()
	{
		if (hintsShown || hintsActive)
		{
			Particle particle = itemHead.next;
			while (particle != null)
			{
				Particle current = particle;
				// The next item is read before finishItem(current) is called, so the walk doesn't
				// rely on current's links afterwards.
				particle = getNext(particle);
				if (current.kind == 6)
				{
					finishItem(current);
				}
			}
		}
		hintsShown = false;
		// hintsShown is cleared on every call, but idleTime only outside hintsActive.
		if (!hintsActive)
		{
			idleTime = 0L;
		}
	}

	private void resetTileStates()
	{
		for (int row = 0; row < rowCount; row++)
		{
			for (int col = 0; col < columnCount; col++)
			{
				Unit cell = cells[row][col];
				cell.sprite.update();
				switch (cell.action)
				{
					case 0:
						if (cell.needsRefresh && !cell.sprite.alive)
						{
							cell.needsRefresh = false;
						}
						break;

					case 1:
						if (!cell.sprite.alive)
						{
							cell.setAction(0);
						}
						break;

					case 2:
						if (!cell.sprite.alive)
						{
							// mode keeps the type from before this change. The checks below run in
							// order: type 5 becomes 4 before hidden is looked at; otherwise hidden
							// gives 5, wasBlocked gives 0, and anything else gives 7 or 6.
							cell.mode = cell.type;

							if (cell.type != 3 && cell.type != 2)
							{
								if (cell.type == 5)
								{
									cell.type = 4;
								}
								else if (cell.hidden)
								{
									cell.type = 5;
									cell.hidden = false;
								}
								else if (cell.wasBlocked)
								{
									cell.type = 0;
									cell.wasBlocked = false;
								}
								else if (rivalTurn)
								{
									cell.type = 7;
								}
								else
								{
									cell.type = 6;
								}
							}
							else
							{
								cell.type = 0;
							}

							cell.setAction(0);
						}
						break;

					case 3:
						if (!cell.sprite.alive)
						{
							cell.setAction(-1);
						}
						break;

					default:
						break;
				}
			}
		}
	}

	private void checkMovedTiles()
	{
		for (int row = 0; row < rowCount; row++)
		{
			for (int col = 0; col < columnCount; col++)
			{
				Animator animator;
				int oldState = (animator = cells[row][col].animator).getState();
				animator.update();
				int newState = animator.getState();

				//mark the cell under the cursor once its animation returns to rest
				if (gameState != 3 && newState != oldState && newState == 0 && cursorCol == col && cursorRow == row)
				{
					markCell(row, col);
				}
			}
		}
	}

    // 沿对角线逐格点亮棋子，扫完一遍后清除对应标志
    private void tick(long elapsed) {
        // The accumulator is masked to 31 bits after each add, so it wraps back to a non-negative
        // value instead of ever going negative.
        sweepTime += elapsed;
        sweepTime &= 0x7fffffffL;
        // Flags 8 and 16 fire only once the accumulator passes 30000. This method never clears
        // them, so they fire again after another 30000 has built up from the reset at the end of a
        // sweep.
        int timeoutA = (sweepFlags & 8) != 0 && sweepTime > 30000L ? 1 : 0;
        int timeoutB = (sweepFlags & 16) != 0 && sweepTime > 30000L ? 1 : 0;
        // Flag 1 needs elapsedTime past 5000. Flag 2 needs elapsedTime within 20000 of timeLimit; with
        // timeLimit 60000, that means elapsedTime past 40000.
        if ((sweepFlags & 1) != 0 && elapsedTime > 5000L || (sweepFlags & 2) != 0 && elapsedTime > timeLimit - 20000L
                || timeoutA != 0 || timeoutB != 0) {
            for (int row = 0; row < rowCount; row++) {
                for (int col = 0; col < columnCount; col++) {
                    int pieceMatch = timeoutA != 0 && hasAllAttrs(cells[row][col].animator.getPiece(), 256) ? 1 : 0;
                    int typeMatch = timeoutB != 0 && hasAllCellAttrs(cells[row][col].type, 32) ? 1 : 0;
                    // Only idle cells (state 0) that hold a piece flash. While timeoutA is set,
                    // the piece must also carry attribute 256.
                    if (row + col == diagonalIndex && cells[row][col].animator.getPiece() != -1
                            && cells[row][col].animator.getState() == 0
                            && (timeoutA == 0 || timeoutA != 0 && pieceMatch != 0)) {
                        cells[row][col].animator.setFlashing(true);
                        if (cells[row][col].type == 6 || cells[row][col].type == 7) {
                            cells[row][col].startAttack(true);
                        }
                    }
                    // This check is separate from the flash above, so a matching cell attacks
                    // whatever its piece or animator state.
                    if (row + col == diagonalIndex && timeoutB != 0 && typeMatch != 0) {
                        cells[row][col].startAttack(true);
                    }
                }
            }
            diagonalIndex++;
            // A sweep has ended. Only flag 1 is cleared when both 1 and 2 are set; flag 2 stays
            // set and gets its own sweep on later calls.
            if (diagonalIndex == rowCount + columnCount - 1) {
                if (timeoutA != 0 || timeoutB != 0) {
                    sweepTime = 0L;
                }
                diagonalIndex = 0;
                if ((sweepFlags & 1) != 0) {
                    sweepFlags &= ~1;
                    return;
                }
                sweepFlags &= ~2;
            }
        }
    }

    // 松开拖拽：相邻两格则尝试交换，否则取消选择
    private void finishDrag() {
        if (selectedCol != -1 && selectedRow != -1) {
            // A swap goes ahead only when the two cells share a row or a column, are at most one
            // step apart, and the drag was not marked invalid. Anything else drops the selection
            // and restores the selected piece to idle.
            if (selectedCol != cursorCol && selectedRow != cursorRow || dragInvalid
                    || Math.abs(selectedCol - cursorCol) > 1 || Math.abs(selectedRow - cursorRow) > 1) {
                cells[selectedRow][selectedCol].animator.setState(0);
                markCell(cursorRow, cursorCol);
                selectedCol = -1;
                selectedRow = -1;
                return;
            }
            // The two directions are mirrored through 5 - d, so the pieces face each other; for
            // example, d = 1 gives 4 for the cursor cell.
            cells[cursorRow][cursorCol].animator.setDirection((byte) (5 - dragDirection));
            cells[selectedRow][selectedCol].animator.setDirection(dragDirection);
            // When both cells hold pieces, trySwap decides. The swapResult set below tells
            // endTurn what to wait for: 0 for an accepted swap, 1 for a rejected one, 2 for a move
            // into an empty cell.
            if (cellData[selectedRow][selectedCol] != -1 && cellData[cursorRow][cursorCol] != -1) {
                if (trySwap()) {
                    // recordSnapshot runs before cellData changes, so the frame is taken from the
                    // board as it was before the swap.
                    if (mode == 2) {
                        recordSnapshot();
                    }
                    byte tileA = cellData[cursorRow][cursorCol];
                    byte tileB = cellData[selectedRow][selectedCol];
                    cellData[selectedRow][selectedCol] = tileA;
                    cellData[cursorRow][cursorCol] = tileB;
                    cells[selectedRow][selectedCol].animator.setPiece(tileA);
                    cells[cursorRow][cursorCol].animator.setPiece(tileB);
                    selectedAnimator = cells[selectedRow][selectedCol].animator;
                    selectedAnimator.setState(3);
                    cursorAnimator = cells[cursorRow][cursorCol].animator;
                    cursorAnimator.setState(3);
                    swapAnimating = true;
                    swapResult = 0;
                    incrementMoves();
                    selectedCol = -1;
                    selectedRow = -1;
                    if (rivalTurn && hasRival()) {
                        rivalMoved = true;
                    }
                    setPhase(2);
                    return;
                }
                // On a rejected swap the pieces stay in place, and both cells play state 4.
                // endTurn waits for that same state before it returns to phase 1.
                selectedAnimator = cells[selectedRow][selectedCol].animator;
                cursorAnimator = cells[cursorRow][cursorCol].animator;
                selectedAnimator.setState(4);
                cursorAnimator.setState(4);
                swapAnimating = true;
                swapResult = 1;
                setPhase(2);
                selectedCol = -1;
                selectedRow = -1;
                if (Display2.isVibrationOn()) {
                    Display2.vibrate(100);
                }
                Display2.playSound((short) 15, 1);
                return;
            }
            // One of the two cells is empty. trySwap's result is ignored and the contents always
            // exchange. Only the cursor cell is set to animate, so selectedAnimator keeps whatever it
            // held before.
            if (mode == 2) {
                recordSnapshot();
            }
            trySwap();
            byte tileA = cellData[cursorRow][cursorCol];
            byte tileB = cellData[selectedRow][selectedCol];
            cellData[selectedRow][selectedCol] = tileA;
            cellData[cursorRow][cursorCol] = tileB;
            cells[selectedRow][selectedCol].animator.setPiece(tileA);
            cells[cursorRow][cursorCol].animator.setPiece(tileB);
            cursorAnimator = cells[cursorRow][cursorCol].animator;
            cursorAnimator.setState(3);
            swapAnimating = true;
            swapResult = 2;
            setPhase(2);
            if (rivalTurn && hasRival()) {
                rivalMoved = true;
            }
            selectedCol = -1;
            selectedRow = -1;
            return;
        }
        // With no selection, a cell left in state 2 at lastCursorRow/lastCursorCol goes back to idle.
        if (cells[lastCursorRow][lastCursorCol].animator.getState() == 2) {
            cells[lastCursorRow][lastCursorCol].animator.setState(0);
        }
        markCell(cursorRow, cursorCol);
    }

    /**
     * Each branch polls until the animation state that finishDrag set for its swapResult (3 for
     * moves, 4 for rejections) has finished on both sprites. Nothing changes while either is still
     * playing.
     */
    private void endTurn() {
        if (swapResult == 2) {
            swapAnimating = selectedAnimator != null && selectedAnimator.getState() == 3
                    || cursorAnimator != null && cursorAnimator.getState() == 3;
            if (!swapAnimating) {
                clearHints();
                selectedAnimator = null;
                cursorAnimator = null;
                int flagged = 0;
                // Bit col of rowMasks[row] marks an empty playable cell. Java masks int shift counts
                // to 5 bits, so this needs columnCount ≤ 32; column 32 would land on bit 0.
                for (int row = 0; row < rowCount; row++) {
                    for (int col = 0; col < columnCount; col++) {
                        // The bit is tested before it is set, so flagged only reflects bits
                        // already set when the scan began, not ones added during this pass.
                        if ((rowMasks[row] & 1 << col) != 0) {
                            flagged = 1;
                        } else if (cellData[row][col] == -1 && cells[row][col].isPlayable()) {
                            rowMasks[row] |= 1 << col;
                        }
                    }
                }
                if (!timeFrozen) {
                    // When no bit was set before the scan, swapResult is cleared. Otherwise it
                    // stays 2 into phase 3.
                    if (flagged == 0) {
                        swapResult = -1;
                    }
                    setPhase(3);
                    return;
                }
                setPhase(0);
                swapResult = -1;
                return;
            }
        } else if (swapResult == 0) {
            swapAnimating = selectedAnimator != null && selectedAnimator.getState() == 3
                    || cursorAnimator != null && cursorAnimator.getState() == 3;
            if (!swapAnimating) {
                clearHints();
                selectedAnimator = null;
                cursorAnimator = null;
                // While time is frozen, the accepted swap ends at once in phase 1. Otherwise swapResult
                // stays 0 into phase 3.
                if (timeFrozen) {
                    setPhase(1);
                    swapResult = -1;
                    return;
                }
                setPhase(3);
                return;
            }
        } else if (swapResult == 1) {
            swapAnimating = selectedAnimator != null && selectedAnimator.getState() == 4
                    || cursorAnimator != null && cursorAnimator.getState() == 4;
            if (!swapAnimating) {
                selectedAnimator = null;
                cursorAnimator = null;
                swapResult = -1;
                setPhase(1);
            }
        }
    }

    /**
     * Returns true as soon as any playable cell with a piece has an animator state different from
     * value. The comparison is on state, not on the piece. Setting both loop counters to their
     * bounds ends both loops. An empty board returns false.
     */
    private boolean hasPieceOtherThan(int value) {
        boolean found = false;
        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < columnCount; col++) {
                Animator animator;
                if (cells[row][col].isPlayable() && (animator = cells[row][col].animator).getPiece() != -1
                        && animator.getState() != value) {
                    found = true;
                    row = rowCount;
                    col = columnCount;
                }
            }
        }
        return found;
    }

    /**
     * In mode 2 the argument is ignored, and the flag follows only whether snapshotCount is positive.
     */
    private void setTimerRunning(boolean running) {
        if (mode == 2) {
            if (snapshotCount > 0) {
                this.softKeyActive = true;
                return;
            }
            this.softKeyActive = false;
            return;
        }
        this.softKeyActive = running;
    }

    // 切换界面状态，最后更新软键
    private void setState(int state) {
        // Both stay -1 unless a case sets them, and they are always passed to setSoftKeys at the
        // end. gameState still holds the previous state during the switches, so the first switch
        // reacts to leaving state 2.
        int nextStep = -1;
        int nextPhase = -1;
        switch (this.gameState) {
            case 2:
                Display2.stopSound();
                break;
        }
        switch (state) {
            case 2: {
                levelTitle = new Label(30, 0);
                if (mode == 2 || mode == 1) {
                    int textId = -1;
                    // The text id is a per-group base plus level. If region is outside
                    // 0 to 4, textId stays -1 and the id used is level - 1.
                    switch (this.region) {
                        case 0:
                            textId = 540;
                            break;
                        case 1:
                            textId = 546;
                            break;
                        case 2:
                            textId = 553;
                            break;
                        case 3:
                            textId = 560;
                            break;
                        case 4:
                            textId = 567;
                            break;
                    }
                    BitmapFactory.loadLabel(textId + this.level, levelTitle);
                } else {
                    BitmapFactory.loadLabel(37, levelTitle);
                    levelTitle = levelTitle.withValue(this.level + 1);
                }
                boolean hasOverlay = false;
                int overlayId = -1;
                if (mode == 1) {
                    byte diff = this.levelDifficulty;
                    byte frameRow = this.region;
                    byte col = this.level;
                    try {
                        int offset = diff == 2 ? 2 : 1;
                        // Each column owns four consecutive timedLevelIds entries. Entry (col << 2) +
                        // offset with col 2 and offset 1 is index 9.
                        ResourceStream reader = new ResourceStream(timedLevelIds[frameRow][(col << 2) + offset]);
                        while (reader.available() > 0) {
                            byte op;
                            // This is a record stream: op 0 skips 6 bytes, op 1 skips 2, and op 2
                            // reads one byte into overlayKind and an int into overlayValue. Any other op
                            // consumes only its own byte.
                            if ((op = (byte) reader.read()) == 0) {
                                reader.skip(6L);
                                continue;
                            }
                            if (op == 1) {
                                reader.skip(2L);
                                continue;
                            }
                            if (op == 2) {
                                this.overlayKind = (byte) reader.read();
                                this.overlayValue = reader.readInt();
                            }
                        }
                        // Difficulty 1 makes a second pass over entry col << 2. Ops 5 to 8 carry
                        // one byte; op 9 carries a byte, an int and a short.
                        if (diff == 1) {
                            reader = new ResourceStream(timedLevelIds[frameRow][col << 2]);
                            while (reader.available() > 0) {
                                switch ((byte) reader.read()) {
                                case 5:
                                case 6:
                                case 7:
                                case 8: {
                                    reader.skip(1L);
                                    continue;
                                }
                                case 9: {
                                    this.overlayKind = (byte) reader.read();
                                    this.challengeTextValue = reader.readInt();
                                    this.tipTextId = reader.readShort();
                                    continue;
                                }
                                }
                            }
                            // For frameRow 2, entry +1 is read again only to take challengeTextValue
                            // from its op 2 records. The byte before the int is skipped so
                            // overlayKind keeps the earlier value.
                            if (frameRow == 2) {
                                reader = new ResourceStream(timedLevelIds[frameRow][(col << 2) + 1]);
                                while (reader.available() > 0) {
                                    byte op;
                                    if ((op = (byte) reader.read()) == 0) {
                                        reader.skip(6L);
                                        continue;
                                    }
                                    if (op == 1) {
                                        reader.skip(2L);
                                        continue;
                                    }
                                    if (op == 2) {
                                        reader.skip(1L);
                                        this.challengeTextValue = reader.readInt();
                                    }
                                }
                            }
                        }
                        reader.close();
                        System.gc();
                    } catch (Exception ex) {}
                    // overlayKind 1 to 7 shows the overlay with overlayValue. 0, 8 and any other value
                    // leave it off.
                    switch (overlayKind) {
                        case 0:
                        case 8:
                            hasOverlay = false;
                            overlayId = -1;
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            hasOverlay = true;
                            overlayId = overlayValue;
                            break;
                    }
                } else if (mode == 0) {
                    // tutorialGoal must be in 0 to 3 here. Its initial -1 would throw
                    // ArrayIndexOutOfBoundsException.
                    switch (tutorialGoalTypes[this.tutorialGoal]) {
                        case 0:
                            hasOverlay = false;
                            overlayId = -1;
                            break;
                        case 1:
                        case 3:
                        case 6:
                            hasOverlay = true;
                            overlayId = overlayValue;
                            break;
                    }
                }
                BitmapFactory.loadLabel(60, labelText);
                // The widths are summed first so the Label can be sized before anything is
                // appended. The 4 covers the separators appended below: "|" + "||" + "|" is four
                // characters. The total is an upper bound, since mode 0 appends fewer parts.
                int width1 = 4 + labelText.length();
                BitmapFactory.loadLabel(objectiveTextId, labelText);
                int width2 = width1 + labelText.length();
                if (this.levelDifficulty == 1 && mode == 1) {
                    BitmapFactory.loadLabel(36, labelText);
                } else {
                    BitmapFactory.loadLabel(61, labelText);
                }
                int width3 = width2 + labelText.length();
                BitmapFactory.loadLabel(tipTextId, labelText);
                // tipTextId 66 gets suffix 615, and 76 or 93 get 614. The same rule is repeated
                // below, so the estimated width matches the appended text.
                if (tipTextId == 66 || tipTextId == 76 || tipTextId == 93) {
                    if (tipTextId == 66) {
                        labelText = labelText.concat(BitmapFactory.loadLabel(615, null));
                    } else {
                        labelText = labelText.concat(BitmapFactory.loadLabel(614, null));
                    }
                }
                int totalWidth = width3 + labelText.length();
                Label info = new Label(totalWidth, 0);
                BitmapFactory.loadLabel(60, labelText);
                info.append(labelText);
                info.append("|");
                BitmapFactory.loadLabel(objectiveTextId, labelText);
                info.append(labelText);
                if (mode != 0) {
                    info.append("||");
                    if (this.levelDifficulty == 1 && mode == 1) {
                        BitmapFactory.loadLabel(36, labelText);
                        info.append(labelText);
                        info.append("|");
                        if (this.region == 2) {
                            Label valueLabel = new Label(100, 0);
                            BitmapFactory.loadLabel(tipTextId, valueLabel);
                            valueLabel.withValue(challengeTextValue);
                            labelText = new Label(valueLabel.toString());
                        } else {
                            BitmapFactory.loadLabel(tipTextId, labelText);
                        }
                    } else {
                        BitmapFactory.loadLabel(61, labelText);
                        info.append(labelText);
                        info.append("|");
                        BitmapFactory.loadLabel(tipTextId, labelText);
                        if (tipTextId == 66 || tipTextId == 76 || tipTextId == 93) {
                            if (tipTextId == 66) {
                                labelText = labelText.concat(BitmapFactory.loadLabel(615, null));
                            } else {
                                labelText = labelText.concat(BitmapFactory.loadLabel(614, null));
                            }
                        }
                    }
                    info.append(labelText);
                }
                introText = info;
                // Places the box 78 pixels above the bottom edge; for example, 320 gives 242.
                int boxY = Display2.screenHeight - 31 - 19 - 8 - 20;
                introLines = Display2.prepareTextScroll(Display2.screenWidth - 8, boxY, levelTitle, introText,
                            0, 0, hasOverlay, overlayId);
                // Saved so that state 15 lays out the same overlay again.
                showOverlay = hasOverlay;
                shownOverlayValue = overlayId;
                break;
            }
            case 3: {
                setSubState((byte) 1);
                break;
            }
            case 4: {
                if (mode == 1) {
                    if (isShopAvailable()) {
                        nextStep = 5;
                    }
                } else if (mode == 2) {
                    nextStep = 7;
                } else {
                    nextStep = -1;
                }
                nextPhase = 2;
                break;
            }
            case 5: {
                if ((activeEffect & 0x381000) != 0) {
                    nextStep = 5;
                    nextPhase = 3;
                    break;
                }
                nextStep = 0;
                nextPhase = -1;
                break;
            }
            case 6: {
                nextStep = 0;
                nextPhase = 1;
                Display2.stopSound();
                break;
            }
            case 7: {
                shopCursor = 0;
                nextStep = 0;
                nextPhase = 1;
                break;
            }
            case 9: {
                returnsToMenu = true;
                SpriteBank.load(7);
                if (mode == 1) {
                    refreshStats();
                    totalOffset = -labelValues[3];
                    // totalStep is one sixteenth of the value; 800 gives 50, and totalOffset counts
                    // up from -800.
                    totalStep = labelValues[3] >> 4;
                    starClipWidth = 0;
                    Display2.setResultInfo(Display2.lastRating);
                    Display2.markLevelCleared(this.region, this.level, this.levelDifficulty);
                    if (!Display2.isRegionCleared(this.region, this.levelDifficulty) && this.levelDifficulty != 1) {
                        if (Display2.markRegionCleared(this.region, this.level,
                                    this.levelDifficulty)) {
                            Display2.screenAfterNotice = 9;
                            Display2.requestedScreen = 14;
                            if (this.levelDifficulty == 0) {
                                Display2.clearedDifficulty = 0;
                            } else {
                                Display2.clearedDifficulty = 2;
                            }
                            Display2.grantAwards();
                        } else if (this.levelDifficulty == 0 && Display2.isRegionCleared(this.region, 1) && challengeUnlockedNow) {
                            Display2.screenAfterNotice = 9;
                            Display2.requestedScreen = 14;
                            Display2.clearedDifficulty = 1;
                            Display2.grantAwards();
                        } else {
                            Display2.requestedScreen = 15;
                        }
                    } else if (this.levelDifficulty == 1 && Display2.isRegionCleared(this.region, this.levelDifficulty)) {
                        Display2.screenAfterNotice = 9;
                        Display2.requestedScreen = 14;
                        Display2.clearedDifficulty = 1;
                        Display2.grantAwards();
                    } else {
                        Display2.requestedScreen = 15;
                    }
                } else if (mode == 2) {
                    byte regionValue = (byte) Display2.setPuzzleSolved(this.region, this.level);
                    if (Display2.markPuzzleRegionSolved(this.region, this.level)) {
                        if (Display2.totalLevelCount(2) == Display2.countSolvedPuzzles()
                                    && !Display2.isModeFlagSet(2, false)) {
                            Display2.requestedScreen = 16;
                            Display2.screenAfterNotice = 9;
                        } else {
                            Display2.requestedScreen = 15;
                        }
                    } else {
                        // The region is not finished yet, so play advances to the next level.
                        // Clearing returnsToMenu makes nextPhase 3 below.
                        this.level = Display2.firstUnsolvedPuzzle(this.region, regionValue);
                        returnsToMenu = false;
                    }
                    refreshStats();
                    nextStep = 0;
                    if (!returnsToMenu) {
                        nextPhase = 3;
                    } else {
                        nextPhase = -1;
                    }
                    totalOffset = 0;
                    totalStep = 0;
                    textLines = Display2.prepareTextScroll(Display2.screenWidth - 4, 120, -1, this.puzzleResultTextId, 0,
                            false, -1);
                } else if (mode == 3) {
                    refreshStats();
                    totalOffset = 0;
                    totalStep = 0;
                    starClipWidth = 0;
                    Display2.setResultInfo(Display2.lastRating);
                    nextStep = 0;
                    Display2.requestedScreen = 13;
                    Display2.markBonusLevelWon(this.level);
                    // Levels run from 0 to 11. Below 11 the next level follows; after 11 the
                    // screen depends on whether everything is complete.
                    if (this.level < 11) {
                        this.level++;
                        returnsToMenu = false;
                    } else if (!Display2.isModeFlagSet(3, false)) {
                        Display2.requestedScreen = 16;
                        Display2.screenAfterNotice = 9;
                    } else {
                        Display2.requestedScreen = 17;
                    }
                    if (Display2.requestedScreen == 17) {
                        nextPhase = -1;
                    } else {
                        nextPhase = 3;
                    }
                } else if (mode == 0) {
                    refreshStats();
                    totalOffset = -labelValues[3];
                    totalStep = labelValues[3] >> 4;
                    starClipWidth = 0;
                    Display2.setResultInfo(Display2.lastRating);
                    Display2.requestedScreen = 8;
                }
                Display2.saveState();
                break;
            }
            case 10: {
                phaseTicks = 0;
                phase = 2;
                // Phase 1 when any obstacle is on the board, otherwise phase 2. The flag check
                // after the inner loop stops the outer loop too.
                for (int row = 0; row < rowCount; row++) {
                    for (int col = 0; col < columnCount; col++) {
                        if (cells[row][col].isObstacle()) {
                            phase = 1;
                            break;
                        }
                    }
                    if (phase == 1) {
                        break;
                    }
                }
                break;
            }
            case 11: {
                phaseTicks = 0;
                phase = 1;
                break;
            }
            case 12: {
                nextStep = 0;
                nextPhase = 1;
                int spriteId = -1;
                int iconId = -1;
                // A confirmType outside 6 to 9 leaves both ids at -1.
                switch (confirmType) {
                    case 6:
                        spriteId = 13;
                        iconId = 517;
                        break;
                    case 7:
                        spriteId = 9;
                        iconId = 612;
                        break;
                    case 8:
                        spriteId = 595;
                        iconId = 612;
                        break;
                    case 9:
                        spriteId = 14;
                        iconId = 15;
                        break;
                }
                dialogLines = Display2.prepareTextScroll(Display2.screenWidth, Display2.screenHeight >> 1,
                            spriteId, iconId, 0, false, -1);
                break;
            }
            case 14: {
                nextStep = 0;
                nextPhase = 1;
                break;
            }
            case 15: {
                objectiveLines = Display2.prepareTextScroll(Display2.screenWidth - 8, 70, 60, objectiveTextId,
                            0, showOverlay, shownOverlayValue);
                nextPhase = 1;
                break;
            }
            case 16: {
                nextPhase = 1;
                BitmapFactory.selectFont(Display2.fonts[0]);
                Label[] parts = new Label[2];
                parts[0] = new Label();
                parts[1] = new Label();
                switch (mode) {
                    case 0: {
                        messageId = 594;
                        BitmapFactory.loadLabel(messageId, panelText);
                        panelText = panelText.concat(BitmapFactory.loadLabel(615, null));
                        break;
                    }
                    case 1: {
                        messageId = 593;
                        break;
                    }
                    case 2: {
                        messageId = 591;
                        break;
                    }
                    case 3: {
                        messageId = 592;
                        BitmapFactory.loadLabel(messageId, panelText);
                        panelText = panelText.concat(BitmapFactory.loadLabel(615, null));
                        break;
                    }
                    default: {
                        messageId = 59;
                    }
                }
                // Modes 0 and 3 appended suffix 615 directly above. The other modes format the
                // message with the 614 and 615 texts as its two parts.
                if (mode != 3 && mode != 0) {
                    BitmapFactory.loadLabel(messageId, panelText);
                    BitmapFactory.loadLabel(614, parts[0]);
                    BitmapFactory.loadLabel(615, parts[1]);
                    panelText = panelText.join(parts);
                }
                helpLines = Display2.prepareTextScroll(LayoutConstants.panelWidth,
                            (Display2.screenHeight >> 1) - (BitmapFactory.getFontHeight() << 1),
                            null, panelText, 0, 0, false, -1);
                break;
            }
            case 17: {
                // Slots 1 to 3 all give the same soft keys. Slot 0 or any other value leaves both
                // at -1.
                if (bannerIndex != 0) {
                    if (bannerIndex == 1) {
                        nextStep = 0;
                        nextPhase = 1;
                        break;
                    }
                    if (bannerIndex == 2) {
                        nextStep = 0;
                        nextPhase = 1;
                        break;
                    }
                    if (bannerIndex == 3) {
                        nextStep = 0;
                        nextPhase = 1;
                    }
                }
                break;
            }
            case 18: {
                SpriteBank.load(88);
                resultTextId = lookupValue(mode, this.levelDifficulty, this.region,
                            this.level);
                dialogLines = Display2.prepareTextScroll(Display2.screenWidth - 8, LayoutConstants.listHeight,
                            431, resultTextId, 0, false, -1);
                // bgSpriteIndex changes only in mode 3 and for mode 2 with region 0 to 4, where
                // it is 20 + region; for example, 3 gives 23. Otherwise the previous index is
                // loaded again.
                if (mode == 3) {
                    bgSpriteIndex = 25;
                } else if (mode == 2) {
                    if (this.region == 0) {
                        bgSpriteIndex = 20;
                    } else if (this.region == 1) {
                        bgSpriteIndex = 21;
                    } else if (this.region == 2) {
                        bgSpriteIndex = 22;
                    } else if (this.region == 3) {
                        bgSpriteIndex = 23;
                    } else if (this.region == 4) {
                        bgSpriteIndex = 24;
                    }
                }
                SpriteBank.load(bgSpriteIndex);
                nextStep = 0;
                nextPhase = -1;
                break;
            }
            case 19: {
                nextStep = 0;
                nextPhase = 1;
                break;
            }
        }
        this.gameState = state;
        Display2.setSoftKeys((byte) nextStep, (byte) nextPhase);
    }

	private void refreshStats() {
		int i;
		// Entries left at -1 are treated as hidden and are skipped by the height count below.
		for(i = 0; i < labelValues.length; ++i) {
			labelValues[i] = -1;
		}

		if(hasAnyFlag(goalType, 2)) {
			labelValues[4] = goalCount;
		}

		if(hasAnyFlag(goalType, 64)) {
			// The shift binds after the subtraction, so this is (firstDropItem - 18) >> 2, and only
			// firstDropItem from 18 to 33 stays inside the four-entry table. For example, firstDropItem 26 gives
			// 8 >> 2 = 2, which reads 343.
			i = dropTextIds[firstDropItem - 18 >> 2];
			labelValues[5] = i;
		}

		if(hasAnyFlag(goalType, 8) && !hasAnyFlag(goalType, 512)) {
			labelValues[6] = movesMade;
			levelStats[1] = movesMade;
		}

		int value;
		if(hasAnyFlag(goalType, 4)) {
			i = goalType == 2 ? 486 : (goalType == 3 ? 487 : 488);
			labelValues[7] = i;
		}

		if(hasAnyFlag(goalType, 4)) {
			labelValues[8] = playerTiles - rivalTiles;
		}

		if(hasAnyFlag(goalType, 32)) {
			labelValues[9] = animFrame;
		}

		if(mode != 2) {
			if(hasAnyFlag(goalType, 4)) {
				labelValues[0] = (playerTiles - rivalTiles) * 5000;
			} else {
				labelValues[0] = score;
			}

			levelStats[6] = labelValues[0];
		}

		if(mode == 1 || mode == 0) {
			// The milliseconds are cut to whole seconds before scaling. For example, 12,750 ms
			// left gives 12 * 100 = 1200.
			value = (int)((timeLimit - elapsedTime) / 1000L * 100L);
			labelValues[1] = value;
			i = 0;
			if(isShopAvailable() && mode == 1) {
				i = shopItemUsed ? 0 : 15000;
				labelValues[2] = i;
			}

			// The bonus term is i, which stays 0 unless the special branch above set it. Entries 0
			// and 1 are always filled in modes 0 and 1, so neither adds -1 here.
			labelValues[3] = labelValues[0] + labelValues[1] + i;
			levelStats[6] = labelValues[3];
			levelStats[2] = (int)(elapsedTime / 1000L);
			levelStats[7] = (int)(timeLimit / 1000L - elapsedTime / 1000L);
		}

		if(mode == 1 && !hasAnyFlag(goalType, 4) && isShopAvailable()) {
			labelValues[10] = coins;
		}

		// 516 covers both the 4 and the 512 bits in a single test.
		if(!hasAnyFlag(goalType, 516)) {
			levelStats[0] = longestChain;
		}

		if(mode != 1 && mode != 0) {
			if(mode == 3) {
				levelStats[8] = (int)(playTime / 1000L);
				levelStats[9] = (int)(playTime / 1000L);
				// Negative times are clamped before the mm:ss split. For example, 75 s becomes
				// "01:15".
				int seconds = Math.max(0, (int)(playTime / 1000L));
				value = seconds / 60;
				int rest = seconds % 60;
				StringBuffer buffer = new StringBuffer();
				if(value < 10) {
					buffer.append('0');
				}

				buffer.append(value);
				buffer.append(':');
				if(rest < 10) {
					buffer.append('0');
				}

				buffer.append(rest);
				timeLabel = new Label(buffer.toString());
				short rating;
				// Every 50 seconds after the first costs one point from 5, and anything below 1
				// shows as 0. For example, 120 s gives 5 - 119 / 50 = 3. Long division truncates
				// toward zero, so 0 s still gives 5.
				if((rating = (short)(5 - (int)(((playTime / 1000L) - 1L) / 50L))) < 1) {
					rating = 0;
				}

				Display2.setBonusRating(level, rating);
			} else if(mode == 2) {
				int found = 0;
				for(i = 0; i < 5; ++i) {
					int limit = Display2.getLevelCount(i, 2);

					for(int slot = 0; slot < limit; ++slot) {
						if(Display2.isPuzzleSolved(i, slot)) {
							++found;
						}
					}
				}

				levelStats[10] = found;
			}
		} else {
			// One point per 20,000 of total, capped at 5. For example, 65,000 gives 3.
			short rating = (short)(labelValues[3] / 20000 > 5 ? 5 : labelValues[3] / 20000);
			if(mode == 1) {
				Display2.setRegionRating(region, level, levelDifficulty, rating);
				Display2.setCoins(coins);
			} else {
				Display2.lastRating = rating;
			}
		}

		if(mode != 0) {
			Display2.updateBestScores(levelStats);
		}

		BitmapFactory.selectFont(Display2.fonts[0]);
		int rowHeight = BitmapFactory.getFontHeight() + 1;
		int headerHeight = BitmapFactory.getFontHeight() + 3;
		int spacing = 0;
		// total height: header block plus one row per shown value
		value = 0 + ((headerHeight << 1) + 15 + 8) + (mode == 3 ? rowHeight : 0);

		for(i = 0; i < labelValues.length; ++i) {
			if(labelValues[i] != -1) {
				value += rowHeight;
			}
		}

		resultsHeight = value;
	}

	private void setPhase(int newState) {
		// This switch looks at the state being left, before playPhase is overwritten. Entering
		// state 3 from state 2 or 4 is what starts the spawn animation.
		switch(playPhase) {
			case 2:
				if(newState == 3) {
					if(hasAllFlags(goalType, 8192) && (swapResult == 0 || swapResult == 2)) {
						if(energyMode != -1 && energyMode != 2) {
							if(energyMode == 1) {
								advanceSpawn();
								spawnSprite.play(SpriteBank.sprites[15], 0, false, false);
								spawnAnimating = true;
								setEnergyMode((byte)3);
							}
						} else {
							advanceSpawn();
							spawnAnimating = true;
							spawnSprite.play(SpriteBank.sprites[15], 0, false, false);
							setEnergyMode((byte)0);
						}

						// In mode 3 each spawn grants 2800 ms, but bonusEnergy never goes past
						// timeLimit.
						if(mode == 3 && spawnAnimating) {
							bonusEnergy += 2800L;
							recentEnergy += 2800L;
							if(bonusEnergy > timeLimit) {
								bonusEnergy = timeLimit;
							}
						}
					}

					swapResult = -1;
				}
				break;
			case 4:
				if(lastRound == 0 && newState == 3) {
					if(hasGroups || !hasAllFlags(goalType, 8192)) {
						hasGroups = false;
						break;
					}

					if(energyMode != -1 && energyMode != 2) {
						if(energyMode == 0) {
							advanceSpawn();
							spawnAnimating = true;
							spawnSprite.play(SpriteBank.sprites[15], 0, false, false);
						} else if(energyMode == 1) {
							advanceSpawn();
							spawnAnimating = true;
							spawnSprite.play(SpriteBank.sprites[15], 0, false, false);
							setEnergyMode((byte)3);
						} else if(energyMode == 3) {
							advanceSpawn();
							spawnSprite.play(SpriteBank.sprites[15], 0, false, false);
							spawnAnimating = true;
						}
					} else {
						advanceSpawn();
						spawnSprite.play(SpriteBank.sprites[15], 0, false, false);
						spawnAnimating = true;
						setEnergyMode((byte)0);
					}

					if(mode == 3 && spawnAnimating) {
						bonusEnergy += 2800L;
						recentEnergy += 2800L;
						if(bonusEnergy > timeLimit) {
							bonusEnergy = timeLimit;
						}
					}
				}
				break;
		}

		// The freezeMatched flag is consumed on the next transition, whatever the new state is.
		if(freezeMatched) {
			if(newState == 3) {
				advanceSpawn();
				spawnAnimating = true;
				spawnSprite.play(SpriteBank.sprites[15], 0, false, false);
				setEnergyMode((byte)3);
			}

			freezeMatched = false;
		}

		// The old state is kept so that state 1 can skip spawning when it is re-entered from state
		// 2.
		int previous = playPhase;
		playPhase = newState;
		switch(playPhase) {
			case 0:
				solvePhase = 0;
				return;
			case 1:
				roundResult = -1;
				if(!timeFrozen && !hintsActive) {
					setTimerRunning(true);
				}

				if(hintsActive && idleTime < 30000L && previous != 2) {
					clearHints();
					showHints();
				}

				markCell(cursorRow, cursorCol);
				return;
			case 2:
				if(swapResult != 0 && swapResult != 2) {
					return;
				}

				setTimerRunning(false);
				return;
			case 3:
				if(matchedPieces > 0 || matchedPenalties > 0) {
					// A count of 3 in either counter wins over a count of 4, and any other
					// positive count selects region 3.
					if(matchedPieces != 3 && matchedPenalties != 3) {
						if(matchedPieces != 4 && matchedPenalties != 4) {
							Display2.playSound((short)3, 1);
						} else {
							Display2.playSound((short)2, 1);
						}
					} else {
						Display2.playSound((short)1, 1);
					}
				}

				// A matchedPieces of 2 leaves the counter unchanged, and each step away from 2 moves it
				// by 5, never below 0.
				cascadeBonus += (matchedPieces - 2) * 5;
				if(cascadeBonus < 0) {
					cascadeBonus = 0;
				}

				for(int row = 0; row < rowCount; ++row) {
					for(int col = 0; col < columnCount; ++col) {
						if(cellFlags[row][col] != 0) {
							cells[row][col].animator.showCombo(matchedPieces + matchedPenalties);
						}
					}
				}
			// Case 3 falls through to the shared return.
			case 4:
			case 5:
			default:
				return;
			case 6:
				clearHints();
		}
	}

	private void setSubState(byte newPhase) {
		phase = newPhase;
		phaseTicks = 0;
		switch(phase) {
			case 1:
				for(int row = 0; row < rowCount; ++row) {
					for(int col = 0; col < columnCount; ++col) {
						cells[row][col].setAction(-1);
					}
				}

				boardDiagonal = 0;
				return;
			case 2:
			case 3:
			default:
				return;
			case 4:
				// Modes 2 and 3 count up from zero, while the other modes count down from
				// timeLimit.
				if(mode == 2 || mode == 3) {
					elapsedTime = 0L;
					return;
				}

				elapsedTime = timeLimit;
				return;
			case 5:
				Display2.playSound((short)4, 1);
				phaseTicks = 0;

				for(int row = 0; row < rowCount; ++row) {
					for(int col = 0; col < columnCount; ++col) {
						cells[row][col].animator.setState(-1);
					}
				}
			// Case 5 falls through into case 6 and returns.
			case 6:
				return;
			case 7:
				return;
			case 8:
				setScreen(4);
				bannerSubTextId = -1;
				return;
			case 9:
				setScreen(5);
				bannerSubTextId = -1;
		}
	}

	private void setAction(int newType, int newPhase) {
		// A phase of 2 and a type of 4 mean "leave unchanged", so one call can update either one
		// alone.
		if(newPhase != 2) {
			actionPhase = newPhase;
			if(actionPhase == 1) {
				setState(17);
			}
		}

		if(newType != 4) {
			BitmapFactory.selectFont(Display2.fonts[3]);
			actionType = newType;
			actionTicks = 0;
			switch(actionType) {
				case 1:
					bannerX = 0;
					// The slide moves a tenth of the screen width per tick. For example, width 240
					// gives 24 per tick. Slot 0 starts at the right edge and moves left.
					bannerSpeed = (Display2.screenWidth >> 1) / 5;
					if(bannerIndex == 0) {
						bannerSpeed = -bannerSpeed;
						bannerX = Display2.screenWidth;
					}

					bandHeight = 0;
					if(bannerStyle == 1) {
						bandColor = 3342336;
						bandGrowth = 2;
					} else if(bannerStyle == 3) {
						bandColor = 3342336;
						bandGrowth = 4;
					}
					break;
				case 2:
					bannerX = Display2.screenWidth >> 1;
					bannerSpeed = 0;
					bandGrowth = 0;
					break;
				case 3:
					bannerX = Display2.screenWidth >> 1;
					bannerSpeed = Display2.screenWidth / 5;
					if(bannerIndex == 0) {
						bannerSpeed = -bannerSpeed;
					}

					if(bannerStyle == 1) {
						bandGrowth = -2;
					} else if(bannerStyle == 3) {
						bandGrowth = -4;
						bandColor = 3342336;
					}
			}

		}
	}

	private void tickAction() {
		if(actionType != 0) {
			++actionTicks;
			if(actionType == 1) {
				if(actionTicks > 5) {
					setAction(2, 2);
				}
			} else if(actionType == 3) {
				if(actionTicks > 5) {
					if(bannerIndex == 1 || bannerIndex == 3) {
						setState(10);
					}

					setAction(0, 2);
				}
			} else if(actionType == 2) {
				if(actionPhase != 1 && gameState != 11) {
					// The hold lasts 15 ticks at combo level 4 and 5 ticks otherwise. It never
					// times out while the key phase is active or in game mode 11.
					int limit = bannerStyle == 4 ? 15 : 5;
					if(actionTicks > limit) {
						setAction(3, 2);
					}
				}

				if(bannerStyle == 3) {
					bandGrowth = 0;
					// Halving the tick count makes each color last two ticks, so the cycle repeats
					// every 10 ticks.
					switch((actionTicks >> 1) % 5) {
						case 0:
						case 3:
							bandColor = 4194304;
							bandHeight = 11;
							break;
						case 1:
						case 2:
							bandColor = 3342336;
							bandHeight = 10;
							break;
						case 4:
							bandColor = 4724480;
							bandHeight = 12;
					}
				}
			}

			// While in the key phase, a press ends the action early. bannerKey records which key
			// group did it, 0 for the first test and 1 for the second.
			if(actionPhase == 1 && actionType != 3) {
				if(!GameScreen.isKeyPressed(4112) && !GameScreen.isKeyPressed(32)) {
					if(GameScreen.isKeyPressed(GameScreen2.K_BACK)) {
						setAction(3, 2);
						bannerKey = 1;
					}
				} else {
					setAction(3, 2);
					bannerKey = 0;
				}
			}

			bannerX += bannerSpeed;
			bandHeight += bandGrowth;
			// A negative bandGrowth would otherwise drive the frame below zero.
			if(bandHeight < 0) {
				bandHeight = 0;
			}

		}
	}

	private void setFreezeStage(byte stage) {
		freezeStage = stage;
		if(freezeStage != 0) {
			if(freezeStage == 1) {
				freezeTime = 0L;
				Display2.playSound((short)9, -1);
			} else if(freezeStage == 2) {
				Display2.stopLoopSound();
				freezeEndSprite.play(SpriteBank.sprites[13], 0, true, false);
			}

		}
	}

	private void setAuxState(byte state) {
		lowTimeState = state;
		lowTimeElapsed = 0L;
	}

	private void setEnergyMode(byte newMode) {
		if(!hasAllFlags(goalType, 8192)) {
			return;
		}

		energyMode = newMode;
		if(energyMode == 0) {
			energy = 0L;
			energyBar = 0;
		} else if(energyMode == 1) {
			energy = 0L;
			energyBar = 54;
		} else if(energyMode != 3 && energyMode == 2) {
			try {
				if(longestChain < chainLength) {
					longestChain = chainLength;
				}

				Display2.playSound((short)7, 1);
				int count = chainLength;
				int bonus = 0;
				boolean milestone = false;
				int pointsIndex = 0;
				int scoreIndex = 0;
				// Below 70 every fifth count is a milestone that pays nothing. For example, count
				// 23 gives levelScores[3] * levelPoints[4] = 200 * 15 = 3000.
				if(count < 70) {
					milestone = count % 5 == 0;
					pointsIndex = count / 5;
					scoreIndex = count % 5;
				} else if(count <= 140) {
					milestone = count % 10 == 0;
					pointsIndex = count / 5;
					scoreIndex = count % 10;
				}

				if(!milestone) {
					bonus = this.levelScores[scoreIndex] * this.levelPoints[pointsIndex];
				}

				score += bonus;
				// For example, a bonus of 3000 gives scoreLag -3000 and scoreLagStep 750.
				scoreLag = -bonus;
				scoreLagStep = bonus >> 2;
				// The mode and counters are reset after payout, so each streak pays only once.
				energyMode = -1;
				energyBar = 0;
				chainLength = 0;
			} catch (Exception e) {
				System.out.println((new StringBuffer()).append("buffer over eeeeeeee:").append(e).toString());
			}
		}

	}

	public final void render(ImageRenderer g)
	{
		boolean displayUpdated = false;
		switch(gameState) {
		case 2:
		{
			g.setColor(0);
			g.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
			Display2.drawFrame(true);
			BitmapFactory.selectFont(Display2.fonts[0]);
			int width = Display2.screenWidth - 8;
			Display2.drawScrollList(g, 4, 41, width, Display2.screenHeight - 31 - 19 - 8 - 20, introLines, levelTitle, introText, 0, 2758406, 11769119, 0, showOverlay, shownOverlayValue, true);
			int y = Display2.screenHeight - 19 - 8 - 5;
			g.setColor(11769119);
			g.drawRect(4, y, width, 8);
			g.drawRect(5, y + 1, width - 2, 8);
			width -= 5;
			// progress bar in 16 steps
			int len = (loadStep + 1) * (width / 16);
			// The last step snaps to the full width so integer division leaves no gap. For
			// example, with a screenWidth of 240 the bar is 227 wide and a step is 14, so 16 steps
			// give 224 and are raised to 227.
			if(loadStep + 1 == 16)
				len = width;
			g.fillRect(7, y + 3, len, 4);
			// The caption is drawn only while the bar is incomplete.
			if(loadStep + 1 != 16)
			{
				Label text = new Label("");
				BitmapFactory.selectFont(Display2.fonts[0]);
				BitmapFactory.loadLabel(6, text);
				BitmapFactory.drawLabel(text, Display2.screenWidth >> 1, Display2.screenHeight - BitmapFactory.getFontHeight() - 5, 1 | 0x10);
			}
			break;
		}

		case 3:
			drawBackground();
			if(phase >= 4)
				paintHud();
			if(phase >= 1)
				drawCells();
			if(phase == 3)
			{
				// The layer is drawn phaseTicks times on top of itself. With zero ticks nothing is
				// drawn.
				for(int i = 0; i < phaseTicks; i++)
					drawLayer(1);

			} else
			if(phase > 3)
				drawLayer(0);
			if(phase >= 5)
				drawPieces(false);
			// Active cells are drawn a second time, over the pass that drawCells already made.
			if(phase == 2)
			{
				for(int i = 0; i < rowCount; i++)
				{
					for(int j = 0; j < columnCount; j++)
						if(cells[i][j].isObstacle())
							cells[i][j].render();

				}

			}
			if(phase == 8 || phase == 9)
				drawOverlay(g);
			drawItems();
			paintMessage(g);
			break;

		case 4:
			drawBackground();
			paintHud();
			drawLayer(0);
			drawCells();
			displayUpdated = true;
			drawSoftKeys();
			drawPieces(GameScreen.isKeyHeld(0x20000));
			drawCursor();
			drawItems();
			paintMessage(g);
			drawOverlay(g);
			break;

		case 5:
			drawBackground();
			paintHud();
			// The board shows layer 1 for 2 of every 6 frameCount ticks.
			if(blinking && (frameCount % 6) < 2)
				drawLayer(1);
			else
				drawLayer(0);
			drawCells();
			drawPieces(false);
			paintMessage(g);
			switch(bubbleStage)
			{
			case 3:
			case 5:
				g.setColor(1708040);
				g.fillRect(slideX, bubbleTop, LayoutConstants.panelWidth, openHeight);
				// fall through: the frame and arrow are drawn as for states 2 and 6
			case 2:
			case 6:
			{
				TileSet sprite = SpriteBank.sprites[98];
				// The same frame is drawn at slideX and at -slideX, once on the top edge and
				// once on the bottom edge, openHeight apart.
				sprite.drawTile(0, slideX, bubbleTop, 0);
				sprite.drawTile(0, -slideX, bubbleTop + openHeight, 0);
				if(arrowShown)
				{
					TileSet arrow = SpriteBank.sprites[88];
					if(bubbleSide == 0)
						arrow.drawTile(2, slideX + LayoutConstants.pointerInset, bubbleTop, 0);
					else
						arrow.drawTile(2, slideX + (LayoutConstants.panelWidth - LayoutConstants.pointerInset), bubbleTop, 1);
				}
				break;
			}

			case 4:
			{
				// Frame 6 is skipped here and drawn after the panel so that it lies on top. Every
				// other marker frame lies underneath.
				if(bubbleDir != 6 && bubbleDir != -1)
					SpriteBank.sprites[98].drawSeqPiece(bubbleDir, bubbleStep, pointerX, pointerY);
				// The highlight blinks on for 2 of every 5 ticks. Its 18 by 18 size matches the
				// cell pitch used in drawLayer.
				if(activeEffect == 16 && (frameCount % 5) < 2)
				{
					g.setColor(16772642);
					g.drawRect(cells[hintMoveRow][hintMoveCol].pixelX, cells[hintMoveRow][hintMoveCol].pixelY, 18, 18);
				}
				g.setColor(1708040);
				g.fillRect(slideX, bubbleTop, LayoutConstants.panelWidth, openHeight);
				TileSet sprite = SpriteBank.sprites[98];
				sprite.drawTile(0, slideX, bubbleTop, 0);
				sprite.drawTile(0, -slideX, bubbleTop + openHeight, 0);
				if(arrowShown)
				{
					TileSet arrow = SpriteBank.sprites[88];
					if(bubbleSide == 0)
						arrow.drawTile(2, slideX + LayoutConstants.pointerInset, bubbleTop, 0);
					else
						arrow.drawTile(2, slideX + (LayoutConstants.panelWidth - LayoutConstants.pointerInset), bubbleTop, 1);
				}
				BitmapFactory.selectFont(Display2.fonts[0]);
				Display2.drawScrollList(g, 5, 7 + bubbleTop, LayoutConstants.panelWidth - 10, bubbleHeight - 14, textLines, null, bubbleText, 0, 2758406, 11769119, 0, false, -1, false);
				if(bubbleDir == 6 && bubbleDir != -1)
					SpriteBank.sprites[98].drawSeqPiece(bubbleDir, bubbleStep, pointerX, pointerY);
				break;
			}

			default:
				break;
			}
			break;

		case 6:
			drawBackground();
			paintHud();
			drawLayer(0);
			drawCells();
			paintMessage(g);
			drawOptionList(g, pauseItems, menuCursor, 611);
			break;

		case 7:
		{
			drawBackground();
			paintHud();
			drawLayer(0);
			drawCells();
			drawCursor();
			drawItems();
			paintMessage(g);
			displayUpdated = true;
			drawSoftKeys();
			TileSet sprite = SpriteBank.sprites[11];
			int topHeight = sprite.getTileHeight(0, 0);
			int rowHeight = sprite.getTileHeight(1, 0);
			int bottomHeight = sprite.getTileHeight(2, 0) - 2;
			int footHeight = sprite.getTileHeight(2, 1);
			// One row holds the balance line, plus one row per item from 0 to lastShopItem.
			// lastShopItem must stay below 3, the length of shopItemCosts and shopItemTexts.
			int rows = lastShopItem + 2;
			int frameWidth = sprite.getTileWidth(1);
			// The panel is stacked upward from the bottom of the screen, so extra rows push its
			// top higher.
			int top = Display2.screenHeight - (topHeight + rows * rowHeight + bottomHeight + footHeight);
			sprite.drawTile(0, 0, top, 0);
			int rowY = top + topHeight;
			for(int i = 0; i < rows; i++)
			{
				sprite.drawTile(1, 0, rowY, 0);
				rowY += rowHeight;
			}

			sprite.drawTile(2, 0, rowY, 0);
			sprite.drawTile(4, 12, rowY + 7, 0);
			// This equals top + 15, which is the first text line inside the panel.
			int textY = Display2.screenHeight - (topHeight + rows * rowHeight + bottomHeight + footHeight) + 15;
			BitmapFactory.selectFont(Display2.fonts[0]);
			Label balance = new Label(20, 0);
			Label amount = new Label(" " + coins);
			BitmapFactory.loadLabel(47, labelText);
			balance.append(labelText);
			balance.append(amount);
			BitmapFactory.drawLabel(balance, 11, textY, 0x10 | 4);
			sprite.drawTile(3, 11 + BitmapFactory.measureLabel(balance) + 3, textY, 0);
			textY += 17;
			// shop items: price beside each label, dimmed font when unaffordable
			for(int i = 0; i < lastShopItem + 1; i++)
			{
				if(i == shopCursor)
				{
					g.setColor(4335882);
					g.fillRect(4, textY + i * 17 - 1, frameWidth - 8, 15);
				}
				// An item that costs more than coins is drawn in fonts[1]. Otherwise
				// fonts[0] is used.
				if(coins < shopItemCosts[i])
					BitmapFactory.selectFont(Display2.fonts[1]);
				else
					BitmapFactory.selectFont(Display2.fonts[0]);
				Label item = new Label(20, 0);
				Label price = new Label(" " + shopItemCosts[i]);
				BitmapFactory.loadLabel(shopItemTexts[i], labelText);
				item.append(labelText);
				item.append(price);
				BitmapFactory.drawLabel(item, 11, textY + i * 17, 0x10 | 4);
				sprite.drawTile(3, 11 + BitmapFactory.measureLabel(item) + 3, textY + i * 17, 0);
			}

			break;
		}

		case 9:
			drawResults(g);
			break;

		case 10:
			drawBackground();
			paintHud();
			drawLayer(0);
			drawCells();
			displayUpdated = true;
			drawSoftKeys();
			drawPieces(false);
			paintMessage(g);
			drawOverlay(g);
			break;

		case 11:
			drawBackground();
			if(phase < 6)
			{
				paintHud();
				drawLayer(0);
			}
			if(phase == 6)
			{
				// The layer is drawn 6 - phaseTicks times. If phaseTicks is 6 or more, nothing is
				// drawn.
				for(int i = 0; i < 6 - phaseTicks; i++)
					drawLayer(1);

			}
			drawCells();
			displayUpdated = true;
			drawSoftKeys();
			drawPieces(false);
			drawItems();
			paintMessage(g);
			drawOverlay(g);
			break;

		case 12:
			drawBackground();
			paintHud();
			paintMessage(g);
			drawLayer(0);
			drawCells();
			drawConfirmDialog(g, confirmType);
			break;

		case 14:
			drawBackground();
			paintHud();
			paintMessage(g);
			drawLayer(0);
			drawCells();
			drawOptionList(g, menuLabels, optionCursor, 57);
			break;

		case 15:
		{
			drawBackground();
			paintHud();
			paintMessage(g);
			drawLayer(0);
			drawCells();
			BitmapFactory.selectFont(Display2.fonts[0]);
			int textHeight = BitmapFactory.getFontHeight() + 2;
			// objectiveLines[0] holds the line count. Each line adds the font height + 2 pixels to the fixed
			// 20.
			int menuHeight = 20 + textHeight * objectiveLines[0];
			int y0 = (Display2.screenHeight >> 1) - (menuHeight >> 1);
			g.setColor(1708040);
			g.fillRect(0, y0, Display2.screenWidth, menuHeight);
			g.setColor(11769119);
			g.drawRect(-2, y0, Display2.screenWidth + 2, menuHeight);
			BitmapFactory.selectFont(Display2.fonts[0]);
			BitmapFactory.loadLabel(60, panelText);
			BitmapFactory.drawLabel(panelText, Display2.screenWidth >> 1, y0 + 2, 1 | 0x10);
			BitmapFactory.selectFont(Display2.fonts[0]);
			Display2.drawScrollList(g, 4, y0 + textHeight, Display2.screenWidth - 8, 70, objectiveLines, -1, objectiveTextId, 0, 2758406, 11769119, 1, showOverlay, shownOverlayValue, false, false);
			break;
		}

		case 16:
		{
			drawBackground();
			paintHud();
			paintMessage(g);
			drawLayer(0);
			drawCells();
			BitmapFactory.selectFont(Display2.fonts[0]);
			int titleHeight = BitmapFactory.getFontHeight() + 2;
			int boxHeight = Display2.screenHeight >> 1;
			int boxY = Display2.screenHeight >> 2;
			g.setColor(1708040);
			g.fillRect(0, boxY, Display2.screenWidth, boxHeight);
			g.setColor(11769119);
			g.fillRect(0, boxY, Display2.screenWidth, titleHeight);
			g.setColor(11769119);
			g.drawRect(-2, boxY, Display2.screenWidth + 2, boxHeight);
			BitmapFactory.selectFont(Display2.fonts[0]);
			BitmapFactory.loadLabel(58, panelText);
			BitmapFactory.drawLabel(panelText, Display2.screenWidth >> 1, boxY + 2, 1 | 0x10);
			Label[] parts = new Label[2];
			parts[0] = new Label();
			parts[1] = new Label();
			switch(mode)
			{
			case 0:
				messageId = 594;
				BitmapFactory.loadLabel(messageId, panelText);
				panelText = panelText.concat(BitmapFactory.loadLabel(615, null));
				break;

			case 1:
				messageId = 593;
				break;

			case 2:
				messageId = 591;
				break;

			case 3:
				messageId = 592;
				BitmapFactory.loadLabel(messageId, panelText);
				panelText = panelText.concat(BitmapFactory.loadLabel(615, null));
				break;

			default:
				messageId = 59;
				break;
			}
			// Modes 0 and 3 append only text 615. All other modes append both 614 and 615 after
			// the result text.
			if(mode != 3 && mode != 0)
			{
				BitmapFactory.loadLabel(messageId, panelText);
				BitmapFactory.loadLabel(614, parts[0]);
				BitmapFactory.loadLabel(615, parts[1]);
				panelText = panelText.join(parts);
			}
			Display2.drawScrollList(g, (Display2.screenWidth - LayoutConstants.panelWidth) >> 1, boxY + ((BitmapFactory.getFontHeight() - 2) << 1), LayoutConstants.panelWidth, boxHeight - (BitmapFactory.getFontHeight() << 1), helpLines, null, panelText, 0, 2758406, 11769119, 1, false, -1, false);
			break;
		}

		case 17:
			drawBackground();
			paintHud();
			drawLayer(0);
			drawCells();
			drawPieces(false);
			drawItems();
			paintMessage(g);
			drawOverlay(g);
			break;

		case 18:
		{
			drawBackground();
			Display2.drawFrame(false);
			int width = Display2.screenWidth;
			BitmapFactory.selectFont(Display2.fonts[0]);
			SpriteBank.sprites[88].drawTile(1, Display2.screenWidth, 99, 0);
			Display2.drawScrollList(g, 0, 99, width, LayoutConstants.listHeight, dialogLines, 431, resultTextId, 0, 2233609, 5386256, 0, false, -1, true, true);
			break;
		}

		case 19:
			drawBackground();
			paintHud();
			paintMessage(g);
			drawLayer(0);
			drawCells();
			drawSettingsList(g, itemNames, optionCursor);
			break;

		default:
			break;
		}
		// Cases that set displayUpdated have already called drawSoftKeys partway through, before their
		// later drawing. This keeps it to one call per frame.
		if(!displayUpdated)
			drawSoftKeys();
	}

	private void drawTextDialog(ImageRenderer g, int titleId, int bodyId)
	{
		BitmapFactory.selectFont(Display2.fonts[0]);
		int lineHeight = BitmapFactory.getFontHeight();
		int textHeight = lineHeight + 2;
		// dialogLines[0] holds the body line count. Two extra line heights leave room for the title
		// and padding.
		int menuHeight = textHeight * (dialogLines[0] + 2);
		int y0 = (Display2.screenHeight >> 1) - (menuHeight >> 1);
		g.setColor(1708040);
		g.fillRect(0, y0, Display2.screenWidth, menuHeight);
		g.setColor(11769119);
		g.fillRect(0, y0, Display2.screenWidth, lineHeight);
		g.setColor(11769119);
		g.drawRect(-2, y0, Display2.screenWidth + 2, menuHeight);
		BitmapFactory.selectFont(Display2.fonts[0]);
		BitmapFactory.loadLabel(titleId, panelText);
		BitmapFactory.drawLabel(panelText, Display2.screenWidth >> 1, y0, 1 | 0x10);
		BitmapFactory.selectFont(Display2.fonts[0]);
		BitmapFactory.loadLabel(bodyId, panelText);
		BitmapFactory.drawWrapped(panelText, dialogLines, 1, dialogLines[0], Display2.screenWidth >> 1, y0 + (textHeight >> 1) + textHeight, 1 | 0x10);
	}

	private void drawBackground()
	{
		SpriteBank.sprites[bgSpriteIndex].drawTile(bgLayer, 0, 0, 0);
	}

	private void drawLayer(int layer)
	{
		TileSet sprite = SpriteBank.sprites[boardSpriteIndex];
		// The sprite is centred on the board, with cells 18 pixels apart. For example, 8 columns
		// give an x of boardOriginX + 72.
		sprite.drawTile(boardLayer + layer, boardOriginX + ((columnCount * 18) >> 1), boardOriginY + ((rowCount * 18) >> 1), 0);
		// The overlay frame is always boardLayer + 2, whatever layer was passed in.
		if(doubleLayer)
			sprite.drawTile(boardLayer + 2, boardOriginX + ((columnCount * 18) >> 1), boardOriginY + ((rowCount * 18) >> 1), 0);
	}

	private void drawCells()
	{
		for(int i = 0; i < rowCount; i++)
		{
			for(int j = 0; j < columnCount; j++)
				cells[i][j].render();

		}
	}

	private void drawPieces(boolean peek)
	{
		// Rows are drawn from the bottom up, so pieces in higher rows are painted over those below
		// them.
		for(int i = rowCount - 1; i >= 0; i--)
		{
			for(int j = 0; j < columnCount; j++)
				cells[i][j].animator.draw(peek);

		}
	}

	// each message kind is queued at most once; 4194304 is always allowed
	private void enqueueMessage(int[] message)
	{
		// The kind's bit is set before the capacity check, so a kind that arrives while nine
		// entries are queued is dropped and is not queued later either. queuedEffects is static,
		// so it carries over to every Game instance.
		if((Display2.isHintsOn() || message[0] == 4194304) && (queuedEffects & message[0]) == 0)
		{
			queuedEffects |= message[0];
			// Only nine of the ten slots in messageQueue are ever filled.
			if(queuedCount < 9)
			{
				messageQueue[queuedCount] = message;
				queuedCount++;
			}
		}
	}

	private void dequeueMessage()
	{
		if(queuedCount > 0)
		{
			// The entry's coordinates are stored before openBubble runs, so they already hold
			// while it executes. Entries from showMessage carry zeros here.
			pointerX = messageQueue[0][1];
			pointerY = messageQueue[0][2];
			openBubble(messageQueue[0][0], false);
			// Entries move down one slot after the head is taken, which keeps the queue first-in,
			// first-out.
			for(int i = 0; i < queuedCount - 1; i++)
				messageQueue[i] = messageQueue[i + 1];

			queuedCount--;
		}
	}

	private void showItemMessage(int textID, int y)
	{
		bubbleTextId = textID;
		Label text = new Label();
		BitmapFactory.loadLabel(bubbleTextId, text);
		showMessage(text, y);
	}

	private void showMessage(Label text, int y)
	{
		// A y of -1 means the default top position, LayoutConstants.bubbleTopY.
		if(y == -1)
			bubbleTop = LayoutConstants.bubbleTopY;
		else
			bubbleTop = y;
		bubbleText = text;
		int[] msg = new int[3];
		// This kind passes enqueueMessage even when hints are off, but it is still queued only
		// once per queuedEffects bit.
		msg[0] = 4194304;
		enqueueMessage(msg);
	}

    /**
     * Opens a tutorial bubble for one effect bit: it marks the bit active, switches to state 5,
     * then places the box and pointer and wraps its text. bubbleTop is the box top and
     * pointerX/pointerY the pointer target.
     */
    private void openBubble(int effect, boolean silent){
        // Effect 4194304 skips both the tutorial check and the option/active checks. Any other
        // effect starts only once until its bit is cleared from activeFlags.
        if (Display2.isHintsOn() || effect == 4194304){
            queuedEffects &= ~effect;
            if ((optionFlags & effect) != 0 && (activeFlags & effect) == 0 || effect == 4194304){
                this.frameCount = 0;
                activeFlags |= effect;
                if (!silent){
                    bubbleStage = 1;
                }else{
                    bubbleStage = 5;
                }
                this.blinking = false;
                activeEffect = effect;
                currentSilent = silent;
                setState(5);
                bubbleDir = -1;
                bubbleStep = 1;
                bubbleSide = 0;
                arrowShown = true;

                switch (activeEffect){
                    case 0:
                        bubbleTextId = -1;
                        break;
                    case 2:
                        bubbleTextId = 451;
                        bubbleTop = LayoutConstants.bubbleTopY;
                        break;
                    case 4:
                        bubbleTextId = 452;
                        bubbleTop = LayoutConstants.bubbleTopY;
                        break;
                    case 8:
                        bubbleTextId = 453;
                        bubbleDir = 1;
                        pointerX = LayoutConstants.timerBarX + 51;
                        pointerY = LayoutConstants.timerBarY + 9;
                        bubbleTop = LayoutConstants.bubbleTopY - 24;
                        break;
                    case 16:
                        bubbleTextId = 454;
                        this.showHints();
                        // Resets the frame of the cell under the old cursor; the cursor moves to
                        // hintMoveCol/hintMoveRow only on the next lines, so this order must stay.
                        this.cells[cursorRow][cursorCol].animator.setState(0);
                        cursorCol = hintMoveCol;
                        cursorRow = hintMoveRow;
                        pointerX = this.cells[hintMoveRow][hintMoveCol].pixelX;
                        pointerY = this.cells[hintMoveRow][hintMoveCol].pixelY;
                        // The two middle columns disable the box. Example: columnCount 8 gives
                        // columns 4 and 3.
                        if (cursorCol == this.columnCount >> 1 || cursorCol == (this.columnCount >> 1) - 1){
                            arrowShown = false;
                        }
                        // стрелка указывает на сторону соседней клетки
                        switch (hintMoveDir){
                            case 1:
                                pointerX += 9;
                                bubbleDir = 5;
                                break;
                            case 2:
                                pointerX += 9;
                                pointerY += 18;
                                bubbleDir = 2;
                                break;
                            case 4:
                                pointerX += 18;
                                pointerY += 9;
                                bubbleDir = 4;
                                break;
                            case 8:
                                pointerY += 9;
                                bubbleDir = 3;
                                break;
                            // Any other mask leaves bubbleDir at -1, so no pointer is drawn and
                            // the box stays at its default place.
                            default:
                                break;
                        }
                        bubbleTop = LayoutConstants.bubbleTopY + 12 + 6;
                        break;
                    case 32:
                        bubbleTextId = 455;
                        bubbleDir = 1;
                        bubbleTop = this.pickBubbleTop();
                        break;
                    case 64:
                        bubbleTextId = 456;
                        bubbleDir = 0;
                        pointerX = 53;
                        pointerY = 15;
                        bubbleTop = LayoutConstants.bubbleTopY - 24;
                        break;
                    case 128:
                        bubbleTextId = 457;
                        bubbleDir = 0;
                        pointerX = 13;
                        pointerY = 10;
                        bubbleTop = LayoutConstants.bubbleTopY - 24;
                        break;
                    case 256:
                        bubbleTextId = 458;
                        bubbleDir = 0;
                        pointerX = 57;
                        pointerY = 20;
                        bubbleTop = LayoutConstants.bubbleTopY;
                        break;
                    case 512:
                        bubbleTextId = 459;
                        bubbleDir = 1;
                        bubbleTop = LayoutConstants.bubbleTopY;
                        break;
                    case 1024:
                        bubbleTextId = 460;
                        bubbleDir = 1;
                        bubbleTop = LayoutConstants.bubbleTopY;
                        break;
                    case 2048:
                        bubbleTextId = 461;
                        bubbleDir = 1;
                        bubbleTop = LayoutConstants.bubbleTopY;
                        break;
                    case 4096:
                        bubbleTextId = 462;
                        bubbleDir = 6;
                        pointerX = 10;
                        pointerY = Display2.screenHeight - 18;
                        bubbleTop = LayoutConstants.bubbleTopY - 30;
                        break;
                    case 16384:
                        bubbleTextId = 464;
                        bubbleDir = 1;
                        this.bubbleTop = pickBubbleTop();
                        break;
                    case 32768:
                        bubbleTextId = 576;
                        bubbleDir = 1;
                        bubbleTop = LayoutConstants.bubbleTopY;
                        break;
                    case 65536:
                        bubbleTextId = 577;
                        bubbleDir = 1;
                        bubbleTop = LayoutConstants.bubbleTopY;
                        break;
                    case 131072:
                        bubbleTextId = 578;
                        bubbleDir = 1;
                        bubbleTop = this.pickBubbleTop();
                        break;
                    case 262144:
                        bubbleTextId = 579;
                        bubbleDir = 1;
                        bubbleTop = this.pickBubbleTop();
                        break;
                    case 524288:
                        bubbleTextId = 580;
                        bubbleDir = 6;
                        pointerX = 10;
                        pointerY = Display2.screenHeight - 18;
                        bubbleTop = LayoutConstants.bubbleTopY - 30;
                        break;
                    case 1048576:
                        bubbleTextId = 581;
                        bubbleDir = 6;
                        pointerX = 10;
                        pointerY = Display2.screenHeight - 18;
                        bubbleTop = LayoutConstants.bubbleTopY - 30;
                        break;
                    case 2097152:
                        bubbleTextId = 582;
                        bubbleDir = 6;
                        pointerX = 10;
                        pointerY = Display2.screenHeight - 18;
                        bubbleTop = LayoutConstants.bubbleTopY - 30;
                        break;
                    default:
                        bubbleTop = LayoutConstants.bubbleTopY;
                        break;
                }
                // The pointer is shown only when a direction was assigned and the target x lies in
                // the left half of the screen.
                if (bubbleDir != -1 && pointerX < (Display2.screenWidth >> 1)) bubbleSide = 1;
                BitmapFactory.selectFont(Display2.fonts[0]);
                if (activeEffect != 4194304){
                    BitmapFactory.loadLabel(bubbleTextId, bubbleText);
                } else {
                    arrowShown = false;
                }
                int limitY;
                // If the box top is at or above the pointer target and a pointer exists, the box
                // must end 20 px above the target. Otherwise it may use the full screen height.
                if (bubbleTop <= pointerY && bubbleDir != -1){
                    limitY = pointerY - 20;
                }else{
                    limitY = Display2.screenHeight;
                }
                if (bubbleTop - 110 < 0) arrowShown = false; // если доходит до верхней границы
                // Wraps twice. This first pass only counts rows (textLines[0]) to size the box.
                // The second pass rewraps to the clamped height. Example: line height 12 and 3
                // rows give 12*3+14 = 50.
                textLines = Display2.prepareTextScroll(LayoutConstants.panelWidth - 10, limitY - (14 + bubbleTop), null, bubbleText, -1, 0, false, -1);
                textLineCount = textLines[0];
                bubbleHeight = BitmapFactory.getFontHeight() * textLineCount + 14;
                if (bubbleTop + bubbleHeight > limitY) bubbleHeight = limitY - (14 + bubbleTop);
                textLines = Display2.prepareTextScroll(LayoutConstants.panelWidth - 10, bubbleHeight - 14, null, bubbleText, -1, 0, false, -1);
            }
        }
    }

    private int pickBubbleTop(){
        int x = LayoutConstants.bubbleTopY;
        if (pointerY - 20 > Display2.screenHeight >> 1) {
            x = LayoutConstants.bubbleTopAlt;
        }
        return x;
    }

    /**
     * Closing a bubble chains to the next one: 2 to 4 to 8 to 16, and 32 to 64 to 128. If
     * openBubble refuses the next effect, the current bubble stays as it is.
     */
    private void closeBubble(){
        switch (activeEffect){
            case 2:
                openBubble(4, false);
                return;
            case 4:
                openBubble(8, false);
                return;
            case 8:
                openBubble(16, false);
                return;
            case 32:
                openBubble(64, false);
                return;
            case 64:
                openBubble(128, false);
                return;
            default:
                // Queued messages are shown before the bubble slides away.
                if (this.queuedCount > 0){
                    this.dequeueMessage();
                    return;
                }
                bubbleStage = 0;
                slideX = LayoutConstants.panelWidth;
                setState(G_PLAYING);
                return;
        }
    }

    /**
     * Counts steps and queues a banner: below 70 every 5th step, from 70 to 140 every 10th step,
     * and none above 140. wordId is step/5. Example: step 20 gives wordId 4, label 467 with 598
     * below, bonus 4*1000.
     */
    private void advanceSpawn(){
        chainLength++;
        if (this.mode != 2){
            if (this.roundResult == -1){
                int step = chainLength;
                int labelId = 0;
                int wordId = 0;
                int showBanner = 0;
                final int bShowMessage = 1;

                // до 70 сообщение каждые 5 шагов, до 140 — каждые 10
                if (step < 70){
                    if (step % 5 == 0){
                        showBanner = bShowMessage;
                    }
                    wordId = step / 5;
                }else
                if (step <= 140){
                    if (step % 10 == 0){
                        showBanner = bShowMessage;
                    }
                    wordId = step / 5;
                }
                if (showBanner != 0){
                    labelId = this.comboLabels[wordId];
                    Label topLabel = null;
                    Label bottomLabel = null;
                    // -2 means no label. The banner then shows only the bonus number; step 35
                    // gives wordId 7 and 7000.
                    if (labelId != -2){
                        topLabel = new Label(30, 0);
                        BitmapFactory.loadLabel(labelId, topLabel);
                        // Label 597 gets the step count formatted in.
                        if (labelId == 597){
                            topLabel = topLabel.withValue(step);
                        }else{
                            bottomLabel = new Label();
                            BitmapFactory.loadLabel(598, bottomLabel);
                        }
                    }
                    int bonus = this.comboScores[wordId] * 1000;
                    this.showMessage(topLabel, bottomLabel, bonus);
                }
            }
        }
    }

    /**
     * Ignored while a banner is still animating. A bonus of zero or less is stored as 0, so no
     * number is shown.
     */
    private void showMessage(Label top, Label bottom, int bonus){
        if (msgState == 0){
            this.msgTop = top;
            this.msgBottom = bottom;
            msgState = 1;
            if (bonus > 0){
                msgBonus = bonus;
                return;
            }
            msgBonus = 0;
        }
    }

    /**
     * Banner state machine 1, 2, 4, 6, 0, advanced one step per call. msgStep is both the slide
     * index and the bar height drawn in paintMessage.
     */
    private void updateMessage(){
        if (msgState != 0){
            switch (msgState){
                case 1:
                    // The banner goes 72 px above the cursor cell when that cell is in the lower
                    // half, otherwise 72 px below.
                    if (cells[cursorRow][cursorCol].pixelY > Display2.screenHeight >> 1){
                        this.msgY = cells[cursorRow][cursorCol].pixelY - 72;
                    }else{
                        this.msgY = cells[cursorRow][cursorCol].pixelY + 72;
                    }
                    this.msgX = Display2.screenWidth + 30;
                    // While roundResult is set, the banner is dropped at once without being shown.
                    if (this.roundResult == -1){
                        msgState = 2;
                    }else{
                        this.msgX = -30;
                        msgState = 0;
                        this.msgTop = null;
                    }
                    this.msgStep = 0;
                    return;
                case 2:
                    // выезд полосы к центру
                    if (this.msgStep < slidePercents.length){
                        // Slides in from the right by slidePercents percent of half the width plus 30.
                        // Example: width 176 gives 118; at 10% x is bannerCenterX+11.
                        this.msgX = LayoutConstants.bannerCenterX +
                                ((Display2.screenWidth >> 1) + 30) * this.slidePercents[this.msgStep] / 100;
                        ++this.msgStep;
                        return;
                    }
                    // Starts the slide-out from the last table entry, since the slide-in loop left
                    // msgStep one past the end.
                    this.msgStep = this.slidePercents.length - 1;
                    this.msgX = LayoutConstants.bannerCenterX;
                    msgState = 4;
                    return;
                case 4:
                    // Hands the bonus to a particle once and clears msgBonus, so paintMessage
                    // stops drawing the number.
                    if (msgBonus != 0){
                        Particle bonusText = new Particle();
                        bonusText.configure(11, 19, msgX - 25, msgY + BitmapFactory.getFontHeight() - 4, 33, 5, msgBonus);
                        addItemFirst(bonusText);
                        this.bonusScore = msgBonus;
                        msgBonus = 0;
                    }
                    msgState = 6;
                    return;
                case 6:
                    // уход полосы за экран
                    if (this.msgStep > 0){
                        // Mirrors the slide-in to the left. Entry 0 (100%) is not used here; x
                        // jumps to -30 after entry 1.
                        this.msgX = LayoutConstants.bannerCenterX - ((Display2.screenWidth >> 1) + 30) * this.slidePercents[this.msgStep] / 100;
                        --this.msgStep;
                        return;
                    }
                    this.msgX = -30;
                    msgState = 0;
                    this.msgTop = null;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The bar height is msgStep and it is centred on msgY+17 without a label, or
     * msgY+14 with one. Two labels are placed half a line above and half a line below
     * msgY.
     */
    private void paintMessage(ImageRenderer g){
        switch (msgState){
            case 2:
            case 4:
            case 6:
            {
                g.setColor(0x3E0000);
                if (this.msgTop == null){
                    g.fillRect(0, this.msgY + 17 - (msgStep >> 1), Display2.screenWidth, this.msgStep);
                }else{
                    g.fillRect(0, this.msgY + 14 - (msgStep >> 1), Display2.screenWidth, this.msgStep);
                }
                int textY = this.msgY;
                BitmapFactory.selectFont(Display2.fonts[3]);

                if (this.msgTop != null){
                    if (this.msgBottom != null){
                        textY = textY - (BitmapFactory.getFontHeight() >> 1);
                        BitmapFactory.drawLabel(this.msgTop, this.msgX, textY, 17);
                        textY += BitmapFactory.getFontHeight();
                        BitmapFactory.drawLabel(this.msgBottom, this.msgX, textY, 17);
                    }else{
                        BitmapFactory.drawLabel(this.msgTop, this.msgX, textY, 17);
                    }
                }
                if (msgBonus != 0){
                    textY = textY + BitmapFactory.getFontHeight() - 4;
                    if (this.msgTop == null && msgBottom == null) textY = this.msgY + 17 - 8;
                    Display2.drawNumber(msgBonus, this.msgX - 25, textY);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws each HUD block whose goalType flags are set. The timer block returns early, so the
     * flag 128 block is skipped whenever flag 16384 is set.
     */
    private void paintHud(){
        ImageRenderer g = TileSet.getRenderer();
        TileSet sprite = SpriteBank.sprites[15];
        int offX = 0;
        int offY = 0;
        int offRow = 0;
        // HUD slide-out offsets. Mode 3 phase 4 uses 6-phaseTicks, and mode 11 phase 5 uses
        // phaseTicks. Example: 2 in mode 3 gives offX = -44.
        if (this.gameState == 3 && this.phase == 4){
            offX = -11 * (6 - this.phaseTicks);
            offY = LayoutConstants.hudSlideY * (6 - this.phaseTicks);
            offRow = LayoutConstants.hudSlideX * (6 - this.phaseTicks);
        }else
        if (this.gameState == 11){
            int slideTicks = 0;
            if (this.phase == 5) slideTicks = this.phaseTicks;
            offX = slideTicks * -11;
            offY = LayoutConstants.hudSlideY * slideTicks;
            offRow = LayoutConstants.hudSlideX * slideTicks;
        }
        if (hasAnyFlag(this.goalType, 0x2000)){
            sprite.drawTile(0, offX - 1, 0, 0);
            // A negative scoreLag makes the shown score lag behind, rising by scoreLagStep per
            // frame. Once it passes 0, both are reset. Example: -300 at 50 per frame takes six
            // frames.
            if (this.scoreLag < 0){
                this.scoreLag += this.scoreLagStep;
                if (this.scoreLag > 0){
                    this.scoreLag = 0;
                    this.scoreLagStep = 0;
                }
                // мигание подсветки счёта
                if (this.animTick % 4 < 2){
                    g.setColor(0xFFCF00);
                }
                else g.setColor(0xFF6300);
                g.fillRect(32, 4, 55, 10);
            }
            Display2.drawNumber(this.score + this.scoreLag, offX + 33, 5);
            if (this.chainLength > 0){
                sprite.drawTile(this.chainLength % 6 + 3, -1, 0, 0);
                if (this.spawnAnimating) this.spawnSprite.draw(-1, 0);
                long counting = this.chainLength;
                char[] digits = String.valueOf(counting).toCharArray();
                TileSet scoreDigits = SpriteBank.sprites[18];
                // Below 100 an extra glyph 11 follows the digits, so it counts toward the width
                // being centred. The width of glyph 0 is used for every digit. Example: 7 counts
                // as 2 glyphs, so xPos = 13 - width.
                int maxDigits = digits.length + (counting < 100L ? 1 : 0);
                int halfDigits = maxDigits >> 1;
                int oddDigit = maxDigits % 2;
                // Widths are masked to 0..255.
                int digitWidth = scoreDigits.widths[0] & 0xff;
                // число центрируется около x = 13
                int xPos = 13 - (halfDigits * digitWidth + oddDigit * (digitWidth >> 1));
                for (int i = 0; i < digits.length; i++){
                    int ch = digits[i] - '0';
                    int charStep = scoreDigits.widths[ch] & 0xff;
                    scoreDigits.drawPiece(ch, xPos, 10, 0);
                    xPos += charStep;
                }
                if (counting < 100L){
                    scoreDigits.drawPiece(11, xPos, 10, 0);
                }
                // The fill starts at x 20, but the clip keeps only x 30 to 84. Example: energyBar
                // 50 gives 60 px, of which x 30 to 80 shows. The old clip is saved first and
                // restored after.
                int barWidth = this.energyBar * 12 / 10;
                int clipX = g.graphics.getClipX();
                int clipY = g.graphics.getClipY();
                int clipWidth = g.graphics.getClipWidth();
                int clipHeight = g.graphics.getClipHeight();
                g.setClip(30, 17, 54, 6);
                g.setColor(0xFF7800);
                g.fillRect(20, 17, barWidth, 6);
                g.setColor(0xFFF6D4);
                g.fillRect(20, 18, barWidth, 1);
                g.setColor(0xFFB757);
                g.fillRect(20, 19, barWidth, 3);
                g.setColor(0xFF7800);
                g.fillRect(20, 20, barWidth, 1);

                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
        else if (hasAnyFlag(this.goalType, 4)){ // боссы
            int leftFrame;
            int rightFrame;
            if (this.gameState == 3){
                this.scrollOffset = -4;
                leftFrame = 12;
                rightFrame = 14;
            }else
            if (rivalTurn){
                leftFrame = 12;
                rightFrame = 15;
                // The boss panel slides by 6 per frame toward -16 in rivalTurn and toward 7
                // otherwise. In mode 3 it is fixed at -4.
                if (this.scrollOffset > -16){
                    this.scrollOffset -= 6;
                }else{
                    this.scrollOffset = -16;
                }
            }
            else{
                leftFrame = 13;
                rightFrame = 14;
                if (this.scrollOffset < 7){
                    this.scrollOffset += 6;
                }else{
                    this.scrollOffset = 7;
                }
            }
            int leftX = 22 + this.scrollOffset;
            int rightX = 102 + this.scrollOffset;
            int firstNumberX = leftX + 20;
            int secondNumberX = rightX + 8;
            sprite.drawTile(leftFrame, leftX, 30, 0);
            sprite.drawTile(rightFrame, rightX, 30, 0);
            TileSet boss = SpriteBank.sprites[88];
            boss.drawTile(0, leftX, 30, 0);
            Display2.drawNumber(this.playerTiles, firstNumberX, 34);
            Display2.drawNumber(this.rivalTiles, secondNumberX, 34);

            // Only the first matching flag picks the second boss image. With none of them set,
            // sprite 88 is drawn again.
            if (hasAllFlags(this.goalType, 0x400)){
                boss = SpriteBank.sprites[89];
            }
            else if (hasAllFlags(this.goalType, 0x800)){
                boss = SpriteBank.sprites[90];
            }
            else if (hasAllFlags(this.goalType, 0x1000)){
                boss = SpriteBank.sprites[91];
            }
            boss.drawTile(0, rightX, 30, 0); // картинка босса
        }
        if (hasAllFlags(this.goalType, 8)){
            sprite.drawTile(2, LayoutConstants.scorePanelX + offRow, 0, 0);
            BitmapFactory.selectFont(Display2.fonts[0]);
            TileSet scoreIcon = SpriteBank.sprites[52];
            scoreIcon.drawTile(0, LayoutConstants.scoreIconX + offRow, 2, 0);

            String text = new StringBuffer().append(": ").append(this.movesMade).toString();
            Label movesLabel = new Label(new String(text));

            BitmapFactory.drawLabel(movesLabel, LayoutConstants.scoreTextX + offRow, 5, 20);
        }
        if (hasAllFlags(this.goalType, 0x40)){
            sprite.drawTile(1, offRow + 131, 0, 0);
            int firstStar = 45 + this.firstDropItem;

            for (int i = 0; i < this.dropItemCount; i++) {
                TileSet stars = SpriteBank.sprites[firstStar + i];
                // Bit i of collectedDropBits picks the lit or unlit frame for star i.
                if ((this.collectedDropBits & 1 << i) != 0){
                    stars.drawTile(9, offRow + 138, 4, 0);
                }else{
                    stars.drawTile(28, offRow + 138, 4, 0);
                }
            }
        }
        if (hasAllFlags(this.goalType, 512)){
            TileSet panel = SpriteBank.sprites[15];
            int slide = 0;
            BitmapFactory.selectFont(Display2.fonts[0]);
            int panelX = LayoutConstants.scorePanelX;
            // Modes 9, 10 and 12 place the panel 30 px plus the label width left of the right
            // edge. Other modes keep scorePanelX.
            if (this.goalType == 9){
                BitmapFactory.loadLabel(446, this.labelText);
                panelX = Display2.screenWidth - (BitmapFactory.measureLabel(this.labelText) + 30);
            }
            else if (this.goalType == 10){
                BitmapFactory.loadLabel(474, this.labelText);
                panelX = Display2.screenWidth - (BitmapFactory.measureLabel(this.labelText) + 30);
            }
            else if (this.goalType == 12){
                BitmapFactory.loadLabel(475, this.labelText);
                panelX = Display2.screenWidth - (BitmapFactory.measureLabel(this.labelText) + 30);
            }

            // One sixth of the distance, so six slide ticks move the panel all the way.
            int stepX = (LayoutConstants.panelRightX - panelX) / 6;
            if (this.gameState == 3 && this.phase == 4){
                slide = stepX * (6 - this.phaseTicks);
            }else
            if (this.gameState == 11){
                int slideTicks = 0;
                if (this.phase == 5) slideTicks = this.phaseTicks;
                slide = stepX * slideTicks;
            }
            panel.drawTile(2, panelX + slide, 0, 0);
            if (this.goalType == 9){
                Label counter = new Label(20, 0);
                counter.append(this.labelText);
                // The remaining count is never shown below 0.
                int remaining = this.goalCount - this.goalProgress > 0 ? this.goalCount - this.goalProgress : 0;
                counter.append(new Label(new StringBuffer().append(" ").append(remaining).toString()));
                BitmapFactory.drawLabel(counter, panelX + slide + 9, 3, 20);
            }else
            if (this.goalType == 11){
                TileSet itemSprite = SpriteBank.sprites[45 + this.goalItem];
                itemSprite.drawTile(0, panelX + slide + 8, 2, 0);
                // Progress is capped at the target, so it never reads above goalCount.
                int progress = this.goalProgress;
                if (progress > this.goalCount){
                    progress = this.goalCount;
                }
                String progressText = new StringBuffer().append(": ").append(progress).append(" / ").append(this.goalCount).toString();
                Label progressLabel = new Label(new String(progressText));
                BitmapFactory.drawLabel(progressLabel, LayoutConstants.scoreTextX + slide, 5, 20);
            }
            else if (this.goalType == 10){
                Label counter = new Label(20, 0);
                counter.append(this.labelText);
                int remaining = this.goalCount - this.goalProgress > 0 ? this.goalCount - this.goalProgress : 0;
                counter.append(new Label(new StringBuffer().append(" ").append(remaining).toString()));
                BitmapFactory.drawLabel(counter, panelX + slide + 9, 3, 20);
            }
            else if (this.goalType == 12){
                Label counter = new Label(20, 0);
                counter.append(this.labelText);
                int remaining = this.goalCount - this.goalProgress > 0 ? this.goalCount - this.goalProgress : 0;
                counter.append(new Label(new StringBuffer().append(" ").append(remaining).toString()));
                BitmapFactory.drawLabel(counter, panelX + slide + 9, 3, 20);
            }
        }

        if (hasAllFlags(this.goalType, 16384)){
            // число закрашенных звёзд убывает каждые 50 секунд
            short litStars = (short) (5L - (playTime / 1000L - 1L) / 50L);
            if (litStars < 1){
                litStars = 0;
            }
            int playing = 0;
            if (this.gameState == G_PLAYING){
                playing = 1;
            }
            // True in the last 5 s of each 50 s window, and then only on alternate 250-unit phases
            // of bonusEnergy. It takes effect only in gameState 4.
            boolean warning = playTime / 1000L % 50L >= 45L && (this.bonusEnergy / 125L & 2L) == 0L;
            int blink = playing & (warning ? 1 : 0);

            sprite.drawTile(16, offRow + 101, 4, 0);
            if (blink == 0 || litStars == 0){
                Display2.drawText(timeLabel.toString(), offRow + 126, 22);
            }

            TileSet stars = SpriteBank.sprites[6];
            for (int i = 0; i < 5; i++) {
                stars.drawTile(4, offRow + 105 + i * 14, 7, 0);
                if (i < litStars){ // сколько закрашено
                    stars.drawTile(5, offRow + 105 + i * 14, 7, 0);
                }
                // Covers the star about to be lost so that it blinks. The time text blinks with it
                // unless no stars are left.
                if (i == litStars - 1 && blink != 0){
                    stars.drawTile(4, offRow + 105 + i * 14, 7, 0);
                }
            }

            sprite = SpriteBank.sprites[16];
            sprite.drawTile(0, LayoutConstants.timerBarX, LayoutConstants.timerBarY + offY, 0);
            // Maps bonusEnergy onto 84 px drawn in 2 px segments, so at most 42 segments.
            // timeLimit must be nonzero or the long division throws. Example: 30000 of 60000 gives
            // 42 px, which is 21 segments.
            int fillWidth = (int) (bonusEnergy * 84L / timeLimit);
            if (fillWidth < 0) fillWidth = 0;
            if (fillWidth > 0){
                int steps = fillWidth >> 1;
                int fillFrame;
                // Below 5000, outside mode 3, the fill alternates to frame 20; doubleLayer records
                // which frame is in use.
                if (this.gameState != 3 && bonusEnergy - 5000L < 0L && (bonusEnergy / 125L & 2L) == 0L){
                    fillFrame = 20;
                    this.doubleLayer = true;
                }else{
                    fillFrame = 18;
                    this.doubleLayer = false;
                }
                int fillX = LayoutConstants.timerBarX + 10;
                int fillY = LayoutConstants.timerBarY + 4 + offY;
                for (int segment = 0; segment < steps; segment++){
                    sprite.drawTile(fillFrame, fillX, fillY, 0);
                    fillX += 2;
                }
                // The bonus part is drawn leftward from the fill end over its own share, plus one
                // extra segment.
                if (this.recentEnergy > 0L){
                    int bonusX = fillX;
                    int bonusWidth = (int) (this.recentEnergy * 84L / timeLimit);
                    if (bonusWidth < 0) bonusWidth = 0;
                    int bonusSegments = (bonusWidth >> 1) + 1;
                    for (int segment = 0; segment < bonusSegments; segment++){
                        sprite.drawTile(19, bonusX, fillY, 0);
                        bonusX -= 2;
                    }
                }
            }
            return;
        }
        if (hasAllFlags(this.goalType, 128)){
            this.drawHud();
        }
    }

   private void drawHud() {
      ImageRenderer g = TileSet.getRenderer();
      TileSet sp = SpriteBank.sprites[16];
      int dy = 0;
      // Vertical HUD offset. In mode 3, phase 4 it reaches 0 when phaseTicks is 6. In mode 11 it
      // grows with phaseTicks during phase 5.
      if (this.gameState == 3 && this.phase == 4) {
         dy = LayoutConstants.hudSlideY * (6 - this.phaseTicks);
      } else if (this.gameState == 11) {
         int offset = 0;
         if (this.phase == 5) {
            offset = this.phaseTicks;
         }

         dy = LayoutConstants.hudSlideY * offset;
      }

      sp.drawTile(0, LayoutConstants.timerBarX, LayoutConstants.timerBarY + dy, 0);
      // Number of 7 px bar segments still filled. segmentTime must not be zero or this long
      // division throws ArithmeticException.
      int filled = (int)((this.timeLimit - this.elapsedTime) / this.segmentTime);
      if (this.freezeStage == 1) {
         TileSet sprite;
         (sprite = SpriteBank.sprites[13]).drawTile(0, LayoutConstants.barX, LayoutConstants.barY, 0);

         int i;
         for(i = 0; i < filled; ++i) {
            sprite.drawTile(1, LayoutConstants.timerBarX + 10 + i * 7, LayoutConstants.timerBarY + 4 + dy, 0);
         }

         if (this.segmentState == 2L) {
            sprite.drawTile(1, LayoutConstants.timerBarX + 10 + filled * 7, LayoutConstants.timerBarY + 4 + dy, 0);
         }

         int length;
         // Bar shrinks linearly from 84 px at freezeTime 0 to 0 px at 30000. freezeTime 15000 gives 42
         // px. Larger values would go negative, so they are clamped to 0.
         if ((length = (int)(84L - this.freezeTime * 84L / 30000L)) < 0) {
            length = 0;
         }

         g.setColor(0);
         g.fillRect(LayoutConstants.timerBarX + 10, LayoutConstants.timerBarY + 18, 86, 4);
         // (freezeTime / 125 & 2) flips every 250 units, so the bar is steady while freezeTime is
         // below 20000 and blinks on and off for 250 units each above it.
         if (30000L - this.freezeTime > 10000L || 30000L - this.freezeTime < 10000L && (this.freezeTime / 125L & 2L) == 0L) {
            g.setColor(3715811);
            g.fillRect(LayoutConstants.timerBarX + 10 + 1, LayoutConstants.timerBarY + 18 + 1, length, 2);
         }

         // Cutscene stage 1 returns here, so the flash, the doubleLayer update and the hard mode
         // bar are skipped for that frame.
         return;
      } else {
         if (this.freezeStage == 2) {
            this.freezeEndSprite.draw(LayoutConstants.barX, LayoutConstants.barY);
         }

         int idleAnim = 2;
         int dangerAnim = 3;
         if (this.segmentState == 0L) {
            idleAnim = 2;
            dangerAnim = 2;
         } else if (filled < this.timeLimit / this.segmentTime / 4L) {
            idleAnim = 4;
            dangerAnim = 5;
            if ((this.elapsedTime / 125L & 2L) == 0L) {
               sp.drawTile(1, LayoutConstants.timerBarX, LayoutConstants.timerBarY + dy, 0);
            }
         }

         if (this.flashTimer > 0) {
            if (this.flashTimer == 1) {
               g.setColor(15852615);
            } else if (this.flashTimer == 2) {
               g.setColor(16750848);
            } else if (this.flashTimer == 3) {
               g.setColor(6697216);
            }

            // Heights for flashTimer 3, 2 and 1 are 3, 5 and 11 px, so the flash grows as the
            // timer counts down. The band stays centred on timerBarY + 9.
            int h = 11 / this.flashTimer;
            g.fillRect(LayoutConstants.timerBarX + 10 - 1, LayoutConstants.timerBarY + 4 + 5 - h / 2 - 1, 86, h);
            --this.flashTimer;
         }

         // doubleLayer follows the same 250 unit blink, driven by lowTimeElapsed.
         if (this.lowTimeState == 1 && (this.lowTimeElapsed / 125L & 2L) == 0L) {
            this.doubleLayer = true;
         } else {
            this.doubleLayer = false;
         }

         int i;
         for(i = 0; i < filled; ++i) {
            if (i == filled - 1 && this.segmentState == 2L) {
               sp.drawTile(dangerAnim, LayoutConstants.timerBarX + 10 + i * 7, LayoutConstants.timerBarY + 4 + dy, 0);
            } else {
               sp.drawTile(idleAnim, LayoutConstants.timerBarX + 10 + i * 7, LayoutConstants.timerBarY + 4 + dy, 0);
            }
         }

         if (this.segmentState == 2L) {
            this.segmentSprite.draw(LayoutConstants.timerBarX + 10 + filled * 7, LayoutConstants.timerBarY + 4 + dy);
         }

         if (this.hintsActive) {
            int length;
            // Same bar as in cutscene stage 1, driven by idleTime and drawn one pixel higher.
            if ((length = (int)(84L - this.idleTime * 84L / 30000L)) < 0) {
               length = 0;
            }

            g.setColor(0);
            g.fillRect(LayoutConstants.timerBarX + 10, LayoutConstants.timerBarY + 18 - 1, 86, 4);
            if (30000L - this.idleTime > 10000L || 30000L - this.idleTime < 10000L && (this.idleTime / 125L & 2L) == 0L) {
               g.setColor(3715811);
               g.fillRect(LayoutConstants.timerBarX + 10 + 1, LayoutConstants.timerBarY + 18, length, 2);
            }

         }
      }
   }

   private void drawCursor() {
      // The cursor is drawn only while lastRound is -1 or 0.
      if (this.lastRound == -1 || this.lastRound == 0) {
         int x;
         int y;
         int dx;
         int dy;
         if (this.dragInvalid && this.cursorFrame == 0) {
            dx = 0;
            dy = 0;
            if (this.dragDirection == 3) {
               dx = 1;
            } else if (this.dragDirection == 2) {
               dx = -1;
            }

            if (this.dragDirection == 4) {
               dy = 1;
            } else if (this.dragDirection == 1) {
               dy = -1;
            }

            // An invalid drag moves the cursor half a cell (9 px of the 18 px cell) toward the
            // drag direction: 3 right, 2 left, 4 down, 1 up.
            x = boardOriginX + this.lastCursorCol * 18 + dx * 9;
            y = boardOriginY + this.lastCursorRow * 18 + dy * 9;
         } else {
            x = boardOriginX + this.cursorCol * 18 + this.deltaX;
            y = boardOriginY + this.cursorRow * 18 + this.deltaY;
            // Drag offsets apply for one frame only and are reset together with dragStep.
            if (this.deltaX != 0 || this.deltaY != 0) {
               this.deltaX = 0;
               this.deltaY = 0;
               this.dragStep = 0;
            }
         }

         TileSet sprite = SpriteBank.sprites[17];
         byte frame = 1;
         // Frame choice: playPhase 1 or 2 gives 6 while time is frozen, 4 on an invalid drag, otherwise
         // 0. playPhase 6 gives 5, and every other value gives 1.
         if (this.playPhase != 1 && this.playPhase != 2) {
            if (this.playPhase == 6) {
               frame = 5;
            }
         } else if (this.timeFrozen) {
            frame = 6;
         } else if (this.dragInvalid) {
            frame = 4;
         } else {
            frame = 0;
         }

         // This branch draws a static frame and leaves cursorFrame unchanged.
         if (this.playPhase == 6 && this.dragStep != 2) {
            this.dragInvalid = false;
            sprite.drawTile(6, x, y, 0);
         } else {
            // When the cursor animation has played its last frame: an invalid drag holds on the
            // last frame and clears its flag, frame 5 holds on its last frame and marks the cell,
            // and any other frame loops back to 0.
            if (this.cursorFrame >= sprite.getSeqPieceCount(frame)) {
               if (this.dragInvalid) {
                  this.dragInvalid = false;
                  this.cursorFrame = (byte)(sprite.getSeqPieceCount(frame) - 1);
               } else if (frame == 5) {
                  this.cursorFrame = (byte)(sprite.getSeqPieceCount(frame) - 1);
                  // Empty cells (-1) and cells carrying attribute 32 are not marked, though the
                  // score bonus below is still given.
                  if (this.cellData[this.cursorRow][this.cursorCol] != -1 && !hasAllAttrs(this.cellData[this.cursorRow][this.cursorCol], 32)) {
                     this.selectedCol = -1;
                     this.selectedRow = -1;

                     // All row masks are cleared first so the cursor cell ends up as the only
                     // marked cell.
                     for(dx = 0; dx < this.rowCount; ++dx) {
                        this.rowMasks[dx] = 0;
                     }

                     this.cellFlags[this.cursorRow][this.cursorCol] |= 16;
                     // Each row mask keeps one bit per column in an int, so this marking only
                     // holds for boards of up to 32 columns.
                     this.rowMasks[this.cursorRow] |= 1 << this.cursorCol;
                     Particle particle;
                     (particle = new Particle()).configure(5, 12, boardOriginX + this.cursorCol * 18, boardOriginY + this.cursorRow * 18, 0, 0, 0);
                     addItemFirst(particle);
                     this.cells[this.cursorRow][this.cursorCol].animator.start();
                     this.setPhase(3);
                  }

                  if (Display2.isVibrationOn()) {
                     Display2.vibrate(200);
                  }

                  // Resetting dragStep sends the next frame into the static branch above while
                  // playPhase stays 6, so the marking below runs only once per finished
                  // animation.
                  this.dragStep = 0;
               } else {
                  this.cursorFrame = 0;
               }
            }

            if (rivalTurn && this.hasRival()) {
               // Debug frames sit 7 frames after the normal ones in the same sprite.
               frame = (byte)(frame + 7);
            }

            sprite.drawSeqPiece(frame, this.cursorFrame, x, y);
            ++this.cursorFrame;
         }
      }
   }

   // Returns a new text holding text followed by a space and number.
   private static Label appendNumber(Label text, int number) {
      Label suffix = new Label(new StringBuffer().append(" ").append(number).toString());
      int length = text.length() + suffix.length();
      Label result = new Label(length, 0);
      result.append(text);
      result.append(suffix);
      return result;
   }

   private void drawResults(ImageRenderer g) {
      g.setColor(1969920);
      g.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
      Display2.drawFrame(true);
      BitmapFactory.selectFont(Display2.fonts[0]);
      int rowH = BitmapFactory.getFontHeight() + 1;
      int headerH = BitmapFactory.getFontHeight() + 3;
      int panelW = Display2.screenWidth - 8;
      int centerX = Display2.screenWidth >> 1;
      int boxH;
      // boxH first holds the height left between a 31 px top and 19 px bottom margin minus the
      // content height resultsHeight. boxY centres the block in it. With screenHeight 320 and
      // resultsHeight 100 that is 170, and boxY is 116. boxH is then reused as the running y.
      int boxY = 31 + ((boxH = Display2.screenHeight - 31 - 19 - this.resultsHeight) >> 1);
      if (this.mode == 2) {
         boxH = 31;
      } else {
         boxH = boxY;
      }

      TileSet sprite = SpriteBank.sprites[7];
      Display2.drawRepeated(7, 16, panelW, true, 4, boxH);
      sprite.drawTile(15, 5, boxH, 1);
      sprite.drawTile(15, 4 + panelW - 1, boxH, 0);
      boxH += sprite.getTileHeight(16, 0);
      g.setColor(10457907);
      g.fillRect(4, boxH, panelW, headerH);
      BitmapFactory.drawLabel(this.levelTitle, centerX, boxH + 3, 17);
      boxH += headerH;
      Display2.drawRepeated(7, 16, panelW, true, 4, boxH);
      sprite.drawTile(15, 5, boxH, 1);
      sprite.drawTile(15, 4 + panelW - 1, boxH, 0);
      boxH += sprite.getTileHeight(16, 0);
      int panelH;
      if (this.mode == 2) {
         Display2.drawScrollList(g, 4, boxH, panelW, panelH = 120, this.textLines, -1, this.puzzleResultTextId, 0, 4078103, 4078103, 1, false, -1, true, false);
         int rightX = 4 + panelW - sprite.getTileWidth(17);
         Display2.drawRepeated(7, 17, panelH, false, 4, boxH);
         Display2.drawRepeated(7, 17, panelH, false, rightX, boxH);
         boxH += panelH;
         Display2.drawRepeated(7, 16, panelW, true, 4, boxH);
         sprite.drawTile(15, 5, boxH, 1);
         sprite.drawTile(15, 4 + panelW - 1, boxH, 0);
      } else {
         int count = 0;
         int lastTopEntry;
         if (this.mode == 3) {
            lastTopEntry = 0;
         } else {
            lastTopEntry = 3;
         }

         // Mode 3 draws only entry 0 before the stars, other modes draw entries 0 to 3. The rest
         // are drawn after the stars starting at lastTopEntry + 1. A value of -1 hides an entry.
         for(count = 0; count <= lastTopEntry; ++count) {
            if (labelValues[count] != -1) {
               if (this.mode == 3 && count == 0) {
                  this.labelText = new Label(new StringBuffer().append(BitmapFactory.loadLabel(484, (Label)null).toString()).append(this.timeLabel).toString());
                  g.setColor(10457907);
                  g.fillRect(4, boxH, panelW, rowH);
                  int textX = centerX - (BitmapFactory.measureLabel(this.labelText) >> 1);
                  BitmapFactory.loadLabel(484, this.labelText);
                  BitmapFactory.drawLabel(this.labelText, textX, boxH, 20);
                  int valueX = textX + BitmapFactory.measureLabel(this.labelText) + 2;
                  Display2.drawText(this.timeLabel.toString(), valueX, boxH + 4);
                  boxH += rowH;
               } else if (count == 3) {
                  this.labelText = new Label(new StringBuffer().append(BitmapFactory.loadLabel(labelIds[count], (Label)null).toString()).append(labelValues[count]).toString());
                  g.setColor(10457907);
                  g.fillRect(4, boxH, panelW, rowH);
                  int textX = centerX - (BitmapFactory.measureLabel(this.labelText) >> 1);
                  BitmapFactory.loadLabel(labelIds[count], this.labelText);
                  BitmapFactory.drawLabel(this.labelText, textX, boxH, 20);
                  int valueX = textX + BitmapFactory.measureLabel(this.labelText) + 2;
                  // Entry 3 shows its stored value plus totalOffset.
                  Display2.drawNumber(labelValues[count] + this.totalOffset, valueX, boxH + 4);
                  boxH += rowH;
               } else {
                  BitmapFactory.loadLabel(labelIds[count], this.labelText);
                  Label line = appendNumber(this.labelText, labelValues[count]);
                  g.setColor(6905896);
                  g.fillRect(4, boxH, panelW, rowH);
                  BitmapFactory.drawLabel(line, centerX, boxH, 17);
                  boxH += rowH;
               }
            }
         }

         g.setColor(6905896);
         g.fillRect(4, boxH, panelW, headerH);
         TileSet star = SpriteBank.sprites[6];
         // Five stars 19 px apart span 95 px and are centred in the panel. The shift binds looser
         // than the minus, so this is (panelW - 95) / 2.
         int starX = 4 + (panelW - 95 >> 1);

         for(count = 0; count < 5; ++count) {
            star.drawTile(4, starX, boxH + 3, 0);
            starX += 19;
         }

         starX = 4 + (panelW - 95 >> 1);
         short rating;
         // The clip width grows by step/16 each frame, so the earned stars appear over about 16
         // frames. With rating 3, step is 76, the clip grows 4 px per frame and the 57 px of stars
         // are fully shown after about 15 frames.
         int step = ((rating = Display2.lastRating) + 1) * 19;
         panelH = star.getTileHeight(5, 0);
         // the clip width grows each frame so the earned stars are revealed gradually
         g.setClip(starX, boxH + 3, this.starClipWidth, panelH);
         this.starClipWidth += step >> 4;

         for(count = 0; count < rating; ++count) {
            star.drawTile(5, starX, boxH + 3, 0);
            starX += 19;
         }

         g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
         boxH += headerH;
         Display2.drawRepeated(7, 18, panelW, true, 4, boxH);
         boxH += sprite.getTileHeight(18, 0);
         if (this.mode == 3) {
            BitmapFactory.loadLabel(labelIds[0], this.labelText);
            Label line = appendNumber(this.labelText, labelValues[0]);
            g.setColor(4078103);
            g.fillRect(4, boxH, panelW, rowH);
            BitmapFactory.drawLabel(line, centerX, boxH, 17);
            boxH += rowH;
         }

         for(count = lastTopEntry + 1; count < labelValues.length; ++count) {
            if (labelValues[count] != -1 && (count != 10 || this.isShopAvailable())) {
               BitmapFactory.loadLabel(labelIds[count], this.labelText);
               Label line;
               // Entries 5 and 7 hold string ids rather than numbers, so their value is loaded as
               // text.
               if (count != 7 && count != 5) {
                  line = appendNumber(this.labelText, labelValues[count]);
               } else {
                  Label valueText = new Label();
                  BitmapFactory.loadLabel(labelValues[count], valueText);
                  line = new Label(this.labelText.length() + valueText.length() + 1, 0);
                  line.append(this.labelText);
                  line.append(" ");
                  line.append(valueText);
               }

               g.setColor(4078103);
               g.fillRect(4, boxH, panelW, rowH);
               BitmapFactory.drawLabel(line, centerX, boxH, 17);
               boxH += rowH;
            }
         }

         int sideH = this.resultsHeight - headerH - 10;
         int sideY = boxY + headerH + (sprite.getTileHeight(16, 0) << 1);
         int rightX = 4 + panelW - sprite.getTileWidth(17);
         Display2.drawRepeated(7, 17, sideH, false, 4, sideY);
         Display2.drawRepeated(7, 17, sideH, false, rightX, sideY);
         Display2.drawRepeated(7, 16, panelW, true, 4, boxH);
         sprite.drawTile(15, 5, boxH, 1);
         sprite.drawTile(15, 4 + panelW - 1, boxH, 0);
         Display2.drawInfo();
      }

      if (this.confirmType == 9) {
         this.drawConfirmDialog(g, 9);
      }

   }

   private void drawOverlay(ImageRenderer g) {
      if (this.actionType != 0) {
         g.setColor(this.bandColor);
         // Band of height bandHeight centred vertically at (screenHeight - bandHeight) / 2.
         g.fillRect(0, Display2.screenHeight - this.bandHeight >> 1, Display2.screenWidth, this.bandHeight);
         BitmapFactory.selectFont(Display2.fonts[3]);
         if (this.bannerTextId != -1) {
            BitmapFactory.loadLabel(this.bannerTextId, this.labelText);
            BitmapFactory.drawWrapped(this.labelText, this.bannerLines, 1, this.bannerLineCount, this.bannerX, (Display2.screenHeight - BitmapFactory.getFontHeight() * this.bannerLineCount >> 1) - 1, 1);
         }

         if (this.actionPhase == 1 && this.bannerSubTextId != -1) {
            int y = (Display2.screenHeight >> 1) + (Display2.screenHeight >> 2);
            g.setColor(1708040);
            g.fillRect(0, y, Display2.screenWidth, 21);
            g.setColor(2758406);
            g.fillRect(-5, y, Display2.screenWidth + 5, 21);
            y += 2;
            BitmapFactory.selectFont(Display2.fonts[0]);
            BitmapFactory.loadLabel(this.bannerSubTextId, this.labelText);
            BitmapFactory.drawLabel(this.labelText, Display2.screenWidth >> 1, y, 17);
         }
      }

   }

   private void setScreen(int index) {
      this.bannerKey = -1;
      this.bannerTextId = -1;
      this.bannerIndex = index;
      switch(index) {
      case 0:
         Display2.playSound((short)10, 1);
         this.bannerTextId = 40;
         this.bannerStyle = 3;
         this.bannerSubTextId = -1;
         break;
      case 1:
         Display2.playSound((short)6, 1);
         this.bannerTextId = 599;
         this.bannerSubTextId = 49;
         this.bannerStyle = 3;
         break;
      case 2:
         this.bannerTextId = 41;
         this.bannerStyle = 3;
         this.bannerSubTextId = -1;
         break;
      case 3:
         Display2.playSound((short)6, 1);
         this.bannerStyle = 3;
         this.bannerTextId = 42;
         this.bannerSubTextId = 50;
         break;
      case 4:
         this.bannerStyle = 1;
         this.bannerTextId = 602;
         this.bannerSubTextId = -1;
         break;
      case 5:
         this.bannerStyle = 1;
         this.bannerTextId = 603;
         this.bannerSubTextId = -1;
         break;
      case 6:
         this.bannerStyle = 3;
         this.bannerTextId = 600;
         this.bannerSubTextId = -1;
      }

      // An index outside 0 to 6 leaves bannerTextId at -1, so no text is laid out and no action
      // starts.
      if (this.bannerTextId > 0) {
         BitmapFactory.selectFont(Display2.fonts[3]);
         this.bannerLines = BitmapFactory.wrapText(BitmapFactory.loadLabel(this.bannerTextId, this.labelText), null, LayoutConstants.panelWidth - 10, (short)Label.LINE_BREAK);
         // The first entry of the layout result is the line count, which drawOverlay uses to
         // centre the text block.
         this.bannerLineCount = this.bannerLines[0];
         this.setAction(1, 0);
      }

   }

   private void drawOptionList(ImageRenderer g, int[] ids, int selected, int titleId) {
      BitmapFactory.selectFont(Display2.fonts[0]);
      int count = ids.length;
      int rowH = BitmapFactory.getFontHeight() + 2;
      // Two extra rows hold the title and padding. With 3 items and rowH 14 the list is 70 px
      // high, centred on screen.
      int listH = (count + 2) * rowH;
      int top = Display2.screenHeight - listH >> 1;
      g.setColor(1708040);
      g.fillRect(0, top, Display2.screenWidth, listH);
      g.setColor(11769119);
      g.fillRect(0, top, Display2.screenWidth, rowH);
      g.setColor(11769119);
      g.drawRect(-2, top, Display2.screenWidth + 2, listH);
      BitmapFactory.selectFont(Display2.fonts[0]);
      BitmapFactory.loadLabel(titleId, this.panelText);
      BitmapFactory.drawLabel(this.panelText, Display2.screenWidth >> 1, top, 17);
      int itemY = top + rowH + (rowH >> 1);
      Label itemText = new Label("");

      for(int i = 0; i < count; ++i) {
         if (selected == i) {
            g.setColor(10368552);
            g.fillRect(0, itemY + i * rowH + 2, Display2.screenWidth, rowH);
         }

         BitmapFactory.loadLabel(ids[i], itemText);
         Label line;
         // Identity comparison: only the menuLabels array itself gets on/off suffixes, not another
         // array with the same ids.
         if (ids == this.menuLabels) {
            line = new Label(20, 0);
            Label status;
            if (ids[i] == 23) {
               status = new Label("");
               BitmapFactory.loadLabel(Display2.isAudioOn() ? 26 : 27, status);
               line.append(itemText);
               line.append(status);
            } else if (ids[i] == 24) {
               status = new Label("");
               BitmapFactory.loadLabel(Display2.isVibrationOn() ? 26 : 27, status);
               line.append(itemText);
               line.append(status);
            } else if (ids[i] == 476) {
               status = new Label("");
               BitmapFactory.loadLabel(Display2.isHintsOn() ? 26 : 27, status);
               line.append(itemText);
               line.append(status);
            }

            BitmapFactory.drawLabel(line, Display2.screenWidth >> 1, itemY + i * rowH + 2, 5);
         } else {
            BitmapFactory.drawLabel(itemText, Display2.screenWidth >> 1, itemY + i * rowH + 2, 17);
         }
      }

   }

   private void drawSettingsList(ImageRenderer g, String[] items, int selected) {
      BitmapFactory.selectFont(Display2.fonts[0]);
      int count = items.length;
      int rowH = BitmapFactory.getFontHeight() + 2;
      int listH = (count + 2) * rowH;
      int top = Display2.screenHeight - listH >> 1;
      int itemY = top + (rowH >> 1);
      g.setColor(1708040);
      g.fillRect(0, top - rowH, Display2.screenWidth, listH);
      g.setColor(11769119);
      g.drawRect(-5, top - rowH, Display2.screenWidth + 5, listH);
      g.drawLine(0, itemY, Display2.screenWidth, itemY);
      String header = new StringBuffer().append("M : ").append(this.mode).append("   R : ").append(this.region).append("   L : ").append(this.level).toString();
      BitmapFactory.drawLabel(new Label(header), Display2.screenWidth >> 1, itemY - rowH, 17);

      for(int i = 0; i < count; ++i) {
         if (selected == i) {
            g.setColor(10368552);
            g.fillRect(0, itemY + i * rowH + 2, Display2.screenWidth, rowH);
         }

         String text = items[i];
         if (i == 0) {
            // Items 0 and 3 get an ON/OFF suffix from oneMoveWin and timerStopped.
            text = new StringBuffer().append(text).append(oneMoveWin ? " : ON" : " : OFF").toString();
         }

         if (i == 3) {
            text = new StringBuffer().append(text).append(timerStopped ? " : ON" : " : OFF").toString();
         }

         BitmapFactory.drawLabel(new Label(text), Display2.screenWidth >> 1, itemY + i * rowH + 2, 17);
      }

   }

   private static Particle getNext(Particle item) {
      // An item with both links null counts as not being in a list. The last item of a list
      // returns null.
      if (item.next == null && item.previous == null) {
         throw new IllegalArgumentException("ListItem: getNext from item not in list");
      } else {
         return item.next;
      }
   }

	private void processItems() {
		Particle next = itemHead.next;
		while (next != null) {
			Particle item = next;
			switch (next.kind) {
			case 1:
				item.timer++;
				if (item.mode == 0) {
					item.sprite.update();
					item.fixedX += item.velocityX;
					// Horizontal motion starts at once, but vertical motion waits until after the
					// fourth tick.
					if (item.timer > 4) {
						item.fixedY += item.velocityY;
					}
					if (!item.sprite.alive) {
						item.active = false;
					}
				}
				break;

			case 2:
				item.sprite.update();
				if (!item.sprite.alive) {
					item.active = false;
				}
				break;

			case 3:
				item.timer++;
				if (item.mode == 1) {
					item.sprite.update();
					item.fixedX += item.velocityX;
					item.fixedY += item.velocityY;
					// The second update runs this animation two frames per tick.
					item.sprite.update();
					if (!item.sprite.alive) {
						item.timer = 0;
						item.mode = 2;
						item.animData = SpriteBank.sprites[45 + item.param];
						item.sprite.play(SpriteBank.sprites[45 + item.param], 5, true, false);
						item.shadow = new Sprite();
						item.shadow.play(SpriteBank.sprites[79], 1, true,
								false);
						// 35328 >> 8 is 138 and 1024 >> 8 is 4, the same point the kind-4 items in
						// finishItem use.
						item.fixedX = 35328;
						item.fixedY = 1024;
					}
				} else if (item.mode == 2) {
					item.sprite.update();
					item.shadow.update();
					if (!item.sprite.alive) {
						item.active = false;
					}
				}
				break;

			case 4:
				item.sprite.update();
				if (!item.sprite.alive) {
					item.active = false;
				}
				break;

			case 5:
				item.sprite.update();
				if (!item.sprite.alive) {
					item.active = false;
				}
				break;

			case 6:
				item.sprite.update();
				if (!item.sprite.alive) {
					item.timer++;
					// The sequence restarts until it has ended at least 8 times and velocityY is
					// 0. A nonzero velocityY keeps it looping.
					if (item.timer >= 8 && item.velocityY == 0) {
						item.active = false;
					} else {
						item.sprite.play(
								SpriteBank.sprites[item.resourceIndex], item.animSeq, true, false);
					}
				}
				break;

			case 7:
				item.timer++;
				// velocityY is in 1/256 pixel units while fixedY is in whole pixels. Starting from
				// 0, the rise per tick is 0, 1, 1, 2, and so on.
				item.velocityY += 156;
				item.fixedY -= item.velocityY >> 8;
				if (item.timer >= 10) {
					item.active = false;
				}
				break;

			case 8:
				item.sprite.update();
				if (!item.sprite.alive) {
					item.active = false;
				}
				break;

			case 9:
				item.sprite.update();
				if (!item.sprite.alive) {
					item.active = false;
				}
				break;

			case 10:
				item.sprite.update();
				if (!item.sprite.alive) {
					item.active = false;
				}
				break;

			case 11:
				item.timer++;
				item.fixedX += item.velocityX;
				item.fixedY += item.velocityY;
				if (item.timer >= 7) {
					item.active = false;
				}
				break;

			case 12:
				item.timer++;
				if (item.mode == 0) {
					item.sprite.update();
					item.fixedX += item.velocityX;
					if (item.timer > 4) {
						item.fixedY += item.velocityY;
					}
					if (!item.sprite.alive) {
						item.active = false;
					}
				}
				break;

			case 13:
				item.sprite.update();
				if (!item.sprite.alive) {
					item.active = false;
				}
				break;

			case 14:
				item.sprite.update();
				if (!item.sprite.alive) {
					item.active = false;
				}
				break;

			case 15:
				item.sprite.update();
				item.timer++;
				if (item.mode == 0) {
					if (!item.sprite.alive) {
						item.timer = 0;
						item.mode = 1;
						item.sprite.play(SpriteBank.sprites[81], 1, true,
								false);
					}
				} else if (item.mode == 1) {
					if (!item.sprite.alive) {
						item.timer = 0;
						item.mode = 2;
						item.sprite.play(SpriteBank.sprites[81], 2, true,
								false);
					}
				} else if (item.mode == 2 && !item.sprite.alive) {
					item.active = false;
				}
				break;

			case 16:
				item.sprite.update();
				if (!item.sprite.alive) {
					item.active = false;
				}
				break;
			}
			// The successor is fetched before finishItem runs, because unlinking clears item.next and
			// the walk would otherwise stop at the first finished item.
			next = getNext(next);
			if (!item.active) {
				// Items that finishItem inserts go in right after the sentinel, which is behind
				// the cursor, so they are first processed on the next call.
				finishItem(item);
			}
		}

	}

	/**
	 * True if any live item has kind 15.
	 */
	public static boolean containsType15Item(int obj) {
		Particle item = itemHead.next;
		for (; item != null; item = item.next) {
			if (item.kind == 15) {
				return true;
			}
		}

		return false;
	}

	// Applies the effect of a finished item, then unlinks it from the list
	private void finishItem(Particle item) {
		Particle star = null;
		if (item.kind == 1) {
			coins++;
			if ((optionFlags & 4096) != 0 && (activeFlags & 4096) == 0) {
				openBubble(4096, false);
			}
		} else if (item.kind == 3) {
			// Shift binds looser than minus, so this sets bit (param - firstDropItem); for example, param
			// 47 with firstDropItem 45 sets bit 2.
			collectedDropBits |= 1 << item.param - firstDropItem;
			int firstStar = 45 + firstDropItem;
			// Every set bit below dropItemCount spawns a kind-4 item, so bits set by earlier finishes
			// are spawned again each time.
			for (int bit = 0; bit < dropItemCount && collectedDropBits > 0; bit++) {
				if ((collectedDropBits & 1 << bit) != 0) {
					star = new Particle();
					star.configure(4, firstStar + bit, 138, 4, 0, 0, 7);
					addItemFirst(star);
				}
			}

			// 15 means bits 0 to 3 are all set and no higher bit is.
			if (collectedDropBits == 15) {
				showItemMessage(532, Display2.screenHeight >> 1);
			}
		} else if (item.kind == 6) {
			hintsShown = false;
			if (!hintsActive) {
				idleTime = 0;
			}
		} else if (item.kind == 9) {
			cells[item.velocityX][item.velocityY].animator.start(true);
		} else if (item.kind == 11) {
			int bonus = bonusScore;
			score += bonus;
			scoreLag = -bonus;
			// scoreLagStep is the bonus divided by 16; for example, 40 gives 2.
			scoreLagStep = bonus >> 4;
			bonusScore = 0;
		} else if (item.kind == 12) {
			if (mode == 3) {
				bonusEnergy += 1500L;
				recentEnergy += 1500L;
				// The added 1500 is capped at timeLimit, while recentEnergy keeps the full amount.
				if (bonusEnergy > timeLimit) {
					bonusEnergy = timeLimit;
				}
			} else {
				elapsedTime -= 3000L;

				lowTimeState = 3;
				// Subtracting 3000 is floored at 0.
				if (elapsedTime < 0L) {
					elapsedTime = 0L;
				}
			}
		}

		// A linked item always has a previous, since the sentinel heads the list. An item with
		// neither link is rejected.
		if (item.next == null && item.previous == null) {
			throw new IllegalArgumentException(
					"ListItem: remove item not in a list");
		} else {
			if (item.next != null) {
				item.next.previous = item.previous;
			}

			item.previous.next = item.next;
			// Clearing both links lets the item pass the addItemFirst check again.
			item.next = null;
			item.previous = null;
			return;
		}
	}

	/**
	 * Applies every item's finish effect and empties the list.
	 */
	private void finishAllItems() {
		Particle next = itemHead.next;
		while (next != null) {
			Particle item = next;
			next = getNext(next);
			finishItem(item);
		}

	}

	/**
	 * The item must not already be linked. It becomes the first entry after the sentinel.
	 */
	static void addItemFirst(Particle item) {
		if (item.next != null || item.previous != null) {
			throw new IllegalArgumentException(
					"DoublyLinkedList: addFirst item already in list");
		} else {
			item.next = itemHead.next;
			if (item.next != null) {
				item.next.previous = item;
			}

			item.previous = itemHead;
			itemHead.next = item;
			return;
		}
	}

	private static void drawItems() {
		Particle listItem = itemHead.next;
		for (; listItem != null; listItem = getNext(listItem)) {
			switch (listItem.kind) {
			case 2:
				listItem.sprite.draw(listItem.fixedX, listItem.fixedY);
				break;

			case 10:
				listItem.sprite.draw(listItem.fixedX, listItem.fixedY);
				break;

			case 16:
				listItem.sprite.draw(listItem.fixedX, listItem.fixedY);
				break;

			case 7:
				listItem.drawNumber(listItem.param, listItem.fixedX, listItem.fixedY);
				break;

			case 11:
				// Kinds 1, 3, 11 and 12 keep positions in 8.8 fixed point. The rest use whole
				// pixels.
				listItem.drawNumber(listItem.param, listItem.fixedX >> 8, listItem.fixedY >> 8);
				break;

			case 14:
				listItem.sprite.draw(listItem.fixedX, listItem.fixedY);
				break;

			case 9:
				listItem.sprite.draw(listItem.fixedX, listItem.fixedY);
				break;

			case 5:
				listItem.sprite.draw(listItem.fixedX, listItem.fixedY);
				break;

			case 4:
				listItem.sprite.draw(listItem.fixedX, listItem.fixedY);
				break;

			case 13:
				listItem.sprite.draw(listItem.fixedX, listItem.fixedY);
				break;

			case 8:
				listItem.sprite.draw(listItem.fixedX, listItem.fixedY);
				break;

			case 1:
				if (listItem.mode == 0) {
					listItem.sprite.draw(listItem.fixedX >> 8, listItem.fixedY >> 8);
				}
				break;

			case 12:
				listItem.sprite.draw(listItem.fixedX >> 8, listItem.fixedY >> 8);
				break;

			case 3:
				if (listItem.mode == 2) {
					listItem.sprite.draw(listItem.fixedX >> 8, listItem.fixedY >> 8);
					int shadowPos[] = listItem.animData.getPiecePosition(9,
							listItem.fixedX >> 8, listItem.fixedY >> 8, 0);
					listItem.shadow.draw(shadowPos[0], shadowPos[1]);
				} else {
					listItem.sprite.draw(listItem.fixedX >> 8, listItem.fixedY >> 8);
				}
				break;

			case 6:
				// While key 0x20000 is held, kind-6 items are not repositioned.
				if (!GameScreen.isKeyHeld(0x20000)) {
					listItem.sprite.draw(listItem.fixedX, listItem.fixedY);
				}
				break;

			case 15:
				listItem.sprite.draw(listItem.fixedX, listItem.fixedY);
				break;
			}
		}

	}

	// Stores a snapshot of the board (cell nibbles and lock bits per row) in the history buffer
	private void recordSnapshot() {
		// The buffer holds three frames. When it is full, the older two are shifted down, dropping
		// frame 0, and the new frame goes in slot 2.
		if (snapshotCount == 3) {
			for (int i = 0; i < 2; i++) {
				System.arraycopy(snapshots[i + 1], 0, snapshots[i], 0,
						snapshots[i + 1].length);
			}

			snapshotCount = 2;
		}
		for (int row = 0; row < rowCount; row++) {
			long rowValues = 0;
			for (int col = 0; col < columnCount; col++) {
				if (cellData[row][col] >= 0) {
					// Column col takes the 4-bit nibble at bits 4*col to 4*col+3. A negative cell is
					// stored as 15.
					rowValues |= (cellData[row][col] & 0xf) << (col << 2);
				} else {
					rowValues |= 15 << (col << 2);
				}
			}

			long lock = 0;
			for (int col = 0; col < columnCount; col++) {
				if (cells[row][col].type == 2) {
					lock |= 1 << col;
				}
			}

			// A row uses two slots, its nibbles at 2*row and its lock bits at 2*row+1. Each row
			// array needs at least 2*rowCount+2 slots.
			snapshots[snapshotCount][row << 1] = rowValues;
			snapshots[snapshotCount][(row << 1) + 1] = lock;
		}

		snapshots[snapshotCount][snapshots[snapshotCount].length - 2] = cursorCol & 0xff;
		// The cursor is packed as cursorRow << 8 | cursorCol; for example, row 3 and column 5 give
		// 0x0305.
		snapshots[snapshotCount][snapshots[snapshotCount].length - 2] |= (cursorRow & 0xff) << 8;
		snapshots[snapshotCount][snapshots[snapshotCount].length - 1] = goalProgress;

		if (goalType == 9) {
			goalProgress++;
		}
		snapshotCount++;
	}

	private static boolean firstShopItemUnlocked() {
		if (0 <= lastShopItem) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean thirdShopItemUnlocked() {
		if (2 <= lastShopItem) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean secondShopItemUnlocked() {
		if (1 <= lastShopItem) {
			return true;
		} else {
			return false;
		}
	}

	private boolean isShopAvailable() {
		if (mode != 1) {
			return false;
		} else {
			// Given lastShopItem is not -1, the checks below are true exactly when lastShopItem is 0
			// or more.
			if (lastShopItem != -1 && !hasAnyFlag(goalType, 4)) {
				if (firstShopItemUnlocked()
						|| thirdShopItemUnlocked()
						|| secondShopItemUnlocked()) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
	}

	private void handleShopInput() {
		if (GameScreen.isKeyPressed(4112) || GameScreen.isKeyPressed(32)) {
			if (shopItemCosts[shopCursor] <= coins) {
				// The chosen option's cost is taken from coins before its effect is applied.
				coins -= shopItemCosts[shopCursor];
				shopItemUsed = true;
				switch (shopCursor) {
				default:
					break;

				case 0:
					activeFlags |= 0x80000;
					setPhase(6);
					break;

				case 1:
					activeFlags |= 0x200000;
					hintsActive = true;
					idleTime = 0;
					clearHints();
					showHints();
					break;

				case 2:
					activeFlags |= 0x100000;
					clearHints();
					hintsActive = false;
					setFreezeStage((byte) 1);
					timeFrozen = true;
					break;
				}
				setTimerRunning(false);
				if (selectedRow != -1 && selectedCol != -1) {
					int row = selectedRow;
					int col = selectedCol;
					// An empty cell (-1) keeps its frame, and only a filled cell gets reset to
					// frame 2.
					if (cellData[row][col] != -1) {
						cells[row][col].animator.setState(2);
					}
					selectedCol = -1;
					selectedRow = -1;
					dragStep = 0;
				}
				setState(G_PLAYING);
			}
		} else if (GameScreen.isKeyPressed(GameScreen2.K_DOWN)) {
			if (shopItemCosts[0] <= coins) {
				// This only runs while the cheapest option is affordable, which guarantees the
				// skip loop ends on option 0 at worst. Options wrap within 0..lastShopItem.
				do
					shopCursor = (shopCursor + 1) % (lastShopItem + 1);
				while (shopItemCosts[shopCursor] > coins);
			}
		} else if (GameScreen.isKeyPressed(GameScreen2.K_UP)) {
			if (shopItemCosts[0] <= coins) {
				do
					if (--shopCursor < 0) {
						shopCursor = lastShopItem;
					}
				while (shopItemCosts[shopCursor] > coins);
			}
		} else if (GameScreen.isKeyPressed(GameScreen2.K_BACK)) {
			setState(G_PLAYING);
			setTimerRunning(true);
		}
	}

	private static boolean hasAllFlags(int index, int flags) {
		// An index of -1 means no entry and always yields false. The same rule holds for the other
		// flag helpers below.
		if (index != -1 && (goalFlags[index] & flags) == flags) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean hasAnyFlag(int index, int flag) {
		if (index != -1 && (goalFlags[index] & flag) != 0) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean hasAllAttrs(int index, int attr) {
		if (index != -1 && (pieceAttrs[index] & attr) == attr) {
			return true;
		} else {
			return false;
		}
	}

	public static final boolean hasAnyAttrs(int index, int attr) {
		if (index != -1 && (pieceAttrs[index] & attr) != 0) {
			return true;
		} else {
			return false;
		}
	}

	public static final boolean hasAllCellAttrs(int index, int attr) {
		if (index != -1 && (cellAttrs[index] & attr) == attr) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean hasAnyCellAttrs(int index, int attr) {
		if (index != -1 && (cellAttrs[index] & attr) != 0) {
			return true;
		} else {
			return false;
		}
	}

	public final int getMode() {
		return mode;
	}

	// Scans a resource record stream for the first value tagged 3, skipping the other record types
	public static int lookupValue(int mode, int difficulty, int page, int slot) {
		short value = -1;
		try {
			ResourceStream stream = null;
			byte tag;
			if (mode == 1) {
				// Each slot has four entries in timedLevelIds, and this picks entry 1 when difficulty is
				// 0, otherwise entry 2.
				int offset = difficulty != 0 ? 2 : 1;
				stream = new ResourceStream(timedLevelIds[page][(slot << 2)
						+ offset]);
				// Record tags carry fixed payloads of 6, 2, 5 or 2 bytes. Any other tag is read as
				// one byte and the scan moves on.
				while (stream.available() > 0) {
					tag = (byte) stream.read();
					if (tag == 0) {
						stream.skip(6L);
					} else if (tag == 1) {
						stream.skip(2L);
					} else if (tag == 2) {
						stream.skip(5L);
					} else if (tag == 4) {
						stream.skip(2L);
					} else if (tag == 3) {
						value = stream.readShort();
						break;
					}
				}

			} else if (mode == 2) {
				stream = new ResourceStream(
						puzzleLevelIds[page][slot * 3]);
				for (; stream.available() > 0;) {
					tag = (byte) stream.read();
					if (tag == 0) {
						stream.skip(6L);
					} else if (tag == 10) {
						stream.skip(6L);
					} else if (tag == 3) {
						value = stream.readShort();
						break;
					}
				}
			} else {
				if (mode == 3) {
					stream = new ResourceStream(bonusLevelIds[slot << 1]);
					while (stream.available() > 0) {
						tag = (byte) stream.read();
						if (tag == 0) {
							stream.skip(6L);
						} else if (tag == 1) {
							stream.skip(2L);
						} else if (tag == 4) {
							stream.skip(2L);
						} else if (tag == 3) {
							value = stream.readShort();
							break;
						}
					}

				}
			}
			// For a mode other than 1, 2 or 3 the stream is still null here. The exception is
			// swallowed and -1 is returned, as it is when no tag 3 is found.
			stream.close();
			System.gc();
		} catch (Exception e) {
		}
		return value;
	}

	private static byte[][] readByteMatrix(int resource) {

		try {
			int height = 0, width = 0;
			byte matrix[][] = null;
			ResourceStream stream = new ResourceStream(resource);
			// Layout: a 4-byte header, a width byte, a height byte, then height*width cells row by
			// row.
			stream.skip(4L);
			// Dimensions are read as signed bytes, so a value above 127 turns negative and the
			// method returns null.
			width = (byte) stream.read();
			height = (byte) stream.read();
			matrix = new byte[height][width];
			for (int i = 0; i < height; i++) {
				for (int j = 0; j < width; j++) {
					matrix[i][j] = (byte) stream.read();
				}

			}
			stream.close();
			return matrix;
		} catch (Exception e) {
			return null;
		}
	}

	private void drawConfirmDialog(ImageRenderer g, int step) {
		// Steps other than 6 to 9 draw nothing.
		switch (step) {
		case 6:
			drawTextDialog(g, 13, 517);
			break;

		case 7:
			drawTextDialog(g, 9, 612);
			break;

		case 8:
			drawTextDialog(g, 595, 612);
			break;

		case 9:
			drawTextDialog(g, 14, 15);
			break;
		}
	}

	// Draws the left and right soft-key labels along the bottom edge of the screen
	private void drawSoftKeys() {
		TileSet sprite = SpriteBank.sprites[0];
		byte leftAction = Display2.leftSoftKey;
		byte rightAction = Display2.rightSoftKey;
		int rightX = 0;
		int width = 0;
		int height = 0;
		width = sprite.getTileHeight(0, 0);
		int rightY = 0;
		height = Display2.screenHeight - width;
		if (leftAction != -1) {

			if (leftAction == 5) {
				width = sprite.getTileHeight(7, 0);
				height = Display2.screenHeight - width;
				sprite.drawTile(7, 0, height, 0);
				sprite.drawTile(8, 0, height, 0);
				// Counts of 100 or more show a fixed glyph instead of digits.
				if (coins < 100) {
					Display2.drawNumber(coins, 16, height + 5);
				} else {
					TileSet glyphs = SpriteBank.sprites[19];
					glyphs.drawTile(11, 19, height + 5, 0);
				}
			} else if (leftAction == 7) {
				sprite.drawTile(0, 0, height, 0);
				if (softKeyActive) {
					sprite.drawTile(9, 0, height, 0);
				} else {
					sprite.drawTile(10, 0, height, 0);
				}
			} else {
				sprite.drawTile(0, 0, height, 0);
				// Generic labels use tile leftAction + 2.
				sprite.drawTile(leftAction + 2, 0, height, 0);
			}
		}
		width = sprite.getTileWidth(0);
		height = sprite.getTileHeight(0, 0);
		rightY = Display2.screenHeight - height;
		if (rightAction != -1) {

			// The right label is aligned to the right screen edge.
			rightX = Display2.screenWidth - width;
			if (rightAction == 5) {
				height = sprite.getTileHeight(7, 0);
				width = sprite.getTileWidth(7);
				rightX = Display2.screenWidth;
				rightY = Display2.screenHeight - height;
				sprite.drawTile(7, rightX, rightY, 1);
				rightX = Display2.screenWidth - width;
				sprite.drawTile(8, rightX, rightY, 0);
				if (coins < 100) {
					Display2.drawNumber(coins, rightX + 16, rightY + 5);
				} else {
					int glyphX = rightX + 16 + 3;
					SpriteBank.sprites[19].drawTile(11, glyphX, rightY + 5, 0);
				}
			} else if (rightAction == 7) {
				sprite.drawTile(1, rightX, rightY, 0);
				if (softKeyActive)
					sprite.drawTile(9, rightX, rightY, 0);
				else {
					sprite.drawTile(10, rightX, rightY, 0);
				}
			} else {
				sprite.drawTile(1, rightX, rightY, 0);
				sprite.drawTile(rightAction + 2, rightX, rightY, 0);
			}
		}
	}
}
