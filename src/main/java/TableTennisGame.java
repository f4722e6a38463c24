/*
 * Runs a table tennis match on a 240x320 canvas: the player's bat sits at the bottom and a
 * computer bat at the top, and integer fixed-point maths works out the ball's flight, bounces,
 * hits and in/out calls. The owning canvas is expected to call update() once per tick and paint()
 * to draw, and to pass key and pointer events to the on* handlers, which only set fields that
 * update() reads on its next tick. gameState picks the screen (1 for play, 3 for the end of a set
 * or the match). During play, playState picks the phase: 0 the player about to serve, 1 the
 * computer's serve wind-up, 2 the ball in flight, and 3 to 5 a point over and waiting for a tap or
 * FIRE. Images and sprites are static and are loaded by setGameState(1), which must run before
 * update() or paint() touch the bats. Each flight is a chain of straight segments whose lengths
 * are percentages of totalDistance, and at the end of a segment its percentage tells update() what
 * event has just happened.
 */
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TableTennisGame
{
    /**
     * Owning canvas, held statically so the static helpers playSound and leaveForMenu can reach
     * its sound, vibration and menu calls; each constructor call replaces it.
     */
    private static MainCanvas        canvas;
    /**
     * Screen and field size, fixed at 240x320 by the constructor; paint clips to the screen size
     * and ball start spots come from the field size, e.g. fieldWidth / 2 = 120 and fieldHeight -
     * 70 = 250.
     */
    private static int               screenWidth;
    private static int               screenHeight;
    private static int               fieldWidth;
    private static int               fieldHeight;
    /**
     * Phase within play, changed only through setPlayState so that stateTicks restarts. 0 means
     * the ball is on the player's bat, 1 the computer serve wind-up, 2 the ball in flight, and 3,
     * 4 and 5 a point over. 3 follows a return that lands out, 4 a serve out or a ball hit before
     * its bounce, and 5 a side missing the ball; paint draws the three alike.
     */
    private static int               playState;
    /**
     * Screen selector read by update, paint and the input handlers: 1 is the match in play and 3
     * the end of a set or the match; paint also has screens for 0 and 4.
     */
    public  static int               gameState;
    /**
     * While true, update() returns at once, freezing every counter and the ball; leaveForMenu sets
     * it and startMatch and resetForNextSet clear it.
     */
    public  static boolean           paused = false;
    /**
     * 0, 1 or 2. setDifficulty maps it to the computer bat's acceleration, and the rally code also
     * reads it to choose how the computer aims its returns.
     */
    public  static int               difficulty;
    /**
     * Number of sets in the match. For 3 and 5 the first side to 2 or 3 sets wins; for any other
     * value a side must win that many sets, so 1 means a single set.
     */
    public  static int               setCount;
    /**
     * Value of activeSide and server that stands for the computer side; 0 stands for the player
     * side.
     */
    private static int               servingSide = 1;
    private static int               idleSide    = 0;
    /**
     * Aim mode from the 1 and 3 keys. When shotMode equals leftMode each tick adds 10 to
     * shotOffset, and when it equals rightMode each tick subtracts 10; 0, set by any key release,
     * leaves shotOffset alone.
     */
    private        int               shotMode;
    private        int               leftMode;
    private        int               rightMode;
    /**
     * False from a player serve onward and true from a computer serve onward; the 55%, 49% and 35%
     * segment ends read it to pick bounce sounds and to decide which serve's fault check runs.
     */
    private        boolean           rallyActive;
    private        MenuButton        playAgainButton;
    private        MenuButton        menuButton;
    private static Image             background;
    private static Image             tableImage;
    private static Image             netImage;
    private static Image             ballImage;
    private static Image             shadowImage;
    private static Image             continueImage;
    private static Image             serveImage;
    private static Image             playerLabel;
    private static Image             mobileLabel;
    private static Image             serviceBreakImage;
    private static Image             gamePointImage;
    private static Image             winImage;
    private static Image             loseImage;
    private static Image             setScoreImage;
    private static Image             startImage;
    /**
     * Bat frames in one group at index 0: three player frames and ten computer frames, each
     * wrapped in its own Sprite so setBatFrames can mirror a whole set and the update methods can
     * place the frame being shown.
     */
    private static Image[][]         playerBatImages;
    private static Image[][]         aiBatImages;
    private static Sprite[][]        playerBatSprites;
    private static Sprite[][]        aiBatSprites;
    private static Image             digitsImage;
    private static Image             boardImage;
    private static Image             pointScoreImage;
    private        MenuButton        playMenuButton;
    /**
     * Who serves after the current point: 0 the player, servingSide the computer. setPlayState(0)
     * and (1) set it to match the serve just begun, and a run of two serves by one side switches
     * it.
     */
    private        int               server;
    /**
     * Consecutive serves: prepareServe adds one to the player's count and zeroes the computer's,
     * and a computer launch does the reverse. A count of 2 switches server, shows the
     * service-break banner and is reset to 0 when the next serve is chosen.
     */
    private        int               playerServeCount;
    private        int               aiServeCount;
    /**
     * Sets won by each side, counted in setGameState(3).
     */
    private        int               aiSets;
    private        int               playerSets;
    /**
     * Points in the current set; update ends the set at 11 against 9 or fewer, or in deuceMode at
     * any two-point lead.
     */
    private        int               playerScore;
    private        int               aiScore;
    /**
     * Speeds set per difficulty. ballSpeedBase (1, 2 or 3) is added to the computer bat's velocity
     * every third tick. hitSpeedMin (5) and hitSpeedMax (6) are the same at every level and serve
     * as offsets for shot speeds, e.g. a player drive moves at 10 to 15.
     */
    private        int               ballSpeedBase;
    private        int               hitSpeedMin;
    private        int               hitSpeedMax;
    /**
     * Where the last shot of each kind was aimed; the segment-end checks compare these with the
     * table outline to call a ball out, and a check runs only when both coordinates are above 0.
     */
    private        int               aiTargetX;
    private        int               aiTargetY;
    private        int               playerTargetX;
    private        int               playerTargetY;
    private        int               serveTargetX;
    private        int               serveTargetY;
    private        int               aiServeTargetX;
    private        int               aiServeTargetY;
    /**
     * Sideline angle limits in degrees for the in/out checks. A target left of centerX is out when
     * its angle from the far-left corner is above leftAngleLimit. A target right of centre is out
     * when its angle from the far-right corner is below rightAngleLimit.
     */
    private        int               leftAngleLimit;
    private        int               rightAngleLimit;
    /**
     * Table outline in screen pixels: far baseline at y 80 from x 61 to 180, near baseline at y
     * 235 from x 15 to 231, net at y 140 and centre line at x 123.
     */
    private        int               farLeftX;
    private        int               farRightX;
    private        int               nearLeftX;
    private        int               nearRightX;
    private        int               farY;
    private        int               nearY;
    private        int               netY;
    private        int               centerX;
    /**
     * Ticks counted while not paused. It drives blinking (every 10th or 15th frame), the computer
     * bat's every-third-tick acceleration and the periodic resets of the drag distances and
     * shotOffset.
     */
    private        int               frameCounter;
    private        int               hopTicks;
    /**
     * Ticks into a computer serve: the bat hops on ticks 16 to 21 and the ball is launched on tick
     * 22.
     */
    private        int               serveDelay;
    private        int[]             trailX;
    private        int[]             trailY;
    /**
     * Ball state: the ball moves in a straight line from (ballStartX, ballStartY) along
     * launchAngle, travelStep pixels so far, and each segment end copies the current spot into the
     * start fields. The shadow stays on that line while ballY also gets the arc.
     */
    private        int               ballX;
    private        int               ballStartX;
    private        int               ballY;
    private        int               ballStartY;
    private        int               travelStep;
    /**
     * Shot speed; each tick travelStep grows by ballSpeed + 3, so a speed of 7 covers 10 pixels
     * per tick.
     */
    private        int               ballSpeed;
    /**
     * Direction in degrees from computeAngle: 90 is straight down the screen and 270 straight up.
     */
    private        int               launchAngle;
    private        int               shadowX;
    private        int               shadowY;
    /**
     * Column of the ball and shadow strips to show, chosen from ballY bands, with higher columns
     * nearer the top of the screen.
     */
    private        int               ballAnimFrame;
    /**
     * Peak height of the current segment's arc in pixels; at mid-segment the ball is drawn that
     * far above its shadow.
     */
    private        int               verticalDrift;
    /**
     * Length of the current segment. Its share of totalDistance (35, 40, 42, 45, 49, 55, 70, 75,
     * 80 or 90 percent) names the segment, and most of these shares have their own handling at the
     * segment's end. 0 stops the ball and hides the shadow.
     */
    private        int               travelLength;
    /**
     * Straight-line distance from the shot's start to its aim point, from computeDistance; every
     * segment length is a percentage of it.
     */
    private        int               totalDistance;
    /**
     * Direction the ball is heading: 0 toward the computer after a player hit or serve,
     * servingSide toward the player after a computer hit or serve. The computer bat moves only
     * while it is 0, and the player's hit test runs only while it is servingSide.
     */
    private        int               activeSide;
    private        int               lastShotSpeed;
    /**
     * Last pointer spot used for dragging the bat; onPointerDragged moves the bat by the change
     * since this spot and then updates it, and a release sets it to -1.
     */
    private        int               pointerDownX;
    private        int               pointerDownY;
    /**
     * Bat image size (70x70); it sets the hit-box edges, the ball's spot on the bat and each bat's
     * centre.
     */
    private        int               batWidth;
    private        int               batHeight;
    /**
     * Index of the bat frame shown, 0 to 2 for the player and 0 to 9 for the computer, chosen from
     * the bat's x position.
     */
    private        int               playerAnimFrame;
    private        int               aiAnimFrame;
    private        int               aiAnimStep;
    private        int               playerAnimStep;
    /**
     * Top-left corner of each bat sprite; setPlayState(0) and (1) return them to (89, 201) and
     * (89, 22) before every serve.
     */
    private        int               playerX;
    private        int               playerY;
    private        int               aiX;
    private        int               aiY;
    /**
     * Shot speed for a touch-driven hit. While the pointer is held it is set each tick from the
     * size of dragDx: hitSpeedMax + 3, + 6 or + 10 for under 15, 15 to 30 and over 30 pixels.
     */
    private        int               touchShotSpeed;
    private        int               pointerX;
    private        int               pointerY;
    /**
     * Pointer movement since pressX/pressY. Every second tick update() zeroes these and moves the
     * press point to the pointer, so they measure only the last tick or two of dragging, and a
     * quick flick gives a large value.
     */
    private        int               dragDy;
    private        int               dragDx;
    private        int               prevDragDy;
    private        int               prevDragDx;
    private        int               pressX;
    private        int               pressY;
    /**
     * True between a press and its release during play; update computes touchShotSpeed only while
     * it is set.
     */
    private        boolean           pointerHeld;
    /**
     * While true, update() counts hopTicks, which paces the computer bat's small vertical hops.
     */
    private        boolean           aiHopping;
    /**
     * Turned on once the scores are level at 10 or more; from then on a two-point lead ends the
     * set.
     */
    private        boolean           deuceMode;
    /**
     * Match result flags; while either is set, state 3 shows the result board and its two buttons
     * instead of the table.
     */
    boolean       playerWon;
    boolean       aiWon;
    /**
     * Set by a press during the intro or after a point; the matching release then starts play or
     * the next serve.
     */
    private        boolean           pendingStateChange;
    /**
     * True from the start of a match or set until the first tap or FIRE. While it is set, the
     * start banner is drawn and a held FIRE cannot launch a serve.
     */
    private        boolean           introShowing;
    /**
     * Set when a player serve or return bounces on the computer's half; updateAiBat lets the
     * computer bat hop only while it is set, and a computer hit clears it.
     */
    private        boolean           shotReady;
    private        int               keyStepX;
    private        int               keyStepY;
    /**
     * Aim adjustment added to a player hit's target x. It moves by 10 per tick toward +90 while 3
     * is held or toward -90 while 1 is held, and goes back to 0 after each hit and at each serve.
     */
    private        int               shotOffset;
    /**
     * Degrees taken from or added to launchAngle for the ball's x motion on a spin shot; it grows
     * by 5 each rally tick while aiMoving, so a spin shot bends further the longer it flies.
     */
    private        int               aiSwingAngle;
    private        int               aiVelocity;
    /**
     * Ticks since the last setPlayState call; paint times the point-over banners with it.
     */
    private        int               stateTicks;
    /**
     * Bat velocity from the direction keys; a held key adds keyStepX or keyStepY each tick, so the
     * bat speeds up the longer the key is held.
     */
    private        int               playerVelX;
    private        int               playerVelY;
    /**
     * Highlighted end-of-match button: 0 play again, 1 menu.
     */
    private        int               menuIndex;
    /**
     * Ticks since a hit made before the bounce; at 10 the computer scores.
     */
    private        int               aiIdleTicks;
    /**
     * Ticks a FIRE serve has been held; if the serve has not launched within 5 ticks the hold is
     * cancelled.
     */
    private        int               powerTicks;
    private        int               lastShotOffset;
    /**
     * Set by a player hit made before the ball bounced; while it is set, aiIdleTicks counts up to
     * the computer's point.
     */
    private        boolean           aiHitPending;
    /**
     * Set when the ball bounces on the player's half. A player hit while it is set is a normal
     * return, and one while it is clear takes the before-bounce branch. Each computer hit and each
     * new serve clear it.
     */
    private        boolean           ballHitByPlayer;
    /**
     * Set by a player hit and cleared by a computer hit or the end of a point; while it is set,
     * aiSwingAngle grows each tick.
     */
    private        boolean           aiMoving;
    /**
     * Curve of the current player shot, copied from swipeLeft/swipeRight when the hit is made.
     * spinLeft bends the ball's x motion by taking aiSwingAngle from launchAngle, and spinRight by
     * adding it.
     */
    private        boolean           spinLeft;
    private        boolean           spinRight;
    /**
     * Set by onPointerDragged when a drag passes 45 pixels, with a random chance of staying clear;
     * the code reads them only when the player hits.
     */
    private        boolean           swipeLeft;
    private        boolean           swipeRight;
    /**
     * Set by any key release; the next updatePlayerBat call stops the bat and clears the key
     * steps.
     */
    private        boolean           keysReleased;
    private        boolean           moveLeftKey;
    private        boolean           moveRightKey;
    private        boolean           moveUpKey;
    private        boolean           moveDownKey;
    /**
     * True while the screen is pressed; a player hit made while it is set takes its aim from
     * dragDx and its speed from touchShotSpeed.
     */
    private        boolean           pointerDown;
    /**
     * While true, update() counts powerTicks.
     */
    private        boolean           powerActive;
    /**
     * Set by FIRE in playState 0; updatePlayerBat then lifts the bat and launches the serve.
     */
    private        boolean           serveHeld;
    private        Random            random   = new Random();
    /**
     * Sine for whole degrees 0 to 90, scaled so the last entry, 16384, stands for 1; it is read
     * through sinDegrees, and products with it are shifted right by 14 to get pixels.
     */
    private static short[] sinTable = new short[] { 0, 286, 572, 857, 1143, 1428, 1713, 1997, 2280, 2563, 2845, 3126, 3406, 3686, 3964, 4240, 4516, 4790, 5063, 5334, 5604, 5872, 6138, 6402, 6664, 6924, 7182, 7438, 7692, 7943, 8192, 8438, 8682, 8923, 9162, 9397, 9630, 9860, 10087, 10311, 10531, 10749, 10963, 11174, 11381, 11585, 11786, 11982, 12176, 12365, 12551, 12733, 12911, 13085, 13255, 13421, 13583, 13741, 13894, 14044, 14189, 14330, 14466, 14598, 14726, 14849, 14968, 15082, 15191, 15296, 15396, 15491, 15582, 15668, 15749, 15826, 15897, 15964, 16026, 16083, 16135, 16182, 16225, 16262, 16294, 16322, 16344, 16362, 16374, 16382, 16384, };
    /**
     * Tangent for whole degrees 0 to 45, scaled so the last entry, 1024, stands for 1;
     * computeAngle walks it to turn a ratio of the two legs into degrees.
     */
    private static short[] angleTable = new short[] { 0, 18, 36, 54, 72, 90, 108, 126, 144, 162, 181, 199, 218, 236, 255, 274, 294, 313, 333, 353, 373, 393, 414, 435, 456, 477, 499, 522, 544, 568, 591, 615, 640, 665, 691, 717, 744, 772, 800, 829, 859, 890, 922, 955, 989, 1024 };

    /**
     * Sets the table outline and input defaults, fixes the 240x320 layout and has the canvas load
     * the five sound effects; images wait for setGameState(1).
     */
    public TableTennisGame(final MainCanvas canvas) {
        this.shotMode = 0;
        this.leftMode = 3;
        this.rightMode = 1;
        this.rallyActive = false;
        this.farLeftX = 61;
        this.farRightX = 180;
        this.nearLeftX = 15;
        this.nearRightX = 231;
        this.farY = 80;
        this.nearY = 235;
        this.netY = 140;
        this.centerX = 123;
        this.trailX = new int[5];
        this.trailY = new int[5];
        this.launchAngle = 270;
        this.activeSide = -1;
        // -1 marks that no press is in progress; onPointerReleased restores it.
        this.pointerDownX = -1;
        this.pointerDownY = -1;
        this.pointerX = 0;
        this.pointerY = 0;
        this.pressX = 0;
        this.pressY = 0;
        this.aiHopping = false;
        this.deuceMode = false;
        this.pendingStateChange = false;
        this.introShowing = false;
        this.shotReady = false;
        this.menuIndex = 0;
        this.aiHitPending = false;
        this.ballHitByPlayer = false;
        this.aiMoving = false;
        this.spinLeft = false;
        this.spinRight = false;
        this.swipeLeft = false;
        this.swipeRight = false;
        this.keysReleased = false;
        this.moveLeftKey = false;
        this.moveRightKey = false;
        this.moveUpKey = false;
        this.moveDownKey = false;
        this.pointerDown = false;
        this.powerActive = false;
        this.serveHeld = false;
        this.random = new Random();
        TableTennisGame.canvas = canvas;
        TableTennisGame.screenWidth = 240;
        TableTennisGame.screenHeight = 320;
        TableTennisGame.fieldWidth = 240;
        TableTennisGame.fieldHeight = 320;
        // The sounds are loaded by the canvas here; playSound later picks one by its number, 1 to
        // 5.
        canvas.loadHitSoundB();
        canvas.loadHitSoundA();
        canvas.loadTabSound();
        canvas.loadOutSound();
        canvas.loadWinSound();
    }

    /**
     * Drops the references to the buttons and to most images; setGameState(1) must run again
     * before paint or update use them.
     */
    public final void releaseResources() {
        try {
            this.playMenuButton = null;
            TableTennisGame.background = null;
            TableTennisGame.tableImage = null;
            TableTennisGame.netImage = null;
            TableTennisGame.ballImage = null;
            TableTennisGame.shadowImage = null;
            TableTennisGame.playerLabel = null;
            TableTennisGame.mobileLabel = null;
            TableTennisGame.setScoreImage = null;
            TableTennisGame.serviceBreakImage = null;
            TableTennisGame.loseImage = null;
            TableTennisGame.winImage = null;
            TableTennisGame.gamePointImage = null;
            TableTennisGame.startImage = null;
            TableTennisGame.continueImage = null;
            TableTennisGame.serveImage = null;
            TableTennisGame.digitsImage = null;
            this.playAgainButton = null;
            this.menuButton = null;
        }
        catch (Exception ex) {}
    }

    /**
     * Puts a new match at its opening position: scores and sets zeroed, bats at their start spots,
     * the intro banner on, sideline limits computed, the difficulty reapplied and the player to
     * serve.
     */
    private void startMatch() {
        TableTennisGame.paused = false;
        this.introShowing = true;
        this.batWidth = 70;
        this.batHeight = 70;
        this.playerX = 89;
        this.playerY = 201;
        this.aiX = 89;
        this.aiY = 22;
        this.powerTicks = 0;
        this.hopTicks = 0;
        this.playerWon = false;
        this.aiWon = false;
        this.playerScore = 0;
        this.aiScore = 0;
        this.playerSets = 0;
        this.aiSets = 0;
        this.aiHopping = false;
        this.powerActive = false;
        this.deuceMode = false;
        this.shotReady = false;
        this.serveHeld = false;
        // The ball starts at 120 across and 250 down; the setPlayState(0) call below and each
        // playState-0 tick then move it onto the bat.
        this.shadowX = this.ballStartX = this.ballX = TableTennisGame.fieldWidth / 2;
        this.shadowY = this.ballStartY = this.ballY = TableTennisGame.fieldHeight - 70;
        // computeAngle(61, 80, 15, 235): legs 46 and 155 give a ratio of 303, which the table walk
        // turns into 17 degrees, so 90 - 17 = 73, mirrored for the leftward run to 107. The added
        // 10 makes the limit 117, so targets up to 10 degrees outside the line still count as in.
        this.leftAngleLimit = computeAngle(this.farLeftX, this.farY, this.nearLeftX, this.nearY) + 10;
        // For the right line, legs 51 and 155 give a ratio of 336, which walks to 19 table
        // degrees; 90 - 19 gives a limit of 71, with no margin.
        this.rightAngleLimit = computeAngle(this.farRightX, this.farY, this.nearRightX, this.nearY);
        this.setDifficulty(TableTennisGame.difficulty);
        this.playerServeCount = 0;
        this.setPlayState(0);
        System.out.println("gamestart");
    }

    /**
     * Same reset as startMatch except that sets won, the difficulty, the serve count and playState
     * are kept; its callers then start the player's serve themselves.
     */
    private void resetForNextSet() {
        TableTennisGame.paused = false;
        this.introShowing = true;
        this.batWidth = 70;
        this.batHeight = 70;
        this.playerX = 89;
        this.playerY = 201;
        this.aiX = 89;
        this.aiY = 22;
        this.powerTicks = 0;
        this.hopTicks = 0;
        this.playerWon = false;
        this.aiWon = false;
        this.playerScore = 0;
        this.aiScore = 0;
        this.aiHopping = false;
        this.powerActive = false;
        this.deuceMode = false;
        this.shotReady = false;
        this.serveHeld = false;
        this.shadowX = this.ballStartX = this.ballX = TableTennisGame.fieldWidth / 2;
        this.shadowY = this.ballStartY = this.ballY = TableTennisGame.fieldHeight - 70;
        this.leftAngleLimit = computeAngle(this.farLeftX, this.farY, this.nearLeftX, this.nearY) + 10;
        this.rightAngleLimit = computeAngle(this.farRightX, this.farY, this.nearRightX, this.nearY);
    }

    /**
     * Only ballSpeedBase differs between levels; a level outside 0 to 2 keeps the previous speeds
     * but is still stored.
     */
    private void setDifficulty(final int level) {
        switch (level) {
            case 0: {
                this.ballSpeedBase = 1;
                this.hitSpeedMin = 5;
                this.hitSpeedMax = 6;
                break;
            }
            case 1: {
                this.ballSpeedBase = 2;
                this.hitSpeedMin = 5;
                this.hitSpeedMax = 6;
                break;
            }
            case 2: {
                this.ballSpeedBase = 3;
                this.hitSpeedMin = 5;
                this.hitSpeedMax = 6;
                break;
            }
        }
        TableTennisGame.difficulty = level;
    }

    /**
     * Switches the screen. Case 1 builds the sprite arrays, loads every image and button and
     * starts a match. Case 3 runs at the end of each set to record it and decide the match.
     */
    public final void setGameState(final int state) {
        switch (state) {
            case 1: {
                TableTennisGame.playerBatImages = new Image[1][3];
                TableTennisGame.aiBatImages = new Image[1][10];
                TableTennisGame.playerBatSprites = new Sprite[1][3];
                TableTennisGame.aiBatSprites = new Sprite[1][10];
                // If an image fails to load, the images after it stay null and the stack trace is
                // printed; startMatch still runs.
                try {
                    this.playMenuButton = new MenuButton(178, 297, "/res/game/menu.png", "/res/game/menu1.png");
                    TableTennisGame.background = Image.createImage("/res/Menu/bg.jpg");
                    TableTennisGame.tableImage = Image.createImage("/res/table2.png");
                    TableTennisGame.netImage = Image.createImage("/res/net.png");
                    // Only group 0 exists, read from /res/aibat/0/0.png through 9.png; the player
                    // frames below come from /res/playerbat/0/.
                    for (int group = 0; group <= 0; ++group) {
                        for (int frame = 0; frame < 10; ++frame) {
                            TableTennisGame.aiBatImages[0][frame] = Image.createImage("/res/aibat/" + 0 + "/" + frame + ".png");
                            TableTennisGame.aiBatSprites[0][frame] = new Sprite(TableTennisGame.aiBatImages[0][frame]);
                        }
                    }
                    for (int group = 0; group <= 0; ++group) {
                        for (int frame = 0; frame < 3; ++frame) {
                            TableTennisGame.playerBatImages[0][frame] = Image.createImage("/res/playerbat/" + 0 + "/" + frame + ".png");
                            TableTennisGame.playerBatSprites[0][frame] = new Sprite(TableTennisGame.playerBatImages[0][frame]);
                        }
                    }
                    TableTennisGame.ballImage = Image.createImage("/res/ball.png");
                    TableTennisGame.shadowImage = Image.createImage("/res/ballShadow.png");
                    TableTennisGame.boardImage = Image.createImage("/res/Menu/board.png");
                    TableTennisGame.playerLabel = Image.createImage("/res/game/player.png");
                    TableTennisGame.mobileLabel = Image.createImage("/res/game/mobile.png");
                    TableTennisGame.setScoreImage = Image.createImage("/res/game/score.png");
                    TableTennisGame.pointScoreImage = Image.createImage("/res/game/score1.png");
                    TableTennisGame.serviceBreakImage = Image.createImage("/res/game/servicebreak.png");
                    TableTennisGame.loseImage = Image.createImage("/res/game/lose.png");
                    TableTennisGame.winImage = Image.createImage("/res/game/win.png");
                    TableTennisGame.gamePointImage = Image.createImage("/res/game/gamepoint.png");
                    TableTennisGame.startImage = Image.createImage("/res/game/t2start.png");
                    TableTennisGame.continueImage = Image.createImage("/res/game/t2continue.png");
                    TableTennisGame.serveImage = Image.createImage("/res/game/serve.png");
                    TableTennisGame.digitsImage = Image.createImage("/res/num.png");
                    this.playAgainButton = new MenuButton(60, 154, "/res/game/playagain.png", "/res/game/playagain1.png");
                    this.menuButton = new MenuButton(89, 192, "/res/game/menu.png", "/res/game/menu1.png");
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
                this.startMatch();
                break;
            }
            case 2: {
                TableTennisGame.gameState = 1;
                break;
            }
            case 3: {
                // The set goes to the higher score, and only the winner's points are zeroed here;
                // resetForNextSet clears both scores when another set follows.
                if (this.playerScore > this.aiScore) {
                    this.playerSets++;
                    this.playerScore = 0;
                }
                else if (this.aiScore > this.playerScore) {
                    this.aiSets++;
                    this.aiScore = 0;
                }
                // In a best-of-3 or best-of-5 match the winner is decided as soon as a majority is
                // reached. The winner's flag is set here, so the ad request below runs.
                if (TableTennisGame.setCount == 3 && this.playerSets == 2) {
                    this.playerWon = true;
                }
                else if (TableTennisGame.setCount == 3 && this.aiSets == 2) {
                    this.aiWon = true;
                }
                else if (TableTennisGame.setCount == 5 && this.playerSets == 3) {
                    this.playerWon = true;
                }
                else if (TableTennisGame.setCount == 5 && this.aiSets == 3) {
                    this.aiWon = true;
                }
                else if (this.playerSets == TableTennisGame.setCount && this.playerSets > this.aiSets) {
                    this.playerWon = true;
                }
                else if (this.aiSets == TableTennisGame.setCount && this.aiSets > this.playerSets) {
                    this.aiWon = true;
                }
                else {
                    // No winner yet, so the next set starts with the player serving. The
                    // assignment at the end of this method then overwrites gameState with 3, so
                    // update's case 3 runs on the next tick, finds no winner and returns to play.
                    this.resetForNextSet();
                    TableTennisGame.gameState = 1;
                    this.playerServeCount = 0;
                    this.setPlayState(0);
                }
                if (!this.aiWon && !this.playerWon) {
                    break;
                }
                MainCanvas.midlet.vservDisplayable = TableTennisGame.canvas;
                final Hashtable hashtable = new Hashtable();
                hashtable.put("adTitle", "");
                hashtable.put("showAt", "mid");
                hashtable.put("appId", "APP_ID_PLACEHOLDER");
                hashtable.put("categoryId ", "30");
                hashtable.put("viewMandatory", "true");
                new AdViewer(MainCanvas.midlet, hashtable);
                break;
            }
        }
        // Stored after the case has run, so any gameState a case sets itself is replaced by state.
        TableTennisGame.gameState = state;
    }

    /**
     * Draws the image on nine of every ten frames and skips frames whose count is a multiple of
     * 10, which makes it blink.
     */
    private void drawBlinking(final Graphics graphics, final int x, final int y, final Image image) {
        if (this.frameCounter % 10 != 0) {
            graphics.drawImage(image, x, 90, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Advances one tick unless paused. It updates the counters first, then the scoring and ball
     * flight for gameState 1 or the set/match decision for gameState 3, and last the touch speed,
     * drag and aim-offset housekeeping.
     */
    public final void update() {
        if (!TableTennisGame.paused) {
            ++this.frameCounter;
            ++this.stateTicks;
            if (this.aiHopping) {
                ++this.hopTicks;
            }
            if (this.powerActive) {
                ++this.powerTicks;
            }
            switch (TableTennisGame.gameState) {
                case 1: {
                    // Set scoring: in deuceMode a two-point lead ends the set; otherwise 11
                    // against 9 or fewer ends it, and level scores of 10 or more turn deuceMode
                    // on. Example: 11-9 ends the set; 10-10 starts deuce, and 12-10 then ends it.
                    if (this.deuceMode) {
                        if (this.playerScore - this.aiScore == 2) {
                            this.setGameState(3);
                        }
                        else if (this.aiScore - this.playerScore == 2) {
                            this.setGameState(3);
                        }
                    }
                    else if ((this.playerScore == 11 && this.aiScore < 10) || (this.aiScore == 11 && this.playerScore < 10)) {
                        this.setGameState(3);
                    }
                    else if (this.playerScore == this.aiScore && this.aiScore > 9) {
                        this.deuceMode = true;
                    }
                    // Picks the strip column from ballY in 30-pixel bands, 6 near the top down to
                    // 0 from y 230. A ballY of exactly 80 matches no band and keeps the last
                    // column; during a rally the later mapping replaces this one.
                    if (this.ballY < 80) {
                        this.ballAnimFrame = 6;
                    }
                    else if (this.ballY > 80 && this.ballY < 110) {
                        this.ballAnimFrame = 5;
                    }
                    else if (this.ballY >= 110 && this.ballY < 140) {
                        this.ballAnimFrame = 4;
                    }
                    else if (this.ballY >= 140 && this.ballY < 170) {
                        this.ballAnimFrame = 3;
                    }
                    else if (this.ballY >= 170 && this.ballY < 200) {
                        this.ballAnimFrame = 2;
                    }
                    else if (this.ballY >= 200 && this.ballY < 230) {
                        this.ballAnimFrame = 1;
                    }
                    else if (this.ballY >= 230) {
                        this.ballAnimFrame = 0;
                    }
                    // While 3 is held shotOffset climbs by 10 to at most 90, and while 1 is held
                    // it falls by 10 to at least -90; e.g. four ticks on 3 give +40.
                    if (this.shotMode == this.leftMode) {
                        if (this.shotOffset <= 80) {
                            this.shotOffset += 10;
                        }
                    }
                    else if (this.shotMode == this.rightMode && this.shotOffset >= -80) {
                        this.shotOffset -= 10;
                    }
                    switch (TableTennisGame.playState) {
                        case 0: {
                            // Player to serve: the ball rides on the bat, 35 pixels in from its
                            // left edge and 2 above its top.
                            this.shadowX = this.ballStartX = this.ballX = this.playerX + this.batWidth / 2;
                            this.shadowY = this.ballStartY = this.ballY = this.playerY - 2;
                            this.updatePlayerBat();
                            this.updateAiBat();
                            break;
                        }
                        // Computer serve: the code waits, hops the computer bat on ticks 16 to 21,
                        // then launches the ball from near that bat toward a random spot on the
                        // player's half.
                        case 1: {
                            ++this.serveDelay;
                            if (this.serveDelay > 15 && this.serveDelay < 22) {
                                this.aiHopping = true;
                                // Hop shape from hopTicks: up 5 a tick for three ticks, down 10 a
                                // tick for three ticks, then back to y 22.
                                if (this.hopTicks < 3) {
                                    this.aiY -= 5;
                                }
                                else if (this.hopTicks >= 3 && this.hopTicks < 6) {
                                    this.aiY += 10;
                                }
                                else if (this.hopTicks >= 6) {
                                    this.aiHopping = false;
                                    this.aiY = 22;
                                    this.hopTicks = 0;
                                }
                            }
                            // Launch: the ball restarts at (125, 73) and aims at x 47 to 206, y
                            // 209 to 213. The first segment is 35% of the distance, so it ends
                            // near y 121, on the computer's own half, where the bounce comes.
                            if (this.serveDelay > 21) {
                                this.setPlayState(2);
                                this.shotReady = false;
                                this.playerServeCount = 0;
                                ++this.aiServeCount;
                                this.rallyActive = true;
                                this.shadowX = this.ballStartX = this.ballX = TableTennisGame.fieldWidth / 2 + 5;
                                this.shadowY = 73;
                                this.ballStartY = 73;
                                this.ballY = 73;
                                this.ballStartX = this.ballX;
                                this.ballStartY = this.ballY;
                                this.travelStep = 0;
                                this.shadowY = this.ballY + 10;
                                this.ballSpeed = this.hitSpeedMin;
                                playSound(1);
                                final int targetX = 37 + this.randomRange(10, 170);
                                final int targetY = 206 + this.randomRange(3, 8);
                                this.launchAngle = computeAngle(this.ballX, this.ballY, targetX, targetY);
                                this.totalDistance = computeDistance(this.ballX, this.ballY, targetX, targetY, this.launchAngle);
                                this.travelLength = this.totalDistance * 35 / 100;
                                this.aiServeTargetX = targetX;
                                this.aiServeTargetY = targetY;
                                this.activeSide = TableTennisGame.servingSide;
                                this.serveDelay = 0;
                            }
                            this.updateAiBat();
                            this.updatePlayerBat();
                            break;
                        }
                        // Ball in flight: the ball moves along the current segment, and at the
                        // segment's end the code acts on the event that segment's length stands
                        // for.
                        case 2: {
                            this.serveHeld = false;
                            // travelLength 0 means a point has ended, and the ball stays where it
                            // is.
                            if (this.travelLength > 0) {
                                // The step is clamped so the segment end is reached exactly; e.g.
                                // at speed 7 a 73-pixel segment ends on its eighth tick, the last
                                // step clamped from 80 to 73.
                                this.travelStep += this.ballSpeed + 3;
                                this.travelStep = (this.travelStep > this.travelLength) ? this.travelLength : this.travelStep;
                                // Straight-line position in fixed point, with cos(launchAngle)
                                // taken as sin(90 - angle). Example at 90 degrees and step 10: x
                                // moves 0 and y moves 10 * 16384 >> 14 = 10. With spin only the x
                                // direction bends, by aiSwingAngle.
                                if (this.spinLeft) {
                                    this.ballX = this.shadowX = this.ballStartX + (this.travelStep * sinDegrees(90 - (this.launchAngle - this.aiSwingAngle)) >> 14);
                                }
                                else if (this.spinRight) {
                                    this.ballX = this.shadowX = this.ballStartX + (this.travelStep * sinDegrees(90 - (this.launchAngle + this.aiSwingAngle)) >> 14);
                                }
                                else {
                                    this.ballX = this.shadowX = this.ballStartX + (this.travelStep * sinDegrees(90 - this.launchAngle) >> 14);
                                }
                                this.ballY = this.shadowY = this.ballStartY + (this.travelStep * sinDegrees(this.launchAngle) >> 14);
                                // Arc: across the segment the sine runs from 180 to 360 degrees,
                                // which is 0 at both ends and -16384 at the middle. So the ball
                                // rises verticalDrift pixels above its shadow halfway and meets it
                                // at each end; with verticalDrift 45 the peak is 45 pixels up.
                                final int arc = this.verticalDrift * sinDegrees(180 + this.travelStep * 180 / this.travelLength) >> 14;
                                this.ballY += arc;
                                // Five trailing spots, each 6 pixels further back along the same
                                // path and arc, filled once travelStep reaches 2, 4, 6, 8 and 10.
                                for (int j = 1; j <= this.trailX.length; ++j) {
                                    if (this.travelStep >= j << 1) {
                                        if (this.spinLeft) {
                                            this.trailX[j - 1] = this.ballStartX + ((this.travelStep - j * 6) * sinDegrees(90 - (this.launchAngle - this.aiSwingAngle)) >> 14);
                                        }
                                        else if (this.spinRight) {
                                            this.trailX[j - 1] = this.ballStartX + ((this.travelStep - j * 6) * sinDegrees(90 - (this.launchAngle + this.aiSwingAngle)) >> 14);
                                        }
                                        else {
                                            this.trailX[j - 1] = this.ballStartX + ((this.travelStep - j * 6) * sinDegrees(90 - this.launchAngle) >> 14);
                                        }
                                        this.trailY[j - 1] = this.ballStartY + ((this.travelStep - j * 6) * sinDegrees(this.launchAngle) >> 14);
                                        final int trailArc = this.verticalDrift * sinDegrees(180 + (this.travelStep - j * 6) * 180 / this.travelLength) >> 14;
                                        this.trailY[j - 1] += trailArc;
                                    }
                                }
                                // Segment finished. The chain below identifies the segment by its
                                // share of totalDistance and then either starts the next segment
                                // or scores. A length that matches none of them leaves travelStep
                                // at the end, so this block runs again on every later tick.
                                if (this.travelStep == this.travelLength) {
                                    // 55%. After a player serve it is the bounce on the server's
                                    // own half, and a 49% segment follows. After a computer serve
                                    // it is the bounce on the player's half: the serve is checked
                                    // against the table, and a 45% segment follows.
                                    if (this.travelLength == this.totalDistance * 55 / 100) {
                                        this.travelStep = 0;
                                        this.ballStartX = (this.shadowX = this.ballX);
                                        this.ballStartY = (this.shadowY = this.ballY);
                                        if (!this.rallyActive) {
                                            playSound(3);
                                        }
                                        if (this.rallyActive) {
                                            this.ballHitByPlayer = true;
                                            boolean scored = false;
                                            // Computer-serve check: a target beyond the near
                                            // baseline (y over 235), or one outside a sideline on
                                            // the player's half, is out and gives the player the
                                            // point.
                                            final int leftAngle = computeAngle(this.farLeftX, this.farY, this.aiServeTargetX, this.aiServeTargetY);
                                            final int rightAngle = computeAngle(this.farRightX, this.farY, this.aiServeTargetX, this.aiServeTargetY);
                                            if (this.aiServeTargetX > 0 && this.aiServeTargetY > 0) {
                                                if (this.aiServeTargetY > this.nearY) {
                                                    ++this.playerScore;
                                                    scored = true;
                                                }
                                                else if (this.aiServeTargetY > this.netY) {
                                                    if (this.aiServeTargetX < this.centerX && leftAngle > this.leftAngleLimit) {
                                                        ++this.playerScore;
                                                        scored = true;
                                                    }
                                                    else if (this.aiServeTargetX > this.centerX && rightAngle < this.rightAngleLimit) {
                                                        ++this.playerScore;
                                                        scored = true;
                                                    }
                                                    else {
                                                        scored = false;
                                                    }
                                                }
                                            }
                                            if (scored) {
                                                this.setPlayState(4);
                                                playSound(5);
                                            }
                                            this.travelLength = this.totalDistance * 45 / 100;
                                        }
                                        else {
                                            this.travelLength = this.totalDistance * 49 / 100;
                                        }
                                    }
                                    else if (this.travelLength == this.totalDistance * 49 / 100) {
                                        this.travelStep = 0;
                                        this.ballStartX = (this.shadowX = this.ballX);
                                        this.ballStartY = (this.shadowY = this.ballY);
                                        this.shotReady = true;
                                        this.travelLength = this.totalDistance * 42 / 100;
                                        if (!this.rallyActive) {
                                            boolean scored = false;
                                            final int leftAngle = computeAngle(this.farLeftX, this.farY, this.serveTargetX, this.serveTargetY);
                                            final int rightAngle = computeAngle(this.farRightX, this.farY, this.serveTargetX, this.serveTargetY);
                                            if (this.serveTargetX > 0 && this.serveTargetY > 0) {
                                                if (this.serveTargetY < this.farY) {
                                                    ++this.aiScore;
                                                    scored = true;
                                                }
                                                else if (this.serveTargetY <= this.netY) {
                                                    if (this.serveTargetX < this.centerX && leftAngle > this.leftAngleLimit) {
                                                        ++this.aiScore;
                                                        scored = true;
                                                    }
                                                    else if (this.serveTargetX >= this.centerX && rightAngle < this.rightAngleLimit) {
                                                        ++this.aiScore;
                                                        scored = true;
                                                    }
                                                    else {
                                                        scored = false;
                                                    }
                                                }
                                                else {
                                                    scored = false;
                                                }
                                            }
                                            if (scored) {
                                                this.setPlayState(4);
                                                playSound(4);
                                            }
                                        }
                                    }
                                    else if (this.travelLength == this.totalDistance * 35 / 100) {
                                        this.travelStep = 0;
                                        this.ballStartX = (this.shadowX = this.ballX);
                                        this.ballStartY = (this.shadowY = this.ballY);
                                        if (this.rallyActive) {
                                            playSound(3);
                                        }
                                        if (this.rallyActive) {
                                            this.travelLength = this.totalDistance * 55 / 100;
                                        }
                                    }
                                    else if (this.travelLength == this.totalDistance * 45 / 100) {
                                        if (this.activeSide == TableTennisGame.servingSide) {
                                            ++this.aiScore;
                                            this.setPlayState(5);
                                            playSound(4);
                                        }
                                    }
                                    else if (this.travelLength == this.totalDistance * 75 / 100) {
                                        this.shotReady = true;
                                        this.playerTargetX = this.ballX + 5;
                                        this.playerTargetY = this.ballY + 5;
                                        this.travelStep = 0;
                                        this.ballStartX = (this.shadowX = this.ballX);
                                        this.ballStartY = (this.shadowY = this.ballY);
                                        boolean scored = false;
                                        final int leftAngle = computeAngle(this.farLeftX, this.farY, this.playerTargetX, this.playerTargetY);
                                        final int rightAngle = computeAngle(this.farRightX, this.farY, this.playerTargetX, this.playerTargetY);
                                        if (this.playerTargetX > 0 && this.playerTargetY > 0) {
                                            if (this.playerTargetY < 70) {
                                                ++this.aiScore;
                                                scored = true;
                                            }
                                            else if (this.playerTargetY < this.netY) {
                                                if (this.playerTargetX < this.centerX && leftAngle > this.leftAngleLimit) {
                                                    ++this.aiScore;
                                                    scored = true;
                                                }
                                                else if (this.playerTargetX > this.centerX && rightAngle < this.rightAngleLimit) {
                                                    ++this.aiScore;
                                                    scored = true;
                                                }
                                                else {
                                                    scored = false;
                                                }
                                            }
                                        }
                                        if (scored) {
                                            this.setPlayState(3);
                                            playSound(4);
                                        }
                                        else {
                                            playSound(3);
                                        }
                                        this.travelLength = this.totalDistance * 40 / 100;
                                    }
                                    else if (this.travelLength == this.totalDistance * 80 / 100) {
                                        this.ballHitByPlayer = true;
                                        this.travelStep = 0;
                                        this.ballStartX = (this.shadowX = this.ballX);
                                        this.ballStartY = (this.shadowY = this.ballY);
                                        boolean scored = false;
                                        final int leftAngle = computeAngle(this.farLeftX, this.farY, this.aiTargetX, this.aiTargetY);
                                        final int rightAngle = computeAngle(this.farRightX, this.farY, this.aiTargetX, this.aiTargetY);
                                        if (this.aiTargetX > 0 && this.aiTargetY > 0) {
                                            if (this.aiTargetY > this.nearY) {
                                                ++this.playerScore;
                                                scored = true;
                                            }
                                            else if (this.aiTargetY > this.netY) {
                                                if (this.aiTargetX < this.centerX && leftAngle > this.leftAngleLimit) {
                                                    ++this.playerScore;
                                                    scored = true;
                                                }
                                                else if (this.aiTargetX > this.centerX && rightAngle < this.rightAngleLimit) {
                                                    ++this.playerScore;
                                                    scored = true;
                                                }
                                                else {
                                                    scored = false;
                                                }
                                            }
                                        }
                                        if (scored) {
                                            this.setPlayState(3);
                                            playSound(5);
                                        }
                                        else {
                                            playSound(3);
                                        }
                                        this.travelLength = this.totalDistance * 90 / 100;
                                    }
                                    else if (this.travelLength == this.totalDistance * 90 / 100 && this.activeSide == TableTennisGame.servingSide) {
                                        ++this.aiScore;
                                        this.setPlayState(5);
                                        playSound(4);
                                    }
                                    // Still in flight: at segment ends the computer bat is tested
                                    // while the ball heads its way above y 120. Once a point is
                                    // decided, travelLength goes to 0 so the ball stops.
                                    if (TableTennisGame.playState == 2) {
                                        if (this.activeSide == 0 && this.ballY < 120) {
                                            // Computer hit box: the 5-pixel ball must overlap the
                                            // bat inset by 14 left, 15 right, 7 top and 10 bottom.
                                            // With aiX 89 and aiY 22, ballX must be 99 to 143 and
                                            // ballY 25 to 81.
                                            if (this.ballX + 5 > this.aiX + 14 && this.ballX < this.aiX + this.batWidth - 15 && this.ballY + 5 > this.aiY + 7 && this.ballY < this.aiY + this.batHeight - 10) {
                                                this.ballStartX = (this.shadowX = this.ballX);
                                                this.ballStartY = (this.shadowY = this.ballY);
                                                this.travelStep = 0;
                                                playSound(2);
                                                int targetX;
                                                // Computer aim by level. Levels 0 and 1 play 25 to
                                                // 39 pixels back toward the centre line, at speed 8
                                                // to 10 or 9 to 12. Level 2 aims anywhere from x 40
                                                // to 192 at speed 10 to 14. Every return lands at y
                                                // 195 to 199.
                                                if (TableTennisGame.difficulty == 0) {
                                                    if (this.ballX > this.centerX) {
                                                        targetX = this.ballX - this.randomRange(25, 40);
                                                    }
                                                    else {
                                                        targetX = this.ballX + this.randomRange(25, 40);
                                                    }
                                                    this.ballSpeed = this.randomRange(this.hitSpeedMin + 3, this.hitSpeedMin + 6);
                                                }
                                                else if (TableTennisGame.difficulty == 1) {
                                                    if (this.ballX > this.centerX) {
                                                        targetX = this.ballX - this.randomRange(25, 40);
                                                    }
                                                    else {
                                                        targetX = this.ballX + this.randomRange(25, 40);
                                                    }
                                                    this.ballSpeed = this.randomRange(this.hitSpeedMin + 4, this.hitSpeedMin + 8);
                                                }
                                                else {
                                                    targetX = this.randomRange(40, 193);
                                                    this.ballSpeed = this.randomRange(this.hitSpeedMin + 5, this.hitSpeedMin + 10);
                                                }
                                                final int targetY = 190 + this.randomRange(5, 10);
                                                this.aiTargetX = targetX;
                                                this.aiTargetY = targetY;
                                                this.launchAngle = computeAngle(this.ballX, this.ballY, targetX, targetY);
                                                this.totalDistance = computeDistance(this.ballX, this.ballY, targetX, targetY, this.launchAngle);
                                                // A computer hit ends any spin, hands the ball to
                                                // the player side and starts with a segment of 80%
                                                // of the distance.
                                                this.aiMoving = false;
                                                this.aiSwingAngle = 0;
                                                this.spinLeft = false;
                                                this.spinRight = false;
                                                this.swipeLeft = false;
                                                this.swipeRight = false;
                                                this.ballHitByPlayer = false;
                                                this.shotReady = false;
                                                this.activeSide = TableTennisGame.servingSide;
                                                this.travelLength = this.totalDistance * 80 / 100;
                                            }
                                            else if (((this.ballX + 5 <= this.aiX + 15 || this.ballX >= this.aiX + this.batWidth - 15) && this.ballY < 85) || this.ballX < 0 || this.ballX > 240) {
                                                ++this.playerScore;
                                                this.setPlayState(5);
                                                playSound(5);
                                            }
                                        }
                                    }
                                    else {
                                        this.travelLength = 0;
                                    }
                                    // Arc height for the new segment: length divided by speed,
                                    // plus 40 for the computer's return segments and 20 otherwise.
                                    // Example: a 101-pixel segment at speed 7 gives 101 / 7 + 20 =
                                    // 34.
                                    if (this.travelLength == this.totalDistance * 80 / 100) {
                                        this.verticalDrift = this.travelLength / this.ballSpeed + 40;
                                    }
                                    else if (this.travelLength == this.totalDistance * 90 / 100) {
                                        this.verticalDrift = this.travelLength / this.ballSpeed + 40;
                                    }
                                    else {
                                        this.verticalDrift = this.travelLength / this.ballSpeed + 20;
                                    }
                                }
                                // Player hit test, run every tick while the ball heads to the
                                // player between y 175 and 265. The ball must overlap the bat
                                // inset 14 left, 15 right, 11 top and 10 bottom; with playerX 89
                                // and playerY 201 that means ballX 99 to 143 and ballY 208 to 260.
                                if (this.activeSide == TableTennisGame.servingSide && this.ballY > 175 && this.ballY < 265 && this.ballX + 5 > this.playerX + 14 && this.ballX < this.playerX + this.batWidth - 15 && this.ballY + 5 > this.playerY + 11 && this.ballY < this.playerY + this.batHeight - 10) {
                                    // After the bounce the hit is a normal return toward the far
                                    // half.
                                    if (this.ballHitByPlayer) {
                                        this.travelStep = 0;
                                        this.ballStartX = (this.shadowX = this.ballX);
                                        this.ballStartY = (this.shadowY = this.ballY);
                                        int targetX = 0;
                                        int targetY = 0;
                                        // With no direction key held (shotMode 0), the shot aim is
                                        // the same band table as for a directional key. Only
                                        // shotOffset, built up by the keys, changes the result.
                                        if (this.shotMode != this.leftMode && this.shotMode != this.rightMode) {
                                            if (this.shotMode == 0) {
                                                // Nine bands of playerX map to aim columns from 71
                                                // to 168 at y 65, with a bat further right aiming
                                                // further right; e.g. playerX 89 falls in 79..101
                                                // and aims at 123 plus shotOffset.
                                                if (this.playerX < 8) {
                                                    targetX = 71 + this.shotOffset;
                                                    targetY = 65;
                                                }
                                                else if (this.playerX >= 8 && this.playerX < 35) {
                                                    targetX = 83 + this.shotOffset;
                                                    targetY = 65;
                                                }
                                                else if (this.playerX >= 35 && this.playerX < 57) {
                                                    targetX = 93 + this.shotOffset;
                                                    targetY = 65;
                                                }
                                                else if (this.playerX >= 57 && this.playerX < 79) {
                                                    targetX = 105 + this.shotOffset;
                                                    targetY = 65;
                                                }
                                                else if (this.playerX >= 79 && this.playerX < 102) {
                                                    targetX = 123 + this.shotOffset;
                                                    targetY = 65;
                                                }
                                                else if (this.playerX >= 102 && this.playerX < 123) {
                                                    targetX = 136 + this.shotOffset;
                                                    targetY = 65;
                                                }
                                                else if (this.playerX >= 123 && this.playerX < 145) {
                                                    targetX = 156 + this.shotOffset;
                                                    targetY = 65;
                                                }
                                                else if (this.playerX >= 145 && this.playerX < 165) {
                                                    targetX = 163 + this.shotOffset;
                                                    targetY = 65;
                                                }
                                                else if (this.playerX > 165) {
                                                    targetX = 168 + this.shotOffset;
                                                    targetY = 65;
                                                }
                                                // Drive speed 10 to 15, drawn fresh for each hit.
                                                this.ballSpeed = this.randomShotSpeed();
                                            }
                                        }
                                        else {
                                            if (this.playerX < 8) {
                                                targetX = 71 + this.shotOffset;
                                                targetY = 65;
                                            }
                                            else if (this.playerX >= 8 && this.playerX < 35) {
                                                targetX = 83 + this.shotOffset;
                                                targetY = 65;
                                            }
                                            else if (this.playerX >= 35 && this.playerX < 57) {
                                                targetX = 93 + this.shotOffset;
                                                targetY = 65;
                                            }
                                            else if (this.playerX >= 57 && this.playerX < 79) {
                                                targetX = 105 + this.shotOffset;
                                                targetY = 65;
                                            }
                                            else if (this.playerX >= 79 && this.playerX < 102) {
                                                targetX = 123 + this.shotOffset;
                                                targetY = 65;
                                            }
                                            else if (this.playerX >= 102 && this.playerX < 123) {
                                                targetX = 136 + this.shotOffset;
                                                targetY = 65;
                                            }
                                            else if (this.playerX >= 123 && this.playerX < 145) {
                                                targetX = 156 + this.shotOffset;
                                                targetY = 65;
                                            }
                                            else if (this.playerX >= 145 && this.playerX < 165) {
                                                targetX = 163 + this.shotOffset;
                                                targetY = 65;
                                            }
                                            else if (this.playerX > 165) {
                                                targetX = 168 + this.shotOffset;
                                                targetY = 65;
                                            }
                                            this.ballSpeed = this.randomShotSpeed();
                                        }
                                        System.out.println("bf" + this.ballSpeed);
                                        // The computer's swing clock starts, and the swipe picked
                                        // during the drag becomes this shot's spin.
                                        this.aiMoving = true;
                                        this.aiSwingAngle = 0;
                                        if (this.swipeLeft) {
                                            this.spinRight = false;
                                            this.spinLeft = true;
                                        }
                                        else if (this.swipeRight) {
                                            this.spinLeft = false;
                                            this.spinRight = true;
                                        }
                                        else {
                                            this.spinLeft = false;
                                            this.spinRight = false;
                                        }
                                        // A held touch replaces the key aim with the drag distance
                                        // (doubled), and the shot speed with the drag-derived
                                        // touchShotSpeed.
                                        if (this.pointerDown) {
                                            if (!this.spinLeft && !this.spinRight) {
                                                if (this.playerX < 8) {
                                                    targetX = 71 + (this.dragDx << 1);
                                                    targetY = 65;
                                                }
                                                else if (this.playerX >= 8 && this.playerX < 35) {
                                                    targetX = 83 + (this.dragDx << 1);
                                                    targetY = 65;
                                                }
                                                else if (this.playerX >= 35 && this.playerX < 57) {
                                                    targetX = 93 + (this.dragDx << 1);
                                                    targetY = 65;
                                                }
                                                else if (this.playerX >= 57 && this.playerX < 79) {
                                                    targetX = 105 + (this.dragDx << 1);
                                                    targetY = 65;
                                                }
                                                else if (this.playerX >= 79 && this.playerX < 102) {
                                                    targetX = 123 + (this.dragDx << 1);
                                                    targetY = 65;
                                                }
                                                else if (this.playerX >= 102 && this.playerX < 123) {
                                                    targetX = 136 + (this.dragDx << 1);
                                                    targetY = 65;
                                                }
                                                else if (this.playerX >= 123 && this.playerX < 145) {
                                                    targetX = 156 + (this.dragDx << 1);
                                                    targetY = 65;
                                                }
                                                else if (this.playerX >= 145 && this.playerX < 165) {
                                                    targetX = 163 + (this.dragDx << 1);
                                                    targetY = 65;
                                                }
                                                else if (this.playerX > 165) {
                                                    targetX = 168 + (this.dragDx << 1);
                                                    targetY = 65;
                                                }
                                                this.ballSpeed = this.touchShotSpeed;
                                            }
                                            else {
                                                if (this.playerX < 8) {
                                                    targetX = 71 + (this.dragDx << 1);
                                                    targetY = 65;
                                                }
                                                else if (this.playerX >= 8 && this.playerX < 35) {
                                                    targetX = 83 + (this.dragDx << 1);
                                                    targetY = 65;
                                                }
                                                else if (this.playerX >= 35 && this.playerX < 57) {
                                                    targetX = 93 + (this.dragDx << 1);
                                                    targetY = 65;
                                                }
                                                else if (this.playerX >= 57 && this.playerX < 79) {
                                                    targetX = 105 + (this.dragDx << 1);
                                                    targetY = 65;
                                                }
                                                else if (this.playerX >= 79 && this.playerX < 102) {
                                                    targetX = 123 + (this.dragDx << 1);
                                                    targetY = 65;
                                                }
                                                else if (this.playerX >= 102 && this.playerX < 123) {
                                                    targetX = 136 + (this.dragDx << 1);
                                                    targetY = 65;
                                                }
                                                else if (this.playerX >= 123 && this.playerX < 145) {
                                                    targetX = 156 + (this.dragDx << 1);
                                                    targetY = 65;
                                                }
                                                else if (this.playerX >= 145 && this.playerX < 165) {
                                                    targetX = 163 + (this.dragDx << 1);
                                                    targetY = 65;
                                                }
                                                else if (this.playerX > 165) {
                                                    targetX = 168 + (this.dragDx << 1);
                                                    targetY = 65;
                                                }
                                                this.ballSpeed = this.touchShotSpeed;
                                            }
                                        }
                                        // playerTargetY keeps targetY + 50 = 115 for now, but the
                                        // 75% bounce check replaces both target fields with the
                                        // bounce spot. The return's first segment is 75% of the
                                        // distance.
                                        this.playerTargetX = targetX;
                                        this.playerTargetY = targetY + 50;
                                        this.launchAngle = computeAngle(this.ballX, this.ballY, targetX, targetY);
                                        this.totalDistance = computeDistance(this.ballX, this.ballY, targetX, targetY, this.launchAngle);
                                        // activeSide 0 hands the ball to the computer, and
                                        // shotOffset starts again from 0 for the next hit.
                                        this.activeSide = 0;
                                        this.shotOffset = 0;
                                        this.travelLength = this.totalDistance * 75 / 100;
                                        if (TableTennisGame.playState == 2) {
                                            playSound(1);
                                        }
                                    }
                                    else {
                                        // hit before the ball bounced on the player's side
                                        this.aiHitPending = true;
                                        this.travelStep = 0;
                                        this.ballStartX = (this.shadowX = this.ballX);
                                        this.ballStartY = (this.shadowY = this.ballY);
                                        this.aiMoving = true;
                                        this.aiSwingAngle = 0;
                                        if (this.swipeLeft) {
                                            this.spinRight = false;
                                            this.spinLeft = true;
                                        }
                                        else if (this.swipeRight) {
                                            this.spinLeft = false;
                                            this.spinRight = true;
                                        }
                                        else {
                                            this.spinLeft = false;
                                            this.spinRight = false;
                                        }
                                        // The ball is sent off the right of the screen, toward x
                                        // 310 plus twice dragDx at y 60, in a 70% segment that no
                                        // branch handles; aiIdleTicks then gives the computer the
                                        // point 10 ticks later.
                                        final int targetX = 310 + (this.dragDx << 1);
                                        this.playerTargetX = targetX;
                                        this.playerTargetY = 110;
                                        this.launchAngle = computeAngle(this.ballX, this.ballY, targetX, 60);
                                        this.totalDistance = computeDistance(this.ballX, this.ballY, targetX, 60, this.launchAngle);
                                        this.activeSide = 0;
                                        this.ballSpeed = this.touchShotSpeed;
                                        this.travelLength = this.totalDistance * 70 / 100;
                                        if (TableTennisGame.playState == 2) {
                                            playSound(1);
                                        }
                                    }
                                }
                            }
                            // Rally strip mapping, replacing the one above: columns 8, 7, 6 and 5
                            // in the upper bands, then 2, 1 and 0 from y 170 down.
                            if (this.ballY < 80) {
                                this.ballAnimFrame = 8;
                            }
                            else if (this.ballY > 80 && this.ballY < 110) {
                                this.ballAnimFrame = 7;
                            }
                            else if (this.ballY >= 110 && this.ballY < 140) {
                                this.ballAnimFrame = 6;
                            }
                            else if (this.ballY >= 140 && this.ballY < 170) {
                                this.ballAnimFrame = 5;
                            }
                            else if (this.ballY >= 170 && this.ballY < 200) {
                                this.ballAnimFrame = 2;
                            }
                            else if (this.ballY >= 200 && this.ballY < 230) {
                                this.ballAnimFrame = 1;
                            }
                            else if (this.ballY >= 230) {
                                this.ballAnimFrame = 0;
                            }
                            // After a player hit the swing angle grows 5 degrees per tick, so a
                            // spin shot's x direction turns 5 degrees further each tick.
                            if (this.aiMoving) {
                                this.aiSwingAngle += 5;
                            }
                            else if (!this.aiMoving) {
                                this.aiSwingAngle = 0;
                            }
                            this.updatePlayerBat();
                            this.updateAiBat();
                            // After a before-bounce hit, ten ticks pass before the computer gets
                            // the point.
                            if (this.aiHitPending) {
                                ++this.aiIdleTicks;
                            }
                            if (this.aiIdleTicks >= 10) {
                                playSound(4);
                                ++this.aiScore;
                                this.setPlayState(4);
                                this.aiIdleTicks = 0;
                            }
                            break;
                        }
                    }
                    // Two serves in a row by one side flip who serves next.
                    if (this.playerServeCount == 2) {
                        this.server = TableTennisGame.servingSide;
                    }
                    if (this.aiServeCount == 2) {
                        this.server = 0;
                    }
                    break;
                }
                // End of a set or the match: the button highlight follows menuIndex, and the
                // winner flag is set if the match is decided; otherwise the next set starts with
                // the player serving.
                case 3: {
                    if (this.menuIndex == 0) {
                        this.playAgainButton.highlighted = 1;
                    }
                    else {
                        this.playAgainButton.highlighted = 0;
                    }
                    if (this.menuIndex == 1) {
                        this.menuButton.highlighted = 1;
                    }
                    else {
                        this.menuButton.highlighted = 0;
                    }
                    if (TableTennisGame.setCount == 3 && this.playerSets == 2) {
                        this.playerWon = true;
                        break;
                    }
                    if (TableTennisGame.setCount == 3 && this.aiSets == 2) {
                        this.aiWon = true;
                        break;
                    }
                    if (TableTennisGame.setCount == 5 && this.playerSets == 3) {
                        this.playerWon = true;
                        break;
                    }
                    if (TableTennisGame.setCount == 5 && this.aiSets == 3) {
                        this.aiWon = true;
                        break;
                    }
                    if (this.playerSets == TableTennisGame.setCount && this.playerSets > this.aiSets) {
                        this.playerWon = true;
                        break;
                    }
                    if (this.aiSets == TableTennisGame.setCount && this.aiSets > this.playerSets) {
                        this.aiWon = true;
                        break;
                    }
                    this.resetForNextSet();
                    TableTennisGame.gameState = 1;
                    this.playerServeCount = 0;
                    this.setPlayState(0);
                    System.out.println("GAME_STATE:" + TableTennisGame.gameState);
                    System.out.println("PLAY_STATE:" + TableTennisGame.playState);
                    break;
                }
            }
            // While the pointer is held, the size of the latest drag sets touchShotSpeed, which is
            // 9, 12 or 16 with hitSpeedMax 6. A drag of exactly -15, -30 or 30 matches no band and
            // keeps the previous value.
            if (this.pointerHeld) {
                computeAngle(320, 360, this.pointerX, this.pointerY);
                if (this.dragDx < 0 && this.dragDx > -15) {
                    this.touchShotSpeed = this.hitSpeedMax + 3;
                }
                else if (this.dragDx < -15 && this.dragDx > -30) {
                    this.touchShotSpeed = this.hitSpeedMax + 6;
                }
                else if (this.dragDx < -30) {
                    this.touchShotSpeed = this.hitSpeedMax + 10;
                }
                if (this.dragDx >= 0 && this.dragDx < 15) {
                    this.touchShotSpeed = this.hitSpeedMax + 3;
                }
                else if (this.dragDx >= 15 && this.dragDx < 30) {
                    this.touchShotSpeed = this.hitSpeedMax + 6;
                }
                else if (this.dragDx > 30) {
                    this.touchShotSpeed = this.hitSpeedMax + 10;
                }
            }
            // The previous values are copied just before they are compared, so every second tick
            // dragDx and dragDy return to 0 and the press point moves to the pointer; drag
            // distances therefore cover at most the last two ticks.
            this.prevDragDy = this.dragDy;
            this.prevDragDx = this.dragDx;
            if (this.frameCounter % 2 == 0) {
                if (this.prevDragDy <= this.dragDy) {
                    this.dragDy = 0;
                    this.pressY = this.pointerY;
                }
                if (this.prevDragDx <= this.dragDx) {
                    this.dragDx = 0;
                    this.pressX = this.pointerX;
                }
            }
            // shotOffset is sampled on ticks divisible by 10, and on ticks divisible by 15 it is
            // set back to 0 unless it has fallen since that sample. On ticks divisible by 30 the
            // sample and the check coincide, so it goes back to 0 there.
            if (this.frameCounter % 10 == 0) {
                this.lastShotOffset = this.shotOffset;
            }
            if (this.frameCounter % 15 == 0 && this.lastShotOffset <= this.shotOffset) {
                this.shotOffset = 0;
            }
        }
    }

    /**
     * Draws the screen for the current state; the bat sprites are drawn wherever updatePlayerBat,
     * updateAiBat or moveBatBy last placed them.
     */
    public final void paint(final Graphics graphics) {
        switch (TableTennisGame.gameState) {
            case 0: {
                graphics.drawImage(TableTennisGame.background, 0, 0, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(TableTennisGame.tableImage, -6, 90, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(TableTennisGame.netImage, 21, 143, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(null, (TableTennisGame.fieldWidth >> 1) - 70, (TableTennisGame.fieldHeight >> 1) - 35, Graphics.TOP | Graphics.LEFT);
                return;
            }
            case 1: {
                switch (TableTennisGame.playState) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5: {
                        graphics.drawImage(TableTennisGame.background, 0, 0, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(TableTennisGame.tableImage, -6, 90, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(TableTennisGame.netImage, 21, 133, Graphics.TOP | Graphics.LEFT);
                        this.drawScore(graphics);
                        TableTennisGame.aiBatSprites[0][this.aiAnimFrame].paint(graphics);
                        this.drawBallShadow(graphics);
                        this.drawBall(graphics);
                        // drawBall leaves a 13x13 clip, so the clip is widened back to the screen
                        // before the player bat and button are drawn.
                        graphics.setClip(0, 0, TableTennisGame.screenWidth, TableTennisGame.screenHeight);
                        TableTennisGame.playerBatSprites[0][this.playerAnimFrame].paint(graphics);
                        this.playMenuButton.draw(graphics);
                        // Point-over banners, centred at x 120, y 170 and timed by stateTicks. The
                        // service-break banner shows for the first 8 ticks after a serve switch.
                        // The game-point banner shows for the first 16 ticks, starting at tick 8
                        // when the service-break banner is up. A blinking continue prompt appears
                        // after tick 16.
                        if (TableTennisGame.playState != 0 && TableTennisGame.playState != 1) {
                            if (TableTennisGame.playState == 3) {
                                if ((this.playerServeCount == 2 || this.aiServeCount == 2) && this.stateTicks < 8) {
                                    graphics.drawImage(TableTennisGame.serviceBreakImage, 120 - (TableTennisGame.serviceBreakImage.getWidth() >> 1), 170, Graphics.TOP | Graphics.LEFT);
                                }
                                if (this.stateTicks > 16 && this.frameCounter % 15 != 0) {
                                    graphics.drawImage(TableTennisGame.continueImage, 120 - (TableTennisGame.continueImage.getWidth() >> 1), 170, Graphics.TOP | Graphics.LEFT);
                                }
                                // Game point means the next rally can end the set: a one-point
                                // lead in deuceMode, otherwise 10 against 9 or fewer.
                                if (this.deuceMode) {
                                    if (this.playerScore - this.aiScore == 1) {
                                        if (this.playerServeCount != 2 && this.aiServeCount != 2) {
                                            if (this.stateTicks < 16) {
                                                graphics.drawImage(TableTennisGame.gamePointImage, 120 - (TableTennisGame.gamePointImage.getWidth() >> 1), 170, Graphics.TOP | Graphics.LEFT);
                                            }
                                        }
                                        else if (this.stateTicks >= 8 && this.stateTicks < 16) {
                                            graphics.drawImage(TableTennisGame.gamePointImage, 120 - (TableTennisGame.gamePointImage.getWidth() >> 1), 170, Graphics.TOP | Graphics.LEFT);
                                        }
                                    }
                                    else if (this.aiScore - this.playerScore == 1) {
                                        if (this.playerServeCount != 2 && this.aiServeCount != 2) {
                                            if (this.stateTicks < 16) {
                                                graphics.drawImage(TableTennisGame.gamePointImage, 120 - (TableTennisGame.gamePointImage.getWidth() >> 1), 170, Graphics.TOP | Graphics.LEFT);
                                            }
                                        }
                                        else if (this.stateTicks >= 8 && this.stateTicks < 16) {
                                            graphics.drawImage(TableTennisGame.gamePointImage, 120 - (TableTennisGame.gamePointImage.getWidth() >> 1), 170, Graphics.TOP | Graphics.LEFT);
                                        }
                                    }
                                }
                                else if ((this.playerScore == 10 && this.aiScore < 10) || (this.aiScore == 10 && this.playerScore < 10)) {
                                    if (this.playerServeCount != 2 && this.aiServeCount != 2) {
                                        if (this.stateTicks < 16) {
                                            graphics.drawImage(TableTennisGame.gamePointImage, 120 - (TableTennisGame.gamePointImage.getWidth() >> 1), 170, Graphics.TOP | Graphics.LEFT);
                                        }
                                    }
                                    else if (this.stateTicks >= 8 && this.stateTicks < 16) {
                                        graphics.drawImage(TableTennisGame.gamePointImage, 120 - (TableTennisGame.gamePointImage.getWidth() >> 1), 170, Graphics.TOP | Graphics.LEFT);
                                    }
                                }
                            }
                            else if (TableTennisGame.playState == 5) {
                                if ((this.playerServeCount == 2 || this.aiServeCount == 2) && this.stateTicks < 8) {
                                    graphics.drawImage(TableTennisGame.serviceBreakImage, 120 - (TableTennisGame.serviceBreakImage.getWidth() >> 1), 170, Graphics.TOP | Graphics.LEFT);
                                }
                                if (this.stateTicks > 16 && this.frameCounter % 15 != 0) {
                                    graphics.drawImage(TableTennisGame.continueImage, 120 - (TableTennisGame.continueImage.getWidth() >> 1), 170, Graphics.TOP | Graphics.LEFT);
                                }
                                if (this.deuceMode) {
                                    if (this.playerScore - this.aiScore == 1) {
                                        if (this.playerServeCount != 2 && this.aiServeCount != 2) {
                                            if (this.stateTicks < 16) {
                                                graphics.drawImage(TableTennisGame.gamePointImage, 120 - (TableTennisGame.gamePointImage.getWidth() >> 1), 170, Graphics.TOP | Graphics.LEFT);
                                            }
                                        }
                                        else if (this.stateTicks >= 8 && this.stateTicks < 16) {
                                            graphics.drawImage(TableTennisGame.gamePointImage, 120 - (TableTennisGame.gamePointImage.getWidth() >> 1), 170, Graphics.TOP | Graphics.LEFT);
                                        }
                                    }
                                    else if (this.aiScore - this.playerScore == 1) {
                                        if (this.playerServeCount != 2 && this.aiServeCount != 2) {
                                            if (this.stateTicks < 16) {
                                                graphics.drawImage(TableTennisGame.gamePointImage, 120 - (TableTennisGame.gamePointImage.getWidth() >> 1), 170, Graphics.TOP | Graphics.LEFT);
                                            }
                                        }
                                        else if (this.stateTicks >= 8 && this.stateTicks < 16) {
                                            graphics.drawImage(TableTennisGame.gamePointImage, 120 - (TableTennisGame.gamePointImage.getWidth() >> 1), 170, Graphics.TOP | Graphics.LEFT);
                                        }
                                    }
                                }
                                else if ((this.playerScore == 10 && this.aiScore < 10) || (this.aiScore == 10 && this.playerScore < 10)) {
                                    if (this.playerServeCount != 2 && this.aiServeCount != 2) {
                                        if (this.stateTicks < 16) {
                                            graphics.drawImage(TableTennisGame.gamePointImage, 120 - (TableTennisGame.gamePointImage.getWidth() >> 1), 170, Graphics.TOP | Graphics.LEFT);
                                        }
                                    }
                                    else if (this.stateTicks >= 8 && this.stateTicks < 16) {
                                        graphics.drawImage(TableTennisGame.gamePointImage, 120 - (TableTennisGame.gamePointImage.getWidth() >> 1), 170, Graphics.TOP | Graphics.LEFT);
                                    }
                                }
                            }
                            else if (TableTennisGame.playState == 4) {
                                if ((this.playerServeCount == 2 || this.aiServeCount == 2) && this.stateTicks < 8) {
                                    graphics.drawImage(TableTennisGame.serviceBreakImage, 120 - (TableTennisGame.serviceBreakImage.getWidth() >> 1), 170, Graphics.TOP | Graphics.LEFT);
                                }
                                if (this.stateTicks > 16 && this.frameCounter % 15 != 0) {
                                    graphics.drawImage(TableTennisGame.continueImage, 120 - (TableTennisGame.continueImage.getWidth() >> 1), 170, Graphics.TOP | Graphics.LEFT);
                                }
                                if (this.deuceMode) {
                                    if (this.playerScore - this.aiScore == 1) {
                                        if (this.playerServeCount != 2 && this.aiServeCount != 2) {
                                            if (this.stateTicks < 16) {
                                                graphics.drawImage(TableTennisGame.gamePointImage, 120 - (TableTennisGame.gamePointImage.getWidth() >> 1), 170, Graphics.TOP | Graphics.LEFT);
                                            }
                                        }
                                        else if (this.stateTicks >= 8 && this.stateTicks < 16) {
                                            graphics.drawImage(TableTennisGame.gamePointImage, 120 - (TableTennisGame.gamePointImage.getWidth() >> 1), 170, Graphics.TOP | Graphics.LEFT);
                                        }
                                    }
                                    else if (this.aiScore - this.playerScore == 1) {
                                        if (this.playerServeCount != 2 && this.aiServeCount != 2) {
                                            if (this.stateTicks < 16) {
                                                graphics.drawImage(TableTennisGame.gamePointImage, 120 - (TableTennisGame.gamePointImage.getWidth() >> 1), 170, Graphics.TOP | Graphics.LEFT);
                                            }
                                        }
                                        else if (this.stateTicks >= 8 && this.stateTicks < 16) {
                                            graphics.drawImage(TableTennisGame.gamePointImage, 120 - (TableTennisGame.gamePointImage.getWidth() >> 1), 170, Graphics.TOP | Graphics.LEFT);
                                        }
                                    }
                                }
                                else if ((this.playerScore == 10 && this.aiScore < 10) || (this.aiScore == 10 && this.playerScore < 10)) {
                                    if (this.playerServeCount != 2 && this.aiServeCount != 2) {
                                        if (this.stateTicks < 16) {
                                            graphics.drawImage(TableTennisGame.gamePointImage, 120 - (TableTennisGame.gamePointImage.getWidth() >> 1), 170, Graphics.TOP | Graphics.LEFT);
                                        }
                                    }
                                    else if (this.stateTicks >= 8 && this.stateTicks < 16) {
                                        graphics.drawImage(TableTennisGame.gamePointImage, 120 - (TableTennisGame.gamePointImage.getWidth() >> 1), 170, Graphics.TOP | Graphics.LEFT);
                                    }
                                }
                            }
                        }
                        graphics.setClip(0, 0, TableTennisGame.screenWidth, TableTennisGame.screenHeight);
                        // The serve prompt blinks while the player is to serve and during the
                        // computer's wind-up; during the intro the start banner is drawn instead.
                        if (!this.introShowing) {
                            if (TableTennisGame.playState == 0) {
                                this.drawBlinking(graphics, 4, 90, TableTennisGame.serveImage);
                            }
                            else if (TableTennisGame.playState == 1) {
                                this.drawBlinking(graphics, 176, 90, TableTennisGame.serveImage);
                            }
                        }
                        if (this.introShowing) {
                            graphics.drawImage(TableTennisGame.startImage, 120 - (TableTennisGame.startImage.getWidth() >> 1), 170, Graphics.TOP | Graphics.LEFT);
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            // Between sets the table is drawn with no banners. Once a side has won the match, the
            // result board shows with its buttons and the win or lose image.
            case 3: {
                if (!this.playerWon && !this.aiWon) {
                    graphics.drawImage(TableTennisGame.background, 0, 0, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(TableTennisGame.tableImage, -6, 90, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(TableTennisGame.netImage, 21, 133, Graphics.TOP | Graphics.LEFT);
                    TableTennisGame.aiBatSprites[0][this.aiAnimFrame].paint(graphics);
                    this.drawBallShadow(graphics);
                    this.drawBall(graphics);
                    graphics.setClip(0, 0, 640, 360);
                    TableTennisGame.playerBatSprites[0][this.playerAnimFrame].paint(graphics);
                    this.playMenuButton.draw(graphics);
                    this.drawScore(graphics);
                    return;
                }
                graphics.drawImage(TableTennisGame.background, 0, 0, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(TableTennisGame.boardImage, 10, 73, Graphics.TOP | Graphics.LEFT);
                this.playAgainButton.draw(graphics);
                this.menuButton.draw(graphics);
                if (this.playerWon) {
                    graphics.drawImage(TableTennisGame.winImage, 120 - (TableTennisGame.winImage.getWidth() >> 1), 100, Graphics.TOP | Graphics.LEFT);
                }
                if (this.aiWon) {
                    graphics.drawImage(TableTennisGame.loseImage, 120 - (TableTennisGame.loseImage.getWidth() >> 1), 100, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                break;
            }
            case 4: {
                graphics.drawImage(TableTennisGame.background, 0, 0, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(TableTennisGame.tableImage, -6, 90, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(TableTennisGame.netImage, 115, 140, Graphics.TOP | Graphics.LEFT);
                break;
            }
        }
    }

    /**
     * Draws the score panels: for a single-set match only the points, otherwise the set counts
     * beside the points. A two-digit score starts 3 pixels further left to stay near the same
     * centre: 7 drawn from x 19 fills 27 to 34, and 12 drawn from x 16 fills 24 to 39.
     */
    private void drawScore(final Graphics graphics) {
        if (TableTennisGame.setCount == 1) {
            graphics.drawImage(TableTennisGame.playerLabel, 8, 8, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(TableTennisGame.pointScoreImage, 11, 28, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, 640, 360);
            if (this.playerScore > 9) {
                drawNumber(this.playerScore, graphics, 16, 42);
            }
            else {
                drawNumber(this.playerScore, graphics, 19, 42);
            }
            graphics.drawImage(TableTennisGame.mobileLabel, 164, 8, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(TableTennisGame.pointScoreImage, 189, 28, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, 640, 360);
            if (this.aiScore > 9) {
                drawNumber(this.aiScore, graphics, 194, 42);
                return;
            }
            drawNumber(this.aiScore, graphics, 197, 42);
            return;
        }
        graphics.drawImage(TableTennisGame.playerLabel, 8, 8, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(TableTennisGame.pointScoreImage, 49, 28, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(TableTennisGame.setScoreImage, 4, 28, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, 640, 360);
        if (this.playerScore > 9) {
            drawNumber(this.playerScore, graphics, 55, 42);
        }
        else {
            drawNumber(this.playerScore, graphics, 58, 42);
        }
        drawNumber(this.playerSets, graphics, 15, 42);
        graphics.drawImage(TableTennisGame.mobileLabel, 164, 8, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(TableTennisGame.pointScoreImage, 193, 28, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(TableTennisGame.setScoreImage, 149, 28, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, 640, 360);
        if (this.aiScore > 9) {
            drawNumber(this.aiScore, graphics, 198, 42);
        }
        else {
            drawNumber(this.aiScore, graphics, 201, 42);
        }
        drawNumber(this.aiSets, graphics, 160, 42);
    }

    /**
     * Shows one 13-pixel column of the ball strip: the clip is a 13x13 box around the ball, and
     * the strip is shifted left 13 pixels per column, e.g. column 2 moves it 26 pixels left. The
     * clip is left narrowed, so callers widen it before drawing more.
     */
    private void drawBall(final Graphics graphics) {
        graphics.setClip(0, 0, TableTennisGame.screenWidth, TableTennisGame.screenHeight);
        graphics.clipRect(this.ballX - 4, this.ballY - 4, 13, 13);
        graphics.drawImage(TableTennisGame.ballImage, this.ballX - 4 - this.ballAnimFrame * 13, this.ballY - 4, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Same technique with 20-pixel shadow columns drawn 4 pixels below the shadow point; nothing
     * is drawn while travelLength is 0.
     */
    private void drawBallShadow(final Graphics graphics) {
        if (this.travelLength > 0) {
            graphics.setClip(0, 0, TableTennisGame.screenWidth, TableTennisGame.screenHeight);
            graphics.clipRect(this.shadowX - 7, this.shadowY + 4, 20, 20);
            graphics.drawImage(TableTennisGame.shadowImage, this.shadowX - 7 - this.ballAnimFrame * 20, this.shadowY + 4, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Player drive speed from hitSpeedMax + 4 to hitSpeedMax + 9, i.e. 10 to 15 at every level,
     * also kept in lastShotSpeed.
     */
    private int randomShotSpeed() {
        this.lastShotSpeed = this.randomRange(this.hitSpeedMax + 4, this.hitSpeedMax + 10);
        return this.lastShotSpeed;
    }

    /**
     * Moves the player bat by its key velocity, keeps it near the screen edges and between y 170
     * and 220, and picks the bat frame and mirroring from its x. In playState 0 it also runs the
     * FIRE serve, and it ends by placing the current frame's sprite.
     */
    private void updatePlayerBat() {
        // Each tick only one key direction counts, checked in the order right, left, up, down.
        // Velocity grows by the step every tick: holding right with step 4 moves the bat 4, 8 and
        // then 12 pixels, 24 in three ticks.
        if (this.keysReleased) {
            this.playerVelX = 0;
            this.playerVelY = 0;
            this.keyStepY = 0;
            this.keyStepX = 0;
        }
        else if (this.moveRightKey) {
            this.playerVelX += this.keyStepX;
        }
        else if (this.moveLeftKey) {
            this.playerVelX -= this.keyStepX;
        }
        else if (this.moveUpKey) {
            this.playerVelY -= this.keyStepY;
        }
        else if (this.moveDownKey) {
            this.playerVelY += this.keyStepY;
        }
        // Bounds are checked before moving, so on a tick when the bat is past an edge it is
        // snapped back instead of moving. Past x -5 it goes to -4; once its right edge passes 250
        // it goes to 175. y is handled the same way between 170 and 220.
        if (this.playerX <= -5) {
            this.playerX = -4;
        }
        else if (this.playerX + this.batWidth > 250) {
            this.playerX = 175;
        }
        else {
            this.playerX += this.playerVelX;
        }
        if (this.playerY < 170) {
            this.playerY = 170;
        }
        else if (this.playerY > 220) {
            this.playerY = 220;
        }
        else {
            this.playerY += this.playerVelY;
        }
        // During the computer's wind-up the bat is held at y 200 and the right-hand frames are
        // counted from x 100.
        if (TableTennisGame.playState == 1) {
            this.playerY = 200;
            if (this.playerX > -20 && this.playerX <= 80) {
                setBatFrames(0);
                this.playerAnimFrame = Math.abs((100 - this.playerX) / 20);
                if (this.playerAnimFrame <= 0) {
                    this.playerAnimFrame = 0;
                }
                if (this.playerAnimFrame >= 2) {
                    this.playerAnimFrame = 2;
                }
            }
            else if (this.playerX >= 80 && this.playerX + this.batWidth / 2 - 5 < 240) {
                setBatFrames(1);
                this.playerAnimFrame = (this.playerX - 100) / 20;
                if (this.playerAnimFrame >= 2) {
                    this.playerAnimFrame = 2;
                }
            }
            this.playerAnimStep = 0;
            TableTennisGame.playerBatSprites[0][this.playerAnimFrame].setPosition(this.playerX, this.playerY);
            return;
        }
        // Left of x 80 the frames are mirrored and counted outward from x 100: playerX 75 gives
        // (100 - 75) / 20 = 1, and playerX 40 gives 3, capped at 2. On the right, playerX 95 gives
        // frame 0, and 150 gives 3, capped at 2.
        if (this.playerX > -10 && this.playerX <= 80) {
            setBatFrames(0);
            this.playerAnimFrame = Math.abs((100 - this.playerX) / 20);
            if (this.playerAnimFrame <= 0) {
                this.playerAnimFrame = 0;
            }
            if (this.playerAnimFrame >= 2) {
                this.playerAnimFrame = 2;
            }
        }
        else if (this.playerX >= 80 && this.playerX + this.batWidth / 2 - 5 < 240) {
            setBatFrames(1);
            this.playerAnimFrame = (this.playerX - 90) / 20;
            if (this.playerAnimFrame <= 0) {
                this.playerAnimFrame = 0;
            }
            if (this.playerAnimFrame >= 2) {
                this.playerAnimFrame = 2;
            }
        }
        this.playerAnimStep = 0;
        // FIRE serve: each tick of the hold the bat rises 6 from 201. Once it is above y 199,
        // which the first rise already reaches at 195, the serve launches unless the intro is
        // showing. If 5 ticks pass without a launch, the hold is dropped and the bat returns to
        // 201.
        if (TableTennisGame.playState == 0) {
            if (this.serveHeld) {
                this.powerActive = true;
                if (this.powerTicks < 5) {
                    this.playerY -= 6;
                    if (this.playerY < 199 && !this.introShowing) {
                        this.setPlayState(2);
                        this.prepareServe();
                    }
                }
                else {
                    this.powerActive = false;
                    this.powerTicks = 0;
                    this.playerY = 201;
                    this.serveHeld = false;
                }
            }
            else {
                this.playerY = 201;
            }
        }
        TableTennisGame.playerBatSprites[0][this.playerAnimFrame].setPosition(this.playerX, this.playerY);
    }

    /**
     * Picks the computer bat frame from aiX. During a computer serve or a rally it also steers the
     * bat toward the ball and makes it dip when the ball bounces on its half; last, it places the
     * sprite.
     */
    private void updateAiBat() {
        // Frames: for aiX 39 to 89 the frames are mirrored and the index is 9 - |(40 - aiX) / 4|,
        // so aiX 60 gives 4 and aiX 89 gives -3, clamped to 0. From 90 rightward the index is (aiX
        // - 70) / 7, so 124 gives 7. At 38 or below the last frame stays.
        if (this.aiX > 38 && this.aiX <= 89) {
            setBatFrames(2);
            this.aiAnimFrame = 9 - Math.abs((40 - this.aiX) / 4);
            if (this.aiAnimFrame <= 0) {
                this.aiAnimFrame = 0;
            }
            if (this.aiAnimFrame >= 9) {
                this.aiAnimFrame = 9;
            }
        }
        else if (this.aiX >= 89 && this.aiX + this.batWidth / 2 < 240) {
            setBatFrames(3);
            this.aiAnimFrame = (this.aiX - 70) / 7;
            if (this.aiAnimFrame <= 0) {
                this.aiAnimFrame = 0;
            }
            if (this.aiAnimFrame >= 9) {
                this.aiAnimFrame = 9;
            }
        }
        this.aiAnimStep = 0;
        // Steering: every third tick the velocity moves by ballSpeedBase toward the ball,
        // comparing the bat centre aiX + 35 with ballX + 5. It is zeroed once its size reaches the
        // gap, so the bat stops rather than moving past by that step. The bat moves only while
        // activeSide is 0.
        if (TableTennisGame.playState == 1 || TableTennisGame.playState == 2) {
            final int distance = this.aiX + this.batWidth / 2 - this.ballX;
            if (this.aiX + this.batWidth / 2 >= this.ballX + 5) {
                if (this.frameCounter % 3 == 0) {
                    this.aiVelocity -= this.ballSpeedBase;
                }
            }
            else if (this.aiX + this.batWidth / 2 < this.ballX + 5 && this.frameCounter % 3 == 0) {
                this.aiVelocity += this.ballSpeedBase;
            }
            if (Math.abs(this.aiVelocity) >= Math.abs(distance)) {
                this.aiVelocity = 0;
            }
            if (this.activeSide == 0) {
                this.aiX += this.aiVelocity;
            }
            // Once the ball is on the computer's half (y 140 or less): while the ball heads there
            // and has bounced (shotReady), the bat dips 3 pixels a tick for 4 ticks and then
            // returns to 22; while the ball heads away, the bat is held at 22.
            if (this.ballY <= this.netY && TableTennisGame.playState == 2) {
                if (this.activeSide == 0) {
                    if (this.shotReady) {
                        this.aiHopping = true;
                        if (this.hopTicks < 4) {
                            this.aiY += 3;
                        }
                        else {
                            this.aiHopping = false;
                            this.hopTicks = 0;
                            this.aiY = 22;
                        }
                    }
                }
                else {
                    this.aiY = 22;
                }
            }
        }
        TableTennisGame.aiBatSprites[0][this.aiAnimFrame].setPosition(this.aiX, this.aiY);
    }

    /**
     * Applies one transform to a whole bat set: 0 mirrors and 1 unmirrors the three player frames,
     * and 2 and 3 do the same for the ten computer frames. Every frame is changed, so switching
     * frames keeps the same facing.
     */
    private void setBatFrames(final int mode) {
        switch (mode) {
            case 0: {
                for (int group = 0; group <= 0; ++group) {
                    for (int frame = 0; frame < 3; ++frame) {
                        TableTennisGame.playerBatSprites[0][frame].setTransform(Sprite.TRANS_MIRROR);
                    }
                }
                break;
            }
            case 1: {
                for (int group = 0; group <= 0; ++group) {
                    for (int frame = 0; frame < 3; ++frame) {
                        TableTennisGame.playerBatSprites[0][frame].setTransform(Sprite.TRANS_NONE);
                    }
                }
                break;
            }
            case 2: {
                for (int group = 0; group <= 0; ++group) {
                    for (int frame = 0; frame < 10; ++frame) {
                        TableTennisGame.aiBatSprites[0][frame].setTransform(Sprite.TRANS_MIRROR);
                    }
                }
                break;
            }
            case 3: {
                for (int group = 0; group <= 0; ++group) {
                    for (int frame = 0; frame < 10; ++frame) {
                        TableTennisGame.aiBatSprites[0][frame].setTransform(Sprite.TRANS_NONE);
                    }
                }
                break;
            }
        }
    }

    /**
     * Launches the player's serve from the bat: the ball starts at the bat's centre, 230 down, at
     * speed 7. It aims at the bat's band column plus twice dragDx, kept between 70 and 168, at y
     * 96. Example: playerX 89 with no drag gives a start of (124, 230), aim (123, 96), angle 269
     * and distance 134, so the first segment is 134 * 55 / 100 = 73.
     */
    private void prepareServe() {
        // Serve-count bookkeeping: a player serve ends the computer's run of serves and extends
        // the player's.
        this.aiServeCount = 0;
        ++this.playerServeCount;
        this.shotReady = false;
        this.rallyActive = false;
        this.ballX = this.playerX + this.batWidth / 2;
        this.shadowY = this.ballStartY = this.ballY = TableTennisGame.fieldHeight - 90;
        this.ballStartX = this.ballX;
        this.ballStartY = this.ballY;
        this.travelStep = 0;
        this.shadowY = this.ballY + 10;
        this.ballSpeed = 7;
        playSound(1);
        int targetX = 0;
        if (this.playerX < 8) {
            targetX = 71 + (this.dragDx << 1);
        }
        else if (this.playerX >= 8 && this.playerX < 35) {
            targetX = 83 + (this.dragDx << 1);
        }
        else if (this.playerX >= 35 && this.playerX < 57) {
            targetX = 93 + (this.dragDx << 1);
        }
        else if (this.playerX >= 57 && this.playerX < 79) {
            targetX = 105 + (this.dragDx << 1);
        }
        else if (this.playerX >= 79 && this.playerX < 102) {
            targetX = 123 + (this.dragDx << 1);
        }
        else if (this.playerX >= 102 && this.playerX < 123) {
            targetX = 136 + (this.dragDx << 1);
        }
        else if (this.playerX >= 123 && this.playerX < 145) {
            targetX = 156 + (this.dragDx << 1);
        }
        else if (this.playerX >= 145 && this.playerX < 165) {
            targetX = 163 + (this.dragDx << 1);
        }
        else if (this.playerX > 165) {
            targetX = 168 + (this.dragDx << 1);
        }
        // Aim kept on the far half: below 70 it is raised to 70, and above 165 it becomes 168.
        if (targetX < 70) {
            targetX = 70;
        }
        else if (targetX > 165) {
            targetX = 168;
        }
        // randomRange(1, 2) can only return 1, so the aim row is 96.
        final int targetY = 95 + this.randomRange(1, 2);
        this.launchAngle = computeAngle(this.ballX, this.ballY, targetX, targetY);
        this.totalDistance = computeDistance(this.ballX, this.ballY, targetX, targetY, this.launchAngle);
        this.travelLength = this.totalDistance * 55 / 100;
        this.serveTargetX = targetX;
        this.serveTargetY = targetY;
        // The first segment arcs 45 pixels high; every later segment gets its height at its
        // segment end.
        this.verticalDrift = 45;
        this.activeSide = 0;
    }

    /**
     * Enters a play phase and restarts stateTicks. 0 and 1 reset the bats, ball and rally flags
     * for a player or computer serve and set server to match. 3 to 5 stop the computer's swing and
     * vibrate the canvas. 2 only records the state.
     */
    private void setPlayState(final int state) {
        this.stateTicks = 0;
        switch (state) {
            case 0: {
                this.aiMoving = false;
                this.aiSwingAngle = 0;
                this.server = 0;
                this.shotOffset = 0;
                this.aiVelocity = 0;
                this.rallyActive = false;
                this.playerX = 89;
                this.playerY = 201;
                this.aiX = 89;
                this.aiY = 22;
                this.ballHitByPlayer = false;
                this.shotReady = false;
                this.aiHitPending = false;
                this.aiSwingAngle = 0;
                this.aiMoving = false;
                this.shadowX = this.ballStartX = this.ballX = TableTennisGame.fieldWidth / 2;
                this.shadowY = this.ballStartY = this.ballY = TableTennisGame.fieldHeight - 90;
                this.ballStartX = this.ballX;
                this.ballStartY = this.ballY;
                this.travelStep = 0;
                this.shadowY = this.ballY + 10;
                // A flight of 185 * 55 / 100 = 101 pixels straight up keeps travelLength above 0
                // so the shadow shows; in playState 0 update pins the ball to the bat and does not
                // run the flight code.
                this.ballSpeed = 5;
                this.totalDistance = 185;
                this.launchAngle = 270;
                this.travelLength = this.totalDistance * 55 / 100;
                this.activeSide = 0;
                break;
            }
            case 1: {
                this.serveHeld = false;
                this.aiMoving = false;
                this.aiSwingAngle = 0;
                this.server = TableTennisGame.servingSide;
                this.aiVelocity = 0;
                this.serveDelay = 0;
                this.rallyActive = true;
                this.playerX = 89;
                this.playerY = 201;
                this.aiX = 89;
                this.aiY = 22;
                this.ballHitByPlayer = false;
                this.aiHitPending = false;
                this.shadowX = this.ballStartX = this.ballX = TableTennisGame.fieldWidth / 2 - 5;
                this.shadowY = 63;
                this.ballStartY = 63;
                this.ballY = 63;
                this.ballStartX = this.ballX;
                this.ballStartY = this.ballY;
                this.travelStep = 0;
                this.shadowY = this.ballY + 10;
                // The computer's waiting ball: 195 * 35 / 100 = 68 pixels straight down from (115,
                // 63). playState 1 does not advance it, and the launch on tick 22 replaces these
                // values.
                this.ballSpeed = this.hitSpeedMin;
                this.totalDistance = 195;
                this.launchAngle = 90;
                this.travelLength = this.totalDistance * 35 / 100;
                this.activeSide = TableTennisGame.servingSide;
                this.shotOffset = 0;
                break;
            }
            case 3: {
                this.aiMoving = false;
                this.aiSwingAngle = 0;
                TableTennisGame.canvas.vibrate();
                break;
            }
            case 4: {
                this.aiMoving = false;
                this.aiSwingAngle = 0;
                TableTennisGame.canvas.vibrate();
                break;
            }
            case 5: {
                this.aiMoving = false;
                this.aiSwingAngle = 0;
                TableTennisGame.canvas.vibrate();
                break;
            }
        }
        TableTennisGame.playState = state;
    }

    /**
     * In play, records the press as the start of both the bat drag and the shot drag, and arms
     * pendingStateChange during the intro or after a point so that the release acts on it. On the
     * result screen, a press over a button selects it.
     */
    protected final void onPointerPressed(final int x, final int y) {
        switch (TableTennisGame.gameState) {
            case 1: {
                this.pointerDown = true;
                this.pressX = x;
                this.pressY = y;
                this.pointerDownX = x;
                this.pointerDownY = y;
                this.pointerHeld = true;
                if (this.introShowing) {
                    this.pendingStateChange = true;
                }
                switch (TableTennisGame.playState) {
                    case 3: {
                        this.pendingStateChange = true;
                        break;
                    }
                    case 4: {
                        this.pendingStateChange = true;
                        break;
                    }
                    case 5: {
                        this.pendingStateChange = true;
                        break;
                    }
                }
                this.playMenuButton.contains(x, y);
                return;
            }
            case 3: {
                if (this.playAgainButton.contains(x, y)) {
                    this.menuIndex = 0;
                }
                if (this.menuButton.contains(x, y)) {
                    this.menuIndex = 1;
                }
                break;
            }
            case 4: {
                return;
            }
        }
    }

    /**
     * Ends a touch and clears the drag. In play, the release leaves the intro, moves on to the
     * next serve or, when it lands on the in-game menu button, returns to the menu. On the result
     * screen, a release on a button restarts the match or opens the menu.
     */
    protected final void onPointerReleased(final int x, final int y) {
        this.pointerDown = false;
        this.pointerDownX = -1;
        this.pointerDownY = -1;
        switch (TableTennisGame.gameState) {
            case 1: {
                // Leaving the intro starts the player's serve with a fresh serve count.
                if (this.pendingStateChange && this.introShowing) {
                    this.introShowing = false;
                    this.playerServeCount = 0;
                    this.setPlayState(0);
                    this.pendingStateChange = false;
                }
                this.pointerHeld = false;
                this.dragDy = 0;
                this.dragDx = 0;
                switch (TableTennisGame.playState) {
                    case 3: {
                        if (this.pendingStateChange) {
                            // Next serve: server 0 gives the player a serve, resetting a count of
                            // 2 to 0; otherwise the computer serves, with the same reset of its
                            // own count.
                            if (this.server == 0) {
                                if (this.playerServeCount == 2) {
                                    this.playerServeCount = 0;
                                }
                                this.setPlayState(0);
                            }
                            else {
                                if (this.aiServeCount == 2) {
                                    this.aiServeCount = 0;
                                }
                                this.setPlayState(1);
                            }
                        }
                        this.pendingStateChange = false;
                        break;
                    }
                    case 4: {
                        if (this.pendingStateChange) {
                            if (this.server == 0) {
                                if (this.playerServeCount == 2) {
                                    this.playerServeCount = 0;
                                }
                                this.setPlayState(0);
                            }
                            else {
                                if (this.aiServeCount == 2) {
                                    this.aiServeCount = 0;
                                }
                                this.setPlayState(1);
                            }
                        }
                        this.pendingStateChange = false;
                        break;
                    }
                    case 5: {
                        if (this.pendingStateChange) {
                            if (this.server == 0) {
                                if (this.playerServeCount == 2) {
                                    this.playerServeCount = 0;
                                }
                                this.setPlayState(0);
                            }
                            else {
                                if (this.aiServeCount == 2) {
                                    this.aiServeCount = 0;
                                }
                                this.setPlayState(1);
                            }
                        }
                        this.pendingStateChange = false;
                        break;
                    }
                }
                // A release on the in-game menu button pauses play and opens the menu; any
                // point-over handling above has already run.
                if (this.playMenuButton.releasedAt(x, y)) {
                    leaveForMenu();
                    return;
                }
                break;
            }
            case 3: {
                if (!this.playerWon && !this.aiWon) {
                    break;
                }
                this.playAgainButton.highlighted = 1;
                if (this.playAgainButton.releasedAt(x, y)) {
                    // Play again reapplies the difficulty, then setGameState(1) reloads every
                    // image and starts a new match.
                    this.setDifficulty(TableTennisGame.difficulty);
                    this.setGameState(1);
                }
                this.menuButton.highlighted = 1;
                if (this.menuButton.releasedAt(x, y)) {
                    TableTennisGame.canvas.showMenu(false);
                }
                break;
            }
            case 4: {
                return;
            }
        }
    }

    /**
     * Tracks a drag. A horizontal swipe of more than 45 pixels may mark a curve for the next hit,
     * and the drag distances feed shot aim and speed. During a serve or rally, a drag below y 150
     * moves the bat with the finger, and in playState 0 an upward drag of more than 15 pixels
     * serves.
     */
    protected final void onPointerDragged(final int x, final int y) {
        // roll is 0, 1 or 2. A drag right of more than 45 sets swipeLeft on 0 or 1, and a drag
        // left of more than 45 sets swipeRight on 1 or 2, so each curve is picked two times in
        // three; otherwise both flags are cleared. Because pressX follows the pointer every second
        // tick, the 45 pixels must be covered within about two ticks.
        final int roll = this.randomRange(0, 3);
        if (this.pressX - x < -45) {
            if (roll != 0 && roll != 1) {
                this.swipeLeft = false;
                this.swipeRight = false;
            }
            else {
                this.swipeRight = false;
                this.swipeLeft = true;
            }
        }
        else if (this.pressX - x > 45) {
            if (roll != 1 && roll != 2) {
                this.swipeLeft = false;
                this.swipeRight = false;
            }
            else {
                this.swipeLeft = false;
                this.swipeRight = true;
            }
        }
        else {
            this.swipeLeft = false;
            this.swipeRight = false;
        }
        // Drag distances are recorded only once the intro is dismissed.
        if (!this.introShowing) {
            this.pointerX = x;
            this.pointerY = y;
            this.dragDy = y - this.pressY;
            this.dragDx = x - this.pressX;
        }
        switch (TableTennisGame.gameState) {
            case 1: {
                switch (TableTennisGame.playState) {
                    case 0: {
                        // Below y 150 (80 plus the bat height) the bat moves by the finger's
                        // change since the last event; e.g. a finger moving from x 100 to 110
                        // passes dx -10, and moveBatBy adds 10 to playerX.
                        if (y > 80 + this.batHeight) {
                            this.moveBatBy(this.pointerDownX - x, this.pointerDownY - y);
                            this.pointerDownX = x;
                            this.pointerDownY = y;
                        }
                        if (this.dragDy < -15) {
                            this.setPlayState(2);
                            this.prepareServe();
                            return;
                        }
                        return;
                    }
                    case 1: {
                        if (y > 80 + this.batHeight) {
                            this.moveBatBy(this.pointerDownX - x, this.pointerDownY - y);
                            this.pointerDownX = x;
                            this.pointerDownY = y;
                            return;
                        }
                        return;
                    }
                    case 2: {
                        if (y > 80 + this.batHeight) {
                            this.moveBatBy(this.pointerDownX - x, this.pointerDownY - y);
                            this.pointerDownX = x;
                            this.pointerDownY = y;
                        }
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Moves the bat by the negated deltas with the same edge snapping as updatePlayerBat, but
     * allows y from 130 to 220, and places the current sprite at once.
     */
    private void moveBatBy(final int dx, final int dy) {
        if (this.playerX <= -5) {
            this.playerX = -4;
        }
        else if (this.playerX + this.batWidth > 250) {
            this.playerX = 175;
        }
        else {
            this.playerX -= dx;
        }
        if (this.playerY < 130) {
            this.playerY = 130;
        }
        else if (this.playerY > 220) {
            this.playerY = 220;
        }
        else {
            this.playerY -= dy;
        }
        TableTennisGame.playerBatSprites[0][this.playerAnimFrame].setPosition(this.playerX, this.playerY);
    }

    /**
     * Pauses play, which freezes update(), and asks the canvas to show the menu.
     */
    private static void leaveForMenu() {
        TableTennisGame.paused = true;
        TableTennisGame.canvas.showMenu(true);
    }

    /**
     * Forwards sound 1 to 5 to the canvas when sound is on and swallows any exception; other
     * numbers play nothing. In this class 1 is a serve or a player hit, 2 a computer hit, 3 a
     * bounce, 4 a point to the computer and 5 a point to the player.
     */
    private static void playSound(final int sound) {
        if (!TableTennisGame.canvas.soundEnabled) {
            return;
        }
        try {
            if (sound == 1) {
                TableTennisGame.canvas.playSound(1);
            }
            if (sound == 2) {
                TableTennisGame.canvas.playSound(2);
            }
            if (sound == 3) {
                TableTennisGame.canvas.playSound(3);
            }
            if (sound == 4) {
                TableTennisGame.canvas.playSound(4);
            }
            if (sound == 5) {
                TableTennisGame.canvas.playSound(5);
                return;
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Maps keys to actions by screen. Directions set a movement flag and a step (4 across, 2 up
     * and down) that updatePlayerBat applies. FIRE leaves the intro, arms a serve or starts the
     * next point. During a rally, 1 and 3 also steer shotOffset; on the result screen, up and down
     * move the highlight and FIRE selects.
     */
    protected final void onKeyPressed(final int key) {
        switch (key) {
            // -7 returns to the menu from any screen.
            case -7: {
                leaveForMenu();
                break;
            }
            case Canvas.UP:
            case Canvas.KEY_NUM2: {
                switch (TableTennisGame.gameState) {
                    case 1: {
                        switch (TableTennisGame.playState) {
                            case 0: {
                                // While the intro shows, the flag is set but the step is not, so
                                // the bat does not start moving.
                                if (!this.introShowing) {
                                    this.keyStepY = 2;
                                }
                                this.moveUpKey = true;
                                this.keysReleased = false;
                                break;
                            }
                            case 1:
                            case 2: {
                                this.keyStepY = 2;
                                this.moveUpKey = true;
                                this.keysReleased = false;
                                break;
                            }
                        }
                        break;
                    }
                    case 3: {
                        this.menuIndex = 0;
                        break;
                    }
                }
                break;
            }
            case Canvas.LEFT:
            case Canvas.KEY_NUM4: {
                switch (TableTennisGame.gameState) {
                    case 1: {
                        switch (TableTennisGame.playState) {
                            case 0: {
                                if (!this.introShowing) {
                                    this.keyStepX = 4;
                                }
                                this.moveLeftKey = true;
                                this.keysReleased = false;
                                break;
                            }
                            case 1:
                            case 2: {
                                this.keyStepX = 4;
                                this.moveLeftKey = true;
                                this.keysReleased = false;
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case Canvas.RIGHT:
            case Canvas.KEY_NUM6: {
                switch (TableTennisGame.gameState) {
                    case 1: {
                        switch (TableTennisGame.playState) {
                            case 0: {
                                if (!this.introShowing) {
                                    this.keyStepX = 4;
                                }
                                this.moveRightKey = true;
                                this.keysReleased = false;
                                break;
                            }
                            case 1:
                            case 2: {
                                this.keyStepX = 4;
                                this.moveRightKey = true;
                                this.keysReleased = false;
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case Canvas.DOWN:
            case Canvas.KEY_NUM8: {
                switch (TableTennisGame.gameState) {
                    case 1: {
                        switch (TableTennisGame.playState) {
                            case 0: {
                                if (!this.introShowing) {
                                    this.keyStepY = 2;
                                }
                                this.moveDownKey = true;
                                this.keysReleased = false;
                                break;
                            }
                            case 1:
                            case 2: {
                                this.keyStepY = 2;
                                this.moveDownKey = true;
                                this.keysReleased = false;
                                break;
                            }
                        }
                        break;
                    }
                    case 3: {
                        this.menuIndex = 1;
                        break;
                    }
                }
                break;
            }
            case Canvas.FIRE:
            case Canvas.KEY_NUM5: {
                switch (TableTennisGame.gameState) {
                    case 1: {
                        if (this.introShowing) {
                            this.introShowing = false;
                            this.playerServeCount = 0;
                            this.setPlayState(0);
                            break;
                        }
                        switch (TableTennisGame.playState) {
                            case 0: {
                                // FIRE only arms the serve; updatePlayerBat launches it on the
                                // next tick.
                                this.serveHeld = true;
                                break;
                            }
                            case 1:
                            case 2: {
                                break;
                            }
                            // After a point, FIRE chooses the next serve the same way a tap
                            // release does.
                            case 3:
                            case 4:
                            case 5: {
                                if (this.server == 0) {
                                    if (this.playerServeCount == 2) {
                                        this.playerServeCount = 0;
                                    }
                                    this.setPlayState(0);
                                    break;
                                }
                                if (this.aiServeCount == 2) {
                                    this.aiServeCount = 0;
                                }
                                this.setPlayState(1);
                                break;
                            }
                        }
                        break;
                    }
                    case 3: {
                        if (!this.playerWon && !this.aiWon) {
                            break;
                        }
                        if (this.menuIndex == 0) {
                            this.setDifficulty(TableTennisGame.difficulty);
                            this.setGameState(1);
                            break;
                        }
                        if (this.menuIndex == 1) {
                            TableTennisGame.canvas.showMenu(false);
                        }
                        break;
                    }
                }
                break;
            }
            // During a rally, 1 both moves the bat left and aims the next hit left through
            // shotOffset; 3 does the same to the right.
            case Canvas.KEY_NUM1: {
                if (TableTennisGame.gameState == 1 && TableTennisGame.playState == 2) {
                    this.shotMode = this.rightMode;
                    this.keyStepX = 4;
                    this.moveLeftKey = true;
                    this.keysReleased = false;
                }
                break;
            }
            case Canvas.KEY_NUM3: {
                if (TableTennisGame.gameState == 1 && TableTennisGame.playState == 2) {
                    this.shotMode = this.leftMode;
                    this.keyStepX = 4;
                    this.moveRightKey = true;
                    this.keysReleased = false;
                }
                break;
            }
        }
    }

    /**
     * Any key release stops all movement and aim steering, whichever key it was; the velocity
     * itself is cleared on the next update through keysReleased.
     */
    protected final void onKeyReleased() {
        this.keyStepX = 0;
        this.keyStepY = 0;
        this.shotMode = 0;
        this.moveUpKey = false;
        this.moveDownKey = false;
        this.moveLeftKey = false;
        this.moveRightKey = false;
        this.keysReleased = true;
    }

    /**
     * Repeats are forwarded only while the bat's left edge is at -5 or more and its right edge at
     * 250 or less.
     */
    protected final void onKeyRepeated(final int key) {
        if (this.playerX >= -5 && this.playerX + this.batWidth <= 250) {
            this.onKeyPressed(key);
        }
    }

    /**
     * Returns a value from min up to max - 1; e.g. randomRange(0, 3) gives 0, 1 or 2, and
     * randomRange(1, 2) only 1. max must be greater than min, since max - min is the divisor.
     */
    private int randomRange(final int min, final int max) {
        return min + Math.abs(this.random.nextInt()) % (max - min);
    }

    /**
     * Folds the angle into 0..360 and reads the quarter table by symmetry: up to 90 directly, 91
     * to 180 at 180 - a, 181 to 270 negated at a - 180, and above 270 negated at 360 - a.
     * Examples: 200 gives -sinTable[20] = -5604, 270 gives -16384, and both 360 and -360 give 0.
     */
    private static int sinDegrees(final int degrees) {
        int angle;
        if (degrees < 0) {
            angle = degrees % 360 + 360;
        }
        else if (degrees > 360) {
            angle = degrees % 360;
        }
        else {
            angle = degrees;
        }
        if (angle < 91) {
            return TableTennisGame.sinTable[angle];
        }
        if (angle < 181) {
            return TableTennisGame.sinTable[180 - angle];
        }
        if (angle < 271) {
            return -TableTennisGame.sinTable[angle - 180];
        }
        return -TableTennisGame.sinTable[360 - angle];
    }

    /**
     * Returns the path length along direction angle from (x1,y1) to (x2,y2). The larger projection is
     * divided by the matching Q14 sine or cosine. Angles within 45 degrees of vertical (sector 1
     * or 3) use dy / sin, the others use dx / cos, which keeps the divisor at least about 0.707
     * and the result stable. A zero divisor is replaced by 1 so it cannot throw. Example: from
     * (120,63) to (120,258) at 90 degrees gives 195.
     */
    private static int computeDistance(final int x1, final int y1, final int x2, final int y2, final int angle) {
        final int sector;
        if ((sector = (angle + 45) % 360 / 90) != 0 && sector != 2) {
            return Math.abs((y2 - y1 << 14) / ((sinDegrees(angle) == 0) ? 1 : sinDegrees(angle)));
        }
        return Math.abs((x2 - x1 << 14) / ((sinDegrees(90 - angle) == 0) ? 1 : sinDegrees(90 - angle)));
    }

    /**
     * Returns the direction in whole degrees (0..360) from (x1,y1) to (x2,y2), with y growing
     * downward so 90 points down-screen. The smaller leg over the larger leg, scaled by 1024, is
     * looked up in the tangent table, which keeps the lookup within 0..45 degrees. Identical
     * points give dx = dy = 0 and divide by zero, so callers must never pass the same point twice.
     */
    private static int computeAngle(final int x1, final int y1, final int x2, final int y2) {
        final int dx = Math.abs(x2 - x1);
        final int dy = Math.abs(y2 - y1);
        final int ratio;
        if (dx >= dy) {
            ratio = (dy << 10) / dx;
        }
        else {
            ratio = (dx << 10) / dy;
        }
        int tableAngle;
        // Example: legs dx 1 and dy 134 give a ratio of 1024 / 134 = 7. The walk starts at 1 and
        // stops there, so the angle is 90 - 1 = 89, mirrored left to 91 and turned up to 269.
        if (ratio == 0) {
            tableAngle = ratio;
        }
        else if (ratio == 1024) {
            tableAngle = 45;
        }
        else {
            // The start index skips part of the table: ratios below 181, 353, 544 and 772 start at
            // 1, 10, 19 and 28, and larger ones at 37; the loop then climbs to the first entry not
            // below the ratio.
            if (ratio < 181) {
                tableAngle = 1;
            }
            else if (ratio < 353) {
                tableAngle = 10;
            }
            else if (ratio < 544) {
                tableAngle = 19;
            }
            else if (ratio < 772) {
                tableAngle = 28;
            }
            else {
                tableAngle = 37;
            }
            while (ratio > angleTable[tableAngle]) {
                ++tableAngle;
            }
        }
        int angle;
        if (dx >= dy) {
            angle = tableAngle;
        }
        else {
            angle = 90 - tableAngle;
        }
        // A target left of the start mirrors the angle to 180 - a, and one above it turns it to
        // 360 - a, so a point straight up gives 270 and one straight left gives 180.
        if (x2 < x1) {
            angle = 180 - angle;
        }
        if (y2 < y1) {
            angle = 360 - angle;
        }
        return angle;
    }

    /**
     * Draws value right-aligned from the digit strip, 8x11 pixels per glyph with digit d at x offset
     * 8*d. The first loop counts digits to find the rightmost slot. Zero and negative values draw
     * the glyph at offset 0 in the second slot, and y is always fixed at 42.
     */
    private static void drawNumber(int value, final Graphics graphics, int x, final int y) {
        if (value <= 0) {
            graphics.setClip(x + 8, 42, 8, 11);
            graphics.drawImage(TableTennisGame.digitsImage, x + 8, 42, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, 640, 360);
            return;
        }
        graphics.setClip(0, 0, 640, 360);
        // The first loop moves x one 8-pixel slot per digit, so 123 from x 16 ends at 40; the
        // second loop draws the units there and steps left, placing 1, 2 and 3 at 24, 32 and 40.
        int rest = value;
        do {
            x += 8;
        } while ((rest /= 10) > 0);
        do {
            final int digit = value % 10;
            graphics.setClip(x, 42, 8, 11);
            // The strip is shifted left 8 pixels per unit of the digit's value so the clip shows
            // just that glyph; e.g. digit 3 draws the strip 24 pixels left of its slot.
            graphics.drawImage(TableTennisGame.digitsImage, x - (digit << 3), 42, Graphics.TOP | Graphics.LEFT);
            x -= 8;
        } while ((value /= 10) != 0);
        graphics.setClip(0, 0, 640, 360);
    }
}
