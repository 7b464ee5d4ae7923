package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Sound requests: Display2.playSound queues a sound in SoundDriver, its UpdateThread hands it to
 * the shared SoundTrack (a PlayerTrack), which makes an MMAPI player for it. This host has no audio
 * line, so MicroEmulator's MIDI player cannot open its sequencer (it logs why) and plays silently.
 * The first test needs the main menu's tune, so the tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {
    static SoundTrack track() {
        return SoundTrack.getInstance();
    }

    @Test
    public void menuTuneReachesThePlayerAndSoundOffKeepsItStopped() {
        Phone.start();
        // the main menu asks for its tune, sound 7, looped
        Phone.waitForTrack(7);
        assertEquals(7, SoundDriver.instance.currentId);
        assertTrue(track().getCurrentPlayer() instanceof Player);
        // Options, Sound: off
        Phone.press(Phone.UP, 4);
        Phone.press(Phone.FIRE);
        assertEquals(22, Phone.screen());
        // The first Options item toggles sound, and the toggle runs at once.
        Phone.press(Phone.FIRE);
        assertFalse(Display2.isAudioOn());
        assertEquals(-1, track().currentId);
        assertNull(track().getCurrentPlayer());
        // a request while off reaches the sound thread, and nothing plays
        Display2.playSound((short)5, 1);
        Phone.waitFor("the sound thread to take the request", new Phone.Check() {
            public boolean holds() {
                return SoundDriver.instance.currentId == 12;
            }
        });
        assertEquals(-1, track().currentId);
        // Sound: on, which plays sound 19
        Phone.press(Phone.FIRE);
        assertTrue(Display2.isAudioOn());
        Phone.waitForTrack(19);
    }

    @Test
    public void playingSoundDropsRequestsOfLowerPriority() {
        Phone.start();
        Display2.setAudio(true);
        // request 5 is sound 12 of priority 2, looped so that it plays until stopped
        Display2.playSound((short)5, -1);
        Phone.waitForTrack(12);
        // request 1 (sound 8, priority 0) is dropped, and request 5 again does not restart it
        Display2.playSound((short)1, 1);
        // A dropped request never reaches the queue, so there is nothing to wait for.
        assertEquals(-1, SoundDriver.instance.pendingId);
        Display2.playSound((short)5, 1);
        assertEquals(-1, SoundDriver.instance.pendingId);
        // request 10 (sound 17, priority 2) replaces it
        Display2.playSound((short)10, 1);
        Phone.waitForTrack(17);
        // once stopped, any request plays
        Display2.stopSound();
        Display2.playSound((short)1, 1);
        Phone.waitForTrack(8);
    }

    @Test
    public void soundThreadSurvivesDataThatGivesNoPlayer() {
        Phone.start();
        Display2.setAudio(true);
        Display2.stopSound();
        // pack id 233 is the text table: no player can be made of it
        Display2.loopSound(233);
        Phone.waitFor("the sound thread to take the request", new Phone.Check() {
            public boolean holds() {
                return SoundDriver.instance.currentId == 233;
            }
        });
        // The failed start leaves the track empty. The next request shows the sound thread still
        // runs.
        assertNull(track().getCurrentPlayer());
        assertEquals(-1, track().currentId);
        Display2.playSound((short)10, 1);
        Phone.waitForTrack(17);
    }

    @Test
    public void theSoundThreadPlaysNextARequestMadeWhileItStartsAnother() {
        Phone.start();
        Display2.setAudio(true);
        Display2.stopSound();
        // sound 20 is not read from the pack yet: the sound thread waits for the pack's lock
        // while it starts it, and sound 21 is asked for meanwhile
        synchronized (ResourceStream.class) {
            Display2.loopSound(20);
            Phone.waitFor("the sound thread to read the pack", new Phone.Check() {
                public boolean holds() {
                    for (Thread t : Thread.getAllStackTraces().keySet()) {
                        // Any UpdateThread that is BLOCKED counts as having reached the read.
                        if (t instanceof UpdateThread && t.getState() == Thread.State.BLOCKED) {
                            return true;
                        }
                    }
                    return false;
                }
            });
            Display2.loopSound(21);
        }
        // Once the lock is released, the track must end on 21, not stay on 20.
        Phone.waitForTrack(21);
    }
}
