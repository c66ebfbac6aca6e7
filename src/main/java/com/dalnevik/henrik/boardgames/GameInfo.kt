package com.dalnevik.henrik.boardgames

import android.app.Activity

import com.dalnevik.henrik.fiveinarow.R

fun Activity.getBackgroundColor(): Int {
    // The return value is a color resource, not a drawable.
    val drawRes = when ((this as ActivityBaseNew).getGame().getGameId()) {
        "Checkers", "Chess" -> R.color.darkBlackOpacity
        else -> R.color.transparent
    }
    return drawRes
}

/**
 * Only Memory has a highlight; null tells callers to skip highlighting.
 */
fun getHighlightColorOrNull(gameId: String): Int? {
    return if (gameId == "Memory") R.color.light_orange else null
}

fun getSecondaryHighlightColorOrNull(gameId: String): Int? {
    return if (gameId == "Memory") R.color.lightBlue else null
}

fun getPlayer1Icon(gameId: String): Int {
    // Unknown ids fall back to the connect4 icon, matching the "Yellow" default name.
    val drawRes = when (gameId) {
        "Sudoku", "Memory" -> R.drawable.background_cell_checkers_transparent
        "Tictactoe" -> R.drawable.ic_player1_tictactoe
        "Reversi" -> R.drawable.ic_player1_reversi
        "Checkers" -> R.drawable.ic_disc_default
        "Chess" -> R.drawable.ic_white_pawn
        else -> R.drawable.ic_player1_connect4
    }
    return drawRes
}

fun getPlayer1Name(gameId: String): String {
    val player1Name = when (gameId) {
        "Memory" -> "Orange"
        "Tictactoe" -> "Ring"
        "Sudoku" -> "Player 1"
        "Reversi" -> "Black"
        "Chess", "Checkers" -> "White"
        else -> "Yellow"
    }
    return player1Name
}

fun getPlayer2Icon(gameId: String): Int {
    val drawRes = when (gameId) {
        "Sudoku", "Memory" -> R.drawable.background_cell_checkers_transparent
        "Tictactoe" -> R.drawable.ic_player2_tictactoe
        "Reversi" -> R.drawable.ic_player2_reversi
        "Checkers" -> R.drawable.ic_disc_black
        "Chess" -> R.drawable.ic_black_pawn
        else -> R.drawable.ic_player2_connect4
    }
    return drawRes
}

fun getPlayer2Name(gameId: String): String {
    // Despite the variable name, this maps each game to its second player's name; unknown ids get
    // "Red".
    val player1Name = when (gameId) {
        "Memory" -> "Blue"
        "Tictactoe" -> "Cross"
        "Sudoku" -> "Player 2"
        "Reversi" -> "White"
        "Chess", "Checkers" -> "Black"
        else -> "Red"
    }
    return player1Name
}

fun Activity.getGridSize(): Int {
    // Casts to ActivityGame, so calling it from any other Activity throws. Any id not listed,
    // including an unknown one, gets 7.
    val gridSize = when ((this as ActivityGame).getGame().getGameId()) {
        "Tictactoe" -> 12
        "Reversi", "Chess", "Checkers" -> 8
        "Sudoku" -> 9
        "Memory" -> 5
        else -> 7
    }
    return gridSize
}

/**
 * Casts to ActivityBaseNew, so it throws ClassCastException for any other Activity; Tictactoe and
 * any unknown id get 3.
 */
fun Activity.getOpponentCount(): Int {
    // Tictactoe falls through to the default count
    val opponentCount = when ((this as ActivityBaseNew).getGame().getGameId()) {
        "Memory", "Sudoku", "Reversi", "Chess", "Checkers" -> 2
        else -> 3
    }
    return opponentCount
}

fun Activity.getHowToPlayRes(): Int {
    val howToPlayRes = when ((this as ActivityBaseNew).getGame().getGameId()) {
        "Tictactoe" -> R.string.how_to_play_fiveinarow
        "Memory" -> R.string.how_to_play_memory
        "Sudoku" -> R.string.how_to_play_sudoku
        "Reversi" -> R.string.how_to_play_reversi
        "Chess" -> R.string.how_to_play_chess
        "Checkers" -> R.string.how_to_play_checkers
        else -> R.string.how_to_play_fourinarow
    }
    return howToPlayRes
}

fun Activity.getStatsId(): Int {
    // The numbers are fixed per game and carry no explanation here; unknown ids share 4000, so two
    // unlisted games would collide.
    val diff = when ((this as ActivityBaseNew).getGame().getGameId()) {
        "Tictactoe" -> 1443
        "Memory" -> 1219
        "Sudoku" -> 1270
        "Reversi" -> 1647
        "Chess" -> 5680
        "Checkers" -> 3450
        else -> 4000
    }
    return diff
}
