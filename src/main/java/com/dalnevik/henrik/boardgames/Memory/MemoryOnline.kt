/*
 * Runs an online two-player Memory game on a 6-by-5 card grid, holding the rules and scores in a
 * MemoryState and driving the card views, sounds, turn timer and messages to the opponent. A local
 * tap goes through createCellClickListener: the first pick only flips a card, and the second pick
 * is resolved by checkMove and then sent as both positions plus the move count. A received move is
 * replayed by createMoveListener through the same applyRemoteMove and checkMove path, so both
 * devices update their state in the same order. Turn control always comes from isLocalTurn, which
 * compares the state's current player with whether this device is player 2.
 */
package com.dalnevik.henrik.boardgames.Memory

import android.os.Bundle
import android.os.Handler
import android.widget.TextView
import com.dalnevik.henrik.boardgames.ActivityGame
import com.dalnevik.henrik.boardgames.flipImageResource
import com.dalnevik.henrik.fiveinarow.R
import kotlinx.android.synthetic.main.activity_game.*

class MemoryOnline : ActivityGame() {

    // Shared game state. It is created in initBoard and replaced only through setState, which also
    // refreshes the score display.
    lateinit var currentState: MemoryState
    // Counts resolved pairs (second picks) on this device, local and remote alike, and goes out as
    // the fifth value of each sent turn.
    private var moveCount = 0

    // Builds two stacked 6-by-5 grids: ll_background holds only card backs, and ll_rows holds the
    // clickable faces wired to the cell click listener. The player who is not player 2 gets the
    // first turn.
    private fun initBoard() {
        currentState = MemoryState()
        chatWindow = TextView(this)
        setMyTurn(!isPlayer2())
        topfield.highlightPlayer1(true)
        bottomfield.configureButtons(backAction, onSettings =  {
            createSettingsDialog().show()
        }, onChat = showChatDialog())
        ll_background.buildCardGrid(6, 5, cardImage = R.drawable.background_memory_card, minInset = 1, maxInset = 6)
        ll_rows.buildCardGrid(6, 5, onClick = createCellClickListener(), cardImage = R.drawable.ic_question_mark, minInset = 1, maxInset = 18)
    }

    // Flips both layers of one cell, choosing the background from the revealed flag and the face
    // from getImageRes. With doChange set, the face flip gets the callback that hands the turn
    // back once it finishes.
    private fun updateCard(row: Int, col: Int, doChange: Boolean) {
        getCell(row, col).flipImageResource(imageResId = when (currentState.isRevealed(row, col)) {
            false -> R.drawable.background_memory_card_open
            true -> R.drawable.background_memory_card
        })
        getCellView(row, col).flipImageResource(imageResId = currentState.getImageRes(row, col), onComplete = makeFlipCallback(doChange))
    }

    // Player 1 gets the orange background and any other value gets blue, marking who found the
    // pair.
    private fun setCardImage(player: Int, row: Int, col: Int) {
        getCell(row, col).setImageResource(when (player) {
            1 -> R.drawable.background_memory_card_orange
            else -> R.drawable.background_memory_card_blue
        })
    }

    // After a match, colours both picked cards for the scoring player and turns off clicks and
    // focus on them so they can't be picked again.
    private fun showRevealed() {
        currentState.firstPick?.let { (fp1, fp2) ->
            setCardImage(getCurrentPlayer(), fp1, fp2)
            getCellView(fp1, fp2).let {
                it.isClickable = false
                it.isFocusable = false
            }
        }
        currentState.secondPick?.let { (sp1, sp2) ->
            setCardImage(getCurrentPlayer(), sp1, sp2)
            getCellView(sp1, sp2).let {
                it.isClickable = false
                it.isFocusable = false
            }
        }
    }

    // Resolves a mismatch. Only the second card's flip carries the turn callback, and clearPicks
    // toggles both cells back to hidden. Nothing happens while there is no second pick.
    private fun completeTurn() {
        currentState.secondPick?.let { sp ->
            updateCard(sp.first, sp.second, true)
            currentState.firstPick?.let { fp ->
                updateCard(fp.first, fp.second, false)
            }
            currentState.clearPicks()
        }
    }

    // Once the state has a winner, local input is blocked and the result is shown. Otherwise the
    // header shows whose turn it is.
    private fun refreshStatus() {
        val winner = currentState.winner
        if (winner != null) {
            setMyTurn(false)
            showWinner(winner)
        } else {
            topfield.setTurn(currentState.isPlayer1Turn())
        }
    }

