package unnamed;

public final class Game {
   private boolean active = false;
   private static short[] spriteIds = new short[]{8577, 8579, 1412, 2436, 4484, 8609, 8585, 8593, 8641, 512, 512, 512, 512, 24960};
   private static int[] tileFlags;
   private static byte[] digitTable;
   private static short[] effectIds;
   private byte mode = -1;
   private byte hintCol2 = -1;
   private byte columnSelection = -1;
   private byte currentDir = -1;
   private byte currentFrame = -1;
   private byte colOffset;
   private int selectX;
   private long timeLimit = 0L;
   static int boardOriginX = 0;
   static int boardOriginY = 0;
   private Tile[][] cells;
   private byte[][] cellData;
   private int[][] cellFlags;
   private int rowCount = 0;
   private int columnCount = 0;
   private int[] rowMasks;
   private int gameMode;
   private int pendingCount;
   private int lastRound = -1;
   private byte phase;
   private int comboCount = 0;
   private int phaseTicks;
   private int blinkTimer = 0;
   private int scrollOffset = -16;
   private int clearedCount = 0;
   private Piece activeSprite = null;
   private boolean hardMode;
   private boolean isPaused;
   private long lastTick;
   private int bonusPoints;
   private int cursorRow;
   private int cursorCol;
   private int boundX2;
   private int boundY2;
   private int deltaX;
   private int deltaY;
   private byte dropCounter;
   private byte dragDirection;
   private int dragStep;
   private int selectedRow;
   private int selectedCol;
   private boolean dragInvalid;
   private int activeSlot;
   private int actionType = 0;
   private int actionPhase = 0;
   private int comboLevel;
   private int animFrame2;
   private int animColor;
   private int lastAction = -1;
   private int lastSelected = -1;
   private int lastHit = -1;
   private int bestScore;
   private byte cutsceneStage;
   private byte auxState;
   private long animTick2;
   private long deadline;
   private long bonusState;
   private byte flashTimer;
   private Animation backgroundSprite;
   private Animation bufferB;
   public static boolean debugMode = false;
   private int bonusType = -1;
   /**
    * labelIds and labelValues are indexed together and must keep the same length.
    */
   private static int[] labelIds = new int[]{432, 607, 608, 434, 478, 479, 480, 481, 482, 483, 435};
   private static int[] labelValues = new int[11];
   private int bonusValue = 0;
   private int fadeTimer = 0;
   private TextImage dialogText;
   private boolean doubleLayer;
   private long holdTime = 0L;
   private final int[] menuLabels = {23, 24, 476};
   private static boolean autoPlay2;
   private static boolean isUndoUsed;
   private TextImage labelText = new TextImage();
   private TextImage timeLabel = new TextImage();
   private TextImage currentPlayer;
   private short[] actionRows;
   private short[] descIcons;
   private int lineHeight;
   private int bonusCounter = 0;

