/*
 * Models a chess position as an 8x8 grid of integer piece codes and holds the game's rules around
 * it. It generates each side's moves, plays them, tracks check, castling rights, en passant and
 * promotion, and decides the result. On a real move, applyMove changes the grid, records
 * latestMove and calls updateMoves. updateMoves rebuilds whiteMoves and blackMoves from
 * generateMoves, marks each move's isValid by replaying it on a copy through isKingSafeAfter, and
 * then adds castling and en passant moves. applyMove then runs the history, repetition, draw and
 * winner checks. Callers must run applySpecialMove before applyMove on the same board, because it
 * reads the moving piece and the empty target square before applyMove overwrites them.
 */
package com.dalnevik.henrik.boardgames.Chess

import com.dalnevik.henrik.boardgames.Helpclasses.Move
import com.dalnevik.henrik.boardgames.Helpclasses.Winner
import com.dalnevik.henrik.fiveinarow.R

import java.io.Serializable
import kotlin.math.absoluteValue

// Piece codes: 0 empty, 1/2 white/black pawn, 10-14 white rook, knight, bishop, queen, king,
// 20-24 the same pieces for black.
class ChessBoard : Serializable {

    /**
     * Loop bound for the full-board scans. Many bounds checks use the literals 6, 7 and 8
     * directly, so the grid stays 8x8 whatever this holds.
     */
    private var boardSize = 8
    /**
     * Both counts start at 16, matching the layout reset writes. decreasePieceCount lowers them on
     * each capture, and checkForDraw declares a draw once both are 1, when only the kings remain.
     */
    private var whitePieceCount = 16
    private var blackPieceCount = 16
    /**
     * Indexed [y][x]. Row 0 is black's back rank and row 7 is white's, so white pawns move toward
     * smaller y. The setter is private but the array is not, so anyone holding this reference sees
     * every later change.
     */
    var board: Array<Array<Int>> = Array(8) { Array(8) { 0 } }
        private set

    /**
     * The row change here is |1 - 1| = 0, so isLastMoveDoubleStep is false and updateMoves
     * considers no en passant before the first real move.
     */
    private var latestMove: Move = Move(1, 1, 1, 1)
    /**
     * Holds at most six non-capturing moves per side, newest at index 0, filled by addToHistory.
     * Any capture empties both lists, which restarts the repetition window.
     */
    private var whiteHistory: MutableList<Move> = ArrayList()
    private var blackHistory: MutableList<Move> = ArrayList()
    /**
     * These are rebuilt from scratch by updateMoves after every real move; the getters hand out
     * these same live lists.
     */
    var whiteMoves: ArrayList<Move> = ArrayList()
        private set
    var blackMoves: ArrayList<Move> = ArrayList()
        private set

    /**
     * copy() uses this constructor and passes a freshly built grid, which is stored without
     * another copy. Castling flags, histories, promotion counts, check flags and result are not
     * passed, so a copy starts with their defaults until its own updateMoves runs.
     */
    constructor(whitePieces: Int, blackPieces: Int, table: Array<Array<Int>>, latestMove: Move, checkedKingSquare: Pair<Int, Int>?) {
        whitePieceCount = whitePieces
        blackPieceCount = blackPieces
        this.board = table
        this.latestMove = latestMove
        this.checkedKingSquare = checkedKingSquare
    }
    /**
     * Leaves the grid all zeros. reset() writes the starting position.
     */
    constructor() : super()

    /**
     * Counted whenever a pawn of that colour reaches the far row, whether or not applyMove
     * receives a promotionPiece.
     */
    private var whitePromotions = 0
    private var blackPromotions = 0
    /**
     * Stays null while the game runs. checkForWinner writes it only while it is still null, but
     * checkForDraw and checkForRepetition assign DRAW without that test.
     */
    private var result: Winner? = null
    /**
     * Both check flags are recomputed by every updateMoves. A side is in check when any move of
     * the other side, valid or not, lands on its king's square.
     */
    private var blackInCheck: Boolean = false
    private var whiteInCheck: Boolean = false
    /**
     * The castling flags only ever go from false to true, inside applySpecialMove, when the king
     * or a rook leaves its start square.
     */
    private var whiteKingMoved = false
    private var whiteLeftRookMoved = false
    private var whiteRightRookMoved = false
    private var blackKingMoved = false
    private var blackLeftRookMoved = false
    private var blackRightRookMoved = false

    /**
     * Walks toward row 0 and returns the rook-style moves in that direction. If the adjacent
     * square holds an enemy, the result is that one capture. Otherwise each empty square is added,
     * and after each one the square beyond is checked: an enemy there adds a capture and ends the
     * walk. An own piece or the edge ends it silently. Example: a white rook at (7,0) with
     * (6..3,0) empty and a black pawn at (2,0) yields (6,0), (5,0), (4,0), (3,0) and the capture
     * at (2,0). An own piece directly adjacent gives an empty list.
     */
    fun slideUp(y: Int, x: Int): ArrayList<Move> {
        val moves = ArrayList<Move>()
        var offset = 1
        val piece = board[y][x]
        // This bound check guards the first board read. Without it, a piece on row 0 would index
        // row -1.
        if (y - offset >= 0) {
            if (isWhitePiece(piece) && isBlackPiece(board[y - offset][x]) ||
                isBlackPiece(piece) && isWhitePiece(board[y - offset][x])
            ) {
                moves.add(Move(y, x, y - offset, x))
            } else {
                while (
                    (y - offset >= 0) &&
                    (board[y - offset][x] == 0)
                ) {
                    //Du kan fortsätta måla upp
                    moves.add(Move(y, x, y - offset, x))
                    // The test y - offset != 0 keeps the look-ahead read at y - offset - 1 inside
                    // the grid.
                    if (
                        (y - offset != 0) && (
                                (isWhitePiece(piece) && isBlackPiece(board[y - offset - 1][x])) ||
                                        (isBlackPiece(piece) && isWhitePiece(board[y - offset - 1][x]))
                                )
                    ) {
                        //Du kan sluta slida uppåt
                        moves.add(Move(y, x, y - offset - 1, x))
                        return moves
                    }
                    offset++
                }
            }
        }
        return moves
    }

