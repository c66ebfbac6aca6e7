/*
 * Renders each saved turn of a game as a small read-only board inside a RecyclerView row.
 * onBindViewHolder picks a drawing routine from the game's gameId string and passes it that turn's
 * GameState plus a (row, col) -> drawable function for cell backgrounds. Each routine builds
 * horizontal LinearLayout rows with one weighted child view per cell and adds them to one of two
 * stacked containers. ll_summary_bg holds the background and pieces, and ll_summary_fg holds an
 * overlay. Both containers are emptied on every bind, because a recycled holder still carries the
 * previous turn's views.
 */
package com.dalnevik.henrik.boardgames.Chess

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.dalnevik.henrik.boardgames.Helpclasses.GameState
import com.dalnevik.henrik.boardgames.Helpclasses.SavedGame
import com.dalnevik.henrik.boardgames.Sudoku.SudokuCell
import com.dalnevik.henrik.boardgames.applyRoundedBorder
import com.dalnevik.henrik.fiveinarow.R

/**
 * Item count is game.turns.size, so each adapter position indexes turns directly, and the row
 * label adds 1 so the first turn reads "Move #1".
 */
class MoveSummaryAdapter(private val game: SavedGame) : RecyclerView.Adapter<MoveSummaryAdapter.SummaryViewHolder>() {

