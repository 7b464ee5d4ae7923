package unnamed;

// Match board logic: cell bitsets, match scanning, swaps and board filling.
public final class Game {
	private boolean started = false;
	private static int[] tileFlags = {15, 15, 15, 7, 7, 274, 82, 274, 7, 7, 7, 7, 7, 15, 7, 18, 130, 274, 305, 305, 305, 305,
			305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305};
	private static byte[] defaultCounts = {3, 64, 5, 32, 19, 8, 3, 3, 3};
	private static short[] imageIds = {345, 346, 347, 348, 349, 350, 351, 352, 353, 354, 355, 356, 357, 358, 359, 360, 361,
			362, 363, 364, 365, 366, 367, 368};
	private static short[] extraImageIds = {459, 460, 461, 462, 463, 464, 465, 466};
	private byte mode = -1;
	private byte currentDir = -1;
	private byte cursorIndex = -1;
	private byte targetIndex = -1;
	private byte lastDir = -1;
	private byte queuedDir = -1;
	private byte boardFlags;
	private byte boardStyle;

	private int cellCount2;
	private Tile[][] cells;
	private byte[][] cellData;
	private int[][] cellFlags;
	private int rowCount = 0;
	private int columnCount = 0;
	private int[] rowMasks;
	private byte[][] colorRows;
	private byte[] bag;
	private int bagSize = 0;
	private int delayTicks = 0;
	private int blinkTimer = 0;
	private boolean animating2 = false;
	private boolean paused;

	private int cursorRow;
	private int cursorCol;
	private int selectedRow, selectedCol;
	private int chainCount, bombCount, bestRun;
	private int countE = 0, countF = 0;
	private static int[] musicPlayCounts = new int[11];
	private int[] bitSet = new int[8];
	private int[] cellFlags2;
	private int cellCount = 0;
	private int baseSpeed = LayoutConstants.defaultSpeed;

	/**
	 * bitSet holds 8 words, so i must be in 0..255. Example: i = 37 sets bit 5 of word 1.
	 */
	private void setBit(int i) {
		bitSet[i / 32] |= (1 << (i % 32));
	}

	private void clearBit(int i) {
		bitSet[i / 32] &= ~(1 << (i % 32));
	}

	private boolean isBitSet(int i) {
		return (bitSet[i / 32] & (1 << (i % 32))) != 0;
	}

	private static void loadIfMissing(int i) {
		if (SpriteBank.cache[i] == null) {
			SpriteBank.loadSprite(i);
		}
	}

	private boolean hasSwap() {
		return hasFlag(boardFlags, 4);
	}

