package unnamed;

public final class Game {
	private boolean paused = false;
	private static short[] effectIds = new short[]{459, 460, 461, 462, 463, 464, 465, 466};

	private byte mode = -1;

	private byte hintCol2 = -1;
	private byte columnSelection = -1;

	private byte difficulty2 = -1;
	private byte currentDir = -1;

	private byte currentFrame = -1;
	private int currentState = -1;
	private byte colOffset;
	private byte activeMode;
	private byte dragIndex;
	private int cellCount2;
	private long timeLimit = 0L;
	private Unit[][] cells;
	private int[][] cellFlags;

	private int rowCount = 0;
	private int columnCount = 0;
	private int gameMode;
	private int pendingCount;
	private int lastRound = -1;
	private int solvePhase;
	private byte phase;
	private byte diagonalIndex2 = 0;
	private int phaseTicks;

	private int bonusScore2 = 0;
	private int bonusBase = 0;

	private int currentHeight = 0;
	private int animFrame = 0;
	private int countD = 0;
	private boolean animating2 = false;
	private byte pendingInput = -1;
	private boolean actionUsed = false;

	private boolean hardMode;
	private boolean isPaused;
	private final int[] bitMasks = new int[]{43, 46, 44};
	private long lastTick;
	private long currentScore;
	private long lastTime;
	private long bonusMillis;

	private int cursorRow;
	private int cursorCol;
	private int activeSlot;
	private int actionType = 0;
	private int actionPhase = 0;
	private int comboLevel;
	private int animFrame2;
	private int animDelta;
	private int animColor;
	private int lastAction = -1;

	private int lastHit = -1;
	private int bestScore;

	private int bestTime;
	private int actionTicks;
	private byte cutsceneStage;
	private byte auxState;

	private long animTick2;
	private long deadline;
	private Sprite backgroundSprite;
	private int hintIndex = 0;
	private int pieceIndex = 0;
	private int accumulatedBonus = 0;
	private int animCounterB = 0;
	private int colorCount = 0;
	private int countD2 = 0;
	private int countE = 0;
	private int countF = 0;
	private boolean hasGroups = false;
	private int animFrame3 = 0;
	private int animStep = 0;
	private static int[] labelValues = new int[11];

	private int fadeTimer = 0;

	private static int[] musicIdTable = new int[]{337, 340, 343, 334};

	private static int[] musicPlayCounts = new int[11];
	private boolean animating3 = false;
	private Sprite animator;
	private byte energyMode;
	private int energyBar = 0;
	private long energy;
	private long holdTime = 0L;
	private Label timeLabel = new Label();
	private int actionType2 = -1;
	private short[] levelScores = new short[]{50, 100, 150, 200, 260, 320, 380, 420, 480, 550, 620, 700, 800};
	private short[] levelPoints = new short[]{1, 2, 5, 10, 15, 20, 20, 20, 40, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50};

