/*
 * Holds an 8x8 checkers position as an integer grid and derives, for both sides, the legal step
 * moves, the capture sequences, a material score and the game result. Cells hold 0 for empty, 1
 * and 11 for a white man and king, and 2 and 22 for a black man and king; white advances toward
 * row 0 and black toward row 7. By default applyMove changes the grid and the counters, then calls
 * refreshMoves, checkDraw and updateResult in that order, so after such a move the lists and the
 * evaluation describe the new position. Jump search and move choice work on copies made by copy().
 * Search applies moves with refresh skipped, and scoring a candidate applies them with refresh.
 */
package com.dalnevik.henrik.boardgames.Checkers

import com.dalnevik.henrik.boardgames.Helpclasses.Move
import com.dalnevik.henrik.boardgames.Helpclasses.Winner

import java.io.Serializable

class BoardState : Serializable {
    /**
     * Material score, positive for white and negative for black; it stays -1 until refreshMoves
     * first runs.
     */
    var evaluation = -1
        private set
    private var boardSize = 8
    /**
     * When true, a piece that has a jump gets no step moves from legalMoves. copy() does not pass
     * this on, so copies use true.
     */
    private var forceJump = true
    /**
     * Pieces left for white (player 1) and black (player 2); removePiece lowers these and the king
     * counts.
     */
    private var player1Count = 12
    private var player2Count = 12
    /**
     * Indexed board[row][col]; it is filled by setupBoard or passed in by the second constructor.
     */
    var board: Array<Array<Int>> = Array(8) { Array(8) { 0 } }
        private set
    /**
     * Rebuilt from scratch by refreshMoves: the Moves lists hold one-step sequences and the Jumps
     * lists hold whole capture sequences.
     */
    private var whiteMoves = ArrayList<MoveSequence>()
    var blackMoves = ArrayList<MoveSequence>()
        private set
    var whiteJumps = ArrayList<MoveSequence>()
        private set
    var blackJumps = ArrayList<MoveSequence>()
        private set
    var sequence = MoveSequence(ArrayList())

    private var whiteKings = 0
    private var blackKings = 0
    /**
     * Counts calls made while each side has exactly one piece; see checkDraw.
     */
    private var drawCounter = 0

    /**
     * Null while the game goes on; set by updateResult or checkDraw.
     */
    var winner: Winner? = null
        private set


    /**
     * Starts with an empty board; call setupBoard to place pieces and build the move lists.
     */
    constructor(forceJump: Boolean) {
        this.forceJump = forceJump
    }

    /**
     * Used by copy(); stores the given array itself rather than a copy, and leaves the move lists
     * empty and evaluation at -1 until refreshMoves runs.
     */
    constructor(player1Count: Int, player2Count: Int, whiteKings: Int, blackKings: Int,  board: Array<Array<Int>>) {
        this.player1Count = player1Count
        this.player2Count = player2Count
        this.whiteKings = whiteKings
        this.blackKings = blackKings
        this.board = board
    }

    /**
     * A side loses when it has no pieces, or when it has no moves and no jumps right after the
     * other side moved the given piece. Nothing changes once a winner is set, and the lists must
     * be fresh from refreshMoves.
     */
    private fun updateResult(piece: Int) {
        if (winner == null) {
            if (player1Count == 0 || ((whiteMoves.size == 0 && whiteJumps.size == 0) && isBlackPiece(piece))) {
                winner = Winner.PLAYER2
            } else if (player2Count == 0 || ((blackMoves.size == 0 && blackJumps.size == 0) && !isBlackPiece(piece))) {
                winner = Winner.PLAYER1
            }
        }
    }
    fun isKing(piece: Int) : Boolean {
        return (piece == 11 || piece  == 22)
    }
    fun isWhitePiece(piece: Int) : Boolean {
        return piece == 1 || piece == 11
    }
    fun isBlackPiece(piece: Int) : Boolean {
        return piece == 2 || piece == 22
    }
    /**
     * A step needs the diagonal neighbour to be empty. Up (row - 1) is allowed for white pieces
     * and any king, and down (row + 1) for black pieces and any king.
     */
    fun canStepUpLeft(row: Int, col: Int): Boolean {
        return col > 0 && row > 0 &&
                (isWhitePiece(board[row][col]) || isKing(board[row][col])) &&
                board[row - 1][col - 1] == 0
    }

