package unnamed;

public final class Game {
	private boolean paused = false;

	private static short[] bitMasks = {8577, 8579, 1412, 2436, 4484, 8609, 8585, 8593, 8641, 512, 512, 512, 512, 24960};

	private static int[] tileFlags = {15, 15, 15, 7, 7, 274, 82, 274, 7, 7, 7, 7, 7, 15, 7, 18, 130, 274, 305, 305, 305, 305,
			305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305};

	private static byte[] digitTable = {3, 64, 5, 32, 19, 8, 3, 3, 3};
	private static short[] animFrames = {345, 346, 347, 348, 349, 350, 351, 352, 353, 354, 355, 356, 357, 358, 359, 360, 361,
			362, 363, 364, 365, 366, 367, 368};
	private static short[] effectIds = {459, 460, 461, 462, 463, 464, 465, 466};

	private byte mode = -1;

	private byte hintCol2 = -1;
	private byte currentDir = -1;
	private byte cursorIndex = -1;
	private int currentState = -1;

	private byte bgSpriteIndex;

	private byte activeMode;
	private byte dragIndex;
	private int hintCount;
	private int auxSpriteId;
	private long timeLimit = 0;

	static int boardOriginX = 0;
	private Cell[][] cells;
	private byte[][] cellData;
	private int[][] cellValues;
	private int rowCount = 0;
	private int columnCount = 0;
	private int stepCount;
	private int queueIndex = 0;
	private int bonusScore2 = 0;
	private int waitTicks = 0;
	private int blinkCount = 0;
	private int clearedCount = 0;
	private int countD = 0;
	private int anchorRow;
	private int anchorCol;
	private long[][] blockStates;
	private boolean busy = false;
	private boolean extraMoveReady = false;
	private boolean actionUsed = false;
	private boolean hardMode;
	private boolean isPaused;
	private static int selectedOption = 0;
	private static int lastRandom = 0;
	private final int[] optionIcons = {43, 46, 44};
	private final int[] cooldowns = {3, 3, 6};
	private long lastTick;
	private long currentScore;
	private long bonusMillis;
	private int itemCount;
	private int cursorRow;
	private int cursorCol;
	private int selectionStep;
	private int selectedRow;
	private int selectedCol;
	private byte auxState;
	private int hintIndex = 0;
	private int pieceIndex = 0;
	private int accumulatedBonus = 0;
	private long holdTime = 0L;
	private boolean activeFlag = false;
	private static int availableFlags = 0;
	static int activeFlags = 0;
	private int bonusScore = 0;
	private int startValue = Config.initialValue;
	// Sentinel head of the doubly linked list of live items
	private static Particle currentSession;

