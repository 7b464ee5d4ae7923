package unnamed;

public final class Game {
    private boolean active = false;
    private static short[] tileMasks = {8577, 8579, 1412, 2436, 4484, 8609, 8585, 8593, 8641, 512, 512, 512, 512, 24960};
    private static int[] itemMasks = {15, 15, 15, 7, 7, 274, 82, 274, 7, 7, 7, 7, 7, 15, 7, 18, 130, 274, 305, 305, 305, 305,
            305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305};
    private static byte[] modeFlags = {3, 64, 5, 32, 19, 8, 3, 3, 3};
    private static short[] bonusLevelResources = {345, 346, 347, 348, 349, 350, 351, 352, 353, 354, 355, 356, 357, 358, 359, 360, 361,
            362, 363, 364, 365, 366, 367, 368};
    private static byte[] tutorialGoalTypes = {0, 1, 6, 3};
    private static short[] tutorialResources = {459, 460, 461, 462, 463, 464, 465, 466};
    private byte mode = -1;
    private byte world = -1;
    private byte level = -1;
    private byte variant = -1;
    private byte tutorialStep = -1;
    private byte tutorialGoal = -1;
    private byte tutorialIndex = -1;
    private int musicTrack = -1;
    private byte backgroundImage;
    private byte backgroundFrame;
    private byte frameImage;
    private byte frameIndex;
    private byte goalType;
    private byte goalItem;
    private int goalCount;
    private int bonusCount;
    private int penaltyCount;
    private long timeLimit = 0L;
    /**
     * Set from the canvas and screen size each time a grid is loaded.
     */
    static int boardX = 0;
    static int boardY = 0;
    private Tile[][] tiles;
    private byte[][] items;
    private int[][] tileStates;
    private int rows = 0;
    private int columns = 0;
    private int[] rowFill;
    private byte[][] itemCounts;
    private int selectedIndex = -1;
    private int loadingStep = 0;
    private int moves;
    private int startCoins = 0;
    private int comboCount = 0;
    private int chainCount = 0;
    private int bonusScore = 0;
    private int bonusMultiplier = 0;
    private int specialTileCount = 0;
    private int specialTilesCleared = 0;
    private int dropItemCount = 0;
    private int droppedItems = 0;
    private int introOffset = -16;
    private int fallCount = 0;
    private int lowestDropItem = 0;
    private int laneIndex;
    private int laneOffset;
    private long[][] laneTimes;
    private boolean finished = false;
    private boolean dragging = false;
    private boolean gameOver = false;
    private boolean hintShown;
    private boolean levelWon;
    private static int highScore = 0;
    private final int[] effectImages = {43, 46, 44};
    private long elapsedTime;
    private long hintDelay;
    private long clockTime;
    private long lastTick;
    private int warningTime;
    private long bonusTime;
    private byte powerFlags;
    private int powerCount;
    private int cursorRow;
    private int cursorColumn;
    private int dragX;
    private int dragY;
    private byte cursorState;
    private int hintTimer;
    private int hintRow;
    private int hintColumn;
    private boolean hintActive;
    private int selectedItem;
    private long pauseStart;
    private long pauseTotal;
    private long idleTime;
    private Effect selectionEffect;
    private Effect bonusEffect;
    private int scoreShown = 0;
    private int scoreTarget = 0;
    private int coinsShown = 0;
    private int coinsTarget = 0;
    private int starsShown = 0;
    private int starsTarget = 0;
    public static boolean levelEnded = false;
    private static boolean exitRequested = false;
    private boolean comboActive;
    private int shakeX = 0;
    private int shakeY = 0;
    private static int[] collected = new int[11];
    private TextLabel titleLabel;
    private static int[] collectGoals = new int[11];
    private boolean bonusTriggered = false;
    private Effect swapEffect;
    private byte pendingAction;
    private long comboTime;
    private boolean timeWarning;
    private long lastHintTime = 0L;
    private boolean hintPending = false;
    private TextLabel timerLabel = new TextLabel();
    private short[] titleText;
    private boolean unlocked = false;
    // one bit per image id
    private int[] imageRequests = new int[8];
    private int marginLeft = 4;
    private int marginRight = 4;
    private int marginTop = 4;
    private int marginBottom = 4;
    private int touchRow = -1;
    private int touchColumn = -1;
    private int touchX = 0;
    private int touchY = 0;
    private boolean touchActive = false;
    private static int pendingHints = 0;
    static int shownHints = 0;
    private int layout = Screen.layout;
    private static Notice notice;

