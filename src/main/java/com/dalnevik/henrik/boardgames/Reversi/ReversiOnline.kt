/*
 * Runs an online Reversi game on an 8x8 grid. Local taps and moves received from the opponent both
 * go through playMove. It flips the captured pieces on screen, places the piece in currentState
 * and records a snapshot. After a delay it redraws the board and decides who moves next.
 * lastPlayer lets a repeated mover be reported as a pass, and local input is accepted only while
 * the side to move belongs to this device.
 */
package com.dalnevik.henrik.boardgames.Reversi

import android.os.Bundle
import android.os.Handler
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.dalnevik.henrik.boardgames.ActivityGame
import com.dalnevik.henrik.boardgames.Helpclasses.BottomField
import com.dalnevik.henrik.boardgames.Helpclasses.GameState
import com.dalnevik.henrik.boardgames.Helpclasses.TopField
import com.dalnevik.henrik.boardgames.applyRoundedBorder
import com.dalnevik.henrik.boardgames.flipImageResource
import com.dalnevik.henrik.fiveinarow.R

class ReversiOnline : ActivityGame() {

    /**
     * Board model read by every method; created in setupBoard and reassigned in updateBoard.
     */
    lateinit var currentState: ReversiBoard
    private var lastMoveView: ImageView? = null
    /**
     * Player who made the most recent move; 0 until the first move.
     */
    private var lastPlayer = 0

    /**
     * Runs after each move's delay. If getWinner returns someone, the game ends. Otherwise it
     * saves state, reports a pass, updates the turn indicator, and re-enables input and move hints
     * only if the side to move is local.
     */
    private fun resolveTurn() {
        val winner = currentState.getWinner()
        if (winner != null) {
            setMyTurn(false)
            showWinner(winner)
        } else {
            currentState.saveState()
            announcePass()
            findViewById<TopField>(R.id.topfield).setTurn(currentState.isPlayer1Turn())
            setMyTurn(isLocalTurn())
            if (isLocalTurn()) showValidMoves(true)
        }
    }

    private fun announcePass() {
        // The same player being due again means the opponent had no reply: player 1 moves, current
        // player is still 1, so player 2's pass is announced.
        if (lastPlayer == currentPlayer()) {
            if (currentPlayer() == 1)
                showToast(findViewById<TopField>(R.id.topfield).getPlayer2Name() + " has no valid moves, " + findViewById<TopField>(R.id.topfield).getPlayer1Name() + " plays again.")
            else
                showToast(findViewById<TopField>(R.id.topfield).getPlayer1Name() + " has no valid moves, " + findViewById<TopField>(R.id.topfield).getPlayer2Name() + " plays again.")
        }
    }

    private fun currentPlayer(): Int {
        return currentState.getCurrentPlayer()
    }

    private fun setupBoard() {
        currentState = ReversiBoard()

        chatWindow = TextView(this)

        findViewById<BottomField>(R.id.bottomfield).configureButtons(
            onBack = backAction,
            onSettings = { createMenu(showSettings = true, showResign = true).show() },
            onChat = showChatDialog()
        )

        findViewById<LinearLayout>(R.id.ll_background).buildGrid(
            8,
            8,
            cellImage = createCellBackgroundProvider(),
            padding = 1,
            margin = 3,
            borderColor = R.color.black
        )

        // A second 8x8 grid with the same padding and margin carries the click handler; the first
        // grid only draws cell backgrounds.
        findViewById<LinearLayout>(R.id.ll_rows).buildGrid(
            8, 8,
            onClick = createCellClickListener(),
            padding = 1,
            margin = 3
        )
    }

    private fun setupControls() {
        setOpponent(opponent)
    }

    /**
     * Input and hints are switched off first, so no second move can start before resolveTurn runs
     * after the delay.
     */
    private fun playMove(row: Int, col: Int) {
        val s = currentState

        playSound("move")
        setMyTurn(false)
        showValidMoves(false)
        val player = currentPlayer()
        lastPlayer = player
        // The flag is true for player 1, as at game start, so negating the current turn starts the
        // timer for the side that replies.
        findViewById<TopField>(R.id.topfield).startTurnTimer(!s.isPlayer1Turn(), 50_000, false)

        // Pieces flipped by this move
        val flips = s.getMoveTable()[row][col]

        // Flip each one
        for ((r, c) in flips) {
            val v = getCellView(r, c)
            // The flip list is read before placePiece, so it matches the board the move was
            // checked against.
            v.flipImageResource(getCellDrawable(currentPlayer()))
        }

        getCellView(row, col).isFocusable = false
        getCellView(row, col).isClickable = false
        getCellView(row, col).setImageResource(getCellDrawable(currentPlayer()))

        s.placePiece(player, row, col)

        // Snapshot of the board after this move.
        gameStates.add(GameState(s.getBoardCopy()))

        // Clears the previous highlight before the new cell becomes the last move.
        lastMoveView?.setBackground(null)
        lastMoveView = getCellView(row, col)
        if (shouldHighlightLastMove()) getCellView(row, col).applyRoundedBorder(4, R.color.orange,
            fillColorRes = R.color.green_profile)

        // The 1050 ms delay lets the flip animations play before the board is redrawn from the
        // model and the next turn is resolved.
        Handler().postDelayed({
            updateBoard(currentState)
            resolveTurn()
        }, 1050)
    }