	private void processItems() {
		Particle e = currentSession.next;
		while (e != null) {
			Particle t = e;
			switch (e.kind) {
			case 1:
				t.timer++;
				if (t.mode == 0) {
					t.sprite.update();
					t.fixedX += t.velocityX;
					// Horizontal motion starts at once, but vertical motion waits until after the
					// fourth tick.
					if (t.timer > 4) {
						t.fixedY += t.velocityY;
					}
					if (!t.sprite.alive) {
						t.active = false;
					}
				}
				break;

			case 2:
				t.sprite.update();
				if (!t.sprite.alive) {
					t.active = false;
				}
				break;

			case 3:
				t.timer++;
				if (t.mode == 1) {
					t.sprite.update();
					t.fixedX += t.velocityX;
					t.fixedY += t.velocityY;
					// The second update runs this animation two frames per tick.
					t.sprite.update();
					if (!t.sprite.alive) {
						t.timer = 0;
						t.mode = 2;
						t.animData = Assets.tileSets[45 + t.param];
						t.sprite.setSequence(Assets.tileSets[45 + t.param], 5, true, false);
						t.shadow = new Sprite();
						t.shadow.setSequence(Assets.tileSets[79], 1, true,
								false);
						// 35328 >> 8 is 138 and 1024 >> 8 is 4, the same point the kind-4 items in
						// finishItem use.
						t.fixedX = 35328;
						t.fixedY = 1024;
					}
				} else if (t.mode == 2) {
					t.sprite.update();
					t.shadow.update();
					if (!t.sprite.alive) {
						t.active = false;
					}
				}
				break;

			case 4:
				t.sprite.update();
				if (!t.sprite.alive) {
					t.active = false;
				}
				break;

			case 5:
				t.sprite.update();
				if (!t.sprite.alive) {
					t.active = false;
				}
				break;

			case 6:
				t.sprite.update();
				if (!t.sprite.alive) {
					t.timer++;
					// The sequence restarts until it has ended at least 8 times and velocityY is
					// 0. A nonzero velocityY keeps it looping.
					if (t.timer >= 8 && t.velocityY == 0) {
						t.active = false;
					} else {
						t.sprite.setSequence(
								Assets.tileSets[t.resourceIndex], t.animFrame, true, false);
					}
				}
				break;

			case 7:
				t.timer++;
				// velocityY is in 1/256 pixel units while fixedY is in whole pixels. Starting from
				// 0, the rise per tick is 0, 1, 1, 2, and so on.
				t.velocityY += 156;
				t.fixedY -= t.velocityY >> 8;
				if (t.timer >= 10) {
					t.active = false;
				}
				break;

			case 8:
				t.sprite.update();
				if (!t.sprite.alive) {
					t.active = false;
				}
				break;

			case 9:
				t.sprite.update();
				if (!t.sprite.alive) {
					t.active = false;
				}
				break;

			case 10:
				t.sprite.update();
				if (!t.sprite.alive) {
					t.active = false;
				}
				break;

			case 11:
				t.timer++;
				t.fixedX += t.velocityX;
				t.fixedY += t.velocityY;
				if (t.timer >= 7) {
					t.active = false;
				}
				break;

			case 12:
				t.timer++;
				if (t.mode == 0) {
					t.sprite.update();
					t.fixedX += t.velocityX;
					if (t.timer > 4) {
						t.fixedY += t.velocityY;
					}
					if (!t.sprite.alive) {
						t.active = false;
					}
				}
				break;

			case 13:
				t.sprite.update();
				if (!t.sprite.alive) {
					t.active = false;
				}
				break;

			case 14:
				t.sprite.update();
				if (!t.sprite.alive) {
					t.active = false;
				}
				break;

			case 15:
				t.sprite.update();
				t.timer++;
				if (t.mode == 0) {
					if (!t.sprite.alive) {
						t.timer = 0;
						t.mode = 1;
						t.sprite.setSequence(Assets.tileSets[81], 1, true,
								false);
					}
				} else if (t.mode == 1) {
					if (!t.sprite.alive) {
						t.timer = 0;
						t.mode = 2;
						t.sprite.setSequence(Assets.tileSets[81], 2, true,
								false);
					}
				} else if (t.mode == 2 && !t.sprite.alive) {
					t.active = false;
				}
				break;

			case 16:
				t.sprite.update();
				if (!t.sprite.alive) {
					t.active = false;
				}
				break;
			}
			t = e;
			// The successor is fetched before finishItem runs, because unlinking clears t.next and
			// the walk would otherwise stop at the first finished item.
			e = getNext(e);
			if (!t.active) {
				// Items that finishItem inserts go in right after the sentinel, which is behind
				// the cursor, so they are first processed on the next call.
				finishItem(t);
			}
		}

	}

	/**
	 * True if any live item has kind 15.
	 */
	public static boolean containsType15Item(int obj) {
		Particle e = currentSession.next;
		for (; e != null; e = e.next) {
			if (e.kind == 15) {
				return true;
			}
		}

		return false;
	}

