package unnamed;

public final class Game {

    private boolean paused = false;
    private static short[] spriteIds = {8577, 8579, 1412, 2436, 4484, 8609, 8585, 8593, 8641, 512, 512, 512, 512, 24960};
    private static byte[] digitTable = {3, 64, 5, 32, 19, 8, 3, 3, 3};
    private static short[] helpTextIds = {459, 460, 461, 462, 463, 464, 465, 466};
    private byte mode = -1;
    private byte levelIndex = -1;
    private byte stageIndex = -1;
    private int stateId = -1;
    private byte levelKind;
    private byte activeMode;
    private byte targetType;
    private int cellCount2;
    private long timeLimit = 0L;
    private Cell[][] cells;
    private int columnCount = 0;
    private byte[] boardData;
    private int gameMode;
    private byte phase;
    private int stepCount = 0;
    private int phaseTicks;
    private int bonusBase = 0;
    private int moveCount = 0;
    private int posX = 0;
    private int posY = 0;
    private int blinkCount = 0;
    private int extraCount = 0;
    private int scrollOffset = -16;
    private int clearedCount = 0;
    private int paintCount = 0;
    private int anchorCol;
    private boolean finished = false;
    private final int[] specialFrames = {43, 46, 44};
    private long currentScore;
    private long lastTime;
    private long bonusMillis;
    private int animTick = 0;
    private int cursorRow;
    private int cursorCol;
    private int hintIndex = 0;
    private int pieceIndex = 0;
    private int accumulatedBonus = 0;
    private int countD2 = 0;
    public static boolean debugMode = false;
    private int animFrame3 = 0;
    private int animStep = 0;
    private boolean animating3 = false;
    private Animator animator;
    private int energyBar = 0;
    private boolean doubleLayer;
    private Label labelText = new Label();
    private Label timeLabel = new Label();
    private int actionType2 = -1;
    private short[] actionRows;
    private int actionHeight;
    private static int optionFlags = 0;
    static int activeFlags = 0;
    private static int activeEffect = 0;
    private static boolean currentSilent = false;
    private static int currentSprite = -1;
    private static Label actionFont;
    private boolean isEnabled = true;
    private int slideX = 0;
    private int bubbleX = LayoutConstants.bubbleTop;
    private int bubbleVisible = 1;
    private int bubbleDir = -1;
    private int bubbleStep = 1;
    private int bubbleW = 0;
    private int bubbleH = 0;
    private int armorPoints = 0;
    private int ammoCount = 0;
    private int neighbourMask = 0;
    private int bubbleY = 70;
    private boolean blinking = false;
    private int frameCount = 0;
    private static int popMode = 0;
    private static int clearedFlags = 0;
    private int boardIndex = 0;
    private static int animState = 0;
    private Label bonusImage = null; // картинка для вывода
    private Label msgBottom = null; // вторая картинка
    private static int msgBonus = 0; // бонус, который выводится
    /**
     * Slide percentages by step; the slide-in reads from 100 down to 1.
     */
    private short[] msgSteps = {100, 60, 30, 10, 5, 3, 2, 1};
    /**
     * Indexed by wordId and multiplied by 1000 for the banner bonus.
     */
    private short[] comboScores = {0, 1, 2, 3, 4, 5, 8, 10, 12, 15, 20, 22, 25, 30, 35, 0, 40, 0, 45, 0, 50, 0, 55, 0, 60};
    /**
     * Indexed by wordId. -2 means no label and 597 gets the step count.
     */
    private short[] bonusTable = {
            -1,   -2, 597,   -2,
            467,  -2, 597,   -2,
            468,  -2, 597,   -2,
            469,  -2, 597,   -1,
            470,  -1, 597,   -1,
            471,  -1, 597,   -1,
            472,  -1, 597,   -1,
            473
    };
    private int bonusScore = 0;
    private int bonusCount = 0;
    private int bonusTime = 40;
    private int baseSpeed = LayoutConstants.bannerStartY;

