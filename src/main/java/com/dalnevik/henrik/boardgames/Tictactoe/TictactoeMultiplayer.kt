/*
 * Runs five in a row for two players on one device over a 12 by 12 GameBoard. Two grids are built
 * on top of each other: one draws the cell backgrounds, the other takes taps and shows the marks.
 * placeMark is the single path for every move. It writes the mark, pushes history, redraws, moves
 * the last-move border, and then either shows the winner or copies the side to move from the
 * GameBoard into the activity. TictactoeCPU and TictactoeOnline override setupPlayers, onCellClick
 * and undo, and reuse placeMark and afterUndo.
 */
package com.dalnevik.henrik.boardgames.Tictactoe

import android.os.Bundle
import android.os.Handler
import android.widget.ImageView
import android.widget.LinearLayout
import com.dalnevik.henrik.boardgames.ActivityGame
import com.dalnevik.henrik.boardgames.Helpclasses.BottomField
import com.dalnevik.henrik.boardgames.Helpclasses.TopField
import com.dalnevik.henrik.boardgames.applyRoundedBorder
import com.dalnevik.henrik.fiveinarow.R

/**
 * Five in a row for two players on one device: ring (player 1) and cross take turns on the 12 by
 * 12 board; five in a row in any direction wins.
 */
open class TictactoeMultiplayer : ActivityGame() {

    lateinit var currentState: GameBoard
    /**
     * Cell view that carries the orange last-move border, kept so the border can be removed.
     */
    private var lastMove: ImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!finishIfNoBundle(savedInstanceState)) return
        Handler().postDelayed({ playSound("start") }, 400)
        currentState = GameBoard()
        // The background grid only draws cells; taps go to the grid built on ll_rows.
        findViewById<LinearLayout>(R.id.ll_background)
            .buildGrid(12, 12, cellImage = { _, _ -> R.drawable.background_cell_tic })
        findViewById<LinearLayout>(R.id.ll_rows)
            .buildGrid(12, 12, onClick = { row, col -> onCellClick(row, col) })
        setupPlayers()
        findViewById<TopField>(R.id.topfield).setTurn(true)
    }

    open fun setupPlayers() {
        findViewById<BottomField>(R.id.bottomfield).configureButtons(
            onBack = showQuitDialog(),
            onSettings = { createMenu(showNewGame = true, showSettings = true).invoke() },
            onUndo = { undo() }
        )
    }

    override fun onBackPressed() {
        showQuitDialog().invoke()
    }

    open fun onCellClick(row: Int, col: Int) {
        if (isMyTurn() && !isGameOver()) placeMark(row, col)
    }

    /** Puts the mark of the side to move; an occupied cell is refused. Returns whether it was put. */
    fun placeMark(row: Int, col: Int): Boolean {
        // A non-zero value means the cell already holds a mark.
        if (currentState.getBoard()[row][col] != 0) return false
        currentState.placeMark(currentState.getCurrentPlayer(), row, col)
        currentState.pushHistory()
        playSound("move")
        render()
        lastMove?.background = null
        lastMove = getCellView(row, col)
        if (shouldHighlightLastMove()) getCellView(row, col).applyRoundedBorder(4, R.color.orange)
        val winner = currentState.getWinner()
        if (winner != null) {
            showWinner(winner)
        } else {
            // The side to move is read back from the GameBoard rather than flipped here, which
            // keeps the activity's turn in step with the board.
            setPlayer1Turn(currentState.isPlayer1Turn())
            findViewById<TopField>(R.id.topfield).setTurn(currentState.isPlayer1Turn())
        }
        return true
    }

    open fun undo() {
        // When the GameBoard's undo returns false, the screen is left as it is.
        if (isMyTurn() && !isGameOver() && currentState.undo()) afterUndo()
    }

    /**
     * Shared with TictactoeCPU, which may undo two moves before calling this once; the border is
     * dropped because only the latest move's cell is remembered.
     */
    fun afterUndo() {
        lastMove?.background = null
        lastMove = null
        render()
        setPlayer1Turn(currentState.isPlayer1Turn())
        findViewById<TopField>(R.id.topfield).setTurn(currentState.isPlayer1Turn())
    }

    /**
     * Mark 1 is player 1's ring and 2 the cross; any other value clears the cell.
     */
    private fun render() {
        for (row in 0 until 12) {
            for (col in 0 until 12) {
                getCellView(row, col).setImageResource(
                    when (currentState.getBoard()[row][col]) {
                        1 -> R.drawable.ic_player1_tictactoe
                        2 -> R.drawable.ic_player2_tictactoe
                        else -> R.color.transparent
                    }
                )
            }
        }
    }
}
