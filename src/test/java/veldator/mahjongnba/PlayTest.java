/*
 * Plays levels through the keys and, where a test needs a known position, writes tiles straight
 * into the canvas's board. Each layer is a byte array with rows 14 cells apart; a tile covers two
 * by two cells, its top-left cell holding its type plus 3 and the other three holding 2. The
 * helpers find a free matching pair by their own reading of the rules and steer the cursor onto
 * it, and every test leaves the game at the main menu.
 */
package veldator.mahjongnba;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static veldator.mahjongnba.Emu.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class PlayTest
{
    private GameCanvas game;

    @Before
    public void atMainMenu()
    {
        boot();
        waitFor("the main menu", Emu::atMainMenu);
        game = Mid.canvas;
    }

    @Test
    public void classicPairScoresAndTimerCountsDown()
    {
        startLevel("Torres", false);
        assertEquals(36, game.tilesLeft);
        assertEquals(5, game.minutesLeft);
        // Total seconds at the start; the wait below passes once at least two seconds have gone,
        // e.g. from 300 it passes at 298.
        long seconds = game.minutesLeft * 60 + game.secondsLeft;

        removeFreePair();
        assertEquals(34, game.tilesLeft);
        assertTrue(game.score > 0);
        waitFor("the timer", () -> game.minutesLeft * 60 + game.secondsLeft < seconds - 1);
        quitLevel();
    }

    @Test
    public void roundsGiveSixteenSecondsAPairAndThreeLives()
    {
        startLevel("Jaula", true);
        assertEquals(GameCanvas.MODE_ROUNDS, GameCanvas.gameMode);
        assertEquals(56, game.tilesLeft);

        // The round timer first runs below 15, so the check after the pair shows that the pair put
        // time back.
        waitFor("the round timer", () -> game.roundSecondsLeft < 15);
        removeFreePair();
        assertTrue(game.roundSecondsLeft >= 15);

        // Without another pair the round runs out and costs one of three lives; the round timer
        // then starts again from 15 or more.
        waitFor("a life lost", () -> GameCanvas.numVidas == 2);
        assertTrue(game.roundSecondsLeft >= 15);
        quitLevel();
    }

    @Test
    public void powerUpsAreChargedOnTheResults()
    {
        startLevel("Torres", false);

        press('*');
        assertEquals(1, GameCanvas.hintActive);
        int[] a = {game.hintTileA[3], game.hintTileA[2], game.hintTileA[1]};
        int[] b = {game.hintTileB[3], game.hintTileB[2], game.hintTileB[1]};
        assertTrue(free(a) && free(b) && !Arrays.equals(a, b));
        assertEquals(kind(a), kind(b));

        int[] before = tiles();
        press('#');
        assertEquals(1, GameCanvas.shuffleActive);
        // tiles() counts each type, so equal counts show the shuffle moved tiles without adding or
        // losing any.
        assertArrayEquals("a shuffle keeps the tiles", before, tiles());

        press('0');
        assertEquals(1, GameCanvas.pauseActive);
        long seconds = game.secondsLeft;
        sleep(2100);
        assertEquals("the timer stands", seconds, game.secondsLeft);

        cheat('1');
        waitFor("the win dialog", () -> GameCanvas.dialog != null);
        press(FIRE);
        waitFor("the results", () -> GameCanvas.gameState == RESULT);
        assertEquals(1, GameCanvas.hintsUsed);
        assertEquals(1, GameCanvas.shufflesUsed);
        assertEquals(1, GameCanvas.pausesUsed);
        assertEquals(0, game.noPowerBonus);
        press(FIRE, SOFT_RIGHT);
    }

    @Test
    public void hintLightsAFreePairOfOneKind()
    {
        startLevel("Torres", false);
        clearBoard();

        // a pair of the first kind, and a flower beside a season, which don't match
        put(0, 0, 0, 0);
        put(0, 0, 12, 0);
        // Row 4 keeps the flower and season apart from the pair; columns 0 and 12 lie on the
        // edges, where free counts a side as open.
        put(0, 4, 0, 36);
        put(0, 4, 12, 38);

        press('*');
        int[][] lit = {{game.hintTileA[2], game.hintTileA[1]}, {game.hintTileB[2], game.hintTileB[1]}};
        Arrays.sort(lit, (x, y) -> x[1] - y[1]);
        assertArrayEquals(new int[][] {{0, 0}, {0, 12}}, lit);
        quitLevel();
    }

    @Test
    public void sameSuitPairsClimbTheComboAndFourInRoundsPayTheStreak()
    {
        startLevel("Torres", true);
        clearBoard();
        GameCanvas.previousTile = -1;

        for (int i = 0; i < 4; i++)
        {
            // Pairs of types 9 to 12 go on rows 0, 2, 4 and 6; removeFreePair takes the first free
            // pair in layer, row, column order, so they are removed in that order.
            put(0, i * 2, 0, 9 + i);
            put(0, i * 2, 12, 9 + i);
        }

        // a fifth pair, so that the board is not cleared and the level not won
        put(0, 8, 0, 30);
        put(0, 8, 12, 30);

        int[] scores = new int[4];

        for (int i = 0; i < 4; i++)
        {
            removeFreePair();
            // Running totals: the gains are 2, 8, 18 and 132.
            scores[i] = game.score;
        }

        // bamboo 1 to 4 at combo 1 to 4, then 100 for the fourth pair in a row
        assertArrayEquals(new int[] {2, 10, 28, 160}, scores);
        quitLevel();
    }

    @Test
    public void shuffleWithNoPairToMakeGoesOn()
    {
        startLevel("Torres", false);
        clearBoard();
        // The second tile lies on the first, so only the top one is free and no pair can be made;
        // the shuffle must still run and keep both tiles of type 5.
        put(0, 0, 0, 5);
        put(1, 0, 0, 5);

        press('#');
        assertEquals(1, GameCanvas.shuffleActive);
        assertEquals(2, tiles()[5]);
        quitLevel();
    }

    @Test
    public void pauseMenuResumesAndQuitsToMainMenu()
    {
        startLevel("Torres", false);

        press(SOFT_RIGHT);
        assertEquals(PAUSE, GameCanvas.gameState);
        assertEquals(14, GameCanvas.screenId);
        choose("Resume");
        assertEquals(GAME, GameCanvas.gameState);

        quitLevel();
    }

    @Test
    public void wonLevelIsTickedAndTimeOutLoses()
    {
        startLevel("Gemelos", false);
        assertEquals(72, game.tilesLeft);
        assertEquals(9, game.minutesLeft);
        cheat('1');
        waitFor("the win dialog", () -> GameCanvas.dialog != null);
        press(FIRE);
        waitFor("the results", () -> GameCanvas.gameState == RESULT);
        // Fire on the results opens the level list, screen 1, where Gemelos's flag, index 3, is
        // set; the right soft key returns to the main menu for the next startLevel.
        press(FIRE);
        assertEquals(1, GameCanvas.screenId);
        assertTrue(GameCanvas.doneClassic[3]);
        press(SOFT_RIGHT);

        startLevel("Cifras", false);
        assertEquals(72, game.tilesLeft);
        // With five seconds left and no pair made, the timer runs out; fire on the lose dialog
        // goes straight to the main menu.
        cheat('9');
        waitFor("the lose dialog", () -> GameCanvas.dialog != null);
        assertEquals(0, game.minutesLeft * 60 + game.secondsLeft);
        press(FIRE);
        waitFor("the main menu", Emu::atMainMenu);
    }

    private void quitLevel()
    {
        press(SOFT_RIGHT);
        choose("Quit level");
        waitFor("the question", () -> GameCanvas.dialog != null);
        press(FIRE);
        waitFor("the main menu", Emu::atMainMenu);
    }

    // a free pair found by the rules, the cursor moved onto each by the arrows, each selected by fire
    private void removeFreePair()
    {
        int tiles = game.tilesLeft;
        int[] first = null;
        int[] second = null;

        List<int[]> all = allTiles();

        for (int[] tile : all)
        {
            for (int[] other : all)
            {
                // The first==null test keeps the first pair found in scan order; Arrays.equals
                // keeps a tile from pairing with itself.
                if (first == null && free(tile) && free(other) && !Arrays.equals(tile, other) && kind(tile) == kind(other))
                {
                    first = tile;
                    second = other;
                }
            }
        }

        assertNotNull("a free pair", first);
        select(first);
        select(second);
        waitFor("the pair removed", () -> game.tilesLeft == tiles - 2 && GameCanvas.gameState == GAME);
    }

    private void select(int[] tile)
    {
        // Presses down until the target row is the tile's, then right; while the column is still
        // wrong, every twelfth press goes right instead, so the cursor is not held to one column.
        // After at most 300 presses the position is asserted.
        for (int i = 0; i < 300 && (game.curLayer != tile[0] || game.curRow != tile[1] || game.curCol != tile[2]); i++)
        {
            press(game.targetRow == tile[1] || (game.targetCol != tile[2] && i % 12 == 11) ? RIGHT : DOWN);
        }

        assertArrayEquals(tile, new int[] {game.curLayer, game.curRow, game.curCol});
        press(FIRE);
    }

    private List<int[]> allTiles()
    {
        List<int[]> tiles = new ArrayList<int[]>();

        // Only cells of 3 or more are a tile's top-left, so each tile is listed once as {layer,
        // row, column}; the 2s of its other cells are skipped.
        for (int layer = 0; layer < 5; layer++)
        {
            for (int row = 0; row < 9; row++)
            {
                for (int col = 0; col < 13; col++)
                {
                    if (game.board[layer][row * 14 + col] >= 3)
                    {
                        tiles.add(new int[] {layer, row, col});
                    }
                }
            }
        }

        return tiles;
    }

    // nothing lies on it, and its left or its right side is open
    private boolean free(int[] t)
    {
        byte[][] b = game.board;
        int cell = t[1] * 14 + t[2];

        // A tile below layer 4 is covered if any of the four cells over its two by two area is
        // filled.
        if (t[0] < 4 && (b[t[0] + 1][cell] | b[t[0] + 1][cell + 1] | b[t[0] + 1][cell + 14] | b[t[0] + 1][cell + 15]) != 0)
        {
            return false;
        }

        // Columns under 2 or from 12 count as open edges; otherwise the left side checks column
        // minus 1 in both rows and the right side column plus 2, e.g. row 0, column 4: cells 3 and
        // 17, or 6 and 20.
        return t[2] < 2 || t[2] >= 12 || (b[t[0]][cell - 1] | b[t[0]][cell + 13]) == 0 || (b[t[0]][cell + 2] | b[t[0]][cell + 16]) == 0;
    }

    // flowers match flowers, seasons match seasons
    private int kind(int[] t)
    {
        int type = game.board[t[0]][t[1] * 14 + t[2]] - 3;

        return type >= 38 ? 38 : type >= 34 ? 34 : type;
    }

    private int[] tiles()
    {
        int[] count = new int[42];

        for (int[] t : allTiles())
        {
            count[game.board[t[0]][t[1] * 14 + t[2]] - 3]++;
        }

        return count;
    }

    private void clearBoard()
    {
        for (byte[] layer : game.board)
        {
            Arrays.fill(layer, (byte) 0);
        }
    }

    private void put(int layer, int row, int col, int type)
    {
        // E.g. row 4, column 12, type 38: cell 68 gets 41 and cells 69, 82 and 83 get 2.
        game.board[layer][row * 14 + col] = (byte) (type + 3);
        game.board[layer][row * 14 + col + 1] = 2;
        game.board[layer][row * 14 + col + 14] = 2;
        game.board[layer][row * 14 + col + 15] = 2;
    }
}
