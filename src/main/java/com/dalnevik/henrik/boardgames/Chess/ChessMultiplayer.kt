/*
 * Runs a two-player chess game on one device. A tap goes to the cell click handler, which either
 * selects a piece of the side to move or plays a listed move for the current selection. Selecting
 * fills possibleMoves from the board's precomputed move lists and draws borders and indicators.
 * applyMove saves a snapshot into history, changes the board and slides a floating piece image.
 * finishTurn then redraws, passes the turn and checks for a result. setupViews must run first
 * because it creates currentState, which every other method reads.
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
import com.dalnevik.henrik.boardgames.Helpclasses.BottomField
import com.dalnevik.henrik.boardgames.Helpclasses.BoardSpot
import com.dalnevik.henrik.boardgames.Helpclasses.Move
import com.dalnevik.henrik.boardgames.Helpclasses.TopField
import com.dalnevik.henrik.boardgames.applyRoundedBorder
import com.dalnevik.henrik.fiveinarow.R

class ChessMultiplayer : ActivityGame() {

    // ─── Game State ───────────────────────────────────────
    lateinit var currentState: ChessBoard
    private var transparentColor: Int = 0
    /**
     * Kept so its orange borders can be removed when the next move is made or undone.
     */
    var lastMove: Move? = null
    /**
     * Set only through selectCell, clearSelection and applyMove, so the highlighted border and
     * possibleMoves stay in step with it.
     */
    var selection: BoardSpot? = null
        private set
    /**
     * Holds the moves of the selected piece only; it is cleared on every new selection and after
     * every move.
     */
    val possibleMoves: ArrayList<Move> = arrayListOf()
    /**
     * Newest snapshot is at index 0, so undo always restores the board from just before the latest
     * move.
     */
    val history: ArrayList<ChessBoard> = arrayListOf()

    // ─── Setup ────────────────────────────────────────────

    private fun setupViews() {
        currentState = ChessBoard()

        findViewById<ChessCaptureView>(R.id.view_capture).apply {
            visibility = View.VISIBLE
            setSkinType(getChessSkin())
        }

        // Board background (checkerboard colors)
        val background: LinearLayout = findViewById(R.id.ll_background)
        // The checkerboard layer only shows square colours; clicks are handled by the piece grid
        // built below it.
        background.buildGrid(
            columns = 8,
            rows = 8,
            cellImage = createCellBackground(),
            padding = 6
        )

        // Piece grid
        val board: LinearLayout = findViewById(R.id.ll_rows)
        board.buildGrid(
            columns = 8,
            rows = 8,
            onClick = createCellClickHandler(),
            padding = 6
        )

        // Middle section
        findViewById<LinearLayout>(R.id.ll_mid).setupMidLayout(
            size = 3
        )
    }

    private fun clearSelection() {
        selection?.imgSpot?.background = null
        selection = null
        clearHighlights()
    }

    private fun clearHighlights() {
        if (possibleMoves.isNotEmpty()) {
            possibleMoves.forEach { m ->
                getHighlightView(m.toY, m.toX)
                    .setImageResource(android.R.color.transparent)
            }
        }
        possibleMoves.clear()
    }

    /**
     * Chooses each square's background from the board's own light-square rule, so the colours
     * follow ChessBoard rather than a fixed pattern.
     */
    fun createCellBackground(): (Int, Int) -> Int = { y, x ->
        if (currentState.isLightSquare(y, x)) R.drawable.background_cell_checkers_transparent
        else R.drawable.background_cell_checkers_white
    }

    /**
     * Blocks input while it is not our turn, which includes the whole move animation because
     * applyMove calls setMyTurn(false).
     */
    fun createCellClickHandler(): (Int, Int) -> Unit = { y, x ->
        if (!isMyTurn() || isGameOver()) {
            clearSelection()
        } else {
            // Capturing a selected valid move takes priority over reselecting.
            val captureMove = selection?.let { possibleMoves.find { m -> m.toY == y && m.toX == x } }
            if (captureMove != null) {
                // A listed but invalid move does nothing, and the selection stays as it is.
                if (captureMove.isValid) {
                    val piece = currentState.board[captureMove.fromY][captureMove.fromX]
                    // Black pawns promote on row 7 and white pawns on row 0, so for a pawn the
                    // target row alone shows promotion.
                    val blackPromotes = captureMove.toY == 7
                    val whitePromotes = captureMove.toY == 0
                    if ((blackPromotes || whitePromotes) && isPawn(piece)) {
                        // The move waits until a piece is chosen in the dialog, and that choice is
                        // passed to applyMove as the promotion piece.
                        showPromotionDialog(whitePromotes, { applyMove(captureMove, it) }, getChessSkin())
                    } else {
                        applyMove(captureMove)
                    }
                }
            } else {
                // Taps on empty squares or opponent pieces that are not move targets fall through
                // here and change nothing.
                val piece = currentState.board[y][x]
                // Only pieces of the side to move can be selected: white on player 1's turn,
                // black otherwise.
                if ((currentState.isWhitePiece(piece) && isPlayer1Turn()) ||
                    (currentState.isBlackPiece(piece) && !isPlayer1Turn())
                ) {
                    // Reselecting changes the highlight border, so clear it first.
                    selection?.imgSpot?.background = null
                    selectCell(y, x)
                }
            }
        }
    }

    private fun selectCell(y: Int, x: Int) {
        // Drops the previous piece's indicators before the new piece's moves are added, so only
        // one piece's targets are ever shown.
        clearHighlights()
        val piece = currentState.board[y][x]
        if (currentState.isWhitePiece(piece)) {
            possibleMoves.addAll(currentState.whiteMoves.filter { m -> m.fromY == y && m.fromX == x })
        } else if (currentState.isBlackPiece(piece)) {
            possibleMoves.addAll(currentState.blackMoves.filter { m -> m.fromY == y && m.fromX == x })
        }
        selection = BoardSpot(y, x, getHighlightView(y, x))
        if (possibleMoves.isNotEmpty()) {
            // Green means at least one listed move is valid; red means the piece has moves but
            // none is valid.
            val colorId = if (possibleMoves.any { m -> m.isValid }) R.color.green else R.color.red
            getHighlightView(y, x).applyRoundedBorder(6, colorId)
        } else {
            // A piece with no listed moves can still be selected, but its border is red.
            getHighlightView(y, x).applyRoundedBorder(6, R.color.red)
        }
        updateIndicators()
    }

    private fun updateIndicators() {
        // Valid targets get the valid-move icon; invalid targets get the plain one, so the player
        // sees why a move is refused.
        if (!isMyTurn()) return
        if (possibleMoves.isNotEmpty())
            possibleMoves.forEach { m ->
                if (m.isValid) getHighlightView(m.toY, m.toX).setImageResource(R.drawable.ic_indicator_valid)
                else getHighlightView(m.toY, m.toX).setImageResource(R.drawable.ic_indicator)
            }
    }

    // ─── Bottom Field ─────────────────────────────────────

    private fun setupBottomField() {
        findViewById<BottomField>(R.id.bottomfield).configureButtons(
            onBack = showQuitDialog(),
            onSettings = {
                createSettingsDialog(difficulty = false, skins = true, sound = false, lastMove = true, forcedCapture = false) {
                    // Redraws the board so a newly chosen skin shows at once, then passes the skin
                    // to the capture view.
                    renderState(currentState)
                    findViewById<ChessCaptureView>(R.id.view_capture).setSkinType(getChessSkin())
                }.invoke()
            },
            onUndo = createUndoAction()
        )
    }

    private fun createUndoAction(): () -> Unit = {
        if (isMyTurn() && !isGameOver() && history.isNotEmpty()) {
            lastMove?.let { m ->
                getHighlightView(m.fromY, m.fromX).background = null
                getHighlightView(m.toY, m.toX).background = null
                lastMove = null
            }
            clearSelection()
            possibleMoves.clear()
            // Restores the snapshot taken before the latest move and hands the turn back to the
            // player who made it.
            renderState(history[0])
            currentState = history[0]
            history.removeAt(0)
            setPlayer1Turn(!isPlayer1Turn())
            findViewById<TopField>(R.id.topfield).setTurn(isPlayer1Turn())
            // Move lists and check state are recomputed, since they may not match the restored
            // board.
            currentState.updateMoves()
            updateCheckMarkers()
            findViewById<ChessCaptureView>(R.id.view_capture).updateCaptures(currentState)
        }
    }

    // ─── Animation & State ────────────────────────────────

    fun updateCheckMarkers() {
        if (currentState.isWhiteInCheck()) {
            val pair = currentState.findKing(true)
            getHighlightView(pair.first, pair.second).setImageResource(R.drawable.king_checked)
        } else {
            val pair = currentState.findKing(true)
            getHighlightView(pair.first, pair.second).setImageResource(transparentColor)
        }
        if (currentState.isBlackInCheck()) {
            val pair = currentState.findKing(false)
            getHighlightView(pair.first, pair.second).setImageResource(R.drawable.king_checked)
        } else {
            val pair = currentState.findKing(false)
            getHighlightView(pair.first, pair.second).setImageResource(transparentColor)
        }
    }

    /**
     * Piece ids 1 and 2 count as pawns for the promotion checks.
     */
    fun isPawn(piece: Int): Boolean = piece == 1 || piece == 2

    /**
     * Runs when the slide animation ends and hides the floating image that stood in for the moving
     * piece.
     */
    private fun finishTurn(promoted: Boolean) {
        findViewById<ImageView>(R.id.img_animation).visibility = View.GONE
        findViewById<ImageView>(R.id.img_animation).setLayerType(View.LAYER_TYPE_NONE, null)
        if (promoted) {
            playSound("king")
        } else {
            playSound("move")
        }
        findViewById<ChessCaptureView>(R.id.view_capture).updateCaptures(currentState)
        renderState(currentState)
        setPlayer1Turn(!isPlayer1Turn())
        // On a result the game ends here and setMyTurn(true) is skipped, so later taps only clear
        // the selection.
        val winner = currentState.getResult()
        if (winner != null) {
            showWinner(winner)
        } else {
            lastMove?.let { m ->
                if (shouldHighlightLastMove()){
                    getHighlightView(m.fromY, m.fromX).applyRoundedBorder(6, R.color.orange)
                    getHighlightView(m.toY, m.toX).applyRoundedBorder(6, R.color.orange)
                }
            }
            findViewById<TopField>(R.id.topfield).setTurn(isPlayer1Turn())
            updateCheckMarkers()
            setMyTurn(true)
        }
    }

    /**
     * Sets every cell from the board's piece ids and the chosen skin, so it must run after any
     * board change or skin change.
     */
    private fun renderState(board: ChessBoard) {
        currentState = board
        for (y in 0 until getBoardSize()) {
            for (x in 0 until getBoardSize()) {
                getCellView(y, x).setImageResource(currentState.getPieceDrawable(board.board[y][x], getChessSkin()))
            }
        }
    }

    private fun applyMove(move: Move, promotionPiece: Int? = null) {
        selection = null
        lastMove?.let { m ->
            getHighlightView(m.fromY, m.fromX).background = null
            getHighlightView(m.toY, m.toX).background = null
        }
        lastMove = move
        val fromY = move.fromY
        val fromX = move.fromX
        val toY = move.toY
        val toX = move.toX
        // Read before the board changes: the promotion check at the end needs the piece as it was
        // before the move.
        val fromPieceId = currentState.board[fromY][fromX]
        clearHighlights()
        getCellView(fromY, fromX).setImageResource(transparentColor)
        getHighlightView(fromY, fromX).background = null
        // Looked up before the move is applied, so the floating image shows the piece as it was
        // and not as it was promoted.
        val drawableRes = currentState.getPieceDrawable(
            currentState.board[fromY][fromX],
            getChessSkin()
        )
        // Snapshot for undo — before any state mutation below
        history.add(0, currentState.copy())
        // Handle special moves before the normal apply
        currentState.applySpecialMove(move)
        // Clear check indicator from previous king position
        if (currentState.isWhiteInCheck()) {
            val pair = currentState.findKing(true)
            getHighlightView(pair.first, pair.second).setImageResource(transparentColor)
        } else if (currentState.isBlackInCheck()) {
            val pair = currentState.findKing(false)
            getHighlightView(pair.first, pair.second).setImageResource(transparentColor)
        }
        currentState.applyMove(move, promotionPiece = promotionPiece)
        // Example: a pawn (id 1 or 2) moving to row 0 gives promoted = true, and finishTurn then
        // plays the promotion sound.
        val promoted = (toY == 7 || toY == 0) && isPawn(fromPieceId)
        findViewById<ImageView>(R.id.img_animation).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.img_animation).setImageResource(drawableRes)
        findViewById<ImageView>(R.id.img_animation).setLayerType(View.LAYER_TYPE_HARDWARE, null)
        setMyTurn(false)
        // The image starts over the source cell. With cellSize 100, a move from (6,4) to (4,4)
        // starts at x 400 and y equal to the board top plus 600, then moves 0 across and -200
        // down.
        val startX = cellSize * fromX
        val startY = findViewById<LinearLayout>(R.id.ll_background).y + cellSize * fromY
        findViewById<ImageView>(R.id.img_animation).x = startX.toFloat()
        findViewById<ImageView>(R.id.img_animation).y = startY.toFloat()
        val targetX = cellSize * (toX - fromX)
        val targetY = cellSize * (toY - fromY)
        TranslateAnimation(0f, targetX.toFloat(), 0f, targetY.toFloat()).apply {
            // The board already holds the new position at this point. finishTurn redraws the cells
            // only after these 900 ms, so the animation is not overdrawn.
            duration = 900
            interpolator = AccelerateDecelerateInterpolator()
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}
                override fun onAnimationRepeat(animation: Animation) {}
                override fun onAnimationEnd(animation: Animation) {
                    finishTurn(promoted)
                }
            })
            findViewById<ImageView>(R.id.img_animation).startAnimation(this)
        }
    }

    // ─── Lifecycle ────────────────────────────────────────

    override fun onBackPressed() {
        showQuitDialog().invoke()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Setup runs only when finishIfNoBundle returns true. The board must be reset and drawn
        // after setupViews has created it.
        if (finishIfNoBundle(savedInstanceState)) {
            Handler().postDelayed({
                playSound("start")
            }, 400)
            transparentColor = ContextCompat.getColor(this, R.color.transparent)
            setupViews()
            setupBottomField()
            currentState.reset()
            renderState(currentState)
        }
    }
}
