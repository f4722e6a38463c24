/*
 * After start the main menu shows screen 1 with index 1 selected and Continue hidden.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class StartTest {

    @Test
    public void startShowsTheMainMenuWithNewGameSelected() throws Exception {
        Game.start();
        assertEquals(1, Game.screen());
        assertEquals(1, MenuScreen.selectedIndex);
        assertFalse(Game.menu().continueEnabled);
    }
}
