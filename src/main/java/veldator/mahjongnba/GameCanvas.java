/*
 * Runs a tile-matching game on a 128 by 128 canvas. A fixed 80 ms update loop, the painter and the
 * key dispatcher all switch on the shared static gameState and phase. runLoop feeds wall-clock
 * time into updateGame, which drains queued keys, advances the splash loader, menu screens, board
 * countdowns and the phase machine, then triggers a repaint that paint draws for the same state.
 * Menus are screens of text ids from screenItems with a small push/pop stack. Choosing a level
 * resets counters, parses a board file into five layers of cells and deals shuffled tile types
 * into its placeholder slots. During play, tapping two free tiles of one normalized type scores
 * them, plays a particle animation that clears both, and then checks whether any free pair remains
 * to pick the next phase.
 */
package veldator.mahjongnba;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import z.veldator.j2me.graphics.PiFont;
import z.veldator.j2me.graphics.SpriteSheet;
import z.veldator.j2me.util.KeyInput;
import z.veldator.j2me.util.ResourceLoader;
import z.veldator.j2me.util.SoundPlayer;

public final class GameCanvas extends Canvas 
{
    /**
     * Values of gameState. paint, updateGame and handleKeyChar each switch on them, and
     * STATE_PAUSE reuses the menu painter and the menu key handler.
     */
    private static final byte STATE_SPLASH = 0;
    private static final byte STATE_MENU = 1;
    static final byte STATE_GAME = 2;
    private static final byte STATE_RESULT = 3;
    private static final byte STATE_MATCH_ANIM = 4;
    private static final byte STATE_LEVEL_START = 5;
    private static final byte STATE_TITLE = 6;
    private static final byte STATE_PAUSE = 7;

    /**
     * Named values of phase inside STATE_GAME. Phases 2, 3, 5, 6, 7 and 8 appear as bare numbers:
     * updateGame steps 5 to 6 to PHASE_WON and 7 to 8 to PHASE_LOST, one tick each, and moves 2 to
     * 3.
     */
    private static final byte PHASE_DEALING = 0;
    private static final byte PHASE_PLAYING = 1;
    static final byte PHASE_WON = 4;
    static final byte PHASE_LOST = 9;
    private static final byte PHASE_READY = 10;

