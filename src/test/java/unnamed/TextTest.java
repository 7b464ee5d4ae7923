package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ea.sdk.SDKMIDlet;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Text: the texts of the pack, the fonts Display2.loadSprites reads, BitmapFactory.wrapText and the
 * placeholders of Label.join / withValue.
 */
public class TextTest {
    private static final int WIDTH = Display2.screenWidth - 8 - 15;

    /** Lines i = 1..n of a wrapText layout, as the game cuts them. */
    private static String[] lines(Label text, short[] r) {
        String[] out = new String[r[0]];
        for (int i = 0; i < out.length; i++) {
            out[i] = text.substring(r[1 + i], r[2 + i]).toString();
        }
        return out;
    }

    /** Pixels of s in font 0 (the game loop is paused while it is measured). */
    private static int width(String s) {
        BitmapFactory.selectFont(Display2.cachedSprites[0]);
        return BitmapFactory.measureLabel(new Label(s));
    }

    private static void assertFits(String[] lines, int width) {
        for (int i = 0; i < lines.length; i++) {
            // the last glyph's one-pixel gap may reach past the width
            assertTrue("line " + i + " '" + lines[i] + "' is " + width(lines[i]) + " px", width(lines[i]) <= width + 1);
        }
    }

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    /** The rules below draw and measure with the shared renderer and font: the loop is stopped. */
    private static void pause() {
        SDKMIDlet.instance.pause();
        Phone.sleep(300);
    }

