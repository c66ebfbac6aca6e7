/*
 * Pairs a chess move with an integer value, both held in public fields that callers may reassign.
 */
package com.dalnevik.henrik.boardgames.Chess.rules;

public class PieceCount {
    public ChessMove move;
    public int value;

    public PieceCount(ChessMove move, int value) {
        this.move = move;
        this.value =value;
    }
}