    /**
     * Kept so onBindViewHolder can load the wood drawable without going back to the item view.
     */
    class SummaryViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val context: Context = v.context
    }

    /**
     * The parent is passed so the row gets proper layout params, and attachToRoot is false because
     * RecyclerView attaches the view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SummaryViewHolder =
        SummaryViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_summary, parent, false))

    override fun getItemCount(): Int = game.turns.size
    override fun onBindViewHolder(holder: SummaryViewHolder, position: Int) {
        with(holder.itemView) {
            findViewById<TextView>(R.id.txt_summary_turn).text = "Move #${position + 1}"
            // A recycled holder still holds the cell rows from its last bind, so without these two
            // clears every bind would append a second board below the old one.
            findViewById<LinearLayout>(R.id.ll_summary_bg).removeAllViews()
            findViewById<LinearLayout>(R.id.ll_summary_fg).removeAllViews()
            // A gameId matching none of these branches leaves both containers empty and keeps
            // whatever background the holder already had.
            when (game.gameId) {
                "Tictactoe" -> {
                    // This resets a wood background that a recycled Chess or Checkers row may have
                    // left behind.
                    findViewById<LinearLayout>(R.id.ll_summary_bg).background = null
                    drawTicTacToeBoard(
                        findViewById<LinearLayout>(R.id.ll_summary_bg),
                        tictactoeCellColors(),
                        game.turns[position]
                    )
                }
                "Sudoku" -> {
                    findViewById<LinearLayout>(R.id.ll_summary_bg).background = null
                    drawSudokuBoard(
                        findViewById<LinearLayout>(R.id.ll_summary_bg),
                        sudokuCellColors(),
                        game.turns[position]
                    )
                }
                "Reversi" -> {
                    findViewById<LinearLayout>(R.id.ll_summary_bg).background = null
                    drawReversiBoard(
                        findViewById<LinearLayout>(R.id.ll_summary_bg),
                        reversiCellColors(),
                        game.turns[position]
                    )
                }
                "Connect4" -> {
                    findViewById<LinearLayout>(R.id.ll_summary_bg).background = null
                    // Connect4 draws two layers: the pieces on the background layer, and the
                    // Connect4 overlay drawable on every foreground cell with no position, so no
                    // pieces appear on that layer.
                    drawGrid(
                        findViewById<LinearLayout>(R.id.ll_summary_bg),
                        6,
                        7,
                        connect4BackgroundColors(),
                        game.turns[position]
                    )
                    drawGrid(
                        findViewById<LinearLayout>(R.id.ll_summary_fg),
                        6,
                        7,
                        connect4ForegroundColors()
                    )
                }
                "Chess" -> {
                    // Chess uses the checkers light/dark square drawables over a wood background,
                    // and game.isFinished is passed as the isBlack flag that turns both layers
                    // upside down.
                    findViewById<LinearLayout>(R.id.ll_summary_bg).background =
                        ContextCompat.getDrawable(holder.context, R.drawable.ic_wood)
                    drawChessBoard(
                        findViewById<LinearLayout>(R.id.ll_summary_bg),
                        checkersCellColors(),
                        game.isFinished,
                        game.turns[position]
                    )
                    // The foreground pass gets no position, so it only paints highlight
                    // backgrounds (checked king or last move) above the pieces.
                    drawChessBoard(
                        findViewById<LinearLayout>(R.id.ll_summary_fg),
                        chessHighlightColors(game.turns[position]),
                        game.isFinished
                    )
                }
                "Checkers" -> {
                    findViewById<LinearLayout>(R.id.ll_summary_bg).background =
                        ContextCompat.getDrawable(holder.context, R.drawable.ic_wood)
                    drawCheckersBoard(
                        findViewById<LinearLayout>(R.id.ll_summary_bg),
                        checkersCellColors(),
                        game.isFinished,
                        game.turns[position]
                    )
                }
            }
        }
    }

    /**
     * Builds an 8x8 grid. Each cell's height is 320 dp converted to px and split eight ways, so at
     * density 2.0 that is 640 / 8 = 80 px. Width comes from the my_value dimension, with weight 1
     * out of a weightSum of 8.
     */
    fun drawChessBoard(
        layout: LinearLayout,
        background: ((row: Int, col: Int) -> Int)? = null,
        isBlack: Boolean = false,
        position: GameState? = null
    ) {
        for (r in 0..7) {
            val rl = LinearLayout(layout.context).apply {
                orientation = LinearLayout.HORIZONTAL
                weightSum = 8F
            }
            for (c in 0..7) {
                val lp = LinearLayout.LayoutParams(
                    layout.resources.getDimensionPixelSize(R.dimen.my_value),
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    1F
                ).apply { height = dpToPx(320, layout.context) / 8 }

                val cell = ImageView(layout.context).apply {
                    layoutParams = lp
                    setPadding(3, 3, 3, 3)
                    // With a null background function, cells get no background and only the piece
                    // images show.
                    background?.let {
                        this.background = ContextCompat.getDrawable(context, it(r, c))
                    }
                    position?.let {
                        // Board values go through chessPieceIcon. Any code not in its table, such
                        // as 0, gives a transparent cell.
                        setImageResource(chessPieceIcon(it.board[r][c]))
                    }
                    // Each cell is turned 180 degrees here, and the whole layout is turned 180
                    // degrees below. Row 7 then appears at the top while each piece image still
                    // stands upright.
                    if (isBlack) rotation = 180F
                }
                rl.addView(cell)
            }
            layout.addView(rl)
        }
        if (isBlack) {
            layout.rotation = 180F
        }
    }

    /**
     * Works the same as drawChessBoard, but maps pieces with checkersPieceIcon, and every
     * parameter must be passed explicitly.
     */
    fun drawCheckersBoard(
        layout: LinearLayout,
        background: ((row: Int, col: Int) -> Int)?,
        isBlack: Boolean,
        position: GameState?
    ) {
        for (r in 0..7) {
            val rl = LinearLayout(layout.context).apply {
                orientation = LinearLayout.HORIZONTAL
                weightSum = 8F
            }
            for (c in 0..7) {
                val lp = LinearLayout.LayoutParams(
                    layout.resources.getDimensionPixelSize(R.dimen.my_value),
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    1F
                ).apply { height = dpToPx(320, layout.context) / 8 }

                val cell = ImageView(layout.context).apply {
                    layoutParams = lp
                    setPadding(3, 3, 3, 3)
                    background?.let {
                        this.background = ContextCompat.getDrawable(context, it(r, c))
                    }
                    position?.let {
                        setImageResource(checkersPieceIcon(it.board[r][c]))
                    }
                    if (isBlack) rotation = 180F
                }
                rl.addView(cell)
            }
            layout.addView(rl)
        }
        if (isBlack) {
            layout.rotation = 180F
        }
    }

    /**
     * Draws an 8x8 Reversi grid with the same cell sizing as chess, with no rotation option.
     */
    fun drawReversiBoard(
        layout: LinearLayout,
        background: ((row: Int, col: Int) -> Int)?,
        position: GameState?
    ) {
        for (r in 0..7) {
            val rl = LinearLayout(layout.context).apply {
                orientation = LinearLayout.HORIZONTAL
                weightSum = 8F
            }
            for (c in 0..7) {
                val lp = LinearLayout.LayoutParams(
                    layout.resources.getDimensionPixelSize(R.dimen.my_value),
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    1F
                ).apply { height = dpToPx(320, layout.context) / 8 }

                val cell = ImageView(layout.context).apply {
                    layoutParams = lp
                    setPadding(3, 3, 3, 3)
                    background?.let {
                        this.background = ContextCompat.getDrawable(context, it(r, c))
                    }
                    position?.let {
                        // Codes 1 and 2 become the two player discs, and any other value becomes
                        // transparent.
                        setImageResource(reversiPieceIcon(it.board[r][c]))
                    }
                }
                rl.addView(cell)
            }
            layout.addView(rl)
        }
    }

    /**
     * Builds a 9x9 grid of SudokuCell views. The black layout background shows through the gaps
     * that the cell margins leave, and those gaps act as grid lines.
     */
    fun drawSudokuBoard(
        layout: LinearLayout,
        background: ((row: Int, col: Int) -> Int)?,
        position: GameState?
    ) {
        layout.setBackgroundColor(ContextCompat.getColor(layout.context, R.color.black))
        for (r in 0..8) {
            val rl = LinearLayout(layout.context).apply {
                orientation = LinearLayout.HORIZONTAL
                weightSum = 9F
            }.also { linearLayout ->
                linearLayout.context.also { context ->
                    for (c in 0..8) {
                        val cell = SudokuCell(context).apply {

                            layoutParams =
                                LinearLayout.LayoutParams(
                                    layout.resources.getDimensionPixelSize(R.dimen.my_value),
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    1F
                                ).also { lp ->
                                    // Every cell gets a 1 px margin, and the cells along the block
                                    // edges (columns and rows 2 and 5) a wider one.
                                    lp.setMargins(1, 1, rightMargin(r, c) + 1, bottomMargin(r, c) + 1)
                                    // Height is 320 dp split nine ways minus 2 px for the 1 px top
                                    // and bottom margins. At density 2.0 that is 640 / 9 = 71,
                                    // minus 2 gives 69 px.
                                    lp.height = dpToPx(320, context) / 9 - 2
                                }
                            setPadding(3, 3, 3, 3)
                            background?.let {
                                this.background = ContextCompat.getDrawable(context, it(r, c))
                            }
                        }.also { sudokuCell ->
                            position?.let {
                                // A 0 on the board means an empty cell, so no digit is set.
                                it.board[r][c].takeIf { d -> d != 0 }?.let { d ->
                                    sudokuCell.setDigit(d.toString())
                                }
                                // Only the cell at the move's from coordinates gets marked, with
                                // fromY compared to the row and fromX to the column. It gets a 6
                                // px orange rounded border, filled green when the move is valid
                                // and red otherwise.
                                it.move?.let { mv ->
                                    if (r == mv.fromY && c == mv.fromX) {
                                        sudokuCell.applyRoundedBorder(
                                            4 + 2,
                                            R.color.orange,
                                            fillColorRes = if (mv.isValid) R.color.green else R.color.red
                                        )
                                    }
                                }
                            }
                            linearLayout.addView(sudokuCell)
                        }
                    }
                }
            }
            layout.addView(rl)
        }
    }

    /**
     * Draws a 12x12 grid, with i as the row and j as the column, and each cell 320 dp / 12 tall.
     * At density 2.0 that is 640 / 12 = 53 px after integer division.
     */
    fun drawTicTacToeBoard(layout: LinearLayout, bg: ((row: Int, col: Int) -> Int)?, position: GameState?) {
        for (i in 0..11) {
            LinearLayout(layout.context).apply {
                orientation = LinearLayout.HORIZONTAL
                weightSum = 12F
                for (j in 0..11) {
                    val cell = ImageView(layout.context).also { imageView ->
                        imageView.layoutParams =
                            LinearLayout.LayoutParams(
                                layout.resources.getDimensionPixelSize(R.dimen.my_value),
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                1F
                            ).also { lp -> lp.height = dpToPx(320, layout.context) / 12 }
                        imageView.setPadding(3, 3, 3, 3)
                        bg?.let { imageView.background = ContextCompat.getDrawable(imageView.context, it(i, j)) }
                        // Codes 1 and 2 become the two player marks, and any other value leaves
                        // the cell transparent.
                        position?.let { imageView.setImageResource(tictactoePieceIcon(it.board[i][j])) }
                    }
                    addView(cell)
                }
            }.also { layout.addView(it) }
        }
    }

    /**
     * rows and columns must fit the board when a position is given, or indexing throws.
     */
    fun drawGrid(
        layout: LinearLayout,
        rows: Int,
        columns: Int,
        background: ((row: Int, col: Int) -> Int)? = null,
        position: GameState? = null
    ) {
        // Cell height is always 320 dp divided by 7, whatever rows is. For the 6x7 Connect4 board
        // at density 2.0 each cell is 91 px tall.
        for (p in 0 until rows) {
            val rl = LinearLayout(layout.context).apply {
                orientation = LinearLayout.HORIZONTAL
                weightSum = columns.toFloat()
            }
            for (c in 0 until columns) {
                val cell = ImageView(layout.context).apply {
                    layoutParams =
                        LinearLayout.LayoutParams(
                            layout.resources.getDimensionPixelSize(R.dimen.my_value),
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            1F
                        ).apply { height = dpToPx(320, layout.context) / 7 }
                    background?.let {
                        this.background = ContextCompat.getDrawable(context, it(p, c))
                    }
                    position?.let {
                        setImageResource(connect4PieceIcon(it.board[p][c]))
                    }
                }
                rl.addView(cell)
            }
            layout.addView(rl)
        }
    }

    /**
     * Converts with the device's display density and truncates toward zero, so 320 dp at density
     * 1.5 gives exactly 480 px, and any fractional pixels are dropped.
     */
    fun dpToPx(dp: Int, context: Context): Int =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(), context.resources.displayMetrics
        ).toInt()

    /**
     * Any code other than 1 or 2 maps to a transparent color resource, so setImageResource shows
     * only the cell background.
     */
    private fun tictactoePieceIcon(piece: Int) = when (piece) {
        1 -> R.drawable.ic_player1_tictactoe
        2 -> R.drawable.ic_player2_tictactoe
        else -> R.color.transparent
    }

    fun connect4PieceIcon(piece: Int) =
        when (piece) {
            1 -> R.drawable.ic_player1_connect4
            2 -> R.drawable.ic_player2_connect4
            else -> R.color.transparent
        }

    fun reversiPieceIcon(piece: Int) = when (piece) {
        1 -> R.drawable.ic_player1_reversi
        2 -> R.drawable.ic_player2_reversi
        else -> R.color.transparent
    }

    /**
     * The plain codes 1 and 2 become ordinary discs, and 11 and 22 become kings. Anything else is
     * transparent.
     */
    fun checkersPieceIcon(piece: Int) = when (piece) {
        1 -> R.drawable.ic_disc_default
        2 -> R.drawable.ic_disc_black
        11 -> R.drawable.ic_disc_default_king // king player 1
        22 -> R.drawable.ic_disc_black_king // king player 2
        else -> R.color.transparent
    }

    /**
     * White pieces use codes 10–14 and black pieces 20–24, with the pawns at 1 and 2. Unknown
     * codes give a transparent cell.
     */
    fun chessPieceIcon(piece: Int) = when (piece) {
        1 -> R.drawable.ic_white_pawn
        2 -> R.drawable.ic_black_pawn
        10 -> R.drawable.ic_white_tower
        11 -> R.drawable.ic_white_horse
        12 -> R.drawable.ic_white_runner
        13 -> R.drawable.ic_white_queen
        14 -> R.drawable.ic_white_king
        20 -> R.drawable.ic_black_tower
        21 -> R.drawable.ic_black_horse
        22 -> R.drawable.ic_black_runner
        23 -> R.drawable.ic_black_queen
        24 -> R.drawable.ic_black_king
        else -> R.color.transparent
    }

    /**
     * Returns true when row and col differ in parity. For (0,0), col is even and row is even, so
     * the cell is light. For (0,1), col is odd and row is even, so the cell is dark.
     */
    fun isDarkSquare(row: Int, col: Int) =
        if (col % 2 == 0) row % 2 != 0
        else row % 2 == 0

    /**
     * Dark squares get the transparent checkers drawable, so the wood background set in
     * onBindViewHolder shows through, and light squares get the white drawable.
     */
    fun checkersCellColors(): (row: Int, col: Int) -> Int =
        { row, col -> if (isDarkSquare(row, col)) R.drawable.background_cell_checkers_transparent else R.drawable.background_cell_checkers_white }

    /**
     * These wrap the per-game objects' cellDrawable as functions of (row, col). Each of those
     * functions returns one fixed drawable for every cell.
     */
    fun tictactoeCellColors(): (row: Int, col: Int) -> Int = TicTacToeCellFn::cellDrawable

    fun reversiCellColors(): (row: Int, col: Int) -> Int = ReversiCellFn::cellDrawable

    fun sudokuCellColors(): (row: Int, col: Int) -> Int = SudokuCellFn::cellDrawable

    fun connect4BackgroundColors(): (row: Int, col: Int) -> Int = Connect4BackgroundFn::cellDrawable

    fun connect4ForegroundColors(): (row: Int, col: Int) -> Int = Connect4ForegroundFn::cellDrawable

    /**
     * Coordinates take priority over move. When state.coordinates is set, only the cell whose
     * first equals row and second equals col gets king_checked, and last-move squares are not
     * highlighted at all. For example, with coordinates (0,4) only cell (0,4) is marked. Without
     * coordinates, both the from and to squares of state.move get background_last_move. Every
     * other cell, or every cell when both are null, gets the transparent drawable.
     */
    fun chessHighlightColors(state: GameState): (row: Int, col: Int) -> Int = { row, col ->
        R.drawable.background_cell_checkers_transparent.let {
            state.coordinates?.let { coordinates ->
                if (coordinates.first == row && coordinates.second == col) R.drawable.king_checked else R.drawable.background_cell_checkers_transparent
            } ?: state.move?.let { move ->
                if ((move.fromY == row && move.fromX == col) || (move.toY == row && move.toX == col)) R.drawable.background_last_move
                else R.drawable.background_cell_checkers_transparent
            } ?: R.drawable.background_cell_checkers_transparent
        }
    }

    /**
     * Columns 2 and 5 get 4 extra px on the right to separate the 3x3 blocks, and the caller adds
     * 1. So cell (2,5) ends up with margins of 1, 1, 5 and 5 px.
     */
    fun rightMargin(row: Int, col: Int) =
        when (col) {
            2 -> 4
            5 -> 4
            else -> 0
        }

    /**
     * Same rule as rightMargin, applied to rows 2 and 5 for the bottom edge of each block.
     */
    fun bottomMargin(row: Int, col: Int) =
        when (row) {
            2 -> 4
            5 -> 4
            else -> 0
        }
}