    fun canStepUpRight(row: Int, col: Int): Boolean {
        return  col < boardSize - 1 && row > 0 &&
                (isWhitePiece(board[row][col]) || isKing(board[row][col])) &&
                board[row - 1][col + 1] == 0
    }

    fun canStepDownRight(row: Int, col: Int): Boolean {
        return   col < boardSize - 1 && row < boardSize - 1 &&
                (isBlackPiece(board[row][col]) || isKing(board[row][col])) &&
                board[row + 1][col + 1] == 0
    }

    /**
     * A jump needs a piece of the other colour on the adjacent diagonal and an empty landing
     * square two away. Example: up-left from (5,4) tests (4,3) for an opponent and (3,2) for
     * empty; col > 1 and row > 1 keep the landing square on the board.
     */
    fun canJumpUpLeft(row: Int, col: Int): Boolean {
        return  col > 1 && row > 1 &&
                ((isBlackPiece(board[row][col]) && isWhitePiece(board[row - 1][col - 1])) ||
                        (isWhitePiece(board[row][col]) && isBlackPiece(board[row - 1][col - 1]))) &&
                board[row - 2][col - 2] == 0 &&
                (isWhitePiece(board[row][col]) || isKing(board[row][col]))
    }

    /**
     * A square is playable when row and column differ in parity: (0,1) and (1,0) are playable,
     * (0,0) is not.
     */
    fun isPlayableSquare(row: Int, col: Int) : Boolean {
        if (col % 2 == 0) {
            return row % 2 != 0
        } else {
            return row % 2 == 0
        }
    }

    fun canStepDownLeft(row: Int, col: Int) : Boolean {
        return   col > 0 && row < boardSize - 1 &&
                (isBlackPiece(board[row][col]) || isKing(board[row][col])) &&
                board[row + 1][col - 1] == 0
    }

    fun canJumpUpRight(row: Int, col: Int) : Boolean {
        return col < boardSize - 2 && row > 1 &&
                ((isBlackPiece(board[row][col]) && isWhitePiece(board[row - 1][col + 1])) ||
                        (isWhitePiece(board[row][col]) && isBlackPiece(board[row - 1][col + 1]))) &&
                board[row - 2][col + 2] == 0 &&
                (isWhitePiece(board[row][col]) || isKing(board[row][col]))
    }

    fun canJumpDownLeft(row: Int, col: Int): Boolean {
        return col > 1 && row < boardSize - 2 &&
                ((isBlackPiece(board[row][col]) && isWhitePiece(board[row + 1][col - 1])) ||
                        (isWhitePiece(board[row][col]) && isBlackPiece(board[row + 1][col - 1]))) &&
                board[row + 2][col - 2] == 0 &&
                (isBlackPiece(board[row][col]) || isKing(board[row][col]))
    }

    fun canJumpDownRight(row: Int, col: Int): Boolean {
        return col < boardSize - 2 && row < boardSize - 2 &&
                ((isBlackPiece(board[row][col]) && isWhitePiece(board[row + 1][col + 1])) ||
                        (isWhitePiece(board[row][col]) && isBlackPiece(board[row + 1][col + 1]))) &&
                board[row + 2][col + 2] == 0 &&
                (isBlackPiece(board[row][col]) || isKing(board[row][col]))
    }

