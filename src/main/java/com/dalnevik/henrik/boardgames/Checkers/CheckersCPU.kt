/*
 * Runs an 8x8 checkers game on Android in which the human moves on player 1's turn and a CPU
 * answers on the other turn. Taps go through the cell click handler into selectPiece and
 * performMove. The CPU picks a MoveSequence in makeCpuMove and plays it with performSequence. Both
 * paths change currentState at once, slide a floating image over the board for 700 ms, and then
 * redraw in renderState before handing control to afterMove. afterMove continues a multi-jump,
 * declares a winner, or flips the turn and schedules the CPU after 200 ms, while setMyTurn(false)
 * blocks input until a human turn begins again and stateHistory keeps copies for the undo button.
 */
package com.dalnevik.henrik.boardgames.Checkers

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.AlphaAnimation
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
import java.util.Random

class CheckersCPU : ActivityGame() {
    /**
     * Live game state; the move methods change this object in place, and undo swaps in a saved
     * copy. It must be assigned in setupBoard before createBoard runs, because the color provider
     * reads it.
     */
    lateinit var currentState: BoardState
    /**
     * True while the human is partway through a multi-jump. It stops history snapshots for the
     * extra steps and lets selectPiece pin the selection to the jumping piece, and afterMove
     * resets it when the turn passes.
     */
    private var continuingJump = false
    /**
     * The piece the human has selected, kept with its cell view so its tint can be removed later;
     * the empty-cell branch of the click handler looks up legal moves from it.
     */
    var selectedField : BoardSpot? = null
    /**
     * Landing cell of the last completed move; its border is removed with background = null before
     * the next move or an undo.
     */
    var lastHighlight : Pair<Int, Int>? = null
    var highlightColor : Int = 0
    var dimColor : Int = 0
    var transparentColor : Int = 0
    /**
     * Set by afterMove before the CPU move is scheduled and cleared when a sequence finishes.
     * While it is true, no undo snapshots are taken and highlightMovablePieces selects nothing.
     */
    var isCpuTurn: Boolean = false
    /**
     * Legal moves of the selected piece; their target cells show the indicator image until
     * highlightTargets clears them.
     */
    var selectedMoves = ArrayList<Move>()
    /**
     * Start cells, as (row, column), of the jump sequences for the side to move. When this list is
     * not empty, the click handler accepts only these pieces.
     */
    var movablePieces = ArrayList<Pair<Int,Int>>()
    /**
     * Snapshots taken before each human move, with the newest at index 0. CPU moves are not
     * recorded, so one undo restores the board from before the human's last move and drops the CPU
     * reply as well.
     */
    var stateHistory = ArrayList<BoardState>()

    /**
     * Rebuilds movablePieces from the first move of every available sequence. On a human turn with
     * exactly one candidate, it tints the piece, stores it as selectedField and passes it to
     * selectPiece with withoutMoving, so the targets show but nothing moves even when only one
     * move exists. With several candidates, all of them are tinted with dimColor.
     */
    private fun highlightMovablePieces() {
        val pieces = getAvailableSequences()
        val cells = ArrayList<Pair<Int,Int>>()


        for(sequence in pieces){
            cells.add(Pair(sequence.moves[0].fromY, sequence.moves[0].fromX))
        }
        movablePieces = cells

            if(!isCpuTurn){
                if (movablePieces.size > 0) {
                    if (movablePieces.size == 1) {
                        // Only one movable piece, select it automatically
                        getCellView(
                            movablePieces[0].first,
                            movablePieces[0].second
                        ).setBackgroundColor(highlightColor)
                        // selectedField is set before selectPiece so that a later tap on a target
                        // cell can find the move through the empty-cell branch of the click
                        // handler.
                        selectedField = BoardSpot(
                            movablePieces[0].first,
                            movablePieces[0].second,
                            getCellView(movablePieces[0].first, movablePieces[0].second)
                        )
                        selectPiece(
                            movablePieces[0].first,
                            movablePieces[0].second, withoutMoving = true
                        )
                    } else {
                        // Multiple movable pieces, highlight them for the player
                        highlightCells(dimColor)
                    }
                }
            }
    }

