import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for an ad service's viewer. The ad service is not rebuilt here: this shows nothing and
 * leaves the current screen as it is.
 */
public class AdViewer {

    public AdViewer(MIDlet midlet, Hashtable properties) {
    }
}
