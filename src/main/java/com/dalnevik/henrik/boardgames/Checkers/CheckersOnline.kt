/*
 * An online two-player checkers screen on an 8x8 grid. Taps by the local player select a piece and
 * apply one of its legal moves, and the opponent's moves arrive as flat lists of numbers that are
 * replayed one step at a time. Both paths update the BoardState in currentState, slide a floating
 * ImageView from the origin cell to the target cell, then redraw every cell from currentState and
 * call finishMove. finishMove either keeps the same piece selected for a further jump, or records
 * a GameState, checks for a winner and flips the turn. When the turn passes away from this device,
 * it sends the moves batched as four numbers each (from row, from column, to row, to column).
 */
package com.dalnevik.henrik.boardgames.Checkers

import android.os.Bundle
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.dalnevik.henrik.boardgames.ActivityGame
import com.dalnevik.henrik.boardgames.applyRoundedBorder
import com.dalnevik.henrik.boardgames.Helpclasses.BoardSpot
import com.dalnevik.henrik.boardgames.Helpclasses.BottomField
import com.dalnevik.henrik.boardgames.Helpclasses.GameState
import com.dalnevik.henrik.boardgames.Helpclasses.Move
import com.dalnevik.henrik.boardgames.Helpclasses.TopField
import com.dalnevik.henrik.fiveinarow.R

class CheckersOnline : ActivityGame() {
    /**
     * Assigned in setupBoard before the click handler, background provider or move listener can
     * read it; after a move, setBoardState is handed this same object.
     */
    lateinit var currentState: BoardState
    /**
     * Target cell of the last received sequence, given an orange rounded border when
     * shouldHighlightLastMove() allows; applyMove sets that cell's background to null on the
     * user's next move.
     */
    var selectedCell: Pair<Int, Int>? = null

    // Track consecutive jumps
    private var continuingJump = false

    // Selected BoardSpot
    var selection: BoardSpot? = null

    // Necessary colors
    var transparentColor = 0
    /**
     * Both highlightColor and hintColor are loaded from the same greenOpacity color in onCreate.
     */
    var highlightColor = 0
    var hintColor = 0

    // Counter
    private var playerOnePieces = 12
    /**
     * Both counters start at 12 and are read only by isOutOfPieces.
     */
    private var playerTwoPieces = 12

    // List of possible moves
    private var possibleMoves = ArrayList<Move>()

    // List of the pieces that can move
    var movablePieces = ArrayList<Pair<Int, Int>>()

    //Batched moves
    private val pendingPlayerOneMoves = ArrayList<Int>()
    /**
     * Each move adds four ints in the order fromY, fromX, toY, toX, so a double jump leaves eight
     * numbers; flushPendingMoves sends and clears only the list for this device's side.
     */
    private val pendingPlayerTwoMoves = ArrayList<Int>()

    /**
     * Must run before setupBottomField and before onCreate calls currentState.setupBoard(), since
     * it creates the BoardState that everything else reads.
     */
    private fun setupBoard() {
        currentState = BoardState(true)

        // The click handler and background provider are lambdas that read the currentState field
        // each time they are called, so they always see whichever BoardState is current.
        createBoard(
            findViewById<LinearLayout>(R.id.ll_background),
            8,
            8,
            createCellClickHandler(),
            createCellBackgroundProvider(),
            gap = 6,
            rotateForPlayer2 = true
        )

        chatWindow = TextView(this)
    }

    private fun setupBottomField() {
        setOpponent(opponent)
        findViewById<BottomField>(R.id.bottomfield).configureButtons(
            backAction,
            onSettings = { createMenu(showSettings = true).show() },
            onChat = showChatDialog()
        )
    }

    /**
     * Called from finishMove when the turn passes to the opponent, and on a win unless
     * isOutOfPieces(); the other side's list is left untouched.
     */
    private fun flushPendingMoves() {
        if (!isPlayer2()) {
            sendTurn(pendingPlayerOneMoves)
            pendingPlayerOneMoves.clear()
        } else {
            sendTurn(pendingPlayerTwoMoves)
            pendingPlayerTwoMoves.clear()
        }
    }

    /**
     * Paints the targets in possibleMoves with transparentColor as their image but leaves the list
     * itself in place.
     */
    private fun clearSelection() {
        selection?.imgSpot?.setBackgroundColor(transparentColor)
        selection = null
        highlightPossibleMoves(transparentColor)
    }

