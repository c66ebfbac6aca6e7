/*
 * Runs a chess game between a human playing white and a computer playing black, drawn as an 8 by 8
 * grid of piece images over a background grid. A tap selects a white piece and shows its moves
 * from currentState, and a second tap on a valid target calls movePiece, which may save a
 * snapshot, applies the move and animates a floating image whose end calls endTurn. endTurn
 * redraws the board, flips the turn and reports a result if there is one. Otherwise it re-enables
 * input or posts runCpuMove, which converts currentState into the engine's Board, asks MoveFactory
 * for a move and sends it back through movePiece. Undo restores the newest snapshot in
 * stateHistory.
 */
package com.dalnevik.henrik.boardgames.Chess

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.dalnevik.henrik.boardgames.ActivityGame
import com.dalnevik.henrik.boardgames.applyRoundedBorder
import com.dalnevik.henrik.boardgames.Chess.rules.Board
import com.dalnevik.henrik.boardgames.Chess.rules.MoveFactory
import com.dalnevik.henrik.boardgames.Chess.rules.Piece
import com.dalnevik.henrik.boardgames.Helpclasses.BoardSpot
import com.dalnevik.henrik.boardgames.Helpclasses.BottomField
import com.dalnevik.henrik.boardgames.Helpclasses.Move
import com.dalnevik.henrik.boardgames.Helpclasses.TopField
import com.dalnevik.henrik.fiveinarow.R

class ChessCPU : ActivityGame() {
    private var transparentRes = 0
    /**
     * Position shown on screen and used for move lists, check and the result; setBoard and undo
     * replace this instance, so don't keep an older reference to it.
     */
    lateinit var currentState: ChessBoard
    /**
     * Moves starting at the selected square, valid or not. handleCellSelection fills it, the click
     * handler matches tapped targets against it, and clearHighlights empties it.
     */
    val possibleMoves = ArrayList<Move>()
    /**
     * Null means no piece is selected, so the next tap can only select.
     */
    var selectedCell: BoardSpot? = null
        private set
    private var emptyCellRes = 0

    /**
     * Snapshots taken before player moves, newest at index 0; undo restores index 0, which also
     * discards the CPU reply made after that move.
     */
    val stateHistory = ArrayList<ChessBoard>()
    /**
     * Most recent move of either side; its squares get an orange border on the player's turn and
     * are cleared before the next move or on undo.
     */
    var lastMove: Move? = null
    /**
     * While true, movePiece saves no snapshot. endTurn sets it true before the CPU moves and false
     * when the player's turn starts, so only player moves reach stateHistory.
     */
    private var skipHistory = true

    private fun runCpuMove() {
        val board = Board()
        board.setSquares(buildPieceGrid())

        val factory = MoveFactory(Piece.BLACK, 2)
        // Example: a getDifficulty() of 1 gives 1 + 2 = 3, and a getDifficulty() of 2 gives 2 + 3
        // = 5; the sum is passed to createMove.
        val difficulty = getDifficulty() + if (getDifficulty() == 2) 3 else 2

        // The rook flags are set before createMove runs, so the engine does not castle with a rook
        // that has moved.
        if (currentState.isBlackLeftRookMoved()) board.setLeftRookMoved(Piece.BLACK, true)
        if (currentState.isBlackRightRookMoved()) board.setRightRookMoved(Piece.BLACK, true)

        val move = factory.createMove(board, difficulty)

        var cpuMove = Move(move.startPosition.x, move.startPosition.y, move.destPosition.x, move.destPosition.y)
        // If currentState rejects the engine's move, the first valid black move is used instead;
        // first throws if no black move is valid.
        if (!currentState.isLegalMove(cpuMove)) {
            cpuMove = currentState.blackMoves.first { it.isValid }
        }

        // a black pawn reaching the last row is promoted to a queen
        val promoteTo = if (cpuMove.toY == 7 && currentState.board[cpuMove.fromY][cpuMove.fromX] == 2) 23 else null
        movePiece(cpuMove, promoteTo)
    }

    private fun setupBoardViews() {
        // A fresh ChessBoard; onCreate calls reset on it before the first draw.
        currentState = ChessBoard()

        findViewById<View>(R.id.view_capture).visibility = View.VISIBLE
        findViewById<ChessCaptureView>(R.id.view_capture).setSkinType(getChessSkin())

        // Background grid whose cell drawables come from createBackgroundColorFunction by square
        // colour.
        findViewById<LinearLayout>(R.id.ll_background).buildGrid(
            rows = 8,
            columns = 8,
            cellImage = createBackgroundColorFunction(),
            padding = 6
        )
        findViewById<LinearLayout>(R.id.ll_mid).setupMidLayout(size = 3)
        // Foreground grid of piece views, each cell wired to the click handler with its row and
        // column.
        findViewById<LinearLayout>(R.id.ll_rows).buildGrid(
            rows = 8,
            columns = 8,
            onClick = createCellClickHandler(),
            padding = 6
        )
    }

