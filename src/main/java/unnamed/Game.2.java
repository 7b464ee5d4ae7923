package unnamed;

public final class Game {
  private boolean paused = false;
  private static short[] spriteIds = {8577, 8579, 1412, 2436, 4484, 8609, 8585, 8593, 8641, 512,
      512, 512, 512, 24960};
  private static int[] tileFlags = {15, 15, 15, 7, 7, 274, 82, 274, 7, 7, 7, 7, 7, 15, 7, 18, 130,
      274, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305};
  private static byte[] digitTable = {3, 64, 5, 32, 19, 8, 3, 3, 3};
  private static short[] animFrames = {345, 346, 347, 348, 349, 350, 351, 352, 353, 354, 355, 356,
      357, 358, 359, 360, 361, 362, 363, 364, 365, 366, 367, 368};
  private static byte[] colorOffsets = {0, 1, 6, 3};
  private static short[] effectIds = {459, 460, 461, 462, 463, 464, 465, 466};
  private byte mode = -1;
  private byte hintCol2 = -1;
  private byte columnSelection = -1;
  private byte difficulty2 = -1;
  private byte currentDir = -1;
  private byte cursorIndex = -1;
  private byte currentFrame = -1;
  private boolean animating = false;
  private int currentState = -1;
  private byte bgSpriteIndex;
  private byte colOffset;
  private byte dropRow;
  private byte activeMode;
  private byte dragIndex;
  private int moveCount;
  private int hintCount;
  private int auxSpriteId;
  private long timeLimit = 0L;
  static int boardOriginX = 0;
  static int boardOriginY = 0;
  private Unit[][] cells;
  /**
   * -1 marks a cell without a value. Snapshots store values in 4 bits, so a value must stay within
   * 0..14 to round-trip.
   */
  private byte[][] cellData;
  private int rowCount = 0;
  private int columnCount = 0;
  /**
   * One int per row, with bit col set while that cell is being processed in pendingCount 3. The
   * int width limits a row to 32 columns.
   */
  private int[] rowMasks;
  private int gameMode;
  private int pendingCount;
  private int lastRound = -1;
  private byte phase;
  private int comboCount = 0;
  private byte diagonalIndex2 = 0;
  private int phaseTicks;
  private int bonusScore2 = 0;
  private int bonusBase = 0;
  private int animTimer = 0;
  private int delayTicks = 0;
  private int blinkTimer = 0;
  private int flashTimer2 = 0;
  private int blinkCount = 0;
  private int countD = 0;
  private int anchorRow;
  private int anchorCol;
  /**
   * For each row r of a snapshot, entry 2r packs values 4 bits per column (15 means empty) and
   * entry 2r+1 flags locked cells. The second-to-last entry holds cursorCol in bits 0-7 and
   * cursorRow in bits 8-15, and the last entry holds anchorCol.
   */
  private long[][] blockStates;
  private boolean animating2 = false;
  private boolean extraMoveReady = false;
  private static boolean frameThrottle = true;
  private boolean hardMode;
  private boolean isPaused;
  private static int lastRandom = 0;
  private final int[] bitMasks = {43, 46, 44};
  private long lastTick;
  private long currentScore;
  private long lastTime;
  private long bonusMillis;
  private int bonusPoints;
  private int animTick = 0;
  private int cursorRow;
  private int cursorCol;
  private int prevCursorRow;
  private int prevCursorCol;
  private int phaseState;
  private int selectedRow;
  private int selectedCol;
  private boolean dragInvalid;
  private int actionType = 0;
  private int actionTicks;
  private byte cutsceneStage;
  private byte auxState;
  private long animTick2;
  private long deadline;
  private long bonusState;
  private SpritePlayer backgroundSprite;
  private SpritePlayer timerSprite;
  private int hintIndex = 0;
  private int accumulatedBonus = 0;
  public static boolean debugMode = false;
  private static boolean autoPlay = false;
  private int bonusType = -1;
  private int bonusValue = 0;
  private int fadeStep = 0;
  private boolean animating3 = false;
  private SpritePlayer animator;
  private byte energyMode;
  /**
   * energy runs from 0 to 4000 and is drawn as energyBar from 0 to 54.
   */
  private int energyBar = 0;
  private long energy;
  private long holdTime = 0L;
  /**
   * Each entry packs a move: bits 8-11 hold direction flags (1 up, 2 down, 4 right, 8 left), bits
   * 4-7 the row and bits 0-3 the column.
   */
  private int[] candidateMoves;
  private boolean spriteQueueActive = false;
  private static final int[] bonusIds = {10, 516, 13, 57, 58, 595, 9};
  private final int[] menuLabels = {23, 24, 476};
  private final String[] itemNames = {"One Move Win", "Score Boost(+5000)", "Gold Coin (+10)",
      "Timer Stop"};
  private static boolean autoPlay2;
  private static boolean isUndoUsed;
  private int menuCursor = 0;
  private int optionCursor = 0;
  private Label labelText = new Label();
  private Label timeLabel = new Label();
  private short[] bannerData = null;
  private boolean canUndo = false;
  private boolean canUseHint = false;
  private int hintRow = -1;
  private int hintCol = -1;
  private int endRow = 0;
  private int endColumn = 0;
  private int difficulty = 5;
  private boolean hasSelection = false;
  private int endResult = -1;
  private short[] actionRows;
  private int actionHeight;
  private short[] actionSprites;
  private static int optionFlags = 0;
  static int activeFlags = 0;
  private static int activeEffect = 0;
  private static boolean currentSilent = false;
  private int slideX = 0;
  private int bubbleVisible = 1;
  private int bubbleDir = -1;
  private int bubbleStep = 1;
  private int slideStep = 2;
  private int bubbleY = 70;
  private boolean blinking = false;
  private int frameCount = 0;
  private static int popMode = 0;
  private static int animState = 0;
  private Label bonusImage = null;
  private int effectVolume = 0;
  private int baseValue = Viewport.defaultBase;
  /**
   * Key masks that must be pressed in this order in gameMode 6; bonusCount2 is taken from the
   * length at construction.
   */
  private int[] bonusCosts = {131072, 131072, 2048, 512, 8192, 1024, 131072};
  private int bonusCount2 = bonusCosts.length;
  private int bonusIndex = 0;

