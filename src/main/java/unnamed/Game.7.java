package unnamed;

public final class Game {
    private boolean paused = false;
    private static short[] spriteIds = { 8577, 8579, 1412, 2436, 4484, 8609, 8585, 8593, 8641, 512, 512, 512, 512, 24960 };
    private static int[] tileFlags = { 15, 15, 15, 7, 7, 274, 82, 274, 7, 7, 7, 7, 7, 15, 7, 18, 130, 274, 305, 305,
            305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305 };
    private static byte[] digitTable = { 3, 64, 5, 32, 19, 8, 3, 3, 3 };
    private static byte[] colorOffsets = { 0, 1, 6, 3 };
    private static short[] effectIds = { 459, 460, 461, 462, 463, 464, 465, 466 };
    private byte mode = -1;
    private byte hintCol2 = -1;
    private byte columnSelection = -1;
    private byte difficulty2 = -1;
    private byte currentDir = -1;
    private byte currentFrame = -1;
    private boolean animating = false;
    private int currentState = -1;
    private byte bgSpriteIndex;
    private byte colOffset;
    private byte dropRow;
    private int cellCount2;
    private int selectX;
    private int moveCount;
    private int hintCount;
    private int auxSpriteId;
    private long timeLimit = 0L;
    private Unit[][] cells;
    private byte[][] cellData;
    private int[][] cellFlags;
    private int rowCount = 0;
    private int columnCount = 0;
    private int[] rowMasks;
    private byte[] bag;
    private int gameMode;
    private int pendingCount;
    private byte phase;
    private int comboCount = 0;
    private int anchorRow;
    private int phaseTicks = 0;
    private int tickCounter = 0;
    private int frameCounter = 0;
    private int extraMoves;
    private long[][] blockStates;
    private Animator activeSprite = null;
    private Animator nextSprite = null;
    private boolean animating2 = false;
    private byte pendingInput = -1;
    private boolean extraMoveReady = false;
    private boolean isPaused;
    private static int selectedOption = 0;
    private long lastTick;
    private long pauseStart;
    private byte activeFlags2;
    private int diagonalIndex;
    private int cursorRow;
    private int cursorCol;
    private int boundX2;
    private int boundY2;
    private byte dragDirection;
    private int selectedRow;
    private int selectedCol;
    private boolean dragInvalid;
    private int activeSlot;
    public static boolean debugMode = false;
    private static boolean autoPlay = false;
    private int animStart;
    private int animEnd;
    private int animDuration;
    private boolean hasItem = false;
    private int hoverCell = -1;
    private int bonusType = -1;
    private static int[] labelValues = new int[11];
    private int bonusValue = 0;
    private int fadeStep = 0;
    private Label dialogText;
    /** 道具名称 */
    private final String[] itemNames = { "One Move Win", "Score Boost(+5000)", "Gold Coin (+10)", "Timer Stop" };
    /** 动态文本标签 */
    private Label labelText = new Label();
    private short[] boardTiles = null;
    private short[] drawBuffer;
    private Label hintText = null;
    private int messageId;
    private short[] bannerData = null;
    private boolean canUseHint = false;
    private Label currentPlayer;
    private short[] actionRows;
    private short[] actionSprites;
    private static int activeEffect = 0;
    private int bonusCounter = 0;