    private fun clearSelection() {
        // Removes the selection border from the selected square before forgetting it.
        selectedCell?.imgSpot?.background = null
        selectedCell = null
        clearHighlights()
    }

    private fun clearHighlights() {
        // Each target's indicator is set transparent before the list is emptied, so highlightMoves
        // must run only after new moves are added.
        if (possibleMoves.size > 0) {
            for (move in possibleMoves) {
                getHighlightView(move.toY, move.toX).setImageResource(android.R.color.transparent)
            }
            possibleMoves.clear()
        }
    }

    private fun setupBottomField() {
        findViewById<TopField>(R.id.topfield).showCpuOpponent()
        findViewById<BottomField>(R.id.bottomfield).configureButtons(
            onBack = showQuitDialog(),
            onSettings = {
                createSettingsDialog(
                    skins = true,
                    highlights = true,
                    lastMove = true,
                    onChanged = {
                        // redraw the pieces with the possibly changed skin
                        setBoard(currentState)
                        findViewById<ChessCaptureView>(R.id.view_capture).setSkinType(getChessSkin())
                    }
                ).show()
            },
            onUndo = createUndoAction()
        )
    }

    private fun createUndoAction(): () -> Unit {
        return {
            // Runs only during the player's own idle turn, while the game is not over and at least
            // one snapshot exists.
            if (isMyTurn() && !isGameOver() && stateHistory.size > 0) {
                lastMove?.let {
                    getHighlightView(it.fromY, it.fromX).background = null
                    getHighlightView(it.toY, it.toX).background = null
                    lastMove = null
                }
                clearSelection()
                possibleMoves.clear()

                // setBoard redraws from the snapshot and makes it currentState, then the snapshot
                // is removed from the history.
                setBoard(stateHistory[0])
                currentState = stateHistory[0]
                stateHistory.removeAt(0)

                // A restored snapshot always comes from before a player move, so it is white's
                // turn; updateMoves rebuilds the move lists for that position.
                setPlayer1Turn(true)
                currentState.updateMoves()

                updateCheckMarkers()
                findViewById<ChessCaptureView>(R.id.view_capture).updateCaptures(currentState)
            }
        }
    }

    private fun highlightMoves() {
        // Valid targets get one indicator and invalid ones another, so a piece with only invalid
        // moves still shows its targets.
        if (!shouldShowHighlights() || possibleMoves.size <= 0) return
        for (move in possibleMoves) {
            if (move.isValid) {
                getHighlightView(move.toY, move.toX).setImageResource(R.drawable.ic_indicator_valid)
            } else {
                getHighlightView(move.toY, move.toX).setImageResource(R.drawable.ic_indicator)
            }
        }
    }

    private fun handleCellSelection(y: Int, x: Int) {
        // Old targets are cleared first because possibleMoves is appended to, not replaced.
        clearHighlights()

        val square = currentState.board[y][x]
        // Only moves starting at (y, x) are kept; an empty square adds none.
        when {
            currentState.isWhitePiece(square) -> {
                possibleMoves.addAll(currentState.whiteMoves.filter { it.fromY == y && it.fromX == x })
            }
            currentState.isBlackPiece(square) -> {
                possibleMoves.addAll(currentState.blackMoves.filter { it.fromY == y && it.fromX == x })
            }
        }
        selectedCell = BoardSpot(y, x, getHighlightView(y, x))

        // Green border when at least one move is valid, red otherwise, including for a piece with
        // no moves.
        if (possibleMoves.any { it.isValid }) {
            getHighlightView(y, x).applyRoundedBorder(6, R.color.green)
        } else {
            getHighlightView(y, x).applyRoundedBorder(6, R.color.red)
        }
        highlightMoves()
    }

    private fun endTurn(promote: Boolean) {
        // Hides the floating piece and drops its hardware layer once the animation has ended.
        findViewById<ImageView>(R.id.img_animation).visibility = View.GONE
        findViewById<ImageView>(R.id.img_animation).setLayerType(View.LAYER_TYPE_NONE, null)
        // promote only chooses the sound; the board already holds the promoted piece.
        if (promote) {
            playSound("king")
        } else {
            playSound("move")
        }

        // currentState already holds the move, so the captures and the redraw show the new
        // position.
        findViewById<ChessCaptureView>(R.id.view_capture).updateCaptures(currentState)
        setBoard(currentState)
        // The turn flips here, so isPlayer1Turn below refers to the side about to move.
        setPlayer1Turn(!isPlayer1Turn())

        val result = currentState.getResult()
        if (result != null) {
            showWinner(result)
        } else {
            findViewById<TopField>(R.id.topfield).setTurn(isPlayer1Turn())
            updateCheckMarkers()

            // On the player's turn the CPU's move gets an orange border and input is enabled; on
            // the CPU's turn input stays off and runCpuMove is posted after 100 ms.
            if (isPlayer1Turn()) {
                lastMove?.let {
                    if (shouldHighlightLastMove()) {
                        getHighlightView(it.fromY, it.fromX).applyRoundedBorder(6, R.color.orange)
                        getHighlightView(it.toY, it.toX).applyRoundedBorder(6, R.color.orange)
                    }
                }
                setMyTurn(true)
                skipHistory = false
            } else {
                setMyTurn(false)
                skipHistory = true
                val delayMs = 100L
                Handler().postDelayed({ runCpuMove() }, delayMs)
            }
        }
    }

