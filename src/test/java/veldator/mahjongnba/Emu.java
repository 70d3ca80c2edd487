package veldator.mahjongnba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

// Starts the game in MicroEmulator's headless device as the emulator does, and plays it by keys
public final class Emu
{
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public static final byte MENU = 1, GAME = 2, RESULT = 3, TITLE = 6, PAUSE = 7;

    // what MicroEmulator was asked to show, platform requests among it
    public static final List<String> messages = new Vector<String>();
    /**
     * Set once per JVM. The emulator and the game's static state are shared by every test class,
     * so each test starts where the previous one left the game.
     */
    private static boolean booted;

    // splash, title, the sound question (answered "Sound off"), then the main menu
    public static synchronized void boot()
    {
        if (booted)
        {
            return;
        }

        booted = true;
        // The listener is added before the device starts, so messages sent while the MIDlet starts
        // are kept too.
        Message.addListener((level, title, text, throwable) -> messages.add(text));
        Headless.main(new String[] {"--quiet", "--usesystemclassloader", "--resizableDevice", "128", "128",
            "veldator.mahjongnba.Mid", "--propertiesjad", "mahjongnba.jad"});
        waitFor("the title", () -> GameCanvas.gameState == TITLE);
        press(FIRE);
        // Screen 6 is the sound screen that comes after the title.
        waitFor("the sound question", () -> GameCanvas.gameState == MENU && GameCanvas.screenId == 6);
        choose("Sound off");
        waitFor("the main menu", Emu::atMainMenu);
    }

    public static boolean atMainMenu()
    {
        return GameCanvas.gameState == MENU && GameCanvas.screenId == 0 && GameCanvas.dialog == null;
    }

    // starts the MIDlet again where it has ended, as the emulator's launcher does
    public static void restart()
    {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // The MIDlet starts again on the emulator's thread, so this waits for the loop instead of
        // returning at once.
        waitFor("the game loop", () -> GameCanvas.running);
    }

    public static void press(int... keyCodes)
    {
        for (int keyCode : keyCodes)
        {
            // The key goes down and up at once. The wait lets the game take it from the queue
            // before the next key, so presses never pile up.
            Mid.canvas.keyPressed(keyCode);
            Mid.canvas.keyReleased(keyCode);
            waitFor("the key to be read", () -> !GameCanvas.keys.hasEvents);
            sleep(120);
        }
    }

    // moves the menu's selection to the item and selects it
    public static void choose(String label)
    {
        // At most 10 steps. If the label is still not selected, the assert names it, and indexOf
        // fails if the label is not on the screen.
        for (int i = 0; i < 10 && !label.equals(GameCanvas.currentItems[GameCanvas.selectedItem]); i++)
        {
            press(GameCanvas.selectedItem < indexOf(label) ? DOWN : UP);
        }

        assertEquals(label, GameCanvas.currentItems[GameCanvas.selectedItem]);
        press(FIRE);
    }

    private static int indexOf(String label)
    {
        for (int i = 0; i < GameCanvas.currentItems.length; i++)
        {
            if (GameCanvas.currentItems[i].equals(label))
            {
                return i;
            }
        }

        throw new AssertionError(label + " is not on screen " + GameCanvas.screenId);
    }

    // from the main menu, Play, the mode on the level list's footer, then the level
    public static void startLevel(String level, boolean rounds)
    {
        choose("Play");
        waitFor("the level list", () -> GameCanvas.screenId == 1);

        if (rounds)
        {
            // RIGHT switches the footer to rounds. Classic is what the list shows first.
            press(RIGHT);
        }

        choose(level);
        // Waiting for loading to end means the board is filled before a test reads it.
        waitFor("the board", () -> GameCanvas.gameState == GAME && GameCanvas.loading == false);
    }

    // the code's own cheat, typed once a run, then its key: 1 wins, 7 loses, 9 leaves five seconds
    public static void cheat(int key)
    {
        // Typed only while the cheat is off, so later calls send just the key.
        if (!Mid.canvas.cheatEnabled)
        {
            press('9', '7', '1', '0', '3');
        }

        press(key);
    }

    public static void waitFor(String what, BooleanSupplier condition)
    {
        // 20 s at most. fail throws, which ends the loop.
        long end = System.currentTimeMillis() + 20000;

        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                fail("never reached " + what);
            }

            sleep(10);
        }
    }

    public static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            // Turned into an unchecked exception so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