    @Test
    public void aBonusLevelIntroFillsItsTitleAndWrapsItsGoalInTheFont() {
        SDKMIDlet.instance.resume();
        // a paused loop looks again every 500 ms
        Phone.sleep(600);
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the level intro", new Phone.Check() {
            public boolean holds() {
                return Phone.phase() == 2 && Phone.get(Game.class, Phone.game(), "drawBuffer") != null;
            }
        }, 5000);
        SDKMIDlet.instance.pause();
        Game game = Phone.game();
        // Game loads text 37 "Level %" and puts the level number in it
        assertEquals("Level 1", Phone.get(Game.class, game, "dialogText").toString());
        Label intro = (Label) Phone.get(Game.class, game, "hintText");
        String[] lines = lines(intro, (short[]) Phone.get(Game.class, game, "drawBuffer"));
        // "Goal|objective||Tip|tip": every '|' ends a line, "||" leaves an empty one
        assertEquals(BitmapFactory.loadLabel(60, null).toString(), lines[0]);
        assertTrue(intro.toString(), lines.length > 5);
        assertTrue(java.util.Arrays.asList(lines).contains(""));
        assertTrue(java.util.Arrays.asList(lines).contains(BitmapFactory.loadLabel(61, null).toString()));
        assertFits(lines, WIDTH);
        StringBuffer words = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            words.append(lines[i]).append(' ');
        }
        assertEquals(intro.toString().replace('|', ' ').replaceAll(" +", " ").trim(), words.toString().replaceAll(" +", " ").trim());
    }

    @Test
    public void wrapTextBreaksAtSeparatorsSpacesAndInsideOverlongWords() {
        pause();
        Object font = Display2.cachedSprites[0];
        // forced breaks: "||" gives an empty line, a final '|' no extra line
        assertEquals("[one, , two]", java.util.Arrays.toString(lines(new Label("one||two|"), BitmapFactory.wrapText(new Label("one||two|"), font, WIDTH, (short) '|'))));
        // a word wider than the width is cut inside, every piece fits, nothing is lost
        Label word = new Label("Abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJ");
        String[] cut = lines(word, BitmapFactory.wrapText(word, font, 60, (short) '|'));
        assertTrue(cut.length > 2);
        assertFits(cut, 60);
        assertEquals(word.toString(), String.join("", cut));
        // spaces: the break comes after the last word that fits, and the widest line is reported
        Label text = BitmapFactory.loadLabel(152, null);
        short[] r = BitmapFactory.wrapText(text, font, 80, (short) '|');
        String[] l = lines(text, r);
        int widest = 0;
        for (int i = 0; i < l.length; i++) {
            assertTrue(l[i], !l[i].startsWith(" ") && !l[i].endsWith(" "));
            if (i + 1 < l.length) {
                String next = l[i + 1].split(" ")[0];
                assertTrue(l[i] + " / " + next, width(l[i] + " " + next) > 81);
            }
            widest = Math.max(widest, width(l[i]));
        }
        assertFits(l, 80);
        assertEquals(widest, r[r.length - 1]);
        assertEquals(text.length(), r[r.length - 2]);
    }

    @Test
    public void eachFontDrawsInItsOwnInkWhereItsAnchorPutsIt() {
        pause();
        Label word = new Label("Ag|W");
        java.util.Set<Integer> inks = new java.util.HashSet<Integer>();
        for (int f = 0; f < 4; f++) {
            BitmapFactory.selectFont(Display2.cachedSprites[f]);
            int w = BitmapFactory.measureLabel(word), h = BitmapFactory.getFontHeight();
            for (int anchor : new int[] {20, 17, 24}) {
                Image image = Image.createImage(100, 30);
                ImageRenderer renderer = BitmapFactory.createScene();
                renderer.target = image.getGraphics();
                renderer.paint(0, 0, 100, 30);
                renderer.setColor(0x123456);
                renderer.fillRect(0, 0, 100, 30);
                TileSet.setRenderer(renderer);
                BitmapFactory.drawLabel(word, 50, 5, anchor);
                // left, centred or right of x = 50, from y = 5 down one line
                int left = anchor == 20 ? 50 : anchor == 17 ? 50 - w / 2 : 50 - w;
                int[] rgb = new int[100 * 30];
                image.getRGB(rgb, 0, 100, 0, 0, 100, 30);
                int ink = 0;
                for (int i = 0; i < rgb.length; i++) {
                    if ((rgb[i] & 0xFFFFFF) != 0x123456) {
                        assertTrue("font " + f + " anchor " + anchor + " ink at " + i % 100 + "," + i / 100,
                                i % 100 >= left && i % 100 < left + w && i / 100 >= 5 && i / 100 < 5 + h);
                        inks.add(rgb[i] & 0xFFFFFF);
                        ink++;
                    }
                }
                assertTrue(ink > 20);
            }
        }
        // fonts 0-2 share the glyphs of id 0, each with its own palette (ids 1-3); font 3 has two inks
        assertEquals(5, inks.size());
    }

    @Test
    public void placeholdersTakeValuesInOrderAndKeepTheRest() {
        pause();
        // "Rank % reached. % points to the next rank." as Display2.setResultInfo fills it
        String rank = BitmapFactory.loadLabel(584, null).toString();
        assertEquals(rank.replaceFirst("%", "3").replaceFirst("%", "150"),
                BitmapFactory.loadLabel(584, null).join(new Label[] {new Label("3"), new Label("150")}).toString());
        // fewer values than placeholders: the rest stay '%'; more: they are appended
        assertEquals(rank.replaceFirst("%", "3"), BitmapFactory.loadLabel(584, null).join(new Label[] {new Label("3")}).toString());
        assertEquals("Level 2 x", BitmapFactory.loadLabel(37, null).join(new Label[] {new Label("2"), new Label(" x")}).toString());
        // withValue fills the first '%' only, or appends to a text without one
        assertEquals(rank.replaceFirst("%", "4"), BitmapFactory.loadLabel(584, null).withValue(4).toString());
        assertEquals(BitmapFactory.loadLabel(60, null) + "7", BitmapFactory.loadLabel(60, null).withValue(7).toString());
        // a missing text is empty, and filling it gives just the value
        assertEquals("5", BitmapFactory.loadLabel(9999, null).withValue(5).toString());
    }
}
