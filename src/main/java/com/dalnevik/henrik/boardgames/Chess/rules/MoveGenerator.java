/*
 * Turns a square holding a piece into target squares and then into ChessMove objects.
 * getTargetSquares picks a builder by piece type. Each builder gathers targets through the add*
 * helpers, and unless siblingCapture is true it then removes squares holding pieces of its own
 * colour. getMovesFrom gives moves without any check test, while getLegalMovesFrom keeps only
 * those that leave the mover out of check, trying each on the board and undoing it. The castling
 * tests call isAttackedBy with kings left out, so building king moves never reaches another king's
 * castling test.
 */
package com.dalnevik.henrik.boardgames.Chess.rules;

import java.util.ArrayList;
import java.util.List;

public class MoveGenerator {
	
	/**
	 * The square must hold a piece, since its type is read at once; any type other than the five
	 * listed is treated as a pawn.
	 */
	public static ArrayList<Position> getTargetSquares(Board board, int col, int row, boolean siblingCapture) {
		Piece p = board.getPiece(Position.at(col, row));
		switch(p.getType()) {
		case Piece.KING:
			return getKingMoves(board, p, col, row, siblingCapture);
		case Piece.QUEEN:
			return getQueenMoves(board, p, col, row, siblingCapture);
		case Piece.ROOK:
			return getRookMoves(board, p, col, row, siblingCapture);
		case Piece.KNIGHT:
			return getKnightMoves(board, p, col, row, siblingCapture);
		case Piece.BISHOP:
			return getBishopMoves(board, p, col, row, siblingCapture);
		}
		return getPawnMoves(board, p, col, row, siblingCapture);
	}
	
	/**
	 * Castling targets are added after the own-piece filter, placing the king two columns left or
	 * right.
	 */
	private static ArrayList<Position> getKingMoves(Board board, Piece p, int col, int row, boolean siblingCapture) {
		ArrayList<Position> moves = new ArrayList<Position>();
		addKingSteps(moves, board, Position.at(col, row));
		
		if (!siblingCapture) {
			// drop squares held by own pieces
			for (int i = 0; i < moves.size(); i++) {
				Position pos = moves.get(i);
				Piece target = board.getPiece(pos);
				if (target != null) {
					if (target.getColor() == p.getColor()) {
						moves.remove(i);
						i--;
					}
				}
			}
		}
		
		// now add castling,
		if (canCastleQueenside(board, p.getColor(), col, row)) {
			moves.add(Position.at(col-2, row));
		}
		if (canCastleKingside(board, p.getColor(), col, row)) {
			moves.add(Position.at(col+2, row));
		}
		
		return moves;
	}
	
