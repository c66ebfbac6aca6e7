/*
 * Represents a chess piece as two small int codes, colour and type. A 2x6 table filled in the
 * static block holds one shared instance per combination, and of() hands these out, while the
 * constructor makes fresh ones. equals and hashCode use only colour and type, so a cached piece
 * equals a new one with the same fields.
 */
package com.dalnevik.henrik.boardgames.Chess.rules;

import java.io.Serializable;

public class Piece implements Serializable {
	
	public static final int KING = 0;
	public static final int QUEEN = 1;
	public static final int ROOK = 2;
	public static final int KNIGHT = 3;
	public static final int BISHOP = 4;
	public static final int PAWN = 5;

	public static final int BLACK = 0;
	public static final int WHITE = 1;

	public static final int[] COLORS = {BLACK, WHITE};

	public static final String TYPE_NAMES[] = {"King", "Queen", "Rook", "Knight", "Bishop", "Pawn"};
	
	private int color;
	private int type;
	
	/**
	 * Indexed [color][type].
	 */
	private static Piece[][] pieceCache = new Piece[2][6];
	static {
		for (int c = 0; c < 2; c++) {
			for (int t = 0; t < 6; t++) {
				pieceCache[c][t] = new Piece(c, t);
			}
		}
	}
	
	public Piece(int color, int type) {
		this.color = color;
		this.type = type;
	}
	
	/**
	 * Does no range check: a colour outside 0 to 1 or a type outside 0 to 5 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static Piece of(int color, int type) {
		return pieceCache[color][type];
	}
	
	public int getType() {
		return type;
	}


	@Override
	public boolean equals(Object other) {
		return (other instanceof Piece) && (((Piece) other).color == this.color) && (((Piece) other).type == this.type);
	}

	@Override
	public int hashCode() {
		int hash = 17;
		hash = 31 * hash + type;
		hash = 31 * hash + color;
		return hash;
	}

	@Override
	public String toString() {
		String colorString = "";
		if (this.color == BLACK) {
			colorString = "Black";
		} else {
			colorString = "White";
		}
		return colorString + " " + TYPE_NAMES[this.type];
	}

	public int getColor() {
		return color;
	}
	
	/**
	 * Swaps 0 and 1; any other value gives another number, for example 2 gives -1.
	 */
	public static int opposite(int color) {
		return 1 - color;
	}
}