    // Runs one step of loading a level; loadingStep tells which one.
    private void continueLoading() {
        // Loading is spread over many calls, one step per call. Step 0 reads the grid, 1 reads the
        // level data, 2 places items, 3 to 11 handle images, 12 sounds, 13 only advances, and 14
        // resets play state before falling into 15. Every step except 15 raises loadingStep before
        // returning, so the caller keeps calling until the step reaches 15.
        int titleY = Engine.canvasHeight - 31 - 19 - 8 - 20;
        Engine.drawTitle(titleText, titleY, titleLabel);
        switch (loadingStep) {
            case 0:
                {
                    short gridResource = -1;
                    short itemResource = -1;
                    if (mode == 1) {
                        byte levelIndex = level;
                        musicTrack = -1;
                        byte[] firstValues = null;
                        byte[] secondValues = null;
                        byte[] thirdValues = null;
                        int track = -1;
                        try {
                            // Classic levels use four resources per level. Index 4*level holds the
                            // tags read here, 4*level+1 or +2 holds the level data, and 4*level+3
                            // holds the grid. For example, level 2 uses 8, 9 or 10, and 11.
                            ResourceStream stream = new ResourceStream(classicLevelResources[world][levelIndex << 2]);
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
                        musicTrack = track;
                        gridResource = classicLevelResources[world][(level << 2) + 3];
                    } else if (mode == 2) {
                        // Puzzle levels use three resources per level: 3*level for level data, +1
                        // for the grid and +2 for the item grid. For example, level 4 uses 12, 13
                        // and 14.
                        gridResource = puzzleLevelResources[world][level * 3 + 1];
                        itemResource = puzzleLevelResources[world][level * 3 + 2];
                    } else if (mode == 3) {
                        // Bonus and tutorial levels use two resources per entry: 2*n for level
                        // data and 2*n+1 for the grid.
                        gridResource = bonusLevelResources[(level << 1) + 1];
                    } else if (mode == 0) {
                        gridResource = tutorialResources[(tutorialIndex << 1) + 1];
                    }
                    byte[][] grid;
                    if ((grid = loadGrid(gridResource)) != null) {
                        rows = grid.length;
                        // Every row is taken to be as wide as the first.
                        columns = grid[0].length;
                        tiles = new Tile[rows][columns];
                        items = new byte[rows][columns];
                        tileStates = new int[rows][columns];
                        rowFill = new int[rows];
                        // Centres the board horizontally with 18-pixel tiles; the shift applies
                        // after the subtraction. For example, a canvas 240 wide with 8 columns
                        // gives (240 - 144) / 2 = 48.
                        boardX = Engine.canvasWidth - columns * 18 >> 1;
                        // Centres the board vertically between y 36 and Screen.height - 2. For
                        // example, height 320 with 9 rows gives 36 + (320 - 2 - 36 - 162) / 2 =
                        // 96.
                        boardY = 36 + (Screen.height - 2 - 36 - rows * 18) / 2;
                        for (int row = 0; row < rows; row++) {
                            for (int column = 0; column < columns; column++) {
                                // -1 marks a cell with no item. Puzzle mode replaces the whole
                                // array below, so its item grid must match the board size.
                                items[row][column] = -1;
                            }
                            rowFill[row] = 0;
                        }
                    }
                    if (itemResource != -1) {
                        items = loadGrid(itemResource);
                    }
                    specialTileCount = 0;
                    specialTilesCleared = 0;
                    for (int row = 0; row < rows; row++) {
                        for (int column = 0; column < columns; column++) {
                            byte cellFlags = grid[row][column];
                            tiles[row][column] = new Tile(row, column);
                            tiles[row][column].flags = cellFlags;
                            tileStates[row][column] = 0;
                            if (tileHasFlag(cellFlags, 32)) {
                                // In tutorial steps 0 and 3, flag 32 tiles lose all their flags.
                                // Elsewhere they are counted, and the count later requests image
                                // 36 and sets power flag 0x10.
                                if (mode == 0 && (tutorialStep == 0 || tutorialStep == 3)) {
                                    tiles[row][column].flags = 0;
                                } else {
                                    specialTileCount++;
                                    // The hint is queued only while its bit is pending and not yet
                                    // shown. It points at the tile centre, which is half of 18
                                    // pixels from the tile origin. The value 16384 is the same bit
                                    // as 0x4000, and this check runs for every such tile.
                                    if ((pendingHints & 0x4000) != 0 && (shownHints & 0x4000) == 0) {
                                        int[] hint;
                                        (hint = new int[3])[1] = tiles[row][column].x + 9;
                                        hint[2] = tiles[row][column].y + 9;
                                        hint[0] = 16384;
                                        queueHint(hint);
                                    }
                                }
                            } else if (tileHasFlag(cellFlags, 4) && (pendingHints & 0x40000) != 0 && (shownHints & 0x40000) == 0) {
                                int[] hint;
                                (hint = new int[3])[1] = tiles[row][column].x + 9;
                                hint[2] = tiles[row][column].y + 9;
                                hint[0] = 262144;
                                queueHint(hint);
                            }
                        }
                    }
                    loadingStep = 1;
                    return;
                }
            case 1:
                {
                    short levelResource = -1;
                    if (mode == 1) {
                        int part = variant == 2 ? 2 : 1;
                        levelResource = classicLevelResources[world][(level << 2) + part];
                    } else if (mode == 2) {
                        levelResource = puzzleLevelResources[world][level * 3];
                    } else if (mode == 3) {
                        levelResource = bonusLevelResources[level << 1];
                    } else if (mode == 0) {
                        levelResource = tutorialResources[tutorialIndex << 1];
                    }
                    backgroundImage = -1;
                    backgroundFrame = -1;
                    frameImage = -1;
                    frameIndex = -1;
                    itemCounts = null;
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
                                    cursorColumn = (byte) stream.read();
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
                        backgroundImage = (byte) imageData[0];
                        backgroundFrame = (byte) imageData[1];
                        frameImage = (byte) imageData[4];
                        frameIndex = (byte) imageData[5];
                        if (mode == 0) {
                            goalType = tutorialGoalTypes[tutorialStep];
                            // tutorialGoals holds three ints per tutorial step, and tutorialGoal
                            // picks one of them. For example, step 2 with goal 1 reads index 7,
                            // and the goal type is 6.
                            goalCount = tutorialGoals[3 * tutorialStep + tutorialGoal];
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
                            itemCounts = new byte[itemData.length >> 1][2];
                            byte[] pairs = itemData;
                            byte[][] table = new byte[itemData.length >> 1][2];
                            for (int index = 0; index < pairs.length; index += 2) {
                                byte[] pair;
                                (pair = new byte[2])[0] = pairs[index];
                                pair[1] = pairs[index + 1];
                                table[index >> 1] = pair;
                            }
                            itemCounts = table;
                        }
                        if (goalData != null) {
                            goalType = (byte) goalData[0];
                            // In variant 1, a goal with flag 4 becomes goal type 3.
                            if (variant == 1 && goalHasFlag(goalType, 4)) {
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
                            for (int row = 0; row < rows; row++) {
                                for (int column = 0; column < columns; column++) {
                                    if (items[row][column] >= 0) {
                                        boolean known = false;
                                        for (int kind = 0; kind < kinds; kind++) {
                                            if (items[row][column] == found[kind][0]) {
                                                found[kind][1]++;
                                                known = true;
                                                break;
                                            }
                                        }
                                        if (!known) {
                                            found[kinds][0] = items[row][column];
                                            found[kinds][1] = 1;
                                            kinds++;
                                        }
                                    }
                                }
                            }
                            // If the board holds no items, the counts from the level data are
                            // kept.
                            if (kinds > 0) {
                                itemCounts = new byte[kinds][2];
                                for (int kind = 0; kind < kinds; kind++) {
                                    itemCounts[kind][0] = found[kind][0];
                                    itemCounts[kind][1] = found[kind][1];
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
                    loadingStep = 2;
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
                        for (int index = 0; index < itemCounts.length; index++) {
                            if (itemHasFlag(itemCounts[index][0], 32)) {
                                if (++dropCount == 1) {
                                    (dropItems = new byte[1][2])[0] = itemCounts[index];
                                    dropItems[0][1] = 1;
                                } else {
                                    byte[][] previous = dropItems;
                                    dropItems = new byte[dropCount][2];
                                    System.arraycopy(previous, 0, dropItems, 0, dropCount - 1);
                                    dropItems[dropCount - 1] = itemCounts[index];
                                    dropItems[dropCount - 1][1] = 1;
                                }
                            } else if (itemHasFlag(itemCounts[index][0], 1)) {
                                if (++placedCount == 1) {
                                    (placedItems = new byte[1][2])[0] = itemCounts[index];
                                } else {
                                    byte[][] previous = placedItems;
                                    placedItems = new byte[placedCount][2];
                                    System.arraycopy(previous, 0, placedItems, 0, placedCount - 1);
                                    placedItems[placedCount - 1] = itemCounts[index];
                                }
                                if (itemHasFlag(itemCounts[index][0], 8)) {
                                    if (++blockerCount == 1) {
                                        (blockerItems = new byte[1][2])[0] = itemCounts[index];
                                    } else {
                                        byte[][] previous = blockerItems;
                                        blockerItems = new byte[blockerCount][2];
                                        System.arraycopy(previous, 0, blockerItems, 0, blockerCount - 1);
                                        blockerItems[blockerCount - 1] = itemCounts[index];
                                    }
                                }
                            }
                            if (itemHasFlag(itemCounts[index][0], 2)) {
                                if (++lateCount == 1) {
                                    (lateItems = new byte[1][2])[0] = itemCounts[index];
                                } else {
                                    byte[][] previous = lateItems;
                                    lateItems = new byte[lateCount][2];
                                    System.arraycopy(previous, 0, lateItems, 0, lateCount - 1);
                                    lateItems[lateCount - 1] = itemCounts[index];
                                }
                            }
                        }
                        if (blockerCount > 0) {
                            // Blockers are placed first. Then every tile with flag 4 gets a random
                            // item, before drop items, placed items, the fill and finally the late
                            // items.
                            placeItems(blockerItems);
                            for (int row = 0; row < rows; row++) {
                                for (int column = 0; column < columns; column++) {
                                    if (tileHasFlag(tiles[row][column].flags, 4)) {
                                        items[row][column] = randomItem();
                                    }
                                }
                            }
                        }
                        if (dropItems != null) {
                            // Keeps the smallest item type id among the drop items.
                            lowestDropItem = dropItems[0][0];
                            for (int index = 0; index < dropItems.length; index++) {
                                if (lowestDropItem > dropItems[index][0]) {
                                    lowestDropItem = dropItems[index][0];
                                }
                            }
                        }
                        dropItemCount = dropCount;
                        if (dropCount > 0) {
                            placeItems(dropItems);
                            // spread the drop items over the top three rows
                            int width;
                            // Drop items are spread evenly across the width. Each one aims at
                            // start + drop * width / dropCount and, when its row differs from the
                            // previous drop's row, is shifted by -spacing/2 up to spacing/2 - 1,
                            // then clamped to the board. For example, width 8 with 2 drops gives
                            // spacing 4, start 0 to 3, and the second drop aiming at start + 4
                            // with a shift of -2 to 1.
                            int spacing = (width = tiles[0].length) / dropCount;
                            int start = Math.abs(Engine.random.nextInt()) % spacing;
                            int previousRow = -1;
                            for (int drop = 0; drop < dropCount; drop++) {
                                int row;
                                int column;
                                do {
                                    row = Math.abs(Engine.random.nextInt()) % 3;
                                    column = start + drop * width / dropCount;
                                    if (previousRow != row) {
                                        if ((column += Math.abs(Engine.random.nextInt()) % spacing - (spacing >> 1)) < 0) {
                                            column = 0;
                                        }
                                        if (column > width - 1) {
                                            column = width - 1;
                                        }
                                        if (column < 0) {
                                            column = 0;
                                        } else if (column >= columns) {
                                            column = columns - 1;
                                        }
                                    }
                                } while (!tiles[row][column].isEmpty());
                                previousRow = row;
                                items[row][column] = randomItem();
                                // Uses the same bit and hint layout as the tile hints; 1024 equals
                                // 0x400.
                                if ((pendingHints & 0x400) != 0 && (shownHints & 0x400) == 0) {
                                    int[] hint;
                                    (hint = new int[3])[1] = tiles[row][column].x + 9;
                                    hint[2] = tiles[row][column].y + 9;
                                    hint[0] = 1024;
                                    queueHint(hint);
                                }
                            }
                        }
                        // Late items are placed only after fillBoard has run.
                        placeItems(placedItems);
                        fillBoard();
                        placeItems(lateItems);
                    }
                    // Copies the item grid into the tiles in every mode.
                    for (int row = 0; row < rows; row++) {
                        for (int column = 0; column < columns; column++) {
                            tiles[row][column].setItem(items[row][column]);
                        }
                    }
                    loadingStep = 3;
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
                    if (loadingStep == 3) {
                        for (int index = 0; index < imageRequests.length; index++) {
                            imageRequests[index] = 0;
                        }
                        requestImage(101);
                        requestImage(6);
                        requestImage(0);
                        requestImage(15);
                        requestImage(17);
                        requestImage(18);
                        requestImage(19);
                        requestImage(14);
                        requestImage(34);
                        requestImage(42);
                        requestImage(43);
                        requestImage(44);
                        requestImage(37);
                        requestImage(88);
                        requestImage(98);
                        for (int index = 0; index < itemCounts.length; index++) {
                            // Item images start at id 45, offset by item type.
                            requestImage(45 + itemCounts[index][0]);
                        }
                        backgroundFrame = 0;
                        // The shift in the puzzle value binds after the addition, giving (world*6
                        // + level)*2; for example, world 1 level 2 gives 16. The byte cast wraps
                        // above 127.
                        frameIndex = (byte) (level * 3);
                        if (mode == 0) {
                            backgroundImage = 25;
                            frameImage = 31;
                        } else if (mode == 3) {
                            backgroundImage = 25;
                            frameImage = 32;
                        } else if (mode == 2) {
                            backgroundImage = (byte) (20 + world);
                            frameImage = 97;
                            frameIndex = (byte) (world * 6 + level << 1);
                        } else {
                            backgroundImage = (byte) (20 + world);
                            frameImage = (byte) (26 + world);
                        }
                        requestImage((int) backgroundImage);
                        requestImage((int) frameImage);
                        requestImage(33);
                        boolean hasBlockedTiles = false;
                        for (int row = 0; row < rows; row++) {
                            for (int column = 0; column < columns; column++) {
                                // The assignment is evaluated on every cell, but setting row and
                                // column to their limits ends both loops as soon as a cell
                                // matches. The flag is therefore true exactly when some tile has
                                // flag 4.
                                if (hasBlockedTiles = tileHasFlag(tiles[row][column].flags, 4)) {
                                    row = rows;
                                    column = columns;
                                }
                            }
                        }
                        if (hasBlockedTiles) {
                            requestImage(35);
                        }
                        if (hasLockedTiles()) {
                            requestImage(38);
                            requestImage(41);
                        }
                        boolean hasMarkedTiles = false;
                        for (int row = 0; row < rows; row++) {
                            for (int column = 0; column < columns; column++) {
                                // Uses the same early exit as the flag 4 search above.
                                if (hasMarkedTiles = tileMatches(tiles[row][column].flags, 64)) {
                                    row = rows;
                                    column = columns;
                                }
                            }
                        }
                        if (hasMarkedTiles) {
                            requestImage(40);
                        }
                        if (specialTileCount > 0) {
                            requestImage(36);
                        }
                        if (dropItemCount > 0) {
                            requestImage(79);
                            requestImage(80);
                        }
                        int hasItemFive = 0;
                        // The empty loop stops at the first item of type 5 and leaves hasItemFive
                        // at 1 if one was found.
                        for (int index = 0; index < itemCounts.length && (hasItemFive = itemCounts[index][0] == 5 ? 1 : 0) == 0; index++) {}
                        if (hasItemFive != 0) {
                            requestImage(81);
                        }
                        if (goalInGroup(goalType, 16512)) {
                            requestImage(16);
                        }
                        if (hasCollectGoal()) {
                            requestImage(39);
                            if (goalInGroup(goalType, 1024)) {
                                requestImage(89);
                            } else if (goalInGroup(goalType, 2048)) {
                                requestImage(90);
                            } else if (goalInGroup(goalType, 4096)) {
                                requestImage(91);
                            }
                        }
                        highScore = Engine.getHighScore();
                        if (hasBarriers()) {
                            requestImage(11);
                        }
                        if (hasSwapPower() || hasLockedTiles()) {
                            requestImage(12);
                        }
                        if (hasShufflePower()) {
                            requestImage(13);
                        }
                        // Every id below 105 that was not requested is released before any loading
                        // begins. This frees memory left over from the previous level first.
                        for (int image = 0; image < 256 && image < 105; image++) {
                            if (!isImageRequested(image)) {
                                Images.release(image);
                                updateImageState(image);
                            }
                        }
                        // Id 33 was requested above, so releasing it here makes step 6 (ids 26 to
                        // 38) load it again.
                        Images.release(33);
                    } else if (loadingStep >= 4 && loadingStep < 11) {
                        // load the requested images in batches of 13
                        int batch;
                        // Steps 4 to 10 each load one batch of 13 ids. Step 4 covers 0 to 12 and
                        // step 10 covers 78 to 90.
                        int image = (batch = loadingStep - 4) * 13;
                        int end = (batch + 1) * 13;
                        for (; image < end; image++) {
                            if (isImageRequested(image)) {
                                loadImage(image);
                                updateImageState(image);
                            }
                        }
                    } else if (loadingStep == 11) {
                        // The last step loads ids 91 to 104 (14 ids), so every id below 105 is
                        // covered.
                        int batch = loadingStep - 4;
                        for (int image = batch * 13; image < 105; image++) {
                            if (isImageRequested(image)) {
                                loadImage(image);
                                updateImageState(image);
                            }
                        }
                    }
                    loadingStep++;
                    return;
                }
            case 12:
                // All sounds are released before the set used during play is loaded.
                Engine.releaseSounds();
                Engine.loadSound((short) 1);
                Engine.loadSound((short) 2);
                Engine.loadSound((short) 3);
                Engine.loadSound((short) 7);
                Engine.loadSound((short) 8);
                Engine.loadSound((short) 9);
                Engine.loadSound((short) 12);
                Engine.loadSound((short) 13);
                Engine.loadSound((short) 15);
                loadingStep = 13;
                return;
            case 13:
                loadingStep = 14;
                return;
            case 14:
                {
                    if (mode == 1 && variant != 2) {
                        // Only classic levels outside variant 2 ask the engine; every other level
                        // counts as unlocked.
                        unlocked = Engine.isUnlocked(world, 1);
                    } else {
                        unlocked = true;
                    }
                    touchActive = false;
                    pendingAction = -1;
                    marginLeft = 4;
                    marginRight = 4;
                    marginTop = 4;
                    marginBottom = 4;
                    touchRow = -1;
                    touchColumn = -1;
                    touchX = 0;
                    touchY = 0;
                    levelEnded = false;
                    exitRequested = false;
                    introOffset = -4;
                    shakeX = 0;
                    shakeY = 0;
                    comboCount = 0;
                    chainCount = 0;
                    fallCount = 0;
                    specialTilesCleared = 0;
                    droppedItems = 0;
                    selectedItem = -1;
                    comboActive = false;
                    selectedIndex = -1;
                    scoreShown = 0;
                    scoreTarget = 0;
                    bonusScore = 0;
                    bonusMultiplier = 0;
                    coinsShown = 0;
                    coinsTarget = 0;
                    starsShown = 0;
                    starsTarget = 0;
                    if (mode != 2) {
                        // pick a start cell in the lower right part of the board
                        do {
                            // The column falls in columns/2 to columns/2 + columns/2 - 2, and the
                            // row is chosen the same way. For example, 8 columns gives columns 4
                            // to 6. The loop retries until the tile is not blocked and holds an
                            // item.
                            cursorColumn = (columns >> 1) + Math.abs(Engine.random.nextInt()) % (columns / 2 - 1);
                            cursorRow = (rows >> 1) + Math.abs(Engine.random.nextInt()) % (rows / 2 - 1);
                        } while (tiles[cursorRow][cursorColumn].isBlocked() || tiles[cursorRow][cursorColumn].item.getType() == -1);
                    }
                    cursorState = 0;
                    hintTimer = 0;
                    dragX = 0;
                    dragY = 0;
                    hintRow = -1;
                    hintColumn = -1;
                    moves = 0;
                    elapsedTime = 0L;
                    // The warning time is one twelfth of the limit. For example, 60000 ms gives
                    // 5000.
                    warningTime = (int) (timeLimit * 7L / 84L);
                    idleTime = 0L;
                    lastHintTime = 0L;
                    comboTime = 0L;
                    pauseStart = 0L;
                    pauseTotal = 0L;
                    hintPending = false;
                    levelWon = false;
                    hintShown = false;
                    finished = false;
                    hintActive = false;
                    timeWarning = false;
                    hintDelay = 10000L;
                    clockTime = 0L;
                    lastTick = 0L;
                    bonusTriggered = false;
                    gameOver = false;
                    startCoins = Engine.getCoins();
                    highScore = Engine.getHighScore();
                    // These arrays are static and are replaced for every level. Every goal starts
                    // at -1 except indices 3, 4 and 5, which start at 0.
                    collected = new int[11];
                    collectGoals = new int[11];
                    for (int index = 0; index < collectGoals.length; index++) {
                        collectGoals[index] = -1;
                    }
                    collectGoals[3] = 0;
                    collectGoals[5] = 0;
                    collectGoals[4] = 0;
                    if (mode == 2) {
                        // Holds three rows of 2*rows + 2 times each. For example, 9 rows gives 20.
                        laneTimes = new long[3][(rows << 1) + 2];
                        laneIndex = 0;
                        laneOffset = 0;
                    } else if (mode == 3) {
                        int seconds;
                        // clockTime was just reset to 0, so the label reads "00:00".
                        int minutes = (seconds = Math.max(0, (int) (clockTime / 1000L))) / 60;
                        int remainder = seconds % 60;
                        timerLabel = new TextLabel(new StringBuffer().append("").append(minutes < 10 ? "0" : "").append(minutes).append(":")
                                .append(remainder < 10 ? "0" : "").append(remainder).toString());
                    }
                    bonusTime = 0L;
                    powerCount = 0;
                    powerFlags = 0;
                    // Power flags: goal flag 128 sets bits 1 and 2, goal group 5 sets 4, a timed
                    // level sets 8, and special tiles set 0x10.
                    if (goalHasFlag(goalType, 128)) {
                        powerFlags |= 1;
                        powerFlags |= 2;
                    }
                    if (goalInGroup(goalType, 5)) {
                        powerFlags |= 4;
                    }
                    if (isTimed()) {
                        powerFlags |= 8;
                    }
                    if (specialTileCount > 0) {
                        powerFlags |= 0x10;
                    }
                    setDragging(false);
                    setSelection((byte) -1);
                    setState((byte) 0);
                    // The notice is static and created once; only its text is cleared for each
                    // level.
                    if (notice == null) {
                        notice = new Notice();
                    }
                    notice.text = null;
                    swapEffect = new Effect();
                    selectionEffect = new Effect();
                    // Without goal flag 128, bonusEffect keeps whatever it held before.
                    if (goalHasFlag(goalType, 128)) {
                        bonusEffect = new Effect();
                    }
                    // Falls through, so the same call also runs the last step.
                    loadingStep = 15;
                }
                // falls through to the last step
            case 15:
                Engine.setSoftKeys((byte) 0, (byte) -1);
                if (Options.isSet(4144)) {
                    showHelp(3);
                }
                // Step 15 leaves loadingStep unchanged, so any further call repeats it.
                break;
            default:
                break;
        }
    }
}
