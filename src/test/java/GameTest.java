/*
 * Drives a whole phone through the menu into a 301 game and checks the rules of a leg by pressing
 * keys frame by frame, reading and setting fields of the board and the screen by name through
 * Phone. Each test starts with newGame, which leaves the screen in state 13 with the player to
 * throw. throwDart then waits for free aim, fixes the slider's starting direction so that the same
 * presses land on the same spot, and throws. Scores, states and the saved slots are asserted after
 * until has waited for each condition.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 6, 7, 8 and 12, and the rules of a leg: scoring, bust, the computer and the round result. */
public class GameTest
{
    /**
     * Reads a named field of the DartGame that phone.board() returns.
     */
    private static Object get(Phone phone, String name)
    {
        return Phone.get(phone.board(), name);
    }

    /** A game at 301 from a fresh start, sound on. */
    private static Phone newGame() throws Exception
    {
        Phone phone = Phone.start();
        // On an empty store, menu entry 0 opens the start-score choice (state 24), where fire
        // alone takes the first score, 301.
        phone.toMenu(Phone.SOFT_LEFT);
        phone.choose(0);
        phone.press(phone.action(Canvas.FIRE));
        // State 13 is the game screen; the wait is bounded by the last argument.
        phone.until("game", () -> phone.screen.state == 13, 20);
        return phone;
    }

    /**
     * Waits for the player's free crosshair, moves it by whole 4-pixel steps, fixes the box and
     * throws in the frame after. From the middle, 3 right and 1 up lands on the bull.
     */
    private static void throwDart(Phone phone, int right, int up)
    {
        // The crosshair must be free and aiming, with the board in state 0, before the presses
        // below count.
        phone.until("free aim", () -> phone.board().state == 0 && (Boolean) get(phone, "freeAiming") && (Boolean) get(phone, "aiming"), 400);
        // the slider starts circling one way, so that the same presses land on the same spot
        Phone.set(phone.board(), "aimDirX", 1);
        Phone.set(phone.board(), "aimDirY", 1);
        // With zero steps nothing is pressed, so throwDart(phone, 0, 0) throws from wherever the
        // crosshair stands; the tests use it for a quick dart of unknown score.
        if(right > 0)
            phone.hold(phone.action(Canvas.RIGHT), right);
        if(up > 0)
            phone.hold(phone.action(Canvas.UP), up);
        // held into a second frame, the press that fixes the box does not throw
        phone.hold(phone.action(Canvas.FIRE), 2);
        // After the fixing press the box slider still aims, and only the next single press throws,
        // which dartThrown confirms.
        assertTrue((Boolean) get(phone, "aiming"));
        phone.press(phone.action(Canvas.FIRE));
        assertTrue((Boolean) get(phone, "dartThrown"));
    }

    /**
     * Each bull scores 50, so three bulls take 301 down to 151.
     */
    private static void throwAtBull(Phone phone)
    {
        throwDart(phone, 3, 1);
    }

