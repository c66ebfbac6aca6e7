/*
 * Runs an online two-player Sudoku match on one shared board, where each placed digit adds its
 * value to the mover's score if the board can still be solved and subtracts it otherwise. Player 2
 * takes the starting board from the opponent's extra data. Player 1 loads sudokuBoard into the
 * state and runs generateSudokuBoard in the background. A local tap calls makeMove and sends the
 * move with a correctness flag, while the remote listener checks a received move against its own
 * validity result before replaying it through the same makeMove. After a 550 ms delay, the board
 * is redrawn and checkGameOver decides whether this side may move again.
 */
package com.dalnevik.henrik.boardgames.Sudoku

import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.dalnevik.henrik.boardgames.ActivityGame
import com.dalnevik.henrik.boardgames.applyRoundedBorder
import com.dalnevik.henrik.boardgames.Helpclasses.GameState
import com.dalnevik.henrik.boardgames.Helpclasses.Move
import com.dalnevik.henrik.fiveinarow.R
import kotlinx.android.synthetic.main.activity_sudoku.*

class SudokuOnline : ActivityGame() {

    // The cell coloured by the most recent move; its background is cleared when the next move
    // lands.
    private var lastCell: FrameLayout? = null

    lateinit var currentState: SudokuState
    // The digit a tap places; it starts at 1 to match the pad's first active index.
    var selectedNumber = 1
    // Holds the result of the latest makeMove and is sent to the opponent as the fourth move
    // value, 1 or 0.
    var lastMoveCorrect = true

    // ==========================================================
    // LIFECYCLE
    // ==========================================================

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Setup stops here when finishIfNoBundle returns false.
        if (!finishIfNoBundle(savedInstanceState)) return
        setupBoard()
        // Draws the fresh empty state; it is drawn again below once the board content has been
        // loaded.
        loadState(currentState)
        setMyTurn(false)
        showPlayers()
        topfield.startTurnTimer(true, 50000L)

