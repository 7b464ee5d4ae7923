package unnamed;

public final class Game
{
	private boolean paused = false;
	private static short[] typeFlags = {
	     8577, 8579, 1412, 2436, 4484, 8609, 8585, 8593, 8641, 512, 512, 512, 512, 24960
	};
	private static int[] tileRules = {
	     15, 15, 15, 7, 7, 274, 82, 274, 7, 7, 7, 7, 7, 15, 7, 18, 130, 274,
	     305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305
	};
	private static byte[] digitTable = {
	     3, 64, 5, 32, 19, 8, 3, 3, 3
	};
	private static short[] levelTextIds = {
	     345, 346, 347, 348, 349, 350, 351, 352, 353, 354, 355, 356, 357, 358, 359, 360,
	     361, 362, 363, 364, 365, 366, 367, 368
	};
	private static short[] tipTextIds = {
	     459, 460, 461, 462, 463, 464, 465, 466
	};
	private byte mode = -1;
	private byte cursorIndex = -1;
	private byte bgSpriteIndex;
	private byte bgLayer;
	private byte colOffset;
	private byte dropRow;
	private int moveCount;
	private int auxSpriteId;
	static int boardOriginX = 0;
	static int boardOriginY = 0;
	private Tile[][] cells;
	private int rowCount = 0;
	private int columnCount = 0;
	private int gameMode;
	private byte phase;
	private int comboCount = 0;
	private int phaseTicks;
	private int bonusScore2 = 0;
	private int animTimer = 0;
	private int delayTicks = 0;
	private int labelFont = 0;
	private int levelId = 0;
	private int frameIndex = 0;
	private int clearedCount = 0;
	private int anchorCol;
	private static int selectedShopItem = 0;
	private static int lastShopIndex = 0;
	private final int[] shopLabelIds = {43, 46, 44};
	private final int[] shopPrices = {3, 3, 6};
	private int optionIndex;
	private boolean buttonsVisible = false;
	private int selectedButton = -1;
	private int stepEffectIndex = -1;
	private TextImage loadingTitle;
	private boolean drawBoardOverlay;
	private static final int[] pauseOptionIds = {10, 516, 13, 57, 58, 595, 9};
	private final int[] confirmOptionIds = {23, 24, 476};
	private final String[] powerUpNames = {"One Move Win", "Score Boost(+5000)", "Gold Coin (+10)", "Timer Stop"};
	private int pauseSelection = 0;
	private int optionSelection = 0;
	private TextImage labelText = new TextImage();
	private short[] menuLines = null;
	private short[] loadingLines;
	private TextImage loadingText = null;
	private int resultTextId;
	private short[] resultLines = null;
	private TextImage dialogText;
	private short[] messageLines;
	private short[] textLines;
	private static int tutorialStep = 0;
	private static int messageTextId = -1;
	private static TextImage messageText;
	private boolean showArrow = true;
	private int messageX = 0;
	private int messageY = LayoutConstants.messageTop;
	private int arrowSide = 1;
	private int markerFrame = -1;
	private int markerParam = 1;
	private int markerX = 0;
	private int markerY = 0;
	private int highlightCol = 0;
	private int highlightRow = 0;
	private int messageHeight = 2;
	private int messagePanelHeight = 70;
	private boolean blinkBoard = false;
	private int blinkTimer = 0;
	private static int messageState = 0;
	private static int shownMessages = 0;
	private int[][] messageQueue = new int[10][];
	private int queueLength = 0;

