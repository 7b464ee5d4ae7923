package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Mode 3, the bonus levels: the main menu's Bonus and a level, played with the keys. Quick
 * matches fill the energy bar (Game.currentScore) up to the level's goal (timeLimit); while the
 * player waits it drains. Each test starts from the main menu with no progress.
 */
public class BonusModeTest {
    @Before
    public void fromTheMainMenuWithNoProgress() {
        PuzzleModeTest.toMainMenu();
    }

    @Test
    public void aBonusLevelIsPlayedToItsEndAndTheNextOneStarts() {
        openBonusLevel(0);
        long start = energy();
        match();
        assertTrue(energy() > start);
        while (Phone.state() == 4) {
            match();
        }
        Phone.waitForState(9);
        // level 1 won: level 2 is open, and level 1 has its stars
        assertEquals(1, Display2.getRemainingLives());
        assertTrue(Display2.getAdventureRating(0) > 0);
        // the results, then the next level
        Phone.press(Phone.FIRE);
        Phone.waitForState(18);
        Game won = Phone.game();
        Phone.press(Phone.FIRE);
        Phone.waitForLoaded();
        assertTrue(Phone.game() != won);
        assertEquals(3, Phone.gameInt("mode"));
        assertEquals(1, Phone.gameInt("columnSelection"));
    }

    @Test
    public void theEnergyBarDrainsToALossAndTheNextLevelStaysLocked() {
        openBonusLevel(0);
        // 11 s of play (the clock runs at a third of the time in play): the 10 s of energy run out
        Phone.advanceClock(33000);
        Phone.waitForState(17);
        assertEquals(3, Phone.gameInt("activeSlot"));
        assertEquals(0L, energy());
        assertEquals(0, Display2.getRemainingLives());
        // back to the bonus list (screen 13 opens it on the next unplayed level)
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(17);
        assertEquals(0, Phone.cursor());
    }

    @Test
    public void theLastBonusLevelWonShowsTheCompletionNoticeThenTheBonusList() {
        // levels 1 to 11 won before
        for (int i = 0; i < 11; i++) {
            Display2.raiseLives(i);
        }
        openBonusLevel(11);
        while (Phone.state() == 4) {
            match();
        }
        Phone.waitForState(9);
        assertEquals(12, Display2.getRemainingLives());
        assertEquals(16, Display2.cursorPosA);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(16);
        assertTrue(Display2.isFlagValueSet(3, false));
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(17);
    }

    /** Main menu: Bonus (the list opens on the next level to win), the level, its intro. */
    private static void openBonusLevel(int level) {
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        assertEquals(17, Phone.screen());
        assertEquals(level, Phone.cursor());
        Phone.press(Phone.FIRE);
        Phone.waitForLoaded();
        assertEquals(level, Phone.gameInt("columnSelection"));
        Phone.press(Phone.FIRE);
        waitForPlay();
    }

    /**
     * Finds a swap that lines up three, walks the cursor to it and makes it, then waits until
     * play takes the next move or the level ends.
     */
    static void match() {
        byte[][] board = (byte[][]) Phone.get(Game.class, Phone.game(), "cellData");
        int rows = board.length;
        int cols = board[0].length;
        int cr = Phone.gameInt("cursorRow");
        int cc = Phone.gameInt("cursorCol");
        int[] best = null;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                for (int d = 0; d < 4; d++) {
                    int r2 = r + (d == 0 ? 1 : d == 1 ? -1 : 0);
                    int c2 = c + (d == 2 ? 1 : d == 3 ? -1 : 0);
                    if (r2 < 0 || r2 >= rows || c2 < 0 || c2 >= cols || board[r][c] < 0 || board[r2][c2] < 0) {
                        continue;
                    }
                    byte[][] b = new byte[rows][];
                    for (int i = 0; i < rows; i++) {
                        b[i] = (byte[]) board[i].clone();
                    }
                    b[r][c] = board[r2][c2];
                    b[r2][c2] = board[r][c];
                    int cost = Math.abs(r - cr) + Math.abs(c - cc);
                    if (lines(b) && (best == null || cost < best[3])) {
                        best = new int[] {r, c, d, cost};
                    }
                }
            }
        }
        assertTrue("a move on the board", best != null);
        for (int i = 0; i < 20 && (Phone.gameInt("cursorRow") != best[0] || Phone.gameInt("cursorCol") != best[1]); i++) {
            int dr = best[0] - Phone.gameInt("cursorRow");
            Phone.press(dr > 0 ? Phone.DOWN : dr < 0 ? Phone.UP : best[1] > Phone.gameInt("cursorCol") ? Phone.RIGHT : Phone.LEFT);
        }
        Phone.press(Phone.FIRE);
        Phone.press(new int[] {Phone.DOWN, Phone.UP, Phone.RIGHT, Phone.LEFT}[best[2]]);
        waitForPlay();
    }

    private static boolean lines(byte[][] b) {
        for (int r = 0; r < b.length; r++) {
            for (int c = 0; c < b[r].length; c++) {
                int v = b[r][c];
                if (v >= 0 && ((c + 2 < b[r].length && b[r][c + 1] == v && b[r][c + 2] == v)
                        || (r + 2 < b.length && b[r + 1][c] == v && b[r + 2][c] == v))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static long energy() {
        return ((Long) Phone.get(Game.class, Phone.game(), "currentScore")).longValue();
    }

    /** Play takes the next move, or the level has ended. */
    private static void waitForPlay() {
        Phone.waitFor("play", new Phone.Check() {
            public boolean holds() {
                return Phone.phase() == 2 && (Phone.state() == 4 && Phone.gameInt("pendingCount") == 1 || Phone.state() > 4);
            }
        }, 20000);
    }
}