    /**
     * Mirror of slideUp toward row 7. Here the test y + offset != 7 guards the look-ahead read at
     * y + offset + 1.
     */
    fun slideDown(y: Int, x: Int): ArrayList<Move> {
        val moves = ArrayList<Move>()
        var offset = 1
        val piece = board[y][x]
        if (y + offset <= 7) {
            if (isWhitePiece(piece) && isBlackPiece(board[y + offset][x]) ||
                isBlackPiece(piece) && isWhitePiece(board[y + offset][x])
            ) {
                moves.add(Move(y, x, y + offset, x))
            } else {
                while (
                    (y + offset <= 7) &&
                    (board[y + offset][x] == 0)
                ) {
                    moves.add(Move(y, x, y + offset, x))
                    if (
                        (y + offset != 7) && (
                                (isWhitePiece(piece) && isBlackPiece(board[y + offset + 1][x])) ||
                                        (isBlackPiece(piece) && isWhitePiece(board[y + offset + 1][x]))
                                )
                    ) {
                        moves.add(Move(y, x, y + offset + 1, x))
                        return moves
                    }
                    offset++
                }
            }
        }
        return moves
    }

    /**
     * Mirror of slideUp along the row toward column 0, with x - offset != 0 guarding the
     * look-ahead.
     */
    fun slideLeft(y: Int, x: Int): ArrayList<Move> {
        val moves = ArrayList<Move>()
        var offset = 1
        val piece = board[y][x]
        if (x - offset >= 0) {
            if (isWhitePiece(piece) && isBlackPiece(board[y][x - offset]) ||
                isBlackPiece(piece) && isWhitePiece(board[y][x - offset])
            ) {
                moves.add(Move(y, x, y, x - offset))
            } else {
                while (
                    (x - offset >= 0) &&
                    (board[y][x - offset] == 0)
                ) {
                    moves.add(Move(y, x, y, x - offset))
                    if (
                        (x - offset != 0) && (
                                (isWhitePiece(piece) && isBlackPiece(board[y][x - offset - 1])) ||
                                        (isBlackPiece(piece) && isWhitePiece(board[y][x - offset - 1]))
                                )
                    ) {
                        moves.add(Move(y, x, y, x - offset - 1))
                        return moves
                    }
                    offset++
                }
            }
        }
        return moves
    }

    /**
     * Mirror of slideUp along the row toward column 7, with x + offset != 7 guarding the
     * look-ahead.
     */
    fun slideRight(y: Int, x: Int): ArrayList<Move> {
        val moves = ArrayList<Move>()
        var offset = 1
        val piece = board[y][x]
        if (x + offset <= 7) {
            if (isWhitePiece(piece) && isBlackPiece(board[y][x + offset]) ||
                isBlackPiece(piece) && isWhitePiece(board[y][x + offset])
            ) {
                moves.add(Move(y, x, y, x + offset))
            } else {
                while (
                    (x + offset <= 7) &&
                    (board[y][x + offset] == 0)
                ) {
                    moves.add(Move(y, x, y, x + offset))
                    if (
                        (x + offset != 7) && (
                                (isWhitePiece(piece) && isBlackPiece(board[y][x + offset + 1])) ||
                                        (isBlackPiece(piece) && isWhitePiece(board[y][x + offset + 1]))
                                )
                    ) {
                        moves.add(Move(y, x, y, x + offset + 1))
                        return moves
                    }
                    offset++
                }
            }
        }
        return moves
    }

    /**
     * Diagonal walk in which both coordinates change by offset, so both bounds are tested at every
     * step. Example: from (7,2) on an empty diagonal it adds (6,3), (5,4), (4,5), (3,6) and (2,7).
     * There the look-ahead is skipped because x + offset is 7, and the loop ends at x + offset =
     * 8.
     */
    fun slideUpRight(y: Int, x: Int): ArrayList<Move> {
        val moves = ArrayList<Move>()
        var offset = 1
        val piece = board[y][x]
        if (y - offset >= 0 && x + offset <= 7) {
            if (isWhitePiece(piece) && isBlackPiece(board[y - offset][x + offset]) ||
                isBlackPiece(piece) && isWhitePiece(board[y - offset][x + offset])
            ) {
                moves.add(Move(y, x, y - offset, x + offset))
            } else {
                while (
                    (y - offset >= 0) && (x + offset <= 7) &&
                    (board[y - offset][x + offset] == 0)
                ) {
                    moves.add(Move(y, x, y - offset, x + offset))
                    if (
                        (y - offset != 0) && (x + offset != 7) && (
                                (isWhitePiece(piece) && isBlackPiece(board[y - offset - 1][x + offset + 1])) ||
                                        (isBlackPiece(piece) && isWhitePiece(board[y - offset - 1][x + offset + 1]))
                                )
                    ) {
                        moves.add(Move(y, x, y - offset - 1, x + offset + 1))
                        return moves
                    }
                    offset++
                }
            }
        }
        return moves
    }

    /**
     * Diagonal toward row 0 and column 0. The look-ahead needs both y - offset and x - offset to
     * be nonzero.
     */
    fun slideUpLeft(y: Int, x: Int): ArrayList<Move> {
        val moves = ArrayList<Move>()
        var offset = 1
        val piece = board[y][x]
        if (y - offset >= 0 && x - offset >= 0) {
            if (isWhitePiece(piece) && isBlackPiece(board[y - offset][x - offset]) ||
                isBlackPiece(piece) && isWhitePiece(board[y - offset][x - offset])
            ) {
                moves.add(Move(y, x, y - offset, x - offset))
            } else {
                while (
                    (y - offset >= 0) && (x - offset >= 0) &&
                    (board[y - offset][x - offset] == 0)
                ) {
                    moves.add(Move(y, x, y - offset, x - offset))
                    if (
                        (y - offset != 0) && (x - offset != 0) && (
                                (isWhitePiece(piece) && isBlackPiece(board[y - offset - 1][x - offset - 1])) ||
                                        (isBlackPiece(piece) && isWhitePiece(board[y - offset - 1][x - offset - 1]))
                                )
                    ) {
                        moves.add(Move(y, x, y - offset - 1, x - offset - 1))
                        return moves
                    }
                    offset++
                }
            }
        }
        return moves
    }

