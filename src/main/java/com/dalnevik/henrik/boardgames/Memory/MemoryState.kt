/*
 * Keeps the rules of a two-player Memory game: a 6-by-5 grid of card values 1 to 15 (each placed
 * twice), which cells are face up, both scores and whose turn it is. Picks come in pairs through
 * tryPick, which alternates between recording a first pick and comparing a second pick with it. A
 * match scores and keeps the turn, and a mismatch passes the turn. The caller then either calls
 * clearPicks, which flips both cards face down, or nulls the picks to leave a match face up.
 * Boards are filled either by shuffleBoard or by loadBoard from a 60-digit position string.
 */
package com.dalnevik.henrik.boardgames.Memory

import com.dalnevik.henrik.boardgames.Helpclasses.Winner
import com.dalnevik.henrik.fiveinarow.R
import java.io.Serializable
import java.util.Collections
import java.util.Random

class MemoryState : Serializable {

    var score1: Int = 0
        private set
    var score2: Int = 0
        private set
    /**
     * Card value per cell, where 0 means not yet loaded.
     */
    private val values = arrayOf(arrayOf(0, 0, 0, 0, 0), arrayOf(0, 0, 0, 0, 0), arrayOf(0, 0, 0, 0, 0),
            arrayOf(0, 0, 0, 0, 0), arrayOf(0, 0, 0, 0, 0), arrayOf(0, 0, 0, 0, 0))
    private val revealed = arrayOf(arrayOf(false, false, false, false, false), arrayOf(false, false, false, false, false),
            arrayOf(false, false, false, false, false), arrayOf(false, false, false, false, false),
            arrayOf(false, false, false, false, false), arrayOf(false, false, false, false, false))
    private var player1Turn: Boolean = true
    /**
     * True while the next tryPick is a first pick. It flips after every pick.
     */
    private var firstPickPending: Boolean = true
    /**
     * Value of the most recently picked card, which a second pick is compared against.
     */
    private var lastValue: Int = 0
    private var firstPickPos: Pair<Int, Int>? = null
    private var secondPickPos: Pair<Int, Int>? = null
    var winner: Winner? = null
        private set

    val firstPick: Pair<Int, Int>?
        get() {
            return firstPickPos
        }

    val secondPick: Pair<Int, Int>?
        get() {
            return secondPickPos
        }

    val currentPlayer: Int
        get() = when (player1Turn) {
            true -> 1
            false -> 2
        }

    fun isPlayer1Turn(): Boolean {
        return player1Turn
    }

    /**
     * Returns true only when every cell is face up, and then also sets the winner as a side
     * effect.
     */
    fun isFinished(): Boolean {
        for (i in 0..5) {
            for (j in 0..4) {
                if (!revealed[i][j]) {
                    return false
                }
            }
        }
        determineWinner()
        return true
    }

    /**
     * Draws values 1..15 and rejects any that already appear twice. With 30 cells and 15 values,
     * every value ends up exactly twice, and the loop finishes because a free value always
     * remains.
     */
    fun shuffleBoard() {
        var existingCards = ArrayList<Int>()
        for (i in 0..5) {
            for (j in 0..4) {
                var success = false
                while (success == false) {
                    val value = Random().nextInt(15) + 1
                    if (Collections.frequency(existingCards, value) != 2) {
                        setValue(i, j, value)
                        existingCards.add(value)
                        success = true
                    }
                }
            }
        }
    }

    /**
     * Equal scores give a draw, and otherwise the higher score wins.
     */
    fun determineWinner() {
        winner = when {
            score1 == score2 -> Winner.DRAW
            score1 > score2 -> Winner.PLAYER1
            else -> Winner.PLAYER2
        }
    }

    /**
     * Toggles both picked cells back, which hides them after a mismatch, then forgets the picks.
     */
    fun clearPicks() {
        firstPickPos?.let {
            toggleRevealed(it.first, it.second)
        }
        secondPickPos?.let {
            toggleRevealed(it.first, it.second)
        }
        firstPickPos = null
        secondPickPos = null
    }

    fun setFirstPick(pos: Pair<Int, Int>?) {
        firstPickPos = pos
    }