    /**
     * Chooses and plays a black sequence. Difficulty 0 takes a random entry from pickSequences,
     * and any other difficulty scores each candidate by simulating three sequences on copies of
     * the board.
     */
    private fun makeCpuMove() {
            if (getDifficulty() == 0) {
                // SIMPLE AI - Pick a random available move
                val moves = pickSequences(currentState)
                val moveIndex = Random().nextInt(moves.size)
                performSequence(moves[moveIndex])
            } else {
                // ADVANCED AI - Try all moves and pick best evaluation
                val evaluation = ArrayList<Int>()
                val availableMoves = pickSequences(currentState)
                // The lowest evaluation wins, starting from a bound of 5000, and the strict
                // comparison keeps the first index on ties. For example, evaluations [3, 1, 1]
                // select index 1.
                var leastCounted = 5000
                var leastCountedIndex = 0
                val maxCount = availableMoves.size

                for (i in 0..<maxCount) {
                    // Each candidate is tried on its own copy, so currentState stays untouched
                    // until performSequence plays the chosen one.
                    val cpyState = currentState.copy() // Copy of the current board
                    cpyState.applySequence(cpyState, availableMoves[i])
                    cpyState.applySequence(
                        cpyState,
                        cpyState.bestWhiteMove(cpyState)
                    ) // Simulate white's best response
                    cpyState.applySequence(
                        cpyState,
                        cpyState.bestBlackMove(cpyState)
                    ) // Simulate black's best follow-up

                    // The score is read after all three simulated sequences, so it reflects
                    // white's best answer and black's follow-up, not only the candidate itself.
                    evaluation.add(cpyState.evaluation)

                    if (cpyState.evaluation < leastCounted) {
                        leastCounted = cpyState.evaluation
                        leastCountedIndex = i
                    }
                }

                // Check if all evaluations are the same (no clear best move)
                val firstEval = evaluation[0]
                val allEvalsEqual = evaluation.all { it == firstEval }

                // When every score matches, leastCountedIndex would be 0 anyway. This branch
                // instead asks BoardState for its own best black sequence on the unchanged board.
                if (allEvalsEqual) {
                    // All moves equally good, fall back to the best black move
                    performSequence(currentState.bestBlackMove(currentState))
                } else {
                    // Found a clearly better move, use it
                    performSequence(availableMoves[leastCountedIndex])
                }
            }
    }
    /**
     * On player 1's turn only white jumps are listed, otherwise only black jumps, so
     * movablePieces is filled only while a capture is available and stays empty otherwise.
     */
    private fun getAvailableSequences(): ArrayList<MoveSequence> {
        if(isPlayer1Turn()) {
                return currentState.whiteJumps
        }
        else {
                return currentState.blackJumps
        }
    }

    /**
     * Creates the game state with the forced-capture setting and builds the 8x8 grid of cell views
     * with a gap of 6. The click handler and color provider are closures that read currentState
     * each time they are called.
     */
    private fun setupBoard () {
        currentState = BoardState(isForcedCapture())

        val board = findViewById<LinearLayout>(R.id.ll_background)

        createBoard(
            layout = board,
            rows = 8,
            columns = 8,
            onClick = createCellClickHandler(),
            cellImage = createColorProvider(),
            gap = 6
        )
    }

    /**
     * Removes the selection tint and the target indicators but leaves selectedMoves filled;
     * callers that need it empty clear it themselves.
     */
    private fun clearSelection() {
        // Clear previous selection
        selectedField?.imgSpot?.setBackgroundColor(transparentColor)
        selectedField = null
        if (selectedMoves.size > 0) {
            for (move in selectedMoves) {
                getCellView(move.toY, move.toX).setImageResource(transparentColor)
            }
        }
    }

    /**
     * Shows the CPU opponent in the top bar with player 1's turn marked, and wires the bottom
     * buttons: back opens the quit dialog, settings opens the menu, and undo runs
     * createEndTurnAction.
     */
    private fun setupControls () {
        findViewById<TopField>(R.id.topfield).showCpuOpponent()
        findViewById<TopField>(R.id.topfield).setTurn(true)

        findViewById<BottomField>(R.id.bottomfield).configureButtons(
            onBack = showQuitDialog(),
            onSettings = {
                createMenu(
                    showNewGame = true,
                    showSettings = true
                ).invoke()
            },
            onUndo = createEndTurnAction()
        )
    }

