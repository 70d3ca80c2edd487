/*
 * Drives the main menu through Emu's key presses and checks the canvas's static state. The
 * emulator boots once per run, so each test starts at the main menu and must leave the game there
 * for the next @Before.
 */
package veldator.mahjongnba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static veldator.mahjongnba.Emu.*;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

import z.veldator.j2me.util.SoundPlayer;

public class MenuTest
{
    @Before
    public void atMainMenu()
    {
        boot();
        waitFor("the main menu", Emu::atMainMenu);
    }

    @Test
    public void menuScrollsAndBackReturns()
    {
        // An earlier test can leave the selection lower, and the counts below start from item 0.
        while (GameCanvas.selectedItem > 0)
        {
            press(UP);
        }

        // From 0, three downs select item 3, "Help & info", and the list must have scrolled to
        // show it.
        press(DOWN, DOWN, DOWN);
        assertEquals(3, GameCanvas.selectedItem);
        assertTrue("the list scrolled", GameCanvas.scrollTop > 0);
        assertTrue(GameCanvas.visibleEnd >= 3);

        // The selection is already on this item, so choose only presses fire; screen 7 is its
        // submenu, and the back key keeps the main menu's selection.
        choose("Help & info");
        assertEquals(7, GameCanvas.screenId);
        press(SOFT_RIGHT);
        assertEquals(0, GameCanvas.screenId);
        assertEquals(3, GameCanvas.selectedItem);

        press(UP, UP, UP);
        assertEquals(0, GameCanvas.selectedItem);
        assertEquals(0, GameCanvas.scrollTop);
    }

    @Test
    public void soundOnPlaysMenuMusicAndSoundOffStopsIt() throws Exception
    {
        choose("Sound");
        assertEquals(6, GameCanvas.screenId);
        choose("Sound on");
        assertTrue(Mid.soundOn);
        // The music starts a little later, so its player is polled rather than read at once.
        waitFor("the music", () -> player() != null && player().getState() == Player.STARTED);
        assertEquals(0, GameCanvas.screenId);

        choose("Sound");
        choose("Sound off");
        assertFalse(Mid.soundOn);
        assertNull(player());
    }

    @Test
    public void helpScrollsAndBackClosesIt()
    {
        choose("Help & info");
        choose("Help");
        waitFor("the help", () -> GameCanvas.dialog != null);
        assertTrue(TextDialog.scrollable);

        press(DOWN);
        assertTrue(GameCanvas.dialog.scrollOffset > 0);
        // Only the right soft key closes the help; the last press leaves screen 7 for the main
        // menu.
        press(FIRE);
        assertTrue("fire leaves help open", GameCanvas.dialog != null);

        press(SOFT_RIGHT);
        waitFor("the help to close", () -> GameCanvas.dialog == null);
        assertEquals(7, GameCanvas.screenId);
        press(SOFT_RIGHT);
    }

    /**
     * Reads SoundPlayer's private "player" field by reflection; null means no player is held.
     */
    private static Player player()
    {
        try
        {
            Field f = SoundPlayer.class.getDeclaredField("player");
            f.setAccessible(true);

            return (Player) f.get(SoundPlayer.getInstance());
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }
}
