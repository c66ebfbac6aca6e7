/*
 * Outcome of a game for one side: win, lose or draw.
 */
package com.dalnevik.henrik.boardgames.Helpclasses

enum class GameResult{
    WIN,
    LOSE,
    DRAW
}