    // 沿对角线逐格点亮棋子，扫完一遍后清除对应标志
    private void tick(long elapsed) {
        // The accumulator is masked to 31 bits after each add, so it wraps back to a non-negative
        // value instead of ever going negative.
        pauseStart += elapsed;
        pauseStart &= 0x7fffffffL;
        // Flags 8 and 16 fire only once the accumulator passes 30000. This method never clears
        // them, so they fire again after another 30000 has built up from the reset at the end of a
        // sweep.
        int timeoutA = (activeFlags2 & 8) != 0 && pauseStart > 30000L ? 1 : 0;
        int timeoutB = (activeFlags2 & 16) != 0 && pauseStart > 30000L ? 1 : 0;
        // Flag 1 needs lastTick past 5000. Flag 2 needs lastTick within 20000 of timeLimit; with
        // timeLimit 60000, that means lastTick past 40000.
        if ((activeFlags2 & 1) != 0 && lastTick > 5000L || (activeFlags2 & 2) != 0 && lastTick > timeLimit - 20000L
                || timeoutA != 0 || timeoutB != 0) {
            for (int row = 0; row < rowCount; row++) {
                for (int col = 0; col < columnCount; col++) {
                    int match1 = timeoutA != 0 && hasAllAttrs(cells[row][col].animator.getPiece(), 256) ? 1 : 0;
                    int match2 = timeoutB != 0 && hasAllAttrs2(cells[row][col].type, 32) ? 1 : 0;
                    // Only idle cells (state 0) that hold a piece flash. While timeoutA is set,
                    // the piece must also carry attribute 256.
                    if (row + col == diagonalIndex && cells[row][col].animator.getPiece() != -1
                            && cells[row][col].animator.getState() == 0
                            && (timeoutA == 0 || timeoutA != 0 && match1 != 0)) {
                        cells[row][col].animator.setFlashing(true);
                        if (cells[row][col].type == 6 || cells[row][col].type == 7) {
                            cells[row][col].startAttack(true);
                        }
                    }
                    // This check is separate from the flash above, so a matching cell attacks
                    // whatever its piece or animator state.
                    if (row + col == diagonalIndex && timeoutB != 0 && match2 != 0) {
                        cells[row][col].startAttack(true);
                    }
                }
            }
            diagonalIndex++;
            // A sweep has ended. Only flag 1 is cleared when both 1 and 2 are set; flag 2 stays
            // set and gets its own sweep on later calls.
            if (diagonalIndex == rowCount + columnCount - 1) {
                if (timeoutA != 0 || timeoutB != 0) {
                    pauseStart = 0L;
                }
                diagonalIndex = 0;
                if ((activeFlags2 & 1) != 0) {
                    activeFlags2 &= ~1;
                    return;
                }
                activeFlags2 &= ~2;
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
            // When both cells hold pieces, trySwap decides. The pendingInput set below tells
            // endTurn what to wait for: 0 for an accepted swap, 1 for a rejected one, 2 for a move
            // into an empty cell.
            if (cellData[selectedRow][selectedCol] != -1 && cellData[cursorRow][cursorCol] != -1) {
                if (trySwap()) {
                    // recordFrame runs before cellData changes, so the frame is taken from the
                    // board as it was before the swap.
                    if (mode == 2) {
                        recordFrame();
                    }
                    byte tileA = cellData[cursorRow][cursorCol];
                    byte tileB = cellData[selectedRow][selectedCol];
                    cellData[selectedRow][selectedCol] = tileA;
                    cellData[cursorRow][cursorCol] = tileB;
                    cells[selectedRow][selectedCol].animator.setPiece(tileA);
                    cells[cursorRow][cursorCol].animator.setPiece(tileB);
                    activeSprite = cells[selectedRow][selectedCol].animator;
                    activeSprite.setState(3);
                    nextSprite = cells[cursorRow][cursorCol].animator;
                    nextSprite.setState(3);
                    animating2 = true;
                    pendingInput = 0;
                    selectedCol = -1;
                    selectedRow = -1;
                    if (debugMode && hasSelectionFlag()) {
                        autoPlay = true;
                    }
                    setPhase(2);
                    return;
                }
                // On a rejected swap the pieces stay in place, and both cells play state 4.
                // endTurn waits for that same state before it returns to phase 1.
                activeSprite = cells[selectedRow][selectedCol].animator;
                nextSprite = cells[cursorRow][cursorCol].animator;
                activeSprite.setState(4);
                nextSprite.setState(4);
                animating2 = true;
                pendingInput = 1;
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
            // exchange. Only the cursor cell is set to animate, so activeSprite keeps whatever it
            // held before.
            if (mode == 2) {
                recordFrame();
            }
            trySwap();
            byte tileA = cellData[cursorRow][cursorCol];
            byte tileB = cellData[selectedRow][selectedCol];
            cellData[selectedRow][selectedCol] = tileA;
            cellData[cursorRow][cursorCol] = tileB;
            cells[selectedRow][selectedCol].animator.setPiece(tileA);
            cells[cursorRow][cursorCol].animator.setPiece(tileB);
            nextSprite = cells[cursorRow][cursorCol].animator;
            nextSprite.setState(3);
            animating2 = true;
            pendingInput = 2;
            setPhase(2);
            if (debugMode && hasSelectionFlag()) {
                autoPlay = true;
            }
            selectedCol = -1;
            selectedRow = -1;
            return;
        }
        // With no selection, a cell left in state 2 at boundX2/boundY2 goes back to idle.
        if (cells[boundX2][boundY2].animator.getState() == 2) {
            cells[boundX2][boundY2].animator.setState(0);
        }
        markCell(cursorRow, cursorCol);
    }

    /**
     * Each branch polls until the animation state that finishDrag set for its pendingInput (3 for
     * moves, 4 for rejections) has finished on both sprites. Nothing changes while either is still
     * playing.
     */
    private void endTurn() {
        if (pendingInput == 2) {
            animating2 = activeSprite != null && activeSprite.getState() == 3
                    || nextSprite != null && nextSprite.getState() == 3;
            if (!animating2) {
                processSpriteQueue();
                activeSprite = null;
                nextSprite = null;
                int flagged = 0;
                // Bit col of rowMasks[row] marks an empty solid cell. Java masks int shift counts
                // to 5 bits, so this needs columnCount ≤ 32; column 32 would land on bit 0.
                for (int row = 0; row < rowCount; row++) {
                    for (int col = 0; col < columnCount; col++) {
                        // The bit is tested before it is set, so flagged only reflects bits
                        // already set when the scan began, not ones added during this pass.
                        if ((rowMasks[row] & 1 << col) != 0) {
                            flagged = 1;
                        } else if (cellData[row][col] == -1 && cells[row][col].isSolid()) {
                            rowMasks[row] |= 1 << col;
                        }
                    }
                }
                if (!isPaused) {
                    // When no bit was set before the scan, pendingInput is cleared. Otherwise it
                    // stays 2 into phase 3.
                    if (flagged == 0) {
                        pendingInput = -1;
                    }
                    setPhase(3);
                    return;
                }
                setPhase(0);
                pendingInput = -1;
                return;
            }
        } else if (pendingInput == 0) {
            animating2 = activeSprite != null && activeSprite.getState() == 3
                    || nextSprite != null && nextSprite.getState() == 3;
            if (!animating2) {
                processSpriteQueue();
                activeSprite = null;
                nextSprite = null;
                // While paused, the accepted swap ends at once in phase 1. Otherwise pendingInput
                // stays 0 into phase 3.
                if (isPaused) {
                    setPhase(1);
                    pendingInput = -1;
                    return;
                }
                setPhase(3);
                return;
            }
        } else if (pendingInput == 1) {
            animating2 = activeSprite != null && activeSprite.getState() == 4
                    || nextSprite != null && nextSprite.getState() == 4;
            if (!animating2) {
                activeSprite = null;
                nextSprite = null;
                pendingInput = -1;
                setPhase(1);
            }
        }
    }

    /**
     * Returns true as soon as any solid cell with a piece has an animator state different from
     * value. The comparison is on state, not on the piece. Setting both loop counters to their
     * bounds ends both loops. An empty board returns false.
     */
    private boolean hasPieceOtherThan(int value) {
        boolean found = false;
        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < columnCount; col++) {
                Animator animator;
                if (cells[row][col].isSolid() && (animator = cells[row][col].animator).getPiece() != -1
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
     * In mode 2 the argument is ignored, and the flag follows only whether extraMoves is positive.
     */
    private void setTimerRunning(boolean running) {
        if (mode == 2) {
            if (extraMoves > 0) {
                this.extraMoveReady = true;
                return;
            }
            this.extraMoveReady = false;
            return;
        }
        this.extraMoveReady = running;
    }

    // 切换界面状态，最后更新软键
    private void setState(int state) {
        // Both stay -1 unless a case sets them, and they are always passed to setSoftKeys at the
        // end. gameMode still holds the previous state during the switches, so the first switch
        // reacts to leaving state 2.
        int nextStep = -1;
        int nextPhase = -1;
        switch (this.gameMode) {
            case 2:
                Display2.refreshHud();
                break;
        }
        switch (state) {
            case 2: {
                dialogText = new Label(30, 0);
                if (mode == 2 || mode == 1) {
                    int textId = -1;
                    // The text id is a per-group base plus columnSelection. If hintCol2 is outside
                    // 0 to 4, textId stays -1 and the id used is columnSelection - 1.
                    switch (this.hintCol2) {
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
                    BitmapFactory.loadText(textId + this.columnSelection, dialogText);
                } else {
                    BitmapFactory.loadText(37, dialogText);
                    dialogText = dialogText.concatNumber(this.columnSelection + 1);
                }
                boolean hasOverlay = false;
                int overlayId = -1;
                if (mode == 1) {
                    byte diff = this.difficulty2;
                    byte hint = this.hintCol2;
                    byte col = this.columnSelection;
                    byte frameRow = hint;
                    byte diffCopy = diff;
                    Game game = this;
                    try {
                        Object o = null;
                        int offset = diffCopy == 2 ? 2 : 1;
                        // Each column owns four consecutive frameTable entries. Entry (col << 2) +
                        // offset with col 2 and offset 1 is index 9.
                        ResourceStream reader = new ResourceStream(frameTable[frameRow][(col << 2) + offset]);
                        while (reader.available() > 0) {
                            byte op;
                            // This is a record stream: op 0 skips 6 bytes, op 1 skips 2, and op 2
                            // reads one byte into animStart and an int into animEnd. Any other op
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
                                game.animStart = (byte) reader.read();
                                game.animEnd = reader.readInt();
                            }
                        }
                        // Difficulty 1 makes a second pass over entry col << 2. Ops 5 to 8 carry
                        // one byte; op 9 carries a byte, an int and a short.
                        if (diffCopy == 1) {
                            reader = new ResourceStream(frameTable[frameRow][col << 2]);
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
                                    game.animStart = (byte) reader.read();
                                    game.animDuration = reader.readInt();
                                    game.hintCount = reader.readShort();
                                    continue;
                                }
                                }
                            }
                            // For frameRow 2, entry +1 is read again only to take animDuration
                            // from its op 2 records. The byte before the int is skipped so
                            // animStart keeps the earlier value.
                            if (frameRow == 2) {
                                reader = new ResourceStream(frameTable[frameRow][(col << 2) + 1]);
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
                                        game.animDuration = reader.readInt();
                                    }
                                }
                            }
                        }
                        reader.close();
                        System.gc();
                    } catch (Exception ex) {}
                    // animStart 1 to 7 shows the overlay with animEnd. 0, 8 and any other value
                    // leave it off.
                    switch (animStart) {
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
                            overlayId = animEnd;
                            break;
                    }
                } else if (mode == 0) {
                    // currentDir must be in 0 to 3 here. Its initial -1 would throw
                    // ArrayIndexOutOfBoundsException.
                    switch (colorOffsets[this.currentDir]) {
                        case 0:
                            hasOverlay = false;
                            overlayId = -1;
                            break;
                        case 1:
                        case 3:
                        case 6:
                            hasOverlay = true;
                            overlayId = animEnd;
                            break;
                    }
                }
                int extra = 0;
                BitmapFactory.loadText(60, labelText);
                // The widths are summed first so the Label can be sized before anything is
                // appended. The 4 covers the separators appended below: "|" + "||" + "|" is four
                // characters. The total is an upper bound, since mode 0 appends fewer parts.
                int width1 = 4 + labelText.length();
                BitmapFactory.loadText(moveCount, labelText);
                int width2 = width1 + labelText.length();
                if (this.difficulty2 == 1 && mode == 1) {
                    BitmapFactory.loadText(36, labelText);
                } else {
                    BitmapFactory.loadText(61, labelText);
                }
                int width3 = width2 + labelText.length();
                BitmapFactory.loadText(hintCount, labelText);
                // hintCount 66 gets suffix 615, and 76 or 93 get 614. The same rule is repeated
                // below, so the estimated width matches the appended text.
                if (hintCount == 66 || hintCount == 76 || hintCount == 93) {
                    if (hintCount == 66) {
                        labelText = labelText.concat(BitmapFactory.loadText(615, null));
                    } else {
                        labelText = labelText.concat(BitmapFactory.loadText(614, null));
                    }
                }
                int totalWidth = width3 + labelText.length();
                Label info = new Label(totalWidth, 0);
                BitmapFactory.loadText(60, labelText);
                info.append(labelText);
                info.appendString("|");
                BitmapFactory.loadText(moveCount, labelText);
                info.append(labelText);
                if (mode != 0) {
                    info.appendString("||");
                    if (this.difficulty2 == 1 && mode == 1) {
                        BitmapFactory.loadText(36, labelText);
                        info.append(labelText);
                        info.appendString("|");
                        if (this.hintCol2 == 2) {
                            Label valueLabel = new Label(100, 0);
                            BitmapFactory.loadText(hintCount, valueLabel);
                            valueLabel.concatNumber(animDuration);
                            labelText = new Label(valueLabel.toString());
                        } else {
                            BitmapFactory.loadText(hintCount, labelText);
                        }
                    } else {
                        BitmapFactory.loadText(61, labelText);
                        info.append(labelText);
                        info.appendString("|");
                        BitmapFactory.loadText(hintCount, labelText);
                        if (hintCount == 66 || hintCount == 76 || hintCount == 93) {
                            if (hintCount == 66) {
                                labelText = labelText.concat(BitmapFactory.loadText(615, null));
                            } else {
                                labelText = labelText.concat(BitmapFactory.loadText(614, null));
                            }
                        }
                    }
                    info.append(labelText);
                }
                hintText = info;
                // Places the box 78 pixels above the bottom edge; for example, 320 gives 242.
                int boxY = Display2.screenHeight - 31 - 19 - 8 - 20;
                drawBuffer = Display2.layoutTextBox(Display2.screenWidth - 8, boxY, dialogText, hintText,
                            0, 0, hasOverlay, overlayId);
                // Saved so that state 15 lays out the same overlay again.
                hasItem = hasOverlay;
                hoverCell = overlayId;
                break;
            }
            case 3: {
                setSubState((byte) 1);
                break;
            }
            case 4: {
                if (mode == 1) {
                    if (isSpecialReady()) {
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
                Display2.refreshHud();
                break;
            }
            case 7: {
                selectedOption = 0;
                nextStep = 0;
                nextPhase = 1;
                break;
            }
            case 9: {
                animating = true;
                SpriteBank.load(7);
                if (mode == 1) {
                    refreshStats();
                    bonusValue = -labelValues[3];
                    // fadeStep is one sixteenth of the value; 800 gives 50, and bonusValue counts
                    // up from -800.
                    fadeStep = labelValues[3] >> 4;
                    bonusCounter = 0;
                    Display2.storeRating(Display2.lastRating);
                    Display2.recordResult(this.hintCol2, this.columnSelection, this.difficulty2);
                    if (!Display2.isUnlocked(this.hintCol2, this.difficulty2) && this.difficulty2 != 1) {
                        if (Display2.isSetComplete((int) this.hintCol2, (int) this.columnSelection,
                                    (int) this.difficulty2)) {
                            Display2.returnScreen = 9;
                            Display2.nextScreen = 14;
                            if (this.difficulty2 == 0) {
                                Display2.unlockedDifficulty = 0;
                            } else {
                                Display2.unlockedDifficulty = 2;
                            }
                            Display2.saveProgress();
                        } else if (this.difficulty2 == 0 && Display2.isUnlocked(this.hintCol2, 1) && canUseHint) {
                            Display2.returnScreen = 9;
                            Display2.nextScreen = 14;
                            Display2.unlockedDifficulty = 1;
                            Display2.saveProgress();
                        } else {
                            Display2.nextScreen = 15;
                        }
                    } else if (this.difficulty2 == 1 && Display2.isUnlocked(this.hintCol2, this.difficulty2)) {
                        Display2.returnScreen = 9;
                        Display2.nextScreen = 14;
                        Display2.unlockedDifficulty = 1;
                        Display2.saveProgress();
                    } else {
                        Display2.nextScreen = 15;
                    }
                } else if (mode == 2) {
                    byte regionValue = (byte) Display2.setRegionBits(this.hintCol2, this.columnSelection);
                    if (Display2.isRegionDone(this.hintCol2, this.columnSelection)) {
                        if (Display2.sumRegionLimits(2) == Display2.countCompletedRegions()
                                    && !Display2.hasCompletedAll(2, false)) {
                            Display2.nextScreen = 16;
                            Display2.returnScreen = 9;
                        } else {
                            Display2.nextScreen = 15;
                        }
                    } else {
                        // The region is not finished yet, so play advances to the next level.
                        // Clearing animating makes nextPhase 3 below.
                        this.columnSelection = Display2.nextLevel(this.hintCol2, (int) regionValue);
                        animating = false;
                    }
                    refreshStats();
                    nextStep = 0;
                    if (!animating) {
                        nextPhase = 3;
                    } else {
                        nextPhase = -1;
                    }
                    bonusValue = 0;
                    fadeStep = 0;
                    actionRows = Display2.layoutTextIds(Display2.screenWidth - 4, 120, -1, this.selectX, 0,
                            false, -1);
                } else if (mode == 3) {
                    refreshStats();
                    bonusValue = 0;
                    fadeStep = 0;
                    bonusCounter = 0;
                    Display2.storeRating(Display2.lastRating);
                    nextStep = 0;
                    Display2.nextScreen = 13;
                    Display2.recordLevel((int) this.columnSelection);
                    // Levels run from 0 to 11. Below 11 the next level follows; after 11 the
                    // screen depends on whether everything is complete.
                    if (this.columnSelection < 11) {
                        this.columnSelection++;
                        animating = false;
                    } else if (!Display2.hasCompletedAll(3, false)) {
                        Display2.nextScreen = 16;
                        Display2.returnScreen = 9;
                    } else {
                        Display2.nextScreen = 17;
                    }
                    if (Display2.nextScreen == 17) {
                        nextPhase = -1;
                    } else {
                        nextPhase = 3;
                    }
                } else if (mode == 0) {
                    refreshStats();
                    bonusValue = -labelValues[3];
                    fadeStep = labelValues[3] >> 4;
                    bonusCounter = 0;
                    Display2.storeRating(Display2.lastRating);
                    Display2.nextScreen = 8;
                }
                Display2.refreshScreen();
                break;
            }
            case 10: {
                anchorRow = 0;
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
                anchorRow = 0;
                phase = 1;
                break;
            }
            case 12: {
                nextStep = 0;
                nextPhase = 1;
                int spriteId = -1;
                int iconId = -1;
                // A bonusType outside 6 to 9 leaves both ids at -1.
                switch (bonusType) {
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
                actionSprites = Display2.layoutTextIds(Display2.screenWidth, Display2.screenHeight >> 1,
                            spriteId, iconId, 0, false, -1);
                break;
            }
            case 14: {
                nextStep = 0;
                nextPhase = 1;
                break;
            }
            case 15: {
                boardTiles = Display2.layoutTextIds(Display2.screenWidth - 8, 70, 60, moveCount,
                            0, hasItem, hoverCell);
                nextPhase = 1;
                break;
            }
            case 16: {
                nextPhase = 1;
                BitmapFactory.setFont(Display2.cachedSprites[0]);
                Label[] parts = new Label[2];
                parts[0] = new Label();
                parts[1] = new Label();
                switch (mode) {
                    case 0: {
                        messageId = 594;
                        BitmapFactory.loadText(messageId, currentPlayer);
                        currentPlayer = currentPlayer.concat(BitmapFactory.loadText(615, null));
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
                        BitmapFactory.loadText(messageId, currentPlayer);
                        currentPlayer = currentPlayer.concat(BitmapFactory.loadText(615, null));
                        break;
                    }
                    default: {
                        messageId = 59;
                    }
                }
                // Modes 0 and 3 appended suffix 615 directly above. The other modes format the
                // message with the 614 and 615 texts as its two parts.
                if (mode != 3 && mode != 0) {
                    BitmapFactory.loadText(messageId, currentPlayer);
                    BitmapFactory.loadText(614, parts[0]);
                    BitmapFactory.loadText(615, parts[1]);
                    currentPlayer = currentPlayer.format(parts);
                }
                bannerData = Display2.layoutTextBox(Viewport.dialogWidth,
                            (Display2.screenHeight >> 1) - (BitmapFactory.fontHeight() << 1),
                            null, currentPlayer, 0, 0, false, -1);
                break;
            }
            case 17: {
                // Slots 1 to 3 all give the same soft keys. Slot 0 or any other value leaves both
                // at -1.
                if (activeSlot != 0) {
                    if (activeSlot == 1) {
                        nextStep = 0;
                        nextPhase = 1;
                        break;
                    }
                    if (activeSlot == 2) {
                        nextStep = 0;
                        nextPhase = 1;
                        break;
                    }
                    if (activeSlot == 3) {
                        nextStep = 0;
                        nextPhase = 1;
                    }
                }
                break;
            }
            case 18: {
                SpriteBank.load(88);
                auxSpriteId = lookupValue((int) mode, (int) this.difficulty2, (int) this.hintCol2,
                            (int) this.columnSelection);
                actionSprites = Display2.layoutTextIds(Display2.screenWidth - 8, Viewport.dialogHeight,
                            431, auxSpriteId, 0, false, -1);
                // bgSpriteIndex changes only in mode 3 and for mode 2 with hintCol2 0 to 4, where
                // it is 20 + hintCol2; for example, 3 gives 23. Otherwise the previous index is
                // loaded again.
                if (mode == 3) {
                    bgSpriteIndex = 25;
                } else if (mode == 2) {
                    if (this.hintCol2 == 0) {
                        bgSpriteIndex = 20;
                    } else if (this.hintCol2 == 1) {
                        bgSpriteIndex = 21;
                    } else if (this.hintCol2 == 2) {
                        bgSpriteIndex = 22;
                    } else if (this.hintCol2 == 3) {
                        bgSpriteIndex = 23;
                    } else if (this.hintCol2 == 4) {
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
        this.gameMode = state;
        Display2.setSoftKeys((byte) nextStep, (byte) nextPhase);
    }
}
