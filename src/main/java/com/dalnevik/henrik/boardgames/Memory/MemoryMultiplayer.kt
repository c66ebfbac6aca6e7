/*
 * Runs a two-player memory game on one device, using a 6-by-5 board whose rules and scores live in
 * a MemoryState. Each tap flips a card and records it with tryPick for the current player. After
 * 1050 ms, a match colours and disables the pair, while a miss goes to resolveTurn to flip the
 * cards back. checkWin then either shows the winner or moves the turn highlight to whichever
 * player the state names.
 */
package com.dalnevik.henrik.boardgames.Memory

import android.os.Bundle
import android.os.Handler
import android.widget.LinearLayout
import com.dalnevik.henrik.boardgames.ActivityGame
import com.dalnevik.henrik.boardgames.flipImageResource
import com.dalnevik.henrik.boardgames.Helpclasses.BottomField
import com.dalnevik.henrik.boardgames.Helpclasses.TopField
import com.dalnevik.henrik.fiveinarow.R

class MemoryMultiplayer : ActivityGame() {

    lateinit var currentState: MemoryState

    private fun startGame() {
        currentState = MemoryState()
        findViewById<TopField>(R.id.topfield).apply {
            // Player 1 opens the game, so its panel is highlighted before the first tap.
            highlightPlayer1(true)
        }

        findViewById<BottomField>(R.id.bottomfield).configureButtons(
            onBack = showQuitDialog(),
            onNew = { createNewGameDialog().show() }
        )

        findViewById<LinearLayout>(R.id.ll_background).buildCardGrid(
            rows = 6, columns = 5,
            cardImage = cardImage(false),
            minInset = 1,
            maxInset = 6
        )

        // Same shape as the card-back grid above, so both grids address a card by the same row and
        // column.
        findViewById<LinearLayout>(R.id.ll_rows).buildCardGrid(
            rows = 6, columns = 5,
            onClick = cellClickHandler(),
            cardImage = R.drawable.ic_question_mark,
            minInset = 1,
            maxInset = 18
        )
    }

    private fun getCurrentPlayer() = currentState.currentPlayer

    fun cellClickHandler(): (Int, Int) -> Unit = handler@{ row, col ->
        if (!isMyTurn() || isGameOver() || !currentState.isHidden(row, col)) return@handler

        playSound("move")
        setMyTurn(false)
        updateCard(row, col, false)

        // The current player is read before the pick; the returned flag says whether this pick
        // completed a pair.
        val isMatch = currentState.tryPick(getCurrentPlayer(), row, col)

        Handler().postDelayed({
            applyState(currentState)
            if(isMatch) {
                setMyTurn(true)
                playSound("correct")
                // markMatched reads firstPick and secondPick, so the picks are nulled only after
                // it has run.
                markMatched()
                currentState.setFirstPick(null)
                currentState.setSecondPick(null)
            } else resolveTurn()

            checkWin()
        }, 1050L)
    }

    private fun cardImage(isOpen: Boolean) =
        if (isOpen) R.drawable.background_memory_card_open
        else R.drawable.background_memory_card

    private fun updateCard(row: Int, col: Int, isHiding : Boolean) {
        getCell(row, col).flipImageResource(cardImage(!currentState.isRevealed(row, col)))
        getCellView(row, col).flipImageResource(currentState.getImageRes(row, col),
            onComplete = hideCardAction(isHiding) )
    }

    private fun hideCardAction(isHiding: Boolean): (() -> Unit)?{
        if(isHiding){
            return {
                setMyTurn(true)
            }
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
            showWinner(it)
        }?: run {
            // With no winner, the highlight follows isPlayer1Turn, so any turn change the state
            // made during the pick shows here.
            findViewById<TopField>(R.id.topfield).setTurn(currentState.isPlayer1Turn())
        }
    }

    private fun markMatched() {
        // The colour comes from currentPlayer as it stands after tryPick: orange for player 1,
        // blue for any other value.
        currentState.firstPick?.let { (r, c) ->
            setCardColor(getCurrentPlayer(), r, c)
            getCellView(r, c).apply {
                isClickable = false
                isFocusable = false
            }
        }
        currentState.secondPick?.let { (r, c) ->
            setCardColor(getCurrentPlayer(), r, c)
            getCellView(r, c).apply {
                isClickable = false
                isFocusable = false
            }
        }
    }

    private fun resolveTurn() {
        setMyTurn(false)
        if (currentState.secondPick != null) {
            // The second card's flip carries the callback that returns the turn; picks are cleared
            // only after both flips have read them.
            updateCard(currentState.secondPick!!.first, currentState.secondPick!!.second, true)
            if(currentState.firstPick != null)updateCard(currentState.firstPick!!.first, currentState.firstPick!!.second, false)
            currentState.clearPicks()
        } else {
            setMyTurn(true) // No second pick, allow the player to pick again
        }
    }

    private fun setCardColor(currentTurnPlayer: Int, row: Int, col: Int) {
        // setImageResource swaps the card back at once, without the flip animation that updateCard
        // uses.
        getCell(row, col).setImageResource(
            if (currentTurnPlayer == 1) R.drawable.background_memory_card_orange
            else R.drawable.background_memory_card_blue
        )
    }

    override fun onBackPressed() {
        showQuitDialog().show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // currentState exists only after startGame has run, so shuffleBoard must follow it.
        if (finishIfNoBundle(savedInstanceState)) {

            Handler().postDelayed({ playSound("start") }, 400)
            startGame()
            currentState.shuffleBoard()
            applyState(currentState)
        }

    }
}
