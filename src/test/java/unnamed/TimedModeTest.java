package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Mode 1, the timed levels: the main menu's Timed, a region, a difficulty and a level, played with
 * the keys. World 0's levels 1, 2 and 6 and world 3's level 1 (src/main/data/levels.txt, classic
 * W L) are full boards whose goal is to gild every tile in time. Each test starts from the main
 * menu with no progress.
 */
public class TimedModeTest {
    @Before
    public void fromTheMainMenuWithNoProgress() {
        PuzzleModeTest.toMainMenu();
        // saved as well, as the Options menu's reset does
        Display2.saveState();
    }

    @Test
    public void aTimedLevelIsWonAndTheNextLostThroughTheMenus() {
        // the region's challenge met before, so no "challenge met" notice comes between the win
        // and the level list
        Display2.markGroup(0, -1, 1);
        openLevel(0, 0);
        // a swap that lines up three scores, gilds the tiles under the line, and the board refills
        swap(findSwap(true));
        waitForPlay();
        assertTrue(field("accumulatedBonus") > 0);
        assertTrue(tiles(6) >= 3);
        assertEquals(0, tiles(-2));
        // with every other tile gilded as well, and 60000 points more, the next line wins: the
        // results with a star per 20000 of the total, then the level list Game asks for
        gildAll();
        setField("accumulatedBonus", 60000);
        swap(findSwap(true));
        waitForResults();
        assertEquals(15, Display2.cursorPosA);
        assertTrue(Display2.hasBitAt(0, 0, 0));
        int[] results = (int[]) Phone.get(Game.class, "labelValues");
        assertTrue(results[3] > 60000);
        assertEquals(Math.min(5, results[3] / 20000), Display2.getRegionRating(0, 0, 0));
        // kept in the record store: bitMatrix[0][0] is the short at byte 16 of record 1
        assertEquals(1, BitmapFactory.loadRecord(1)[16] & 1);
        Phone.press(Phone.FIRE);
        waitForMenu(15);
        // Level 2, lost when its time runs out; right soft key: back to the level list
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        startPlay(1, 0);
        runOutOfTime();
        waitForTimeUp();
        assertEquals(2, field("actionType2"));
        Phone.press(Phone.RIGHT_SOFT);
        waitForMenu(15);
        assertFalse(Display2.hasBitAt(0, 1, 0));
        assertTrue(Display2.hasBitAt(0, 0, 0));
    }

    @Test
    public void aSwapThatMakesNoLineIsRefusedAndTheBoardStays() {
        openLevel(0, 1);
        byte[][] start = board();
        int[] move = findSwap(false);
        swap(move);
        waitForPlay();
        assertArrayEquals(start, board());
        assertEquals(0, field("accumulatedBonus"));
        assertEquals(0, tiles(6));
        assertEquals(-1, field("selectedRow"));
        // the cursor stays on the neighbour the piece was swapped with
        assertEquals(move[0] + (move[2] == Phone.DOWN ? 1 : 0), field("cursorRow"));
        assertEquals(move[1] + (move[2] == Phone.DOWN ? 0 : 1), field("cursorCol"));
    }

    @Test
    public void onTheTimeUpScreenFireReplaysTheLevel() {
        openLevel(0, 1);
        Game level = Phone.game();
        runOutOfTime();
        waitForTimeUp();
        assertEquals(1, field("activeSlot"));
        Phone.press(Phone.FIRE);
        PuzzleModeTest.waitForLoaded();
        assertSame(level, Phone.game());
        assertEquals(1, field("columnSelection"));
        assertEquals(0, field("lastTick"));
        assertFalse(Display2.hasBitAt(0, 1, 0));
    }

