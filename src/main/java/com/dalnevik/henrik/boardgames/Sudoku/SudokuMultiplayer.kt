/*
 * Runs a two-player Sudoku round on two 9 by 9 grids: ll_background holds the SudokuCell views
 * that show digits and highlights, and ll_rows is built with the tap handler. setupGame builds the
 * digit selector and both grids, then loads a generated board into currentState and draws it. A
 * tap passes the selected digit to placeNumber, which blocks input, lets makeMove judge the move,
 * colours the cell green or red and plays a sound. After 550 ms the board is redrawn from
 * currentState, the winner check decides whether input reopens, and cells holding the placed digit
 * are highlighted.
 */
package com.dalnevik.henrik.boardgames.Sudoku

import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.dalnevik.henrik.boardgames.ActivityGame
import com.dalnevik.henrik.boardgames.Helpclasses.BottomField
import com.dalnevik.henrik.boardgames.Helpclasses.TopField
import com.dalnevik.henrik.boardgames.applyRoundedBorder
import com.dalnevik.henrik.fiveinarow.R

class SudokuMultiplayer : ActivityGame() {

    /**
     * Digit from 1 to 9 picked in the selector. It starts at 1 to match setIndexActive(0) and
     * highlightCellsWithValue(1) in setupGame.
     */
    var selectedIndex = 1
    lateinit var currentState: SudokuState

    /**
     * Cell of the latest move. Its background is cleared at the start of the next placeNumber
     * call.
     */
    private var highlightedCell: SudokuCell? = null

    private fun setupGame() {
        currentState = SudokuState()

        val choiceView = findViewById<SudokuChoiceView>(R.id.view_sudoku_choice)
        choiceView.visibility = View.VISIBLE

        createSelectorButtons()
        val topField = findViewById<TopField>(R.id.topfield)
        topField.highlightPlayer1(true)

        val bottomField = findViewById<BottomField>(R.id.bottomfield)
        // onBack receives the value returned by showQuitDialog(). onSettings builds and shows a
        // new menu each time it fires.
        bottomField.configureButtons(onBack = showQuitDialog(), onSettings = {
            createMenu(
                showNewGame = true,
                showSettings = true
            ).show()
        })


        val ll_background = findViewById<LinearLayout>(R.id.ll_background)
        // The background grid and the clickable row grid are both 9 by 9, so getCellAt and
        // findCell address the same row and column.
        ll_background.buildGrid(9, 9, null, cellColorFunction, 1, 3, R.color.black)

        val ll_rows = findViewById<LinearLayout>(R.id.ll_rows)
        val rowClick = createCellClickHandler()
        // Only this grid gets rowClick, so taps reach createCellClickHandler with the tapped row
        // and column.
        ll_rows.buildGrid(
            9,
            9,
            rowClick,
            null,
            1,
            3,
            null
        )

        // applyState and the highlight read cells from both grids by row and column, so they must
        // run after both buildGrid calls.
        currentState.loadBoard(generateSudokuMatrix(getDifficulty()))
        applyState(currentState)
        highlightCellsWithValue(1)

    }

    /**
     * Returns the same drawable for every row and column, so the background grid gets one uniform
     * cell background.
     */
    val cellColorFunction: (Int, Int) -> Int
        get() = { _, _ -> R.drawable.background_sudoku_lightblue }

    private fun createSelectorButtons() {
        // Digit i maps to selector child i - 1; tapping 5 sets selectedIndex to 5 and calls
        // setIndexActive(4).
        for (i in 1..9) {
            val textView = TextView(this).apply {
                typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER
                setTextColor(ContextCompat.getColor(context, R.color.darkBlack))
                textSize = 28f
                text = i.toString()
                setOnClickListener {
                    selectedIndex = i
                    highlightCellsWithValue(i)

                    this@SudokuMultiplayer.findViewById<SudokuChoiceView>(R.id.view_sudoku_choice)
                        .setIndexActive(i - 1)
                }
                layoutParams = LinearLayout.LayoutParams(
                    resources.getDimensionPixelSize(R.dimen.my_value),
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    1f
                )
            }
            findViewById<SudokuChoiceView>(R.id.view_sudoku_choice).containerView.addView(
                textView
            )
        }

        findViewById<SudokuChoiceView>(R.id.view_sudoku_choice).setIndexActive(0)
    }

    /**
     * Takes the row LinearLayout at row_i inside ll_background, then its child at col_i. The casts
     * hold only while buildGrid produces LinearLayout rows of SudokuCell children.
     */
    private fun getCellAt(row_i: Int, col_i: Int): SudokuCell {
        return (findViewById<LinearLayout>(R.id.ll_background).getChildAt(row_i) as LinearLayout).getChildAt(
            col_i
        ) as SudokuCell
    }

