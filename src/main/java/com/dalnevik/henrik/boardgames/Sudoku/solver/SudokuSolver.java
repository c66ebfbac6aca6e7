package com.dalnevik.henrik.boardgames.Sudoku.solver;

/**
 * Backtracking solver for a 9x9 grid where 0 is an empty cell. solve() tells whether the grid can
 * be completed; the grid it was given is filled in when it can.
 */
public class SudokuSolver {

    private final Integer[][] grid;
    private final int[] rowUsed = new int[9];
    private final int[] colUsed = new int[9];
    private final int[] boxUsed = new int[9];

    public SudokuSolver(Integer[][] grid) {
        this.grid = grid;
    }

    /**
     * False when two given digits clash in a row, column or block, or when no digits fit the
     * empty cells.
     */
    public boolean solve() {
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 9; col++) {
                // Cells must hold 0 to 9. A null cell throws on unboxing.
                int value = grid[row][col];
                if (value == 0) {
                    continue;
                }
                // Digit v uses bit v, so 5 gives 32. Bits 1 to 9 are used, which is mask 0x3FE.
                int bit = 1 << value;
                if (((rowUsed[row] | colUsed[col] | boxUsed[box(row, col)]) & bit) != 0) {
                    return false;
                }
                mark(row, col, bit);
            }
        }
        return fill();
    }

    private static int box(int row, int col) {
        // Blocks are numbered row by row: cell (4,7) is in block 1*3+2 = 5.
        return row / 3 * 3 + col / 3;
    }

    private void mark(int row, int col, int bit) {
        // XOR toggles, so marking the same bit twice unmarks it. Backtracking relies on that, and
        // solve() only marks bits it found clear.
        rowUsed[row] ^= bit;
        colUsed[col] ^= bit;
        boxUsed[box(row, col)] ^= bit;
    }

    /** Fills the empty cell with the fewest candidates first, then the rest. */
    private boolean fill() {
        int bestRow = -1;
        int bestCol = -1;
        int bestFree = 0;
        int bestCount = 10;
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 9; col++) {
                if (grid[row][col] != 0) {
                    continue;
                }
                int free = ~(rowUsed[row] | colUsed[col] | boxUsed[box(row, col)]) & 0x3FE;
                int count = Integer.bitCount(free);
                // A cell with no candidates gets count 0 and is picked, so a dead end fails at
                // once.
                if (count < bestCount) {
                    bestRow = row;
                    bestCol = col;
                    bestFree = free;
                    bestCount = count;
                }
            }
        }
        // No empty cell is left, so the grid is solved.
        if (bestRow < 0) {
            return true;
        }
        for (int value = 1; value <= 9; value++) {
            int bit = 1 << value;
            if ((bestFree & bit) == 0) {
                continue;
            }
            grid[bestRow][bestCol] = value;
            mark(bestRow, bestCol, bit);
            if (fill()) {
                return true;
            }
            mark(bestRow, bestCol, bit);
            // Every failed level resets its cell, so a failed solve leaves the grid as it was
            // given.
            grid[bestRow][bestCol] = 0;
        }
        return false;
    }
}