	public final void render(Graphics2 g)
	{
		boolean flag = false;
		switch(gameMode) {
		case 2:
		{
			g.setColor(0);
			g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
			GameState.setRedraw(true);
			TextRenderer.setFont(GameState.fonts[0]);
			int width = GameState.screenWidth - 8;
			GameState.drawPanel(g, 4, 41, width, GameState.screenHeight - 31 - 19 - 8 - 20, loadingLines, loadingTitle, loadingText, 0, 2758406, 11769119, 0, buttonsVisible, selectedButton, true);
			int y = GameState.screenHeight - 19 - 8 - 5;
			g.setColor(11769119);
			g.drawRect(4, y, width, 8);
			g.drawRect(5, y + 1, width - 2, 8);
			width -= 5;
			// progress bar in 16 steps
			int len = (comboCount + 1) * (width / 16);
			// The last step snaps to the full width so integer division leaves no gap. For
			// example, with a screenWidth of 240 the bar is 227 wide and a step is 14, so 16 steps
			// give 224 and are raised to 227.
			if(comboCount + 1 == 16)
				len = width;
			g.fillRect(7, y + 3, len, 4);
			// The caption is drawn only while the bar is incomplete.
			if(comboCount + 1 != 16)
			{
				TextImage text = new TextImage("");
				TextRenderer.setFont(GameState.fonts[0]);
				TextRenderer.setImage(6, text);
				TextRenderer.drawText(text, GameState.screenWidth >> 1, GameState.screenHeight - TextRenderer.lineHeight() - 5, 1 | 0x10);
			}
			break;
		}

		case 3:
			updateBackground();
			if(phase >= 4)
				paintHud();
			if(phase >= 1)
				updateCells();
			if(phase == 3)
			{
				// The layer is drawn phaseTicks times on top of itself. With zero ticks nothing is
				// drawn.
				for(int i = 0; i < phaseTicks; i++)
					drawLayer(1);

			} else
			if(phase > 3)
				drawLayer(0);
			if(phase >= 5)
				refreshCells(false);
			// Active cells are drawn a second time, over the pass that updateCells already made.
			if(phase == 2)
			{
				for(int i = 0; i < rowCount; i++)
				{
					for(int j = 0; j < columnCount; j++)
						if(cells[i][j].isActive())
							cells[i][j].draw();

				}

			}
			if(phase == 8 || phase == 9)
				drawOverlay(g);
			drawItems();
			paintMessage(g);
			break;

		case 4:
			updateBackground();
			paintHud();
			drawLayer(0);
			updateCells();
			flag = true;
			updateDisplay();
			refreshCells(KeyInput.isKeyHeld(0x20000));
			updateCursor();
			drawItems();
			paintMessage(g);
			drawOverlay(g);
			break;

		case 5:
			updateBackground();
			paintHud();
			// The board shows layer 1 for 2 of every 6 blinkTimer ticks.
			if(blinkBoard && (blinkTimer % 6) < 2)
				drawLayer(1);
			else
				drawLayer(0);
			updateCells();
			refreshCells(false);
			paintMessage(g);
			switch(messageState)
			{
			case 3:
			case 5:
				g.setColor(1708040);
				g.fillRect(messageX, messageY, LayoutConstants.screenSize, messageHeight);
				// fall through: the frame and arrow are drawn as for states 2 and 6
			case 2:
			case 6:
			{
				Sprite sprite = SpriteBank.sprites[98];
				// The same frame is drawn at messageX and at -messageX, once on the top edge and
				// once on the bottom edge, messageHeight apart.
				sprite.setPosition(0, messageX, messageY, 0);
				sprite.setPosition(0, -messageX, messageY + messageHeight, 0);
				if(showArrow)
				{
					Sprite arrow = SpriteBank.sprites[88];
					if(arrowSide == 0)
						arrow.setPosition(2, messageX + LayoutConstants.buttonHeight, messageY, 0);
					else
						arrow.setPosition(2, messageX + (LayoutConstants.screenSize - LayoutConstants.buttonHeight), messageY, 1);
				}
				break;
			}

			case 4:
			{
				// Frame 6 is skipped here and drawn after the panel so that it lies on top. Every
				// other marker frame lies underneath.
				if(markerFrame != 6 && markerFrame != -1)
					SpriteBank.sprites[98].setFrame(markerFrame, markerParam, markerX, markerY);
				// The highlight blinks on for 2 of every 5 ticks. Its 18 by 18 size matches the
				// cell pitch used in drawLayer.
				if(tutorialStep == 16 && (blinkTimer % 5) < 2)
				{
					g.setColor(16772642);
					g.drawRect(cells[highlightRow][highlightCol].x, cells[highlightRow][highlightCol].y, 18, 18);
				}
				g.setColor(1708040);
				g.fillRect(messageX, messageY, LayoutConstants.screenSize, messageHeight);
				Sprite sprite = SpriteBank.sprites[98];
				sprite.setPosition(0, messageX, messageY, 0);
				sprite.setPosition(0, -messageX, messageY + messageHeight, 0);
				if(showArrow)
				{
					Sprite arrow = SpriteBank.sprites[88];
					if(arrowSide == 0)
						arrow.setPosition(2, messageX + LayoutConstants.buttonHeight, messageY, 0);
					else
						arrow.setPosition(2, messageX + (LayoutConstants.screenSize - LayoutConstants.buttonHeight), messageY, 1);
				}
				TextRenderer.setFont(GameState.fonts[0]);
				GameState.drawPanel(g, 5, 7 + messageY, LayoutConstants.screenSize - 10, messagePanelHeight - 14, messageLines, null, messageText, 0, 2758406, 11769119, 0, false, -1, false);
				if(markerFrame == 6 && markerFrame != -1)
					SpriteBank.sprites[98].setFrame(markerFrame, markerParam, markerX, markerY);
				break;
			}

			default:
				break;
			}
			break;

		case 6:
			updateBackground();
			paintHud();
			drawLayer(0);
			updateCells();
			paintMessage(g);
			drawOptionList(g, pauseOptionIds, pauseSelection, 611);
			break;

		case 7:
		{
			updateBackground();
			paintHud();
			drawLayer(0);
			updateCells();
			updateCursor();
			drawItems();
			paintMessage(g);
			flag = true;
			updateDisplay();
			Sprite sprite = SpriteBank.sprites[11];
			int topHeight = sprite.getMetric(0, 0);
			int rowHeight = sprite.getMetric(1, 0);
			int bottomHeight = sprite.getMetric(2, 0) - 2;
			int footHeight = sprite.getMetric(2, 1);
			// One row holds the balance line, plus one row per item from 0 to lastShopIndex.
			// lastShopIndex must stay below 3, the length of shopPrices and shopLabelIds.
			int rows = lastShopIndex + 2;
			int frameWidth = sprite.getCount(1);
			// The panel is stacked upward from the bottom of the screen, so extra rows push its
			// top higher.
			int top = GameState.screenHeight - (topHeight + rows * rowHeight + bottomHeight + footHeight);
			sprite.setPosition(0, 0, top, 0);
			int k = top + topHeight;
			for(int i = 0; i < rows; i++)
			{
				sprite.setPosition(1, 0, k, 0);
				k += rowHeight;
			}

			sprite.setPosition(2, 0, k, 0);
			sprite.setPosition(4, 12, k + 7, 0);
			// This equals top + 15, which is the first text line inside the panel.
			int textY = GameState.screenHeight - (topHeight + rows * rowHeight + bottomHeight + footHeight) + 15;
			TextRenderer.setFont(GameState.fonts[0]);
			TextImage ct = new TextImage(20, 0);
			TextImage nm = new TextImage(" " + bonusScore2);
			TextRenderer.setImage(47, labelText);
			ct.append(labelText);
			ct.append(nm);
			TextRenderer.drawText(ct, 11, textY, 0x10 | 4);
			sprite.setPosition(3, 11 + TextRenderer.textWidth(ct) + 3, textY, 0);
			textY += 17;
			// shop items: price beside each label, dimmed font when unaffordable
			for(int i = 0; i < lastShopIndex + 1; i++)
			{
				if(i == selectedShopItem)
				{
					g.setColor(4335882);
					g.fillRect(4, textY + i * 17 - 1, frameWidth - 8, 15);
				}
				// An item that costs more than bonusScore2 is drawn in fonts[1]. Otherwise
				// fonts[0] is used.
				if(bonusScore2 < shopPrices[i])
					TextRenderer.setFont(GameState.fonts[1]);
				else
					TextRenderer.setFont(GameState.fonts[0]);
				TextImage item = new TextImage(20, 0);
				TextImage price = new TextImage(" " + shopPrices[i]);
				TextRenderer.setImage(shopLabelIds[i], labelText);
				item.append(labelText);
				item.append(price);
				TextRenderer.drawText(item, 11, textY + i * 17, 0x10 | 4);
				sprite.setPosition(3, 11 + TextRenderer.textWidth(item) + 3, textY + i * 17, 0);
			}

			break;
		}

		case 9:
			drawMenu(g);
			break;

		case 10:
			updateBackground();
			paintHud();
			drawLayer(0);
			updateCells();
			flag = true;
			updateDisplay();
			refreshCells(false);
			paintMessage(g);
			drawOverlay(g);
			break;

		case 11:
			updateBackground();
			if(phase < 6)
			{
				paintHud();
				drawLayer(0);
			}
			if(phase == 6)
			{
				// The layer is drawn 6 - phaseTicks times. If phaseTicks is 6 or more, nothing is
				// drawn.
				for(int i = 0; i < 6 - phaseTicks; i++)
					drawLayer(1);

			}
			updateCells();
			flag = true;
			updateDisplay();
			refreshCells(false);
			drawItems();
			paintMessage(g);
			drawOverlay(g);
			break;

		case 12:
			updateBackground();
			paintHud();
			paintMessage(g);
			drawLayer(0);
			updateCells();
			applyStepEffect(g, stepEffectIndex);
			break;

		case 14:
			updateBackground();
			paintHud();
			paintMessage(g);
			drawLayer(0);
			updateCells();
			drawOptionList(g, confirmOptionIds, optionSelection, 57);
			break;

		case 15:
		{
			updateBackground();
			paintHud();
			paintMessage(g);
			drawLayer(0);
			updateCells();
			TextRenderer.setFont(GameState.fonts[0]);
			int textHeight = TextRenderer.lineHeight() + 2;
			// menuLines[0] holds the line count. Each line adds lineHeight + 2 pixels to the fixed
			// 20.
			int menuHeight = 20 + textHeight * menuLines[0];
			int y0 = (GameState.screenHeight >> 1) - (menuHeight >> 1);
			g.setColor(1708040);
			g.fillRect(0, y0, GameState.screenWidth, menuHeight);
			g.setColor(11769119);
			g.drawRect(-2, y0, GameState.screenWidth + 2, menuHeight);
			TextRenderer.setFont(GameState.fonts[0]);
			TextRenderer.setImage(60, dialogText);
			TextRenderer.drawText(dialogText, GameState.screenWidth >> 1, y0 + 2, 1 | 0x10);
			TextRenderer.setFont(GameState.fonts[0]);
			GameState.drawList(g, 4, y0 + textHeight, GameState.screenWidth - 8, 70, menuLines, -1, moveCount, 0, 2758406, 11769119, 1, buttonsVisible, selectedButton, false, false);
			break;
		}

		case 16:
		{
			updateBackground();
			paintHud();
			paintMessage(g);
			drawLayer(0);
			updateCells();
			TextRenderer.setFont(GameState.fonts[0]);
			int nh = TextRenderer.lineHeight() + 2;
			int nx = GameState.screenHeight >> 1;
			int ny = GameState.screenHeight >> 2;
			g.setColor(1708040);
			g.fillRect(0, ny, GameState.screenWidth, nx);
			g.setColor(11769119);
			g.fillRect(0, ny, GameState.screenWidth, nh);
			g.setColor(11769119);
			g.drawRect(-2, ny, GameState.screenWidth + 2, nx);
			TextRenderer.setFont(GameState.fonts[0]);
			TextRenderer.setImage(58, dialogText);
			TextRenderer.drawText(dialogText, GameState.screenWidth >> 1, ny + 2, 1 | 0x10);
			TextImage[] textimage = new TextImage[2];
			textimage[0] = new TextImage();
			textimage[1] = new TextImage();
			switch(mode)
			{
			case 0:
				resultTextId = 594;
				TextRenderer.setImage(resultTextId, dialogText);
				dialogText = dialogText.combine(TextRenderer.setImage(615, null));
				break;

			case 1:
				resultTextId = 593;
				break;

			case 2:
				resultTextId = 591;
				break;

			case 3:
				resultTextId = 592;
				TextRenderer.setImage(resultTextId, dialogText);
				dialogText = dialogText.combine(TextRenderer.setImage(615, null));
				break;

			default:
				resultTextId = 59;
				break;
			}
			// Modes 0 and 3 append only text 615. All other modes append both 614 and 615 after
			// the result text.
			if(mode != 3 && mode != 0)
			{
				TextRenderer.setImage(resultTextId, dialogText);
				TextRenderer.setImage(614, textimage[0]);
				TextRenderer.setImage(615, textimage[1]);
				dialogText = dialogText.combineAll(textimage);
			}
			GameState.drawPanel(g, (GameState.screenWidth - LayoutConstants.panelWidth) >> 1, ny + ((TextRenderer.lineHeight() - 2) << 1), LayoutConstants.panelWidth, nx - (TextRenderer.lineHeight() << 1), resultLines, null, dialogText, 0, 2758406, 11769119, 1, false, -1, false);
			break;
		}

		case 17:
			updateBackground();
			paintHud();
			drawLayer(0);
			updateCells();
			refreshCells(false);
			drawItems();
			paintMessage(g);
			drawOverlay(g);
			break;

		case 18:
		{
			updateBackground();
			GameState.setRedraw(false);
			int width = GameState.screenWidth;
			TextRenderer.setFont(GameState.fonts[0]);
			SpriteBank.sprites[88].setPosition(1, GameState.screenWidth, 99, 0);
			GameState.drawList(g, 0, 99, width, LayoutConstants.listHeight, textLines, 431, auxSpriteId, 0, 2233609, 5386256, 0, false, -1, true, true);
			break;
		}

		case 19:
			updateBackground();
			paintHud();
			paintMessage(g);
			drawLayer(0);
			updateCells();
			drawSettingsList(g, powerUpNames, optionSelection);
			break;

		default:
			break;
		}
		// Cases that set flag have already called updateDisplay partway through, before their
		// later drawing. This keeps it to one call per frame.
		if(!flag)
			updateDisplay();
	}