    /**
     * Diagonal toward row 7 and column 7. The look-ahead needs both coordinates below 7.
     */
    fun slideDownRight(y: Int, x: Int): ArrayList<Move> {
        val moves = ArrayList<Move>()
        var offset = 1
        val piece = board[y][x]
        if (y + offset <= 7 && x + offset <= 7) {
            if (isWhitePiece(piece) && isBlackPiece(board[y + offset][x + offset]) ||
                isBlackPiece(piece) && isWhitePiece(board[y + offset][x + offset])
            ) {
                moves.add(Move(y, x, y + offset, x + offset))
            } else {
                while (
                    (y + offset <= 7) && (x + offset <= 7) &&
                    (board[y + offset][x + offset] == 0)
                ) {
                    moves.add(Move(y, x, y + offset, x + offset))
                    if (
                        (y + offset != 7) && (x + offset != 7) && (
                                (isWhitePiece(piece) && isBlackPiece(board[y + offset + 1][x + offset + 1])) ||
                                        (isBlackPiece(piece) && isWhitePiece(board[y + offset + 1][x + offset + 1]))
                                )
                    ) {
                        moves.add(Move(y, x, y + offset + 1, x + offset + 1))
                        return moves
                    }
                    offset++
                }
            }
        }
        return moves
    }

    /**
     * Diagonal toward row 7 and column 0. The look-ahead needs y + offset below 7 and x - offset
     * above 0.
     */
    fun slideDownLeft(y: Int, x: Int): ArrayList<Move> {
        val moves = ArrayList<Move>()
        var offset = 1
        val piece = board[y][x]
        if (y + offset <= 7 && x - offset >= 0) {
            if (isWhitePiece(piece) && isBlackPiece(board[y + offset][x - offset]) ||
                isBlackPiece(piece) && isWhitePiece(board[y + offset][x - offset])
            ) {
                moves.add(Move(y, x, y + offset, x - offset))
            } else {
                while (
                    (y + offset <= 7) && (x - offset >= 0) &&
                    (board[y + offset][x - offset] == 0)
                ) {
                    moves.add(Move(y, x, y + offset, x - offset))
                    if (
                        (y + offset != 7) && (x - offset != 0) && (
                                (isWhitePiece(piece) && isBlackPiece(board[y + offset + 1][x - offset - 1])) ||
                                        (isBlackPiece(piece) && isWhitePiece(board[y + offset + 1][x - offset - 1]))
                                )
                    ) {
                        moves.add(Move(y, x, y + offset + 1, x - offset - 1))
                        return moves
                    }
                    offset++
                }
            }
        }
        return moves
    }

    /**
     * Only the rows of latestMove are compared. A knight move also changes the row by 2, which is
     * why updateMoves also checks isPawn before treating this as a pawn's double step.
     */
    fun isLastMoveDoubleStep(): Boolean {
        return (latestMove.toY - latestMove.fromY).absoluteValue == 2
    }


    /**
     * Holds the square of the king found attacked in the last updateMoves. If both kings are
     * attacked, it holds whichever was found later in the row-by-row scan.
     */
    private var checkedKingSquare: Pair<Int, Int>? = null

