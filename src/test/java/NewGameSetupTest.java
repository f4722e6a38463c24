/*
 * Sets difficulty and set count on screen 8 with a mix of keys and taps, then checks that starting
 * the match carries difficulty 2 and 3 sets into TableTennisGame.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class NewGameSetupTest {

    @Test
    public void difficultyAndSetsReachTheMatch() throws Exception {
        Game.start();
        Game.key(Game.FIRE);
        assertEquals(8, Game.screen());
        Game.keys(new int[] {Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.LEFT});
        Game.tap(180, 98);
        Game.key(Game.DOWN);
        Game.keys(new int[] {Game.RIGHT, Game.RIGHT});
        Game.tap(50, 178);
        Game.tap(100, 230);
        Game.waitForState(Game.MATCH);
        assertEquals("hard", 2, TableTennisGame.difficulty);
        assertEquals(3, TableTennisGame.setCount);
    }
}
