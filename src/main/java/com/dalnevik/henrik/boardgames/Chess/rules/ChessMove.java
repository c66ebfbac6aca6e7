package com.dalnevik.henrik.boardgames.Chess.rules;

import android.graphics.Point;

/**
 * One move on a Board: the squares, the piece that moves and what stood on the target square when
 * the move was built, which undoMove puts back.
 */
public class ChessMove {

	private final Position from;
	private final Position to;
	private final Piece piece;
	private final Piece captured;
	// The mover's castling flags before the move, which undoMove puts back.
	private final byte flagsBefore;

	public ChessMove(Board board, Position from, Position to) {
		this.from = from;
		this.to = to;
		this.piece = board.getPiece(from);
		// The captured piece and the flags are read when the move is built, so it must be built on
		// the board it is applied to.
		this.captured = board.getPiece(to);
		// An empty start square gives a null piece, which reads White's flags.
		this.flagsBefore = piece != null && piece.getColor() == Piece.BLACK ? board.blackFlags : board.whiteFlags;
	}

	/** Whether the given castling flag bit was set for the mover before this move. */
	public boolean wasFlagSet(int bit) {
		return BitFlags.isSet(flagsBefore, bit);
	}

	public Position getFrom() {
		return from;
	}

	public Position getTo() {
		return to;
	}

	public Piece getPiece() {
		return piece;
	}

	public Piece getCaptured() {
		return captured;
	}

	public boolean movesKing() {
		return piece.getType() == Piece.KING;
	}

	/** The rook that starts in column 0, the queenside castling partner. */
	public boolean movesLeftRook() {
		return piece.getType() == Piece.ROOK && from.getColumn() == 0;
	}

	public boolean movesRightRook() {
		return piece.getType() == Piece.ROOK && from.getColumn() == 7;
	}

	/** A pawn reaching the far row: row 0 for White, row 7 for Black. */
	public boolean isPromotion() {
		return piece.getType() == Piece.PAWN
				&& to.getRow() == (piece.getColor() == Piece.WHITE ? 0 : 7);
	}

	/** The start square as ChessCPU's grid reads it: x is the row, y the column. */
	public Point getStartPosition() {
		return new Point(from.getRow(), from.getColumn());
	}

	/**
	 * Same axes as getStartPosition: x is the row, y is the column.
	 */
	public Point getDestPosition() {
		return new Point(to.getRow(), to.getColumn());
	}

}
