/*
 * Checks the Sudoku generator, the solver and SudokuState. generateSolved gives a full valid grid,
 * and generate gives a puzzle with a fixed number of clues for its level, which SudokuSolver.solve
 * fills in the same array. SudokuState refuses a digit that clashes or leaves the grid without a
 * solution, and scores each move for the player who made it.
 */
package com.dalnevik.henrik.boardgames.rules;

import static org.junit.Assert.*;

import com.dalnevik.henrik.boardgames.Helpclasses.Winner;
import com.dalnevik.henrik.boardgames.Sudoku.SudokuState;
import com.dalnevik.henrik.boardgames.Sudoku.solver.SudokuGenerator;
import com.dalnevik.henrik.boardgames.Sudoku.solver.SudokuGenerators;
import com.dalnevik.henrik.boardgames.Sudoku.solver.SudokuSolver;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;

public class SudokuRulesTest {

    /**
     * Each i checks row i, column i and box i; box i starts at row i / 3 * 3 and column i % 3 * 3,
     * and j walks it row by row, e.g. i = 5 and j = 7 read (5,7). A set equal to DIGITS holds
     * exactly those digits, so nothing repeats and no cell is 0.
     */
    private static void assertSolved(Integer[][] grid) {
        for (int i = 0; i < 9; i++) {
            Set<Integer> row = new HashSet<>(), col = new HashSet<>(), box = new HashSet<>();
            for (int j = 0; j < 9; j++) {
                row.add(grid[i][j]);
                col.add(grid[j][i]);
                box.add(grid[i / 3 * 3 + j / 3][i % 3 * 3 + j % 3]);
            }
            assertEquals(SudokuGenerator.DIGITS, row);
            assertEquals(SudokuGenerator.DIGITS, col);
            assertEquals(SudokuGenerator.DIGITS, box);
        }
    }

    @Test
    public void aGeneratedPuzzleKeepsItsCluesAndHasASolution() {
        assertSolved(SudokuGenerators.generateSolved().getGrid());
        Integer[][] puzzle = SudokuGenerators.generate(SudokuGenerator.SudokuLevel.DIFFICULT).getGrid();
        int clues = 0;
        for (Integer[] row : puzzle) {
            for (Integer v : row) {
                if (v != 0) clues++;
            }
        }
        // The DIFFICULT level leaves exactly 22 non-zero cells.
        assertEquals(22, clues);
        assertTrue(new SudokuSolver(puzzle).solve());
        assertSolved(puzzle);
    }

    @Test
    public void aDigitThatClashesOrLeavesNoSolutionIsRefused() {
        Integer[][] solved = SudokuGenerators.generateSolved().getGrid();
        SudokuState state = new SudokuState();
        for (int r = 0; r < 9; r++) {
            for (int c = 0; c < 9; c++) {
                state.setCell(r, c, solved[r][c]);
            }
        }
        int right = solved[0][0];
        state.setCell(0, 0, 0);
        state.setCell(0, 1, 0);
        // With (0,0) and (0,1) cleared, only the digit from the solved grid fits at (0,0).
        assertTrue(state.isValidMove(0, 0, right));
        // Any other digit in (0,0) either clashes or leaves (0,1) without a digit.
        for (int d = 1; d <= 9; d++) {
            if (d != right) assertFalse(state.isValidMove(0, 0, d));
        }
        // isValidMove only tests the digit, so (0,0) stays empty.
        assertEquals(Integer.valueOf(0), state.getBoard()[0][0]);
    }

    @Test
    public void movesScoreTheDigitAndAFullGridDecidesTheWinner() {
        Integer[][] solved = SudokuGenerators.generateSolved().getGrid();
        SudokuState state = new SudokuState();
        for (int r = 0; r < 9; r++) {
            for (int c = 0; c < 9; c++) {
                state.setCell(r, c, solved[r][c]);
            }
        }
        state.setCell(4, 4, 0);
        state.setCell(8, 8, 0);
        // The next digit after the right one, wrapping 9 to 1; e.g. a right 9 gives 9 % 9 + 1 = 1.
        int wrong = solved[4][4] % 9 + 1;
        assertFalse(state.makeMove(4, 4, 1, wrong, true, false));
        // A wrong digit costs its own value, leaving player 1 at -wrong, and the turn still passes
        // to player 2.
        assertEquals(-wrong, state.getPlayer1Score());
        assertEquals(2, state.getTurn());
        assertTrue(state.makeMove(4, 4, 2, solved[4][4], true, false));
        // (8,8) is still empty, so there is no winner yet.
        assertNull(state.getWinner());
        assertTrue(state.makeMove(8, 8, 1, solved[8][8], true, false));
        // Player 1 ends with its right digit minus the wrong one and player 2 with the digit it
        // placed; e.g. 5 at (4,4), wrong 6 and 7 at (8,8) give p1 = 1 and p2 = 5, so player 2
        // wins.
        int p1 = solved[8][8] - wrong, p2 = solved[4][4];
        assertEquals(p1 == p2 ? Winner.DRAW : p1 > p2 ? Winner.PLAYER1 : Winner.PLAYER2, state.getWinner());
    }
}
