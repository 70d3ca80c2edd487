package z.veldator.j2me.util;

// Queues key events from the UI thread for the game thread, as the characters the game switches on
public final class KeyInput
{
    // up, down, left, right, fire, left soft, right soft, clear: key codes -1 to -8
    private static final String GAME_KEYS = "\5\6\3\4\2\0\1\t";

    public volatile boolean hasEvents = false;
    public int eventType = -100;
    public StringBuffer inputText = new StringBuffer();
    private int[] queue = new int[32];
    private int head = 0;
    private int count = 0;

    // letters: the multi-tap map of keys 0-9, * and #, for text entry, which the game doesn't use
    public KeyInput(String letters)
    {
    }

    public void keyPressed(int keyCode)
    {
        add(keyCode, 0);
    }

    public void keyReleased(int keyCode)
    {
        add(keyCode, 1);
    }

    private synchronized void add(int keyCode, int type)
    {
        int c;

        if ((keyCode >= '0' && keyCode <= '9') || keyCode == '*' || keyCode == '#')
        {
            c = keyCode;
        }
        else if (keyCode < 0 && keyCode >= -GAME_KEYS.length())
        {
            c = GAME_KEYS.charAt(-keyCode - 1);
        }
        else
        {
            return;
        }

        if (count < queue.length)
        {
            queue[(head + count) % queue.length] = c | (type << 16);
            count++;
            hasEvents = true;
        }
    }

    // the next key's character; eventType tells 0 pressed, 1 released
    public synchronized char nextKey()
    {
        if (count == 0)
        {
            eventType = -100;

            return 0;
        }

        int event = queue[head];

        head = (head + 1) % queue.length;
        count--;
        hasEvents = count > 0;
        eventType = event >> 16;

        return (char) (event & 0xFFFF);
    }

    public synchronized void reset()
    {
        count = 0;
        hasEvents = false;
    }
}
