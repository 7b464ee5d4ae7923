package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * In a level: the pause menu (right soft key, Game state 6) and its items, the shop of the timed
 * levels (left soft key, state 7) and the hidden menu the keys * * 4 2 6 3 * open on the pause menu
 * (state 19). Pause items, in order: Resume, Level goal, Restart level, Options, How to play,
 * Level select, Quit to title.
 */
public class PauseMenuTest {
    @Before
    public void fromTheMainMenuWithNoProgress() {
        Phone.toMainMenu();
        // Hints start on, so the options test's toggle can assert them off.
        Display2.setHints(true);
    }

    @After
    public void hiddenItemsOff() {
        // The hidden menu sets static flags that outlive the Game, so they are cleared after each
        // test.
        Phone.set(Game.class, null, "oneMoveWin", Boolean.FALSE);
        Phone.set(Game.class, null, "timerStopped", Boolean.FALSE);
    }

    @Test
    public void thePauseMenuStopsTheClockResumesAndQuitsToTheMainMenu() {
        Phone.startLesson();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(6);
        long clock = clock();
        // 30000 ms pass while paused and elapsedTime does not move.
        Phone.advanceClock(30000);
        assertEquals(clock, clock());
        // Resume
        Phone.press(Phone.FIRE);
        Phone.waitForState(4);
        // After resuming, 3000 ms are about 1 s of level time.
        Phone.advanceClock(3000);
        assertTrue(clock() > clock);
        // the cursor wraps from Resume up to Quit to title, which asks first
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        // State 12 is the question that Quit to title asks first.
        Phone.waitForState(12);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(7);
    }

    @Test
    public void goalOptionsAndHelpOpenFromThePauseMenuAndTheOptionsAreSavedOnExit() {
        Phone.startLesson();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForState(15);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(6);
        // Options: vibration and hints toggle
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        Phone.waitForState(14);
        boolean vibration = Display2.isVibrationOn();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(!vibration, Display2.isVibrationOn());
        assertFalse(Display2.isHintsOn());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(6);
        // How to play
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForState(16);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(6);
        // back again resumes
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(4);
        // leaving the MIDlet saves the record: vibration and hints are its first two bytes
        Display2.shutdown();
        byte[] record = BitmapFactory.loadRecord(((Integer) Phone.get(Display2.class, "recordId")).intValue());
        // The record is taken after the toggle: 1 means vibration is now on.
        assertEquals(vibration ? 0 : 1, record[0]);
        assertEquals(0, record[1]);
    }

    @Test
    public void restartAndLevelSelectAskFirstThenRestartTheLevelOrLeaveForItsList() {
        Phone.startLesson();
        Game game = Phone.game();
        Phone.match();
        // The test waits for points so that the restart's reset to 0 can be seen.
        waitForScore();
        // Restart level: cancel returns to the pause menu, accept loads the level again
        Phone.press(Phone.RIGHT_SOFT);
        // Two steps down from Resume reach Restart level.
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        Phone.waitForState(12);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(6);
        // The cursor is still on Restart level, so fire asks again.
        Phone.press(Phone.FIRE);
        Phone.waitForState(12);
        Phone.press(Phone.FIRE);
        Phone.waitForLoaded();
        // A restart reuses the same Game object.
        assertTrue(Phone.game() == game);
        assertEquals(0, Phone.gameInt("score"));
        Phone.press(Phone.FIRE);
        Phone.waitForPlay();
        // Level select: for a lesson, the tutorial menu
        Phone.press(Phone.RIGHT_SOFT);
        // The cursor stays on Restart level even across the restart, so three steps down reach
        // Level select.
        Phone.press(Phone.DOWN, 3);
        Phone.press(Phone.FIRE);
        Phone.waitForState(12);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(8);
    }

    @Test
    public void theHiddenKeysOpenTheHiddenMenuAndItsItemsWork() {
        Phone.startLesson();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.pressHiddenKeys();
        Phone.waitForState(19);
        // One Move Win, Score Boost (+5000), Gold Coin (+10), Timer Stop
        int coins = Phone.gameInt("coins");
        // In order, fire turns on One Move Win, Score Boost, Gold Coin and Timer Stop.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(5000, Phone.gameInt("score"));
        assertEquals(coins + 10, Phone.gameInt("coins"));
        // back to the pause menu, back to play: the clock stands, and one match wins
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(6);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(4);
        long clock = clock();
        Phone.advanceClock(30000);
        assertEquals(clock, clock());
        Phone.match();
        Phone.waitForState(9);
        // Banner 0 is the win. The bonus test's loss shows banner 3.
        assertEquals(0, Phone.gameInt("bannerIndex"));
    }

    @Test
    public void theHiddenKeysCountOnlyOnThePauseMenuAndOnlyUnbroken() {
        Phone.startLesson();
        Phone.pressHiddenKeys();
        // In play the keys do nothing, and the count is not held.
        assertEquals(4, Phone.state());
        Phone.press(Phone.RIGHT_SOFT);
        // a 1 among them starts the count again
        Phone.press(Phone.STAR, 2);
        Phone.press('4');
        // Two stars and a 4 bring the index to 3.
        assertEquals(3, Phone.gameInt("hiddenKeyIndex"));
        Phone.press('1');
        assertEquals(0, Phone.gameInt("hiddenKeyIndex"));
        Phone.press('2');
        Phone.press('6');
        Phone.press('3');
        // The rest of the sequence after the break does not open the menu.
        assertEquals(6, Phone.state());
        Phone.pressHiddenKeys();
        Phone.waitForState(19);
    }

