/*
 * Opens screen 4 from the main menu and checks its painted pixels, then tests
 * TextRenderer.wrapText directly on words, a CRLF line end and an empty line.
 */
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HelpTest {

    @BeforeClass
    public static void start() throws Exception {
        Game.start();
    }

    @Test
    public void helpShowsItsTextWrappedToTheScreenAndBackReturns() throws Exception {
        Game.keys(new int[] {Game.DOWN, Game.DOWN, Game.FIRE});
        assertEquals(4, Game.screen());
        Image screen = Image.createImage(240, 320);
        Game.canvas().paint(screen.getGraphics());
        int[] row = new int[240];
        int textPixels = 0;
        // Rows 63 to 289 are scanned, and the mask drops alpha; any pure white pixel counts as
        // text and must lie in columns 3 to 236, a box 234 wide.
        for (int y = 63; y < 290; y++) {
            screen.getRGB(row, 0, 240, 0, y, 240, 1);
            for (int x = 0; x < 240; x++) {
                if ((row[x] & 0xffffff) == 0xffffff) {
                    assertTrue("text inside the width at " + x + "," + y, x >= 3 && x < 3 + 234);
                    textPixels++;
                }
            }
        }
        assertTrue("the help text is drawn", textPixels > 500);
        Game.key(Game.SOFT_RIGHT);
        assertEquals(1, Game.screen());
    }

    @Test
    public void wrappingKeepsLineEndsAndEveryWordWithinTheWidth() throws Exception {
        // Width 80 forces the ten words over several lines; \r\n must end a line as \n does, with
        // the \r dropped, and \n\n must give an empty line.
        String[] lines = TextRenderer.wrapText("one two three four five six seven eight nine ten\r\nnext\n\nlast", TextRenderer.font, 80);
        StringBuffer joined = new StringBuffer();
        int next = -1;
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], TextRenderer.font.stringWidth(lines[i]) <= 80);
            joined.append(i == 0 ? "" : " ").append(lines[i]);
            if (lines[i].equals("next")) {
                next = i;
            }
        }
        // Joining with single spaces puts two spaces where the empty line is, so this checks every
        // word is kept in order and one empty line lies between next and last.
        assertEquals("one two three four five six seven eight nine ten next  last", joined.toString());
        assertTrue("the words are broken over lines", next > 1);
        assertTrue(lines[next - 1], lines[next - 1].endsWith(" ten"));
        assertEquals("", lines[next + 1]);
        assertEquals(next + 3, lines.length);
    }
}
