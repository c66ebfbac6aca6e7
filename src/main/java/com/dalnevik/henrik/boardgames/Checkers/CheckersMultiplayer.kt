/*
 * Runs a two-player checkers game on one 8 by 8 board, keeping the position in a BoardState and
 * redrawing every cell after each change. A tap either plays one of the moves shown for the
 * selected piece or selects one of the mover's own pieces, which lists its legal moves (captures
 * only, when a capture is forced). play applies the move. When the piece captured and can capture
 * again, continuingJump keeps the turn with it; otherwise the turn passes or the winner is shown.
 * stateHistory holds the position at the start of each turn, so undo takes back a whole capture
 * chain at once.
 */
package com.dalnevik.henrik.boardgames.Checkers

import android.os.Bundle
import android.os.Handler
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.dalnevik.henrik.boardgames.ActivityGame
import com.dalnevik.henrik.boardgames.Helpclasses.BottomField
import com.dalnevik.henrik.boardgames.Helpclasses.Move
import com.dalnevik.henrik.boardgames.Helpclasses.TopField
import com.dalnevik.henrik.boardgames.applyRoundedBorder
import com.dalnevik.henrik.fiveinarow.R

/**
 * Checkers for two players on one device. White (player 1) moves first from the bottom rows;
 * captures are forced when the setting says so, and a piece that captured may go on capturing.
 */
class CheckersMultiplayer : ActivityGame() {

