package unnamed;

public final class Game {
    static final int S_MENU_LOAD = 1, S_MENU_RUN = 2;
    private static final int G_SPLASH = 4, G_FALLING = 6;
    static final byte BOARD_STANDARD = 0;
    static final byte BOARD_TIMED = 1, BOARD_ROLL = 2, BOARD_LINK = 3;
    private boolean paused = false;

    private static short[] spriteIds = {8577, 8579, 1412, 2436, 4484, 8609, 8585, 8593, 8641, 512, 512, 512, 512, 24960};

    private static int[] tileFlags = {15, 15, 15, 7, 7, 274, 82, 274, 7, 7, 7, 7, 7, 15, 7, 18, 130, 274, 305, 305, 305, 305,
            305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305};

    private static byte[] digitTable = {3, 64, 5, 32, 19, 8, 3, 3, 3};

    private static short[][] frameTable = {{235, 236, 237, 238, 235, 239, 240, 241, 235, 242, 243, 244, 235, 245, 246, 247,
            235, 248, 249, 250, 235, 251, 252, 253},
            {254, 255, 256, 257, 254, 258, 259, 260, 254, 261, 262, 263, 254, 264, 265, 266, 254, 267, 268, 269, 254,
            270, 271, 272, 254, 273, 274, 275},
            {276, 277, 278, 279, 276, 280, 281, 282, 276, 283, 284, 285, 276, 286, 287, 288, 276, 289, 290, 291, 276,
            292, 293, 294, 276, 295, 296, 297},
            {298, 299, 300, 301, 298, 302, 303, 304, 298, 305, 306, 307, 298, 308, 309, 310, 298, 311, 312, 313, 298,
            314, 315, 316, 298, 317, 318, 319},
            {320, 321, 322, 323, 320, 324, 325, 326, 320, 327, 328, 329, 320, 330, 331, 332, 320, 333, 334, 335, 320,
            336, 337, 338, 320, 339, 340, 341, 320, 342, 343, 344}};

    private static short[] animFrames = {345, 346, 347, 348, 349, 350, 351, 352, 353, 354, 355, 356, 357, 358, 359, 360, 361,
            362, 363, 364, 365, 366, 367, 368};

    private static short[][] frameIdsB = {{369, 370, 371, 372, 373, 374, 375, 376, 377, 378, 379, 380, 381, 382, 383, 384,
            385, 386}, {387, 388, 389, 390, 391, 392, 393, 394, 395, 396, 397, 398, 399, 400, 401, 402, 403, 404},
            {405, 406, 407, 408, 409, 410, 411, 412, 413, 414, 415, 416, 417, 418, 419, 420, 421, 422},
            {423, 424, 425, 426, 427, 428, 429, 430, 431, 432, 433, 434, 435, 436, 437, 438, 439, 440},
            {441, 442, 443, 444, 445, 446, 447, 448, 449, 450, 451, 452, 453, 454, 455, 456, 457, 458}};

    private short[] pieceOffsets = {152, 153, 154, 155};
    private static byte[] colorOffsets = {0, 1, 6, 3};

    private static short[] effectIds = {459, 460, 461, 462, 463, 464, 465, 466};

