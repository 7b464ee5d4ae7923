package unnamed;

/**
 * Match-three board state. Cells hold piece types in pieces and cell units in animationGrid, both
 * indexed [row][col]. A cell pitch of 18 pixels from boardX and boardY is used for effects.
 */
public final class Game {
  private boolean active = false;
  private static int[] pieceFlags = {15, 15, 15, 7, 7, 274, 82, 274, 7, 7, 7, 7, 7, 15, 7, 18, 130, 274, 305, 305, 305, 305,
      305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305};
  private static byte[] levelTable = {3, 64, 5, 32, 19, 8, 3, 3, 3};
  private static byte[] modeTable = {0, 1, 6, 3};
  private static short[] textIds = {459, 460, 461, 462, 463, 464, 465, 466};
  private byte gameMode = -1;
  private byte gameSubMode = -1;
  private byte difficulty = -1;
  private byte tutorialStage = -1;
  private byte worldIndex = -1;
  private byte levelIndex = -1;
  private byte levelVariant;
  private byte goalType;
  private byte bonusType;
  private int winCount;
  private int secondaryTarget;
  private int tertiaryTarget;
  static int boardX = 0;
  static int boardY = 0;
  private Unit[][] animationGrid;
  private byte[][] pieces;
  private int[][] cellFlags;
  private int boardRows2 = 0;
  private int boardCols = 0;
  private int[] clearMask;
  private byte[][] pieceGroups;
  private int stageType;
  private int resultState = -1;
  private int phase;
  private int score = 0;
  private int width2 = 0;
  private int collectedCount = 0;
  private int moveCount = 0;
  private int spawnTarget = 0;
  private int boardRows = 0;
  private int collectTarget = 0;
  private int currentF = 0;
  private boolean keepIdleTime;
  private boolean suspended;
  private final int[] effectIds = {43, 46, 44};
  private long elapsedTime;
  private int targetX;
  private int targetY;
  private int posX;
  private int posY;
  private int stepY;
  private int stepX;
  private byte moveState;
  private byte direction;
  private int moveSpeed;
  private int hoverCol;
  private int hoverRow;
  private boolean gameOver;
  private int currentD = 0;
  private int comboCount = 0;
  private int chainCount = 0;
  private int bonusCount = 0;
  public static boolean debugMode = false;
  private static boolean swapPending = false;
  private boolean chainStarted = false;
  private int specialCellCount = 0;
  private int blockerCellCount = 0;
  private byte inputState;
  private long idleTime = 0L;
  private int[] board;
  private int[] dropCells;
  private static boolean autoWin;
  private boolean tutorial = false;
  private int savedTargetX = 4;
  private int savedTargetY = 4;
  private int savedPosX = 4;
  private int savedPosY = 4;
  private int poppedSoFar = -1;
  private int finalAchievement = -1;
  private boolean timeUp = false;
  private int resultCode = -1;
  private static int hintMask = 0;
  static int shownHints = 0;
  private static int musicState = 0;
  private int theme = Config.defaultTheme;

