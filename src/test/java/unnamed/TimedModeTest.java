package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
        Phone.toMainMenu();
        // saved as well, as the Options menu's reset does
        Display2.saveState();
    }

    @Test
    public void aTimedLevelIsWonAndTheNextLostThroughTheMenus() {
        // the region's challenge met before, so no "challenge met" notice comes between the win
        // and the level list
        Display2.markRegionCleared(0, -1, 1);
        Phone.startTimedLevel(0, 0, 0);
        // a swap that lines up three scores, gilds the tiles under the line, and the board refills
        Phone.match();
        assertTrue(Phone.gameInt("score") > 0);
        // Type 6 is a gilded tile. A line of three gilds at least three.
        assertTrue(tiles(6) >= 3);
        // After the refill, no cell is left without a piece.
        assertEquals(0, tiles(-2));
        // with every other tile gilded as well, and 60000 points more, the next line wins: the
        // results with a star per 20000 of the total (the points and up to 11000 of time bonus),
        // then the level list Game asks for
        gildAll();
        // 60000 points alone make three stars at 20000 each, whatever the time bonus adds.
        Phone.set(Game.class, Phone.game(), "score", 60000);
        Phone.match();
        waitForResults();
        assertEquals(15, Display2.requestedScreen);
        assertTrue(Display2.isLevelCleared(0, 0, 0));
        assertEquals(3, Display2.getRegionRating(0, 0, 0));
        // kept in the record store: clearedLevels[0][0] is the short at byte 16 of record 1
        assertEquals(1, BitmapFactory.loadRecord(1)[16] & 1);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(15);
        // Level 2, lost when its time runs out; right soft key: back to the level list
        Phone.choose(1);
        Phone.waitForLoaded();
        assertEquals(1, Phone.gameInt("level"));
        Phone.press(Phone.FIRE);
        Phone.waitForPlay();
        // roundResult 2 is a loss on time.
        runOutOfTime();
        waitForTimeUp();
        assertEquals(2, Phone.gameInt("roundResult"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(15);
        assertFalse(Display2.isLevelCleared(0, 1, 0));
    }

    @Test
    public void onTheTimeUpScreenFireReplaysTheLevel() {
        Phone.startTimedLevel(0, 0, 1);
        Game level = Phone.game();
        runOutOfTime();
        waitForTimeUp();
        // Banner 1 is the time-up banner.
        assertEquals(1, Phone.gameInt("bannerIndex"));
        Phone.press(Phone.FIRE);
        Phone.waitForLoaded();
        // A replay reuses the same Game object, with its clock reset to 0.
        assertSame(level, Phone.game());
        assertEquals(1, Phone.gameInt("level"));
        assertEquals(0, Phone.gameInt("elapsedTime"));
        assertFalse(Display2.isLevelCleared(0, 1, 0));
    }

    @Test
    public void winningARegionsLastLevelUnlocksTheNextRegionAndItsAwards() {
        // levels 1 to 5 won, and the region's challenge met: the awards of both difficulties
        for (int level = 0; level < 5; level++) {
            Display2.markLevelCleared(0, level, 0);
        }
        Display2.markRegionCleared(0, -1, 1);
        Phone.startTimedLevel(0, 0, 5);
        gildAll();
        Phone.match();
        waitForResults();
        // Screen 14 is the unlocked notice. It comes instead of the level list when a region is
        // cleared.
        assertEquals(14, Display2.requestedScreen);
        assertEquals(0, Display2.clearedDifficulty);
        assertTrue(Display2.isRegionCleared(0, 0));
        assertTrue(Display2.isRegionOpen(1));
        // world 0 awards 0 5 10: those of difficulties 0 and 1
        assertTrue(Display2.hasAward(0));
        assertTrue(Display2.hasAward(5));
        // Award 10 belongs to difficulty 2, which is not cleared.
        assertFalse(Display2.hasAward(10));
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(14);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(15);
    }

    @Test
    public void onChallengeTheTimeRunningOutClearsTheLevelOnceTheRegionsChallengeIsMet() {
        Display2.markRegionCleared(0, -1, 1);
        Phone.startTimedLevel(0, 1, 1);
        runOutOfTime();
        // On difficulty 1, time up counts as cleared (roundResult 0), shown with banner 6.
        assertEquals(0, Phone.gameInt("roundResult"));
        assertEquals(6, Phone.gameInt("bannerIndex"));
        // no results: the unlocked notice for Challenge, with the award of difficulty 1
        Phone.waitForScreen(14);
        assertTrue(Display2.hasAward(5));
        assertFalse(Display2.hasAward(0));
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(15);
    }

    @Test
    public void markedTilesOpenAsTheScoreNearsTheTargetAndAreGildedLikeTheRest() {
        // regions 1 to 3 won on Normal: region 4 is open
        for (int region = 0; region < 3; region++) {
            // getLevelCount(region, 1) is the number of timed levels in the region.
            for (int level = 0; level < Display2.getLevelCount(region, 1); level++) {
                Display2.markRegionCleared(region, level, 0);
            }
        }
        Phone.startTimedLevel(3, 0, 0);
        // classic 3 0: four marked tiles in the middle, holding no piece
        assertEquals(4, tiles(3));
        assertEquals(4, tiles(-2));
        // the score at the target: they open, and pieces fall into them
        Phone.set(Game.class, Phone.game(), "score", Phone.gameInt("goalCount"));
        Phone.waitFor("the marked tiles open", new Phone.Check() {
            public boolean holds() {
                return tiles(3) == 0;
            }
        });
        Phone.waitForPlay();
        assertEquals(0, tiles(-2));
        gildAll();
        Phone.match();
        waitForResults();
        assertTrue(Display2.isLevelCleared(3, 0, 0));
    }

    @Test
    public void aChainPast120ShowsItsBannerPaysItsBonusAndStartsAgain() {
        Phone.startTimedLevel(0, 0, 0);
        final int score = Phone.gameInt("score");
        // a chain of 129 (Game.chainLength): the match that makes it 130 shows a banner of 65000
        Phone.set(Game.class, Phone.game(), "chainLength", 129);
        Phone.match();
        // the chain ends at 133 when its energy runs out (4 s, the clock at a third in play), and
        // pays levelScores[3] * levelPoints[26] = 10000 on top of the match's own points
        Phone.set(Game.class, Phone.game(), "chainLength", 133);
        // 12000 ms of clock is 4 s of play at a third, enough to use up the chain's energy.
        Phone.advanceClock(12000);
        Phone.waitFor("the banner's and the chain's bonus, and a new chain", new Phone.Check() {
            public boolean holds() {
                // Both bonuses together are 75000 above the starting score, and the chain count
                // starts again at 0.
                return Phone.gameInt("score") >= score + 65000 + 10000 && Phone.gameInt("chainLength") == 0;
            }
        });
    }

    /** Every plain tile (type 0) becomes a gilded one (6), as matches over it would make it. */
    private static void gildAll() {
        Unit[][] cells = (Unit[][]) Phone.get(Game.class, Phone.game(), "cells");
        for (int r = 0; r < cells.length; r++) {
            for (int c = 0; c < cells[r].length; c++) {
                // Only plain tiles change. Marked (3) and already gilded tiles keep their type.
                if (cells[r][c].type == 0) {
                    cells[r][c].type = 6;
                }
            }
        }
    }

    /** How many tiles are of the type, or with -2, how many cells hold no piece. */
    private static int tiles(int type) {
        Unit[][] cells = (Unit[][]) Phone.get(Game.class, Phone.game(), "cells");
        byte[][] b = Phone.board();
        int n = 0;
        for (int r = 0; r < cells.length; r++) {
            for (int c = 0; c < cells[r].length; c++) {
                // With -2 the board's -1 cells are counted; any other value counts cells[].type.
                if (type == -2 ? b[r][c] == -1 : cells[r][c].type == type) {
                    n++;
                }
            }
        }
        return n;
    }

    /** The clock jumps on until the level's time is up. */
    private static void runOutOfTime() {
        // At most 40 one-minute jumps. The loop stops as soon as play ends or the last round is
        // reached.
        for (int i = 0; i < 40 && Phone.state() == 4 && Phone.gameInt("lastRound") != 1; i++) {
            Phone.advanceClock(60000);
        }
    }

    /** The "Time is up!" banner waits for a key: fire to replay, the right soft key to leave. */
    private static void waitForTimeUp() {
        Phone.waitFor("the time-up banner", new Phone.Check() {
            public boolean holds() {
                // actionPhase 1 is when the banner takes a key.
                return Phone.state() == 17 && Phone.gameInt("actionPhase") == 1;
            }
        });
    }

    /** The results have counted up their total and take a key. */
    private static void waitForResults() {
        Phone.waitFor("the results", new Phone.Check() {
            public boolean holds() {
                // totalOffset reaches 0 when the total has finished counting up.
                return Phone.phase() == 2 && Phone.state() == 9 && Phone.gameInt("totalOffset") == 0;
            }
        });
    }
}
