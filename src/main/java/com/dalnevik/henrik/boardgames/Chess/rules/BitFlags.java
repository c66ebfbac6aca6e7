package com.dalnevik.henrik.boardgames.Chess.rules;

/**
 * Reads and sets single bits of the castling flag bytes that Board keeps per colour.
 */
public final class BitFlags {

	private BitFlags() {
	}

	public static boolean isSet(byte flags, int bit) {
		return (flags & (1 << bit)) != 0;
	}

	/**
	 * The result is an int, so storing it back in a byte field needs a cast.
	 */
	public static int withBit(byte flags, int bit, boolean value) {
		return value ? flags | (1 << bit) : flags & ~(1 << bit);
	}
}