    /**
     * Opens a tutorial bubble for one effect bit: it marks the bit active, switches to state 5,
     * then places the box and pointer and wraps its text. bubbleX is the box top and
     * bubbleW/bubbleH the pointer target.
     */
    private void startAction(int effect, boolean silent){
        // Effect 4194304 skips both the tutorial check and the option/active checks. Any other
        // effect starts only once until its bit is cleared from activeFlags.
        if (GameState.tutorialEnabled() || effect == 4194304){
            clearedFlags &= ~effect;
            if ((optionFlags & effect) != 0 && (activeFlags & effect) == 0 || effect == 4194304){
                this.frameCount = 0;
                activeFlags |= effect;
                if (!silent){
                    popMode = 1;
                }else{
                    popMode = 5;
                }
                this.blinking = false;
                activeEffect = effect;
                currentSilent = silent;
                setState(5);
                bubbleDir = -1;
                bubbleStep = 1;
                bubbleVisible = 0;
                isEnabled = true;

                switch (activeEffect){
                    case 0:
                        currentSprite = -1;
                        break;
                    case 2:
                        currentSprite = 451;
                        bubbleX = LayoutConstants.bubbleTop;
                        break;
                    case 4:
                        currentSprite = 452;
                        bubbleX = LayoutConstants.bubbleTop;
                        break;
                    case 8:
                        currentSprite = 453;
                        bubbleDir = 1;
                        bubbleW = LayoutConstants.timerBarX + 51;
                        bubbleH = LayoutConstants.timerBarY + 9;
                        bubbleX = LayoutConstants.bubbleTop - 24;
                        break;
                    case 16:
                        currentSprite = 454;
                        this.spawnSprites();
                        // Resets the frame of the cell under the old cursor; the cursor moves to
                        // armorPoints/ammoCount only on the next lines, so this order must stay.
                        this.cells[cursorRow][cursorCol].anim.setFrame(0);
                        cursorCol = armorPoints;
                        cursorRow = ammoCount;
                        bubbleW = this.cells[ammoCount][armorPoints].pixelX;
                        bubbleH = this.cells[ammoCount][armorPoints].pixelY;
                        // The two middle columns disable the box. Example: columnCount 8 gives
                        // columns 4 and 3.
                        if (cursorCol == this.columnCount >> 1 || cursorCol == (this.columnCount >> 1) - 1){
                            isEnabled = false;
                        }
                        // стрелка указывает на сторону соседней клетки
                        switch (neighbourMask){
                            case 1:
                                bubbleW += 9;
                                bubbleDir = 5;
                                break;
                            case 2:
                                bubbleW += 9;
                                bubbleH += 18;
                                bubbleDir = 2;
                                break;
                            case 4:
                                bubbleW += 18;
                                bubbleH += 9;
                                bubbleDir = 4;
                                break;
                            case 8:
                                bubbleH += 9;
                                bubbleDir = 3;
                                break;
                            // Any other mask leaves bubbleDir at -1, so no pointer is drawn and
                            // the box stays at its default place.
                            default:
                                break;
                        }
                        bubbleX = LayoutConstants.bubbleTop + 12 + 6;
                        break;
                    case 32:
                        currentSprite = 455;
                        bubbleDir = 1;
                        bubbleX = this.pickX();
                        break;
                    case 64:
                        currentSprite = 456;
                        bubbleDir = 0;
                        bubbleW = 53;
                        bubbleH = 15;
                        bubbleX = LayoutConstants.bubbleTop - 24;
                        break;
                    case 128:
                        currentSprite = 457;
                        bubbleDir = 0;
                        bubbleW = 13;
                        bubbleH = 10;
                        bubbleX = LayoutConstants.bubbleTop - 24;
                        break;
                    case 256:
                        currentSprite = 458;
                        bubbleDir = 0;
                        bubbleW = 57;
                        bubbleH = 20;
                        bubbleX = LayoutConstants.bubbleTop;
                        break;
                    case 512:
                        currentSprite = 459;
                        bubbleDir = 1;
                        bubbleX = LayoutConstants.bubbleTop;
                        break;
                    case 1024:
                        currentSprite = 460;
                        bubbleDir = 1;
                        bubbleX = LayoutConstants.bubbleTop;
                        break;
                    case 2048:
                        currentSprite = 461;
                        bubbleDir = 1;
                        bubbleX = LayoutConstants.bubbleTop;
                        break;
                    case 4096:
                        currentSprite = 462;
                        bubbleDir = 6;
                        bubbleW = 10;
                        bubbleH = GameState.screenHeight - 18;
                        bubbleX = LayoutConstants.bubbleTop - 30;
                        break;
                    case 16384:
                        currentSprite = 464;
                        bubbleDir = 1;
                        this.bubbleX = pickX();
                        break;
                    case 32768:
                        currentSprite = 576;
                        bubbleDir = 1;
                        bubbleX = LayoutConstants.bubbleTop;
                        break;
                    case 65536:
                        currentSprite = 577;
                        bubbleDir = 1;
                        bubbleX = LayoutConstants.bubbleTop;
                        break;
                    case 131072:
                        currentSprite = 578;
                        bubbleDir = 1;
                        bubbleX = this.pickX();
                        break;
                    case 262144:
                        currentSprite = 579;
                        bubbleDir = 1;
                        bubbleX = this.pickX();
                        break;
                    case 524288:
                        currentSprite = 580;
                        bubbleDir = 6;
                        bubbleW = 10;
                        bubbleH = GameState.screenHeight - 18;
                        bubbleX = LayoutConstants.bubbleTop - 30;
                        break;
                    case 1048576:
                        currentSprite = 581;
                        bubbleDir = 6;
                        bubbleW = 10;
                        bubbleH = GameState.screenHeight - 18;
                        bubbleX = LayoutConstants.bubbleTop - 30;
                        break;
                    case 2097152:
                        currentSprite = 582;
                        bubbleDir = 6;
                        bubbleW = 10;
                        bubbleH = GameState.screenHeight - 18;
                        bubbleX = LayoutConstants.bubbleTop - 30;
                        break;
                    default:
                        bubbleX = LayoutConstants.bubbleTop;
                        break;
                }
                // The pointer is shown only when a direction was assigned and the target x lies in
                // the left half of the screen.
                if (bubbleDir != -1 && bubbleW < (GameState.screenWidth >> 1)) bubbleVisible = 1;
                TextRenderer.setFont(GameState.fonts[0]);
                if (activeEffect != 4194304){
                    TextRenderer.loadText(currentSprite, actionFont);
                } else {
                    isEnabled = false;
                }
                int limitY;
                // If the box top is at or above the pointer target and a pointer exists, the box
                // must end 20 px above the target. Otherwise it may use the full screen height.
                if (bubbleX <= bubbleH && bubbleDir != -1){
                    limitY = bubbleH - 20;
                }else{
                    limitY = GameState.screenHeight;
                }
                if (bubbleX - 110 < 0) isEnabled = false; // если доходит до верхней границы
                // Wraps twice. This first pass only counts rows (actionRows[0]) to size the box.
                // The second pass rewraps to the clamped height. Example: line height 12 and 3
                // rows give 12*3+14 = 50.
                actionRows = GameState.wrapText(LayoutConstants.bubbleWidth - 10, limitY - (14 + bubbleX), null, actionFont, -1, 0, false, -1);
                actionHeight = actionRows[0];
                bubbleY = TextRenderer.lineHeight() * actionHeight + 14;
                if (bubbleX + bubbleY > limitY) bubbleY = limitY - (14 + bubbleX);
                actionRows = GameState.wrapText(LayoutConstants.bubbleWidth - 10, bubbleY - 14, null, actionFont, -1, 0, false, -1);
            }
        }
    }

