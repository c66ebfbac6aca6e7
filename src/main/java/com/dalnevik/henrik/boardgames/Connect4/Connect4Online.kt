/*
 * Runs an online Connect 4 game in which a local tap and a move received from the opponent both go
 * through playMove. playMove drops the piece into the shared Board, stores a GameState snapshot
 * and animates the fall. A local tap also sends the landing count and column, and received moves
 * arrive through the listener registered in onCreate. While a piece falls, input is off. When it
 * lands, the turn flips, the grid is redrawn, and input returns only if this side is to move.
 */
package com.dalnevik.henrik.boardgames.Connect4

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.BounceInterpolator
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.dalnevik.henrik.boardgames.ActivityGame
import com.dalnevik.henrik.boardgames.applyRoundedBorder
import com.dalnevik.henrik.boardgames.Helpclasses.Board
import com.dalnevik.henrik.boardgames.Helpclasses.BottomField
import com.dalnevik.henrik.boardgames.Helpclasses.GameState
import com.dalnevik.henrik.boardgames.Helpclasses.TopField
import com.dalnevik.henrik.fiveinarow.R

class Connect4Online : ActivityGame() {

    /**
     * Player 1 moves on player 1's turn, player 2 otherwise. Local and remote moves both read
     * this flag through playMove.
     */
    private val currentPlayerIndex: Int
        get() = if (isPlayer1Turn()) 1 else 2

    /**
     * Created in setupBoard; local and remote moves both change this same Board.
     */
    lateinit var currentState: Board

    /**
     * Creates a new chat view and hides the capture view, then builds the same two grid layers as
     * local play.
     */
    private fun setupBoard() {
        chatWindow = TextView(this)
        currentState = Board()
        findViewById<View>(R.id.view_capture).visibility = View.GONE
        val backdrop = findViewById<LinearLayout>(R.id.ll_background)
        backdrop.applyRoundedBorder(fillColorRes = R.color.board_background_color)
        val falling = findViewById<ImageView>(R.id.img_animation)
        falling.y = backdrop.y - cellSize
        findViewById<LinearLayout>(R.id.ll_rows).bringToFront()
        findViewById<BottomField>(R.id.bottomfield).configureButtons(
            onBack = backAction,
            onSettings = { createMenu(showSettings = true)() },
            onChat = showChatDialog()
        )
        findViewById<LinearLayout>(R.id.ll_background)
            .buildGrid(6, 7, cellImage = getBackgroundResolver())
        findViewById<LinearLayout>(R.id.ll_rows).buildGrid(
            6,
            7,
            onClick = createColumnClickHandler(),
            cellImage = getForegroundResolver()
        )
    }

    fun getForegroundResolver(): (Int, Int) -> Int = { _: Int, _: Int ->
        R.drawable.ic_c4_fg
    }

    fun getBackgroundResolver(): (Int, Int) -> Int = { _: Int, _: Int ->
        R.drawable.ic_c4_bg
    }

    /**
     * Plays the move sound at 300 ms, 700 ms and 940 ms after the call.
     */
    private fun playMoveSequence() {
        val ph = Handler()
        ph.postDelayed({
            playSound("move")
            ph.postDelayed({
                playSound("move")
                ph.postDelayed({
                    playSound("move")
                }, 80 * 3L)
            }, 80 * 5L)
        }, 60 * 5L)
    }

    /**
     * Passes the current opponent value to setOpponent once at start.
     */
    private fun loadInitialState() {
        setOpponent(opponent)
    }

