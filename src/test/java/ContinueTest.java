/*
 * Checks that leaving a match mid-play shows the main menu with Continue on and selected, and that
 * choosing it, by key or by tap, resumes the same match with its score kept.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ContinueTest {

    private static TableTennisGame match;

    private static int points() throws Exception {
        return Game.getInt(match, "playerScore") + Game.getInt(match, "aiScore");
    }

    /**
     * Plays on until more than total points have been scored in all, so playPast(0) waits for the
     * first point.
     */
    private static void playPast(final int total) throws Exception {
        Game.playUntil("a point ends", new Game.Condition() {
            public boolean holds() throws Exception {
                return points() > total;
            }
        });
    }

    private static void assertMenuWithContinue() throws Exception {
        assertEquals(Game.MENU, Game.canvasState());
        assertTrue(Game.menu().continueEnabled);
        assertEquals("Continue selected", 0, MenuScreen.selectedIndex);
    }

    @Test
    public void theMenuOffersContinueAndContinueResumesTheSameMatch() throws Exception {
        Game.start();
        match = Game.newMatch(new int[] {Game.DOWN, Game.DOWN, Game.FIRE});
        playPast(0);
        int player = Game.getInt(match, "playerScore");
        int ai = Game.getInt(match, "aiScore");

        Game.key(Game.SOFT_RIGHT);
        assertMenuWithContinue();
        Game.key(Game.FIRE);
        assertEquals(Game.MATCH, Game.canvasState());
        assertEquals(player, Game.getInt(match, "playerScore"));
        assertEquals(ai, Game.getInt(match, "aiScore"));

        // The tap at 200,305 leaves the match as the right soft key did, and the tap at 120,115
        // then picks Continue.
        Game.tap(200, 305);
        assertMenuWithContinue();
        Game.tap(120, 115);
        assertEquals(Game.MATCH, Game.canvasState());
        // One more point proves that play goes on after resuming.
        playPast(player + ai);
    }
}
