/*
 * Plays chess by tapping board cells, against the computer at each stored difficulty and between
 * two players, and checks results, board labels, settings and promotion. move taps a source cell
 * and a target cell of ll_rows. position builds a ChessBoard from row, column and piece triples on
 * an otherwise empty table, so a test can start from a set position through setCurrentState.
 * Results are read from txtMessage and from the board's Integer grid.
 */
package com.dalnevik.henrik.boardgames;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import com.dalnevik.henrik.boardgames.Chess.ChessBoard;
import com.dalnevik.henrik.boardgames.Chess.ChessCPU;
import com.dalnevik.henrik.boardgames.Chess.ChessMultiplayer;
import com.dalnevik.henrik.boardgames.Helpclasses.Move;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.dalnevik.henrik.fiveinarow.R;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChessTest {

    private final AppDriver app = new AppDriver();

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private void chooseChess() {
        app.newUser("alice").tap("header_view").tap(app.find("txt_app_name", 3));
    }

    private AppDriver move(int fromRow, int fromCol, int toRow, int toCol) {
        return app.tapCell("ll_rows", fromRow, fromCol).tapCell("ll_rows", toRow, toCol);
    }

    private static ChessBoard position(int[]... pieces) {
        Integer[][] table = new Integer[8][8];
        for (Integer[] row : table) Arrays.fill(row, 0);
        // Squares not named keep 0, and updateMoves runs only after the table is filled, because
        // the move lists come from it.
        for (int[] p : pieces) table[p[0]][p[1]] = p[2];
        ChessBoard board = new ChessBoard(2, 3, table, new Move(1, 1, 1, 1, true), null);
        board.updateMoves();
        return board;
    }

    @Test
    public void theComputerAnswersAtEachDifficultyAndLosesToAMate() {
        chooseChess();
        // Each of difficulties 0, 1 and 2 is stored before ll_computer opens a new game.
        for (int difficulty = 0; difficulty < 3; difficulty++) {
            prefs().edit().putInt("Chessdifficulty", difficulty).commit();
            app.tap("ll_computer");
            ChessCPU game = (ChessCPU) app.top();
            // Row 6 to row 4 in column 4 is e2 to e4, by the labels the two-player test checks.
            move(6, 4, 4, 4).waitFor(3000);
            Integer[][] board = game.getCurrentState().getBoard();
            assertEquals(1, (int) board[4][4]);
            // The computer moved one of its pieces off its two home rows.
            assertEquals(15, Arrays.stream(board).limit(2).flatMap(Arrays::stream).filter(p -> p != 0).count());
            assertTrue(game.isPlayer1Turn());
            // Leaving through back and btnPositive lets the next pass start a new game.
            app.back().tap("btnPositive");
        }
        app.tap("ll_computer");
        ChessCPU game = (ChessCPU) app.top();
        // Back-rank mate: the rook from a1 to a8.
        game.setCurrentState(position(new int[]{7, 4, 14}, new int[]{7, 0, 10}, new int[]{0, 7, 24},
                new int[]{1, 6, 2}, new int[]{1, 7, 2}));
        // The wait gives the game time to finish the turn before the result text is read.
        move(7, 0, 0, 0).waitFor(2000);
        assertEquals("You won!", app.text("txtMessage"));
    }

    @Test
    public void theComputerMatesWhenItCan() {
        chooseChess();
        app.tap("ll_computer");
        ChessCPU game = (ChessCPU) app.top();
        game.setCurrentState(position(new int[]{7, 7, 14}, new int[]{6, 6, 1}, new int[]{6, 7, 1}, new int[]{6, 2, 1},
                new int[]{0, 0, 20}, new int[]{0, 4, 24}));
        // The player's step from 6,2 to 5,2 leaves the computer a mate, with its piece from 0,0
        // landing on 7,0.
        move(6, 2, 5, 2).waitFor(4000);
        assertEquals(20, (int) game.getCurrentState().getBoard()[7][0]);
        assertEquals("Computer won", app.text("txtMessage"));
    }

    /** A label of a square: the rank digit or the file letter. */
    private String label(int row, int col, int id) {
        // Each child of ll_background is a row, and each row's child is a square that holds its
        // own digit and letter views.
        return ((TextView) ((ViewGroup) ((ViewGroup) app.find("ll_background")).getChildAt(row)).getChildAt(col)
                .findViewById(id)).getText().toString();
    }

    @Test
    public void twoPlayersPlayFoolsMateAndPromoteWithThePicker() {
        chooseChess();
        app.tap("ll_multiplayer");
        ChessMultiplayer game = (ChessMultiplayer) app.top();
        // White at the bottom: rank 8 at the top, file a at the left.
        assertEquals("8", label(0, 0, R.id.txt_digit));
        assertEquals("1", label(7, 0, R.id.txt_digit));
        assertEquals("a", label(7, 0, R.id.txt_letter));
        // The settings are the ones this game names: the pieces and the last move.
        app.tap("btn_settings");
        // Exactly two settings rows show, with Last move first and Pieces second.
        assertEquals(2, ((RecyclerView) app.find("rv_settings")).getAdapter().getItemCount());
        assertEquals("Last move", app.text("txt_settings_name"));
        assertEquals("Pieces", ((TextView) app.find("txt_settings_name", 1)).getText().toString());
        app.tap("btn_settings_ok");
        // f2 to f3, which passes the turn to black.
        move(6, 5, 5, 5).waitFor(1000);
        assertFalse(game.isPlayer1Turn());
        // Tapping a white pawn on black's turn does nothing, so [6][4] still holds 1.
        move(6, 4, 5, 4).waitFor(1000);
        assertEquals(1, (int) game.getCurrentState().getBoard()[6][4]);
        // e7 to e5, g2 to g4, then the piece from d8 to h4 ends the game for black.
        move(1, 4, 3, 4).waitFor(1000);
        move(6, 6, 4, 6).waitFor(1000);
        move(0, 3, 4, 7).waitFor(1000);
        assertEquals("Black won!", app.text("txtMessage"));

        app.tap("btnPositive").back().tap("btnPositive").tap("ll_multiplayer");
        game = (ChessMultiplayer) app.top();
        game.setCurrentState(position(new int[]{7, 4, 14}, new int[]{1, 0, 1}, new int[]{0, 7, 24}));
        // The pawn reaching row 0 opens the picker dialog instead of finishing the move.
        move(1, 0, 0, 0);
        assertNotNull(app.dialog());
        app.tap("img_promote_knight").waitFor(1000);
        // Picking the knight puts 11 on 0,0, and only then does the turn pass.
        assertEquals(11, (int) game.getCurrentState().getBoard()[0][0]);
        assertFalse(game.isPlayer1Turn());
    }
}