   private void drawHud() {
      Graphics2 g = Sprite.getGraphics();
      Sprite sp = SpriteBank.sprites[16];
      int dy = 0;
      // Vertical HUD offset. In mode 3, phase 4 it reaches 0 when phaseTicks is 6. In mode 11 it
      // grows with phaseTicks during phase 5.
      if (this.gameMode == 3 && this.phase == 4) {
         dy = LayoutConstants.rowSpacing * (6 - this.phaseTicks);
      } else if (this.gameMode == 11) {
         int offset = 0;
         if (this.phase == 5) {
            offset = this.phaseTicks;
         }

         dy = LayoutConstants.rowSpacing * offset;
      }

      sp.drawFrame(0, LayoutConstants.boardX, LayoutConstants.boardY + dy, 0);
      // Number of 7 px bar segments still filled. bonusPoints must not be zero or this long
      // division throws ArithmeticException.
      int filled = (int)((this.timeLimit - this.lastTick) / (long)this.bonusPoints);
      if (this.cutsceneStage == 1) {
         Sprite sprite;
         (sprite = SpriteBank.sprites[13]).drawFrame(0, LayoutConstants.barX, LayoutConstants.barY, 0);

         int i;
         for(i = 0; i < filled; ++i) {
            sprite.drawFrame(1, LayoutConstants.boardX + 10 + i * 7, LayoutConstants.boardY + 4 + dy, 0);
         }

         if (this.bonusState == 2L) {
            sprite.drawFrame(1, LayoutConstants.boardX + 10 + filled * 7, LayoutConstants.boardY + 4 + dy, 0);
         }

         int length;
         // Bar shrinks linearly from 84 px at deadline 0 to 0 px at 30000. Deadline 15000 gives 42
         // px. Larger values would go negative, so they are clamped to 0.
         if ((length = (int)(84L - this.deadline * 84L / 30000L)) < 0) {
            length = 0;
         }

         g.setColor(0);
         g.fillRect(LayoutConstants.boardX + 10, LayoutConstants.boardY + 18, 86, 4);
         // (deadline / 125 & 2) flips every 250 units, so the bar is steady while deadline is
         // below 20000 and blinks on and off for 250 units each above it.
         if (30000L - this.deadline > 10000L || 30000L - this.deadline < 10000L && (this.deadline / 125L & 2L) == 0L) {
            g.setColor(3715811);
            g.fillRect(LayoutConstants.boardX + 10 + 1, LayoutConstants.boardY + 18 + 1, length, 2);
         }

         // Cutscene stage 1 returns here, so the flash, the doubleLayer update and the hard mode
         // bar are skipped for that frame.
         return;
      } else {
         if (this.cutsceneStage == 2) {
            this.backgroundSprite.drawAt(LayoutConstants.barX, LayoutConstants.barY);
         }

         int idleAnim = 2;
         int dangerAnim = 3;
         if (this.bonusState == 0L) {
            idleAnim = 2;
            dangerAnim = 2;
         } else if ((long)filled < this.timeLimit / (long)this.bonusPoints / 4L) {
            idleAnim = 4;
            dangerAnim = 5;
            if ((this.lastTick / 125L & 2L) == 0L) {
               sp.drawFrame(1, LayoutConstants.boardX, LayoutConstants.boardY + dy, 0);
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
            // timer counts down. The band stays centred on boardY + 9.
            int h = 11 / this.flashTimer;
            g.fillRect(LayoutConstants.boardX + 10 - 1, LayoutConstants.boardY + 4 + 5 - h / 2 - 1, 86, h);
            --this.flashTimer;
         }

         // doubleLayer follows the same 250 unit blink, driven by animTick2.
         if (this.auxState == 1 && (this.animTick2 / 125L & 2L) == 0L) {
            this.doubleLayer = true;
         } else {
            this.doubleLayer = false;
         }

         int i;
         for(i = 0; i < filled; ++i) {
            if (i == filled - 1 && this.bonusState == 2L) {
               sp.drawFrame(dangerAnim, LayoutConstants.boardX + 10 + i * 7, LayoutConstants.boardY + 4 + dy, 0);
            } else {
               sp.drawFrame(idleAnim, LayoutConstants.boardX + 10 + i * 7, LayoutConstants.boardY + 4 + dy, 0);
            }
         }

         if (this.bonusState == 2L) {
            this.bufferB.drawAt(LayoutConstants.boardX + 10 + filled * 7, LayoutConstants.boardY + 4 + dy);
         }

         if (this.hardMode) {
            int length;
            // Same bar as in cutscene stage 1, driven by holdTime and drawn one pixel higher.
            if ((length = (int)(84L - this.holdTime * 84L / 30000L)) < 0) {
               length = 0;
            }

            g.setColor(0);
            g.fillRect(LayoutConstants.boardX + 10, LayoutConstants.boardY + 18 - 1, 86, 4);
            if (30000L - this.holdTime > 10000L || 30000L - this.holdTime < 10000L && (this.holdTime / 125L & 2L) == 0L) {
               g.setColor(3715811);
               g.fillRect(LayoutConstants.boardX + 10 + 1, LayoutConstants.boardY + 18, length, 2);
            }

         }
      }
   }

   private void updateCursor() {
      // The cursor is drawn only while lastRound is -1 or 0.
      if (this.lastRound == -1 || this.lastRound == 0) {
         int x;
         int y;
         int dx;
         int dy;
         if (this.dragInvalid && this.dropCounter == 0) {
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
            x = boardOriginX + this.boundY2 * 18 + dx * 9;
            y = boardOriginY + this.boundX2 * 18 + dy * 9;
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

         Sprite sprite = SpriteBank.sprites[17];
         byte frame = 1;
         // Frame choice: pendingCount 1 or 2 gives 6 when paused, 4 on an invalid drag, otherwise
         // 0. pendingCount 6 gives 5, and every other value gives 1.
         if (this.pendingCount != 1 && this.pendingCount != 2) {
            if (this.pendingCount == 6) {
               frame = 5;
            }
         } else if (this.isPaused) {
            frame = 6;
         } else if (this.dragInvalid) {
            frame = 4;
         } else {
            frame = 0;
         }

         // This branch draws a static frame and leaves dropCounter unchanged.
         if (this.pendingCount == 6 && this.dragStep != 2) {
            this.dragInvalid = false;
            sprite.drawFrame(6, x, y, 0);
         } else {
            // When the cursor animation has played its last frame: an invalid drag holds on the
            // last frame and clears its flag, frame 5 holds on its last frame and marks the cell,
            // and any other frame loops back to 0.
            if (this.dropCounter >= sprite.getFrameCount(frame)) {
               if (this.dragInvalid) {
                  this.dragInvalid = false;
                  this.dropCounter = (byte)(sprite.getFrameCount(frame) - 1);
               } else if (frame == 5) {
                  this.dropCounter = (byte)(sprite.getFrameCount(frame) - 1);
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
                     Particle p;
                     (p = new Particle()).configure(5, 12, boardOriginX + this.cursorCol * 18, boardOriginY + this.cursorRow * 18, 0, 0, 0);
                     addItemFirst(p);
                     this.cells[this.cursorRow][this.cursorCol].animator.start();
                     this.setPhase(3);
                  }

                  if (GameState.isFlagNine()) {
                     GameState.addScore(200);
                  }

                  // Resetting dragStep sends the next frame into the static branch above while
                  // pendingCount stays 6, so the marking below runs only once per finished
                  // animation.
                  this.dragStep = 0;
               } else {
                  this.dropCounter = 0;
               }
            }

            if (debugMode && this.hasSelectionFlag()) {
               // Debug frames sit 7 frames after the normal ones in the same sprite.
               frame = (byte)(frame + 7);
            }

            sprite.drawAnimated(frame, this.dropCounter, x, y);
            ++this.dropCounter;
         }
      }
   }

   // Returns a new text holding s followed by a space and n.
   private static TextImage appendNumber(TextImage s, int n) {
      TextImage t = new TextImage(new StringBuffer().append(" ").append(n).toString());
      int length = s.getLength() + t.getLength();
      TextImage result = new TextImage(length, 0);
      result.append(s);
      result.append(t);
      return result;
   }

   private void drawMenu(Graphics2 g) {
      g.setColor(1969920);
      g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
      GameState.setPaintEnabled(true);
      TextRenderer.setFont(GameState.fonts[0]);
      int rowH = TextRenderer.getLineHeight() + 1;
      int headerH = TextRenderer.getLineHeight() + 3;
      int panelW = GameState.screenWidth - 8;
      int centerX = GameState.screenWidth >> 1;
      int boxH;
      // boxH first holds the height left between a 31 px top and 19 px bottom margin minus the
      // content height fadeTimer. boxY centres the block in it. With screenHeight 320 and
      // fadeTimer 100 that is 170, and boxY is 116. boxH is then reused as the running y.
      int boxY = 31 + ((boxH = GameState.screenHeight - 31 - 19 - this.fadeTimer) >> 1);
      if (this.mode == 2) {
         boxH = 31;
      } else {
         boxH = boxY;
      }

      Sprite sprite = SpriteBank.sprites[7];
      GameState.drawPanel(7, 16, panelW, true, 4, boxH);
      sprite.drawFrame(15, 5, boxH, 1);
      sprite.drawFrame(15, 4 + panelW - 1, boxH, 0);
      boxH += sprite.getPartSize(16, 0);
      g.setColor(10457907);
      g.fillRect(4, boxH, panelW, headerH);
      TextRenderer.drawText(this.dialogText, centerX, boxH + 3, 17);
      boxH += headerH;
      GameState.drawPanel(7, 16, panelW, true, 4, boxH);
      sprite.drawFrame(15, 5, boxH, 1);
      sprite.drawFrame(15, 4 + panelW - 1, boxH, 0);
      boxH += sprite.getPartSize(16, 0);
      int panelH;
      if (this.mode == 2) {
         GameState.drawList(g, 4, boxH, panelW, panelH = 120, this.actionRows, -1, this.selectX, 0, 4078103, 4078103, 1, false, -1, true, false);
         int rx = 4 + panelW - sprite.getPartSize(17);
         GameState.drawPanel(7, 17, panelH, false, 4, boxH);
         GameState.drawPanel(7, 17, panelH, false, rx, boxH);
         boxH += panelH;
         GameState.drawPanel(7, 16, panelW, true, 4, boxH);
         sprite.drawFrame(15, 5, boxH, 1);
         sprite.drawFrame(15, 4 + panelW - 1, boxH, 0);
      } else {
         int count = 0;
         int r;
         if (this.mode == 3) {
            r = 0;
         } else {
            r = 3;
         }

         // Mode 3 draws only entry 0 before the stars, other modes draw entries 0 to 3. The rest
         // are drawn after the stars starting at r + 1. A value of -1 hides an entry.
         for(count = 0; count <= r; ++count) {
            if (labelValues[count] != -1) {
               if (this.mode == 3 && count == 0) {
                  this.labelText = new TextImage(new StringBuffer().append(TextRenderer.loadString(484, (TextImage)null).toString()).append(this.timeLabel).toString());
                  g.setColor(10457907);
                  g.fillRect(4, boxH, panelW, rowH);
                  int textX = centerX - (TextRenderer.getTextWidth(this.labelText) >> 1);
                  TextRenderer.loadString(484, this.labelText);
                  TextRenderer.drawText(this.labelText, textX, boxH, 20);
                  int valueX = textX + TextRenderer.getTextWidth(this.labelText) + 2;
                  GameState.drawString(this.timeLabel.toString(), valueX, boxH + 4);
                  boxH += rowH;
               } else if (count == 3) {
                  this.labelText = new TextImage(new StringBuffer().append(TextRenderer.loadString(labelIds[count], (TextImage)null).toString()).append(labelValues[count]).toString());
                  g.setColor(10457907);
                  g.fillRect(4, boxH, panelW, rowH);
                  int textX = centerX - (TextRenderer.getTextWidth(this.labelText) >> 1);
                  TextRenderer.loadString(labelIds[count], this.labelText);
                  TextRenderer.drawText(this.labelText, textX, boxH, 20);
                  int valueX = textX + TextRenderer.getTextWidth(this.labelText) + 2;
                  // Entry 3 shows its stored value plus bonusValue.
                  GameState.drawNumber((long)(labelValues[count] + this.bonusValue), valueX, boxH + 4);
                  boxH += rowH;
               } else {
                  TextRenderer.loadString(labelIds[count], this.labelText);
                  TextImage s = appendNumber(this.labelText, labelValues[count]);
                  g.setColor(6905896);
                  g.fillRect(4, boxH, panelW, rowH);
                  TextRenderer.drawText(s, centerX, boxH, 17);
                  boxH += rowH;
               }
            }
         }

         g.setColor(6905896);
         g.fillRect(4, boxH, panelW, headerH);
         Sprite star = SpriteBank.sprites[6];
         // Five stars 19 px apart span 95 px and are centred in the panel. The shift binds looser
         // than the minus, so this is (panelW - 95) / 2.
         int starX = 4 + (panelW - 95 >> 1);

         for(count = 0; count < 5; ++count) {
            star.drawFrame(4, starX, boxH + 3, 0);
            starX += 19;
         }

         starX = 4 + (panelW - 95 >> 1);
         short rating;
         // The clip width grows by step/16 each frame, so the earned stars appear over about 16
         // frames. With rating 3, step is 76, the clip grows 4 px per frame and the 57 px of stars
         // are fully shown after about 15 frames.
         int step = ((rating = GameState.lastRating) + 1) * 19;
         panelH = star.getPartSize(5, 0);
         // the clip width grows each frame so the earned stars are revealed gradually
         g.setClip(starX, boxH + 3, this.bonusCounter, panelH);
         this.bonusCounter += step >> 4;

         for(count = 0; count < rating; ++count) {
            star.drawFrame(5, starX, boxH + 3, 0);
            starX += 19;
         }

         g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
         boxH += headerH;
         GameState.drawPanel(7, 18, panelW, true, 4, boxH);
         boxH += sprite.getPartSize(18, 0);
         if (this.mode == 3) {
            TextRenderer.loadString(labelIds[0], this.labelText);
            TextImage t = appendNumber(this.labelText, labelValues[0]);
            g.setColor(4078103);
            g.fillRect(4, boxH, panelW, rowH);
            TextRenderer.drawText(t, centerX, boxH, 17);
            boxH += rowH;
         }

         for(count = r + 1; count < labelValues.length; ++count) {
            if (labelValues[count] != -1 && (count != 10 || this.isSpecialReady())) {
               new TextImage();
               TextRenderer.loadString(labelIds[count], this.labelText);
               TextImage t;
               // Entries 5 and 7 hold string ids rather than numbers, so their value is loaded as
               // text.
               if (count != 7 && count != 5) {
                  t = appendNumber(this.labelText, labelValues[count]);
               } else {
                  TextImage s = new TextImage();
                  TextRenderer.loadString(labelValues[count], s);
                  TextImage label = this.labelText;
                  t = new TextImage(label.getLength() + s.getLength() + 1, 0);
                  t.append(label);
                  t.append(" ");
                  t.append(s);
               }

               g.setColor(4078103);
               g.fillRect(4, boxH, panelW, rowH);
               TextRenderer.drawText(t, centerX, boxH, 17);
               boxH += rowH;
            }
         }

         int sideH = this.fadeTimer - headerH - 10;
         int sideY = boxY + headerH + (sprite.getPartSize(16, 0) << 1);
         int rightX = 4 + panelW - sprite.getPartSize(17);
         GameState.drawPanel(7, 17, sideH, false, 4, sideY);
         GameState.drawPanel(7, 17, sideH, false, rightX, sideY);
         GameState.drawPanel(7, 16, panelW, true, 4, boxH);
         sprite.drawFrame(15, 5, boxH, 1);
         sprite.drawFrame(15, 4 + panelW - 1, boxH, 0);
         GameState.refreshPanel();
      }

      if (this.bonusType == 9) {
         this.applyStepEffect(g, 9);
      }

   }

   private void drawOverlay(Graphics2 g) {
      if (this.actionType != 0) {
         g.setColor(this.animColor);
         // Band of height animFrame2 centred vertically at (screenHeight - animFrame2) / 2.
         g.fillRect(0, GameState.screenHeight - this.animFrame2 >> 1, GameState.screenWidth, this.animFrame2);
         TextRenderer.setFont(GameState.fonts[3]);
         if (this.lastSelected != -1) {
            TextRenderer.loadString(this.lastSelected, this.labelText);
            TextRenderer.drawIconText(this.labelText, this.descIcons, 1, this.lineHeight, this.bestScore, (GameState.screenHeight - TextRenderer.getLineHeight() * this.lineHeight >> 1) - 1, 1);
         }

         if (this.actionPhase == 1 && this.lastAction != -1) {
            int y = (GameState.screenHeight >> 1) + (GameState.screenHeight >> 2);
            g.setColor(1708040);
            g.fillRect(0, y, GameState.screenWidth, 21);
            g.setColor(2758406);
            g.fillRect(-5, y, GameState.screenWidth + 5, 21);
            y += 2;
            TextRenderer.setFont(GameState.fonts[0]);
            TextRenderer.loadString(this.lastAction, this.labelText);
            TextRenderer.drawText(this.labelText, GameState.screenWidth >> 1, y, 17);
         }
      }

   }

   private void setScreen(int index) {
      this.lastHit = -1;
      this.lastSelected = -1;
      this.activeSlot = index;
      switch(index) {
      case 0:
         GameState.playTrack((short)10, 1);
         this.lastSelected = 40;
         this.comboLevel = 3;
         this.lastAction = -1;
         break;
      case 1:
         GameState.playTrack((short)6, 1);
         this.lastSelected = 599;
         this.lastAction = 49;
         this.comboLevel = 3;
         break;
      case 2:
         this.lastSelected = 41;
         this.comboLevel = 3;
         this.lastAction = -1;
         break;
      case 3:
         GameState.playTrack((short)6, 1);
         this.comboLevel = 3;
         this.lastSelected = 42;
         this.lastAction = 50;
         break;
      case 4:
         this.comboLevel = 1;
         this.lastSelected = 602;
         this.lastAction = -1;
         break;
      case 5:
         this.comboLevel = 1;
         this.lastSelected = 603;
         this.lastAction = -1;
         break;
      case 6:
         this.comboLevel = 3;
         this.lastSelected = 600;
         this.lastAction = -1;
      }

      // An index outside 0 to 6 leaves lastSelected at -1, so no text is laid out and no action
      // starts.
      if (this.lastSelected > 0) {
         TextRenderer.setFont(GameState.fonts[3]);
         this.descIcons = TextRenderer.layoutText(TextRenderer.loadString(this.lastSelected, this.labelText), null, LayoutConstants.panelWidth - 10, (short)124);
         // The first entry of the layout result is the line count, which drawOverlay uses to
         // centre the text block.
         this.lineHeight = this.descIcons[0];
         this.setAction(1, 0);
      }

   }

   private void drawOptionList(Graphics2 g, int[] ids, int selected, int titleId) {
      TextRenderer.setFont(GameState.fonts[0]);
      int count = ids.length;
      int rowH = TextRenderer.getLineHeight() + 2;
      // Two extra rows hold the title and padding. With 3 items and rowH 14 the list is 70 px
      // high, centred on screen.
      int listH = (count + 2) * rowH;
      int top = GameState.screenHeight - listH >> 1;
      int visibleCount = 0;
      g.setColor(1708040);
      g.fillRect(0, top, GameState.screenWidth, listH);
      g.setColor(11769119);
      g.fillRect(0, top, GameState.screenWidth, rowH);
      g.setColor(11769119);
      g.drawRect(-2, top, GameState.screenWidth + 2, listH);
      TextRenderer.setFont(GameState.fonts[0]);
      TextRenderer.loadString(titleId, this.currentPlayer);
      TextRenderer.drawText(this.currentPlayer, GameState.screenWidth >> 1, top, 17);
      int itemY = top + rowH + (rowH >> 1);
      TextImage itemText = new TextImage("");

      for(int i = 0; i < count; ++i) {
         if (selected == i) {
            g.setColor(10368552);
            g.fillRect(0, itemY + i * rowH + 2, GameState.screenWidth, rowH);
         }

         TextRenderer.loadString(ids[i], itemText);
         TextImage line;
         // Identity comparison: only the menuLabels array itself gets on/off suffixes, not another
         // array with the same ids.
         if (ids == this.menuLabels) {
            line = new TextImage(20, 0);
            TextImage status;
            if (ids[i] == 23) {
               status = new TextImage("");
               TextRenderer.loadString(GameState.isAudioOn() ? 26 : 27, status);
               line.append(itemText);
               line.append(status);
            } else if (ids[i] == 24) {
               status = new TextImage("");
               TextRenderer.loadString(GameState.isFlagNine() ? 26 : 27, status);
               line.append(itemText);
               line.append(status);
            } else if (ids[i] == 476) {
               status = new TextImage("");
               TextRenderer.loadString(GameState.isFlagThree() ? 26 : 27, status);
               line.append(itemText);
               line.append(status);
            }

            TextRenderer.drawText(line, GameState.screenWidth >> 1, itemY + i * rowH + 2, 5);
         } else {
            TextRenderer.drawText(itemText, GameState.screenWidth >> 1, itemY + i * rowH + 2, 17);
         }
      }

   }

   private void drawSettingsList(Graphics2 g, String[] items, int selected) {
      TextRenderer.setFont(GameState.fonts[0]);
      int count = items.length;
      int rowH = TextRenderer.getLineHeight() + 2;
      int listH = (count + 2) * rowH;
      int top = GameState.screenHeight - listH >> 1;
      int visibleCount = 0;
      int itemY = top + (rowH >> 1);
      g.setColor(1708040);
      g.fillRect(0, top - rowH, GameState.screenWidth, listH);
      g.setColor(11769119);
      g.drawRect(-5, top - rowH, GameState.screenWidth + 5, listH);
      g.drawLine(0, itemY, GameState.screenWidth, itemY);
      new TextImage("");
      String s = new StringBuffer().append("M : ").append(this.mode).append("   R : ").append(this.hintCol2).append("   L : ").append(this.columnSelection).toString();
      TextRenderer.drawText(new TextImage(s), GameState.screenWidth >> 1, itemY - rowH, 17);

      for(int i = 0; i < count; ++i) {
         if (selected == i) {
            g.setColor(10368552);
            g.fillRect(0, itemY + i * rowH + 2, GameState.screenWidth, rowH);
         }

         String text = items[i];
         if (i == 0) {
            // Items 0 and 3 get an ON/OFF suffix from autoPlay2 and isUndoUsed.
            text = new StringBuffer().append(text).append(autoPlay2 ? " : ON" : " : OFF").toString();
         }

         if (i == 3) {
            text = new StringBuffer().append(text).append(isUndoUsed ? " : ON" : " : OFF").toString();
         }

         TextRenderer.drawText(new TextImage(text), GameState.screenWidth >> 1, itemY + i * rowH + 2, 17);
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

   static {
      tileFlags = new int[]{15, 15, 15, 7, 7, 274, 82, 274, 7, 7, 7, 7, 7, 15, 7, 18, 130, 274, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305};
      digitTable = new byte[]{3, 64, 5, 32, 19, 8, 3, 3, 3};
      effectIds = new short[]{459, 460, 461, 462, 463, 464, 465, 466};
   }
}
