package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * The pack read through ResourceStream, whose one parked stream the level loader and the sound
 * thread share.
 */
public class ResourceTest {
    @Test
    public void entriesReadWholeFromAnyPointAndWhileTheSoundThreadReadsSounds() throws Exception {
        Phone.start();
        // Pack entry 459 read whole, as the reference for every later read.
        final byte[] lesson = ResourceStream.loadBytes(459);
        // a stream read partly, skipped on, and reset after a close, as SpriteBank.load does
        ResourceStream partly = new ResourceStream(459);
        assertEquals(lesson[0] & 0xFF, partly.read());
        partly.skip(3);
        // One read and a skip of 3 have used 4 bytes.
        assertEquals(lesson.length - 4, partly.available());
        byte[] rest = new byte[lesson.length];
        assertEquals(lesson.length - 4, partly.read(rest));
        assertArrayEquals(Arrays.copyOfRange(lesson, 4, lesson.length), Arrays.copyOf(rest, lesson.length - 4));
        assertEquals(-1, partly.read());
        partly.close();
        // Reset works even after close, and starts again at byte 0.
        partly.reset();
        assertEquals(lesson[0] & 0xFF, partly.read());
        partly.close();
        final boolean[] done = {false};
        // as UpdateThread does when it plays a sound that is not cached yet
        Thread sounds = new Thread() {
            public void run() {
                // Loops over entries 7 to 22 until told to stop, so it keeps competing for the
                // shared stream.
                for (int k = 0; !done[0]; k++) {
                    ResourceStream.loadBytes(7 + k % 16);
                }
            }
        };
        sounds.start();
        try {
            for (int i = 0; i < 3000; i++) {
                // Reading 440 before each 459 means 459 never starts from where its own last read
                // parked the stream.
                ResourceStream.loadBytes(440);
                assertArrayEquals(lesson, ResourceStream.loadBytes(459));
            }
        } finally {
            done[0] = true;
            // Joined, so the reader thread has ended before the next test in this JVM.
            sounds.join();
        }
    }
}