    /**
     * Makes s the current state and sets each cell's image from its piece code and the current
     * skin.
     */
    private fun setBoard(s: ChessBoard) {
        currentState = s
        for (y in 0 until getBoardSize()) {
            for (x in 0 until getBoardSize()) {
                getCellView(y, x).setImageResource(
                    currentState.getPieceDrawable(s.board[y][x], getChessSkin())
                )
            }
        }
    }

    private fun movePiece(m: Move, promoteTo: Int?) {
        selectedCell = null

        lastMove?.let {
            getHighlightView(it.fromY, it.fromX).background = null
            getHighlightView(it.toY, it.toX).background = null
        }
        lastMove = m

        val fromY = m.fromY
        val fromX = m.fromX
        val toY = m.toY
        val toX = m.toX
        // Read before applyMove, so the code and drawable belong to the moving piece rather than
        // to what ends up on the target.
        val pieceType = currentState.board[fromY][fromX]
        clearHighlights()
        getCellView(fromY, fromX).setImageResource(emptyCellRes)
        getHighlightView(fromY, fromX).background = null

        val pieceDrawable = currentState.getPieceDrawable(
            currentState.board[fromY][fromX],
            getChessSkin()
        )

        // The copy is taken before applySpecialMove and applyMove change currentState, so undo
        // returns to the position before this move.
        if (!skipHistory) {
            stateHistory.add(0, currentState.copy())
        }

        currentState.applySpecialMove(m)

        // Clears the check marker using the pre-move state. updateCheckMarkers in endTurn sets it again
        // for the new position.
        if (currentState.isWhiteInCheck()) {
            val kingSpot = currentState.findKing(true)
            getHighlightView(kingSpot.first, kingSpot.second).setImageResource(transparentRes)
        } else if (currentState.isBlackInCheck()) {
            val kingSpot = currentState.findKing(false)
            getHighlightView(kingSpot.first, kingSpot.second).setImageResource(transparentRes)
        }

        // promotionPiece is null unless a pawn promotes: the CPU passes 23 and the dialog passes
        // the chosen type.
        currentState.applyMove(m, promotionPiece = promoteTo)

        // Example: a black pawn (code 2) reaching row 7 or a white pawn (code 1) reaching row 0
        // gives true.
        val promote = (toY == 7 || toY == 0) && isPawn(pieceType)

        findViewById<ImageView>(R.id.img_animation).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.img_animation).setImageResource(pieceDrawable)
        findViewById<ImageView>(R.id.img_animation).setLayerType(View.LAYER_TYPE_HARDWARE, null)
        // Input stays off until endTurn decides whose turn it is.
        setMyTurn(false)

        // The floating image starts over the source square, offset vertically by the background
        // layout's y.
        val startX = fromX.toFloat() * cellSize
        val startY = findViewById<LinearLayout>(R.id.ll_background).y + fromY.toFloat() * cellSize
        findViewById<ImageView>(R.id.img_animation).x = startX
        findViewById<ImageView>(R.id.img_animation).y = startY

        // Example: a move from row 6 to row 4 in the same column gives a deltaX of 0 and a deltaY
        // of -2 * cellSize.
        val deltaX = (toX - fromX) * cellSize
        val deltaY = (toY - fromY) * cellSize

