package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Mode 0, the tutorial boards: the main menu's Tutorial (GameScreen2 screen 8) chooses a goal (the
 * lesson), a target and a board, and Start loads them through Display2.startTutorial and
 * Game.loadLevel. The lessons are the records "tutorial T" of src/main/data/levels.txt.
 */
public class TutorialModeTest {
    @Test
    public void everyGoalIsPlayedToItsEndAndHandsBackToTheTutorialMenu() {
        Phone.toMainMenu();
        // Tutorial; the cursor opens on Start
        Phone.choose(3);
        Phone.waitForScreen(8);
        assertEquals(3, Phone.cursor());
        // every match wins (the hidden menu's One Move Win), so each lesson ends at its first move
        Phone.set(Game.class, null, "oneMoveWin", Boolean.TRUE);
        // Game.tutorialGoalTypes: goal (lesson) 1 gilds, 2 hits marked tiles, 3 counts moves, 4 races
        int[] goalTypes = {0, 1, 6, 3};
        for (int goal = 0; goal < 4; goal++) {
            // Goal and Board (the choices are shown counted from 1) on the same number, Start
            Phone.press(Phone.UP, 3);
            choose("goal", goal);
            Phone.press(Phone.DOWN, 2);
            choose("board", goal);
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE);
            Phone.waitForLoaded();
            assertEquals(0, Phone.gameInt("mode"));
            assertEquals(goalTypes[goal], Phone.gameInt("goalType"));
            // Lesson text ids run on from 152, so goal 3 shows text 155.
            assertEquals(152 + goal, Phone.gameInt("objectiveTextId"));
            Phone.press(Phone.FIRE);
            Phone.waitForPlay();
            // frames of play and of the pause menu draw without a throw
            Phone.draw(3);
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitForState(6);
            Phone.draw(3);
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitForPlay();
            if (goal == 2) {
                // each move counts, and the marked tiles open in the share the count has of the target
                Phone.set(Game.class, null, "oneMoveWin", Boolean.FALSE);
                int moves = 0;
                do {
                    Phone.match();
                    assertEquals(++moves, Phone.gameInt("movesMade"));
                } while (moves * Phone.gameInt("markedTiles") < Phone.gameInt("goalCount"));
                Phone.waitFor("a marked tile open", new Phone.Check() {
                    public boolean holds() {
                        return Phone.gameInt("openedMarkedTiles") >= 1;
                    }
                });
                // One Move Win goes back on so the next match ends this lesson too.
                Phone.set(Game.class, null, "oneMoveWin", Boolean.TRUE);
            }
            Phone.match();
            Phone.waitForState(9);
            assertEquals(0, Phone.gameInt("bannerIndex"));
            assertEquals(8, Display2.requestedScreen);
            // the results count up, then a key hands back to the tutorial menu, on Start
            Phone.waitFor("the results", new Phone.Check() {
                public boolean holds() {
                    // Each poll presses a key, which moves the count-up on until the phase is 1.
                    Phone.press(Phone.FIRE);
                    return Phone.phase() == 1;
                }
            });
            Phone.waitForScreen(8);
            assertEquals(3, Phone.cursor());
        }
        // The flag is static, so it is cleared for the tests that follow.
        Phone.set(Game.class, null, "oneMoveWin", Boolean.FALSE);
    }

    /** Right on the tutorial menu's line until its choice (kept by GameScreen2) is value. */
    private static void choose(String choice, int value) {
        // At most four presses, so a choice that never reaches value fails the assertion below
        // instead of looping forever.
        for (int i = 0; i < 4 && ((Integer) Phone.get(GameScreen2.class, choice)).intValue() != value; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals(value, ((Integer) Phone.get(GameScreen2.class, choice)).intValue());
    }
}
