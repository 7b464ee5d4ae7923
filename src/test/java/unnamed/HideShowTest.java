package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ea.sdk.SDKMIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The phone hiding and showing the game: GameScreen.hideNotify/showNotify, and the MIDlet's
 * pauseApp/startApp, which MicroEmulator calls when its window is minimised and restored. A hidden
 * game pauses its level (state 4 to the pause menu, state 6), stops the sound and its clock.
 * The tests run in name order: the MIDlet's pause is tried on the main menu, before the level starts.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HideShowTest {
    static long lastFrame() {
        // The frame time is read by reflection. An unchanged value shows that no frame ran.
        return ((Long) Phone.get(Display2.class, "lastFrameTime")).longValue();
    }

    @Test
    public void hidingALevelPausesItAndStopsItsSoundShowingResumes() {
        Phone.start();
        Phone.startLesson();
        Display2.playSound((short)5, -1);
        // The test waits until the sound is actually playing, so the stop after hiding is tested
        // on a live sound.
        Phone.waitForTrack(12);

        final GameScreen screen = (GameScreen) Phone.get(GameScreen.class, "instance");
        screen.hideNotify();
        assertTrue(SDKMIDlet.instance.paused);
        assertEquals(6, Phone.state());
        assertEquals(-1, SoundTrack.getInstance().currentId);
        // no frame runs while hidden
        final long frame = lastFrame();
        Phone.sleep(400);
        assertEquals(frame, lastFrame());

        screen.showNotify();
        assertFalse(SDKMIDlet.instance.paused);
        // One frame runs so the shown game takes keys again before the press.
        Phone.frames(1);
        // the pause menu's back key returns to the level
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(4, Phone.state());
    }

    @Test
    public void appPauseStopsSoundAndTheGameClockAndStartAppOnlyResumes() throws Exception {
        Phone.start();
        // playSound lets only an equal or higher priority replace a busy sound, so anything left
        // from an earlier test is stopped first.
        Display2.stopSound();
        Display2.playSound((short)10, -1);
        Phone.waitForTrack(17);
        // startApp adds the pause length to pausedMillis, so the value before the pause is kept
        // for comparison.
        final long paused = SDKMIDlet.instance.pausedMillis;

        MIDletBridge.getMIDletAccess(SDKMIDlet.instance).pauseApp();
        assertTrue(SDKMIDlet.instance.paused);
        assertEquals(-1, SoundTrack.getInstance().currentId);
        // The final check needs at least these 600 ms to have been added.
        Phone.sleep(600);
        MIDletBridge.getMIDletAccess(SDKMIDlet.instance).startApp();
        assertFalse(SDKMIDlet.instance.paused);
        // the game time skips the pause
        assertTrue(SDKMIDlet.instance.pausedMillis - paused >= 600);
    }
}
