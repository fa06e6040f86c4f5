/*
 * Starts the phone, opens the menu with the left soft key and checks the menu and the screens it
 * leads to: skipping and scrolling, the sound setting and the music, the start-score choice and
 * the warning before progress is wiped, continuing a saved game, the gallery, the help and about
 * pages, and wrapping of texts. Screens are told apart by the screen's state, 8 being the menu,
 * and drawings are checked by counting pixels of one colour between two rows. Phone.withProgress
 * starts from a store already holding progress, its first argument the levels unlocked that slot 4
 * reports.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import org.junit.Test;

/** Jobs 3, 4, 5, 9, 10 and 11: the menu and the screens it opens. */
public class MenuTest
{
    /**
     * The colour of the highlighted menu row and of the scroll marks.
     */
    private static final int HIGHLIGHT = 0xC00000;

    private static int selected(Phone phone)
    {
        // The current row of the menu, or of a text page.
        return (Integer) Phone.get(phone.screen, "selectedIndex");
    }

    @Test
    public void menuSkipsEntryThreeScrollsAndLoopsItsMusic() throws Exception
    {
        Phone phone = Phone.start();
        phone.toMenu(Phone.SOFT_LEFT);
        Animation music = phone.menuMusic();
        // The menu music is playing as soon as the menu shows.
        assertEquals(Player.STARTED, music.player.getState());
        // the first row is highlighted, no mark above it and the list goes on below
        assertTrue(phone.count(HIGHLIGHT, 112, 124) > 20);
        assertEquals(0, phone.count(HIGHLIGHT, 86, 98));
        assertTrue(phone.count(HIGHLIGHT, 190, 220) > 0);
        // Down skips entry 3 (1, 2, then 4) and stops at the last entry, 7, without wrapping; up
        // mirrors this back to 0.
        int[] down = {1, 2, 4, 5, 6, 7, 7};
        for(int entry : down)
        {
            phone.press(phone.action(Canvas.DOWN));
            assertEquals(entry, selected(phone));
        }
        // scrolled to the end: the mark above shows
        assertTrue(phone.count(HIGHLIGHT, 86, 98) > 0);
        int[] up = {6, 5, 4, 2, 1, 0, 0};
        for(int entry : up)
        {
            phone.press(phone.action(Canvas.UP));
            assertEquals(entry, selected(phone));
        }
        // the two-second menu track plays on, looped
        Thread.sleep(2500);
        assertEquals(0, phone.screen.playingIndex);
        assertEquals(Player.STARTED, music.player.getState());
    }

    @Test
    public void soundEntryCyclesMusicEffectsAndOff() throws Exception
    {
        Phone phone = Phone.start();
        phone.toMenu(Phone.SOFT_LEFT);
        Animation music = phone.menuMusic();
        // Entry 4 is the sound setting; from the default it moves to music mode 2, sound on but no
        // music playing (playingIndex -1).
        phone.choose(4);
        assertTrue(phone.screen.soundEnabled);
        assertEquals(2, phone.screen.musicMode);
        assertEquals(-1, phone.screen.playingIndex);
        assertTrue(music.player.getState() != Player.STARTED);
        // The setting survives a restart.
        phone = phone.restart();
        phone.toMenu(Phone.SOFT_LEFT);
        assertEquals(2, phone.screen.musicMode);
        assertEquals(-1, phone.screen.playingIndex);
        music = phone.menuMusic();
        assertTrue(music.player.getState() != Player.STARTED);
        // A further choice switches sound off; fire then switches it on again in mode 1, the menu
        // music restarting as clip 0 while the menu stays.
        phone.choose(4);
        assertFalse(phone.screen.soundEnabled);
        assertEquals(-1, phone.screen.playingIndex);
        phone.press(phone.action(Canvas.FIRE));
        assertTrue(phone.screen.soundEnabled);
        assertEquals(1, phone.screen.musicMode);
        assertEquals(0, phone.screen.playingIndex);
        assertEquals(Player.STARTED, music.player.getState());
        assertEquals(8, phone.screen.state);
    }

