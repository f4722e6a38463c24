/*
 * Plays a one-set match from the setup screen, checks bat control by a held key, a drag and an
 * upward flick, then checks the result screen and that fire there clears scores, sets and both win
 * flags.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MatchTest {

    @Test
    public void aOneSetMatchPlayedByKeysEndsOnTheResultScreenAndPlayAgainStartsAfresh() throws Exception {
        Game.start();
        final TableTennisGame match = Game.newMatch(new int[] {Game.DOWN, Game.DOWN, Game.FIRE});
        assertEquals(1, TableTennisGame.setCount);
        Game.key(Game.FIRE);
        int x = Game.getInt(match, "playerX");
        // Press and release are split by a settle so the loop sees the key held for at least two
        // frames.
        Game.display().keyPressed(Game.LEFT);
        Game.settle();
        Game.display().keyReleased(Game.LEFT);
        Game.settle();
        assertTrue("a held key moves the bat", Game.getInt(match, "playerX") < x);
        x = Game.getInt(match, "playerX");
        // The drag moves 20 pixels right and the bat must move by exactly that; the later drag 30
        // pixels up before release must count as one serve.
        Game.display().pointerPressed(120, 250);
        Game.display().pointerDragged(140, 250);
        Game.settle();
        assertEquals("a drag moves the bat", x + 20, Game.getInt(match, "playerX"));
        Game.display().pointerDragged(140, 220);
        Game.display().pointerReleased(140, 220);
        Game.settle();
        assertEquals("an upward flick serves", 1, Game.getInt(match, "playerServeCount"));
        Game.playUntil("the match ends", new Game.Condition() {
            public boolean holds() {
                return match.playerWon || match.aiWon;
            }
        });
        Game.settle();
        assertEquals("result screen", 3, TableTennisGame.gameState);
        int winnerSets = match.playerWon ? Game.getInt(match, "playerSets") : Game.getInt(match, "aiSets");
        assertEquals(1, winnerSets);

        Game.key(Game.FIRE);
        assertEquals(1, TableTennisGame.gameState);
        assertFalse(match.playerWon || match.aiWon);
        assertEquals(0, Game.getInt(match, "playerScore"));
        assertEquals(0, Game.getInt(match, "aiScore"));
        assertEquals(0, Game.getInt(match, "playerSets") + Game.getInt(match, "aiSets"));
    }
}