  /**
   * Fills board with packed hints for every piece that forms a three by one step. Up, down, right
   * and left set flags 1, 2, 4 and 8. The hints are shuffled, and one on a type 0 cell, if any, is
   * moved to the front. board stays null when no move exists.
   */
  private boolean computeHints() {
    boolean found = false;
    byte[][] hintFlags = new byte[this.boardRows2][this.boardCols];
    this.board = null;
    int groupCount;
    byte[] groupTypes = new byte[groupCount = this.pieceGroups.length];
    for(int group = 0; group < groupCount; ++group) {
      groupTypes[group] = this.pieceGroups[group][0];
    }

    for(int group = 0; group < groupCount; ++group) {
      // bit masks of the group's pieces per row and per column, padded by two on each side
      int[] rowBits = new int[this.boardRows2 + 4];
      int[] colBits = new int[this.boardCols + 4];

      for(int row = 0; row < this.boardRows2; ++row) {
        for(int col = 0; col < this.boardCols; ++col) {
          if(this.pieces[row][col] == groupTypes[group]) {
            rowBits[row + 2] |= 1 << col + 2;
          }
        }
      }

      for(int col = 0; col < this.boardCols; ++col) {
        for(int row = 0; row < this.boardRows2; ++row) {
          if(this.pieces[row][col] == groupTypes[group]) {
            colBits[col + 2] |= 1 << row + 2;
          }
        }
      }

      for(int row = 2; row < this.boardRows2 + 2; ++row) {
        if(rowBits[row] != 0) {
          for(int col = 2; col < this.boardCols + 2; ++col) {
            if((rowBits[row] & 1 << col) != 0) {
              if(row > 2) {
                // Moving this piece up one row: rowWindow holds columns col - 2 to col + 2 of the
                // destination row, with the mover's bit forced on. Any three adjacent set bits
                // there mean a horizontal three. colWindow holds the destination and the two cells
                // above it.
                int rowWindow = (rowBits[row - 1] & 31 << col - 2 | 1 << col) >> col - 2;
                int colWindow = (colBits[col] & 7 << row - 3 | 1 << row - 1) >> row - 3;
                if((colWindow & 7) == 7 || (rowWindow & 7) == 7 || (rowWindow >> 1 & 7) == 7 || (rowWindow >> 2 & 7) == 7) {
                  if(this.animationGrid[row - 3][col - 2].isSolid() && this.animationGrid[row - 2][col - 2].isSolid()) {
                    hintFlags[row - 2][col - 2] |= 1;
                    found = true;
                  }
                }
              }

              if(col > 2) {
                int rowWindow = (rowBits[row] & 7 << col - 3 | 1 << col - 1) >> col - 3;
                int colWindow = (colBits[col - 1] & 31 << row - 2 | 1 << row) >> row - 2;
                if((rowWindow & 7) == 7 || (colWindow & 7) == 7 || (colWindow >> 1 & 7) == 7 || (colWindow >> 2 & 7) == 7) {
                  if(this.animationGrid[row - 2][col - 3].isSolid() && this.animationGrid[row - 2][col - 2].isSolid()) {
                    hintFlags[row - 2][col - 2] |= 8;
                    found = true;
                  }
                }
              }

              if(row < this.boardRows2 + 1) {
                int rowWindow = (rowBits[row + 1] & 31 << col - 2 | 1 << col) >> col - 2;
                // Moving down: bits row + 1 to row + 3 are the destination and the two cells below
                // it. The two-cell padding keeps these shifts, and the negative offsets in the
                // other cases, inside the padded masks, so the board side plus four must fit in 32
                // bits.
                int colWindow = (colBits[col] & 7 << row + 1 | 1 << row + 1) >> row + 1;
                if((colWindow & 7) == 7 || (rowWindow & 7) == 7 || (rowWindow >> 1 & 7) == 7 || (rowWindow >> 2 & 7) == 7) {
                  if(this.animationGrid[row - 2][col - 2].isSolid() && this.animationGrid[row - 1][col - 2].isSolid()) {
                    hintFlags[row - 2][col - 2] |= 2;
                    found = true;
                  }
                }
              }

              if(col < this.boardCols + 1) {
                int rowWindow = (rowBits[row] & 7 << col + 1 | 1 << col + 1) >> col + 1;
                int colWindow = (colBits[col + 1] & 31 << row - 2 | 1 << row) >> row - 2;
                if((rowWindow & 7) == 7 || (colWindow & 7) == 7 || (colWindow >> 1 & 7) == 7 || (colWindow >> 2 & 7) == 7) {
                  if(this.animationGrid[row - 2][col - 2].isSolid() && this.animationGrid[row - 2][col - 1].isSolid()) {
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
      this.board = new int[0];

      for(int row = 0; row < this.boardRows2; ++row) {
        for(int col = 0; col < this.boardCols; ++col) {
          if(hintFlags[row][col] != 0) {
            int[] previous = this.board;
            this.board = new int[previous.length + 1];
            System.arraycopy(previous, 0, this.board, 0, previous.length);
            // packed as direction flags << 8 | row << 4 | column
            this.board[previous.length] = (hintFlags[row][col] & 0xf) << 8 | (row & 0xf) << 4 | col & 0xf;
          }
        }
      }

      int remaining = this.board.length;
      while(remaining > 1) {
        // Shuffle by swapping each slot from the end with a random earlier or equal one.
        int pick = Math.abs(Engine.random.nextInt()) % remaining;
        --remaining;
        int swap = this.board[remaining];
        this.board[remaining] = this.board[pick];
        this.board[pick] = swap;
      }

      // move the first hint on a plain cell to the front
      for(int index = 0; index < this.board.length; ++index) {
        // This unpacks the row and column written above.
        int row = (this.board[index] & 0xff) >> 4;
        int col = this.board[index] & 0xf;
        if(this.animationGrid[row][col].type == 0) {
          if(index != 0) {
            int swap = this.board[0];
            this.board[0] = this.board[index];
            this.board[index] = swap;
          }
          break;
        }
      }
    }

    return found;
  }

  /**
   * Collects the empty solid cells that have a filled solid neighbour: 8 for the left, 4 for the
   * right, packed like the hints. dropCells stays null when none exist.
   */
  private boolean computeDropCells() {
    boolean found = false;
    this.dropCells = null;
    for(int col = 0; col < this.boardCols; ++col) {
      for(int row = 0; row < this.boardRows2; ++row) {
        if(this.animationGrid[row][col].isSolid() && this.pieces[row][col] == -1) {
          int sides = 0;
          if(col > 0 && this.animationGrid[row][col - 1].isSolid() && this.pieces[row][col - 1] != -1) {
            sides = 8;
          }

          if(col < this.boardCols - 1 && this.animationGrid[row][col + 1].isSolid() && this.pieces[row][col + 1] != -1) {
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
   * that case's test, movement ends at once with gameOver set. Case 5 does not move.
   */
  private void setDirection(byte direction) {
    this.direction = direction;
    switch(this.direction) {
      case 1:
        this.stepY = 0;
        this.stepX = 9;
        this.moveSpeed = 1;
        if(this.posX <= this.targetX) {
          this.gameOver = true;
          this.moveState = 0;
          return;
        }
        break;
      case 2:
        this.stepX = 0;
        this.stepY = 9;
        this.moveSpeed = 1;
        if(this.posY <= this.targetY) {
          this.gameOver = true;
          this.moveState = 0;
          return;
        }
        break;
      case 3:
        this.stepX = 0;
        this.stepY = -9;
        this.moveSpeed = 1;
        if(this.posY >= this.targetY) {
          this.gameOver = true;
          this.moveState = 0;
          return;
        }
        break;
      case 4:
        this.stepY = 0;
        this.stepX = -9;
        this.moveSpeed = 1;
        if(this.posX >= this.targetX) {
          this.gameOver = true;
          this.moveState = 0;
        }
        break;
      case 5:
        this.stepY = 0;
        this.stepX = 0;
        this.moveSpeed = 2;
        if(this.stageType == 6) {
          this.moveState = 0;
          Engine.maxSelectCount((short)12, 1);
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
  private void swapBounds() {
    int oldTargetX = this.savedTargetX;
    int oldTargetY = this.savedTargetY;
    int oldPosX = this.savedPosX;
    int oldPosY = this.savedPosY;
    this.savedTargetX = this.targetX;
    this.savedTargetY = this.targetY;
    this.savedPosX = this.posX;
    this.savedPosY = this.posY;
    this.targetX = oldTargetX;
    this.targetY = oldTargetY;
    this.posX = oldPosX;
    this.posY = oldPosY;
    this.hoverRow = -1;
    this.hoverCol = -1;
    this.poppedSoFar = -1;
    this.finalAchievement = -1;
    this.gameOver = false;
    swapPending = false;
    this.moveState = 0;
  }

  /**
   * Only an occupied cell whose animator is idle (state 0) is moved to state 2.
   */
  private void markCell(int row, int col) {
    Piece animator = this.animationGrid[row][col].animator;
    if(this.pieces[row][col] != -1 && animator.getState() == 0) {
      animator.setState(2);
    }
  }

  /**
   * The target scales spawnTarget by progress. For example, spawnTarget 10, width2 3 and winCount
   * 6 give 5. winCount or collectTarget must be non-zero for the active goal.
   */
  private boolean fillUntilTarget() {
    if(this.boardRows >= this.spawnTarget) {
      return false;
    }
    int target = 0;
    if(hasGoal(this.goalType, 8)) {
      target = this.spawnTarget * this.width2 / this.winCount;
    } else if(hasGoal(this.goalType, 64)) {
      target = this.spawnTarget * this.collectedCount / this.collectTarget;
    } else if(hasGoal(this.goalType, 2)) {
      target = this.spawnTarget * this.currentD / this.winCount;
    }

    // boardRows is only ever lowered here, never raised.
    if(this.boardRows > target) {
      this.boardRows = target;
    }

    int remaining;
    if((remaining = target - this.boardRows) > 0) {
      for(int row = this.boardRows2 - 1; row >= 0; --row) {
        for(int col = 0; col < this.boardCols; ++col) {
          Unit cell = this.animationGrid[row][col];
          if(isCellKind(cell.type, 32)) {
            this.clearMask[row] |= 1 << col;
            this.cellFlags[row][col] |= 0x100;

            // Starts at row itself and also marks the empty solid cells below it.
            for(int below = row; below < this.boardRows2; ++below) {
              if(this.animationGrid[below][col].isSolid() && this.pieces[below][col] == -1) {
                this.clearMask[below] |= 1 << col;
              }
            }

            if(--remaining == 0) {
              // leave both loops
              col = this.boardCols;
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
    int[] movedMask = new int[this.boardRows2];
    int[] spawnedMask = new int[this.boardRows2];
    if(this.phase == 0) {
      // let pieces fall into the cleared cells
      for(int col = 0; col < this.boardCols; ++col) {
        for(int row = this.boardRows2 - 1; row >= 0; --row) {
          if((this.clearMask[row] & 1 << col) != 0) {
            this.pieces[row][col] = -1;

            // Walking up from a hole: a walkable cell stops the pull and the scan resumes above
            // it. The first uncleared cell gives its piece to the hole, and the hole moves up to
            // that cell. Cleared cells passed on the way are emptied.
            for(int above = row - 1; above >= 0; --above) {
              if(this.animationGrid[above][col].isWalkable()) {
                this.pieces[row][col] = -1;
                row = above;
                // Setting above to 0 ends the inner loop; the outer --row then resumes just above
                // the walkable cell.
                above = 0;
              } else if((this.clearMask[above] & 1 << col) == 0) {
                this.clearMask[above] |= 1 << col;
                this.clearMask[row] ^= 1 << col;
                this.pieces[row][col] = this.pieces[above][col];
                movedMask[row] |= 1 << col;
                this.pieces[above][col] = -1;
                above = 0;
              } else {
                this.pieces[above][col] = -1;
                if(above == 0) {
                  // Reaching the top with only cleared cells above ends this column.
                  row = 0;
                }
              }
            }
          }
        }
      }

      this.phase = this.gameMode == 2?2:1;
    }

    if(this.phase == 1) {
      // refill the cleared cells that nothing above can fall into
      for(int row = 0; row < this.boardRows2; ++row) {
        for(int col = 0; col < this.boardCols; ++col) {
          if((this.clearMask[row] & 1 << col) != 0) {
            if(!this.animationGrid[row][col].isWalkable()) {
              int blocked = 0;
              // A hole is refilled only if its empty run reaches row 0 without hitting an
              // obstacle. A gap of type -1 blocks it unless the gap runs all the way to the top.
              for(int check = row; check > 0 && this.pieces[check][col] == -1; --check) {
                if(this.animationGrid[check - 1][col].isObstacle()) {
                  blocked = 1;
                  break;
                }

                Unit cellAbove = this.animationGrid[check - 1][col];
                if(cellAbove.type == -1) {
                  int scan;
                  for(scan = check - 2; scan >= 0 && this.animationGrid[scan][col].type == -1; --scan) {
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
                  this.pieces[row][col] = this.drawFromBag();
                } while(this.isComboReady(this.pieces[row][col]));

                switch(this.pieces[row][col]) {
                  case 5:
                    if((hintMask & 0x800) != 0 && (shownHints & 0x800) == 0) {
                      int[] hint = new int[3];
                      // The offset 9 is half the 18-pixel cell pitch used for the particle
                      // positions below.
                      hint[1] = this.animationGrid[row][col].xCoord2 + 9;
                      hint[2] = this.animationGrid[row][col].yCoord2 + 9;
                      hint[0] = 2048;
                      this.showHint(hint);
                    }
                    break;
                  case 6:
                    if((hintMask & 0x8000) != 0 && (shownHints & 0x8000) == 0) {
                      int[] hint = new int[3];
                      hint[1] = this.animationGrid[row][col].xCoord2 + 9;
                      hint[2] = this.animationGrid[row][col].yCoord2 + 9;
                      hint[0] = 32768;
                      this.showHint(hint);
                    }
                    break;
                  case 15:
                    if((hintMask & 0x10000) != 0 && (shownHints & 0x10000) == 0) {
                      int[] hint = new int[3];
                      hint[1] = this.animationGrid[row][col].xCoord2 + 9;
                      hint[2] = this.animationGrid[row][col].yCoord2 + 9;
                      hint[0] = 65536;
                      this.showHint(hint);
                    }
                    break;
                  case 16:
                    if((hintMask & 0x200) != 0 && (shownHints & 0x200) == 0) {
                      int[] hint = new int[3];
                      hint[1] = this.animationGrid[row][col].xCoord2 + 9;
                      hint[2] = this.animationGrid[row][col].yCoord2 + 9;
                      hint[0] = 512;
                      this.showHint(hint);
                    }
                    break;
                  case 17:
                    if((hintMask & 0x20000) != 0 && (shownHints & 0x20000) == 0) {
                      int[] hint = new int[3];
                      hint[1] = this.animationGrid[row][col].xCoord2 + 9;
                      hint[2] = this.animationGrid[row][col].yCoord2 + 9;
                      hint[0] = 131072;
                      this.showHint(hint);
                    }
                    break;
                  default:
                    break;
                }

                this.markConnected(this.pieces[row][col], 1);
                movedMask[row] |= 1 << col;
                spawnedMask[row] |= 1 << col;
              }
            } else {
              this.pieces[row][col] = -1;
            }
          }
        }
      }

      this.phase = 2;
    }

    // This stays 0 when a call reaches phase 3 without passing through phase 2, so no drop cells
    // are computed then.
    int hasEmptyCell = 0;
    if(this.phase == 2) {
      boolean matched = this.computeMatches(1);
      int changed = 0;
      this.chainStarted = false;
      this.specialCellCount = 0;
      this.blockerCellCount = 0;

      for(int row = 0; row < this.boardRows2; ++row) {
        for(int col = 0; col < this.boardCols; ++col) {
          this.specialCellCount += this.animationGrid[row][col].type == 6?1:0;
          this.blockerCellCount += this.animationGrid[row][col].type == 7?1:0;
          this.animationGrid[row][col].setPiece(this.pieces[row][col]);
          hasEmptyCell |= this.animationGrid[row][col].isSolid() && this.pieces[row][col] == -1?1:0;
          if((movedMask[row] & 1 << col) != 0) {
            this.animationGrid[row][col].animator.setState(5);
            if((spawnedMask[row] & 1 << col) != 0) {
              this.animationGrid[row][col].animator.finish();
            }
          }

          // Cells already marked for clearing are skipped, so a cell is not handled twice in one
          // pass.
          if(!this.suspended && (this.clearMask[row] & 1 << col) == 0) {
            if(isPieceKind(this.pieces[row][col], 64) && row < this.boardRows2 - 1 && isCellKind(this.animationGrid[row + 1][col].type, 8)) {
              this.clearMask[row] |= 1 << col;
              this.clearMask[row + 1] |= 1 << col;
              this.cellFlags[row + 1][col] |= 0x100;
              ++this.currentF;
              changed = 1;

              Particle spark = new Particle();
              spark.configure(14, 41, boardX + col * 18, boardY + row * 18, 0, 0, 0);
              addParticle(spark);
              Particle dust = new Particle();
              dust.configure(5, 12, boardX + col * 18, boardY + row * 18, 0, 0, 0);
              addParticle(dust);
            }

            // The bottom-row test comes first so row + 1 is only read when it exists.
            if(isPieceKind(this.pieces[row][col], 128) && (row == this.boardRows2 - 1 || this.animationGrid[row + 1][col].type == -1 || isCellKind(this.animationGrid[row + 1][col].type, 8))) {
              this.clearMask[row] |= 1 << col;
              this.cellFlags[row][col] |= 0x100;
              changed = 1;
              this.markConnected(this.pieces[row][col], -1);

              Particle dust = new Particle();
              dust.configure(5, 12, boardX + col * 18, boardY + row * 18, 0, 0, 0);
              addParticle(dust);
            } else if(hasPieceFlag(this.pieces[row][col], 16) && (row == this.boardRows2 - 1 || this.animationGrid[row + 1][col].type == -1)) {
              this.clearMask[row] |= 1 << col;
              // This assigns the flag rather than or-ing it, so earlier flags on this cell are
              // dropped.
              this.cellFlags[row][col] = 64;
              changed = 1;
              this.markConnected(this.pieces[row][col], -1);
              // Checked before the piece is set to -1 below, because the flag is read from the
              // piece value.
              if(hasPieceFlag(this.pieces[row][col], 32)) {
                ++this.collectedCount;
                this.fillUntilTarget();
              }

              this.pieces[row][col] = -1;
              this.animationGrid[row][col].animator.setState(6);
            }
          }
        }
      }

      if(this.suspended) {
        this.setPhase(1);
      } else if(changed != 0) {
        // A chain counts as started only when the board changed without any match.
        this.chainStarted = !matched && changed != 0;

        for(int row = 0; row < this.boardRows2; ++row) {
          for(int col = 0; col < this.boardCols; ++col) {
            // All empty solid cells are marked so the next pass refills them.
            if(this.pieces[row][col] == -1 && this.animationGrid[row][col].isSolid()) {
              this.clearMask[row] |= 1 << col;
            }
          }
        }

        this.resultState = 0;
        this.setPhase(4);
      } else if(matched) {
        int goals;
        if(!this.tutorial && this.gameMode == 1 && this.goalType != 5 && this.goalType != 4 && ((goals = this.checkGoals()) & 0x20) != 0 && (goals & 2) == 0) {
          this.triggerSpecial();
        }

        this.resultState = 0;
        this.setPhase(4);
      } else {
        this.phase = 3;
      }
    }

    if(this.phase == 3) {
      if(!this.keepIdleTime) {
        this.idleTime = 0L;
      }

      if(this.inputState == 0 || this.inputState == 3) {
        this.setInputState((byte)1);
      }

      this.computeHints();
      this.dropCells = null;
      // Drop cells are only looked for when some solid cell is empty and fewer than three hints
      // exist.
      if(hasEmptyCell != 0 && (this.board == null || this.board.length < 3)) {
        this.computeDropCells();
      }

      // Play goes on if this is mode 2 or if there is at least one hint or drop cell. Otherwise
      // the no-move branch below runs.
      if(this.gameMode == 2 || this.board != null || this.dropCells != null) {
        if(hasEmptyCell != 0 && (this.board == null || this.board.length < 3)) {
          this.computeDropCells();
        }

        this.chainCount = 0;
        this.bonusCount = 0;
        this.comboCount = 0;
        int goals = this.checkGoals();
        if(autoWin) {
          // Forcing exactly 2 also clears the 1 and 0x20 bits, so the loop-back and the special
          // never run.
          goals = 2;
        }

        if((goals & 0x20) != 0) {
          this.triggerSpecial();
        }

        // Music states 2 and 4 become 5, and 1 becomes 0.
        if((goals & 1) == 0) {
          this.processSpriteQueue();
          if(musicState != 2 && musicState != 4) {
            if(musicState == 1) {
              musicState = 0;
            }
          } else {
            musicState = 5;
          }
        }

        if((goals & 1) != 0) {
          if(this.hasSelectionFlag()) {
            debugMode = !debugMode;
            this.swapBounds();
          }

          this.setPhase(1);
          return;
        }

        if(this.tutorial && this.gameMode == 1 && this.tutorialStage == 1 && (goals & 2) == 0) {
          this.resultCode = 0;
          this.setScreen(6);
          this.resultState = 1;
          this.setPhase(4);
          return;
        }

        // A win is checked before a loss (bit 4) and before time up, so it wins when several hold.
        if((goals & 2) != 0) {
          if(hasGoal(this.goalType, 16384)) {
            this.elapsedTime = 0L;
            this.setInputState((byte)1);
          }

          this.resultCode = 0;
          this.setScreen(0);
          this.resultState = 1;
          this.setPhase(4);
          return;
        }

        if((goals & 4) != 0) {
          this.resultCode = 1;
          this.setScreen(3);
          this.resultState = 1;
          this.setPhase(4);
          return;
        }

        if(this.timeUp) {
          this.resultCode = 2;
          this.setScreen(1);
          this.resultState = 1;
          this.setPhase(4);
        }
        return;
      }

      // no move left on the board
      if(this.resultState == -1) {
        if(this.timeUp) {
          this.resultCode = 2;
          this.setScreen(1);
          this.resultState = 1;
          this.setPhase(4);
          return;
        }

        if(this.hasSelectionFlag()) {
          debugMode = !debugMode;
          this.swapBounds();
        }

        this.processSpriteQueue();
        this.removeMatched(false);
        this.resultState = 3;
        this.setScreen(2);
        this.setPhase(4);
        if(Engine.getFlagNine()) {
          Engine.setVolume(200);
        }
      }
    }
  }
}
