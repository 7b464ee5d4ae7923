package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The ticker along the bottom of a level's result panel (Game state 9): Display2.setResultInfo sets
 * its text from the rating, and Display2.drawInfo, which the panel calls each frame, moves it left
 * 4 pixels a frame between the soft-key tiles of sprite set 0. The tests run in name order: the
 * first wins the level the second reads.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TickerTest {
    static final int BACKGROUND = 0x1e0f00;

    /** A swap {row, col, 0 right or 1 down} that lines up three equal pieces, or null. */
    static int[] findSwap(byte[][] d) {
        for (int r = 0; r < d.length; r++) {
            for (int c = 0; c < d[r].length; c++) {
                for (int down = 0; down < 2; down++) {
                    final int r2 = r + down;
                    final int c2 = c + 1 - down;
                    if (r2 >= d.length || c2 >= d[r].length || d[r][c] < 0 || d[r2][c2] < 0) {
                        continue;
                    }
                    final byte[][] e = new byte[d.length][];
                    for (int i = 0; i < d.length; i++) {
                        e[i] = (byte[])d[i].clone();
                    }
                    e[r][c] = d[r2][c2];
                    e[r2][c2] = d[r][c];
                    if (inLine(e, r, c) || inLine(e, r2, c2)) {
                        return new int[] {r, c, down};
                    }
                }
            }
        }
        return null;
    }

    static boolean inLine(byte[][] e, int r, int c) {
        int across = 1;
        int along = 1;
        for (int i = c - 1; i >= 0 && e[r][i] == e[r][c]; i--) across++;
        for (int i = c + 1; i < e[r].length && e[r][i] == e[r][c]; i++) across++;
        for (int i = r - 1; i >= 0 && e[i][c] == e[r][c]; i--) along++;
        for (int i = r + 1; i < e.length && e[i][c] == e[r][c]; i++) along++;
        return across >= 3 || along >= 3;
    }

    /** The leftmost column with text in the ticker's rows, or -1 when none shows. */
    static int leftmostText() throws Exception {
        final Field f = GameCanvas.class.getDeclaredField("offscreenBuffer");
        f.setAccessible(true);
        final Image screen = (Image) f.get(Phone.get(GameScreen.class, "instance"));
        BitmapFactory.selectFont(Display2.cachedSprites[0]);
        final int top = Display2.screenHeight - BitmapFactory.getFontHeight() - 1;
        // between the soft-key tiles
        final int margin = SpriteBank.sprites[0].getTileWidth(0);
        final int[] px = new int[176];
        int left = -1;
        for (int y = top; y < Display2.screenHeight - 2; y++) {
            screen.getRGB(px, 0, 176, 0, y, 176, 1);
            for (int x = margin; x < 176 - margin; x++) {
                if ((px[x] & 0xffffff) != BACKGROUND && (left == -1 || x < left)) {
                    left = x;
                }
            }
        }
        return left;
    }

    @Test
    public void aWonLevelsTickerRunsAlongTheBottom() throws Exception {
        Phone.start();
        // Tutorial, Start; the goal pages go on with fire. Short frames run the intro quickly.
        Phone.playTutorial();
        // the pause menu's code * * 4 2 6 3 * opens the test menu; its first item wins in one move
        Phone.press(Phone.RIGHT_SOFT);
        final int[] code = {42, 42, 52, 50, 54, 51, 42};
        for (int i = 0; i < code.length; i++) {
            Phone.press(code[i]);
        }
        assertEquals(19, Phone.state());
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(4, Phone.state());
        final int[] swap = findSwap((byte[][]) Phone.get(Game.class, Phone.game(), "cellData"));
        assertNotNull(swap);
        while (Phone.gameInt("cursorRow") != swap[0]) {
            Phone.press(Phone.gameInt("cursorRow") < swap[0] ? Phone.DOWN : Phone.UP);
        }
        while (Phone.gameInt("cursorCol") != swap[1]) {
            Phone.press(Phone.gameInt("cursorCol") < swap[1] ? Phone.RIGHT : Phone.LEFT);
        }
        Phone.press(Phone.FIRE);
        Phone.press(swap[2] == 0 ? Phone.RIGHT : Phone.DOWN);
        for (int i = 0; i < 100 && Phone.state() != 9; i++) {
            Phone.sleep(100);
        }
        Phone.frameDelay(83);
        assertEquals(9, Phone.state());

        // the rating's text, then the key to go on
        final int rank = Display2.lastRating + 1;
        final Object[] lines = (Object[]) Phone.get(Display2.class, "infoLines");
        assertEquals(rank < 6 ? "Score " + rank * 20000 + " for rank " + rank + "." : "Top rank reached!", lines[0].toString());
        assertEquals("Press key 5 to go on.", lines[1].toString());
        // it enters at the right and moves left
        Phone.waitFor("the ticker to show", new Phone.Check() {
            public boolean holds() {
                try {
                    return leftmostText() != -1;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }, 5000);
        final int first = leftmostText();
        Phone.sleep(500);
        final int later = leftmostText();
        assertTrue(later != -1 && later < first);
    }

    @Test
    public void theTickerNamesTheNextRankOrTheTopRankAndStartsAgainAtTheRight() {
        assertEquals(9, Phone.state());
        Display2.setResultInfo(2);
        Object[] lines = (Object[]) Phone.get(Display2.class, "infoLines");
        assertEquals("Score 60000 for rank 3.", lines[0].toString());
        assertEquals(0, ((Integer) Phone.get(Display2.class, "scrollTicks")).intValue());
        Display2.setResultInfo(0);
        lines = (Object[]) Phone.get(Display2.class, "infoLines");
        assertEquals("Score 20000 for rank 1.", lines[0].toString());
        Display2.setResultInfo(5);
        lines = (Object[]) Phone.get(Display2.class, "infoLines");
        assertEquals("Top rank reached!", lines[0].toString());
        assertEquals("Press key 5 to go on.", lines[1].toString());
    }
}