    /**
     * Clears all four lists, rebuilds them by scanning the playable squares, then recomputes
     * evaluation from the new lists.
     */
    fun refreshMoves() {
        whiteMoves.clear()
        blackMoves.clear()
        whiteJumps.clear()
        blackJumps.clear()

        for (i in 0..<boardSize) {
            for (k in 0..<boardSize) {
                if (!isPlayableSquare(i, k)) {
                    continue
                }
                if ((board[i][k] == 1 || board[i][k] == 11)) {
                    // A piece that can jump contributes only its jump sequences and no steps. A
                    // piece that cannot jump gets one single-move sequence per legal step.
                    if (canJump(i, k)) {
                        val jumpSequenceList = getJumpSequences(i, k)
                        for (x in jumpSequenceList) {
                            whiteJumps.add(x)
                        }
                    } else {
                        val moveList = legalMoves(i, k)
                        for (x in moveList) {
                            val temp: ArrayList<Move> = ArrayList()
                            temp.add(x)
                            whiteMoves.add(MoveSequence(temp))
                        }
                    }
                } else if ((board[i][k] == 2 || board[i][k] == 22)) {
                    if (canJump(i, k)) {
                        val jumpSequenceList = getJumpSequences(i, k)
                        for (x in jumpSequenceList) {
                            blackJumps.add(x)
                        }
                    } else {
                        val moveList = legalMoves(i, k)
                        for (x in moveList) {
                            val temp: ArrayList<Move> = ArrayList()
                            temp.add(x)
                            blackMoves.add(MoveSequence(temp))
                        }
                    }
                }
            }
        }
        // Kings count 55, men 30 and each available jump sequence 10, with white positive.
        // Example: white has 11 pieces including 1 king and 2 jumps, and black has 10 men and no
        // jumps, giving 55 + 300 + 20 - 300 = 75.
        evaluation = whiteKings * 55 + (player1Count - whiteKings) * 30 + whiteJumps.size * 10 +
                blackKings * -55 + (player2Count - blackKings) * (-30) + blackJumps.size * (-10)

        // A side with nothing to play moves the score 500 toward the other side.
        if (blackMoves.size == 0 && blackJumps.size == 0) {
            evaluation += 500
        }

        if (whiteMoves.size == 0 && whiteJumps.size == 0) {
            evaluation -= 500
        }
    }
    /**
     * Counts only while each side has one piece. A call that finds drawCounter already at 14
     * declares the draw, so the draw comes on the 15th such call.
     */
    private fun checkDraw(jumped: Boolean) {
        if (player1Count == 1 && player2Count == 1) {
            if (drawCounter == 14) {
                winner = Winner.DRAW
            } else {
                drawCounter++
            }
        }
    }

    /**
     * Returns the piece's jumps first, then its steps. The forceJump parameter, when true, drops
     * all steps. The forceJump field drops them only when this piece has a jump. getJumpSequences
     * passes true to get captures only.
     */
    fun legalMoves(row: Int, col: Int, forceJump: Boolean = false) : ArrayList<Move> {
        var moves = ArrayList<Move>()
        var enable = false

        if (canJumpUpLeft(row, col)) {
            moves.add(Move(row, col, row - 2, col - 2))
            enable = true
        }
        if (canJumpDownLeft(row, col)) {
            moves.add(Move(row, col, row + 2, col - 2))
            enable = true
        }
        if (canJumpUpRight(row, col)) {
            moves.add(Move(row, col, row - 2, col + 2))
            enable = true
        }
        if (canJumpDownRight(row, col)) {
            moves.add(Move(row, col, row + 2, col + 2))
            enable = true
        }
        if ((!(this@BoardState.forceJump && enable)) && !forceJump) {
            if (canStepDownRight(row, col)) {
                moves.add(Move(row, col, row + 1, col + 1))
            }
            if (canStepUpLeft(row, col)) {
                moves.add(Move(row, col, row - 1, col - 1))
            }
            if (canStepUpRight(row, col)) {
                moves.add(Move(row, col, row - 1, col + 1))
            }
            if (canStepDownLeft(row, col)) {
                moves.add(Move(row, col, row + 1, col - 1))
            }
        }
        return moves
    }

