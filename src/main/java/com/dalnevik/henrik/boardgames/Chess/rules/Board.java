/*
 * Keeps an 8x8 grid of pieces indexed [column][row], with black's back rank on row 0 and white's
 * on row 7, plus one flag byte per colour and the colour whose turn it is. applyMove and undoMove
 * change the grid in place and must be paired in reverse order. undoMove reads the moved piece
 * from the destination square and restores the captured piece and old flags from the ChessMove, so
 * it expects the board exactly as applyMove left it. Move lists come from MoveGenerator square by
 * square. getLegalMoves filters them by trying each move on this board and taking it back.
 */
package com.dalnevik.henrik.boardgames.Chess.rules;

import java.util.ArrayList;

public class Board {

	/**
	 * Piece type for each column of a back rank, so the queen starts on column 3 and the king on
	 * column 4; the castling code expects the rooks on columns 0 and 7.
	 */
	public final static int[] BACK_RANK = {Piece.ROOK, Piece.KNIGHT, Piece.BISHOP, Piece.QUEEN, Piece.KING, Piece.BISHOP, Piece.KNIGHT, Piece.ROOK};
	/**
	 * Indexed [column][row]; null marks an empty square.
	 */
	Piece[][] squares;
	// flag bits: 0 king moved, 1 left rook moved, 2 right rook moved, 3 castled
	byte whiteFlags;
	byte blackFlags;

	/**
	 * Colour code of the side to move; starts at Piece.BLACK and is flipped by every applyMove and
	 * undoMove.
	 */
	int turn = Piece.BLACK;

	/**
	 * Fills rows 0 and 1 with black and rows 6 and 7 with white using the shared cached pieces;
	 * rows 2 to 5 stay null by array default.
	 */
	public Board() {
		squares = new Piece[8][8];
		for (int i = 0; i < 8; i++) {
			setPiece(Position.at(i, 0), Piece.of(Piece.BLACK, BACK_RANK[i]));
			setPiece(Position.at(i, 7), Piece.of(Piece.WHITE, BACK_RANK[i]));
			setPiece(Position.at(i, 1), Piece.of(Piece.BLACK, Piece.PAWN));
			setPiece(Position.at(i, 6), Piece.of(Piece.WHITE, Piece.PAWN));
		}
	}
	
	/**
	 * Copies references one by one into the existing array, so newSquares must be at least 8x8;
	 * the flags and turn are left as they were.
	 */
	public void setSquares(Piece[][] newSquares) {
		for (int col=0; col<8; col++) {
			for (int row=0; row<8; row++) {
				squares[col][row] = newSquares[col][row];
			}
		}
	}
	
	public boolean isEmpty(Position pos) {
		return squares[pos.getColumn()][pos.getRow()] == null;
	}
	
	public boolean hasCastled(int color) {
		if (color==Piece.BLACK) {
			return BitFlags.isSet(blackFlags, 3);
		}
		return BitFlags.isSet(whiteFlags, 3);
	}
	
	public boolean hasKingMoved(int color) {
		if (color==Piece.BLACK) {
			return BitFlags.isSet(blackFlags, 0);
		}
		return BitFlags.isSet(whiteFlags, 0);
	}
	
	public boolean hasLeftRookMoved(int color) {
		if (color==Piece.BLACK) {
			return BitFlags.isSet(blackFlags, 1);
		}
		return BitFlags.isSet(whiteFlags, 1);
	}
	
	public boolean hasRightRookMoved(int color) {
		if (color==Piece.BLACK) {
			return BitFlags.isSet(blackFlags, 2);
		}
		return BitFlags.isSet(whiteFlags, 2);
	}
	