        // Player 2 parses the opponent's extra data as row-column-value triples and starts its
        // turn, while player 1 fills the board itself and shows the connecting dialog.
        if (isPlayer2()) {
            val extraData = opponent.extraData
            if (extraData != null) {
                currentState.loadFromString(extraData)
            }
            startOnlineTurn()
        } else {
            currentState.loadBoard(sudokuBoard)
            runInBackground { generateSudokuBoard() }
            showConnectingDialog()
        }
        loadState(currentState)
        highlightNumber(1)
        setMoveListener(remoteMoveListener())
    }

    // ==========================================================
    // SETUP
    // ==========================================================

    private fun setupBoard() {
        // Must run before loadState, because loadState and getCellAt read the state and grids
        // created here.
        currentState = SudokuState()
        view_sudoku_choice.visibility = View.VISIBLE
        setupNumberPad()
        chatWindow = TextView(this)
        topfield.highlightPlayer1(true)
        bottomfield.configureButtons(
            backAction,
            onSettings = { createMenu(showSettings = true, showResign = true)() },
            onChat = showChatDialog()
        )
        // ll_background holds the cells that getCellAt reads and writes, while ll_rows is the grid
        // that receives taps.
        ll_background.buildBlockGrid(
            9,
            9,
            cellImage = createCellBackgroundProvider(),
            borderWidth = 1,
            blockSize = 3,
            borderColor = R.color.black,
        )
        ll_rows.buildBlockGrid(9, 9, onClick = onCellClick(), borderWidth = 1, blockSize = 3)
    }

    private fun setupNumberPad() {
        ( 1..9 ).forEach { number ->
            val view = TextView(this).apply {
                typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER
                setBackgroundColor(ContextCompat.getColor(context, R.color.white))
                setTextColor(ContextCompat.getColor(context, R.color.darkBlack))
                textSize = 22f
                text = number.toString()
                setOnClickListener {
                    selectedNumber = number
                    highlightNumber(selectedNumber)
                    // The pad index is zero-based, so digit 5 activates index 4.
                    view_sudoku_choice.setIndexActive(number-1)
                }
                layoutParams = LinearLayout.LayoutParams(
                    resources.getDimensionPixelSize(R.dimen.my_value),
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    1f)
            }
            view_sudoku_choice.containerView.addView(view)
        }
        view_sudoku_choice.setIndexActive(0)
    }
    private fun showPlayers() {
        setOpponent(opponent)
    }

    // ==========================================================
    // UI HELPERS
    // ==========================================================

    private fun getCellAt(row: Int, col: Int): SudokuCell {
        // The casts expect each row of ll_background to be a LinearLayout whose children are
        // SudokuCell views.
        return ll_background.getChildAt(row).let { (it as LinearLayout).getChildAt(col) as SudokuCell }
    }

    // ==========================================================
    // GAME ACTIONS (ONLINE)
    // ==========================================================

    fun onCellClick(): (Int, Int) -> Unit = { row, col ->
        if (isMyTurn()) {
            if (!isGameOver()) {
                // The move is applied first so that lastMoveCorrect holds this move's result when
                // the message is built.
                makeMove(row, col, selectedNumber)
                // Four values are sent: row, column, digit, and 1 for a valid move or 0 otherwise;
                // for example, [2, 7, 5, 1].
                val moves: ArrayList<Int> = arrayListOf(
                    row,
                    col,
                    selectedNumber,
                    if (lastMoveCorrect) 1 else 0)
                sendTurn(moves)
            }
        }
    }

    fun remoteMoveListener(): (ArrayList<Long>) -> Unit = { params: ArrayList<Long> ->
        if (!isGameOver()) {
            // A short or out-of-range message ends the game as an opponent quit; rows and columns
            // must be 0 to 8, and the digit 1 to 9.
            if (params.size < 4 || params[0] !in 0L..8L || params[1] !in 0L..8L || params[2] !in 1L..9L) {
                endWithOpponentQuit()
            } else {
                // Validity is recomputed from the local state before the move is applied, so both
                // sides judge against the same board.
                val isValid = currentState.isValidMove(params[0].toInt(), params[1].toInt(), params[2].toInt())
                // The opponent's reported result has to agree with the local check
                if ((isValid && params[3].toInt() == 0) || (!isValid && params[3].toInt() == 1)) {
                    endWithOpponentQuit()
                } else {
                    // Replays the move through the same path as a local tap, which also flips the
                    // turn flags.
                    makeMove(params[0].toInt(), params[1].toInt(), params[2].toInt())
                }
            }
        }
    }

    private fun makeMove(row: Int, col: Int, value: Int) {
        // Input stays blocked until the delayed check at the end decides whose turn it is.
        setMyTurn(false)
        // This toggles rather than sets, so local and remote moves have to alternate for the
        // player-1 flag to stay in step.
        setPlayer1Turn(!isPlayer1Turn())
        // Reads currentState.player1Turn before currentState.makeMove below flips it.
        topfield.startTurnTimer(!currentState.player1Turn, 50000L)
        findCell(row, col).isFocusable = false
        findCell(row, col).isClickable = false
        // The digit is drawn even when it is invalid, but an invalid digit never reaches the
        // board, so the delayed redraw blanks it again.
        getCellAt(row, col).setDigit(value.toString())
        // turn is read before currentState.makeMove flips player1Turn, so the points go to the
        // player who moved.
        val isValid = currentState.makeMove(row, col, turn, value)
        showFeedback(isValid)
        topfield.setScoreChange(turn, value, isValid)
        lastMoveCorrect = isValid
        lastCell?.background = null
        lastCell = findCell(row, col)
        findCell(row, col).setBackgroundColor(getResultColor(isValid))
        // Records a board snapshot with the move; copyBoard gives new arrays, so later moves do
        // not change it.
        gameStates.add(GameState(currentState.copyBoard(), Move(row, col, row, col, isValid)))
        // Show the result colour briefly, then redraw the board and check for the end of the game
        Handler().postDelayed({
            loadState(currentState)
            findCell(row, col).setBackgroundColor(ContextCompat.getColor(this, R.color.transparent))
            // The highlight is refreshed only if the placed digit is still the selected one.
            if (selectedNumber == value) {
                highlightNumber(value)
            }
            if (shouldHighlightLastMove()) {
                findCell(row, col).applyRoundedBorder(4, R.color.orange)
            }
            checkGameOver()
        }, 550L)
    }

    private val turn: Int
        get() = currentState.turn

    // Makes state the current one and redraws every cell. Filled cells show their digit and ignore
    // taps, while empty cells are cleared and made tappable again; the scores are refreshed last.
    private fun loadState(state: SudokuState) {
        currentState = state
        for (row in 0..8) {
            for (col in 0..8) {
                val value = currentState.board[row][col]
                if (value != 0) {
                    getCellAt(row, col).setDigit(value.toString())
                    findCell(row, col).isClickable = false
                    findCell(row, col).isFocusable = false
                } else {
                    getCellAt(row, col).setDigit("")
                    findCell(row, col).isClickable = true
                    findCell(row, col).isFocusable = true
                }
            }
        }
        topfield.setColorCounts(currentState.player1Score.toString(), currentState.player2Score.toString())
    }

    // ==========================================================
    // GAME STATE
    // ==========================================================

    private fun checkGameOver () {
        // The winner is set only once the state holds all 81 digits; from then on input stays off
        // and the result is shown.
        currentState.winner?.let {
            setMyTurn(false)
            showWinner(it)
        } ?: run {
            // With no winner yet, whether this side may move is left to isMySideToMove.
            setMyTurn(isMySideToMove())
        }
    }

    // ==========================================================
    // FEEDBACK & COLORS
    // ==========================================================

    private fun showFeedback (valid: Boolean) {
        if (valid) playSound("correct") else playSound("incorrect")
    }

    // Returns translucent green for a valid move and translucent red otherwise.
    private fun getResultColor(correct: Boolean): Int {
        return if (correct) ContextCompat.getColor(this, R.color.greenOpacity) else ContextCompat.getColor(this, R.color.redOpacity)
    }

    // Every cell gets the same background, whatever its row and column.
    fun createCellBackgroundProvider(): (Int, Int) -> Int {
        return { _, _ -> R.drawable.background_cell_sudoku }
    }

    // Gives cells holding selectedNumber the light-blue background and resets every other cell, so
    // only one digit is marked at a time; empty cells hold 0 and never match a pad digit.
    fun highlightNumber(selectedNumber: Int) {
        val plainBackground = ContextCompat.getDrawable(this, R.drawable.background_cell_sudoku)
        val selectedBackground = ContextCompat.getDrawable(this, R.drawable.background_sudoku_lightblue)
        for (row in 0..8) {
            for (col in 0..8) {
                if (currentState.board[row][col] == selectedNumber) {
                    getCellAt(row, col).background = selectedBackground
                } else {
                    getCellAt(row, col).background = plainBackground
                }
            }
        }
    }

    // The back key goes through the same backAction that is passed to the bottom bar.
    override fun onBackPressed() {
        backAction()
    }
}