	private void refreshStats() {
		int i;
		// Entries left at -1 are treated as hidden and are skipped by the height count below.
		for(i = 0; i < labelValues.length; ++i) {
			labelValues[i] = -1;
		}

		if(hasAnyFlag(activeMode, 2)) {
			labelValues[4] = cellCount2;
		}

		if(hasAnyFlag(activeMode, 64)) {
			// The shift binds after the subtraction, so this is (countD - 18) >> 2, and only
			// countD from 18 to 33 stays inside the four-entry table. For example, countD 26 gives
			// 8 >> 2 = 2, which reads 343.
			i = musicIdTable[countD - 18 >> 2];
			labelValues[5] = i;
		}

		if(hasAnyFlag(activeMode, 8) && !hasAnyFlag(activeMode, 512)) {
			labelValues[6] = bonusBase;
			musicPlayCounts[1] = bonusBase;
		}

		int value;
		if(hasAnyFlag(activeMode, 4)) {
			i = activeMode == 2 ? 486 : (activeMode == 3 ? 487 : 488);
			labelValues[7] = i;
		}

		if(hasAnyFlag(activeMode, 4)) {
			labelValues[8] = animFrame3 - animStep;
		}

		if(hasAnyFlag(activeMode, 32)) {
			labelValues[9] = animFrame;
		}

		if(mode != 2) {
			if(hasAnyFlag(activeMode, 4)) {
				labelValues[0] = (animFrame3 - animStep) * 5000;
			} else {
				labelValues[0] = accumulatedBonus;
			}

			musicPlayCounts[6] = labelValues[0];
		}

		if(mode == 1 || mode == 0) {
			// The milliseconds are cut to whole seconds before scaling. For example, 12,750 ms
			// left gives 12 * 100 = 1200.
			value = (int)((timeLimit - lastTick) / 1000L * 100L);
			labelValues[1] = value;
			i = 0;
			if(isSpecialReady() && mode == 1) {
				i = actionUsed ? 0 : 15000;
				labelValues[2] = i;
			}

			// The bonus term is i, which stays 0 unless the special branch above set it. Entries 0
			// and 1 are always filled in modes 0 and 1, so neither adds -1 here.
			labelValues[3] = labelValues[0] + labelValues[1] + i;
			musicPlayCounts[6] = labelValues[3];
			musicPlayCounts[2] = (int)(lastTick / 1000L);
			musicPlayCounts[7] = (int)(timeLimit / 1000L - lastTick / 1000L);
		}

		if(mode == 1 && !hasAnyFlag(activeMode, 4) && isSpecialReady()) {
			labelValues[10] = bonusScore2;
		}

		// 516 covers both the 4 and the 512 bits in a single test.
		if(!hasAnyFlag(activeMode, 516)) {
			musicPlayCounts[0] = colorCount;
		}

		if(mode != 1 && mode != 0) {
			if(mode == 3) {
				musicPlayCounts[8] = (int)(lastTime / 1000L);
				musicPlayCounts[9] = (int)(lastTime / 1000L);
				// Negative times are clamped before the mm:ss split. For example, 75 s becomes
				// "01:15".
				int seconds = Math.max(0, (int)(lastTime / 1000L));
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
				if((rating = (short)(5 - (int)(((lastTime / 1000L) - 1L) / 50L))) < 1) {
					rating = 0;
				}

				display.setStageRating(columnSelection, rating);
			} else if(mode == 2) {
				int found = 0;
				for(i = 0; i < 5; ++i) {
					int limit = display.getRegionLimit(i, 2);

					for(int slot = 0; slot < limit; ++slot) {
						if(display.hasRegionBit(i, slot)) {
							++found;
						}
					}
				}

				musicPlayCounts[10] = found;
			}
		} else {
			// One point per 20,000 of total, capped at 5. For example, 65,000 gives 3.
			short rating = (short)(labelValues[3] / 20000 > 5 ? 5 : labelValues[3] / 20000);
			if(mode == 1) {
				display.setLevelRating(hintCol2, columnSelection, difficulty2, rating);
				display.setBonusCounter(bonusScore2);
			} else {
				display.lastRating = rating;
			}
		}

		if(mode != 0) {
			display.setResultValues(musicPlayCounts);
		}

		textRenderer.setFont(display.cachedSprites[0]);
		int rowHeight = textRenderer.getLineHeight() + 1;
		int headerHeight = textRenderer.getLineHeight() + 3;
		int spacing = 0;
		// total height: header block plus one row per shown value
		value = 0 + ((headerHeight << 1) + 15 + 8) + (mode == 3 ? rowHeight : 0);

		for(i = 0; i < labelValues.length; ++i) {
			if(labelValues[i] != -1) {
				value += rowHeight;
			}
		}

		fadeTimer = value;
	}

