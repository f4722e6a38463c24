import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts MainMIDlet as the host does, in MicroEmulator's headless host, and drives it with the
 * host's own key and pointer events.
 */
final class Game {

    // MainCanvas states: the menus and the match
    static final int MENU = 2;
    static final int MATCH = 3;

    /**
     * 50, 52, 53, 54 and 56 are the MIDP KEY_NUM2, 4, 5, 6 and 8 codes; -7 is the right soft key
     * as these tests send it.
     */
    static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, SOFT_RIGHT = -7;

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the game at 240x320 and waits until the canvas shows the main menu. */
    static MainCanvas start() throws Exception {
        return start(240, 320);
    }

    static MainCanvas start(int width, int height) throws Exception {
        // With the system class loader, the static fields of MainCanvas and TableTennisGame read
        // here are those of the running MIDlet.
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "" + width, "" + height, "MainMIDlet"});
        return waitForState(MENU);
    }

    static MainCanvas waitForState(final int state) throws Exception {
        waitFor("the canvas reaches state " + state, new Condition() {
            public boolean holds() throws Exception {
                // canvas() stays null until the MIDlet has set MainCanvas.midlet.
                return canvas() != null && canvasState() == state;
            }
        });
        settle();
        return canvas();
    }

    static MainCanvas canvas() {
        // The cast assumes the canvas is shown; while any other Displayable is current this
        // throws.
        return (MainCanvas.midlet == null) ? null : (MainCanvas) Display.getDisplay(MainCanvas.midlet).getCurrent();
    }

    static int canvasState() throws Exception {
        // state is static, so no owner is passed.
        return ((Integer) get(MainCanvas.class, null, "state")).intValue();
    }

    static Field field(Class type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        // The fields read are private, so access must be opened first.
        field.setAccessible(true);
        return field;
    }

    static Object get(Class type, Object owner, String name) throws Exception {
        return field(type, name).get(owner);
    }

    static int getInt(Object owner, String name) throws Exception {
        // The field is looked up on the owner's own class, so a field declared in a superclass is
        // not found.
        return ((Integer) get(owner.getClass(), owner, name)).intValue();
    }

    static int playState() throws Exception {
        return ((Integer) get(TableTennisGame.class, null, "playState")).intValue();
    }

    static MenuScreen menu() throws Exception {
        return (MenuScreen) get(MainCanvas.class, canvas(), "menuScreen");
    }

    static int screen() throws Exception {
        return getInt(menu(), "screen");
    }

    static TableTennisGame match() throws Exception {
        return (TableTennisGame) get(MainCanvas.class, canvas(), "game");
    }

    /** From the main menu without Continue: New game, then the given keys on the setup screen. */
    static TableTennisGame newMatch(int[] setupKeys) throws Exception {
        key(FIRE);
        keys(setupKeys);
        waitForState(MATCH);
        waitFor("the match is set up", new Condition() {
            public boolean holds() {
                // gameState 1 is the match once its setup is done; results put it at 3.
                return TableTennisGame.gameState == 1;
            }
        });
        settle();
        return match();
    }

    /** Plays by keys as a player would until the condition holds: fire whenever the ball waits. */
    static void playUntil(String what, Condition condition) throws Exception {
        // Play gets 240 s rather than the 60 s of waitFor, since a whole match can take many
        // points.
        long end = System.currentTimeMillis() + 240000;
        while (!condition.holds()) {
            assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
            int playState = playState();
            // In play states 1 and 2 no key is sent; the loop is only given time.
            if (playState == 1 || playState == 2) {
                settle();
            } else {
                // the start banner, a serve, or going on after a point
                key(FIRE);
            }
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(MainCanvas.midlet).getDisplayAccess();
    }

    static void key(int code) throws Exception {
        // Each key is pressed and released before the settle, so holding keys needs the two calls
        // made apart.
        display().keyPressed(code);
        display().keyReleased(code);
        settle();
    }

    static void keys(int[] codes) throws Exception {
        for (int i = 0; i < codes.length; i++) {
            key(codes[i]);
        }
    }

    static void tap(int x, int y) throws Exception {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
        settle();
    }

    /** Waits until the host has handled every event sent so far and the loop has run two frames. */
    static void settle() throws Exception {
        final boolean[] done = new boolean[1];
        // callSerially runs after the events already queued, so done shows the host has handled
        // them.
        Display.getDisplay(MainCanvas.midlet).callSerially(new Runnable() {
            public void run() {
                done[0] = true;
            }
        });
        waitFor("the host handles the events", new Condition() {
            public boolean holds() {
                return done[0];
            }
        });
        final int frame = frameCounter();
        waitFor("two frames pass", new Condition() {
            public boolean holds() throws Exception {
                // A counter lower than before counts as progress too, so a reset of the counter
                // does not stall the wait.
                return frameCounter() > frame + 1 || frameCounter() < frame;
            }
        });
    }

    private static int frameCounter() throws Exception {
        return ((Integer) get(MainCanvas.class, null, "frameCounter")).intValue();
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.holds()) {
            assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
            // Poll every 10 ms; after 60 s the assert fails with the text in what.
            Thread.sleep(10);
        }
    }
}
