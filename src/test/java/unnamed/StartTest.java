/*
 * Starts the game on the headless phone and checks that its first font is loaded and that the
 * menus show screen 7.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {
    @Test
    public void theMidletStartsOnTheMainMenu() {
        Phone.start();
        assertNotNull(Display2.fonts[0]);
        // Reads the same field as Phone.screen(), with the menu fetched from Display2's field
        // directly.
        assertEquals(7, ((Integer) Phone.get(GameScreen2.class, Phone.get(Display2.class, "menu"), "screen")).intValue());
    }
}