    private byte mode = -1, hintCol2 = -1, columnSelection = -1, difficulty2 = -1;
    private byte currentDir = -1, cursorIndex = -1, currentFrame = -1;
    private boolean animating = false;
    private int currentState = -1;
    private byte bgSpriteIndex;
    private byte bgLayer;
    private byte colOffset;
    private byte dropRow;
    private byte activeMode;
    private byte dragIndex;
    private int cellCount2;
    private int selectX;
    private int moveCount;
    private int hintCount;
    private int auxSpriteId;
    private long timeLimit = 0L;
    static int boardOriginX = 0, boardOriginY = 0;
    private Unit[][] cells;
    private byte[][] cellData;
    private int[][] cellFlags;
    private int rowCount = 0, columnCount = 0;
    private int[] rowMasks;
    private byte[][] colorRows;
    private byte[] bag;
    private int bagSize = 0;
    private int gameMode;
    private int pendingCount;
    private int lastRound = -1;
    private int phaseTicks;
    private byte phase;
    private int comboCount = 0;
    private byte diagonalIndex2 = 0;
    private int bonusScore2;
    private int bonusBase = 0;
    private int animTimer = 0;
    private int delayTicks = 0;
    private int blinkTimer = 0;
    private int flashTimer2 = 0;
    private int currentHeight = 0;
    private int blinkCount = 0;
    private int animFrame = 0;
    private int extraCount = 0;
    private int scrollOffset = -16;
    private int clearedCount = 0, countD = 0, anchorRow, anchorCol;
    private long[][] blockStates;
    private Animator activeSprite = null, nextSprite = null;
    private boolean animating2 = false;
    private byte pendingInput = -1;
    private boolean extraMoveReady = false;
    private static boolean frameThrottle = true;
    private boolean actionUsed = false;
    private boolean hardMode, isPaused;
    private static int selectedOption = 0, lastRandom = 0;
    private final int[] bitMasks = {43, 46, 44};
    private final int[] cooldowns = {3, 3, 6};
    private long lastTick, currentScore, lastTime, bonusMillis;
    private int bonusPoints;
    private int animTick = 0;
    private long pauseStart;
    private byte activeFlags2;
    private int diagonalIndex;
    private int cursorRow, cursorCol, boundX2, boundY2, deltaX, deltaY;
    private byte dropCounter;
    private byte dragDirection;
    private int selectedRow, selectedCol;
    private int chainCount, bombCount, bestRun, activeSlot;
    private boolean dragInvalid;
    private int actionType;
    private int actionPhase = 0;
    private int comboLevel = 0;
    private int animFrame2, animDelta, animColor, animOffset;
    private int lastAction = -1, lastSelected = -1, lastHit = -1;
    private int bestScore, bestTime, actionTicks;
    private byte cutsceneStage, auxState;
    private long animTick2;
    private long deadline;
    private long bonusState;
    private byte flashTimer;
    private Sprite backgroundSprite, bufferB;
    private int hintIndex = 0, pieceIndex = 0, accumulatedBonus = 0;
    private int animCounterB = 0, colorCount = 0, countD2 = 0, countE = 0;
    private int countF = 0;
    public static boolean debugMode = false;
    private static boolean autoPlay = false;
    private boolean hasGroups = false;
    private boolean hasItem;
    private int animFrame3 = 0;
    private int animStep = 0;
    private int animStart, animEnd, animDuration;
    private boolean alarmSent = false;
    private int hoverCell = -1, bonusType = -1;
    private static int[] labelIds = {432, 607, 608, 434, 478, 479, 480, 481, 482, 483, 435};
    /**
     * Static, so these 11 slots, one per labelIds entry, are shared across Game instances.
     */
    private static int[] labelValues = new int[11];
    private int bonusValue = 0;
    private int fadeStep = 0;
    private int fadeTimer = 0;
    private Label dialogText;
    private static int[] musicIdTable = {337, 340, 343, 334};
    private static int[] musicPlayCounts = new int[11];
    private boolean animating3 = false;
    private Sprite animator;
    private byte energyMode;
    private int energyBar = 0;
    private long energy;
    private boolean doubleLayer;
    private long holdTime = 0L;
    private int[] candidateMoves;
    private int[] columnWidths;
    private boolean activeFlag = false;
    private static final int[] bonusIds = {10, 516, 13, 57, 58, 595, 9};
    private final int[] menuLabels = {23, 24, 476};
    private final String[] itemNames = {"One Move Win", "Score Boost(+5000)", "Gold Coin (+10)", "Timer Stop"};
    private static boolean autoPlay2, isUndoUsed;
    private int menuCursor = 0, optionCursor = 0;
    private Label labelText = new Label(), timeLabel = new Label();
    private short[] boardTiles = null, drawBuffer;
    private Label hintText = null;
    private int messageId;
    private short[] bannerData = null;
    private boolean canUndo = false, canUseHint = false;
    private int[] bitSet = new int[8];
    private int[] cellFlags2;
    private int cellCount = 0, fadeStepA = 4, fadeStepB = 4, fadeStepC = 4, fadeStepD = 4;
    private int hintRow = -1, hintCol = -1;
    private int endRow = 0, endColumn = 0, difficulty = 5;
    private boolean hasSelection = false;
    private int actionType2 = -1;
    private Label currentPlayer;
    private short[] actionRows;
    private int actionHeight;
    private short[] descIcons;
    private int lineHeight;
    private short[] actionSprites;
    private static int optionFlags = 0;
    static int activeFlags = 0;
    private static int activeEffect = 0;
    private static boolean currentSilent = false;
    private static int currentSprite = -1;
    private static Label actionFont;
    private boolean isEnabled = true;
    private int slideX = 0;
    private int bubbleX = LayoutConstants.bubbleStartX, bubbleVisible = 1, bubbleDir = -1, bubbleStep = 1;
    private int bubbleW = 0, bubbleH = 0, armorPoints = 0, ammoCount = 0, neighbourMask = 0;
    private int slideStep = 2, bubbleY = 70;
    private boolean blinking = false;
    private int frameCount = 0;
    private static int popMode = 0, clearedFlags = 0;
    private int[][] levelBoards = new int[10][];
    private int boardIndex = 0;
    private static int animState = 0;
    private Label bonusImage = null;
    private Label msgBottom = null;
    private static int msgBonus = 0;
    private int effectVolume = 0;
    private short[] rankWeights = {100, 60, 30, 10, 5, 3, 2, 1};
    private short[] comboScores = {0, 1, 2, 3, 4, 5, 8, 10, 12, 15, 20, 22, 25, 30, 35, 0, 40, 0, 45, 0, 50, 0, 55, 0, 60};
    private short[] levelScores = {50, 100, 150, 200, 260, 320, 380, 420, 480, 550, 620, 700, 800};
    private short[] levelPoints = {1, 2, 5, 10, 15, 20, 20, 20, 40, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50};
    private short[] bonusTable = {-1, -2, 597, -2, 467, -2, 597, -2, 468, -2, 597, -2, 469, -2, 597, -1, 470, -1, 597, -1, 471,
            -1, 597, -1, 472, -1, 597, -1, 473};
    private int bonusScore = 0;
    private int bonusCount = 0, bonusTime = 40;
    private int baseSpeed = LayoutConstants.defaultSpeed, bonusCounter = 0;
    private static Particle currentSession;
    private int[] bonusCosts = {131072, 131072, 2048, 512, 8192, 1024, 131072};
    /**
     * Must stay declared after bonusCosts, because instance fields initialise in textual order. It
     * starts at 7, the number of bonus costs.
     */
    private int bonusCount2 = bonusCosts.length;
    private int bonusIndex = 0;

