/*
 * Holds a six-by-seven grid for a four-in-a-row game, where each cell is 0 or a player number, and
 * tracks the result and an undo history. Callers check canDrop before dropPiece. dropPiece fills
 * the lowest empty row of the column, pushes a snapshot onto the front of the history, then
 * rescans the whole grid for a winner. undo pops the newest snapshot and copies the one beneath it
 * back into cells, or clears the grid when none remain.
 */
package com.dalnevik.henrik.boardgames.Helpclasses

import java.io.Serializable

class Board : Serializable {

    constructor()

    /**
     * Uses the given array directly as the grid, so caller and board share storage; it must be 6
     * by 7 for the fixed index loops to stay in range.
     */
    constructor(table: Array<Array<Int>>) {
        this.cells = table
    }

    // 6 rows by 7 columns, 0 = empty, otherwise the player number
    var cells: Array<Array<Int>> = Array(6) { Array(7) { 0 } }
        private set
    /**
     * Set by checkWinner and reset to null by undo; null means no result yet.
     */
    var winner: Winner? = null
        private set
    val array: Array<Array<Int>>
        get() = cells
    /**
     * Newest first: after each drop, index 0 holds a copy of the position that drop produced.
     */
    private var history: MutableList<Board> = mutableListOf()

    /**
     * Tests every window of four cells in each direction for a single player number, and declares
     * a draw only when all 42 cells are filled and no line was found.
     */
    private fun checkWinner() {
        for (row in 0 until 6) {
            // Start columns 0..3 so col + 3 reaches at most column 6.
            for (col in 0..3) {
                if (this.cells[row][col] == 1 &&
                    cells[row][col + 1] == 1 &&
                    cells[row][col + 2] == 1 &&
                    cells[row][col + 3] == 1
                ) {
                    this.winner = Winner.PLAYER1
                    break
                }
                if (this.cells[row][col] == 2 &&
                    cells[row][col + 1] == 2 &&
                    cells[row][col + 2] == 2 &&
                    cells[row][col + 3] == 2
                ) {
                    this.winner = Winner.PLAYER2
                    break
                }
            }
        }
        for (col in 0 until 7) {
            // Start rows 0..2 so row + 3 reaches at most row 5.
            for (row in 0..2) {
                if (this.cells[row][col] == 1 &&
                    cells[row + 1][col] == 1 &&
                    cells[row + 2][col] == 1 &&
                    cells[row + 3][col] == 1
                ) {
                    this.winner = Winner.PLAYER1
                    break
                }
                if (this.cells[row][col] == 2 &&
                    cells[row + 1][col] == 2 &&
                    cells[row + 2][col] == 2 &&
                    cells[row + 3][col] == 2
                ) {
                    this.winner = Winner.PLAYER2
                    break
                }
            }
        }
        // Diagonals running down-right start in rows 0..2 and columns 0..3.
        for (i in 0 until 3) {
            for (j in 0..3) {
                if (this.cells[i][j] == 1 &&
                    cells[i + 1][j + 1] == 1 &&
                    cells[i + 2][j + 2] == 1 &&
                    cells[i + 3][j + 3] == 1
                ) {
                    this.winner = Winner.PLAYER1
                    break
                }
                if (this.cells[i][j] == 2 &&
                    cells[i + 1][j + 1] == 2 &&
                    cells[i + 2][j + 2] == 2 &&
                    cells[i + 3][j + 3] == 2
                ) {
                    this.winner = Winner.PLAYER2
                    break
                }
            }
        }
        // Diagonals running up-right start in rows 3..5 so i - 3 never goes below 0.
        for (i in 3 until 6) {
            for (j in 0..3) {
                if (this.cells[i][j] == 1 &&
                    cells[i - 1][j + 1] == 1 &&
                    cells[i - 2][j + 2] == 1 &&
                    cells[i - 3][j + 3] == 1
                ) {
                    this.winner = Winner.PLAYER1
                    break
                }
                if (this.cells[i][j] == 2 &&
                    cells[i - 1][j + 1] == 2 &&
                    cells[i - 2][j + 2] == 2 &&
                    cells[i - 3][j + 3] == 2
                ) {
                    this.winner = Winner.PLAYER2
                    break
                }
            }
        }
        if (countPieces() == 42 && this.winner == null)
            this.winner = Winner.DRAW
    }

    fun canDrop(col: Int): Boolean {
        // The range tests come first, so countInColumn is only reached for columns 0..6; a column
        // with 6 pieces is full.
        return col >= 0 &&
                col <= 6 &&
                countInColumn(col) in 0..5
    }

    fun dropPiece(player: Int, col: Int) {
        // Pieces stack from row 5 upward: an empty column puts the piece in row 5, a column with
        // two pieces puts it in row 3. Requires canDrop(col) to be true.
        cells[5 - countInColumn(col)][col] = player
        history.add(0, snapshot())
        checkWinner()
    }

    fun countInColumn(col: Int): Int {
        // Counts rows with an occupied cell in this column, which equals the column height because
        // pieces stack from the bottom.
        return cells.count {
            it[col] != 0
        }
    }

    /**
     * 42 is 6 rows times 7 columns.
     */
    fun isFull() = countPieces() == 42

    fun countPieces(): Int {
        return cells.sumBy {
            it.count { it2 -> it2 != 0 }
        }
    }

    fun snapshot(): Board {
        return Board(copyCells())
    }

    fun copyCells(): Array<Array<Int>> {
        // Builds fresh row arrays so the copy shares no storage with cells.
        return (0..5).map { i -> (0..6).map { j -> cells[i][j] }.toTypedArray() }.toTypedArray()
    }

    fun undo(): Boolean {
        return if (history.size > 0) {
            // Discards the current position, leaving the previous one at index 0.
            history.removeAt(0)
            // The restored position came before any result, so the game is open again.
            winner = null
            if (history.size > 0) {
                // Copies values into the existing rows instead of sharing the snapshot's arrays,
                // so later drops leave the stored history entry unchanged.
                for (i in 0..5) for (j in 0..6) cells[i][j] = history[0].cells[i][j]
            } else {
                // With no earlier drops left, the board returns to all empty.
                for (i in 0..5) for (j in 0..6) cells[i][j] = 0
            }
            true
        } else {
            false
        }
    }
}
