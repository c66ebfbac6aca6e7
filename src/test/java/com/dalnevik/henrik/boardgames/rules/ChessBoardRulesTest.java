/*
 * Checks the chess rules of ChessBoard on hand-built positions. Each test builds a board through
 * position, which also fills the move lists, then picks a move from getWhiteMoves or getBlackMoves
 * by its squares with find and plays it with play. It then reads squares, check and the result.
 * Cells are board[row][column], white's back row is 7 and black's is 0, and 0 means an empty
 * square.
 */
package com.dalnevik.henrik.boardgames.rules;

import static org.junit.Assert.*;

import com.dalnevik.henrik.boardgames.Chess.ChessBoard;
import com.dalnevik.henrik.boardgames.Helpclasses.Move;
import com.dalnevik.henrik.boardgames.Helpclasses.Winner;
import org.junit.Test;

/** The rules the chess screens play by (ChessBoard), with codes 1/2 pawns, 10-14 and 20-24 pieces. */
public class ChessBoardRulesTest {

    /** A board with the given (row, column, piece) triples; white to move. */
    private static ChessBoard position(int[]... pieces) {
        Integer[][] table = new Integer[8][8];
        for (Integer[] row : table) java.util.Arrays.fill(row, 0);
        int white = 0, black = 0;
        for (int[] p : pieces) {
            table[p[0]][p[1]] = p[2];
            // Code 1 and codes whose tens digit is 1 count as white, everything else placed counts
            // as black; e.g. 14 gives 14 / 10 = 1, so white, while 2 gives 0 and 24 gives 2, so
            // black.
            if (p[2] == 1 || p[2] / 10 == 1) white++; else black++;
        }
        ChessBoard board = new ChessBoard(white, black, table, new Move(1, 1, 1, 1, true), null);
        // Builds the move lists before any test searches them with find.
        board.updateMoves();
        return board;
    }

    /**
     * Returns null when no listed move has these four coordinates, which the tests use to assert
     * that a move is absent.
     */
    private static Move find(java.util.List<Move> moves, int fy, int fx, int ty, int tx) {
        for (Move m : moves) {
            if (m.getFromY() == fy && m.getFromX() == fx && m.getToY() == ty && m.getToX() == tx) return m;
        }
        return null;
    }

    /**
     * applySpecialMove runs first and applyMove second, with the promotion code or null; every
     * test plays its moves in this order.
     */
    private static void play(ChessBoard board, Move move, Integer promotion) {
        board.applySpecialMove(move);
        board.applyMove(move, false, promotion);
    }

    @Test
    public void castlingMovesTheRookUnlessThePathIsAttacked() {
        // King on (7,4) and 10 on (7,7) against a lone black king; castling appears as the king's
        // step from (7,4) to (7,6) and must carry the 10 to (7,5).
        ChessBoard board = position(new int[]{7, 4, 14}, new int[]{7, 7, 10}, new int[]{0, 4, 24});
        Move castle = find(board.getWhiteMoves(), 7, 4, 7, 6);
        assertNotNull(castle);
        play(board, castle, null);
        assertEquals(10, (int) board.getBoard()[7][5]);
        assertEquals(0, (int) board.getBoard()[7][7]);

        // The black 20 on (2,5) shares column 5 with (7,5), the square the king passes, and
        // nothing stands between them, so the castle must be missing.
        ChessBoard attacked = position(new int[]{7, 4, 14}, new int[]{7, 7, 10}, new int[]{0, 4, 24}, new int[]{2, 5, 20});
        assertNull(find(attacked.getWhiteMoves(), 7, 4, 7, 6));
        // A black pawn attacks f1, an empty square it has no move to.
        ChessBoard pawn = position(new int[]{7, 4, 14}, new int[]{7, 7, 10}, new int[]{0, 4, 24}, new int[]{6, 4, 2});
        // A black pawn advances toward row 7, so from (6,4) it covers (7,3) and (7,5), the second
        // being on the king's path.
        assertNull(find(pawn.getWhiteMoves(), 7, 4, 7, 6));
    }

    @Test
    public void enPassantTakesThePawnThatPassed() {
        // The white king steps to (7,3) only to hand the move to black, whose pawn then jumps from
        // (1,3) to (3,3), beside the white pawn on (3,4).
        ChessBoard board = position(new int[]{7, 4, 14}, new int[]{0, 4, 24}, new int[]{3, 4, 1}, new int[]{1, 3, 2});
        play(board, find(board.getWhiteMoves(), 7, 4, 7, 3), null);
        play(board, find(board.getBlackMoves(), 1, 3, 3, 3), null);
        Move enPassant = find(board.getWhiteMoves(), 3, 4, 2, 3);
        assertNotNull(enPassant);
        // Capturing diagonally to (2,3) must also empty (3,3), the square of the pawn that jumped
        // past.
        play(board, enPassant, null);
        assertEquals(1, (int) board.getBoard()[2][3]);
        assertEquals(0, (int) board.getBoard()[3][3]);
    }

    @Test
    public void aPawnOnTheLastRowBecomesThePiecePicked() {
        ChessBoard board = position(new int[]{7, 4, 14}, new int[]{0, 7, 24}, new int[]{1, 0, 1});
        // The pawn steps from (1,0) to row 0, and play passes 11 as the code it turns into.
        play(board, find(board.getWhiteMoves(), 1, 0, 0, 0), 11);
        assertEquals(11, (int) board.getBoard()[0][0]);
    }

    @Test
    public void aMoveThatExposesTheKingIsMarkedInvalid() {
        // The 12 on (5,4) stands in column 4 between its king on (7,4) and the black 20 on (0,4).
        // Its moves stay listed but are marked not valid, while the king stepping aside to (7,3)
        // stays valid.
        ChessBoard board = position(new int[]{7, 4, 14}, new int[]{5, 4, 12}, new int[]{0, 4, 20}, new int[]{0, 0, 24});
        for (Move m : board.getWhiteMoves()) {
            if (m.getFromY() == 5) assertFalse(m.isValid());
        }
        assertTrue(find(board.getWhiteMoves(), 7, 4, 7, 3).isValid());
    }

    @Test
    public void checkmateWinsAndStalemateDraws() {
        ChessBoard mate = position(new int[]{7, 4, 14}, new int[]{7, 0, 10}, new int[]{0, 7, 24},
                new int[]{1, 6, 2}, new int[]{1, 7, 2});
        // The 10 runs up column 0 to (0,0) and checks the king on (0,7) along row 0; the king's
        // own pawns on (1,6) and (1,7) take its other squares, so white, PLAYER1, wins.
        play(mate, find(mate.getWhiteMoves(), 7, 0, 0, 0), null);
        assertTrue(mate.isBlackInCheck());
        assertEquals(Winner.PLAYER1, mate.getResult());

        ChessBoard stale = position(new int[]{2, 2, 14}, new int[]{3, 1, 13}, new int[]{0, 0, 24});
        // After 13 moves to (2,1), the black king on (0,0) is not in check, yet it has no move,
        // and the test expects this to be scored as a draw.
        play(stale, find(stale.getWhiteMoves(), 3, 1, 2, 1), null);
        assertFalse(stale.isBlackInCheck());
        assertEquals(Winner.DRAW, stale.getResult());
    }
}
