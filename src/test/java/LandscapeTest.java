/*
 * Starts at 320x240 and paints the canvas once into an image, expecting only greys, nothing but
 * white above row 30, and more than 100 non-white pixels.
 */
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class LandscapeTest {

    @Test
    public void anyOtherWidthShowsOnlyTheNotice() throws Exception {
        MainCanvas canvas = Game.start(320, 240);
        Image screen = Image.createImage(320, 240);
        canvas.paint(screen.getGraphics());
        int[] pixels = new int[320 * 240];
        screen.getRGB(pixels, 0, 320, 0, 0, 320, 240);
        int text = 0;
        for (int i = 0; i < pixels.length; i++) {
            // Equal red, green and blue make a grey; i / 320 is the row, so index 9600 is the
            // first pixel of row 30.
            int red = (pixels[i] >> 16) & 0xff, green = (pixels[i] >> 8) & 0xff, blue = pixels[i] & 0xff;
            assertTrue("only the black notice on white", red == green && green == blue);
            if (red != 0xff) {
                assertTrue("the notice starts at row 30", i / 320 >= 30);
                text++;
            }
        }
        assertTrue(text > 100);
    }
}
