/*
 * Holds a 9×9 Integer grid, shared by reference through getGrid, together with the digit set 1 to
 * 9 and difficulty levels that set how many cells stay filled.
 */
package com.dalnevik.henrik.boardgames.Sudoku.solver;

import java.util.HashSet;
import java.util.Set;

public class SudokuGenerator {
    public static final Set<Integer> DIGITS = new HashSet<>(9);

    static {
        for (int i = 1; i <= 9; i++) {
            DIGITS.add(i);
        }
    }

    private Integer[][] grid;

    public SudokuGenerator() {
        grid = new Integer[9][9];
    }

    public Integer[][] getGrid() {
        return grid;
    }

    public enum SudokuLevel {
        /**
         * generate blanks 81 minus clues cells, so EASY blanks 49, MEDIUM 55 and DIFFICULT 59.
         */
        EASY(32), MEDIUM(26), DIFFICULT(22);
        private int clues;

        SudokuLevel(int clues) {
            this.clues = clues;
        }

        public int getClues() {
            return clues;
        }
    }

}
