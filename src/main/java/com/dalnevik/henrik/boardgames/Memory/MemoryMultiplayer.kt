package com.dalnevik.henrik.boardgames.Memory

import android.os.Bundle
import android.os.Handler
import com.dalnevik.henrik.boardgames.ActivityGame
import com.dalnevik.henrik.boardgames.ViewIds
import com.dalnevik.henrik.boardgames.flipImageResource
import com.dalnevik.henrik.boardgames.Helpclasses.BottomField
import com.dalnevik.henrik.boardgames.Helpclasses.TopField
import com.dalnevik.henrik.fiveinarow.R

/**
 * Two-player Memory on one device. The turn passes as MemoryState decides, and each matched pair
 * is coloured for the player who found it.
 */
class MemoryMultiplayer : ActivityGame() {

    lateinit var currentState: MemoryState

    private fun startGame() {
        currentState = MemoryState()
        findViewById<TopField>(ViewIds.topfield).apply {
            highlightPlayer1(true)
        }

        findViewById<BottomField>(ViewIds.bottomfield).configureButtons(
            onBack = quitDialog,
            onNew = { createNewGameDialog().show() }
        )

        setupGrid(
            container = findViewById(ViewIds.ll_background),
            rows = 6, columns = 5,
            resImage = cardImage(false),
            minRandomDrawable = 1,
            maxRandomDrawable = 6
        )

        setupGrid(
            container = findViewById(ViewIds.ll_rows),
            rows = 6, columns = 5,
            onClick = cellClickHandler(),
            resImage = R.drawable.ic_question_mark,
            minRandomDrawable = 1,
            maxRandomDrawable = 18
        )
    }

    private fun getCurrentPlayer() = currentState.currentPlayer

    /**
     * Rejects taps before launch, while input is blocked, or on a card already face up, so a pair
     * can never be one card picked twice.
     */
    fun cellClickHandler(): (Int, Int) -> Unit = handler@{ row, col ->
        if (!launchGame() || isInputBlocked() || !currentState.isHidden(row, col)) return@handler

        playSound("move")
        isMyTurn = false
        updateCard(row, col, false)

        // The current player is read before the pick, so the score is credited to whoever made the
        // tap.
        val isMatch = currentState.tryPick(getCurrentPlayer(), row, col)

        Handler().postDelayed({
            runInBackground(currentState)
            if(isMatch) {
                isMyTurn = true
                playSound("correct")
                // markMatched reads getCurrentPlayer again. The colour matches the picker only
                // while a successful match keeps the same player's turn.
                markMatched()
                // Clearing the fields directly leaves the matched cards face up; clearPicks is
                // used only on a miss.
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
        getCell2(row, col).flipImageResource(currentState.getImageRes(row, col),
            onComplete = hideCardAction(isHiding) )
    }

    private fun hideCardAction(isHiding: Boolean): (() -> Unit)?{
        if(isHiding){
            // The turn returns to the players only when the hiding flip animation ends, which
            // blocks picks while the cards turn back.
            return {
                isMyTurn = true
            }
        }
        return null
    }

    private fun runInBackground(newState: MemoryState) {
        currentState = newState
        findViewById<TopField>(ViewIds.topfield).setColorCounts(currentState.score1.toString(),
            currentState.score2.toString())
    }

    private fun checkWin() {
        currentState.winner?.let {
            isMyTurn = false
            endGame(it)
        }?: run {
            findViewById<TopField>(ViewIds.topfield).setTurn(currentState.isPlayer1Turn())
        }
    }

    private fun markMatched() {
        currentState.firstPick?.let { (r, c) ->
            setCardColor(getCurrentPlayer(), r, c)
            getCell2(r, c).apply {
                isClickable = false
                isFocusable = false
            }
        }
        currentState.secondPick?.let { (r, c) ->
            setCardColor(getCurrentPlayer(), r, c)
            getCell2(r, c).apply {
                isClickable = false
                isFocusable = false
            }
        }
    }

    private fun resolveTurn() {
        isMyTurn = false
        if (currentState.secondPick != null) {
            // Only the second card restores the turn; the first flips back with no callback, so
            // the turn is released once.
            updateCard(currentState.secondPick!!.first, currentState.secondPick!!.second, true)
            if(currentState.firstPick != null)updateCard(currentState.firstPick!!.first, currentState.firstPick!!.second, false)
            currentState.clearPicks()
        } else {
            isMyTurn = true // No second pick, allow the player to pick again
        }
    }

    private fun setCardColor(currentTurnPlayer: Int, row: Int, col: Int) {
        getCell(row, col).setImageResource(
            if (currentTurnPlayer == 1) R.drawable.background_memory_card_orange
            else R.drawable.background_memory_card_blue
        )
    }

    override fun onBackPressed() {
        quitDialog.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (finishIfNoBundle(savedInstanceState)) {

            Handler().postDelayed({ playSound("start") }, 400)
            startGame()
            // Shuffle after startGame, which replaces currentState with a new MemoryState.
            currentState.shuffleBoard()
            runInBackground(currentState)
        }

    }
}