    fun onTurnEnded(didMove: Boolean) {

    }

    /**
     * Squares for which isPlayableSquare is true get the transparent cell drawable, and all others
     * the white one.
     */
    fun createCellBackgroundProvider():(Int, Int) -> Int {

        val cellProvider: (Int, Int) -> Int = { row, col ->
            if (currentState.isPlayableSquare(row, col)) {
                R.drawable.background_cell_checkers_transparent
            } else {
                R.drawable.background_cell_checkers_white
            }
        }
        return cellProvider
    }

    /**
     * A linear scan that keeps looping after a match; an empty movablePieces list gives false.
     */
    private fun isMovablePiece(row: Int, column: Int): Boolean {
        var isMovable = false
        for (movablePiece in movablePieces) {
            if (movablePiece.first == row && movablePiece.second == column) {
                isMovable = true
            }
        }
        return isMovable
    }

    /**
     * The value goes to setImageResource. Callers pass a drawable id to show the valid-move
     * indicator, or a color value to blank it; cells are addressed as (toY, toX), that is row then
     * column.
     */
    private fun highlightPossibleMoves(value: Int) {
        if (possibleMoves.size > 0) {
            for (move in possibleMoves)
                getCellView(move.toY, move.toX).setImageResource(value)
        }
    }

    /**
     * The returned handler ignores every tap unless isMyTurn(). An empty playable square applies
     * the selected piece's matching legal move, an occupied square selects or cancels, and an
     * unplayable square or a finished game cancels and replays the movable-piece hint.
     */
    fun createCellClickHandler(): (Int, Int) -> Unit {
        val handler: (Int, Int) -> Unit = handler@{ row, col ->
            if (isMyTurn()) {

                //Is the clicked cell playable and is the board accepting input
                if (currentState.isPlayableSquare(row, col) && !isGameOver()) {


                    // 0 is an empty square. If nothing is selected, or no legal move of the
                    // selection lands here, the tap does nothing.
                    if (currentState.board[row][col] == 0) {
                        //Check if the potential move is legal
                        selection?.let { s -> // "s" is the first selected piece
                            for (move in currentState.legalMoves(s.row, s.column)) {
                                if (row == move.toY && col == move.toX) {

                                    selection?.let {
                                        applyMove(move)
                                    }
                                    // Stops at the first legal move whose target matches the
                                    // tapped cell.
                                    return@handler

                                }
                            }
                        }

                    } else {

                        // Is the clicked cell the currently selected one
                        var samePlayer = false
                        // samePlayer ends up true only when the tap hits the piece that is already
                        // selected.
                        selection?.let {
                            samePlayer =
                                it.row == row && it.column == col
                        }

                        //If some pieces are forced to move, only those may be chosen
                        val moveBlockedAndMovable = !(movablePieces.size > 0 && !isMovablePiece(row, col))

                        //Only one piece is movable and it is already selected
                        val uniquePieceForward = movablePieces.size == 1 && samePlayer

                        // The piece belongs to the first player and it is the first player's turn
                        val moveDirForward = isPlayer1Turn() && currentState.isWhitePiece(currentState.board[row][col])

                        // The piece belongs to the second player and it is the second player's turn
                        val moveDirBackwards = !isPlayer1Turn() && currentState.isBlackPiece(currentState.board[row][col])


                        //Check if the user is allowed to change the currently selected cell, this is to prevent accidental selection of other cells
                        if (!uniquePieceForward && (!moveDirForward && !moveDirBackwards || samePlayer || !moveBlockedAndMovable)) {
                            // Cancel path, taken for a piece of the wrong side, a second tap on
                            // the selected piece (unless it is the only forced one) or a piece
                            // outside the forced list. Example: two movable pieces and a re-tap of
                            // the selected one gives samePlayer true and uniquePieceForward false,
                            // so the selection clears.
                            clearSelection()
                            highlightMovablePieces(hintColor, true)
                            onTurnEnded(false)
                        } else {
                            //Select a king
                            if (currentState.board[row][col] == 22 || currentState.board[row][col] == 11) {
                                // selectPieceAt returns true only when the piece has two or more
                                // legal moves. With exactly one move it applies that move at once
                                // and returns false, so the else branch clears the leftover
                                // selection. With none it also returns false.
                                if (selectPieceAt(row, col, false)) {
                                    //Mark new cell
                                    getCellView(row, col)
                                        .setBackgroundColor(highlightColor)

                                    //Clear old cell

                                    selection?.imgSpot?.setBackgroundColor(transparentColor)

                                    selection =
                                        BoardSpot(
                                            row,
                                            col,
                                            getCellView(row, col),
                                            true
                                        )
                                } else {
                                    clearSelection()
                                }
                            } else {
                                //Click the new piece
                                if (selectPieceAt(row, col, false)) {

                                    //Mark new cell
                                    getCellView(row, col)
                                        .setBackgroundColor(highlightColor)

                                    //Clear old cell
                                    selection?.imgSpot?.setBackgroundColor(transparentColor)

                                    selection =
                                        BoardSpot(
                                            row,
                                            col,
                                            getCellView(row, col)
                                        )
                                } else {
                                    clearSelection()
                                }
                            }
                        }
                    }
                } else {
                    // Taps on non-playable squares, or any tap after the game is over.
                    clearSelection()
                    onTurnEnded(false)
                    highlightMovablePieces(hintColor, true)
                }
            }
        }
        return handler
    }


