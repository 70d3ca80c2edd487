package z.veldator.j2me.graphics;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Frames cut from one picture, animations of them, and recoloured copies of the picture (palettes).
// The file: a byte count of frames, each six shorts (x, y, width, height in the picture, and the
// offset from the drawing point); a byte count of animations, each a byte count of steps, each two
// shorts (frame, milliseconds); a byte count of palettes 1.., each an ARGB int whose colour is mixed
// into the picture by its alpha; then the picture.
public final class SpriteSheet
{
    private short[][] frames;
    private short[][] animations;
    private Image[] pictures;
    private int palette = 0;

    // rawBytes: the picture is that many bytes of 16-bit ARGB 4444 pixels, in rows as wide as the
    // frames reach; 0: the picture is a PNG. processAlpha: as Image.createRGBImage's, for the raw
    // picture and the recoloured copies
    public SpriteSheet(byte[] data, int rawBytes, boolean processAlpha)
    {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

        try
        {
            int width = 0;

            frames = new short[in.readUnsignedByte()][6];

            for (int i = 0; i < frames.length; i++)
            {
                for (int j = 0; j < 6; j++)
                {
                    frames[i][j] = in.readShort();
                }

                width = Math.max(width, frames[i][0] + frames[i][2]);
            }

            animations = new short[in.readUnsignedByte()][];

            for (int i = 0; i < animations.length; i++)
            {
                animations[i] = new short[in.readUnsignedByte() * 2];

                for (int j = 0; j < animations[i].length; j++)
                {
                    animations[i][j] = in.readShort();
                }
            }

            int[] tints = new int[in.readUnsignedByte()];

            for (int i = 0; i < tints.length; i++)
            {
                tints[i] = in.readInt();
            }

            Image picture;

            if (rawBytes > 0)
            {
                int[] argb = new int[rawBytes / 2];

                for (int i = 0; i < argb.length; i++)
                {
                    int p = in.readUnsignedShort();

                    argb[i] = ((p >> 12) * 0x11) << 24 | ((p >> 8 & 15) * 0x11) << 16 | ((p >> 4 & 15) * 0x11) << 8 | (p & 15) * 0x11;
                }

                picture = Image.createRGBImage(argb, width, argb.length / width, processAlpha);
            }
            else
            {
                int offset = data.length - in.available();

                picture = Image.createImage(data, offset, data.length - offset);
            }

            int w = picture.getWidth();
            int h = picture.getHeight();
            int[] argb = new int[tints.length > 0 ? w * h : 0];

            pictures = new Image[tints.length + 1];
            pictures[0] = picture;

            for (int p = 1; p < pictures.length; p++)
            {
                int tint = tints[p - 1];
                int mix = tint >>> 24;

                picture.getRGB(argb, 0, w, 0, 0, w, h);

                for (int i = 0; i < argb.length; i++)
                {
                    int c = argb[i];

                    for (int shift = 0; shift < 24; shift += 8)
                    {
                        int from = c >> shift & 0xFF;
                        int to = tint >> shift & 0xFF;

                        c = c & ~(0xFF << shift) | (from + (to - from) * mix / 255) << shift;
                    }

                    argb[i] = c;
                }

                pictures[p] = Image.createRGBImage(argb, w, h, processAlpha);
            }
        }
        catch (IOException e)
        {
        }
    }

    public SpriteSheet(byte[] data, int rawBytes)
    {
        this(data, rawBytes, true);
    }

    public int frameWidth(int frame)
    {
        return frames[frame][2];
    }

    public int frameHeight(int frame)
    {
        return frames[frame][3];
    }

    public void setPalette(int palette)
    {
        this.palette = palette;
    }

    // in palette 0
    public void drawFrame(Graphics g, int frame, int x, int y, int transform)
    {
        draw(g, pictures[0], frame, x, y, transform);
    }

    // in the palette set
    public void drawSprite(Graphics g, int frame, int x, int y, int transform)
    {
        draw(g, pictures[palette], frame, x, y, transform);
    }

    private void draw(Graphics g, Image picture, int frame, int x, int y, int transform)
    {
        short[] f = frames[frame];

        g.drawRegion(picture, f[0], f[1], f[2], f[3], transform, x + f[4], y + f[5], Graphics.TOP | Graphics.LEFT);
    }

    // draws the step of the animation that elapsedMs reaches and answers it; -1 once a
    // non-looping animation is over
    public int drawAnimation(Graphics g, int animation, long elapsedMs, int x, int y, int transform, boolean loop)
    {
        short[] steps = animations[animation];
        long total = 0;

        for (int i = 1; i < steps.length; i += 2)
        {
            total += steps[i];
        }

        if (loop)
        {
            elapsedMs %= total;
        }
        else if (elapsedMs >= total)
        {
            return -1;
        }

        int step = 0;

        while (elapsedMs >= steps[step * 2 + 1])
        {
            elapsedMs -= steps[step * 2 + 1];
            step++;
        }

        drawFrame(g, steps[step * 2], x, y, transform);

        return step;
    }
}