    private int pickX(){
        int x = LayoutConstants.bubbleTop;
        if (bubbleH - 20 > GameState.screenHeight >> 1) {
            x = LayoutConstants.bubbleTopAlt;
        }
        return x;
    }

    /**
     * Closing a bubble chains to the next one: 2 to 4 to 8 to 16, and 32 to 64 to 128. If
     * startAction refuses the next effect, the current bubble stays as it is.
     */
    private void cancelAction(){
        switch (activeEffect){
            case 2:
                startAction(4, false);
                return;
            case 4:
                startAction(8, false);
                return;
            case 8:
                startAction(16, false);
                return;
            case 32:
                startAction(64, false);
                return;
            case 64:
                startAction(128, false);
                return;
            default:
                // Queued messages are shown before the bubble slides away.
                if (this.boardIndex > 0){
                    this.dequeueMessage();
                    return;
                }
                popMode = 0;
                slideX = LayoutConstants.bubbleWidth;
                setState(4);
                return;
        }
    }

    /**
     * Counts steps and queues a banner: below 70 every 5th step, from 70 to 140 every 10th step,
     * and none above 140. wordId is step/5. Example: step 20 gives wordId 4, label 467 with 598
     * below, bonus 4*1000.
     */
    private void advanceSpawn(){
        countD2++;
        if (this.mode != 2){
            if (this.actionType2 == -1){
                int tmp = countD2;
                int labelId = 0;
                int wordId = 0;
                int index = 0;
                final int bShowMessage = 1;

                // до 70 сообщение каждые 5 шагов, до 140 — каждые 10
                if (tmp < 70){
                    if (tmp % 5 == 0){
                        index = bShowMessage;
                    }
                    wordId = tmp / 5;
                }else
                if (tmp <= 140){
                    if (tmp % 10 == 0){
                        index = bShowMessage;
                    }
                    wordId = tmp / 5;
                }
                if (index != 0){
                    labelId = this.bonusTable[wordId];
                    Label img = null;
                    Label img2 = null;
                    // -2 means no label. The banner then shows only the bonus number; step 35
                    // gives wordId 7 and 7000.
                    if (labelId != -2){
                        img = new Label(30, 0);
                        TextRenderer.loadText(labelId, img);
                        // Label 597 gets the step count formatted in.
                        if (labelId == 597){
                            img = img.format(tmp);
                        }else{
                            img2 = new Label();
                            TextRenderer.loadText(598, img2);
                        }
                    }
                    int n = this.comboScores[wordId] * 1000;
                    this.showMessage(img, img2, n);
                }
            }
        }
    }

