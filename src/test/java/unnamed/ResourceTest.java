package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ea.sdk.SDKMIDlet;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The pack read through ResourceStream, and sprite sets loaded by SpriteBank and drawn through
 * TileSet and ImageRenderer onto an lcdui Image. The game loop is paused, as the renderer and the
 * parked pack stream are shared.
 */
public class ResourceTest {
    private static byte[] pack;
    private static int[] offsets;
    private static final int BACK = 0x123456;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        SDKMIDlet.instance.pause();
        Phone.sleep(300);
        // the index and pack file as PackWriter lays them out: one file, 4-byte offsets
        DataInputStream index = new DataInputStream(ResourceTest.class.getResourceAsStream("/index"));
        index.skipBytes(1 + 2 + 1 + 1 + 2 + 4 + 4);
        offsets = new int[Short.reverseBytes(index.readShort()) + 1];
        for (int id = 0; id < offsets.length - 1; id++) {
            offsets[id] = Integer.reverseBytes(index.readInt());
        }
        InputStream in = ResourceTest.class.getResourceAsStream("/df0_0");
        pack = in.readAllBytes();
        offsets[offsets.length - 1] = pack.length;
    }

    private static byte[] entry(int id) {
        return Arrays.copyOfRange(pack, offsets[id], offsets[id + 1]);
    }

    /** A mutable image with a renderer on it, set as the one TileSet and the text calls draw on. */
    private static Image canvas(int w, int h) {
        Image image = Image.createImage(w, h);
        ImageRenderer renderer = BitmapFactory.createScene();
        renderer.target = image.getGraphics();
        renderer.paint(0, 0, w, h);
        renderer.setColor(BACK);
        renderer.fillRect(0, 0, w, h);
        TileSet.setRenderer(renderer);
        return image;
    }

    private static int inked(Image image, int x0, int x1) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        int n = 0;
        for (int i = 0; i < rgb.length; i++) {
            int x = i % image.getWidth();
            if (x >= x0 && x < x1 && (rgb[i] & 0xFFFFFF) != BACK) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void theDigitSetIsLoadedAndDisplay2DrawsANumberWithIt() {
        SpriteBank.release(19);
        SpriteBank.load(19);
        TileSet digits = SpriteBank.sprites[19];
        assertNotNull(digits);
        Image image = canvas(80, 30);
        Display2.drawNumber(407, 2, 4);
        // each digit advances by its glyph width and leaves ink in its own columns
        int x = 2;
        for (int d : new int[] {4, 0, 7}) {
            int w = digits.widths[d] & 0xFF;
            assertTrue("digit " + d, inked(image, x, x + w) > 0);
            x += w;
        }
        assertEquals(0, inked(image, x + 1, 80));
    }

    @Test
    public void entriesReadInAnyOrderUpToTheEndOfThePack() throws Exception {
        int last = offsets.length - 2;
        // backwards, forwards past a partly read entry, then the last id, which runs to the end
        for (int id : new int[] {466, 235, 0, 1, 233, 23, 24, last}) {
            assertArrayEquals("id " + id, entry(id), ResourceStream.loadBytes(id));
            ResourceStream partly = new ResourceStream(id);
            partly.read();
            partly.close();
        }
        ResourceStream tail = new ResourceStream(last);
        byte[] all = new byte[entry(last).length + 10];
        assertEquals(all.length - 10, tail.read(all));
        assertEquals(-1, tail.read());
        assertEquals(-1, tail.read(all));
        assertEquals(0, tail.available());
        // reset starts the entry again, after a close as SpriteBank.load does it
        tail.close();
        tail.reset();
        assertEquals(entry(last)[0] & 0xFF, tail.read());
        tail.skip(3);
        assertEquals(entry(last).length - 4, tail.available());
        tail.close();
        assertArrayEquals(entry(last - 1), ResourceStream.loadBytes(last - 1));
    }

    @Test
    public void aSetIsReadOnceAndCanBeReleasedAndReadAgain() {
        SpriteBank.load(33);
        TileSet cells = SpriteBank.sprites[33];
        SpriteBank.load(33);
        assertTrue(cells == SpriteBank.sprites[33]);
        SpriteBank.release(33);
        assertNull(SpriteBank.sprites[33]);
        SpriteBank.release(33);
        SpriteBank.load(33);
        Image image = canvas(30, 30);
        SpriteBank.sprites[33].drawSeq(0, 4, 4, 0);
        assertTrue(inked(image, 0, 30) > 0);
    }
}
