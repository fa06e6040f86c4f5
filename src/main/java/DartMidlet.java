import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: its first start creates the GameScreen, shows it and starts its frame loop. The
 * phone pausing the MIDlet pauses a running game.
 */
public final class DartMidlet
    extends MIDlet
{
    private GameScreen screen;

    protected void startApp()
    {
        if(screen != null)
            return;
        screen = new GameScreen();
        screen.midlet = this;
        screen.version = getAppProperty("MIDlet-Version");
        screen.start();
        Display.getDisplay(this).setCurrent(screen);
        screen.running = true;
        new Thread(screen).start();
    }

    protected void pauseApp()
    {
        screen.pauseGame();
    }

    protected void destroyApp(boolean unconditional)
    {
        screen.stopGameMusic();
        screen.running = false;
    }
}
