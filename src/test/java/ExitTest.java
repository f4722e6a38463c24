/*
 * Taps 100,280 on the main menu with raw pointer events and waits until the host holds no context
 * for the MIDlet, which shows it has ended.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertNotNull;

public class ExitTest {

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Game.start();
        assertNotNull(MIDletBridge.getMIDletContext(MainCanvas.midlet));
        Game.display().pointerPressed(100, 280);
        Game.display().pointerReleased(100, 280);
        Game.waitFor("the MIDlet ends", new Game.Condition() {
            public boolean holds() {
                return MIDletBridge.getMIDletContext(MainCanvas.midlet) == null;
            }
        });
    }
}
