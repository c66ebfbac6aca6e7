/*
 * Which player won, or a draw.
 */
package com.dalnevik.henrik.boardgames.Helpclasses

enum class Winner{
    PLAYER1,
    PLAYER2,
    DRAW
}
