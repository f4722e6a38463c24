/*
 * Runs the game's screen. A background thread ticks about every 60 ms, advances whichever of the
 * logo, splash, menu or match states is current, then asks for a repaint, while paint and the key
 * and pointer callbacks dispatch on the same state value to MenuScreen or TableTennisGame. State
 * changes normally go through setState, which loads or frees what each state needs and resets the
 * frame counter; resumeGame and showMenu switch state without those side effects. Sound and
 * vibration flags live in a two-byte record store, and sound effects are loaded lazily into
 * players that playSound starts by number.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends GameCanvas implements Runnable {

    /**
     * Static so that vibrate can reach the Display of the MIDlet from any instance method.
     */
    public static MainMIDlet midlet;
    private Thread t;
    /**
     * Fixed to 240 by 320 in the constructor rather than read from the canvas, so all drawing
     * assumes a portrait screen of that size.
     */
    public static int scrWidth,  scrHeight;
    /**
     * Counts frames spent in the current state; every state change sets it back to 0, and the logo
     * and splash states use it as their timer.
     */
    private static int frameCounter = 0;

    // hit sound, volume 75
    public Player hitSoundA = null;
    // hit sound, loudest volume (80)
    private Player hitSoundB = null;
    // tab sound, volume 70
    private Player tabSound = null;

    /**
     * Like the other players, stays null until its loader runs with sound enabled, and playSound
     * tolerates that by swallowing the resulting exception.
     */
    private Player outSound = null;
    private Player winSound = null;


    /**
     * Each is loaded when its state is entered; logo is set to null on leaving for the menu or
     * instructions so it can be collected.
     */
    private static Image logo, splash;
    private final static int splashState = 1;
    private final static int logoState = 0;
    private final static int menuState = 2;
    private final static int gamePlayState = 3;
    private final static int instrState = 4;
    /**
     * Holds one of the five constants above and is read by run, paint and every input callback to
     * choose what to do.
     */
    private static int state; //	State of the GameCanvas

    private TableTennisGame game;
    private MenuScreen menuScreen;

    /**
     * Only the starting value; the constructor replaces it with the stored setting when the record
     * store can be read.
     */
    public boolean vibrateEnabled = true;

    public boolean soundEnabled = true;

    public MainCanvas(MainMIDlet mid) {
        super(false);
        setFullScreenMode(true);
        midlet = mid;

        // Set before setState because paint centres the logo on these values.
        scrWidth = 240;
        scrHeight = 320;
        // Entering the logo state only loads an image, so it runs safely here even though game and
        // menuScreen are created further down.
        setState(logoState);

        // load settings
        try {

            // The store holds one record of two bytes, sound flag first and vibration flag second,
            // each 1 for on; any failure is swallowed and both flags stay true.
            RecordStore gameInfoRecordStore = RecordStore.openRecordStore("SETTING", true);
            int numOfRecords = gameInfoRecordStore.getNumRecords();
            byte[] set = new byte[2];
            // On first run the defaults are written, which creates record 1 that saveSettings
            // later overwrites with setRecord.
            if (numOfRecords == 0) {
                set[0] = 1;
                set[1] = 1;
                gameInfoRecordStore.addRecord(set, 0, set.length);
                soundEnabled = true;
                vibrateEnabled = true;
            } else {
                byte[] setting = gameInfoRecordStore.getRecord(1);
                soundEnabled = setting[0] == 1;
                vibrateEnabled = setting[1] == 1;
            }
            gameInfoRecordStore.closeRecordStore();
        } catch (Exception e) {
        }


        game = new TableTennisGame(this);
        menuScreen = new MenuScreen(this);


        // Started last so that the loop never reaches game or menuScreen before they exist.
        t = new Thread(this);
        t.start();
    }

    /**
     * Assigns the state directly instead of calling setState, so game.setGameState(1) is not
     * called and the paused match is not reset.
     */
    public final void resumeGame() {
        stopSounds();
        TableTennisGame.paused = false;
        state = gamePlayState;
        frameCounter = 0;
    }

    public final void showMenu(boolean withContinue) {
        menuScreen.loadImages();
        menuScreen.continueEnabled = withContinue;
        menuScreen.showMainMenu();
        // With continue offered, index 0 is selected first; without it, selection starts at index
        // 1.
        MenuScreen.selectedIndex = (byte) ((withContinue) ? 0 : 1);
        // Also bypasses setState, so game.releaseResources is skipped and a paused match stays
        // available for continue.
        state = menuState;
        frameCounter = 0;
    }

    public final void setState(int state) {
        try {
            // The parameter shadows the static field, hence the qualified name; state and counter
            // are updated before any loading, so a failed load still leaves the new state in
            // place.
            this.state = state;
            frameCounter = 0;
            switch (this.state) {
                case logoState:
                    try {
                        // Has its own catch, so a missing logo only leaves logo null; a failing
                        // splash load is caught by the outer handler instead.
                        logo = Image.createImage("/res/Menu/nextwavelogo.png");
                    } catch (Exception e) {
                    }
                    ;
                    break;
                case splashState:
                    splash = Image.createImage("/res/Menu/splash.jpg");
                    break;
                case menuState:
                    // Frees match resources before the menu resets its own screen.
                    game.releaseResources();
                    logo = null;
                    menuScreen.resetMainMenu();
                    break;
                case gamePlayState:
                    // Menu images are dropped before the match is set up with game state 1.
                    menuScreen.unloadImages();
                    game.setGameState(1);
                    break;
                case instrState:
                    logo = null;
                    break;
            }
        } catch (Exception e) {
        }
    }

    public final void vibrate() {
        if (vibrateEnabled) {
            // Vibrates for 300 ms, and not at all when the vibration setting is off.
            Display.getDisplay(midlet).vibrate(300);
        }
    }

    public final void run() {
        Thread currentThread = Thread.currentThread();
        long framePeriod = 60;
        // The loop keeps running only while t still refers to this thread.
        while (t == currentThread) {
            frameStartTime = System.currentTimeMillis();
            int w = getWidth();
            try {
                frameCounter++;
                switch (state) {
                    case logoState: {
                        // With 60 ms frames, the logo shows for about six frames, roughly 360 ms,
                        // before the splash, and the splash shows about as long again before the
                        // menu.
                        if (frameCounter > 5) {
                            setState(splashState);
                        }
                    }
                    break;
                    case splashState: {
                        // Same timing as the logo: on the sixth frame in the splash state, when
                        // the counter reaches 6, the menu is entered.
                        if (frameCounter > 5) {
                            setState(menuState);
                        }
                    }
                    break;
                    case menuState:
                        menuScreen.updateHighlights();
                        break;
                    case gamePlayState:
                        game.update();
                        break;
                    case instrState:
                        break;
                }
                // Only requests a repaint; paint runs later on the UI thread and reads the same
                // state.
                repaint();

                frameTime = System.currentTimeMillis() - frameStartTime;
                // Pads each frame to 60 ms: if update and repaint take 25 ms, the thread sleeps 35
                // ms, and a frame longer than 60 ms runs the next one at once.
                if (frameTime < framePeriod) {
                    Thread.sleep(framePeriod - frameTime);
                }
            } catch (Exception e) {
                // Any exception in a frame is printed and the loop carries on with the next frame.
                e.printStackTrace();
            }
        }
    }

    private static long frameStartTime;
    private static long frameTime;

    public final void paint(Graphics g) {
        // Nothing is drawn until the constructor has created the thread.
        if (t != null) {
            // Any width other than 240 is treated as landscape and replaced by a message, since
            // all layouts are drawn for a 240 by 320 screen.
            if (getWidth() != 240) {
                g.setColor(0xffffff);
                g.fillRect(0, 0, getWidth(), getHeight());

                g.setColor(0x000000);
                g.setFont(TextRenderer.font);
                TextRenderer.drawText("Landscape view is not supported.\nPlease switch back to Portrait view", g, 10, 30, 300, Graphics.TOP | Graphics.LEFT);
                return;
            }
            switch (state) {
                case logoState:
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, scrWidth, scrHeight);
                    // Centred on the fixed screen size: 240 >> 1 is 120 and 320 >> 1 is 160.
                    g.drawImage(logo, scrWidth >> 1, scrHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                    break;
                case splashState:
                    g.drawImage(splash, 0, 0, Graphics.TOP | Graphics.LEFT);
                    break;
                case menuState:
                    menuScreen.paint(g);
                    break;
                case gamePlayState:
                    game.paint(g);
                    break;
            }
        }
    }

    /* MIDP 2.0 Events & GamePad Input Handling */
    protected final void pointerPressed(int x, int y) {
        switch (state) {
            case menuState:
                menuScreen.handlePointerDown(x, y);
                break;

            case gamePlayState:
                game.onPointerPressed(x, y);
                break;
        }
    }

    protected final void pointerReleased(int x, int y) {
        switch (state) {
            case menuState:
                menuScreen.handlePointerUp(x, y);
                break;
            case gamePlayState:
                game.onPointerReleased(x, y);
                break;
        }
    }

    protected final void pointerDragged(int x, int y) {
        switch (state) {
            case menuState:
                // Dragging is ignored in the menu; only presses and releases reach it.
                break;

            case gamePlayState:
                game.onPointerDragged(x, y);
                break;
        }
    }

    protected final void keyPressed(int keyCode) {
        switch (state) {
            case gamePlayState: {
                // Maps each game action to a number key, so a joystick up press reaches the game
                // as KEY_NUM2; keys with no game action pass through unchanged.
                switch (getGameAction(keyCode)) {
                    case Canvas.UP:
                        keyCode = Canvas.KEY_NUM2;
                        break;
                    case Canvas.LEFT:
                        keyCode = Canvas.KEY_NUM4;
                        break;
                    case Canvas.RIGHT:
                        keyCode = Canvas.KEY_NUM6;
                        break;
                    case Canvas.DOWN:
                        keyCode = Canvas.KEY_NUM8;
                        break;
                    case Canvas.FIRE:
                        keyCode = Canvas.KEY_NUM5;
                        break;
                }
                game.onKeyPressed(keyCode);

            }
            break;

            case menuState: {
                // Uses the same mapping as gameplay, so the menu handles only number-key codes for
                // navigation.
                switch (getGameAction(keyCode)) {
                    case UP:// game actions for menu
                        keyCode = KEY_NUM2;
                        break;
                    case RIGHT:// game actions for menu
                        keyCode = KEY_NUM6;
                        break;
                    case DOWN:// game actions for menu
                        keyCode = KEY_NUM8;
                        break;
                    case LEFT:// game actions for menu
                        keyCode = KEY_NUM4;
                        break;
                    case FIRE:// game actions for menu
                        keyCode = KEY_NUM5;
                        break;
                }
                menuScreen.handleKey(keyCode);
            }
            break;


        }
    }

    protected final void keyReleased(int keyCode) {
        switch (state) {
            case menuState:
                break;
            case gamePlayState:
                // The released key is not passed on; the game only learns that a key came up.
                game.onKeyReleased();
                break;
        }
    }

    protected final void keyRepeated(int keyCode) {
        switch (state) {
            case menuState:
                // Repeats are ignored in the menu, and in a match the raw key code is passed
                // without the game-action mapping used on press.
                return;
            case gamePlayState:
                game.onKeyRepeated(keyCode);
                break;
        }
    }

    /**
     * Being hidden while a match is in progress and nobody has won yet pauses that match and opens
     * the menu with continue preselected, so the player can resume after an interruption such as a
     * call.
     */
    protected final void hideNotify() {
        // In the menu, being hidden only stops the hit sounds.
        if (state == menuState) {
            stopSounds();
        }
        if (state == gamePlayState) {
            // A match is paused only while game state is not 3 and neither side has won.
            if (TableTennisGame.gameState != 3
                    && !game.aiWon && !game.playerWon) {
                stopSounds();
                TableTennisGame.paused = true;
                showMenu(true);
            }
        }
    }

    /**
     * Left empty, so returning to the foreground does not resume anything; the player must choose
     * continue in the menu.
     */
    protected final void showNotify() {
    }

    public final void saveSettings() {
        try {
            RecordStore gameInfoRecordStore = RecordStore.openRecordStore("SETTING", true);
            byte[] set = new byte[2];
            set[0] = (byte) (soundEnabled ? 1 : 0);
            set[1] = (byte) (vibrateEnabled ? 1 : 0);
            // Overwrites record 1, which the constructor created on first run; if the store cannot
            // be written the change stays in memory only.
            gameInfoRecordStore.setRecord(1, set, 0, set.length);
            gameInfoRecordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public final void loadHitSoundB() {
        // With sound off nothing is loaded, and playSound then finds a null player and plays
        // nothing.
        if (soundEnabled) {
            InputStream in = null;
            try {
                // Loads once: later calls return at once while the player exists.
                if (hitSoundB == null) {
                    in = this.getClass().getResourceAsStream("/res/sounds/AHit.wav");
                    hitSoundB = Manager.createPlayer(in, "audio/X-wav");
                    // Prefetched before the stream is closed, so the player holds its data and can
                    // start with little delay.
                    hitSoundB.prefetch();
                    in.close();
                    VolumeControl v = (VolumeControl) hitSoundB.getControl("VolumeControl");
                    // If the player offers no VolumeControl, the null cast makes this call throw
                    // into the second catch, leaving the player loaded at its default level.
                    v.setLevel(80);
                }
            } catch (MediaException e) {
                // A media failure closes what was opened and clears the field, so the next call
                // tries again.
                closeFailed(in, hitSoundB);
                hitSoundB = null;
            } catch (Exception e) {
            }
        }
    }

    public final void loadHitSoundA() {
        if (soundEnabled) {
            InputStream in = null;
            try {
                if (hitSoundA == null) {
                    in = this.getClass().getResourceAsStream("/res/sounds/AHit.wav");
                    // Loads the same file as hitSoundB; the two differ only in volume, 75 here
                    // against 80.
                    hitSoundA = Manager.createPlayer(in, "audio/X-wav");
                    hitSoundA.prefetch();
                    in.close();
                    VolumeControl v = (VolumeControl) hitSoundA.getControl("VolumeControl");
                    v.setLevel(75);
                }
            } catch (MediaException e) {
                closeFailed(in, hitSoundA);
                hitSoundA = null;
            } catch (Exception e) {
            }
        }
    }

    public final void loadTabSound() {
        if (soundEnabled) {
            InputStream in = null;
            try {
                if (tabSound == null) {
                    in = this.getClass().getResourceAsStream("/res/sounds/Tab.wav");
                    tabSound = Manager.createPlayer(in, "audio/X-wav");
                    tabSound.prefetch();
                    in.close();
                    VolumeControl v = (VolumeControl) tabSound.getControl("VolumeControl");
                    v.setLevel(70);
                }
            } catch (MediaException e) {
                closeFailed(in, tabSound);
                tabSound = null;
            } catch (Exception e) {
            }
        }
    }

    public final void loadOutSound() {
        if (soundEnabled) {
            InputStream in = null;
            try {
                if (outSound == null) {
                    in = this.getClass().getResourceAsStream("/res/sounds/Out.wav");

                    // No volume is set for this sound, so it plays at the player's default level.
                    outSound = Manager.createPlayer(in, "audio/X-wav");
                    outSound.prefetch();
                    in.close();
                }
            } catch (MediaException e) {
                closeFailed(in, outSound);
                outSound = null;
            } catch (Exception e) {
            }
        }
    }

    public final void loadWinSound() {
        if (soundEnabled) {
            InputStream in = null;
            try {
                if (winSound == null) {
                    in = this.getClass().getResourceAsStream("/res/sounds/Win.wav");

                    winSound = Manager.createPlayer(in, "audio/X-wav");
                    winSound.prefetch();
                    in.close();
                    VolumeControl v = (VolumeControl) winSound.getControl("VolumeControl");
                    // Set to 60, the quietest of the levels set here.
                    v.setLevel(60);
                }
            } catch (MediaException e) {
                closeFailed(in, winSound);
                winSound = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Closes the stream and the player of a sound that could not be made ready, so that the next
     * load tries again.
     */
    private static void closeFailed(InputStream in, Player player) {
        // Both closes share one try, so any failure ends the attempt silently.
        try {
            in.close();
            player.close();
        } catch (Exception e) {
        }
    }

    /**
     * Sound numbers: 1 is hitSoundB, 2 is hitSoundA, 3 the tab sound, 4 the out sound and 5 the
     * win sound; any other number plays nothing.
     */
    public final void playSound(int snd) {
        try {
            // A player that is already started is left alone, so a repeat request while it plays
            // is dropped rather than restarting it.
            if (snd == 1 && hitSoundB.getState() != Player.STARTED) {
                hitSoundB.start();
            }
        } catch (Exception E) {
        }
        // Each sound has its own try, so a null or failing player is skipped without affecting the
        // others.
        try {
            if (snd == 2 && hitSoundA.getState() != Player.STARTED) {
                hitSoundA.start();
            }
        } catch (Exception E) {
        }
        try {
            if (snd == 3 && tabSound.getState() != Player.STARTED) {
                tabSound.start();
            }
        } catch (Exception E) {
        }
        try {
            if (snd == 4 && outSound.getState() != Player.STARTED) {
                outSound.start();
            }
        } catch (Exception E) {
        }
        try {
            if (snd == 5 && winSound.getState() != Player.STARTED) {
                winSound.start();
            }
        } catch (Exception E) {
        }
    }

    private void stopSounds() {
        try {
            // Only acts when hitSoundA is playing, then stops both hit players and requests
            // garbage collection; the tab, out and win sounds are not stopped here.
            if (hitSoundA != null && hitSoundA.getState() == Player.STARTED) {
                hitSoundA.stop();
                hitSoundB.stop();
                System.gc();
            }
        } catch (Exception e) {
        }
    }
}
