/*
 * Holds a 12 by 12 five-in-a-row board of Int cells, where 0 is empty and any other value is a
 * player's mark, along with whose turn it is, the result and a stack of board snapshots. placeMark
 * writes a cell, rescans for a win or a full-board draw and flips the turn, while pushHistory and
 * undo save and restore copies with the newest one at index 0.
 */
package com.dalnevik.henrik.boardgames.Tictactoe

import com.dalnevik.henrik.boardgames.Helpclasses.Winner
import java.io.Serializable

class GameBoard : Serializable{
    private var board: Array<Array<Int?>> = Array(12) { Array(12) { 0 } }
    private var winner: Winner? = null
    /**
     * Deep copies from copyBoard, newest first; undo treats index 0 as the position now on the
     * board.
     */
    private var history: MutableList<Array<Array<Int?>>> = mutableListOf()
    private var player1Turn = true

    /**
     * Exclusive or: true when the given side is not the side to move, e.g. player1 = true while
     * player1Turn is false.
     */
    fun differsFromTurn(player1: Boolean): Boolean {
        return (player1Turn && !player1) || (!player1Turn && player1)
    }

    /**
     * Copies cell by cell so a saved snapshot keeps its values when board changes later; getBoard
     * hands out the live array instead.
     */
    fun copyBoard(): Array<Array<Int?>> {
        val copy = Array(12) { Array<Int?>(12) { 0 } }
        for (i in 0 until 12) {
            for (j in 0 until 12) {
                copy[i][j] = board[i][j]
            }
        }
        return copy
    }

    fun isPlayer1Turn(): Boolean {return player1Turn}
    fun getCurrentPlayer(): Int {return if (player1Turn) 1 else 2}
    fun getBoard(): Array<Array<Int?>> {return board}

    fun getMoveCount(): Int {
        var result = 0
        for (i in 0 until 12) {
            for (j in 0 until 12) {
                if (board[i][j] != 0) {
                    result++
                }
            }
        }
        return result
    }

    fun getWinner(): Winner? { return winner }

    /**
     * Drops the newest snapshot, then copies the next one into board, or clears every cell when
     * none is left, and flips the turn. Returns false and changes nothing on empty history.
     */
    fun undo(): Boolean {
        if (history.size > 0) {
            history.removeAt(0)
            if (history.size > 0) {
                for (i in 0 until 12) {
                    for (j in 0 until 12) {
                        board[i][j] = history[0][i][j]
                    }
                }
            }
            else {
                for (i in 0 until 12) {
                    for (j in 0 until 12) {
                        board[i][j] = 0
                    }
                }
            }
            player1Turn = !player1Turn
            return true
        }
        return false
    }

    /**
     * i and j must lie in 0..11. The winner is computed before the turn flips.
     */
    fun placeMark(mark: Int, i:Int, j:Int){
        board[i][j] = mark
        updateWinner(mark)
        player1Turn = !player1Turn
    }

    fun pushHistory() {
        history.add(0, copyBoard())
    }

    /**
     * Scans the whole board for five equal marks in four directions; start indices stop at 7 so
     * start plus 4 stays at most 11. The anti-diagonal starts at row 4 and climbs, e.g. (11,0) to
     * (7,4). If there is no line, a draw needs all 144 cells filled.
     */
    fun updateWinner(mark: Int) {
        for (r in 0 until 12) {
            for (c in 0 until 8) {
                if (board[r][c] == mark && board[r][c + 1] == mark && board[r][c + 2] == mark && board[r][c + 3] == mark && board[r][c + 4] == mark) {
                    winner = if (mark == 1) Winner.PLAYER1 else Winner.PLAYER2
                    break
                }
            }
        }
        for (c in 0 until 12) {
            for (r in 0 until 8) {
                if (board[r][c] == mark && board[r + 1][c] == mark && board[r + 2][c] == mark && board[r + 3][c] == mark && board[r + 4][c] == mark) {
                    winner = if (mark == 1) Winner.PLAYER1 else Winner.PLAYER2
                    break
                }
            }
        }
        for (r in 0 until 8) {
            for (c in 0 until 8) {
                if (board[r][c] == mark && board[r + 1][c + 1] == mark && board[r + 2][c + 2] == mark && board[r + 3][c + 3] == mark && board[r + 4][c + 4] == mark) {
                    winner = if (mark == 1) Winner.PLAYER1 else Winner.PLAYER2
                    break
                }
            }
        }
        for (r in 4 until 12) {
            for (c in 0 until 8) {
                if (board[r][c] == mark && board[r - 1][c + 1] == mark && board[r - 2][c + 2] == mark && board[r - 3][c + 3] == mark && board[r - 4][c + 4] == mark) {
                    winner = if (mark == 1) Winner.PLAYER1 else Winner.PLAYER2
                    break
                }
            }
        }
        if (winner == null) {
            if(getMoveCount() == 144) {
                winner = Winner.DRAW
            }
        }
    }

}