    /**
     * Builds the action bound to the undo button. It acts only on a human turn of a running game
     * with at least one snapshot. It clears highlights and selection, restores the newest
     * snapshot, removes it from the history and starts a fresh player 1 turn, so repeated taps
     * step back one human move at a time.
     */
    private fun createEndTurnAction() : () -> Unit {
       return {
            if (isMyTurn() && !isGameOver() && stateHistory.size > 0) {
                // Undo the last move
                if (lastHighlight != null) {
                    getCellView(lastHighlight!!.first, lastHighlight!!.second).background = null
                }
                clearSelection()
                selectedMoves.clear()
                // Movable-piece tints are cleared before movablePieces is emptied, because
                // highlightCells only touches the cells still in the list.
                highlightCells(transparentColor)
                movablePieces.clear()
                // renderState also assigns currentState, so the restored snapshot becomes the live
                // state and later moves change it directly.
                renderState(stateHistory[0])
                currentState = stateHistory[0]
                stateHistory.removeAt(0)
                // After an undo it is the player's turn
                setPlayer1Turn(true)

                // Re-highlight movable pieces for the reset turn
                highlightMovablePieces()
            }
        }
    }

    /**
     * Chooses the base drawable for each cell: playable squares get the transparent checkers
     * background and all other squares get the white one.
     */
    private fun createColorProvider(): (row: Int, col: Int) -> Int {
        return { row, col ->
            if (currentState.isPlayableSquare(row, col)) {
                 R.drawable.background_cell_checkers_transparent
            } else {
                 R.drawable.background_cell_checkers_white
            }
        }
    }

