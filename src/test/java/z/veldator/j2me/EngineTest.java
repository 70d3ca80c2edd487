/*
 * Tests the engine's key queue, font wrapping and sprite sheets on their own, with the emulator
 * booted once so that fonts, images and resources are there.
 */
package z.veldator.j2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import veldator.mahjongnba.Emu;
import z.veldator.j2me.graphics.PiFont;
import z.veldator.j2me.graphics.SpriteSheet;
import z.veldator.j2me.util.KeyInput;
import z.veldator.j2me.util.ResourceLoader;

public class EngineTest
{
    @BeforeClass
    public static void device()
    {
        Emu.boot();
    }

    @Test
    public void keysMapToTheCharactersTheGameReads()
    {
        KeyInput keys = new KeyInput("");
        // Codes -1 to -8 become the game's key characters, the digit, star and hash keep their
        // own, and 'a' and 0 are dropped.
        int[] codes = {-1, -2, -3, -4, -5, -6, -7, -8, '5', '*', '#', 'a', 0};

        for (int code : codes)
        {
            keys.keyPressed(code);
        }

        // The release is queued after all eleven kept presses, so it is read last, with eventType
        // 1.
        keys.keyReleased(-5);

        for (char expected : "\5\6\3\4\2\0\1\t5*#".toCharArray())
        {
            assertEquals(expected, keys.nextKey());
            assertEquals(0, keys.eventType);
        }

        assertEquals('\2', keys.nextKey());
        assertEquals(1, keys.eventType);
        assertFalse("codes with no meaning are dropped", keys.hasEvents);

        keys.keyPressed(-1);
        // reset drops the press still waiting.
        keys.reset();
        assertFalse(keys.hasEvents);
    }

    @Test
    public void linesWrapAtSpacesWithinTheWidth()
    {
        PiFont font = PiFont.loadPiFont(ResourceLoader.getInstance().loadBytes("font.pifont"));
        Font device = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        String text = "one two three four five\nsix Supercalifragilistic";
        // The width is exactly that of "one two three": the space after it pushes the line over,
        // so the break falls there. "six" then ends at its space, and the long word, with no space
        // to break at, is cut wherever it overflows.
        int width = device.stringWidth("one two three");
        short[][] lines = font.wrapLines(text.toCharArray(), width);
        String[] got = new String[lines.length];

        for (int i = 0; i < lines.length; i++)
        {
            got[i] = text.substring(lines[i][0], lines[i][0] + lines[i][1]);
            assertTrue(got[i], device.stringWidth(got[i]) <= width);
        }

        assertEquals("one two three", got[0]);
        assertEquals("four five", got[1]);
        assertEquals("six", got[2]);
        assertTrue("a word wider than the line is cut", got.length > 4);
        assertEquals("Supercalifragilistic", String.join("", Arrays.copyOfRange(got, 3, got.length)));
    }

    @Test
    public void matchAnimationReachesStepThreeThenEnds()
    {
        SpriteSheet sparkles = new SpriteSheet(ResourceLoader.getInstance().loadBytes("Particulas.aej"), 0, false);
        Graphics g = Image.createImage(128, 128).getGraphics();
        int last = 0;
        long ms = 0;

        // Time advances 10 ms a draw until the non-looping animation answers -1.
        for (int step; (step = sparkles.drawAnimation(g, 0, ms, 0, 0, 0, false)) != -1; ms += 10)
        {
            assertTrue(step >= last);
            last = step;
        }

        assertTrue("step 3 is shown", last >= 3);
        // With loop, the same time wraps past the end back into step 0.
        assertEquals(0, sparkles.drawAnimation(g, 0, ms, 0, 0, 0, true));
    }

    @Test
    public void tilePalettesLookDifferent()
    {
        // The picture is 21420 bytes of raw 4444 pixels, 10710 of them; frame 0 is drawn in each
        // of palettes 0 to 3, and one pixel, at (7, 14), is compared with those of the earlier
        // palettes.
        SpriteSheet tiles = new SpriteSheet(ResourceLoader.getInstance().loadBytes("fichas.aej"), 21420, false);
        int[] seen = new int[4];

        for (int palette = 0; palette < 4; palette++)
        {
            Image image = Image.createImage(15, 17);
            int[] pixel = new int[1];

            tiles.setPalette(palette);
            tiles.drawSprite(image.getGraphics(), 0, 0, 0, 0);
            image.getRGB(pixel, 0, 1, 7, 14, 1, 1);
            seen[palette] = pixel[0];

            for (int other = 0; other < palette; other++)
            {
                assertNotEquals(seen[other], seen[palette]);
            }
        }
    }
}