    @Test
    public void newGameAsksForTheStartScoreAndWarnsBeforeWipingProgress() throws Exception
    {
        Phone fresh = Phone.start();
        fresh.toMenu(Phone.SOFT_LEFT);
        fresh.choose(0);
        // On an empty store entry 0 opens the start-score choice, state 24, where right picks 501
        // for both sides.
        assertEquals(24, fresh.screen.state);
        fresh.press(fresh.action(Canvas.RIGHT));
        fresh.press(fresh.action(Canvas.FIRE));
        fresh.until("game", () -> fresh.screen.state == 13, 20);
        assertEquals(501, fresh.board().scoreLeft);
        assertEquals(501, fresh.board().scoreRight);

        // With level 2 unlocked, entry 0 first warns (state 9): the right soft key backs out and
        // keeps slot 4, the left one wipes it and the level count and goes on to the score choice.
        Phone phone = Phone.withProgress(2, 0, 0);
        phone.choose(0);
        assertEquals(9, phone.screen.state);
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(8, phone.screen.state);
        assertEquals(2, phone.screen.readSlot(4));
        phone.press(phone.action(Canvas.FIRE));
        assertEquals(9, phone.screen.state);
        phone.press(Phone.SOFT_LEFT);
        assertEquals(24, phone.screen.state);
        assertEquals(0, phone.screen.readSlot(4));
        assertEquals(0, Phone.get(phone.screen, "levelCount"));
        phone.press(phone.action(Canvas.FIRE));
        phone.until("game", () -> phone.screen.state == 13, 20);
        assertEquals(301, phone.board().scoreLeft);
    }

    @Test
    public void continueStartsAtTheSavedScoreOnlyWhileLevelsRemain() throws Exception
    {
        Phone none = Phone.start();
        none.toMenu(Phone.SOFT_LEFT);
        none.press(none.action(Canvas.DOWN));
        // With nothing saved, entry 1 shows no left label and fire leaves the menu in place.
        assertEquals("", Phone.get(none.screen, "leftLabel"));
        none.press(none.action(Canvas.FIRE));
        none.frames(10);
        assertEquals(8, none.screen.state);

        // With all four levels won, continue stays on the menu.
        Phone done = Phone.withProgress(4, 1, 501);
        done.choose(1);
        done.frames(10);
        assertEquals(8, done.screen.state);

        // With one level won and 501 saved, the left label reads text 4 and continue starts the
        // game at 501.
        Phone phone = Phone.withProgress(1, 0, 501);
        phone.press(phone.action(Canvas.DOWN));
        assertEquals(phone.screen.getText(4), Phone.get(phone.screen, "leftLabel"));
        phone.press(phone.action(Canvas.FIRE));
        phone.until("game", () -> phone.screen.state == 13, 20);
        assertEquals(501, phone.board().scoreLeft);
    }

