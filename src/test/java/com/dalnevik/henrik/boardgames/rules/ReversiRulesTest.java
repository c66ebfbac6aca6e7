/*
 * Checks ReversiBoard. setupStart lays out the opening, placePiece(player, row, column) plays a
 * disc and flips, and hasFlips tells whether a square is a move for the side to play.
 * recalculateMoves refreshes those moves after discs are placed by hand with setCell. saveState
 * and undo step back, and a side with no move passes.
 */
package com.dalnevik.henrik.boardgames.rules;

import static org.junit.Assert.*;

import com.dalnevik.henrik.boardgames.Helpclasses.Winner;
import com.dalnevik.henrik.boardgames.Reversi.ReversiBoard;
import org.junit.Test;

public class ReversiRulesTest {

    @Test
    public void theStartOffersFourMovesThatEachFlipOneDisc() {
        ReversiBoard board = new ReversiBoard();
        board.setupStart();
        assertEquals(4, board.getPossibleMoves().size());
        assertFalse(board.hasFlips(0, 0));
        assertFalse(board.hasFlips(3, 3));
        // Player 1 on (2,3) flips the disc on (3,3), giving counts of 4 to 1 and passing the turn
        // to player 2.
        board.placePiece(1, 2, 3);
        assertEquals(4, board.getPlayer1Count());
        assertEquals(1, board.getPlayer2Count());
        assertEquals(Integer.valueOf(1), board.getBoard()[3][3]);
        assertEquals(2, board.getCurrentPlayer());

        // A state saved on player 2's turn comes back with that turn and its counts.
        board.saveState();
        board.placePiece(2, 2, 2);
        board.saveState();
        // Undo drops the newest save and restores the one before it: player 2 to move, counts 4
        // and 1, and (2,2) a move again.
        assertTrue(board.undo());
        assertEquals(2, board.getCurrentPlayer());
        assertEquals(4, board.getPlayer1Count());
        assertEquals(1, board.getPlayer2Count());
        assertTrue(board.hasFlips(2, 2));
    }

    @Test
    public void aPlayerWithoutAMovePasses() {
        ReversiBoard board = new ReversiBoard();
        // Two corners where player 1 can flip and player 2 never can.
        board.setCell(7, 5, 2);
        board.setCell(7, 6, 1);
        board.setCell(7, 7, 1);
        board.setCell(0, 2, 2);
        board.setCell(0, 1, 1);
        board.setCell(0, 0, 1);
        board.recalculateMoves(false);
        // (6,6) flips nothing: the diagonal through (7,5) leaves the board at once.
        assertFalse(board.hasFlips(6, 6));
        // Player 1 on (7,4) flips (7,5); player 2 then has no move, so the turn returns to player
        // 1, who still has (0,3), flanking (0,2).
        board.placePiece(1, 7, 4);
        assertTrue(board.isPlayer1Turn());
        assertFalse(board.isGameOver());
        assertTrue(board.hasFlips(0, 3));
    }

    @Test
    public void whenNoOneCanMoveTheDiscCountDecides() {
        ReversiBoard board = new ReversiBoard();
        board.setCell(0, 0, 1);
        board.setCell(0, 1, 2);
        board.setCell(7, 7, 2);
        board.setCell(7, 6, 2);
        board.recalculateMoves(false);
        // Player 1 on (0,2) flips (0,1). After that neither side can flank anything, so the game
        // ends with three discs to two and player 1 wins.
        board.placePiece(1, 0, 2);
        assertTrue(board.isGameOver());
        assertEquals(Winner.PLAYER1, board.getWinner());
    }
}
