package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ea.sdk.SDKMIDlet;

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
        Phone.start();
        for (int i = 0; i < 3 && Phone.screen() != 7; i++) {
            Phone.press(Phone.RIGHT_SOFT);
        }
        assertEquals(7, Phone.screen());
        moveTo(item);
        Phone.press(Phone.FIRE);
    }

    static void moveTo(int item) {
        for (int i = 0; i < 8 && Phone.cursor() != item; i++) {
            Phone.press(Phone.cursor() < item ? Phone.DOWN : Phone.UP);
        }
    }

    static int scrollPos() {
        return ((Integer) Phone.get(Display2.class, "scrollPos")).intValue();
    }

    /** The saved record, as Display2.init reads it at the next start. */
    static byte[] record() {
        return BitmapFactory.loadRecord(1);
    }

    @Test
    public void bestScoresShowOneLabelledRowPerEntry() {
        Phone.start();
        int[] scores = new int[11];
        java.util.Arrays.fill(scores, -1);
        scores[0] = 4321;
        Display2.updateBestScores(scores);
        open(6);
        assertEquals(25, Phone.screen());
        String[] rows = Phone.get(GameScreen2.class, Phone.menu(), "body").toString().split("\\|");
        assertEquals(11, rows.length);
        assertEquals("Score 4321", rows[0]);
        assertEquals("Coins -", rows[10]);
        // all rows fit the page: no scrolling needed
        assertFalse(((Boolean) Phone.get(Display2.class, "scrollable")).booleanValue());
    }

    @Test
    public void helpScrollsWithinItsText() {
        open(5);
        assertEquals(24, Phone.screen());
        short[] lines = (short[]) Phone.get(GameScreen2.class, Phone.menu(), "lines");
        int visible = ((Integer) Phone.get(Display2.class, "visibleLines")).intValue();
        assertTrue("the help is longer than a page", lines[0] > visible);
        assertEquals(1, scrollPos());
        Phone.press(Phone.DOWN);
        assertTrue(scrollPos() > 1);
        // held down, it stops at the last page; held up, at the first line
        Phone.hold(Phone.DOWN, 1500);
        assertEquals(lines[0] - visible + 1, scrollPos());
        Phone.hold(Phone.UP, 1500);
        assertEquals(1, scrollPos());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(7, Phone.screen());
        assertEquals(5, Phone.cursor());
    }

    @Test
    public void optionsToggleAndAreSaved() {
        open(4);
        assertEquals(22, Phone.screen());
        boolean sound = Display2.isAudioOn();
        Phone.press(Phone.FIRE);
        assertEquals(!sound, Display2.isAudioOn());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertFalse(Display2.getFlagNine());
        assertFalse(Display2.getFlagThree());
        assertEquals(0, record()[0]);
        assertEquals(0, record()[1]);
        Phone.press(Phone.FIRE);
        assertTrue(Display2.getFlagThree());
        assertEquals(1, record()[1]);
    }

    @Test
    public void resetProgressAsksFirst() {
        Phone.start();
        Display2.raiseLives(0);
        Display2.saveState();
        // byte 6 of the record is the mode-3 progress
        assertEquals(1, record()[6]);
        open(4);
        moveTo(3);
        Phone.press(Phone.FIRE);
        assertEquals(23, Phone.screen());
        // No keeps the progress
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(22, Phone.screen());
        assertEquals(1, Display2.getRemainingLives());
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(22, Phone.screen());
        assertEquals(0, Display2.getRemainingLives());
        assertEquals(0, record()[6]);
    }

    @Test
    public void theExitItemEndsTheMidletAndSaves() {
        // changed without saving: Exit saves it
        Phone.start();
        Display2.setFlagNine(!Display2.getFlagNine());
        final int vibration = Display2.getFlagNine() ? 1 : 0;
        open(7);
        Phone.waitFor("the game loop to end", new Phone.Check() {
            public boolean holds() {
                return ((Boolean) Phone.get(SDKMIDlet.class, SDKMIDlet.instance, "finished")).booleanValue();
            }
        }, 5000);
        assertFalse(((Boolean) Phone.get(SDKMIDlet.class, "running")).booleanValue());
        assertEquals(vibration, record()[0]);
    }
}
