/**
 * A MIDI track: GameScreen keeps the menu music and the end and round clips as these.
 */
public final class Animation
    extends SoundClip
{
    public Animation(String resource)
    {
        super(resource, "audio/midi");
    }

    /**
     * Starts from the beginning, played loops times; -1 repeats for ever.
     */
    public void play(int loops)
    {
        stop();
        if(player != null)
            player.setLoopCount(loops);
        play();
    }
}