  /**
   * Advances one frame for the current gameMode. The frameThrottle value seen here was set by the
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
    switch (gameMode) {
      case 2:
        advance();
        break;
      case 3: {
        frameThrottle = false;
        Game game = this;
        processItems();
        game.resetTileStates();
        game.checkMovedTiles();
        // Sub-phases run from 1 to 9 in order. In mode 2, phases 5 and 6 go straight to 8,
        // skipping the drain in 7.
        switch (game.phase) {
          case 1: {
            // Phase 1 starts attribute-1 cells one anti-diagonal per frame, picking the cells
            // where row + col equals diagonalIndex2. A 3x3 board needs five frames (diagonals 0 to
            // 4).
            int settled = 1;
            for (int row = 0; row < game.rowCount; row++) {
              for (int col = 0; col < game.columnCount; col++) {
                byte type = game.cells[row][col].type;
                int unusedFlag = 0;
                if (hasAllAttrs2(type, 1)) {
                  int step;
                  if ((step = game.cells[row][col].step) == -1) {
                    if (row + col == game.diagonalIndex2) {
                      game.cells[row][col].setAction(1);
                    }
                    settled = 0;
                  } else if (step == 1) {
                    settled &= game.cells[row][col].step == 0 ? 1 : 0;
                  }
                }
              }
            }
            game.diagonalIndex2++;
            // Once settled, the cells without attribute 1 are started together and phase 2 waits
            // for them. If there are none, phase 3 follows directly.
            if (settled != 0) {
              int started = 0;
              for (int row = 0; row < game.rowCount; row++) {
                for (int col = 0; col < game.columnCount; col++) {
                  if (game.cells[row][col].type != -1
                      && !hasAllAttrs2(game.cells[row][col].type, 1)) {
                    started = 1;
                    game.cells[row][col].setAction(1);
                  }
                }
              }
              if (started != 0) {
                game.setSubState((byte) 2);
                break;
              }
              game.setSubState((byte) 3);
            }
            break;
          }
          case 2: {
            int settled = 1;
            for (int row = 0; row < game.rowCount; row++) {
              for (int col = 0; col < game.columnCount; col++) {
                if (game.cells[row][col].type != -1
                    && !hasAllAttrs2(game.cells[row][col].type, 1)) {
                  settled &= game.cells[row][col].step == 0 ? 1 : 0;
                }
              }
            }
            if (settled != 0) {
              for (int row = 0; row < game.rowCount; row++) {
                for (int col = 0; col < game.columnCount; col++) {
                  if (hasAllAttrs2(game.cells[row][col].type, 4)) {
                    game.cells[row][col].animator.setTarget(0);
                  }
                }
              }
              game.setSubState((byte) 3);
            }
            break;
          }
          case 3:
            // Phases 3 and 4 each hold until phaseTicks reaches 6.
            if (game.phaseTicks < 6) {
              game.phaseTicks++;
              break;
            }
            game.setSubState((byte) 4);
            break;
          case 4:
            if (game.phaseTicks < 6) {
              game.phaseTicks++;
              break;
            }
            game.setSubState((byte) 5);
            break;
          case 5: {
            if (game.hasPieceOtherThan(0)) {
              game.phaseTicks++;
              int row;
              // While any piece other than 0 remains, rows are triggered bottom-up, one every 3
              // frames: phaseTicks 3 triggers the last row and 6 the row above it. Row indexes
              // below 0 are skipped.
              if (game.phaseTicks % 3 == 0 && (row = game.rowCount - game.phaseTicks / 3) >= 0) {
                for (int col = 0; col < game.columnCount; col++) {
                  if (hasAllAttrs2(game.cells[row][col].type, 1)
                      && game.cells[row][col].animator.getCurrent() == -1) {
                    game.cells[row][col].animator.setTarget(8);
                  }
                }
              }
              break;
            }
            int spawned = 0;
            for (int row = 0; row < game.rowCount; row++) {
              for (int col = 0; col < game.columnCount; col++) {
                if (game.cells[row][col].type != -1 && hasAllAttrs2(game.cells[row][col].type, 4)) {
                  Particle particle;
                  (particle = new Particle()).configure(9, 35, boardOriginX + col * 18,
                                                        boardOriginY + row * 18, row, col, 0);
                  addItemFirst(particle);
                  spawned = 1;
                }
              }
            }
            game.phaseTicks = 0;
            if (spawned != 0) {
              game.setSubState((byte) 6);
              break;
            }
            if (game.mode == 2) {
              game.lastTick = 0L;
              game.setSubState((byte) 8);
              break;
            }
            game.setSubState((byte) 7);
            break;
          }
          case 6:
            if (game.phaseTicks <= 6) {
              game.phaseTicks++;
              break;
            }
            for (int row = 0; row < game.rowCount; row++) {
              for (int col = 0; col < game.columnCount; col++) {
                if (hasAllAttrs2(game.cells[row][col].type, 4)) {
                  game.cells[row][col].animator.setTarget(0);
                }
              }
            }
            if (game.mode == 2) {
              game.lastTick = 0L;
              game.setSubState((byte) 8);
              break;
            }
            game.setSubState((byte) 7);
            break;
          case 7:
            if (game.lastTick > 0L) {
              // lastTick drains by a seventh of timeLimit per frame, clamped at 0, so timeLimit
              // 70000 drains 10000 per frame. With timeLimit below 7 the step is 0.
              game.lastTick -= game.timeLimit / 7L;
              if (game.lastTick < 0L) {
                game.lastTick = 0L;
              }
              break;
            }
            game.lastTick = 0L;
            game.setSubState((byte) 8);
            break;
          case 8:
            // Phases 8 and 9 wait for actionType 3 with actionTicks at 5 or more.
            if (game.actionType == 3 && game.actionTicks >= 5) {
              game.setSubState((byte) 9);
            }
            break;
          case 9:
            if (game.actionType == 3 && game.actionTicks >= 5) {
              Game game2 = game;
              Display2.selectRegion((short) 5, 1);
              game2.setTimerRunning(true);
              game2.setSoundState((byte) 0);
              game2.setState(4);
              game2.setPhase(1);
              game.startAction(2, false);
              if (game.levelAtLeastZero()) {
                // Each message carries its option bit in slot 0 (524288 is 0x80000, 2097152 is
                // 0x200000, 1048576 is 0x100000). A message is queued only while its bit is set in
                // optionFlags and not yet in activeFlags.
                if (hasSelectionFlag() && (optionFlags & 0x80000) != 0
                    && (activeFlags & 0x80000) == 0) {
                  int[] array;
                  (array = new int[3])[0] = 524288;
                  game.enqueueMessage(array);
                }
                if (levelAtLeastOne() && (optionFlags & 0x200000) != 0
                    && (activeFlags & 0x200000) == 0) {
                  int[] array;
                  (array = new int[3])[0] = 2097152;
                  game.enqueueMessage(array);
                }
                if (levelAtLeastTwo() && (optionFlags & 0x100000) != 0
                    && (activeFlags & 0x100000) == 0) {
                  int[] array;
                  (array = new int[3])[0] = 1048576;
                  game.enqueueMessage(array);
                }
              }
              game.dequeueMessage();
            }
            break;
          default:
            break;
        }
        tickAction();
        break;
      }
      case 4: {
        long time = elapsed;
        Game game = this;
        updateBody: {
          try {
            // Input is read in every pendingCount except 4, where it is read only while lastRound
            // is 0.
            if (game.pendingCount != 4 || game.lastRound == 0) {
              Game game2 = game;
              int proceed = 1;
              byte acceptKey = Display2.pendingAccept;
              byte cancelKey = Display2.pendingCancel;
              int unused = 0;
              if (cancelKey != -1 && GameScreen.isKeyPressed(524352)) {
                game2.setState(6);
                proceed = 0;
              } else if (acceptKey != -1 && GameScreen.isKeyPressed(32)) {
                if (game2.pendingCount == 1) {
                  if (game2.mode == 2) {
                    Game game3 = game2;
                    // Undo restores the previous snapshot, so anchorRow must be above 0. Any
                    // selection is cleared and phase 3 follows.
                    if (game2.anchorRow > 0) {
                      game3.anchorRow--;
                      long rowBits = 0L;
                      long colBits = 0L;
                      int unusedCount = 0;
                      for (int row = 0; row < game3.rowCount; row++) {
                        // Each row takes two longs in the snapshot: entry row*2 holds the cell
                        // values and entry row*2+1 the locked-cell bits, so row 3 reads entries 6
                        // and 7.
                        long packedLow = game3.blockStates[game3.anchorRow][row << 1];
                        long packedHigh = game3.blockStates[game3.anchorRow][(row << 1) + 1];
                        for (int col = 0; col < game3.columnCount; col++) {
                          // Values are stored 4 bits per column from the low end, so one long
                          // holds at most 16 columns. A stored 15 is read back as an empty cell
                          // (-1).
                          byte cellValue = (byte) (packedLow & 0xfL);
                          packedLow >>= 4;
                          game3.cellData[row][col] = cellValue == 15 ? (byte) -1 : cellValue;
                        }
                        int col = 0;
                        // Bit col of the second long marks a locked cell. The loop stops as soon
                        // as no set bits remain.
                        for (; col < game3.columnCount && packedHigh != 0L; packedHigh >>= 1,
                            col++) {
                          if ((packedHigh & 1L) != 0L) {
                            game3.cells[row][col].type = 2;
                            game3.cells[row][col].animator.setLocked(true);
                          }
                        }
                      }
                      // The second-to-last entry holds cursorCol in its low byte and cursorRow in
                      // the next byte. The shift is written back into the snapshot before the row
                      // byte is read. For 0x0305 the column is 5 and the row is 3.
                      game3.cursorCol = (int) (game3.blockStates[game3.anchorRow][
                          game3.blockStates[game3.anchorRow].length - 2] & 0xffL);
                      game3.blockStates[game3.anchorRow][
                          game3.blockStates[game3.anchorRow].length - 2] >>= 8;
                      game3.cursorRow = (int) (game3.blockStates[game3.anchorRow][
                          game3.blockStates[game3.anchorRow].length - 2] & 0xffL);
                      // The last entry of a snapshot holds anchorCol.
                      game3.anchorCol = (int) game3.blockStates[game3.anchorRow][
                          game3.blockStates[game3.anchorRow].length - 1];
                      game3.selectedCol = -1;
                      game3.selectedRow = -1;
                      game3.setPhase(3);
                    }
                  } else if (game2.mode == 1 && game2.extraMoveReady) {
                    game2.setState(7);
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
                if (debugMode && game2.canAutoPlay()) {
                  // Automatic play acts only on every difficulty-th frame, since endColumn counts
                  // frames modulo difficulty. With the default of 5, one step is taken every fifth
                  // frame.
                  if (!autoPlay) {
                    game2.endColumn++;
                    game2.endColumn %= game2.difficulty;
                    if (game2.endColumn == 0) {
                      // Once a cell is selected, press the direction stored in endRow (8 left, 4
                      // right, 1 up, 2 down).
                      if (game2.selectedCol != -1 && game2.selectedRow != -1) {
                        left = game2.endRow == 8;
                        right = game2.endRow == 4;
                        up = game2.endRow == 1;
                        down = game2.endRow == 2;
                      } else if (game2.hintRow != -1 && game2.hintCol != -1) {
                        if (game2.hintRow == game2.cursorRow && game2.hintCol == game2.cursorCol) {
                          select = true;
                        } else {
                          // Walk the cursor toward the hint along the axis with the larger
                          // distance; ties go vertical.
                          int dRow = game2.hintRow - game2.cursorRow;
                          int dCol = game2.hintCol - game2.cursorCol;
                          if (Math.abs(dRow) < Math.abs(dCol)) {
                            if (dCol < 0) {
                              // dCol < 0 means the cursor is right of the hint, so cursorCol - 1
                              // is in range. If that neighbour is one the cursor skips over, a row
                              // step is taken first while the rows still differ.
                              if (!game2.cells[game2.cursorRow][game2.cursorCol - 1].isWalkable()) {
                                left = true;
                              } else if (dRow < 0) {
                                up = true;
                              } else if (dRow <= 0) {
                                left = true;
                              } else {
                                down = true;
                              }
                            } else if (!game2.cells[game2.cursorRow][game2.cursorCol + 1]
                                .isWalkable()) {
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
                            if (game2.cells[game2.cursorRow - 1][game2.cursorCol].isWalkable()) {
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
                          } else if (game2.cells[game2.cursorRow + 1][game2.cursorCol]
                              .isWalkable()) {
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
                        Game game3 = game2;
                        if (game2.candidateMoves != null && game3.candidateMoves.length > 0) {
                          if (hasAnyAttrs(game3.activeMode, 1024)) {
                            int pick =
                                Math.abs(Display2.random.nextInt()) % game3.candidateMoves.length;
                            // Unpack a candidate: bits 8-11 are direction flags, bits 4-7 the row
                            // and bits 0-3 the column. For example, 0x435 gives flags 4, row 3,
                            // column 5.
                            int pickBits = (game3.candidateMoves[pick] & 0xf00) >> 8;
                            int pickRow = (game3.candidateMoves[pick] & 0xff) >> 4;
                            int pickCol = game3.candidateMoves[pick] & 0xf;
                            // Each slot holds the flag value itself (1, 2, 4 or 8) or 0, so a slot
                            // compares directly with the direction constants.
                            int[] dirs = {pickBits & 1, pickBits & 2, pickBits & 4, pickBits & 8};
                            int index = 3;
                            int dir = -1;
                            // The scan runs from slot 3 down and takes the highest set flag;
                            // continue leaves the loop because dir is no longer -1. With no flags
                            // set, dir stays -1, the hint falls on the candidate cell itself, and
                            // endRow is 2.
                            while (index >= 0 && dir == -1) {
                              if (dirs[index] != 0) {
                                dir = dirs[index];
                                continue;
                              }
                              index--;
                            }
                            // Up (1) and left (8) moves are restated from the neighbour's side.
                            // The hint cell is then always the upper or left cell of the pair, and
                            // endRow is only down (2) or right (4).
                            game3.hintRow = pickRow + (dir == 1 ? -1 : 0);
                            game3.hintCol = pickCol + (dir == 8 ? -1 : 0);
                            game3.endRow = dir != 8 && dir != 4 ? 2 : 4;
                          } else {
                            int bestRow = -1;
                            int bestCol = -1;
                            int bestDir = 0;
                            int bestScore = 0;
                            for (int k = 0; k < game3.candidateMoves.length; k++) {
                              int bits = (game3.candidateMoves[k] & 0xf00) >> 8;
                              int moveRow = (game3.candidateMoves[k] & 0xff) >> 4;
                              int moveCol = game3.candidateMoves[k] & 0xf;
                              int[] dirs = {bits & 1, bits & 2, bits & 4, bits & 8};
                              byte[][] scratch = new byte[game3.rowCount][game3.columnCount];
                              // System.arraycopy on a byte[][] copies row references, so each
                              // scratch row is the same array as the matching cellData row. The
                              // trial swaps below therefore write into cellData, and the swap-back
                              // at the end of each trial is what restores it.
                              System.arraycopy(game3.cellData, 0, scratch, 0, game3.rowCount);
                              for (int d = 0; d < 4; d++) {
                                int srcRow = moveRow;
                                int srcCol = moveCol;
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
                                byte swapTmp = scratch[srcRow][srcCol];
                                scratch[srcRow][srcCol] = scratch[dstRow][dstCol];
                                scratch[dstRow][dstCol] = swapTmp;
                                int[] lineMasks;
                                (lineMasks = new int[4])[0] =
                                    game3.scanLine(0, srcRow, 1, 0, scratch);
                                lineMasks[1] = game3.scanLine(0, dstRow, 1, 0, scratch);
                                lineMasks[2] = game3.scanLine(srcCol, 0, 0, 1, scratch);
                                lineMasks[3] = game3.scanLine(dstCol, 0, 0, 1, scratch);
                                int matchCount = 0;
                                // Marking into one grid counts a cell shared by a row and a column
                                // only once.
                                boolean[][] marked =
                                    new boolean[game3.rowCount][game3.columnCount];
                                for (int c1 = 0; c1 < game3.columnCount; c1++) {
                                  marked[srcRow][c1] |= (lineMasks[0] & 1 << c1) != 0;
                                  marked[dstRow][c1] |= (lineMasks[1] & 1 << c1) != 0;
                                }
                                for (int r1 = 0; r1 < game3.rowCount; r1++) {
                                  marked[r1][srcCol] |= (lineMasks[2] & 1 << r1) != 0;
                                  marked[r1][dstCol] |= (lineMasks[3] & 1 << r1) != 0;
                                }
                                for (int r1 = 0; r1 < game3.rowCount; r1++) {
                                  for (int c1 = 0; c1 < game3.columnCount; c1++) {
                                    if (marked[r1][c1]) {
                                      // With mode bit 2048 every flagged cell scores; with 4096
                                      // only cells whose type isn't 7 score. With neither bit set,
                                      // no move scores.
                                      if (hasAnyAttrs(game3.activeMode, 2048)) {
                                        matchCount++;
                                      } else if (hasAnyAttrs(game3.activeMode, 4096)
                                          && game3.cells[r1][c1].type != 7) {
                                        matchCount++;
                                      }
                                    }
                                  }
                                }
                                // The strict comparison keeps the first candidate among equal
                                // scores. If nothing scores above zero, the hint stays at -1 and
                                // endRow at 0.
                                if (matchCount > bestScore) {
                                  bestRow = moveRow;
                                  bestCol = moveCol;
                                  bestDir = dirs[d];
                                  bestScore = matchCount;
                                }
                                byte swapBack = scratch[srcRow][srcCol];
                                scratch[srcRow][srcCol] = scratch[dstRow][dstCol];
                                scratch[dstRow][dstCol] = swapBack;
                              }
                            }
                            game3.hintRow = bestRow;
                            game3.hintCol = bestCol;
                            game3.endRow = bestDir;
                          }
                        } else {
                          // With no candidates, take the first solid, idle cell that has a solid
                          // neighbour holding a value. When both sides qualify, one is chosen at
                          // random.
                          for (int r2 = 0; r2 < game3.rowCount; r2++) {
                            for (int c2 = 0; c2 < game3.columnCount; c2++) {
                              if (game3.cells[r2][c2].isSolid()
                                  && game3.cells[r2][c2].animator.getNext() == -1) {
                                boolean leftOk = c2 > 0 && game3.cells[r2][c2 - 1].isSolid()
                                    && game3.cellData[r2][c2 - 1] != -1;
                                boolean rightOk = c2 < game3.columnCount - 1
                                    && game3.cells[r2][c2 + 1].isSolid()
                                    && game3.cellData[r2][c2 + 1] != -1;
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
                                // The hint goes on the neighbour and endRow points back toward the
                                // found cell: a left neighbour moves right (4), a right neighbour
                                // moves left (8). Setting both counters to their limits leaves
                                // both loops.
                                if (pickDir == 1) {
                                  game3.hintRow = r2;
                                  game3.hintCol = c2 - 1;
                                  game3.endRow = 4;
                                  r2 = game3.rowCount;
                                  c2 = game3.columnCount;
                                } else if (pickDir == 2) {
                                  game3.hintRow = r2;
                                  game3.hintCol = c2 + 1;
                                  game3.endRow = 8;
                                  r2 = game3.rowCount;
                                  c2 = game3.columnCount;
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
                  left = GameScreen.isKeyChanged(2052);
                  right = GameScreen.isKeyChanged(8200);
                  up = GameScreen.isKeyChanged(513);
                  down = GameScreen.isKeyChanged(32770);
                }
                if (select) {
                  // Select works only on a solid cell, and not while dragInvalid is set.
                  if (!game2.dragInvalid && game2.cells[game2.cursorRow][game2.cursorCol].isSolid()) {
                    // In pendingCount 6, select only sets direction 5, and not while phaseState is
                    // 2.
                    if (game2.pendingCount == 6) {
                      if (game2.phaseState != 2) {
                        game2.setDirection((byte) 5);
                      }
                    } else if (game2.pendingCount == 1
                        && game2.cellData[game2.cursorRow][game2.cursorCol] != -1) {
                      // A second select on the selected cell clears the selection. A select on
                      // another cell leaves the existing selection as it is.
                      if (game2.selectedCol != -1 && game2.selectedRow != -1) {
                        if (game2.selectedCol == game2.cursorCol
                            && game2.selectedRow == game2.cursorRow) {
                          game2.cells[game2.selectedRow][game2.selectedCol].animator.setTarget(2);
                          game2.selectedCol = -1;
                          game2.selectedRow = -1;
                        }
                      } else {
                        game2.selectedCol = game2.cursorCol;
                        game2.selectedRow = game2.cursorRow;
                        game2.cells[game2.selectedRow][game2.selectedCol].animator.setTarget(1);
                      }
                      game2.setDirection((byte) 5);
                    }
                  }
                } else if (!game2.dragInvalid && game2.pendingCount != 0
                    && (game2.pendingCount != 6 || game2.phaseState != 2)) {
                  if (left) {
                    game2.prevCursorRow = game2.cursorRow;
                    game2.prevCursorCol = game2.cursorCol;
                    // Cursor movement wraps around the board, and adding columnCount - 1 instead
                    // of subtracting 1 keeps the modulo non-negative. The loop passes over
                    // walkable cells, so the row must hold at least one cell that isn't walkable
                    // or the loop never ends.
                    do {
                      game2.cursorCol =
                          (game2.cursorCol + game2.columnCount - 1) % game2.columnCount;
                    } while (game2.cells[game2.cursorRow][game2.cursorCol].isWalkable());
                    game2.setDirection((byte) 2);
                    game2.swapBounds();
                  } else if (right) {
                    game2.prevCursorRow = game2.cursorRow;
                    game2.prevCursorCol = game2.cursorCol;
                    do {
                      game2.cursorCol = (game2.cursorCol + 1) % game2.columnCount;
                    } while (game2.cells[game2.cursorRow][game2.cursorCol].isWalkable());
                    game2.setDirection((byte) 3);
                    game2.swapBounds();
                  } else if (up) {
                    game2.prevCursorRow = game2.cursorRow;
                    game2.prevCursorCol = game2.cursorCol;
                    // Rows wrap the same way, and the column must hold a cell that isn't walkable.
                    do {
                      game2.cursorRow = (game2.cursorRow + game2.rowCount - 1) % game2.rowCount;
                    } while (game2.cells[game2.cursorRow][game2.cursorCol].isWalkable());
                    game2.setDirection((byte) 1);
                    game2.swapBounds();
                  } else if (down) {
                    game2.prevCursorRow = game2.cursorRow;
                    game2.prevCursorCol = game2.cursorCol;
                    do {
                      game2.cursorRow = (game2.cursorRow + 1) % game2.rowCount;
                    } while (game2.cells[game2.cursorRow][game2.cursorCol].isWalkable());
                    game2.setDirection((byte) 4);
                    game2.swapBounds();
                  }
                }
              }
              // Cancel and accept end the frame body here, skipping timers, board updates and item
              // processing. tickAction and the throttle flag below still run.
              if (proceed == 0) {
                break updateBody;
              }
            }
            long timeCopy = time;
            Game game2 = game;
            if (hasAllFlags(game.activeMode, 128)) {
              if (!isUndoUsed) {
                long dt = timeCopy;
                Game game3 = game2;
                // Mode 3 counts currentScore down, decrementing it only while it is below
                // timeLimit. Reaching timeLimit ends the round with endResult 0; reaching 0 ends
                // it with endResult 1.
                if (game2.mode == 3) {
                  // Checking endResult != 0 keeps this branch from firing a second time.
                  if (game3.currentScore >= game3.timeLimit && game3.endResult != 0) {
                    game3.bonusMillis = 0L;
                    game3.setEnergyState((byte) 1);
                    game3.endResult = 0;
                    game3.setScreen(0);
                    game3.lastRound = 1;
                    game3.setPhase(4);
                  } else {
                    int max;
                    // lastTime is in milliseconds and is shown as mm:ss, with negatives clamped to
                    // 0. For example, 75500 ms shows "01:15".
                    int minutes = (max = Math.max(0, (int) (game3.lastTime / 1000L))) / 60;
                    int seconds = max % 60;
                    game3.timeLabel = new Label(new StringBuffer().append("")
                        .append(minutes < 10 ? "0" : "").append(minutes).append(":")
                        .append(seconds < 10 ? "0" : "").append(seconds).toString());
                    if (game3.cutsceneStage == 0) {
                      game3.lastTime += dt;
                      // bonusMillis decays four times faster than play time and never goes below
                      // 0.
                      game3.bonusMillis -= dt << 2;
                      if (game3.bonusMillis < 0L) {
                        game3.bonusMillis = 0L;
                      }
                      if (game3.currentScore < game3.timeLimit) {
                        game3.currentScore -= dt;
                      }
                      // hasSelection makes the time-out fire only once.
                      if (game3.currentScore <= 0L && !game3.hasSelection) {
                        game3.hasSelection = true;
                        game3.currentScore = 0L;
                        game3.endResult = 1;
                        game3.setScreen(3);
                        game3.lastRound = 1;
                        game3.setPhase(4);
                      }
                    }
                  }
                } else if (game3.cutsceneStage == 0) {
                  // Other modes count lastTick up to timeLimit; remaining is what is left, in the
                  // same units as dt.
                  if (game3.lastTick < game3.timeLimit) {
                    game3.lastTick += dt;
                    long remaining = game3.timeLimit - game3.lastTick;
                    if (game3.gameMode == 3) {
                      game3.bonusState = 0L;
                    } else if (game3.bonusState != 0L
                        && (remaining / game3.bonusPoints != (remaining + dt) / game3.bonusPoints
                        || game3.lastTick >= game3.timeLimit)) {
                      // remaining + dt is the previous frame's remaining, so the two quotients
                      // differ exactly when a multiple of bonusPoints was crossed this frame. For
                      // example, with bonusPoints 10000, going from 30005 to 29990 gives 3 versus
                      // 2. A crossing only counts once bonusState is non-zero, and bonusPoints
                      // must not be 0.
                      game3.bonusState = 3L;
                    } else {
                      game3.bonusState = 2L;
                    }
                    game3.timerSprite.update();
                    Sprite sprite = SpriteBank.sprites[16];
                    if (game3.bonusState == 2L) {
                      int phasePick;
                      // The current segment is split into thirds, picking frame 0, 3 or 2. With
                      // bonusPoints 9000 and remaining 25000, 7000 / 3000 gives 2, so frame 2 is
                      // drawn. bonusPoints must be at least 3, or the divisor is 0.
                      if ((phasePick = (int) (remaining % game3.bonusPoints)
                          / (game3.bonusPoints / 3)) == 1) {
                        game3.timerSprite.draw(sprite, 3, false, true);
                      } else if (phasePick == 2) {
                        game3.timerSprite.draw(sprite, 2, false, true);
                      } else {
                        game3.timerSprite.draw(sprite, 0, false, true);
                      }
                    } else if (game3.bonusState == 3L) {
                      // One particle is placed per crossed segment, 7 pixels apart. While time is
                      // left it lands one slot further right; with steps 2 it lands at Viewport.x
                      // + 31.
                      int steps = (int) (remaining / game3.bonusPoints);
                      int extra = game3.lastTick >= game3.timeLimit ? 0 : 1;
                      Particle particle;
                      (particle = new Particle()).configure(13, 16,
                                                            Viewport.x + 10 + (steps + extra) * 7,
                                                            Viewport.y + 4, 0, 0, 0);
                      addItemFirst(particle);
                      if (game3.lastTick >= game3.timeLimit) {
                        game3.bonusState = 4L;
                      } else {
                        game3.bonusState = 2L;
                      }
                    }
                    // auxState enters 1 when remaining falls below 20000. It leaves only when
                    // remaining climbs back to 20000 or more.
                    if (game3.auxState == 1) {
                      if (!Display2.isRegionUnlocked(8)) {
                        Display2.selectRegion((short) 8, 1);
                      }
                      game3.animTick2 += dt;
                      if (remaining >= 20000L) {
                        game3.setAuxState((byte) 0);
                      }
                    } else if (game3.auxState == 0 && remaining < 20000L) {
                      game3.setAuxState((byte) 1);
                    }
                    // effectVolume remembers the last threshold passed (60000, 30000, 10000), so
                    // each warning is shown once. If a frame skips past a threshold, the lower one
                    // is used directly.
                    if (remaining < 60000L) {
                      int bonusMessage = -1;
                      if (remaining < 10000L) {
                        if (game3.effectVolume != 10000) {
                          game3.effectVolume = 10000;
                          bonusMessage = 524;
                        }
                      } else if (remaining < 30000L) {
                        if (game3.effectVolume != 30000) {
                          game3.effectVolume = 30000;
                          bonusMessage = 523;
                        }
                      } else if (remaining < 60000L && game3.effectVolume != 60000) {
                        game3.effectVolume = 60000;
                        bonusMessage = 522;
                      }
                      if (bonusMessage != -1) {
                        TextUtil.setCurrent(Display2.cachedSprites[3]);
                        TextUtil.loadLabel(bonusMessage, game3.labelText);
                        game3.actionRows = TextUtil.layoutLabel(game3.labelText, null,
                                                                Viewport.w - 10, (short) 124);
                        // The first entry of the layout is read as the line count and the
                        // following entries as offsets into labelText. Two or more lines are shown
                        // as the first line and the rest.
                        game3.actionHeight = game3.actionRows[0];
                        if (game3.actionHeight >= 2) {
                          game3.showMessage(
                              game3.labelText.substring(game3.actionRows[1], game3.actionRows[2]),
                              game3.labelText.substring(game3.actionRows[2],
                                  game3.actionRows[game3.actionRows.length - 2]),
                              0);
                        } else {
                          int messageId = bonusMessage;
                          Game game4 = game3;
                          if (animState == 0 && messageId != -1) {
                            game4.bonusImage = TextUtil.loadLabel(messageId, game4.bonusImage);
                            game4.showMessage(game4.bonusImage, null, 0);
                          }
                        }
                        Display2.selectRegion((short) 13, 1);
                      }
                    }
                  } else {
                    game3.lastTick = game3.timeLimit;
                  }
                } else if (game3.cutsceneStage == 1) {
                  // cutsceneStage 1 ends after 30000 of accumulated dt.
                  game3.deadline += dt;
                  if (game3.deadline > 30000L) {
                    game3.deadline = 0L;
                    game3.setSoundState((byte) 2);
                    game3.isPaused = false;
                    game3.paused = game3.computeMatches(2);
                    game3.setPhase(3);
                  }
                } else if (game3.cutsceneStage == 2) {
                  game3.backgroundSprite.update();
                  if (!game3.backgroundSprite.active) {
                    game3.setTimerRunning(true);
                    game3.setSoundState((byte) 0);
                  }
                }
              }
              // This handles time-up during pendingCount 1 or 6. If chooseNextAction returns bit
              // 2, nothing ends this frame.
              if (game2.lastTick >= game2.timeLimit
                  && (game2.pendingCount == 1 || game2.pendingCount == 6)) {
                game2.hasSelection = true;
                int flags = game2.chooseNextAction();
                // In mode 1 with difficulty2 1 and canUndo set, time-up leads to screen 6 with
                // endResult 0 instead of screen 1 with endResult 2.
                if (game2.canUndo && game2.mode == 1 && game2.difficulty2 == 1
                    && (flags & 2) == 0) {
                  Display2.startPhaseTwoShort(game2.hintCol2, -1, 1);
                  game2.canUndo = true;
                  game2.canUseHint = true;
                  Display2.clearHudMessage();
                  game2.endResult = 0;
                  game2.setScreen(6);
                  game2.lastRound = 1;
                  game2.setPhase(4);
                } else if ((flags & 2) == 0) {
                  game2.endResult = 2;
                  game2.setScreen(1);
                  game2.lastRound = 1;
                  game2.setPhase(4);
                }
              }
            }
            if (game2.cutsceneStage == 0) {
              long dt = timeCopy;
              Game game3 = game2;
              if (hasAllFlags(game2.activeMode, 8192)) {
                // Any exception in the energy update is swallowed, and the frame goes on.
                try {
                  // energy stays within 0..4000 and maps to energyBar 0..54, so 2000 gives 27.
                  // Mode 0 refills by 1000 per frame.
                  if (game3.energyMode == 0 && game3.energy != 4000L) {
                    if (game3.energy < 4000L) {
                      game3.energy += 1000L;
                    } else {
                      game3.energy = 4000L;
                    }
                    game3.energyBar = (int) (game3.energy * 54L / 4000L);
                  } else if (game3.energyMode == 1) {
                    // Mode 1 fills by elapsed time, or by 1000 per frame once lastRound is 1. Its
                    // bar runs backwards, showing 54 when empty. Full energy switches to mode 2.
                    game3.energy += game3.lastRound == 1 ? 1000L : dt;
                    if (game3.energy > 4000L) {
                      game3.energy = 4000L;
                    }
                    game3.energyBar = (int) (54L - game3.energy * 54L / 4000L);
                    if (game3.energy >= 4000L) {
                      game3.setEnergyState((byte) 2);
                    }
                  } else if (game3.energyMode == 3) {
                    // Mode 3 drains 1000 per frame. The bar is computed before the drain, so it
                    // shows the previous frame's level, and 54 at zero.
                    game3.energyBar = (int) (54L - game3.energy * 54L / 4000L);
                    if (game3.energy > 0L) {
                      game3.energy -= 1000L;
                    } else {
                      game3.energy = 0L;
                      game3.energyBar = 54;
                    }
                  }
                } catch (Exception ex) {
                }
              }
            }
            // The animator is stepped only while animating3 is set, and animating3 is cleared once
            // the animator goes inactive.
            if (!game.animator.active) {
              game.animating3 = false;
            }
            if (game.animating3) {
              game.animator.update();
            }
            game.resetTileStates();
            game.checkMovedTiles();
            game.processItems();
            game.updateMessage();
            game.tick(time);
            if (hasAllFlags(game.activeMode, 256)) {
              long dt = time;
              Game game3 = game;
              if (game.isPaused && game3.spriteQueueActive) {
                game3.processSpriteQueue();
              } else {
                if (!game3.spriteQueueActive || game3.hardMode) {
                  // holdTime counts idle time and is masked to 31 bits so it stays non-negative.
                  game3.holdTime += dt;
                  game3.holdTime &= 0x7fffffffL;
                }
                // hardMode lasts for 30000 of holdTime; after that the queue is processed and the
                // timer restarts.
                if (game3.hardMode && game3.holdTime > 30000L) {
                  game3.processSpriteQueue();
                  game3.holdTime = 0L;
                  game3.hardMode = false;
                  game3.setTimerRunning(true);
                }
                // After 5000 of holdTime in pendingCount 1 with nothing queued, spawnSprites is
                // called.
                if (game3.holdTime > 5000L && !game3.hardMode && !game3.isPaused
                    && !game3.spriteQueueActive && game3.pendingCount == 1) {
                  game3.spawnSprites();
                }
              }
            }
            switch (game.pendingCount) {
              case 0:
                game.updateBoard();
                break;
              case 1:
                if (hasAllFlags(game.activeMode, 2) && game.fillUntilTarget()) {
                  if (game.selectedRow != -1 && game.selectedCol != -1) {
                    game.cells[game.selectedRow][game.selectedCol].animator.setTarget(2);
                    game.selectedCol = -1;
                    game.selectedRow = -1;
                  }
                  game.setPhase(3);
                }
                break;
              case 2:
                game.endTurn();
                break;
              case 3: {
                game.refreshTileStates();
                boolean allOk = true;
                for (int row = 0; row < game.rowCount; row++) {
                  for (int col = 0; col < game.columnCount; col++) {
                    // A set rowMasks bit marks a cell still being processed. The phase ends only
                    // when every marked cell is ready.
                    if ((game.rowMasks[row] & 1 << col) != 0) {
                      boolean ready = game.cells[row][col].isReady();
                      allOk &= ready;
                      if (ready) {
                        // A ready cell with mode attribute 4 passes its mark to the run of solid,
                        // empty cells directly below it, stopping at the first cell that isn't
                        // both.
                        if (hasAllAttrs2(game.cells[row][col].mode, 4)) {
                          game.cells[row][col].mode = -1;
                          game.rowMasks[row] &= ~(1 << col);
                          for (int below = row + 1; below < game.rowCount
                              && game.cells[below][col].isSolid()
                              && game.cellData[below][col] == -1; below++) {
                            game.rowMasks[below] |= 1 << col;
                          }
                        } else if (hasAllAttrs2(game.cells[row][col].type, 8)) {
                          // A ready cell with type attribute 8 is unmarked and emptied.
                          game.rowMasks[row] &= ~(1 << col);
                          game.cellData[row][col] = -1;
                          game.cells[row][col].setAnimation((byte) -1);
                        }
                        // If fillUntilTarget returns true, the phase is kept for another frame.
                        if (game.fillUntilTarget()) {
                          allOk = false;
                        }
                      }
                    }
                  }
                }
                if (allOk) {
                  game.dequeueMessage();
                  game.setPhase(0);
                }
                break;
              }
              case 4: {
                boolean allDone = true;
                // lastRound 1 waits until every cell is ready (the first busy cell ends the scan),
                // hintIndex is 0 and energyMode is idle. endResult then picks the exit.
                if (game.lastRound == 1) {
                  for (int row = 0; row < game.rowCount; row++) {
                    for (int col = 0; col < game.columnCount; col++) {
                      if (!(allDone &= game.cells[row][col].isReady())) {
                        row = game.rowCount;
                        col = game.columnCount;
                      }
                    }
                  }
                  if (allDone && game.hintIndex == 0
                      && (game.energyMode == 0 || game.energyMode == 2 || game.energyMode == -1)) {
                    game.finishAllItems();
                    if (game.endResult == 0) {
                      game.setState(11);
                      game.lastRound = -1;
                      break;
                    }
                    if (game.endResult == 1) {
                      game.lastRound = -1;
                      game.setAction(4, 1);
                      break;
                    }
                    if (game.endResult == 2) {
                      game.lastRound = -1;
                      game.setAction(4, 1);
                      break;
                    }
                    // endResult 3 continues through lastRound 3 and then lastRound 4 before play
                    // resumes.
                    if (game.endResult == 3) {
                      game.setAction(2, 2);
                      game.removeMatched(false);
                      game.lastRound = 3;
                    }
                  }
                  break;
                }
                if (game.lastRound == 3) {
                  int ok = 1;
                  for (int row = 0; row < game.rowCount; row++) {
                    for (int col = 0; col < game.columnCount; col++) {
                      Animator anim;
                      // In lastRound 3, cells playing animation 10 are reset once their animator
                      // is idle. ok drops to 0 while any of them is still busy.
                      if ((anim = game.cells[row][col].animator).getNext() != -1
                          && anim.getCurrent() == 10) {
                        if (!anim.isBusy()) {
                          game.cells[row][col].reset(row, col);
                          game.cellData[row][col] = -1;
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
                    game.fillBoard();
                    for (int row = 0; row < game.rowCount; row++) {
                      for (int col = 0; col < game.columnCount; col++) {
                        Animator anim;
                        if ((anim = game.cells[row][col].animator).getNext() == -1
                            && game.cellData[row][col] != -1) {
                          anim.start(game.cellData[row][col], 11);
                        }
                      }
                    }
                    game.lastRound = 4;
                  }
                  break;
                }
                if (game.lastRound == 4) {
                  int ok = 1;
                  for (int row = 0; row < game.rowCount; row++) {
                    for (int col = 0; col < game.columnCount; col++) {
                      Animator anim;
                      // In lastRound 4, cells on animation 11 return to target 0 once idle. When
                      // none is busy, play resumes with phase 1.
                      if ((anim = game.cells[row][col].animator).getCurrent() == 11) {
                        if (!anim.isBusy()) {
                          anim.setTarget(0);
                          ok &= 1;
                        } else {
                          ok = 0;
                        }
                      }
                    }
                  }
                  if (ok != 0) {
                    game.setAction(3, 2);
                    game.lastRound = -1;
                    game.setPhase(1);
                  }
                  break;
                }
                if (game.lastRound == 0) {
                  // lastRound 0 waits four more frames, counted in diagonalIndex2. The counter is
                  // reset to 0 afterwards because phase 1 of gameMode 3 also counts with it.
                  if (game.diagonalIndex2 < 4) {
                    game.diagonalIndex2++;
                    break;
                  }
                  game.setPhase(3);
                  game.diagonalIndex2 = 0;
                  game.lastRound = -1;
                }
                break;
              }
              default:
                break;
            }
          } catch (Exception ex) {
            // An exception in the frame body is printed with pendingCount, and the frame still
            // reaches tickAction.
            System.out.println(new StringBuffer().append("ERROR ").append(game.pendingCount)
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
        Game game = this;
        // popMode steps a message bubble through stages. Stage 1 places it one screen width off to
        // the side given by bubbleVisible, 2 slides it in 30 pixels per frame, and 3 grows
        // slideStep by 9 up to bubbleY. Stage 4 shows it and waits, 5 shrinks it back to 2, and 6
        // slides it out and calls cancelAction.
        switch (popMode) {
          case 1:
            if (game.bubbleVisible == 1) {
              game.slideX = Viewport.w;
            } else {
              game.slideX = -Viewport.w;
            }
            game.slideStep = 2;
            popMode = 2;
            break;
          case 2:
            if (game.bubbleVisible == 1) {
              if (game.slideX > 0) {
                game.slideX -= 30;
              } else {
                game.slideX = 0;
                popMode = 3;
              }
            } else if (game.slideX < 0) {
              game.slideX += 30;
            } else {
              game.slideX = 0;
              popMode = 3;
            }
            // Either key during the slide-in skips straight to the slide-out. During growth it
            // goes to shrinking.
            if (!GameScreen.isKeyPressed(4112) && !GameScreen.isKeyPressed(32)) {
              break;
            }
            popMode = 6;
            break;
          case 3:
            if (game.slideStep < game.bubbleY) {
              game.slideStep += 9;
            } else {
              game.slideStep = game.bubbleY;
              popMode = 4;
            }
            if (!GameScreen.isKeyPressed(4112) && !GameScreen.isKeyPressed(32)) {
              break;
            }
            popMode = 5;
            break;
          case 4: {
            Game game2 = game;
            Display2.drawSpritesBoxed(game.actionRows, game2.bubbleY - 14, null);
            if (game2.bubbleDir != -1) {
              Sprite bubbleSprite = SpriteBank.sprites[98];
              // The prefix increment followed by the modulo cycles through the pieces of the
              // sequence.
              game2.bubbleStep =
                  ++game2.bubbleStep % bubbleSprite.getSeqPieceCount(game2.bubbleDir);
            }
            // The dismissing key depends on activeEffect. 2 and 64 start actions without leaving,
            // 4 blinks until dismissed, and the listed flag values accept either key.
            switch (activeEffect) {
              case 2:
                if (GameScreen.isKeyPressed(4144)) {
                  game2.startAction(4, true);
                }
                break;
              case 4:
                game2.blinking = true;
                if (GameScreen.isKeyPressed(4144)) {
                  popMode = 5;
                  game2.blinking = false;
                }
                break;
              case 8:
                if (GameScreen.isKeyPressed(4144)) {
                  popMode = 5;
                }
                break;
              case 64:
                if (GameScreen.isKeyPressed(4144)) {
                  game2.startAction(128, true);
                }
                break;
              case 4096:
              case 524288:
              case 1048576:
              case 2097152:
                if (!GameScreen.isKeyPressed(4144) && !GameScreen.isKeyPressed(524352)) {
                  break;
                }
                popMode = 5;
                break;
              default:
                if (GameScreen.isKeyPressed(4144)) {
                  popMode = 5;
                }
                break;
            }
            break;
          }
          case 5:
            if (game.slideStep > 2) {
              game.slideStep -= 9;
              break;
            }
            game.slideStep = 2;
            // currentSilent sends the bubble back to grow once more instead of sliding out.
            if (currentSilent) {
              currentSilent = false;
              popMode = 3;
              break;
            }
            popMode = 6;
            break;
          case 6:
            if (game.bubbleVisible == 1) {
              if (game.slideX < Viewport.w) {
                game.slideX += 30;
                break;
              }
              game.cancelAction();
              break;
            }
            if (game.slideX > -Viewport.w) {
              game.slideX -= 30;
              break;
            }
            game.cancelAction();
            break;
          default:
            break;
        }
        game.frameCount++;
        break;
      }
      case 6: {
        Game game = this;
        int mask;
        // Each press must match the next mask in bonusCosts, and any other key restarts the
        // sequence. Completing all entries opens state 19. The menu keys below are still handled
        // in the same frame.
        if (GameScreen.isKeyPressed(mask = bonusCosts[game.bonusIndex])) {
          game.bonusIndex++;
          if (game.bonusIndex == game.bonusCount2) {
            game.bonusIndex = 0;
            game.setState(19);
          }
        } else if (GameScreen.isKeyPressed(~mask)) {
          game.bonusIndex = 0;
        }
        if (GameScreen.isKeyPressed(32770)) {
          // The menu cursor wraps in both directions, and adding length - 1 keeps the modulo
          // non-negative.
          menuCursor = (menuCursor + 1) % bonusIds.length;
        } else if (GameScreen.isKeyPressed(513)) {
          menuCursor = (menuCursor + bonusIds.length - 1) % bonusIds.length;
        } else if (!GameScreen.isKeyPressed(4112) && !GameScreen.isKeyPressed(32)) {
          if (GameScreen.isKeyPressed(524352)) {
            setState(4);
          }
        } else if (bonusIds[menuCursor] == 10) {
          setState(4);
        } else if (bonusIds[menuCursor] == 516) {
          setState(15);
        } else if (bonusIds[menuCursor] == 13) {
          this.bonusType = 6;
          setState(12);
        } else if (bonusIds[menuCursor] == 57) {
          setState(14);
        } else if (bonusIds[menuCursor] == 58) {
          setState(16);
        } else if (bonusIds[menuCursor] == 9) {
          this.bonusType = 7;
          setState(12);
        } else if (bonusIds[menuCursor] == 595) {
          this.bonusType = 8;
          setState(12);
        }
        frameThrottle = false;
        break;
      }
      case 7:
        handleInput();
        break;
      case 9: {
        Game game = this;
        // bonusType 9 waits for confirmation: accept leaves for screen 15 or 17 depending on mode,
        // and cancel drops back.
        if (this.bonusType == 9) {
          if (GameScreen.isKeyPressed(4144)) {
            if (game.mode == 2) {
              Display2.pendingScreen = 15;
            } else if (game.mode == 3) {
              Display2.pendingScreen = 17;
            }
            Display2.startPhaseOne();
            break;
          }
          if (GameScreen.isKeyPressed(524352)) {
            Display2.setPendingKeys((byte) 0, (byte) 3);
            game.bonusType = -1;
          }
          break;
        }
        if (game.mode == 2) {
          Display2.drawSprites(game.actionRows, 120, -1);
        } else if (game.bonusValue < 0) {
          game.bonusValue += game.fadeStep;
          if (game.bonusValue >= 0) {
            game.bonusValue = 0;
            game.fadeStep = 0;
            Display2.setPendingKeys((byte) 0, (byte) -1);
          }
        }
        // Accept is honoured only once bonusValue is 0.
        if (game.bonusValue == 0 && GameScreen.isKeyPressed(4144)) {
          if (game.animating) {
            Display2.startPhaseOne();
            break;
          }
          if (game.mode != 2 && game.mode != 3 || game.animating) {
            break;
          }
          game.setState(18);
          break;
        }
        if (GameScreen.isKeyPressed(524352)) {
          byte cancelKey = Display2.pendingCancel;
          int unusedPick = 0;
          if (cancelKey == 3) {
            Display2.setPendingKeys((byte) 0, (byte) 1);
            game.actionSprites = Display2.createSprites(Display2.screenWidth,
                                                        Display2.screenHeight >> 1, 14, 15, 0,
                                                        false, -1);
            game.bonusType = 9;
          }
        }
        break;
      }
      case 10:
        frameThrottle = false;
        processInput();
        tickAction();
        break;
      case 11:
        frameThrottle = false;
        stepPhase();
        tickAction();
        updateMessage();
        break;
      case 12: {
        int bonusType = this.bonusType;
        Game game = this;
        // Confirm leaves through Display2 with a pendingScreen chosen by bonusType and mode;
        // cancel returns to state 6.
        switch (bonusType) {
          case 6:
            if (GameScreen.isKeyPressed(4144)) {
              Display2.pendingScreen = 7;
              game.restart();
              break;
            }
            if (GameScreen.isKeyPressed(524352)) {
              game.setState(6);
            }
            break;
          case 7:
            if (GameScreen.isKeyPressed(4144)) {
              Display2.pendingScreen = 7;
              Display2.startPhaseOne();
              break;
            }
            if (GameScreen.isKeyPressed(524352)) {
              game.setState(6);
            }
            break;
          case 8:
          case 9:
            if (GameScreen.isKeyPressed(4144)) {
              if (game.mode == 0) {
                Display2.pendingScreen = 8;
              } else if (game.mode == 3) {
                Display2.pendingScreen = 17;
              } else if (game.mode == 1 || game.mode == 2) {
                Display2.pendingScreen = 15;
              }
              Display2.startPhaseOne();
              break;
            }
            if (GameScreen.isKeyPressed(524352)) {
              game.setState(6);
            }
            break;
          default:
            break;
        }
        break;
      }
      case 14:
        if (GameScreen.isKeyPressed(32770)) {
          optionCursor = (optionCursor + 1) % menuLabels.length;
          break;
        }
        if (GameScreen.isKeyPressed(513)) {
          optionCursor = (optionCursor + menuLabels.length - 1) % menuLabels.length;
          break;
        }
        if (!GameScreen.isKeyPressed(4112) && !GameScreen.isKeyPressed(32)) {
          if (GameScreen.isKeyPressed(524352)) {
            setState(6);
          }
          break;
        }
        if (menuLabels[optionCursor] == 23) {
          Display2.setAudio(!Display2.isAudioOn());
          if (Display2.isAudioOn()) {
            Display2.selectRegion((short) 12, 1);
          } else {
            Display2.refreshHud();
          }
        }
        if (menuLabels[optionCursor] == 476) {
          Display2.setFlagThree(!Display2.getFlagThree());
        }
        // Turning flag nine on also sets volume 200.
        if (menuLabels[optionCursor] == 24) {
          Display2.setFlagNine(!Display2.getFlagNine());
          if (Display2.getFlagNine()) {
            Display2.setVolume(200);
          }
        }
        break;
      case 15:
        if (GameScreen.isKeyPressed(524352)) {
          setState(6);
        }
        break;
      case 16: {
        Game game = this;
        if (GameScreen.isKeyPressed(524352)) {
          game.setState(6);
        }
        TextUtil.setCurrent(Display2.cachedSprites[0]);
        Display2.drawSprites(game.bannerData,
                             (Display2.screenHeight >> 1) - (TextUtil.currentWidth() << 1), -1);
        break;
      }
      case 17:
        tickAction();
        break;
      case 18: {
        Game game = this;
        Display2.drawSprites(actionSprites, Viewport.textY, 431);
        if (!GameScreen.isKeyPressed(4112) && !GameScreen.isKeyPressed(32)) {
          break;
        }
        Display2.startPhaseTwo(game.mode, game.hintCol2, game.columnSelection, (byte) -1);
        break;
      }
      case 19: {
        Game game = this;
        if (GameScreen.isKeyPressed(32770)) {
          game.optionCursor = (game.optionCursor + 1) % game.itemNames.length;
          break;
        }
        if (GameScreen.isKeyPressed(513)) {
          game.optionCursor =
              (game.optionCursor + game.itemNames.length - 1) % game.itemNames.length;
          break;
        }
        if (!GameScreen.isKeyPressed(4112) && !GameScreen.isKeyPressed(32)) {
          if (GameScreen.isKeyPressed(524352)) {
            game.setState(6);
          }
          break;
        }
        switch (game.optionCursor) {
          case 0:
            autoPlay2 = !autoPlay2;
            break;
          case 1:
            // Item 1 adds 5000 only when activeMode has bit 8192.
            if (hasAllFlags(game.activeMode, 8192)) {
              game.accumulatedBonus += 5000;
            }
            break;
          case 2:
            game.bonusScore2 += 10;
            break;
          case 3:
            isUndoUsed = !isUndoUsed;
            break;
          default:
            break;
        }
        if (game.optionCursor == 0) {
        }
        break;
      }
      default:
        break;
    }
    System.out.println(
        new StringBuffer().append("m_timeDeley ________________ ").append(frameThrottle).toString());
  }
}
