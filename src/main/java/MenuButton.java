/*
 * Loads two images from resource paths once, draws the second whenever the public highlighted
 * field is 1, and hit-tests points against the first image's box.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image button drawn top-left at its position; highlighted 1 draws the second image.
 */
public final class MenuButton {

    public int highlighted;
    private int x, y;
    private Image image;
    private Image highlightedImage;

    public MenuButton(int x, int y, String image, String highlightedImage) throws IOException {
        this.x = x;
        this.y = y;
        this.image = Image.createImage(image);
        this.highlightedImage = Image.createImage(highlightedImage);
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void draw(Graphics g) {
        g.drawImage((highlighted == 1) ? highlightedImage : image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The box is half-open: at x 10 with a 40-wide image, 10 to 49 hit and 50 misses; the
     * highlighted image's size plays no part.
     */
    public boolean contains(int x, int y) {
        return x >= this.x && x < this.x + image.getWidth() && y >= this.y && y < this.y + image.getHeight();
    }

    public boolean releasedAt(int x, int y) {
        return contains(x, y);
    }
}
