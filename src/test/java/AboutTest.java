/*
 * From the main menu, three downs and fire open screen 5, and a tap at 200,300 brings back screen
 * 1.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class AboutTest {

    @Test
    public void aboutOpensAndBackReturns() throws Exception {
        Game.start();
        Game.keys(new int[] {Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE});
        assertEquals(5, Game.screen());
        Game.tap(200, 300);
        assertEquals(1, Game.screen());
    }
}
