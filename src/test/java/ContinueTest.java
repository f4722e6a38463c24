import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ContinueTest {

    private static TableTennisGame match;

    private static int points() throws Exception {
        return Game.getInt(match, "playerScore") + Game.getInt(match, "aiScore");
    }

    /** Serves, or goes on after a point, until the total of points passes the given one. */
    private static void playPast(int total) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (points() <= total) {
            assertTrue("a point ends", System.currentTimeMillis() < end);
            int playState = Game.playState();
            if (playState == 1 || playState == 2) {
                Game.settle();
            } else {
                Game.key(Game.FIRE);
            }
        }
    }

    private static void assertMenuWithContinue() throws Exception {
        assertEquals(Game.MENU, Game.canvasState());
        assertTrue(Game.menu().continueEnabled);
        assertEquals("Continue selected", 0, MenuScreen.selectedIndex);
    }

    @Test
    public void theMenuOffersContinueAndContinueResumesTheSameMatch() throws Exception {
        Game.start();
        match = Game.newMatch();
        playPast(0);
        int player = Game.getInt(match, "playerScore");
        int ai = Game.getInt(match, "aiScore");

        Game.key(Game.SOFT_RIGHT);
        assertMenuWithContinue();
        Game.key(Game.FIRE);
        assertEquals(Game.MATCH, Game.canvasState());
        assertEquals(player, Game.getInt(match, "playerScore"));
        assertEquals(ai, Game.getInt(match, "aiScore"));

        Game.tap(200, 305);
        assertMenuWithContinue();
        Game.tap(120, 115);
        assertEquals(Game.MATCH, Game.canvasState());
        playPast(player + ai);
    }
}