    /**
     * Puts 12 black men on the playable squares of rows 0-2 and 12 white men on rows 5-7, leaving
     * the other cells as they are, then builds the move lists.
     */
    fun setupBoard() {
        for (i in 0..<boardSize) {
            for (k in 0..<boardSize) {
                if (isPlayableSquare(i, k)) {
                    if (i == 0 || i == 1 || i == 2) {
                        board[i][k] = 2
                    }
                    if (i == boardSize - 3 || i == boardSize - 2 || i == boardSize - 1) {
                        board[i][k] = 1
                    }
                }
            }
        }
        refreshMoves()
    }

    /**
     * Deep-copies the grid and carries over the piece and king counts. forceJump, drawCounter,
     * winner, evaluation and the move lists start fresh.
     */
    fun copy() : BoardState {
        var boardCopy = Array(boardSize) {Array(boardSize) {0} }
        for (i in 0 ..< boardSize) {
            for (k in 0 ..< boardSize) {
                boardCopy[i][k] = this.board[i][k]
            }
        }
        var copy = BoardState(player1Count, player2Count, whiteKings, blackKings, boardCopy)
        return copy
    }
    /**
     * Applies every move to state, not to this object. With skipRefresh false, each move refreshes
     * state, so state.evaluation reflects the final position.
     */
    fun applySequence(state: BoardState, sequence: MoveSequence, skipRefresh: Boolean = false) {
        for (move in sequence.moves) {
            state.applyMove(move, skipRefresh)
        }
    }

    /**
     * Rows come from fromY/toY and columns from fromX/toX. The move is not checked for legality
     * here.
     */
    fun applyMove(move: Move, skipRefresh: Boolean = false) {
        val fromRow = move.fromY
        val fromCol = move.fromX
        val toRow = move.toY
        val toCol = move.toX
        val piece = board[fromRow][fromCol]

        var jumped = false
        // A move of two rows and two columns is a jump, and the captured piece sits on the
        // midpoint. Example: (5,2) to (3,4) removes (4,3).
        if (fromRow - toRow == 2 && fromCol - toCol == -2) {
            removePiece(board[fromRow - 1][fromCol + 1], fromRow - 1, fromCol + 1)
            jumped = true
        } else if (fromRow - toRow == 2 && fromCol - toCol == 2) {
            removePiece(board[fromRow - 1][fromCol - 1], fromRow - 1, fromCol - 1)
            jumped = true
        } else if (fromRow - toRow == -2 && fromCol - toCol == 2) {
            removePiece(board[fromRow + 1][fromCol - 1], fromRow + 1, fromCol - 1)
            jumped = true
        } else if (fromRow - toRow == -2 && fromCol - toCol == -2) {
            removePiece(board[fromRow + 1][fromCol + 1], fromRow + 1, fromCol + 1)
            jumped = true
        }

        // A white man ending on row 0 becomes 11, and a black man ending on row 7 becomes 22;
        // either adds to its king count. Kings and all other moves keep the piece value.
        board[fromRow][fromCol] = 0
        if (toRow == 0 && piece == 1) {
            board[toRow][toCol] = 11
            whiteKings++
        } else if (toRow == 7 && piece == 2) {
            board[toRow][toCol] = 22
            blackKings++
        } else {
            board[toRow][toCol] = piece
        }

        // updateResult reads the lists that refreshMoves has just rebuilt. Jump search passes
        // true, which leaves the lists, evaluation and winner untouched.
        if (!skipRefresh) {
            refreshMoves()
            checkDraw(jumped)
            updateResult(board[toRow][toCol])
        }
    }

    /**
     * Any piece value other than 1 or 11 is counted against black.
     */
    fun removePiece(piece: Int, row: Int, col: Int) {
        val whitePiece = isWhitePiece(piece)
        val king = isKing(piece)
        if (whitePiece) {
            player1Count--
            if (king) {
                whiteKings--
            }
        } else {
            player2Count--
            if (king) {
                blackKings--
            }
        }
        board[row][col] = 0
    }

    /**
     * True when any of the four jump checks passes for the piece on this square.
     */
    fun canJump(row: Int, col: Int) : Boolean {
        return canJumpDownLeft(row, col) || canJumpDownRight(row, col) || canJumpUpRight(row, col) || canJumpUpLeft(row, col)
    }

