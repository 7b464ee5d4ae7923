package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The ticker along the bottom of a level's result panel (Game state 9): Display2.setResultInfo sets
 * its text from the rating, and Display2.drawInfo, which the panel calls each frame, moves it left
 * 4 pixels a frame between the soft-key tiles of sprite set 0.
 */
public class TickerTest {
    @Test
    public void aWonLevelsTickerNamesTheNextRankAndRunsAlongTheBottom() {
        Phone.toMainMenu();
        Phone.startLesson();
        // the first match wins (the hidden menu's One Move Win): the lesson's 300 s of time bonus
        // less the few seconds played, and the points of one match, give rank 1
        Phone.set(Game.class, null, "oneMoveWin", Boolean.TRUE);
        Phone.match();
        Phone.waitForState(9);
        Phone.set(Game.class, null, "oneMoveWin", Boolean.FALSE);
        Object[] lines = (Object[]) Phone.get(Display2.class, "infoLines");
        assertEquals("Score 40000 for rank 2.", lines[0].toString());
        assertEquals("Press key 5 to go on.", lines[1].toString());
        // once it has come in from the right, each frame draws the ticker's rows 4 pixels further left
        Phone.frames(30);
        // Drawn with the loop halted, so the two images are exactly one frame apart.
        Image[] frames = Phone.draw(2);
        int[] before = tickerRows(frames[0]);
        int[] after = tickerRows(frames[1]);
        assertFalse(java.util.Arrays.equals(before, after));
        int left = SpriteBank.sprites[0].getTileWidth(0);
        // Pixel i of the later frame must equal pixel i + 4 of the earlier one: everything shifts
        // 4 pixels left. Only columns between the soft-key tiles, with x + 4 still inside them,
        // are checked.
        for (int i = 0; i < after.length; i++) {
            int x = i % 176;
            if (x >= left && x + 4 < 176 - left) {
                assertEquals("x " + x + ", row " + i / 176, before[i + 4], after[i]);
            }
        }
    }

    /** The pixels of the ticker's rows, the font's height above the bottom of the screen. */
    private static int[] tickerRows(Image screen) {
        Object font = Display2.fonts[0];
        // The ticker's rows run from top to screenHeight - 3. With a height of 208 and a font 12
        // high, that is rows 195 to 205, 11 rows.
        int top = Display2.screenHeight - ((Integer) Phone.get(font.getClass(), font, "height")).intValue() - 1;
        int[] rgb = new int[176 * (Display2.screenHeight - 2 - top)];
        screen.getRGB(rgb, 0, 176, 0, top, 176, Display2.screenHeight - 2 - top);
        return rgb;
    }
}
