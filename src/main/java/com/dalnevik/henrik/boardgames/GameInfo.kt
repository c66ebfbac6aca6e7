/*
 * Maps a game id to that game's display settings: colors, player icons and names, board size,
 * opponent count, help text and a stats number. The extension functions read the id from the
 * current game of the host activity. The plain functions take the id as an argument. Each lookup
 * is a fixed when table, and any id it does not list gets the else value instead of an error.
 */
package com.dalnevik.henrik.boardgames

import android.app.Activity

import com.dalnevik.henrik.fiveinarow.R

/**
 * The receiver must be an ActivityBaseNew, or the cast throws ClassCastException; only Checkers
 * and Chess get the dark tint.
 */
fun Activity.getBackgroundColor(): Int {
    // The return value is a color resource, not a drawable.
    return when ((this as ActivityBaseNew).getCurrentGame().getGameId()) {
        "Checkers", "Chess" -> R.color.darkBlackOpacity
        else -> R.color.transparent
    }
}

/**
 * Null means no highlight, and only Memory has one, so callers must handle null for every other
 * id.
 */
fun getHighlightColorOrNull(gameId: String): Int? {
    return if (gameId == "Memory") R.color.light_orange else null
}

fun getSecondaryHighlightColorOrNull(gameId: String): Int? {
    return if (gameId == "Memory") R.color.lightBlue else null
}

/**
 * Sudoku and Memory use the same transparent cell drawable here and in getPlayer2Icon, so neither
 * player shows a mark.
 */
fun getPlayer1Icon(gameId: String): Int {
    return when (gameId) {
        "Sudoku", "Memory" -> R.drawable.background_cell_checkers_transparent
        "Tictactoe" -> R.drawable.ic_player1_tictactoe
        "Reversi" -> R.drawable.ic_player1_reversi
        "Checkers" -> R.drawable.ic_disc_default
        "Chess" -> R.drawable.ic_white_pawn
        else -> R.drawable.ic_player1_connect4
    }
}

fun getPlayer1Name(gameId: String): String {
    return when (gameId) {
        "Memory" -> "Orange"
        "Tictactoe" -> "Ring"
        "Sudoku" -> "Player 1"
        "Reversi" -> "Black"
        "Chess", "Checkers" -> "White"
        else -> "Yellow"
    }
}

fun getPlayer2Icon(gameId: String): Int {
    return when (gameId) {
        "Sudoku", "Memory" -> R.drawable.background_cell_checkers_transparent
        "Tictactoe" -> R.drawable.ic_player2_tictactoe
        "Reversi" -> R.drawable.ic_player2_reversi
        "Checkers" -> R.drawable.ic_disc_black
        "Chess" -> R.drawable.ic_black_pawn
        else -> R.drawable.ic_player2_connect4
    }
}

fun getPlayer2Name(gameId: String): String {
    // Each game's second player's name; unknown ids get "Red".
    return when (gameId) {
        "Memory" -> "Blue"
        "Tictactoe" -> "Cross"
        "Sudoku" -> "Player 2"
        "Reversi" -> "White"
        "Chess", "Checkers" -> "Black"
        else -> "Red"
    }
}

/**
 * This function needs an ActivityGame receiver, not an ActivityBaseNew, so any other activity
 * makes the cast throw; for example, Chess gives 8 and an unlisted id gives 7.
 */
fun Activity.getGridSize(): Int {
    return when ((this as ActivityGame).getCurrentGame().getGameId()) {
        "Tictactoe" -> 12
        "Reversi", "Chess", "Checkers" -> 8
        "Sudoku" -> 9
        "Memory" -> 5
        else -> 7
    }
}

fun Activity.getOpponentCount(): Int {
    // Tictactoe falls through to the default count
    return when ((this as ActivityBaseNew).getCurrentGame().getGameId()) {
        "Memory", "Sudoku", "Reversi", "Chess", "Checkers" -> 2
        else -> 3
    }
}

fun Activity.getHowToPlayRes(): Int {
    return when ((this as ActivityBaseNew).getCurrentGame().getGameId()) {
        "Tictactoe" -> R.string.how_to_play_fiveinarow
        "Memory" -> R.string.how_to_play_memory
        "Sudoku" -> R.string.how_to_play_sudoku
        "Reversi" -> R.string.how_to_play_reversi
        "Chess" -> R.string.how_to_play_chess
        "Checkers" -> R.string.how_to_play_checkers
        else -> R.string.how_to_play_fourinarow
    }
}

/**
 * Returns a fixed number for each game, for example 5680 for Chess; all unlisted ids share 4000.
 */
fun Activity.getStatsId(): Int {
    return when ((this as ActivityBaseNew).getCurrentGame().getGameId()) {
        "Tictactoe" -> 1443
        "Memory" -> 1219
        "Sudoku" -> 1270
        "Reversi" -> 1647
        "Chess" -> 5680
        "Checkers" -> 3450
        else -> 4000
    }
}
