/*
 * Stores a square grid as cells[row][column], where 0 is empty, 1 is the first player's mark and 2
 * is the second player's. The copy constructor gives each search step its own grid, so trying a
 * move never changes the caller's board. Placement methods take (column, row), but candidates come
 * back as {row, column}.
 */
package com.dalnevik.henrik.boardgames.Tictactoe.ai;

import java.util.ArrayList;

public class Board {
    private int[][] cells;

    public Board(int size) {
        this.cells = new int[size][size];
    }

    /**
     * Keeps the given array itself, so changes made through either reference are seen by both.
     */
    public void setCells(int[][] cells) {
        this.cells = cells;
    }

    /**
     * Overwrites any existing mark; tryPlace is the variant that refuses occupied cells.
     */
    public void placeMark(int column, int row, boolean player2) {
        this.cells[row][column] = player2 ? 2 : 1;
    }

    /**
     * Reports only the row count, which assumes a square grid.
     */
    public int getSize() {
        return cells.length;
    }
    /**
     * Copies every cell into a new array, so marks placed on the copy do not reach other.
     */
    public Board(Board other) {
        int[][] otherCells = other.getCells();
        this.cells = new int[otherCells.length][otherCells.length];
        for (int r=0;r<otherCells.length;r++) {
            for (int c=0;c<otherCells.length;c++) {
                this.cells[r][c] = otherCells[r][c];
            }
        }
    }

    public boolean tryPlace(int column, int row, boolean player2) {
        if (cells[row][column] != 0)
            return false;
        cells[row][column] = player2 ? 2 : 1;
        return true;
    }

    public int[][] getCells() {
        return cells;
    }

    /**
     * Lists each empty cell that has a mark on any of its eight neighbours. An empty board gives
     * an empty list, and each cell is added at most once because every match continues the loop.
     */
    public ArrayList<int[]> getCandidateMoves() {
        ArrayList<int[]> candidates = new ArrayList<>();
        int size = cells.length;
        for (int r=0;r< size;r++) {
            for (int c=0;c< size;c++) {
                if (cells[r][c] > 0)
                    continue;

                // Checks the row above and both side cells. The lower block repeats the side
                // checks, so row 0 and the last row still test them.
                if (r > 0) {
                    if (c > 0 && (cells[r-1][c-1] > 0 ||cells[r][c-1] > 0)) {
                        candidates.add(new int[]{r, c});
                        continue;
                    }

                    if (c < size -1 && (cells[r-1][c+1] > 0 || cells[r][c+1] > 0)) {
                        candidates.add(new int[]{r, c});
                        continue;
                    }

                    if (cells[r-1][c] > 0) {
                        candidates.add(new int[]{r, c});
                        continue;
                    }
                }

                if (r < size -1) {
                    if (c > 0 && (cells[r+1][c-1] > 0 || cells[r][c-1] > 0)) {
                        candidates.add(new int[]{r, c});
                        continue;
                    }

                    if (c < size -1 && (cells[r+1][c+1] > 0 || cells[r][c+1] > 0)) {
                        candidates.add(new int[]{r, c});
                        continue;
                    }

                    if (cells[r+1][c] > 0 ) {
                        candidates.add(new int[]{r, c});
                    }
                }
            }
        }
        return candidates;
    }

}
