/*
 * Runs a Connect Four game in which the tapping player places piece 1 and a CPU places piece 2 on
 * a Board of 6 rows by 7 columns, with row 0 at the top and row 5 at the bottom. A tap goes to
 * dropDisc, which stores the piece in currentState and starts animateDrop. When the falling-disc
 * animation ends, the turn flag flips and the grid is repainted from currentState. Then either the
 * winner is shown or, on the CPU's turn, makeCpuMove picks a column and calls dropDisc again,
 * closing the loop. Taps are switched off at the start of every drop, and in this class they are
 * switched back on only after a CPU disc lands. makeCpuMove tries rules in a fixed order (an
 * immediate win, a block, pattern checks, then difficulty-based fallbacks), and its helpers probe
 * snapshots or write cells temporarily and reset them.
 */
package com.dalnevik.henrik.boardgames.Connect4

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.BounceInterpolator
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import com.dalnevik.henrik.boardgames.ActivityGame
import com.dalnevik.henrik.boardgames.Chess.ChessCaptureView
import com.dalnevik.henrik.boardgames.Helpclasses.Board
import com.dalnevik.henrik.boardgames.Helpclasses.BottomField
import com.dalnevik.henrik.boardgames.Helpclasses.TopField
import com.dalnevik.henrik.boardgames.applyRoundedBorder
import com.dalnevik.henrik.fiveinarow.R
import java.util.Random

class Connect4CPU : ActivityGame() {

    /**
     * Holds the game state: dropDisc writes to it, the CPU checks read it, and updateBoard
     * replaces it and repaints from it. It is created in setupBoard, so nothing may read it before
     * onCreate has run setup.
     */
    lateinit var currentState: Board

    private fun setupBoard() {
        currentState = Board()

        val viewCapture: ChessCaptureView = findViewById(R.id.view_capture)
        viewCapture.visibility = View.GONE

        val background: LinearLayout = findViewById(R.id.ll_background)
        background.applyRoundedBorder(fillColorRes = R.color.board_background_color)

        val imageAnimation: ImageView = findViewById(R.id.img_animation)
        // Parks the animation disc one cell above the board, so a drop starts outside the grid.
        imageAnimation.y = findViewById<LinearLayout>(R.id.ll_background).y - cellSize

        //Ska ligga ovanför
        val foreground: LinearLayout = findViewById(R.id.ll_rows)
        foreground.bringToFront()

        findViewById<TopField>(R.id.topfield).showCpuOpponent()

        // The new-game button runs createCpuTurnAction, which does anything only on player 1's
        // turn with a full board.
        findViewById<BottomField>(R.id.bottomfield).configureButtons(

                onBack = showQuitDialog(),
                onSettings = { createMenu(showNewGame = true, showSettings = true).invoke() },
                onNew = { createCpuTurnAction().invoke() }
        )

        findViewById<LinearLayout>(R.id.ll_background).buildGrid(6, 7, cellImage = getBackgroundProvider())
        // Both layers are 6 by 7 grids, but only the foreground gets a tap listener, so taps reach
        // createColumnListener with the tapped cell's column.
        findViewById<LinearLayout>(R.id.ll_rows).buildGrid(6, 7, createColumnListener(), getForegroundProvider())
    }

    private fun createCpuTurnAction(): () -> Unit {
        return {
            if(isPlayer1Turn() && !isGameOver()) {
                // Only a full board does anything here: the grid is repainted, the animation disc
                // hidden and the turn flag flipped. On any other board this action has no effect.
                if(currentState.isFull()) {
                    updateBoard(currentState)
                    findViewById<ImageView>(R.id.img_animation).visibility = View.GONE
                    setPlayer1Turn(!isPlayer1Turn())
                }

                if(currentState.isFull()) {
                    updateBoard(currentState)
                    findViewById<ImageView>(R.id.img_animation).visibility = View.GONE
                    setPlayer1Turn(!isPlayer1Turn())
                }
            }
        }
    }

