/*
 * Runs a darts match on a MIDP Graphics canvas between the player (left) and a computer opponent
 * (right), each counting down from the same starting points to exactly zero. The host calls
 * initialize once with the screen size and images, then on each frame calls handleInput with the
 * key states and paint to draw. handleInput moves the aim, runs the throw animation, scores the
 * dart, deducts it and passes the turn. paint draws the board, darts, scoreboard or results table.
 * State is shared through fields: state selects the phase, playerTurn the side, dartsThrown
 * indexes the per-dart arrays, and roundScores keeps one round's six darts until the results table
 * shows them. A throw goes from free crosshair placement (player only) to a moving slider box,
 * then a five-frame slider animation, after which scoreAt turns the landing point into points.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DartGame
{
    /**
     * Source of text, sounds, random numbers, the frame counter and screen metrics; set once in
     * the constructor and used by every method.
     */
    private GameScreen host;

    /**
     * Phase: 0 is play, 1 and 3 are entered when scoreLeft or scoreRight reaches exactly zero, 2
     * waits for a key and then moves to 1, and 4 is the round results table; paint draws the board
     * view for 0 to 3.
     */
    public int state;
    /**
     * Set true at the start of each handleInput call and returned from it; moveAim clears it on
     * the fire press that ends free aiming.
     */
    public boolean inputAccepted;
    /**
     * Copied from handleInput's arguments on each call and forced false on the computer's turn;
     * moveAim reads the directional ones to move the crosshair 4 px per call.
     */
    public boolean keyLeft, keyRight, keyUp, keyDown;
    public boolean keyLeftAlt, keyRightAlt, keyUpAlt, keyDownAlt;
    public boolean keyUpLeft, keyUpRight, keyDownLeft, keyDownRight;
    public boolean keyFire, keyConfirm;

    /**
     * Each method below returns at once without effect, or returns 0 or false, unless its matching
     * value here equals the same index of GuardTable.checks.
     */
    public static int integrityCheck8 = 52405;
    public static int integrityCheck9 = 20357;
    public static int integrityCheck10 = 13950;
    public static int integrityCheck11 = 821;
    public static int integrityCheck12 = 43561;
    public static int integrityCheck13 = 61917;

    // Images
    private Image boardImage;
    private Image dartImage;
    private Image sliderImage;
    private Image sliderImageAlt;
    private Image panelImage;
    private Image bottomImage;
    private Image leftPlayerImage;
    private Image rightPlayerImage;
    private Image crosshairImage;

    // Layout
    public int bottomMargin = 30;
    private int screenWidth;
    private int screenHeight;
    /**
     * Worked out once in initialize; the panel and board are centred horizontally, and the board
     * starts 2 px under the panel.
     */
    private int panelX, panelY;
    private int bottomX, bottomY;
    private int leftPlayerX, leftPlayerY, rightPlayerX, rightPlayerY;
    /**
     * Half of an avatar image's height. Each avatar image holds two stacked halves, and only one
     * is shown: drawing at Y shows the top half and drawing at Y minus this value shows the bottom
     * half. Without avatars it is one bold text line.
     */
    private int leftHalfHeight, rightHalfHeight;
    private int boardX, boardY;

    // Dart
    private int[] dartX, dartY;
    private int[] dartFrames; // sprite frame of each thrown dart
    /**
     * dartSpacing is the width of one frame in the strip at the left of the dart image, and
     * dartSprW is the width of the dart body at its right edge; initialize picks both by the dart
     * image height.
     */
    private int dartImageHeight, dartSpacing, dartSprW;
    private int maxDarts;

    // Board scoring (squared radii)
    private int bullseyeSq, singleBullSq, trebleInnerSq, trebleOuterSq, doubleInnerSq, doubleOuterSq, scoringLimitSq;
    /**
     * Squared distances are compared, so no square root is needed; scoreAt sets this from half the
     * board height on each call.
     */
    private int boardRadiusSq;
    private int marginRadius;
    /**
     * Sector values clockwise from the top, in the standard dartboard order; index i covers the 18
     * degree wedge centred on i × 18 degrees.
     */
    private int[] sectorOrder = {20, 1, 18, 4, 13, 6, 10, 15, 2, 17, 3, 19, 7, 16, 8, 11, 14, 9, 12, 5};

    // Slider
    private int sliderOffset;
    /**
     * sliderTick counts calls between slider frames, and sliderOffset is the x offset of the shown
     * frame in the five-frame strip; the dart lands once the offset reaches the strip width.
     */
    private int sliderTick;

    // Crosshair
    private int crossX;
    /**
     * With crossX, the top-left of whichever is being drawn: the crosshair image in free aiming,
     * otherwise the slider frame.
     */
    private int crossY;
    private int sliderW;
    private int sliderH;
    /**
     * Bounds of the current aim box. moveAim sets them one way for free aiming, another when the
     * player ends free aiming, and a third for the computer on every call.
     */
    private int minX, maxX, minY, maxY;
    /**
     * On the player's turn, the angle in degrees around the spin ellipse; on the computer's turn,
     * a countdown of steps before the x direction is drawn again.
     */
    private int aimAngle;
    /**
     * On the player's turn, the diagonal drift of the ellipse centre, moving between 0 and half
     * the box height; on the computer's turn, the countdown for the y direction.
     */
    private int aimOffset;
    private int aimDirX;
    private int aimDirY;
    private int aimSeed;
    private int radiusOffset;
    private int radiusStep;
    /**
     * Calls left before the player's spin reverses direction.
     */
    private int spinTimer;
    private boolean aiming;
    private boolean dartThrown;
    /**
     * Set by scoreAt when the dart lands at or beyond the board radius; while it is true,
     * handleInput drops the dart down the screen.
     */
    private boolean dartMissed;
    private int fallSpeed;

    // Scores
    public int scoreLeft;
    public int scoreRight;
    public int startScoreLeft;
    public int turnScoreTicks;
    /**
     * Points of the last landed dart; it is subtracted from the thrower's score after the pause
     * and shown meanwhile as the flashing label.
     */
    private int lastScore;
    private boolean playerTurn;
    private String playerName;
    private String opponentName;
    /**
     * Running total of the current side's darts this turn, shown on the scoreboard; cleared when
     * the turn passes.
     */
    private int roundScore;

    // Round
    private int dartsThrown;
    /**
     * True only during the player's crosshair phase; resetRound sets it from playerTurn.
     */
    private boolean freeAiming;

    // Timing
    private long nextAimTime;
    private int subTick;
    /**
     * tickCount rises once every 20 handleInput calls. nextAimTime is compared with it: it is the
     * tick after which the computer fires and, after a landing, the tick the score pause counts
     * from.
     */
    private long tickCount;

    // Result
    private int resultRow;
    /**
     * resultRow counts the rows of the results table shown so far (0 to 5), and resultDelay counts
     * calls between row reveals.
     */
    private int resultDelay;

    private int[] largeFrameHeights = {39, 32, 28, 23, 20, 10}; // Large dart sprites
    private int[] mediumFrameHeights = {25, 21, 18, 15, 13, 7}; // Medium dart sprites
    private int[] smallFrameHeights = {17, 13, 12, 10, 6, 4}; // Small dart sprites
    /**
     * Copy of one of the three tables above, chosen by dart image height; paint uses a dart's
     * frame entry to lift its score label above it.
     */
    private int[] frameHeights;
    private int[] roundScores; // Per-dart scores, player at even and opponent at odd indices

    // Constructor
    public DartGame(GameScreen host) {
        this.host = host;
    }

    /**
     * Must be called before handleInput or paint. It stores the images, derives every layout
     * value, ring radius and dart size from the image sizes, sets both scores to points and enters
     * state 0. Avatars are used only when both leftPlayer and rightPlayer are given, while board,
     * dart, slider, crosshair and scoreboard are read unconditionally.
     */
    public final void initialize(int w, int h, int difficulty, int points, String player, Image board, Image leftPlayer, Image rightPlayer, Image scoreboard, Image bottom, Image dart, Image slider, Image crosshair, Image sliderAlt)
    {
        if(integrityCheck13 != GuardTable.checks[13]) return;
        boardImage = board;
        leftPlayerImage = leftPlayer;
        rightPlayerImage = rightPlayer;
        panelImage = scoreboard;
        bottomImage = bottom;
        dartImage = dart;
        sliderImage = slider;
        crosshairImage = crosshair;
        sliderImageAlt = sliderAlt;

        screenWidth = w;
        screenHeight = h;

        // The slider image holds five equal frames side by side; for example, a 160 px strip gives
        // 32 px frames.
        sliderW = sliderImage.getWidth() / 5;
        sliderH = sliderImage.getHeight();
        panelX = (screenWidth - panelImage.getWidth()) >> 1;
        panelY = 0;
        boardX = (screenWidth - boardImage.getWidth()) >> 1;
        boardY = panelImage.getHeight() + 2;
        frameHeights = new int[largeFrameHeights.length];
        // Avatars are used only in pairs, so later code can test leftPlayerImage alone to know
        // that both exist.
        if(rightPlayerImage == null) leftPlayerImage = null;
        if(leftPlayerImage != null)
        {
            leftHalfHeight = leftPlayerImage.getHeight() >> 1;
            rightHalfHeight = rightPlayerImage.getHeight() >> 1;
            leftPlayerY = screenHeight - leftHalfHeight - bottomMargin;
            leftPlayerX = 0;
            rightPlayerY = screenHeight - rightHalfHeight - bottomMargin;
            rightPlayerX = screenWidth - rightPlayerImage.getWidth();
        }
        else
        {
            // With no avatars, one bold line is used as the half height, leaving two lines (name
            // and score) above bottomMargin.
            leftHalfHeight = host.boldLineSpacing;
            rightHalfHeight = host.boldLineSpacing;
            leftPlayerY = screenHeight - (leftHalfHeight << 1) - bottomMargin;
            rightPlayerY = screenHeight - (rightHalfHeight << 1) - bottomMargin;
        }

        if(bottomImage != null)
        {
            bottomX = (screenWidth - bottomImage.getWidth()) >> 1;
            bottomY = screenHeight - bottomImage.getHeight();
        }
        else
        {
            bottomY = boardY + boardImage.getHeight();
        }

        // Ring sizes come in three sets keyed on board width. For a board wider than 200 px, the
        // bull lies within 5 px (25) and the double ring runs from 70 to 81 px (4900 to 6561).
        // scoringLimitSq equals the outer double, so a dart between it and the board radius scores
        // 0 but is not a miss.
        if(boardImage.getWidth() > 200)
        {
            bullseyeSq = 25;
            singleBullSq = 100;
            trebleInnerSq = 875;
            trebleOuterSq = 1600;
            doubleInnerSq = 4900;
            doubleOuterSq = 6561;
            scoringLimitSq = doubleOuterSq;
        }
        else if(boardImage.getWidth() > 101)
        {
            bullseyeSq = 16;
            singleBullSq = 64;
            trebleInnerSq = 625;
            trebleOuterSq = 900;
            doubleInnerSq = 2401;
            doubleOuterSq = 3364;
            scoringLimitSq = doubleOuterSq;
        }
        else
        {
            bullseyeSq = 9;
            singleBullSq = 25;
            trebleInnerSq = 256;
            trebleOuterSq = 441;
            doubleInnerSq = 1156;
            doubleOuterSq = 1600;
            scoringLimitSq = doubleOuterSq;
        }

        dartImageHeight = dartImage.getHeight();
        // Dart sprites come in three size classes keyed on image height (over 30, over 20, else
        // small), each with its own frame width, body width and frame heights.
        if(dartImageHeight > 30)
        {
            dartSpacing = 11;
            dartSprW = 29;
            for(int k = 0; k < frameHeights.length; k++)
                frameHeights[k] = largeFrameHeights[k];
        }
        else if(dartImageHeight > 20)
        {
            dartSpacing = 7;
            dartSprW = 17;
            for(int k = 0; k < frameHeights.length; k++)
                frameHeights[k] = mediumFrameHeights[k];
        }
        else
        {
            dartSpacing = 5;
            dartSprW = 12;
            for(int k = 0; k < frameHeights.length; k++)
                frameHeights[k] = smallFrameHeights[k];
        }

        maxDarts = 3;
        dartX = new int[maxDarts];
        dartY = new int[maxDarts];
        dartFrames = new int[maxDarts];
        roundScores = new int[6];

        // For example, difficulty 1 gives 16%, so a 220 px board gets a margin of (220 × 16 / 100)
        // >> 1 = 17 px; difficulty 4 and above reach the 40% cap.
        int marginPct = 8 * (difficulty + 1);
        if(marginPct >= 40) marginPct = 40;
        marginRadius = ((boardImage.getWidth() * marginPct) / 100) >> 1;

        playerName = player;
        opponentName = host.getText(35);

        scoreLeft = points;
        scoreRight = points;
        startScoreLeft = points;

        // Play starts with the player throwing first.
        changeState(0);
    }

    /**
     * Stops any playing clip, runs the entry work for states 0 and 4, then stores newState, so the
     * switch still sees the old state. Other states are entered with no setup.
     */
    private void changeState(int newState)
    {
        if(integrityCheck8 != GuardTable.checks[8]) return;
        host.stopClip();
        switch(newState)
        {
            case 0:
                // Clears the turn counters and all six round scores. playerTurn must be set before
                // resetRound, which reads it to decide on free aiming.
                nextAimTime = 0L;
                turnScoreTicks = 0;
                subTick = 0;
                tickCount = 0L;
                dartsThrown = 0;
                roundScore = 0;
                playerTurn = true;
                for (int i = 0; i < roundScores.length; i++) //Initialize round scores to 0
                    roundScores[i] = 0;
                resetRound();
                break;

            case 4:
                resultRow = 0;
                resultDelay = 0;
                // Left total of the even slots against the right total of the odd slots; a tie
                // counts for the player and plays cue 3.
                if (roundScores[0] + roundScores[2] + roundScores[4] >= roundScores[1] + roundScores[3] + roundScores[5]) {
                    playFeedback(3);
                } else {
                    playFeedback(4);
                }
                break;
        }
        state = newState;
    }

    /**
     * Flags 5 and 6 (dart scored or not) play the good and bad sounds only in musicMode 2. Flags 3
     * and 4 (round won or lost) play clips only in musicMode 1. Both need soundEnabled, and every
     * other combination is silent.
     */
    private void playFeedback(int flag)
    {
        if(integrityCheck12 != GuardTable.checks[12]) return;
        if(host.musicMode == 2 && host.soundEnabled)
        {
            if(flag == 5) host.goodSound.play();
            if(flag == 6) host.badSound.play();
        }
        if(host.musicMode == 1 && host.soundEnabled)
        {
            if(flag == 3)
                host.playClip(3);
            if(flag == 4)
                host.playClip(4);
        }
    }

    /**
     * Draws the top panel and bottom strip, the darts left this turn, the turn's running score,
     * both remaining scores and the avatars. Each image gets its own clip because several are cut
     * from strips.
     */
    private void drawScoreboard(Graphics g)
    {
        if(integrityCheck10 != GuardTable.checks[10]) return;
        g.setClip(panelX, panelY, panelImage.getWidth(), panelImage.getHeight());
        g.drawImage(panelImage, panelX, panelY, 20);
        if(bottomImage != null)
        {
            g.setClip(bottomX, bottomY, bottomImage.getWidth(), bottomImage.getHeight());
            g.drawImage(bottomImage, bottomX, bottomY, 20);
        }

        // Darts still in hand are drawn as frame 0 of the dart strip, dartSpacing apart from x =
        // 8; with all three thrown, none are drawn.
        for (int i = 0; i < maxDarts - dartsThrown; i++) // Draw the darts left in this turn
        {
            g.setClip(8 + i * dartSpacing, 5, dartSpacing, dartImageHeight);
            g.drawImage(dartImage, 8 + i * dartSpacing, 5, 20);
        }

        int textY = (panelImage.getHeight() - host.boldLineSpacing) >> 1;

        // The round score's right edge sits at screenWidth / 2 + 64; on a 240 px screen, offset is
        // 56 and the edge is at 184.
        int offset = (screenWidth >> 1) - 64;
        String scoreStr = Integer.toString(roundScore);
        int textWidth = host.measureText(scoreStr, 0, true);
        host.drawText(g, scoreStr, screenWidth - offset - textWidth, textY, 0, 0, 0, 0);

        // Text starts just under the visible avatar half. Without avatars this works out to
        // screenHeight − bottomMargin: with 320 px height, a 30 px margin and 12 px lines, names
        // go at 290 and, after the shift below, scores at 278.
        int leftY = leftPlayerY + leftHalfHeight + host.boldLineSpacing;
        int rightY = rightPlayerY + rightHalfHeight + host.boldLineSpacing;

        if(leftPlayerImage == null) // Draw player names when no avatar image
        {
            host.drawText(g, host.getText(36), leftPlayerX + 2, leftY, 0, 0, 0, 0);
            host.drawText(g, host.getText(35), screenWidth - host.measureText(host.getText(35), 0, true) - 2, rightY, 0, 0, 0, 0);
            leftY -= host.boldLineSpacing;
            rightY -= host.boldLineSpacing;
        }

        // Draws each player's score on their side; the active player's score flashes for 4 of every 8 frames
        if(playerTurn)
        {
            host.drawText(g, Integer.toString(scoreLeft), leftPlayerX + 2, leftY, 0, 0, 0, 0);
            host.drawText(g, Integer.toString(scoreRight), screenWidth - host.measureText(Integer.toString(scoreRight), 0, true) - 2, rightY, 0, 0, 0, 0);
            if((host.frameCounter & 7) > 3)
                host.drawText(g, Integer.toString(scoreLeft), leftPlayerX + 2, leftY, 0, 4, 0, 0);
        }
        else
        {
            host.drawText(g, Integer.toString(scoreLeft), leftPlayerX + 2, leftY, 0, 0, 0, 0);
            host.drawText(g, Integer.toString(scoreRight), screenWidth - host.measureText(Integer.toString(scoreRight), 0, true) - 2, rightY, 0, 0, 0, 0);
            if((host.frameCounter & 7) > 3)
                host.drawText(g, Integer.toString(scoreRight), screenWidth - host.measureText(Integer.toString(scoreRight), 0, true) - 2, rightY, 0, 4, 0, 0);
        }

        if(leftPlayerImage != null) // If avatar images used, draws the current player avatar at the bottom corner
        {
            // The side to move shows the top half of its avatar, and the other side shows its
            // bottom half.
            if(playerTurn)
            {
                g.setClip(leftPlayerX, leftPlayerY, leftPlayerImage.getWidth(), leftHalfHeight);
                g.drawImage(leftPlayerImage, leftPlayerX, leftPlayerY, 20);
                g.setClip(rightPlayerX, rightPlayerY, rightPlayerImage.getWidth(), rightHalfHeight);
                g.drawImage(rightPlayerImage, rightPlayerX, rightPlayerY - rightHalfHeight, 20);
                return;
            }
            else
            {
                g.setClip(leftPlayerX, leftPlayerY, leftPlayerImage.getWidth(), leftHalfHeight);
                g.drawImage(leftPlayerImage, leftPlayerX, leftPlayerY - leftHalfHeight, 20);
                g.setClip(rightPlayerX, rightPlayerY, rightPlayerImage.getWidth(), rightHalfHeight);
                g.drawImage(rightPlayerImage, rightPlayerX, rightPlayerY, 20);
            }
        }
    }

    /**
     * Scores a landing point in screen pixels. The squared distance from the board centre picks
     * bull, ring multiplier, dead band or miss, and a wedge test then finds which of the 20
     * sectors holds the point. A miss also sets dartMissed and resets this dart's frame, so it
     * must be called while dartsThrown still indexes the dart being scored.
     */
    private int scoreAt(int x, int y)
    {
        if(integrityCheck11 != GuardTable.checks[11]) return 0;
        boolean inSegment = false;
        int multiplier = 1;
        int cx = boardX + (boardImage.getWidth() >> 1);
        int cy = boardY + (boardImage.getHeight() >> 1);

        boardRadiusSq = (boardImage.getHeight() >> 1) * (boardImage.getHeight() >> 1);
        int distSq = (cx - x) * (cx - x) + (cy - y) * (cy - y); // Squared distance between the board centre and the dart

        if(distSq <= bullseyeSq) return 50;
        if(distSq <= singleBullSq) return 25;

        // Between bull and treble, and between treble and double, the multiplier stays 1.
        if(distSq >= trebleInnerSq && distSq <= trebleOuterSq) multiplier = 3;
        else if(distSq >= doubleInnerSq && distSq <= doubleOuterSq) multiplier = 2;
        else if(distSq > scoringLimitSq && distSq < boardRadiusSq) return 0;
        else if(distSq >= boardRadiusSq)
        {
            dartMissed = true;
            dartFrames[dartsThrown] = 0;
            return 0;
        }

        // Find the dartboard sector that the dart hit
        int count = 20;
        // Each sector is a triangle from the centre to two rim points at radius r. Angles are in
        // degrees with sin scaled by 256 (hence >> 8), and sin(a − 90) is −cos(a), so angle 0
        // points straight up and angles grow clockwise on screen.
        int r = (boardImage.getHeight() >> 1);
        int ax = 0, ay = 0, bx, by, cx2, cy2;

        // Starting at −9 degrees makes sector 0 (value 20) span −9 to 9, centred on straight up.
        ax = r * GameScreen.sin(-9) >> 8;
        ay = r * GameScreen.sin(-99) >> 8;

        by = ay + cy;
        bx = ax + cx;

        for (int i = 0; i < count; i++) //Loop through 20 sectors
        {
            // Trailing edge of sector i: i = 0 gives 9 and i = 19 gives 351, which closes the
            // circle back at −9.
            int angle = (i + 1) * 18 - 9;

            ax = r * GameScreen.sin(angle) >> 8;
            ay = r * GameScreen.sin(angle - 90) >> 8;
            cy2 = ay + cy;
            cx2 = ax + cx;

            // Orientation of the triangle centre, previous edge point, next edge point
            if((cx - bx) * (cy2 - by) - (cx2 - bx) * (cy - by) <= 0)
            {
                // The point is inside when all edge cross products are non-positive
                if((cx - bx) * (y - by) - (x - bx) * (cy - by) <= 0)
                    if((bx - cx2) * (y - cy2) - (x - cx2) * (by - cy2) <= 0)
                        if((cx2 - cx) * (y - cy) - (x - cx) * (cy2 - cy) <= 0)
                            inSegment = true;
            }
            else if((cx - bx) * (y - by) - (x - bx) * (cy - by) >= 0) // Otherwise all edge cross products must be non-negative
                if((bx - cx2) * (y - cy2) - (x - cx2) * (by - cy2) >= 0)
                    if((cx2 - cx) * (y - cy) - (x - cx) * (cy2 - cy) >= 0)
                        inSegment = true;

            // For example, a point straight right of centre at treble distance falls in sector 5
            // (90 degrees), value 6, and returns 18.
            if(inSegment) return sectorOrder[i] * multiplier;
            // The trailing edge becomes the next sector's leading edge.
            bx = cx2;
            by = cy2;
        }
        return 0;
    }

    /**
     * Prepares one throw: it places the crosshair near the screen centre, draws a random aim
     * direction, clears the throw flags and sets the tick after which the computer fires.
     */
    private void resetRound()
    {
        if(integrityCheck8 != GuardTable.checks[8]) return;
        crossX = (screenWidth - sliderW) >> 1;
        crossY = (screenHeight - sliderH) >> 1;
        aimAngle = host.random(16);
        aimSeed = host.random(16);
        // Even seeds start rightward and multiples of 3 downward, so seed 6 gives (+1, +1) and
        // seed 7 gives (−1, −1).
        aimDirX = (aimSeed % 2 == 0) ? 1 : -1;
        aimDirY = (aimSeed % 3 == 0) ? 1 : -1;
        sliderTick = 0;
        sliderOffset = 0;
        dartThrown = false;
        aiming = true;
        // freeAiming = true starts the player's free crosshair phase. For the AI it skips
        // straight to the wandering slider.
        freeAiming = playerTurn;
        dartMissed = false;
        fallSpeed = 1;
        nextAimTime = tickCount + 1 + host.random(2);
    }

    /**
     * Called once per handleInput call while aiming. On the computer's turn it first recomputes
     * the aim box, then applies any direction key and runs one phase: the fire press that ends
     * free aiming, clamped free aiming, the player's spinning slider or the computer's moving
     * slider.
     */
    private void moveAim()
    {
        if(integrityCheck9 != GuardTable.checks[9]) return;
        int spanX = 32;
        int spanY = 32;
        int step = 1;

        if(!playerTurn)
        {
            step++;
            // The computer's box is the board inset by marginRadius on each side. maxX mirrors
            // minX about the screen centre, which is the board centre because the board is
            // centred.
            minY = boardY + marginRadius;
            maxY = boardY + boardImage.getHeight() - sliderH - marginRadius;
            minX = boardX + marginRadius;
            maxX = screenWidth - sliderW - minX;
            // With 20 or fewer left, the box shrinks to the bounding box of the wedge for exactly
            // that number, so the computer aims at the single that finishes.
            if(scoreRight <= 20)
            {
                // Restrict the aim to the sector worth the remaining score
                int cx = boardX + (boardImage.getWidth() >> 1);
                int cy = boardY + (boardImage.getHeight() >> 1);
                int r = (boardImage.getHeight() >> 1);

                int ax = 0, ay = 0, bx, by, cx2 = 0, cy2 = 0;

                ax = r * GameScreen.sin(-9) >> 8;
                ay = r * GameScreen.sin(-99) >> 8;

                by = ay + cy;
                bx = ax + cx;

                for (int i = 0; i < 20; i++)
                {
                    int angle = (i + 1) * 18 - 9;
                    ax = r * GameScreen.sin(angle) >> 8;
                    ay = r * GameScreen.sin(angle - 90) >> 8;
                    cx2 = ax + cx;
                    cy2 = ay + cy;

                    if(sectorOrder[i] == scoreRight) break;
                    bx = cx2;
                    by = cy2;
                }

                // Minimum and maximum over the wedge's three corners: leading rim point, trailing
                // rim point and centre. For 20, the box runs from the centre up to the rim,
                // between the x of the −9 and 9 degree edges.
                if(bx <= cx2 && bx <= cx) minX = bx;
                else if(cx2 <= bx && cx2 <= cx) minX = cx2;
                else minX = cx;

                if(bx >= cx2 && bx >= cx) maxX = bx;
                else if(cx2 >= bx && cx2 >= cx) maxX = cx2;
                else maxX = cx;

                if(by <= cy2 && by <= cy) minY = by;
                else if(cy2 <= by && cy2 <= cy) minY = cy2;
                else minY = cy;

                if(by >= cy2 && by >= cy) maxY = by;
                else if(cy2 >= by && cy2 >= cy) maxY = cy2;
                else maxY = cy;
            }
        }

        // Direction keys take effect only during free aiming or on the computer's turn, where
        // handleInput has already cleared them. One key is taken per call, in this order of
        // priority.
        if(!freeAiming && playerTurn)
        {
            spanX = 16;
            spanY = 16;
            step = 1;
        }
        else if(keyLeft || keyLeftAlt) crossX -= 4;
        else if(keyRight || keyRightAlt) crossX += 4;
        else if(keyUp || keyUpAlt) crossY -= 4;
        else if(keyDown || keyDownAlt) crossY += 4;
        else if(keyUpLeft) { crossX -= 4; crossY -= 4; }
        else if(keyUpRight) { crossX += 4; crossY -= 4; }
        else if(keyDownLeft) { crossX -= 4; crossY += 4; }
        else if(keyDownRight) { crossX += 4; crossY += 4; }

        // The first fire press ends free aiming. Clearing keyFire and keyConfirm stops handleInput
        // from taking the same press as the throw, and inputAccepted false has the host clear its
        // keys, so a press held into the next frame does not throw either. The new box spans 25
        // px, from crossY - 21 to crossY + 4 and likewise in x, clipped to the board.
        if(keyFire && freeAiming)
        {
            host.playCue();
            keyFire = false;
            keyConfirm = false;
            inputAccepted = false;
            freeAiming = false;
            crossX += 5;
            crossY += 5;
            minY = crossY - 14 - 7;
            maxY = crossY + 14 - 7 - 3;
            minX = crossX - 14 - 7;
            maxX = crossX + 14 - 7 - 3;
            if(minY < boardY) minY = boardY;
            if(maxY > boardY + boardImage.getHeight() - sliderH) maxY = boardY + boardImage.getHeight() - sliderH;
            if(minX < boardX) minX = boardX;
            if(maxX > boardX + boardImage.getWidth() - sliderW) maxX = boardX + boardImage.getWidth() - sliderW;
            aimAngle = 0;
            aimOffset = 0;
            crossX = minX + ((maxX - minX) >> 1);
            crossY = minY + ((maxY - minY) >> 1);
            radiusOffset = host.random((maxY - minY) >> 1);
            spinTimer = host.random((maxY - minY) >> 1);
            radiusStep = 1;
            return;
        }
        else if(freeAiming)
        {
            // Free aiming keeps the crosshair image within the board's rows and between boardX and
            // its mirror about the screen centre.
            minY = boardY;
            maxY = minY + boardImage.getHeight() - crosshairImage.getHeight();
            minX = boardX;
            maxX = screenWidth - crosshairImage.getWidth() - minX;
            if(crossY < minY) crossY = minY;
            if(crossY > maxY) crossY = maxY;
            if(crossX < minX) crossX = minX;
            if(crossX > maxX) crossX = maxX;
            return;
        }
        else if(playerTurn) //Player aiming
        {
            // The player's spin turns 8 degrees per call in direction aimDirX, so a full turn
            // takes 45 calls; passing either end jumps between 0 and 360.
            aimAngle += 8 * aimDirX;
            if(aimAngle < 0) aimAngle = 360;
            if(aimAngle > 360) aimAngle = 0;

            int sinX = GameScreen.sin(aimAngle);
            int sinY = GameScreen.sin(aimAngle - 90);

            if(radiusStep > 0)
            {
                radiusOffset += radiusStep;
                if(radiusOffset > ((maxY - minY) >> 1))
                    radiusStep = -radiusStep;
            }
            else
            {
                radiusOffset += radiusStep;
                if(radiusOffset < 1)
                    radiusStep = -radiusStep;
            }

            // The crosshair traces an ellipse with half the box height and width as radii, around
            // a centre a quarter in from the box's top-left plus aimOffset. A 25 px box gives hr =
            // 12, wr = 12 and a centre at minY + 6 + aimOffset.
            int hr = (maxY - minY) >> 1;
            int wr = (maxX - minX) >> 1;

            int cy = minY + (hr >> 1) + aimOffset;
            int cx = minX + (wr >> 1) + aimOffset;

            crossY = hr * sinY >> 8;
            crossY += cy;
            crossX = wr * sinX >> 8;
            crossX += cx;

            aimOffset += aimDirY;
            if(aimDirY > 0 && aimOffset >= hr) aimDirY *= -1;
            if(aimDirY < 0 && aimOffset <= 0) aimDirY *= -1;
            // spinTimer counts down once per call; when it goes below 0, the spin reverses and a
            // new random wait is drawn.
            if(spinTimer-- < 0)
            {
                spinTimer = host.random(45);
                aimDirX *= -1;
            }
            return;
        }
        else //AI aiming
        {
            // Computer aim: each call moves step (2) px along the current x and y directions plus
            // random jitter. When a countdown runs out, a new length of 16 + random(32) is drawn,
            // and 32 % d gives −1 for d of 1, 2 or 4 and +1 for d = 3.
            aimAngle -= step;
            crossX += aimDirX * step;
            if(aimAngle < 0)
            {
                aimAngle = (spanX >> 1) + host.random(spanX);
                aimDirX = spanX % (host.random(3) + 1) == 0 ? -1 : 1;
            }
            aimOffset -= step;
            crossY += aimDirY * step;
            if(aimOffset < 0)
            {
                aimOffset = (spanY >> 1) + host.random(spanY);
                aimDirY = spanY % (host.random(3) + 1) == 0 ? -1 : 1;
            }
            crossX += host.random(step);
            crossY += host.random(step);

            // Reaching an edge of the box clamps the crosshair and turns it back inward.
            if(crossY < minY)
            {
                crossY = minY;
                aimDirY = 1;
            }
            if(crossY > maxY)
            {
                crossY = maxY;
                aimDirY = -1;
            }
            if(crossX < minX)
            {
                crossX = minX;
                aimDirX = 1;
            }
            if(crossX > maxX)
            {
                crossX = maxX;
                aimDirX = -1;
            }

            return;
        }
    }

    /**
     * Per-frame update: copies the keys (cleared on the computer's turn), advances the tick clock,
     * then runs the current state. It returns false when a state change, a falling missed dart or
     * the end of free aiming happened this call; ignoredKey is not read.
     */
    public final boolean handleInput(boolean left, boolean right, boolean up, boolean down, boolean fire, boolean ignoredKey, boolean upLeft, boolean upAlt, boolean upRight, boolean leftAlt, boolean confirm, boolean rightAlt, boolean downLeft, boolean downAlt, boolean downRight)
    {
        if(integrityCheck10 != GuardTable.checks[10]) return false;
        keyLeft = left;
        keyRight = right;
        keyUp = up;
        keyDown = down;
        keyFire = fire;
        keyUpLeft = upLeft;
        keyUpAlt = upAlt;
        keyUpRight = upRight;
        keyLeftAlt = leftAlt;
        keyConfirm = confirm;
        keyRightAlt = rightAlt;
        keyDownLeft = downLeft;
        keyDownAlt = downAlt;
        keyDownRight = downRight;
        inputAccepted = true;

        if(!playerTurn)
        {
            keyLeft = false;
            keyRight = false;
            keyUp = false;
            keyDown = false;
            keyFire = false;
            keyUpLeft = false;
            keyUpAlt = false;
            keyUpRight = false;
            keyLeftAlt = false;
            keyConfirm = false;
            keyRightAlt = false;
            keyDownLeft = false;
            keyDownAlt = false;
            keyDownRight = false;
        }
        // For example, after 45 calls tickCount has risen by 2 and subTick is at 5.
        subTick++;
        if(subTick >= 20)
        {
            subTick = 0;
            tickCount++;
        }

        switch(state)
        {
            case 0:
                if(dartThrown)
                {
                    // Because of the post-increment, a frame advances when sliderTick was 5, that
                    // is every sixth call, so the five frames take 30 calls before the dart lands.
                    if(sliderTick++ > 4)
                    {
                        sliderTick = 0;
                        sliderOffset += sliderW;
                        if(sliderOffset >= sliderImage.getWidth())
                        {
                            dartThrown = false;

                            // A random sprite frame for the landed dart. paint uses it to pick the
                            // dart frame and, through frameHeights, the height of the score
                            // label.
                            dartFrames[dartsThrown] = host.random(4);
                            // The landing point is offset from the slider's top-left by a per-size
                            // amount, with a different x for the computer's slider image.
                            if(sliderW > 32)
                            {
                                dartX[dartsThrown] = crossX + 11;
                                dartY[dartsThrown] = crossY + 11 + (dartImageHeight >> 2);
                                if(!playerTurn) dartX[dartsThrown] = crossX + 6;
                            }
                            else if(sliderW > 24)
                            {
                                dartX[dartsThrown] = crossX + 10;
                                dartY[dartsThrown] = crossY + 15 + (dartImageHeight >> 2);
                                if(!playerTurn) dartX[dartsThrown] = crossX + 8;
                            }
                            else
                            {
                                dartX[dartsThrown] = crossX + 8;
                                dartY[dartsThrown] = crossY + 10 + (dartImageHeight >> 2);
                                if(!playerTurn) dartX[dartsThrown] = crossX + 3;
                            }

                            // Scored before dartsThrown++, so scoreAt's miss handling resets this
                            // dart's frame.
                            lastScore = scoreAt(dartX[dartsThrown], dartY[dartsThrown]);

                            // Start of the pause. The next branch waits until tickCount exceeds
                            // this by more than 2, which takes 41 to 60 calls, while paint flashes
                            // the score label.
                            nextAimTime = tickCount;
                            roundScore += lastScore;

                            if(lastScore > 0)
                                playFeedback(5);
                            else
                                playFeedback(6);

                            // Player darts fill even slots 0, 2, 4 and the computer's darts odd
                            // slots 1, 3, 5, by dart index.
                            if(playerTurn)
                                roundScores[dartsThrown << 1] = lastScore;
                            else
                                roundScores[(dartsThrown << 1) + 1] = lastScore;

                            dartsThrown++;
                        }
                    }
                }
                else if(aiming)
                {
                    moveAim();
                    // The computer presses fire once tickCount passes nextAimTime.
                    if(!playerTurn && nextAimTime < tickCount) keyFire = true;
                    if(keyFire || keyConfirm)
                    {
                        // During free aiming, moveAim already used the press to end that phase, so
                        // only the slider phase throws.
                        if(!freeAiming)
                        {
                            host.playCue();
                            aiming = false;
                            dartThrown = true;
                            sliderTick = 0;
                        }
                    }
                }
                else if(dartMissed)
                {
                    // A missed dart falls 1, 2, 4, 8 … px on successive calls until its top passes
                    // the screen bottom.
                    dartY[dartsThrown - 1] += fallSpeed;
                    if(dartY[dartsThrown - 1] - dartImageHeight > host.screenHeight)
                        dartMissed = false;
                    fallSpeed <<= 1;
                    return false;
                }
                else if(nextAimTime + 2 < tickCount)
                {
                    // After the pause, the last dart is deducted from the thrower's score.
                    if(playerTurn)
                    {
                        scoreLeft -= lastScore;
                        // Bust: dropping below zero restores every dart of this turn, moves them
                        // off screen and ends the turn. With 10 left and darts of 6 then 8, the
                        // score goes to 4, then −4, then −4 + 6 + 8 = 10. Unthrown slots are still
                        // 0 because all six are cleared at each round's start.
                        if(scoreLeft < 0)
                        {
                            for(int k = 0; k < maxDarts; k++)
                            {
                                scoreLeft += roundScores[k << 1];
                                roundScores[k << 1] = 0;
                                dartX[k] = screenWidth << 1;
                                dartY[k] = screenHeight << 1;
                            }
                            dartsThrown = maxDarts;
                        }
                    }
                    else
                    {
                        scoreRight -= lastScore;
                        if(scoreRight < 0)
                        {
                            for(int k = 0; k < maxDarts; k++)
                            {
                                scoreRight += roundScores[(k << 1) + 1];
                                roundScores[(k << 1) + 1] = 0;
                                dartX[k] = screenWidth << 1;
                                dartY[k] = screenHeight << 1;
                            }
                            dartsThrown = maxDarts;
                        }
                    }

                    // An exact zero ends the match, entering state 1 for the player and 3 for the
                    // computer; the player is checked first.
                    if(scoreLeft == 0)
                    {
                        changeState(1);
                        return false;
                    }
                    else if(scoreRight == 0)
                    {
                        changeState(3);
                        return false;
                    }
                    else
                    {
                        host.playCue();
                        // After the third dart the turn passes. When it comes back to the player,
                        // a round is complete and the results table (state 4) opens. resetRound
                        // readies the next throw in either case.
                        if(dartsThrown >= maxDarts)
                        {
                            playerTurn = !playerTurn;
                            dartsThrown = 0;
                            roundScore = 0;
                            if(playerTurn) changeState(4);
                        }
                        resetRound();
                    }
                }
                break;

            case 2:
                // Any fire or confirm press moves on to state 1.
                if(keyFire || keyConfirm)
                {
                    host.playCue();
                    changeState(1);
                    return false;
                }
                break;

            case 4:
                if(keyFire || keyConfirm)
                {
                    // The first press reveals all rows at once; a second starts the next round
                    // through changeState(0), which keeps both scores.
                    if(resultRow < 5)
                        resultRow = 5;
                    else
                        changeState(0);
                    return false;
                }
                // Otherwise a row is revealed on every tenth call (the post-increment passes at
                // 9), so row 4 appears 40 calls after entry.
                if(resultRow < 5 && resultDelay++ > 8)
                {
                    resultDelay = 0;
                    if(resultRow < 5) resultRow++;
                }
                break;
        }
        return inputAccepted;
    }

    /**
     * Draws the current state and must follow initialize. States 0 to 3 share the board view;
     * state 4 draws the results table instead.
     */
    public final void paint(Graphics g)
    {
        if(integrityCheck12 != GuardTable.checks[12]) return;
        int x;
        int y;

        switch(state)
        {
            case 0:
            case 1:
            case 2:
            case 3:
                g.setClip(0, 0, screenWidth, screenHeight);
                host.drawGradient(g, 0, screenHeight, 0xfbfbfb, 0xcccccc, true);
                g.setClip(boardX, boardY, boardImage.getWidth(), boardImage.getHeight());
                g.drawImage(boardImage, boardX, boardY, 20);

                // Each dart is drawn in two parts. The body is the rightmost dartSprW columns of
                // the image, then frame dartFrames[i], dartSpacing wide, is centred on dartX.
                // Frame 5 is lowered by half its frameHeights entry.
                for (int i = 0; i < dartsThrown; i++) {
                    y = dartY[i] - dartImage.getHeight();
                    x = dartX[i];
                    g.setClip(x, y, dartSprW, dartImage.getHeight());
                    g.drawImage(dartImage, x - (dartImage.getWidth() - dartSprW), y, 20);
                    y = dartY[i] - dartImageHeight;
                    x = dartX[i] - (dartSpacing >> 1);
                    if(dartFrames[i] == 5) y += frameHeights[dartFrames[i]] >> 1;
                    g.setClip(x, y, dartSpacing, dartImageHeight);
                    g.drawImage(dartImage, x - dartSpacing * dartFrames[i], y, 20);
                }

                // The score label shows only in the pause after a landing (not aiming, animating
                // or falling). It flashes on 4 of every 8 frames, centred over the dart's frame
                // strip.
                if(!aiming && !dartThrown && (host.frameCounter & 7) > 3 && !dartMissed)
                {
                    String scoreText = Integer.toString(lastScore);
                    int textX = dartX[dartsThrown - 1] - (dartSpacing >> 1) + ((dartSpacing - host.measureText(scoreText, 0, true)) >> 1);
                    int textY;
                    // The label is placed one line above the dart's visible top; if that would be
                    // above the board, it goes 3 px below the dart point instead.
                    if((textY = dartY[dartsThrown - 1] - frameHeights[dartFrames[dartsThrown - 1]] - host.boldLineSpacing) < boardY)
                        textY = dartY[dartsThrown - 1] + 3;
                    host.drawText(g, scoreText, textX, textY, 0, 4, 0, 0);
                }

                drawScoreboard(g);
                // The crosshair image shows only in free aiming. While aiming or animating, the
                // slider frame at sliderOffset shows instead, from the alternate image on the
                // computer's turn.
                if(freeAiming)
                {
                    g.setClip(crossX, crossY, crosshairImage.getWidth(), crosshairImage.getHeight());
                    g.drawImage(crosshairImage, crossX, crossY, 20);
                }
                else if(aiming || dartThrown)
                {
                    if(playerTurn)
                    {
                        g.setClip(crossX, crossY, sliderW, sliderH);
                        g.drawImage(sliderImage, crossX - sliderOffset, crossY, 20);
                    }
                    else
                    {
                        g.setClip(crossX, crossY, sliderW, sliderH);
                        g.drawImage(sliderImageAlt, crossX - sliderOffset, crossY, 20);
                    }
                }

                // State 1 overlays text 38 centred on screen, visible on 3 of every 8 frames
                // (frameCounter & 7 of 5, 6 or 7).
                if(state == 1)
                {
                    if((host.frameCounter & 7) > 4)
                    {
                        host.drawText(g, host.getText(38), (host.screenWidth - host.measureText(host.getText(38), 0, true)) >> 1, (host.screenHeight - host.boldLineSpacing) >> 1, 0, (host.frameCounter & 7) > 3 ? 4 : 0, 0, 0);
                        return;
                    }
                }
                break;

            case 4:
                g.setClip(0, 0, screenWidth, screenHeight);
                host.drawGradient(g, 0, screenHeight, 0xfbfbfb, 0xcccccc, true);
                g.setClip(panelX, panelY, panelImage.getWidth(), panelImage.getHeight());
                g.drawImage(panelImage, panelX, panelY, 20);

                if(bottomImage != null)
                {
                    g.setClip(bottomX, bottomY, bottomImage.getWidth(), bottomImage.getHeight());
                    g.drawImage(bottomImage, bottomX, bottomY, 20);
                }

                // With the player to move, both avatars show their bottom halves here.
                if(playerTurn && leftPlayerImage != null)
                {
                    g.setClip(leftPlayerX, leftPlayerY, leftPlayerImage.getWidth(), leftHalfHeight);
                    g.drawImage(leftPlayerImage, leftPlayerX, leftPlayerY - leftHalfHeight, 20);
                    g.setClip(rightPlayerX, rightPlayerY, rightPlayerImage.getWidth(), rightHalfHeight);
                    g.drawImage(rightPlayerImage, rightPlayerX, rightPlayerY - rightHalfHeight, 20);
                }

                // The table is 64 px narrower than the screen. It is centred vertically in the
                // space between the panel and the bottom strip, less 32 px; without a strip, the
                // panel height minus 1 is used for it.
                int tableWidth = host.screenWidth - 64;
                int tableHeight = host.screenHeight - panelImage.getHeight() - (bottomImage != null ? bottomImage.getHeight() : panelImage.getHeight() - 1) - 32;
                // Shift binds looser than minus, so host.screenWidth - tableWidth >> 1 means
                // (host.screenWidth - tableWidth) >> 1, a 32 px left margin.
                int tableX = host.screenWidth - tableWidth >> 1;

                int tableY = host.screenHeight - tableHeight >> 1;
                // Rows are dartSprW + 4 high, for example 33 px for large darts, and row i sits at
                // tableY + i × elementHeight.
                int elementHeight = dartSprW + 4;

                int vsStyle = 16;

                // Five rows (names, three dart rows, totals) are drawn up to resultRow, each with
                // a 1 px rule along its top.
                for (int i = 0; i < 5 && i <= resultRow; i++) {
                    x = tableX;
                    y = tableY + i * elementHeight;
                    g.setColor(0xcccccc);
                    g.setClip(0, 0, host.screenWidth, host.screenHeight);
                    g.drawRect(x, y, tableWidth, 1);

                    switch (i) {
                    case 0:
                    {
                        String s = playerName;
                        // Shift binds looser than minus, so the text is offset by (elementHeight −
                        // lineSpacing) >> 1.
                        int textY = y + (elementHeight - host.lineSpacing >> 1);
                        host.drawText(g, s, x + 8, textY, 1, 16, 0, 0);
                        s = opponentName;
                        int rightX = x + (tableWidth - host.measureText(s, 1, false) - 8);
                        host.drawText(g, s, rightX, textY, 1, 16, 0, 0);
                        s = "VS";
                        int vsX = tableX + (tableWidth - host.measureText(s, 1, false) >> 1);
                        host.drawText(g, s, vsX, textY, 1, vsStyle + ((host.frameCounter & 7) > 3 ? 4 : 0), 0, 0);
                        break;
                    }

                    case 1: // fall through
                    case 2: // fall through
                    case 3:
                    {
                        // Row i shows dart i of the round: slot (i − 1) × 2 for the player and the
                        // next odd slot for the computer, so row 2 reads slots 2 and 3.
                        String score = Integer.toString(roundScores[i - 1 << 1]);
                        int textY = y + (elementHeight - host.lineSpacing >> 1);
                        host.drawText(g, score, x + 8, textY, 1, 16, 0, 0);
                        score = Integer.toString(roundScores[(i - 1 << 1) + 1]);
                        int rightX = x + (tableWidth - host.measureText(score, 1, false) - 8);
                        host.drawText(g, score, rightX, textY, 1, 16, 0, 0);

                        // Row i has i dart icons 12 px apart, centred, each cut as the dartSprW
                        // square at the dart image's bottom-right corner.
                        int iconX = tableX + (tableWidth - (i * 12) - 8 >> 1);
                        int iconY = tableY + i * elementHeight + (elementHeight - (dartSprW - 2) >> 1);

                        for(int k = 0; k < i; k++)
                        {
                            g.setClip(iconX + k * 12, iconY, dartSprW, dartSprW);
                            g.drawImage(dartImage, iconX + k * 12 - (dartImage.getWidth() - dartSprW), iconY - (dartImage.getHeight() - dartSprW), 20);
                        }
                        break;
                    }

                    case 4:
                    {
                        int leftTotal = roundScores[0] + roundScores[2] + roundScores[4];
                        int rightTotal = roundScores[1] + roundScores[3] + roundScores[5];
                        String total = Integer.toString(leftTotal);
                        int textY = y + (elementHeight - host.lineSpacing >> 1);
                        int style = 16;

                        // The higher total flashes (style 20 on 4 of every 8 frames); on a tie,
                        // neither flashes.
                        if(leftTotal > rightTotal && (host.frameCounter & 7) > 3)
                            style = 20;
                        host.drawText(g, total, x + 8, textY, 1, style, 0, 0);
                        total = Integer.toString(rightTotal);
                        int rightX = x + (tableWidth - host.measureText(total, 1, false) - 8);

                        vsStyle = 16;
                        if(leftTotal < rightTotal && (host.frameCounter & 7) > 3)
                            vsStyle = 20;
                        host.drawText(g, total, rightX, textY, 1, vsStyle, 0, 0);
                        break;
                    }
                    }
                }
                break;
        }
    }
}
