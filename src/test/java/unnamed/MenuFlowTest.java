package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * From the main menu into a level of each mode and back through the pause menu, as a player goes.
 */
public class MenuFlowTest {
    // pause menu items (Game.bonusIds): Level select and Quit to title
    static final int LEVEL_SELECT = 5, QUIT = 6;

    static void moveTo(int item) {
        for (int i = 0; i < 12 && Phone.cursor() != item; i++) {
            Phone.press(Phone.cursor() < item ? Phone.DOWN : Phone.UP);
        }
    }

    static void choose(int item) {
        moveTo(item);
        Phone.press(Phone.FIRE);
    }

    /** The level started with these selections; plays past its intro, then leaves by pause item. */
    static void playAndLeave(int mode, int region, int level, int difficulty, int pauseItem) {
        assertEquals(2, Phone.phase());
        assertEquals(mode, Display2.getSelectionA());
        assertEquals(region, Display2.getSelectionB());
        assertEquals(level, Display2.getSelectionC());
        assertEquals(difficulty, Display2.getSelectionD());
        assertEquals(mode, Phone.gameInt("mode"));
        // the board builds frame by frame, then the intro and the hints wait for fire; 4 is play
        for (int i = 0; i < 100 && Phone.state() != 4; i++) {
            if (Display2.pendingKeyA == 0) {
                Phone.press(Phone.FIRE);
            }
            Phone.sleep(50);
        }
        assertEquals(4, Phone.state());
        Phone.press(Phone.RIGHT_SOFT);
        for (int i = 0; i < 7 && Phone.gameInt("menuCursor") != pauseItem; i++) {
            Phone.press(Phone.UP);
        }
        Phone.press(Phone.FIRE);
        // confirm
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.phase());
    }

    @Test
    public void eachModeGoesFromTheMenuIntoALevelAndBack() throws Exception {
        Phone.start();
        // frames every 10 ms instead of 83, so the boards build quickly
        Phone.frameDelay(10);
        // mode 1: region 1, Hard, level 2; back to its level list
        choose(0);
        assertEquals(20, Phone.screen());
        choose(0);
        assertEquals(21, Phone.screen());
        choose(2);
        assertEquals(15, Phone.screen());
        choose(1);
        playAndLeave(1, 0, 1, 2, LEVEL_SELECT);
        assertEquals(15, Phone.screen());
        assertEquals(1, Phone.cursor());

        // mode 2: region 2, level 3; quit to the main menu
        Phone.press(Phone.RIGHT_SOFT, 3);
        assertEquals(7, Phone.screen());
        choose(1);
        assertEquals(20, Phone.screen());
        choose(1);
        assertEquals(15, Phone.screen());
        choose(2);
        playAndLeave(2, 1, 2, -1, QUIT);
        assertEquals(7, Phone.screen());
        assertEquals(1, Phone.cursor());

        // mode 3: the first level, the only one open; back to its list
        choose(2);
        assertEquals(17, Phone.screen());
        choose(0);
        playAndLeave(3, 0, 0, -1, LEVEL_SELECT);
        assertEquals(17, Phone.screen());

        // mode 0: board 2; back to the tutorial menu
        Phone.press(Phone.RIGHT_SOFT);
        choose(3);
        assertEquals(8, Phone.screen());
        moveTo(2);
        Phone.press(Phone.RIGHT);
        choose(3);
        playAndLeave(0, 0, 1, -1, LEVEL_SELECT);
        assertEquals(8, Phone.screen());
        assertTrue(Display2.cursorPosA < 0);
    }
}
