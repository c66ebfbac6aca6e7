/*
 * Lists the two Sudoku game variants, CLASSIC_HELP and CLASSIC.
 */
package com.dalnevik.henrik.boardgames.Sudoku

enum class GameVariant {
    CLASSIC_HELP, CLASSIC
}
