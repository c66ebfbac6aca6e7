/*
 * Runs an online chess match: it draws an 8×8 board, turns the local player's taps into moves, and
 * applies moves received over the network. A local or remote move goes through makeMove, which
 * updates the ChessBoard, logs the local player's own moves and starts a slide animation;
 * animateTurn then runs when the animation ends. animateTurn flips the turn, shows a result, marks
 * kings in check, and either enables input or sends the logged move list to the opponent. Incoming
 * coordinate lists are checked in applyMoveCoords against the opponent's valid moves before they
 * are played.
 */
package com.dalnevik.henrik.boardgames.Chess

import android.os.Bundle
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.dalnevik.henrik.boardgames.ActivityGame
import com.dalnevik.henrik.fiveinarow.R
import com.dalnevik.henrik.boardgames.applyRoundedBorder
import com.dalnevik.henrik.boardgames.Helpclasses.BottomField
import com.dalnevik.henrik.boardgames.Helpclasses.BoardSpot
import com.dalnevik.henrik.boardgames.Helpclasses.GameState
import com.dalnevik.henrik.boardgames.Helpclasses.Move
import com.dalnevik.henrik.boardgames.Helpclasses.TopField

/**
 * Online multiplayer chess game.
 * Moves are sent to and received from the opponent over the network.
 */
class ChessOnline : ActivityGame() {
    /**
     * Holds the live game position; setupBoardViews creates it, and drawBoard can replace it.
     */
    lateinit var currentState: ChessBoard
    var selectedCell: BoardSpot? = null
        private set
    /**
     * The most recently played move, by either side. It is used to clear and redraw the orange
     * last-move border.
     */
    private var lastMove: Move? = null
    private var blankCellColor = 0
    /**
     * Moves starting from the selected square; each move's target cell shows an indicator while it
     * is listed here.
     */
    val highlightedMoves = ArrayList<Move>()
    /**
     * Holds this side's unsent moves as flat ints, four per move (fromY, fromX, toY, toX) plus an
     * optional fifth promotion value. This is the layout applyMoveCoords expects.
     */
    private val player1MoveLog = ArrayList<Int>()

    private val player2MoveLog = ArrayList<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returns at once when there is no saved bundle, so no views or board state are built.
        if (!finishIfNoBundle(savedInstanceState)) return

        // Sets the board size before the grids are built, because drawBoard loops to
        // getBoardSize().
        saveBoardSize(8)

        blankCellColor = ContextCompat.getColor(this, com.dalnevik.henrik.fiveinarow.R.color.transparent)

        setupBoardViews()
        setupBottomField()

        findViewById<TopField>( R.id.topfield).startTurnTimer(isPlayer1Turn(), 80000L)

        // Player 1 waits in a connecting dialog, while player 2 starts its online turn right away.
        if (!isPlayer2()) showConnectingDialog()
        else startOnlineTurn()

        setMoveListener(createMoveHandler())

