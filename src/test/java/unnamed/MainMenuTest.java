package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ea.sdk.SDKMIDlet;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main menu's own items: Options, Help, Best scores and Exit. Exit ends the phone, so the tests
 * run in name order and its test comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
    /** From wherever the last test left the menus, back to the main menu, and opens item. */
    static void open(int item) {
        moveTo(item);
        Phone.press(Phone.FIRE);
    }

    static void moveTo(int item) {
        Phone.start();
        // Up to three back presses reach screen 7, the main menu, from the menus the tests leave.
        // The loop stops early once it is there.
        for (int i = 0; i < 3 && Phone.screen() != 7; i++) {
            Phone.press(Phone.RIGHT_SOFT);
        }
        while (Phone.cursor() != item) {
            // The cursor moves one step per press. An item the menu lacks would loop forever.
            Phone.press(Phone.cursor() < item ? Phone.DOWN : Phone.UP);
        }
    }

    /** The pause menu's Quit to title, and Yes. */
    static void quitToTitle() {
        // Back opens the pause menu. Up wraps from Resume to Quit to title, the first fire picks
        // it and the second answers Yes.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(7);
    }

    static int scrollPos() {
        return ((Integer) Phone.get(Display2.class, "scrollPos")).intValue();
    }

    /** The saved record, as Display2.init reads it at the next start. */
    static byte[] record() {
        return BitmapFactory.loadRecord(1);
    }

    @Test
    public void bestScoresShowWhatTheLevelsPlayedRecordedEachUnderItsLabel() {
        Phone.toMainMenu();
        // the first puzzle solved with its one move; the results, the next puzzle, Quit to title
        PuzzleModeTest.openPuzzle(0);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.waitForState(9);
        Phone.press(Phone.FIRE);
        Phone.waitForState(18);
        Phone.press(Phone.FIRE);
        Phone.waitForLoaded();
        Phone.press(Phone.FIRE);
        Phone.waitForPlay();
        quitToTitle();
        // a timed level's seconds: the fastest is kept, and the highest score
        int[] scores = new int[11];
        // -1 leaves a row as it was. Rows that were never given a value show "-".
        Arrays.fill(scores, -1);
        scores[2] = 50;
        scores[6] = 900;
        Display2.updateBestScores(scores);
        scores[2] = 40;
        scores[6] = 800;
        // Example: 50 then 40 keeps 40 as the fastest, and 900 then 800 keeps 900.
        Display2.updateBestScores(scores);
        scores[2] = 60;
        // 60 is slower than 40, so it does not replace it. Index 6 still passes 800, which stays
        // below 900.
        Display2.updateBestScores(scores);
        open(6);
        assertEquals(25, Phone.screen());
        // The rows are joined by '|' in the order of the scores array's indexes. Puzzles solved is
        // 1 from the puzzle above.
        assertEquals("Longest chain -|Moves made -|Fastest level (s) 40|Lines of 7+ 0|Lines of 4 0|Lines of 5-6 0"
                + "|Top score 900|Least time left (s) -|Slowest bonus (s) -|Fastest bonus (s) -|Puzzles solved 1",
                Phone.get(GameScreen2.class, Phone.menu(), "body").toString());
        // all rows fit the page: no scrolling needed
        assertFalse(((Boolean) Phone.get(Display2.class, "scrollable")).booleanValue());
    }

    @Test
    public void helpScrollsWithinItsText() {
        open(5);
        assertEquals(24, Phone.screen());
        short[] lines = (short[]) Phone.get(GameScreen2.class, Phone.menu(), "lines");
        int visible = ((Integer) Phone.get(Display2.class, "visibleLines")).intValue();
        // lines[0] holds the help's line count.
        assertTrue("the help is longer than a page", lines[0] > visible);
        // The scroll position starts at 1, not 0.
        assertEquals(1, scrollPos());
        Phone.press(Phone.DOWN);
        assertTrue(scrollPos() > 1);
        // held down, it stops at the last page; held up, at the first line
        Phone.hold(Phone.DOWN, 1500);
        // Example: 30 lines with 10 visible stop at position 21.
        assertEquals(lines[0] - visible + 1, scrollPos());
        Phone.hold(Phone.UP, 1500);
        assertEquals(1, scrollPos());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(7, Phone.screen());
        // Back returns to the main menu with the cursor still on Help.
        assertEquals(5, Phone.cursor());
    }

    @Test
    public void hintsOffKeepTheFirstLevelsHintAwayAndHintsOnShowIt() {
        Phone.toMainMenu();
        // Options, Hints: off
        Phone.choose(4);
        // Options is item 4, and Hints is item 2 within it. Each choose toggles it.
        Phone.choose(2);
        assertFalse(Display2.isHintsOn());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.startTimedLevel(0, 0, 0);
        Phone.frames(10);
        // Ten frames later the level is still in play, so no hint took over.
        assertEquals(4, Phone.state());
        // Quit to title, Options, Hints: on; the same level opens on its hint
        quitToTitle();
        Phone.choose(4);
        Phone.choose(2);
        assertTrue(Display2.isHintsOn());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(0);
        Phone.press(Phone.FIRE, 3);
        Phone.waitForLoaded();
        Phone.press(Phone.FIRE);
        Phone.waitForState(5);
        // The level opens in state 5 with effect 2, its hint.
        assertEquals(2, ((Integer) Phone.get(Game.class, "activeEffect")).intValue());
        Phone.waitForPlay();
        quitToTitle();
    }

    @Test
    public void optionsToggleAndAreSaved() {
        open(4);
        assertEquals(22, Phone.screen());
        // The sound setting is read first because earlier tests leave it either way.
        boolean sound = Display2.isAudioOn();
        Phone.press(Phone.FIRE);
        assertEquals(!sound, Display2.isAudioOn());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // Both are off only because the earlier hints test, run before this one in name order,
        // left hints on.
        assertFalse(Display2.isVibrationOn());
        assertFalse(Display2.isHintsOn());
        // Each toggle is written to the record at once. Byte 0 is vibration and byte 1 is hints.
        assertEquals(0, record()[0]);
        assertEquals(0, record()[1]);
        Phone.press(Phone.FIRE);
        assertTrue(Display2.isHintsOn());
        assertEquals(1, record()[1]);
    }

    @Test
    public void resetProgressAsksFirst() {
        Phone.start();
        Display2.markBonusLevelWon(0);
        Display2.saveState();
        // byte 6 of the record is the mode-3 progress
        assertEquals(1, record()[6]);
        open(4);
        // Item 3 is the reset. Screen 23 is its question.
        Phone.choose(3);
        assertEquals(23, Phone.screen());
        // No keeps the progress
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(22, Phone.screen());
        assertEquals(1, Display2.getBonusLevelsWon());
        Phone.press(Phone.FIRE);
        // Fire opens the question again, and the left soft key answers Yes.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(22, Phone.screen());
        assertEquals(0, Display2.getBonusLevelsWon());
        assertEquals(0, record()[6]);
    }

    @Test
    public void theExitItemEndsTheMidletAndSaves() {
        // changed without saving: Exit saves it
        Phone.start();
        // This change is not saved, so only Exit can put it into the record.
        Display2.setVibration(!Display2.isVibrationOn());
        final int vibration = Display2.isVibrationOn() ? 1 : 0;
        moveTo(7);
        // the loop ends in the frame that takes the key
        ((GameScreen) Phone.get(GameScreen.class, "instance")).keyPressed(Phone.FIRE);
        Phone.waitFor("the game loop to end", new Phone.Check() {
            public boolean holds() {
                return ((Boolean) Phone.get(SDKMIDlet.class, SDKMIDlet.instance, "finished")).booleanValue();
            }
        });
        // Both the instance's finished flag and the static running flag must show that the loop is
        // over.
        assertFalse(((Boolean) Phone.get(SDKMIDlet.class, "running")).booleanValue());
        assertEquals(vibration, record()[0]);
    }
}