	private void drawTextDialog(Graphics2 g, int titleId, int bodyId)
	{
		TextRenderer.setFont(GameState.fonts[0]);
		int lineHeight = TextRenderer.lineHeight();
		int textHeight = lineHeight + 2;
		// textLines[0] holds the body line count. Two extra line heights leave room for the title
		// and padding.
		int menuHeight = textHeight * (textLines[0] + 2);
		int y0 = (GameState.screenHeight >> 1) - (menuHeight >> 1);
		g.setColor(1708040);
		g.fillRect(0, y0, GameState.screenWidth, menuHeight);
		g.setColor(11769119);
		g.fillRect(0, y0, GameState.screenWidth, lineHeight);
		g.setColor(11769119);
		g.drawRect(-2, y0, GameState.screenWidth + 2, menuHeight);
		TextRenderer.setFont(GameState.fonts[0]);
		TextRenderer.setImage(titleId, dialogText);
		TextRenderer.drawText(dialogText, GameState.screenWidth >> 1, y0, 1 | 0x10);
		TextRenderer.setFont(GameState.fonts[0]);
		TextRenderer.setImage(bodyId, dialogText);
		TextRenderer.drawLines(dialogText, textLines, 1, textLines[0], GameState.screenWidth >> 1, y0 + (textHeight >> 1) + textHeight, 1 | 0x10);
	}