    /**
     * Installed in onCreate through setMoveListener; each list received for the opponent goes to
     * applyMoveList.
     */
    fun createMoveSequenceHandler(): (ArrayList<Long>) -> Unit {

        val handler: (ArrayList<Long>) -> Unit = { p ->
            applyMoveList(p)
        }
        return handler

    }

    /**
     * 11 and 22 are the king codes; getPieceImageResource maps them to the default and black king
     * images.
     */
    fun isKing(piece: Int) = piece == 22 || piece == 11

    /**
     * Reads the list from the front in groups of four (fromY, fromX, toY, toX), the same layout
     * the pending lists send, and removes the consumed numbers, so the caller's list is changed.
     * Example: [5,2,3,4,3,4,1,2] gives moveAmount 2, then Move(5,2,3,4) and Move(3,4,1,2). Numbers
     * beyond a multiple of four are ignored, and an empty list returns early.
     */
    private fun applyMoveList(list: ArrayList<Long>) {

        val newMoveSequence = ArrayList<Move>()

        val moveAmount = list.size / 4

        for (i in 0 until moveAmount) {
            val receivedMove = Move(
                list[0].toInt(),
                list[1].toInt(),
                list[2].toInt(),
                list[3].toInt()
            )
            // One coordinate outside the board drops the whole sequence, including moves already
            // parsed, and nothing is animated.
            if (!isOnBoard(receivedMove)) {
                return
            }
            newMoveSequence.add(receivedMove)
            list.removeAt(0)
            list.removeAt(0)
            list.removeAt(0)
            list.removeAt(0)
        }
        if (newMoveSequence.isEmpty()) {
            return
        }
        // The board state keeps the whole sequence before the animation starts. Each step is
        // applied to the board, once, inside animateMoveSequence.
        currentState.sequence = MoveSequence(newMoveSequence)
        animateMoveSequence(MoveSequence(newMoveSequence))
    }

    /**
     * For an 8x8 board the range is 0..7, and all four coordinates must lie inside it.
     */
    private fun isOnBoard(move: Move): Boolean {
        val range = 0 until getBoardSize()
        return move.fromY in range && move.fromX in range && move.toY in range && move.toX in range
    }

    /*
    Redraws every piece from the given board state.
     */

    private fun setBoardState(b: BoardState) {
        // Callers pass currentState itself after a move, so this mostly acts as a full redraw of
        // all cells; empty codes map to a transparent image.
        currentState = b

        for (row in 0 until getBoardSize()) {
            for (col in 0 until getBoardSize()) {

                getCellView(row, col).setImageResource(
                    getPieceImageResource(b.board[row][col])
                )
            }
        }
    }


    /*
    This function visually highlights the pieces that can move at the beginning of a turn.
    'tint' is the background color and 'fadeInAnimation' toggles an additional fade in animation for each piece.
     */
    private fun highlightMovablePieces(tint: Int, fadeInAnimation: Boolean) {

        for (piece in movablePieces) {
            getCellView(piece.first, piece.second).setBackgroundColor(
                tint
            )
            if (fadeInAnimation) {
                // Alpha goes from 0.4 to 1 over 300 ms, reverses, and repeats twice, giving three
                // passes (in, out, in) of about 900 ms.
                val alphaAnim = AlphaAnimation(0.4F, 1F)
                alphaAnim.duration = 300
                alphaAnim.repeatMode = Animation.REVERSE
                alphaAnim.repeatCount = 2

                getCellView(piece.first, piece.second)
                    .startAnimation(alphaAnim)
            }
        }
    }

