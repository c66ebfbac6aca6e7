/*
 * Runs a two-player Reversi game on one device. onCreate builds two stacked 8x8 grids, a
 * background grid and a move grid, then draws the starting board and marks the current player's
 * valid moves. A tap on the move grid goes through createMoveListener, which flips the captured
 * pieces, places the new one and blocks input. After a delay, applyState redraws the board and
 * refreshTurn either shows the winner or saves the state and re-enables input. All methods share
 * currentState, and they use lastMovePlayer and lastMoveView to report skipped turns and mark the
 * latest move.
 */
package com.dalnevik.henrik.boardgames.Reversi

import android.os.Bundle
import android.os.Handler
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import com.dalnevik.henrik.boardgames.ActivityGame
import com.dalnevik.henrik.boardgames.Helpclasses.BottomField
import com.dalnevik.henrik.boardgames.Helpclasses.TopField
import com.dalnevik.henrik.boardgames.applyRoundedBorder
import com.dalnevik.henrik.boardgames.flipImageResource
import com.dalnevik.henrik.fiveinarow.R

class ReversiMultiplayer : ActivityGame() {
    // Properties
    lateinit var currentState: ReversiBoard
    /**
     * Player who made the latest move; showNoMovesToast compares it with currentPlayer to detect
     * that the opponent's turn was skipped.
     */
    var lastMovePlayer = 0
    /**
     * Cell of the latest move; its background is cleared before the next move's cell is stored, so
     * at most one cell carries the highlight border.
     */
    var lastMoveView: ImageView? = null

    private fun refreshTurn() {
        // A null winner means the game goes on.
        val winner = currentState.getWinner()
        if (winner != null) {
            setMyTurn(false)
            showWinner(winner)
        } else {
            showNoMovesToast()
            // The state is saved only when the game goes on; a finished game ends through
            // showWinner instead.
            currentState.saveState()
            setMyTurn(true)
            findViewById<TopField>(R.id.topfield).setTurn(currentState.isPlayer1Turn())
            highlightValidMoves(true)
        }
    }

    private fun showNoMovesToast() {
        // The same player is still to move, so the opponent had no valid move
        if (lastMovePlayer == currentPlayer) {
            if (currentPlayer == 1) {
                Toast.makeText(
                    this,
                    findViewById<TopField>(R.id.topfield).getPlayer2Name() + " has no valid moves, " + findViewById<TopField>(
                        R.id.topfield
                    ).getPlayer1Name() + " plays again.",
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                Toast.makeText(
                    this,
                    findViewById<TopField>(R.id.topfield).getPlayer1Name() + " has no valid moves, " + findViewById<TopField>(
                        R.id.topfield
                    ).getPlayer2Name() + " plays again.",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Read from the board on every access, so its value can change once placePiece has run.
     */
    private val currentPlayer: Int
        get() = currentState.getCurrentPlayer()

    // Methods
    private fun setupBoard() { // Create new board state
        currentState = ReversiBoard()
        findViewById<BottomField>(R.id.bottomfield).configureButtons(
            showQuitDialog(),
            onSettings = { createMenu(showSettings = true).show() }
        )
        // Config background
        val row_ll = findViewById<LinearLayout>(R.id.ll_background)
        // The background grid takes its cell drawable from createCellBackgroundProvider and gets
        // no click listener; the top grid built next handles moves.
        row_ll.buildGrid(8, 8, null, createCellBackgroundProvider(), 1, 3, R.color.black)

        // Config actual board
        val mainRows_ll = findViewById<LinearLayout>(R.id.ll_rows)
        mainRows_ll.buildGrid(8, 8, createMoveListener(), null, 1, 3, null)
    }

    private fun highlightValidMoves(on: Boolean) {
        // Turning markers on and off both use this list, so the off call must run before the board
        // changes or it would clear a different set of cells.
        val moves = currentState.getPossibleMoves()

        if (on) {
            for (e in moves) {
                getCellView(e.first, e.second).setImageResource(R.drawable.ic_indicator_valid)
            }
        } else {
            for (e in moves) {
                getCellView(e.first, e.second).setImageResource(
                    R.color.transparent
                )
            }
        }
    }

    /**
     * Every cell gets the same drawable whatever its row and column.
     */
    fun createCellBackgroundProvider(): (Int, Int) -> Int = { _, _ -> R.drawable.background_cell_reversi }

    fun createMoveListener() = fun(row: Int, col: Int) {
        // If any of the three nested checks fails, the tap does nothing.
        if (isMyTurn())
            if (!isGameOver())
                if (currentState.hasFlips(row, col)) {
                    playSound("move")
                    // Input stays blocked until refreshTurn calls setMyTurn(true) after the
                    // delayed redraw.
                    setMyTurn(false)
                    highlightValidMoves(false)
                    // Each cell listed for this square in the move table is flipped to the mover's
                    // piece.
                    for (e in currentState.getMoveTable()[row][col]) { // Flip icons to their new pieces
                        val view: ImageView = getCellView(e.first, e.second)
                        view.flipImageResource(
                            imageResId = getPieceResource(currentPlayer)
                        )
                    }
                    getCellView(row, col).isFocusable = false
                    getCellView(row, col).isClickable = false
                    getCellView(row, col).setImageResource(getPieceResource(currentPlayer))
                    // Recorded before placePiece, because currentPlayer reads the board. If player
                    // 1 moves and the board still reports player 1 afterwards, the toast says
                    // player 2 had no valid moves.
                    lastMovePlayer = currentPlayer
                    currentState.placePiece(currentPlayer, row, col)
                    lastMoveView?.background = null
                    lastMoveView = getCellView(row, col)
                    if (shouldHighlightLastMove()) {
                        getCellView(row, col).applyRoundedBorder(
                            strokeWidthDp = 4,
                            strokeColorRes = R.color.orange,
                            fillColorRes = R.color.green_profile
                        )
                    }
                    // After 1050 ms the whole board is redrawn from currentState, which also
                    // resets clickability and the piece counts, and then the next turn is set up.
                    Handler().postDelayed(
                        {
                            applyState(currentState)
                            refreshTurn()
                        },
                        1050
                    )
                }
        }

    override fun onBackPressed() {
        showQuitDialog().show()
    }
    // Methods to override
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If finishIfNoBundle returns false, setup stops here and no board is built.
        if (!finishIfNoBundle(savedInstanceState))
            return
        android.os.Handler().postDelayed({ // Play start sound
            playSound("start")
        }, 400L)
        // Prepare board
        setupBoard()
        // Apply initial state
        currentState.setupStart()
        applyState(currentState)
        // Highlight valid moves
        highlightValidMoves(true)
    }

    private fun applyState(board: ReversiBoard) {
        currentState = board
        for (i in 0..7) {
            for (j in 0..7) {
                val e = board.getBoard()[i][j]
                getCellView(i, j).setImageResource(getPieceResource(e))
                // Only empty cells (value 0) accept taps. A cell holding 1 or 2 is neither
                // clickable nor focusable.
                getCellView(i, j).isClickable = e == 0
                getCellView(i, j).isFocusable = e == 0
            }
        }
        findViewById<TopField>(R.id.topfield).setColorCounts(
            currentState.getPlayer1Count().toString(),
            currentState.getPlayer2Count().toString()
        )
    }

    private fun getPieceResource(currentPlayer: Int): Int {
        // Any other value, such as 0 for an empty cell, maps to a transparent image.
        return when (currentPlayer) {
            1 -> R.drawable.ic_player1_reversi
            2 -> R.drawable.ic_player2_reversi
            else -> R.color.transparent
        }
    }
}
