import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * A sound resource played through a MIDP Player. Where the phone cannot make the player, the
 * clip stays silent and the game goes on.
 */
public class SoundClip
{
    protected Player player;

    public SoundClip(String resource, String type)
    {
        try
        {
            player = Manager.createPlayer(getClass().getResourceAsStream(resource), type);
            player.realize();
            player.prefetch();
        }
        catch(Exception e)
        {
            player = null;
        }
    }

    /**
     * Starts from the beginning.
     */
    public void play()
    {
        if(player == null)
            return;
        try
        {
            player.stop();
            player.setMediaTime(0L);
            player.start();
        }
        catch(Exception e)
        {
        }
    }

    public void stop()
    {
        if(player == null)
            return;
        try
        {
            player.stop();
        }
        catch(Exception e)
        {
        }
    }
}
