/*
 * Runs the game's menu on top of a MainCanvas. It loads the button and image resources and draws
 * whichever sub-screen the screen field selects. It turns touch and key input into changes of
 * selectedIndex, the difficulty and set choices, the canvas sound and vibration flags, or screen
 * switches. Every navigation goes through setScreen, which resets the selection and lays the main
 * buttons out again; target 0 resumes the game and target 7 copies the chosen options into
 * TableTennisGame. High scores sit in five records of the RecordStore "HighScores", read in the
 * constructor and rewritten in full after a name is entered.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Handles all menu screens: main menu, new game, options, help, about, high scores, enter name
public final class MenuScreen implements CommandListener {
    /**
     * Owner canvas, used for its sound and vibration flags, saveSettings, resumeGame, setState and
     * showMenu.
     */
    private MainCanvas canvas;
    /**
     * Focused item, whose meaning depends on the screen: on the main menu 0 is Continue through 5
     * is Exit; on screen 8, 0 is the difficulty row, 1 the sets row and 2 Play; on options, 0 is
     * sound and 1 is vibration. It is static, so every instance shares it.
     */
    public static byte selectedIndex;
    /**
     * When true, Continue is shown as item 0 and the main menu uses the six-row layout;
     * resetMainMenu clears it and setScreen reads it to pick the starting selection.
     */
    public boolean continueEnabled;
    private int screen = 1; // 1=main, 2=high scores, 3=options, 4=help, 5=about, 8=new game setup
    /**
     * Passed to TextRenderer.wrapText in the constructor and drawn on screen 4.
     */
    private String helpText = "Обычная игра в настольный теннис c тремя уровнями сложности: легкий, средний и сложный. Для каждого уровня, игрок может выбрать количество сетов.\r\nУправление:\r\nНажмите клавиши 2, 4, 6 и 8, чтобы перемещать ракетку\r\nНажмите клавишу 1 для левой подачи\r\nНажмите кнопку 3 для правой подачи";
    /**
     * Difficulty choice from 0 to 2, copied as is into TableTennisGame.difficulty when Play is
     * chosen; entering screen 8 resets it to 0.
     */
    private int difficultyIndex;
    /**
     * Set-count choice from 0 to 2, mapped to 1, 3 or 5 sets when Play is chosen.
     */
    private int setsIndex;
    /**
     * Parallel to highScores; slot i holds the name stored in record ID i + 1.
     */
    private String[] highScoreNames = new String[5];
    /**
     * Kept in descending order with slot 0 as the best score; slot i matches record ID i + 1 in
     * the store.
     */
    private int[] highScores = new int[5];
    private Image aboutImage;
    private Image backgroundImage;
    private Image logoImage;
    private Image boardImage;
    private Image diffImage;
    private Image gamesetsImage;
    /**
     * Labels for difficultyIndex 0 to 2, loaded from 0.png, 1.png and 2.png.
     */
    private Image[] difficultyImages = new Image[3];
    /**
     * Labels for setsIndex 0 to 2, loaded from no0.png, no1.png and no2.png.
     */
    private Image[] setsImages = new Image[3];
    /**
     * The menu buttons are static, so they are shared across instances; unloadImages sets them to
     * null, and a null continueButton is the signal to reload.
     */
    private static MenuButton continueButton;
    private static MenuButton newGameButton;
    private static MenuButton optionsButton;
    private static MenuButton aboutButton;
    private static MenuButton helpButton;
    private static MenuButton exitButton;
    private static MenuButton backButton;
    private static MenuButton soundOnButton;
    private static MenuButton soundOffButton;
    private static MenuButton vibrationOnButton;
    private static MenuButton vibrationOffButton;
    /**
     * Arrow buttons for the new game screen: the upper pair steps the difficulty and the lower
     * pair steps the set count.
     */
    private MenuButton leftArrowUpButton;
    private MenuButton rightArrowUpButton;
    private MenuButton leftArrowDownButton;
    private MenuButton rightArrowDownButton;
    private MenuButton playButton;
    /**
     * commandAction compares incoming commands with okCommand and cancelCommand by reference, and
     * after either one it sets nameInput and both commands to null.
     */
    private TextBox nameInput;
    private Command okCommand;
    private Command cancelCommand;
    /**
     * Name taken from the TextBox and written next to the score by addHighScore.
     */
    private String playerName;

    /**
     * Starts with New game (item 1) focused, because Continue is not shown until continueEnabled
     * is set. A failure while reading high scores is printed and the constructor still completes.
     */
    public MenuScreen(MainCanvas canvas) {
        this.canvas = canvas;
        selectedIndex = 1;
        // The wrap width is the screen width less 24 pixels.
        TextRenderer.wrapText(helpText, TextRenderer.font, MainCanvas.scrWidth - 24);
        try {
            this.loadHighScores();
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    // Loads all menu images and creates buttons
    public final void loadImages() {
        // An exception stops the sequence at the failing resource and is printed, so everything
        // assigned after that point stays null.
        try {
            this.backgroundImage = Image.createImage("/res/Menu/bg.jpg");
            Image.createImage("/res/Menu/back.png");
            this.logoImage = Image.createImage("/res/Menu/menulogo.png");
            this.aboutImage = Image.createImage("/res/Menu/abouttext.png");
            // One back button at a fixed spot serves every sub-screen.
            backButton = new MenuButton(179, 292, "/res/Menu/back.png", "/res/Menu/back1.png");
            // The main menu buttons start at 0,0; layoutButtons gives them their real positions at
            // the end of this method.
            continueButton = new MenuButton(0, 0, "/res/Menu/continue.png", "/res/Menu/continue1.png");
            newGameButton = new MenuButton(0, 0, "/res/Menu/newgame.png", "/res/Menu/newgame1.png");
            optionsButton = new MenuButton(0, 0, "/res/Menu/options.png", "/res/Menu/options1.png");
            aboutButton = new MenuButton(0, 0, "/res/Menu/about.png", "/res/Menu/about1.png");
            helpButton = new MenuButton(0, 0, "/res/Menu/help.png", "/res/Menu/help1.png");
            exitButton = new MenuButton(0, 0, "/res/Menu/exit.png", "/res/Menu/exit1.png");
            new MenuButton(570, 295, "/res/Menu/home.png", "/res/Menu/home1.png");
            // The on and off sound buttons share one position, and paint draws only the one that
            // matches canvas.soundEnabled.
            soundOffButton = new MenuButton(64, 112, "/res/Menu/soundoff.png", "/res/Menu/soundoff1.png");
            soundOnButton = new MenuButton(64, 112, "/res/Menu/soundon.png", "/res/Menu/soundon1.png");
            // The vibration pair likewise shares a position, chosen by canvas.vibrateEnabled.
            vibrationOnButton = new MenuButton(47, 173, "/res/Menu/vibrationon.png", "/res/Menu/vibrationon1.png");
            vibrationOffButton = new MenuButton(47, 173, "/res/Menu/vibrationoff.png", "/res/Menu/vibrationoff1.png");
            // The upper arrows sit at y 91 beside the difficulty label and the lower arrows at y
            // 170 beside the sets label; both pairs use the same images.
            leftArrowUpButton = new MenuButton(50, 91, "/res/Menu/arrowl.png", "/res/Menu/arrowl2.png");
            rightArrowUpButton = new MenuButton(171, 91, "/res/Menu/arrowr.png", "/res/Menu/arrowr2.png");
            leftArrowDownButton = new MenuButton(50, 170, "/res/Menu/arrowl.png", "/res/Menu/arrowl2.png");
            rightArrowDownButton = new MenuButton(171, 170, "/res/Menu/arrowr.png", "/res/Menu/arrowr2.png");
            this.boardImage = Image.createImage("/res/Menu/board.png");
            this.gamesetsImage = Image.createImage("/res/Menu/gamesets.png");
            this.diffImage = Image.createImage("/res/Menu/diff.png");
            playButton = new MenuButton(13, 217, "/res/Menu/play.png", "/res/Menu/play1.png");
            for (int index = 0; index < 3; ++index) {
                this.difficultyImages[index] = Image.createImage("/res/Menu/" + index + ".png");
                this.setsImages[index] = Image.createImage("/res/Menu/no" + index + ".png");
            }
            // Called last because it sets positions on the main buttons created above.
            this.layoutButtons();
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    // Unloads all images to free memory
    public final void unloadImages() {
        // Drops references so the images can be reclaimed; backButton is left as it is. A null
        // continueButton afterwards makes showMainMenu and resetMainMenu call loadImages again.
        try {
            this.aboutImage = null;
            this.logoImage = null;
            this.backgroundImage = null;
            continueButton = null;
            newGameButton = null;
            optionsButton = null;
            aboutButton = null;
            helpButton = null;
            exitButton = null;
            soundOffButton = null;
            soundOnButton = null;
            vibrationOffButton = null;
            vibrationOnButton = null;
            this.leftArrowUpButton = null;
            this.rightArrowUpButton = null;
            this.leftArrowDownButton = null;
            this.rightArrowDownButton = null;
            this.boardImage = null;
            this.gamesetsImage = null;
            this.diffImage = null;
            this.playButton = null;
            for (int index = 0; index < 3; ++index) {
                this.difficultyImages[index] = null;
                this.setsImages[index] = null;
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    // Positions buttons based on whether continue is available
    private void layoutButtons() {
        // With Continue there are six rows at x 66, 35 pixels apart from y 101 to 276; without it
        // there are five rows at x 51, 40 pixels apart from y 107 to 267. Any exception, such as
        // from buttons not yet loaded, is ignored.
        try {
            if (this.continueEnabled) {
                continueButton.setPosition(66, 101);
                newGameButton.setPosition(66, 136);
                optionsButton.setPosition(66, 171);
                helpButton.setPosition(66, 206);
                aboutButton.setPosition(66, 241);
                exitButton.setPosition(66, 276);
            } else {
                newGameButton.setPosition(51, 107);
                optionsButton.setPosition(51, 147);
                helpButton.setPosition(51, 187);
                aboutButton.setPosition(51, 227);
                exitButton.setPosition(51, 267);
            }
        } catch (Exception error) {
        }
    }

    // Highlights the currently selected button
    public final void updateHighlights() {
        // Sets each button's highlighted flag to 1 only when it matches selectedIndex on the
        // current screen; other screens are left alone. On the main menu, selectedIndex 3 lights
        // Help and clears the other five.
        switch (this.screen) {
            case 1: {
                if (selectedIndex == 0) continueButton.highlighted = 1; else continueButton.highlighted = 0;
                if (selectedIndex == 1) newGameButton.highlighted = 1; else newGameButton.highlighted = 0;
                if (selectedIndex == 2) optionsButton.highlighted = 1; else optionsButton.highlighted = 0;
                if (selectedIndex == 3) helpButton.highlighted = 1; else helpButton.highlighted = 0;
                if (selectedIndex == 4) aboutButton.highlighted = 1; else aboutButton.highlighted = 0;
                if (selectedIndex == 5) exitButton.highlighted = 1; else exitButton.highlighted = 0;
                break;
            }
            case 3: {
                if (selectedIndex == 0) exitButton.highlighted = 1; else exitButton.highlighted = 0;
                if (selectedIndex == 1) exitButton.highlighted = 1; else exitButton.highlighted = 0;
                break;
            }
            // Both arrows of a row light together, because either arrow acts on the same value.
            case 8: {
                if (selectedIndex == 0) {
                    this.leftArrowUpButton.highlighted = 1;
                    this.rightArrowUpButton.highlighted = 1;
                } else {
                    this.leftArrowUpButton.highlighted = 0;
                    this.rightArrowUpButton.highlighted = 0;
                }
                if (selectedIndex == 1) {
                    this.leftArrowDownButton.highlighted = 1;
                    this.rightArrowDownButton.highlighted = 1;
                } else {
                    this.leftArrowDownButton.highlighted = 0;
                    this.rightArrowDownButton.highlighted = 0;
                }
                if (selectedIndex == 2) this.playButton.highlighted = 1; else this.playButton.highlighted = 0;
            }
        }
    }

    // Renders the menu screen
    public final void paint(Graphics g) {
        // The screen is cleared to black before the background so that any area the background
        // does not cover is black.
        g.setColor(0);
        g.fillRect(0, 0, MainCanvas.scrWidth, MainCanvas.scrHeight);
        g.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        switch (this.screen) {
            case 1: {
                g.drawImage(this.logoImage, 17, 0, Graphics.TOP | Graphics.LEFT);
                if (this.continueEnabled) {
                    continueButton.draw(g);
                    newGameButton.draw(g);
                    optionsButton.draw(g);
                    helpButton.draw(g);
                    aboutButton.draw(g);
                    exitButton.draw(g);
                } else {
                    // Without Continue, the five buttons are moved to x 58 on every frame before
                    // they are drawn.
                    newGameButton.setPosition(58, 107);
                    optionsButton.setPosition(58, 147);
                    helpButton.setPosition(58, 187);
                    aboutButton.setPosition(58, 227);
                    exitButton.setPosition(58, 267);
                    newGameButton.draw(g);
                    optionsButton.draw(g);
                    helpButton.draw(g);
                    aboutButton.draw(g);
                    exitButton.draw(g);
                }
                break;
            }
            case 8: {
                // Each image is centred on x 120 by subtracting half its width (a shift right by
                // one); a 200-pixel-wide board is drawn at x 20.
                g.drawImage(this.boardImage, 120 - (this.boardImage.getWidth() >> 1), 43, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.diffImage, 120 - (this.diffImage.getWidth() >> 1), 58, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.gamesetsImage, 120 - (this.gamesetsImage.getWidth() >> 1), 136, Graphics.TOP | Graphics.LEFT);
                this.leftArrowUpButton.draw(g);
                this.rightArrowUpButton.draw(g);
                this.leftArrowDownButton.draw(g);
                this.rightArrowDownButton.draw(g);
                // Only values 0 to 2 draw a label, and the sets label below follows the same rule.
                if (this.difficultyIndex == 0) g.drawImage(this.difficultyImages[0], 75, 91, Graphics.TOP | Graphics.LEFT);
                else if (this.difficultyIndex == 1) g.drawImage(this.difficultyImages[1], 75, 91, Graphics.TOP | Graphics.LEFT);
                else if (this.difficultyIndex == 2) g.drawImage(this.difficultyImages[2], 75, 91, Graphics.TOP | Graphics.LEFT);
                if (this.setsIndex == 0) g.drawImage(this.setsImages[0], 118, 173, Graphics.TOP | Graphics.LEFT);
                else if (this.setsIndex == 1) g.drawImage(this.setsImages[1], 118, 173, Graphics.TOP | Graphics.LEFT);
                else if (this.setsIndex == 2) g.drawImage(this.setsImages[2], 118, 173, Graphics.TOP | Graphics.LEFT);
                this.playButton.draw(g);
                backButton.draw(g);
                break;
            }
            case 5: {
                // The About button is reused as the title, forced highlighted and moved to 58,25;
                // setScreen's call to layoutButtons puts it back when the screen changes.
                aboutButton.highlighted = 1;
                aboutButton.setPosition(58, 25);
                aboutButton.draw(g);
                g.drawImage(this.aboutImage, 43, 77, Graphics.TOP | Graphics.LEFT);
                backButton.draw(g);
                break;
            }
            case 4: {
                helpButton.highlighted = 1;
                helpButton.setPosition(58, 25);
                helpButton.draw(g);
                g.setColor(0xffffff);
                // The help text is drawn in white starting near the top-left, below the title
                // button.
                TextRenderer.drawText(this.helpText, g, 3, 63, 234, 0);
                // The clip is reset to the full 640 by 360 area before the back button, whatever
                // clip is in effect after drawText.
                g.setClip(0, 0, 640, 360);
                backButton.draw(g);
                break;
            }
            case 2: {
                g.setColor(0xffffff);
                TextRenderer.drawText("HIGH SCORES", g, 65, 75, 0, 104, 1);
                // Rows are 24 pixels apart from y 100, so row 4 is at y 196; names go at x 65 and
                // scores at x 165.
                for (int index = 0; index < 5; ++index) {
                    TextRenderer.drawText(this.highScoreNames[index], g, 65, 100 + index * 24, 0);
                    TextRenderer.drawText(this.highScores[index] + "", g, 165, 100 + index * 24, 0, 50, 2);
                }
                g.setClip(0, 0, 640, 360);
                backButton.draw(g);
                break;
            }
            case 3: {
                // Options uses the same board image as screen 8, placed at a fixed spot instead of
                // centred.
                g.drawImage(this.boardImage, 10, 73, Graphics.TOP | Graphics.LEFT);
                optionsButton.highlighted = 1;
                optionsButton.setPosition(58, 25);
                optionsButton.draw(g);
                // The button matching the current state of each setting is drawn first. The
                // focused one is then drawn again with highlighted set to 1 and cleared straight
                // after, so the flag never stays set between frames.
                if (this.canvas.soundEnabled) soundOnButton.draw(g); else soundOffButton.draw(g);
                if (this.canvas.vibrateEnabled) vibrationOnButton.draw(g); else vibrationOffButton.draw(g);
                // selectedIndex 0 focuses sound; any other value focuses vibration.
                if (selectedIndex == 0) {
                    if (this.canvas.soundEnabled) {
                        soundOnButton.highlighted = 1;
                        soundOnButton.draw(g);
                        soundOnButton.highlighted = 0;
                    } else {
                        soundOffButton.highlighted = 1;
                        soundOffButton.draw(g);
                        soundOffButton.highlighted = 0;
                    }
                } else {
                    if (this.canvas.vibrateEnabled) {
                        vibrationOnButton.highlighted = 1;
                        vibrationOnButton.draw(g);
                        vibrationOnButton.highlighted = 0;
                    } else {
                        vibrationOffButton.highlighted = 1;
                        vibrationOffButton.draw(g);
                        vibrationOffButton.highlighted = 0;
                    }
                }
                backButton.draw(g);
            }
        }
    }

    // Shows the main menu with the continue option turned off
    public final void resetMainMenu() {
        // Reloads the resources if unloadImages ran. The first layoutButtons uses the old
        // continueEnabled; setScreen lays the buttons out again after the flag is cleared, so the
        // five-row layout wins.
        if (continueButton == null) this.loadImages();
        this.layoutButtons();
        selectedIndex = 1;
        this.continueEnabled = false;
        this.setScreen(1);
    }

    // Shows main menu
    public final void showMainMenu() {
        // Keeps continueEnabled as it is, so setScreen focuses Continue (0) when it is shown and
        // New game (1) otherwise.
        if (continueButton == null) this.loadImages();
        this.layoutButtons();
        this.setScreen(1);
    }

    // Navigates to a different screen within the menu
    private void setScreen(int target) {
        // The selection is reset on every screen change: to 0 when Continue is visible, otherwise
        // to 1 (New game). The branches below may override this.
        if (this.continueEnabled) selectedIndex = 0; else selectedIndex = 1;
        // Target 0 leaves screen unchanged and hands control back to the game through the canvas.
        if (target == 0) {
            this.canvas.resumeGame();
        } else if (target == 1) {
            this.screen = 1;
        } else if (target == 3) {
            // Options always opens with the sound row focused.
            selectedIndex = 0;
            this.screen = 3;
        } else if (target == 4) {
            this.screen = 4;
        } else if (target == 5) {
            this.screen = 5;
        } else if (target == 7) {
            // Difficulty indices map one to one, so index 2 gives TableTennisGame.difficulty 2.
            if (this.difficultyIndex == 0) TableTennisGame.difficulty = 0; else if (this.difficultyIndex == 1) TableTennisGame.difficulty = 1; else if (this.difficultyIndex == 2) TableTennisGame.difficulty = 2;
            // Set indices map to odd counts: 0 gives 1 set, 1 gives 3 and 2 gives 5.
            if (this.setsIndex == 0) TableTennisGame.setCount = 1; else if (this.setsIndex == 1) TableTennisGame.setCount = 3; else if (this.setsIndex == 2) TableTennisGame.setCount = 5;
            // Target 7 does not change screen; the canvas is moved to its state 3.
            this.canvas.setState(3);
        } else if (target == 8) {
            // The new game screen always opens on the first difficulty and first set count with
            // the difficulty row focused.
            this.difficultyIndex = this.setsIndex = 0;
            selectedIndex = 0;
            this.screen = 8;
        } else {
            // Any other target is stored as the screen directly, for example 2 for the high score
            // table.
            this.screen = target;
        }
        // Relaying out on every change restores the buttons that paint moved to 58,25 as titles.
        this.layoutButtons();
    }

    // Handles touch press events on menu
    protected final void handlePointerDown(int x, int y) {
        // Press only moves the focus to the touched item; actions happen on release in
        // handlePointerUp. When buttons overlap, the later test wins.
        switch (this.screen) {
            case 1: {
                // Continue can be focused by touch only while it is shown.
                if (this.continueEnabled && continueButton.contains(x, y)) selectedIndex = 0;
                if (newGameButton.contains(x, y)) selectedIndex = 1;
                if (helpButton.contains(x, y)) selectedIndex = 3;
                if (optionsButton.contains(x, y)) selectedIndex = 2;
                if (aboutButton.contains(x, y)) selectedIndex = 4;
                if (exitButton.contains(x, y)) selectedIndex = 5;
                break;
            }
            // Either arrow of a row focuses that row, matching the paired highlighting in
            // updateHighlights.
            case 8: {
                if (this.leftArrowUpButton.contains(x, y)) selectedIndex = 0;
                if (this.rightArrowUpButton.contains(x, y)) selectedIndex = 0;
                if (this.leftArrowDownButton.contains(x, y)) selectedIndex = 1;
                if (this.rightArrowDownButton.contains(x, y)) selectedIndex = 1;
                if (this.playButton.contains(x, y)) selectedIndex = 2;
                break;
            }
            case 3: {
                // Only the button currently drawn for each setting is tested.
                if (this.canvas.soundEnabled) {
                    if (soundOnButton.contains(x, y)) selectedIndex = 0;
                } else if (soundOffButton.contains(x, y)) selectedIndex = 0;
                if (this.canvas.vibrateEnabled) {
                    if (vibrationOnButton.contains(x, y)) selectedIndex = 1;
                } else if (vibrationOffButton.contains(x, y)) selectedIndex = 1;
                backButton.contains(x, y);
                break;
            }
            case 4: {
                backButton.contains(x, y);
                break;
            }
            case 5: {
                backButton.contains(x, y);
            }
        }
    }

    // Handles touch release events on menu
    protected final void handlePointerUp(int x, int y) {
        // Each button is marked highlighted before its releasedAt test, and only a release inside
        // a button triggers its action.
        switch (this.screen) {
            case 1: {
                if (this.continueEnabled) {
                    continueButton.highlighted = 1;
                    if (continueButton.releasedAt(x, y)) this.setScreen(0);
                }
                newGameButton.highlighted = 1;
                if (newGameButton.releasedAt(x, y)) this.setScreen(8);
                aboutButton.highlighted = 1;
                if (aboutButton.releasedAt(x, y)) this.setScreen(5);
                helpButton.highlighted = 1;
                if (helpButton.releasedAt(x, y)) this.setScreen(4);
                optionsButton.highlighted = 1;
                if (optionsButton.releasedAt(x, y)) this.setScreen(3);
                exitButton.highlighted = 1;
                // Exit leaves through the MIDlet rather than changing screen.
                if (exitButton.releasedAt(x, y)) MainCanvas.midlet.exit();
                break;
            }
            case 8: {
                // The arrow buttons' releasedAt results are not used here; the value changes come
                // from the tap rectangles below.
                this.leftArrowUpButton.highlighted = 1;
                this.leftArrowUpButton.releasedAt(x, y);
                // These tap rectangles are fixed coordinates checked separately from the arrow
                // buttons. The bounds keep difficultyIndex and setsIndex within 0 to 2. If an arrow
                // button is moved, these numbers must be moved with it.
                if (x > 36 && y > 88 && x < 62 && y < 108 && this.difficultyIndex > 0) --this.difficultyIndex;
                this.rightArrowUpButton.highlighted = 1;
                this.rightArrowUpButton.releasedAt(x, y);
                // The right difficulty area covers x 170 to 194 and y 89 to 107; a tap at 180,95
                // when difficultyIndex is already 2 does nothing.
                if (x > 169 && y > 88 && x < 195 && y < 108 && this.difficultyIndex < 2) ++this.difficultyIndex;
                this.leftArrowDownButton.highlighted = 1;
                this.leftArrowDownButton.releasedAt(x, y);
                if (x > 37 && y > 168 && x < 62 && y < 188 && this.setsIndex > 0) --this.setsIndex;
                this.rightArrowDownButton.highlighted = 1;
                this.rightArrowDownButton.releasedAt(x, y);
                if (x > 167 && y > 168 && x < 192 && y < 188 && this.setsIndex < 2) ++this.setsIndex;
                this.playButton.highlighted = 1;
                // Play applies the choices through setScreen(7); Back returns to the main menu and
                // the next visit resets both choices.
                if (this.playButton.releasedAt(x, y)) this.setScreen(7);
                backButton.highlighted = 1;
                if (backButton.releasedAt(x, y)) this.setScreen(1);
                break;
            }
            case 3: {
                // A release on the visible button flips the flag, and the next frame draws the
                // opposite button.
                if (this.canvas.soundEnabled) {
                    soundOnButton.highlighted = 1;
                    if (soundOnButton.releasedAt(x, y)) this.canvas.soundEnabled = false;
                } else {
                    soundOffButton.highlighted = 1;
                    if (soundOffButton.releasedAt(x, y)) this.canvas.soundEnabled = true;
                }
                if (this.canvas.vibrateEnabled) {
                    vibrationOnButton.highlighted = 1;
                    if (vibrationOnButton.releasedAt(x, y)) this.canvas.vibrateEnabled = false;
                } else {
                    vibrationOffButton.highlighted = 1;
                    if (vibrationOffButton.releasedAt(x, y)) this.canvas.vibrateEnabled = true;
                }
                backButton.highlighted = 1;
                // Settings are saved only when leaving options, here or with the right soft key;
                // toggles alone are not saved.
                if (backButton.releasedAt(x, y)) {
                    this.canvas.saveSettings();
                    this.setScreen(1);
                }
                break;
            }
            case 4: {
                backButton.highlighted = 1;
                if (backButton.releasedAt(x, y)) this.setScreen(1);
                break;
            }
            case 5: {
                backButton.highlighted = 1;
                if (backButton.releasedAt(x, y)) this.setScreen(1);
            }
        }
    }

    // Handles keyboard input; both game action codes and number key codes are accepted
    protected final void handleKey(int keyCode) {
        // Each direction accepts both a game action constant and a number key code, so one branch
        // serves both kinds of key.
        switch (keyCode) {
            case -7: { // right soft key goes back
                // The right soft key goes back from about, help and new game, and options saves
                // its settings first. The main menu and screen 2 ignore it.
                if (this.screen == 5) this.setScreen(1);
                else if (this.screen == 4) this.setScreen(1);
                else if (this.screen == 3) {
                    this.canvas.saveSettings();
                    this.setScreen(1);
                } else if (this.screen == 8) {
                    this.setScreen(1);
                }
                break;
            }
            case Canvas.UP:
            case Canvas.KEY_NUM2: { // up
                switch (this.screen) {
                    case 1: {
                        // The lowest item is 0 with Continue and 1 without, so Up from New game
                        // stays on New game when Continue is hidden.
                        if (this.continueEnabled) {
                            if (selectedIndex > 0) selectedIndex--;
                        } else if (selectedIndex >= 2) {
                            selectedIndex--;
                        }
                        break;
                    }
                    case 8: {
                        if (selectedIndex > 0) selectedIndex--;
                        break;
                    }
                    case 3: {
                        selectedIndex = 0;
                        break;
                    }
                    case 4: 
                    case 5: {
                        break;
                    }
                }
                break;
            }
            case Canvas.LEFT:
            case Canvas.KEY_NUM4: { // left
                if (this.screen == 8) {
                    if (selectedIndex == 0) {
                        if (this.difficultyIndex > 0) --this.difficultyIndex;
                    } else if (selectedIndex == 1 && this.setsIndex > 0) --this.setsIndex;
                }
                break;
            }
            case Canvas.RIGHT:
            case Canvas.KEY_NUM6: { // right
                if (this.screen == 8) {
                    if (selectedIndex == 0) {
                        if (this.difficultyIndex < 2) ++this.difficultyIndex;
                    } else if (selectedIndex == 1 && this.setsIndex < 2) ++this.setsIndex;
                }
                break;
            }
            case Canvas.DOWN:
            case Canvas.KEY_NUM8: { // down
                switch (this.screen) {
                    case 1: {
                        // Stops at 5 (Exit): from 4 it moves to 5, and from 5 it stays.
                        if (selectedIndex <= 4) selectedIndex++;
                        break;
                    }
                    case 8: {
                        // Stops at 2, the Play button.
                        if (selectedIndex <= 1) selectedIndex++;
                        break;
                    }
                    // Options has two rows, so Up and Down simply pick row 0 or row 1.
                    case 3: {
                        selectedIndex = 1;
                        break;
                    }
                    case 4: 
                    case 5: {
                        break;
                    }
                }
                break;
            }
            case Canvas.FIRE:
            case Canvas.KEY_NUM5: { // fire
                switch (this.screen) {
                    case 1: {
                        // setScreen resets selectedIndex to 0 or 1, and the checks are ordered so
                        // that none after a taken branch matches the new value. For example, 4
                        // opens About, the selection becomes 1, and the later tests for 3, 2 and 5
                        // all fail.
                        if (this.continueEnabled && selectedIndex == 0) this.setScreen(0);
                        if (selectedIndex == 1) this.setScreen(8);
                        if (selectedIndex == 4) this.setScreen(5);
                        if (selectedIndex == 3) this.setScreen(4);
                        if (selectedIndex == 2) this.setScreen(3);
                        if (selectedIndex == 5) {
                            MainCanvas.midlet.exit();
                        }
                        break;
                    }
                    case 3: {
                        // Fire toggles the flag in memory; it is saved only when options is left.
                        if (selectedIndex == 0) this.canvas.soundEnabled = !this.canvas.soundEnabled;
                        if (selectedIndex == 1) this.canvas.vibrateEnabled = !this.canvas.vibrateEnabled;
                        break;
                    }
                    case 8: {
                        // On the new game screen Fire acts only on Play; the arrows are driven by
                        // Left and Right.
                        if (selectedIndex == 2) this.setScreen(7);
                        break;
                    }
                }
                break;
            }
        }
    }

    // Handles TextBox command actions
    public final void commandAction(Command command, Displayable displayable) {
        // OK is accepted only with non-empty text; otherwise the TextBox stays current and nothing
        // changes.
        if (command == this.okCommand) {
            // On OK the name is kept, both commands and the TextBox are released, the table is
            // updated and saved, and the display returns to the canvas with showMenu(false).
            if (this.nameInput.getString() != null && this.nameInput.getString().length() > 0) {
                this.playerName = this.nameInput.getString();
                this.nameInput.removeCommand(this.okCommand);
                this.nameInput.removeCommand(this.cancelCommand);
                this.okCommand = null;
                this.cancelCommand = null;
                this.nameInput = null;
                this.addHighScore(0);
                MainCanvas.midlet.display.setCurrent(this.canvas);
                this.canvas.showMenu(false);
            }
        } else if (command == this.cancelCommand) {
            // Cancel does the same cleanup and screen return without touching the high score
            // table.
            this.nameInput.removeCommand(this.okCommand);
            this.nameInput.removeCommand(this.cancelCommand);
            this.okCommand = null;
            this.cancelCommand = null;
            this.nameInput = null;
            MainCanvas.midlet.display.setCurrent(this.canvas);
            this.canvas.showMenu(false);
        }
    }

    // Records a new high score
    private void addHighScore(int score) {
        // A score enters only when it is strictly above the lowest entry, so ties keep the older
        // entry. It is first written to slot 4 and then moved up while it beats the entry above.
        if (score > this.highScores[4]) {
            this.highScores[4] = score;
            this.highScoreNames[4] = this.playerName;
            // Example: with scores 50, 40, 30, 20, 10 and a new 35, slot 4 becomes 35, swaps past
            // 20 and 30, then stops below 40, leaving 50, 40, 35, 30, 20.
            for (int index = 4; index > 0; --index) {
                if (this.highScores[index] > this.highScores[index - 1]) {
                    this.highScores[index] = this.highScores[index - 1];
                    this.highScoreNames[index] = this.highScoreNames[index - 1];
                    this.highScores[index - 1] = score;
                    this.highScoreNames[index - 1] = this.playerName;
                } else {
                    // Setting index to 0 ends the loop, since nothing above can be lower once one
                    // comparison fails.
                    index = 0;
                }
            }
        }
        try {
            // The store is created if it does not exist; the store name must match the one in
            // loadHighScores.
            RecordStore store = RecordStore.openRecordStore("HighScores", true);
            // All five slots are rewritten on each call, slot i going to record ID i + 1.
            // setRecord needs IDs 1 to 5 to exist, which loadHighScores ensures for a new store.
            for (int index = 1; index < 6; ++index) {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream(60);
                DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
                // Each record is an int score followed by a UTF name; loadHighScores reads them
                // back in the same order.
                dataOutputStream.writeInt(this.highScores[index - 1]);
                dataOutputStream.writeUTF(this.highScoreNames[index - 1]);
                dataOutputStream.flush();
                dataOutputStream.close();
                byte[] recordData = outputStream.toByteArray();
                outputStream.close();
                store.setRecord(index, recordData, 0, recordData.length);
            }
            store.closeRecordStore();
        } catch (RecordStoreException error) {
            error.printStackTrace();
        } catch (IOException ioError) {
            ioError.printStackTrace();
        }
    }

    // Loads high scores from RecordStore
    private void loadHighScores() {
        try {
            RecordStore store = RecordStore.openRecordStore("HighScores", true);
            // A new store is filled with five placeholder records of score 0 and " - ". This gives
            // record IDs 1 to 5 for addHighScore to overwrite later. The in-memory arrays are filled
            // with the same values so the table can be drawn without reading the store back.
            if (store.getNumRecords() == 0) {
                // One placeholder record is encoded once and the same bytes are added five times.
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream(60);
                DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
                dataOutputStream.writeInt(0);
                dataOutputStream.writeUTF(" - ");
                dataOutputStream.flush();
                dataOutputStream.close();
                byte[] initData = outputStream.toByteArray();
                outputStream.close();
                for (int index = 0; index < 5; ++index) {
                    this.highScores[index] = 0;
                    this.highScoreNames[index] = " - ";
                    // In a new store the five adds receive record IDs 1 to 5, the IDs that
                    // addHighScore later overwrites.
                    store.addRecord(initData, 0, initData.length);
                }
            } else {
                // Reads from the highest issued record ID down to 1, putting record n into slot n
                // - 1; with five records this visits IDs 5 through 1.
                for (int index = store.getNextRecordID() - 1; index > 0; --index) {
                    byte[] recordData = store.getRecord(index);
                    DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(recordData, 0, recordData.length));
                    // The fields are read in the order addHighScore writes them: the int first,
                    // then the UTF string.
                    this.highScores[index - 1] = inputStream.readInt();
                    this.highScoreNames[index - 1] = inputStream.readUTF();
                    inputStream.close();
                }
            }
            store.closeRecordStore();
        } catch (RecordStoreException error) {
            error.printStackTrace();
        } catch (IOException ioError) {
            ioError.printStackTrace();
        }
    }
}
