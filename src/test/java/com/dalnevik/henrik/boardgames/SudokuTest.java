/*
 * Robolectric tests that play the Sudoku game on its random puzzle. Each test solves a copy of the
 * starting board with SudokuSolver to know the right digit for every empty cell. The tests then
 * enter digits through the digit bar and the grid, as a user would. The helpers find a row where a
 * wrong digit can be tried, so the tests work whatever puzzle is drawn.
 */
package com.dalnevik.henrik.boardgames;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;
import com.dalnevik.henrik.boardgames.Helpclasses.GameResult;
import com.dalnevik.henrik.boardgames.Sudoku.SudokuCPU;
import com.dalnevik.henrik.boardgames.Sudoku.SudokuMultiplayer;
import com.dalnevik.henrik.boardgames.Sudoku.SudokuState;
import com.dalnevik.henrik.boardgames.Sudoku.solver.SudokuSolver;
import com.dalnevik.henrik.fiveinarow.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SudokuTest {

    private final AppDriver app = new AppDriver();

    private void chooseSudoku() {
        app.newUser("alice").tap("header_view").tap(app.find("txt_app_name", 6));
    }

    /**
     * copyBoard gives a separate grid, which the solver fills in place; the assertion fails if the
     * puzzle has no solution.
     */
    private static Integer[][] solution(SudokuState state) {
        Integer[][] grid = state.copyBoard();
        assertTrue(new SudokuSolver(grid).solve());
        return grid;
    }

    /** A digit that already stands in the row, so it can't go into another cell of it. */
    private static int clashing(SudokuState state, int row) {
        for (int v : state.getBoard()[row]) if (v != 0) return v;
        throw new AssertionError("empty row");
    }

    /** A row with an empty cell and a given digit, whatever the random puzzle. */
    private static int emptyCellRow(SudokuState state) {
        // Skips rows that are all empty (no clashing digit) or all full (no cell to try). If no
        // row qualifies, r passes 8 and the board access throws.
        int r = 0;
        while (java.util.Arrays.stream(state.getBoard()[r]).allMatch(v -> v == 0)
                || java.util.Arrays.stream(state.getBoard()[r]).noneMatch(v -> v == 0)) r++;
        return r;
    }

    private void chooseDigit(int digit) {
        // The digit bar's children run from digit 1 at index 0, so digit 4 is child 3.
        app.tap(((ViewGroup) app.find("ll_sudoku_choice")).getChildAt(digit - 1));
    }

    /**
     * The digit is chosen before the cell is tapped, and the wait lets the game handle the move.
     */
    private void place(int row, int col, int digit, long wait) {
        chooseDigit(digit);
        app.tapCell("ll_rows", row, col).waitFor(wait);
    }

    @Test
    public void aSoloPuzzleIsSolvedWithNotesOnTheWay() {
        chooseSudoku();
        assertEquals("Classic Sudoku", app.text("txt_cpu_subtitle"));
        app.tap("ll_computer");
        SudokuCPU game = (SudokuCPU) app.top();
        SudokuState state = game.getCurrentState();
        Integer[][] solution = solution(state);
        // The puzzle gives 32 digits, leaving 49 of 81 cells empty.
        int empty = 81 - state.countFilled();
        assertEquals(49, empty);

        int r = 0, c = 0;
        // Row-major scan for the first empty cell.
        while (state.getBoard()[r][c] != 0) { c++; if (c == 9) { c = 0; r++; } }
        // In note mode both digits are added to the cell's note as "47" and the cell's value stays
        // 0. Note mode is switched off again before solving.
        app.tap("btn_note");
        place(r, c, 4, 100);
        place(r, c, 7, 100);
        TextView note = ((ViewGroup) ((ViewGroup) app.find("ll_background")).getChildAt(r)).getChildAt(c).findViewById(R.id.txt_note);
        assertEquals("47", note.getText().toString());
        assertEquals(0, (int) state.getBoard()[r][c]);
        app.tap("btn_note");

        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 9; col++) {
                if (state.getBoard()[row][col] == 0) place(row, col, solution[row][col], 400);
            }
        }
        assertEquals(81, state.countFilled());
        assertEquals("You solved it!", app.text("txtMessage"));
    }

    @Test
    public void aFullClassicGridWithAWrongDigitIsNotSolved() {
        chooseSudoku();
        app.tap("ll_computer");
        SudokuCPU game = (SudokuCPU) app.top();
        SudokuState state = game.getCurrentState();
        Integer[][] solution = solution(state);
        java.util.List<int[]> empty = new java.util.ArrayList<>();
        for (int r = 0; r < 9; r++) for (int c = 0; c < 9; c++) if (state.getBoard()[r][c] == 0) empty.add(new int[]{r, c});
        // Every empty cell but the last is filled, the first of them with a digit that its row already has.
        int[] first = empty.get(0), last = empty.remove(empty.size() - 1);
        // setCell writes straight into the state, without going through the screen.
        for (int[] cell : empty) state.setCell(cell[0], cell[1], solution[cell[0]][cell[1]]);
        // The digit from the next column of the same solved row, wrapping from column 8 to 0, is
        // right for another cell of the row. It always differs from the correct digit, so the full
        // grid is wrong.
        state.setCell(first[0], first[1], solution[first[0]][(first[1] + 1) % 9]);
        // Only the last cell is entered through the grid, so filling it triggers the full-board
        // check.
        place(last[0], last[1], solution[last[0]][last[1]], 600);
        assertEquals("The board is incorrect!", app.text("txtMessage"));
        // The wrong grid is recorded as a loss at the head of the latest-games list.
        assertEquals(GameResult.LOSE, game.loadList("latest_games_key2").get(0).getGameResult());
    }

    @Test
    public void withHelpAWrongDigitIsRefusedAndCountsAStrike() {
        chooseSudoku();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // With sudokuHelp set to "yes", wrong digits are refused and counted as strikes.
        prefs.edit().putString("sudokuHelp", "yes").commit();
        app.tap("ll_computer");
        SudokuState state = ((SudokuCPU) app.top()).getCurrentState();
        Integer[][] solution = solution(state);
        int r = emptyCellRow(state), c = 0;
        while (state.getBoard()[r][c] != 0) c++;
        place(r, c, clashing(state, r), 800);
        assertEquals(0, (int) state.getBoard()[r][c]);
        // The strikes text is split over two lines, so the newline is replaced before comparing.
        assertEquals("Strikes: 1/5", app.text("txt_sudoku_errors").replace('\n', ' '));
        place(r, c, solution[r][c], 800);
        assertEquals(solution[r][c], state.getBoard()[r][c]);
    }

    @Test
    public void twoPlayersScoreTheirDigitsUntilTheGridIsFull() {
        chooseSudoku();
        app.tap("ll_multiplayer");
        SudokuMultiplayer game = (SudokuMultiplayer) app.top();
        SudokuState state = game.getCurrentState();
        Integer[][] solution = solution(state);
        int r = emptyCellRow(state), c = 0;
        while (state.getBoard()[r][c] != 0) c++;
        int wrong = clashing(state, r);
        // A wrong digit costs player 1 its value, so the score is minus that digit, and the turn
        // passes to player 2.
        place(r, c, wrong, 700);
        assertEquals(-wrong, state.getPlayer1Score());
        assertFalse(state.getPlayer1Turn());
        // expected[0] already holds player 1's penalty, and player starts at 1 because player 2
        // moves next.
        int[] expected = {state.getPlayer1Score(), 0};
        int player = 1;
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 9; col++) {
                if (state.getBoard()[row][col] == 0) {
                    expected[player] += solution[row][col];
                    place(row, col, solution[row][col], 700);
                    // Turns alternate after each correct digit, and each player is expected to
                    // gain the value of the digit they place.
                    player = 1 - player;
                }
            }
        }
        assertEquals(expected[0], state.getPlayer1Score());
        assertEquals(expected[1], state.getPlayer2Score());
        String winner = expected[0] == expected[1] ? "No winner"
                : (expected[0] > expected[1] ? "Player 1" : "Player 2") + " won!";
        assertEquals(winner, app.text("txtMessage"));
    }
}
