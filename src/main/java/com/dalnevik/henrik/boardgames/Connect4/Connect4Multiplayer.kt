/*
 * Runs a two-player Connect 4 game on one device. A tap on the 6-by-7 grid goes through
 * createColumnClickHandler to playMove, which records the piece in the shared Board and starts a
 * falling-piece animation. Input is switched off while the piece falls. The turn passes only when
 * the animation ends; the grid is then redrawn from the Board, and either the winner is shown or
 * play continues.
 */
package com.dalnevik.henrik.boardgames.Connect4

import android.os.Bundle
import android.os.Handler
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.BounceInterpolator
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import com.dalnevik.henrik.boardgames.ActivityGame
import com.dalnevik.henrik.boardgames.applyRoundedBorder
import com.dalnevik.henrik.boardgames.Helpclasses.Board
import com.dalnevik.henrik.boardgames.Helpclasses.BottomField
import com.dalnevik.henrik.boardgames.Helpclasses.TopField
import com.dalnevik.henrik.fiveinarow.R

class Connect4Multiplayer : ActivityGame() {

    /**
     * Player 1 moves on player 1's turn, player 2 otherwise, so the flag decides both the
     * next piece and the next image.
     */
    private val currentPlayerIndex: Int
        get() = if (isPlayer1Turn()) 1 else 2

    /**
     * Assigned in setupBoard; every move, undo and redraw works on this one Board.
     */
    lateinit var currentState: Board

    /**
     * Builds two 6-by-7 grids: a background layer, and a row layer brought to the front whose
     * cells take the clicks and show the pieces. The falling image starts one cell above the
     * backdrop.
     */
    private fun setupBoard() {
        currentState = Board()
        val backdrop = findViewById<LinearLayout>(R.id.ll_background)
        backdrop.applyRoundedBorder(fillColorRes = R.color.board_background_color)
        val falling = findViewById<ImageView>(R.id.img_animation)
        falling.y = backdrop.y - cellSize
        findViewById<LinearLayout>(R.id.ll_rows).bringToFront()
        findViewById<BottomField>(R.id.bottomfield).configureButtons(
            onBack = showQuitDialog(),
            onSettings = { createMenu(showSettings = true)() },
            onUndo = { createAfterMoveAction()() }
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
     * Plays the move sound at 300 ms, 700 ms and 940 ms after the call, because each delay is
     * posted from inside the previous callback.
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
     * Undo only works between moves, because isMyTurn is false while a piece falls. After a
     * successful undo, the grid is redrawn, the falling or indicator image is hidden, and the turn
     * flips back.
     */
    private fun createAfterMoveAction(): () -> Unit = {
        if (isMyTurn() && !isGameOver() && currentState.undo()) {
            applyState(currentState)
            findViewById<ImageView>(R.id.img_animation).visibility = ImageView.GONE
            setPlayer1Turn(!isPlayer1Turn())
            findViewById<TopField>(R.id.topfield).setTurn(isPlayer1Turn())
        }
    }

    /**
     * pos counts the cells below the top row where the piece lands. The view moves (pos + 1) cells
     * from its start above the panel, so pos 5 travels 6 cells.
     */
    private fun animateDrop(pos: Int, playerAtColumn: Int) {
        setMyTurn(false)
        val fallingPiece = findViewById<ImageView>(R.id.img_animation)
        fallingPiece.visibility = ImageView.VISIBLE
        playMoveSequence()
        fallingPiece.setImageResource(resourceForCell(currentPlayerIndex))
        fallingPiece.x = getCellView(0, playerAtColumn).x
        val panel = findViewById<LinearLayout>(R.id.ll_background)
        fallingPiece.y = panel.y - cellSize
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

            // The turn flips here rather than in playMove, so currentPlayerIndex picked the
            // mover's image when the drop started.
            override fun onAnimationEnd(animation: Animation) {
                setPlayer1Turn(!isPlayer1Turn())
                if (shouldHighlightLastMove()) {
                    // Clearing the animation returns the view to its start above the column, where
                    // the indicator then marks the last move.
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
                    setMyTurn(true)
                }
            }

            override fun onAnimationStart(animation: Animation) {}
        })
        findViewById<ImageView>(R.id.img_animation).startAnimation(animation)
    }

    /**
     * For example, a count of 2 makes the piece land 5 - 2 = 3 rows below the top. A count outside
     * 0 to 5 drops nothing.
     */
    private fun playMove(column: Int) {
        val position = currentState.countInColumn(column)
        if (position in 0..5) {
            currentState.dropPiece(currentPlayerIndex, column)
            animateDrop(5 - position, column)
        }
    }

    /**
     * The row argument is ignored, so a tap on any cell plays its column.
     */
    fun createColumnClickHandler(): (Int, Int) -> Unit = { _: Int, column: Int ->
        if (isMyTurn() && !isGameOver()) {
            playMove(column)
        }
    }

    override fun onBackPressed() {
        showQuitDialog()()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Setup and the start sound, which is delayed 400 ms, run only when finishIfNoBundle
        // returns true.
        if (finishIfNoBundle(savedInstanceState)) {
            Handler().postDelayed({
                playSound("start")
            }, 80 * 5L)
            setupBoard()
        }
    }

    private fun applyState(newState: Board) {
        currentState = newState
        for (y in 0 until 6) {
            for (x in 0 until 7) {
                getCellView(y, x).setImageResource(resourceForCell(newState.cells[y][x]))
            }
        }
    }

    /**
     * Values 1 and 2 map to the two players' pieces; any other value gives transparent.
     */
    private fun resourceForCell(value: Int): Int {
        return when (value) {
            1 -> R.drawable.ic_player1_connect4
            2 -> R.drawable.ic_player2_connect4
            else -> R.color.transparent
        }
    }

}
