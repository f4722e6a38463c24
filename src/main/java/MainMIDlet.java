import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The class the host starts: it makes the one MainCanvas on the first start and shows it.
 */
public final class MainMIDlet extends MIDlet {

    public Display display;
    // The screen to return to after an ad has been shown.
    public Displayable vservDisplayable;
    private MainCanvas canvas;

    protected void startApp() {
        // startApp runs again after every pause; the null check keeps the one canvas and its state
        // instead of building a new canvas.
        if (canvas == null) {
            display = Display.getDisplay(this);
            canvas = new MainCanvas(this);
        }
        display.setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
