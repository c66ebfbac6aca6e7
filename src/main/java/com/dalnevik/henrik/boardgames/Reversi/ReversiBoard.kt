/*
 * Keeps the state of an 8x8 Reversi game: the grid of pieces, whose turn it is, the piece counts,
 * the legal moves and a history of saved copies for undo. After every change to the grid,
 * recalculateMoves walks all 64 cells, counts pieces for both sides and runs the eight findFlips
 * ray scans from each empty cell to fill moveTable and possibleMoves for the side to move.
 * placePiece then flips exactly the cells stored in moveTable for the chosen cell, so the table
 * must have been built for the current player before a move is placed. setupStart must run on a
 * fresh board before the first move, and undo pops the copies that saveState pushes onto the front
 * of the history.
 */
package com.dalnevik.henrik.boardgames.Reversi

import com.dalnevik.henrik.boardgames.Helpclasses.Winner
import java.io.Serializable

class ReversiBoard : Serializable {
    /**
     * Cell values are 0 for empty, 1 for a player 1 piece and 2 for a player 2 piece, indexed as
     * board[row][col].
     */
    private var board = Array(8, {Array(8, {0})})
    // For each empty cell, the opponent pieces that a move there would flip
    private var moveTable = Array(8, {Array(8, {ArrayList<Pair<Int, Int>>()})})
    /**
     * Saved copies with the newest at index 0, because saveState inserts at the front and undo
     * removes from it.
     */
    private val history = ArrayList<ReversiBoard>()
    /**
     * Cells the side to move may play. A cell is added once for each direction that flips, so the
     * same cell can appear several times; isGameOver only tests whether the list is empty.
     */
    private var possibleMoves = ArrayList<Pair<Int, Int>>()
    private var player1Turn = true
    /**
     * Both counts start at 2 to match the four pieces setupStart places, and recalculateMoves
     * recounts them from the grid.
     */
    private var player2Count = 2
    private var player1Count = 2
    /**
     * Stays null until a placePiece ends the game and determineWinner sets it.
     */
    private var winner: Winner? = null


    constructor()

    /**
     * Used by copy. It takes the given arrays and list as they are, and the turn, counts and
     * history keep their defaults unless they are set afterwards.
     */
    constructor(table : Array<Array<Int>>, moveTable : Array<Array<ArrayList<Pair<Int, Int>>>>, possibleMovesList : ArrayList<Pair<Int, Int>>) {
        this.board = table
        this.moveTable = moveTable
        this.possibleMoves = possibleMovesList

    }



    fun isPlayer1Turn(): Boolean {
        return player1Turn
    }

    /**
     * Puts the piece down and flips every cell recorded in moveTable for that cell. Neither the
     * player nor the cell is checked, and a cell outside possibleMoves has an empty entry, so only
     * the single piece is placed there. Example from the start position: player 1 at (2,3) flips
     * (3,3), giving player 1 four pieces and player 2 one.
     */
    fun placePiece(player: Int, row : Int, col : Int) {
        board[row][col] = player

        for(sublist in moveTable[row][col]) {
            board[sublist.first][sublist.second] = player
        }

        // The turn must change before recalculating, because the new moves and flips belong to the
        // other side.
        player1Turn = !player1Turn

        recalculateMoves()

        // The counts were just refreshed by recalculateMoves, so determineWinner compares the
        // final totals.
        if(isGameOver()) {
           determineWinner()
        }
    }





    fun getPlayer1Count(): Int {
        return player1Count
    }

    /**
     * Each findFlips method walks one ray from the cell and collects opponent pieces until it
     * meets a piece of the current player. It returns the collected cells only if at least one was
     * found and the ray ends on an own piece. An empty cell, the board edge or an own piece right
     * next to the start yields null.
     */
    fun findFlipsEast(row : Int, col : Int) : ArrayList<Pair<Int, Int>>? {
        var player = getCurrentPlayer()
        var c = col + 1
        val flips = ArrayList<Pair<Int, Int>>()
        while(c < 8) {
            val cell = board[row][c]
            if(cell == getCurrentPlayer()) {
                return if(flips.size > 0) {flips} else {null}
            } else if(isOpponent(player, cell)) {
                flips.add(Pair(row, c))
                c += 1
            } else {
                return null
            }
        }

        return null
    }