        // Runs after setupBoardViews, which creates currentState; resetting it earlier would touch
        // an uninitialised lateinit.
        currentState.reset()
        drawBoard(currentState)
    }

    private fun setupBoardViews() {

        chatWindow = TextView(this)

        currentState = ChessBoard()
        findViewById<ChessCaptureView>(R.id.view_capture).visibility = View.VISIBLE
        findViewById<ChessCaptureView>(R.id.view_capture).setSkinType(getChessSkin())


        // Background grid — visual only, no clicks
        findViewById<LinearLayout>(R.id.ll_background).buildGrid(8, 8,
            cellImage = createCellDrawer(), padding = 6)

        // Bar between the capture rows
        setupMidBar(findViewById(R.id.ll_mid), pad = 3, initialFacingSide = !isPlayer2())

        // Interactive grid — with click logic + pieces
        findViewById<LinearLayout>(R.id.ll_rows).buildGrid(8, 8,
            onClick = createClickHandler(), padding = 6)

    }


    private fun setupBottomField() {
        setOpponent(opponent)
        findViewById<BottomField>(R.id.bottomfield).configureButtons(
            onBack = backAction,
            onSettings = {
                createSettingsDialog(difficulty = false, skins = true, sound = false, lastMove = true, forcedCapture = false, onChanged = {
                    drawBoard(currentState)
                    findViewById<ChessCaptureView>(R.id.view_capture).setSkinType(getChessSkin())

                }).show()
            },
            onChat = showChatDialog()
        )
    }

    fun createMoveHandler(): (ArrayList<Long>) -> Unit = { ints: ArrayList<Long> -> applyMoveCoords(ints) }

    /**
     * Checks the local player's own colour: black for player 2 and white for player 1. The side
     * counts as mated only when it is in check and has no valid move in its list.
     */
    private fun isCheckmated(): Boolean = when {
        isPlayer2() -> currentState.isBlackInCheck() && currentState.blackMoves.none { it.isValid }
        else -> currentState.isWhiteInCheck() && currentState.whiteMoves.none { it.isValid }
    }
    fun createCellDrawer(): (Int, Int) -> Int = { row, col ->
        if (currentState.isLightSquare(row, col)) com.dalnevik.henrik.fiveinarow.R.drawable.background_cell_checkers_transparent
        else com.dalnevik.henrik.fiveinarow.R.drawable.background_cell_checkers_white
    }

    /**
     * A tap does nothing but clear the selection when it is not this side's turn or the game is
     * over.
     */
    fun createClickHandler(): (Int, Int) -> Unit = { row, col ->
        if (isMyTurn() && !isGameOver()) {
            // 1. Om valt finns och klickat är en giltig målcell → gör draget
            val selectedMove = if (selectedCell == null) null else highlightedMoves.find { it.toY == row && it.toX == col }
            // A tap on a target that is listed but invalid makes let return Unit rather than null.
            // The run branch is skipped, so the selection stays as it is.
            selectedMove?.let { move ->
                if (move.isValid) {
                    // A pawn that reaches row 0 or 7 opens the promotion dialog, and the move is
                    // played only after a piece is picked.
                    if ((move.toY == 7 || move.toY == 0) && isPawn(currentState.board[move.fromY][move.fromX])) {
                        showPromotionDialog(
                            white = move.toY==0,
                            onPicked = { makeMove(move, it) },
                            skin = getChessSkin()
                            ) // promotionValue sent with move
                    } else {
                        makeMove(move,null)
                    }
                }
            } ?: run {
                // 2. Inget valt eller klickad cell är inget mål — byt val

                val piece = currentState.board[row][col]
                // Only the side whose turn flag matches may select: white pieces on player 1's
                // turn, black pieces otherwise.
                when {
                    currentState.isWhitePiece(piece) && isPlayer1Turn() ||
                            currentState.isBlackPiece(piece) && !isPlayer1Turn() -> {
                        // Clears the border of the previous selection before the new square is
                        // selected.
                        selectedCell?.imgSpot?.background = null
                        selectSquare(row, col)
                    }
                }
            }
        } else {
            clearSelection()
        }
    }

    /**
     * Treats piece codes 1 and 2 as pawns.
     */
    fun isPawn(piece: Int): Boolean = piece == 1 || piece == 2


    /**
     * Runs when the move animation ends. At that point the board model already holds the move, so
     * only the view and the turn state are brought up to date.
     */
    private fun animateTurn(isPromotion: Boolean) {
        findViewById<ImageView>(R.id.img_animation).visibility = View.GONE
        findViewById<ImageView>(R.id.img_animation).setLayerType(View.LAYER_TYPE_NONE, null)

        // play sound: promotion or regular move

        if (isPromotion) playSound("king")
        else playSound("move")

        findViewById<ChessCaptureView>(R.id.view_capture).updateCaptures(currentState)

        drawBoard(currentState)
        // The turn is flipped here, after the animation, and not in makeMove. So during makeMove,
        // isMySideToMove still refers to the side that is moving.
        setPlayer1Turn(!isPlayer1Turn())
        val winner = currentState.getResult()
        if (winner != null) {
            // When the game has a result, the pending move log is sent before the result dialog
            // appears, unless this side is checkmated.
            if (!isCheckmated()) flushMoveLog()
            showWinner(winner)
        } else {
            findViewById<TopField>( R.id.topfield).startTurnTimer(isPlayer1Turn(), 80000L)
            updateCheckMarkers()

            if (isMySideToMove()) {
                setMyTurn(true)
                // With no last move there is nothing to outline, so the method returns here.
                val m = lastMove ?: return
                if (shouldHighlightLastMove()) {
                    // On this side's turn, lastMove is the opponent's move, so its source and
                    // target get orange borders.
                    getHighlightView(m.fromY, m.fromX).applyRoundedBorder(6, com.dalnevik.henrik.fiveinarow.R.color.orange)

                    getHighlightView(m.toY, m.toX).applyRoundedBorder(6, com.dalnevik.henrik.fiveinarow.R.color.orange)
                }
            } else {
                setMyTurn(false)
                // The side that just moved now sends its logged move list and empties it.
                flushMoveLog()
            }
        }
    }

    /**
     * Each king's square gets the king_checked image when that king is in check, and is reset to
     * the blank colour otherwise. This clears stale markers.
     */
    fun updateCheckMarkers() {
        if (currentState.isWhiteInCheck()) {
            val k = currentState.findKing(true); getHighlightView(k.first, k.second).setImageResource(com.dalnevik.henrik.fiveinarow.R.drawable.king_checked)
        } else {
            val k = currentState.findKing(true); getHighlightView(k.first, k.second).setImageResource(blankCellColor)
        }
        if (currentState.isBlackInCheck()) {
            val k = currentState.findKing(false); getHighlightView(k.first, k.second).setImageResource(com.dalnevik.henrik.fiveinarow.R.drawable.king_checked)
        } else {
            val k = currentState.findKing(false); getHighlightView(k.first, k.second).setImageResource(blankCellColor)
        }
    }

    /**
     * Stores the state and repaints every cell from the piece code, using the current skin.
     */
    private fun drawBoard(state: ChessBoard) {
        currentState = state
        for (row in 0 until getBoardSize()) {
            for (col in 0 until getBoardSize()) {
                getCellView(row, col).setImageResource(currentState.getPieceDrawable(state.board[row][col],getChessSkin()))
            }
        }
    }

    /**
     * The tap handler calls this for the local player, and applyMoveCoords calls it for the
     * opponent. Its order matters: the sprite and movingPiece are read before applySpecialMove and
     * applyMove change the square.
     */
    private fun makeMove(move: Move, promotionValue: Int?) {
        // clear selection and the previous last-move highlight
        selectedCell = null
        lastMove?.let {
            getHighlightView(it.fromY, it.fromX).background = null; getHighlightView(it.toY, it.toX).background = null
        }
        lastMove = move
        val fromX = move.fromX; val fromY = move.fromY; val toX = move.toX; val toY = move.toY
        val movingPiece = currentState.board[fromY][fromX]
        clearHighlights()
        // Blanks the source cell so the piece is shown only by the animated sprite while it
        // slides.
        getCellView(fromY, fromX).setImageResource(blankCellColor)
        getHighlightView(fromY, fromX).background = null

        val sprite = currentState.getPieceDrawable(currentState.board[fromY][fromX], getChessSkin())
        currentState.applySpecialMove(move)

        // Clears any check marker before the move. updateCheckMarkers sets it again after the
        // animation.
        if (currentState.isWhiteInCheck()) {
            val k = currentState.findKing(true); getHighlightView(k.first, k.second).setImageResource(blankCellColor)
        } else if (currentState.isBlackInCheck()) {
            val k = currentState.findKing(false); getHighlightView(k.first, k.second).setImageResource(blankCellColor)
        }
        currentState.applyMove(move, false, promotionValue)
        // Saves a snapshot of the position after the move, together with the move and the checked
        // king's square.
        gameStates.add(GameState(currentState.copyBoard(), lastMove, currentState.getCheckedKingSquare()))

        // Only the moving side's own moves are logged. For a received opponent move,
        // isMySideToMove is false and nothing is added.
        if (isPlayer2()) {
            if (isMySideToMove()) {
                player2MoveLog.add(fromY); player2MoveLog.add(fromX); player2MoveLog.add(toY); player2MoveLog.add(toX)
                promotionValue?.let { player2MoveLog.add(it) }
            }
        } else if (isMySideToMove()) {
            player1MoveLog.add(fromY); player1MoveLog.add(fromX); player1MoveLog.add(toY); player1MoveLog.add(toX);
            promotionValue?.let { player1MoveLog.add(it) }
        }
        // Uses movingPiece from before applyMove, because after a promotion the target square no
        // longer holds a pawn.
        val isPromotion = (toY == 7 || toY == 0) && isPawn(movingPiece)

        findViewById<ImageView>(R.id.img_animation).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.img_animation).setImageResource(sprite)
        findViewById<ImageView>(R.id.img_animation).setLayerType(View.LAYER_TYPE_HARDWARE, null)

        // Blocks taps during the 900 ms slide. animateTurn turns input back on when this side is
        // to move again.
        setMyTurn(false)

        val startX: Float
        val startY: Float
        val deltaX: Float
        val deltaY: Float

        // Player 1 sees the board as stored. For example, with cellSize 100, fromY=6 and toY=4,
        // the sprite starts at ll_background.y+600 and moves by deltaY=-200.
        if (!isPlayer2()) {
            startX = fromX * cellSize.toFloat()
            startY = findViewById<LinearLayout>(R.id.ll_background).y + fromY * cellSize.toFloat()
            findViewById<ImageView>(R.id.img_animation).x = startX
            findViewById<ImageView>(R.id.img_animation).y = startY
            deltaX = cellSize.toFloat() * (toX - fromX)
            deltaY = cellSize.toFloat() * (toY - fromY)
        } else {
            startX = (7-fromX) * cellSize.toFloat()
            startY = findViewById<LinearLayout>(R.id.ll_background).y + (7-fromY) * cellSize.toFloat()
            findViewById<ImageView>(R.id.img_animation).x = startX
            findViewById<ImageView>(R.id.img_animation).y = startY
            deltaX = cellSize.toFloat() * (fromX - toX)
            deltaY = cellSize.toFloat() * (fromY - toY)
        }

        val translateAnimation = TranslateAnimation(0f, deltaX, 0f, deltaY)
        translateAnimation.duration = 900
        translateAnimation.interpolator = AccelerateDecelerateInterpolator()
        translateAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) { }
            // Passes the promotion flag to animateTurn, which picks the sound from it.
            override fun onAnimationEnd(animation: Animation?) { animateTurn(isPromotion) }
            override fun onAnimationRepeat(animation: Animation?) { }
        })
        findViewById<ImageView>(R.id.img_animation).startAnimation(translateAnimation)
    }

    private fun clearSelection() {
        selectedCell?.imgSpot?.background = null
        selectedCell = null
        clearHighlights()
    }
    /**
     * Collects the moves that start on the tapped square. It gives the square a red border when
     * none of them are valid and a green border when at least one is.
     */
    private fun selectSquare(row: Int, col: Int) {
        clearHighlights()
        val piece = currentState.board[row][col]
        when {
            currentState.isWhitePiece(piece) ->
                highlightedMoves.addAll(currentState.whiteMoves.filter { it.fromY == row && it.fromX == col })
            currentState.isBlackPiece(piece) ->
                highlightedMoves.addAll(currentState.blackMoves.filter { it.fromY == row && it.fromX == col })
        }
        selectedCell = BoardSpot(row, col, getHighlightView(row, col))
        when {
            highlightedMoves.isEmpty() -> getHighlightView(row, col).applyRoundedBorder(6, com.dalnevik.henrik.fiveinarow.R.color.red)
            highlightedMoves.any { it.isValid } -> getHighlightView(row, col).applyRoundedBorder(6, com.dalnevik.henrik.fiveinarow.R.color.green)
            else -> getHighlightView(row, col).applyRoundedBorder(6, com.dalnevik.henrik.fiveinarow.R.color.red)
        }
        refreshHighlights()
    }

    private fun clearHighlights() {
        // Resets each listed target to transparent before the list is emptied. Skipping this would
        // leave stray indicators on the board.
        if (highlightedMoves.isNotEmpty()) highlightedMoves.forEach { getHighlightView(it.toY, it.toX).setImageResource(android.R.color.transparent) }
        highlightedMoves.clear()
    }
    private fun refreshHighlights() {
        // Valid targets get ic_indicator_valid and invalid targets get ic_indicator; nothing is
        // drawn when it is not this side's turn.
        if (isMyTurn() && highlightedMoves.isNotEmpty())
            highlightedMoves.forEach {
                if (it.isValid) getHighlightView(it.toY, it.toX).setImageResource(com.dalnevik.henrik.fiveinarow.R.drawable.ic_indicator_valid)
                else getHighlightView(it.toY, it.toX).setImageResource(com.dalnevik.henrik.fiveinarow.R.drawable.ic_indicator)
            }
    }

    /**
     * Sends this side's log and clears it, so the next turn starts with an empty list.
     */
    private fun flushMoveLog() {
        when{
            !isPlayer2() -> {
                sendTurn(player1MoveLog)
                player1MoveLog.clear()
            }
            else -> {
                sendTurn(player2MoveLog)
                player2MoveLog.clear()

            }
        }
    }

    /**
     * The row bound is checked before board[row.toInt()] is indexed, and && short-circuits that
     * lookup when the row is off the board.
     */
    private fun isOnBoard(row: Long, col: Long): Boolean =
        row >= 0 && row < currentState.board.size &&
                col >= 0 && col < currentState.board[row.toInt()].size

    /**
     * Reads the four entries as fromY, fromX, toY, toX, the order in which the move logs write
     * them.
     */
    private fun isListedMove(ints: ArrayList<Long>): Boolean {
        val fromY = ints[0].toInt(); val fromX = ints[1].toInt()
        val toY = ints[2].toInt(); val toX = ints[3].toInt()
        // Only the opponent's colour may move: white for player 2, black for player 1.
        return (if (isPlayer2()) currentState.whiteMoves else currentState.blackMoves).any {
            it.isValid && it.fromY == fromY && it.fromX == fromX && it.toY == toY && it.toX == toX
        }
    }

    // applies a move received from the opponent (index-based move coords)
    private fun applyMoveCoords(ints: ArrayList<Long>) {
        when {
            // Bounds are checked before isListedMove reads the coordinates, so a malformed list
            // never indexes the board. The move must also be a valid entry in the opponent's move
            // list.
            ints.size < 4 ||
                    !isOnBoard(ints[0], ints[1]) ||
                    !isOnBoard(ints[2], ints[3]) ||
                    !isListedMove(ints) -> endWithOpponentQuit()

            // Ends the game as a quit when the source square is empty (code 0) or when this side
            // is the one to move.
            currentState.board[ints.get(0).toInt()][ints.get(1).toInt()] == 0 ||
                    isMySideToMove() -> endWithOpponentQuit()

            else -> {
                // Clears any pending draw offer before the opponent's move is played.
                setDrawOffered(false)
                when {
                    // A fifth entry carries the promotion value and is passed on to makeMove. With
                    // four entries, no promotion is passed.
                    ints.size == 5 -> makeMove(Move(ints.get(0).toInt(), ints.get(1).toInt(), ints.get(2).toInt(), ints.get(3).toInt()), ints.get(4).toInt())
                    else -> makeMove(Move(ints.get(0).toInt(), ints.get(1).toInt(), ints.get(2).toInt(), ints.get(3).toInt()), null)

                }
            }

        }
    }

    /**
     * Back presses run the same backAction as the bottom bar's back button.
     */
    override fun onBackPressed() {
        backAction()
    }
}
