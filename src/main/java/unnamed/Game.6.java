package unnamed;

public final class Game
{
	private boolean paused = false;
	private static int[] tileFlags = {15, 15, 15, 7, 7, 274, 82, 274, 7, 7, 7, 7, 7, 15, 7, 18, 130, 274, 305, 305, 305, 305,
			305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305};
	private static byte[] modeParams = {3, 64, 5, 32, 19, 8, 3, 3, 3};
	private static short[] levelTextIds = {345, 346, 347, 348, 349, 350, 351, 352, 353, 354, 355, 356, 357, 358, 359, 360, 361,
			362, 363, 364, 365, 366, 367, 368};
	private static byte[] modeOrder = {0, 1, 6, 3};
	private static short[] tipTextIds = {459, 460, 461, 462, 463, 464, 465, 466};
	private byte mode = -1;
	private byte stage = -1;
	private byte difficulty2 = -1;
	private byte subStage = -1;
	private boolean started = false;
	private int currentState = -1;
	private byte boardType;
	private byte boardVariant;
	private byte activeMode;
	private byte dragIndex;
	private int cellCount2;
	private int extraCount;
	private long timeLimit = 0L;
	static int boardOriginX = 0;
	static int boardOriginY = 0;
	private Unit[][] cells;
	private byte[][] gameData;
	private int[][] obsCells;
	private int rowCount = 0;
	private int columnCount = 0;
	private byte[][] colorRows;
	private int gameMode;
	private int turnCount;
	private int lastRound = -1;
	private byte phase;
	private int stepCount = 0;
	private byte diagonalIndex2 = 0;
	private int phaseTicks;
	private int moveCount = 0;
	private int delayTicks = 0;
	private int blinkTimer = 0;
	private int hitTarget = 0;
	private int hitCount = 0;
	private int comboCount = 0;
	private int animFrame = 0;
	private int bonusTicks = 0;
	private int anchorCol;
	private boolean finished = false;
	private boolean hardMode;
	private final int[] sparkleFrames = {43, 46, 44};
	private long currentScore2;
	private int cursorRow;
	private int cursorCol;
	private int bestRun;
	private int activeSlot;
	private int actionType = 0;
	private int lastHit = -1;
	private int actionTicks;
	private int accumulatedBonus = 0;
	private int bonusStep = 0;
	private int penaltyCount = 0;
	public static boolean debugMode = false;
	private boolean alarmSent;
	private int playerTotal = 0;
	private int opponentTotal = 0;
	private long holdTime = 0L;
	private int[] candidateMoves;
	private int[] columnWidths;
	private boolean activeFlag = false;
	private Label labelText = new Label();
	private boolean canUndo = false;
	private boolean canUseHint = false;
	private static int tutorialFlags = 0;
	static int shownTips = 0;
	private int armorPoints = 0;
	private int ammoCount = 0;
	private int neighbourMask = 0;
	private static Particle currentSession;

	private void showStatusMessage()
	{
		Display2.startPhaseTwoShort(stage, -1, 1);
		Display2.pickRandomDirection();
		Display2.saveState();
		canUndo = true;
		canUseHint = true;

		//create message: title, separator and goal text for the current mode
		final Label message3 = new Label(100, 0);

		TextResources.loadText(477, labelText);
		message3.append(labelText);
		message3.append(" - ");

		// Flag 4 is tested first, so it wins over the activeMode values below. Other modes get
		// only the title and separator.
		if (checkModeFlag(activeMode, 4))
		{
			TextResources.loadText(527, labelText);
			labelText = labelText.withValue(currentState);
			message3.append(labelText);
		}
		else if (activeMode == 5)
		{
			TextResources.loadText(528, labelText);
			labelText = labelText.withValue(currentState);
			message3.append(labelText);
		}
		else if (activeMode == 0)
		{
			TextResources.loadText(525, labelText);
			labelText = labelText.withValue(currentState);
			message3.append(labelText);
		}
		else if (activeMode == 1)
		{
			TextResources.loadText(526, labelText);
			labelText = labelText.withValue(currentState);
			message3.append(labelText);
		}
		else if (activeMode == 6)
		{
			TextResources.loadText(529, labelText);
			labelText = labelText.withValue(currentState);
			message3.append(labelText);
		}

		showMessage(message3, Display2.height >> 1);
		dequeueMessage();
	}