    /**
     * Hiding resets the same cells to transparent, so it must run before the model changes, or
     * stale hints could remain.
     */
    private fun showValidMoves(visible: Boolean) {
        val s = currentState
        val moves = s.getPossibleMoves()

        if (visible) {
            for ((row, col) in moves) {
                val v = getCellView(row, col)
                v.setImageResource(R.drawable.ic_indicator_valid)
            }
        } else {
            for ((row, col) in moves) {
                val v = getCellView(row, col)
                v.setImageResource(R.color.transparent)
            }
        }
    }


    /**
     * Every background cell gets the same drawable, whatever its row and column.
     */
    fun createCellBackgroundProvider(): (Int, Int) -> Int {
        return { _, _ -> R.drawable.background_cell_reversi }
    }

    /**
     * True when the side to move belongs to this device: player 2 moves when it is not player 1's
     * turn, and otherwise on player 1's turn.
     */
    fun isLocalTurn(): Boolean {
        if (isPlayer2()) {
            if (!currentState.isPlayer1Turn()) return true
        }
        if (!isPlayer2()) {
            if (currentState.isPlayer1Turn()) return true
        }
        return false
    }

    fun createCellClickListener(): (Int, Int) -> Unit {
        return { row, col ->
            if (isMyTurn() && !isGameOver() && currentState.hasFlips(row, col)) {
                playMove(row, col)
                // The move is played locally first and then sent as a two-element list [row, col].
                val list = ArrayList<Int>()
                list.add(row)
                list.add(col)
                sendTurn(list)
            }
        }
    }

    /**
     * Ignores input after game over, lists shorter than two, coordinates outside 0..7 and moves
     * without flips; e.g. [3, 2] plays row 3, column 2.
     */
    fun createRemoteMoveListener(): (ArrayList<Long>) -> Unit {
        return { position ->
            if (!isGameOver() && position.size >= 2 && position[0] in 0L until 8L && position[1] in 0L until 8L) {
                var row = position[0].toInt(); var col = position[1].toInt()
                if (currentState.hasFlips(row, col)) playMove(row, col)
            }
        }
    }

    // Hantera bakåtgångsknappen på systemnivå
    override fun onBackPressed() {
        backAction()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (finishIfNoBundle(savedInstanceState)) {
            setupBoard()

            // setupBoard creates a fresh ReversiBoard, so setupStart must follow it before the
            // first redraw.
            currentState.setupStart()
            updateBoard(currentState)
            setupControls()

            findViewById<TopField>(R.id.topfield).startTurnTimer(true, 50_000)
            // Player 1 moves first, so only that device shows hints and the connecting dialog;
            // player 2 calls startOnlineTurn instead.
            if (!isPlayer2()) { showValidMoves(true); showConnectingDialog() }
            else startOnlineTurn()
            setMoveListener(createRemoteMoveListener())
        }
    }

    /**
     * Redraws all 64 cells from the given state and makes it current, then refreshes the piece
     * counts.
     */
    private fun updateBoard(state: ReversiBoard) {
        this.currentState = state
        for (row in 0 until 8) {
            for (col in 0 until 8) {
                val cell = state.getBoard()[row][col]
                getCellView(row, col).setImageResource(getCellDrawable(cell))
                // Disable clicks for placed cells
                getCellView(row, col).isClickable = cell == 0
                getCellView(row, col).isFocusable = cell == 0
            }
        }

        // Update score UI
        findViewById<TopField>(R.id.topfield).setColorCounts(p1count = currentState.getPlayer1Count().toString(), p2count = currentState.getPlayer2Count().toString())
    }

    /**
     * Values 1 and 2 are the two players' pieces; any other value, including 0 for empty, shows
     * transparent.
     */
    private fun getCellDrawable(value: Int): Int {
        return when (value) {
            1 -> R.drawable.ic_player1_reversi
            2 -> R.drawable.ic_player2_reversi
            else -> R.color.transparent
        }
    }
}
