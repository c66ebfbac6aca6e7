package com.dalnevik.henrik.boardgames.Chess.rules;

import java.util.ArrayList;
import java.util.List;

/**
 * The computer's chess player: an alpha-beta search over the rules' moves for the side to move,
 * scoring positions by the pieces' values. Captures are searched a few plies past the given depth
 * so that an exchange is not judged in its middle.
 */
public class MoveFactory {

	/** Value of each piece type, indexed by Piece's type codes: king, queen, rook, knight, bishop, pawn. */
	static final int[] VALUES = {20000, 900, 500, 320, 330, 100};
	private static final int MATE = 1000000;

	private final int color;
	private final int captureDepth;

	/**
	 * @param color the side this player moves, Piece.BLACK or Piece.WHITE
	 * @param captureDepth how many plies of captures are searched past the depth
	 */
	public MoveFactory(int color, int captureDepth) {
		this.color = color;
		this.captureDepth = captureDepth;
	}

	/** The best legal move for this player's side, or null when it has none. */
	public ChessMove createMove(Board board, int depth) {
		// The board is set to this player's side to move, whatever it was before.
		board.turn = color;
		List<ChessMove> moves = ordered(board.getLegalMoves(color));
		ChessMove best = null;
		// Starting below -MATE lets even a losing move become best, so a move is returned whenever
		// one exists.
		int alpha = -MATE - 1;
		for (ChessMove move : moves) {
			board.applyMove(move);
			int score = -search(board, Piece.opposite(color), depth - 1, -MATE - 1, -alpha);
			board.undoMove(move);
			if (score > alpha) {
				alpha = score;
				best = move;
			}
		}
		return best;
	}

	/** Material from the view of the given side. */
	static int evaluate(Board board, int side) {
		int score = 0;
		for (int c = 0; c < 8; c++) {
			for (int r = 0; r < 8; r++) {
				Piece p = board.getPiece(Position.at(c, r));
				if (p != null) {
					score += p.getColor() == side ? VALUES[p.getType()] : -VALUES[p.getType()];
				}
			}
		}
		return score;
	}

	/**
	 * Negamax over pseudo-legal moves: a move that leaves the king to be taken loses at the next
	 * ply, so only legal play survives. Below depth 0 only captures are tried.
	 */
	private int search(Board board, int side, int depth, int alpha, int beta) {
		// Depth goes below zero into capture-only plies. With depth 2 and captureDepth 3, two full
		// plies are searched, then captures until depth -3 returns the material score.
		if (depth <= -captureDepth) {
			return evaluate(board, side);
		}
		if (depth <= 0) {
			// The side may decline every capture, so the static score is a floor, and it can cut
			// off at once.
			int standPat = evaluate(board, side);
			if (standPat >= beta) {
				return standPat;
			}
			alpha = Math.max(alpha, standPat);
		}
		List<ChessMove> moves = ordered(board.getAllMoves(side));
		// In capture plies the floor is alpha, which already holds the stand-pat score.
		int best = depth > 0 ? -MATE : alpha;
		for (ChessMove move : moves) {
			Piece captured = move.getCaptured();
			// Being able to take the king means the previous move left it in check, so the search
			// stops here with the mate score.
			if (captured != null && captured.getType() == Piece.KING) {
				return MATE;
			}
			if (depth <= 0 && captured == null) {
				continue;
			}
			board.applyMove(move);
			int score = -search(board, Piece.opposite(side), depth - 1, -beta, -Math.max(alpha, best));
			board.undoMove(move);
			if (score >= beta) {
				return score;
			}
			best = Math.max(best, score);
		}
		// -MATE survives only when every move lost the king or there were none.
		if (best == -MATE && depth > 0 && !board.isInCheck(side)) {
			// Every move would leave the king to be taken, but it is not attacked now: stalemate.
			return 0;
		}
		return best;
	}

	/** Captures of the most valuable pieces first, which lets alpha-beta cut sooner. */
	private static List<ChessMove> ordered(List<ChessMove> moves) {
		List<ChessMove> sorted = new ArrayList<>(moves);
		sorted.sort((a, b) -> gain(b) - gain(a));
		return sorted;
	}

	private static int gain(ChessMove move) {
		// Victim ×10 minus attacker: pawn takes queen gives 8900 and queen takes pawn gives 100.
		// Non-captures score 0 and keep their order.
		return move.getCaptured() == null ? 0 : VALUES[move.getCaptured().getType()] * 10 - VALUES[move.getPiece().getType()];
	}
}
