/*
 * Runs a single-player, timed memory game on a 6-by-5 board whose cards and scores live in a
 * MemoryState. Each tap flips a card and records it with tryPick as player 1. After a 1050 ms
 * pause, a match disables the pair and a miss goes to resolveTurn to flip the cards back. The
 * myTurn flag is shared by the click handler, resolveTurn and the flip callback, and it blocks
 * taps while a flip or the pause is pending.
 */
package com.dalnevik.henrik.boardgames.Memory

import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.view.View
import android.widget.Chronometer
import android.widget.LinearLayout
import com.dalnevik.henrik.boardgames.ActivityGame
import com.dalnevik.henrik.boardgames.flipImageResource
import com.dalnevik.henrik.boardgames.Helpclasses.BottomField
import com.dalnevik.henrik.boardgames.Helpclasses.TopField
import com.dalnevik.henrik.fiveinarow.R

class MemoryCPU : ActivityGame() {

    /**
     * Holds the negative elapsed time saved in onPause, so onResume can restore the chronometer
     * reading.
     */
    private var pausedTimeLeft: Long = 0
    lateinit var currentState: MemoryState

    private fun startGame() {

        currentState = MemoryState()

        findViewById<TopField>(R.id.topfield).hidePlayer2Content()

        findViewById<TopField>(R.id.topfield).apply {
            val chrono = findViewById<Chronometer>(R.id.chrono_sudoku_time)
            chrono.visibility = View.VISIBLE
            chrono.base = SystemClock.elapsedRealtime()
            chrono.start()
            showCpuOpponent()
        }

        findViewById<BottomField>(R.id.bottomfield).configureButtons(
            onBack = showQuitDialog(),
            onNew = { createNewGameDialog().show() }
        )

        // Two grids of the same shape: this one holds the card backs that updateCard swaps between
        // open and closed, and ll_rows holds the clickable face images at the same row and column.
        findViewById<LinearLayout>(R.id.ll_background).buildCardGrid(
            rows = 6, columns = 5,
            cardImage = cardImage(false),
            minInset = 1,
            maxInset = 6
        )

        findViewById<LinearLayout>(R.id.ll_rows).buildCardGrid(
            rows = 6, columns = 5,
            onClick = cellClickHandler(),
            cardImage = R.drawable.ic_question_mark,
            minInset = 1,
            maxInset = 18
        )
    }

    fun cellClickHandler(): (Int, Int) -> Unit = handler@{ row, col ->
        if (!isMyTurn() || isGameOver() || !currentState.isHidden(row, col)) return@handler

        playSound("move")
        setMyTurn(false)

        updateCard(row, col, false)

        // Player 1 is fixed here because there is only one human player; the result says whether
        // this pick completed a pair.
        val isMatch = currentState.tryPick(1, row, col)

        // The delay keeps both cards visible for a moment before a miss is flipped back.
        Handler().postDelayed({
            applyState(currentState)
            if(isMatch){
                setMyTurn(true)
                playSound("correct")
                disableMatchedCards()
                currentState.setFirstPick(null)
                currentState.setSecondPick(null)
            }
            else{
                resolveTurn()
            }
            checkWin()
        }, 1050L)
    }

    private fun cardImage(isOpen: Boolean) =
        if (isOpen) R.drawable.background_memory_card_open
        else R.drawable.background_memory_card

    private fun updateCard(row: Int, col: Int, isHiding : Boolean) {
        // The back comes from isRevealed and the face from getImageRes, so the flip shows whatever
        // state tryPick left for the cell.
        getCell(row, col).flipImageResource(cardImage(!currentState.isRevealed(row, col)))
        getCellView(row, col).flipImageResource(currentState.getImageRes(row, col),onComplete = hideCardAction(isHiding) )
    }

    private fun hideCardAction(isHiding: Boolean): (() -> Unit)?{
        // Only a hiding flip hands the turn back, and only once its animation completes, so taps
        // stay blocked until then.
        if(isHiding){
            return{ setMyTurn(true) }
        }
        return null
    }

    private fun applyState(newState: MemoryState) {
        currentState = newState
        findViewById<TopField>(R.id.topfield).setColorCounts(currentState.score1.toString(),
            currentState.score2.toString())
    }

    private fun checkWin() {
        currentState.winner?.let {
            setMyTurn(false)
            setPlayer1Turn(false)
            showWinner(it, "You solved it!")
        }
    }

    private fun disableMatchedCards() {
        if (currentState.firstPick != null) {
            getCellView(currentState.firstPick!!.first, currentState.firstPick!!.second).isClickable = false
            getCellView(currentState.firstPick!!.first, currentState.firstPick!!.second).isFocusable = false
        }
        if (currentState.secondPick != null) {
            getCellView(currentState.secondPick!!.first, currentState.secondPick!!.second).isClickable = false
            getCellView(currentState.secondPick!!.first, currentState.secondPick!!.second).isFocusable = false
        }
    }

    private fun resolveTurn() {
        setMyTurn(false)
        if (currentState.secondPick != null) {
            // Only the second card's flip carries the callback that restores the turn. clearPicks
            // runs after both updateCard calls because they read the picks.
            updateCard(currentState.secondPick!!.first, currentState.secondPick!!.second, true)
            if(currentState.firstPick != null)updateCard(currentState.firstPick!!.first, currentState.firstPick!!.second, false)
            currentState.clearPicks()
        } else {
            setMyTurn(true) // No second pick, allow the player to pick again
        }
    }


    override fun onBackPressed() {
        showQuitDialog().show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // startGame must run before shuffleBoard because it is what creates currentState.
        if (finishIfNoBundle(savedInstanceState)) {

            Handler().postDelayed({ playSound("start") }, 400)
            startGame()
            currentState.shuffleBoard()
            applyState(currentState)
        }

    }

    override fun onPause() {
        super.onPause()
        // Stores base minus now, which is the negative elapsed time: with base 1000 and now 61000
        // this is -60000. The !! throws if the chronometer is not found.
        pausedTimeLeft =
            findViewById<TopField>(R.id.topfield)?.findViewById<Chronometer>(R.id.chrono_sudoku_time)?.base!! - SystemClock.elapsedRealtime()
        findViewById<TopField>(R.id.topfield)?.findViewById<Chronometer>(R.id.chrono_sudoku_time)?.stop()
    }

    override fun onResume() {
        super.onResume()
        // Adding the saved value puts base 60000 ms before the new now, so the display resumes at
        // one minute.
        findViewById<TopField>(R.id.topfield)?.findViewById<Chronometer>(R.id.chrono_sudoku_time)?.base =
            SystemClock.elapsedRealtime() + pausedTimeLeft
        findViewById<TopField>(R.id.topfield)?.findViewById<Chronometer>(R.id.chrono_sudoku_time)?.start()
    }
}
