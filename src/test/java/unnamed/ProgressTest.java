package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
        // init reads the record from bufferPos. Without this reset, init would go on from where
        // the last read stopped.
        Phone.set(Display2.class, null, "bufferPos", Integer.valueOf(0));
        // A new Display2 on the canvas already running, not a new MIDlet.
        new Display2((GameScreen) Phone.get(GameScreen.class, "instance")).init();
        Phone.start();
    }

    @Test
    public void optionsAndProgressSurviveARestart() {
        Phone.start();
        // Options, Vibration: off
        MainMenuTest.open(4);
        Phone.choose(1);
        // what a level end records: a rating, a region opened, a mode-3 level, best scores ...
        Display2.setRegionRating(1, 2, 0, (short)3);
        Display2.setBonusRating(4, (short)2);
        Display2.markRegionCleared(0, -1, 0);
        Display2.markLevelCleared(4, 5, 2);
        Display2.setPuzzleSolved(3, 2);
        // Marks the next bonus level as won. Its index is the count of levels won so far.
        Display2.markBonusLevelWon(Display2.getBonusLevelsWon());
        final int lives = Display2.getBonusLevelsWon();
        Display2.setCoins(77);
        final int[] scores = new int[11];
        Arrays.fill(scores, -1);
        scores[0] = 4321;
        scores[10] = 9;
        Display2.updateBestScores(scores);
        Display2.setModeFlag(2, false);
        Display2.setFlagBit(3);
        // Record 1 as saveState left it, before the restart.
        final byte[] saved = BitmapFactory.loadRecord(1);

        restart();
        assertFalse(Display2.isVibrationOn());
        // every field was read back where saveState wrote it: saving again gives the same record
        Display2.saveState();
        assertEquals(260, saved.length);
        assertArrayEquals(saved, BitmapFactory.loadRecord(1));
    }

    @Test
    public void aMissingRecordIsWrittenWithDefaults() throws Exception {
        Phone.start();
        // With no "save" store, init has to create the record from the defaults.
        RecordStore.deleteRecordStore("save");
        restart();
        assertTrue(Display2.isVibrationOn());
        assertTrue(Display2.isHintsOn());
        assertEquals(-1, Display2.bestScores[0]);
        assertTrue(Display2.isRegionOpen(0));
    }
}
