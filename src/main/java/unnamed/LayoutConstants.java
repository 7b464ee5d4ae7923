package unnamed;

/**
 * Layout numbers for the 176 x 208 screen. The top 36 pixels hold the HUD (score on the left,
 * goal panels on the right), the board sits between y 36 and boardBottomY, and the timer bar
 * fills the strip below it.
 */
public final class LayoutConstants {

    /** Top of the tutorial bubble and of the message box, whose 70 pixels end at the bottom. */
    public static final int bubbleTopY = 138;
    /** Bubble top used when the pointer target lies low on the screen, just under the HUD. */
    public static final int bubbleTopAlt = 40;
    /** First y of the banner, centred on the screen (its bar is centred on y + 17). */
    public static final int bannerY = 87;
    /** Bottom of the board area; the board is centred between y 36 and boardBottomY - 2. */
    public static final int boardBottomY = 184;
    /** Timer bar: frame at (timerBarX, timerBarY), 84 pixels of fill from timerBarX + 10, 24 pixels high. */
    public static final int timerBarX = 35;
    /**
     * The bar starts where the board ends, so moving boardBottomY also moves the bar, the freeze
     * overlay and the bonus target. Its 24 pixels from 184 reach 208, the bottom of the screen.
     */
    public static final int timerBarY = boardBottomY;
    /** The time-freeze overlay, drawn over the timer bar's frame. */
    public static final int barX = timerBarX;
    public static final int barY = timerBarY;
    /** Where time bonus items (particle kind 12) fly to: over the middle of the timer bar. */
    public static final int targetX = timerBarX + 43;
    /**
     * Example: x 35 + 43 = 78 and y 184 - 4 = 180, so the target is 4 pixels above the bar's
     * frame.
     */
    public static final int targetY = timerBarY - 4;
    /** Width of the message and dialog text boxes, and how far they slide out. */
    public static final int panelWidth = 176;
    /** Height of the results text box, from y 99 down to the soft key row. */
    public static final int listHeight = 90;
    /** Inset of the message pointer from the panel's left or right edge. */
    public static final int pointerInset = 24;
    /** HUD slide per tick; 6 ticks take the timer bar off the bottom, the panels off the right. */
    public static final int hudSlideY = 4;
    /**
     * 6 ticks of 12 pixels take the panel at x 104 to 176, the right edge. 6 ticks of 4 pixels
     * move the bar its full 24 pixels.
     */
    public static final int hudSlideX = 12;
    /** Centre of the banner text. */
    public static final int bannerCenterX = 88;
    /** Right-hand goal panel, its icon and its ": n" text. */
    public static final int scorePanelX = 104;
    /**
     * Example: the icon is at 112 and the text at 130.
     */
    public static final int scoreIconX = scorePanelX + 8;
    public static final int scoreTextX = scoreIconX + 18;
    /** Where a right-hand panel starts its slide in: the right edge of the screen. */
    public static final int panelRightX = 176;
}