    /**
     * Builds capture chains up to three jumps deep. It tries each jump on a new copy and looks for
     * a follow-up jump from the landing square. A chain ends where no further jump exists, and at
     * the third level every jump found becomes a three-move sequence. Copies skip refresh, so only
     * the grid and counters change between jumps.
     */
    fun getJumpSequences(row: Int, col: Int): ArrayList<MoveSequence> {
        val sequenceList = ArrayList<MoveSequence>()
        val firstMoves = this.legalMoves(row, col, true)

        for (first in firstMoves) {
            val firstState = this.copy()
            firstState.applyMove(first, true)
            if (firstState.canJump(first.toY, first.toX)) {
                val secondMoves = firstState.legalMoves(first.toY, first.toX, true)
                for (second in secondMoves) {
                    val secondState = firstState.copy()
                    secondState.applyMove(second, true)
                    if (secondState.canJump(second.toY, second.toX)) {
                        val thirdMoves = secondState.legalMoves(second.toY, second.toX, true)
                        for (third in thirdMoves) {
                            sequenceList.add(MoveSequence(ArrayList(listOf(first, second, third))))
                        }
                    } else {
                        sequenceList.add(MoveSequence(ArrayList(listOf(first, second))))
                    }
                }
            } else {
                sequenceList.add(MoveSequence(ArrayList(listOf(first))))
            }
        }

        return sequenceList
    }

    /**
     * Returns a new 8x8 array, so callers can change it without touching board.
     */
    fun getBoardCopy() : Array<Array<Int>> {
        var copy = Array(8) {Array(8) {0} }
        for (i in 0..7) {
            for (k in 0..7) {
                copy[i][k] = board[i][k]
            }
        }
        return copy
    }

    /**
     * Makes a one-move greedy choice for white: it plays each candidate on a copy and keeps the
     * highest evaluation. Jumps are tried if any exist, otherwise simple moves. Ties keep the
     * earliest, and with no candidates an empty sequence comes back.
     */
    fun bestWhiteMove(state: BoardState) : MoveSequence {
        var bestMoveSequence = MoveSequence(ArrayList())
        var bestMove = -5000
        if (state.whiteJumps.size > 0) {
            for (x in state.whiteJumps) {
                val stateCopy = state.copy()
                applySequence(stateCopy, x)
                    val tempEval = stateCopy.evaluation
                    if (tempEval > bestMove) {
                        bestMove = tempEval
                        bestMoveSequence = x
                    }
            }
        } else {
            for (i in 0 ..< state.whiteMoves.size) {
                val stateCopy = state.copy()
                val sequence = state.whiteMoves.get(i)
                applySequence(stateCopy, sequence)
                val tempEval = stateCopy.evaluation
                if (tempEval > bestMove) {
                    bestMove = tempEval
                    // Wraps the same move list in a new MoveSequence instead of returning the
                    // stored object.
                    bestMoveSequence = MoveSequence(state.whiteMoves.get(i).moves)
                }
            }
        }

        return bestMoveSequence
    }

    /**
     * Mirror of bestWhiteMove for black: it keeps the lowest evaluation, starting from 5000.
     */
    fun bestBlackMove(state: BoardState) : MoveSequence {
        var bestMoveSequence = MoveSequence(ArrayList())
        var bestMove = 5000
        if (state.blackJumps.size > 0) {
            for (x in state.blackJumps) {
                val stateCopy = state.copy()
                applySequence(stateCopy, x)

                    val tempEval = stateCopy.evaluation

                    if (tempEval < bestMove) {
                        bestMove = tempEval
                        bestMoveSequence =  x
                    }
            }
        } else {
            for (i in 0..<state.blackMoves.size) {
                val stateCopy = state.copy()
                val sequence = state.blackMoves[i]
                applySequence(stateCopy, sequence)
                val tempEval = stateCopy.evaluation
                if (tempEval < bestMove) {
                    bestMove = tempEval
                    bestMoveSequence = state.blackMoves[i]
                }
            }
        }

        return bestMoveSequence
    }
}