    /**
     * Same action the bottom field's back button receives, so both exits behave alike.
     */
    override fun onBackPressed() {
        backAction.invoke()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // All setup below runs only when finishIfNoBundle returns true.
        if (finishIfNoBundle(savedInstanceState)) {

            val beigeColor = ContextCompat.getColor(this, R.color.beige)
            highlightColor = ContextCompat.getColor(this, R.color.greenOpacity)
            hintColor = ContextCompat.getColor(this, R.color.greenOpacity)
            transparentColor = ContextCompat.getColor(this, R.color.transparent)
            val alternativeHintColor = ContextCompat.getColor(this, R.color.orangeOpacity)

            setupBoard()
            setupBottomField()

            // The 50000 ms turn time matches the timer restarted in finishMove.
            findViewById<TopField>(R.id.topfield).startTurnTimer(
                isPlayer1Turn(),
                turnTime = 50000L
            )

            // The player-1 side shows the connecting dialog, while player 2 starts its online turn
            // at once.
            if (!isPlayer2()) {
                showConnectingDialog()
            } else {
                startOnlineTurn()
            }
            // The listener is set before the starting position is placed;
            // currentState.setupBoard() then fills the board and setBoardState draws it.
            setMoveListener(createMoveSequenceHandler())
            currentState.setupBoard()
            setBoardState(currentState)
        }
    }

    /*
    Animates a received sequence of moves one after another and applies each of them to the board.
     */

    private fun animateMoveSequence(moveSequence: MoveSequence) {

        //First move
        val nextMove = moveSequence.moves[0]

        // The cell we are moving from
        val mX = nextMove.fromY
        val mY = nextMove.fromX

        //The target cell we are moving to
        val moveToX = nextMove.toY
        val moveToY = nextMove.toX

        highlightPossibleMoves(transparentColor)
        possibleMoves.clear()

        // Remove highlighting from previous positions

        getCellView(mX, mY).setBackgroundColor(transparentColor)
        // The origin cell is blanked because the floating image stands in for the piece during the
        // slide.
        getCellView(mX, mY).setImageResource(transparentColor)

        getCellView(moveToX, moveToY).setBackgroundColor(transparentColor)

        highlightMovablePieces(transparentColor, false)

        // Read before currentState.applyMove, after which the origin square no longer holds the
        // piece.
        val piece = currentState.board[mX][mY]
        val imageResource = getPieceImageResource(piece)

        //Make move in the board
        currentState.applyMove(nextMove)


        // True only when a piece that was not yet a king lands on row 0 or 7. Example: piece 1
        // moving to row 0 gives true, and king 11 moving to row 7 gives false. It picks the sound
        // and, in finishMove, stops a multi-jump.
        val isKing = (moveToX == 7 || moveToX == 0) && !(isKing(piece))

        // Remove a piece that was jumped over
        captureJumpedPiece(nextMove)

        //An image to perform a smooth animation
        findViewById<ImageView>(R.id.img_animation).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.img_animation).setImageResource(imageResource)
        findViewById<ImageView>(R.id.img_animation).setLayerType(View.LAYER_TYPE_HARDWARE, null)
        // Input is locked during the animation because the click handler checks isMyTurn().
        setMyTurn(false)

