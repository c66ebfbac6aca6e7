package com.dalnevik.henrik.boardgames.Tictactoe

import android.widget.TextView
import com.dalnevik.henrik.boardgames.Helpclasses.BottomField
import com.dalnevik.henrik.boardgames.Helpclasses.TopField
import com.dalnevik.henrik.fiveinarow.R

/**
 * Five in a row online: player 1 (the one who hosted the queued game) has the ring and moves
 * first. Each move goes to the opponent as its row and column.
 */
class TictactoeOnline : TictactoeMultiplayer() {

    override fun setupPlayers() {
        chatWindow = TextView(this)
        setOpponent(opponent)
        findViewById<BottomField>(R.id.bottomfield).configureButtons(
            onBack = backAction,
            onSettings = { createMenu(showSettings = true, showResign = true).invoke() },
            onChat = showChatDialog()
        )
        // 50000 ms gives each turn 50 seconds.
        findViewById<TopField>(R.id.topfield).startTurnTimer(true, 50000L)
        if (!isPlayer2()) showConnectingDialog() else startOnlineTurn()
        setMoveListener { move ->
            // A move is taken only on the opponent's turn and only on the board.
            if (!isGameOver() && !isMySideToMove() && move.size > 1 && move[0] in 0L until 12L &&
                move[1] in 0L until 12L && placeMark(move[0].toInt(), move[1].toInt())) {
                // A move from the opponent withdraws any open draw offer.
                setDrawOffered(false)
                afterMove()
            }
        }
    }

    override fun onCellClick(row: Int, col: Int) {
        if (isMyTurn() && !isGameOver() && isMySideToMove() && placeMark(row, col)) {
            // The move is sent only after it was placed here, so a refused click sends nothing.
            sendTurn(arrayListOf(row, col))
            afterMove()
        }
    }

    private fun afterMove() {
        if (!isGameOver()) {
            // The local player may act again only when their side is to move.
            setMyTurn(isMySideToMove())
            findViewById<TopField>(R.id.topfield).startTurnTimer(isPlayer1Turn(), 50000L)
        }
    }

    override fun onBackPressed() {
        backAction()
    }
}
