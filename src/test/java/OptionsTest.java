/*
 * Toggles sound and vibration on the options screen by keys and by taps, checks that leaving it
 * writes them as bytes 0 and 1 of record 1 in the SETTING store, and that a fresh MIDlet reads
 * them back.
 */
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class OptionsTest {

    /**
     * The store is opened without creating it, so this throws if nothing has been saved yet.
     */
    private static byte[] savedSettings() throws Exception {
        RecordStore store = RecordStore.openRecordStore("SETTING", false);
        byte[] settings = store.getRecord(1);
        store.closeRecordStore();
        return settings;
    }

    @Test
    public void soundAndVibrationSwitchAndLeavingOptionsSavesThemForTheNextStart() throws Exception {
        MainCanvas canvas = Game.start();
        assertTrue(canvas.soundEnabled && canvas.vibrateEnabled);
        Game.keys(new int[] {Game.DOWN, Game.FIRE});
        assertEquals(3, Game.screen());
        Game.keys(new int[] {Game.FIRE, Game.DOWN, Game.FIRE});
        assertFalse(canvas.soundEnabled || canvas.vibrateEnabled);
        Game.key(Game.SOFT_RIGHT);
        assertEquals(1, Game.screen());
        assertEquals(0, savedSettings()[0]);
        assertEquals(0, savedSettings()[1]);

        Game.keys(new int[] {Game.DOWN, Game.FIRE});
        Game.tap(100, 130);
        // Tapping 100,190 twice leaves vibration off as before, which shows a tap toggles it
        // rather than setting it.
        Game.tap(100, 190);
        Game.tap(100, 190);
        assertTrue(canvas.soundEnabled);
        assertFalse(canvas.vibrateEnabled);
        Game.tap(200, 300);
        assertEquals(1, Game.screen());
        assertEquals(1, savedSettings()[0]);
        assertEquals(0, savedSettings()[1]);

        // The next start: the running MIDlet ends and its loop stops, then the host starts it again.
        Game.keys(new int[] {Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE});
        // The relaunch goes through reflection: the static instance of Common is read and its
        // initMIDlet(boolean) invoked with true.
        Game.field(MainCanvas.class, "t").set(canvas, null);
        org.microemu.app.Common.class.getMethod("initMIDlet", new Class[] {boolean.class})
                .invoke(Game.get(org.microemu.app.Common.class, null, "instance"), new Object[] {Boolean.TRUE});
        MainCanvas next = Game.waitForState(Game.MENU);
        assertTrue(next != canvas);
        assertTrue(next.soundEnabled);
        assertFalse(next.vibrateEnabled);
    }
}
