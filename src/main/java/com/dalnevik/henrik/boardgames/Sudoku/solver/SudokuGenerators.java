/*
 * Builds a complete Sudoku by shifting one shuffled digit sequence, then sets randomly chosen
 * cells to 0 to make a puzzle. generateSolved must fill band 0 first, because bands 1 and 2 copy
 * from it.
 */
package com.dalnevik.henrik.boardgames.Sudoku.solver;

import java.util.Random;

public class SudokuGenerators {

    public static SudokuGenerator generateSolved() {
        Integer[] shuffled = SudokuGenerator.DIGITS.toArray(new Integer[0]);
        shuffle(shuffled);
        SudokuGenerator generator = new SudokuGenerator();
        for (int i = 0; i < 3; i++) {
            fillBand(generator.getGrid(), i, shuffled);
        }
        return generator;
    }

    /**
     * In band 0, cell n of block b gets shuffled[(n+3b)%9], so row 1 is row 0 shifted by three and
     * row 2 is row 0 shifted by six.
     */
    private static void fillBand(Integer[][] grid, int band, Integer[] shuffled) {
        for (int blockColumnIndex = 0; blockColumnIndex < 3; blockColumnIndex++) {
            for (int cellNum = 0; cellNum < 9; cellNum++) {
                int row = band * 3 + cellNum / 3;
                int col = blockColumnIndex * 3+cellNum %3;
                int value = shuffled[(cellNum+blockColumnIndex*3)%9];
                if (band > 0) {
                    // Copies the band-0 row at the same offset, with its columns rotated left by
                    // band. The row shifts 0,3,6,1,4,7,2,5,8 keep every column and box free of
                    // repeats.
                    grid[row][col] = grid[row-band*3][(col+band)%9];
                } else {
                    grid[row][col] = value;
                }
            }
        }
    }

    public static SudokuGenerator generate(SudokuGenerator.SudokuLevel level) {
        SudokuGenerator generator = generateSolved();

        Integer[] cellPos = new Integer[9 * 9];
        for (int i = 0; i < 81; i++) {
            cellPos[i] = i;
        }
        shuffle(cellPos);
        // Blanks the first 81 - clues shuffled positions, so exactly the clue count stays filled.
        for (int i = 0; i < 81 - level.getClues(); i++) {
            int cellNum = cellPos[i];
            int row = cellNum / 9;
            int column = cellNum % 9;
            generator.getGrid()[row][column] = 0;
        }
        return generator;
    }

    /**
     * Fisher–Yates shuffle in place, using a new Random on each call.
     */
    private static void shuffle(Integer[] nums) {
        Random r = new Random();
        for (int i = nums.length - 1; i > 0; i--) {
            int targetIndex = r.nextInt(i + 1);
            int temp = nums[targetIndex];
            nums[targetIndex] = nums[i];
            nums[i] = temp;
        }
    }
}
