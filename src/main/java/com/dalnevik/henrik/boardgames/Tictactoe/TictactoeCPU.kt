package com.dalnevik.henrik.boardgames.Tictactoe

import android.os.Handler
import com.dalnevik.henrik.boardgames.Helpclasses.TopField
import com.dalnevik.henrik.boardgames.Tictactoe.ai.Board
import com.dalnevik.henrik.boardgames.Tictactoe.ai.BoardAnalyzer
import com.dalnevik.henrik.boardgames.Tictactoe.ai.BoardPlayer
import com.dalnevik.henrik.fiveinarow.R

/**
 * Five in a row against the computer: the player has the ring and moves first; the computer's
 * cross comes from the engine in Tictactoe/ai, which looks further ahead the harder the
 * difficulty.
 */
class TictactoeCPU : TictactoeMultiplayer() {

    override fun setupPlayers() {
        super.setupPlayers()
        findViewById<TopField>(R.id.topfield).showCpuOpponent()
    }

    override fun onCellClick(row: Int, col: Int) {
        // The player's own mark may end the game. The second check stops the computer from moving
        // after that.
        if (isMyTurn() && !isGameOver() && currentState.isPlayer1Turn() && placeMark(row, col) && !isGameOver()) {
            setMyTurn(false)
            Handler().postDelayed({ playCpuMove() }, 300)
        }
    }

    /** The engine plays mark 1 on its own board, so its marks and the player's swap there. */
    private fun playCpuMove() {
        val board = Board(12)
        // Swaps 1 and 2 so the engine's own mark is 1, and keeps 0. A null cell counts as empty.
        val cells = Array(12) { r -> IntArray(12) { c -> (3 - (currentState.getBoard()[r][c] ?: 0)) % 3 } }
        board.setCells(cells)
        // The engine is given one more than the difficulty setting.
        var move = BoardAnalyzer(board).bestMove(getDifficulty() + 1)
        if (move == null) {
            BoardPlayer(board).playCenter()
            // With no move from the analyzer, the computer takes the centre cell (6,6).
            move = intArrayOf(6, 6)
        }
        placeMark(move[0], move[1])
        setMyTurn(true)
    }

    /** Takes back the computer's move and the player's one before it. */
    override fun undo() {
        if (isMyTurn() && !isGameOver() && currentState.undo()) {
            // If the computer is still to move after one undo, a second undo gives the player the
            // move back.
            if (!currentState.isPlayer1Turn()) currentState.undo()
            afterUndo()
        }
    }
}