    /**
     * Every pseudo-move from generateMoves stays in its side's list. Its isValid then tells
     * whether the mover's own king is safe afterwards, so callers must filter on isValid. Check
     * detection reads the current grid before any move is played: a move whose destination holds
     * the enemy king means that king is attacked. Castling and en passant are appended last,
     * because their safety tests read the finished move lists and the check flags.
     */
    fun updateMoves() {
        //Denna metod genererar brädets alla drag och delar upp dem i vita och svarta drag
        whiteMoves.clear()
        blackMoves.clear()

        // Reset check status and the square of the checked king
        whiteInCheck = false
        blackInCheck = false
        checkedKingSquare = null

        // Generate moves for each piece and check validity
        for (y in 0 until boardSize) {
            for (x in 0 until boardSize) {
                val piece = board[y][x]
                if (isWhitePiece(piece)) {
                    val moves = generateMoves(y, x)
                    for (move in moves) {
                        val newBoard = copy()
                        // A fresh copy is made per move because isKingSafeAfter plays the move
                        // straight into the board it receives.
                        move.isValid = isKingSafeAfter(newBoard, move, true)
                        whiteMoves.add(move)

                        if (!blackInCheck) {
                            // board still holds the position before this move, so a destination
                            // code of 24 means the black king is attacked from here.
                            if (board[move.toY][move.toX] == 24) {
                                blackInCheck = true
                                checkedKingSquare = Pair(move.toY, move.toX)
                            }
                        }
                    }
                } else if (isBlackPiece(piece)) {
                    val moves = generateMoves(y, x)
                    for (move in moves) {
                        val newBoard = copy()
                        move.isValid = isKingSafeAfter(newBoard, move, false)
                        blackMoves.add(move)

                        if (!whiteInCheck) {
                            if (board[move.toY][move.toX] == 14) {
                                whiteInCheck = true
                                checkedKingSquare = Pair(move.toY, move.toX)
                            }
                        }
                    }
                }
            }
        }

        // White Castle Left
        if (!whiteInCheck && !whiteLeftRookMoved && !whiteKingMoved && board[7][4] == 14 &&
            board[7][1] == 0 && board[7][2] == 0 && board[7][3] == 0 &&
            board[7][0] == 10
        ) {
            // Any black move ending on d1 or c1 (columns 3 and 2 of row 7) blocks long castling,
            // whether or not that move was flagged isValid; b1 is only passed by the rook. A black
            // pawn on row 6 attacks those squares too, though it lists only captures of pieces.
            val isCastlePathSafe = blackMoves.none { it.toY == 7 && (it.toX == 3 || it.toX == 2) } &&
                    (1..4).none { board[6][it] == 2 }
            if (isCastlePathSafe) {
                // The castle is stored as the king's move from column 4 to column 2.
                // applySpecialMove relocates the rook when this move is played.
                whiteMoves.add(Move(7, 4, 7, 2)) // O-O-O
            }
        }

        // White Castle Right
        if (!whiteInCheck && !whiteRightRookMoved && !whiteKingMoved && board[7][4] == 14 &&
            board[7][5] == 0 && board[7][7] == 10 && board[7][6] == 0
        ) {
            // Any black move ending on f1 or g1 (columns 5 and 6 of row 7) blocks short castling.
            // A black pawn on row 6, columns 4 to 7, is also treated as covering the path. The
            // king's own square is covered by the whiteInCheck test above.
            val isCastlePathSafe = blackMoves.none { it.toY == 7 && (it.toX == 5 || it.toX == 6) } &&
                    (4..7).none { board[6][it] == 2 }
            if (isCastlePathSafe) {
                // Stored as the king moving from column 4 to column 6. applySpecialMove moves the
                // rook from column 7 to column 5 when this move is played.
                whiteMoves.add(Move(7, 4, 7, 6)) // O-O
            }
        }

        // Black Castle Right
        if (!blackInCheck && !blackKingMoved && !blackRightRookMoved && board[0][4] == 24 &&
            board[0][5] == 0 && board[0][7] == 20 && board[0][6] == 0
        ) {
            // Mirror of white's short castle on row 0. It uses whiteMoves, which the scan above
            // has already filled, and white pawns (code 1) on row 1.
            val isCastlePathSafe = whiteMoves.none { it.toY == 0 && (it.toX == 5 || it.toX == 6) } &&
                    (4..7).none { board[1][it] == 1 }
            if (isCastlePathSafe) {
                blackMoves.add(Move(0, 4, 0, 6)) // O-O
            }
        }

        // Black Castle Left
        if (!blackInCheck && !blackLeftRookMoved && !blackKingMoved && board[0][4] == 24 &&
            board[0][3] == 0 && board[0][1] == 0 && board[0][2] == 0 &&
            board[0][0] == 20
        ) {
            // Mirror of white's long castle on row 0. It checks c8 and d8 against whiteMoves and
            // white pawns on row 1, columns 1 to 4.
            val isCastlePathSafe = whiteMoves.none { it.toY == 0 && (it.toX == 3 || it.toX == 2) } &&
                    (1..4).none { board[1][it] == 1 }
            if (isCastlePathSafe) {
                blackMoves.add(Move(0, 4, 0, 2)) // O-O-O
            }
        }

        // En Passant
        val lastMove = latestMove
        val lastPiece = board[lastMove.toY][lastMove.toX]
        if (isPawn(lastPiece) && isLastMoveDoubleStep()) {
            if (isWhitePiece(lastPiece)) {
                // Black pawn can capture white pawn en passant
                if (lastMove.toX > 0 && board[lastMove.toY][lastMove.toX - 1] == 2) {
                    // Example: after a white pawn moves from (6,3) to (4,3), a black pawn at (4,2)
                    // gets Move(4, 2, 5, 3), landing one row below, in black's direction.
                    val enPassantMove = Move(lastMove.toY, lastMove.toX - 1, lastMove.toY + 1, lastMove.toX)
                    // leavesKingSafe plays the move on a copy with full bookkeeping, and
                    // applySpecialMove takes the captured pawn off that copy first.
                    if (leavesKingSafe(enPassantMove)) {
                        blackMoves.add(enPassantMove)
                    }
                }
                if (lastMove.toX < boardSize - 1 && board[lastMove.toY][lastMove.toX + 1] == 2) {
                    val enPassantMove = Move(lastMove.toY, lastMove.toX + 1, lastMove.toY + 1, lastMove.toX)
                    if (leavesKingSafe(enPassantMove)) {
                        blackMoves.add(enPassantMove)
                    }
                }
            } else {
                // White pawn can capture black pawn en passant
                if (lastMove.toX > 0 && board[lastMove.toY][lastMove.toX - 1] == 1) {
                    // Example: after a black pawn moves from (1,4) to (3,4), a white pawn at (3,3)
                    // gets Move(3, 3, 2, 4), landing one row above, in white's direction.
                    val enPassantMove = Move(lastMove.toY, lastMove.toX - 1, lastMove.toY - 1, lastMove.toX)
                    if (leavesKingSafe(enPassantMove)) {
                        whiteMoves.add(enPassantMove)
                    }
                }
                if (lastMove.toX < boardSize - 1 && board[lastMove.toY][lastMove.toX + 1] == 1) {
                    val enPassantMove = Move(lastMove.toY, lastMove.toX + 1, lastMove.toY - 1, lastMove.toX)
                    if (leavesKingSafe(enPassantMove)) {
                        whiteMoves.add(enPassantMove)
                    }
                }
            }
        }
    }

    /**
     * Writes black pawns on row 1, white pawns on row 6 and both back ranks. Rows 2 to 5 are not
     * written. updateMoves runs last so the move lists are ready before the first move.
     */
    fun reset() {
        for (y in 0 until boardSize) {
            for (x in 0 until boardSize) {
                if (y == 1) {
                    board[y][x] = 2
                } else if (y == boardSize - 2) {
                    board[y][x] = 1
                }
                setPiece(7, 0, 10)
                setPiece(7, 1, 11)
                setPiece(7, 2, 12)
                setPiece(7, 3, 13)
                setPiece(7, 4, 14)
                setPiece(7, 5, 12)
                setPiece(7, 6, 11)
                setPiece(7, 7, 10)
                setPiece(0, 0, 20)
                setPiece(0, 1, 21)
                setPiece(0, 2, 22)
                setPiece(0, 3, 23)
                setPiece(0, 4, 24)
                setPiece(0, 5, 22)
                setPiece(0, 6, 21)
                setPiece(0, 7, 20)
            }
        }
        updateMoves()
    }

