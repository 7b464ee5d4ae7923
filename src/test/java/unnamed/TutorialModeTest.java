package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Mode 0, the tutorial boards: the main menu's Tutorial (GameScreen2 screen 8) chooses a goal (the
 * lesson), a target and a board, and Start loads them through Display2.startPhaseTwoShort and
 * Game.loadLevel. The lessons are the records "tutorial T" of src/main/data/levels.txt.
 */
public class TutorialModeTest {
    @Before
    public void fromTheMainMenuWithNoProgress() {
        PuzzleModeTest.toMainMenu();
    }

    @Test
    public void aLessonChosenInTheTutorialMenuIsPlayedToItsEndAndHandsBackToThatMenu() {
        // Tutorial; the cursor opens on Start: up to Goal, lesson 1; Target 2; Board 3 (the
        // choices are shown counted from 1)
        Phone.press(Phone.DOWN, 3);
        Phone.press(Phone.FIRE);
        assertEquals(8, Phone.screen());
        assertEquals(3, Phone.cursor());
        Phone.press(Phone.UP, 3);
        choose("goal", 0);
        Phone.press(Phone.DOWN);
        choose("target", 1);
        Phone.press(Phone.DOWN);
        choose("board", 2);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForLoaded();
        // lesson 1 is goal type 0 (gild, kinds kept) on board 3, with the second value of its step
        assertEquals(0, Phone.gameInt("mode"));
        assertEquals(0, Phone.gameInt("activeMode"));
        assertEquals(7, Phone.gameInt("rowCount"));
        assertEquals(7, Phone.gameInt("columnCount"));
        assertEquals(152, Phone.gameInt("moveCount"));
        Phone.press(Phone.FIRE);
        Phone.waitForPlay();
        // every tile of the board but those of the next match already gold: one match of the keys ends it
        for (Unit[] row : cells()) {
            for (Unit cell : row) {
                if (cell.type != -1) {
                    cell.type = 6;
                }
            }
        }
        matchWithTheKeys();
        Phone.waitForState(9);
        assertEquals(0, Phone.gameInt("activeSlot"));
        assertEquals(8, Display2.cursorPosA);
        // the results count up, then a key hands back to the tutorial menu, on Start
        Phone.waitFor("the results", new Phone.Check() {
            public boolean holds() {
                Phone.press(Phone.FIRE);
                return Phone.phase() == 1;
            }
        }, 20000);
        assertEquals(8, Phone.screen());
        assertEquals(3, Phone.cursor());
    }

    @Test
    public void whenTimeRunsOutTheLessonIsRetriedOrLeftForTheTutorialMenu() {
        startLesson();
        Game first = Phone.game();
        // 300 s; the level's clock runs at a third of the frame time
        Phone.advanceClock(1000000);
        Phone.waitForState(17);
        assertEquals(1, Phone.gameInt("activeSlot"));
        // fire retries: the same lesson loads again
        Phone.press(Phone.FIRE);
        Phone.waitForLoaded();
        assertTrue(Phone.game() == first);
        Phone.press(Phone.FIRE);
        Phone.waitForPlay();
        Phone.advanceClock(1000000);
        Phone.waitForState(17);
        // the right soft key leaves for the tutorial menu
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(8);
    }

    @Test
    public void eachGoalReadsItsOwnStepOfTheBoardRecordAndTheTargetPicksItsValue() {
        Phone.start();
        // tutorial T: step 0 "5 6 7", 1 "500 1000 1500", 2 "10 15 20", 3 "10 15 20"
        int[][] values = {{5, 6, 7}, {500, 1000, 1500}, {10, 15, 20}, {10, 15, 20}};
        for (int board = 0; board < 4; board++) {
            for (int goal = 0; goal < 4; goal++) {
                for (int target = 0; target < 3; target++) {
                    Game game = new Game();
                    game.loadLevel((byte) 0, (byte) goal, (byte) target, (byte) board);
                    assertEquals(values[goal][target], ((Integer) Phone.get(Game.class, game, "animEnd")).intValue());
                    assertEquals(152 + goal, ((Integer) Phone.get(Game.class, game, "moveCount")).intValue());
                }
            }
        }
    }

    @Test
    public void levelRecordsReadWholeWhileTheSoundThreadReadsSounds() throws Exception {
        Phone.start();
        final byte[] lesson = ResourceStream.loadBytes(459);
        final boolean[] done = {false};
        // as UpdateThread does when it plays a sound that is not cached yet
        Thread sounds = new Thread() {
            public void run() {
                for (int k = 0; !done[0]; k++) {
                    ResourceStream.loadBytes(7 + k % 16);
                }
            }
        };
        sounds.start();
        try {
            for (int i = 0; i < 3000; i++) {
                ResourceStream.loadBytes(440);
                assertArrayEquals(lesson, ResourceStream.loadBytes(459));
            }
        } finally {
            done[0] = true;
            sounds.join();
        }
    }

    /** Right on the tutorial menu's line until its choice (kept by GameScreen2) is value. */
    private static void choose(String choice, int value) {
        for (int i = 0; i < 4 && ((Integer) Phone.get(GameScreen2.class, choice)).intValue() != value; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals(value, ((Integer) Phone.get(GameScreen2.class, choice)).intValue());
    }

    /** Tutorial, Start with the choices it has, the intro dismissed. */
    static void startLesson() {
        Phone.press(Phone.DOWN, 3);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitForLoaded();
        Phone.press(Phone.FIRE);
        Phone.waitForPlay();
    }

    /** Walks the cursor to the first move the game knows of, selects it and swaps. */
    static void matchWithTheKeys() {
        int move = ((int[]) Phone.get(Game.class, Phone.game(), "candidateMoves"))[0];
        int dir = move >> 8 & 15;
        int row = move >> 4 & 15;
        int col = move & 15;
        while (Phone.gameInt("cursorRow") != row) {
            Phone.press(Phone.gameInt("cursorRow") < row ? Phone.DOWN : Phone.UP);
        }
        while (Phone.gameInt("cursorCol") != col) {
            Phone.press(Phone.gameInt("cursorCol") < col ? Phone.RIGHT : Phone.LEFT);
        }
        Phone.press(Phone.FIRE);
        Phone.press((dir & 1) != 0 ? Phone.UP : (dir & 2) != 0 ? Phone.DOWN : (dir & 4) != 0 ? Phone.RIGHT : Phone.LEFT);
    }

    static Unit[][] cells() {
        return (Unit[][]) Phone.get(Game.class, Phone.game(), "cells");
    }
}
