/*
 * Plays the five-in-a-row game on its 12 by 12 grid through AppDriver, once against the computer
 * at each difficulty and once between two players on one device. Cells are tapped by row and
 * column in "ll_rows", and the game's GameBoard is checked for its move count, its turn and the
 * marks in its cells.
 */
package com.dalnevik.henrik.boardgames;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import com.dalnevik.henrik.boardgames.Tictactoe.GameBoard;
import com.dalnevik.henrik.boardgames.Tictactoe.TictactoeCPU;
import com.dalnevik.henrik.boardgames.Tictactoe.TictactoeMultiplayer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FiveInARowGameTest {

    private final AppDriver app = new AppDriver();

    private void chooseFiveInARow() {
        // The game is picked as entry 1 of the games dialog opened from the header.
        app.newUser("alice").tap("header_view").tap(app.find("txt_app_name", 1));
    }

    private static int marks(GameBoard board) {
        return board.getMoveCount();
    }

    @Test
    public void theComputerAnswersAtEachDifficultyAndWinsAGameToTheEnd() {
        chooseFiveInARow();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Runs from difficulty 2 down to 0. Each game but the last is left through Back and the
        // confirm button, so the difficulty 0 game stays on top for the full game that follows.
        for (int difficulty = 2; difficulty >= 0; difficulty--) {
            prefs.edit().putInt("Tictactoedifficulty", difficulty).commit();
            app.tap("ll_computer");
            TictactoeCPU game = (TictactoeCPU) app.top();
            app.tapCell("ll_rows", 5, 5).waitFor(500);
            assertEquals(2, marks(game.getCurrentState()));
            assertTrue(game.getCurrentState().isPlayer1Turn());
            if (difficulty > 0) app.back().tap("btnPositive");
        }
        TictactoeCPU game = (TictactoeCPU) app.top();
        // The player fills the board from the top left; the computer builds its five meanwhile.
        for (int cell = 0; cell < 144 && !game.isGameOver(); cell++) {
            // A cell index is turned into a row (cell / 12) and a column (cell % 12). Taken cells
            // are skipped, since a tap there would not make a move.
            if (game.getCurrentState().getBoard()[cell / 12][cell % 12] == 0) {
                app.tapCell("ll_rows", cell / 12, cell % 12).waitFor(500);
            }
        }
        assertTrue(game.isGameOver());
        assertNotNull(app.dialog());
    }

    @Test
    public void twoPlayersAlternateUndoAndFiveInAColumnWins() {
        chooseFiveInARow();
        app.tap("ll_multiplayer");
        TictactoeMultiplayer game = (TictactoeMultiplayer) app.top();
        GameBoard board = game.getCurrentState();
        app.tapCell("ll_rows", 2, 2);
        // The second tap on the same cell is refused: one mark stays and player 2 is to move.
        app.tapCell("ll_rows", 2, 2);
        assertEquals(1, marks(board));
        assertFalse(board.isPlayer1Turn());
        app.tapCell("ll_rows", 0, 0).tap("btn_undo");
        assertEquals(1, marks(board));
        assertFalse(board.isPlayer1Turn());
        // Player 2 takes 0,0 to 0,3 while player 1 adds 3,2 to 6,2; with the first mark at 2,2
        // this makes five in column 2.
        for (int i = 0; i < 4; i++) {
            app.tapCell("ll_rows", 0, i);
            app.tapCell("ll_rows", 3 + i, 2);
        }
        assertEquals(1, (int) board.getBoard()[6][2]);
        assertEquals("Ring won!", app.text("txtMessage"));
    }
}