    // Flips the second card and scores the pair at once, then waits 1050 ms so both faces stay
    // visible before a match is kept or a mismatch is turned back.
    private fun checkMove(row: Int, col: Int) {
        moveCount++
        updateCard(row, col, false)
        currentState.tryPick(getCurrentPlayer(), row, col).also { match ->
            Handler().postDelayed ({
                setState(currentState)
                // On a match the picks are nulled directly rather than through clearPicks, because
                // clearPicks would toggle both cells back to hidden.
                if (match) {
                    setMyTurn(isLocalTurn())
                    playSound("correct")
                    showRevealed()
                    currentState.setFirstPick(null)
                    currentState.setSecondPick(null)
                } else {
                    completeTurn()
                }
                // The 30-second timer restarts for whoever holds the turn after the pair is
                // resolved.
                topfield.startTurnTimer(currentState.isPlayer1Turn(), 30000)
                refreshStatus()
            }, 1050)
        }
    }

    // Flips a card and records it as a pick with no delay, sound or turn change. It serves for the
    // local first pick and for a remote first pick.
    private fun applyRemoteMove(row: Int, col: Int) {
        updateCard(row, col, false)
        currentState.tryPick(getCurrentPlayer(), row, col)
    }

    // Returns null when doChange is false, so only one flip per turn resets the turn state.
    private fun makeFlipCallback(doChange: Boolean): (() -> Unit)? {
        val callback: (() -> Unit) = {
            setMyTurn(isLocalTurn())
        }
        return when (doChange) {
            true -> callback
            false -> null
        }
    }

    fun getMoves(): Int {
        return moveCount
    }

    // This device may move when it is player 2 and it is not player 1's turn, or when it is not
    // player 2 and it is player 1's turn.
    fun isLocalTurn(): Boolean {
        return ((isPlayer2()) && (currentState.isPlayer1Turn() == false)) ||
                ((isPlayer2() == false) && (currentState.isPlayer1Turn()))
    }

    // Taps count only on this device's turn, before game over, and on hidden cells.
    fun createCellClickListener(): ((Int, Int) -> Unit) {
        return { row: Int, col: Int ->
            if (isMyTurn() && !isGameOver()) {
                if (currentState.isHidden(row, col)) {
                    playSound("move")
                    if (currentState.firstPick == null) {
                        applyRemoteMove(row, col)
                    } else {
                        // Input is locked before the pair is resolved, so a fast third tap can't
                        // slip in during the 1050 ms delay.
                        setMyTurn(false)
                        checkMove(row, col)
                        // Both picked positions and the move count are sent to the opponent
                        val params = ArrayList<Int>()
                        // checkMove has already run tryPick synchronously, so both picks are still
                        // set here. The delayed handler clears them later, after this message is
                        // built.
                        currentState.firstPick?.let { fp ->
                            currentState.secondPick?.let { sp ->
                                params.add(fp.first)
                                params.add(fp.second)
                                params.add(sp.first)
                                params.add(sp.second)
                                params.add(getMoves())
                            }
                        }
                        sendTurn(params)
                    }
                }
            }
        }
    }

    // Handles a received turn. It is ignored after game over, when fewer than four values arrive,
    // or when either position falls outside the grid. The second card is checked 1000 ms after the
    // first flips, matching the local pacing.
    fun createMoveListener(): (ArrayList<Long>) -> Unit {
        return { params ->
            if (!isGameOver() && params.size >= 4 &&
                    isOnBoard(params[0], params[1]) && isOnBoard(params[2], params[3])) {
                applyRemoteMove(params[0].toInt(), params[1].toInt())
                Handler().postDelayed ({
                    checkMove(params[2].toInt(), params[3].toInt())
                }, 1000)
            }
        }
    }

    // Bounds match the 6 rows (0..5) and 5 columns (0..4) built in initBoard.
    private fun isOnBoard(row: Long, col: Long): Boolean {
        return row in 0L..5L && col in 0L..4L
    }

    override fun onBackPressed() {
        backAction()
    }

    // Board setup runs only when finishIfNoBundle returns true. The player-1 side starts a
    // 30-second timer for player 1 before any move.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (finishIfNoBundle(savedInstanceState)) {
            initBoard()
            setOpponent(opponent)
            topfield.startTurnTimer(true, 30000)
            when {
                (isPlayer2() == false) -> {
                    currentState.loadBoard(getMemoryBoard())
                    runInBackground { generateMemoryBoard() }
                    showConnectingDialog()
                }
                else -> {
                    opponent.extraData?.let { currentState.loadBoard(it) }
                    startOnlineTurn()
                }
            }
            setMoveListener(createMoveListener())
            setState(currentState)
        }
    }

    private fun getCurrentPlayer(): Int {
        return currentState.currentPlayer
    }

    // Besides storing the state, pushes both scores to the header, so call it after any score
    // change.
    private fun setState(memoryState: MemoryState) {
        currentState = memoryState
        topfield.setColorCounts(currentState.score1.toString(), currentState.score2.toString())
    }
}