    /**
     * Same scan as findFlipsEast, moving up by decreasing the row. Example at the start: from
     * (5,4), (4,4) holds player 2 and (3,4) holds player 1, so player 1 gets [(4,4)].
     */
    fun findFlipsNorth(row : Int, col : Int) : ArrayList<Pair<Int, Int>>? {
        var player = getCurrentPlayer()
        var r = row - 1
        val flips = ArrayList<Pair<Int, Int>>()
        while(r >= 0) {
            val cell = board[r][col]
            if(cell == player) {
                return if(flips.size > 0) {flips} else {null}
            } else if(isOpponent(player, cell)) {
                flips.add(Pair(r, col))
                r -= 1
            } else {
                return null
            }
        }
        return null
    }

    fun getMoveTable(): Array<Array<ArrayList<Pair<Int, Int>>>> {
        return moveTable
    }

    /**
     * Player number of the side to move, 1 or 2, matching the values stored in board cells.
     */
    fun getCurrentPlayer(): Int {
        return if(player1Turn) 1 else 2
    }

    /**
     * Returns the live list. recalculateMoves clears and refills this same object, so anyone
     * holding it sees later changes.
     */
    fun getPossibleMoves(): ArrayList<Pair<Int, Int>> {
        return possibleMoves
    }

    /**
     * Returns the live grid, unlike getBoardCopy. Writes through it do not trigger
     * recalculateMoves.
     */
    fun getBoard(): Array<Array<Int>> {
        return board
    }

    /**
     * Counts the non-empty cells; 64 means the board is full.
     */
    fun countPieces(): Int {
        var count = 0

        for(r in 0 until 8) {
            for(c in 0 until 8) {
                if(board[r][c] != 0) {
                    count++
                }
            }
        }
        return count
    }

    fun getPlayer2Count(): Int {
        return player2Count
    }

    fun getWinner(): Winner? {
        return winner
    }



    /**
     * recalculateMoves has already passed the turn once when the side to move had no move. An
     * empty list here therefore means neither side can play.
     */
    fun isGameOver(): Boolean {
        return possibleMoves.size == 0 || countPieces() == 64
    }

    /**
     * Places the four centre pieces, player 2 on one diagonal and player 1 on the other, and
     * builds the first move list. With player 1 to move this gives (2,3), (3,2), (4,5) and (5,4),
     * each of which flips one piece.
     */
    fun setupStart() {
        this.setCell(3, 3, 2)
        this.setCell(4, 4, 2)
        this.setCell(3, 4, 1)
        this.setCell(4, 3, 1)

        recalculateMoves()
    }

    /**
     * Equal counts give DRAW; otherwise the side with more pieces wins.
     */
    fun determineWinner() {
        winner = if(player1Count == player2Count) {
            Winner.DRAW
        } else if(player1Count > player2Count) {
            Winner.PLAYER1
        } else {
            Winner.PLAYER2
        }
    }

    /**
     * Treats the front history entry as the current position: it drops that entry and restores the
     * grid, move table and turn from the entry now at the front. When nothing older is left, it
     * clears the grid and rebuilds the start position instead. Returns false only when the history
     * was already empty.
     */
    fun undo(): Boolean {
        if(history.size > 0) {
            history.removeAt(0)
            if(history.size > 0) {
                for(r in 0 until 8) {
                    for(c in 0 until 8) {
                        board[r][c] = history[0].board[r][c]
                        moveTable[r][c] = history[0].moveTable[r][c]
                    }
                }
                player1Turn = history[0].player1Turn
            } else {
                for(r in 0 until 8) {
                    for(c in 0 until 8) {
                        board[r][c] = 0
                    }
                }
                setupStart()
                // setupStart recalculated with whatever turn was set before. Forcing player 1 here
                // and recalculating below makes the move list match the real side to move.
                player1Turn = true
            }

            // Rebuilds possibleMoves and the piece counts, which are not taken from the history
            // entry.
            recalculateMoves()

            return true
        }
        return false
    }

