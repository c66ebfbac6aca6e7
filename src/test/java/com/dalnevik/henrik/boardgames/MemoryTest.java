/*
 * Plays the 5-column, 30-card memory game on the known layout from MemoryRulesTest, so each pick
 * is a cell number turned into row cell / 5 and column cell % 5. The solo test expects one point
 * for each pair found. The two-player test checks that a match keeps the turn and that a miss
 * passes it and hides both cards again.
 */
package com.dalnevik.henrik.boardgames;

import static org.junit.Assert.*;

import com.dalnevik.henrik.boardgames.Memory.MemoryCPU;
import com.dalnevik.henrik.boardgames.Memory.MemoryMultiplayer;
import com.dalnevik.henrik.boardgames.Memory.MemoryState;
import com.dalnevik.henrik.boardgames.rules.MemoryRulesTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MemoryTest {

    private final AppDriver app = new AppDriver();

    private void chooseMemory() {
        app.newUser("alice").tap("header_view").tap(app.find("txt_app_name", 5));
    }

    /** Turns a card; the next pick is taken once this one has settled. */
    private void pick(int cell) {
        // For example cell 7 is row 1, column 2; the 1100 ms wait lets the card settle before the
        // next tap.
        app.tapCell("ll_rows", cell / 5, cell % 5).waitFor(1100);
    }

    /** Turns both cards of pair i (cells 2i and 2i+1) and waits for them to settle. */
    private void findPair(int pair) {
        pick(2 * pair);
        pick(2 * pair + 1);
    }

    @Test
    public void aSoloGameIsSolved() {
        chooseMemory();
        assertEquals("Solo mode", app.text("txt_cpu_subtitle"));
        app.tap("ll_computer");
        MemoryCPU game = (MemoryCPU) app.top();
        MemoryState state = game.getCurrentState();
        state.loadBoard(MemoryRulesTest.pairsInReadingOrder());
        for (int pair = 0; pair < 15; pair++) {
            findPair(pair);
            assertEquals(pair + 1, state.getScore1());
        }
        assertEquals("You solved it!", app.text("txtMessage"));
    }

    @Test
    public void twoPlayersTakeTurnsUntilAllPairsAreFound() {
        chooseMemory();
        app.tap("ll_multiplayer");
        MemoryMultiplayer game = (MemoryMultiplayer) app.top();
        MemoryState state = game.getCurrentState();
        state.loadBoard(MemoryRulesTest.pairsInReadingOrder());
        findPair(0);
        assertTrue(state.isPlayer1Turn());
        // Cells 2 and 4 belong to pairs 1 and 2, so this is a miss. After the longer wait both
        // cards in row 0 are hidden again and player 2 has the turn.
        pick(2);
        pick(4);
        app.waitFor(3000);
        assertFalse(state.isPlayer1Turn());
        assertTrue(state.isHidden(0, 2) && state.isHidden(0, 4));
        // Player 2 finds the other 14 pairs, giving 14 to 1.
        for (int pair = 1; pair < 15; pair++) findPair(pair);
        assertEquals(1, state.getScore1());
        assertEquals(14, state.getScore2());
        assertEquals("Blue won!", app.text("txtMessage"));
    }
}