    fun setSecondPick(pos: Pair<Int, Int>?) {
        secondPickPos = pos
    }

    fun isRevealed(row: Int, col: Int): Boolean {
        return revealed[row][col]
    }

    fun toggleRevealed(row: Int, col: Int) {
        revealed[row][col] = revealed[row][col].not()
    }

    /**
     * For example, first pick (0,0) with value 7 stores the position and sets lastValue to 7. A
     * second pick (2,3) with value 7 adds a point and keeps the turn, while value 4 passes the
     * turn. Either way the cell is toggled face up.
     */
    fun tryPick(player: Int, row: Int, col: Int): Boolean {

        var match = false
        toggleRevealed(row, col)

        if (firstPickPending) {
            firstPickPos = Pair(row, col)
        } else {
            secondPickPos = Pair(row, col)
            if (values[row][col] == lastValue) {
                addScore(player)
                match = true
            }
            if (match == false) {
                player1Turn = !player1Turn
            }
        }

        lastValue = values[row][col]
        firstPickPending = !firstPickPending
        
        if (isFinished()) {
            determineWinner()
        }

        return match
    }

    fun setValue(row: Int, col: Int, value: Int) {
        values[row][col] = value
    }

    fun isHidden(row: Int, col: Int): Boolean {
        return isRevealed(row, col) == false
    }

    fun addScore(player: Int) {
        if (player == 1) {
            ++score1
        } else {
            ++score2
        }
    }

    /**
     * Revealed cells show the question-mark drawable as the code stands. Values 1 to 15 map to
     * pictures, and anything else, such as an unloaded 0, maps to the transparent colour.
     */
    fun getImageRes(row: Int, col: Int): Int{
        return when {
            isRevealed(row, col) -> R.drawable.ic_question_mark
            values[row][col] == 1 -> R.drawable.ic_avatar_smiley
            values[row][col] == 2 -> R.drawable.ic_avatar_boy
            values[row][col] == 3 -> R.drawable.ic_avatar_girl
            values[row][col] == 4 -> R.drawable.ic_avatar_avatar
            values[row][col] == 5 -> R.drawable.ic_avatar_redhead
            values[row][col] == 6 -> R.drawable.ic_avatar_alien
            values[row][col] == 7 -> R.drawable.ic_avatar_pirate
            values[row][col] == 8 -> R.drawable.ic_avatar_ninja
            values[row][col] == 9 -> R.drawable.ic_avatar_santa
            values[row][col] == 10 -> R.drawable.ic_avatar_robot
            values[row][col] == 11 -> R.drawable.ic_avatar_pumpkin
            values[row][col] == 12 -> R.drawable.ic_avatar_clown
            values[row][col] == 13 -> R.drawable.ic_avatar_old
            values[row][col] == 14 -> R.drawable.ic_avatar_india
            values[row][col] == 15 -> R.drawable.ic_profile
            else -> R.color.transparent
        }
    }

    /**
     * Checks the first 60 characters as digit pairs, with even positions as rows 0..5 and odd
     * positions as columns 0..4. For example, "05" fails because column 5 is out of range.
     */
    private fun isValidBoard(boardString: String): Boolean {
        if (boardString.length < 60) return false
        for (k in 0 until 60) {
            val digit = Character.digit(boardString[k], 10)
            val max = if (k % 2 == 0) 5 else 4
            if (digit !in 0..max) return false
        }
        return true
    }

    /**
     * Reads 15 groups of four digits, and each group places value i at two cells. For example, a
     * string starting with "0012" puts value 1 at (0,0) and (1,2). An invalid string leaves the
     * board unchanged.
     */
    fun loadBoard(boardString:String) {
        if (!isValidBoard(boardString)) return
        var boardPositions = boardString
        var row1: Int
        var col1: Int
        var row2: Int
        var col2: Int
        for (i in 1..15) {
            row1 = boardPositions[0].toString().toInt()
            col1 = boardPositions[1].toString().toInt()
            row2 = boardPositions[2].toString().toInt()
            col2 = boardPositions[3].toString().toInt()
            values[row1][col1] = i
            values[row2][col2] = i
            if (boardPositions.length > 3) {
                boardPositions = boardPositions.substring(4)
            }
        }
    }
}