        val animation = TranslateAnimation(0f, deltaX.toFloat(), 0f, deltaY.toFloat())
        animation.duration = 900
        animation.interpolator = AccelerateDecelerateInterpolator()
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(anim: Animation) {}
            override fun onAnimationRepeat(anim: Animation) {}
            // endTurn runs only when the 900 ms animation ends, so all later turn handling waits
            // for it.
            override fun onAnimationEnd(anim: Animation) {
                endTurn(promote)
            }
        })

        findViewById<ImageView>(R.id.img_animation).startAnimation(animation)
    }

    /**
     * Maps a board code to the engine's piece kind, ignoring colour. For example, 12 and 22 both
     * map to Piece.BISHOP. Any other code, including the pawn codes 1 and 2, maps to Piece.PAWN.
     */
    fun getPieceType(pieceType: Int): Int {
        return when (pieceType) {
            10, 20 -> Piece.ROOK
            11, 21 -> Piece.KNIGHT
            12, 22 -> Piece.BISHOP
            13, 23 -> Piece.QUEEN
            14, 24 -> Piece.KING
            else -> Piece.PAWN
        }
    }

    /**
     * Codes 1 and 2 are the white and black pawns.
     */
    fun isPawn(p: Int): Boolean {
        return p == 1 || p == 2
    }

    override fun onBackPressed() {
        showQuitDialog()()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The setup below runs only when finishIfNoBundle returns true.
        if (finishIfNoBundle(savedInstanceState)) {
            Handler().postDelayed({ playSound("start") }, 400)

            transparentRes = ContextCompat.getColor(this, R.color.transparent)

            setupBoardViews()
            setupBottomField()
            // reset fills in the starting position before setBoard draws it.
            currentState.reset()
            setBoard(currentState)
        }
    }

    /**
     * Both kings are handled on each call: a king in check gets the checked image and any other
     * king has its marker cleared, so no marker outlives a check.
     */
    fun updateCheckMarkers() {
        if (currentState.isWhiteInCheck()) {
            val kingSpot = currentState.findKing(true)
            getHighlightView(kingSpot.first, kingSpot.second).setImageResource(R.drawable.king_checked)
        } else {
            val kingSpot = currentState.findKing(true)
            getHighlightView(kingSpot.first, kingSpot.second).setImageResource(transparentRes)
        }
        if (currentState.isBlackInCheck()) {
            val kingSpot = currentState.findKing(false)
            getHighlightView(kingSpot.first, kingSpot.second).setImageResource(R.drawable.king_checked)
        } else {
            val kingSpot = currentState.findKing(false)
            getHighlightView(kingSpot.first, kingSpot.second).setImageResource(transparentRes)
        }
    }

    /**
     * Gives each background cell, by row and column, a drawable chosen by square colour.
     */
    fun createBackgroundColorFunction(): (Int, Int) -> Int {
        return { y, x ->
            if (currentState.isLightSquare(y, x)) {
                R.drawable.background_cell_checkers_transparent
            } else {
                R.drawable.background_cell_checkers_white
            }
        }
    }

    /**
     * Builds the engine's grid by reading board[x][y] and writing grid[y][x], so the grid holds
     * the board transposed.
     */
    fun buildPieceGrid(): Array<Array<Piece?>> {
        val grid = Array(8) { arrayOfNulls<Piece>(8) }
        for (y in 0..7) {
            for (x in 0..7) {
                val pieceType = currentState.board[x][y]
                when {
                    // Codes: 0 is empty, 1 and 2 are pawns. Other codes starting with "1" are white
                    // and the rest black. For example, 13 becomes Piece(WHITE, QUEEN).
                    pieceType == 0 -> {}
                    pieceType == 1 -> grid[y][x] = Piece(Piece.WHITE, Piece.PAWN)
                    pieceType == 2 -> grid[y][x] = Piece(Piece.BLACK, Piece.PAWN)
                    pieceType.toString().startsWith("1") -> grid[y][x] = Piece(Piece.WHITE, getPieceType(pieceType))
                    else -> grid[y][x] = Piece(Piece.BLACK, getPieceType(pieceType))
                }
            }
        }
        return grid
    }

    fun createCellClickHandler(): (Int, Int) -> Unit {
        return { y, x ->
            if (isMyTurn() && !isGameOver() && isPlayer1Turn()) {
                // A move is matched only while a piece is selected, and the first possible move
                // ending on the tapped square is taken.
                val move = if (selectedCell != null)
                    possibleMoves.firstOrNull { it.toY == y && it.toX == x }
                else null
                if (move != null) {
                    // A tap on an invalid target does nothing and keeps the selection.
                    if (move.isValid) {
                        var promotionShown = false
                        // A white pawn reaching row 0 opens the promotion dialog, whose callback
                        // calls movePiece with the chosen type; any other valid move is played at
                        // once.
                        if (move.toY == 0 && isPawn(currentState.board[move.fromY][move.fromX])) {
                            showPromotionDialog(
                                move.toY == 0,
                                { type -> movePiece(move, type) },
                                getChessSkin()
                            )
                            promotionShown = true
                        }
                        if (!promotionShown) {
                            movePiece(move, null)
                        }
                    }
                } else {
                    // A tap on any white piece, including a different one, moves the selection
                    // there. Taps on empty or black squares with no matching move are ignored.
                    if (currentState.isWhitePiece(currentState.board[y][x]) && isPlayer1Turn()) {
                        selectedCell?.imgSpot?.background = null
                        handleCellSelection(y, x)
                    }
                }
            } else {
                // Any tap while input is off drops the selection.
                clearSelection()
            }
        }
    }
}
