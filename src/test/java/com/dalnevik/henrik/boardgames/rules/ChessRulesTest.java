/*
 * Checks the Chess.rules engine. Board lists legal moves per colour, applyMove and undoMove play
 * and take back a ChessMove, and flags such as hasCastled, hasKingMoved and hasRightRookMoved
 * track castling rights. Positions either start from a new Board, which holds the opening setup,
 * or are built on an empty grid with setPiece. Squares are Position.at(column, row), with black's
 * back row 0 and white's 7.
 */
package com.dalnevik.henrik.boardgames.rules;

import static org.junit.Assert.*;

import com.dalnevik.henrik.boardgames.Chess.rules.Board;
import com.dalnevik.henrik.boardgames.Chess.rules.ChessMove;
import com.dalnevik.henrik.boardgames.Chess.rules.Piece;
import com.dalnevik.henrik.boardgames.Chess.rules.Position;
import java.util.ArrayList;
import org.junit.Test;

public class ChessRulesTest {

    private static Board empty() {
        Board board = new Board();
        // A new Board holds the opening setup, so its squares are replaced by an empty 8x8 grid in
        // which null means no piece.
        board.setSquares(new Piece[8][8]);
        return board;
    }

    /**
     * Returns the first move with these two squares, or null, which lets a test assert that a move
     * is not offered.
     */
    private static ChessMove find(ArrayList<ChessMove> moves, Position from, Position to) {
        for (ChessMove m : moves) {
            if (m.getFrom().equals(from) && m.getTo().equals(to)) {
                return m;
            }
        }
        return null;
    }

    @Test
    public void openingHasTwentyLegalMovesPerSide() {
        Board board = new Board();
        // 20 = 16 pawn moves, one or two steps for each of 8 pawns, plus 2 moves for each of the 2
        // knights; no other piece can move at the start.
        assertEquals(20, board.getLegalMoves(Piece.WHITE).size());
        assertEquals(20, board.getLegalMoves(Piece.BLACK).size());
        // White pawns advance toward row 0: e2-e4 is column 4 from row 6 to row 4.
        assertNotNull(find(board.getLegalMoves(Piece.WHITE), Position.at(4, 6), Position.at(4, 4)));
    }

    @Test
    public void castlingMovesTheRookAndUndoPutsItBack() {
        // Black, the side to move on a new Board, castles kingside.
        Board board = empty();
        board.setPiece(Position.at(4, 0), Piece.of(Piece.BLACK, Piece.KING));
        board.setPiece(Position.at(7, 0), Piece.of(Piece.BLACK, Piece.ROOK));
        board.setPiece(Position.at(0, 0), Piece.of(Piece.BLACK, Piece.ROOK));
        board.setPiece(Position.at(4, 7), Piece.of(Piece.WHITE, Piece.KING));
        ArrayList<ChessMove> moves = board.getLegalMoves(Piece.BLACK);
        // The king's two-square step from (4,0) to (6,0) is kingside castling; (4,0) to (2,0) is
        // queenside.
        ChessMove kingside = find(moves, Position.at(4, 0), Position.at(6, 0));
        assertNotNull(kingside);
        assertNotNull(find(moves, Position.at(4, 0), Position.at(2, 0)));

        board.applyMove(kingside);
        assertEquals(Piece.of(Piece.BLACK, Piece.ROOK), board.getPiece(Position.at(5, 0)));
        assertTrue(board.isEmpty(Position.at(7, 0)));
        assertTrue(board.hasCastled(Piece.BLACK));
        // Undo must put both king and rook back and clear hasCastled, so a move tried during
        // search leaves no trace.
        board.undoMove(kingside);
        assertEquals(Piece.of(Piece.BLACK, Piece.ROOK), board.getPiece(Position.at(7, 0)));
        assertEquals(Piece.of(Piece.BLACK, Piece.KING), board.getPiece(Position.at(4, 0)));
        assertFalse(board.hasCastled(Piece.BLACK));

        // Marking the rook on column 7 as moved removes only the kingside castle; marking the king
        // as moved then removes the queenside one too.
        board.setRightRookMoved(Piece.BLACK, true);
        assertNull(find(board.getLegalMoves(Piece.BLACK), Position.at(4, 0), Position.at(6, 0)));
        board.setKingMoved(Piece.BLACK, true);
        assertNull(find(board.getLegalMoves(Piece.BLACK), Position.at(4, 0), Position.at(2, 0)));
        // Trying the king's moves, each applied and undone, keeps the flags it had.
        assertTrue(board.hasKingMoved(Piece.BLACK));
        assertTrue(board.hasRightRookMoved(Piece.BLACK));
    }