    val currentPlayer get() = if (currentState.player1Turn) 1 else 2

    private fun getResultColor(isSuccessful: Boolean): Int {
        return if (isSuccessful) ContextCompat.getColor(
            this,
            R.color.greenOpacity
        ) else ContextCompat.getColor(this, R.color.redOpacity)
    }

    /**
     * Only a sound is played, "correct" or "incorrect"; no text is shown.
     */
    private fun showResultMessage(isSuccessful: Boolean) {
        if (isSuccessful) {
            playSound("correct")
        } else {
            playSound("incorrect")
        }
    }

    /**
     * With a winner, input stays blocked and showWinner runs; otherwise input is enabled again for
     * the next tap.
     */
    fun checkForWinner() {

        val winner = currentState.winner
        if (winner != null) {
            setMyTurn(false)
            showWinner(winner)
        } else {
            setMyTurn(true)
        }
    }

    /**
     * A tap only places a number when isMyTurn() returns true and the game is not finished.
     */
    fun createCellClickHandler(): (row: Int, col: Int) -> Unit = { row, col ->
        if (isMyTurn() && !isGameOver()) {
            placeNumber(row, col, selectedIndex)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setupGame runs only when finishIfNoBundle returns true, and the start sound is posted
        // 400 ms later.
        if (finishIfNoBundle(savedInstanceState)) {
            Handler().postDelayed({
                playSound("start")
            }, 400)
            setupGame()
        }
    }

    /**
     * x is the row and y the column, matching the click handler's (row, col).
     */
    private fun placeNumber(x: Int, y: Int, number: Int) {
        // Input is blocked while the move is shown; checkForWinner re-enables it later unless the
        // state has a winner.
        setMyTurn(false)

        // A number of 0 clears the text; any other number is shown at once, before makeMove has
        // judged it.
        getCellAt(x, y).setDigit(if (number == 0) "" else "$number")
        val moveCorrect = currentState.makeMove(
            x, y,
            currentPlayer,
            number
        )

        highlightedCell?.background = null
        highlightedCell = findCell(x, y)
        showResultMessage(moveCorrect)
        findViewById<TopField>(R.id.topfield).setScoreChange(
            currentPlayer,
            number, moveCorrect
        )

        // greenOpacity for a correct move, redOpacity otherwise.
        findCell(x, y).setBackgroundColor(getResultColor(moveCorrect))


        Handler().postDelayed({
            // Redraws every cell from the board, so if makeMove left 0 at this position, the
            // provisional digit is cleared.
            applyState(currentState)
            checkForWinner()
            findViewById<TopField>(R.id.topfield).setTurn(currentState.player1Turn)
            // The moved cell either gets a 5 dp orange rounded border or loses its result colour.
            if (shouldHighlightLastMove()) {
                findCell(x, y).applyRoundedBorder(
                    strokeWidthDp = 5,
                    strokeColorRes = R.color.orange
                )
            } else {
                findCell(x, y).background = null
            }

            highlightCellsWithValue(number)

        }, 550)

    }

    /**
     * Every board entry is compared with value: matches get the light-blue drawable and all others
     * the plain cell drawable, so earlier highlights are reset. Passing 0 highlights the empty
     * cells.
     */
    fun highlightCellsWithValue(value: Int) {
        val withoutBackground = ContextCompat.getDrawable(this, R.drawable.background_cell_sudoku)
        val lightBlueBackground = ContextCompat.getDrawable(this, R.drawable.background_sudoku_lightblue)

        for (row in 0 until 9) {
            for (col in 0 until 9) {
                val cell = currentState.board[row][col]
                if (cell == value) {
                    getCellAt(row, col).setBackground(lightBlueBackground)
                } else {
                    getCellAt(row, col).setBackground(withoutBackground)
                }
            }
        }
    }

    /**
     * Nonzero entries are written with setDigit's second argument true and their cells are made
     * unclickable and unfocusable. Zeros are cleared and made tappable again. Both scores are then
     * pushed to the top field.
     */
    private fun applyState(newState: SudokuState) {
        this.currentState = newState

        for (row in 0 until 9) {
            for (col in 0 until 9) {
                val value = newState.board[row][col]
                if (value != 0) {
                    getCellAt(row, col).setDigit(value.toString(), true)
                    findCell(row, col).isClickable = false
                    findCell(row, col).isFocusable = false
                } else {
                    getCellAt(row, col).setDigit("")
                    findCell(row, col).isClickable = true
                    findCell(row, col).isFocusable = true
                }
            }
        }

        findViewById<TopField>(R.id.topfield).setColorCounts(
            currentState.player1Score.toString(),
            currentState.player2Score.toString()
        )
    }
}
