package com.dalnevik.henrik.boardgames

import android.animation.ObjectAnimator
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalnevik.henrik.boardgames.Chess.ChessBoard
import com.dalnevik.henrik.boardgames.Chess.ChessCoordinateView
import android.widget.EditText
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.dalnevik.henrik.boardgames.Helpclasses.ActivePlayer
import com.dalnevik.henrik.boardgames.Helpclasses.BottomField
import com.dalnevik.henrik.boardgames.Helpclasses.ProgressDialog
import com.dalnevik.henrik.boardgames.Helpclasses.RankedPlayer
import com.dalnevik.henrik.boardgames.Helpclasses.Turn
import com.dalnevik.henrik.boardgames.Sudoku.SudokuState
import com.dalnevik.henrik.boardgames.Helpclasses.GameDialog
import com.dalnevik.henrik.boardgames.Helpclasses.GameResult
import com.dalnevik.henrik.boardgames.Helpclasses.GameState
import com.dalnevik.henrik.boardgames.Helpclasses.SavedGame
import com.dalnevik.henrik.boardgames.Helpclasses.Setting
import com.dalnevik.henrik.boardgames.Helpclasses.SettingsAdapter
import com.dalnevik.henrik.boardgames.Helpclasses.TopField
import com.dalnevik.henrik.boardgames.Helpclasses.Winner
import com.dalnevik.henrik.boardgames.Sudoku.GameVariant
import com.dalnevik.henrik.boardgames.Sudoku.SudokuCell
import com.dalnevik.henrik.boardgames.Sudoku.solver.SudokuGenerator
import com.dalnevik.henrik.boardgames.Sudoku.solver.SudokuGenerators
import com.dalnevik.henrik.boardgames.ads.AdManager
import com.dalnevik.henrik.boardgames.ads.SoundPlayer
import com.dalnevik.henrik.fiveinarow.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A dialog handed out as an action: invoking it shows it, so it can go straight to a button.
 */
class DialogAction(private val open: () -> Unit) : () -> Unit {
    /**
     * show() and invoke() both open the dialog.
     */
    fun show() = open()
    override fun invoke() = open()
}

/**
 * The base of every game screen: whose turn it is, the board grids, sounds, the game's settings,
 * its dialogs, and the end of a game with its reward, record and counters.
 */
open class ActivityGame : ActivityBaseNew() {

    /** Board input is allowed (false while a move animates or the other side plays). */
    private var myTurn = true

    /** In a game on one device or against the computer: player 1 is to move. */
    private var player1Turn = true

    /**
     * This is set by showWinner or leaveGame and never cleared; a new game restarts the activity.
     */
    private var gameOver = false
    private var boardSize = 8
    val gameStates = ArrayList<GameState>()