	// Applies the effect of a finished item, then unlinks it from the list
	private void finishItem(Particle item) {
		Particle e = null;
		if (item.kind == 1) {
			bonusScore2++;
			if ((availableFlags & 4096) != 0 && (activeFlags & 4096) == 0) {
				startAction(4096, false);
			}
		} else if (item.kind == 3) {
			// Shift binds looser than minus, so this sets bit (param - countD); for example, param
			// 47 with countD 45 sets bit 2.
			clearedCount |= 1 << item.param - countD;
			int j = 45 + countD;
			// Every set bit below blinkCount spawns a kind-4 item, so bits set by earlier finishes
			// are spawned again each time.
			for (int k = 0; k < blinkCount && clearedCount > 0; k++) {
				if ((clearedCount & 1 << k) != 0) {
					e = new Particle();
					e.configure(4, j + k, 138, 4, 0, 0, 7);
					addItemFirst(e);
				}
			}

			// 15 means bits 0 to 3 are all set and no higher bit is.
			if (clearedCount == 15) {
				showItemMessage(532, Display2.screenHeight >> 1);
			}
		} else if (item.kind == 6) {
			activeFlag = false;
			if (!hardMode) {
				holdTime = 0;
			}
		} else if (item.kind == 9) {
			cells[item.velocityX][item.velocityY].animator.start(true);
		} else if (item.kind == 11) {
			int temp = bonusScore;
			accumulatedBonus += temp;
			hintIndex = -temp;
			// pieceIndex is the bonus divided by 16; for example, 40 gives 2.
			pieceIndex = temp >> 4;
			bonusScore = 0;
		} else if (item.kind == 12) {
			if (mode == 3) {
				currentScore += 1500L;
				bonusMillis += 1500L;
				// The added 1500 is capped at timeLimit, while bonusMillis keeps the full amount.
				if (currentScore > timeLimit) {
					currentScore = timeLimit;
				}
			} else {
				lastTick -= 3000L;

				auxState = 3;
				// Subtracting 3000 is floored at 0.
				if (lastTick < 0L) {
					lastTick = 0L;
				}
			}
		}

		Particle localListItem = item;
		// A linked item always has a previous, since the sentinel heads the list. An item with
		// neither link is rejected.
		if (item.next == null && localListItem.previous == null) {
			throw new IllegalArgumentException(
					"ListItem: remove item not in a list");
		} else {
			if (localListItem.next != null) {
				localListItem.next.previous = localListItem.previous;
			}

			localListItem.previous.next = localListItem.next;
			// Clearing both links lets the item pass the addItemFirst check again.
			localListItem.next = null;
			localListItem.previous = null;
			return;
		}
	}

	/**
	 * Applies every item's finish effect and empties the list.
	 */
	private void finishAllItems() {
		Particle e = currentSession.next;
		while (e != null) {
			Particle t = e;
			e = getNext(e);
			finishItem(t);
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
			item.next = currentSession.next;
			if (item.next != null) {
				item.next.previous = item;
			}

			item.previous = currentSession;
			currentSession.next = item;
			return;
		}
	}

	private static void drawItems() {
		Particle listItem = currentSession.next;
		for (; listItem != null; listItem = getNext(listItem)) {
			Particle t = listItem;
			switch (listItem.kind) {
			case 2:
				t.sprite.moveTo(t.fixedX, t.fixedY);
				break;

			case 10:
				t.sprite.moveTo(t.fixedX, t.fixedY);
				break;

			case 16:
				t.sprite.moveTo(t.fixedX, t.fixedY);
				break;

			case 7:
				t.drawAt(t.param, t.fixedX, t.fixedY);
				break;

			case 11:
				// Kinds 1, 3, 11 and 12 keep positions in 8.8 fixed point. The rest use whole
				// pixels.
				t.drawAt(t.param, t.fixedX >> 8, t.fixedY >> 8);
				break;

			case 14:
				t.sprite.moveTo(t.fixedX, t.fixedY);
				break;

			case 9:
				t.sprite.moveTo(t.fixedX, t.fixedY);
				break;

			case 5:
				t.sprite.moveTo(t.fixedX, t.fixedY);
				break;

			case 4:
				t.sprite.moveTo(t.fixedX, t.fixedY);
				break;

			case 13:
				t.sprite.moveTo(t.fixedX, t.fixedY);
				break;

			case 8:
				t.sprite.moveTo(t.fixedX, t.fixedY);
				break;

			case 1:
				if (t.mode == 0) {
					t.sprite.moveTo(t.fixedX >> 8, t.fixedY >> 8);
				}
				break;

			case 12:
				t.sprite.moveTo(t.fixedX >> 8, t.fixedY >> 8);
				break;

			case 3:
				if (t.mode == 2) {
					t.sprite.moveTo(t.fixedX >> 8, t.fixedY >> 8);
					int spos[] = t.animData.getPiecePosition(9,
							t.fixedX >> 8, t.fixedY >> 8, 0);
					t.shadow.moveTo(spos[0], spos[1]);
				} else {
					t.sprite.moveTo(t.fixedX >> 8, t.fixedY >> 8);
				}
				break;

			case 6:
				// While key 0x20000 is held, kind-6 items are not repositioned.
				if (!GameScreen.isKeyHeld(0x20000)) {
					t.sprite.moveTo(t.fixedX, t.fixedY);
				}
				break;

			case 15:
				t.sprite.moveTo(t.fixedX, t.fixedY);
				break;
			}
		}

	}

