/*
 * Runs a single-player Sudoku game as an activity. setUpGame builds the number pad and two 9x9
 * block grids, generates a puzzle for the chosen difficulty, loads it into currentState and draws
 * it. Cell taps go through createCellClickHandler, either to notes or to placeValue, which records
 * the move, counts strikes and schedules a delayed redraw that ends in checkSolved. checkSolved
 * either re-enables input or declares the result. A watched rewarded video fills one random valid
 * empty cell through the same placeValue path, sharing currentState, myValue and mistakes with the
 * tap path.
 */
package com.dalnevik.henrik.boardgames.Sudoku

import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.dalnevik.henrik.boardgames.ActivityGame
import com.dalnevik.henrik.boardgames.Helpclasses.Winner
import com.dalnevik.henrik.boardgames.Sudoku.solver.SudokuSolver
import com.dalnevik.henrik.boardgames.applyRoundedBorder
import com.dalnevik.henrik.fiveinarow.R
import java.util.Random
import kotlinx.android.synthetic.main.activity_game.*
import kotlinx.android.synthetic.main.topfield.view.*

class SudokuCPU : ActivityGame() {
    private var highlightedCell: SudokuCell? = null
    // Replaced in setUpGame by the difficulty mapping; the default only survives for a difficulty
    // outside 0..2.
    private var maxMistakes: Int = 5
    private var mistakes: Int = 0

    lateinit var currentState: SudokuState
    var notesMode: Boolean = false
    // Digit placed by a tap, with 0 meaning eraser. It starts at 1 to match the pad's initial
    // active index 0.
    var myValue: Int = 1
    // Holds chronometer base minus current time at pause, which is minus the elapsed time. Paused
    // after 90 s it is -90000, so onResume sets base to now - 90000 and the clock resumes at 1:30.
    private var pausedElapsed: Long = 0

