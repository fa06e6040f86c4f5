import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas under GameScreen. run() is the frame loop, about 20 frames a second: update()
 * under the screen's lock, then a repaint while needsRepaint is set. A key flag is set while its
 * key is down. The numbered slots and the two score tables live in one record of the record
 * store, read when the screen is created and written by saveProgress.
 */
public abstract class ScreenBase
    extends Canvas
    implements Runnable
{
    private static final String STORE = "DARTS";
    private static final int SLOTS = 19;

    public DartMidlet midlet;
    /** The version text that stands for "<VER>". */
    public String version;
    public boolean running;
    /** The end screens move on by themselves; always true. */
    public boolean autoAdvance = true;
    public int state;
    public boolean needsRepaint;
    public int screenWidth;
    public int screenHeight;
    public boolean keyUp, keyDown, keyLeft, keyRight, keyConfirm, keySoftLeft, keyCancel;
    // the digit keys
    public boolean keyNum0, keyNum1, keyNum2, keyNum3, keyNum4, keyNum5;
    public boolean keyNum6, keyNum7, keyNum8, keyNum9;
    private int[] slots = new int[SLOTS];
    private String[][] scoreNames = new String[2][8];
    private int[][] scores = new int[2][8];
    private Random generator = new Random();

    public ScreenBase()
    {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        for(int table = 0; table < 2; table++)
            for(int n = 0; n < 8; n++)
                scoreNames[table][n] = "";

        try
        {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if(store.getNumRecords() > 0)
            {
                DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for(int n = 0; n < SLOTS; n++)
                    slots[n] = input.readInt();
                for(int table = 0; table < 2; table++)
                    for(int n = 0; n < 8; n++)
                    {
                        scoreNames[table][n] = input.readUTF();
                        scores[table][n] = input.readInt();
                    }
            }
            store.closeRecordStore();
        }
        catch(Exception e)
        {
        }
    }

    public abstract void update();

    public void run()
    {
        while(running)
        {
            long frameStart = System.currentTimeMillis();
            synchronized(this)
            {
                update();
                if(needsRepaint)
                {
                    repaint();
                    serviceRepaints();
                }
            }
            long rest = 50L - (System.currentTimeMillis() - frameStart);
            try
            {
                Thread.sleep(rest > 0L ? rest : 1L);
            }
            catch(InterruptedException e)
            {
            }
        }
    }

    protected void keyPressed(int keyCode)
    {
        setKey(keyCode, true);
    }

    protected void keyReleased(int keyCode)
    {
        setKey(keyCode, false);
    }

    /**
     * Digits and the soft keys (-6 left, -7 right) are tested before the game actions, so that a
     * digit never reads as a direction.
     */
    private void setKey(int keyCode, boolean down)
    {
        switch(keyCode)
        {
        case -6: keySoftLeft = down; return;
        case -7: keyCancel = down; return;
        case KEY_NUM0: keyNum0 = down; return;
        case KEY_NUM1: keyNum1 = down; return;
        case KEY_NUM2: keyNum2 = down; return;
        case KEY_NUM3: keyNum3 = down; return;
        case KEY_NUM4: keyNum4 = down; return;
        case KEY_NUM5: keyNum5 = down; return;
        case KEY_NUM6: keyNum6 = down; return;
        case KEY_NUM7: keyNum7 = down; return;
        case KEY_NUM8: keyNum8 = down; return;
        case KEY_NUM9: keyNum9 = down; return;
        }
        int action;
        try
        {
            action = getGameAction(keyCode);
        }
        catch(IllegalArgumentException e)
        {
            return;
        }
        if(action == UP)
            keyUp = down;
        else
        if(action == DOWN)
            keyDown = down;
        else
        if(action == LEFT)
            keyLeft = down;
        else
        if(action == RIGHT)
            keyRight = down;
        else
        if(action == FIRE)
            keyConfirm = down;
    }

    public final void clearKeys()
    {
        keyUp = keyDown = keyLeft = keyRight = keyConfirm = keySoftLeft = keyCancel = false;
        keyNum0 = keyNum1 = keyNum2 = keyNum3 = keyNum4 = keyNum5 = false;
        keyNum6 = keyNum7 = keyNum8 = keyNum9 = false;
    }

    /**
     * "/NAME.png" from the jar, or null where there is none.
     */
    public final Image loadImage(String name)
    {
        try
        {
            return Image.createImage("/" + name + ".png");
        }
        catch(IOException e)
        {
            return null;
        }
    }

    /**
     * The highlight copy of a font strip: image highlight, laid out glyph for glyph like image
     * plain, which stands in where the highlight copy is missing.
     */
    public final Image loadImagePair(String plain, String highlight)
    {
        Image image = loadImage(highlight);
        if(image == null)
            image = loadImage(plain);
        return image;
    }

    /**
     * The resource "/NAME", with no extension.
     */
    public final DataReader openReader(String name)
    {
        return new DataReader(getClass().getResourceAsStream("/" + name));
    }

    public final int readSlot(int slot)
    {
        return slots[slot];
    }

    public final void setSlot(int slot, int value)
    {
        slots[slot] = value;
    }

    /**
     * Puts the entry into table before the first lower score, highest first; the lowest of the
     * eight drops out.
     */
    public final void setScore(int score, String name, int table)
    {
        int place = 0;
        while(place < 8 && scores[table][place] >= score)
            place++;
        if(place == 8)
            return;
        for(int n = 7; n > place; n--)
        {
            scores[table][n] = scores[table][n - 1];
            scoreNames[table][n] = scoreNames[table][n - 1];
        }
        scores[table][place] = score;
        scoreNames[table][place] = name;
    }

    /**
     * Writes the slots and both score tables back to the record store.
     */
    public final void saveProgress()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            for(int n = 0; n < SLOTS; n++)
                output.writeInt(slots[n]);
            for(int table = 0; table < 2; table++)
                for(int n = 0; n < 8; n++)
                {
                    output.writeUTF(scoreNames[table][n]);
                    output.writeInt(scores[table][n]);
                }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if(store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        }
        catch(Exception e)
        {
        }
    }

    /**
     * 0 to n - 1, and 0 for n below 1.
     */
    public final int random(int n)
    {
        if(n < 1)
            return 0;
        return generator.nextInt(n);
    }

    /**
     * The sine of a whole angle in degrees, times 256.
     */
    public static int sin(int degrees)
    {
        return (int)Math.floor(Math.sin(Math.toRadians(degrees)) * 256.0 + 0.5);
    }

    /**
     * The cue of a throw: a short vibration.
     */
    public final void playCue()
    {
        Display.getDisplay(midlet).vibrate(40);
    }

    public final Animation loadMusic(String name)
    {
        return new Animation("/" + name + ".mid");
    }

    public final SoundClip loadSound(String name, int type)
    {
        return new SoundClip("/" + name + ".wav", "audio/x-wav");
    }

    public final void exitGame()
    {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }
}
