/*
 * Robolectric tests that play Reversi to the end, against the computer at each difficulty and
 * between two players on one device. playToTheEnd always taps the first legal move the board
 * offers until the game reports it is over. The final disc counts then decide which end message is
 * expected.
 */
package com.dalnevik.henrik.boardgames;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import com.dalnevik.henrik.boardgames.Reversi.ReversiBoard;
import com.dalnevik.henrik.boardgames.Reversi.ReversiCPU;
import com.dalnevik.henrik.boardgames.Reversi.ReversiMultiplayer;
import kotlin.Pair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReversiTest {

    private final AppDriver app = new AppDriver();

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private void chooseReversi() {
        // Index 2 of the app-name entries selects Reversi.
        app.newUser("alice").tap("header_view").tap(app.find("txt_app_name", 2));
    }

    /** Plays the first offered move until the game-over dialog shows; returns the moves made. */
    private int playToTheEnd(ActivityGame game, java.util.function.Supplier<ReversiBoard> board, long wait) {
        int moves = 0;
        // The 80-move cap makes a game that never ends fail at the assertion instead of looping
        // forever.
        while (!game.isGameOver() && moves < 80) {
            Pair<Integer, Integer> move = board.get().getPossibleMoves().get(0);
            // The wait gives the computer time to answer before the next board is read.
            app.tapCell("ll_rows", move.getFirst(), move.getSecond()).waitFor(wait);
            moves++;
        }
        assertTrue(game.isGameOver());
        return moves;
    }

    @Test
    public void aGameAgainstTheComputerAtEachDifficultyPlaysToAResult() {
        chooseReversi();
        for (int difficulty = 0; difficulty < 3; difficulty++) {
            // commit writes synchronously, so the difficulty is stored before the game opens.
            prefs().edit().putInt("Reversidifficulty", difficulty).commit();
            app.tap("ll_computer");
            ReversiCPU game = (ReversiCPU) app.top();
            // (0,0) is not a legal opening move, so the board keeps its 4 starting discs.
            app.tapCell("ll_rows", 0, 0).waitFor(100);
            assertEquals(4, game.getCurrentState().countPieces());
            // The legal move adds one disc and flips one, giving 5. The computer's reply adds one
            // more, giving 6.
            app.tapCell("ll_rows", 2, 3).waitFor(2500);
            assertEquals(6, game.getCurrentState().countPieces());
            // The square under the disc keeps its picture once the last-move mark has moved on.
            assertNotNull(((android.view.ViewGroup) ((android.view.ViewGroup) app.find("ll_background")).getChildAt(2)).getChildAt(3).getBackground());
            assertTrue(game.getCurrentState().isPlayer1Turn());
            playToTheEnd(game, game::getCurrentState, 2500);
            ReversiBoard end = game.getCurrentState();
            String expected = end.getPlayer1Count() > end.getPlayer2Count() ? "You won!"
                    : end.getPlayer1Count() < end.getPlayer2Count() ? "Computer won" : "No winner";
            assertEquals(expected, app.text("txtMessage"));
            app.tap("btnPositive");
            // Closing the result dialog may open a second one, which is dismissed when present.
            if (app.dialog() != null) app.tap("btnNegative");
            app.back().tap("btnPositive");
        }
        // Each of the three difficulties adds one game to the counter.
        assertEquals(3, prefs().getInt("totalGamesPlayed", 0));
    }

    @Test
    public void twoPlayersOnOneDevicePlayAFullGame() {
        chooseReversi();
        app.tap("ll_multiplayer");
        ReversiMultiplayer game = (ReversiMultiplayer) app.top();
        playToTheEnd(game, game::getCurrentState, 1200);
        ReversiBoard end = game.getCurrentState();
        assertEquals(end.getPlayer1Count() + end.getPlayer2Count(), end.countPieces());
        String message = app.text("txtMessage");
        if (end.getPlayer1Count() == end.getPlayer2Count()) assertEquals("No winner", message);
        else assertEquals((end.getPlayer1Count() > end.getPlayer2Count() ? "Black" : "White") + " won!", message);
    }
}