        val animation: Animation
        // Player 1 places the image at x = cellSize·column and y = board top + cellSize·row.
        // Example: cellSize 100, a move from (5,2) to (4,3) starts at x=200, y=top+500 and moves
        // by (+100, −100).
        if (!isPlayer2()) {
            findViewById<ImageView>(R.id.img_animation).x = (cellSize.toFloat() * mY)
            findViewById<ImageView>(R.id.img_animation).y =
                findViewById<LinearLayout>(R.id.ll_background).y + (cellSize.toFloat() * mX)
            animation =
                TranslateAnimation(
                    0.0f,
                    cellSize.toFloat() * (moveToY - mY).toFloat(),
                    0.0f,
                    cellSize.toFloat() * (moveToX - mX).toFloat()
                )
        } else {
            // Player 2's view is mirrored with 7 minus the index: the same move starts at x=500,
            // y=top+200 and moves by (−100, +100).
            findViewById<ImageView>(R.id.img_animation).x =
                (cellSize.toFloat() * (7 - mY))
            findViewById<ImageView>(R.id.img_animation).y =
                findViewById<LinearLayout>(R.id.ll_background).y + (cellSize.toFloat() * (7 - mX))
            animation =
                TranslateAnimation(
                    0.0f,
                    cellSize.toFloat() * (mY - moveToY).toFloat(),
                    0.0f,
                    cellSize.toFloat() * (mX - moveToX).toFloat()
                )
        }
        animation.duration = 700
        animation.setAnimationListener(object : Animation.AnimationListener {

            override fun onAnimationStart(animation: Animation) {

            }

            override fun onAnimationEnd(animation: Animation) {
                // Pieces are removed here

                findViewById<ImageView>(R.id.img_animation).visibility = View.GONE
                findViewById<ImageView>(R.id.img_animation)
                    .setLayerType(View.LAYER_TYPE_NONE, null)


                if (isKing) {
                    playSound("king")
                } else {
                    playSound("move")
                }
                // Redrawing from currentState after the slide also updates the captured cell's
                // image from the board array.
                setBoardState(currentState)

                //If more moves are pending, call this function a second time
                if (moveSequence.moves.size > 1) {
                    moveSequence.moves.removeAt(0)
                    animateMoveSequence(MoveSequence(moveSequence.moves))
                } else {
                    // The final landing cell becomes selectedCell for the last-move border.
                    selectedCell =
                        Pair(moveToX, moveToY)

                    selectedCell?.let {
                        if (shouldHighlightLastMove()) {
                            getCellView(it.first, it.second)
                                .applyRoundedBorder(6, R.color.orange)
                        }
                    }
                    // Passes jump as false, so a received sequence never enters the local
                    // multi-jump path of finishMove.
                    finishMove(piece, moveToX, moveToY, false, isKing)
                }
            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })
        findViewById<ImageView>(R.id.img_animation).startAnimation(animation)
    }

    /*
    Applies a move of the user to the board, queues it for sending
    and slides the piece to its destination using the animation ImageView.
     */

    private fun applyMove(move: Move) {

        // Local counterpart of animateMoveSequence: the same clearing, board update and slide,
        // plus queuing the move for sending.
        val fromY = move.fromY
        val fromX = move.fromX
        val toY = move.toY
        val toX = move.toX

        // Passing a color resource id as the image blanks the indicator drawables on the previous
        // targets.
        highlightPossibleMoves(android.R.color.transparent)
        possibleMoves.clear()

        // Remove highlighting from previous positions
        getCellView(fromY, fromX)
            .setBackgroundColor(transparentColor)
        getCellView(fromY, fromX)
            .setImageResource(android.R.color.transparent)

        getCellView(toY, toX).setBackgroundColor(
            transparentColor
        )

        highlightMovablePieces(transparentColor, false)


        val piece = currentState.board[fromY][fromX]
        val imageResource = getPieceImageResource(piece)


        //Make move in the board
        currentState.applyMove(Move(fromY, fromX, toY, toX))

        // Removes the orange border from the opponent's last landing cell.
        selectedCell?.let {
            getCellView(it.first, it.second)
                .background =
                null
        }


        // The move is only queued here; flushPendingMoves sends it later, so every step of a
        // multi-jump travels in one list.
        if (isPlayer2()) {
            pendingPlayerTwoMoves.add(fromY)
            pendingPlayerTwoMoves.add(fromX)
            pendingPlayerTwoMoves.add(toY)
            pendingPlayerTwoMoves.add(toX)
        } else {
            pendingPlayerOneMoves.add(fromY)
            pendingPlayerOneMoves.add(fromX)
            pendingPlayerOneMoves.add(toY)
            pendingPlayerOneMoves.add(toX)
        }


        val isKing = (toY == 7 || toY == 0) && !(isKing(piece))

        // The result tells finishMove whether a further jump should be offered.
        val jump = captureJumpedPiece(move)

        //An image to perform a smooth animation
        findViewById<ImageView>(R.id.img_animation).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.img_animation).setImageResource(imageResource)
        findViewById<ImageView>(R.id.img_animation).setLayerType(View.LAYER_TYPE_HARDWARE, null)
        setMyTurn(false)