	private void updateBackground()
	{
		SpriteBank.sprites[bgSpriteIndex].setPosition(bgLayer, 0, 0, 0);
	}

	private void drawLayer(int i)
	{
		Sprite sprite = SpriteBank.sprites[colOffset];
		// The sprite is centred on the board, with cells 18 pixels apart. For example, 8 columns
		// give an x of boardOriginX + 72.
		sprite.setPosition(dropRow + i, boardOriginX + ((columnCount * 18) >> 1), boardOriginY + ((rowCount * 18) >> 1), 0);
		// The overlay frame is always dropRow + 2, whatever layer was passed in.
		if(drawBoardOverlay)
			sprite.setPosition(dropRow + 2, boardOriginX + ((columnCount * 18) >> 1), boardOriginY + ((rowCount * 18) >> 1), 0);
	}

	private void updateCells()
	{
		for(int i = 0; i < rowCount; i++)
		{
			for(int j = 0; j < columnCount; j++)
				cells[i][j].draw();

		}
	}

	private void refreshCells(boolean flag)
	{
		// Rows are drawn from the bottom up, so pieces in higher rows are painted over those below
		// them.
		for(int i = rowCount - 1; i >= 0; i--)
		{
			for(int j = 0; j < columnCount; j++)
				cells[i][j].piece.draw(flag);

		}
	}