	private void setPhase(int newState) {
		// This switch looks at the state being left, before pendingCount is overwritten. Entering
		// state 3 from state 2 or 4 is what starts the spawn animation.
		switch(pendingCount) {
			case 2:
				if(newState == 3) {
					if(hasAllFlags(activeMode, 8192) && (pendingInput == 0 || pendingInput == 2)) {
						if(energyMode != -1 && energyMode != 2) {
							if(energyMode == 1) {
								advanceSpawn();
								animator.setAnimation(SpriteBank.animations[15], 0, false, false);
								animating3 = true;
								applyPendingScore((byte)3);
							}
						} else {
							advanceSpawn();
							animating3 = true;
							animator.setAnimation(SpriteBank.animations[15], 0, false, false);
							applyPendingScore((byte)0);
						}

						// In mode 3 each spawn grants 2800 ms, but currentScore never goes past
						// timeLimit.
						if(mode == 3 && animating3) {
							currentScore += 2800L;
							bonusMillis += 2800L;
							if(currentScore > timeLimit) {
								currentScore = timeLimit;
							}
						}
					}

					pendingInput = -1;
				}
				break;
			case 4:
				if(lastRound == 0 && newState == 3) {
					if(hasGroups || !hasAllFlags(activeMode, 8192)) {
						hasGroups = false;
						break;
					}

					if(energyMode != -1 && energyMode != 2) {
						if(energyMode == 0) {
							advanceSpawn();
							animating3 = true;
							animator.setAnimation(SpriteBank.animations[15], 0, false, false);
						} else if(energyMode == 1) {
							advanceSpawn();
							animating3 = true;
							animator.setAnimation(SpriteBank.animations[15], 0, false, false);
							applyPendingScore((byte)3);
						} else if(energyMode == 3) {
							advanceSpawn();
							animator.setAnimation(SpriteBank.animations[15], 0, false, false);
							animating3 = true;
						}
					} else {
						advanceSpawn();
						animator.setAnimation(SpriteBank.animations[15], 0, false, false);
						animating3 = true;
						applyPendingScore((byte)0);
					}

					if(mode == 3 && animating3) {
						currentScore += 2800L;
						bonusMillis += 2800L;
						if(currentScore > timeLimit) {
							currentScore = timeLimit;
						}
					}
				}
				break;
		}

		// The paused flag is consumed on the next transition, whatever the new state is.
		if(paused) {
			if(newState == 3) {
				advanceSpawn();
				animating3 = true;
				animator.setAnimation(SpriteBank.animations[15], 0, false, false);
				applyPendingScore((byte)3);
			}

			paused = false;
		}

		// The old state is kept so that state 1 can skip spawning when it is re-entered from state
		// 2.
		int previous = pendingCount;
		pendingCount = newState;
		switch(pendingCount) {
			case 0:
				solvePhase = 0;
				return;
			case 1:
				actionType2 = -1;
				if(!isPaused && !hardMode) {
					setTimerRunning(true);
				}

				if(hardMode && holdTime < 30000L && previous != 2) {
					processSpriteQueue();
					spawnSprites();
				}

				markCell(cursorRow, cursorCol);
				return;
			case 2:
				if(pendingInput != 0 && pendingInput != 2) {
					return;
				}

				setTimerRunning(false);
				return;
			case 3:
				if(countE > 0 || countF > 0) {
					// A count of 3 in either counter wins over a count of 4, and any other
					// positive count selects region 3.
					if(countE != 3 && countF != 3) {
						if(countE != 4 && countF != 4) {
							display.selectRegion((short)3, 1);
						} else {
							display.selectRegion((short)2, 1);
						}
					} else {
						display.selectRegion((short)1, 1);
					}
				}

				// A countE of 2 leaves the counter unchanged, and each step away from 2 moves it
				// by 5, never below 0.
				animCounterB += (countE - 2) * 5;
				if(animCounterB < 0) {
					animCounterB = 0;
				}

				for(int row = 0; row < rowCount; ++row) {
					for(int col = 0; col < columnCount; ++col) {
						if(cellFlags[row][col] != 0) {
							cells[row][col].animator.showCombo(countE + countF);
						}
					}
				}
			// Case 3 falls through to the shared return.
			case 4:
			case 5:
			default:
				return;
			case 6:
				processSpriteQueue();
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

				diagonalIndex2 = 0;
				return;
			case 2:
			case 3:
			default:
				return;
			case 4:
				// Modes 2 and 3 count up from zero, while the other modes count down from
				// timeLimit.
				if(mode == 2 || mode == 3) {
					lastTick = 0L;
					return;
				}

				lastTick = timeLimit;
				return;
			case 5:
				display.selectRegion((short)4, 1);
				phaseTicks = 0;

				for(int row = 0; row < rowCount; ++row) {
					for(int col = 0; col < columnCount; ++col) {
						cells[row][col].animator.setEffect(-1);
					}
				}
			// Case 5 falls through into case 6 and returns.
			case 6:
				return;
			case 7:
				return;
			case 8:
				setScreen(4);
				lastAction = -1;
				return;
			case 9:
				setScreen(5);
				lastAction = -1;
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
			textRenderer.setFont(display.cachedSprites[3]);
			actionType = newType;
			actionTicks = 0;
			switch(actionType) {
				case 1:
					bestScore = 0;
					// The slide moves a tenth of the screen width per tick. For example, width 240
					// gives 24 per tick. Slot 0 starts at the right edge and moves left.
					bestTime = (display.screenWidth >> 1) / 5;
					if(activeSlot == 0) {
						bestTime = -bestTime;
						bestScore = display.screenWidth;
					}

					animFrame2 = 0;
					if(comboLevel == 1) {
						animColor = 3342336;
						animDelta = 2;
					} else if(comboLevel == 3) {
						animColor = 3342336;
						animDelta = 4;
					}
					break;
				case 2:
					bestScore = display.screenWidth >> 1;
					bestTime = 0;
					animDelta = 0;
					break;
				case 3:
					bestScore = display.screenWidth >> 1;
					bestTime = display.screenWidth / 5;
					if(activeSlot == 0) {
						bestTime = -bestTime;
					}

					if(comboLevel == 1) {
						animDelta = -2;
					} else if(comboLevel == 3) {
						animDelta = -4;
						animColor = 3342336;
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
					if(activeSlot == 1 || activeSlot == 3) {
						setState(10);
					}

					setAction(0, 2);
				}
			} else if(actionType == 2) {
				if(actionPhase != 1 && gameMode != 11) {
					// The hold lasts 15 ticks at combo level 4 and 5 ticks otherwise. It never
					// times out while the key phase is active or in game mode 11.
					int limit = comboLevel == 4 ? 15 : 5;
					if(actionTicks > limit) {
						setAction(3, 2);
					}
				}

				if(comboLevel == 3) {
					animDelta = 0;
					// Halving the tick count makes each color last two ticks, so the cycle repeats
					// every 10 ticks.
					switch((actionTicks >> 1) % 5) {
						case 0:
						case 3:
							animColor = 4194304;
							animFrame2 = 11;
							break;
						case 1:
						case 2:
							animColor = 3342336;
							animFrame2 = 10;
							break;
						case 4:
							animColor = 4724480;
							animFrame2 = 12;
					}
				}
			}

			// While in the key phase, a press ends the action early. lastHit records which key
			// group did it, 0 for the first test and 1 for the second.
			if(actionPhase == 1 && actionType != 3) {
				if(!keyInput.isPressed(4112) && !keyInput.isPressed(32)) {
					if(keyInput.isPressed(524352)) {
						setAction(3, 2);
						lastHit = 1;
					}
				} else {
					setAction(3, 2);
					lastHit = 0;
				}
			}

			bestScore += bestTime;
			animFrame2 += animDelta;
			// A negative animDelta would otherwise drive the frame below zero.
			if(animFrame2 < 0) {
				animFrame2 = 0;
			}

		}
	}

	private void setSoundState(byte stage) {
		cutsceneStage = stage;
		if(cutsceneStage != 0) {
			if(cutsceneStage == 1) {
				deadline = 0L;
				display.selectRegion((short)9, -1);
			} else if(cutsceneStage == 2) {
				display.clearHudMessage();
				backgroundSprite.setAnimation(SpriteBank.animations[13], 0, true, false);
			}

		}
	}

	private void setAuxState(byte state) {
		auxState = state;
		animTick2 = 0L;
	}

	private void applyPendingScore(byte newMode) {
		if(!hasAllFlags(activeMode, 8192)) {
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
				if(colorCount < countD2) {
					colorCount = countD2;
				}

				display.selectRegion((short)7, 1);
				int count = countD2;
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

				accumulatedBonus += bonus;
				// For example, a bonus of 3000 gives hintIndex -3000 and pieceIndex 750.
				hintIndex = -bonus;
				pieceIndex = bonus >> 2;
				// The mode and counters are reset after payout, so each streak pays only once.
				energyMode = -1;
				energyBar = 0;
				countD2 = 0;
			} catch (Exception e) {
				System.out.println((new StringBuffer()).append("buffer over eeeeeeee:").append(e).toString());
			}
		}

	}
}
