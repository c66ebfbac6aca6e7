/*
 * A serializable record of one game between me and an opponent, with its result, date, id and turn
 * history.
 */
package com.dalnevik.henrik.boardgames.Helpclasses

import java.io.Serializable

class SavedGame(
    val opponent: ActivePlayer,
    // YOU, AND YOUR OPPONENT
    val me: ActivePlayer,
    val date: String,
    val isFinished: Boolean,
    val gameResult: GameResult,
    val gameId: String,
    val turnList: List<GameState>
) : Serializable {
    val turns: List<GameState>
        get() = turnList
}