    @Test
    public void legIsAimedThrownScoredAndAnsweredByTheComputer() throws Exception
    {
        Phone phone = newGame();
        DartGame board = phone.board();
        throwAtBull(phone);
        phone.until("score", () -> board.scoreLeft != 301, 200);
        assertEquals(251, board.scoreLeft);
        throwAtBull(phone);
        throwAtBull(phone);
        // 301 - 3 × 50 = 151, after which the turn passes to the computer.
        phone.until("third score", () -> board.scoreLeft == 151, 200);
        assertFalse((Boolean) get(phone, "playerTurn"));
        // no key: the computer throws its three darts, then the round result follows
        phone.until("round result", () -> board.state == 4, 3000);
        int[] round = (int[]) get(phone, "roundScores");
        // roundScores alternates the two sides: even indices hold the player's three 50s and odd
        // ones the computer's darts, whose sum the right score has lost.
        assertArrayEquals(new int[] {50, 50, 50}, new int[] {round[0], round[2], round[4]});
        assertEquals(301 - round[1] - round[3] - round[5], board.scoreRight);
        int computer = round[1] + round[3] + round[5];
        // playingIndex names the clip playing after the round: 3 when the player's 150 is at least
        // the computer's total, otherwise 4.
        assertEquals(150 >= computer ? 3 : 4, phone.screen.playingIndex);
        // the next round: the slider circles in its box, whichever way it starts
        phone.press(phone.action(Canvas.FIRE));
        phone.press(phone.action(Canvas.FIRE));
        phone.until("free aim", () -> board.state == 0 && (Boolean) get(phone, "freeAiming"), 400);
        // With aimDirY at -1 the slider starts upward; for 60 frames the crosshair must stay
        // within 12 pixels of the box's left and top edges.
        Phone.set(board, "aimDirY", -1);
        phone.hold(phone.action(Canvas.FIRE), 2);
        for(int n = 0; n < 60; n++)
        {
            phone.frames(1);
            assertTrue((Integer) get(phone, "crossX") >= (Integer) get(phone, "minX") - 12);
            assertTrue((Integer) get(phone, "crossY") >= (Integer) get(phone, "minY") - 12);
        }
    }

    @Test
    public void scoreIsReadFromWhereTheDartLands() throws Exception
    {
        Phone phone = newGame();
        DartGame board = phone.board();
        // the board is 130 pixels wide with its centre at (88, 87)
        int[][] points = {
            {88, 87, 50}, {94, 87, 25}, {88, 60, 60}, {88, 47, 20}, {88, 32, 40},
            {100, 49, 1}, {128, 87, 6}, {88, 127, 3}, {48, 87, 11}, {88, 26, 0}};
        // Each row is x, y and the expected score: the centre scores 50, 6 pixels right 25, 27 up
        // a triple 20, 40 up a single 20, 55 up a double 20, and 61 up (y 26) 0; 40 pixels right,
        // down or left give 6, 3 and 11.
        for(int[] point : points)
            assertEquals(point[0] + "," + point[1], point[2], Phone.call(board, "scoreAt", point[0], point[1]));
        // None of those counts as a miss, not even the 0 at y 26 inside the 65-pixel rim; only y
        // 17, 70 pixels up, lies past it.
        assertFalse((Boolean) get(phone, "dartMissed"));
        // past the board's rim the dart falls
        assertEquals(0, Phone.call(board, "scoreAt", 88, 17));
        assertTrue((Boolean) get(phone, "dartMissed"));
    }

    @Test
    public void bustGivesTheWholeTurnBackAndOnlyZeroWins() throws Exception
    {
        Phone phone = newGame();
        DartGame board = phone.board();
        // 60 - 50 leaves 10, and a second bull would go below zero, so the turn busts: the score
        // returns to 60, the computer takes over and the game screen stays.
        board.scoreLeft = 60;
        throwAtBull(phone);
        phone.until("score", () -> board.scoreLeft == 10, 200);
        throwAtBull(phone);
        phone.until("bust", () -> !(Boolean) get(phone, "playerTurn"), 200);
        assertEquals(60, board.scoreLeft);
        assertEquals(0, board.state);
        assertEquals(13, phone.screen.state);
    }

    @Test
    public void winningClearsTheSavedScoresAndGoesOnToTheNextLevel() throws Exception
    {
        Phone phone = newGame();
        // Slots 5 and 6 hold a saved game's scores, as the pause test shows; a win must zero them.
        phone.screen.setSlot(5, 123);
        phone.screen.setSlot(6, 45);
        // One bull from 50 reaches exactly zero: the screen goes to state 19, the board to state 1
        // and clip 2 plays.
        phone.board().scoreLeft = 50;
        throwAtBull(phone);
        phone.until("win", () -> phone.screen.state == 19, 200);
        assertEquals(1, phone.board().state);
        assertEquals(2, phone.screen.playingIndex);
        assertEquals(0, phone.screen.readSlot(5));
        assertEquals(0, phone.screen.readSlot(6));
        // After 64 frames the win screen still shows; only then does it move on to the level
        // picture, state 21.
        phone.frames(64);
        assertEquals(19, phone.screen.state);
        phone.until("level picture", () -> phone.screen.state == 21, 20);
    }