	/**
	 * Uses the enemy's moves with kings included and without any check test, and reports check
	 * when any of them would capture a king.
	 */
	public boolean isInCheck(int color) {
		ArrayList<ChessMove> enemyMoves = this.getAllMoves(Piece.opposite(color));
		for (ChessMove m : enemyMoves) {
			if (m.getCaptured() != null) {
				if (m.getCaptured().getType() == Piece.KING) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Each output line is one column, not one row, and each cell is the numeric type code or a
	 * space. Column 0 of a fresh board prints as "2|5| | | | |5|2".
	 */
	@Override
	public String toString() {
		String s = "";
		for (int c = 0; c < 8; c++) {
			for (int r = 0; r < 8; r++) {
				if (!isEmpty(Position.at(c, r))) {
					s += getPiece(Position.at(c, r)).getType();
				} else {
					s+= " ";
				}
				if (r != 7) {
					s+="|";
				}
			}
			s += "\n";	
		}
		return s;
	}

	public void setPiece(Position pos, Piece p) {
		squares[pos.getColumn()][pos.getRow()] = p;
	}

	/**
	 * The turn is flipped first, and the piece is taken from the destination because applyMove put
	 * it there.
	 */
	public void undoMove(ChessMove move) {
		turn = Piece.opposite(this.turn);
		Position start = move.getFrom();
		Position end = move.getTo();
		Piece p = getPiece(end);
		// The moved flags get back the values they had before the move, so undoing a second king
		// or rook move keeps a move made before it.
		if (move.movesKing()) {
			setKingMoved(p.getColor(), move.wasFlagSet(0));
		}

		if (move.movesLeftRook()) {
			this.setLeftRookMoved(p.getColor(), move.wasFlagSet(1));
		}

		if (move.movesRightRook()) {
			this.setRightRookMoved(p.getColor(), move.wasFlagSet(2));
		}

		// A king shifted two columns is taken to have castled: a king going from column 4 to
		// column 2 matches start-2, so the rook on column 3 goes back to column 0.
		if (p.getType() == Piece.KING) {
			if ((start.getColumn()-2) == end.getColumn()) {
				// undo queenside castling
				Position rookOld = Position.at(0, end.getRow());
				Position rookNew = end.east();
				setPiece(rookOld, getPiece(rookNew));
				setPiece(rookNew, null);
				setCastled(p.getColor(), false);
			} else if ((start.getColumn()+2) == end.getColumn()) {
				// undo kingside castling
				Position rookOld = Position.at(7, end.getRow());
				Position rookNew = end.west();
				setPiece(rookOld, getPiece(rookNew));
				setPiece(rookNew, null);
				setCastled(p.getColor(), false);
			}
		} else {
			if (move.isPromotion()) {
				// A promoted piece returns to the start square as a fresh pawn, not the cached
				// instance.
				p = new Piece(p.getColor(), Piece.PAWN);
			}
		}

		// The start square is refilled before the captured piece, possibly null, is put back on
		// the destination.
		setPiece(start, p);
		setPiece(end, move.getCaptured());
	}

	/**
	 * Counts occupied squares; a fresh board gives 32.
	 */
	public int countPieces() {
		int i = 0;
		for (int c = 0; c < 8; c++) {
			for (int r = 0; r < 8; r++) {
				if (!isEmpty(Position.at(c, r))) {
					i++;
				}
			}
		}
		return i;
	}

	/**
	 * Changes only bit 0 of that colour's byte and casts the result back to byte; the other
	 * setters do the same with bits 1 to 3.
	 */
	public void setKingMoved(int color, boolean value) {
		if (color == Piece.BLACK) {
			blackFlags = (byte) BitFlags.withBit(blackFlags, 0, value);
		} else {
			whiteFlags = (byte) BitFlags.withBit(whiteFlags, 0, value);
		}
	}

	public void setLeftRookMoved(int color, boolean value) {
		if (color == Piece.BLACK) {
			blackFlags = (byte) BitFlags.withBit(blackFlags, 1, value);
		} else {
			whiteFlags = (byte) BitFlags.withBit(whiteFlags, 1, value);
		}
	}

	public void setRightRookMoved(int color, boolean value) {
		if (color == Piece.BLACK) {
			blackFlags = (byte) BitFlags.withBit(blackFlags, 2, value);
		} else {
			whiteFlags = (byte) BitFlags.withBit(whiteFlags, 2, value);
		}
	}

	public Piece getPiece(Position pos) {
		return squares[pos.getColumn()][pos.getRow()];
	}

	/**
	 * A null move or an empty start square prints a message and returns without changing the grid,
	 * flags or turn.
	 */
	public void applyMove(ChessMove move) {
		if (move == null) {
			System.out.println("Move is null cannot apply");
			return;
		}
		Position start = move.getFrom();
		Position end = move.getTo();
		Piece p = getPiece(start);
		if (p == null) {
			System.out.println("Error no piece at start location");
			return;
		}
		// Moved flags are set for the side whose turn it is, not for the piece's colour.
		if (move.movesKing()) {
			setKingMoved(this.turn, true);
		}
		if (move.movesLeftRook()) {
			this.setLeftRookMoved(this.turn, true);
		}
		if (move.movesRightRook()) {
			this.setRightRookMoved(this.turn, true);
		}
		// A king going from column 4 to column 6 matches start+2, so the rook on column 7 jumps to
		// column 5, just west of the king.
		if (p.getType() == Piece.KING) {
			// check for castling
			if ((start.getColumn() - 2) == end.getColumn()) {
				Position rookPos = Position.at(0, end.getRow());
				Position newRookPos = end.east();
				this.setPiece(newRookPos, this.getPiece(rookPos));
				this.setPiece(rookPos, null);
				this.setCastled(this.turn, true);
			} else if ((start.getColumn()+2) == end.getColumn()) {
				Position rookPos = Position.at(7, end.getRow());
				Position newRookPos = end.west();
				this.setPiece(newRookPos, this.getPiece(rookPos));
				this.setPiece(rookPos, null);
				this.setCastled(this.turn, true);
			}
		} else {
			if (move.isPromotion()) {
				// Promotion always yields a queen.
				p = new Piece(p.getColor(), Piece.QUEEN);
			}
		}

		// The destination is overwritten, so the ChessMove must already hold any captured piece
		// for undoMove to restore it.
		this.setPiece(start, null);
		this.setPiece(end, p);
		turn = Piece.opposite(turn);
    }

	public ArrayList<ChessMove> getAllMoves(int color) {
		 return this.getMovesForSide(color, false);
	}
	
	public void setCastled(int color, boolean value) {
		if (color == Piece.BLACK) {
			blackFlags = (byte) BitFlags.withBit(blackFlags, 3, value);
		} else {
			whiteFlags = (byte) BitFlags.withBit(whiteFlags, 3, value);
		}
	}

	/**
	 * Scans row by row; with noKing set, kings are skipped before the colour test. The moves have
	 * no check test, so they can leave their own king attacked.
	 */
	public ArrayList<ChessMove> getMovesForSide(int color, boolean noKing) {
		ArrayList<ChessMove> answer = new ArrayList<ChessMove>();
		for (int r = 0; r < 8; r++) {
			for (int c = 0; c < 8; c++) {
				if (!isEmpty(Position.at(c, r))) {
					Piece p = this.getPiece(Position.at(c, r));
					if (noKing && p.getType()==Piece.KING) {
						continue;
					}
					if (p.getColor() == color) {
						answer.addAll(MoveGenerator.getMovesFrom(this, Position.at(c, r)));
					}
				}
			}
		}
		return answer;
	}

	/**
	 * Each candidate is applied and undone on this board, so the grid changes while the method
	 * runs.
	 */
	public ArrayList<ChessMove> getLegalMoves(int color) {
		ArrayList<ChessMove> answer = new ArrayList<ChessMove>();
		for (int r = 0; r < 8; r++) {
			for (int c = 0; c < 8; c++) {
				if (!isEmpty(Position.at(c, r))) {
					if (getPiece(Position.at(c, r)).getColor() == color) {
						answer.addAll(MoveGenerator.getLegalMovesFrom(this, Position.at(c, r), false));
					}
				}
			}
		}
		return answer;
	}

}
