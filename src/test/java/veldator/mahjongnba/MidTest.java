/*
 * Checks the MIDlet as a whole: the main menu's items and version, a won level surviving exit and
 * restart through the record store, and the data in the buy request. Two of the tests end the
 * MIDlet, so @Before starts it again whenever the game loop has stopped.
 */
package veldator.mahjongnba;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static veldator.mahjongnba.Emu.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MidTest
{
    @Before
    public void atMainMenu()
    {
        boot();

        if (!GameCanvas.running)
        {
            restart();
        }

        waitFor("the main menu", Emu::atMainMenu);
    }

    @Test
    public void startReachesMainMenu()
    {
        assertArrayEquals(new String[] {"Play", "Sound", "Buy", "Help & info", "About", "Exit"}, GameCanvas.currentItems);
        assertEquals("1.0.0", Mid.version);
    }

    @Test
    public void wonLevelIsKeptAfterExitAndRestart() throws Exception
    {
        startLevel("Torres", false);
        cheat('1');
        waitFor("the win dialog", () -> GameCanvas.dialog != null);
        press(FIRE);
        waitFor("the results", () -> GameCanvas.gameState == RESULT);

        // The saved record "sg" starts with the int 4, then Torres's flag for classic mode.
        DataInputStream saved = Mid.openRecord("sg");
        assertEquals(4, saved.readInt());
        assertTrue("Torres won in classic mode", saved.readBoolean());

        // Fire leaves the results and the right soft key backs out to the main menu; after choose
        // presses fire on Exit, the second fire answers what Exit asks.
        press(FIRE, SOFT_RIGHT);
        choose("Exit");
        press(FIRE);
        waitFor("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof Mid));
        assertFalse(GameCanvas.running);

        // The flag is cleared in memory first, so the true read after the restart must come from
        // the saved record.
        GameCanvas.doneClassic[0] = false;
        restart();
        assertTrue(GameCanvas.doneClassic[0]);
        assertFalse(GameCanvas.doneRounds[0]);
    }

    @Test
    public void buyRequestCarriesScrambledEncodedData() throws Exception
    {
        choose("Buy");
        press(FIRE);
        // The request ends the game loop, and Emu's listener records the URL among the emulator's
        // messages; the last one is taken.
        waitFor("the request", () -> !GameCanvas.running);
        waitFor("the request", () -> !messages.isEmpty());

        String url = messages.get(messages.size() - 1);
        String prefix = "http://localhost:8080/buy?dat=";
        assertTrue(url, url.contains(prefix));

        // The expected payload is a short, six bytes and an int, twelve bytes in all; the URL-safe
        // Base64 data after the prefix, passed through Mid.scramble, must equal it.
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(expected);
        dos.writeShort(4);
        dos.write(new byte[] {0x4D, 0x4A, 0x4E, 0x42, (byte) 0x88, 0x01});
        dos.writeInt(1001);
        byte[] sent = Base64.getUrlDecoder().decode(url.substring(url.indexOf(prefix) + prefix.length()));
        assertArrayEquals(expected.toByteArray(), Mid.scramble(sent));
    }
}