    lateinit var currentState: BoardState
    private var selectedMoves = ArrayList<Move>()
    /**
     * Square (row, column) of a piece in the middle of a capture chain; while it is set, only that
     * piece may move and the turn does not pass.
     */
    private var continuingJump: Pair<Int, Int>? = null
    /**
     * Positions saved before each turn, newest at index 0; undo takes them from the front.
     */
    private val stateHistory = ArrayList<BoardState>()
    /**
     * Cell that carries the orange last-move border, so the border can be removed before the next
     * one is drawn.
     */
    private var lastMove: Pair<Int, Int>? = null
    private var highlightColor = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!finishIfNoBundle(savedInstanceState)) return
        Handler().postDelayed({ playSound("start") }, 400)
        saveBoardSize(8)
        highlightColor = ContextCompat.getColor(this, R.color.greenOpacity)
        currentState = BoardState(isForcedCapture())
        createBoard(
            layout = findViewById<LinearLayout>(R.id.ll_background),
            rows = 8,
            columns = 8,
            onClick = { row, col -> onCellClick(row, col) },
            cellImage = { row, col ->
                if (currentState.isPlayableSquare(row, col)) R.drawable.background_cell_checkers_transparent
                else R.drawable.background_cell_checkers_white
            },
            gap = 6
        )
        findViewById<TopField>(R.id.topfield).setTurn(true)
        findViewById<BottomField>(R.id.bottomfield).configureButtons(
            onBack = showQuitDialog(),
            onSettings = { createMenu(showNewGame = true, showSettings = true).invoke() },
            onUndo = { undo() }
        )
        // Pieces are placed only after createBoard has built the cells, because render draws into
        // those cell views.
        currentState.setupBoard()
        render()
    }

    override fun onBackPressed() {
        showQuitDialog().invoke()
    }

    private fun isOwnPiece(piece: Int) =
        if (isPlayer1Turn()) currentState.isWhitePiece(piece) else currentState.isBlackPiece(piece)

    /** The side to move must capture when it can (and the setting says so). */
    private fun mustCapture() = isForcedCapture() &&
            (if (isPlayer1Turn()) currentState.whiteJumps else currentState.blackJumps).isNotEmpty()

    private fun onCellClick(row: Int, col: Int) {
        if (!isMyTurn() || isGameOver()) return
        // A tap on a target of the moves shown plays that move; toY is the row and toX the column.
        val move = selectedMoves.firstOrNull { it.toY == row && it.toX == col }
        if (move != null) {
            play(move)
        } else if (continuingJump == null && isOwnPiece(currentState.board[row][col])) {
            select(row, col, mustCapture())
        }
    }

    private fun select(row: Int, col: Int, jumpsOnly: Boolean) {
        // Clearing first removes the highlight and indicators of any earlier selection.
        clearSelection()
        selectedMoves = currentState.legalMoves(row, col, jumpsOnly)
        if (selectedMoves.isNotEmpty()) {
            getCellView(row, col).setBackgroundColor(highlightColor)
            for (m in selectedMoves) getCellView(m.toY, m.toX).setImageResource(R.drawable.ic_indicator_valid)
        }
    }

    private fun clearSelection() {
        // Only the start cell of a move got the highlight colour; render then redraws every cell's
        // image, which also wipes the target indicators.
        for (m in selectedMoves) getCellView(m.fromY, m.fromX).background = null
        selectedMoves.clear()
        render()
    }

    private fun play(move: Move) {
        // Read before applyMove so that a crowning shows up as a change of piece code, e.g. 1
        // becoming 11.
        val piece = currentState.board[move.fromY][move.fromX]
        // Only the first step of a turn is saved, so undo returns to the position before the whole
        // chain.
        if (continuingJump == null) stateHistory.add(0, currentState.copy())
        clearSelection()
        currentState.applyMove(move)
        // A capture jumps two rows and the taken piece stood halfway, e.g. from (5, 2) to (3, 4)
        // it was on (4, 3).
        val capture = Math.abs(move.toY - move.fromY) == 2
        if (capture) animateCapture(getCellView((move.fromY + move.toY) / 2, (move.fromX + move.toX) / 2))
        val crowned = currentState.board[move.toY][move.toX] != piece
        playSound(if (crowned) "king" else "move")
        lastMove?.let { getCellView(it.first, it.second).background = null }
        lastMove = Pair(move.toY, move.toX)
        if (shouldHighlightLastMove()) getCellView(move.toY, move.toX).applyRoundedBorder(6, R.color.orange)
        render()
        // A piece that captured captures again if it can, unless it was just crowned.
        if (capture && !crowned && currentState.winner == null && currentState.canJump(move.toY, move.toX)) {
            continuingJump = Pair(move.toY, move.toX)
            // The same player keeps the turn and is shown only this piece's further captures.
            select(move.toY, move.toX, true)
            return
        }
        continuingJump = null
        val winner = currentState.winner
        if (winner != null) {
            showWinner(winner)
        } else {
            // The turn passes only once the chain has ended and nobody has won.
            setPlayer1Turn(!isPlayer1Turn())
            findViewById<TopField>(R.id.topfield).setTurn(isPlayer1Turn())
        }
    }

    /** Takes back the last turn, a whole chain of captures included. */
    private fun undo() {
        if (!isMyTurn() || isGameOver() || stateHistory.isEmpty()) return
        clearSelection()
        // Restores the position saved at the start of the latest turn; refreshMoves then
        // recomputes its move lists.
        currentState = stateHistory.removeAt(0)
        currentState.refreshMoves()
        // In the middle of a chain the same side is still to move, so the turn flips back only
        // when a finished turn is undone.
        if (continuingJump == null) setPlayer1Turn(!isPlayer1Turn())
        continuingJump = null
        lastMove?.let { getCellView(it.first, it.second).background = null }
        findViewById<TopField>(R.id.topfield).setTurn(isPlayer1Turn())
        render()
    }

    /**
     * Cell codes: 1 and 2 are the white and black men, 11 and 22 their kings; any other code
     * clears the cell.
     */
    private fun render() {
        for (row in 0 until getBoardSize()) {
            for (col in 0 until getBoardSize()) {
                getCellView(row, col).setImageResource(
                    when (currentState.board[row][col]) {
                        1 -> R.drawable.ic_disc_default
                        2 -> R.drawable.ic_disc_black
                        11 -> R.drawable.ic_disc_default_king
                        22 -> R.drawable.ic_disc_black_king
                        else -> R.color.transparent
                    }
                )
            }
        }
    }
}