	private boolean isComboReady(final byte kind)
	{
		// Only kinds 5 and 16 have counters. Any other kind is never ready, and addCounter ignores
		// it.
		if (kind == 5)
		{
			if (delayTicks >= 5)
			{
				return true;
			}
			return false;
		}
		if (kind == 16)
		{
			if (blinkTimer >= 5)
			{
				return true;
			}
			return false;
		}

		return false;
	}

	public final void incrementMoves()
	{
		moveCount++;
		// alarmSent latches, so the message is shown once. It applies only in mode 0, or in mode 1
		// when difficulty2 is not 1.
		if (!alarmSent && checkMode(activeMode, 8) && moveCount >= cellCount2 && (mode == 0 || mode == 1 && difficulty2 != 1))
		{
			alarmSent = true;
			showItemMessage(531, Display2.height >> 1);
		}
	}

	private void addCounter(final byte kind, final int amount)
	{
		if (kind == 5)
		{
			delayTicks += amount;
		}

		if (kind == 16)
		{
			blinkTimer += amount;
		}
	}

	private void refreshTileStates()
	{
		for (int row = 0; row < rowCount; row++)
		{
			for (int col = 0; col < columnCount; col++)
			{
				if ((obsCells[row][col] & 0x10) != 0)
				{
					if ((obsCells[row][col] & 0x80) != 0)
					{
						if (activeMode == 12)
						{
							// anchorCol counts cleared cells toward cellCount2: every 0x80 cell in
							// activeMode 12, every cleared cell in 10, only dragIndex cells in 11.
							anchorCol++;
						}

						Particle z = new Particle();
						z.init(10, 35, boardOriginX + col * 18, boardOriginY + row * 18, 0, 0, 0);
						addItemFirst(z);

						cells[row][col].animator.setActive(false);
						cells[row][col].setAction(2);
					}
					else
					{
						//show animation for point value
						if (checkMode(activeMode, 8192))
						{
							int k;

							if (gameData[row][col] == 15 && penaltyCount > 0)
							{
								// Example: with a penalty, a type 6 unit gives -75 and any other
								// gives -25. Without one, a normal unit gives 50 + bonusStep, and
								// type 6 or activeMode 13 gives bonusStep alone.
								k = (cells[row][col].type == 6 ? -50 : 0) - 25;
							}
							else
							{
								k = (cells[row][col].type != 6 && activeMode != 13 ? 50 : 0) + bonusStep;
							}

							accumulatedBonus += k;
							Particle z = new Particle();
							z.init(7, 19, boardOriginX + col * 18, boardOriginY + row * 18, 0, 0, k);
							addItemFirst(z);
						}

						if (mode != 3 && mode != 2)
						{
							if (!checkMode(activeMode, 4))
							{
								addCounter(gameData[row][col], -1);
							}
							cells[row][col].setAction(2);

							//point out the tile once if the tip is enabled and not yet shown
							if ((tutorialFlags & 0x20) != 0 && (shownTips & 0x20) == 0)
							{
								int[] temp = new int[3];
								temp[1] = cells[row][col].pixelX + 9;
								temp[2] = cells[row][col].pixelY + 9;
								// Entry layout: [0] is the message kind and [1],[2] the point. The
								// +9 offsets by half of the 18-pixel cell pitch.
								temp[0] = 32;
								enqueueMessage(temp);
							}
						}

						if (activeMode == 10)
						{
							anchorCol++;
						}
						else if (activeMode == 11 && gameData[row][col] == dragIndex)
						{
							anchorCol++;
						}

						cells[row][col].animator.setAnim(7);
					}
				}
				else
				{
					if ((obsCells[row][col] & 0x100) == 0)
					{
						continue;
					}
					Unit u = cells[row][col];
					if (checkType(u.type, 32))
					{
						hitCount++;
						if ((mode == 0 || mode == 1 && difficulty2 != 1) && hitCount >= hitTarget && checkMode(activeMode, 2))
						{
							showItemMessage(530, Display2.height >> 1);
						}
					}
					cells[row][col].setAction(2);

					if (checkTypeFlag(gameData[row][col], 128))
					{
						Unit hiddenUnit = cells[row][col];
						hiddenUnit.hidden = true;
						hiddenUnit.spriteId = 38;
						hiddenUnit.sprite.setAnimation(SpriteBank.animations[hiddenUnit.spriteId], 0, true, false);

						cells[row][col].animator.setColor((byte) -1);
					}
				}

				obsCells[row][col] |= 0x20;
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
				if ((obsCells[row][col] & 0x20) != 0)
				{
					//spread the clear flag to linked neighbours
					if (row > 0 && (obsCells[row][col] & 1) != 0 && (obsCells[row - 1][col] & 1) != 0 && (obsCells[row - 1][col] & 0x30) == 0)
					{
						obsCells[row - 1][col] |= 0x10;
					}
					if (row < rowCount - 1 && (obsCells[row][col] & 2) != 0 && (obsCells[row + 1][col] & 2) != 0 && (obsCells[row + 1][col] & 0x30) == 0)
					{
						obsCells[row + 1][col] |= 0x10;
					}
					if (col > 0 && (obsCells[row][col] & 8) != 0 && (obsCells[row][col - 1] & 8) != 0 && (obsCells[row][col - 1] & 0x30) == 0)
					{
						obsCells[row][col - 1] |= 0x10;
					}
					if (col < columnCount - 1 && (obsCells[row][col] & 4) != 0 && (obsCells[row][col + 1] & 4) != 0 && (obsCells[row][col + 1] & 0x30) == 0)
					{
						obsCells[row][col + 1] |= 0x10;
					}

					// Reset after the neighbour checks. A cell above or to the left that was
					// already reset has no link bits left, so it can't be marked again.
					obsCells[row][col] = 0;
				}
			}
		}
	}

