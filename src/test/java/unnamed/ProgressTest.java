package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Progress kept across a restart: Display2.saveState writes the 260-byte record, and Display2.init,
 * which GameScreen.init runs at each start, reads it back.
 */
public class ProgressTest {
    /**
     * Starts the game again on the same phone: a new Display2 on the canvas, init() reading the
     * record. The record's read position starts at 0, as in a newly loaded class.
     */
    static void restart() {
        try {
            Field pos = Display2.class.getDeclaredField("bufferPos");
            pos.setAccessible(true);
            pos.setInt(null, 0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        new Display2((GameScreen) Phone.get(GameScreen.class, "instance")).init();
        Phone.start();
    }

    /** From the main menu (or a screen below it), opens Options and moves to item. */
    static void options(int item) {
        Phone.start();
        for (int i = 0; i < 3 && Phone.screen() != 7; i++) {
            Phone.press(Phone.RIGHT_SOFT);
        }
        for (int i = 0; i < 8 && Phone.cursor() != 4; i++) {
            Phone.press(Phone.cursor() < 4 ? Phone.DOWN : Phone.UP);
        }
        Phone.press(Phone.FIRE);
        assertEquals(22, Phone.screen());
        Phone.press(Phone.DOWN, item);
    }

    @Test
    public void optionsAndProgressSurviveARestart() {
        Phone.start();
        final boolean vibration = Display2.getFlagNine();
        final boolean hints = Display2.getFlagThree();
        options(1);
        Phone.press(Phone.FIRE);
        // what a level end records: a rating, a region opened, a mode-3 level, best scores ...
        Display2.setRegionRating(1, 2, 0, (short)3);
        Display2.setAdventureRating(4, (short)2);
        Display2.markGroup(0, -1, 0);
        Display2.setBitAt(4, 5, 2);
        Display2.setRegionBits(3, 2);
        Display2.raiseLives(Display2.getRemainingLives());
        final int lives = Display2.getRemainingLives();
        Display2.setBonusCounter(77);
        final int[] scores = new int[11];
        Arrays.fill(scores, -1);
        scores[0] = 4321;
        scores[10] = 9;
        Display2.updateBestScores(scores);
        Display2.setFlagValue(2, false);
        Display2.setFlagBit(3);
        final byte[] saved = BitmapFactory.loadRecord(1);

        restart();
        assertEquals(!vibration, Display2.getFlagNine());
        assertEquals(hints, Display2.getFlagThree());
        assertEquals(3, Display2.getRegionRating(1, 2, 0));
        assertEquals(2, Display2.getAdventureRating(4));
        assertTrue(Display2.hasUnlockedBit(1));
        assertTrue(Display2.hasBitAt(4, 5, 2));
        assertTrue(Display2.hasRegionBit(3, 2));
        assertEquals(lives, Display2.getRemainingLives());
        assertEquals(77, Display2.getBonusCounter());
        assertEquals(4321, Display2.bestScores[0]);
        assertEquals(9, Display2.bestScores[10]);
        assertTrue(Display2.isFlagValueSet(2, false));
        assertTrue(Display2.hasFlagBit(3));
        // every field was read back where saveState wrote it: saving again gives the same record
        Display2.saveState();
        assertEquals(260, saved.length);
        assertArrayEquals(saved, BitmapFactory.loadRecord(1));
    }

    @Test
    public void resetFromOptionsClearsProgressForTheNextStartButKeepsOptions() {
        Phone.start();
        Display2.setFlagThree(false);
        Display2.setRegionRating(0, 0, 0, (short)4);
        Display2.markGroup(0, -1, 0);
        final int[] scores = new int[11];
        Arrays.fill(scores, 50);
        Display2.updateBestScores(scores);
        Display2.saveState();
        options(3);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT_SOFT);

        restart();
        assertFalse(Display2.getFlagThree());
        assertEquals(0, Display2.getRegionRating(0, 0, 0));
        assertTrue(Display2.hasUnlockedBit(0));
        assertFalse(Display2.hasUnlockedBit(1));
        assertEquals(-1, Display2.bestScores[0]);
    }

    @Test
    public void aMissingRecordIsWrittenWithDefaultsAndAShortOneIsPaddedWithZeros() throws Exception {
        Phone.start();
        RecordStore.deleteRecordStore("save");
        restart();
        assertTrue(Display2.getFlagNine());
        assertTrue(Display2.getFlagThree());
        assertEquals(-1, Display2.bestScores[0]);
        assertTrue(Display2.hasUnlockedBit(0));
        assertFalse(BitmapFactory.hasRecord(1));
        assertEquals(1, BitmapFactory.loadRecord(1)[0]);

        // a record cut after the mode-3 progress byte: the fields after it read as 0
        BitmapFactory.saveRecord(1, new byte[] {0, 1, 0, 0, 0, 0, 5});
        restart();
        assertFalse(Display2.getFlagNine());
        assertTrue(Display2.getFlagThree());
        assertEquals(5, Display2.getRemainingLives());
        assertEquals(0, Display2.bestScores[0]);
        // the whole record is written again at the next save
        Display2.setRegionRating(4, 7, 2, (short)5);
        Display2.saveState();
        assertEquals(260, BitmapFactory.loadRecord(1).length);
        restart();
        assertEquals(5, Display2.getRegionRating(4, 7, 2));
    }
}