    @Test
    public void losingClearsTheSavedScoresAndReturnsToTheMenu() throws Exception
    {
        Phone phone = newGame();
        DartGame board = phone.board();
        phone.screen.setSlot(5, 123);
        phone.screen.setSlot(6, 45);
        // the player throws quickly until a dart of the computer scores; that one ends the game
        while(true)
        {
            // Three unaimed darts end the player's turn quickly.
            for(int dart = 0; dart < 3; dart++)
                throwDart(phone, 0, 0);
            // Stops at the round result (state 4) or once the computer, neither aiming nor with a
            // dart in flight, has scored with its last dart.
            phone.until("computer's dart", () -> board.state == 4 || !(Boolean) get(phone, "playerTurn")
                && !(Boolean) get(phone, "aiming") && !(Boolean) get(phone, "dartThrown") && (Integer) get(phone, "lastScore") > 0, 3000);
            // A round result means the computer scored nothing: leave it with two presses, put the
            // player back to 301 and play another round.
            if(board.state != 4)
                break;
            phone.press(phone.action(Canvas.FIRE));
            phone.press(phone.action(Canvas.FIRE));
            board.scoreLeft = 301;
        }
        // With the computer's score equal to the points of the dart just landed, that dart takes
        // it to exactly zero and the player loses.
        board.scoreRight = (Integer) get(phone, "lastScore");
        phone.until("loss", () -> phone.screen.state == 20, 200);
        assertEquals(3, board.state);
        assertEquals(1, phone.screen.playingIndex);
        assertEquals(0, phone.screen.readSlot(5));
        assertEquals(0, phone.screen.readSlot(6));
        // One right soft press on the loss screen does not leave it, even 100 frames later; a
        // second returns to the menu, state 8.
        phone.press(Phone.SOFT_RIGHT);
        phone.frames(100);
        assertEquals(20, phone.screen.state);
        phone.press(Phone.SOFT_RIGHT);
        phone.until("menu", () -> phone.screen.state == 8, 80);
    }

    @Test
    public void levelsUnlockOneByOneUpToTheFinalPanel() throws Exception
    {
        Phone phone = newGame();
        for(int level = 1; level <= 4; level++)
        {
            // marginRadius grows by 5 a level: 5, 10, 15, 20.
            assertEquals(5 * level, get(phone, "marginRadius"));
            phone.board().scoreLeft = 50;
            throwAtBull(phone);
            // Each win raises slot 4 to that level; state 21 is the level picture and 22 the final
            // panel.
            phone.until("next screen", () -> phone.screen.state == 21 || phone.screen.state == 22, 200);
            assertEquals(level, phone.screen.readSlot(4));
            if(level == 4)
                break;
            // The picture shows text 10 in the centre over a background image; fire, or the 5 key
            // on level 2, starts the next game.
            assertEquals(phone.screen.getText(10), Phone.get(phone.screen, "centerText"));
            assertNotNull(Phone.get(phone.screen, "backgroundImage"));
            phone.press(level == 2 ? Canvas.KEY_NUM5 : phone.action(Canvas.FIRE));
            phone.until("game", () -> phone.screen.state == 13, 20);
        }
        // no picture after G04: the final panel, which wanders
        assertEquals(22, phone.screen.state);
        // Slot 8 reads 1 once the final panel is reached.
        assertEquals(1, phone.screen.readSlot(8));
        assertEquals(phone.screen.getText(32), String.join(" ", (String[]) Phone.get(phone.screen, "lines")));
        java.util.Set<String> places = new java.util.HashSet<String>();
        // Five samples taken 21 frames apart must find the panel in more than one place.
        for(int n = 0; n < 5; n++)
        {
            phone.frames(21);
            places.add(Phone.get(phone.screen, "panelX") + "," + Phone.get(phone.screen, "panelY"));
        }
        assertTrue(places.size() > 1);
        phone.press(phone.action(Canvas.FIRE));
        phone.until("menu", () -> phone.screen.state == 8, 20);
    }