    @Test
    public void galleryShowsThePlaceholderOrTheUnlockedLevels() throws Exception
    {
        Phone none = Phone.start();
        none.toMenu(Phone.SOFT_LEFT);
        none.choose(2);
        none.until("gallery", () -> none.screen.state == 16, 20);
        // With nothing unlocked the gallery shows a 100-pixel-wide placeholder and text 33.
        assertEquals(100, ((Image) Phone.get(none.screen, "backgroundImage")).getWidth());
        assertEquals(none.screen.getText(33), String.join(" ", (String[]) Phone.get(none.screen, "lines")));
        none.press(Phone.SOFT_RIGHT);
        none.until("menu", () -> none.screen.state == 8, 20);

        // With four levels unlocked the gallery opens at 1/4; left wraps round to 4/4, and right
        // from there back to 1/4.
        Phone phone = Phone.withProgress(4, 1, 0);
        phone.choose(2);
        phone.until("gallery", () -> phone.screen.state == 16, 20);
        assertEquals("1/4", Phone.get(phone.screen, "centerText"));
        phone.press(phone.action(Canvas.LEFT));
        phone.until("level 4", () -> phone.screen.state == 16, 20);
        assertEquals("4/4", Phone.get(phone.screen, "centerText"));
        assertArrayEquals(new String[] {"Level 4: Finale", "Version 1.0.0"}, (String[]) Phone.get(phone.screen, "lines"));
        // 0x202020 is the text colour, so its pixels between rows 150 and 220 show the caption.
        int text = phone.count(0x202020, 150, 220);
        assertTrue(text > 0);
        // the left soft key held shows the picture alone
        phone.hold(Phone.SOFT_LEFT, 2);
        assertEquals(0, phone.count(0x202020, 150, 220));
        phone.press(phone.action(Canvas.RIGHT));
        phone.until("level 1", () -> phone.screen.state == 16, 20);
        assertEquals("1/4", Phone.get(phone.screen, "centerText"));
        phone.press(Phone.SOFT_RIGHT);
        phone.until("menu", () -> phone.screen.state == 8, 20);
    }

    @Test
    public void helpAndAboutPagesWrapAndScroll() throws Exception
    {
        Phone phone = Phone.start();
        phone.toMenu(Phone.SOFT_LEFT);
        // Entry 5 opens the help page (state 15) and entry 6 the about page (state 14).
        int[][] pages = {{5, 15}, {6, 14}};
        for(int[] page : pages)
        {
            phone.choose(page[0]);
            phone.until("page", () -> phone.screen.state == page[1], 20);
            String[] lines = (String[]) Phone.get(phone.screen, "lines");
            // Every wrapped line fits 166 pixels and keeps no break mark.
            for(String line : lines)
            {
                assertTrue(line, phone.screen.measureText(line, 1, false) <= 166);
                assertFalse(line, line.contains("\\N"));
            }
            // The top rows show no mark until the page is scrolled; 40 frames of down and then 40
            // of up bring it back to row 0.
            assertEquals(0, phone.count(0x202020, 0, 16));
            phone.hold(phone.action(Canvas.DOWN), 40);
            int last = selected(phone);
            assertTrue(last > 0);
            // the mark above shows once scrolled
            assertTrue(phone.count(0x202020, 0, 16) > 0);
            phone.hold(phone.action(Canvas.UP), 40);
            assertEquals(0, selected(phone));
            phone.press(Phone.SOFT_RIGHT);
            phone.until("menu", () -> phone.screen.state == 8, 20);
        }
    }

    @Test
    public void textsWrapAtSpacesAndAtBreakMarks() throws Exception
    {
        Phone phone = Phone.start();
        phone.toMenu(Phone.SOFT_LEFT);
        // wrapText takes a text number and a width; text 0 splits at its space, and at width 5
        // each word still stays whole on its own line.
        assertArrayEquals(new String[] {"Sound", "einschalten?"}, (String[]) Phone.call(phone.screen, "wrapText", 0, 60, 16));
        // a word wider than the line stays whole
        assertArrayEquals(new String[] {"Sound", "einschalten?"}, (String[]) Phone.call(phone.screen, "wrapText", 0, 5, 16));
        // At width 500 text 203 still gives two lines, split at a break mark rather than by width.
        assertArrayEquals(new String[] {"Level 4: Finale", "Version 1.0.0"}, (String[]) Phone.call(phone.screen, "wrapText", 203, 500, 0));
        // Text 31 wrapped at 100 pixels, joined again with single spaces, equals the text itself,
        // so wrapping drops or changes no word.
        String[] lines = (String[]) Phone.call(phone.screen, "wrapText", 31, 100, 16);
        assertEquals(phone.screen.getText(31), String.join(" ", lines));
        for(String line : lines)
            assertTrue(line, phone.screen.measureText(line, 1, false) <= 100);
    }
}