    private fun animateDrop(pos: Int, playerAtColumn: Int) {
        // Input stays off for the whole drop, including drops of moves received from the opponent.
        setMyTurn(false)
        val fallingPiece = findViewById<ImageView>(R.id.img_animation)
        fallingPiece.visibility = ImageView.VISIBLE
        playMoveSequence()
        fallingPiece.setImageResource(resourceForCell(currentPlayerIndex))
        fallingPiece.x = getCellView(0, playerAtColumn).x
        val panel = findViewById<LinearLayout>(R.id.ll_background)
        fallingPiece.y = panel.y - cellSize
        val topView = findViewById<TopField>(R.id.topfield)
        // The turn timer restarts for the side that will move next, because the player-1 flag is
        // not flipped until the animation ends.
        topView.startTurnTimer(!isPlayer1Turn(), 50000L)
        val animation = TranslateAnimation(
            0f,
            0f,
            0f,
            cellSize.toFloat() + pos * cellSize.toFloat()
        )
        animation.duration = 200 * 6L
        animation.interpolator = AccelerateInterpolator() // accelerate
        animation.interpolator = BounceInterpolator()
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                setPlayer1Turn(!isPlayer1Turn())
                if (shouldHighlightLastMove()) {
                    fallingPiece.clearAnimation()
                    fallingPiece.setImageResource(R.drawable.ic_triangle_indicator)
                } else {
                    fallingPiece.visibility = ImageView.GONE
                }
                applyState(currentState)
                val winner = currentState.winner
                if (winner != null) {
                    showWinner(winner)
                } else {
                    findViewById<TopField>(R.id.topfield)
                        .setTurn(isPlayer1Turn())
                    // Unlike local play, input returns only when isMySideToMove holds, so it stays
                    // off while the opponent is to move.
                    if (isMySideToMove()) {
                        setMyTurn(true)
                    }
                }
            }

            override fun onAnimationStart(animation: Animation) {}
        })
        findViewById<ImageView>(R.id.img_animation).startAnimation(animation)
    }

    /**
     * Each accepted move, local or remote, appends a copy of the cells to gameStates before the
     * animation starts. A count outside 0 to 5 plays nothing.
     */
    private fun playMove(column: Int) {
        val position = currentState.countInColumn(column)
        if (position in 0..5) {
            currentState.dropPiece(currentPlayerIndex, column)
            gameStates.add(GameState(currentState.copyCells()))
            animateDrop(5 - position, column)
        }
    }

    fun createColumnClickHandler(): (Int, Int) -> Unit = { _: Int, column: Int ->
        if (isMyTurn() && !isGameOver() && currentState.canDrop(column)) {
            playMove(column)
            // The count is read after playMove has already dropped the piece, so the sent position
            // includes the new piece. A tap on a full column drops nothing and sends nothing.
            val details: ArrayList<Int> = arrayListOf()
            val position = currentState.countInColumn(column)
            details.add(position)
            details.add(column)
            // The list holds the landing count at index 0 and the column at index 1, which is the
            // index createStateListener reads.
            sendTurn(details)
        }
    }

    /**
     * Incoming moves are ignored once the game is over. Otherwise any incoming list clears a
     * pending draw offer. It plays a move only if index 1 holds a column from 0 to 6; for example,
     * [3, 4] plays column 4, while [4] or [3, 9] plays nothing.
     */
    fun createStateListener(): (ArrayList<Long>) -> Unit = {
        if (!isGameOver()) {
            setDrawOffered(false)
            if (it.size > 1 && it[1] in 0L until 7L) {
                playMove(it[1].toInt())
            }
        }
    }

    override fun onBackPressed() {
        backAction()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (finishIfNoBundle(savedInstanceState)) {
            setupBoard()
            loadInitialState()
            val topView = findViewById<TopField>(R.id.topfield)
            // Player 1's side starts with 50000 ms, the same length each drop restarts the timer
            // with.
            topView.startTurnTimer(true, 50000L)
            // Player 2 starts its online turn at once; the other side shows the connecting dialog
            // instead.
            if (!isPlayer2()) {
                showConnectingDialog()
            } else {
                startOnlineTurn()
            }
            // Registered after setupBoard, so the Board exists before any received move reaches
            // playMove.
            setMoveListener(createStateListener())
        }
    }

    /**
     * Sets currentState, then repaints all 42 cell views from the cell values, row y then column
     * x.
     */
    private fun applyState(newState: Board) {
        currentState = newState
        for (y in 0 until 6) {
            for (x in 0 until 7) {
                getCellView(y, x).setImageResource(resourceForCell(newState.cells[y][x]))
            }
        }
    }

    /**
     * Values 1 and 2 map to the players' piece images; any other value gives transparent.
     */
    private fun resourceForCell(value: Int): Int {
        return when (value) {
            1 -> R.drawable.ic_player1_connect4
            2 -> R.drawable.ic_player2_connect4
            else -> R.color.transparent
        }
    }

}