    /**
     * Handles taps only while isMyTurn is true. Unplayable squares or a finished game clear the
     * selection and blink the movable pieces. An empty square completes a move of the selected
     * piece if one of its legal moves lands there, and a tap on a piece goes through the selection
     * rules below.
     */
    private fun createCellClickHandler(): (row: Int, col: Int) -> Unit {
        return { row, col ->
            if (isMyTurn()) {
                if (!currentState.isPlayableSquare(row, col) || isGameOver()) {
                    clearSelection()
                    highlightCells(dimColor, true)
                } else if (currentState.board[row][col] == 0 ) {
                    val move: Move? = selectedField?.let { current ->
                        currentState.legalMoves(current.row, current.column).find { move ->
                            row == move.toY && col == move.toX
                        }
                    }
                    if (move != null) {
                        performMove(move)
                    }
                } else {
                    val isSameCellAsSelected = selectedField?.let { current ->
                        current.row == row && current.column == col
                    } ?: false
                    // While captures are pending, only pieces in movablePieces may be chosen;
                    // otherwise any piece passes this check.
                    val canSelectNewDestination = if (movablePieces.size > 0) {
                        isMovableCell(row, col)
                    } else {
                        true
                    }
                    // True when the only movable piece is the one already auto-selected, so
                    // tapping it again reselects it instead of clearing it. For example,
                    // movablePieces is [(5, 2)] and the tap lands on (5, 2).
                    val hasDoublePossibleMoves = if (movablePieces.size == 1 && isSameCellAsSelected) true else false
                    // White pieces belong to player 1's turn and black pieces to the other turn;
                    // tapping the opponent's piece clears the selection.
                    val validPlayerPiece = (isPlayer1Turn() && currentState.isWhitePiece(currentState.board[row][col])) ||
                            (!isPlayer1Turn() && currentState.isBlackPiece(currentState.board[row][col]))

                    // Clears the selection on an opponent piece, on a second tap of the selected
                    // piece, or on a piece barred by pending captures, except in the
                    // single-movable-piece case above.
                    if (!hasDoublePossibleMoves && ( !validPlayerPiece ||  isSameCellAsSelected || !canSelectNewDestination)) {
                        // Clear selection first
                        clearSelection()
                        highlightCells(dimColor, true)
                    } else if (selectPiece(row, col)) {
                        getCellView(row, col).setBackgroundColor(highlightColor)
                        // The previous selection's tint is removed before selectedField is
                        // replaced.
                        selectedField?.imgSpot?.setBackgroundColor(transparentColor)
                        selectedField = BoardSpot(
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
    }

    override fun onBackPressed() {
        showQuitDialog().invoke()
    }

    /**
     * Setup order matters: setupBoard assigns currentState before building the grid, the controls
     * are wired next, and the pieces are placed and drawn last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Stops creation when finishIfNoBundle returns false.
        if (!finishIfNoBundle(savedInstanceState)) return

        // The start sound plays 400 ms later on the main thread.
        Handler().postDelayed(Runnable { playSound("start") }, 400)

        saveBoardSize(8)

        ContextCompat.getColor(this, R.color.beige)
        highlightColor =  ContextCompat.getColor(this, R.color.greenOpacity)
        // dimColor and highlightColor resolve to the same color, so the candidate pieces and the
        // chosen piece share one tint.
        dimColor = ContextCompat.getColor(this, R.color.greenOpacity)
        transparentColor =  ContextCompat.getColor(this, R.color.transparent)
        ContextCompat.getColor(this, R.color.orangeOpacity)
        setupBoard()
        setupControls ()

        currentState.setupBoard()
        renderState(currentState)
    }

    /**
     * Makes the given state current and sets every cell's image from its board code, which also
     * overwrites any target indicators still shown.
     */
    private fun renderState(state: BoardState) {
        currentState = state

        // The loop bound for both rows and columns comes from getBoardSize, which is expected
        // to match the 8 set by saveBoardSize.
        for (row in 0 ..< getBoardSize()) {
            for (col in 0 ..< getBoardSize()) {
                val cell = getCellView(row, col)
                cell.setImageResource(getPieceDrawable(currentState.board[row][col]))
            }
        }
    }
    /**
     * Black captures take priority: the CPU considers plain moves only when blackJumps is empty.
     */
    private fun pickSequences(availableState: BoardState): ArrayList<MoveSequence> {
        if (availableState.blackJumps.size > 0) {
            return availableState.blackJumps
        }
        return  availableState.blackMoves
    }
    /**
     * Scans movablePieces for the (row, column) pair.
     */
    private fun isMovableCell(row: Int, col: Int): Boolean {
        var cellFound = false
        for (cell in movablePieces) {
            if (cell.first == row && cell.second == col) {
                cellFound = true
            }
        }
        return cellFound
    }
    /**
     * Sets the image of every target cell in selectedMoves. It is called with
     * R.drawable.ic_indicator_valid to show targets and with transparentColor to remove them.
     */
    private fun highlightTargets(color : Int) {
        // Show all cells the selected piece can move to
        if (selectedMoves.size > 0) {
            for (move in selectedMoves) {
                getCellView(move.toY, move.toX).setImageResource(color)
            }
        }
    }


    /**
     * Plays the CPU's MoveSequence one step at a time. It applies only the first Move to
     * currentState and animates it, and when the animation ends it either recurses with the
     * remaining steps or finishes through afterMove.
     */
    private fun performSequence(moveSequence: MoveSequence) {
        val innerRow = moveSequence.moves[0].fromY
        val innerCol = moveSequence.moves[0].fromX
        val targetRow = moveSequence.moves[0].toY
        val targetCol = moveSequence.moves[0].toX
        highlightTargets(transparentColor)

        selectedMoves.clear()
        getCellView(
            innerRow,
            innerCol
        ).setBackgroundColor(transparentColor)
        getCellView(
            innerRow,
            innerCol
        ).setImageResource(transparentColor)
        getCellView(
            targetRow,
            targetCol
        ).setBackgroundColor(transparentColor)
        highlightCells(transparentColor)

        val drawable = getPieceDrawable(currentState.board[innerRow][innerCol])

        val value = currentState.board[innerRow][innerCol]
        // Takes a snapshot only at the start of a human turn; CPU steps are skipped because
        // isCpuTurn is still true here.
        if (!continuingJump && !isCpuTurn) {
            stateHistory.add(0, currentState.copy())
        }


        // newState is the same object as currentState, so applyMove changes the live state before
        // the animation starts.
        val newState = currentState
        newState.apply {
            applyMove(moveSequence.moves[0])
        }

        if (lastHighlight != null) {
            getCellView(lastHighlight!!.first, lastHighlight!!.second).background = null
        }

        // animateMove is called for its capture effect only; its result is not used, and afterMove
        // below receives false as the capture flag.
        animateMove(
            Move(
                innerRow, innerCol, targetRow, targetCol
            )
        )

        // Promotion check: the piece lands on row 0 or 7 and is not yet a king. For example, code
        // 1 reaching row 0 gives true, and code 11 reaching row 7 gives false.
        val isKingMove = (targetRow == 0 || targetRow == 7)  && !isKing(value)

        setMyTurn(false)
        findViewById<ImageView>(R.id.img_animation).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.img_animation).setImageResource(drawable)
        findViewById<ImageView>(R.id.img_animation).setLayerType(View.LAYER_TYPE_HARDWARE, null)

        // Start position of the floating image in pixels. For example, with cellSize 100 a move
        // from (5, 2) to (3, 4) starts at x 200 and y equal to the board top plus 500, then slides
        // by (200, -200).
        val fromX = cellSize * innerCol.toFloat()
        val fromY = findViewById<LinearLayout>(R.id.ll_background).y + cellSize * innerRow.toFloat()

        findViewById<ImageView>(R.id.img_animation).x = fromX
        findViewById<ImageView>(R.id.img_animation).y = fromY
        val toX = cellSize * (targetCol - innerCol)
        val toY = cellSize * (targetRow - innerRow)

        val translateYAnim = TranslateAnimation(
            0f, toX.toFloat(),
            0f, toY.toFloat()
        )

        translateYAnim.duration = 700L
        val  animValue = value
        translateYAnim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}

            override fun onAnimationEnd(animation: Animation?) {
                // Animation finished: hide the moving piece and redraw the board
                findViewById<ImageView>(R.id.img_animation).visibility = View.GONE
                if(isKingMove) {
                    playSound("king")
                } else {
                    playSound("move")
                }
                renderState(currentState)

                // Removes the finished step from the same list and recurses, so each jump animates
                // for 700 ms in turn and only the last step reaches afterMove.
                if (moveSequence.moves.size > 1) {
                    // Continue with the remaining jumps of the sequence
                    moveSequence.moves.removeAt(0)
                    performSequence(MoveSequence(moveSequence.moves))
                } else {
                    isCpuTurn = false
                    lastHighlight = Pair(targetRow, targetCol)
                    val highlight = lastHighlight
                    // isCpuTurn was reset just above, so the orange border depends on
                    // shouldHighlightLastMove alone.
                    if (highlight != null && shouldHighlightLastMove() && !isCpuTurn) {
                        getCellView(highlight.first, highlight.second).applyRoundedBorder(6, R.color.orange)
                    }

                    afterMove(
                        animValue,
                        targetRow,
                        targetCol,
                        false,
                        isKingMove
                        )
                }


            }

            override fun onAnimationRepeat(animation: Animation?) {
            }
        })

        findViewById<ImageView>(R.id.img_animation).startAnimation(translateYAnim)

    }

    /**
     * Tints every cell in movablePieces and does nothing when the list is empty. With
     * withAnimation, the alpha runs from 0.4 to 1.0 over 300 ms, and the two reverse repeats give
     * three passes that end at full opacity.
     */
    private fun highlightCells(color: Int, withAnimation: Boolean = false) {
        if (movablePieces.size > 0) {
            for (cell in movablePieces) {
                getCellView(cell.first, cell.second).setBackgroundColor(color)
                if (withAnimation) {
                    // Blink the cell by animating its alpha
                    val fadeOut = AlphaAnimation(0.4f, 1.0f)  // 1.0 = full opacity, 0.4 = 40% opacity
                    fadeOut.duration = 300
                    fadeOut.repeatMode = Animation.REVERSE  // Reverse animation for next iterations
                    fadeOut.repeatCount = 2
                    getCellView(cell.first, cell.second).startAnimation(fadeOut)
                }
            }
        }
    }

    /**
     * Loads the legal moves of (row, col) into selectedMoves and marks their targets, returning
     * true only for two or more moves. With exactly one move it plays that move at once unless
     * withoutMoving is set, and returns false either way. During a multi-jump it turns input back
     * on and narrows movablePieces to this piece, so no other piece can be chosen.
     */
    private fun selectPiece(row: Int, col: Int, withoutMoving : Boolean = false): Boolean {

        // Old indicators must be cleared before selectedMoves is replaced, or they would stay on
        // the board.
        highlightTargets(transparentColor)
        selectedMoves.clear()

        selectedMoves = currentState.legalMoves(row, col)
        if (selectedMoves.size > 0) {
            highlightTargets(R.drawable.ic_indicator_valid)
            if (selectedMoves.size == 1) {
                if (!withoutMoving) {
                    performMove(selectedMoves[0])
                }
                return  false
            }
            if (continuingJump) {
                setMyTurn(true)
                movablePieces.clear()
                movablePieces.add(Pair(row,col))
                getCellView(row, col).setBackgroundColor(highlightColor)
                selectedField= BoardSpot(
                    row,
                    col,
                    getCellView(row, col)
                )
            }
            if (!isCpuTurn) {
                highlightTargets(R.drawable.ic_indicator_valid)
            }
            return true
        }

        return false
    }

    /**
     * Detects a capture from a two-cell diagonal distance and passes the jumped cell to
     * animateCapture. For example, a move from (5, 2) to (3, 4) gives a vertical distance of 2 and
     * a horizontal distance of -2, so cell (4, 3) is passed. Any other distance returns false.
     */
    fun animateMove(move: Move): Boolean {
        val fromY = move.fromY
        val fromX = move.fromX
        val toY = move.toY
        val toX = move.toX

        val horizontalDistance: Int = fromX - toX
        val verticalDistance: Int = fromY - toY



        // A capture jumps two cells diagonally over the captured piece
        val isCapture = if (verticalDistance == 2 && horizontalDistance == -2) {
            animateCapture(getCellView(fromY - 1, fromX + 1))
            true
        } else if (verticalDistance == 2 && horizontalDistance == 2) {
            animateCapture(getCellView(fromY - 1, fromX - 1))
            true
        } else if (verticalDistance == -2 && horizontalDistance == 2) {
            animateCapture(getCellView(fromY + 1, fromX - 1))
            true
        } else if (verticalDistance == -2 && horizontalDistance == -2) {
            animateCapture(getCellView(fromY + 1, fromX + 1))
            true
        }
        else {
            false
        }


        return isCapture
    }

    /**
     * Runs when a move's animation ends. On a human turn, a capture that lands where canJump is
     * true and did not promote keeps the same player moving with that piece. Otherwise it shows
     * the winner if there is one, or flips the turn, resets the multi-jump state and starts the
     * next side.
     */
    private fun afterMove(
        value: Int,
        toY: Int,
        toX: Int,
        isCapture: Boolean,
        isKing: Boolean
    ) {
        var isContinuedJumpTurn = false

        if (!isCpuTurn) {
            isContinuedJumpTurn =  isCapture && currentState.canJump(toY, toX) && !isKing
        }

        // selectPiece is called here without withoutMoving, so a single further jump plays
        // automatically and several possible jumps wait for a tap.
        if (isContinuedJumpTurn) {
            continuingJump = true
            selectedField = BoardSpot(
                toY,
                toX,
                getCellView(toY, toX),
                isKing(value)
            )
            selectPiece(
                toY,
                toX
            )
        } else {
            val winner = currentState.winner
            if (winner != null) {
                showWinner(winner)
            } else {
                setPlayer1Turn(!isPlayer1Turn())

                findViewById<TopField>(R.id.topfield).setTurn(isPlayer1Turn())
                continuingJump = false
                movablePieces.clear()
                // A turn that is not player 1's belongs to the CPU; on player 1's turn, the player's
                // input is enabled again.
                if (!isPlayer1Turn()){

                    isCpuTurn = true
                    // On the CPU turn this only fills movablePieces; no selection or tinting
                    // happens while isCpuTurn is true.
                    highlightMovablePieces()
                    // The CPU move runs 200 ms later on the main thread, after the board has been
                    // redrawn.
                    Handler().postDelayed(Runnable { makeCpuMove() } , 200)
                } else {
                    isCpuTurn = false
                    highlightMovablePieces()
                    setMyTurn(true)
                }
            }
        }
    }

    /**
     * Plays one human Move. It clears highlights, takes a snapshot when a new turn starts, applies
     * the move to currentState and animates it for 700 ms. Then it redraws and calls afterMove
     * with the capture flag from animateMove.
     */
    private fun performMove(move: Move) {

        // Make actual move
        val innerRow = move.fromY
        val innerCol = move.fromX
        val targetRow = move.toY
        val targetCol= move.toX
        highlightTargets(transparentColor)
        selectedMoves.clear()
        getCellView(innerRow, innerCol).setBackgroundColor(transparentColor)
        getCellView(innerRow, innerCol).setImageResource(transparentColor)
        getCellView(targetRow, targetCol).setBackgroundColor(transparentColor)
        highlightCells(transparentColor)

        val drawable = getPieceDrawable(currentState.board[innerRow][innerCol])

        val value = currentState.board[innerRow][innerCol]
        if (!continuingJump && !isCpuTurn) {
            stateHistory.add(0, currentState.copy())
        }

        val newState = currentState
        newState.apply { 
            applyMove(
                Move(
                    innerRow, innerCol, targetRow, targetCol
                )
            ) 
        }

        val isKingMove = (targetRow == 0 || targetRow == 7)  && !isKing(value)

        val isCapture = animateMove(move)
        findViewById<ImageView>(R.id.img_animation).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.img_animation).setImageResource(drawable)
        findViewById<ImageView>(R.id.img_animation).setLayerType(View.LAYER_TYPE_HARDWARE, null)
        // Input stays blocked during the animation; afterMove or selectPiece turns it back on.
        setMyTurn(false)

        val fromX = cellSize * innerCol.toFloat()
        val fromY = findViewById<LinearLayout>(R.id.ll_background).y + cellSize * innerRow.toFloat()

        findViewById<ImageView>(R.id.img_animation).x = fromX
        findViewById<ImageView>(R.id.img_animation).y = fromY
        val toX = cellSize * (targetCol - innerCol)
        val toY = cellSize * (targetRow - innerRow)

        val translateYAnim = TranslateAnimation(
            0f, toX.toFloat(),
            0f, toY.toFloat()
        )

        translateYAnim.duration = 700L
        val  animValue = value
        translateYAnim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}