    /**
     * Ignored while a banner is still animating. A bonus of zero or less is stored as 0, so no
     * number is shown.
     */
    private void showMessage(Label bonusImage, Label msgBottom, int bonusBase){
        if (animState == 0){
            this.bonusImage = bonusImage;
            this.msgBottom = msgBottom;
            animState = 1;
            if (bonusBase > 0){
                msgBonus = bonusBase;
                return;
            }
            msgBonus = 0;
        }
    }

    /**
     * Banner state machine 1, 2, 4, 6, 0, advanced one step per call. bonusCount is both the slide
     * index and the bar height drawn in paintMessage.
     */
    private void updateMessage(){
        if (animState != 0){
            switch (animState){
                case 1:
                    // The banner goes 72 px above the cursor cell when that cell is in the lower
                    // half, otherwise 72 px below.
                    if (cells[cursorRow][cursorCol].pixelY > GameState.screenHeight >> 1){
                        this.baseSpeed = cells[cursorRow][cursorCol].pixelY - 72;
                    }else{
                        this.baseSpeed = cells[cursorRow][cursorCol].pixelY + 72;
                    }
                    this.bonusTime = GameState.screenWidth + 30;
                    // While actionType2 is set, the banner is dropped at once without being shown.
                    if (this.actionType2 == -1){
                        animState = 2;
                    }else{
                        this.bonusTime = -30;
                        animState = 0;
                        this.bonusImage = null;
                    }
                    this.bonusCount = 0;
                    return;
                case 2:
                    // выезд полосы к центру
                    if (this.bonusCount < msgSteps.length){
                        // Slides in from the right by msgSteps percent of half the width plus 30.
                        // Example: width 176 gives 118; at 10% x is bannerCenterX+11.
                        this.bonusTime = LayoutConstants.bannerCenterX +
                                ((GameState.screenWidth >> 1) + 30) * this.msgSteps[this.bonusCount] / 100;
                        ++this.bonusCount;
                        return;
                    }
                    // Starts the slide-out from the last table entry, since the slide-in loop left
                    // bonusCount one past the end.
                    this.bonusCount = this.msgSteps.length - 1;
                    this.bonusTime = LayoutConstants.bannerCenterX;
                    animState = 4;
                    return;
                case 4:
                    // Hands the bonus to a particle once and clears msgBonus, so paintMessage
                    // stops drawing the number.
                    if (msgBonus != 0){
                        Particle bonusText = new Particle();
                        bonusText.configure(11, 19, bonusTime - 25, baseSpeed + TextRenderer.lineHeight() - 4, 33, 5, msgBonus);
                        addItemFirst(bonusText);
                        this.bonusScore = msgBonus;
                        msgBonus = 0;
                    }
                    animState = 6;
                    return;
                case 6:
                    // уход полосы за экран
                    if (this.bonusCount > 0){
                        // Mirrors the slide-in to the left. Entry 0 (100%) is not used here; x
                        // jumps to -30 after entry 1.
                        this.bonusTime = LayoutConstants.bannerCenterX - ((GameState.screenWidth >> 1) + 30) * this.msgSteps[this.bonusCount] / 100;
                        --this.bonusCount;
                        return;
                    }
                    this.bonusTime = -30;
                    animState = 0;
                    this.bonusImage = null;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The bar height is bonusCount and it is centred on baseSpeed+17 without a label, or
     * baseSpeed+14 with one. Two labels are placed half a line above and half a line below
     * baseSpeed.
     */
    private void paintMessage(Graphics2 g){
        switch (animState){
            case 2:
            case 4:
            case 6:
            {
                g.setColor(0x3E0000);
                if (this.bonusImage == null){
                    g.fillRect(0, this.baseSpeed + 17 - (bonusCount >> 1), GameState.screenWidth, this.bonusCount);
                }else{
                    g.fillRect(0, this.baseSpeed + 14 - (bonusCount >> 1), GameState.screenWidth, this.bonusCount);
                }
                int bonusPS = this.baseSpeed;
                TextRenderer.setFont(GameState.fonts[3]);

                if (this.bonusImage != null){
                    if (this.msgBottom != null){
                        bonusPS = bonusPS - (TextRenderer.lineHeight() >> 1);
                        TextRenderer.drawLabel(this.bonusImage, this.bonusTime, bonusPS, 17);
                        bonusPS += TextRenderer.lineHeight();
                        TextRenderer.drawLabel(this.msgBottom, this.bonusTime, bonusPS, 17);
                    }else{
                        TextRenderer.drawLabel(this.bonusImage, this.bonusTime, bonusPS, 17);
                    }
                }
                if (msgBonus != 0){
                    bonusPS = bonusPS + TextRenderer.lineHeight() - 4;
                    if (this.bonusImage == null && msgBottom == null) bonusPS = this.baseSpeed + 17 - 8;
                    GameState.drawNumber((long) msgBonus, this.bonusTime - 25, bonusPS);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws each HUD block whose activeMode flags are set. The timer block returns early, so the
     * flag 128 block is skipped whenever flag 16384 is set.
     */
    private void paintHud(){
        Graphics2 g = Sprite.currentGraphics();
        Sprite sprite = SpriteBank.sprites[15];
        int offX = 0;
        int offY = 0;
        int offRow = 0;
        // HUD slide-out offsets. Mode 3 phase 4 uses 6-phaseTicks, and mode 11 phase 5 uses
        // phaseTicks. Example: 2 in mode 3 gives offX = -44.
        if (this.gameMode == 3 && this.phase == 4){
            offX = -11 * (6 - this.phaseTicks);
            offY = LayoutConstants.hudSlideY * (6 - this.phaseTicks);
            offRow = LayoutConstants.hudSlideX * (6 - this.phaseTicks);
        }else
        if (this.gameMode == 11){
            int f = 0;
            if (this.phase == 5) f = this.phaseTicks;
            offX = f * -11;
            offY = LayoutConstants.hudSlideY * f;
            offRow = LayoutConstants.hudSlideX * f;
        }
        if (hasAnyFlag(this.activeMode, 0x2000)){
            sprite.draw(0, offX - 1, 0, 0);
            // A negative hintIndex makes the shown score lag behind, rising by pieceIndex per
            // frame. Once it passes 0, both are reset. Example: -300 at 50 per frame takes six
            // frames.
            if (this.hintIndex < 0){
                this.hintIndex += this.pieceIndex;
                if (this.hintIndex > 0){
                    this.hintIndex = 0;
                    this.pieceIndex = 0;
                }
                // мигание подсветки счёта
                if (this.animTick % 4 < 2){
                    g.setColor(0xFFCF00);
                }
                else g.setColor(0xFF6300);
                g.fillRect(32, 4, 55, 10);
            }
            GameState.drawNumber((long) (this.accumulatedBonus + this.hintIndex), offX + 33, 5);
            if (this.countD2 > 0){
                sprite.draw(this.countD2 % 6 + 3, -1, 0, 0);
                if (this.animating3) this.animator.draw(-1, 0);
                long counting = this.countD2;
                char[] countSymb = String.valueOf(counting).toCharArray();
                Sprite scoreDigits = SpriteBank.sprites[18];
                // Below 100 an extra glyph 11 follows the digits, so it counts toward the width
                // being centred. The width of glyph 0 is used for every digit. Example: 7 counts
                // as 2 glyphs, so xPos = 13 - width.
                int maxDigits = countSymb.length + (counting < 100L ? 1 : 0);
                int digI = maxDigits >> 1;
                int spep = maxDigits % 2;
                // Widths are masked to 0..255.
                int digitWidth = scoreDigits.frameWidths[0] & 0xff;
                // число центрируется около x = 13
                int xPos = 13 - (digI * digitWidth + spep * (digitWidth >> 1));
                for (int i = 0; i < countSymb.length; i++){
                    int ch = countSymb[i] - '0';
                    int charStep = scoreDigits.frameWidths[ch] & 0xff;
                    scoreDigits.drawPlain(ch, xPos, 10, 0);
                    xPos += charStep;
                }
                if (counting < 100L){
                    scoreDigits.drawPlain(11, xPos, 10, 0);
                }
                // The fill starts at x 20, but the clip keeps only x 30 to 84. Example: energyBar
                // 50 gives 60 px, of which x 30 to 80 shows. The old clip is saved first and
                // restored after.
                int shift = this.energyBar * 12 / 10;
                int x = g.graphics.getClipX();
                int y = g.graphics.getClipY();
                int w = g.graphics.getClipWidth();
                int h = g.graphics.getClipHeight();
                g.setClip(30, 17, 54, 6);
                g.setColor(0xFF7800);
                g.fillRect(20, 17, shift, 6);
                g.setColor(0xFFF6D4);
                g.fillRect(20, 18, shift, 1);
                g.setColor(0xFFB757);
                g.fillRect(20, 19, shift, 3);
                g.setColor(0xFF7800);
                g.fillRect(20, 20, shift, 1);

                g.setClip(x, y, w, h);
            }
        }
        else if (hasAnyFlag(this.activeMode, 4)){ // боссы
            int pt;
            int index;
            if (this.gameMode == 3){
                this.scrollOffset = -4;
                pt = 12;
                index = 14;
            }else
            if (debugMode){
                pt = 12;
                index = 15;
                // The boss panel slides by 6 per frame toward -16 in debugMode and toward 7
                // otherwise. In mode 3 it is fixed at -4.
                if (this.scrollOffset > -16){
                    this.scrollOffset -= 6;
                }else{
                    this.scrollOffset = -16;
                }
            }
            else{
                pt = 13;
                index = 14;
                if (this.scrollOffset < 7){
                    this.scrollOffset += 6;
                }else{
                    this.scrollOffset = 7;
                }
            }
            int scrimg = 22 + this.scrollOffset;
            int scrText = 102 + this.scrollOffset;
            int firstNumberX = scrimg + 20;
            int secondNumberX = scrText + 8;
            sprite.draw(pt, scrimg, 30, 0);
            sprite.draw(index, scrText, 30, 0);
            Sprite boss = SpriteBank.sprites[88];
            boss.draw(0, scrimg, 30, 0);
            GameState.drawNumber((long) this.animFrame3, firstNumberX, 34);
            GameState.drawNumber((long) this.animStep, secondNumberX, 34);

            // Only the first matching flag picks the second boss image. With none of them set,
            // sprite 88 is drawn again.
            if (hasAllFlags(this.activeMode, 0x400)){
                boss = SpriteBank.sprites[89];
            }
            else if (hasAllFlags(this.activeMode, 0x800)){
                boss = SpriteBank.sprites[90];
            }
            else if (hasAllFlags(this.activeMode, 0x1000)){
                boss = SpriteBank.sprites[91];
            }
            boss.draw(0, scrText, 30, 0); // картинка босса
        }
        if (hasAllFlags(this.activeMode, 8)){
            sprite.draw(2, LayoutConstants.scorePanelX + offRow, 0, 0);
            TextRenderer.setFont(GameState.fonts[0]);
            Sprite gameOver = SpriteBank.sprites[52];
            gameOver.draw(0, LayoutConstants.scoreIconX + offRow, 2, 0);

            String text = new StringBuffer().append(": ").append(this.bonusBase).toString();
            Label bonusCount = new Label(new String(text));

            TextRenderer.drawLabel(bonusCount, LayoutConstants.scoreTextX + offRow, 5, 20);
        }
        if (hasAllFlags(this.activeMode, 0x40)){
            sprite.draw(1, offRow + 131, 0, 0);
            int starsystem = 45 + this.paintCount;

            for (int i = 0; i < this.blinkCount; i++) {
                Sprite stars = SpriteBank.sprites[starsystem + i];
                // Bit i of clearedCount picks the lit or unlit frame for star i.
                if ((this.clearedCount & 1 << i) != 0){
                    stars.draw(9, offRow + 138, 4, 0);
                }else{
                    stars.draw(28, offRow + 138, 4, 0);
                }
            }
        }
        if (hasAllFlags(this.activeMode, 512)){
            Sprite panel = SpriteBank.sprites[15];
            int pol = 0;
            TextRenderer.setFont(GameState.fonts[0]);
            int index = LayoutConstants.scorePanelX;
            // Modes 9, 10 and 12 place the panel 30 px plus the label width left of the right
            // edge. Other modes keep scorePanelX.
            if (this.activeMode == 9){
                TextRenderer.loadText(446, this.labelText);
                index = GameState.screenWidth - (TextRenderer.labelWidth(this.labelText) + 30);
            }
            else if (this.activeMode == 10){
                TextRenderer.loadText(474, this.labelText);
                index = GameState.screenWidth - (TextRenderer.labelWidth(this.labelText) + 30);
            }
            else if (this.activeMode == 12){
                TextRenderer.loadText(475, this.labelText);
                index = GameState.screenWidth - (TextRenderer.labelWidth(this.labelText) + 30);
            }

            // One sixth of the distance, so six slide ticks move the panel all the way.
            int width = (LayoutConstants.panelRightX - index) / 6;
            if (this.gameMode == 3 && this.phase == 4){
                pol = width * (6 - this.phaseTicks);
            }else
            if (this.gameMode == 11){
                int f = 0;
                if (this.phase == 5) f = this.phaseTicks;
                pol = width * f;
            }
            panel.draw(2, index + pol, 0, 0);
            if (this.activeMode == 9){
                Label shrift = new Label(20, 0);
                shrift.append(this.labelText);
                // The remaining count is never shown below 0.
                int bonus = this.cellCount2 - this.anchorCol > 0 ? this.cellCount2 - this.anchorCol : 0;
                shrift.append(new Label(new StringBuffer().append(" ").append(bonus).toString()));
                TextRenderer.drawLabel(shrift, index + pol + 9, 3, 20);
            }else
            if (this.activeMode == 11){
                Sprite shrift = SpriteBank.sprites[45 + this.targetType];
                shrift.draw(0, index + pol + 8, 2, 0);
                // Progress is capped at the target, so it never reads above cellCount2.
                int real = this.anchorCol;
                if (real > this.cellCount2){
                    real = this.cellCount2;
                }
                String tS = new StringBuffer().append(": ").append(real).append(" / ").append(this.cellCount2).toString();
                Label testS = new Label(new String(tS));
                TextRenderer.drawLabel(testS, LayoutConstants.scoreTextX + pol, 5, 20);
            }
            else if (this.activeMode == 10){
                Label shrift = new Label(20, 0);
                shrift.append(this.labelText);
                int bonus = this.cellCount2 - this.anchorCol > 0 ? this.cellCount2 - this.anchorCol : 0;
                shrift.append(new Label(new StringBuffer().append(" ").append(bonus).toString()));
                TextRenderer.drawLabel(shrift, index + pol + 9, 3, 20);
            }
            else if (this.activeMode == 12){
                Label shrift = new Label(20, 0);
                shrift.append(this.labelText);
                int bonus = this.cellCount2 - this.anchorCol > 0 ? this.cellCount2 - this.anchorCol : 0;
                shrift.append(new Label(new StringBuffer().append(" ").append(bonus).toString()));
                TextRenderer.drawLabel(shrift, index + pol + 9, 3, 20);
            }
        }

        if (hasAllFlags(this.activeMode, 16384)){
            // число закрашенных звёзд убывает каждые 50 секунд
            short md = (short) (int) (5L - (lastTime / 1000L - 1L) / 50L);
            if (md < 1){
                md = 0;
            }
            int bl = 0;
            if (this.gameMode == 4){
                bl = 1;
            }
            // True in the last 5 s of each 50 s window, and then only on alternate 250-unit phases
            // of currentScore. It takes effect only in gameMode 4.
            boolean aw = lastTime / 1000L % 50L >= 45L && (this.currentScore / 125L & 2L) == 0L;
            int offz = bl & (aw ? 1 : 0);

            sprite.draw(16, offRow + 101, 4, 0);
            if (offz == 0 || md == 0){
                GameState.drawString(timeLabel.toString(), offRow + 126, 22);
            }

            Sprite stars = SpriteBank.sprites[6];
            for (int i = 0; i < 5; i++) {
                stars.draw(4, offRow + 105 + i * 14, 7, 0);
                if (i < md){ // сколько закрашено
                    stars.draw(5, offRow + 105 + i * 14, 7, 0);
                }
                // Covers the star about to be lost so that it blinks. The time text blinks with it
                // unless no stars are left.
                if (i == md - 1 && offz != 0){
                    stars.draw(4, offRow + 105 + i * 14, 7, 0);
                }
            }

            sprite = SpriteBank.sprites[16];
            sprite.draw(0, LayoutConstants.timerBarX, LayoutConstants.timerBarY + offY, 0);
            // Maps currentScore onto 84 px drawn in 2 px segments, so at most 42 segments.
            // timeLimit must be nonzero or the long division throws. Example: 30000 of 60000 gives
            // 42 px, which is 21 segments.
            int jj = (int) (currentScore * 84L / timeLimit);
            if (jj < 0) jj = 0;
            if (jj > 0){
                int steps = jj >> 1;
                int scrCh;
                // Below 5000, outside mode 3, the fill alternates to frame 20; doubleLayer records
                // which frame is in use.
                if (this.gameMode != 3 && currentScore - 5000L < 0L && (currentScore / 125L & 2L) == 0L){
                    scrCh = 20;
                    this.doubleLayer = true;
                }else{
                    scrCh = 18;
                    this.doubleLayer = false;
                }
                int bFill = LayoutConstants.timerBarX + 10;
                int b2Fill = LayoutConstants.timerBarY + 4 + offY;
                for (int bp = 0; bp < steps; bp++){
                    sprite.draw(scrCh, bFill, b2Fill, 0);
                    bFill += 2;
                }
                // The bonus part is drawn leftward from the fill end over its own share, plus one
                // extra segment.
                if (this.bonusMillis > 0L){
                    int bonusX = bFill;
                    int sctart = (int) (this.bonusMillis * 84L / timeLimit);
                    if (sctart < 0) sctart = 0;
                    int countSp = (sctart >> 1) + 1;
                    for (int sp = 0; sp < countSp; sp++){
                        sprite.draw(19, bonusX, b2Fill, 0);
                        bonusX -= 2;
                    }
                }
            }
            return;
        }
        if (hasAllFlags(this.activeMode, 128)){
            this.drawHud();
        }
    }
}