    /**
     * Raw write with no flips and no move recalculation.
     */
    fun setCell(row : Int, col : Int, value : Int) {
        board[row][col] = value
    }

    fun findFlipsNorthEast(row : Int, col : Int) : ArrayList<Pair<Int, Int>>? {
        var player = getCurrentPlayer()
        var r = row - 1
        var c = col + 1
        val flips = ArrayList<Pair<Int, Int>>()
        while(r >= 0 && c < 8) {
            val cell = board[r][c]
            if(cell == getCurrentPlayer()) {
                return if(flips.size > 0) {flips} else {null}
            } else if(isOpponent(player, cell)) {
                flips.add(Pair(r, c))
                r -= 1
                c += 1
            } else {
                return null
            }
        }
        return null
    }

    fun findFlipsNorthWest(row : Int, col : Int) : ArrayList<Pair<Int, Int>>? {
        var player = getCurrentPlayer()
        var r = row - 1
        var c = col - 1
        val flips = ArrayList<Pair<Int, Int>>()
        while(r >= 0 && c >= 0) {
            val cell = board[r][c]
            if(cell == getCurrentPlayer()) {
                return if(flips.size > 0) {flips} else {null}
            } else if(isOpponent(player, cell)) {
                flips.add(Pair(r, c))
                r -= 1
                c -= 1
            } else {
                return null
            }
        }
        return null
    }

    fun findFlipsSouth(row : Int, col : Int) : ArrayList<Pair<Int, Int>>? {
        var player = getCurrentPlayer()
        var r = row + 1
        val flips = ArrayList<Pair<Int, Int>>()
        while(r < 8) {
            val cell = board[r][col]
            if(cell == getCurrentPlayer()) {
                return if(flips.size > 0) {flips} else {null}
            }
            else if(isOpponent(player, cell)) {
                flips.add(Pair(r, col))
                r += 1
            } else {
                return null
            }
        }
        return null
    }

    fun findFlipsSouthEast(row : Int, col : Int) : ArrayList<Pair<Int, Int>>? {
        var player = getCurrentPlayer()
        var r = row + 1
        var c = col + 1
        val flips = ArrayList<Pair<Int, Int>>()
        while(r < 8 && c < 8) {
            val cell = board[r][c]
            if(cell == getCurrentPlayer()) {
                return if(flips.size > 0) {flips} else {null}
            } else if(isOpponent(player, cell)) {
                flips.add(Pair(r, c))
                r += 1
                c += 1
            } else {
                return null
            }
        }
        return null
    }

    fun findFlipsSouthWest(row : Int, col : Int) : ArrayList<Pair<Int, Int>>? {
        var player = getCurrentPlayer()
        var r = row + 1
        var c = col - 1
        val flips = ArrayList<Pair<Int, Int>>()
        while(r < 8 && c >= 0) {
            val cell = board[r][c]
            if(cell == getCurrentPlayer()) {
                return if(flips.size > 0) {flips} else {null}
            } else if(isOpponent(player, cell)) {
                flips.add(Pair(r, c))
                r += 1
                c -= 1
            } else {
                return null
            }
        }
        return null
    }

    fun findFlipsWest(row : Int, col : Int) : ArrayList<Pair<Int, Int>>? {
        var player = getCurrentPlayer()
        var c = col - 1
        val flips = ArrayList<Pair<Int, Int>>()
        while(c >= 0) {
            val cell = board[row][c]
            if(cell == getCurrentPlayer()) {
                return if(flips.size > 0) {flips} else {null}
            } else if(isOpponent(player, cell)) {
                flips.add(Pair(row, c))
                c -= 1
            } else {
                return null
            }
        }
        return null
    }

    /**
     * Copies the Int values into new arrays, so later changes to this board do not show in the
     * result.
     */
    fun getBoardCopy(): Array<Array<Int>> {
        val copy = Array(8, {Array(8, {0})})

        for(i in 0 until 8) {
            for(j in 0 until 8) {
                copy[i][j] = board[i][j]
            }
        }
        return copy
    }

    /**
     * Stores a copy at the front of the history for undo to restore later.
     */
    fun saveState() {
        history.add(0, this.copy())
    }

