import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts DartMidlet in MicroEmulator's in-process host and plays its GameScreen. The first call
 * of frames() ends the MIDlet's own frame loop and steps update() and paint() itself, under the
 * screen's lock, as run() does.
 */
public final class Phone
{
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;
    public final GameScreen screen;
    public final Image picture = Image.createImage(176, 220);

    private Phone(GameScreen screen)
    {
        this.screen = screen;
    }

    /** A new emulator with an empty record store. */
    public static Phone start() throws Exception
    {
        String jad = Phone.class.getResource("/darts.jad").getFile();
        Headless.main(new String[] {"--appclassloader", "system", "DartMidlet", "--propertiesjad", jad});
        return attach(null);
    }

    /** The MIDlet started again in the same emulator and record store. */
    public Phone restart() throws Exception
    {
        screen.running = false;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return attach(screen);
    }

    /** A started phone in the menu, with levels unlocked and slots set before the start. */
    public static Phone withProgress(int levels, int lastLevelDone, int startScore) throws Exception
    {
        Phone first = start();
        first.toMenu(Phone.SOFT_LEFT);
        first.screen.setSlot(4, levels);
        first.screen.setSlot(8, lastLevelDone);
        first.screen.setSlot(7, startScore);
        first.screen.saveProgress();
        Phone phone = first.restart();
        phone.toMenu(Phone.SOFT_LEFT);
        return phone;
    }

    private static Phone attach(GameScreen previous) throws Exception
    {
        for(int n = 0; n < 500; n++)
        {
            Object midlet = MIDletBridge.getCurrentMIDlet();
            if(midlet instanceof DartMidlet)
            {
                Object shown = Display.getDisplay((DartMidlet) midlet).getCurrent();
                if(shown instanceof GameScreen && shown != previous)
                    return new Phone((GameScreen) shown);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the MIDlet showed no GameScreen");
    }

    public void frames(int count)
    {
        screen.running = false;
        synchronized(screen)
        {
            for(int n = 0; n < count; n++)
            {
                screen.update();
                if(screen.needsRepaint)
                    screen.paint(picture.getGraphics());
            }
        }
    }

    /** Steps frames until the condition holds, at most limit of them. */
    public void until(String what, java.util.function.BooleanSupplier condition, int limit)
    {
        for(int n = 0; n < limit && !condition.getAsBoolean(); n++)
            frames(1);
        if(!condition.getAsBoolean())
            throw new AssertionError("no " + what + " after " + limit + " frames");
    }

    /** A game action of Canvas, such as Canvas.FIRE, as the phone's key code. */
    public int action(int gameAction)
    {
        return screen.getKeyCode(gameAction);
    }

    /** Holds the key down for the given frames, then lets it go. */
    public void hold(int keyCode, int count)
    {
        screen.keyPressed(keyCode);
        frames(count);
        screen.keyReleased(keyCode);
    }

    public void press(int keyCode)
    {
        hold(keyCode, 1);
    }

    /** Loads, answers the sound prompt with the given key and waits for the menu. */
    public void toMenu(int answer)
    {
        until("sound prompt", () -> screen.state == 6, 300);
        press(answer);
        until("menu", () -> screen.state == 8, 20);
        frames(1);
    }

    public DartGame board()
    {
        return (DartGame) get(screen, "board");
    }

    /** A private field of the game's own classes. */
    public static Object get(Object owner, String name)
    {
        try
        {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        }
        catch(ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    /** Sets a private field of the game's own classes. */
    public static void set(Object owner, String name, Object value)
    {
        try
        {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner, value);
        }
        catch(ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    /** A private method of the game's own classes; int arguments are passed as int. */
    public static Object call(Object owner, String name, Object... arguments)
    {
        for(Method method : owner.getClass().getDeclaredMethods())
            if(method.getName().equals(name) && method.getParameterCount() == arguments.length)
                try
                {
                    method.setAccessible(true);
                    return method.invoke(owner, arguments);
                }
                catch(ReflectiveOperationException e)
                {
                    throw new AssertionError(e);
                }
        throw new AssertionError("no method " + name);
    }

    /** How many pixels of the last painted frame, in rows top to bottom - 1, have the colour. */
    public int count(int rgb, int top, int bottom)
    {
        int[] pixels = new int[176 * (bottom - top)];
        picture.getRGB(pixels, 0, 176, 0, top, 176, bottom - top);
        int found = 0;
        for(int pixel : pixels)
            if((pixel & 0xffffff) == rgb)
                found++;
        return found;
    }

    /** The menu's looping track. */
    public Animation menuMusic()
    {
        return ((Animation[]) get(screen, "musicTracks"))[0];
    }

    /** Moves the menu's selection down to entry, then confirms it with FIRE. */
    public void choose(int entry)
    {
        while((Integer) get(screen, "selectedIndex") < entry)
            press(action(Canvas.DOWN));
        press(action(Canvas.FIRE));
    }
}
