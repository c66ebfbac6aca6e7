/*
 * Checks five in a row on the 12x12 GameBoard and on the computer player's Board with its
 * BoardAnalyzer. GameBoard.placeMark takes mark, row and column; getWinner reports the winner, and
 * pushHistory records the states that undo steps back through. The ai Board's placeMark takes x,
 * then y, then a flag for the side, and bestMove returns {y, x}.
 */
package com.dalnevik.henrik.boardgames.rules;

import static org.junit.Assert.*;

import com.dalnevik.henrik.boardgames.Helpclasses.Winner;
import com.dalnevik.henrik.boardgames.Tictactoe.GameBoard;
import com.dalnevik.henrik.boardgames.Tictactoe.ai.Board;
import com.dalnevik.henrik.boardgames.Tictactoe.ai.BoardAnalyzer;
import org.junit.Test;

public class FiveInARowTest {

    /** Plays mark at each (row, column) pair in turn on a fresh board. */
    private static GameBoard play(int mark, int[][] cells) {
        GameBoard board = new GameBoard();
        for (int[] cell : cells) {
            board.placeMark(mark, cell[0], cell[1]);
        }
        return board;
    }

    @Test
    public void fiveInEveryDirectionWinsUpToTheEdges() {
        // Each line ends on an edge, row or column 0 or 11, so the check must reach the last index
        // in each direction.
        assertEquals(Winner.PLAYER1, play(1, new int[][]{{11, 7}, {11, 8}, {11, 9}, {11, 10}, {11, 11}}).getWinner());
        assertEquals(Winner.PLAYER2, play(2, new int[][]{{7, 0}, {8, 0}, {9, 0}, {10, 0}, {11, 0}}).getWinner());
        assertEquals(Winner.PLAYER1, play(1, new int[][]{{7, 7}, {8, 8}, {9, 9}, {10, 10}, {11, 11}}).getWinner());
        assertEquals(Winner.PLAYER2, play(2, new int[][]{{4, 0}, {3, 1}, {2, 2}, {1, 3}, {0, 4}}).getWinner());
        assertEquals(Winner.PLAYER1, play(1, new int[][]{{11, 0}, {10, 1}, {9, 2}, {8, 3}, {7, 4}}).getWinner());
    }

    @Test
    public void fourOrABrokenRowIsNoWin() {
        assertNull(play(1, new int[][]{{0, 0}, {0, 1}, {0, 2}, {0, 3}}).getWinner());
        // A gap at column 4 splits five marks into four and one.
        assertNull(play(1, new int[][]{{0, 0}, {0, 1}, {0, 2}, {0, 3}, {0, 5}}).getWinner());
        // The marks run from the end of row 0 onto the start of row 1; they are consecutive only
        // in reading order, so they must not count.
        assertNull(play(1, new int[][]{{0, 11}, {1, 0}, {1, 1}, {1, 2}, {1, 3}}).getWinner());
    }

    @Test
    public void undoRestoresTheBoardAndTheTurn() {
        GameBoard board = new GameBoard();
        board.placeMark(1, 5, 5);
        board.pushHistory();
        board.placeMark(2, 5, 6);
        board.pushHistory();
        // The first undo drops the latest record and returns to the position after the first mark,
        // with one move made and player 2 to play; the second returns to the empty start.
        assertTrue(board.undo());
        assertEquals(1, board.getMoveCount());
        assertEquals(Integer.valueOf(0), board.getBoard()[5][6]);
        assertEquals(2, board.getCurrentPlayer());
        assertTrue(board.undo());
        assertEquals(0, board.getMoveCount());
        assertFalse(board.undo());
    }

    @Test
    public void theComputerTakesAWinAndBlocksAnOpenFour() {
        Board board = new Board(12);
        for (int c = 3; c < 7; c++) {
            board.placeMark(c, 4, false);
        }
        // The four false marks on y = 4, x 3 to 6, can become five at x = 2 or x = 7, and either
        // answer passes.
        board.placeMark(0, 0, true);
        int[] move = new BoardAnalyzer(board).bestMove(2);
        assertEquals(4, move[0]);
        assertTrue(move[1] == 2 || move[1] == 7);

        Board defend = new Board(12);
        for (int r = 2; r < 6; r++) {
            defend.placeMark(8, r, true);
        }
        // The four true marks at x = 8, y 2 to 5, are closed at y = 1 by a false mark, so only y =
        // 6 extends them, and bestMove must pick {6, 8}.
        defend.placeMark(8, 1, false);
        defend.placeMark(0, 11, false);
        int[] block = new BoardAnalyzer(defend).bestMove(2);
        assertArrayEquals(new int[]{6, 8}, block);
    }

    @Test
    public void candidateMovesTouchAMark() {
        Board board = new Board(12);
        assertTrue(board.getCandidateMoves().isEmpty());
        board.placeMark(0, 0, false);
        // A mark in the corner (0,0) has three in-range neighbours, (0,1), (1,0) and (1,1), which
        // are the only candidates.
        assertEquals(3, board.getCandidateMoves().size());
        // A square that already holds a mark is refused.
        assertFalse(board.tryPlace(0, 0, true));
    }
}