    /**
     * Checks the eight neighbours and adds each one in the grid that is not held by the king's own
     * colour, so empty and enemy squares both count. Whether the target square is attacked is left
     * to isKingSafeAfter through isValid. Castling is added separately in updateMoves. If (y,x) is
     * empty, no colour test passes and the list is empty.
     */
    fun kingMoves(y: Int, x: Int): ArrayList<Move> {
        val moves = ArrayList<Move>()
        if (y > 0 && (isBlackPiece(board[y][x]) && !isBlackPiece(board[y - 1][x]) ||
                    isWhitePiece(board[y][x]) && !isWhitePiece(board[y - 1][x]))
        ) {
            moves.add(Move(y, x, y - 1, x))
        }
        if (y < 7 && (isBlackPiece(board[y][x]) && !isBlackPiece(board[y + 1][x]) ||
                    isWhitePiece(board[y][x]) && !isWhitePiece(board[y + 1][x]))
        ) {
            moves.add(Move(y, x, y + 1, x))
        }
        if (x > 0 && (isBlackPiece(board[y][x]) && !isBlackPiece(board[y][x - 1]) ||
                    isWhitePiece(board[y][x]) && !isWhitePiece(board[y][x - 1]))
        ) {
            moves.add(Move(y, x, y, x - 1))
        }
        if (x < 7 && (isBlackPiece(board[y][x]) && !isBlackPiece(board[y][x + 1]) ||
                    isWhitePiece(board[y][x]) && !isWhitePiece(board[y][x + 1]))
        ) {
            moves.add(Move(y, x, y, x + 1))
        }
        if (y > 0 && x > 0 && (isBlackPiece(board[y][x]) && !isBlackPiece(board[y - 1][x - 1]) ||
                    isWhitePiece(board[y][x]) && !isWhitePiece(board[y - 1][x - 1]))
        ) {
            moves.add(Move(y, x, y - 1, x - 1))
        }
        if (y > 0 && x < 7 && (isBlackPiece(board[y][x]) && !isBlackPiece(board[y - 1][x + 1]) ||
                    isWhitePiece(board[y][x]) && !isWhitePiece(board[y - 1][x + 1]))
        ) {
            moves.add(Move(y, x, y - 1, x + 1))
        }
        if (y < 7 && x < 7 && (isBlackPiece(board[y][x]) && !isBlackPiece(board[y + 1][x + 1]) ||
                    isWhitePiece(board[y][x]) && !isWhitePiece(board[y + 1][x + 1]))
        ) {
            moves.add(Move(y, x, y + 1, x + 1))
        }
        if (y < 7 && x > 0 && (isBlackPiece(board[y][x]) && !isBlackPiece(board[y + 1][x - 1]) ||
                    isWhitePiece(board[y][x]) && !isWhitePiece(board[y + 1][x - 1]))
        ) {
            moves.add(Move(y, x, y + 1, x - 1))
        }
        return moves
    }

    /**
     * Dispatches on the piece code and returns pseudo-moves without king-safety, castling or en
     * passant. The pawn branch calls both colours' predicates, and each predicate tests the pawn's
     * colour, so only one direction passes. Example: a white pawn at (6,4) with (5,4) and (4,4)
     * empty yields (5,4) and (4,4). Pawn moves onto the far row are listed as plain moves, and
     * applyMove handles the promotion.
     */
    fun generateMoves(y: Int, x: Int): ArrayList<Move> {
        val moves = ArrayList<Move>()
        val piece = board[y][x]
        if (piece == 1 || piece == 2) {
            // Pawn
            if (canBlackPawnCaptureRight(y, x)) {
                moves.add(Move(y, x, y + 1, x + 1))
            }
            if (canWhitePawnCaptureLeft(y, x)) {
                moves.add(Move(y, x, y - 1, x - 1))
            }
            if (canWhitePawnCaptureRight(y, x)) {
                moves.add(Move(y, x, y - 1, x + 1))
            }
            if (canBlackPawnCaptureLeft(y, x)) {
                moves.add(Move(y, x, y + 1, x - 1))
            }
            if (canWhitePawnStep(y, x)) {
                moves.add(Move(y, x, y - 1, x))
            }
            if (canBlackPawnStep(y, x)) {
                moves.add(Move(y, x, y + 1, x))
            }
            if (canWhitePawnDoubleStep(y, x)) {
                moves.add(Move(y, x, y - 2, x))
            }
            if (canBlackPawnDoubleStep(y, x)) {
                moves.add(Move(y, x, y + 2, x))
            }
        } else if (piece == 11 || piece == 21) {
            // Knight
            if (canKnightMoveUpLeft(y, x)) {
                moves.add(Move(y, x, y - 2, x - 1))
            }
            if (canKnightMoveUpRight(y, x)) {
                moves.add(Move(y, x, y - 2, x + 1))
            }
            if (canKnightMoveDownLeft(y, x)) {
                moves.add(Move(y, x, y + 2, x - 1))
            }
            if (canKnightMoveDownRight(y, x)) {
                moves.add(Move(y, x, y + 2, x + 1))
            }
            if (canKnightMoveRightUp(y, x)) {
                moves.add(Move(y, x, y - 1, x + 2))
            }
            if (canKnightMoveRightDown(y, x)) {
                moves.add(Move(y, x, y + 1, x + 2))
            }
            if (canKnightMoveLeftUp(y, x)) {
                moves.add(Move(y, x, y - 1, x - 2))
            }
            if (canKnightMoveLeftDown(y, x)) {
                moves.add(Move(y, x, y + 1, x - 2))
            }
        } else if (piece == 10 || piece == 20) {
            // Rook
            moves.addAll(slideDown(y, x))
            moves.addAll(slideUp(y, x))
            moves.addAll(slideLeft(y, x))
            moves.addAll(slideRight(y, x))
        } else if (piece == 12 || piece == 22) {
            // Bishop
            moves.addAll(slideUpRight(y, x))
            moves.addAll(slideUpLeft(y, x))
            moves.addAll(slideDownLeft(y, x))
            moves.addAll(slideDownRight(y, x))
        } else if (piece == 13 || piece == 23) {
            // Queen
            moves.addAll(slideUpRight(y, x))
            moves.addAll(slideUpLeft(y, x))
            moves.addAll(slideDownLeft(y, x))
            moves.addAll(slideDownRight(y, x))
            moves.addAll(slideDown(y, x))
            moves.addAll(slideUp(y, x))
            moves.addAll(slideLeft(y, x))
            moves.addAll(slideRight(y, x))
        } else if (piece == 14 || piece == 24) {
            // King
            moves.addAll(kingMoves(y, x))
        }
        return moves
    }

    /**
     * Returns true exactly when x + y is odd. For example, (0,0) gives false and (0,1) gives true.
     */
    fun isLightSquare(y: Int, x: Int): Boolean {
        if (x % 2 == 0) {
            return y % 2 != 0
        }
        return y % 2 == 0
    }