    @Test
    public void pauseResumesOrQuitsSavingTheScores() throws Exception
    {
        Phone phone = newGame();
        DartGame board = phone.board();
        throwAtBull(phone);
        phone.until("score", () -> board.scoreLeft == 251, 200);
        // The right soft key pauses and resumes; while paused, the left label reads text 1.
        phone.press(Phone.SOFT_RIGHT);
        assertTrue((Boolean) Phone.get(phone.screen, "paused"));
        assertEquals(phone.screen.getText(1), Phone.get(phone.screen, "leftLabel"));
        // the band in the accent colour
        assertTrue(phone.count(0xF0C040, 0, 220) > 176 * 10);
        phone.press(Phone.SOFT_RIGHT);
        assertFalse((Boolean) Phone.get(phone.screen, "paused"));
        // the phone pauses the MIDlet
        MIDletBridge.getMIDletAccess(phone.screen.midlet).pauseApp();
        assertTrue((Boolean) Phone.get(phone.screen, "paused"));
        // Quitting from the pause stores the left 251, the right 301 and the starting 301 in slots
        // 5, 6 and 7, then returns to the menu.
        phone.press(Phone.SOFT_LEFT);
        assertEquals(251, phone.screen.readSlot(5));
        assertEquals(301, phone.screen.readSlot(6));
        assertEquals(301, phone.screen.readSlot(7));
        phone.until("menu", () -> phone.screen.state == 8, 20);
    }

    @Test
    public void computerAimsAtItsRemainingSectorFromTwentyDown() throws Exception
    {
        Phone phone = newGame();
        DartGame board = phone.board();
        // With 20 left for the computer, three unaimed player darts hand it the turn; its aiming
        // box then must cover sector 20.
        board.scoreRight = 20;
        for(int dart = 0; dart < 3; dart++)
            throwDart(phone, 0, 0);
        phone.until("computer", () -> !(Boolean) get(phone, "playerTurn") && (Boolean) get(phone, "aiming"), 400);
        // Two frames let the box be set before its edges are read.
        phone.frames(2);
        // sector 20 spans 9 degrees each side of the top: x 77 to 98, y 22 to 87
        assertArrayEquals(new Object[] {77, 98, 22, 87}, new Object[] {get(phone, "minX"), get(phone, "maxX"), get(phone, "minY"), get(phone, "maxY")});
        // For 20 frames the crosshair stays within the sector's x range, 77 to 98.
        for(int n = 0; n < 20; n++)
        {
            int x = (Integer) get(phone, "crossX");
            assertTrue(x >= 77 && x <= 98);
            phone.frames(1);
        }
    }

    @Test
    public void roundResultRevealsAllRowsThenStartsTheNextRound() throws Exception
    {
        Phone phone = newGame();
        DartGame board = phone.board();
        for(int dart = 0; dart < 3; dart++)
            throwDart(phone, 0, 0);
        phone.until("round result", () -> board.state == 4, 3000);
        // After 12 frames one row of the result shows; fire reveals all five at once without
        // leaving state 4.
        phone.frames(12);
        assertEquals(1, get(phone, "resultRow"));
        phone.press(phone.action(Canvas.FIRE));
        assertEquals(5, get(phone, "resultRow"));
        assertEquals(4, board.state);
        // The 5 key then starts the next round, with the round's scores cleared.
        phone.press(Canvas.KEY_NUM5);
        assertEquals(0, board.state);
        assertEquals(0, ((int[]) get(phone, "roundScores"))[0]);
    }
}
