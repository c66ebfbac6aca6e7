/*
 * Checks MemoryState, the two-player card game on a grid of 6 rows and 5 columns. loadBoard takes
 * a layout string, and tryPick turns a card for a player, returning true when that pick completes
 * a pair. clearPicks turns a missed pair face down again, and getWinner compares the pairs found
 * once all 15 are open.
 */
package com.dalnevik.henrik.boardgames.rules;

import static org.junit.Assert.*;

import com.dalnevik.henrik.boardgames.Helpclasses.Winner;
import com.dalnevik.henrik.boardgames.Memory.MemoryState;
import com.dalnevik.henrik.fiveinarow.R;
import org.junit.Test;

public class MemoryRulesTest {

    /** Pair i lies on cells 2i and 2i+1 in reading order, five to a row. */
    public static String pairsInReadingOrder() {
        StringBuilder s = new StringBuilder();
        // Each cell appends its row and column, cell / 5 and cell % 5; e.g. cell 7 appends "12",
        // giving 60 characters for 30 cells.
        for (int cell = 0; cell < 30; cell++) s.append(cell / 5).append(cell % 5);
        return s.toString();
    }

    private static MemoryState board() {
        MemoryState state = new MemoryState();
        state.loadBoard(pairsInReadingOrder());
        return state;
    }

    @Test
    public void aPairStaysOpenScoresAndKeepsTheTurn() {
        MemoryState state = board();
        // (0,0) and (0,1) hold pair 0: the first pick returns false and the second returns true
        // and scores.
        assertFalse(state.tryPick(1, 0, 0));
        assertTrue(state.tryPick(1, 0, 1));
        assertEquals(1, state.getScore1());
        assertTrue(state.isRevealed(0, 0) && state.isRevealed(0, 1));
        assertTrue(state.isPlayer1Turn());
    }

    @Test
    public void aMissTurnsBackAndPassesTheTurn() {
        MemoryState state = board();
        state.tryPick(1, 0, 0);
        // (0,2) belongs to pair 1, so this second pick is a miss.
        assertFalse(state.tryPick(1, 0, 2));
        assertFalse(state.isPlayer1Turn());
        state.clearPicks();
        assertTrue(state.isHidden(0, 0) && state.isHidden(0, 2));
        assertEquals(0, state.getScore1());
    }

    @Test
    public void theGameEndsWhenAllPairsAreFoundAndTheMostPairsWin() {
        MemoryState state = board();
        for (int pair = 0; pair < 15; pair++) {
            // Player 1 finds pairs 0 to 6, seven in all, and player 2 the other eight, so player 2
            // wins 8 to 7.
            int player = pair < 7 ? 1 : 2;
            int a = 2 * pair, b = 2 * pair + 1;
            assertNull(state.getWinner());
            state.tryPick(player, a / 5, a % 5);
            assertTrue(state.tryPick(player, b / 5, b % 5));
        }
        assertTrue(state.isFinished());
        assertEquals(Winner.PLAYER2, state.getWinner());
        MemoryState rejected = new MemoryState();
        // A layout whose first four characters are replaced by "0105" is expected to leave (0,0)
        // showing the transparent colour.
        rejected.loadBoard("0105" + pairsInReadingOrder().substring(4));
        assertEquals(R.color.transparent, rejected.getImageRes(0, 0));
    }
}
