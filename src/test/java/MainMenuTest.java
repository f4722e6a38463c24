/*
 * Shares one started game across its tests, and each test ends back on the main menu so any other
 * can begin there.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class MainMenuTest {

    @BeforeClass
    public static void start() throws Exception {
        Game.start();
    }

    @Test
    public void keysMoveOverTheEntriesAndFireOpensOne() throws Exception {
        // Six presses overshoot both ends, so the asserts check that the selection stops at index
        // 5 going down and at 1 going up while Continue is hidden.
        for (int i = 0; i < 6; i++) {
            Game.key(Game.DOWN);
        }
        assertEquals("down stops on Exit", 5, MenuScreen.selectedIndex);
        for (int i = 0; i < 6; i++) {
            Game.key(Game.UP);
        }
        assertEquals("up stops on New game while Continue is hidden", 1, MenuScreen.selectedIndex);
        Game.keys(new int[] {Game.DOWN, Game.FIRE});
        assertEquals("Options", 3, Game.screen());
        Game.key(Game.SOFT_RIGHT);
        assertEquals(1, Game.screen());
    }

    @Test
    public void aTapOpensTheButtonUnderIt() throws Exception {
        Game.tap(100, 200);
        assertEquals("Help", 4, Game.screen());
        Game.tap(200, 300);
        assertEquals("Back", 1, Game.screen());
        Game.tap(100, 120);
        assertEquals("New game setup", 8, Game.screen());
        // Leaves setup so the next test starts on the main menu.
        Game.key(Game.SOFT_RIGHT);
    }

    @Test
    public void aNewStartOfTheMenuHidesContinueAndSelectsNewGame() throws Exception {
        // Continue is switched on by hand; setState(2) entering the menu anew must switch it off
        // and select index 1.
        Game.menu().continueEnabled = true;
        Game.canvas().setState(2);
        Game.settle();
        assertFalse(Game.menu().continueEnabled);
        assertEquals(1, MenuScreen.selectedIndex);
        Game.key(Game.FIRE);
        assertEquals("New game setup", 8, Game.screen());
        Game.key(Game.SOFT_RIGHT);
    }
}
