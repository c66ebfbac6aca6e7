/*
 * Checks the Connect Four Board. Pieces are dropped by player number and column, and getCells is
 * read as [row][column] with row 5 at the bottom. getWinner gives the player with four in a row,
 * DRAW on a full board, or null while play goes on, and undo takes drops back one at a time.
 */
package com.dalnevik.henrik.boardgames.rules;

import static org.junit.Assert.*;

import com.dalnevik.henrik.boardgames.Helpclasses.Board;
import com.dalnevik.henrik.boardgames.Helpclasses.Winner;
import org.junit.Test;

public class Connect4BoardTest {

    /**
     * Reads the arguments two at a time as (player, column) and drops them in that order; e.g.
     * drops(1, 3, 2, 4) puts player 1 in column 3 and then player 2 in column 4.
     */
    private static Board drops(int... playerColumnPairs) {
        Board board = new Board();
        for (int i = 0; i < playerColumnPairs.length; i += 2) {
            board.dropPiece(playerColumnPairs[i], playerColumnPairs[i + 1]);
        }
        return board;
    }

    @Test
    public void piecesStackFromTheBottomAndAFullColumnIsRefused() {
        Board board = new Board();
        for (int i = 0; i < 6; i++) {
            assertTrue(board.canDrop(3));
            // Six drops alternate players 1 and 2 in column 3: the first, player 1, lands on row 5
            // and the sixth, player 2, on row 0, leaving the column full.
            board.dropPiece(i % 2 + 1, 3);
        }
        assertEquals(Integer.valueOf(1), board.getCells()[5][3]);
        assertEquals(Integer.valueOf(2), board.getCells()[0][3]);
        assertFalse(board.canDrop(3));
        // Columns outside 0 to 6 are refused as well as full ones.
        assertFalse(board.canDrop(7));
        assertFalse(board.canDrop(-1));
    }

    @Test
    public void fourInEachDirectionWinsAtTheEdges() {
        assertEquals(Winner.PLAYER1, drops(1, 3, 1, 4, 1, 5, 1, 6).getWinner());
        assertEquals(Winner.PLAYER2, drops(2, 0, 2, 0, 2, 0, 2, 0).getWinner());
        // rising diagonal from (5,3) to (2,6)
        assertEquals(Winner.PLAYER1, drops(1, 3, 2, 4, 1, 4, 2, 5, 2, 5, 1, 5, 2, 6, 2, 6, 2, 6, 1, 6).getWinner());
        // falling diagonal from (2,0) to (5,3)
        assertEquals(Winner.PLAYER2, drops(1, 0, 1, 0, 1, 0, 2, 0, 1, 1, 1, 1, 2, 1, 1, 2, 2, 2, 2, 3).getWinner());
        // Three for player 1 and a single piece for player 2 is no win and, with the board far
        // from full, no draw either, so the result is null.
        assertNull(drops(1, 0, 1, 1, 1, 2, 2, 3).getWinner());
    }

    @Test
    public void aFullBoardWithoutFourIsADraw() {
        Board board = new Board();
        // every column 1,1,2,2,1,1 from the bottom but the middle one, which is inverted
        int[][] pattern = {{1, 1, 2, 2, 1, 1}, {2, 2, 1, 1, 2, 2}};
        // Every column stacks 1,1,2,2,1,1 from the bottom, so no column holds four alike. Each row
        // is uniform except column 3, and every window of four adjacent columns (0-3, 1-4, 2-5,
        // 3-6) includes column 3, so no row holds four alike.
        for (int col = 0; col < 7; col++) {
            int[] p = pattern[col == 3 ? 1 : 0];
            for (int i = 0; i < 6; i++) {
                board.dropPiece(p[i], col);
            }
        }
        // 42 = 7 columns times 6 rows.
        assertEquals(42, board.countPieces());
        assertEquals(Winner.DRAW, board.getWinner());
    }

    @Test
    public void undoTakesBackTheLastDrop() {
        Board board = drops(1, 2, 2, 2);
        // Each undo removes the newest drop; once none are left it returns false.
        assertTrue(board.undo());
        assertEquals(1, board.countInColumn(2));
        assertTrue(board.undo());
        assertFalse(board.undo());

        // Undoing the winning drop opens the game again.
        Board won = drops(1, 0, 1, 0, 1, 0, 1, 0);
        assertEquals(Winner.PLAYER1, won.getWinner());
        assertTrue(won.undo());
        assertNull(won.getWinner());
    }
}
