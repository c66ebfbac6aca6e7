/*
 * Runs a single-player Reversi game against the computer on an 8x8 grid of image views, with the
 * human as player 1. A human click or a CPU choice goes through makeMove, which animates flips,
 * updates the shared currentState and, after a delay, redraws the board and calls advanceTurn.
 * advanceTurn then declares a winner, shows the human's valid moves, or calls playCpuMove, which
 * loops back into makeMove. setupBoard must create currentState before any drawing or move
 * handling.
 */
package com.dalnevik.henrik.boardgames.Reversi

import android.os.Bundle
import android.os.Handler
import android.widget.ImageView
import android.widget.LinearLayout
import com.dalnevik.henrik.boardgames.ActivityGame
import com.dalnevik.henrik.boardgames.Helpclasses.BottomField
import com.dalnevik.henrik.boardgames.Helpclasses.TopField
import com.dalnevik.henrik.boardgames.applyRoundedBorder
import com.dalnevik.henrik.boardgames.flipImageResource
import com.dalnevik.henrik.fiveinarow.R
import java.util.Random

class ReversiCPU : ActivityGame() {

    lateinit var currentState: ReversiBoard
    var lastMoveView: ImageView? = null

    // --- CPU Move ---
    private fun playCpuMove() {
        // Difficulty 0 picks uniformly among these moves, and difficulty 1 takes the first one in
        // list order.
        val moves = currentState.getPossibleMoves()
        when (getDifficulty()) {
            0 -> { // random move
                val rnd = Random().nextInt(moves.size)
                makeMove(moves[rnd].first, moves[rnd].second)
            }

            1 -> { // first available move
                makeMove(moves[0].first, moves[0].second)
            }

            else -> { // corners first, then the move with the most flips
                var cornerMove = false
                for (move in moves) {
                    // Matches only (0,0), (0,7), (7,0) and (7,7); the first corner in list order
                    // is played.
                    if ((move.first == 0 || move.first == 7) && (move.second == 0 || move.second == 7)) {
                        makeMove(move.first, move.second)
                        cornerMove = true
                        break
                    }
                }
                if (!cornerMove) {
                    // Each moveTable cell lists the pieces that playing there would flip. The
                    // strict comparison keeps the first cell in row-major order on ties, so if
                    // (2,3) and (5,4) both flip 3, (2,3) is chosen.
                    val moveTable = currentState.getMoveTable()
                    var bestMove = Pair(0, 0)
                    var maxFlips = 0
                    for (x in 0..7) {
                        for (y in 0..7) {
                            if (moveTable[x][y].size > maxFlips) {
                                maxFlips = moveTable[x][y].size
                                bestMove = Pair(x, y)
                            }
                        }
                    }
                    makeMove(bestMove.first, bestMove.second)
                }
            }
        }
    }

    private fun currentPlayer(): Int {
        return currentState.getCurrentPlayer()
    }

    // --- Board Setup ---
    private fun setupBoard() {
        currentState = ReversiBoard()

        findViewById<TopField>(R.id.topfield).showCpuOpponent()

        findViewById<BottomField>(R.id.bottomfield).configureButtons(
            onBack = showQuitDialog(),
            onSettings = { createMenu(showNewGame = true, showSettings = true)() },
            onUndo = { createUndoAction().invoke(); createUndoAction().invoke() }
        )

        // The background grid and the clickable piece grid are built with the same size, padding
        // and margin so their cells line up.
        findViewById<LinearLayout>(R.id.ll_background).buildGrid(
            rows = 8, columns = 8,
            cellImage = createCellBackgroundProvider(),
            padding = 1,
            margin = 3,
            borderColor = R.color.black
        )

        findViewById<LinearLayout>(R.id.ll_rows).buildGrid(
            rows = 8, columns = 8,
            onClick = createCellClickHandler(),
            padding = 1,
            margin = 3
        )
    }

    fun createCellBackgroundProvider(): (Int, Int) -> Int = { _, _ ->
        R.drawable.background_cell_reversi
    }

    fun createCellClickHandler(): (Int, Int) -> Unit = { i, j ->
        if (isMyTurn() && !isGameOver() && currentState.hasFlips(i, j)) {
            makeMove(i, j)
        }
    }

