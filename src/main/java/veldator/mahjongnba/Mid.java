/*
 * Starts the game and keeps its app-wide state. On the first start it reads each level's two won
 * flags from the "sg" record store into GameCanvas's arrays, then shows a new GameCanvas and runs
 * its loop on a new thread, ending the app when the loop returns. saveProgress writes those flags
 * back in the same layout. destroyApp clears GameCanvas.running. It also holds the buy settings
 * from the app properties and two byte helpers, a URL-safe Base64 encoder and a reversible
 * scramble.
 */
package veldator.mahjongnba;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class Mid extends MIDlet
{
    private static final String BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

    public static GameCanvas canvas;
    public static Mid midlet;
    public static boolean soundOn = false;
    public static boolean showSplash = true;
    public static String version;
    public static boolean buyEnabled;
    public static String buyUrl;
    public static String buyData;
    public static String lockedMarker;
    public static short[] highScoreItemIds = new short[0];
    public static String[] highScoreTitles;
    public static int highScoreMode;
    public static String[] highScoreLines;

    protected void startApp()
    {
        // The platform may call startApp again after pauseApp, so this check keeps one canvas and
        // one loop thread.
        if (midlet == this)
        {
            return;
        }

        midlet = this;
        version = getAppProperty("MIDlet-Version");
        buyUrl = getAppProperty("Buy-URL");
        buyData = getAppProperty("Buy-Data");
        // Buying is offered only when a Buy-URL property is set.
        buyEnabled = buyUrl != null;

        // This is null on a first run, when there is no store yet, and the flags then keep their
        // defaults.
        DataInputStream dis = openRecord("sg");

        if (dis != null)
        {
            try
            {
                // This is the level count that saveProgress wrote. If it is larger than the
                // arrays, the exception stops the loop, and the flags read so far are kept.
                int n = dis.readInt();

                for (int i = 0; i < n; i++)
                {
                    GameCanvas.doneClassic[i] = dis.readBoolean();
                    GameCanvas.doneRounds[i] = dis.readBoolean();
                }
            }
            catch (Exception e)
            {
            }
        }

        canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(canvas);

        // The loop runs on its own thread so that startApp can return. When the loop ends,
        // notifyDestroyed closes the app.
        new Thread()
        {
            public void run()
            {
                canvas.runLoop();
                notifyDestroyed();
            }
        }.start();
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        GameCanvas.running = false;
    }

    public static DataInputStream openRecord(String name)
    {
        try
        {
            // Passing false means a missing store is not created. It throws instead, and the
            // method answers null. Record 1 is the single record that saveProgress adds.
            RecordStore rs = RecordStore.openRecordStore(name, false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();

            return new DataInputStream(new ByteArrayInputStream(data));
        }
        catch (Exception e)
        {
            return null;
        }
    }

    // "sg": the number of levels, then a won-in-classic and a won-in-rounds flag for each
    public static void saveProgress()
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(out);
            dos.writeInt(GameCanvas.doneClassic.length);

            for (int i = 0; i < GameCanvas.doneClassic.length; i++)
            {
                dos.writeBoolean(GameCanvas.doneClassic[i]);
                dos.writeBoolean(GameCanvas.doneRounds[i]);
            }

            byte[] data = out.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("sg", true);

            // A new store has no records, so addRecord creates record 1, and later saves overwrite
            // it.
            if (rs.getNumRecords() == 0)
            {
                rs.addRecord(data, 0, data.length);
            }
            else
            {
                rs.setRecord(1, data, 0, data.length);
            }

            rs.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    // Base64 with '-' and '_' for '+' and '/', so it needs no escaping in a URL; '=' padding when asked
    public static String encode(byte[] data, boolean padding)
    {
        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < data.length; i += 3)
        {
            int n = (data[i] & 0xFF) << 16;
            // This counts the output characters for the group. Three or more bytes left give 4,
            // two bytes give 3, and one byte gives 2, so a 4-byte input gives 4 + 2 characters,
            // plus "==" with padding.
            int chars = data.length - i > 2 ? 4 : data.length - i + 1;

            if (i + 1 < data.length)
            {
                n |= (data[i + 1] & 0xFF) << 8;
            }

            if (i + 2 < data.length)
            {
                n |= data[i + 2] & 0xFF;
            }

            for (int j = 0; j < 4; j++)
            {
                if (j < chars)
                {
                    // The shifts 18, 12, 6 and 0 take the four 6-bit groups of the 24 bits,
                    // highest first.
                    buf.append(BASE64.charAt((n >> (18 - 6 * j)) & 63));
                }
                else if (padding)
                {
                    buf.append('=');
                }
            }
        }

        return buf.toString();
    }

    // scrambling the result again gives the bytes back
    public static byte[] scramble(byte[] data)
    {
        for (int i = 0; i < data.length; i++)
        {
            // The array is changed in place, and the same array is returned.
            data[i] ^= (byte) (0x5A + i * 37);
        }

        return data;
    }
}