    @Test
    public void winningARegionsLastLevelUnlocksTheNextRegionAndItsAwards() {
        // levels 1 to 5 won, and the region's challenge met: the awards of both difficulties
        for (int level = 0; level < 5; level++) {
            Display2.setBitAt(0, level, 0);
        }
        Display2.markGroup(0, -1, 1);
        openLevel(0, 5);
        gildAll();
        swap(findSwap(true));
        waitForResults();
        assertEquals(14, Display2.cursorPosA);
        assertEquals(0, Display2.directionIndex);
        assertTrue(Display2.hasBitInGroup(0, 0));
        assertTrue(Display2.hasUnlockedBit(1));
        // world 0 awards 0 5 10: those of difficulties 0 and 1
        assertTrue(Display2.hasUnlockFlag(0));
        assertTrue(Display2.hasUnlockFlag(5));
        assertFalse(Display2.hasUnlockFlag(10));
        Phone.press(Phone.FIRE);
        waitForMenu(14);
        Phone.press(Phone.FIRE);
        waitForMenu(15);
    }

    @Test
    public void onChallengeTheTimeRunningOutClearsTheLevelOnceTheRegionsChallengeIsMet() {
        Display2.markGroup(0, -1, 1);
        openLevel(1, 1);
        runOutOfTime();
        assertEquals(0, field("actionType2"));
        assertEquals(6, field("activeSlot"));
        // no results: the unlocked notice for Challenge, with the award of difficulty 1
        waitForMenu(14);
        assertTrue(Display2.hasUnlockFlag(5));
        assertFalse(Display2.hasUnlockFlag(0));
        Phone.press(Phone.FIRE);
        waitForMenu(15);
    }

    @Test
    public void markedTilesOpenAsTheScoreNearsTheTargetAndAreGildedLikeTheRest() {
        // regions 1 to 3 won on Normal: region 4 is open
        for (int region = 0; region < 3; region++) {
            for (int level = 0; level < Display2.getRegionLimit(region, 1); level++) {
                Display2.markGroup(region, level, 0);
            }
        }
        openLevel(3, 0, 0);
        // classic 3 0: four marked tiles in the middle, holding no piece
        assertEquals(4, tiles(3));
        assertEquals(4, tiles(-2));
        // the score at the target: they open, and pieces fall into them
        setField("accumulatedBonus", field("cellCount2"));
        Phone.waitFor("the marked tiles open", new Phone.Check() {
            public boolean holds() {
                return tiles(3) == 0;
            }
        }, 20000);
        waitForPlay();
        assertEquals(0, tiles(-2));
        gildAll();
        swap(findSwap(true));
        waitForResults();
        assertTrue(Display2.hasBitAt(3, 0, 0));
    }

    /** Main menu: Timed, Region 1, the difficulty, the level; then its intro is dismissed. */
    private static void openLevel(int difficulty, int level) {
        openLevel(0, difficulty, level);
    }

    private static void openLevel(int region, int difficulty, int level) {
        Phone.press(Phone.FIRE);
        waitForMenu(20);
        while (PuzzleModeTest.menuCursor() != region) {
            Phone.press(PuzzleModeTest.menuCursor() < region ? Phone.DOWN : Phone.UP);
        }
        Phone.press(Phone.FIRE);
        waitForMenu(21);
        while (PuzzleModeTest.menuCursor() != difficulty) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        waitForMenu(15);
        Phone.press(Phone.DOWN, level);
        Phone.press(Phone.FIRE);
        startPlay(level, difficulty);
    }

    private static void startPlay(int level, int difficulty) {
        PuzzleModeTest.waitForLoaded();
        assertEquals(1, field("mode"));
        assertEquals(level, field("columnSelection"));
        assertEquals(difficulty, field("difficulty2"));
        Phone.press(Phone.FIRE);
        waitForPlay();
    }

    /** Moves the cursor onto the piece at move[0], move[1], picks it and swaps it with move[2]. */
    private static void swap(int[] move) {
        assertNotNull(move);
        while (field("cursorRow") != move[0]) {
            Phone.press(field("cursorRow") < move[0] ? Phone.DOWN : Phone.UP);
        }
        while (field("cursorCol") != move[1]) {
            Phone.press(field("cursorCol") < move[1] ? Phone.RIGHT : Phone.LEFT);
        }
        Phone.press(Phone.FIRE);
        Phone.press(move[2]);
    }