	/**
	 * The result is 1, 2 or 4, and 32 may be ORed onto it (34 = 32 | 2). Bit 32 is added only
	 * while canUndo is false and mode is 1.
	 */
	private int chooseNextAction()
	{
		int k = 0;

		if (checkModeFlag(activeMode, 4))
		{
			// The opponent is tested first, so when both totals reach cellCount2 this returns 4.
			if (opponentTotal >= cellCount2)
			{
				return 4;
			}

			if (playerTotal >= cellCount2)
			{
				if (!canUndo && this.mode == 1 && checkModeFlag(activeMode, 2048) && playerTotal - opponentTotal >= currentState)
				{
					return 34;
				}
				return 2;
			}

			return 1;
		}
		if (checkMode(activeMode, 16384))
		{
			// The score is clamped so it never passes timeLimit.
			if (currentScore2 >= timeLimit)
			{
				currentScore2 = timeLimit;
				return 2;
			}

			return 1;
		}
		if (checkMode(activeMode, 1))
		{
			if (!canUndo && this.mode == 1)
			{
				if (activeMode == 0 && bestRun >= currentState)
				{
					k = 32;
				}
				else if (activeMode == 1 && accumulatedBonus > currentState)
				{
					k = 32;
				}
				else if (activeMode == 6 && moveCount >= currentState)
				{
					k = 32;
				}
			}

			for (int row = 0; row < rowCount; row++)
			{
				for (int col = 0; col < columnCount; col++)
				{
					if (cells[row][col].type != 6)
					{
						Unit u = cells[row][col];
						if (checkTypeMask(u.type, 33))
						{
							// Returns on the first match. The activeMode 5 bonus below is only
							// reached when no such unit remains.
							return k | 1;
						}
					}
				}
			}

			if (!canUndo && this.mode == 1 && activeMode == 5 && animFrame <= currentState)
			{
				k = 32;
			}

			return k | 2;
		}
		if (checkMode(activeMode, 512))
		{
			// res starts true, so a 512 mode other than 9-12 always returns 2. Mode 9 is complete
			// only when every gameData cell is -1.
			boolean res = true;
			if (activeMode == 9)
			{
				for (int row = 0; res && row < rowCount; row++)
				{
					for (int col = 0; res && col < columnCount; col++)
					{
						if (gameData[row][col] != -1)
						{
							res = false;
						}
					}
				}
			}
			else if (activeMode == 10)
			{
				res = anchorCol >= cellCount2;
			}
			else if (activeMode == 11)
			{
				res = anchorCol >= cellCount2;
			}
			else if (activeMode == 12)
			{
				res = anchorCol >= cellCount2;
			}

			if (res)
			{
				return 2;
			}

			if (activeMode == 9)
			{
				if (anchorCol >= cellCount2)
				{
					return 4;
				}
			}
			else if (activeMode == 10)
			{
				int sum2 = 0;
				for (int i = 0; i < colorRows.length; i++)
				{
					int cnt;
					if ((cnt = countTilesOfType(colorRows[i][0])) >= 3)
					{
						sum2 += cnt;
					}
				}
				// Example: cellCount2 20, anchorCol 12, colour counts 5, 2, 4. Only colours with 3
				// or more count, so sum2 = 9. Since 8 <= 9 this does not return 4.
				if (cellCount2 - anchorCol > sum2)
				{
					return 4;
				}
			}
			else if (activeMode == 11)
			{
				int c2 = countTilesOfType(dragIndex);
				// Returns 4 when the dragIndex tiles left can't close the gap, or when fewer than
				// 3 are still needed.
				if (anchorCol < cellCount2 - c2 || cellCount2 - anchorCol < 3)
				{
					return 4;
				}
			}
			else if (activeMode == 12)
			{
				int[] cnt = new int[colorRows.length];
				for (int i = 0; i < colorRows.length; i++)
				{
					cnt[i] = countTilesOfType(colorRows[i][0]);
				}

				for (int row = 0; row < rowCount; row++)
				{
					for (int col = 0; col < columnCount; col++)
					{
						Unit u = cells[row][col];
						if (checkType(u.type, 4))
						{
							byte rc = cells[row][col].animator.getColor();
							for (int i = 0; i < colorRows.length; i++)
							{
								// Returns 4 as soon as a type 4 unit's colour has fewer than 3
								// tiles on the board.
								if (colorRows[i][0] == rc && cnt[i] < 3)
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

	private int countTilesOfType(final int c2)
	{
		int c3 = 0;
		for (int row = 0; row < rowCount; row++)
		{
			for (int col = 0; col < columnCount; col++)
			{
				if (gameData[row][col] == c2)
				{
					c3++;
				}
			}
		}

		return c3;
	}

	private void advanceTurn()
	{
		resetTileStates();
		checkMovedTiles();

		if (phase == 1)
		{
			// Phase 1 goes on clearing type 2 and 3 cells each tick. It moves to phase 2 only on a
			// pass that finds none.
			boolean hop = true;
			for (int row = 0; row < rowCount; row++)
			{
				for (int col = 0; col < columnCount; col++)
				{
					if (cells[row][col].type == 2 || cells[row][col].type == 3)
					{
						hop = false;
						cells[row][col].type = 0;
						cells[row][col].setAction(0);
						cells[row][col].animator.setAnim(-1);
					}
				}
			}
			if (hop)
			{
				phase = 2;
				phaseTicks = 2;
			}
			return;
		}

		if (!hasPieceOtherThan(-1) && phaseTicks >= 3)
		{
			if (activeSlot == 0)
			{
				setState(9);
				return;
			}
			if (lastHit == 0)
			{
				restart();
				return;
			}
			if (mode != 1 && mode != 2)
			{
				if (mode == 3)
				{
					Display2.nextScreen = 13;
				}
				else
				{
					Display2.nextScreen = 8;
				}
			}
			else
			{
				Display2.nextScreen = 15;
			}

			Display2.startPhaseOne();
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
						if (cells[r][c].animator.getAnim() != 9 && cells[r][c].animator.getAnim() != -1 && cells[r][c].animator.getColor() != -1)
						{
							cells[r][c].animator.setAnim(9);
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
			Particle z = new Particle();
			z.init(8, 42 + Math.abs(Display2.random.nextInt()) % 3, boardOriginX + colSelect * 18, boardOriginY + rowSelect * 18, 0, 0, 0);
			addItemFirst(z);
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
							if (cells[r][c].animator.getAnim() != 9 && cells[r][c].animator.getAnim() != -1 && cells[r][c].animator.getColor() != -1)
							{
								cells[r][c].animator.setAnim(9);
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
				diagonalIndex2 = 0;
				phaseTicks = 1;

				boolean member = false;
				for (int row = 0; row < rowCount; row++)
				{
					for (int col = 0; col < columnCount; col++)
					{
						if (cells[row][col].isObstacle())
						{
							member = true;
							cells[row][col].setAction(3);
						}
					}
				}
				if (member)
				{
					phase = 7;
					return;
				}
				phase = 8;
				return;
			}

			case 7:
			{
				boolean j = true;
				for (int row = 0; row < rowCount; row++)
				{
					for (int col = 0; col < columnCount; col++)
					{
						if (cells[row][col].isObstacle() && cells[row][col].step != -1)
						{
							j &= cells[row][col].isReady();
						}
					}
				}
				if (j)
				{
					diagonalIndex2 = 0;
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
						if (row + col == diagonalIndex2 && cells[row][col].step != 3 && cells[row][col].step != -1 && !cells[row][col].isWalkable())
						{
							cells[row][col].setAction(3);
						}
					}
				}
				diagonalIndex2++;
				phaseTicks++;

				boolean good1;
				// Finishes only once the index has reached rowCount + columnCount - 2 and every
				// non-walkable cell still in play reports ready.
				if (good1 = diagonalIndex2 >= rowCount + columnCount - 2)
				{
					for (int row2 = 0; row2 < rowCount; row2++)
					{
						for (int col = 0; col < columnCount; col++)
						{
							if (!cells[row2][col].isWalkable() && cells[row2][col].step != -1)
							{
								good1 &= cells[row2][col].isReady();
							}
						}
					}
				}

				if (good1)
				{
					startAction(3, 2);
					phase = 9;
				}
				return;
			}

			case 9:
				// Waits until action 3 has run for at least 5 ticks.
				if (actionType == 3 && actionTicks >= 5)
				{
					phaseTicks = 0;

					if (mode == 1 && difficulty2 == 1 && Display2.isUnlocked(stage, difficulty2) && activeSlot == 6)
					{
						Display2.screenParam = 9;
						Display2.nextScreen = 14;
						Display2.screenFlag = 1;
						Display2.pickRandomDirection();
						Display2.saveState();
						Display2.startPhaseOne();
						return;
					}

					setState(9);
				}
				break;

			default:
				break;
		}
	}

	private void spawnSprites()
	{
		int colorPick = hardMode ? 3 : 1;
		int replayPick = 0;
		// replayPick runs across both arrays, so at most colorPick entries are used in total: 3 in
		// hardMode, otherwise 1.
		for (int i2 = 0; i2 < 2 && replayPick < colorPick; i2++)
		{
			int[] recordedColumns;
			if (i2 == 0)
			{
				recordedColumns = this.candidateMoves;
			}
			else
			{
				recordedColumns = columnWidths;
			}
			for (int p2 = 0; recordedColumns != null && replayPick < colorPick && p2 < recordedColumns.length; replayPick++, p2++)
			{
				activeFlag = true;
				// Packed entry: bits 8-11 hold direction bits, bits 4-7 the row, bits 0-3 the
				// column. Example: 0x235 gives sides 2, j 3, k 5.
				int sides = (recordedColumns[p2] & 0xf00) >> 8;
				int j = (recordedColumns[p2] & 0xff) >> 4;
				int k = recordedColumns[p2] & 0xf;
				// Holds the bit values (1, 2, 4, 8), not indices. temp becomes the highest set
				// bit, or stays -1 when sides is 0.
				int[] chosen = {sides & 1, sides & 2, sides & 4, sides & 8};
				int g = 3;
				int temp = -1;
				//pick the highest set direction bit
				while (g >= 0 && temp == -1)
				{
					if (chosen[g] != 0)
					{
						temp = chosen[g];
						continue;
					}
					g--;
				}
				if (gameMode == 5)
				{
					// In gameMode 5 nothing is drawn. The last entry used overwrites these three
					// fields.
					armorPoints = k;
					ammoCount = j;
					neighbourMask = temp;
				}
				else
				{
					// Direction 1 moves the row up one and direction 8 moves the column left one.
					// j is the row, so it is used as the y position.
					int xcoord = j + (temp == 1 ? -1 : 0);
					int ycoord = k + (temp == 8 ? -1 : 0);
					int d = 0;
					if (temp == 1 || temp == 2)
					{
						d = 1;
					}
					Particle z = new Particle();
					z.init(6, 14, boardOriginX + ycoord * 18, boardOriginY + xcoord * 18, 0, hardMode ? 1 : 0, d);
					addItemFirst(z);
				}
			}
		}
	}

	private void processSpriteQueue()
	{
		if (activeFlag || hardMode)
		{
			Particle particle = currentSession.next;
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
		activeFlag = false;
		// activeFlag is cleared on every call, but holdTime only outside hardMode.
		if (!hardMode)
		{
			holdTime = 0L;
		}
	}

	private void resetTileStates()
	{
		for (int row = 0; row < rowCount; row++)
		{
			for (int col = 0; col < columnCount; col++)
			{
				Unit u = cells[row][col];
				u.sprite.update();
				switch (u.step)
				{
					case 0:
						if (u.needsRefresh && !u.sprite.playing)
						{
							u.needsRefresh = false;
						}
						break;

					case 1:
						if (!u.sprite.playing)
						{
							u.setAction(0);
						}
						break;

					case 2:
						if (!u.sprite.playing)
						{
							// mode keeps the type from before this change. The checks below run in
							// order: type 5 becomes 4 before hidden is looked at; otherwise hidden
							// gives 5, wasBlocked gives 0, and anything else gives 7 or 6.
							u.mode = u.type;

							if (u.type != 3 && u.type != 2)
							{
								if (u.type == 5)
								{
									u.type = 4;
								}
								else if (u.hidden)
								{
									u.type = 5;
									u.hidden = false;
								}
								else if (u.wasBlocked)
								{
									u.type = 0;
									u.wasBlocked = false;
								}
								else if (debugMode)
								{
									u.type = 7;
								}
								else
								{
									u.type = 6;
								}
							}
							else
							{
								u.type = 0;
							}

							u.setAction(0);
						}
						break;

					case 3:
						if (!u.sprite.playing)
						{
							u.setAction(-1);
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
				Animator ae;
				int oldAnim = (ae = cells[row][col].animator).getAnim();
				ae.update();
				int idx = ae.getAnim();

				//mark the cell under the cursor once its animation returns to rest
				if (gameMode != 3 && idx != oldAnim && idx == 0 && cursorCol == col && cursorRow == row)
				{
					markCell(row, col);
				}
			}
		}
	}
}
