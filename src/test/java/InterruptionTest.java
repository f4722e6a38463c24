/*
 * Starts a match, puts a Form over the canvas as an incoming call would, then shows the canvas
 * again and expects the main menu with Continue on and index 0 selected.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class InterruptionTest {

    @Test
    public void hidingTheCanvasInAMatchOpensTheMenuWithContinueSelected() throws Exception {
        MainCanvas canvas = Game.start();
        Game.newMatch(new int[] {Game.DOWN, Game.DOWN, Game.FIRE});
        Display display = Display.getDisplay(MainCanvas.midlet);
        display.setCurrent(new Form("Incoming call"));
        // The settle lets the host deliver the hiding before the canvas comes back.
        Game.settle();
        display.setCurrent(canvas);
        Game.settle();
        assertEquals(Game.MENU, Game.canvasState());
        assertTrue(Game.menu().continueEnabled);
        assertEquals(0, MenuScreen.selectedIndex);
    }
}
