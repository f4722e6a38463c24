/*
 * Writes scores directly into a best-of-three match and checks what the loop does with them: deuce
 * at 10-10, a set only on a two-point lead, scores cleared after a set, and the match won at two
 * sets.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ScoringTest {

    private static TableTennisGame match;

    /** Sets the score while the match is paused, then lets the loop judge it. */
    private static void score(int player, int ai, int playerSets) throws Exception {
        // Pausing first keeps the loop from judging a half-written score; each settle waits two
        // frames, so both the pause and the new score are seen.
        TableTennisGame.paused = true;
        Game.settle();
        Game.field(TableTennisGame.class, "playerScore").setInt(match, player);
        Game.field(TableTennisGame.class, "aiScore").setInt(match, ai);
        Game.field(TableTennisGame.class, "playerSets").setInt(match, playerSets);
        TableTennisGame.paused = false;
        Game.settle();
    }

    @Test
    public void pointsGoToElevenByTwoAndTheBestOfThreeEndsAtTwoSets() throws Exception {
        Game.start();
        match = Game.newMatch(new int[] {Game.DOWN, Game.RIGHT, Game.DOWN, Game.FIRE});
        assertEquals(3, TableTennisGame.setCount);

        score(10, 10, 0);
        assertTrue("deuce at 10-10", Game.get(TableTennisGame.class, match, "deuceMode") == Boolean.TRUE);
        score(11, 10, 0);
        assertEquals("11-10 in deuce goes on", 0, Game.getInt(match, "playerSets"));
        score(12, 10, 0);
        assertEquals("12-10 wins the set", 1, Game.getInt(match, "playerSets"));
        assertEquals(1, TableTennisGame.gameState);
        assertEquals(0, Game.getInt(match, "playerScore") + Game.getInt(match, "aiScore"));
        assertFalse(match.playerWon);

        score(11, 9, 1);
        assertTrue("two sets of three win the match", match.playerWon);
        assertEquals(3, TableTennisGame.gameState);

        // On the result screen the tap at 110,200 opens the main menu, which must come back with
        // Continue off and index 1 selected.
        Game.tap(110, 200);
        assertEquals("Menu on the result screen", Game.MENU, Game.canvasState());
        assertFalse(Game.menu().continueEnabled);
        assertEquals(1, MenuScreen.selectedIndex);
    }
}