	/**
	 * The guard keeps col-3 on the board. From column 4, columns 3, 2 and 1 must be empty, and
	 * columns 4, 3 and 2 must not be attacked; column 1 only needs to be empty.
	 */
	public static boolean canCastleQueenside(Board board, int turn, int col, int row) {
		if (col - 3 < 0) {
			return false;
		}
		
		if (!hasCastlingRights(board, turn, col, row, false)) {
			return false;
		}
		
		if (!board.isEmpty(Position.at(col-1, row))) {
			return false;
		}
		
		if (!board.isEmpty(Position.at(col-2, row))) {
			return false;
		}
		
		if (!board.isEmpty(Position.at(col-3, row))) {
			return false;
		}
		
		if (isAttackedBy(board, Position.at(col, row), Piece.opposite(turn), true)) {
			return false;
		}
		if (isAttackedBy(board, Position.at(col-1, row), Piece.opposite(turn), true)) {
			return false;
		}
		
		if (isAttackedBy(board, Position.at(col-2, row), Piece.opposite(turn), true)) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * From column 4, columns 5 and 6 must be empty, but only columns 4 and 5 are tested for attack
	 * here.
	 */
	public static boolean canCastleKingside(Board board, int turn, int col, int row) {
		if (col + 2 >= 8) {
			return false;
		}
		
		if (!hasCastlingRights(board, turn, col, row, true)) {
			return false;
		}
		
		if (!board.isEmpty(Position.at(col+1, row))) {
			return false;
		}
		if (!board.isEmpty(Position.at(col+2, row))) {
			return false;
		}
		if (isAttackedBy(board, Position.at(col, row), Piece.opposite(turn), true)) {
			return false;
		}
		if (isAttackedBy(board, Position.at(col+1, row), Piece.opposite(turn), true)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Flags are read for turn, but the home-row test uses the colour of the piece on the square:
	 * black kings must be on row 0, white kings on row 7.
	 */
	private static boolean hasCastlingRights(Board board, int turn, int col, int row, boolean kingside) {
		if (board.hasCastled(turn)) {
			return false;
		}
		
		if (board.hasKingMoved(turn)) {
			return false;
		}
		
		if (kingside && board.hasRightRookMoved(turn)) {
			return false;
		}
		
		if (!kingside && board.hasLeftRookMoved(turn)) {
			return false;
		}
		
		if (board.getPiece(Position.at(col, row)).getColor() == Piece.BLACK) {
			if (row != 0) {
				return false;
			}
		}
		
		if (board.getPiece(Position.at(col, row)).getColor() == Piece.WHITE) {
			if (row != 7) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Adds up to eight neighbours, going clockwise from northwest; a direction that returns null
	 * adds nothing.
	 */
	public static void addKingSteps(List<Position> list, Board b, Position center) {
		Position next = center.northWest();
		if (next != null) {
			list.add(next);
		}
		next = center.north();
		if (next != null) {
			list.add(next);
		}
		next = center.northEast();
		if (next != null) {
			list.add(next);
		}
		next = center.east();
		if (next != null) {
			list.add(next);
		}
		next = center.southEast();
		if (next != null) {
			list.add(next);
		}
		next = center.south();
		if (next != null) {
			list.add(next);
		}
		next = center.southWest();
		if (next != null) {
			list.add(next);
		}
		next = center.west();
		if (next != null) {
			list.add(next);
		}
	}
	
	/**
	 * Each ray adds empty squares and then the first occupied square of either colour, then stops.
	 * A bishop with an own pawn two squares northeast gets one empty square and the pawn's square,
	 * which the caller removes later.
	 */
	public static void addDiagonalSlides(List<Position> list, Board b, Position center) {
		Position next = center.northWest();
		while (next != null) {
			list.add(next);
			if (!b.isEmpty(next)) {
				break;
			}
			next = next.northWest();
		}

		next = center.northEast();
		while (next != null) {
			list.add(next);
			if (!b.isEmpty(next)) {
				break;
			}
			next = next.northEast();
		}
		
		next = center.southWest();
		while (next != null) {
			list.add(next);
			if (!b.isEmpty(next)) {
				break;
			}
			next = next.southWest();
		}
		
		next = center.southEast();
		while (next != null) {
			list.add(next);
			if (!b.isEmpty(next)) {
				break;
			}
			next = next.southEast();
		}
	}
	
	/**
	 * Same ray rule as the diagonal slides, along the row and the column.
	 */
	public static void addStraightSlides(List<Position> list, Board b, Position center) {
		Position next = center.west();
		while (next != null) {
			list.add(next);
			if (!b.isEmpty(next)) {
				break;
			}
			next = next.west();
		}
		next = center.east();
		while (next != null) {
			list.add(next);
			if (!b.isEmpty(next)) {
				break;
			}
			next = next.east();
		}
		next = center.north();
		while (next != null) {
			list.add(next);
			if (!b.isEmpty(next)) {
				break;
			}
			next = next.north();
		}
		next = center.south();
		while (next != null) {
			list.add(next);
			if (!b.isEmpty(next)) {
				break;
			}
			next = next.south();
		}
	}
	
	/**
	 * Adds up to eight squares at offsets of two and one in every sign combination.
	 */
	public static void addKnightJumps(List<Position> list, Board b, Position center) {
		Position next = center.offset(-2, -1);
		if (next != null) {
			list.add(next);
		}
		next = center.offset(-2, 1);
		if (next != null) {
			list.add(next);
		}
		next = center.offset(2, -1);
		if (next != null) {
			list.add(next);
		}
		next = center.offset(2, 1);
		if (next != null) {
			list.add(next);
		}
		next = center.offset(-1, -2);
		if (next != null) {
			list.add(next);
		}
		next = center.offset(-1, 2);
		if (next != null) {
			list.add(next);
		}
		next = center.offset(1, -2);
		if (next != null) {
			list.add(next);
		}
		next = center.offset(1, 2);
		if (next != null) {
			list.add(next);
		}
	}
	
	/**
	 * Forward squares are added only when empty, and the double step only from row 6 for white or
	 * row 1 for black, the starting rows set by Board. Diagonal squares are added only when
	 * occupied, whatever the colour.
	 */
	public static void addPawnTargets(List<Position> list, Board b, Position pawn) {
		
		int color = b.getPiece(pawn).getColor();
		if (color==Piece.WHITE) {
			Position first = pawn.north();
			if (first != null) {
				if (b.isEmpty(first)) {
					list.add(first);
					if (pawn.getRow() == 6) {
						Position second = first.north();
						if (b.isEmpty(second)) {
							list.add(second);
						}
					}
				}

			}
			Position attack = pawn.northWest();
			if (attack != null) {
				if (!b.isEmpty(attack)) {
					list.add(attack);
				}
			}
			
			attack = pawn.northEast();
			if (attack != null) {
				if (!b.isEmpty(attack)) {
					list.add(attack);
				}
			}
		} else {
			Position first = pawn.south();
			if (first != null) {
				if (b.isEmpty(first)) {
					list.add(first);
					if (pawn.getRow() == 1) {
						Position second = first.south();
						if (b.isEmpty(second)) {
							list.add(second);
						}
					}
				}
				
			}
			Position attack = pawn.southWest();
			if (attack != null) {
				if (!b.isEmpty(attack)) {
					list.add(attack);
				}
			}
			attack = pawn.southEast();
			if (attack != null) {
				if (!b.isEmpty(attack)) {
					list.add(attack);
				}
			}
		}
	}
	
	@Deprecated 
	private static ArrayList<Position> getKnightMoves(Board board, Piece p, int col, int row, boolean siblingCapture) { 
		ArrayList<Position> answer = new ArrayList<Position>();

		addKnightJumps(answer, board, Position.at(col, row));
		if (!siblingCapture) {
			// drop squares held by own pieces
			for (int i = 0; i < answer.size(); i++) {
				Position pos = answer.get(i);
				Piece target = board.getPiece(pos);
				if (target != null) {
					if (target.getColor() == p.getColor()) {
						answer.remove(i);
						i--;
					}
				}
			}
		}
		return answer;
	}

	@Deprecated 
	private static ArrayList<Position> getQueenMoves(Board board, Piece p, int col, int row, boolean siblingCapture) {
		// Each half is already filtered, and their rays point in different directions, so joining
		// them adds no duplicates.
		ArrayList<Position> answer = getRookMoves(board, p, col, row, siblingCapture);
		answer.addAll(getBishopMoves(board, p, col, row, siblingCapture));
		return answer;
	}

	@Deprecated 
	private static ArrayList<Position> getRookMoves(Board board, Piece p, int col, int row, boolean siblingCapture) {
		ArrayList<Position> answer = new ArrayList<Position>();
		addStraightSlides(answer, board, Position.at(col, row));
		if (!siblingCapture) {
			// drop squares held by own pieces
			for (int i = 0; i < answer.size(); i++) {
				Position pos = answer.get(i);
				Piece target = board.getPiece(pos);
				if (target != null) {
					if (target.getColor() == p.getColor()) {
						answer.remove(i);
						i--;
					}
				}
			}
		}
		return answer;
	}
	
	@Deprecated 
	private static ArrayList<Position> getPawnMoves(Board board, Piece p, int col, int row, boolean siblingCapture) {
		ArrayList<Position> answer = new ArrayList<Position>();
		addPawnTargets(answer, board, Position.at(col, row));
		if (!siblingCapture) {
			// drop squares held by own pieces
			for (int i = 0; i < answer.size(); i++) {
				Position pos = answer.get(i);
				Piece target = board.getPiece(pos);
				if (target != null) {
					if (target.getColor() == p.getColor()) {
						answer.remove(i);
						i--;
					}
				}
			}
		}
		return answer;
	}
	
	@Deprecated 
	private static ArrayList<Position> getBishopMoves(Board board, Piece p, int col, int row, boolean siblingCapture) {
		ArrayList<Position> answer = new ArrayList<Position>();
		addDiagonalSlides(answer, board, Position.at(col, row));
		if (!siblingCapture) {
			// drop squares held by own pieces
			for (int i = 0; i < answer.size(); i++) {
				Position pos = answer.get(i);
				Piece target = board.getPiece(pos);
				if (target != null) {
					if (target.getColor() == p.getColor()) {
						answer.remove(i);
						i--;
					}
				}
			}
		}
		return answer;
	}

	/**
	 * Runs with siblingCapture false and builds each ChessMove from the board as it is now.
	 */
	public static ArrayList<ChessMove> getMovesFrom(Board b, Position pos) {
		ArrayList<ChessMove> allMoves = new ArrayList<ChessMove>();
		List<Position> targets = getTargetSquares(b, pos.getColumn(), pos.getRow(), false);
		for (Position dest : targets) {
			allMoves.add(new ChessMove(b, pos, dest));
		}
		return allMoves;
	}
	
	public static ArrayList<ChessMove> getLegalMovesFrom(Board b, Position pos, boolean siblingCapture) {
		ArrayList<ChessMove> allMoves = new ArrayList<ChessMove>();
		
		// The piece is read before any move is applied, because applying a move empties this
		// square.
		Piece p = b.getPiece(pos);
		
		List<Position> targets = getTargetSquares(b, pos.getColumn(), pos.getRow(), siblingCapture);
		for (Position dest : targets) {
			ChessMove move = new ChessMove(b, pos, dest);
			// applyMove flips turn and undoMove flips it back, so the board and turn match their
			// starting state after every pair.
			b.applyMove(move);
			if (!b.isInCheck(p.getColor())) {
				allMoves.add(move);
			}
			b.undoMove(move);
		}

		return allMoves;
	}
	
	/**
	 * An empty square gives false at once; otherwise any move whose destination is pos makes it
	 * true.
	 */
	public static boolean isTargetedBy(Board b, Position pos, ArrayList<ChessMove> moves) {
		if (b.isEmpty(pos)) {
			return false;
		}
		
		for (ChessMove m : moves) {
			if (m.getTo() == pos) {
				return true;
			}
		}
		return false;
	}

	/**
	 * With noKing, the attacking side's king is left out.
	 */
	public static boolean isAttackedBy(Board b, Position pos, int color, boolean noKing) {
		// An empty square gets a stand-in piece of the other colour while the moves are built, so
		// that captures, pawns' too, reach it and isTargetedBy sees it occupied.
		Piece standing = b.getPiece(pos);
		if (standing == null) {
			b.setPiece(pos, new Piece(Piece.opposite(color), Piece.PAWN));
		}
		ArrayList<ChessMove> moves = b.getMovesForSide(color, noKing);
		boolean attacked = isTargetedBy(b, pos, moves);
		// Puts back whatever was there before, null included, so the board ends unchanged.
		b.setPiece(pos, standing);
		return attacked;
	}
}
