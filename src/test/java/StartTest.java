/*
 * Checks start-up through Phone: each test starts a fresh emulator, then waits or steps frames
 * until the sound prompt (state 6) and the menu (state 8). The tests cover the default slots
 * written on loading and read back after a restart, how each prompt answer sets sound and music,
 * exit through menu entry 7, and progress kept across a restart. The first test sleeps rather than
 * stepping frames, so the MIDlet's own loop does the loading.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1, 2, 13 and 14: loading, the sound prompt, exit and a second start. */
public class StartTest
{
    @Test
    public void loadsToTheSoundPromptAndWritesTheDefaults() throws Exception
    {
        Phone phone = Phone.start();
        GameScreen screen = phone.screen;
        assertEquals(1, screen.state);
        assertNotNull(Phone.get(screen, "backgroundImage"));
        // the MIDlet's own frame loop runs the twelve stages
        for(int n = 0; n < 300 && screen.state != 6; n++)
            Thread.sleep(50);
        assertEquals(6, screen.state);
        // No frames() call has been made, so the MIDlet's own loop is still running.
        assertTrue(screen.running);
        assertEquals("Sound einschalten?", screen.getText(0));
        assertEquals(10, screen.lineSpacing);
        assertNotNull(screen.goodSound);
        assertNotNull(((Animation[]) Phone.get(screen, "musicTracks"))[4]);
        assertEquals(1, screen.readSlot(0));
        assertEquals(0, screen.readSlot(4));
        assertEquals('A', screen.readSlot(14));
        assertEquals(' ', screen.readSlot(18));
        // the record is in the store: a second start reads it back
        Phone again = phone.restart();
        // restart waits for a different GameScreen, so these values come from the stored record,
        // not from the first screen.
        assertEquals(1, again.screen.readSlot(0));
        assertEquals(' ', again.screen.readSlot(17));
    }

    @Test
    public void fireAnswersSoundOnAndTheRightSoftKeyOff() throws Exception
    {
        Phone phone = Phone.start();
        phone.until("sound prompt", () -> phone.screen.state == 6, 300);
        phone.press(phone.action(Canvas.FIRE));
        assertTrue(phone.screen.soundEnabled);
        // the loading bar with text 11 comes before the menu
        assertEquals(7, phone.screen.state);
        assertEquals(phone.screen.getText(11), Phone.get(phone.screen, "centerText"));
        phone.until("menu", () -> phone.screen.state == 8, 20);
        assertEquals(0, phone.screen.playingIndex);

        Phone silent = Phone.start();
        silent.toMenu(Phone.SOFT_RIGHT);
        assertFalse(silent.screen.soundEnabled);
        // A playingIndex of -1 means no track is playing.
        assertEquals(-1, silent.screen.playingIndex);
    }

    @Test
    public void exitStopsTheMusicSavesAndEndsTheMidlet() throws Exception
    {
        Phone phone = Phone.start();
        phone.toMenu(Phone.SOFT_LEFT);
        Animation menuMusic = phone.menuMusic();
        assertEquals(Player.STARTED, menuMusic.player.getState());
        DartMidlet midlet = phone.screen.midlet;
        // choose presses DOWN until selectedIndex reaches 7, then FIRE.
        phone.choose(7);
        assertEquals(-1, phone.screen.playingIndex);
        assertTrue(menuMusic.player.getState() != Player.STARTED);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void aSecondStartKeepsTheProgressAndSkipsTheDefaults() throws Exception
    {
        // Puts 2, 1 and 501 into slots 4, 8 and 7, saves them and restarts into the menu.
        Phone again = Phone.withProgress(2, 1, 501);
        assertEquals(2, Phone.get(again.screen, "levelCount"));
        assertEquals(1, again.screen.readSlot(8));
        assertEquals(501, again.screen.readSlot(7));
    }
}