	// Stores a snapshot of the board (cell nibbles and lock bits per row) in the history buffer
	private void recordFrame() {
		// The buffer holds three frames. When it is full, the older two are shifted down, dropping
		// frame 0, and the new frame goes in slot 2.
		if (anchorRow == 3) {
			for (int i = 0; i < 2; i++) {
				System.arraycopy(blockStates[i + 1], 0, blockStates[i], 0,
						blockStates[i + 1].length);
			}

			anchorRow = 2;
		}
		long tempGrid = 0;
		for (int i1 = 0; i1 < rowCount; i1++) {
			long tempRow = 0;
			for (int i = 0; i < columnCount; i++) {
				if (cellData[i1][i] >= 0) {
					// Column i takes the 4-bit nibble at bits 4i to 4i+3. A negative cell is
					// stored as 15.
					tempRow |= (cellData[i1][i] & 0xf) << (i << 2);
				} else {
					tempRow |= 15 << (i << 2);
				}
			}

			long lock = 0;
			for (int i2 = 0; i2 < columnCount; i2++) {
				if (cells[i1][i2].type == 2) {
					lock |= 1 << i2;
				}
			}

			// Row i1 uses two slots, its nibbles at 2*i1 and its lock bits at 2*i1+1. Each row
			// array needs at least 2*rowCount+2 slots.
			blockStates[anchorRow][i1 << 1] = tempRow;
			blockStates[anchorRow][(i1 << 1) + 1] = lock;
		}

		blockStates[anchorRow][blockStates[anchorRow].length - 2] = cursorCol & 0xff;
		// The cursor is packed as cursorRow << 8 | cursorCol; for example, row 3 and column 5 give
		// 0x0305.
		blockStates[anchorRow][blockStates[anchorRow].length - 2] |= (cursorRow & 0xff) << 8;
		blockStates[anchorRow][blockStates[anchorRow].length - 1] = anchorCol;

		if (activeMode == 9) {
			anchorCol++;
		}
		anchorRow++;
	}

