/*
 * Holds the shared Sudoku board, both scores, whose turn it is and the winner, and can be
 * serialized. A move is judged by copying the board, placing the digit and asking SudokuSolver
 * whether the result still solves. The placed digit's value is then added to the mover's score, or
 * subtracted if the move is invalid. Only valid or forced moves are written to the board, and once
 * all 81 cells are filled the higher score wins.
 */
package com.dalnevik.henrik.boardgames.Sudoku

import com.dalnevik.henrik.boardgames.Helpclasses.Winner
import com.dalnevik.henrik.boardgames.Sudoku.solver.SudokuSolver
import java.io.Serializable

class SudokuState : Serializable {

    var player1Score = 0
    var player2Score = 0
    var player1Turn = true
    var winner: Winner? = null
    /**
     * Indexed as [row][col], where 0 marks an empty cell and 1 to 9 a digit.
     */
    var board: Array<Array<Int>> = Array(9) { Array(9) { 0 } }

    private var lastAnimationPair: Pair<Int, Int> = Pair(0, 0)

    constructor()

    constructor(table: Array<Array<Int>>) {
        // Keeps the given array itself rather than copying it.
        this.board = table
    }

    val turn: Int
        get() = if (player1Turn) 1 else 2

    fun setCell(row: Int, col: Int, value: Int) {
        board[row][col] = value
    }

    fun copyBoard(): Array<Array<Int>> {
        var newBoard = Array(9) { Array(9) { 0 } }
        for (x in 0..8) {
            for (y in 0..8) {
                newBoard[x][y] = board[x][y]
            }
        }
        return newBoard
    }

    /**
     * Only the board is copied; scores, turn and winner start at their defaults in the new state.
     */
    fun copy (): SudokuState {
        val newBoard = Array(9) { Array(9) { 0 } }
        for (x in 0..8) {
            for (y in 0..8) {
                newBoard[x][y] = board[x][y]
            }
        }
        return SudokuState(newBoard)
    }

    fun loadBoard(board: Array<Array<Int>>) {
        for (x in 0..8) {
            for (y in 0..8) {
                setCell(x, y, board[x][y])
            }
        }
    }

    /**
     * Reads consecutive three-character groups of row, column and value; for example, "045" puts 5
     * at row 0, column 4. Groups with a non-digit or out-of-range part are skipped, and a trailing
     * partial group is ignored.
     */
    fun loadFromString(boardString: String) {
        for (i in 0 until boardString.length / 3) {
            val row = boardString[i * 3].toString().toIntOrNull()
            val col = boardString[(i * 3) + 1].toString().toIntOrNull()
            val value = boardString[(i * 3) + 2].toString().toIntOrNull()
            if (row != null && col != null && value != null && row in 0..8 && col in 0..8 && value in 0..9) {
                setCell(row, col, value)
            }
        }
    }

    /**
     * Points equal the digit placed, so a wrong 9 costs 9 and a score can go negative.
     */
    fun updateScore (turn: Int, correct: Boolean, points: Int) {
        if (correct) {
            if (turn==1) {
                player1Score += points
            } else {
                player2Score += points
            }
        } else {
            if (turn==1) {
                player1Score -= points
            } else {
                player2Score -= points
            }
        }
    }

    fun isValidMove(row: Int, col: Int, value: Int): Boolean {
        // Works on a copy so the trial digit never reaches this board, whatever the solver does to
        // its array.
        val validator = copy()
        validator.setCell(row, col, value)
        return SudokuSolver(validator.board).solve()
    }

    fun makeMove(row: Int, col: Int, turn: Int, value: Int, updateScore: Boolean = true, forceMove: Boolean = false): Boolean {
        // The turn flips before validation, so it also flips on an invalid move; the caller passes
        // the mover's number in turn.
        player1Turn = !player1Turn
        val isValid = isValidMove(row, col, value)
        if (updateScore) updateScore(turn, isValid, value)
        // forceMove writes the digit even when it is invalid, and the method then also returns
        // true.
        if (isValid || forceMove) {
            board[row][col] = value
            if (isFull()) updateWinner()
            return true
        } else {
            return false
        }
    }

    fun countFilled(): Int {
        var count = 0
        for (row in 0..8) {
            for (col in 0..8) {
                if (board[row][col] != 0) count++
            }
        }
        return count
    }

    fun isFull(): Boolean {
        return countFilled() == 81
    }

    fun updateWinner() {
        // Equal scores give DRAW; for example, 40 to 35 gives PLAYER1.
        winner = if (player1Score == player2Score) Winner.DRAW else if (player1Score> player2Score) Winner.PLAYER1 else Winner.PLAYER2
    }
}