    /**
     * Plays a move without checking it against the move lists. Castling rooks and en passant
     * captures come only from applySpecialMove, called beforehand. A capture is counted and clears
     * both histories before the target square is overwritten. A white pawn reaching row 0 or a
     * black pawn reaching row 7 gets promotionPiece on its square when one is given. With simulate
     * true, only the grid, counts, histories and promotion counters change. latestMove, the move
     * lists and the result are left alone.
     */
    fun applyMove(move: Move, simulate: Boolean = false, promotionPiece: Int? = null) {
        val fromY = move.fromY
        val fromX = move.fromX
        val toY = move.toY
        val toX = move.toX
        val piece = board[fromY][fromX]
        val captured: Boolean
        if (!isWhitePiece(board[toY][toX]) && !isBlackPiece(board[toY][toX])) {
            captured = false
        } else {
            decreasePieceCount(board[toY][toX])
            blackHistory.clear()
            whiteHistory.clear()
            captured = true
        }
        board[fromY][fromX] = 0
        if (toY == 0 && piece == 1) {
            if (promotionPiece != null) {
                board[toY][toX] = promotionPiece
            }
            whitePromotions++
        } else if (toY == 7 && piece == 2) {
            if (promotionPiece != null) {
                board[toY][toX] = promotionPiece
            }
            blackPromotions++
        } else {
            board[toY][toX] = piece
        }
        if (!simulate) {
            latestMove = move
            // This must precede the draw and winner checks, which read the fresh move lists and
            // check flags. Passing the moving piece makes those checks look at the opponent's
            // replies.
            updateMoves()
            if (!captured) {
                addToHistory(move, piece)
                checkForRepetition()
            }
            checkForDraw(piece)
            checkForWinner(piece)
        }
    }

    /**
     * Matches the move by its four coordinates against blackMoves. isValid is not consulted.
     */
    fun isLegalMove(move: Move): Boolean {
        return blackMoves.any {
            it.fromY == move.fromY && it.fromX == move.fromX &&
                    it.toY == move.toY && it.toX == move.toX
        }
    }

    /**
     * Works on a copy: applySpecialMove and then a full, non-simulated applyMove. The copy's
     * updateMoves thus recomputes its check flags, and the mover's own flag decides the answer.
     * The draw and winner checks that this runs affect only the copy. If the from-square is empty,
     * neither branch runs and the result is true.
     */
    fun leavesKingSafe(move: Move): Boolean {
        if (isWhitePiece(board[move.fromY][move.fromX])) {
            val newBoard = copy()
            newBoard.applySpecialMove(move)
            newBoard.applyMove(move)
            if (newBoard.whiteInCheck) {
                return false
            }
        } else if (isBlackPiece(board[move.fromY][move.fromX])) {
            val newBoard = copy()
            newBoard.applySpecialMove(move)
            newBoard.applyMove(move)
            if (newBoard.blackInCheck) {
                return false
            }
        }
        return true
    }

    /**
     * Each pawn predicate tests the pawn's own colour, so a pawn of the other colour never passes.
     * Captures require an enemy piece on the diagonal. En passant is added in updateMoves.
     */
    fun canWhitePawnCaptureLeft(y: Int, x: Int): Boolean {
        return x > 0 && y > 0 && isWhitePiece(board[y][x]) && isBlackPiece(board[y - 1][x - 1])
    }

    fun canWhitePawnCaptureRight(y: Int, x: Int): Boolean {
        return x < boardSize - 1 && y > 0 && isWhitePiece(board[y][x]) && isBlackPiece(board[y - 1][x + 1])
    }

    fun canBlackPawnCaptureRight(y: Int, x: Int): Boolean {
        return x < boardSize - 1 && y < boardSize - 1 && isBlackPiece(board[y][x]) && isWhitePiece(board[y + 1][x + 1])
    }

    fun canBlackPawnCaptureLeft(y: Int, x: Int): Boolean {
        return x > 0 && y < boardSize - 1 && isBlackPiece(board[y][x]) && isWhitePiece(board[y + 1][x - 1])
    }

    fun canWhitePawnStep(y: Int, x: Int): Boolean {
        return y > 0 && isWhitePiece(board[y][x]) && board[y - 1][x] == 0
    }

    fun canBlackPawnStep(y: Int, x: Int): Boolean {
        return y < boardSize - 1 && isBlackPiece(board[y][x]) && board[y + 1][x] == 0
    }

    /**
     * A double step is only possible from the start row (6 for white, 1 for black), and both
     * squares ahead must be empty.
     */
    fun canWhitePawnDoubleStep(y: Int, x: Int): Boolean {
        return y == 6 && isWhitePiece(board[y][x]) && board[y - 1][x] == 0 && board[y - 2][x] == 0
    }

    fun canBlackPawnDoubleStep(y: Int, x: Int): Boolean {
        return y == 1 && isBlackPiece(board[y][x]) && board[y + 1][x] == 0 && board[y + 2][x] == 0
    }

    /**
     * The guard y > 1 keeps y - 2 on the grid. The landing square may be empty or hold an enemy.
     * Example: a knight at (7,1) can reach (5,0) here, but canKnightMoveLeftUp fails for it
     * because x > 1 is false.
     */
    fun canKnightMoveUpLeft(y: Int, x: Int): Boolean {
        return y > 1 && x > 0 && (isWhitePiece(board[y][x]) && !isWhitePiece(board[y - 2][x - 1]) ||
                isBlackPiece(board[y][x]) && !isBlackPiece(board[y - 2][x - 1]))
    }

    fun canKnightMoveUpRight(y: Int, x: Int): Boolean {
        return y > 1 && x < boardSize - 1 && (isWhitePiece(board[y][x]) && !isWhitePiece(board[y - 2][x + 1]) ||
                isBlackPiece(board[y][x]) && !isBlackPiece(board[y - 2][x + 1]))
    }

    /**
     * The guard y < 6 keeps y + 2 at most 7.
     */
    fun canKnightMoveDownLeft(y: Int, x: Int): Boolean {
        return y < 6 && x > 0 && (isWhitePiece(board[y][x]) && !isWhitePiece(board[y + 2][x - 1]) ||
                isBlackPiece(board[y][x]) && !isBlackPiece(board[y + 2][x - 1]))
    }

    fun canKnightMoveDownRight(y: Int, x: Int): Boolean {
        return y < 6 && x < boardSize - 1 && (isWhitePiece(board[y][x]) && !isWhitePiece(board[y + 2][x + 1]) ||
                isBlackPiece(board[y][x]) && !isBlackPiece(board[y + 2][x + 1]))
    }

    /**
     * Sideways jumps move two columns and one row, so the guards are x > 1 or x < 6 for the
     * columns, with y < 7 or y > 0 for the row.
     */
    fun canKnightMoveLeftDown(y: Int, x: Int): Boolean {
        return y < 7 && x > 1 && (isWhitePiece(board[y][x]) && !isWhitePiece(board[y + 1][x - 2]) ||
                isBlackPiece(board[y][x]) && !isBlackPiece(board[y + 1][x - 2]))
    }