    /** The interstitial between games and the rewarded video behind Sudoku's hint. */
    var adManager: AdManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sudoku has a layout of its own; every other game shares activity_game.
        setContentView(if (getCurrentGame().getGameId() == "Sudoku") R.layout.activity_sudoku else R.layout.activity_game)
        adManager = AdManager().apply {
            // The last argument is false only when the stored consent is "npa".
            init(this@ActivityGame, "interstitial", "rewarded", getStringPref("ad_consent") != "npa")
        }
    }

    /** Whether a tap on the board may make a move now. */
    fun isMyTurn() = myTurn
    fun setMyTurn(value: Boolean) {
        myTurn = value
    }

    fun isPlayer1Turn() = player1Turn
    fun setPlayer1Turn(value: Boolean) {
        player1Turn = value
    }

    fun isGameOver() = gameOver

    /** "CPU", "Multiplayer" or "Online", from the screen's class name, e.g. Connect4CPU. */
    private val mode: String
        get() = javaClass.simpleName.removePrefix(getCurrentGame().getGameId())

    /**
     * Prefs are kept per game, e.g. "Chessdifficulty", so each game has its own difficulty.
     */
    private fun key(name: String) = getCurrentGame().getGameId() + name

    // ----- the board -----

    fun saveBoardSize(size: Int) {
        boardSize = size
    }

    /** The number of rows and columns of a square board. */
    fun getBoardSize() = boardSize

    /**
     * The side of a square cell: the screen's width shared by the board's columns, but no more
     * than leaves room for the bars above and below the board on a short screen.
     */
    val cellSize: Int
        get() = resources.displayMetrics.let { minOf(it.widthPixels, it.heightPixels * 55 / 100) / getGridSize() }

    /**
     * The layout's children must be LinearLayout rows, as buildCells makes them; otherwise the
     * cast throws.
     */
    private fun row(layout: Int, row: Int) = findViewById<LinearLayout>(layout).getChildAt(row) as LinearLayout

    /** The cell of the lower grid (ll_background). */
    fun getCell(row: Int, col: Int) = row(R.id.ll_background, row).getChildAt(col) as ImageView

    /** The cell of the upper grid (ll_rows), which takes the taps, or of the only grid. */
    fun getCellView(row: Int, col: Int): ImageView {
        // An empty ll_rows means only the lower grid was built, so it takes the taps.
        val upper = findViewById<LinearLayout>(R.id.ll_rows).childCount > 0
        return row(if (upper) R.id.ll_rows else R.id.ll_background, row).getChildAt(col) as ImageView
    }

    /** A Sudoku cell of the upper grid. */
    fun findCell(row: Int, col: Int) = row(R.id.ll_rows, row).getChildAt(col) as SudokuCell

    /** The move indicator of a chess square, under the piece. */
    fun getHighlightView(row: Int, col: Int) =
        (row(R.id.ll_background, row).getChildAt(col) as ChessCoordinateView).getIndicator()

    /**
     * Fills the layout with rows of square cells. cellImage gives a cell's background picture;
     * onClick gets the row and column of a tapped cell. A margin leaves lines of borderColor
     * between the cells; padding insets each cell's picture.
     */
    private fun buildCells(
        layout: LinearLayout, rows: Int, columns: Int, onClick: ((Int, Int) -> Unit)? = null,
        cellImage: ((Int, Int) -> Int)? = null, padding: Int = 0, margin: Int = 0, borderColor: Int? = null
    ) {
        // The size is read once so that every cell matches. For example, a 1080 × 1920 screen
        // gives min(1080, 1056) = 1056, and a grid size of 8 gives cells of 132.
        val size = cellSize
        // The old rows are removed first, so that building again does not stack a second grid.
        layout.removeAllViews()
        layout.orientation = LinearLayout.VERTICAL
        // The background colour shows through the cell margins as lines.
        borderColor?.let { layout.setBackgroundColor(ContextCompat.getColor(this, it)) }
        for (r in 0 until rows) {
            val rowLayout = LinearLayout(this)
            rowLayout.orientation = LinearLayout.HORIZONTAL
            for (c in 0 until columns) {
                val cell = createCell(layout, r, c)
                cellImage?.let { cell.setBackgroundResource(it(r, c)) }
                cell.setPadding(padding, padding, padding, padding)
                // If the grid is already turned half round, the new cell turns too, so its picture
                // stays upright.
                cell.rotation = layout.rotation
                onClick?.let { click -> cell.setOnClickListener { click(r, c) } }
                // The cell plus its margins fills exactly one cell size. With a size of 132 and a
                // margin of 2, the cell is 128 with 2 on each side.
                val params = LinearLayout.LayoutParams(size - 2 * margin, size - 2 * margin)
                params.setMargins(margin, margin, margin, margin)
                rowLayout.addView(cell, params)
            }
            layout.addView(rowLayout)
        }
        // The moving piece's image is one cell large; the ?. covers layouts that have no such
        // view.
        findViewById<ImageView>(R.id.img_animation)?.layoutParams = FrameLayout.LayoutParams(size, size)
    }

    private fun createCell(layout: LinearLayout, row: Int, col: Int): View = when {
        getCurrentGame().getGameId() == "Sudoku" -> SudokuCell(this)
        // Only the lower chess grid carries coordinate labels.
        getCurrentGame().getGameId() == "Chess" && layout.id == R.id.ll_background ->
            // The labels read as the side at the bottom sees them; player 2's board is turned half round.
            ChessCoordinateView(this).apply { if (isPlayer2()) updateLabels(7 - row, 7 - col, false) else updateLabels(row, col, true) }
        else -> ImageView(this)
    }

    /** A grid of square cells in this layout, as buildCells makes it. */
    fun LinearLayout.buildGrid(rows: Int, columns: Int, onClick: ((Int, Int) -> Unit)? = null,
                               cellImage: ((Int, Int) -> Int)? = null, padding: Int = 0, margin: Int = 0,
                               borderColor: Int? = null) =
        buildCells(this, rows, columns, onClick, cellImage, padding, margin, borderColor)

    // ----- settings -----

    fun getDifficulty() = getIntPref(key("difficulty"))

    /**
     * Any value other than 0 or 1 reads as Hard.
     */
    fun getDifficultyName() = when (getDifficulty()) {
        0 -> "Easy"
        1 -> "Medium"
        else -> "Hard"
    }

    /** The orange frame on the last move. */
    fun shouldHighlightLastMove() = getStringPref("highlightLastMove") != "no"

    /** The text of a setting's current value, for the settings list. */
    fun getSettingValueText(prefName: String): String = when (prefName) {
        "difficulty" -> getDifficultyName()
        "chessSkin" -> if (getChessSkin() == "") "Classic" else "Retro"
        "sudokuHelp" -> if (getStringPref("sudokuHelp") == "yes") "On" else "Off"
        "sound" -> if (isSoundDisabled()) "Off" else "On"
        else -> if (getStringPref(prefName) == "no") "Off" else "On"
    }

    /**
     * An unset pref reads as on; a toggle moves between "no" and "".
     */
    private fun toggle(prefName: String) = setStringPref(prefName, if (getStringPref(prefName) == "no") "" else "no")

    /**
     * A setting with two states flips the same way in either direction, so both actions are one
     * toggle.
     */
    private fun onOff(name: String, prefName: String) =
        Setting(name, prefName, R.drawable.ic_settings, { toggle(prefName) }, { toggle(prefName) })

    /** The settings of this game and mode. */
    private fun settings(): List<Setting> {
        val game = getCurrentGame().getGameId()
        val list = ArrayList<Setting>()
        if (mode == "CPU") {
            // The first action steps back and the second forward, both modulo 3. From 0, back
            // gives 2 and forward gives 1.
            list.add(Setting("Difficulty", "difficulty", R.drawable.ic_settings,
                { setIntPref(key("difficulty"), (getDifficulty() + 2) % 3) },
                { setIntPref(key("difficulty"), (getDifficulty() + 1) % 3) }))
        }
        list.add(Setting("Sound", "sound", R.drawable.ic_settings,
            { setStringPref("sound", if (isSoundDisabled()) "" else "off") },
            { setStringPref("sound", if (isSoundDisabled()) "" else "off") }))
        list.add(onOff("Last move", "highlightLastMove"))
        if (game == "Chess") {
            list.add(onOff("Show moves", "showHighlights"))
            list.add(Setting("Pieces", "chessSkin", R.drawable.ic_settings,
                { setStringPref("chessSkin", if (getChessSkin() == "") "retro" else "") },
                { setStringPref("chessSkin", if (getChessSkin() == "") "retro" else "") }))
        }
        if (game == "Checkers") list.add(onOff("Forced capture", "forcedCapture"))
        // Help is offered only in Sudoku against the computer.
        if (game == "Sudoku" && mode == "CPU") list.add(Setting("Help", "sudokuHelp", R.drawable.ic_settings,
            { setStringPref("sudokuHelp", if (getStringPref("sudokuHelp") == "yes") "" else "yes") },
            { setStringPref("sudokuHelp", if (getStringPref("sudokuHelp") == "yes") "" else "yes") }))
        return list
    }

    /** rows tells, by pref name, whether a setting is shown; a setting it doesn't name is. */
    private fun settingsDialog(onChanged: (() -> Unit)? = null, rows: Map<String, Boolean> = emptyMap()): Dialog {
        val dialog = Dialog(this, R.style.DialogStyle)
        val view = layoutInflater.inflate(R.layout.dialog_settings, null)
        dialog.setContentView(view)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        val list = view.findViewById<RecyclerView>(R.id.rv_settings)
        list.layoutManager = LinearLayoutManager(this)
        // A setting that the rows map does not name is shown.
        list.adapter = SettingsAdapter(settings().filter { rows[it.prefName] ?: true })
        view.findViewById<View>(R.id.btn_settings_ok).setOnClickListener(DismissDialogClickListener(dialog))
        // This runs on every dismissal, not just on OK, so the label and onChanged always catch
        // up.
        dialog.setOnDismissListener {
            // The computer's label shows the difficulty that the settings may have changed.
            if (mode == "CPU") findViewById<TopField>(R.id.topfield)?.showCpuOpponent()
            onChanged?.invoke()
        }
        return dialog
    }

    // ----- dialogs -----

    /** Asks before leaving the game. */
    fun showQuitDialog() = DialogAction {
        val dialog = GameDialog(this)
        dialog.showOptions(getString(R.string.quit_game), null, null, getString(R.string.cancel),
            getString(R.string.quit)) { finish() }
        dialog.show()
    }

    /** The game menu: a new game, the settings and resigning, as the caller asks. */
    fun createMenu(showNewGame: Boolean = false, showSettings: Boolean = false, showResign: Boolean = false) = DialogAction {
        val dialog = Dialog(this, R.style.DialogStyle)
        val view = layoutInflater.inflate(R.layout.dialog_menu, null)
        dialog.setContentView(view)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        view.findViewById<TextView>(R.id.btn_menu_new_game).apply {
            setVisible(showNewGame)
            setOnClickListener {
                dialog.dismiss()
                restartActivity()
            }
        }
        view.findViewById<TextView>(R.id.btn_menu_settings).apply {
            setVisible(showSettings)
            setOnClickListener {
                dialog.dismiss()
                settingsDialog().show()
            }
        }
        view.findViewById<TextView>(R.id.btn_menu_resign).apply {
            setVisible(showResign)
            setOnClickListener {
                dialog.dismiss()
                // Resigning goes through backAction, which asks first and takes the online
                // penalty.
                backAction()
            }
        }
        view.findViewById<TextView>(R.id.btn_menu_how_to_play).setOnClickListener {
            dialog.dismiss()
            GameDialog(this).apply { showMessage(getString(R.string.how_to_play), getString(getHowToPlayRes()), null) }.show()
        }
        view.findViewById<View>(R.id.btn_menu_close).setOnClickListener(DismissDialogClickListener(dialog))
        dialog.show()
    }

    /** The settings dialog; the flags choose its rows: difficulty, skins, sound, highlights, last move, capture. */
    fun createSettingsDialog(difficulty: Boolean = true, skins: Boolean = false, sound: Boolean = true,
                             highlights: Boolean = false, lastMove: Boolean = false, forcedCapture: Boolean = true,
                             onChanged: (() -> Unit)? = null) = DialogAction {
        // Settings left out of this map, such as sudokuHelp, are always shown when the game has
        // them.
        settingsDialog(onChanged, mapOf("difficulty" to difficulty, "chessSkin" to skins, "sound" to sound,
            "showHighlights" to highlights, "highlightLastMove" to lastMove, "forcedCapture" to forcedCapture)).show()
    }

    // ----- sudoku -----

    /** Classic (with a clock, wrong digits shown only at the end) unless help is on. */
    val sudokuMode: GameVariant
        get() = if (getStringPref("sudokuHelp") == "yes") GameVariant.CLASSIC_HELP else GameVariant.CLASSIC

    /** A new puzzle with fewer clues the harder the difficulty. */
    fun generateSudokuMatrix(difficulty: Int): Array<Array<Int>> {
        // The difficulty is clamped to 0..2 so that the index stays inside values().
        val level = SudokuGenerator.SudokuLevel.values()[difficulty.coerceIn(0, 2)]
        // The grid is copied row by row into a new Array<Array<Int>>.
        return SudokuGenerators.generate(level).grid.map { row -> row.map { it }.toTypedArray() }.toTypedArray()
    }

    /**
     * Sudoku's grid: lines of borderWidth between the cells and, with blockSize, thicker ones
     * between the blocks.
     */
    fun LinearLayout.buildBlockGrid(rows: Int, columns: Int, onClick: ((Int, Int) -> Unit)? = null,
                                    cellImage: ((Int, Int) -> Int)? = null, borderWidth: Int = 0, blockSize: Int = 0,
                                    borderColor: Int? = null) {
        buildCells(this, rows, columns, onClick, cellImage, 0, borderWidth, borderColor)
        if (blockSize > 0) {
            for (r in 0 until rows) {
                for (c in 0 until columns) {
                    val cell = (getChildAt(r) as LinearLayout).getChildAt(c)
                    val params = cell.layoutParams as LinearLayout.LayoutParams
                    // The block lines go after the last column of each block, except the grid's
                    // last column. For example, with blockSize 3 and 9 columns, only columns 2 and
                    // 5 widen. A block line is then 4 × borderWidth wide, against 2 × borderWidth
                    // between cells, so the grid grows past columns × cellSize.
                    if (c % blockSize == blockSize - 1 && c < columns - 1) params.rightMargin += borderWidth * 2
                    if (r % blockSize == blockSize - 1 && r < rows - 1) params.bottomMargin += borderWidth * 2
                    // The changed params are set back on the cell so that the new margins take
                    // effect.
                    cell.layoutParams = params
                }
            }
        }
    }

    // ----- memory -----

    /**
     * A grid whose cells all show the same picture; each cell is inset by a random amount from
     * minInset to maxInset pixels, so the cards lie a little unevenly.
     */
    fun LinearLayout.buildCardGrid(rows: Int, columns: Int, onClick: ((Int, Int) -> Unit)? = null,
                                   cardImage: Int, minInset: Int, maxInset: Int) {
        buildCells(this, rows, columns, onClick)
        val random = java.util.Random()
        for (r in 0 until rows) {
            for (c in 0 until columns) {
                val cell = (getChildAt(r) as LinearLayout).getChildAt(c) as ImageView
                // nextInt needs a positive bound, so maxInset must be at least minInset. Insets
                // run from min to max inclusive, so 4 and 8 give 4 to 8.
                val inset = minInset + random.nextInt(maxInset - minInset + 1)
                cell.setPadding(inset, inset, inset, inset)
                cell.setImageResource(cardImage)
            }
        }
    }

    /** Asks before starting the game over. */
    fun createNewGameDialog() = DialogAction {
        val dialog = GameDialog(this)
        dialog.showOptions(getString(R.string.new_game_question), null, null, getString(R.string.cancel),
            getString(R.string.new_game)) { restartActivity() }
        dialog.show()
    }

    // ----- checkers -----

    fun isForcedCapture() = getStringPref("forcedCapture") != "no"

    /**
     * A whole board: the squares' pictures in the given layout and, above them in ll_rows, the
     * cells that show the pieces (gap insets each piece), take the taps and carry highlights. With
     * rotateForPlayer2, player 2 sees player 1's side on top.
     */
    fun createBoard(layout: LinearLayout, rows: Int, columns: Int, onClick: ((Int, Int) -> Unit)? = null,
                    cellImage: ((Int, Int) -> Int)? = null, gap: Int = 0, rotateForPlayer2: Boolean = false) {
        // The lower grid shows only the squares and takes no taps. The upper grid takes the taps
        // and insets each piece by gap.
        buildCells(layout, rows, columns, null, cellImage)
        buildCells(findViewById(R.id.ll_rows), rows, columns, onClick, null, gap)
        // Only player 2's board is turned, and only when the caller asks.
        if (rotateForPlayer2 && isPlayer2()) turnBoard()
    }

    /**
     * Turns both grids half round, so that cell (r, c) shows at (last - r, last - c); each cell
     * turns back, so that its picture stays upright. Cells made later turn with their grid.
     */
    private fun turnBoard() {
        for (id in listOf(R.id.ll_background, R.id.ll_rows)) {
            val grid = findViewById<LinearLayout>(id)
            // Rotation is set to 180, not added, so a second call leaves the board turned rather
            // than turning it back.
            grid.rotation = 180f
            for (r in 0 until grid.childCount) {
                val row = grid.getChildAt(r) as LinearLayout
                for (c in 0 until row.childCount) row.getChildAt(c).rotation = 180f
            }
        }
    }

    /** A captured piece fades out; its cell is then cleared. */
    fun animateCapture(cell: ImageView) {
        ObjectAnimator.ofFloat(cell, "alpha", 1f, 0f).apply {
            duration = 500
            addListener(ClearImageAnimatorListener(cell))
            start()
        }
    }

    // ----- chess -----

    /** The chess pieces' skin: "" for the classic set, anything else for the retro one. */
    fun getChessSkin(): String = getStringPref("chessSkin")
    fun shouldShowHighlights() = getStringPref("showHighlights") != "no"

    /** The board's section: size dp of room above and below the board. */
    fun LinearLayout.setupMidLayout(size: Int) {
        // The dp are turned into pixels: 16 dp at density 2.75 gives 44 px.
        val room = (size * resources.displayMetrics.density).toInt()
        setPadding(0, room, 0, room)
    }

    /** The board's section; initialFacingSide false shows the board from player 2's side. */
    fun setupMidBar(layout: LinearLayout, pad: Int, initialFacingSide: Boolean) {
        layout.setupMidLayout(pad)
        // False turns the board; with true the board is left as it is.
        if (!initialFacingSide) turnBoard()
    }

    /** Lets the player pick what a pawn becomes: rook, knight, bishop or queen of its colour. */
    fun showPromotionDialog(white: Boolean, onPicked: (Int) -> Unit, skin: String) {
        val dialog = Dialog(this, R.style.DialogStyle)
        val view = layoutInflater.inflate(R.layout.dialog_promotion, null)
        dialog.setContentView(view)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        // The dialog can't be cancelled, so a piece must be picked.
        dialog.setCancelable(false)
        val pieces = ChessBoard()
        // Piece codes are base + i in the order rook, knight, bishop, queen, so a white queen is
        // 13 and a black bishop is 22.
        val base = if (white) 10 else 20
        val choices = listOf(R.id.img_promote_rook to ChoiceClickListener1(onPicked, white, dialog),
            R.id.img_promote_knight to ChoiceClickListener2(onPicked, white, dialog),
            R.id.img_promote_bishop to ChoiceClickListener3(onPicked, white, dialog),
            R.id.img_promote_queen to ChoiceClickListener4(onPicked, white, dialog))
        choices.forEachIndexed { i, (id, listener) ->
            view.findViewById<ImageView>(id).apply {
                setImageResource(pieces.getPieceDrawable(base + i, skin))
                setOnClickListener(listener)
            }
        }
        dialog.show()
    }

    // ----- online -----

    /** Online, the local player plays the second side (the one who joined the queued game). */
    fun isPlayer2() = intent.getBooleanExtra("player2", false)

    /** The other side: online the matched player, else the computer or the second player here. */
    val opponent: ActivePlayer
        get() = intent.getSerializableExtra("opponent") as ActivePlayer?
            ?: ActivePlayer(if (mode == "CPU") "CPU" else getPlayer2Name(getCurrentGame().getGameId()), 0, "robot",
                country.ifEmpty { "US" })

    private val gameRef: DatabaseReference
        get() = mRootRef.child("games").child(getCurrentGame().getGameId())
            .child(intent.getStringExtra("gameKey") ?: currentGameId)

    private val myName: String
        get() = getUsername().ifEmpty { name }

    /**
     * These are the keys of the turns already handled, whether this player's or the opponent's.
     */
    private val seenTurns = HashSet<String>()
    private var turnsListener: ValueEventListener? = null
    private var connectingDialog: ProgressDialog? = null
    private var drawOffered = false

    /** Whether the side to move is this device's. */
    fun isMySideToMove() = isPlayer1Turn() != isPlayer2()

    fun setDrawOffered(offered: Boolean) {
        drawOffered = offered
    }

    /** Sends this player's move, as the numbers the game's move listener reads. */
    fun sendTurn(turn: ArrayList<Int>) {
        // push() gives keys that sort in the order they were made, which is how setMoveListener
        // sees moves in sending order.
        gameRef.child("turns").push().setValue(Turn(myName, turn))
    }

    /** Hands each move of the opponent, in the order sent, to the game. */
    fun setMoveListener(listener: (ArrayList<Long>) -> Unit) {
        turnsListener = gameRef.child("turns").addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                for (turn in snapshot.children) {
                    // Every change delivers the whole turns list, so each key is recorded in
                    // seenTurns before it is judged. That keeps the opponent's older moves from
                    // replaying. This player's own moves are then skipped by name.
                    if (!seenTurns.add(turn.key!!) || turn.child("userId").getValue(String::class.java) == myName) continue
                    @Suppress("UNCHECKED_CAST")
                    val numbers = (turn.child("turnList").value as List<Any?>?).orEmpty()
                    // Numbers come back from the database as Long (or Double), so they are read
                    // through Number. A turn without turnList arrives as an empty list.
                    listener(ArrayList(numbers.map { (it as Number).toLong() }))
                }
            }

            override fun onCancelled(error: DatabaseError) {}
        })
    }

    private fun markConnected() {
        // The key is lowercased, and the opponent is looked up the same way in
        // showConnectingDialog, so the two sides meet on one key.
        gameRef.child("connected").child(myName.lowercase(Locale.getDefault())).setValue(true)
    }

    /** Player 1 waits here until the opponent's app has opened the game. */
    fun showConnectingDialog() {
        markConnected()
        val dialog = ProgressDialog(this)
        // Cancelling leaves the game, which counts as a loss unless it is already over.
        dialog.setNegativeButton(getString(R.string.waiting_for, opponent.userId), getString(R.string.cancel)) {
            dialog.dismiss()
            leaveGame()
        }
        dialog.setCancelable(false)
        dialog.show()
        connectingDialog = dialog
        val opponentRef = gameRef.child("connected").child(opponent.userId.lowercase(Locale.getDefault()))
        opponentRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (snapshot.exists()) {
                    // The listener is removed once the opponent shows up, so the dialog closes and
                    // the turn is granted only once.
                    opponentRef.removeEventListener(this)
                    connectingDialog?.dismiss()
                    connectingDialog = null
                    // Player 1 gets the first move only after the opponent is connected.
                    setMyTurn(true)
                }
            }

            override fun onCancelled(error: DatabaseError) {}
        })
        listenForOpponent()
    }

    /** Player 2 tells the opponent it is here, then waits for the first move. */
    fun startOnlineTurn() {
        markConnected()
        // Player 2 waits, since player 1 moves first.
        setMyTurn(false)
        listenForOpponent()
    }

    /** The board of this game is taken; the next game that this player hosts gets a new one. */
    fun generateMemoryBoard() {
        setStringPref("memoryBoard", newMemoryBoard())
    }

    /** Runs the work on a thread of its own. */
    fun runInBackground(action: () -> Unit) = ActionThread(action).start()

    /** Shows the opponent and this player on the top field, player 1 on the left. */
    fun setOpponent(opponent: ActivePlayer) {
        val me = createActivePlayer()
        val (p1, p2) = if (isPlayer2()) Pair(opponent, me) else Pair(me, opponent)
        findViewById<TopField>(R.id.topfield).updatePlayers(
            p1Profile = getAvatarResource(p1.avatar), p1Name = p1.userId, p1FlagDrawable = getCountryFlagId(p1.country),
            p1LabelPoints = p1.points.toString(), p2Profile = getAvatarResource(p2.avatar), p2Name = p2.userId,
            p2FlagDrawable = getCountryFlagId(p2.country), p2LabelPoints = p2.points.toString())
    }

    private fun listenForOpponent() {
        gameRef.child("quit").addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val quitter = snapshot.getValue(String::class.java)
                // The player's own name in quit is ignored, since leaveGame writes it for the
                // opponent to read.
                if (quitter != null && quitter != myName) endWithOpponentQuit()
            }

            override fun onCancelled(error: DatabaseError) {}
        })
        gameRef.child("chat").addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                for (line in snapshot.children) {
                    // The same seen-key rule as the turns, because each change delivers all the
                    // chat lines.
                    if (!seenChat.add(line.key!!)) continue
                    val text = line.getValue(String::class.java) ?: continue
                    // Own lines are skipped by their "name: " prefix, because the sender already
                    // appended them when sending.
                    if (!text.startsWith("$myName: ") && isChatEnabled()) {
                        chatWindow.append(text + "\n")
                        findViewById<BottomField>(R.id.bottomfield)?.setChatNewIndicator(true)
                        playSound("chat")
                    }
                }
            }

            override fun onCancelled(error: DatabaseError) {}
        })
    }

    private val seenChat = HashSet<String>()

    /** The chat's lines so far. */
    lateinit var chatWindow: TextView

    /** The chat: the lines so far and a field to send one, unless chat is turned off. */
    fun showChatDialog(): () -> Unit = {
        if (!isChatEnabled()) {
            showToast(getString(R.string.chat_is_off))
        } else {
            val dialog = Dialog(this, R.style.DialogStyle)
            val view = layoutInflater.inflate(R.layout.dialog_chat, null)
            dialog.setContentView(view)
            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
            view.findViewById<TextView>(R.id.txt_chat_lines).text = chatWindow.text
            view.findViewById<View>(R.id.btn_chat_send).setOnClickListener {
                val field = view.findViewById<EditText>(R.id.edt_chat_message)
                val text = field.text.toString().trim()
                if (text.isNotEmpty()) {
                    // The "name: " prefix is what the chat listener uses to skip this player's own
                    // lines.
                    val line = "$myName: $text"
                    gameRef.child("chat").push().setValue(line)
                    chatWindow.append(line + "\n")
                    view.findViewById<TextView>(R.id.txt_chat_lines).text = chatWindow.text
                    field.setText("")
                }
            }
            dialog.show()
        }
    }

    /** Leaving an online game loses it: asks first, then takes the quit penalty; after its end Back leaves. */
    val backAction: () -> Unit
        get() = back@{
            // After the game has ended, Back just closes the screen.
            if (gameOver) return@back finish()
            val dialog = GameDialog(this)
            dialog.showOptions(getString(R.string.leave_game), getString(R.string.leave_game_penalty, getPointsLostOnQuit()),
                null, getString(R.string.cancel), getString(R.string.quit)) {
                dialog.dismiss()
                leaveGame()
            }
            dialog.show()
        }

    private fun leaveGame() {
        // The gameOver check means the quit penalty and the quit write happen at most once, and
        // never after the game has ended.
        if (!gameOver) {
            gameOver = true
            // The quit node carries this player's name. The opponent's listenForOpponent reads it
            // as the other side leaving.
            gameRef.child("quit").setValue(myName)
            recordOnlineResult(GameResult.LOSE)
        }
        finish()
    }

    /** The opponent left (or sent a move that can't be): this player wins. */
    fun endWithOpponentQuit() {
        if (!gameOver) {
            // The opponent's name is written to quit, so both sides record the same quitter.
            gameRef.child("quit").setValue(opponent.userId)
            // This side wins: player 2 when the local player is player 2, otherwise player 1.
            showWinner(if (isPlayer2()) Winner.PLAYER2 else Winner.PLAYER1, getString(R.string.opponent_left))
        }
    }

    /** Points, counters, the ranking and the missions after an online game; returns the points change. */
    private fun recordOnlineResult(result: GameResult): Int {
        val game = getCurrentGame().prefix
        val change = when (result) {
            // A win's points depend on both players' points. A loss costs the fixed quit penalty,
            // and a draw changes nothing.
            GameResult.WIN -> pointsAtStake(getOnlinePoints(), opponent.points)
            GameResult.LOSE -> -getPointsLostOnQuit()
            else -> 0
        }
        // The points are read before the write, so the change is applied exactly once.
        setIntPref(game + "myOnlinePoints", getOnlinePoints() + change)
        addIntPref(game + "myOnlineGames", 1)
        addIntPref("totalOnlineGames", 1)
        if (result == GameResult.WIN) {
            addIntPref(game + "myOnlineWins", 1)
            addIntPref("myOnlineWins", 1)
        }
        if (result == GameResult.LOSE) addIntPref(game + "myOnlineLosses", 1)
        if (intent.getBooleanExtra("friend", false)) addIntPref("myFriendGames", 1)
        setStringPref("gameFinished", "yes")
        // The ranking entry is written only once the points reach the game's threshold. Its key is
        // the lowercased name, so each player has one entry that is overwritten.
        if (getOnlinePoints() >= getIntPref(game + "threshold")) {
            mRootRef.child("rankings").child(game).child(myName.lowercase(Locale.getDefault()))
                .setValue(RankedPlayer(myName, getOnlinePoints(), country.ifEmpty { "US" }))
        }
        saveGameStats()
        saveMissions()
        return change
    }

    /** The end of an online game: the result, the points it moved, and the choice to keep the game. */
    private fun showOnlineResult(result: GameResult, message: String?) {
        // Once the game has ended, the opponent's moves are no longer handled.
        turnsListener?.let { gameRef.child("turns").removeEventListener(it) }
        val change = recordOnlineResult(result)
        recordLatestGame(result)
        playSound(if (result == GameResult.LOSE) "lose" else "win")
        val dialog = GameDialog(this)
        val title = getString(when (result) {
            GameResult.WIN -> R.string.you_won
            GameResult.LOSE -> R.string.you_lost
            else -> R.string.nowinner
        })
        // The sign is shown on gains too: 12 gives "+12", 0 gives "+0" and -5 gives "-5".
        dialog.showMessage(title, getString(R.string.points_change, if (change >= 0) "+$change" else "$change"), message)
        dialog.toggleSaveGameOnClick()
        dialog.setDismissAction {
            if (dialog.isSaveGameChecked) SaveGameRecordAction(gameStates, this, dialog, result).invoke()
            continueAfterGame()
        }
        // The dialog is not shown once the activity is finishing, such as right after leaving.
        if (!isFinishing) dialog.show()
    }

    /**
     * The !! throws when this player hosts no board.
     */
    fun getMemoryBoard() = hostedBoard()!!

    /** The puzzle that this player's hosted Sudoku game is played on. */
    val sudokuBoard: Array<Array<Int>>
        get() = SudokuState().apply { loadFromString(hostedBoard()!!) }.board

    /** Makes the puzzle for the next game that this player hosts. */
    fun generateSudokuBoard() = setStringPref("sudokuBoard", newSudokuBoard(getDifficulty()))

    // ----- sounds -----

    fun playSound(soundEffect: String) {
        if (isSoundDisabled()) return
        // The sounds are loaded on first use and then kept.
        val player = soundPlayer ?: SoundPlayer().also {
            it.loadSounds(applicationContext)
            soundPlayer = it
        }
        player.playSound(soundEffect, getCurrentGame().getGameId())
    }

    // ----- the end of a game -----

    /** Ends the game with this winner: the board shows it, the game is counted and saved. */
    fun showWinner(winner: Winner, message: String? = null) {
        // A game can end by several paths, such as the board, the opponent quitting, or leaving.
        // Only the first counts; later calls do nothing.
        if (gameOver) return
        gameOver = true
        setMyTurn(false)
        findViewById<TopField>(R.id.topfield)?.showWinner(winner)
        // The result is seen from this device. A PLAYER1 win counts as a WIN unless the local
        // player is player 2. The player2 extra defaults to false off-line, so there a PLAYER1 win
        // is always a WIN.
        val result = when {
            winner == Winner.DRAW -> GameResult.DRAW
            (winner == Winner.PLAYER1) != isPlayer2() -> GameResult.WIN
            else -> GameResult.LOSE
        }
        // The streak is left alone in Multiplayer, where both sides play on this device. A draw or
        // a loss resets it.
        if (mode != "Multiplayer") {
            if (result == GameResult.WIN) addIntPref("gameStreak", 1) else setIntPref("gameStreak", 0)
        }
        // Online games record the result and show it in their own way, so the off-line path below
        // is skipped.
        if (mode == "Online") {
            showOnlineResult(result, message)
            return
        }
        val text = message ?: if (mode == "Multiplayer" && winner != Winner.DRAW) {
            getString(R.string.player_won, findViewById<TopField>(R.id.topfield).let {
                if (winner == Winner.PLAYER1) it.getPlayer1Name() else it.getPlayer2Name()
            })
        } else null
        recordLatestGame(result)
        GameOverAction(this, result, text, this).invoke()
    }


    /** After the game-over dialog: the next game can be started from the menu. */
    fun continueAfterGame() {
        saveGameStats()
        adManager?.showInterstitial()
    }

    fun hasRatedApp() = getBooleanPref("hasRatedApp")

    fun showRateAppDialog() {
        val dialog = GameDialog(this)
        dialog.showOptions(getString(R.string.rate_app), getString(R.string.rate_app_question), null,
            getString(R.string.later), getString(R.string.rate)) {
            setBooleanPref("hasRatedApp", true)
            dialog.dismiss()
            openMarketPage()
        }
        dialog.show()
    }

    // ----- exp, days and records -----

    fun getWinExp() = if (mode == "CPU") 10 * (getDifficulty() + 1) else 10
    fun getBonusExp() = 50

    /**
     * Locale.US keeps the digits ASCII, so keys made on any device compare equal.
     */
    fun getDateKey(): String = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
    fun getTodayDate(): String = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date())

    /** The first game of the day earns the daily bonus: true when this game does. */
    fun claimDailyBonus(): Boolean {
        // This only compares the date with "lastGame"; it does not update it.
        val first = getStringPref("lastGame") != getDateKey()
        if (first) addIntPref("dailyGameBonus", 1)
        return first
    }

    private fun addToList(key: String, game: SavedGame) {
        // A copy is made so that the loaded list is left untouched. The newest game goes first and
        // only the 20 newest are kept.
        val games = ArrayList(loadList(key))
        games.add(0, game)
        saveList(this, key, games.take(20))
    }

    /** Keeps the finished game in the stats' latest games, newest first, unless that is off. */
    private fun recordLatestGame(result: GameResult) {
        // The latest game is kept only while the pref is unset, which is the default.
        if (getStringPref("save_latest_game") == "") {
            addToList("latest_games_key2", SavedGame(opponent, createActivePlayer(), getTodayDate(), isPlayer2(),
                result, getCurrentGame().getGameId(), ArrayList(gameStates)))
        }
    }

    /** Keeps a game that the player chose to save, for the saved games screen. */
    fun saveGame(game: SavedGame) = addToList("saved_games_key2", game)

}
