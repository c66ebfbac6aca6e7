/*
 * When invoked, stores one SavedGame built from the opponent, the current player, today's date,
 * whether this player is player 2, the result, the current game id and the given turns.
 */
package com.dalnevik.henrik.boardgames

import com.dalnevik.henrik.boardgames.Helpclasses.GameDialog
import com.dalnevik.henrik.boardgames.Helpclasses.GameResult
import com.dalnevik.henrik.boardgames.Helpclasses.GameState
import com.dalnevik.henrik.boardgames.Helpclasses.SavedGame

class SaveGameRecordAction(private val turns: List<GameState>, private val game: ActivityGame, dialog: GameDialog, private val result: GameResult) : () -> Unit {

    override fun invoke() {
        saveGameRecord()
    }

    private fun saveGameRecord() {
        game.saveGame(SavedGame(game.opponent,
            game.createActivePlayer(), game.getTodayDate(),
            game.isPlayer2(), result, game.getCurrentGame().getGameId(), turns))
    }
}
