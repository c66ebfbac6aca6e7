/*
 * Models the 64 chess squares as shared instances built once in a static block, so callers get
 * them from at, offset or the neighbour steps instead of constructing them. Every step off the 8×8
 * board returns null, so a caller walking one direction can stop at the first null.
 */
package com.dalnevik.henrik.boardgames.Chess.rules;

import java.io.Serializable;

public class Position implements Serializable  {

    /**
     * Indexed [column][row], matching the argument order of at, so a given square always yields
     * the same object.
     */
    private static final Position[][] grid = new Position[8][8];
    /**
     * Filled row by row, so index = row*8 + column; for example, index 10 is column 2, row 1.
     */
    static private final Position[] squares = new Position[8*8];

    static {
        int index = 0;
        for (int row = 0; row < 8; row++)
            for (int column = 0; column < 8; column++)
                squares[index++] = grid[column][row] = new Position(column, row);
    }


    int column;
    int row;

    private Position(int column, int row) {
        this.column = column;
        this.row = row;
    }

    /**
     * Both arguments must lie in 0..7; anything else throws ArrayIndexOutOfBoundsException rather
     * than returning null.
     */
    public static Position at(int column, int row) {
        return grid[column][row];
    }

    public int getColumn() {
        return column;
    }

    /**
     * North is toward row 0 (Black's back rank) and east toward column 7. Each step that would
     * leave the board returns null.
     */
    public Position southWest() {
        if (row == 7 || column == 0)
            return null;
        return at(column-1, row + 1);
    }

    public Position southEast() {
        if (row == 7 || column == 7)
            return null;
        return at(column+1, row + 1);
    }

    public Position west() {
        if (column == 0)
            return null;
        return at(column-1, row);
    }

    @Override
    public boolean equals(Object o) {
        // Compares fields rather than identity, so a deserialized copy, which is not one of the
        // cached instances, still equals its square.
        return o instanceof Position && ((Position) o).column == this.column && ((Position) o).row == this.row;
    }

    public Position east() {
        if (column == 7)
            return null;
        return at(column+1, row);
    }

    public int getRow() {
        return row;
    }

    public Position north() {
        if (row == 0)
            return null;
        return at(column, row-1);
    }

    @Override
    public int hashCode() {
        // Example: [2, 3] gives (527+2)*31+3 = 16402; because row stays below 31, distinct squares
        // get distinct codes.
        return (527+column)*31+row;
    }

    public Position northWest() {
        if (row == 0 || column == 0)
            return null;
        return at(column-1, row - 1);
    }

    public Position northEast() {
        if (row == 0 || column == 7)
            return null;
        return at(column+1, row - 1);
    }

    public String toString() {
        return "[" +column+", "+row+"]";
    }

    /**
     * Example: [6, 1].offset(2, 1) reaches column 8 and returns null, while offset(1, 2) returns
     * [7, 3].
     */
    public Position offset(int dc, int dr) {
        dc += column;
        dr += row;
        if (dc < 0 || dc > 7 || dr < 0 || dr > 7)
            return null;
        return at(dc, dr);
    }

    public Position south() {
        if (row == 7)
            return null;
        return at(column, row+1);
    }
}