	// each message kind is queued at most once; 4194304 is always allowed
	private void enqueueMessage(int[] array)
	{
		// The kind's bit is set before the capacity check, so a kind that arrives while nine
		// entries are queued is dropped and is not queued later either. shownMessages is static,
		// so it carries over to every Game instance.
		if((GameState.hintsEnabled() || array[0] == 4194304) && (shownMessages & array[0]) == 0)
		{
			shownMessages |= array[0];
			// Only nine of the ten slots in messageQueue are ever filled.
			if(queueLength < 9)
			{
				messageQueue[queueLength] = array;
				queueLength++;
			}
		}
	}

	private void dequeueMessage()
	{
		if(queueLength > 0)
		{
			// The entry's coordinates are stored before startAction runs, so they already hold
			// while it executes. Entries from showMessage carry zeros here.
			markerX = messageQueue[0][1];
			markerY = messageQueue[0][2];
			startAction(messageQueue[0][0], false);
			// Entries move down one slot after the head is taken, which keeps the queue first-in,
			// first-out.
			for(int i = 0; i < queueLength - 1; i++)
				messageQueue[i] = messageQueue[i + 1];

			queueLength--;
		}
	}

	private void showItemMessage(int textID, int y)
	{
		messageTextId = textID;
		TextImage text = new TextImage();
		TextRenderer.setImage(messageTextId, text);
		showMessage(text, y);
	}

	private void showMessage(TextImage text, int y)
	{
		// A y of -1 means the default top position, LayoutConstants.messageTop.
		if(y == -1)
			messageY = LayoutConstants.messageTop;
		else
			messageY = y;
		messageText = text;
		int[] msg = new int[3];
		// This kind passes enqueueMessage even when hints are off, but it is still queued only
		// once per shownMessages bit.
		msg[0] = 4194304;
		enqueueMessage(msg);
	}
}