    private fun createUndoAction(): () -> Unit = {
        if (isMyTurn() && !isGameOver() && currentState.undo()) {
            // Remove move indicator from last move view
            lastMoveView?.background = null
            lastMoveView = null

            applyState(currentState)
            findViewById<TopField>(R.id.topfield).setTurn(currentState.isPlayer1Turn())
            showValidMoves(true)
        }
    }

    override fun onBackPressed() {
        showQuitDialog().invoke()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Setup order matters: setupBoard creates the board, setupStart places the opening pieces,
        // applyState draws them, and then the indicators are shown.
        if (finishIfNoBundle(savedInstanceState)) {
            Handler().postDelayed({ playSound("start") }, 400)
            setupBoard()
            currentState.setupStart()
            applyState(currentState)
            showValidMoves(true)
        }
    }

    // --- Move Logic ---
    private fun makeMove(x: Int, y: Int) {
        playSound("move")
        // Clearing the turn flag blocks clicks and undo during the animation delay.
        setMyTurn(false)
        // Indicators are cleared while currentState still holds the moves they were drawn for.
        showValidMoves(false)

        // The flip list is read before placePiece changes the board. Every currentPlayer() call up
        // to the placement refers to the mover.
        val moveTable = currentState.getMoveTable()
        for (p in moveTable[x][y]) {
            getCellView(p.first, p.second).flipImageResource(pieceImage(currentPlayer()))
        }
        getCellView(x, y).isFocusable = false
        getCellView(x, y).isClickable = false
        getCellView(x, y).setImageResource(pieceImage(currentPlayer()))

        // Recorded before placement so advanceTurn can tell whether the same player moves again.
        lastMovePlayer = currentPlayer()
        currentState.placePiece(currentPlayer(), x, y)
        lastMoveView?.background = null
        lastMoveView = getCellView(x, y)
        if (shouldHighlightLastMove()) {
            getCellView(x, y).applyRoundedBorder(4, R.color.orange, 0, R.color.green_profile)
        }

        // After 1050 ms the board is redrawn from the state, replacing the animated images, and
        // then the turn advances.
        Handler().postDelayed({
            applyState(currentState)
            advanceTurn()
        }, 1050)
    }

    private fun advanceTurn() {
        val winner = currentState.getWinner()
        if (winner != null) {
            setMyTurn(false)
            showWinner(winner)
        } else {
            showNoMovesMessage()
            // A state is saved only for turns that continue, which gives undo its steps.
            currentState.saveState()
            findViewById<TopField>(R.id.topfield).setTurn(currentState.isPlayer1Turn())
            setMyTurn(currentState.isPlayer1Turn())

            if (currentState.isPlayer1Turn()) {
                showValidMoves(true)
            } else {
                playCpuMove()
            }
        }
    }

    private fun showNoMovesMessage() {
        // For example, if the human (1) moved and the current player is still 1, the CPU was
        // skipped.
        if (lastMovePlayer == currentPlayer()) {
            if (currentPlayer() == 1) {
                showToast("CPU has no valid moves,  your turn again")
            } else {
                showToast("You have no valid moves, CPU plays again")
            }
        }
    }

    private var lastMovePlayer: Int = 0

    // --- UI Helpers ---
    private fun showValidMoves(show: Boolean) {
        val moves = currentState.getPossibleMoves()
        if (show) {
            for (p in moves) {
                getCellView(p.first, p.second).setImageResource(R.drawable.ic_indicator_valid)
            }
        } else {
            for (p in moves) {
                getCellView(p.first, p.second).setImageResource(R.color.transparent)
            }
        }
    }

    private fun applyState(board: ReversiBoard) {
        currentState = board

        for (i in 0..7) {
            for (j in 0..7) {
                val v = board.getBoard()[i][j]
                getCellView(i, j).setImageResource(pieceImage(v))
                // Only empty cells stay clickable and focusable.
                getCellView(i, j).isClickable = v == 0
                getCellView(i, j).isFocusable = v == 0
            }
        }

        findViewById<TopField>(R.id.topfield).setColorCounts(
            currentState.getPlayer1Count().toString(),
            currentState.getPlayer2Count().toString()
        )
    }

    /**
     * Values other than 1 and 2 show a transparent image.
     */
    private fun pieceImage(v: Int): Int {
        return when (v) {
            1 -> R.drawable.ic_player1_reversi
            2 -> R.drawable.ic_player2_reversi
            else -> R.color.transparent
        }
    }

}
