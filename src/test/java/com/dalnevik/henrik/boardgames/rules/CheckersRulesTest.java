/*
 * Plain JUnit tests of the checkers rules in BoardState: the opening moves, forced and chained
 * captures, crowning, loss by having no move, and best-move selection. position writes pieces
 * straight into the board as {row, column, code}, with 1 for a white man and 2 for a black man. It
 * then calls refreshMoves, because those writes skip the move lists the assertions read.
 */
package com.dalnevik.henrik.boardgames.rules;

import static org.junit.Assert.*;

import com.dalnevik.henrik.boardgames.Checkers.BoardState;
import com.dalnevik.henrik.boardgames.Checkers.MoveSequence;
import com.dalnevik.henrik.boardgames.Helpclasses.Move;
import com.dalnevik.henrik.boardgames.Helpclasses.Winner;
import org.junit.Test;

public class CheckersRulesTest {

    private static BoardState position(int[][] pieces) {
        BoardState state = new BoardState(true);
        for (int[] p : pieces) {
            state.getBoard()[p[0]][p[1]] = p[2];
        }
        state.refreshMoves();
        return state;
    }

    @Test
    public void openingGivesSevenStepsEach() {
        BoardState state = new BoardState(true);
        state.setupBoard();
        // In the starting position 7 steps are open and no jump is possible; the even material
        // gives an evaluation of 0.
        assertEquals(7, state.getBlackMoves().size());
        assertTrue(state.getWhiteJumps().isEmpty());
        assertEquals(0, state.getEvaluation());
    }

    @Test
    public void aCaptureIsForcedAndRemovesThePiece() {
        // white man at (5,2), black man at (4,3), black man far away
        BoardState state = position(new int[][]{{5, 2, 1}, {4, 3, 2}, {0, 7, 2}});
        assertEquals(1, state.getWhiteJumps().size());
        // Every legal move of the white man spans two rows, so while a jump exists no plain step
        // is offered. The Move arguments are from-row, from-column, to-row, to-column.
        assertTrue(state.legalMoves(5, 2, false).stream().allMatch(m -> Math.abs(m.getToY() - m.getFromY()) == 2));
        state.applyMove(new Move(5, 2, 3, 4, true), false);
        assertEquals(0, (int) state.getBoard()[4][3]);
        assertEquals(1, (int) state.getBoard()[3][4]);
    }

    @Test
    public void aDoubleJumpIsOneSequence() {
        // The white man at (6,1) jumps (5,2) to land on (4,3), then jumps (3,4) to land on (2,5).
        // That chain is one sequence of two moves.
        BoardState state = position(new int[][]{{6, 1, 1}, {5, 2, 2}, {3, 4, 2}, {0, 1, 2}});
        assertEquals(1, state.getWhiteJumps().size());
        MoveSequence seq = state.getWhiteJumps().get(0);
        assertEquals(2, seq.getMoves().size());
        state.applySequence(state, seq, false);
        assertEquals(1, (int) state.getBoard()[2][5]);
        assertEquals(0, (int) state.getBoard()[5][2]);
        assertEquals(0, (int) state.getBoard()[3][4]);
    }

    @Test
    public void theBestMoveIsChosenFromTheStateGiven() {
        // The receiver has no pieces; the state given has one jump for each side.
        BoardState other = position(new int[][]{{5, 2, 1}, {4, 3, 2}, {0, 7, 2}});
        BoardState receiver = position(new int[][]{});
        // bestWhiteMove and bestBlackMove take their moves from the state passed in, not from the
        // receiver.
        assertEquals(other.getWhiteJumps().get(0), receiver.bestWhiteMove(other));
        assertEquals(other.getBlackJumps().get(0), receiver.bestBlackMove(other));
        // With no jumps, one of the state's own steps.
        BoardState steps = position(new int[][]{{5, 2, 1}, {0, 7, 2}});
        Move step = receiver.bestWhiteMove(steps).getMoves().get(0);
        assertEquals(5, step.getFromY());
        assertEquals(2, step.getFromX());
    }

    @Test
    public void aManReachingTheFarRowIsCrownedAndMovesBothWays() {
        BoardState state = position(new int[][]{{1, 2, 1}, {7, 0, 2}});
        state.applyMove(new Move(1, 2, 0, 1, true), false);
        // A white man reaching row 0 becomes 11, a crowned piece that can also step back down the
        // board.
        assertEquals(11, (int) state.getBoard()[0][1]);
        assertTrue(state.canStepDownLeft(0, 1));
    }

    @Test
    public void aSideThatCannotMoveLoses() {
        // black man at (0,1) blocked by white men it cannot jump
        BoardState state = position(new int[][]{{1, 0, 1}, {1, 2, 1}, {2, 3, 1}, {0, 1, 2}, {7, 6, 1}});
        state.applyMove(new Move(7, 6, 6, 5, true), false);
        assertEquals(Winner.PLAYER1, state.getWinner());
    }
}