    @Test
    public void castlingThroughAnAttackedEmptySquareIsRefused() {
        Board board = empty();
        board.setPiece(Position.at(4, 0), Piece.of(Piece.BLACK, Piece.KING));
        board.setPiece(Position.at(7, 0), Piece.of(Piece.BLACK, Piece.ROOK));
        board.setPiece(Position.at(0, 0), Piece.of(Piece.BLACK, Piece.ROOK));
        board.setPiece(Position.at(6, 7), Piece.of(Piece.WHITE, Piece.KING));
        // A white rook on the f-file and a white pawn taking toward d8.
        board.setPiece(Position.at(5, 6), Piece.of(Piece.WHITE, Piece.ROOK));
        // White pawns capture diagonally toward row 0, so this pawn covers (1,0) and (3,0), and
        // (3,0) is the square the king crosses queenside.
        board.setPiece(Position.at(2, 1), Piece.of(Piece.WHITE, Piece.PAWN));
        ArrayList<ChessMove> moves = board.getLegalMoves(Piece.BLACK);
        assertNull(find(moves, Position.at(4, 0), Position.at(6, 0)));
        assertNull(find(moves, Position.at(4, 0), Position.at(2, 0)));
        // Testing the castles must leave the board as it was, so (5,0) is still empty afterwards.
        assertTrue(board.isEmpty(Position.at(5, 0)));
    }

    @Test
    public void aPinnedPieceMayNotLeaveTheKingInCheck() {
        Board board = empty();
        board.setPiece(Position.at(4, 7), Piece.of(Piece.WHITE, Piece.KING));
        // The knight on (4,5) shields its king on (4,7) from the rook on (4,0) along column 4, so
        // none of its moves is legal; taking it off the board exposes the check.
        board.setPiece(Position.at(4, 5), Piece.of(Piece.WHITE, Piece.KNIGHT));
        board.setPiece(Position.at(4, 0), Piece.of(Piece.BLACK, Piece.ROOK));
        board.setPiece(Position.at(0, 0), Piece.of(Piece.BLACK, Piece.KING));
        for (ChessMove m : board.getLegalMoves(Piece.WHITE)) {
            assertNotEquals(Position.at(4, 5), m.getFrom());
        }
        assertFalse(board.isInCheck(Piece.WHITE));
        board.setPiece(Position.at(4, 5), null);
        assertTrue(board.isInCheck(Piece.WHITE));
    }

    @Test
    public void foolsMateLeavesWhiteWithoutMoves() {
        Board board = new Board();
        // f2-f3, e7-e5, g2-g4, Qd8-h4
        board.applyMove(new ChessMove(board, Position.at(5, 6), Position.at(5, 5)));
        board.applyMove(new ChessMove(board, Position.at(4, 1), Position.at(4, 3)));
        board.applyMove(new ChessMove(board, Position.at(6, 6), Position.at(6, 4)));
        // The queen on (7,4) checks the king on (4,7) along the diagonal through (6,5) and (5,6),
        // which f2-f3 emptied; with the g-pawn already on (6,4), nothing can block on (6,5).
        board.applyMove(new ChessMove(board, Position.at(3, 0), Position.at(7, 4)));
        assertTrue(board.isInCheck(Piece.WHITE));
        assertTrue(board.getLegalMoves(Piece.WHITE).isEmpty());
    }

    @Test
    public void aPawnOnTheLastRowBecomesAQueenAndUndoRestoresThePawn() {
        Board board = empty();
        board.setPiece(Position.at(0, 7), Piece.of(Piece.WHITE, Piece.KING));
        board.setPiece(Position.at(7, 0), Piece.of(Piece.BLACK, Piece.KING));
        board.setPiece(Position.at(2, 6), Piece.of(Piece.BLACK, Piece.PAWN));
        // Black pawns advance toward row 7, so the step from (2,6) to (2,7) reaches the last row
        // and is flagged as a promotion.
        ChessMove move = find(board.getLegalMoves(Piece.BLACK), Position.at(2, 6), Position.at(2, 7));
        assertTrue(move.isPromotion());
        board.applyMove(move);
        assertEquals(Piece.of(Piece.BLACK, Piece.QUEEN), board.getPiece(Position.at(2, 7)));
        // Undo must put a pawn back on (2,6), not the queen the move created.
        board.undoMove(move);
        assertEquals(Piece.of(Piece.BLACK, Piece.PAWN), board.getPiece(Position.at(2, 6)));
    }
}