    /**
     * Player 1 moves on player 1's turn; the CPU always places piece 2.
     */
    private fun getTurnNumber(): Int {
        return if (isPlayer1Turn()) 1 else 2
    }

    private fun dropDisc(col: Int) {
        // top is the number of pieces already in the column, so 0..5 means there is room. The
        // landing row is 5 - top: an empty column gives row 5, the bottom, and a column with 5
        // pieces gives row 0.
        val top = currentState.countInColumn(col)
        if(top in 0..5) {
            currentState.dropPiece(getTurnNumber(), col)
            // The animation reads the turn number again, so the piece colour and the stored piece
            // both come from the same value of the player-1 flag.
            animateDrop(5 - top, col)
        }
    }

    private fun playMoveEffects() {
        // The delays nest, so the three move sounds play about 300, 700 and 940 ms after the call,
        // inside the 1200 ms fall.
        Handler().postDelayed({
            playSound("move")
            Handler().postDelayed({
                playSound("move")
                Handler().postDelayed({
                    playSound("move")
                }, 240)
            }, 400)
        }, 300)
    }

    private fun animateDrop(row: Int, col: Int) {
        // Blocks taps from createColumnListener until the move chain ends, so a second disc cannot
        // be dropped during the animation.
        setMyTurn(false)
        val imageAnimation: ImageView = findViewById(R.id.img_animation)
        imageAnimation.visibility = View.VISIBLE

            playMoveEffects()

        // The image is picked before onAnimationEnd flips the turn, so it matches the piece
        // dropDisc just stored.
        findViewById<ImageView>(R.id.img_animation).setImageResource(getPlayerImage(getTurnNumber()))
        val cell = getCell(0, col)

        //Move image above board
        val imageView: ImageView = findViewById(R.id.img_animation)
        // Aligns the disc with the column's top cell and places it one cell above the background,
        // the same start point setupBoard uses.
        imageView.x = cell.x
        imageView.y = findViewById<LinearLayout>(R.id.ll_background).y - cellSize

        // The vertical travel is one cellSize for the gap above the board plus row cells. For row
        // 5 that is 6 * cellSize, ending on the bottom cell.
        val translate = TranslateAnimation(0F,
                0F,
                0F,
                cellSize + row * cellSize.toFloat())
        translate.duration = 1200
        translate.interpolator = AccelerateInterpolator()
        translate.interpolator = BounceInterpolator()
        translate.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {

            }

            override fun onAnimationEnd(animation: Animation?) {

                // The flip happens here rather than in dropDisc, so isPlayer1Turn still names the
                // mover while the disc falls.
                setPlayer1Turn(!isPlayer1Turn())

                if (shouldHighlightLastMove()) {
                    // clearAnimation removes the translation, so the image returns above the
                    // column and, as a triangle, marks where the last disc went.
                    findViewById<ImageView>(R.id.img_animation).clearAnimation()
                    findViewById<ImageView>(R.id.img_animation).setImageResource(R.drawable.ic_triangle_indicator)
                } else {
                    findViewById<ImageView>(R.id.img_animation).visibility = View.GONE
                }


                // The stored piece is painted into its cell only now, when the falling copy has
                // arrived.
                updateBoard(currentState)

                val winner = currentState.winner

                if (winner != null) {
                    showWinner(winner)
                } else {
                    findViewById<TopField>(R.id.topfield).setTurn(isPlayer1Turn())

                    // After the flip, false means the CPU moves next. Its disc runs through the
                    // same dropDisc and animateDrop path, and this listener fires again when it
                    // lands.
                    if (!isPlayer1Turn()) {
                        makeCpuMove()
                    }

                    else {
                        // Reached once the CPU's disc has landed, so control returns to the
                        // tapping player.
                        setMyTurn(true)
                    }
                }
            }

            override fun onAnimationStart(animation: Animation?) {

            }
        })

        findViewById<ImageView>(R.id.img_animation).startAnimation(translate)
    }

    private fun makeCpuMove() {
        var done = false
        // b is a snapshot taken once. The hard branch below writes probe cells into it directly,
        // and the difficulty-1 branch later counts its pieces.
        val b = currentState.snapshot()

        var gi = 0
        val golden = mutableListOf<Int>()

        // With exactly one piece on the board, the CPU's first reply is a random column. Every
        // column still has room then, so no canDrop check is made.
        if(b.countPieces() == 1) {
            gi = Random().nextInt(7)
            done = true
        }

//Win if we can
        for (c in 0..6) {
            if (wouldWin(c, 2) && currentState.canDrop(c)) {
                gi = c
                done = true
                break
            }
        }

//Block a win
        if (!done) {
            // Blocks by playing the leftmost column where player 1 would complete four with the
            // next drop.
            for (c in 0..6) {
                if (wouldWin(c, 1) && currentState.canDrop(c)) {
                    gi = c
                    done = true
                    break
                }
            }
        }

        //Find a good column
        if (!done) {
            // A column is marked golden when a CPU drop followed by a player-1 drop in the same
            // column yields a winner. Any immediate CPU win was already taken above, so a winner
            // here comes from player 1 landing on top of the CPU's disc. Later branches avoid
            // these columns where they can.
            for (c in 0..6) {
                val b1 = currentState.snapshot()
                if (currentState.canDrop(c)) {
                    b1.dropPiece(2, c)

                    if (b1.canDrop(c)) {
                        b1.dropPiece(1, c)
                    }

                    if (b1.winner != null) {
                        golden.add(c)
                    }
                }
            }

            val goldenBoard = currentState.snapshot()
            // scoreColumn returns a column next to an open pattern of player-1 pieces, or 11 when
            // none matches.
            val newGoldenCol = scoreColumn(goldenBoard, 1)

            if (currentState.canDrop(newGoldenCol)) {
                gi = if (!golden.contains(newGoldenCol)) {
                    newGoldenCol
                } else {
                    // Adding 3 can give a value above 6 or a full column; then done stays false
                    // and a later branch picks the column.
                    newGoldenCol + 3
                }

                // done is true only when the chosen column, plain or shifted by 3, still has room.
                done = currentState.canDrop(gi)
            }

        }

        //Hard
        if (!done) {
            if (getDifficulty() == 2) {
                // test is the same board object as b, not a copy, so each probe cell set below is
                // cleared again before the next column is tried.
                val test = b

                for (c in 0..6) {
                    if (currentState.canDrop(c)) {
                        // Columns that already hold a stacked double threat for player 1 are not
                        // candidates.
                        if (!hasThreatInColumn(test, c)) {

                            if (!done) {
                                // This is the landing row for column c; for example, 2 pieces in
                                // the column give row 3.
                                val row = 5 - currentState.countInColumn(c)
                                // Places a player-1 piece there on the probe board. If that move
                                // would give player 1 a stacked double threat in any column, the
                                // CPU takes column c first, unless c is golden.
                                test.array[row][c] = 1
                                var aw = false

                                for (c1 in 0..6) {
                                    if (hasThreatInColumn(test, c1) && !golden.contains(c)) {
                                        aw = true
                                        break
                                    }

                                    test.array[row][c] = 1
                                }
                                // Resets the probe cell, so b matches the snapshot again before
                                // the next column is tried and before b.countPieces is read
                                // further down.
                                test.array[row][c] = 0

                                if (aw) {
                                    gi = c
                                    done = true
                                    break
                                }
                            }
                        }
                    }
                }
            }
        }

        if(!done) {
            //Easy
            if (getDifficulty() == 0) {
                // Draws again until canDrop accepts a column; each draw picks one of the seven
                // columns with equal chance.
                do {
                    gi = Random().nextInt(7)
                    if (currentState.canDrop(gi)) {
                        break
                    }
                } while (true)
            } else if (getDifficulty() == 1) {
                // When the piece count is divisible by 3, for example 6 or 9, the move is random.
                // Otherwise the first open column in the order 3, 2, 4, 1, 5, 0, 6 is taken,
                // working outward from the centre.
                if (b.countPieces() % 3 == 0) {
                    do {
                        gi = Random().nextInt(7)
                        if (currentState.canDrop(gi)) {
                            break
                        }
                    } while (true)
                } else {
                    if (currentState.canDrop(3)) {
                        gi = 3
                        done = true
                    }

                    if (currentState.canDrop(2) && !done) {
                        done = true
                        gi = 2
                    }

                    if (currentState.canDrop(4) && !done) {
                        gi = 4
                        done = true
                    }

                    if (currentState.canDrop(1) && !done) {
                        gi = 1
                        done = true
                    }

                    if (currentState.canDrop(5) && !done) {
                        gi = 5
                        done = true
                    }

                    if (currentState.canDrop(0) && !done) {
                        gi = 0
                        done = true
                    }

                    if (currentState.canDrop(6) && !done) {
                        gi = 6
                        done = true
                    }
                }

            } else {

                // Any other difficulty value, including 2 when the hard check found nothing, first
                // walks the same centre-out order while skipping golden columns. It then walks the
                // order again without that filter, so a golden column is used only when no other
                // column has room.
                if (currentState.canDrop(3) && !golden.contains(3)) {
                    gi = 3
                    done = true
                }

                if (currentState.canDrop(2) && !done && !golden.contains(2)) {
                    gi = 2
                    done = true
                }

                if (currentState.canDrop(4) && !done && !golden.contains(4)) {
                    gi = 4
                    done = true
                }

                if (currentState.canDrop(1) && !done && !golden.contains(1)) {
                    gi = 1
                    done = true
                }

                if (currentState.canDrop(5) && !done && !golden.contains(5)) {
                    gi = 5
                    done = true
                }

                if (currentState.canDrop(0) && !done && !golden.contains(0)) {
                    gi = 0
                    done = true
                }

                if (currentState.canDrop(6) && !done && !golden.contains(6)) {
                    gi = 6
                    done = true
                }

                if (currentState.canDrop(3) && !done) {
                    gi = 3
                    done = true
                }

                if (currentState.canDrop(2) && !done) {
                    gi = 2
                    done = true
                }

                if (currentState.canDrop(4) && !done) {
                    gi = 4
                    done = true
                }

                if (currentState.canDrop(1) && !done) {
                    gi = 1
                    done = true
                }

                if (currentState.canDrop(5) && !done) {
                    gi = 5
                    done = true
                }

                if (currentState.canDrop(0) && !done) {
                    gi = 0
                    done = true
                }

                if (currentState.canDrop(6) && !done) {
                    gi = 6
                    done = true
                }
            }

        }

        // gi may still hold a value from the golden step, such as 4 + 3 = 7, when no later branch
        // replaced it. The range check keeps such a value out of dropDisc.
        if (!isGameOver() && gi in 0..6) {
            dropDisc(gi)
        }
    }

    private fun updateBoard(state: Board) {
        // Replaces currentState with the given board before repainting; every caller in this class
        // passes currentState itself.
        currentState = state

        for (row in 0 until 6) {
            for (col in 0 until 7) {
                // Empty cells (0) map to a transparent colour, which clears any old disc image.
                getCell(row, col).setImageResource(getPlayerImage(state.array[row][col]))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Setup and the start sound run only when finishIfNoBundle returns true.
        val safe = finishIfNoBundle(savedInstanceState)

        if(safe) {
            Handler().postDelayed({
                playSound("start")
            }, 400)

            setupBoard()
        }
    }

    override fun onBackPressed() {
        showQuitDialog().invoke()
    }

    private fun getPlayerImage(player: Int) : Int {
        return when (player) {
            1 -> R.drawable.ic_player1_connect4
            2 -> R.drawable.ic_player2_connect4
            else -> {
                R.color.transparent
            }
        }
    }

    private fun wouldWin(col: Int, player: Int) : Boolean {
        // Works on a snapshot so currentState is untouched. If the column is full, nothing is
        // dropped, and the result only shows whether the snapshot already had a winner.
        val copy = currentState.snapshot()

        if(copy.canDrop(col)) {
            copy.dropPiece(player, col)
        }

        return (copy.winner != null)
    }

    private fun hasThreatInColumn(boardCopy: Board, col: Int): Boolean {
        val top = boardCopy.countInColumn(col)

        // Scans upward from the landing row 5 - top to row 1, pairing each row with the cell
        // directly above it; an empty column checks (5,4), (4,3) and so on up to (1,0). Two
        // stacked winning cells for player 1 mean that filling the lower one gives player 1 the
        // upper one.
        for (row in (5 - top) downTo 1) {
            if (isWinningMove(boardCopy, 1, row, col) && isWinningMove(boardCopy, 1, row - 1, col)) {
                return true
            }
        }

        return false
    }

    private fun isWinningMove(copy: Board, player: Int, row: Int, col: Int) : Boolean {
        // An occupied cell can never be a winning move. Returning here also keeps the reset at the
        // end from clearing a real piece.
        if(copy.array[row][col] != 0) {
            return false
        }

        // Temporarily places the piece; every path after this line reaches the reset below.
        copy.array[row][col] = player
        var found = false

        //Vertical
        for(c in 0..6) {
            // Each scan checks every four-cell window in one direction and counts it only if it
            // contains (row, col), so a four elsewhere on the board does not make this move a win.
            for (r in 0..2) {
                if (copy.array[r][c] == player &&
                        copy.array[r + 1][c] == player &&
                        copy.array[r + 2][c] == player &&
                        copy.array[r + 3][c] == player) {
                    if ((r == row && c == col) || (r + 1 == row && c == col) || (r + 2 == row && c == col) || (r + 3 == row && c == col)) {
                        found = true
                        break
                    }
                }
            }

            if (found) {
                break
            }
        }

        //Horizontal
        for(r in 0..5) {
            for (c in 0..3) {
                if (copy.array[r][c] == player &&
                        copy.array[r][c + 1] == player &&
                        copy.array[r][c + 2] == player &&
                        copy.array[r][c + 3] == player) {
                    if ((r == row && c == col) || (r == row && c + 1 == col) || (r == row && c +  2 == col) || (r == row && c + 3 == col)) {
                        found = true
                        break
                    }
                }
            }

            if (found) {
                break
            }
        }

        //Diagonal, falling to the right
        for(c in 0..3) {
            for (r in 0..2) {
                if (copy.array[r][c] == player &&
                        copy.array[r + 1][c + 1] == player &&
                        copy.array[r + 2][c + 2] == player &&
                        copy.array[r + 3][c + 3] == player) {
                    if ((r == row && c == col) || (r + 1 == row && c + 1 == col) || (r + 2 == row && c + 2 == col) || (r + 3 == row && c + 3 == col)) {
                        found = true
                        break
                    }
                }
            }

            if (found) {
                break
            }
        }

        //Diagonal, rising to the right
        for(c in 3..5) {
            // Here c indexes the row (3..5) and r the column (0..3). Each window runs from (c, r)
            // up and to the right to (c - 3, r + 3).
            for (r in 0..3) {
                if (copy.array[c][r] == player &&
                        copy.array[c - 1][r + 1] == player &&
                        copy.array[c - 2][r + 2] == player &&
                        copy.array[c - 3][r + 3] == player) {
                    if ((c == row && r == col) || (c - 1 == row && r + 1 == col) || (c - 2 == row && r + 2 == col) || (c - 3 == row && r + 3 == col)) {
                        found = true
                        break
                    }
                }
            }

            if (found) {
                break
            }
        }

        copy.array[row][col] = 0

        return found
    }

    // Looks for an open two-piece pattern of the player; 11 when none is found
    private fun scoreColumn(copy: Board, player: Int) : Int {
            // 11 lies outside every column index, so callers can tell that no pattern was found.
            // The two checks in each row pair both run, so the right-hand match wins when both
            // sides match.
            var col = 11
            var found = false

            if(copy.array[5][0] == 0) {
                // Matches empty, piece, empty, piece, empty across columns 0..4 of the bottom row,
                // with columns 2 and 4 still empty. It returns 2, a gap that would turn the
                // pattern into three in a row with open ends.
                if(copy.array[5][1] == player && copy.array[5][2] == 0 && copy.array[5][3] == player && copy.array[5][4] == 0) {
                    if(copy.countInColumn(2) == 0 && copy.countInColumn(4) == 0) {
                        found = true
                        col = 2
                    }
                }
            }

            if(copy.array[5][6] == 0) {
                if(copy.array[5][5] == player && copy.array[5][4] == 0 && copy.array[5][3] == player && copy.array[5][2] == 0) {
                    if(copy.countInColumn(4) == 0 && copy.countInColumn(6) == 0) {
                        found = true
                        col = 4
                    }
                }
            }


            if(!found) {
                if (copy.array[4][0] == 0) {
                    if (copy.array[4][1] == player && copy.array[4][2] == 0 && copy.array[4][3] == player && copy.array[4][4] == 0) {
                        // Same pattern one row up. One piece each in columns 2 and 4 means their
                        // next disc lands in row 4, so the gaps can be filled now.
                        if (copy.countInColumn(2) == 1 && copy.countInColumn(4) == 1) {
                            col = 2
                            found = true
                        }
                    }
                }

                if (copy.array[4][6] == 0) {
                    if (copy.array[4][5] == player && copy.array[4][4] == 0 && copy.array[4][3] == player && copy.array[4][2] == 0) {
                        if (copy.countInColumn(4) == 1 && copy.countInColumn(6) == 1) {
                            col = 4
                            found = true
                        }
                    }
                }


            }


            if(!found) {
                    var count = 0
                    for (r in 5 downTo 0) {
                        if (copy.array[r][0] == 0 && copy.array[r][1] == player && copy.array[r][2] == player && copy.array[r][3] == 0) {
                            // count equals 5 - r, so countInColumn == count means the next disc in
                            // that column lands exactly in row r. For example, at r = 3 count is
                            // 2, so both end columns must hold two pieces for the open two to be
                            // playable at both ends.
                            if (copy.countInColumn(0) == count && copy.countInColumn(3) == count) {
                                col = 0
                                found = true
                                break
                            }

                        }

                        count++
                    }
            }

            if(!found) {
                    var count = 0
                    for (r in 5 downTo 0) {
                        if (copy.array[r][1] == 0 && copy.array[r][2] == player && copy.array[r][3] == player && copy.array[r][4] == 0) {
                            if (copy.countInColumn(1) == count && copy.countInColumn(4) == count) {
                                col = 1
                                found = true
                                break
                            }
                        }

                        count++
                    }
            }

            if(!found) {
                    var count = 0
                    for (r in 5 downTo 0) {
                        if (copy.array[r][2] == 0 && copy.array[r][3] == player && copy.array[r][4] == player && copy.array[r][5] == 0) {
                            if (copy.countInColumn(2) == count && copy.countInColumn(5) == count) {
                                col = 2
                                found = true
                                break
                            }
                        }

                        count++
                    }
            }


            if(!found) {
                var count = 0
                for(r in 5 downTo 0) {
                    if(copy.array[r][3] == 0 && copy.array[r][4] == player && copy.array[r][5] == player && copy.array[r][6] == 0) {
                        // This last check does not set found, which changes nothing because no
                        // later code reads found.
                        if(copy.countInColumn(3) == count && copy.countInColumn(6) == count) {
                            col = 3
                            break
                        }
                    }

                    count++
                }
            }


        return col
    }

    private fun getBackgroundProvider() :  (Int, Int) -> Int {
        return { _, _ -> R.drawable.ic_c4_bg }
    }

    private fun getForegroundProvider() :  (Int, Int) -> Int {
        return { _, _ -> R.drawable.ic_c4_fg }
    }

    fun createColumnListener(): (Int, Int) -> Unit {
        // The row argument is ignored, so any tap in a column drops into that column, but only
        // while taps are enabled and the game is running.
        return fun(_: Int, col: Int) {
            if (isMyTurn() && !isGameOver()) dropDisc(col)
        }
    }
}
