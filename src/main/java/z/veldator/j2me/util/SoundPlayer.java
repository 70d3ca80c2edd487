/*
 * Keeps the bytes of each loaded MIDI file and plays one of them at a time through MMAPI.
 */
package z.veldator.j2me.util;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Plays MIDI files through MMAPI, one at a time
public final class SoundPlayer
{
    private static SoundPlayer instance;
    private Vector sounds = new Vector();
    private Player player;

    public static SoundPlayer getInstance()
    {
        if (instance == null)
        {
            instance = new SoundPlayer();
        }

        return instance;
    }

    public int load(String name)
    {
        sounds.addElement(ResourceLoader.getInstance().loadBytes(name));

        // The id is the file's index in load order, and play expects that id.
        return sounds.size() - 1;
    }

    public void play(int id)
    {
        // The current player is stopped first, so a new sound cuts off the last one.
        stop();

        try
        {
            player = Manager.createPlayer(new ByteArrayInputStream((byte[]) sounds.elementAt(id)), "audio/midi");
            player.start();
        }
        catch (Exception e)
        {
            // no sound device: the game goes on silent
        }
    }

    public void stop()
    {
        if (player != null)
        {
            // Closing releases the player's resources, and clearing the field lets stop be called
            // again.
            player.close();
            player = null;
        }
    }
}