    private fun setUpGame() {
        currentState = SudokuState()
        adManager?.loadRewardedVideo()
        view_sudoku_choice.visibility = View.VISIBLE
        buildNumberPad()
        topfield.highlightPlayer1(false)
        topfield.ll_sudoku_hint.visibility = View.VISIBLE
        when (sudokuMode) {
            GameVariant.CLASSIC -> topfield.chrono_sudoku_time.visibility = View.VISIBLE
            else -> topfield.txt_sudoku_errors.visibility = View.VISIBLE
        }
        // Fewer allowed strikes as difficulty rises: 0 gives 5, 1 gives 3, 2 gives 2.
        maxMistakes = when (getDifficulty()) {
            0 -> 5
            1 -> 3
            2 -> 2
            else -> maxMistakes
        }
        // The counter text is set in every mode, but it is only made visible outside CLASSIC.
        topfield.txt_sudoku_errors.text = "Strikes:\n0/$maxMistakes"
        topfield.showCpuOpponent()

        bottomfield.configureButtons(
            onBack = showQuitDialog(),
            onSettings = {
                createMenu(
                    showNewGame = true,
                    showSettings = true
                ).invoke()
            },
            onNote = { createNotesToggle().invoke() }
        )

        // getCellAt reads its SudokuCell views from this grid, while taps are attached to the
        // ll_rows grid built next.
        ll_background.buildBlockGrid(
            9, 9,
            cellImage = getCellBackgroundFunction(),
            borderWidth = 1,
            blockSize = 3,
            borderColor = R.color.black
        )
        ll_rows.buildBlockGrid(
            9, 9,
            onClick = createCellClickHandler(),
            borderWidth = 1,
            blockSize = 3
        )

        topfield.hidePlayer2Content()
        // A hint needs a running game and a loaded rewarded video; with no adManager a tap does
        // nothing.
        topfield.ll_sudoku_hint.setOnClickListener {
            if (!isGameOver()) {
                adManager?.let { manager ->
                    if (manager.isRewardedVideoLoaded()) {
                        manager.showRewardedVideo()
                    } else {
                        Toast.makeText(this, "No hint available", Toast.LENGTH_SHORT).show()
                    }
                }
            } else {
                Toast.makeText(this, "Game is over", Toast.LENGTH_SHORT).show()
            }
        }
        // The chronometer starts in every mode, though it is shown only in CLASSIC.
        topfield.chrono_sudoku_time.base = SystemClock.elapsedRealtime()
        topfield.chrono_sudoku_time.start()

        // Order matters: the board is loaded into state first, then loadPuzzle marks the given
        // digits non-removable, then the pad's current digit is highlighted.
        val puzzle = generateSudokuMatrix(getDifficulty())
        currentState.loadBoard(puzzle)
        loadPuzzle(state = currentState)
        highlightValue(selectedValue = myValue)
        //---set up reward action---
        adManager?.setOnRewardedAction { hasWatched ->
            if (hasWatched) {
                // After 500 ms a valid digit is placed, and the pad selection and myValue switch
                // to it. Input is re-enabled at once, even though placeValue has just blocked it.
                Handler().postDelayed({
                    //---fill a correct cell---
                    val value = fillRandomCell()
                    setMyTurn(value = true)
                    highlightValue(selectedValue = value)
                    view_sudoku_choice.setIndexActive(index = value - 1)
                    myValue = value
                }, 500)
            } else {
                setMyTurn(value = true)
                Toast.makeText(this, "Video not completed", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun buildNumberPad() {
        // Digits 1..9 become equal-weight pad entries, and entry i sits at pad index i - 1.
        for (i in 1..9) {
            val s = TextView(this)
            val p: LinearLayout.LayoutParams
            s.typeface = Typeface.DEFAULT_BOLD
            s.gravity = Gravity.CENTER
            s.setTextColor(ContextCompat.getColor(s.context, R.color.darkBlack))
            s.textSize = 28f
            s.text = i.toString()

            p = LinearLayout.LayoutParams(
                s.resources.getDimensionPixelSize(R.dimen.my_value),
                ViewGroup.LayoutParams.MATCH_PARENT,
                1f
            )
            s.setOnClickListener {
                myValue = i
                highlightValue(selectedValue = i)
                view_sudoku_choice.setIndexActive(index = i - 1)
            }
            s.layoutParams = p
            view_sudoku_choice.containerView.addView(s)
        }
        // The eraser exists only in CLASSIC, as pad index 9, and it sets myValue to 0.
        if (sudokuMode == GameVariant.CLASSIC) {
            val s = ImageView(this)

            s.setImageResource(R.drawable.ic_eraser)
            s.setBackgroundColor(ContextCompat.getColor(this, R.color.white))

            s.setPadding(0, 0, 6, 0)
            s.setOnClickListener {
                myValue = 0
                // 19 matches no digit, so no cell gets the same-value highlight
                highlightValue(selectedValue = 19)
                view_sudoku_choice.setIndexActive(index = 9)
            }
            val p: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
                resources.getDimensionPixelSize(R.dimen.my_value),
                ViewGroup.LayoutParams.MATCH_PARENT,
                1f
            )
            s.layoutParams = p
            view_sudoku_choice.containerView.addView(s)
        }
        view_sudoku_choice.setIndexActive(index = 0)
    }

    // Flips notes mode and shows or hides notes on all 81 cells.
    private fun createNotesToggle(): () -> Unit = {
        notesMode = !notesMode
        updateCellNotes(notesMode)
    }

    // Adds the current pad digit as a note on that cell.
    fun setCellNote(row: Int, col: Int, value: Int) {
        val cell = getCellAt(row, col)
        cell.addNote(value)
    }

    fun updateCellNotes(enabled: Boolean) {
        for (i in 0 until 9)
            for (k in 0..8) {
                val c = getCellAt(row = i, col = k)
                c.setNotesVisible(enabled)

            }
    }

    private fun placeValue(row: Int, col: Int, value: Int) {
        // Input is blocked until the delayed redraw calls checkSolved, which re-enables it
        // unless the puzzle is finished.
        setMyTurn(value = false)
        // The digit is drawn before makeMove decides whether it counts, and value 0 clears the
        // cell.
        getCellAt(row = row, col = col).setDigit(if (value == 0) "" else value.toString())
        // In CLASSIC the move is forced, so wrong digits stay on the board. A false result counts
        // as one strike.
        val ok = currentState.makeMove(row, col, 1, value, forceMove = sudokuMode == GameVariant.CLASSIC)

        //----make sure error counter is updated---
        if (!ok) {
            mistakes++
            topfield.txt_sudoku_errors.text = "Strikes:\n$mistakes/$maxMistakes"
        }
        // Clears the border or tint left on the previously placed cell before marking the new one.
        highlightedCell?.background = null
        if (value != 0) {
            highlightedCell = findCell(row, col)
            // CLASSIC_HELP plays a sound and tints the cell green or red; other modes show plain
            // light blue.
            if (sudokuMode == GameVariant.CLASSIC_HELP) {
                announceResult(ok)
                findCell(row, col).setBackgroundColor(getResultColor(ok))
            } else {
                getCellAt(row, col).background = ContextCompat.getDrawable(this, R.drawable.background_sudoku_lightblue)
            }
        }

         // The delay (250 ms in CLASSIC, 550 ms otherwise) keeps the tint visible. The board is
         // then redrawn from currentState, so the screen matches what makeMove stored.
         Handler().postDelayed(
             {
                 showPuzzle(currentState)
                 checkSolved()
                 if (value != 0) {
                     // The last placed cell either gets an orange rounded border or loses its
                     // background.
                     if (shouldHighlightLastMove()) {
                         findCell(row, col).applyRoundedBorder(5, R.color.orange)
                     } else {
                         findCell(row, col).background = null
                     }
                     highlightValue(value)
                 }
             }, if (sudokuMode == GameVariant.CLASSIC) 250 else 550
         )
    }

    // Looks up the row's LinearLayout in ll_background, then the column's child. A different view
    // layout there fails with a ClassCastException.
    private fun getCellAt(row: Int, col: Int): SudokuCell {
        val rowView =
            ll_background.getChildAt(row) as LinearLayout
        return rowView.getChildAt(col) as SudokuCell
    }

    private fun getResultColor(correct: Boolean): Int {
        return if (correct) {
            ContextCompat.getColor(this, R.color.greenOpacity)
        } else {
            ContextCompat.getColor(this, R.color.redOpacity)
        }
    }

    private fun announceResult(correct: Boolean) {
        playSound(soundEffect = if ((correct)) "correct" else "incorrect")
    }

    // On a finished game, input stays blocked and the winner dialog is shown; otherwise input is
    // re-enabled for the next move.
    fun checkSolved() {
        val solved = isSolved()
        if (solved) {
            if (sudokuMode == GameVariant.CLASSIC) {
                // In classic mode wrong digits are kept, so the full grid wins only when it is right.
                currentState.winner = if (SudokuSolver(currentState.copyBoard()).solve()) Winner.PLAYER1 else Winner.PLAYER2
            } else {
                // Here a full board means a win unless the strike limit was reached.
                currentState.winner = if (mistakes != maxMistakes) {
                    Winner.PLAYER1
                } else {
                    Winner.PLAYER2
                }
            }
            // Input stays off for good once a result exists.
            setMyTurn(value = false)
            currentState.winner?.let {
                val s = when (sudokuMode) {
                    GameVariant.CLASSIC -> {
                        if (it != Winner.PLAYER1) "The board is incorrect!" else "You solved it!"
                    }
                    else ->
                        if (mistakes != maxMistakes) {
                            "You solved it!"
                        } else {
                            "You failed $maxMistakes times"
                        }
                }
                showWinner(it, s)
            }
        } else {
            setMyTurn(value = true)
        }
    }

    // True when all 81 cells hold a non-zero value. In CLASSIC_HELP it is also true at the strike
    // limit: on difficulty 1, the third strike returns true and checkSolved reports "You failed 3
    // times".
    fun isSolved(): Boolean {
        return when (sudokuMode) {
            GameVariant.CLASSIC_HELP -> {
                // Hitting the strike limit ends the game here even with empty cells left, which
                // routes checkSolved into the failure branch.
                if (mistakes != maxMistakes) {
                    currentState.countFilled() == 81
                } else true
            }
            else -> {
                currentState.countFilled() == 81
            }
        }
    }

    // Each coordinate is uniform over 0..8, drawn from a new Random each time.
    fun pickRandomCell(): Pair<Int, Int> {
        val row = Random().nextInt(9)
        val col = Random().nextInt(9)
        return row to col
    }

    // Retries random cells and digits until an empty cell accepts a digit by isValidMove. The
    // caller relies on at least one empty cell having a valid digit.
    fun fillRandomCell(): Int {
        while (true) {
            val (row, col) = pickRandomCell()
            val board = currentState.board
            if (board[row][col] == 0) {
                val value = Random().nextInt(9) + 1
                if (currentState.isValidMove(row, col, value)) {
                    placeValue(row = row, col = col, value = value)
                    return value
                }
            }
        }
    }

    // Taps are ignored while a move is pending or the game is over. In normal mode a digit goes
    // only into an empty cell, while the eraser works only on removable cells.
    fun createCellClickHandler(): (Int, Int) -> Unit = { row: Int, col: Int ->
        if (isMyTurn()) {
            if (!isGameOver()) {
                if (notesMode) {
                    setCellNote(row, col, myValue)
                } else {
                    val board = currentState.board
                    if (board[row][col] == 0 || (myValue == 0 && findCell(row, col).removable)) {
                        placeValue(row, col, myValue)
                    }
                }
            }
        }
    }

    fun getCellBackgroundFunction(): (Int, Int) -> Int {
        // every background cell uses the light blue drawable
        return { _, _ -> R.drawable.background_sudoku_lightblue }
    }

    // Cells holding selectedValue get light blue. With the eraser active, every other cell shows
    // normal or irremovable background, so erasable cells stand out.
    fun highlightValue(selectedValue: Int) {
        val bgNormal = ContextCompat.getDrawable(this, R.drawable.background_cell_sudoku)
        val bgSame = ContextCompat.getDrawable(this, R.drawable.background_sudoku_lightblue)
        val bgFixed = ContextCompat.getDrawable(this, R.drawable.background_cell_sudoku_irremovable)

        for (row in 0 until 9) {
            for (col in 0 until 9) {
                if (currentState.board[row][col] == selectedValue) {
                    getCellAt(row, col).background = bgSame
                } else if (myValue == 0) {
                    if (findCell(row, col).removable) {
                        getCellAt(row, col).background = bgNormal
                    } else {
                        getCellAt(row, col).background = bgFixed
                    }
                } else {
                    getCellAt(row, col).background = bgNormal
                }
            }
        }
    }

    // Setup runs only when finishIfNoBundle returns true, and the start sound plays 400 ms later.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (finishIfNoBundle(savedInstanceState)) {
            Handler().postDelayed({ playSound(soundEffect = "start") }, 400)
            setUpGame()
        }
    }

    // Only CLASSIC shows the timer, so only there is elapsed time saved and the clock stopped.
    override fun onPause() {
        super.onPause()
        if (sudokuMode == GameVariant.CLASSIC) {
            pausedElapsed =
                topfield?.chrono_sudoku_time?.base!! - SystemClock.elapsedRealtime()

            topfield?.chrono_sudoku_time?.stop()
        }
    }

    override fun onResume() {
        super.onResume()
        if (sudokuMode == GameVariant.CLASSIC) {
            topfield?.chrono_sudoku_time?.base = SystemClock.elapsedRealtime() + pausedElapsed
            topfield?.chrono_sudoku_time?.start()
        }
    }

    // Used once for a new puzzle, because it sets removable: non-zero givens become fixed and
    // empty cells become editable.
    private fun loadPuzzle(state: SudokuState) {
        currentState = state
        val grid = state.board
        for (row in 0 until 9) {
            for (col in 0 until 9) {
                val value = grid[row][col]
                if (value != 0) {
                    getCellAt(row, col).setDigit(value.toString(), true)
                    findCell(row, col).removable = false
                } else {
                    getCellAt(row, col).setDigit("")
                    findCell(row, col).removable = true
                }
            }
        }
    }

    // Redraws digits only and leaves removable flags alone, so digits the player placed stay
    // erasable.
    private fun showPuzzle(state: SudokuState) {
        currentState = state
        val grid = state.board
        for (row in 0 until 9) {
            for (col in 0 until 9) {
                val value = grid[row][col]
                if (value != 0) {
                    getCellAt(row, col).setDigit(value.toString(), true)
                } else {
                    getCellAt(row, col).setDigit("")
                }
            }
        }
    }
}
