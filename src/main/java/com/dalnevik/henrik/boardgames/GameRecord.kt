package com.dalnevik.henrik.boardgames

import android.app.Activity
import com.dalnevik.henrik.fiveinarow.R

/**
 * One of the seven games: its id (which also names its activities' package and its preference
 * keys), its title and pictures, and what GameInfo.kt gives for it.
 */
class GameRecord(private val activity: Activity, private val id: String) {

    /**
     * This is the same value that getGameId and getName return.
     */
    val prefix: String
        get() = id

    /**
     * Any id not listed here, and in iconRes and headerImageRes, gets the Connect 4 entry.
     */
    val title: String
        get() = activity.getString(when (id) {
            "Tictactoe" -> R.string.title_tictactoe
            "Reversi" -> R.string.title_reversi
            "Chess" -> R.string.title_chess
            "Checkers" -> R.string.title_checkers
            "Memory" -> R.string.title_memory
            "Sudoku" -> R.string.title_sudoku
            else -> R.string.title_connect4
        })

    val iconRes: Int
        get() = when (id) {
            "Tictactoe" -> R.drawable.ic_icon_tictactoe
            "Reversi" -> R.drawable.ic_icon_reversi
            "Chess" -> R.drawable.ic_icon_chess
            "Checkers" -> R.drawable.ic_icon_checkers
            "Memory" -> R.drawable.ic_icon_memory
            "Sudoku" -> R.drawable.ic_icon_sudoku
            else -> R.drawable.ic_icon_connect4
        }

    val headerImageRes: Int
        get() = when (id) {
            "Tictactoe" -> R.drawable.ic_header_tictactoe
            "Reversi" -> R.drawable.ic_header_reversi
            "Chess" -> R.drawable.ic_header_chess
            "Checkers" -> R.drawable.ic_header_checkers
            "Memory" -> R.drawable.ic_header_memory
            "Sudoku" -> R.drawable.ic_header_sudoku
            else -> R.drawable.ic_header_connect4
        }

    /** The picture that the loading dialog bounces. */
    val imageRes: Int
        get() = iconRes

    fun getGameId() = id
    fun getName() = id

    fun getPlayer1Icon() = getPlayer1Icon(id)
    fun getPlayer1Name() = getPlayer1Name(id)
    fun getPlayer2Icon() = getPlayer2Icon(id)
    fun getPlayer2Name() = getPlayer2Name(id)
    /**
     * The colour comes from the activity and is the same for every game.
     */
    fun getBackgroundColor() = activity.getBackgroundColor()
}

/** The settings of the game being played; TopField reads the game from it. */
class GameSettings(val currentGame: GameRecord)