    /** The first swap with the right or lower neighbour that lines up three or more, or none. */
    private static int[] findSwap(boolean lines) {
        byte[][] b = board();
        for (int r = 0; r < b.length; r++) {
            for (int c = 0; c < b[r].length; c++) {
                for (int down = 0; down < 2; down++) {
                    int r2 = r + down;
                    int c2 = c + 1 - down;
                    if (r2 < b.length && c2 < b[r].length && b[r][c] != -1 && b[r2][c2] != -1) {
                        byte piece = b[r][c];
                        b[r][c] = b[r2][c2];
                        b[r2][c2] = piece;
                        boolean line = hasLine(b);
                        b[r2][c2] = b[r][c];
                        b[r][c] = piece;
                        if (line == lines) {
                            return new int[] {r, c, down == 1 ? Phone.DOWN : Phone.RIGHT};
                        }
                    }
                }
            }
        }
        return null;
    }

    private static boolean hasLine(byte[][] b) {
        for (int r = 0; r < b.length; r++) {
            for (int c = 0; c < b[r].length; c++) {
                byte p = b[r][c];
                if (p != -1 && (c + 2 < b[r].length && b[r][c + 1] == p && b[r][c + 2] == p
                        || r + 2 < b.length && b[r + 1][c] == p && b[r + 2][c] == p)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Every plain tile (type 0) becomes a gilded one (6), as matches over it would make it. */
    private static void gildAll() {
        Unit[][] cells = (Unit[][]) Phone.get(Game.class, Phone.game(), "cells");
        for (int r = 0; r < cells.length; r++) {
            for (int c = 0; c < cells[r].length; c++) {
                if (cells[r][c].type == 0) {
                    cells[r][c].type = 6;
                }
            }
        }
    }

    /** How many tiles are of the type, or with -2, how many cells hold no piece. */
    private static int tiles(int type) {
        Unit[][] cells = (Unit[][]) Phone.get(Game.class, Phone.game(), "cells");
        byte[][] b = board();
        int n = 0;
        for (int r = 0; r < cells.length; r++) {
            for (int c = 0; c < cells[r].length; c++) {
                if (type == -2 ? b[r][c] == -1 : cells[r][c].type == type) {
                    n++;
                }
            }
        }
        return n;
    }

    /** The clock jumps on until the level's time is up. */
    private static void runOutOfTime() {
        for (int i = 0; i < 40 && field("gameMode") == 4 && field("lastRound") != 1; i++) {
            Phone.advanceClock(60000);
        }
    }

    /** The "Time is up!" banner waits for a key: fire to replay, the right soft key to leave. */
    private static void waitForTimeUp() {
        Phone.waitFor("the time-up banner", new Phone.Check() {
            public boolean holds() {
                return field("gameMode") == 17 && field("actionPhase") == 1;
            }
        }, 20000);
    }

    private static byte[][] board() {
        byte[][] cells = (byte[][]) Phone.get(Game.class, Phone.game(), "cellData");
        byte[][] copy = new byte[cells.length][];
        for (int r = 0; r < cells.length; r++) {
            copy[r] = (byte[]) cells[r].clone();
        }
        return copy;
    }

    private static void setField(String name, int value) {
        try {
            java.lang.reflect.Field f = Game.class.getDeclaredField(name);
            f.setAccessible(true);
            f.setInt(Phone.game(), value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static int field(String name) {
        return PuzzleModeTest.field(name);
    }

    /** Play waits for a move; a message bubble on the way is closed once it is fully shown. */
    private static void waitForPlay() {
        Phone.waitFor("play", new Phone.Check() {
            public boolean holds() {
                if (Phone.phase() == 2 && field("gameMode") == 5
                        && ((Integer) Phone.get(Game.class, "popMode")).intValue() == 4) {
                    Phone.press(Phone.FIRE);
                }
                return Phone.phase() == 2 && field("gameMode") == 4 && field("pendingCount") == 1;
            }
        }, 30000);
    }

    /** The results have counted up their total and take a key. */
    private static void waitForResults() {
        Phone.waitFor("the results", new Phone.Check() {
            public boolean holds() {
                return Phone.phase() == 2 && field("gameMode") == 9 && field("bonusValue") == 0;
            }
        }, 20000);
    }

    private static void waitForMenu(final int menu) {
        Phone.waitFor("menu screen " + menu, new Phone.Check() {
            public boolean holds() {
                return Phone.phase() == 1 && PuzzleModeTest.screen() == menu;
            }
        }, 20000);
    }
}