        val animation: Animation
        if (!isPlayer2()) {
            findViewById<ImageView>(R.id.img_animation).x = (cellSize.toFloat() * fromX)
            findViewById<ImageView>(R.id.img_animation).y =
                findViewById<LinearLayout>(R.id.ll_background).y + (cellSize.toFloat() * fromY)
            animation =
                TranslateAnimation(
                    0.0f,
                    cellSize.toFloat() * (toX - fromX).toFloat(),
                    0.0f,
                    cellSize.toFloat() * (toY - fromY).toFloat()
                )
        } else {
            findViewById<ImageView>(R.id.img_animation).x =
                (cellSize.toFloat() * (7 - fromX))
            findViewById<ImageView>(R.id.img_animation).y =
                findViewById<LinearLayout>(R.id.ll_background).y + (cellSize.toFloat() * (7 - fromY))
            animation =
                TranslateAnimation(
                    0.0f,
                    cellSize.toFloat() * (fromX - toX).toFloat(),
                    0.0f,
                    cellSize.toFloat() * (fromY - toY).toFloat()
                )
        }
        animation.duration = 700
        animation.setAnimationListener(object : Animation.AnimationListener {

            override fun onAnimationStart(animation: Animation) {

            }

            override fun onAnimationEnd(animation: Animation) {

                findViewById<ImageView>(R.id.img_animation).visibility = View.GONE

                if (isKing) {
                    playSound("king")
                } else {
                    playSound("move")
                }
                setBoardState(currentState)
                // Unlike the received path, this passes the real jump flag, so a jump that can
                // continue keeps the turn.
                finishMove(piece, toY, toX, jump, isKing)
            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })
        findViewById<ImageView>(R.id.img_animation).startAnimation(animation)
    }

    /**
     * toXTransferred is the landing row and toYTransferred the column, as callers pass toY then
     * toX.
     */
    private fun finishMove(
        piece: Int,
        toXTransferred: Int,
        toYTransferred: Int,
        jump: Boolean,
        isKing: Boolean
    ) {

        // Multijump conditions
        if (jump) {
            // A piece that can jump again and was not just crowned is reselected at its landing
            // cell. With one follow-up jump, selectPieceAt applies it at once; with several,
            // continuingJump makes it reopen input. The return skips the turn change.
            if (currentState.canJump(toXTransferred, toYTransferred) && !isKing) {
                continuingJump = true

                //Remember that we want to continue jumping

                //Do the logic for jumping again. Select this piece for a new jump.

                selection = BoardSpot(
                    toXTransferred,
                    toYTransferred,
                    getCellView(toXTransferred, toYTransferred),
                    piece == 22 || piece == 11
                )
                //Update the selection, this piece may now be able to move again
                selectPieceAt(toXTransferred, toYTransferred, false)
                return

            }
        }


        // One snapshot copy is added to gameStates for each finished turn, not for each step of a
        // multi-jump.
        val list = gameStates
        val boardState = currentState.getBoardCopy()

        list.add(
            GameState(
                boardState
            )
        )

        /**
        Check whether the game has ended
         */

        val winner = currentState.winner


        // On a win the queued moves are sent unless isOutOfPieces(), then input is locked and the
        // winner shown.
        if (winner != null) {
            if (!isOutOfPieces()) {
                flushPendingMoves()
            }

            setMyTurn(false)
            showWinner(winner)
        } else {
            // The turn flips and the 50000 ms timer restarts for the side now to move.
            setPlayer1Turn(!isPlayer1Turn())
            findViewById<TopField>(R.id.topfield).startTurnTimer(
                isPlayer1Turn(),
                50000L
            )

            // If the turn is now this device's, forced pieces are recomputed and input reopened;
            // otherwise the queued moves are sent and input stays locked.
            if (isMySideToMove()) {
                continuingJump = false

                //Update which pieces can move again.
                movablePieces.clear()
                updateMovablePieces()

                //Update attribute if player has to switch pieces
                setMyTurn(true)
            } else {
                setMyTurn(false)
                flushPendingMoves()

            }
        }
    }

    /*
    Checks which pieces can move again and stores the starting cells
    of all available move sequences in 'movablePieces'.
     */

