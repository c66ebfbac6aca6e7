/*
 * Places moves on a shared Board: playCenter puts mark 1 on the middle cell, for example (7, 7) on
 * a size-15 board, unless the player is disabled or the cell is taken.
 */
package com.dalnevik.henrik.boardgames.Tictactoe.ai;

public class BoardPlayer {
    private Board board;
    private boolean enabled = true;

    public BoardPlayer(Board board) {
        this.board = board;
        new BoardAnalyzer(board);
    }

    public void playCenter() {
        if (enabled) {
            tryPlace(board.getSize() / 2, board.getSize() / 2, false);
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private boolean tryPlace(int column, int row, boolean player2) {
        return board.tryPlace(column, row, player2);
    }

    public void onTurn(int turn) {

    }
}