	private static boolean levelAtLeastZero() {
		if (0 <= lastRandom) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean levelAtLeastTwo() {
		if (2 <= lastRandom) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean levelAtLeastOne() {
		if (1 <= lastRandom) {
			return true;
		} else {
			return false;
		}
	}

	private boolean isSpecialReady() {
		if (mode != 1) {
			return false;
		} else {
			// Given lastRandom is not -1, the checks below are true exactly when lastRandom is 0
			// or more.
			if (lastRandom != -1 && !hasAnyFlag(activeMode, 4)) {
				if (levelAtLeastZero()
						|| levelAtLeastTwo()
						|| levelAtLeastOne()) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
	}

	private void handleInput() {
		if (GameScreen.isKeyPressed(4112) || GameScreen.isKeyPressed(32)) {
			if (cooldowns[selectedOption] <= bonusScore2) {
				// The chosen option's cost is taken from bonusScore2 before its effect is applied.
				bonusScore2 -= cooldowns[selectedOption];
				actionUsed = true;
				switch (selectedOption) {
				default:
					break;

				case 0:
					activeFlags |= 0x80000;
					setPhase(6);
					break;

				case 1:
					activeFlags |= 0x200000;
					hardMode = true;
					holdTime = 0;
					processSpriteQueue();
					spawnSprites();
					break;

				case 2:
					activeFlags |= 0x100000;
					processSpriteQueue();
					hardMode = false;
					setSoundState((byte) 1);
					isPaused = true;
					break;
				}
				setTimerRunning(false);
				if (selectedRow != -1 && selectedCol != -1) {
					int i = selectedRow;
					int j = selectedCol;
					// An empty cell (-1) keeps its frame, and only a filled cell gets reset to
					// frame 2.
					if (cellData[i][j] != -1) {
						cells[i][j].animator.setFrame(2);
					}
					selectedCol = -1;
					selectedRow = -1;
					selectionStep = 0;
				}
				setState(4);
			}
		} else if (GameScreen.isKeyPressed(32770)) {
			if (cooldowns[0] <= bonusScore2) {
				// This only runs while the cheapest option is affordable, which guarantees the
				// skip loop ends on option 0 at worst. Options wrap within 0..lastRandom.
				do
					selectedOption = (selectedOption + 1) % (lastRandom + 1);
				while (cooldowns[selectedOption] > bonusScore2);
			}
		} else if (GameScreen.isKeyPressed(513)) {
			if (cooldowns[0] <= bonusScore2) {
				do
					if (--selectedOption < 0) {
						selectedOption = lastRandom;
					}
				while (cooldowns[selectedOption] > bonusScore2);
			}
		} else if (GameScreen.isKeyPressed(524352)) {
			setState(4);
			setTimerRunning(true);
		}
	}

	private static boolean hasAllFlags(int index, int flags) {
		// An index of -1 means no entry and always yields false. The same rule holds for the other
		// flag helpers below.
		if (index != -1 && (bitMasks[index] & flags) == flags) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean hasAnyFlag(int index, int flag) {
		if (index != -1 && (bitMasks[index] & flag) != 0) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean hasAllAttrs(int index, int attr) {
		if (index != -1 && (tileFlags[index] & attr) == attr) {
			return true;
		} else {
			return false;
		}
	}

	public static final boolean hasAnyAttrs(int index, int attr) {
		if (index != -1 && (tileFlags[index] & attr) != 0) {
			return true;
		} else {
			return false;
		}
	}

	public static final boolean hasAllAttrs2(int index, int attr) {
		if (index != -1 && (digitTable[index] & attr) == attr) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean hasAnyAttrs2(int index, int attr) {
		if (index != -1 && (digitTable[index] & attr) != 0) {
			return true;
		} else {
			return false;
		}
	}

	public final int getState() {
		return mode;
	}

	// Scans a resource record stream for the first value tagged 3, skipping the other record types
	public static int lookupValue(int mode, int index, int page, int slot) {
		short value = -1;
		try {
			ResourceStream uiScreen = null;
			byte n;
			if (mode == 1) {
				// Each slot has four entries in frameTable, and this picks entry 1 when index is
				// 0, otherwise entry 2.
				int key = index != 0 ? 2 : 1;
				uiScreen = new ResourceStream(frameTable[page][(slot << 2)
						+ key]);
				// Record tags carry fixed payloads of 6, 2, 5 or 2 bytes. Any other tag is read as
				// one byte and the scan moves on.
				while (uiScreen.available() > 0) {
					n = (byte) uiScreen.read();
					if (n == 0) {
						uiScreen.skip(6L);
					} else if (n == 1) {
						uiScreen.skip(2L);
					} else if (n == 2) {
						uiScreen.skip(5L);
					} else if (n == 4) {
						uiScreen.skip(2L);
					} else if (n == 3) {
						value = uiScreen.readShort();
						break;
					}
				}

			} else if (mode == 2) {
				uiScreen = new ResourceStream(
						frameIdsB[page][slot * 3]);
				for (; uiScreen.available() > 0;) {
					n = (byte) uiScreen.read();
					if (n == 0) {
						uiScreen.skip(6L);
					} else if (n == 10) {
						uiScreen.skip(6L);
					} else if (n == 3) {
						value = uiScreen.readShort();
						break;
					}
				}
			} else {
				if (mode == 3) {
					uiScreen = new ResourceStream(animFrames[slot << 1]);
					while (uiScreen.available() > 0) {
						n = (byte) uiScreen.read();
						if (n == 0) {
							uiScreen.skip(6L);
						} else if (n == 1) {
							uiScreen.skip(2L);
						} else if (n == 4) {
							uiScreen.skip(2L);
						} else if (n == 3) {
							value = uiScreen.readShort();
							break;
						}
					}

				}
			}
			// For a mode other than 1, 2 or 3 the stream is still null here. The exception is
			// swallowed and -1 is returned, as it is when no tag 3 is found.
			uiScreen.close();
			System.gc();
		} catch (Exception e) {
		}
		return value;
	}

	private static byte[][] readByteMatrix(int resource) {

		try {
			int height = 0, width = 0, count = 0;
			byte x[][] = null;
			ResourceStream _main = new ResourceStream(resource);
			// Layout: a 4-byte header, a width byte, a height byte, then height*width cells row by
			// row.
			_main.skip(4L);
			// Dimensions are read as signed bytes, so a value above 127 turns negative and the
			// method returns null.
			width = (byte) _main.read();
			height = (byte) _main.read();
			x = new byte[height][width];
			for (int i = 0; i < height; i++) {
				for (int j = 0; j < width; j++) {
					x[i][j] = (byte) _main.read();
				}

			}
			return x;
		} catch (Exception e) {
			return null;
		}
	}

	private void applyStepEffect(ImageRenderer g, int step) {
		// Steps other than 6 to 9 draw nothing.
		switch (step) {
		case 6:
			drawOptionList(g, 13, 517);
			break;

		case 7:
			drawOptionList(g, 9, 612);
			break;

		case 8:
			drawOptionList(g, 595, 612);
			break;

		case 9:
			drawOptionList(g, 14, 15);
			break;
		}
	}

	// Draws the left and right soft-key labels along the bottom edge of the screen
	private void updateDisplay() {
		TileSet t = Assets.tileSets[0];
		byte leftAction = Display2.actionId;
		byte rightAction = Display2.auxActionId;
		int i = 0;
		int width = 0;
		int height = 0;
		width = t.getTileHeight(0, 0);
		int rightY = 0;
		height = Display2.screenHeight - width;
		if (leftAction != -1) {

			if (leftAction == 5) {
				width = t.getTileHeight(7, 0);
				height = Display2.screenHeight - width;
				t.drawSeq(7, 0, height, 0);
				t.drawSeq(8, 0, height, 0);
				// Counts of 100 or more show a fixed glyph instead of digits.
				if (bonusScore2 < 100) {
					Display2.drawNumber(bonusScore2, 16, height + 5);
				} else {
					TileSet t2 = Assets.tileSets[19];
					int temp = 0;
					t2.drawSeq(11, 19, height + 5, 0);
				}
			} else if (leftAction == 7) {
				t.drawSeq(0, 0, height, 0);
				if (extraMoveReady) {
					t.drawSeq(9, 0, height, 0);
				} else {
					t.drawSeq(10, 0, height, 0);
				}
			} else {
				t.drawSeq(0, 0, height, 0);
				// Generic labels use tile leftAction + 2.
				t.drawSeq(leftAction + 2, 0, height, 0);
			}
		}
		width = t.getTileWidth(0);
		height = t.getTileHeight(0, 0);
		rightY = Display2.screenHeight - height;
		if (rightAction != -1) {

			// The right label is aligned to the right screen edge.
			i = Display2.screenWidth - width;
			if (rightAction == 5) {
				height = t.getTileHeight(7, 0);
				width = t.getTileWidth(7);
				i = Display2.screenWidth;
				rightY = Display2.screenHeight - height;
				t.drawSeq(7, i, rightY, 1);
				i = Display2.screenWidth - width;
				t.drawSeq(8, i, rightY, 0);
				if (bonusScore2 < 100) {
					Display2.drawNumber(bonusScore2, i + 16, rightY + 5);
				} else {
					int k = i + 16 + 3;
					Assets.tileSets[19].drawSeq(11, k, rightY + 5, 0);
				}
			} else if (rightAction == 7) {
				t.drawSeq(1, i, rightY, 0);
				if (extraMoveReady)
					t.drawSeq(9, i, rightY, 0);
				else {
					t.drawSeq(10, i, rightY, 0);
				}
			} else {
				t.drawSeq(1, i, rightY, 0);
				t.drawSeq(rightAction + 2, i, rightY, 0);
			}
		}
	}
}