    private fun updateMovablePieces() {
        val newDataSet = ArrayList<Pair<Int, Int>>()
        val dupList = ArrayList<Pair<Int, Int>>()
        // Player 1 reads whiteJumps and player 2 reads blackJumps, and each sequence adds the
        // start cell of its first move. Two sequences from the same piece add that cell twice.
        val multiJumps = if (!isPlayer2()) currentState.whiteJumps else currentState.blackJumps
        for (move in multiJumps) {
            newDataSet.add(
                Pair(
                    move.moves[0].fromY,
                    move.moves[0].fromX
                )
            )
        }
        movablePieces = newDataSet
        // Exactly one entry selects that piece and shows its targets, with simulateClick true so
        // nothing is auto-applied. Several entries get the hint color, and an empty list leaves no
        // piece forced in the click handler.
        if (movablePieces.size > 0) {
            if (movablePieces.size == 1) {
                val row = movablePieces[0].first
                val column = movablePieces[0].second

                getCellView(row, column).setBackgroundColor(highlightColor)
                selection = BoardSpot(
                    row,
                    column,
                    getCellView(row, column)
                )
                selectPieceAt(row, column, true)

            } else {
                highlightMovablePieces(hintColor, false)
            }
        }
    }

    /*
    Removes the piece that was jumped over by the move and returns whether the move was a jump.
     */

    fun captureJumpedPiece(m: Move): Boolean {
        val fromY = m.fromY
        val fromX = m.fromX
        val toY = m.toY
        val toX = m.toX

        // Only the four two-step diagonals count as jumps, and animateCapture runs on the middle
        // cell. Example: (5,2) to (3,4) gives differences (2, −2), so the middle cell is (4,3).
        // One-step moves return false, and the board array is not touched here.
        return if (fromY - toY == 2 && fromX - toX == -2) {
            animateCapture(getCellView(fromY - 1, fromX + 1))
            true
        } else if (fromY - toY == 2 && fromX - toX == 2) {
            animateCapture(getCellView(fromY - 1, fromX - 1))
            true
        } else if (fromY - toY == -2 && fromX - toX == 2) {
            animateCapture(getCellView(fromY + 1, fromX - 1))
            true
        } else if (fromY - toY == -2 && fromX - toX == -2) {
            animateCapture(getCellView(fromY + 1, fromX + 1))
            true
        } else {
            false
        }
    }


    /*
    When a piece is selected, this function calculates which moves are available for that piece and prepares them for highlighting.
     */
    private fun selectPieceAt(row: Int, column: Int, simulateClick: Boolean): Boolean {

        //  Select the piece at this location
        highlightPossibleMoves(android.R.color.transparent)
        // Old targets are blanked before the list is replaced by currentState.legalMoves for this
        // cell.
        possibleMoves.clear()
        possibleMoves = currentState.legalMoves(row, column)

        if (possibleMoves.size > 0) {

            //Highlight potential moves if selection is a forward direction
            highlightPossibleMoves(R.drawable.ic_indicator_valid)


            //There is only one valid move
            if (possibleMoves.size == 1) {

                // simulateClick true only shows the single move, while false applies it at once;
                // either way a single move returns false.
                if (!simulateClick) {
                    val m = possibleMoves[0]
                    applyMove(m)
                }
                return false
            } else {

                // During a multi-jump, only this piece stays in movablePieces so other pieces are
                // refused, and setMyTurn(true) reopens the input that applyMove locked.
                if (continuingJump) {
                    //Redraw selection
                    setMyTurn(true)
                    movablePieces.clear()
                    movablePieces.add(Pair(row, column))
                    getCellView(row, column).setBackgroundColor(highlightColor)

                    selection = BoardSpot(
                        row,
                        column,
                        getCellView(row, column)
                    )
                }


                // The indicators are drawn again only when it is this device's side to move.
                if (isMySideToMove()) {
                    //Show again the possible moves because they "flickered"
                    highlightPossibleMoves(R.drawable.ic_indicator_valid)

                }
            }
            return true
        } else {
            return false
        }
    }

    /**
     * Codes 1 and 2 are the plain pieces and 11 and 22 the kings; any other code, including 0,
     * gives R.color.transparent, which shows nothing as an image.
     */
    private fun getPieceImageResource(piece: Int) = when (piece) {
            1 -> R.drawable.ic_disc_default

            2 -> R.drawable.ic_disc_black

            11 -> R.drawable.ic_disc_default_king

            22 -> R.drawable.ic_disc_black_king
            else -> R.color.transparent
        }


    /**
     * && binds tighter than ||, so this reads (player 2 with playerTwoPieces 0) or (player 1 with
     * playerOnePieces 0).
     */
    private fun isOutOfPieces() = isPlayer2() && playerTwoPieces == 0 || !isPlayer2() && playerOnePieces == 0

}
