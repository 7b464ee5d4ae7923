package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Mode 3, the bonus levels: the main menu's Bonus and a level, played with the keys. Quick
 * matches fill the energy bar (Game.bonusEnergy) up to the level's goal (timeLimit); while the
 * player waits it drains. Each test starts from the main menu with no progress.
 */
public class BonusModeTest {
    @Before
    public void fromTheMainMenuWithNoProgress() {
        Phone.toMainMenu();
    }

    @Test
    public void aBonusLevelIsPlayedToItsEndAndTheNextOneStarts() {
        openBonusLevel(0);
        long start = energy();
        Phone.match();
        assertTrue(energy() > start);
        // State 4 is play. Matching goes on until the level ends either way.
        while (Phone.state() == 4) {
            Phone.match();
        }
        Phone.waitForState(9);
        // level 1 won in less than 51 s: level 2 is open, level 1 has all five stars, and the
        // result panel's ticker says so
        assertEquals(1, Display2.getBonusLevelsWon());
        // Level indexes start at 0, so rating index 0 is level 1.
        assertEquals(5, Display2.getBonusRating(0));
        Object[] ticker = (Object[]) Phone.get(Display2.class, "infoLines");
        assertEquals("Top rank reached!", ticker[0].toString());
        assertEquals("Press key 5 to go on.", ticker[1].toString());
        // the results, then the next level
        Phone.press(Phone.FIRE);
        Phone.waitForState(18);
        Game won = Phone.game();
        Phone.press(Phone.FIRE);
        Phone.waitForLoaded();
        assertTrue(Phone.game() != won);
        assertEquals(3, Phone.gameInt("mode"));
        assertEquals(1, Phone.gameInt("level"));
    }

    @Test
    public void theEnergyBarDrainsToALossAndTheNextLevelStaysLocked() {
        openBonusLevel(0);
        // 11 s of play (the clock runs at a third of the time in play): the 10 s of energy run out
        Phone.advanceClock(33000);
        Phone.waitForState(17);
        assertEquals(3, Phone.gameInt("bannerIndex"));
        assertEquals(0L, energy());
        assertEquals(0, Display2.getBonusLevelsWon());
        // back to the bonus list (screen 13 opens it on the next unplayed level)
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(17);
        // Nothing was won, so the list still opens on level 1.
        assertEquals(0, Phone.cursor());
    }

    @Test
    public void theLastBonusLevelWonShowsTheCompletionNoticeThenTheBonusList() {
        // levels 1 to 11 won before
        for (int i = 0; i < 11; i++) {
            // Indexes 0 to 10 are levels 1 to 11.
            Display2.markBonusLevelWon(i);
        }
        openBonusLevel(11);
        while (Phone.state() == 4) {
            Phone.match();
        }
        Phone.waitForState(9);
        assertEquals(12, Display2.getBonusLevelsWon());
        // Screen 16, the completion notice, is asked for before the bonus list (screen 17).
        assertEquals(16, Display2.requestedScreen);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(16);
        assertTrue(Display2.isModeFlagSet(3, false));
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(17);
    }

    /** Main menu: Bonus (the list opens on the next level to win), the level, its intro. */
    private static void openBonusLevel(int level) {
        Phone.choose(2);
        assertEquals(17, Phone.screen());
        // The list opens on the next level to win, so a caller must have won exactly `level`
        // levels first.
        assertEquals(level, Phone.cursor());
        Phone.press(Phone.FIRE);
        Phone.waitForLoaded();
        assertEquals(level, Phone.gameInt("level"));
        // The first press loads the level and this one dismisses its intro.
        Phone.press(Phone.FIRE);
        Phone.waitForPlay();
    }

    private static long energy() {
        // bonusEnergy is read as a long. The cast fails if the field's type changes.
        return ((Long) Phone.get(Game.class, Phone.game(), "bonusEnergy")).longValue();
    }
}