    /**
     * When non-null, paint draws only this dialog, plus the board behind it when a game has just
     * been won or lost.
     */
    public static TextDialog dialog = null;
    public static byte gameState = 0;
    /**
     * -1 until a game ends, then PHASE_WON or PHASE_LOST. onResultDismiss picks the next screen
     * from it, and the level-start step enters PHASE_PLAYING directly when it is not -1.
     */
    public int resultCode = -1;
    /**
     * Index into screenItems and texts for the current menu screen. Painters and handlers branch
     * on specific ids: 0 clears the back stack, 1 and 2 carry the mode footer, 5 lists high
     * scores, and 14 is opened on pause.
     */
    public static byte screenId = 0;
    public static byte phase = 0;
    /**
     * Set to 1 by paint when the match particle animation returns -1; updateGame then leaves
     * STATE_MATCH_ANIM.
     */
    public static byte subStep = 0;
    static Image splashImage;
    public static int splashX;
    public static int logoY;
    public static int logoHeight;
    /**
     * Fixed width used to centre the splash image horizontally: 64 - (59 >> 1) gives x = 35.
     */
    public static int splashWidth = 59;
    /**
     * frameClock value when the current loader step began; step 1 times its 3 s hold from it.
     */
    public static long stepStart;
    /**
     * Splash loader step. 0 loads, 1 shows the splash, 2 paints black once, and 3 loads all menu
     * assets; addLoadStep advances it.
     */
    public static int loadStep = 0;
    public static String[] texts;
    public static PiFont font;
    public static KeyInput keys = new KeyInput("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
    public static Image logoImage;
    public static Image licenseImage;
    public static String menuMusic = "menu.mid";
    public static int menuSoundId;
    /**
     * Soft-key flags for the current screen, set by enterScreen. Bit 0 shows texts[49] on the
     * left, bits 1 to 3 show texts[50] to texts[52] on the right, and bit 2 also makes enterScreen
     * push the previous screen.
     */
    public static byte optionFlags = 0;
    /**
     * Text ids for each screen, indexed by screenId. loadMenuItems turns them into labels, and
     * activateMenuItem maps a chosen label back to its id to dispatch. Empty rows give screens
     * with no items.
     */
    public static short[][] screenItems = {
    	{
    15, 29, 20, 21, 22, 23
},
    	{
    71, 72, 73, 74
},
    	new short[0],
    	{
    26, 27
},
    	{
    29, 30
},
    	Mid.highScoreItemIds,
    	{
    31, 32
},
    	{
    41, 42
},
    	{
    33, 34
},
    	{
    37, 38, 39
},
    	new short[0],
    	new short[0],
    	new short[0],
    	new short[0],
    	{
    47, 48
}
    };
    /**
     * Labels of the current screen, rebuilt by loadMenuItems.
     */
    public static String[] currentItems;
    /**
     * Two mode labels shown under the list on screens 1 and 2, null elsewhere. footerSelected 0 or
     * 1 picks one, and chooseItem copies it into gameMode when a level is chosen.
     */
    public static String[] footerItems;
    /**
     * First visible row, selected row and last visible row index. computeVisibleEnd keeps
     * visibleEnd in step with scrollTop and visibleRows.
     */
    public static int scrollTop = 0;
    public static int visibleEnd = 0;
    public static int selectedItem = 0;
    public static int footerSelected = 0;
    public static int gameMode = 0;
    /**
     * Values for gameMode. Timed play counts down minutes and seconds; rounds play gives 16 s per
     * match and takes a life when that runs out.
     */
    public static int MODE_TIMED = 0;
    public static int MODE_ROUNDS = 1;
    /**
     * Back stack for menu screens, ten entries deep, with stackTop -1 when empty. scrollStack
     * packs scrollTop into the high nibble and selectedItem into the low nibble, so both must stay
     * below 16.
     */
    public byte[] screenStack = new byte[10];
    public byte[] optionStack = new byte[10];
    public byte[] scrollStack = new byte[10];
    public int stackTop = -1;
    public static long frameTicks = 0L;
    public static long animTicks = 0L;
    /**
     * Rows that fit in the list area and the y of its top, both computed by layoutList.
     */
    public static int visibleRows;
    public static int itemTextX = 5;
    public static int listTop;
    public static int itemGap = 2;
    public static int progress = 0;
    public static int progressMax = 0;
    public static boolean loading = false;

    // 5 layers of 10 x 14 cells; a tile covers 2 x 2 cells and its top-left cell holds
    // 0 (empty), 1 (slot to be dealt), 2 (covered by a neighbouring tile) or type + 3
    byte[][] board = new byte[5][140];
    /**
     * Type of the last matched tile, kept across games. addScore compares its group with the new
     * match to build combos.
     */
    public static int previousTile;
    /**
     * Consecutive matches in the same group, capped at 4; it multiplies suit points.
     */
    public int comboCount;
    public int lastPoints;
    /**
     * Final-score bonus of 100, set to 0 by any hint, shuffle or pause.
     */
    public int noPowerBonus = 100;
    public int score = 0;
    /**
     * Penalties per power use, subtracted in the result total.
     */
    public int hintCost = 25;
    public int shuffleCost = 75;
    public int pauseCost = 50;
    /**
     * Rounds-mode run of same-group matches. Reaching 4 awards 100 and restarts the run at 0.
     */
    public int roundStreak;
    /**
     * Number of four-tile groups to deal, derived by finalizeBoard from the placeholder count.
     */
    public int pairCount = 0;
    /**
     * Types still to deal. Each Short holds type << 3 plus the copies left (1 to 4) in the low
     * three bits.
     */
    public Vector deck;
    /**
     * Tiles on the board. It is shown halved as pairs left and drops by 2 per match, so 0 ends the
     * level.
     */
    public int tilesLeft;
    /**
     * Placeholder slots counted by the first finalizeBoard after a reset. The deal animation ends
     * once it has revealed this many plus two.
     */
    public int placeholderCount = 0;
    public static boolean inDialog;
    public static Image spareImage;
    public static Image duelsImage;
    public static Image cursorImage;
    static int bottomBarH = 15;
    static int topBarH = 15;
    public static int boardX = 0;
    public static int boardY = 0;
    /**
     * How many tiles paintDealing draws; it grows by one every 100 ms.
     */
    public int revealCount = 0;
    public int listCursor = 0;
    public int listOffset = 0;
    /**
     * Column, row, layer and cell value of the two tiles cleared by the last match, all -1 after a
     * reset.
     */
    short[] lastPairA = new short[4];
    short[] lastPairB = new short[4];
    public int pairsRemoved = 0;
    /**
     * Origin of the selected tile, or -1 in all three fields when nothing is selected.
     */
    public int selCol = -1;
    public int selRow = -1;
    public int selLayer = -1;
    /**
     * Origin of the tile under the cursor. targetCol and targetRow are the grid cell the direction
     * keys step through, which may be empty, and prevCol and prevRow hold the cursor from before
     * the last key move.
     */
    public int curCol = 0;
    public int curRow = 0;
    public int curLayer = 0;
    public int prevCol = 0;
    public int prevRow = 0;
    public int targetCol = 0;
    public int targetRow = 0;

    public static PiFont fontMain;
    public static PiFont fontTimer;
    public static PiFont fontScore;

    public static SpriteSheet spriteTiles;
    public static SpriteSheet spriteParticles;
    public static SpriteSheet spriteIcons;
    public static SpriteSheet spriteElements;

    public static long gameStartMs;
    public static long animStartMs;
    /**
     * Whole seconds since the epoch at the last countdown tick. Comparing it with the current
     * value makes each timer step once per wall-clock second.
     */
    public static long lastSecond;
    public static long lastRepeatStep;
    public static long repeatBaseMs;
    /**
     * Seconds spent in PHASE_READY; play starts at 5.
     */
    public byte waitSeconds = 0;
    /**
     * Timed-mode clock as minutesLeft:secondsLeft. roundSecondsLeft is the rounds-mode per-match
     * clock, restarted at 16.
     */
    public long secondsLeft = 0L;
    public long roundSecondsLeft = 16L;
    public long minutesLeft = 0L;
    /**
     * Subtracted from currentTimeMillis whenever animStartMs and gameStartMs are taken.
     */
    public long pausedMs = 0L;
    /**
     * Tiles already typed in the level file (cells >= 3). finalizeBoard counts them and
     * shuffleDeck adds them to tilesLeft.
     */
    int presetTileCount;

    /**
     * Per-level completion flags for each mode, indexed by selectedLoadIndex. The level list shows
     * them as icon frame 4 instead of 3.
     */
    public static boolean[] doneClassic = new boolean[4];
    public static boolean[] doneRounds = new boolean[4];
    /**
     * Level being played. It selects levelDifficulty, the result heading texts[71 + selectedMode]
     * and the entry in levelFiles.
     */
    public static byte selectedMode = -1;
    public static byte selectedLoadIndex;
    /**
     * In timed mode, doubles the level part of the result when set. addScore recomputes it from
     * minutesLeft on every match.
     */
    public static boolean timeBonus;
    int levelCount = 4;
    /**
     * Difficulty per level. It picks the list icon, the starting minutes (0 gives 5, 1 gives 7, 2
     * gives 9) and the result multiplier difficulty + 1.
     */
    int[] levelDifficulty = new int[]
    {
        0, 1, 2, 2
    };
    /**
     * Board file read for each row of screen 1, by row index.
     */
    String[] levelFiles = new String[]
    {
        "Torres.mah", "Jaula.mah", "Cifras.mah", "Gemelos.mah"
    };
    /**
     * Direction keys currently held. They are set on press, cleared in releaseHold and read by the
     * auto-repeat step in updateGame.
     */
    public static boolean holdLeft;
    public static boolean holdRight;
    public static boolean holdDown;
    public static boolean holdUp;
    public int visibleMenuRows;
    /**
     * Kind of level start; updateGame handles only 0, which moves into STATE_GAME.
     */
    public static byte loadKind;
    /**
     * Lives for rounds mode. Each expired 16 s round takes one, 0 loses the level, and keeping all
     * 3 doubles the result.
     */
    public static int numVidas;
    /**
     * Seconds left for each active power. The once-per-second tick clears the matching active flag
     * when it reaches 0.
     */
    public static int hintSeconds;
    public static int shuffleSeconds;
    public static int pauseSeconds;
    /**
     * Uses of each power this level, charged in the result table.
     */
    public static int hintsUsed;
    public static int shufflesUsed;
    public static int pausesUsed;
    public int hintDuration = 15;
    public int pauseDuration = 30;
    public int shuffleDuration = 20;
    /**
     * Offset between a cell value and its tile type, matching the + 3 applied when dealing.
     */
    public int tileOffset = 3;
    /**
     * 1 while the power is in effect, else 0. The game keys only fire a power whose flag is 0.
     */
    public static int hintActive;
    public static int shuffleActive;
    /**
     * Nesting count of reshuffleBoard retries, capped at 50.
     */
    int reshuffleDepth;
    public static int pauseActive;
    /**
     * Hint pair filled by findHintPair: index 1 is the column, 2 the row and 3 the layer.
     * paintTiles recolours these two tiles while hintActive is 1.
     */
    byte[] hintTileA = new byte[4];
    byte[] hintTileB = new byte[4];
    /**
     * Hides the footer; while it is set, chooseItem also refuses picks on screen 2.
     */
    public boolean hideFooter = false;
    public static Image selectorImage;
    public static int selectorH;
    /**
     * Set by paintLoader after it has drawn a frame. updateLoader waits on it, so each loader step
     * is shown at least once.
     */
    boolean backdropReady = false;
    /**
     * Game time in ms, advanced by 80 per update; it drives the loader and title timeouts.
     */
    public static long frameClock;
    public static int stateTicks;
    /**
     * Position reached in cheatCode. checkCheat sets cheatEnabled once the full sequence is typed,
     * which turns on the '1', '7' and '9' keys in handleGameKey.
     */
    public int cheatIndex = 0;
    public boolean cheatEnabled = false;
    public char[] cheatCode =
    {
        '9', '7', '1', '0', '3'
    };
    /**
     * False stops runLoop, and paint draws only black while it is false.
     */
    public static boolean running;
    public static boolean frameDirty;
    public static long musicStartMs;
    public static long totalMs;
    public static long lastFrameMs;
    /**
     * Milliseconds owed to the fixed-step loop; each updateGame consumes 80.
     */
    public static int frameDebt;
    /**
     * Per-row lock state for screen 2, compared with Mid.lockedMarker.
     */
    public static String[] levelLocks;
    /**
     * Seeded from the clock and shared by dealing, drawing and reshuffling.
     */
    Random random = new Random(System.currentTimeMillis());

    static
    {
        numVidas = 3;
        frameClock = 0L;
        stateTicks = 0;
        running = false;
        frameDirty = false;
        musicStartMs = 0L;
        totalMs = 0L;
    }

    public GameCanvas()
    {
        setFullScreen(true);
    }

    private void setFullScreen(boolean fullScreen)
    {
        super.setFullScreenMode(fullScreen);
    }

    private void advanceLoading()
    {
        // Bumps progress and forces a synchronous repaint, so the bar moves while a stage runs
        // inside one update call. It does nothing when no stage is loading.
        if (loading)
        {
            progress++;
            repaint();
            serviceRepaints();
        }
    }

    private void loadSplashStage()
    {
        loading = true;
        progressMax = 3;
        progress = 0;

        advanceLoading();

        splashImage = ResourceLoader.getInstance().loadImage("zed.png");
        
        logoHeight = splashImage.getHeight();

        // Centre on the 128-pixel screen. With splashWidth 59 this gives x = 64 - 29 = 35; logoY
        // uses the image's real height.
        splashX = 64 - (splashWidth >> 1);
        logoY = 64 - (logoHeight >> 1);

        advanceLoading();

        
        loading = false;
    }

    private static void releaseSplash()
    {
        // Drops the splash image so gc can reclaim it before the menu assets load.
        splashImage = null;
        System.gc();
    }

    private void fillLoading()
    {
        // Runs progressMax - progress more steps to fill the bar. i is only a counter, because
        // advanceLoading moves progress itself: at 2 of 10 it draws eight more frames.
        for (int i = progress; i < progressMax; i++)
        {
            advanceLoading();
        }
    }

    private void loadLogoStage()
    {
        // Loads the two logo-stage images, then fills the bar. loading stays true, so the next
        // paint clears it once progress equals progressMax.
        loading = true;
        progressMax = 10;
        progress = 0;

        advanceLoading();

        logoImage = ResourceLoader.getInstance().loadImage("logo_nba.png");

        advanceLoading();

        licenseImage = ResourceLoader.getInstance().loadImage("nba_license_background.png");

        fillLoading();
    }

    private void loadMenuStage()
    {
        loading = true;
        progressMax = 10;
        progress = 0;

        advanceLoading();

        String[] files =
        {
            "splash_1.png", "font.pifont", "barra_inferior.png", "barra_superior.png", menuMusic
        };
        // The files this stage needs are handed to preload before the decoders below ask for them.
        ResourceLoader.getInstance().preload(files);

        advanceLoading();

        // Decoded only on first load, so returning to the menu keeps the existing font object.
        if (fontMain == null)
        {
            fontMain = PiFont.loadPiFont(ResourceLoader.getInstance().loadBytes("font.pifont"));
            ResourceLoader.getInstance().release("font.pifont");
        }

        advanceLoading();

        font = fontMain;
        
        advanceLoading();

        advanceLoading();

        // Board origin for menu use; centerCursorColumn recomputes boardX for each level.
        boardX = 20;
        boardY = topBarH + 6;

        // The id is kept in menuSoundId for restartMusic, and the file is released once the player
        // has loaded it.
        menuSoundId = SoundPlayer.getInstance().load(menuMusic);
        ResourceLoader.getInstance().release(menuMusic);
        
        advanceLoading();

        advanceLoading();

        advanceLoading();
    }

    private void loadSelectorStage()
    {
        // Loads the selector image, menu icon sheet and duelsImage. The null checks mean that
        // reloading after a game repeats only the selector image.
        loading = true;
        progressMax = 5;
        progress = 0;

        advanceLoading();

        String[] files =
        {
            "personajes.png", "mahjong_duels.png"
        };
        ResourceLoader.getInstance().preload(files);

        advanceLoading();

        selectorImage = ResourceLoader.getInstance().loadImage("selector.png");
        // selectorH sets the row height, selectorH + itemGap, used by layoutList and
        // paintMenuList.
        selectorH = selectorImage.getHeight();

        if (spriteIcons == null)
        {
            spriteIcons = new SpriteSheet(ResourceLoader.getInstance().loadBytes("elementos_menu.ajo"), 0);
            ResourceLoader.getInstance().release("elementos_menu.ajo");
        }

        advanceLoading();

        if (duelsImage == null)
        {
            duelsImage = ResourceLoader.getInstance().loadImage("mahjong_duels.png");
            ResourceLoader.getInstance().release("mahjong_duels.png");
        }

        advanceLoading();

        loading = false;
    }

    private void loadBoardStage()
    {
        // Loads everything the board needs. Tile, particle and cursor assets are dropped by
        // releaseBoardImages after each game and rebuilt here, while the elements sheet and the
        // two numeric fonts persist.
        loading = true;
        progressMax = 7;
        progress = 0;

        advanceLoading();

        String[] files =
        {
            "bg_game.png", "fichas.aej", "magias.aej", "Particulas.aej", "cursor.png"
        };
        ResourceLoader.getInstance().preload(files);

        advanceLoading();

        advanceLoading();

        if (spriteTiles == null)
        {
            spriteTiles = new SpriteSheet(ResourceLoader.getInstance().loadBytes("fichas.aej"), 21420, false);
        }
        
        advanceLoading();

        if (spriteElements == null)
        {
            spriteElements = new SpriteSheet(ResourceLoader.getInstance().loadBytes("elementos_juego.ajo"), 0);
        }
        
        advanceLoading();

        if (spriteParticles == null)
        {
            spriteParticles = new SpriteSheet(ResourceLoader.getInstance().loadBytes("Particulas.aej"), 0, false);
        }
        
        advanceLoading();

        if (fontTimer == null)
        {
            fontTimer = PiFont.loadAjoFont(ResourceLoader.getInstance().loadBytes("font_numeric_countdown.ajofont"));
            ResourceLoader.getInstance().release("font_numeric_countdown.ajofont");
        }

        if (fontScore == null)
        {
            fontScore = PiFont.loadAjoFont(ResourceLoader.getInstance().loadBytes("font_numeric_puntuacion.ajofont"));
            ResourceLoader.getInstance().release("font_numeric_puntuacion.ajofont");
        }

        if (cursorImage == null)
        {
            cursorImage = ResourceLoader.getInstance().loadImage("cursor.png");
            ResourceLoader.getInstance().release("cursor.png");
        }
        
        advanceLoading();

        loading = false;

        // Restarts frame timing so the load time is not handed to the next frameDelta as one long
        // frame. That frame would be capped at 160 ms and, above 2 s, would call pauseGame.
        lastFrameMs = System.currentTimeMillis();
    }

    private static void releaseBoardImages()
    {
        // Nulls the per-level images and sheets so that loadBoardStage reloads them.
        spareImage = null;
        spriteTiles = null;
        spriteParticles = null;
        cursorImage = null;
        System.gc();
    }

    private static void loadTexts()
    {
        // Each line of lang.dat becomes one entry, so every texts[n] in this class is a line index
        // counted from 0.
        texts = readLines("lang.dat");
    }

    private void openPauseMenu()
    {
        // Screen 14 lists ids 47 and 48, which resume play or confirm a return to the menu. Only
        // the left soft key is flagged.
        enterScreen((byte) 14, (byte) 1);
    }

    private static String replaceAll(String str, String sub, String to)
    {
        int len;
        int index;

        // Empty input or an empty pattern returns str unchanged. The empty-pattern check matters
        // because indexOf("") is 0 and the loop would never end.
        if (str.length() == 0)
        {
            return str;
        }

        if ((len = sub.length()) == 0)
        {
            return str;
        }

        StringBuffer buf = new StringBuffer();

        // Consumes str one match at a time. "a^b^" with "^" to a newline appends "a\n", then "\n"
        // again after "b", then the empty tail.
        while ((index = str.indexOf(sub)) != -1)
        {
            if (index != 0)
            {
                buf.append(str.substring(0, index) + to);
            }
            else
            {
                buf.append(to);
            }

            str = str.substring(index + len);
        }

        buf.append(str);

        return buf.toString();
    }

    private static String[] readLines(String res)
    {
        try
        {
            // Splits the resource into lines at '\n' and decodes each as UTF-8; bytes after the
            // last newline are not returned.
            byte[] data = ResourceLoader.getInstance().loadBytes(res);
            Vector lines = new Vector();
            ByteArrayInputStream inStream = new ByteArrayInputStream(data);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int c;

            while ((c = inStream.read()) != -1)
            {
                out.write(c);

                if (c == '\n')
                {
                    lines.addElement(new String(out.toByteArray(), "UTF-8"));
                    out.reset();
                }
            }

            String[] linesArray = new String[lines.size()];

            for (int i = 0; i < lines.size(); i++)
            {
                linesArray[i] = (String) lines.elementAt(i);

                // Only CRLF endings are stripped; a line ending in a bare newline keeps it.
                if (linesArray[i].endsWith("\r\n"))
                {
                    linesArray[i] = linesArray[i].substring(0, linesArray[i].length() - 2);
                }

                // '^' in the source stands for a line break inside one text entry.
                linesArray[i] = replaceAll(linesArray[i], "^", "\n");
            }

            return linesArray;
        }
        catch (Exception e)
        {
            // Any exception yields null rather than a partial array. paintButtons checks texts for
            // null before use.
            return null;
        }
    }

    private static boolean hasSave()
    {
        DataInputStream dis;

        // A save counts only if the "sg" record opens and its first int can be read.
        if ((dis = Mid.openRecord("sg")) == null)
        {
            return false;
        }

        try
        {
            dis.readInt();
        }
        catch (IOException e)
        {
            return false;
        }

        return true;
    }

    public final void showNotify()
    {
        // Both becoming visible and being hidden route to pauseGame, so play comes back paused
        // after any interruption.
        hideNotify();
    }

    public final void hideNotify()
    {
        pauseGame();
    }

    private static void pauseGame()
    {
        // Clears key state so keys held across the interruption do not fire. Only active play
        // (STATE_GAME in PHASE_PLAYING) switches to the pause menu, with soundOn cleared and music
        // stopped.
        keys.reset();

        if (gameState == STATE_GAME && phase == PHASE_PLAYING)
        {
            gameState = STATE_PAUSE;
            Mid.canvas.openPauseMenu();
            Mid.canvas.listCursor = 1;
            Mid.soundOn = false;
            SoundPlayer.getInstance().stop();
        }
    }

    public final void paint(Graphics g)
    {
        // Before runLoop starts, or after it ends, only a black screen is drawn.
        if (!running)
        {
            g.setColor(0xFF000000);
            g.fillRect(0, 0, 128, 128);

            return;
        }

        // A modal dialog hides everything else. The board stays behind it only for the win and
        // lose messages.
        if (dialog != null)
        {
            if (gameState == STATE_GAME && (phase == PHASE_WON || phase == PHASE_LOST))
            {
                paintGameBoard(g);
            }

            dialog.paint(g);

            return;
        }

        // While a stage loads, only the bar is drawn. The first paint with a full bar clears
        // loading and falls through to the normal state.
        if (loading)
        {
            paintProgressBar(g);

            if (progress < progressMax)
            {
                return;
            }

            loading = false;
        }

        switch (gameState)
        {
            case STATE_SPLASH:
            {
                paintLoader(g);

                break;
            }

            case STATE_MENU:
            case STATE_PAUSE:
            {
                paintBackground(g);
                paintMenuList(g);

                break;
            }

            case STATE_GAME:
            {
                switch (phase)
                {
                    case PHASE_DEALING:
                    case PHASE_PLAYING:
                    case PHASE_READY:
                    {
                        paintGameBoard(g);

                        break;
                    }
                }

                break;
            }

            case STATE_RESULT:
            {
                paintResults(g);

                break;
            }

            case STATE_MATCH_ANIM:
            {
                // The animation clock starts on the first painted frame of the match, not when the
                // pair was tapped.
                if (animStartMs == 0L)
                {
                    animStartMs = System.currentTimeMillis() - pausedMs;
                }

                // Screen position of a cell: 7 px per column and 8 per row, shifted 3 px up and
                // left per layer. Column 4, row 2, layer 1 with boardX 14 and boardY 21 gives (39,
                // 34).
                int x1 = curCol * 7 - curLayer * 3 + boardX;
                int y1 = curRow * 8 - curLayer * 3 + boardY;

                long elapsed = System.currentTimeMillis() - pausedMs - animStartMs;
                spriteParticles.drawAnimation(g, 0, elapsed, x1, y1, 0, false);

                int x2 = selCol * 7 - selLayer * 3 + boardX;
                int y2 = selRow * 8 - selLayer * 3 + boardY;

                int frame;

                // Both tiles play animation 0 on the same clock, and only the second call's frame
                // is kept. From frame 3 on applyMove removes the pair; repeat calls return early
                // once the cell is empty. A -1 result sets subStep to 1, which updateGame reads to
                // leave the animation state.
                if ((frame = spriteParticles.drawAnimation(g, 0, elapsed, x2, y2, 0, false)) >= 3)
                {
                    applyMove();
                }

                if (frame == -1)
                {
                    subStep = 1;
                }

                break;
            }

            case STATE_TITLE:
            {
                // The title shows until a select key is pressed or stateTicks passes 5000.
                g.setColor(0x4D6974);
                g.fillRect(0, 0, 128, 128);
                g.drawImage(duelsImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);

                g.setColor(0x000000);
                font.drawStringInBox(g,
                    new StringBuffer().append(" - ").append(texts[109]).append(" - ").toString(),
                    0, 85, 128, 42, Graphics.HCENTER | Graphics.VCENTER);

                break;
            }
        }
    }

    private void paintLoader(Graphics g)
    {
        // backdropReady is false while drawing and true afterwards, so updateLoader advances only
        // after a frame of the current step has been drawn.
        backdropReady = false;

        switch (loadStep)
        {
            case 1:
            {
                // Mid.showSplash chooses between the splash image on black and a plain coloured
                // screen.
                if (Mid.showSplash)
                {
                    g.setColor(0x000000);
                    g.fillRect(0, 0, 128, 128);
                    g.drawImage(splashImage, splashX, logoY, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    g.setColor(0xFFFF9900);
                    g.fillRect(0, 0, 128, 128);
                }

                break;
            }

            case 2:
            {
                g.setColor(0x000000);
                g.fillRect(0, 0, 128, 128);

                break;
            }
        }

        backdropReady = true;
    }

    private void paintMenuList(Graphics g)
    {
        int y;
        // Draws the heading, the list rows with the selection, scroll arrows, the mode footer and
        // soft keys. y walks down the rows from listTop in steps of selectorH + itemGap.
        g.setClip(0, 0, 128, 128);
        font.setStyle(1);

        // Heading: high scores take their title from Mid, screens 1 and 2 draw it in the top bar,
        // and the other screens centre it in a 20-pixel box.
        if (screenId == 5)
        {
            font.drawStringInBox(g, Mid.highScoreTitles[Mid.highScoreMode], 0, 0, 128, 20,
                Graphics.HCENTER | Graphics.VCENTER);
        }
        else if (screenId != 1 && screenId != 2)
        {
            font.drawStringInBox(g, texts[screenId], 0, 0, 128, 20, Graphics.HCENTER | Graphics.VCENTER);
        }
        else
        {
            font.drawString(g, texts[screenId], 64, topBarH >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }

        // Screens 1 and 2 get a double outline. Its height covers two 15-pixel arrow bars, the
        // visible rows and one footer of selectorH.
        if (screenId == 1 || screenId == 2)
        {
            int frameHeight = selectorH + 30 + visibleRows * (selectorH + itemGap);
            g.setColor(0x95E7FD);
            g.drawRect(0, listTop, 127, frameHeight);
            g.setColor(0x00316B);
            g.drawRect(1, listTop + 1, 125, frameHeight - 2);
        }

        y = listTop;

        // Screens 0, 1 and 2 reserve 15 pixels above the first row for the up arrow or its bar.
        if (screenId == 1 || screenId == 2 || screenId == 0)
        {
            y += 15;
        }

        // Other screens show the up arrow only when rows are scrolled off the top; screens 1 and 2
        // always draw an arrow bar.
        if (screenId != 1 && screenId != 2)
        {
            if (scrollTop > 0)
            {
                spriteIcons.drawFrame(g, 6, 64, listTop - 1, 0);
            }
        }
        else
        {
            g.setColor(0x0056C3);
            g.fillRect(0, listTop, 128, 15);

            g.setColor(0x95E7FD);
            g.drawRect(0, listTop, 128, 15);

            g.setColor(0x00316B);
            g.drawRect(1, listTop + 1, 126, 13);

            g.setColor(0x3C93FD);
            g.drawRect(2, listTop + 2, 124, 11);

            spriteIcons.drawFrame(g, 6, 64 - (spriteIcons.frameWidth(6) >> 1),
                listTop + 7 - (spriteIcons.frameHeight(6) >> 1), 0);
        }

        for (int i = scrollTop; i <= visibleEnd; i++)
        {
            // The selected row's text is passed to setScrollText on each paint. The highlight
            // depends on the screen: a framed stripe on 1, a blue band on 2, and the selector
            // image elsewhere, centred on the text line.
            if (i == selectedItem)
            {
                if (screenId == 5)
                {
                    font.setScrollText(Mid.highScoreLines[i].toCharArray());
                }
                else
                {
                    font.setScrollText(currentItems[i].toCharArray());
                }

                if (screenId == 1)
                {
                    g.setColor(i % 2 == 0 ? 0x458DB5 : 0x3D7C9F);
                    g.fillRect(2, y, 125, selectorH + itemGap);

                    g.setColor(0x32678F);
                    g.drawRect(3, y + 1, 122, selectorH + itemGap - 3);

                    g.setColor(0x95E7FD);
                    g.drawRect(4, y + 2, 120, selectorH + itemGap - 5);
                }
                else if (screenId == 2)
                {
                    g.setColor(0x4444FF);
                    g.fillRect(0, y, 128, selectorH + itemGap);
                }
                else
                {
                    drawSelector(g, 0, y - (selectorH >> 1) + (font.height >> 1));
                }

                font.setStyle(1);
            }
            else
            {
                // Unselected rows on screen 1 keep the alternating stripe colours, so adjacent
                // rows stay distinct.
                if (screenId == 1)
                {
                    g.setColor(i % 2 == 0 ? 0x458DB5 : 0x3D7C9F);
                    g.fillRect(2, y, 125, selectorH + itemGap);
                }

                font.setStyle(0);
            }

            g.setClip(0, 0, 128, 128);

            if (screenId == 5)
            {
                font.drawString(g, Mid.highScoreLines[i], itemTextX, y, Graphics.TOP | Graphics.LEFT);
            }
            else if (gameState == STATE_PAUSE)
            {
                font.drawString(g, currentItems[i], itemTextX, y, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                // Screens 1, 2 and 14 centre the text vertically in the row at x = 10; the others
                // draw from the row top at itemTextX.
                if (screenId != 1 && screenId != 2 && screenId != 14)
                {
                    font.drawString(g, currentItems[i], itemTextX, y, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    font.drawString(g, currentItems[i], 10, y + (selectorH + itemGap) / 2,
                        Graphics.VCENTER | Graphics.LEFT);

                    // Level rows also get a difficulty icon (frames 0 to 2) near the right edge
                    // and a completion icon at x 58. That icon is frame 4 if the level is done in
                    // the current mode, else frame 3.
                    if (screenId == 1 && i < levelCount)
                    {
                        if (levelDifficulty[i] == 0)
                        {
                            spriteIcons.drawFrame(g, 0, 118 - spriteIcons.frameWidth(0),
                                y + ((selectorH + itemGap) >> 1) - (spriteIcons.frameHeight(0) >> 1), 0);
                        }
                        else if (levelDifficulty[i] == 1)
                        {
                            spriteIcons.drawFrame(g, 1, 118 - spriteIcons.frameWidth(0),
                                y + ((selectorH + itemGap) >> 1) - (spriteIcons.frameHeight(0) >> 1), 0);
                        }
                        else
                        {
                            spriteIcons.drawFrame(g, 2, 118 - spriteIcons.frameWidth(0),
                                y + ((selectorH + itemGap) >> 1) - (spriteIcons.frameHeight(0) >> 1), 0);
                        }

                        if (gameMode == MODE_TIMED)
                        {
                            if (doneClassic[i])
                            {
                                spriteIcons.drawFrame(g, 4, 58,
                                    y + ((selectorH + itemGap) >> 1) - (spriteIcons.frameHeight(4) >> 1), 0);
                            }
                            else
                            {
                                spriteIcons.drawFrame(g, 3, 58,
                                    y + ((selectorH + itemGap) >> 1) - (spriteIcons.frameHeight(4) >> 1), 0);
                            }
                        }
                        else if (gameMode == MODE_ROUNDS)
                        {
                            if (doneRounds[i])
                            {
                                spriteIcons.drawFrame(g, 4, 58,
                                    y + ((selectorH + itemGap) >> 1) - (spriteIcons.frameHeight(4) >> 1), 0);
                            }
                            else
                            {
                                spriteIcons.drawFrame(g, 3, 58,
                                    y + ((selectorH + itemGap) >> 1) - (spriteIcons.frameHeight(4) >> 1), 0);
                            }
                        }
                    }
                }
            }

            y += selectorH + itemGap;
        }

        // Down arrow: on plain screens only when rows lie below visibleEnd; screens 1 and 2 always
        // draw the lower bar.
        if (screenId != 1 && screenId != 2)
        {
            if (visibleEnd < currentItems.length - 1)
            {
                spriteIcons.drawFrame(g, 7, 64, y, 0);
            }
        }
        else
        {
            g.setColor(0x0056C3);
            g.fillRect(0, y, 128, 15);
            g.setColor(0x95E7FD);
            g.drawRect(0, y, 128, 15);
            g.setColor(0x00316B);
            g.drawRect(1, y + 1, 126, 13);
            g.setColor(0x3C93FD);
            g.drawRect(2, y + 2, 124, 11);
            spriteIcons.drawFrame(g, 7, 64 - (spriteIcons.frameWidth(6) >> 1),
                y + 7 - (spriteIcons.frameHeight(6) >> 1), 0);
        }

        y += 15;

        // Footer with the two mode labels, split at x 64. The label for the current gameMode is
        // drawn in style 1 and outlined, the other in style 0.
        if (!hideFooter && footerItems != null)
        {
            g.setColor(0x0172FE);
            g.fillRect(2, y + 1, 125, selectorH - 2);
            g.setColor(0x00316B);
            g.drawRect(1, y + 1, 126, selectorH - 2);
            spriteIcons.drawFrame(g, 8, 64, y + (selectorH >> 1) - (spriteIcons.frameHeight(8) >> 1), 0);
            spriteIcons.drawFrame(g, 9, 64 - spriteIcons.frameWidth(9),
                y + (selectorH >> 1) - (spriteIcons.frameHeight(8) >> 1), 0);

            if (gameMode == MODE_ROUNDS)
            {
                font.setStyle(0);
            }
            else
            {
                font.setStyle(1);
            }

            font.drawString(g, footerItems[0], 5, y + (selectorH >> 1), Graphics.VCENTER | Graphics.LEFT);

            if (gameMode != MODE_ROUNDS)
            {
                font.setStyle(0);
            }
            else
            {
                font.setStyle(1);
            }

            font.drawString(g, footerItems[1], 123, y + (selectorH >> 1), Graphics.VCENTER | Graphics.RIGHT);

            if (gameMode == MODE_ROUNDS)
            {
                font.setScrollText(footerItems[1].toCharArray());
                g.setColor(0x95E7FD);
                g.drawRect(64 + spriteIcons.frameWidth(9), y + 2,
                    64 - spriteIcons.frameWidth(9) - 2, selectorH - 4);
            }
            else
            {
                g.setColor(0x95E7FD);
                font.setScrollText(footerItems[0].toCharArray());
                g.drawRect(2, y + 2, 64 - spriteIcons.frameWidth(9) - 2, selectorH - 4);
            }
        }

        // Soft-key labels come from the flags stored by enterScreen.
        paintButtons(g, optionFlags);
    }

    public static void paintBackground(Graphics g)
    {
        // Leaves the frame untouched when a game has just been won or lost, so the board drawn
        // under the dialog stays visible.
        if ((gameState == STATE_GAME && phase == PHASE_LOST) ||
            (gameState == STATE_GAME && phase == PHASE_WON))
        {
            return;
        }

        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 128);

        g.setColor(0x2222FF);
        g.fillRect(0, 0, 128, 128);

        g.setColor(0x6979FF);
        g.fillRect(0, 0, 128, topBarH);
        g.fillRect(0, 128 - bottomBarH, 128, bottomBarH);

        // A light two-pixel line sits near each bar edge, with a black one-pixel divider at the
        // edge itself.
        g.setColor(0x99F0FD);
        g.fillRect(0, topBarH - 2 - 1, 128, 2);
        g.fillRect(0, 128 - topBarH + 1, 128, 2);

        g.setColor(0x000000);
        g.fillRect(0, topBarH - 1, 128, 1);
        g.fillRect(0, 128 - topBarH, 128, 1);

        // duelsImage sits at the top of screens 0 and 3 but is hidden while a menu dialog is open.
        if ((screenId == 0 || screenId == 3) && !inDialog && duelsImage != null)
        {
            g.drawImage(duelsImage, 64, 0, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private static void drawSelector(Graphics g, int x, int y)
    {
        g.drawImage(selectorImage, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void paintButtons(Graphics g, int flags)
    {
        // Can run before fonts or texts are loaded, and then returns without drawing.
        if (font == null)
        {
            return;
        }

        font.setStyle(1);

        if (texts == null)
        {
            return;
        }

        // The left label is suppressed on the win and lose screens of a game.
        if ((flags & (1 << 0)) == (1 << 0) &&
            (gameState != STATE_GAME || (phase != PHASE_WON && phase != PHASE_LOST)))
        {
            font.drawString(g, texts[49], 5, 128 - (bottomBarH >> 1), Graphics.VCENTER | Graphics.LEFT);
        }

        if ((flags & (1 << 1)) == (1 << 1))
        {
            font.drawString(g, texts[50], 123, 128 - (bottomBarH >> 1), Graphics.VCENTER | Graphics.RIGHT);
        }

        // On screen 14 this label goes in a box instead of the plain corner position.
        if ((flags & (1 << 2)) == (1 << 2))
        {
            if (screenId != 14)
            {
                font.drawString(g, texts[51], 123, 128 - (bottomBarH >> 1), Graphics.VCENTER | Graphics.RIGHT);
            }
            else
            {
                font.drawStringInBox(g, texts[51], -20, 103, 128 - 4, 20,
                    Graphics.VCENTER | Graphics.RIGHT);
            }
        }

        if ((flags & (1 << 3)) == (1 << 3))
        {
            font.drawString(g, texts[52], 123, 128 - (bottomBarH >> 1), Graphics.VCENTER | Graphics.RIGHT);
        }
    }

    private static void fillInsetRect(Graphics g, byte type, int x, int y, int width, int height)
    {
        // Fills the rectangle shrunk by 8 px on each side. Type 0 uses one colour, 1 and 2
        // another, and any other type keeps the current colour.
        g.setClip(0, 0, 128, 128);

        if (type == 0)
        {
            g.setColor(0xAB4C27);
        }
        else if (type == 1 || type == 2)
        {
            g.setColor(0x4C8C45);
        }

        g.fillRect(x + 8, y + 8, width - 16, height - 16);
    }

    private static void paintProgressBar(Graphics g)
    {
        // An orange frame around a black track. The fill width is progress * 118 / progressMax, so
        // 3 of 10 gives 35 px.
        g.setColor(0xFF000000);
        g.fillRect(0, 0, 128, 128);

        g.setColor(0xFFFF9900);
        g.fillRect(4, 122, 120, 4);

        g.setColor(0xFF000000);
        g.fillRect(5, 123, 118, 2);

        g.setColor(0xFFFF9900);
        g.fillRect(5, 123, progress * 118 / progressMax, 2);
    }

    private static void paintBoardBackdrop(Graphics g)
    {
        // Board chrome: frame 0 at the top, frame 1 at the bottom, one life icon per remaining
        // life in rounds mode, and an indicator for each active power.
        g.setClip(0, 0, 128, 128);
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 128);

        spriteElements.drawFrame(g, 0, 64, 0, 0);
        spriteElements.drawFrame(g, 1, 64, 128 - spriteElements.frameHeight(1), 0);

        if (gameMode == MODE_ROUNDS || gameMode == MODE_TIMED)
        {
            if (gameMode == MODE_ROUNDS)
            {
                // Life icons are frames 2, 3 and 4 drawn at the same anchor, so each life adds its
                // own frame.
                for (int i = 0; i < numVidas; i++)
                {
                    spriteElements.drawFrame(g, 2 + i, 64, 0, 0);
                }
            }

            if (shuffleActive == 1)
            {
                spriteElements.drawFrame(g, 7, 64, 128 - spriteElements.frameHeight(0), 0);
            }

            if (pauseActive == 1)
            {
                spriteElements.drawFrame(g, 6, 64, 128 - spriteElements.frameHeight(0), 0);
            }

            if (hintActive == 1)
            {
                spriteElements.drawFrame(g, 5, 64, 128 - spriteElements.frameHeight(0), 0);
            }
        }
    }

    private void paintTiles(Graphics g)
    {
        // Draws every visible tile from the bottom layer up. Each layer sits 3 px further up and
        // left, so the offsets start at -3 and become 0, 3, 6, 9 and 12.
        int offsetX = -3, offsetY = -3;

        for (int i = 0; i < 5; i++)
        {
            offsetX += 3;
            offsetY += 3;

            // walk the board diagonal by diagonal so nearer tiles overdraw farther ones
            for (int diag = 0; diag < 23; diag++)
            {
                // Column j runs along the diagonal while row = diag - j. From diag 10 on, j starts
                // at diag - 9 so the row never exceeds 9, and j stops at 12 because a tile also
                // fills column j + 1.
                int j = 0;

                if (diag >= 10)
                {
                    j = diag - 10 + 1;
                }

                while (((diag - j) >= 0) && (j < 13))
                {
                    // Only tile origins (value >= 3) are drawn; cells marked 2 are the other three
                    // quarters of a tile. A tile whose corners are all overlapped by the layer
                    // above is skipped.
                    if (board[i][(diag - j) * 14 + j] >= 3)
                    {
                        if (!isCovered(i, diag - j, j))
                        {
                            int x = j * 7 - offsetX + boardX;
                            int y = (diag - j) * 8 - offsetY + boardY;

                            // Palette 1 marks the selection. The cursor tile uses 2 when it can be
                            // taken and 3 when it cannot.
                            if ((selCol == j) && (selRow == diag - j) && (i == selLayer))
                            {
                                spriteTiles.setPalette(1);
                            }
                            else if ((curCol == j) && (curRow == diag - j) && (i == curLayer))
                            {
                                if (isSideFree(i, diag - j, j) && !isBlockedTile(i, diag - j, j))
                                {
                                    spriteTiles.setPalette(2);
                                }
                                else
                                {
                                    spriteTiles.setPalette(3);
                                }
                            }

                            // An active hint recolours both hint tiles with palette 3, unless one
                            // of them is the selected tile.
                            if ((hintActive == 1) && (((i == hintTileA[3]) && ((diag - j) == hintTileA[2]) && (j == hintTileA[1])) ||
                                ((i == hintTileB[3]) && ((diag - j) == hintTileB[2]) && (j == hintTileB[1]))))
                            {
                                if ((selCol == j) && (selRow == diag - j) && (i == selLayer))
                                {
                                    spriteTiles.setPalette(1);
                                }
                                else
                                {
                                    spriteTiles.setPalette(3);
                                }
                            }

                            spriteTiles.drawSprite(g, board[i][(diag - j) * 14 + j] - 3, x, y, 0);

                            // Reset so the next tile starts from the normal colours.
                            spriteTiles.setPalette(0);
                        }
                    }

                    j++;
                }
            }
        }
    }

    private void paintDealing(Graphics g)
    {
        // Deal animation: walks the tiles in the same order as paintTiles but stops after
        // revealCount + 1 of them, so the board builds up one tile at a time.
        int offsetX = -3, offsetY = -3;
        int drawn = 0;

        for (int i = 0; i < 5; i++)
        {
            offsetX += 3;
            offsetY += 3;

            for (int diag = 0; diag < 23; diag++)
            {
                int j = 0;

                if (diag >= 10)
                {
                    j = diag - 10 + 1;
                }

                while (((diag - j) >= 0) && (j < 13))
                {
                    if (board[i][(diag - j) * 14 + j] >= 3)
                    {
                        if (drawn <= revealCount)
                        {
                            int x = j * 7 - offsetX + boardX;
                            int y = (diag - j) * 8 - offsetY + boardY;

                            spriteTiles.setPalette(3);

                            spriteTiles.drawSprite(g, board[i][(diag - j) * 14 + j] - 3, x, y, 0);

                            drawn++;
                        }
                    }

                    j++;
                }
            }
        }

        // One more tile every 100 ms of frame time; frameDelta updates lastFrameMs on each loop
        // pass.
        if (lastFrameMs - animStartMs > 100L)
        {
            animStartMs = lastFrameMs;
            revealCount++;
        }

        // Once the count passes placeholderCount + 2 the deal ends and PHASE_READY starts its 5 s
        // wait. Preset tiles are drawn too but are not in placeholderCount.
        if (revealCount > placeholderCount + 2)
        {
            phase = PHASE_READY;
            waitSeconds = 0;
        }
    }

    private void paintGameBoard(Graphics g)
    {
        int col;
        int row;
        int x;
        int y;

        paintBoardBackdrop(g);

        // PHASE_READY shows only the backdrop and the texts[59] panel, skipping the tiles and the
        // score.
        if (phase == PHASE_READY)
        {
            fillInsetRect(g, (byte) 1, 16, 56, 96, 15);
            fontMain.drawString(g, texts[59], 64, 63,
                Graphics.HCENTER | Graphics.VCENTER);

            return;
        }

        // Phases 1, 2, 3, 7 and 8 draw the live board and phase 0 draws the deal. Other phases,
        // such as 5 and 6, draw only the backdrop and the score.
        if (phase != PHASE_PLAYING && phase != 7 && phase != 8 && phase != 2 && phase != 3)
        {
            if (phase == PHASE_DEALING)
            {
                paintDealing(g);
            }
        }
        else
        {
            paintTiles(g);

            // On a tile, the cursor is a 14x16 box, green when the tile can be picked and red when
            // it cannot.
            if (isTileAt(curLayer, curRow, curCol))
            {
                if (isSideFree(curLayer, curRow, curCol) && !isBlockedTile(curLayer, curRow, curCol))
                {
                    // free tile
                    g.setColor(0x00FF00);
                }
                else
                {
                    // blocked tile
                    g.setColor(0xFF0000);
                }

                g.drawRect(curCol * 7 - curLayer * 3 + boardX, curRow * 8 - curLayer * 3 + boardY, 14, 16);
            }
            else
            {
                // On an empty cell, an outline box with 3-pixel depth edges is drawn. On each axis
                // it uses the previous cursor coordinate if the last move left that axis
                // unchanged, otherwise the target coordinate.
                if (prevCol == curCol)
                {
                    col = prevCol;
                }
                else
                {
                    col = targetCol;
                }

                if (prevRow == curRow)
                {
                    row = prevRow;
                }
                else
                {
                    row = targetRow;
                }

                x = col * 7 - curLayer * 3 + boardX;
                y = row * 8 - curLayer * 3 + boardY;

                g.setColor(0xB6BCB2);
                g.drawRect(x, y, 14, 16);
                g.drawLine(x + 3, y + 17 - 1 + 3, x + 3 + 15 - 1, y + 17 - 1 + 3);
                g.drawLine(x + 15 - 1 + 3, y + 3, x + 15 - 1 + 3, y + 17 - 1 + 3);
                g.drawLine(x + 15 - 1, y, x + 15 - 1 + 3, y + 3);
                g.drawLine(x, y + 17 - 1, x + 3, y + 17 - 1 + 3);
                g.drawLine(x + 15 - 1, y + 17 - 1, x + 15 - 1 + 3, y + 17 - 1 + 3);
            }

            if (board[curLayer][curRow * 14 + curCol] == 0)
            {
            }

            // The cursor image always follows the target cell, offset 3 px right and 4 px down.
            x = targetCol * 7 - curLayer * 3 + boardX + 3;
            y = targetRow * 8 - curLayer * 3 + boardY + 4;

            g.drawImage(cursorImage, x, y, Graphics.TOP | Graphics.LEFT);
        }

        paintScore(g);
    }

    private void paintScore(Graphics g)
    {
        // Pairs left are tilesLeft / 2, so 72 tiles shows 36.
        fontTimer.drawString(g, new StringBuffer().append("").append(tilesLeft / 2).toString(),
            34, 119, Graphics.HCENTER | Graphics.VCENTER);
        
        //puntos
        fontScore.drawString(g, new StringBuffer().append("").append(score).toString(),
            38, 8, Graphics.VCENTER | Graphics.RIGHT);

        // Timed mode draws MM:SS with zero padding, so 4 minutes 7 seconds shows as 04:07; minutes
        // of 10 or more are not padded.
        if (gameMode == MODE_TIMED)
        {
            //timer
            if (minutesLeft < 10L)
            {
                if (secondsLeft < 10L)
                {
                    fontTimer.drawString(g, new StringBuffer().append("0").append(minutesLeft).append(":0").append(secondsLeft).
                        toString(), 64, 9, Graphics.HCENTER | Graphics.VCENTER);
                }
                else
                {
                    fontTimer.drawString(g, new StringBuffer().append("0").append(minutesLeft).append(":").append(secondsLeft).
                        toString(), 64, 9, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
            else
            {
                if (secondsLeft < 10L)
                {
                    fontTimer.drawString(g, new StringBuffer().append(minutesLeft).append(":0").append(secondsLeft).
                        toString(), 64, 9, Graphics.HCENTER | Graphics.VCENTER);
                }
                else
                {
                    fontTimer.drawString(g, new StringBuffer().append(minutesLeft).append(":").append(secondsLeft).toString(),
                        64, 9, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }
        else if (roundSecondsLeft < 17L)
        {
            // Rounds mode shows the per-match clock as 0:SS, so 9 shows as 0:09 and 12 as 0:12.
            if (roundSecondsLeft < 10L)
            {
                fontTimer.drawString(g, new StringBuffer().append("0:0").append(roundSecondsLeft).toString(),
                    64, 9, Graphics.HCENTER | Graphics.VCENTER);
            }
            else
            {
                fontTimer.drawString(g, new StringBuffer().append("0:").append(roundSecondsLeft).toString(), 64,
                    9, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        else
        {
            fontTimer.drawString(g, "0:0", 64, 9, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private void paintResults(Graphics g)
    {
        // Result table: a heading with the level name, the level score times difficulty + 1, the
        // time or lives bonus, three power penalties, the no-power bonus and the total.
        paintBackground(g);

        fillPanel(g, 0, topBarH, 128, 128 - 2 * bottomBarH);

        // The table top centres a 90-pixel table between the bars: ((128 - 120) >> 1) + 15 = 19.
        int y = ((128 - (topBarH + bottomBarH + 90)) >> 1) + topBarH;
        g.setColor(0x95E7FD);
        g.drawRect(1, y, 125, 89);
        g.setColor(0x00316B);
        g.drawRect(2, y + 1, 123, 87);
        y += 20;

        for (int i = 0; i < 5; i++)
        {
            g.setColor(i % 2 == 0 ? 0x458DB5 : 0x3D7C9F);
            g.fillRect(3, y, 122, 10);
            y += 10;
        }

        fontMain.setStyle(1);
        fontMain.drawString(g, texts[71 + selectedMode], 64, topBarH / 2, Graphics.HCENTER | Graphics.VCENTER);

        y = ((128 - (topBarH + bottomBarH + 90)) >> 1) + topBarH;
        g.setColor(0x0056C3);
        g.fillRect(3, y + 2, 122, 18);
        y += 20;
        g.setColor(0x00316B);
        g.fillRect(3, y - 1, 122, 1);
        y = ((128 - (topBarH + bottomBarH + 90)) >> 1) + topBarH;

        if (gameMode == MODE_TIMED)
        {
            // Level line: a score of 200 at difficulty 1 shows "X 2" and +400.
            fontMain.drawString(g, new StringBuffer().append(texts[58]).append(" X ").append(levelDifficulty[selectedMode] + 1)
                .toString(), 4, y + 10, Graphics.VCENTER | Graphics.LEFT);
            fontMain.drawString(g, new StringBuffer().append("+").append(score * (levelDifficulty[selectedMode] + 1)).toString(),
                124, y + 10, Graphics.VCENTER | Graphics.RIGHT);
        }
        else
        {
            fontMain.drawString(g, new StringBuffer().append(texts[58]).append(" X ").append(levelDifficulty[selectedMode] + 1)
                .toString(), 4, y + 10, Graphics.VCENTER | Graphics.LEFT);
            fontMain.drawString(g, new StringBuffer().append("+").append(score * (levelDifficulty[selectedMode] + 1)).toString(),
                124, y + 10, Graphics.VCENTER | Graphics.RIGHT);
        }

        y += 20;

        // Timed mode prints the time left with its minutes always prefixed by "0", plus X 2 or X 1
        // for the time bonus. Rounds mode prints X 2 only when no life was lost.
        if (gameMode == MODE_TIMED)
        {
            if (secondsLeft < 10L)
            {
                fontMain.drawString(g, new StringBuffer().append(texts[61]).append(": ").append("0").append(minutesLeft).
                    append(":0").append(secondsLeft).toString(), 4, y + 5, Graphics.VCENTER | Graphics.LEFT);
            }
            else
            {
                fontMain.drawString(g, new StringBuffer().append(texts[61]).append(": ").append("0").append(minutesLeft).
                    append(":").append(secondsLeft).toString(), 4, y + 5, Graphics.VCENTER | Graphics.LEFT);
            }

            if (timeBonus)
            {
                fontMain.drawString(g, "X 2", 124, y + 5, Graphics.VCENTER | Graphics.RIGHT);
            }
            else
            {
                fontMain.drawString(g, "X 1", 124, y + 5, Graphics.VCENTER | Graphics.RIGHT);
            }
        }
        else
        {
            fontMain.drawString(g, texts[68], 4, y + 5, Graphics.VCENTER | Graphics.LEFT);

            if (numVidas == 3)
            {
                fontMain.drawString(g, "X 2", 124, y + 5, Graphics.VCENTER | Graphics.RIGHT);
            }
            else
            {
                fontMain.drawString(g, "X 1", 124, y + 5, Graphics.VCENTER | Graphics.RIGHT);
            }
        }

        y += 10;
        fontMain.drawString(g, new StringBuffer().append(texts[65]).append(" X ").append(hintsUsed).toString(),
            4, y + 5, Graphics.VCENTER | Graphics.LEFT);
        fontMain.drawString(g, new StringBuffer().append("-").append(hintsUsed * hintCost).toString(), 124, y + 5,
            Graphics.VCENTER | Graphics.RIGHT);

        y += 10;
        fontMain.drawString(g, new StringBuffer().append(texts[66]).append(" X ").append(shufflesUsed).toString(),
            4, y + 5, Graphics.VCENTER | Graphics.LEFT);
        fontMain.drawString(g, new StringBuffer().append("-").append(shufflesUsed * shuffleCost).toString(), 124, y + 5,
            Graphics.VCENTER | Graphics.RIGHT);

        y += 10;
        fontMain.drawString(g, new StringBuffer().append(texts[67]).append(" X ").append(pausesUsed).toString(),
            4, y + 5, Graphics.VCENTER | Graphics.LEFT);
        fontMain.drawString(g, new StringBuffer().append("-").append(pausesUsed * pauseCost).toString(), 124, y + 5,
            Graphics.VCENTER | Graphics.RIGHT);

        y += 10;
        fontMain.drawString(g, texts[69], 4, y + 5, Graphics.VCENTER | Graphics.LEFT);
        fontMain.drawString(g, new StringBuffer().append("+").append(noPowerBonus).toString(), 124, y + 5,
            Graphics.VCENTER | Graphics.RIGHT);

        y += 10;
        g.setColor(0x0056C3);
        g.fillRect(3, y, 122, 18);
        g.setColor(0x00316B);
        g.fillRect(3, y, 122, 1);
        fontMain.drawString(g, texts[63], 4, y + 10, Graphics.VCENTER | Graphics.LEFT);

        // Total = level score × (difficulty + 1), doubled when the bonus applies, minus 25 per
        // hint, 75 per shuffle and 50 per pause, plus noPowerBonus. For example, 200 at difficulty
        // 1 with one hint gives 400 - 25 + 0 = 375 without the bonus and 800 - 25 = 775 with it.
        if (gameMode == MODE_TIMED)
        {
            if (!timeBonus)
            {
                // A negative timed total is shown as 0 and also sets score to 0.
                if ((score * (levelDifficulty[selectedMode] + 1) -
                    hintsUsed * hintCost -
                    shufflesUsed * shuffleCost -
                    pausesUsed * pauseCost + noPowerBonus) < 0)
                {
                    score = 0;
                    fontMain.drawString(g, new StringBuffer().append("").append(score).toString(), 124, y + 10,
                        Graphics.VCENTER | Graphics.RIGHT);
                }
                else
                {
                    fontMain.drawString(g, new StringBuffer().append("").append(
                        score * (levelDifficulty[selectedMode] + 1) -
                        hintsUsed * hintCost -
                        shufflesUsed * shuffleCost -
                        pausesUsed * pauseCost + noPowerBonus).toString(), 124, y + 10, Graphics.VCENTER |
                        Graphics.RIGHT);
                }
            }
            else if (((score * (levelDifficulty[selectedMode] + 1)) * 2 -
                hintsUsed * hintCost -
                shufflesUsed * shuffleCost -
                pausesUsed * pauseCost + noPowerBonus) < 0)
            {
                score = 0;
                fontMain.drawString(g, new StringBuffer().append("").append(score).toString(), 124, y + 5,
                    Graphics.VCENTER | Graphics.RIGHT);
            }
            else
            {
                fontMain.drawString(g, new StringBuffer().append("").append(
                    (score * (levelDifficulty[selectedMode] + 1)) * 2 -
                    hintsUsed * hintCost -
                    shufflesUsed * shuffleCost -
                    pausesUsed * pauseCost + noPowerBonus).toString(), 124, y + 10, Graphics.VCENTER |
                    Graphics.RIGHT);
            }
        }
        else if (numVidas < 3)
        {
            // Rounds mode with a lost life uses the single multiplier; a negative total prints "0"
            // and leaves score unchanged.
            if ((score * (levelDifficulty[selectedMode] + 1) -
                hintsUsed * hintCost -
                shufflesUsed * shuffleCost -
                pausesUsed * pauseCost + noPowerBonus) < 0)
            {
                fontMain.drawString(g, "0", 108, (128 - topBarH) - topBarH / 2,
                    Graphics.VCENTER | Graphics.RIGHT);
            }
            else
            {
                fontMain.drawString(g, new StringBuffer().append("").append(
                    score * (levelDifficulty[selectedMode] + 1) -
                    hintsUsed * hintCost -
                    shufflesUsed * shuffleCost -
                    pausesUsed * pauseCost + noPowerBonus).toString(), 124, y + 10, Graphics.VCENTER |
                    Graphics.RIGHT);
            }
        }
        else if (((score * (levelDifficulty[selectedMode] + 1)) * 2 -
            hintsUsed * hintCost -
            shufflesUsed * shuffleCost -
            pausesUsed * pauseCost + noPowerBonus) < 0)
        {
            fontMain.drawString(g, "0", 124, y + 5, Graphics.VCENTER | Graphics.RIGHT);
        }
        else
        {
            fontMain.drawString(g, new StringBuffer().append("").append(
                (score * (levelDifficulty[selectedMode] + 1)) * 2 -
                hintsUsed * hintCost -
                shufflesUsed * shuffleCost -
                pausesUsed * pauseCost + noPowerBonus).toString(), 124, y + 10, Graphics.VCENTER |
                Graphics.RIGHT);
        }

        paintButtons(g, 1);
    }

    public static void fillPanel(Graphics g, int x, int y, int width, int height)
    {
        g.setColor(0x788ABA);
        g.fillRect(x, y, width, height);
    }

    private void updateGame()
    {
        // One fixed 80 ms step: advances the game clocks, drains queued key events, restarts the
        // menu music if due, then steps the current state.
        stateTicks += 80;
        frameClock += 80L;
        pollKeys();

        // Menu music restarts 28 s after it last started, while sound is on and a menu is showing.
        if (Mid.soundOn && gameState == STATE_MENU &&
            (System.currentTimeMillis() - musicStartMs) > 28000L)
        {
            restartMusic(menuSoundId);
        }

        switch (gameState)
        {
            case STATE_SPLASH:
            {
                updateLoader();

                return;
            }

            case STATE_MENU:
            {
                return;
            }

            case STATE_GAME:
            {
                frameTicks += 80L;
                animTicks += 80L;

                byte next;

                switch (phase)
                {
                    case PHASE_PLAYING:
                    {
                        // Timed countdown: once per wall-clock second, unless pause is active,
                        // drop a second and borrow a minute when it reaches -1. Reaching 0:00
                        // loses, so from 1:00 the next tick gives 0:59.
                        if (gameMode == MODE_TIMED)
                        {
                            if (lastSecond != System.currentTimeMillis() / 1000L)
                            {
                                lastSecond = System.currentTimeMillis() / 1000L;

                                if (pauseActive == 0)
                                {
                                    secondsLeft -= 1L;

                                    if (secondsLeft == -1L)
                                    {
                                        secondsLeft = 59L;

                                        minutesLeft -= 1L;
                                    }

                                    if (secondsLeft == 0L && minutesLeft == 0L)
                                    {
                                        phase = PHASE_LOST;
                                    }
                                }

                                // Power timers count down every second even while the pause power
                                // is active, and clear their flag when they reach 0.
                                if (pauseActive == 1)
                                {
                                    pauseSeconds--;

                                    if (pauseSeconds == 0)
                                    {
                                        pauseActive = 0;
                                    }
                                }

                                if (hintActive == 1)
                                {
                                    hintSeconds--;

                                    if (hintSeconds == 0)
                                    {
                                        hintActive = 0;
                                    }
                                }

                                if (shuffleActive == 1)
                                {
                                    shuffleSeconds--;

                                    if (shuffleSeconds == 0)
                                    {
                                        shuffleActive = 0;
                                    }
                                }
                            }
                        }
                        else if (gameMode == MODE_ROUNDS && lastSecond != System.currentTimeMillis() / 1000L)
                        {
                            // Rounds clock: 16 s per match. At 0 it restarts at 16 and takes a
                            // life, losing the level when none remain; clearTile also restarts it
                            // on every match.
                            lastSecond = System.currentTimeMillis() / 1000L;

                            if (pauseActive == 0)
                            {
                                roundSecondsLeft -= 1L;

                                if (roundSecondsLeft == 0L)
                                {
                                    roundSecondsLeft = 16L;
                                    numVidas--;

                                    if (numVidas == 0)
                                    {
                                        phase = PHASE_LOST;
                                    }
                                }
                            }

                            if (pauseActive == 1)
                            {
                                pauseSeconds--;

                                if (pauseSeconds == 0)
                                {
                                    pauseActive = 0;
                                }
                            }

                            if (hintActive == 1)
                            {
                                hintSeconds--;

                                if (hintSeconds == 0)
                                {
                                    hintActive = 0;
                                }
                            }

                            if (shuffleActive == 1)
                            {
                                shuffleSeconds--;

                                if (shuffleSeconds == 0)
                                {
                                    shuffleActive = 0;
                                }
                            }
                        }

                        // Auto-repeat for held directions. Whenever the 500 ms step index changes,
                        // the cursor moves once in the first held direction, checking up, down,
                        // left and right in that order.
                        if (lastRepeatStep != ((gameStartMs - repeatBaseMs) / 500L))
                        {
                            lastRepeatStep = ((gameStartMs - repeatBaseMs) / 500L);

                            if (holdUp)
                            {
                                moveUp(false);

                                return;
                            }

                            if (holdDown)
                            {
                                moveDown(false);

                                return;
                            }

                            if (holdLeft)
                            {
                                moveLeft(false);

                                return;
                            }

                            if (holdRight)
                            {
                                moveRight(false);

                                return;
                            }
                        }

                        return;
                    }

                    // Phase 2 moves to 3, which then waits without doing anything.
                    case 2:
                    {
                        phase = 3;

                        return;
                    }

                    case 3:
                    {
                        return;
                    }

                    // Shows the win message, then records the result and swaps to menu assets.
                    // PHASE_WON is reached one tick after phase 6.
                    case PHASE_WON:
                    {
                        TextDialog.show(0, 1, texts[57].toCharArray(), texts[57].toCharArray(),
                            font, this, 1);

                        onLevelWon();

                        return;
                    }

                    // Phases 5 and 7 pass through 6 and 8 before the win or loss. Each uses the
                    // shared assignment after the switch, which also clears waitSeconds.
                    case 5:
                    {
                        next = 6;

                        break;
                    }

                    case 6:
                    {
                        phase = PHASE_WON;

                        return;
                    }

                    case 7:
                    {
                        next = 8;

                        break;
                    }

                    case 8:
                    {
                        phase = PHASE_LOST;

                        return;
                    }

                    case PHASE_LOST:
                    {
                        TextDialog.show(0, 1, texts[56].toCharArray(), texts[56].toCharArray(),
                            font, this, 1);

                        onLevelLost();

                        return;
                    }

                    // After 5 seconds of waiting, play starts; the select key can start it
                    // earlier.
                    case PHASE_READY:
                    {
                        if (lastSecond != System.currentTimeMillis() / 1000L)
                        {
                            lastSecond = System.currentTimeMillis() / 1000L;
                            waitSeconds++;

                            if (waitSeconds >= 5)
                            {
                                next = PHASE_PLAYING;

                                break;
                            }
                        }

                        return;
                    }

                    default:
                    {
                        return;
                    }
                }

                // Only phases 5 and 7 and a finished ready wait reach this point; every other case
                // returns.
                phase = next;
                waitSeconds = 0;

                return;
            }
            
            case STATE_RESULT:
            {
                return;
            }

            case STATE_MATCH_ANIM:
            {
                // Once the animation has ended: clear the selection, return to the board and
                // choose the next phase. No tiles left goes to 5 (win); a free pair continues play
                // with the cursor moved to a free tile; otherwise phase 7 (loss).
                switch (subStep)
                {
                    case 1:
                    {
                        selCol = -1;
                        selRow = -1;
                        selLayer = -1;
                        animStartMs = 0L;

                        gameState = STATE_GAME;

                        if (tilesLeft == 0)
                        {
                            phase = 5;

                            return;
                        }

                        if (hasFreePair())
                        {
                            placeCursorFree();

                            phase = PHASE_PLAYING;

                            return;
                        }

                        phase = 7;

                        return;
                    }
                }

                return;
            }

            case STATE_LEVEL_START:
            {
                switch (loadKind)
                {
                    case 0:
                    {
                        // With no earlier result the phase is left as it is; after a finished
                        // game, play resumes directly in PHASE_PLAYING.
                        if (resultCode == -1)
                        {
                            gameState = STATE_GAME;
                        }
                        else
                        {
                            gameState = STATE_GAME;
                            phase = PHASE_PLAYING;
                        }

                        gameStartMs = System.currentTimeMillis() - pausedMs;

                        break;
                    }
                }

                return;
            }

            case STATE_TITLE:
            {
                // The title screen times out after 5 s of update ticks.
                if (stateTicks > 5000)
                {
                    gameState = STATE_MENU;
                    phase = PHASE_PLAYING;
                }

                return;
            }
        }
    }

    private static void addLoadStep(int step)
    {
        // Records when the new step starts, so step 1 can time its 3 s hold from it.
        stepStart = frameClock;
        loadStep += step;
    }

    private void updateLoader()
    {
        switch (loadStep)
        {
            case 0:
            {
                loadSplashStage();

                addLoadStep(1);

                return;
            }

            case 1:
            {
                // Holds the splash for more than 3 s of game time and until it has been painted.
                if (backdropReady && (frameClock - stepStart) > 3000L)
                {
                    addLoadStep(1);

                    return;
                }

                break;
            }

            case 2:
            {
                if (backdropReady)
                {
                    addLoadStep(1);

                    return;
                }

                break;
            }

            // Step 3 frees the splash, loads the menu, logo and selector assets and the texts,
            // then opens screen 6 under the title state. stateTicks restarts for the 5 s title
            // timeout.
            case 3:
            {
                releaseSplash();
                loadMenuStage();
                loadLogoStage();
                loadSelectorStage();
                loadTexts();

                enterScreen((byte) 6, (byte) 1);
                stateTicks = 0;
                gameState = STATE_TITLE;

                break;
            }
        }
    }

    private void enterScreen(byte screen, byte flags)
    {
        // Screen 0 empties the back stack. Flag bit 2 pushes the current screen first, unless it
        // is the screen being entered; the new screen starts at its first row.
        if (screen == 0)
        {
            stackTop = -1;
        }

        if ((flags & (1 << 2)) == (1 << 2) && screenId != screen)
        {
            pushScreen();
        }

        scrollTop = footerSelected = selectedItem = 0;
        screenId = screen;

        loadMenuItems(screen);

        optionFlags = flags;

        layoutList();
    }

    private void popScreen()
    {
        // Unpacks the saved position: the byte 0x25 restores scrollTop 2 and selectedItem 5. The &
        // 0xFF keeps a high nibble of 8 or more from sign-extending.
        scrollTop = (scrollStack[stackTop] & 0xFF) >> 4;
        selectedItem = (scrollStack[stackTop]) & 0x0F;

        screenId = screenStack[stackTop];

        loadMenuItems(screenStack[stackTop]);

        optionFlags = optionStack[stackTop];

        layoutList();

        stackTop--;
    }

    private static void loadMenuItems(byte id)
    {
        String[] str = new String[screenItems[id].length];

        for (int i = 0; i < str.length; i++)
        {
            str[i] = texts[screenItems[id][i]];
        }

        currentItems = str;
        footerItems = null;

        if (id == 1 || id == 2)
        {
            footerItems = new String[2];

            footerItems[0] = texts[24];
            footerItems[1] = texts[25];
        }
    }

    private void layoutList()
    {
        int space;
        int reserved;

        // Space for rows: screen 0 sits below duelsImage, screen 1 keeps room for its footer
        // (selectorH), and the others keep 30 for the arrow bars.
        if (screenId == 0)
        {
            space = 128 - bottomBarH - duelsImage.getHeight();
            reserved = 30;
        }
        else if (screenId == 1)
        {
            space = 128 - bottomBarH - topBarH - 30;
            reserved = selectorH;
        }
        else
        {
            space = 128 - bottomBarH - topBarH;
            reserved = 30;
        }

        int available = (space - reserved - 0);
        int used;
        int header;
        int top;

        // For example, screen 7 with a 12-pixel selector: available = 128 - 15 - 15 - 30 = 68, and
        // 14-pixel rows give 4, capped at its 2 items. used = 2 * 14 - 2 = 26, so listTop = 15 +
        // 15 + ((68 - 26) >> 1) = 51.
        visibleRows = available / (selectorH + itemGap);

        if (visibleRows > currentItems.length)
        {
            visibleRows = currentItems.length;
        }

        if (screenId == 0)
        {
            used = visibleRows * (selectorH + itemGap);
            header = 0;
            top = duelsImage.getHeight();
        }
        else
        {
            if (screenId == 1)
            {
                used = visibleRows * (selectorH + itemGap);
                header = 0;
            }
            else
            {
                used = visibleRows * (selectorH + itemGap) - itemGap;
                header = 15;
            }
            top = topBarH;
        }

        listTop = header + top + ((available - used) >> 1);

        computeVisibleEnd();
    }

    private void pushScreen()
    {
        // The stack arrays hold ten entries, so at most ten pushes may be outstanding.
        stackTop++;
        screenStack[stackTop] = screenId;
        optionStack[stackTop] = optionFlags;
        // Pack scrollTop into the high nibble and selectedItem into the low one.
        scrollStack[stackTop] = ((byte) (scrollTop << 4));
        scrollStack[stackTop] = ((byte) (scrollStack[stackTop] | (selectedItem & 0x0F)));
    }

    private static void computeVisibleEnd()
    {
        // Last visible index = min(scrollTop + visibleRows, length) - 1, so scrollTop 1 with 4
        // rows and 6 items gives 4.
        visibleEnd = (scrollTop + visibleRows - 1 < currentItems.length ?
            scrollTop + visibleRows : currentItems.length) - 1;
    }

    private static void restartMusic(int id)
    {
        // Does nothing with sound off; otherwise restarts the track and stamps musicStartMs for
        // the 28 s check.
        if (Mid.soundOn)
        {
            SoundPlayer.getInstance().stop();
            SoundPlayer.getInstance().play(id);
            musicStartMs = System.currentTimeMillis();
        }
    }

    private void resetGame()
    {
        // Clears all per-level state before a board is loaded. placeholderCount must be 0 here so
        // that finalizeBoard records the new slot count.
        lastPairA[0] = -1;
        lastPairA[1] = -1;
        lastPairA[2] = -1;
        lastPairA[3] = -1;
        lastPairB[0] = -1;
        lastPairB[1] = -1;
        lastPairB[2] = -1;
        lastPairB[3] = -1;
        selCol = -1;
        selRow = -1;
        selLayer = -1;
        roundSecondsLeft = 16L;
        pairsRemoved = 0;
        tilesLeft = 0;
        curCol = -1;
        curRow = -1;
        curLayer = -1;
        placeholderCount = 0;
        revealCount = 0;
        score = 0;
        hintsUsed = 0;
        shufflesUsed = 0;
        pausesUsed = 0;
        hintActive = 0;
        pauseActive = 0;
        shuffleActive = 0;
        hintSeconds = 0;
        shuffleSeconds = 0;
        pauseSeconds = 0;
        numVidas = 3;
        timeBonus = false;
        noPowerBonus = 100;
    }

    private void loadBoard(byte[] data)
    {
        // Parse, then deal, then set the clock from the difficulty: 1 gives 7 minutes and 2 gives
        // 9. Difficulty 0 gives 5, or on screen 2 a length from the tile count; secondsLeft 59
        // makes a 5-minute level start at 5:59.
        parseBoard(data);

        dealBoard();

        if (levelDifficulty[selectedMode] == 1)
        {
            minutesLeft = 7L;
        }
        else if (levelDifficulty[selectedMode] == 2)
        {
            minutesLeft = 9L;
        }
        else
        {
            if (screenId == 2)
            {
                setDurationFromTileCount();

                return;
            }

            minutesLeft = 5L;
        }

        secondsLeft = 59L;
    }

    private void setDurationFromTileCount()
    {
        // Fewer than 60 tiles give 5 minutes, 60 to 79 give 7, and 80 or more give 9.
        if (60 <= tilesLeft && tilesLeft < 80)
        {
            minutesLeft = 7L;
        }
        else if (tilesLeft >= 80)
        {
            minutesLeft = 9L;
        }
        else
        {
            minutesLeft = 5L;
        }

        secondsLeft = 59L;
    }

    private void startLevel(int levelIndex)
    {
        // Order matters. Counters reset before parsing so that finalizeBoard sees placeholderCount
        // 0, the board is dealt before the cursor is placed and centred, and assets load last with
        // loading set so the bar shows.
        loading = true;
        gameState = STATE_LEVEL_START;
        loadKind = 0;

        resetGame();

        if (screenId == 1)
        {
            loadBoard(ResourceLoader.getInstance().loadBytes(levelFiles[levelIndex]));
        }

        placeCursorFree();

        centerCursorColumn();

        // The cursor then starts at the top-left cell of layer 0.
        curLayer = 0;
        curCol = 0;
        targetCol = 0;
        curRow = 0;
        targetRow = 0;

        loadBoardStage();
        listCursor = 0;
        loading = false;
    }

    private void parseBoard(byte[] data)
    {
        // Board file: two header bytes, then 5 x 10 x 14 big-endian shorts, one per cell in layer,
        // row and column order.
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        short value;

        try
        {
            dis.readByte();
            dis.readByte();

            for (int i = 0; i < 5; i++)
            {
                for (int row = 0; row < 10; row++)
                {
                    for (int j = 0; j < 14; j++)
                    {
                        value = dis.readShort();

                        // Screen 1 files keep the cell in the first byte of each pair. After the
                        // shift and the byte cast only value >> 8 survives, so 0x0300 gives 3;
                        // screen 2 files use the second byte.
                        if (screenId == 1)
                        {
                            board[i][row * 14 + j] = (byte) ((value << 8) | (value >> 8));
                        }
                        else if (screenId == 2)
                        {
                            board[i][row * 14 + j] = (byte) value;
                        }
                    }
                }
            }

            // Marks the tile bodies and counts the slots before the deck is built.
            finalizeBoard();
            dis.close();
        }
        catch (IOException ioe)
        {
            // On a read error the trace is printed and finalizeBoard is skipped; cells not yet
            // read keep their previous values.
            ioe.printStackTrace();
        }
    }

    // flowers and seasons each count as one matching type
    private static int normalizeTile(int index)
    {
        // For example, normalizeTile(40) and normalizeTile(39) both give 38, so those two tiles
        // match.
        if (38 <= index && index <= 41)
        {
            return 38;
        }

        if (34 <= index && index <= 37)
        {
            return 34;
        }

        return index;
    }

    private void handleTileTap()
    {
        // Only a tile that is free on one side and not under the layer above can be picked; trying
        // anything else drops the selection.
        if (isSideFree(curLayer, curRow, curCol) && !isBlockedTile(curLayer, curRow, curCol))
        {
            // With a selection: the same normalized type at another position scores and starts the
            // match animation, tapping the selected tile again deselects it, and a different type
            // moves the selection to the cursor.
            if (selCol != -1)
            {
                if (normalizeTile(board[curLayer][curRow * 14 + curCol] - 3) ==
                    normalizeTile(board[selLayer][selRow * 14 + selCol] - 3))
                {
                    if (curCol != selCol || curRow != selRow || curLayer != selLayer)
                    {
                        addScore(board[selLayer][selRow * 14 + selCol] - 3);

                        gameState = STATE_MATCH_ANIM;
                        subStep = 0;
                        animStartMs = 0L;

                        return;
                    }

                    selCol = -1;
                    selRow = -1;
                    selLayer = -1;
                }
                else
                {
                    selCol = curCol;
                    selRow = curRow;
                    selLayer = curLayer;
                }

                return;
            }

            // With no selection, an empty or placeholder cell is ignored.
            if (board[curLayer][curRow * 14 + curCol] < 3)
            {
                return;
            }

            selCol = curCol;
            selRow = curRow;
            selLayer = curLayer;
        }
        else
        {
            selCol = -1;
            selRow = -1;
            selLayer = -1;
        }
    }

    // searches rings of growing size around the cursor for a selectable tile
    private void placeCursorFree()
    {
        // -1 means no cursor yet, as after resetGame, so the search starts from 0.
        if (curRow == -1)
        {
            curRow = 0;
        }

        if (curCol == -1)
        {
            curCol = 0;
        }

        boolean found = false;

        // Ring i checks, in turn, a top edge on row curRow - i, a right edge on column curCol + 2
        // + 2i, a bottom edge on row curRow + 2 + 2i and a left edge on column curCol - i. The
        // first tile that exists, is not fully overlapped and is not under the layer above becomes
        // the cursor; after 14 rings the cursor is left as is.
        for (int i = 0; i < 14 && !found; i++)
        {
            for (int j = 0; j < 2 + (i * 2) && !found; j++)
            {
                for (int layer = 0; layer < 5; layer++)
                {
                    if (!isTileAt(layer, curRow - i, curCol + j - i))
                    {
                        continue;
                    }

                    if (isCovered(layer, curRow - i, curCol + j - i))
                    {
                        continue;
                    }

                    if (isBlockedTile(layer, curRow - i, curCol + j - i))
                    {
                        continue;
                    }

                    curLayer = layer;
                    curCol = curCol + j - i;
                    curRow = curRow - i;
                    targetCol = curCol;
                    targetRow = curRow;
                    found = true;

                    break;
                }
            }

            if (found)
            {
                return;
            }

            for (int j = 0; j < 2 + (i * 2) && !found; j++)
            {
                for (int layer = 0; layer < 5; layer++)
                {
                    if (isTileAt(layer, curRow - i + j, curCol + 2 + (i * 2)))
                    {
                        if (!isCovered(layer, curRow - i + j, curCol + 2 + (i * 2)))
                        {
                            if (!isBlockedTile(layer, curRow - i + j, curCol + 2 + (i * 2)))
                            {
                                curLayer = layer;
                                curCol = curCol + 2 + (i * 2);
                                curRow = curRow - i + j;
                                targetCol = curCol;
                                targetRow = curRow;
                                found = true;
                            }
                        }
                    }
                }
            }

            if (found)
            {
                return;
            }

            for (int j = 0; j < 2 + (i * 2) && !found; j++)
            {
                for (int layer = 0; layer < 5; layer++)
                {
                    if (isTileAt(layer, curRow + (2 + (i * 2)), curCol + (2 + (i * 2)) - j))
                    {
                        if (!isCovered(layer, curRow + (2 + (i * 2)), curCol + (2 + (i * 2)) - j))
                        {
                            if (!isBlockedTile(layer, curRow + (2 + (i * 2)), curCol + (2 + (i * 2)) - j))
                            {
                                curLayer = layer;
                                curCol = curCol + (2 + (i * 2)) - j;
                                curRow = curRow + (2 + (i * 2));
                                targetCol = curCol;
                                targetRow = curRow;
                                found = true;
                            }
                        }
                    }
                }
            }

            if (found)
            {
                return;
            }

            for (int j = 0; j < 2 + (i * 2) && !found; j++)
            {
                for (int layer = 0; layer < 5; layer++)
                {
                    if (isTileAt(layer, curRow + (2 + (i * 2)) - j, curCol - i))
                    {
                        if (!isCovered(layer, curRow + (2 + (i * 2)) - j, curCol - i))
                        {
                            if (!isBlockedTile(layer, curRow + (2 + (i * 2)) - j, curCol - i))
                            {
                                curLayer = layer;
                                curCol -= i;
                                curRow = curRow + (2 + (i * 2)) - j;
                                targetCol = curCol;
                                targetRow = curRow;
                                found = true;
                            }
                        }
                    }
                }
            }

            if (found)
            {
                return;
            }
        }
    }

    private boolean hasFreePair()
    {
        // Reports whether two free tiles share a normalized type, scanning from the top layer down
        // and stopping at the first repeat. Free follows the tap rule: nothing in the layer above
        // over the 2x2 footprint, and a clear side unless the tile is in column 0, 1 or 12.
        boolean[] types = new boolean[42];
        boolean found = false;
        int cell, below;

        for (int i = 4; i >= 0 && !found; i--)
        {
            for (int j = 0; j < 9 && !found; j++)
            {
                for (int k = 0; k < 13 && !found; k++)
                {
                    cell = j * 14 + k;
                    below = (j + 1) * 14 + k;

                    if (board[i][cell] < 3)
                    {
                        continue;
                    }

                    if (i != 4)
                    {
                        if (board[i + 1][cell] != 0 || board[i + 1][cell + 1] != 0 ||
                            board[i + 1][below] != 0 || board[i + 1][below + 1] != 0)
                        {
                            continue;
                        }
                    }

                    // Cell k - 1 is the right half of a tile at k - 2, and cell k + 2 is the left
                    // half of a tile at k + 2. A side is clear when both rows of one of these
                    // columns are empty.
                    if (k >= 2 && k < 12 &&
                        (board[i][cell + 2] != 0 || board[i][below + 2] != 0) &&
                        (board[i][cell - 1] != 0 || board[i][below - 1] != 0))
                    {
                        continue;
                    }

                    int index = normalizeTile(board[i][cell] - 3);

                    if (!types[index])
                    {
                        types[index] = true;
                    }
                    else
                    {
                        found = true;
                    }
                }
            }
        }

        return found;
    }

    private void clearTile(int i, int j, int k)
    {
        // Zeroes the whole 2x2 footprint, including the three body cells, so side and overlap
        // checks see the space as empty.
        board[i][j * 14 + k] = 0;
        board[i][j * 14 + k + 1] = 0;
        board[i][(j + 1) * 14 + k] = 0;
        board[i][(j + 1) * 14 + k + 1] = 0;

        // In rounds mode each removed tile restarts the 16 s clock.
        if (gameMode == MODE_ROUNDS)
        {
            roundSecondsLeft = 16L;
        }
    }

    private boolean isBlockedTile(int i, int j, int k)
    {
        int cell, below;

        // A tile is held down when any of the four cells over its footprint in the next layer is
        // non-zero, including the body cell of a tile offset by one. Row 9, column 13 and the top
        // layer are never blocked.
        if (k >= 13 || j >= 9)
        {
            return false;
        }

        if (i >= 4)
        {
            return false;
        }

        cell = j * 14 + k;
        below = (j + 1) * 14 + k;

        if (board[i + 1][cell] != 0 || board[i + 1][cell + 1] != 0 ||
            board[i + 1][below] != 0 || board[i + 1][below + 1] != 0)
        {
            return true;
        }

        return false;
    }

    private boolean isTileAt(int i, int j, int k)
    {
        // True only for an in-grid tile origin. The layer index is not range-checked, so callers
        // pass 0 to 4.
        if (j < 0 || j > 9)
        {
            return false;
        }

        if (k < 0 || k > 13)
        {
            return false;
        }

        if (board[i][j * 14 + k] < 3)
        {
            return false;
        }

        return true;
    }

    private boolean isCovered(int i, int j, int k)
    {
        // True when tile origins in the layer above sit at all four diagonal neighbours (row ± 1,
        // column ± 1), which together overlap the whole tile; paintTiles skips such tiles. Edge
        // cells and the top layer are never covered.
        if (i >= 4)
        {
            return false;
        }

        if (k <= 0 || k >= 14)
        {
            return false;
        }

        if (j <= 0 || j >= 10)
        {
            return false;
        }

        return isTileAt(i + 1, j - 1, k - 1) &&
            isTileAt(i + 1, j + 1, k - 1) &&
            isTileAt(i + 1, j - 1, k + 1) &&
            isTileAt(i + 1, j + 1, k + 1);
    }

    private boolean isSideFree(int i, int j, int k)
    {
        try
        {
            // Columns 0, 1 and 12 or more count as free. Otherwise the tile is free when both rows
            // two columns to the right are empty, or both rows one column to the left are. An
            // index past the layer's 140 cells, as for row 9, throws and is caught, so the tile
            // counts as not free.
            if (k < 2 || k >= 12)
            {
                return true;
            }

            if (board[i][j * 14 + k + 2] == 0 && board[i][(j + 1) * 14 + k + 2] == 0 ||
                board[i][j * 14 + k - 1] == 0 && board[i][(j + 1) * 14 + k - 1] == 0)
            {
                return true;
            }
        }
        catch (Exception e)
        {
        }

        return false;
    }

    private void applyMove()
    {
        // Called on every animation frame from frame 3 on. Once the selected origin is cleared
        // this returns early, so the pair is removed and counted only once.
        if (selRow == -1 || board[selLayer][selRow * 14 + selCol] == 0)
        {
            return;
        }

        // Saves both tiles as column, row, layer and cell value before they are cleared.
        lastPairA[0] = (short) curCol;
        lastPairA[1] = (short) curRow;
        lastPairA[2] = (short) curLayer;
        lastPairA[3] = board[curLayer][curRow * 14 + curCol];

        lastPairB[0] = (short) selCol;
        lastPairB[1] = (short) selRow;
        lastPairB[2] = (short) selLayer;
        lastPairB[3] = board[selLayer][selRow * 14 + selCol];

        clearTile(curLayer, curRow, curCol);
        clearTile(selLayer, selRow, selCol);
        pairsRemoved++;
        tilesLeft = tilesLeft - 2;
    }

    // horizontal board offset from the highest layer used in the first column
    private void centerCursorColumn()
    {
        // Finds the highest layer with a tile origin in column 0, stopping early at layer 4. It
        // then centres the 98-pixel grid (14 columns of 7) in 122 px, allowing 3 px per layer of
        // that stack. Top layer 0 gives boardX (24 >> 1) + 3 - 1 = 14, layer 2 gives (18 >> 1) + 3
        // + 6 - 1 = 17, and no tile in column 0 (-1) gives 12.
        int topFound = -1;

        for (int j = 0; j < 10; j++)
        {
            if (topFound == 4)
            {
                break;
            }

            for (int i = 4; i >= 0 && i > topFound; i--)
            {
                if (board[i][j * 14] >= 3)
                {
                    topFound = i;
                }
            }
        }

        boardX = ((122 - (98 + 3 * topFound)) >> 1) + 3 + 3 * topFound - 1;
    }

    private boolean moveToFree(int i, int j, int k)
    {
        // The target is a body cell of some tile. Try the origins to its left, above and
        // above-left, and move the cursor to the first that is a tile unless it already is the
        // cursor; only the first existing candidate is considered.
        if (isTileAt(i, j, k - 1))
        {
            if (j != curRow || k - 1 != curCol)
            {
                curRow = j;
                curCol = k - 1;
                curLayer = i;

                return true;
            }
        }
        else if (isTileAt(i, j - 1, k))
        {
            if (curRow != j - 1 || curCol != k)
            {
                curRow = j - 1;
                curCol = k;
                curLayer = i;
                return true;
            }
        }
        else if (isTileAt(i, j - 1, k - 1))
        {
            if (curRow != j - 1 || curCol != k - 1)
            {
                curRow = j - 1;
                curCol = k - 1;
                curLayer = i;
                return true;
            }
        }

        return false;
    }

    private void moveDown(boolean recursive)
    {
        // A key press stores the old cursor for the ghost outline, then steps the target one row
        // down, wrapping from 9 to 0.
        if (!recursive)
        {
            prevCol = curCol;
            prevRow = curRow;
        }

        targetRow = (targetRow < 9 ? targetRow + 1 : 0);

        // If no tile is found, the key-press call steps once more. If that cell is also empty at
        // the cursor layer, the cursor moves onto the empty cell, so one press moves at most two
        // rows.
        if (findCursorTile())
        {
            return;
        }

        if (!recursive)
        {
            moveDown(true);

            if (board[curLayer][targetRow * 14 + targetCol] == 0)
            {
                curCol = targetCol;
                curRow = targetRow;
            }
        }
        else
        {
            // In the recursive step, an empty cell drops the cursor layer to 0.
            if (board[curLayer][targetRow * 14 + targetCol] == 0)
            {
                curLayer = 0;
            }
        }
    }

    private void moveUp(boolean recursive)
    {
        // Same scheme as moveDown, stepping up and wrapping from 0 to 9.
        if (!recursive)
        {
            prevCol = curCol;
            prevRow = curRow;
        }

        targetRow = (targetRow > 0 ? targetRow - 1 : 9);

        if (findCursorTile())
        {
            return;
        }

        if (!recursive)
        {
            moveUp(true);

            if (board[curLayer][targetRow * 14 + targetCol] == 0)
            {
                curCol = targetCol;
                curRow = targetRow;
            }
        }
        else
        {
            if (board[curLayer][targetRow * 14 + targetCol] == 0)
            {
                curLayer = 0;
            }
        }
    }

    private void moveRight(boolean recursive)
    {
        // Same scheme as moveDown, stepping right and wrapping from 13 to 0.
        if (!recursive)
        {
            prevCol = curCol;
            prevRow = curRow;
        }

        targetCol = (targetCol < 13 ? targetCol + 1 : 0);

        if (findCursorTile())
        {
            return;
        }

        if (!recursive)
        {
            moveRight(true);

            if (board[curLayer][targetRow * 14 + targetCol] == 0)
            {
                curCol = targetCol;
                curRow = targetRow;
            }
        }
        else
        {
            if (board[curLayer][targetRow * 14 + targetCol] == 0)
            {
                curLayer = 0;
            }
        }
    }

    private void moveLeft(boolean recursive)
    {
        // Same scheme as moveDown, stepping left and wrapping from 0 to 13.
        if (!recursive)
        {
            prevCol = curCol;
            prevRow = curRow;
        }

        targetCol = (targetCol > 0 ? targetCol - 1 : 13);

        if (findCursorTile())
        {
            return;
        }

        if (!recursive)
        {
            moveLeft(true);

            if (board[curLayer][targetRow * 14 + targetCol] == 0)
            {
                curCol = targetCol;
                curRow = targetRow;
            }
        }
        else
        {
            if (board[curLayer][targetRow * 14 + targetCol] == 0)
            {
                curLayer = 0;
            }
        }
    }

    private boolean findCursorTile()
    {
        // Looks down the target cell from layer 4. A body cell (2) hands off to moveToFree and
        // ends the search, and empty and placeholder cells are passed over. The first origin
        // becomes the cursor unless it already is; the result says whether the cursor moved.
        for (int i = 4; i >= 0; i--)
        {
            if (board[i][targetRow * 14 + targetCol] == 2)
            {
                if (moveToFree(i, targetRow, targetCol))
                {
                    return true;
                }

                break;
            }

            if (board[i][targetRow * 14 + targetCol] < 3)
            {
                continue;
            }

            if (curRow == targetRow && curCol == targetCol && curLayer == i)
            {
                break;
            }

            curRow = targetRow;
            curCol = targetCol;
            curLayer = i;

            return true;
        }

        return false;
    }

    private void onLevelWon()
    {
        // Marks the level done for the mode played, saves, and swaps board assets for menu assets.
        // The result screen stays until a select key calls onResultDismiss.
        resultCode = PHASE_WON;
        gameState = STATE_RESULT;

        if (gameMode == MODE_TIMED)
        {
            doneClassic[selectedLoadIndex] = true;
        }
        else if (gameMode == MODE_ROUNDS)
        {
            doneRounds[selectedLoadIndex] = true;
        }

        Mid.saveProgress();
        releaseBoardImages();
        loadSelectorStage();
    }

    private void onLevelLost()
    {
        // A loss skips the result table, goes straight to screen 0 and resets the mode to timed.
        resultCode = PHASE_LOST;
        gameState = STATE_MENU;

        enterScreen((byte) 0, (byte) 1);
        releaseBoardImages();
        loadSelectorStage();
        gameMode = MODE_TIMED;
    }

    private void onResultDismiss()
    {
        // After a win the level list opens with flag bits 0 and 1; after a loss screen 0 opens.
        // With no result the key is ignored.
        if (resultCode == PHASE_WON)
        {
            resultCode = PHASE_WON;
            gameState = STATE_MENU;

            enterScreen((byte) 1, (byte) 3);
        }
        else if (resultCode == PHASE_LOST)
        {
            resultCode = PHASE_LOST;
            gameState = STATE_MENU;

            enterScreen((byte) 0, (byte) 3);
        }
        else
        {
            return;
        }

        releaseBoardImages();
        loadSelectorStage();
        gameMode = MODE_TIMED;
    }

    private void useHint()
    {
        // A power can be used again once its timer is 0 or at its full length. Any use clears
        // noPowerBonus.
        if (hintSeconds > 0 && hintSeconds < hintDuration)
        {
            return;
        }

        hintsUsed++;
        hintSeconds = hintDuration;
        findHintPair();
        noPowerBonus = 0;
    }

    private void useShuffle()
    {
        if (shuffleSeconds > 0 && shuffleSeconds < shuffleDuration)
        {
            return;
        }

        shufflesUsed++;
        shuffleSeconds = shuffleDuration;
        reshuffleBoard();

        noPowerBonus = 0;
    }

    private void usePause()
    {
        if (pauseSeconds > 0 && pauseSeconds < pauseDuration)
        {
            return;
        }

        pausesUsed++;
        pauseSeconds = pauseDuration;

        // Only the pause power sets its active flag here; hint and shuffle set theirs in
        // findHintPair and reshuffleBoard.
        pauseActive = 1;
        noPowerBonus = 0;
    }

    private void findHintPair()
    {
        // For each normalized type, keeps the first free tile as found flag, column, row and
        // layer. The second free tile of a type becomes hintTileA and the first becomes hintTileB,
        // with the same free rules and scan order as hasFreePair. hintActive is set whether or not
        // a pair was found.
        byte[][] firstFree = new byte[42][4];
        boolean found;
        int cell, below;

        for (int i = 0; i < 42; i++)
        {
            firstFree[i][0] = 0;
            firstFree[i][1] = 0;
            firstFree[i][2] = 0;
            firstFree[i][3] = 0;
        }

        found = false;

        for (int i = 4; i >= 0 && !found; i--)
        {
            for (int j = 0; j < 9 && !found; j++)
            {
                for (int k = 0; k < 13 && !found; k++)
                {
                    cell = j * 14 + k;
                    below = (j + 1) * 14 + k;

                    if (board[i][cell] < tileOffset)
                    {
                        continue;
                    }

                    if (i != 4)
                    {
                        if (board[i + 1][cell] != 0 || board[i + 1][cell + 1] != 0 ||
                            board[i + 1][below] != 0 || board[i + 1][below + 1] != 0)
                        {
                            continue;
                        }
                    }

                    if (k >= 2 && k < 12 &&
                        (board[i][cell + 2] != 0 || board[i][below + 2] != 0) &&
                        (board[i][cell - 1] != 0 || board[i][below - 1] != 0))
                    {
                        continue;
                    }

                    int tileNum = normalizeTile(board[i][cell] - tileOffset);

                    if (firstFree[tileNum][0] == 0)
                    {
                        firstFree[tileNum][0] = 1;
                        firstFree[tileNum][1] = (byte) k;
                        firstFree[tileNum][2] = (byte) j;
                        firstFree[tileNum][3] = (byte) i;
                    }
                    else
                    {
                        hintTileA[3] = (byte) i;
                        hintTileA[2] = (byte) j;
                        hintTileA[1] = (byte) k;
                        hintTileB[3] = firstFree[tileNum][3];
                        hintTileB[2] = firstFree[tileNum][2];
                        hintTileB[1] = firstFree[tileNum][1];

                        found = true;
                    }
                }
            }
        }

        hintActive = 1;
    }

    private int countPairs()
    {
        // Counts disjoint free pairs. A type's flag is cleared once it pairs, so three free tiles
        // of one type count 1 and four count 2.
        boolean[] types = new boolean[42];
        int count = 0;
        int cell, below;

        for (int i = 0; i < 42; i++)
        {
            types[i] = false;
        }

        for (int i = 4; i >= 0; i--)
        {
            for (int j = 0; j < 9; j++)
            {
                for (int k = 0; k < 13; k++)
                {
                    cell = j * 14 + k;
                    below = (j + 1) * 14 + k;

                    if (board[i][cell] < tileOffset)
                    {
                        continue;
                    }

                    if (i != 4)
                    {
                        if (board[i + 1][cell] != 0 || board[i + 1][cell + 1] != 0 ||
                            board[i + 1][below] != 0 || board[i + 1][below + 1] != 0)
                        {
                            continue;
                        }
                    }

                    if (k >= 2 && k < 12 &&
                        (board[i][cell + 2] != 0 || board[i][below + 2] != 0) &&
                        (board[i][cell - 1] != 0 || board[i][below - 1] != 0))
                    {
                        continue;
                    }

                    int type = normalizeTile(board[i][cell] - tileOffset);

                    if (!types[type])
                    {
                        types[type] = true;
                    }
                    else
                    {
                        types[type] = false;
                        count++;
                    }
                }
            }
        }

        return count;
    }

    private void reshuffleBoard()
    {
        // Turns every tile origin in rows 0 to 8 back into a placeholder and tallies its exact
        // type, not normalized. It then refills the same slots with those tiles in random order
        // and sets shuffleActive.
        byte[] tileCounts = new byte[42];
        Vector remaining = new Vector();

        for (int i = 0; i < 42; i++)
        {
            tileCounts[i] = 0;
        }

        for (int i = 4; i >= 0; i--)
        {
            for (int j = 0; j < 23; j++)
            {
                for (int k = j > 10 ? j - 10 : 0; (j - k) >= 0 && k < 13; k++)
                {
                    if ((j - k) < 0 || k < 0 || (j - k) >= 9 || k >= 14)
                    {
                        continue;
                    }

                    if (board[i][(j - k) * 14 + k] < tileOffset)
                    {
                        continue;
                    }

                    tileCounts[board[i][(j - k) * 14 + k] - tileOffset]++;

                    board[i][(j - k) * 14 + k] = 1;
                }
            }
        }

        // Distinct types become [type, copies] entries. Picking an entry uniformly makes each
        // remaining type equally likely, whatever its count.
        for (int i = 0; i < 42; i++)
        {
            if (tileCounts[i] > 0)
            {
                byte[] entry = new byte[2];

                entry[0] = (byte) i;
                entry[1] = tileCounts[i];

                remaining.addElement(entry);
            }
        }

        for (int i = 4; i >= 0; i--)
        {
            for (int j = 0; j < 23; j++)
            {
                for (int k = j > 10 ? j - 10 : 0; (j - k) >= 0 && k < 13; k++)
                {
                    if ((j - k) < 0 || k < 0 || (j - k) >= 9 || k >= 14)
                    {
                        continue;
                    }

                    if (board[i][(j - k) * 14 + k] != 1)
                    {
                        continue;
                    }

                    // randomBelow can be negative because % keeps the sign of nextInt; Math.abs
                    // maps it into 0 to size - 1.
                    int index = Math.abs(randomBelow(remaining.size()));
                    byte[] entry = (byte[]) remaining.elementAt(index);

                    board[i][(j - k) * 14 + k] = (byte) (entry[0] + tileOffset);

                    entry[1]--;

                    if (entry[1] <= 0){
                        remaining.removeElementAt(index);
                    }
                }
            }
        }

        // If no free pair results, reshuffle again, up to 50 nested attempts; reshuffleDepth
        // returns to 0 for the next use.
        if (countPairs() == 0 && ++reshuffleDepth < 50){
            reshuffleBoard();
        }
        reshuffleDepth = 0;
        countPairs();
        shuffleActive = 1;
    }

    public final void keyPressed(int keyCode)
    {
        // Key events are only queued here; pollKeys handles them during updateGame.
        keys.keyPressed(keyCode);
    }

    public final void keyReleased(int keyCode)
    {
        keys.keyReleased(keyCode);
    }

    private void pollKeys()
    {
        if (keys == null)
        {
            return;
        }

        // Drains every queued event. Type 0 is a press, checked against cheatCode and then
        // dispatched by state; type 1 is a release. Setting eventType to -100 after handling marks
        // the event consumed, and other types skip that step.
        while (keys.hasEvents)
        {
            char key = keys.nextKey();

            switch (keys.eventType)
            {
                case 0:
                {
                    checkCheat(key);
                    handleKeyChar(key);

                    break;
                }

                case 1:
                {
                    handleKeyRelease(key);

                    break;
                }

                default:
                {
                    continue;
                }
            }

            keys.eventType = -100;
        }
    }

    private void handleKeyRelease(char c)
    {
        // A release matters only in play, where it clears the hold flags.
        switch (gameState)
        {
            case STATE_MENU:
            {
                return;
            }

            case STATE_GAME:
            {
                releaseHold(c);

                break;
            }
        }
    }

    private static void releaseHold(char c)
    {
        // Control characters '\3' to '\6' are the directions left, right, up and down, matching
        // the game keys.
        switch (c)
        {
            case '\3':
            {
                holdLeft = false;

                return;
            }

            case '\4':
            {
                holdRight = false;

                return;
            }

            case '\5':
            {
                holdUp = false;

                return;
            }

            case '\6':
            {
                holdDown = false;

                break;
            }
        }
    }

    private void handleKeyChar(char c)
    {
        switch (gameState)
        {
            case STATE_SPLASH:
            {
                return;
            }

            case STATE_MENU:
            case STATE_PAUSE:
            {
                handleMenuKey(c);

                return;
            }

            case STATE_GAME:
            {
                handleGameKey(c);

                return;
            }

            case STATE_RESULT:
            {
                handleResultKey(c);

                break;
            }

            case STATE_TITLE:
            {
                handleTitleKey(c);

                return;
            }
        }
    }

    private static void handleTitleKey(char c)
    {
        // '\0', '\2' and '5' are the select keys throughout.
        switch (c)
        {
            case '\0':
            case '\2':
            case '5':
            {
                gameState = STATE_MENU;
                phase = PHASE_PLAYING;

                break;
            }
        }
    }

    private void handleMenuKey(char c)
    {
        // On screens with a footer, left and right pick the mode and set gameMode at once, then
        // fall through to the list handling below.
        if (footerItems != null)
        {
            switch (c)
            {
                case '\3':
                case '4':
                {
                    footerSelected = footerSelected - 1 >= 0 ? footerSelected - 1 : 0;
                    gameMode = MODE_TIMED;

                    break;
                }

                case '\4':
                case '6':
                {
                    footerSelected = footerSelected + 1 < footerItems.length ? footerSelected + 1 :
                        footerItems.length - 1;

                    gameMode = MODE_ROUNDS;

                    break;
                }
            }
        }

        switch (c)
        {
            case '\0':
            case '\2':
            case '5':
            {
                // chooseItem handles the level screens itself; other screens dispatch on the label
                // text.
                if (chooseItem(selectedItem))
                {
                    return;
                }

                activateMenuItem(currentItems[selectedItem]);

                break;
            }

            // Back pops a pushed screen in the main menus, first resetting the mode to timed on
            // the level screens. It does nothing in the pause menu.
            case '\1':
            {
                switch (gameState)
                {
                    case STATE_MENU:
                    {
                        if (stackTop >= 0)
                        {
                            if (screenId == 2 || screenId == 1)
                            {
                                gameMode = MODE_TIMED;
                            }

                            popScreen();
                        }

                        break;
                    }
                }

                return;
            }

            case '\3':
            case '4':
            {
                return;
            }

            case '\4':
            case '6':
            {
                return;
            }

            case '\5':
            case '2':
            {
                // Up moves the selection and scrolls one row when it reaches the top visible row.
                selectedItem = selectedItem - 1 >= 0 ? selectedItem - 1 : 0;

                if (selectedItem <= scrollTop)
                {
                    scrollTop = scrollTop - 1 >= 0 ? scrollTop - 1 : 0;
                    computeVisibleEnd();

                    return;
                }
                
                break;
            }

            case '\6':
            case '8':
            {
                // Down scrolls once the selection reaches visibleEnd while rows remain below;
                // scrollTop is capped at length - visibleRows.
                selectedItem = selectedItem + 1 < currentItems.length ? selectedItem + 1 :
                    currentItems.length - 1;

                if (selectedItem >= visibleEnd && currentItems.length > (visibleEnd + 1))
                {
                    scrollTop = scrollTop + 1 < (currentItems.length - visibleRows) ? scrollTop + 1 :
                        currentItems.length - visibleRows;

                    computeVisibleEnd();
                    
                    return;
                }
                
                break;
            }
        }
    }

    private boolean chooseItem(int index)
    {
        // Screen 1 stops the music, takes the mode from the footer and starts the chosen level for
        // indices under 15. Apart from screens 1 and 2, only screen 13 returns true; every other
        // screen falls through to activateMenuItem.
        if (screenId == 1)
        {
            SoundPlayer.getInstance().stop();

            gameMode = footerSelected;

            selectedLoadIndex = (byte) index;

            if (index < 15)
            {
                selectLevel(index);
            }
            else
            {
                gameMode = MODE_TIMED;

                enterScreen((byte) 2, (byte) 5);
            }

            return true;
        }

        if (screenId == 2)
        {
            // Screen 2 starts a level only while the footer is shown and its lock entry differs
            // from Mid.lockedMarker.
            if (!hideFooter && !levelLocks[index].equals(Mid.lockedMarker))
            {
                selectLevel(index);
            }

            return true;
        }

        if (screenId == 12 || screenId != 13)
        {
            return false;
        }

        return true;
    }

    private void selectLevel(int index)
    {
        selectedMode = (byte) index;

        startLevel(selectedMode);
    }

    private void activateMenuItem(String label)
    {
        // Choosing a high-score row does nothing.
        if (screenId == 5)
        {
            return;
        }

        short id = -1;

        // Maps the label back to its text id; if two ids share the same text, the first one wins.
        for (int i = 0; i < screenItems[screenId].length; i++)
        {
            if (texts[screenItems[screenId][i]].equals(label))
            {
                id = screenItems[screenId][i];

                break;
            }
        }

        if (id != -1)
        {
            switch (id)
            {
                case 15:
                {
                    showModeSelect();

                    return;
                }

                case 17:
                {
                    enterScreen((byte) 4, (byte) 5);

                    return;
                }

                case 18:
                {
                    enterScreen((byte) 8, (byte) 5);

                    return;
                }

                case 20:
                {
                    // With buying enabled, a two-choice dialog either runs openBuyUrl or returns
                    // to screen 0, and any exception on that path also returns to screen 0.
                    // Otherwise a notice is shown before screen 0 reopens.
                    if (Mid.buyEnabled)
                    {
                        try
                        {
                            inDialog = true;

                            int dialogResult = TextDialog.show(1, 1,
                                texts[53].toCharArray(),
                                texts[20].toCharArray(),
                                font, this, 2);

                            if (dialogResult == 1)
                            {
                                openBuyUrl();
                            }
                            else
                            {
                                enterScreen((byte) 0, (byte) 1);
                            }
                        }
                        catch (Exception e)
                        {
                            enterScreen((byte) 0, (byte) 1);
                        }

                        inDialog = false;

                        return;
                    }

                    inDialog = true;

                    TextDialog.show(0, 1, texts[54].toCharArray(),
                        texts[20].toCharArray(), font, this, 4);

                    inDialog = false;

                    enterScreen((byte) 0, (byte) 1);

                    return;
                }

                case 21:
                {
                    showSettings();

                    return;
                }

                case 22:
                {
                    showAbout();

                    return;
                }

                case 23:
                {
                    confirmQuit();

                    return;
                }

                // With a save, id 24 leads to screen 3. Without one it enters the level-start
                // state in the deal phase, with an up move and holdUp set.
                case 24:
                {
                    if (hasSave())
                    {
                        enterScreen((byte) 3, (byte) 5);

                        return;
                    }

                    gameState = STATE_LEVEL_START;
                    phase = PHASE_DEALING;
                    moveUp(false);
                    holdUp = true;

                    return;
                }

                case 26:
                {
                    return;
                }

                case 27:
                {
                    return;
                }

                // From the pause menu, screen 6 opens without pushing the pause menu onto the back
                // stack.
                case 29:
                {
                    if (gameState == STATE_PAUSE)
                    {
                        enterScreen((byte) 6, (byte) 1);

                        return;
                    }

                    enterScreen((byte) 6, (byte) 5);

                    return;
                }

                case 30:
                {
                    enterScreen((byte) 5, (byte) 5);

                    return;
                }

                // Ids 31 and 32 switch sound on and off, then leave the screen.
                case 31:
                {
                    soundOn();

                    return;
                }

                case 32:
                {
                    soundOff();

                    return;
                }

                case 33:
                {
                    return;
                }

                case 34:
                {
                    return;
                }

                case 41:
                {
                    showHelp();

                    return;
                }

                case 42:
                {
                    showLegal();

                    return;
                }

                case 47:
                {
                    enterGameplay();

                    return;
                }

                case 48:
                {
                    confirmRestart();

                    break;
                }
            }
        }
    }

    private void confirmRestart()
    {
        // On confirmation, menu assets replace board assets and screen 0 opens; otherwise nothing
        // changes.
        int r = TextDialog.show(1, 1, texts[55].toCharArray(),
            texts[23].toCharArray(), font, this, 3);

        if (r == 1)
        {
            releaseBoardImages();
            loadSelectorStage();

            gameState = STATE_MENU;
            enterScreen((byte) 0, (byte) 1);
        }
    }

    private static void enterGameplay()
    {
        gameState = STATE_GAME;
    }

    private void confirmQuit()
    {
        // Confirming clears running, which ends runLoop after its current pass; otherwise screen 0
        // is reopened.
        inDialog = true;
        font.setStyle(1);

        int r = TextDialog.show(1, 1, texts[55].toCharArray(),
            texts[23].toCharArray(), font, this, 3);

        inDialog = false;

        if (r == 1)
        {
            running = false;

            return;
        }

        enterScreen((byte) 0, (byte) 1);
    }

    private void showAbout()
    {
        inDialog = true;
        TextDialog.show(0, 1, new StringBuffer().append(texts[45]).append("\n\nV.").append(Mid.version).append("\n\n").append(texts[46]).toString().toCharArray(),
            texts[22].toCharArray(), font, this, 4);
        inDialog = false;
    }

    private void showLegal()
    {
        TextDialog.show(0, 1, texts[44].toCharArray(), texts[42].toCharArray(), font, this, 4);
    }

    private void showHelp()
    {
        TextDialog.show(0, 1, texts[43].toCharArray(), texts[41].toCharArray(), font, this, 4);
    }

    private void showSettings()
    {
        enterScreen((byte) 7, (byte) 5);
    }

    private void showModeSelect()
    {
        enterScreen((byte) 1, (byte) 5);
    }

    private void soundOff()
    {
        // After switching, return to the pause menu if paused; otherwise pop back, or open screen
        // 0 if the stack is empty.
        Mid.soundOn = false;

        SoundPlayer.getInstance().stop();

        if (gameState == STATE_PAUSE)
        {
            enterScreen((byte) 14, (byte) 1);

            return;
        }

        if (stackTop >= 0)
        {
            popScreen();

            return;
        }

        enterScreen((byte) 0, (byte) 1);
    }

    private void soundOn()
    {
        Mid.soundOn = true;

        if (gameState == STATE_PAUSE)
        {
            enterScreen((byte) 14, (byte) 1);

            return;
        }

        if (stackTop >= 0)
        {
            popScreen();

            return;
        }

        enterScreen((byte) 0, (byte) 1);
    }

    private void handleGameKey(char c)
    {
        // Select taps the cursor tile during play and ends the ready wait early, and back opens
        // the pause menu. Directions move the cursor and set the hold flag used for auto-repeat.
        // '#', '*' and '0' use the shuffle, hint and pause powers when not already active.
        switch (c)
        {
            case '\0':
            case '\2':
            case '5':
            {
                switch (gameState)
                {
                    case STATE_GAME:
                    {
                        switch (phase)
                        {
                            case PHASE_PLAYING:
                            {
                                handleTileTap();

                                // With a hint showing, the tile palette is set to 1 after the tap;
                                // paintTiles resets it after each tile.
                                if (hintActive == 1)
                                {
                                    spriteTiles.setPalette(1);
                                }

                                return;
                            }

                            case PHASE_READY:
                            {
                                gameState = STATE_GAME;
                                phase = PHASE_PLAYING;

                                return;
                            }

                            default:
                            {
                                return;
                            }
                        }
                    }
                }

                return;
            }

            case '\1':
            {
                switch (gameState)
                {
                    case STATE_GAME:
                    {
                        if (phase == PHASE_PLAYING)
                        {
                            gameState = STATE_PAUSE;
                            openPauseMenu();
                            listCursor = 0;
                        }

                        break;
                    }
                }

                return;
            }

            case '\3':
            case '4':
            {
                switch (gameState)
                {
                    case STATE_GAME:
                    {
                        if (phase == PHASE_PLAYING)
                        {
                            moveLeft(false);

                            holdLeft = true;
                        }

                        break;
                    }
                }

                return;
            }

            case '\4':
            case '6':
            {
                switch (gameState)
                {
                    case STATE_GAME:
                    {
                        if (phase == PHASE_PLAYING)
                        {
                            moveRight(false);

                            holdRight = true;
                        }

                        break;
                    }
                }

                return;
            }

            case '\5':
            case '2':
            {
                switch (gameState)
                {
                    case STATE_MENU:
                    case STATE_LEVEL_START:
                    {
                        listCursor--;
                        listCursor = listCursor == -1 ? 0 : listCursor;

                        if (listCursor <= currentItems.length - 1 - (visibleMenuRows - 1) && listOffset > 0 &&
                            listCursor - listOffset == 0)
                        {
                            listOffset--;
                        }

                        break;
                    }

                    case STATE_GAME:
                    {
                        if (phase == PHASE_PLAYING)
                        {
                            moveUp(false);

                            holdUp = true;

                            return;
                        }

                        break;
                    }
                }

                return;
            }

            case '\6':
            case '8':
            {
                switch (gameState)
                {
                    case STATE_MENU:
                    case STATE_LEVEL_START:
                    {
                        listCursor++;
                        listCursor = listCursor == currentItems.length ? currentItems.length - 1 : listCursor;

                        if (listCursor >= visibleMenuRows - 1 &&
                            listOffset < currentItems.length - 1 - (visibleMenuRows - 1) &&
                            listCursor - listOffset == visibleMenuRows - 1)
                        {
                            listOffset++;
                        }

                        break;
                    }

                    case STATE_GAME:
                    {
                        if (phase == PHASE_PLAYING)
                        {
                            moveDown(false);

                            holdDown = true;

                            return;
                        }

                        break;
                    }
                }

                return;
            }

            case '#':
            {
                switch (gameState)
                {
                    case STATE_GAME:
                    {
                        if (shuffleActive == 0)
                        {
                            useShuffle();
                        }

                        break;
                    }
                }

                return;
            }

            case '*':
            {
                switch (gameState)
                {
                    case STATE_GAME:
                    {
                        if (hintActive == 0)
                        {
                            useHint();
                        }

                        break;
                    }
                }

                return;
            }

            case '0':
            {
                switch (gameState)
                {
                    case STATE_GAME:
                    {
                        if (pauseActive == 0)
                        {
                            usePause();
                        }

                        break;
                    }
                }

                return;
            }

            case '1':
            {
                // Once cheatEnabled is set, '1' jumps to phase 5 (the win path), '7' to phase 7
                // (the loss path) and '9' sets the clock to 0:05.
                if (cheatEnabled)
                {
                    phase = 5;

                    return;
                }

                break;
            }

            case '7':
            {
                if (cheatEnabled)
                {
                    phase = 7;

                    return;
                }

                break;
            }

            case '9':
            {
                if (cheatEnabled)
                {
                    lastSecond = System.currentTimeMillis() / 1000L;
                    secondsLeft = 5L;
                    minutesLeft = 0L;
                }

                break;
            }
        }
    }

    private void handleResultKey(char c)
    {
        switch (c)
        {
            case '\0':
            case '\2':
            case '5':
            {
                onResultDismiss();

                break;
            }
        }
    }

    private void checkCheat(char c)
    {
        // A mismatch restarts at index 0 without retesting the key. After '9' and '7', a second
        // '9' fails against '1' and does not count as a new start.
        if (cheatEnabled)
        {
            return;
        }

        if (c == cheatCode[cheatIndex])
        {
            cheatIndex++;

            if (cheatIndex == cheatCode.length)
            {
                cheatEnabled = true;
            }
            else
            {
                return;
            }
        }

        cheatIndex = 0;
    }

    public final void runLoop()
    {
        // Fixed-step loop: frame time builds up in frameDebt, and each 80 ms of it runs one
        // updateGame. A repaint follows only if an update ran, and because frameDelta caps a pass
        // at 160 ms while the carried remainder stays under 80, at most two updates run per pass
        // (160 + 79 = 239).
        keys.reset();
        lastFrameMs = System.currentTimeMillis();
        frameDebt = 0;
        running = true;

        while (running)
        {
            frameDirty = false;

            frameDebt += frameDelta();

            while (frameDebt >= 80 && running)
            {
                frameDirty = true;
                updateGame();
                frameDebt -= 80;
            }

            if (frameDirty)
            {
                repaint();
                serviceRepaints();
            }

            try
            {
                // A short sleep gives the CPU back between passes.
                Thread.sleep(5L);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }

        keys.reset();
    }

    public static long frameDelta()
    {
        // Returns the ms since the previous call, capped at 160, and adds the uncapped time to
        // totalMs. A gap over 2 s also calls pauseGame.
        long currentTime = System.currentTimeMillis();
        long elapsed = currentTime - lastFrameMs;

        lastFrameMs = currentTime;
        totalMs += elapsed;

        if (elapsed > 2000L)
        {
            pauseGame();
        }

        if (elapsed < 160L)
        {
            return elapsed;
        }

        return 160L;
    }

    private void shuffleDeck()
    {
        // Chooses pairCount distinct groups at random, then lists them in another random order as
        // deck entries of four copies each. Types 34 to 37 and 38 to 41 each count as one group,
        // leaving 36 groups, and pairCount must not exceed that for the probes to find an unused
        // group.
        int tile;
        boolean[] usedTiles = new boolean[42];

        int probe;
        int s;

        for (int i = 0; i < pairCount; i++)
        {
            // Random start in 0 to 41 from the sign-folded remainder; linear probing steps
            // forward, wrapping at 42, to the next unused type.
            s = random.nextInt() % 42;
            probe = s < 0 ? s * -1 : s;

            while (usedTiles[probe])
            {
                probe = (probe + 1) % 42;
            }

            usedTiles[tile = probe] = true;

            if (38 <= tile && tile <= 41)
            {
                for (int j = 38; j <= 41; j++)
                {
                    usedTiles[j] = true;
                }
            }

            if (34 <= tile && tile <= 37)
            {
                for (int j = 34; j <= 37; j++)
                {
                    usedTiles[j] = true;
                }
            }
        }

        deck = new Vector(pairCount);

        for (int i = 0; i < pairCount; i++)
        {
            // Second pass: probe from a random start to a chosen type and unmark it, or its whole
            // group, so each chosen group enters the deck once.
            s = random.nextInt() % 42;
            probe = s < 0 ? s * -1 : s;

            while (!usedTiles[probe])
            {
                probe = (probe + 1) % 42;
            }

            if (38 <= probe && probe <= 41)
            {
                tile = 38;
                for (int j = 38; j <= 41; j++)
                {
                    usedTiles[j] = false;
                }
            }
            else if (34 <= probe && probe <= 37)
            {
                tile = 34;
                for (int j = 34; j <= 37; j++)
                {
                    usedTiles[j] = false;
                }
            }
            else
            {
                usedTiles[tile = probe] = false;
            }

            // tile type in the upper bits, remaining copies (4) in the lower three
            deck.addElement(new Short((short) ((tile << 3) + 4)));
        }

        // Every deck entry supplies four tiles, and the preset tiles from the file are added to
        // the count.
        tilesLeft = pairCount * 4 + presetTileCount;
    }

    private short drawTile()
    {
        // Takes a random deck entry and returns one copy's type, decrementing its count and
        // removing the entry at 0. Groups 34 and 38 return a different member per copy: the entry
        // (38 << 3) + 4 = 308 yields 41, then 40, 39 and 38. An ordinary type such as 5, stored as
        // 44, yields 5 four times.
        short tile, count;

        int index;
        int slot;

        // nextInt % size lies in -(size - 1) to size - 1, and negating negatives gives a valid
        // slot.
        slot = ((index = random.nextInt() % deck.size()) < 0) ? index * -1 : index;

        tile = ((Short) deck.elementAt(slot)).shortValue();

        count = (short) (tile & 7);

        tile = (short) (((tile >> 3) != 38 && ((tile >> 3) != 34)) ?
            (tile >> 3) : ((tile >> 3) + (count - 1)));

        count = (short) (count - 1);

        if (count > 0)
        {
            deck.setElementAt(new Short((short) (((Short) deck.elementAt(slot)).
                shortValue() - 1)), slot);
        }
        else
        {
            deck.removeElementAt(slot);
        }

        return tile;
    }

    private void dealBoard()
    {
        // Fills every placeholder (1) in rows 0 to 8 with a drawn type plus 3, scanning from the
        // top layer down.
        shuffleDeck();

        for (int layer = 4; layer >= 0; layer--)
        {
            for (int diag = 0; diag < 23; diag++)
            {
                for (int j = (diag > 10 ? diag - 10 : 0); (diag - j) >= 0 && j < 13; j++)
                {
                    if ((diag - j) >= 0 && j >= 0 && (diag - j) < 9 && j < 14)
                    {
                        if (board[layer][(diag - j) * 14 + j] == 1)
                        {
                            board[layer][(diag - j) * 14 + j] = (byte) (drawTile() + 3);
                        }
                    }
                }
            }
        }
    }

    private void finalizeBoard()
    {
        // Each origin, placeholder or preset, in rows 0 to 8 and columns 0 to 12 gets its right,
        // lower and lower-right cells marked 2, so the tile fills 2x2 cells. Placeholders are
        // counted once per reset: 36 slots give pairCount 9, that is nine groups of four.
        int count = 0;
        presetTileCount = 0;

        for (int layer = 0; layer < 5; layer++)
        {
            for (int row = 0; row < 9; row++)
            {
                for (int j = 0; j < 13; j++)
                {
                    if (board[layer][row * 14 + j] == 1 || board[layer][row * 14 + j] >= 3)
                    {
                        if (board[layer][row * 14 + j] == 1)
                        {
                            count++;
                        }
                        else if (board[layer][row * 14 + j] >= 3)
                        {
                            presetTileCount++;
                        }

                        // A neighbouring cell written here loses whatever value it held.
                        board[layer][(row + 1) * 14 + j] = 2;
                        board[layer][(row + 1) * 14 + j + 1] = 2;
                        board[layer][row * 14 + j + 1] = 2;
                    }
                }
            }
        }

        if (placeholderCount == 0)
        {
            placeholderCount = count;
            pairCount = count / 4;
        }
    }

    public static String[] splitString(String src, char token)
    {
        // Splits on every occurrence of token, turning empty pieces into null: "a,,b" gives {"a",
        // null, "b"} and "" gives {null}.
        Vector chunks = new Vector();

        int i, j;

        i = 0;

        j = src.indexOf(token);

        while (j >= 0)
        {
            String s = src.substring(i, j);

            if (s.equals(""))
            {
                s = null;
            }

            chunks.addElement(s);

            i = j + 1;

            j = src.indexOf(token, i);
        }

        String s = src.substring(i, src.length());

        if (s.equals(""))
        {
            s = null;
        }

        chunks.addElement(s);

        String[] parts = new String[chunks.size()];

        for (int k = 0; k < parts.length; k++)
        {
            parts[k] = ((String) chunks.elementAt(k));
        }

        return parts;
    }

    private static void openBuyUrl() throws Exception
    {
        // Mid.buyData holds a three-digit decimal length followed by hex bytes. Both are written
        // out with fixed trailing fields, passed through Mid.scramble and Mid.encode, and appended
        // as the dat parameter to Mid.buyUrl; after the platform request, the loop is stopped.
        int appLength = Integer.parseInt(Mid.buyData.substring(0, 3));
        byte[] data = hexToBytes(Mid.buyData.substring(3));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(out);

        dos.writeShort(appLength);
        dos.write(data);
        dos.write(0x88);
        dos.write(0x01);
        dos.writeInt(1001);

        String encoded = Mid.encode(Mid.scramble(out.toByteArray()), false);

        ((MIDlet) Mid.midlet).platformRequest(new StringBuffer().
            append(Mid.buyUrl).
            append("?dat=").
            append(encoded).
            toString());

        running = false;
    }

    private static byte[] hexToBytes(String hex)
    {
        // Each pair of hex digits becomes one byte, so "0AFF" gives {10, -1}; an odd final digit
        // is ignored.
        byte[] out = new byte[hex.length() / 2];

        for (int i = 0; i < out.length; i++)
        {
            int pos = i * 2;
            out[i] = (byte) Integer.parseInt(hex.substring(pos, pos + 2), 16);
        }

        return out;
    }

    private int randomBelow(int n)
    {
        // The result lies in -(n - 1) to n - 1, and callers take the absolute value; n of 0 throws
        // ArithmeticException.
        int r = random.nextInt();

        return r % n;
    }

    // scoring group of a tile type, -1 when out of range
    private static int tileGroup(int type)
    {
        // Groups 0 to 2 are three runs of nine ranked types, 3 and 4 cover three and four types,
        // and 5 and 6 are the two four-member groups that normalizeTile merges.
        if (type >= 0 && type <= 8)
        {
            return 0;
        }

        if (type >= 9 && type <= 17)
        {
            return 1;
        }

        if (type >= 18 && type <= 26)
        {
            return 2;
        }

        if (type >= 27 && type <= 29)
        {
            return 3;
        }

        if (type >= 30 && type <= 33)
        {
            return 4;
        }

        if (type >= 34 && type <= 37)
        {
            return 5;
        }

        if (type >= 38 && type <= 41)
        {
            return 6;
        }

        return -1;
    }

    private void addScore(int type)
    {
        // Scores one matched pair from the selected tile's type and the group of the previous
        // match.
        int group = tileGroup(type);
        int groupPrev = tileGroup(previousTile);
        int points = 0;

        previousTile = type;

        // Matching the previous group raises the combo, up to 4; any other group restarts it at 1.
        if (group == groupPrev)
        {
            comboCount++;

            if (comboCount > 4)
            {
                comboCount = 4;
            }
        }
        else
        {
            comboCount = 1;
        }

        // Ranked groups earn rank × combo × 2, where rank is the type minus the group start plus
        // 1, so type 12 (rank 4) at combo 3 earns 24. The other groups earn 10, plus 100 at combo
        // 4.
        switch (group)
        {
            case 0:
            {
                points += (type + 1 - 0) * (comboCount) * 2;

                break;
            }

            case 1:
            {
                points += (type + 1 - 9) * (comboCount) * 2;

                break;
            }

            case 2:
            {
                points += (type + 1 - 18) * (comboCount) * 2;

                break;
            }

            case 3:
            {
                points += 10;

                break;
            }

            case 4:
            {
                points += 10;

                break;
            }

            case 5:
            {
                points += 10;

                break;
            }

            case 6:
            {
                points += 10;

                break;
            }

            default:
            {
                break;
            }
        }

        if ((group == 3 || group == 4 || group == 5 || group == 6) && comboCount == 4)
        {
            points += 100;
        }

        lastPoints = points;

        // Rounds mode: the fourth consecutive same-group match adds 100 straight to score and
        // resets the streak. lastPoints then reads 100 and does not include the regular points
        // added below.
        if (gameMode == MODE_ROUNDS)
        {
            if (roundStreak == 0)
            {
                roundStreak++;
            }
            else if (group != groupPrev)
            {
                roundStreak = 1;
            }
            else
            {
                roundStreak++;

                if (roundStreak >= 4)
                {
                    lastPoints = 100;
                    score += lastPoints;
                    roundStreak = 0;
                }
            }
        }

        // Timed mode re-evaluates the time bonus at each match. It holds only while the minutes
        // left exceed 4, 6 or 7 for difficulty 0, 1 or 2, so on a 5:59 start only matches in the
        // first minute keep it.
        if (gameMode == MODE_TIMED)
        {
            if (phase == PHASE_PLAYING)
            {
                if (levelDifficulty[selectedMode] == 0)
                {
                    timeBonus = minutesLeft > 4L;
                }
                else if (levelDifficulty[selectedMode] == 1)
                {
                    timeBonus = minutesLeft > 6L;
                }
                else if (levelDifficulty[selectedMode] == 2)
                {
                    timeBonus = minutesLeft > 7L;
                }
                else
                {
                    timeBonus = false;
                }
            }
        }

        score += points;
    }
}