    /**
     * Builds a board for the history from fresh grid arrays. The new board's own history list
     * starts empty.
     */
    fun copy(): ReversiBoard {
        val boardCopy = Array(8, {Array(8, {0})})

        for(i in 0 until 8) {
            for(j in 0 until 8) {
                boardCopy[i][j] = board[i][j]
            }
        }

        val moveTableCopy = Array(8, {Array(8, {ArrayList<Pair<Int, Int>>()})})

        for(i in 0 until 8) {
            for(j in 0 until 8) {
                moveTableCopy[i][j] = moveTable[i][j]
            }
        }

        val possibleMovesCopy = ArrayList<Pair<Int, Int>>()

        for(i in 0 until 8) {
            for(j in 0 until 8) {
                possibleMovesCopy.addAll(possibleMoves)
            }
        }

        // The side to move and the counts go with the copy, so undo restores them.
        return ReversiBoard(boardCopy, moveTableCopy, possibleMovesCopy ).also {
            it.player1Turn = player1Turn
            it.player1Count = player1Count
            it.player2Count = player2Count
        }
    }



    /**
     * Only 1 and 2 oppose each other. An empty cell (0) is never an opponent, which is what ends a
     * ray scan on an empty square.
     */
    fun isOpponent(player : Int, cell : Int) : Boolean {
        return (player == 1 && cell == 2) || (player == 2 && cell == 1)
    }

    /**
     * Reads the table from the last recalculateMoves, so it answers for the side that was to move
     * at that time.
     */
    fun hasFlips(row : Int, col : Int) : Boolean {
        return moveTable[row][col].size > 0
    }


    /**
     * Rebuilds all derived state from the grid for the current player. It clears possibleMoves,
     * the counts and every moveTable entry, then counts occupied cells and scans all eight
     * directions from each empty one. Flips found in several directions are joined into that
     * cell's single table entry.
     */
    fun recalculateMoves(recursiveCall : Boolean = false) {
        possibleMoves.clear()
        player2Count = 0
        player1Count = 0

        for(row in 0 until 8) {
            for(col in 0 until 8) {
                // Every cell is cleared, so occupied cells keep an empty entry and can never be
                // played.
                moveTable[row][col].clear()

                if(board[row][col] == 0) {
                    val south = findFlipsSouth(row, col)
                    if(south != null) {
                        moveTable[row][col].addAll(south)
                        possibleMoves.add(Pair(row, col))
                    }
                    val north = findFlipsNorth(row, col)
                    if(north != null) {
                        moveTable[row][col].addAll(north)
                        possibleMoves.add(Pair(row, col))
                    }
                    val east = findFlipsEast(row, col)
                    if(east != null) {
                        moveTable[row][col].addAll(east)
                        possibleMoves.add(Pair(row, col))
                    }
                    val west = findFlipsWest(row, col)
                    if(west != null) {
                        moveTable[row][col].addAll(west)
                        possibleMoves.add(Pair(row, col))
                    }
                    val northWest = findFlipsNorthWest(row, col)
                    if(northWest != null) {
                        moveTable[row][col].addAll(northWest)
                        possibleMoves.add(Pair(row, col))
                    }
                    val northEast = findFlipsNorthEast(row, col)
                    if(northEast != null) {
                        moveTable[row][col].addAll(northEast)
                        possibleMoves.add(Pair(row, col))
                    }
                    val southWest = findFlipsSouthWest(row, col)
                    if(southWest != null) {
                        moveTable[row][col].addAll(southWest)
                        possibleMoves.add(Pair(row, col))
                    }
                    val southEast = findFlipsSouthEast(row, col)
                    if(southEast != null) {
                        moveTable[row][col].addAll(southEast)
                        possibleMoves.add(Pair(row, col))
                    }
                } else if(board[row][col] == 2) {
                    player2Count++
                } else if(board[row][col] == 1) {
                    player1Count++
                }
            }
        }

        // No move for the current player: pass the turn and recalculate once
        if(!recursiveCall && possibleMoves.size == 0) {
            player1Turn = !player1Turn
            // The flag allows only one pass. If the other side has no move either, possibleMoves
            // stays empty and isGameOver becomes true.
            recalculateMoves(true)
        }
    }
}