    fun canKnightMoveLeftUp(y: Int, x: Int): Boolean {
        return y > 0 && x > 1 && (isWhitePiece(board[y][x]) && !isWhitePiece(board[y - 1][x - 2]) ||
                isBlackPiece(board[y][x]) && !isBlackPiece(board[y - 1][x - 2]))
    }

    fun canKnightMoveRightDown(y: Int, x: Int): Boolean {
        return y < 7 && x < 6 && (isWhitePiece(board[y][x]) && !isWhitePiece(board[y + 1][x + 2]) ||
                isBlackPiece(board[y][x]) && !isBlackPiece(board[y + 1][x + 2]))
    }

    fun canKnightMoveRightUp(y: Int, x: Int): Boolean {
        return y > 0 && x < 6 && (isWhitePiece(board[y][x]) && !isWhitePiece(board[y - 1][x + 2]) ||
                isBlackPiece(board[y][x]) && !isBlackPiece(board[y - 1][x + 2]))
    }

    /**
     * Any code that is not white counts as black, so callers pass only the code of an occupied
     * square.
     */
    fun decreasePieceCount(piece: Int) {
        if (isWhitePiece(piece)) {
            whitePieceCount--
        } else {
            blackPieceCount--
        }
    }

    /**
     * Deep-copies the grid only. The copy shares the latestMove reference and starts with empty
     * move lists and default flags, as the secondary constructor gives.
     */
    fun copy(): ChessBoard {
        val newBoard = Array(boardSize) { Array(boardSize) { 0 } }
        for (y in 0 until boardSize) {
            for (x in 0 until boardSize) {
                newBoard[y][x] = board[y][x]
            }
        }
        return ChessBoard(whitePieceCount, blackPieceCount, newBoard, latestMove, checkedKingSquare)
    }

    /**
     * Returns an independent 8x8 copy, unlike board, which is the live array.
     */
    fun copyBoard(): Array<Array<Int>> {
        val newBoard = Array(8) { Array(8) { 0 } }
        for (y in 0 until 8) {
            for (x in 0 until 8) {
                newBoard[y][x] = board[y][x]
            }
        }
        return newBoard
    }

    // The side that did not just move has no valid move left: the mover wins
    fun checkForWinner(piece: Int) {
        if (result == null) {
            if (isBlackPiece(piece)) {
                if (whiteMoves.none { it.isValid }) {
                    result = Winner.PLAYER2
                    return
                }
            }
            if (isWhitePiece(piece)) {
                if (blackMoves.none { it.isValid }) {
                    result = Winner.PLAYER1
                }
            }
        }
    }

    // Stalemate, or only the two kings left
    fun checkForDraw(piece: Int) {
        // Example: with whitePieceCount 1 and blackPieceCount 1 and neither side in check, the
        // result becomes DRAW.
        if (!whiteInCheck && !blackInCheck) {
            val noMovesLeft = (isWhitePiece(piece) && blackMoves.none { it.isValid }) ||
                    (isBlackPiece(piece) && whiteMoves.none { it.isValid })
            if (noMovesLeft || (whitePieceCount == 1 && blackPieceCount == 1)) {
                result = Winner.DRAW
            }
        }
    }

    // Both sides moving back and forth between the same two squares is a draw
    fun checkForRepetition() {
        // Needs six entries, newest first. Entries 0, 2 and 4 must share a destination, and
        // entries 1, 3 and 5 must share another. Only destinations are compared, not origins.
        // Example: destinations (7,6), (5,5), (7,6), (5,5), (7,6), (5,5).
        val whiteRepeated = if (whiteHistory.size > 5) {
            val toX = whiteHistory[0].toX
            val toY = whiteHistory[0].toY
            val toX1 = whiteHistory[1].toX
            val toY1 = whiteHistory[1].toY
            whiteHistory[2].toX == toX && whiteHistory[4].toX == toX && whiteHistory[2].toY == toY &&
                    whiteHistory[4].toY == toY && whiteHistory[3].toX == toX1 && whiteHistory[5].toX == toX1 &&
                    whiteHistory[3].toY == toY1 && whiteHistory[5].toY == toY1
        } else {
            false
        }
        val blackRepeated = if (blackHistory.size > 5) {
            val toX = blackHistory[0].toX
            val toY = blackHistory[0].toY
            val toX1 = blackHistory[1].toX
            val toY1 = blackHistory[1].toY
            blackHistory[2].toX == toX && blackHistory[4].toX == toX && blackHistory[2].toY == toY &&
                    blackHistory[4].toY == toY && blackHistory[3].toX == toX1 && blackHistory[5].toX == toX1 &&
                    blackHistory[3].toY == toY1 && blackHistory[5].toY == toY1
        } else {
            false
        }
        // Both sides must show the pattern at the same time for the draw.
        if (whiteRepeated && blackRepeated) {
            result = Winner.DRAW
        }
    }

    /**
     * Inserts at the front, then drops index 6, keeping the newest six moves.
     */
    fun addToHistory(move: Move, piece: Int) {
        if (isWhitePiece(piece)) {
            whiteHistory.add(0, move)
            if (whiteHistory.size > 6) {
                whiteHistory.removeAt(6)
            }
        } else {
            blackHistory.add(0, move)
            if (blackHistory.size > 6) {
                blackHistory.removeAt(6)
            }
        }
    }

    // Plays the move on the given board and checks that no opposing piece can then reach the mover's king
    fun isKingSafeAfter(state: ChessBoard, move: Move, white: Boolean): Boolean {
        // Plays the move straight into state, so callers pass a copy. It moves only the piece
        // itself: no castling rook, no en passant removal, no promotion. It then scans every
        // opposing piece's generateMoves for a move landing on the mover's king code. If that code
        // is absent from the grid, nothing matches and the result is true.
        val fromY = move.fromY
        val fromX = move.fromX
        val toY = move.toY
        val toX = move.toX
        val piece = state.board[fromY][fromX]
        state.board[fromY][fromX] = 0
        state.board[toY][toX] = piece
        for (y in 0 until boardSize) {
            for (x in 0 until boardSize) {
                if (white && isBlackPiece(state.board[y][x])) {
                    for (opponentMove in state.generateMoves(y, x)) {
                        if (state.board[opponentMove.toY][opponentMove.toX] == 14) {
                            return false
                        }
                    }
                } else if (!white && isWhitePiece(state.board[y][x])) {
                    for (opponentMove in state.generateMoves(y, x)) {
                        if (state.board[opponentMove.toY][opponentMove.toX] == 24) {
                            return false
                        }
                    }
                }
            }
        }
        return true
    }