            override fun onAnimationEnd(animation: Animation?) {
                // Animation finished: hide the moving piece and redraw the board
                findViewById<ImageView>(R.id.img_animation).visibility = View.GONE
                findViewById<ImageView>(R.id.img_animation).setLayerType(View.LAYER_TYPE_NONE, null)

                if(isKingMove) {
                    playSound("king")
                } else {
                    playSound("move")
                }
                renderState(currentState)

                afterMove(
                    animValue,
                    targetRow,
                    targetCol,
                    isCapture,
                    isKingMove
                )


            }

            override fun onAnimationRepeat(animation: Animation?) {
            }
        })

        findViewById<ImageView>(R.id.img_animation).startAnimation(translateYAnim)

    }

    /**
     * King codes are 11 and 22, the only values that getPieceDrawable maps to king drawables.
     */
    fun isKing(s: Int): Boolean = s == 11 || s == 22

    /**
     * Maps a board code to its image; 0 and any other unlisted code fall through to the
     * transparent color.
     */
    private fun getPieceDrawable(value: Int): Int {
        return when (value) {
            1 -> R.drawable.ic_disc_default
            2 -> R.drawable.ic_disc_black
            11 -> R.drawable.ic_disc_default_king
            22 -> R.drawable.ic_disc_black_king
            else -> R.color.transparent
        }
    }
}
