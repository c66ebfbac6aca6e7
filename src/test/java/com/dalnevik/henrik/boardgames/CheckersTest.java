/*
 * Plays checkers by tapping board cells, both against the computer and for both sides on one
 * device, until a game ends. Moves come from the game's own BoardState. playTurn picks at random
 * with a fixed seed, choosing among the side's jumps when any exist and otherwise among its steps,
 * then taps each move's source and target. playToTheEnd keeps taking turns, waits while the
 * computer moves, and caps a game at 300 turns before it checks for the result dialog.
 */
package com.dalnevik.henrik.boardgames;

import static org.junit.Assert.*;

import com.dalnevik.henrik.boardgames.Checkers.BoardState;
import com.dalnevik.henrik.boardgames.Checkers.CheckersCPU;
import com.dalnevik.henrik.boardgames.Checkers.CheckersMultiplayer;
import com.dalnevik.henrik.boardgames.Checkers.MoveSequence;
import com.dalnevik.henrik.boardgames.Helpclasses.Move;
import java.util.List;
import java.util.function.Supplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CheckersTest {

    private final AppDriver app = new AppDriver();
    /**
     * Seed 7 fixes which index is picked among equal options, so a run makes the same choices each
     * time.
     */
    private final java.util.Random random = new java.util.Random(7);

    private void chooseCheckers() {
        // The game list opens from header_view, and checkers is the fifth shown txt_app_name,
        // index 4.
        app.newUser("alice").tap("header_view").tap(app.find("txt_app_name", 4));
    }

    /** The side to move plays its first jump, or else its first step, tapping piece and target. */
    private void playTurn(ActivityGame game, BoardState state, long wait) {
        boolean white = game.isPlayer1Turn();
        List<MoveSequence> jumps = white ? state.getWhiteJumps() : state.getBlackJumps();
        List<MoveSequence> steps = white ? whiteSteps(state) : state.getBlackMoves();
        // Jumps replace steps whenever any exist, which keeps the forced-capture rule.
        List<MoveSequence> options = !jumps.isEmpty() ? jumps : steps;
        MoveSequence sequence = options.get(random.nextInt(options.size()));
        // The moves are copied first, so the loop is not disturbed if the sequence's own list
        // changes during the taps.
        for (Move move : new java.util.ArrayList<>(sequence.getMoves())) {
            // A chain can end the game midway, and the rest of it is then skipped.
            if (game.isGameOver()) return;
            app.tapCell("ll_rows", move.getFromY(), move.getFromX());
            if (game.isMyTurn()) app.tapCell("ll_rows", move.getToY(), move.getToX());
            // Idling the main looper lets delayed work, such as the computer's reply, run before
            // the next move.
            app.waitFor(wait);
        }
    }

    /** BoardState keeps white's steps to itself; these are the same, one sequence a step. */
    private static List<MoveSequence> whiteSteps(BoardState state) {
        List<MoveSequence> steps = new java.util.ArrayList<>();
        // Scans all 64 squares, and each move legalMoves returns for a white piece becomes its own
        // one-move sequence.
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 8; c++) {
                if (state.isWhitePiece(state.getBoard()[r][c])) {
                    for (Move m : state.legalMoves(r, c, false)) {
                        steps.add(new MoveSequence(new java.util.ArrayList<>(java.util.Collections.singletonList(m))));
                    }
                }
            }
        }
        return steps;
    }

    private void playToTheEnd(ActivityGame game, Supplier<BoardState> state, long wait) {
        // 300 turns bounds a game that never finishes, and the assertions after the loop then
        // fail.
        for (int turn = 0; turn < 300 && !game.isGameOver(); turn++) {
            // In the two-player game the test plays both sides, while against the computer it
            // plays only white and otherwise waits.
            if (game.isPlayer1Turn() || game instanceof CheckersMultiplayer) playTurn(game, state.get(), wait);
            else app.waitFor(wait);
        }
        assertTrue(game.isGameOver());
        assertNotNull(app.dialog());
    }

    @Test
    public void aGameAgainstTheComputerPlaysToAResult() {
        chooseCheckers();
        // Medium: the computer picks by its evaluation, so the game plays the same each time.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app.top()).edit()
                .putInt("Checkersdifficulty", 1).commit();
        app.tap("ll_computer");
        CheckersCPU game = (CheckersCPU) app.top();
        // Stepping from 5,0 to 4,1 puts a 1 there, and the computer's reply in the wait takes
        // nothing, so side 2 still counts 12.
        app.tapCell("ll_rows", 5, 0).tapCell("ll_rows", 4, 1).waitFor(2000);
        assertEquals(1, (int) game.getCurrentState().getBoard()[4][1]);
        assertEquals(12, count(game.getCurrentState(), 2));
        assertTrue(game.isPlayer1Turn());
        playTurn(game, game.getCurrentState(), 2000);
        // The checks after Undo need the first step at [4][1] to be back on the board.
        app.tap("btn_undo");
        // After Undo the player moves again.
        assertTrue(game.isPlayer1Turn());
        assertEquals(1, (int) game.getCurrentState().getBoard()[4][1]);
        playToTheEnd(game, game::getCurrentState, 2000);
        // The game has ended because one side has no jump and no step left.
        assertEquals(0, Math.min(movesLeft(game.getCurrentState(), true), movesLeft(game.getCurrentState(), false)));
    }

    @Test
    public void twoPlayersPlayToAResultWithForcedCapturesAndChains() {
        chooseCheckers();
        app.tap("ll_multiplayer");
        CheckersMultiplayer game = (CheckersMultiplayer) app.top();
        // A white piece that can't capture is not picked while a capture is waiting.
        BoardState state = new BoardState(true);
        // Each triple is row, column and value; the 1 pieces are the ones tapped on white's turn.
        int[][] pieces = {{6, 1, 1}, {5, 2, 2}, {3, 4, 2}, {7, 6, 1}, {0, 7, 2}};
        for (int[] p : pieces) state.getBoard()[p[0]][p[1]] = p[2];
        // The board was edited by hand, so the move lists must be recomputed from it.
        state.refreshMoves();
        game.setCurrentState(state);
        // The piece at 7,6 has no capture while one is waiting, so the tap to 6,5 is refused and
        // the piece stays put.
        app.tapCell("ll_rows", 7, 6).tapCell("ll_rows", 6, 5);
        assertEquals(1, (int) state.getBoard()[7][6]);
        // The capturing piece jumps twice in one turn.
        app.tapCell("ll_rows", 6, 1).tapCell("ll_rows", 4, 3);
        assertTrue(game.isPlayer1Turn());
        app.tapCell("ll_rows", 4, 3).tapCell("ll_rows", 2, 5);
        assertFalse(game.isPlayer1Turn());
        // Both jumps took a piece, which leaves only the one at 0,7.
        assertEquals(1, count(state, 2));

        app.back().tap("btnPositive").tap("ll_multiplayer");
        CheckersMultiplayer full = (CheckersMultiplayer) app.top();
        playToTheEnd(full, full::getCurrentState, 800);
    }

    private static int count(BoardState state, int side) {
        int n = 0;
        // v % 10 keeps the last digit, so values 2 and 12 both count for side 2; v != 0 skips
        // empty squares.
        for (Integer[] row : state.getBoard()) for (int v : row) if (v % 10 == side && v != 0) n++;
        return n;
    }

    private static int movesLeft(BoardState state, boolean white) {
        return white ? state.getWhiteJumps().size() + whiteSteps(state).size()
                : state.getBlackJumps().size() + state.getBlackMoves().size();
    }
}
