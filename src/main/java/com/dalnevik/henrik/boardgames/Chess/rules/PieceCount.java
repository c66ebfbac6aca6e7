package com.dalnevik.henrik.boardgames.Chess.rules;

/**
 * Pairs a move with an int value; both fields are public and can be reassigned.
 */
public class PieceCount {
    public ChessMove piece;
    public int value;

    public PieceCount(ChessMove piece, int value) {
        this.piece = piece;
        this.value =value;
    }
}