    // Updates the castling flags, moves the rook when castling and removes a pawn taken en passant
    fun applySpecialMove(move: Move) {
        // At most one rook flag is set per call. A capture landing on a rook's start square does
        // not set a flag here, because only the from-square is checked.
        if (!whiteLeftRookMoved && move.fromY == 7 && move.fromX == 0) {
            whiteLeftRookMoved = true
        } else if (!whiteRightRookMoved && move.fromY == 7 && move.fromX == 7) {
            whiteRightRookMoved = true
        } else if (!blackLeftRookMoved && move.fromY == 0 && move.fromX == 0) {
            blackLeftRookMoved = true
        } else if (!blackRightRookMoved && move.fromY == 0 && move.fromX == 7) {
            blackRightRookMoved = true
        }
        // A king step from column 4 never reaches column 2 or 6, so these pairs match only castle
        // moves. The king code must still be on its from-square, which holds only before
        // applyMove.
        val movingPiece = board[move.fromY][move.fromX]
        if (movingPiece == 24 && move.fromX == 4 && move.toX == 2) {
            setPiece(0, 0, 0)
            setPiece(0, 3, 20)
        } else if (movingPiece == 24 && move.fromX == 4 && move.toX == 6) {
            setPiece(0, 7, 0)
            setPiece(0, 5, 20)
        } else if (movingPiece == 14 && move.fromX == 4 && move.toX == 6) {
            setPiece(7, 7, 0)
            setPiece(7, 5, 10)
        } else if (movingPiece == 14 && move.fromX == 4 && move.toX == 2) {
            setPiece(7, 0, 0)
            setPiece(7, 3, 10)
        } else if (movingPiece == 14) {
            whiteKingMoved = true
        } else if (movingPiece == 24) {
            blackKingMoved = true
        }
        if (isPawn(movingPiece)) {
            if (isWhitePiece(movingPiece)) {
                // For white, the captured pawn sits one row below the landing square (toY + 1).
                // For black it sits one row above (toY - 1).
                // It counts as a capture: the count drops and both histories are cleared.
                if (move.fromX != move.toX && board[move.toY][move.toX] == 0) {
                    decreasePieceCount(board[move.toY + 1][move.toX])
                    whiteHistory.clear()
                    blackHistory.clear()
                    board[move.toY + 1][move.toX] = 0
                }
            } else if (move.fromX != move.toX && board[move.toY][move.toX] == 0) {
                decreasePieceCount(board[move.toY - 1][move.toX])
                whiteHistory.clear()
                blackHistory.clear()
                board[move.toY - 1][move.toX] = 0
            }
        }
    }

    /**
     * styleId chooses between two drawable sets. Codes without a piece, such as 0, map to the
     * transparent colour resource.
     */
    fun getPieceDrawable(piece: Int, styleId: String): Int {
        return when (piece) {
            1 -> if (styleId == "") R.drawable.ic_white_pawn else R.drawable.ic_white_pawn_retro2
            2 -> if (styleId == "") R.drawable.ic_black_pawn else R.drawable.ic_black_pawn_retro2
            10 -> if (styleId == "") R.drawable.ic_white_tower else R.drawable.ic_white_tower_retro2
            11 -> if (styleId == "") R.drawable.ic_white_horse else R.drawable.ic_white_horse_retro2
            12 -> if (styleId == "") R.drawable.ic_white_runner else R.drawable.ic_white_runner_retro2
            13 -> if (styleId == "") R.drawable.ic_white_queen else R.drawable.ic_white_queen_retro2
            14 -> if (styleId == "") R.drawable.ic_white_king else R.drawable.ic_white_king_retro
            20 -> if (styleId == "") R.drawable.ic_black_tower else R.drawable.ic_black_tower_retro2
            21 -> if (styleId == "") R.drawable.ic_black_horse else R.drawable.ic_black_horse_retro2
            22 -> if (styleId == "") R.drawable.ic_black_runner else R.drawable.ic_black_runner_retro2
            23 -> if (styleId == "") R.drawable.ic_black_queen else R.drawable.ic_black_queen_retro2
            24 -> if (styleId == "") R.drawable.ic_black_king else R.drawable.ic_black_king_retro
            else -> R.color.transparent
        }
    }

    /**
     * Writes straight into the live grid, with no bounds or code check.
     */
    fun setPiece(y: Int, x: Int, piece: Int) {
        board[y][x] = piece
    }

    /**
     * Returns the first match in row-major order, or Pair(0, 0) when the king code is absent.
     */
    fun findKing(white: Boolean): Pair<Int, Int> {
        for (y in 0 until boardSize) {
            for (x in 0 until boardSize) {
                if (white) {
                    if (board[y][x] == 14) {
                        return Pair(y, x)
                    }
                } else if (board[y][x] == 24) {
                    return Pair(y, x)
                }
            }
        }
        return Pair(0, 0)
    }

    fun isPawn(piece: Int): Boolean = piece == 1 || piece == 2

    /**
     * Colour is decided by exact codes, so any other value, including 0, is neither white nor
     * black.
     */
    fun isWhitePiece(piece: Int): Boolean =
        piece == 1 || piece == 10 || piece == 11 || piece == 12 || piece == 13 || piece == 14

    fun isBlackPiece(piece: Int): Boolean =
        piece == 2 || piece == 20 || piece == 21 || piece == 22 || piece == 23 || piece == 24

    fun isBlackRightRookMoved(): Boolean = blackRightRookMoved
    /**
     * Null when no king was found attacked at the last updateMoves.
     */
    fun getCheckedKingSquare(): Pair<Int, Int>? = checkedKingSquare
    fun isWhiteInCheck(): Boolean = whiteInCheck
    fun isBlackLeftRookMoved(): Boolean = blackLeftRookMoved
    fun isBlackInCheck(): Boolean = blackInCheck
    fun getResult(): Winner? = result
}