	private boolean hasAnyMatch() {
		for (int r = 0; r < rowCount; r++) {
			for (int c = 0; c < columnCount; c++) {
				Tile t = cells[r][c];
				byte a = t.type;
				if (hasAnyAttrs(a, 24)) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean hasPatternMatch() {
		for(int i = 0; i < colorRows.length; i++) {
			if(hasAllAttrs(colorRows[i][0], 256)) {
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

			int j = Globals.rng.nextInt();
			int i = java.lang.Math.abs(j) % bagSize;

			byte temp = bag[bagSize];
			bag[bagSize] = bag[i];
			bag[i] = temp;

			result = bag[bagSize];
			bagSize--;
		}
		return result;
	}

	private void fillBoard() {
		boolean isHint;
		do {
			for (int i = 0; i < rowCount; i++) {
				for (int j = 0; j < columnCount; j++) {
					Tile t = cells[i][j];
					if (cellData[i][j] == -1 && t.isSolid()) {
						byte val = -1;
						boolean vertical = true;
						boolean horizontal = true;

						// Redraw until the piece suits the tile below it and starts no run of three
						while (vertical || horizontal) {
							while (true) {
								val = drawFromBag();
								if (!isExcluded(val)) {
									// Values with attribute 16 or 128 need a non-empty tile below
									// and are refused on the bottom row. Values with attribute 64
									// or 128 are refused above a tile whose type has attribute 8.
									if (!(hasAllAttrs(val, 16) && (i >= rowCount - 1 || cells[i + 1][j].type == -1))
											& !(hasAllAttrs(val, 64) && i < rowCount - 1 && hasAllAttrs2(cells[i + 1][j].type, 8))
											& !(hasAllAttrs(val, 128) && i < rowCount - 1 && hasAllAttrs2(cells[i + 1][j].type, 8))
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
						markConnected(val, 1);
					}
				}
			}
			// The board is kept only when computeHints returns true. Otherwise the refillable
			// cells are cleared and the whole fill runs again.
			isHint = !computeHints();
			if (isHint) {
				removeMatched(true);
			}
		} while (isHint);
	}

	private void removeMatched(boolean reset) {
		delayTicks = 0;
		blinkTimer = 0;
		for (int i = 0; i < rowCount; i++) {
			for (int j = 0; j < columnCount; j++) {
				Tile t = cells[i][j];
				// Cells whose value has attribute 32 survive both a reset and the clear animation.
				if (t.isSolid() & !hasAllAttrs(cellData[i][j], 32)) {
					if (reset) {
						t.reset(i, j);
						cellData[i][j] = -1;
					} else {
						t.animator.play(10);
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
				if (lastVal == cell && hasAllAttrs2(cells[row][col].type, 1) && lastVal != -1 && cell != -1) {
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

		byte tmp = cellData[selectedRow][selectedCol];
		byte tmp2 = cellData[cursorRow][cursorCol];
		cellData[selectedRow][selectedCol] = tmp2;
		cellData[cursorRow][cursorCol] = tmp;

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
		cellData[selectedRow][selectedCol] = tmp;
		cellData[cursorRow][cursorCol] = tmp2;
		return result;
	}

	// Scans the grid for matches, fills rowMasks and cellFlags for the matched cells
	// and counts the sizes of the matched groups.
	private boolean computeMatches(int phase) {
		for (int i = 0; i < rowCount; i++) {
			rowMasks[i] = 0;
		}
		int hMatch = 0;
		int vMatch = 0;
		int[] vertScans = new int[columnCount];
		int[] horizScans = new int[rowCount];
		for (int c = 0; c < columnCount; c++) {
			vertScans[c] = scanLine(c, 0, 0, 1, cellData);
			hMatch |= (vertScans[c] != 0 ? 1 : 0);
		}
		for (int r = 0; r < rowCount; r++) {
			horizScans[r] = scanLine(0, r, 1, 0, cellData);
			vMatch |= (horizScans[r] != 0 ? 1 : 0);
		}
		if (vMatch == 0 && hMatch == 0) {
			// Returns before cellFlags are touched, so flags from an earlier scan remain.
			return false;
		}
		countE = 0;
		countF = 0;
		for (int r = 0; r < rowCount; r++) {
			for (int c = 0; c < columnCount; c++) {
				// Vertical scans are keyed by row bit and horizontal scans by column bit; both are
				// merged into rowMasks[r] bit c.
				rowMasks[r] |= ((horizScans[r] & (1 << c)) | (((vertScans[c] & (1 << r)) != 0 ? 1 : 0) << c));
				if ((rowMasks[r] & (1 << c)) != 0) {
					Tile t = cells[r][c];
					if (hasAllAttrs2(t.type, 4)) {
						cellFlags[r][c] = cellFlags[r][c] | 128;
						cellFlags[r][c] = cellFlags[r][c] | 16;
					} else {
						if (cellData[r][c] == 15 && phase != 1) {
							countF++;
						} else {
							countE++;
						}
						cellFlags[r][c] = cellFlags[r][c] | 16;
					}
				} else {
					cellFlags[r][c] = 0;
				}
			}
		}
		cellFlags2 = new int[rowCount];
		System.arraycopy(rowMasks, 0, cellFlags2, 0, rowCount);
		boolean matchResult = true;
		// While paused, this only tests for a match. For a swap, the match counts only if it
		// includes one of the two swapped cells. All masks and flags are cleared afterwards.
		if (paused) {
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
				boolean isNight = (phase == 2 || phase == 0);
				if (isNight) {
					chainCount = 0;
					bombCount = 0;
					for (int r = 0; r < rowCount; r++) {
						for (int c = 0; c < columnCount; c++) {
							if ((rowMasks[r] & (1 << c)) != 0) {
								if (phase == 0) {
									// For a swap, matched cells equal to each swapped value are
									// counted. Counts of 7+, 5-6 and 4 bump musicPlayCounts[3],
									// [5] and [4].
									if (cellData[r][c] == cellData[selectedRow][selectedCol]) {
										chainCount++;
									}
									if (cellData[r][c] == cellData[cursorRow][cursorCol]) {
										bombCount++;
									}
								} else {
									// cellFlags2 is a copy of rowMasks that markConnected
									// consumes. Each connected group is therefore measured once,
									// from its first cell in row-major order, and rowMasks stays
									// intact.
									if ((cellFlags2[r] & (1 << c)) != 0) {
										cellCount = 0;
										markConnected(r, c);
										bestRun = cellCount;
										if (cellCount >= 7) {
											musicPlayCounts[3]++;
										} else if (cellCount >= 5) {
											musicPlayCounts[5]++;
										} else if (cellCount >= 4) {
											musicPlayCounts[4]++;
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
						if (chainCount >= 7) {
							musicPlayCounts[3]++;
						} else if (chainCount >= 5) {
							musicPlayCounts[5]++;
						} else if (chainCount >= 4) {
							musicPlayCounts[4]++;
						}
						if (bombCount >= 7) {
							musicPlayCounts[3]++;
						} else if (bombCount >= 5) {
							musicPlayCounts[5]++;
						} else if (bombCount >= 4) {
							musicPlayCounts[4]++;
						}
						if (chainCount > bombCount) {
							bestRun = chainCount;
						} else {
							bestRun = bombCount;
						}
					}
				}
			}
		}
		if (phase != 0 && matchResult) {
			if (!paused) {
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
	 * Flood fill over the cells still set in cellFlags2 with the same value. Each bit is cleared
	 * before the recursion, so no cell is counted twice. Example: an L of five equal matched cells
	 * adds 5 to cellCount. Recursion depth can reach the number of such cells.
	 */
	private void markConnected(int row, int col) {
		byte val = cellData[row][col];
		cellCount++;
		cellFlags2[row] = cellFlags2[row] & ~(1 << col);
		if (row > 0 && (cellFlags2[row - 1] & (1 << col)) != 0 && cellData[row - 1][col] == val) {
			markConnected(row - 1, col);
		}
		if (row < rowCount - 1 && (cellFlags2[row + 1] & (1 << col)) != 0
				&& cellData[row + 1][col] == val) {
			markConnected(row + 1, col);
		}
		if (col > 0 && (cellFlags2[row] & (1 << (col - 1))) != 0 && cellData[row][col - 1] == val) {
			markConnected(row, col - 1);
		}
		if (col < columnCount - 1 && (cellFlags2[row] & (1 << (col + 1))) != 0
				&& cellData[row][col + 1] == val) {
			markConnected(row, col + 1);
		}
	}

}
