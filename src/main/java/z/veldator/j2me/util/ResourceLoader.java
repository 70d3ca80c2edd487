/*
 * Loads named files from the jar root as byte arrays or images. preload keeps the bytes of each
 * file it finds in a cache, loadBytes answers from that cache first, and release drops an entry so
 * the next load reads the jar again.
 */
package z.veldator.j2me.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

// Reads the files at the root of the jar, from a cache where they were preloaded
public final class ResourceLoader
{
    private static ResourceLoader instance;
    private Hashtable cache = new Hashtable();

    public static ResourceLoader getInstance()
    {
        if (instance == null)
        {
            instance = new ResourceLoader();
        }

        return instance;
    }

    public byte[] loadBytes(String name)
    {
        // A cached name gives back the same array each time, not a copy.
        byte[] data = (byte[]) cache.get(name);

        if (data != null)
        {
            return data;
        }

        // The leading slash makes the name resolve from the jar root, not from this class's
        // package.
        InputStream in = getClass().getResourceAsStream("/" + name);

        if (in == null)
        {
            return null;
        }

        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;

            // read answers -1 at the end of the stream, which ends the loop.
            while ((n = in.read(buf)) > 0)
            {
                out.write(buf, 0, n);
            }

            in.close();

            return out.toByteArray();
        }
        catch (IOException e)
        {
            return null;
        }
    }

    public Image loadImage(String name)
    {
        byte[] data = loadBytes(name);

        return Image.createImage(data, 0, data.length);
    }

    public void preload(String[] names)
    {
        for (int i = 0; i < names.length; i++)
        {
            byte[] data = loadBytes(names[i]);

            // Names that are not found are left out of the cache.
            if (data != null)
            {
                cache.put(names[i], data);
            }
        }
    }

    public void release(String name)
    {
        cache.remove(name);
    }
}
