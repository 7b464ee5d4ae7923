package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Mode 2, the puzzles: the main menu's Puzzle, a region and a level, played with the keys. The
 * boards are the fixed ones of src/main/data/levels.txt (puzzle W L); each test starts from the
 * main menu with no progress.
 */
public class PuzzleModeTest {
    @Before
    public void fromTheMainMenuWithNoProgress() {
        Phone.toMainMenu();
    }

    @Test
    public void aPuzzleIsSolvedWithTheKeysOfItsSolutionAndTheNextOneFollows() {
        openPuzzle(0);
        // puzzle 0 0: row 4 "_ab___" over row 5 "abab__"; the a at (4,1) down lines up a a a in
        // row 5, then the b's fall into b b b.
        assertEquals(1, movesLeft());
        assertEquals(4, Phone.gameInt("cursorRow"));
        assertEquals(1, Phone.gameInt("cursorCol"));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.waitForState(9);
        assertTrue(Display2.isPuzzleSolved(0, 0));
        assertFalse(Display2.isPuzzleSolved(0, 1));
        // the results, then the first unsolved puzzle of the region
        Phone.press(Phone.FIRE);
        Phone.waitForState(18);
        Game solved = Phone.game();
        Phone.press(Phone.FIRE);
        Phone.waitForLoaded();
        // The next puzzle gets a new Game object. A replay reuses the old one (see TimedModeTest).
        assertTrue(Phone.game() != solved);
        assertEquals(1, Phone.gameInt("level"));
        assertEquals(2, Phone.gameInt("mode"));
    }

    @Test
    public void aRefusedSwapCostsNoMoveAndAPuzzleIsLostWhenItsMovesRunOut() {
        openPuzzle(1);
        // puzzle 0 1: row 4 "_bb___" over row 5 "aaba__", cursor on the b at (5,2), one move
        byte[][] start = Phone.board();
        Phone.press(Phone.FIRE);
        assertEquals(5, Phone.gameInt("selectedRow"));
        assertEquals(2, Phone.gameInt("selectedCol"));
        // LEFT swaps the selected b at (5,2) with the a at (5,1).
        Phone.press(Phone.LEFT);
        Phone.waitForPlay();
        assertEquals(-1, Phone.gameInt("selectedRow"));
        // b and a swapped make no line: refused, the board and the move count stay
        assertArrayEquals(start, Phone.board());
        assertEquals(1, movesLeft());
        // After the refused swap, the cursor is left on the cell swapped with, column 1.
        assertEquals(1, Phone.gameInt("cursorCol"));
        // the a at (5,3) slides into the gap at (5,4): the last move, and pieces are left
        Phone.press(Phone.RIGHT, 2);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        Phone.waitForState(17);
        // Banner 3 is a lost puzzle; the time-up banner of timed levels is 1.
        assertEquals(3, Phone.gameInt("bannerIndex"));
        assertEquals(0, movesLeft());
        assertFalse(Display2.isPuzzleSolved(0, 1));
        // back to the level list Game asks for
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(15);
    }

    @Test
    public void undoGivesTheMoveAndTheBoardBack() {
        openPuzzle(2);
        // puzzle 0 2: row 4 "__ba__" over row 5 "b_aba_", two moves, cursor on the a at (4,3)
        byte[][] start = Phone.board();
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.waitForPlay();
        assertEquals(1, movesLeft());
        assertFalse(java.util.Arrays.deepEquals(start, Phone.board()));
        // The left soft key undoes the last move.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForPlay();
        assertArrayEquals(start, Phone.board());
        assertEquals(2, movesLeft());
        // the cursor comes back where the move left it, (5,3)
        assertEquals(5, Phone.gameInt("cursorRow"));
        assertEquals(3, Phone.gameInt("cursorCol"));
    }

    @Test
    public void theLastPuzzleSolvedShowsTheCompletionNoticeThenTheLevelList() {
        // every puzzle solved but the first of region 1
        for (int r = 0; r < 5; r++) {
            // getLevelCount(r, 2) is the number of puzzles in region r.
            for (int l = 0; l < Display2.getLevelCount(r, 2); l++) {
                if (r > 0 || l > 0) {
                    Display2.setPuzzleSolved(r, l);
                }
            }
        }
        openPuzzle(0);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.waitForState(9);
        // Screen 16, the completion notice, is asked for before the results are left.
        assertEquals(16, Display2.requestedScreen);
        assertEquals(Display2.totalLevelCount(2), Display2.countSolvedPuzzles());
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(16);
        assertTrue(Display2.isModeFlagSet(2, false));
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(15);
    }

    /** Main menu: Puzzle, Region 1, the level; then the level's intro is dismissed. */
    static void openPuzzle(int level) {
        Phone.choose(1);
        Phone.waitForScreen(20);
        Phone.choose(0);
        Phone.waitForScreen(15);
        Phone.choose(level);
        Phone.waitForLoaded();
        assertEquals(level, Phone.gameInt("level"));
        Phone.press(Phone.FIRE);
        Phone.waitForPlay();
    }

    private static int movesLeft() {
        // Moves left are goalCount - goalProgress: a goal of 2 with 1 used leaves 1.
        return Phone.gameInt("goalCount") - Phone.gameInt("goalProgress");
    }
}