    /**
     * actionFont is static, so constructing a Game replaces the label shared by all instances.
     */
    public Game() {
        currentPlayer = new Label("");
        actionFont = new Label("");
        setState(S_MENU_LOAD);
    }

    /**
     * Switches to the standard board and reads a three-int config record for currentDir.
     * currentFrame must be 0..3 for effectIds, currentDir 0..3 for pieceOffsets, and cursorIndex
     * 0..2 for the values array.
     */
    public final void loadLevel(byte kind, byte currentDir, byte cursorIndex, byte currentFrame) {
        mode = BOARD_STANDARD;
        this.currentDir = currentDir;
        this.cursorIndex = cursorIndex;
        this.currentFrame = currentFrame;
        columnSelection = currentFrame;
        hintCol2 = -1;
        int[] values = new int[3];
        try {
            ResourceStream stream = null;
            // Only even slots of effectIds are opened. For example, currentFrame 2 opens
            // effectIds[4], and slots 1, 3, 5 and 7 are never used here.
            stream = new ResourceStream(effectIds[this.currentFrame << 1]);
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
                    if (index == this.currentDir) {
                        values[0] = stream.readInt();
                        values[1] = stream.readInt();
                        values[2] = stream.readInt();
                        done = true;
                    } else {
                        // Skipping 3 << 2 = 12 bytes steps over three 4-byte ints, so the next
                        // read lands on the following tag byte.
                        stream.skip(3L << 2);
                    }
                    // index counts tag 11 records only. currentDir 2 therefore selects the third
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
        // stay 0. animEnd then becomes 0 instead of the load being aborted.
        animEnd = values[cursorIndex];
        // These are the standard-board values. applyLevelSettings overwrites them for other board
        // kinds only when it finds a tag 3 record.
        moveCount = pieceOffsets[currentDir];
        selectX = -1;
        hintCount = 436;
    }

    /**
     * Stores the four board coordinates. For timed, roll and link boards it also reads selectX,
     * moveCount and hintCount from that board's resource. BOARD_STANDARD and unknown modes only
     * store the fields. If no tag 3 record turns up or reading fails, the three fields keep their
     * previous values.
     */
    public final void applyLevelSettings(byte mode, byte hintCol2, byte columnSelection, byte difficulty2) {
        this.mode = mode;
        this.hintCol2 = hintCol2;
        this.columnSelection = columnSelection;
        this.difficulty2 = difficulty2;
        switch (mode) {
            default -> {
            }
            case BOARD_TIMED -> {
                try {
                    ResourceStream stream = null;
                    // Difficulty 2 uses the third entry of each group of four, and every other
                    // difficulty uses the second.
                    int offset = difficulty2 == 2 ? 2 : 1;
                    // For example, columnSelection 3 at difficulty2 2 opens
                    // frameTable[hintCol2][14]. Rows hold 24 to 32 entries, so columnSelection
                    // must stay below row length / 4: 6 for row 0, 7 for rows 1 to 3, 8 for row 4.
                    stream = new ResourceStream(frameTable[hintCol2][(columnSelection << 2) + offset]);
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
                                selectX = stream.readShort();
                                // For hintCol2 2 at difficulty2 1, the stored move count is
                                // skipped and 613 is used instead. The skip keeps hintCount
                                // reading from the right position.
                                if (hintCol2 == 2 && difficulty2 == 1) {
                                    stream.skip(2L);
                                    moveCount = 613;
                                } else {
                                    moveCount = stream.readShort();
                                }
                                hintCount = stream.readShort();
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
            case BOARD_ROLL -> {
                try {
                    ResourceStream stream = null;
                    // Only every third entry of a frameIdsB row is used. Rows have 18 entries, so
                    // columnSelection ranges 0..5.
                    stream = new ResourceStream(frameIdsB[hintCol2][columnSelection * 3]);
                    label:
                    while (stream.available() > 0) {
                        byte b;
                        // In this format tag 10 is a 6-byte record, and tags 1, 2 and 4 are not
                        // skipped as records.
                        switch (b = (byte) stream.read()) {
                            case 0 -> stream.skip(6L);
                            case 10 -> stream.skip(6L);
                            case 3 -> {
                                stream.skip(2L);
                                selectX = stream.readShort();
                                moveCount = stream.readShort();
                                hintCount = stream.readShort();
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
            case BOARD_LINK -> {
                try {
                    ResourceStream stream = null;
                    // The link resource depends only on columnSelection, not hintCol2. animFrames
                    // has 24 entries and only even slots are used, so columnSelection ranges
                    // 0..11.
                    stream = new ResourceStream(animFrames[this.columnSelection << 1]);
                    label:
                    while (stream.available() > 0) {
                        byte b;
                        switch (b = (byte) stream.read()) {
                            case 0 -> stream.skip(6L);
                            case 1 -> stream.skip(2L);
                            case 4 -> stream.skip(2L);
                            case 3 -> {
                                stream.skip(2L);
                                selectX = stream.readShort();
                                moveCount = stream.readShort();
                                hintCount = stream.readShort();
                                break label;
                            }
                        }
                    }
                    stream.close();
                    System.gc();
                } catch (Exception ex) {
                }
                // On link boards selectX always ends as -1, whether the read succeeded or failed.
                // The read still has to pass over that short to reach moveCount and hintCount.
                selectX = -1;
            }
        }
    }

    /**
     * Clears optionFlags and animState, sets optionFlags again only for timed boards, then enters
     * S_MENU_RUN. optionFlags, animState and activeFlags are static, so these changes are shared
     * by every Game instance.
     */
    public final void reset() {
        actionType2 = -1;
        animState = 0;
        optionFlags = 0;
        if (mode != BOARD_LINK && mode != BOARD_STANDARD) {
            if (mode == BOARD_TIMED) {
                // The very first timed level gets its own flag set
                if (hintCol2 == 0 && difficulty2 == 0 && columnSelection == 0) {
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
     * comboCount is zeroed after reset() has already entered S_MENU_RUN, and before advance()
     * runs.
     */
    private void restart() {
        reset();
        comboCount = 0;
        advance();
    }

    /**
     * Only the splash state moves on, straight to G_FALLING. Every other gameMode is left
     * unchanged here.
     */
    public final void update() {
        if (gameMode == G_SPLASH) {
            setState(G_FALLING);
        }
    }
}