    @Test
    public void aShopItemBoughtTakesItsCoinsAndHasItsEffect() {
        // region 1 cleared opens the first item, the hammer (3 coins)
        Display2.markRegionCleared(0, -1, 0);
        Display2.setCoins(10);
        startTimedLevel();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(7);
        Phone.press(Phone.FIRE);
        Phone.waitForState(4);
        // Example: 10 - 3 = 7 coins.
        assertEquals(7, Phone.gameInt("coins"));
        // Phase 6 is aiming the hammer, and phase 1 is play.
        assertEquals(6, Phone.gameInt("playPhase"));
        // the hammer smashes the piece under the cursor (50 points, more if pieces fall into lines)
        Phone.press(Phone.FIRE);
        waitForScore();
        assertTrue(Phone.gameInt("score") >= 50);
        Phone.waitForPlay();
    }

    @Test
    public void theShopOpensOnceRegionOneIsClearedAndRefusesWhatTheCoinsDoNotCover() {
        Display2.setCoins(2);
        startTimedLevel();
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(4, Phone.state());
        // Level select, region 1 cleared, the level again
        Phone.press(Phone.RIGHT_SOFT);
        // Two steps up from Resume wrap to Quit to title, then Level select.
        Phone.press(Phone.UP, 2);
        Phone.press(Phone.FIRE);
        // The second fire answers Yes to the question.
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(15);
        // Region 1 is marked while the list is shown, so the level loaded next sees it.
        Display2.markRegionCleared(0, -1, 0);
        Phone.press(Phone.FIRE);
        Phone.waitForLoaded();
        Phone.press(Phone.FIRE);
        Phone.waitForPlay();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(7);
        // 2 coins buy nothing: fire and the cursor do nothing, back returns to play
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        assertEquals(7, Phone.state());
        assertEquals(2, Phone.gameInt("coins"));
        // With nothing affordable the cursor does not move.
        assertEquals(0, ((Integer) Phone.get(Game.class, "shopCursor")).intValue());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(4);
        assertEquals(1, Phone.gameInt("playPhase"));
    }

    @Test
    public void theHintsShowThreeMovesAndTheFreezeHoldsTheClockAndTheMatches() {
        // regions 1 to 3 cleared open all three items
        Display2.setAllNormalCleared();
        Display2.setCoins(9);
        startTimedLevel();
        // the hints, 3 coins, over three moves the board is given (down at 1,1 and 3,3, right at 5,5)
        Phone.press(Phone.LEFT_SOFT);
        // One step down moves from the hammer to the hints.
        Phone.press(Phone.DOWN);
        Object moves = Phone.get(Game.class, Phone.game(), "candidateMoves");
        Object more = Phone.get(Game.class, Phone.game(), "dropCells");
        // In each move, digit 2 means down and 4 means right, and the two coordinates follow.
        // Example: 0x233 is down at 3,3.
        Phone.set(Game.class, Phone.game(), "candidateMoves", new int[] {0x211, 0x233, 0x455});
        Phone.set(Game.class, Phone.game(), "dropCells", null);
        Phone.press(Phone.FIRE);
        Phone.waitForState(4);
        // Example: 9 - 3 = 6 coins.
        assertEquals(6, Phone.gameInt("coins"));
        assertTrue(((Boolean) Phone.get(Game.class, Phone.game(), "hintsActive")).booleanValue());
        // an arrow on each of them
        int arrows = 0;
        for (Particle p = ((Particle) Phone.get(Game.class, "itemHead")).next; p != null; p = p.next) {
            arrows += p.kind == 6 ? 1 : 0;
        }
        assertEquals(3, arrows);
        // The real moves are put back so play continues on the real board.
        Phone.set(Game.class, Phone.game(), "candidateMoves", moves);
        Phone.set(Game.class, Phone.game(), "dropCells", more);
        // while a power runs the shop stays shut; the hints last 30 s of the level's clock (a
        // third of the frame time)
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(4, Phone.state());
        // 100000 ms are about 33 s of level time, which is past the hints' 30 s.
        Phone.advanceClock(100000);
        assertFalse(((Boolean) Phone.get(Game.class, Phone.game(), "hintsActive")).booleanValue());
        // the freeze, 6 coins (up from the first item wraps to the last)
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(7);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitForState(4);
        // Example: 6 - 6 = 0 coins.
        assertEquals(0, Phone.gameInt("coins"));
        long clock = clock();
        Phone.match();
        Phone.advanceClock(30000);
        assertEquals(clock, clock());
        // The match is held too, so no points yet.
        assertEquals(0, Phone.gameInt("score"));
        // 30 s of the level's clock later the held matches clear
        Phone.advanceClock(70000);
        waitForScore();
        assertFalse(((Boolean) Phone.get(Game.class, Phone.game(), "timeFrozen")).booleanValue());
    }

    /** Main menu: Timed, Region 1, Normal, Level 2, its intro dismissed; no tips. */
    private static void startTimedLevel() {
        // With hints off, no tip interrupts the level.
        Display2.setHints(false);
        Phone.startTimedLevel(0, 0, 1);
    }

    private static void waitForScore() {
        Phone.waitFor("points", new Phone.Check() {
            public boolean holds() {
                return Phone.gameInt("score") > 0;
            }
        });
    }

    private static long clock() {
        return ((Long) Phone.get(Game.class, Phone.game(), "elapsedTime")).longValue();
    }
}
