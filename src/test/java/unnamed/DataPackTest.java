package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ea.sdk.SDKMIDlet;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.sound.midi.MidiSystem;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Walks every id the code reads through its own reader: pack entries through ResourceStream, fonts
 * as Display2.loadSprites made them, sounds, sprite sets through SpriteBank (every tile and sequence
 * drawn), the texts the code and GameScreen2 load, and every level through Game's loader to its
 * last step. The game loop is paused while the walk runs.
 */
public class DataPackTest {
    private static Class font;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        SDKMIDlet.instance.pause();
        Phone.sleep(300);
        font = Class.forName("unnamed.BitmapFactory$BitmapFont");
    }

    private static int num(Class owner, Object target, String name) {
        return ((Number) Phone.get(owner, target, name)).intValue();
    }

    private static void set(Object target, String name, int value) throws Exception {
        Field f = Game.class.getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(target, value);
    }

    /** Text id must be there, drawable in the fonts, with as many '%' as its caller fills. */
    private static void text(int id, int placeholders) {
        Object f = Display2.cachedSprites[0];
        int first = num(font, f, "firstChar"), count = num(font, f, "count");
        String s = BitmapFactory.loadLabel(id, null).toString();
        assertTrue("text " + id + " is missing", s.length() > 0);
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            assertTrue("text " + id + ": '" + c + "' has no glyph", c >= first && c < first + count);
            n += c == '%' ? 1 : 0;
        }
        assertEquals("placeholders in text " + id, placeholders, n);
        assertTrue(BitmapFactory.wrapText(new Label(s), f, LayoutConstants.panelWidth - 10, (short) '|')[0] > 0);
    }

    @Test
    public void everyPackIdHoldsWhatItsReaderTakes() throws Exception {
        for (int id = 0; id <= 466; id++) {
            byte[] b = ResourceStream.loadBytes(id);
            assertNotNull("id " + id, b);
            assertTrue("id " + id + " is empty", b.length > 0 || (id >= 23 + SpriteBank.SLOT_COUNT && id < 235 && id != 233));
        }
        // fonts 0-3 from ids 0-6: a glyph image and a glyph for every printable character
        for (int i = 0; i < 4; i++) {
            Object f = Display2.cachedSprites[i];
            assertNotNull("font " + i, ((Bitmap) Phone.get(font, f, "glyphs")).image);
            assertTrue(num(font, f, "height") > 0 && num(font, f, "firstChar") <= ' ' && num(font, f, "firstChar") + num(font, f, "count") > '~');
        }
        // sounds 7-22: SoundTrack gives 'M' data to the MIDI player
        for (int id = 7; id <= 22; id++) {
            byte[] b = ResourceStream.loadBytes(id);
            assertEquals("sound " + id, 'M', b[0]);
            assertTrue("sound " + id, MidiSystem.getSequence(new ByteArrayInputStream(b)).getTracks().length > 0);
        }
        // sprite sets: every tile and every step of every sequence draws
        Image image = Image.createImage(64, 64);
        ImageRenderer renderer = BitmapFactory.createScene();
        renderer.target = image.getGraphics();
        renderer.paint(0, 0, 64, 64);
        TileSet.setRenderer(renderer);
        for (int slot = 0; slot < SpriteBank.SLOT_COUNT; slot++) {
            SpriteBank.load(slot);
            TileSet set = SpriteBank.sprites[slot];
            assertNotNull("sprite set " + slot, set);
            try {
                for (int t = 0; t < num(TileSet.class, set, "tileCount"); t++) {
                    set.drawSeq(t, 20, 20, 0);
                }
                short[] seqStart = (short[]) Phone.get(TileSet.class, set, "seqStart");
                for (int q = 0; q + 1 < seqStart.length; q++) {
                    for (int k = 0; k < seqStart[q + 1] - seqStart[q]; k++) {
                        set.drawSeqPiece(q, k, 20, 20);
                    }
                }
            } catch (RuntimeException e) {
                throw new AssertionError("sprite set " + slot, e);
            }
        }
    }

    @Test
    public void everyTextTheCodeLoadsIsThere() {
        Game game = new Game();
        int[][] tables = {Game.labelIds, (int[]) Phone.get(Game.class, "musicIdTable"), (int[]) Phone.get(Game.class, "bonusIds"),
                (int[]) Phone.get(Game.class, game, "menuLabels"), (int[]) Phone.get(Game.class, game, "bitMasks")};
        for (int[] ids : tables) {
            for (int id : ids) {
                text(id, 0);
            }
        }
        for (short id : (short[]) Phone.get(Game.class, game, "pieceOffsets")) {
            text(id, 0);
        }
        for (short id : (short[]) Phone.get(Game.class, game, "bonusTable")) {
            if (id > 0) {
                text(id, id == 597 ? 1 : 0);
            }
        }
        // level titles: a base per region plus the level, as Game.setState(2) loads them
        int[] titles = {540, 546, 553, 560, 567};
        for (int r = 0; r < 5; r++) {
            for (int l = 0; l < Math.max(Display2.getRegionLimit(r, 1), Display2.getRegionLimit(r, 2)); l++) {
                text(titles[r] + l, 0);
            }
        }
        // literal ids of Game and Display2, then GameScreen2's 620-657
        int[] literal = {6, 9, 10, 13, 14, 15, 23, 24, 26, 27, 36, 40, 41, 42, 47, 49, 50, 57, 58, 60, 61, 431, 436, 446, 451, 452, 453, 454,
                455, 456, 457, 458, 459, 460, 461, 462, 464, 474, 475, 477, 484, 486, 487, 488, 516, 517, 522, 523, 524, 530, 531, 532,
                576, 577, 578, 579, 580, 581, 582, 583, 585, 586, 588, 592, 594, 595, 598, 599, 600, 602, 603, 611, 612, 613, 614, 615};
        for (int id : literal) {
            text(id, 0);
        }
        int[][] filled = {{37, 1}, {59, 2}, {591, 2}, {593, 2}, {525, 1}, {526, 1}, {527, 1}, {528, 1}, {529, 1}, {584, 2}, {587, 2},
                {605, 2}, {606, 2}, {630, 1}, {636, 1}, {639, 1}, {642, 1}, {643, 1}, {644, 1}, {647, 2}, {648, 1}, {650, 1}};
        for (int[] f : filled) {
            text(f[0], f[1]);
        }
        for (int id = 620; id <= 657; id++) {
            boolean fill = false;
            for (int[] f : filled) {
                fill |= f[0] == id;
            }
            if (!fill) {
                text(id, 0);
            }
        }
    }

    private static String walked;
    private static boolean soundsWalked;

    /** Runs the loader from reset() until its last step, and checks the texts it read. */
    private static void load(Game game, String level) throws Exception {
        walked = level;
        game.reset();
        for (int i = 0; i < 40 && num(Game.class, game, "comboCount") != 15; i++) {
            // step 12 preloads the same nine sounds for every level: the first level walks it
            if (num(Game.class, game, "comboCount") == 12 && soundsWalked) {
                set(game, "comboCount", 13);
            }
            game.update(100);
        }
        soundsWalked = true;
        assertEquals(level, 15, num(Game.class, game, "comboCount"));
        assertEquals(level, 2, num(Game.class, game, "gameMode"));
        assertTrue(level, Phone.get(Game.class, game, "dialogText").toString().length() > 0);
        int mode = num(Game.class, game, "mode");
        text(num(Game.class, game, "moveCount"), 0);
        text(num(Game.class, game, "hintCount"), 0);
        if (mode != 0) {
            text(Game.lookupValue(mode, num(Game.class, game, "difficulty2"), num(Game.class, game, "hintCol2"), num(Game.class, game, "columnSelection")), 0);
        }
        if (mode == 1 || mode == 2) {
            text(num(Game.class, game, "selectX"), 0);
        }
    }

    @Test(timeout = 120000)
    public void everyLevelLoadsToTheLastStepOfTheLoader() throws Exception {
        try {
            for (int r = 0; r < 5; r++) {
                // the region's meta record: unlock lists (tags 5, 6, 7) that pickRandomDirection reads
                ResourceStream meta = new ResourceStream(((short[][]) Phone.get(Game.class, "frameTable"))[r][0]);
                int tags = 0;
                while (meta.available() > 0) {
                    int tag = meta.read();
                    assertTrue("meta tag " + tag, tag >= 5 && tag <= 9);
                    tags |= 1 << tag;
                    meta.skip(tag == 9 ? 7 : 1);
                }
                assertEquals("meta record of region " + r, 0, meta.available());
                assertEquals(7 << 5, tags & (7 << 5));
                for (int l = 0; l < Display2.getRegionLimit(r, 1); l++) {
                    for (int d = 0; d < 3; d++) {
                        Game game = new Game();
                        game.applyLevelSettings(Game.BOARD_TIMED, (byte) r, (byte) l, (byte) d);
                        load(game, "mode 1 region " + r + " level " + l + " difficulty " + d);
                    }
                }
                for (int l = 0; l < Display2.getRegionLimit(r, 2); l++) {
                    Game game = new Game();
                    game.applyLevelSettings(Game.BOARD_ROLL, (byte) r, (byte) l, (byte) -1);
                    load(game, "mode 2 region " + r + " level " + l);
                }
            }
            for (int l = 0; l < 12; l++) {
                Game game = new Game();
                game.applyLevelSettings(Game.BOARD_LINK, (byte) 0, (byte) l, (byte) -1);
                load(game, "mode 3 level " + l);
            }
            // the tutorial's options: goal 0-3, target 0-2, board 0-3, as GameScreen2 starts them
            for (int goal = 0; goal < 4; goal++) {
                for (int target = 0; target < 3; target++) {
                    for (int board = 0; board < 4; board++) {
                        Game game = new Game();
                        game.loadLevel((byte) 0, (byte) goal, (byte) target, (byte) board);
                        load(game, "mode 0 goal " + goal + " target " + target + " board " + board);
                    }
                }
            }
        } catch (RuntimeException e) {
            throw new AssertionError(walked, e);
        }
    }
}
