package z.veldator.j2me.graphics;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Text in the device's font, in the colours and spacing that a font file gives
public final class PiFont
{
    public int height;
    public int lineHeight;
    public int lineSpacing;
    private Font font;
    private int[] colors = new int[2];
    private int style = 0;
    private String scrollText;

    // font.pifont: size, style (as javax.microedition.lcdui.Font's), line spacing, then the RGB colour
    // of style 0 (plain) and of style 1 (highlighted), three bytes each
    public static PiFont loadPiFont(byte[] data)
    {
        return load(data, 2);
    }

    // .ajofont: the same with one colour, for both styles
    public static PiFont loadAjoFont(byte[] data)
    {
        return load(data, 1);
    }

    private static PiFont load(byte[] data, int colorCount)
    {
        PiFont f = new PiFont();

        f.font = Font.getFont(Font.FACE_SYSTEM, data[1], data[0]);
        f.height = f.lineHeight = f.font.getHeight();
        f.lineSpacing = data[2];

        for (int i = 0; i < 2; i++)
        {
            int p = 3 + 3 * (i % colorCount);

            f.colors[i] = (data[p] & 0xFF) << 16 | (data[p + 1] & 0xFF) << 8 | (data[p + 2] & 0xFF);
        }

        return f;
    }

    public void setStyle(int style)
    {
        this.style = style;
    }

    // the selected line: drawn wider than the screen, it scrolls sideways
    public void setScrollText(char[] chars)
    {
        scrollText = new String(chars);
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor)
    {
        int w = font.stringWidth(s);

        if ((anchor & Graphics.HCENTER) != 0)
        {
            x -= w / 2;
        }
        else if ((anchor & Graphics.RIGHT) != 0)
        {
            x -= w;
        }

        if ((anchor & Graphics.VCENTER) != 0)
        {
            y -= height / 2;
        }
        else if ((anchor & Graphics.BOTTOM) != 0)
        {
            y -= height;
        }

        int over = x + w - 124;

        if (over > 0 && s.equals(scrollText))
        {
            x -= (int) (System.currentTimeMillis() / 60 % (over + 1));
        }

        g.setFont(font);
        g.setColor(colors[style]);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // one line placed in the box by the anchor
    public void drawString(Graphics g, String s, int x, int y, int w, int h, int anchor)
    {
        if ((anchor & Graphics.HCENTER) != 0)
        {
            x += w / 2;
        }
        else if ((anchor & Graphics.RIGHT) != 0)
        {
            x += w;
        }

        if ((anchor & Graphics.VCENTER) != 0)
        {
            y += h / 2;
        }
        else if ((anchor & Graphics.BOTTOM) != 0)
        {
            y += h;
        }

        drawString(g, s, x, y, anchor);
    }

    public void drawStringInBox(Graphics g, String s, int x, int y, int w, int h, int anchor)
    {
        drawText(g, s.toCharArray(), x, y, w, h, anchor);
    }

    // wrapped to the box's width, placed in it by the anchor
    public void drawText(Graphics g, char[] chars, int x, int y, int w, int h, int anchor)
    {
        short[][] lines = wrapLines(chars, w);
        int total = lines.length * (lineHeight + lineSpacing) - lineSpacing;

        if ((anchor & Graphics.VCENTER) != 0)
        {
            y += (h - total) / 2;
        }
        else if ((anchor & Graphics.BOTTOM) != 0)
        {
            y += h - total;
        }

        drawLines(g, chars, lines, x, y, w, anchor & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT), 0, lines.length);
    }

    // count lines from firstLine, each aligned in the width by align (Graphics.HCENTER, LEFT or RIGHT)
    public void drawLines(Graphics g, char[] chars, short[][] lines, int x, int y, int w, int align, int firstLine, int count)
    {
        for (int i = firstLine; i < firstLine + count && i < lines.length; i++)
        {
            drawString(g, new String(chars, lines[i][0], lines[i][1]), x, y, w, lineHeight, align | Graphics.TOP);
            y += lineHeight + lineSpacing;
        }
    }

    // {start, length} of each line: breaks at '\n', and at the last space that keeps the line within width
    public short[][] wrapLines(char[] chars, int width)
    {
        Vector lines = new Vector();
        int start = 0;

        while (start < chars.length)
        {
            int end = start;
            int space = -1;
            int w = 0;

            while (end < chars.length && chars[end] != '\n')
            {
                w += font.charWidth(chars[end]);

                if (chars[end] == ' ')
                {
                    space = end;
                }

                if (w > width && end > start)
                {
                    break;
                }

                end++;
            }

            int next = end;

            if (end < chars.length && chars[end] == '\n')
            {
                next = end + 1;
            }
            else if (end < chars.length && space > start)
            {
                end = space;
                next = space + 1;
            }

            lines.addElement(new short[] {(short) start, (short) (end - start)});
            start = next;
        }

        short[][] result = new short[lines.size()][];
        lines.copyInto(result);

        return result;
    }
}
