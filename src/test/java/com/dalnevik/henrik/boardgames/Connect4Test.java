/*
 * Drives the Connect 4 screens through AppDriver under Robolectric. It checks the board model, the
 * texts on screen and the stored preferences. Each test creates the user "alice" and opens a
 * computer or two-player game. Some tests then swap in a prepared Board with setCurrentState. A
 * column is played by tapping its cell in the first row of "ll_rows", followed by a wait so the
 * computer's answer can land. Row index 5 is the bottom of the board, so a first drop in column 3
 * is expected at cells[5][3].
 */
package com.dalnevik.henrik.boardgames;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import com.dalnevik.henrik.boardgames.Connect4.Connect4CPU;
import com.dalnevik.henrik.boardgames.Connect4.Connect4Multiplayer;
import com.dalnevik.henrik.boardgames.Helpclasses.Board;
import com.dalnevik.henrik.boardgames.Helpclasses.GameResult;
import com.dalnevik.henrik.boardgames.Helpclasses.SavedGame;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Connect4Test {

    private final AppDriver app = new AppDriver();

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Drops (player, column) pairs on a new board. */
    private static Board board(int... drops) {
        Board board = new Board();
        // Values are read as (player, column) pairs in order, so board(1, 0, 2, 0) drops player 1
        // and then player 2 into column 0, player 2's piece landing on top.
        for (int i = 0; i < drops.length; i += 2) board.dropPiece(drops[i], drops[i + 1]);
        return board;
    }

    private Connect4CPU startComputerGame() {
        app.newUser("alice").tap("ll_computer");
        return (Connect4CPU) app.top();
    }

    @Test
    public void theComputerAnswersAtEachDifficulty() {
        Connect4CPU game = startComputerGame();
        // Each difficulty is stored before a new game is started from the settings menu, and the
        // game reference is taken again from the top activity because the new game is a new
        // screen.
        for (int difficulty = 0; difficulty < 3; difficulty++) {
            prefs().edit().putInt("Connect4difficulty", difficulty).commit();
            app.tap("btn_settings").tap("btn_menu_new_game");
            game = (Connect4CPU) app.top();
            app.tapCell("ll_rows", 0, 3).waitFor(3000);
            // Two pieces means alice's drop plus one answer from the computer, and the turn must
            // be back with her.
            assertEquals(2, game.getCurrentState().countPieces());
            assertEquals(1, (int) game.getCurrentState().getCells()[5][3]);
            assertTrue(game.isMyTurn());
        }
        // The column that the pattern points to would let alice win, and the one beside it is off
        // the board: the computer still answers.
        game.setCurrentState(board(1, 2, 2, 3, 1, 3, 2, 4, 2, 5, 1, 5, 2, 5, 1, 6));
        app.tapCell("ll_rows", 0, 5).waitFor(3000);
        assertEquals(10, game.getCurrentState().countPieces());
        assertTrue(game.isMyTurn());
    }

    @Test
    public void aWinShowsTheRewardAndIsSavedAndCounted() {
        Connect4CPU game = startComputerGame();
        // Player 1 holds columns 0 to 2 on the bottom row and player 2 sits on columns 0 and 1, so
        // alice's drop in column 3 makes four in a row.
        game.setCurrentState(board(1, 0, 2, 0, 1, 1, 2, 1, 1, 2));
        app.tapCell("ll_rows", 0, 3).waitFor(2000);
        assertEquals("You won!", app.text("txtMessage"));
        assertEquals("Game reward: +10 EXP", app.text("txt_reward"));
        assertEquals(60, prefs().getInt("myExp", 0));
        assertEquals(1, prefs().getInt("totalGamesPlayed", 0));
        assertEquals(1, prefs().getInt("EasyWin", 0));
        List<SavedGame> latest = game.loadList("latest_games_key2");
        assertEquals(GameResult.WIN, latest.get(0).getGameResult());
        assertEquals("CPU", latest.get(0).getOpponent().getUserId());
        // Closing the result dialog brings up the rate-the-app dialog; after declining it no
        // dialog is left and the finished game takes no more moves.
        app.tap("btnPositive");
        assertEquals("Rate the app", app.text("txtTitle"));
        app.tap("btnNegative");
        assertNull(app.dialog());
        assertFalse(game.isMyTurn());
    }

    @Test
    public void aLossAndADrawEndTheGameToo() {
        Connect4CPU game = startComputerGame();
        // The computer holds columns 4 to 6 on the bottom row and alice's third piece in column 0
        // wins nothing, so the computer is expected to complete its row in column 3.
        game.setCurrentState(board(2, 4, 1, 0, 2, 5, 1, 0, 2, 6));
        app.tapCell("ll_rows", 0, 0).waitFor(4000);
        assertEquals("Computer won", app.text("txtMessage"));
        // A loss is expected to reset the streak to 0.
        assertEquals(0, prefs().getInt("gameStreak", -1));

        app.tap("btnPositive").tap("btn_settings").tap("btn_menu_new_game");
        game = (Connect4CPU) app.top();
        Board full = new Board();
        // Columns are filled bottom up with the first pattern, and column 3 with the second, so
        // every row changes colour at column 3 and no four line up; column 6 gets only five
        // pieces, leaving its top cell for alice's last tap.
        int[][] pattern = {{1, 1, 2, 2, 1, 1}, {2, 2, 1, 1, 2, 2}};
        for (int col = 0; col < 7; col++) {
            for (int i = 0; i < (col == 6 ? 5 : 6); i++) full.dropPiece(pattern[col == 3 ? 1 : 0][i], col);
        }
        game.setCurrentState(full);
        app.tapCell("ll_rows", 0, 6).waitFor(2000);
        assertEquals("No winner", app.text("txtMessage"));
        // Both games of this test are counted.
        assertEquals(2, prefs().getInt("totalGamesPlayed", 0));
    }

    @Test
    public void aTwoPlayerGameThatRedWinsIsALossForPlayerOne() {
        app.newUser("alice").tap("ll_multiplayer");
        ActivityGame game = (ActivityGame) app.top();
        // Player 1 plays column 0 and player 2 column 1, three times each; player 1's move in
        // column 6 then lets player 2 put the fourth piece into column 1.
        for (int col : new int[]{0, 1, 0, 1, 0, 1, 6, 1}) app.tapCell("ll_rows", 0, col).waitFor(1500);
        assertEquals("Red won!", app.text("txtMessage"));
        assertEquals(GameResult.LOSE, game.loadList("latest_games_key2").get(0).getGameResult());
    }

    @Test
    public void theBoardIsInTheMiddleAndTheMenuIsWide() {
        startComputerGame();
        android.view.View board = app.find("fl_board");
        int width = board.getRootView().getWidth();
        // Centring check: twice the left margin must equal the free width beside the board, within
        // 2 pixels.
        assertEquals(width - board.getWidth(), 2 * board.getLeft(), 2);
        app.tap("btn_settings");
        // The settings dialog must be wider than three quarters of the screen; width * 3 / 4 is
        // integer division.
        assertTrue(app.dialog().getWindow().getDecorView().getWidth() > width * 3 / 4);
    }

    @Test
    public void twoPlayersAlternateAndAFullColumnIsRefused() {
        app.newUser("alice").tap("ll_multiplayer");
        Connect4Multiplayer game = (Connect4Multiplayer) app.top();
        for (int i = 0; i < 6; i++) {
            app.tapCell("ll_rows", 0, 2).waitFor(1500);
            // Six drops fill column 2 from row 5 up to row 0 with 1, 2, 1, 2, 1, 2, so i % 2 + 1
            // is the expected owner of row 5 - i.
            assertEquals(i % 2 + 1, (int) game.getCurrentState().getCells()[5 - i][2]);
        }
        assertTrue(game.isPlayer1Turn());
        // The seventh drop into the full column is expected to be ignored, and the turn does not
        // pass.
        app.tapCell("ll_rows", 0, 2).waitFor(1500);
        assertEquals(6, game.getCurrentState().countPieces());
        assertTrue(game.isPlayer1Turn());
        app.tapCell("ll_rows", 0, 3).waitFor(1500);
        assertEquals(1, (int) game.getCurrentState().getCells()[5][3]);
        // Undo takes back player 1's piece in column 3, so the count is 6 again and player 1 is to
        // move.
        app.tap("btn_undo");
        assertEquals(6, game.getCurrentState().countPieces());
        assertTrue(game.isPlayer1Turn());
    }
}
