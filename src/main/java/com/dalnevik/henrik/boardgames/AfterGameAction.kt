/*
 * Runs after the game-over dialog closes: it lets the game continue and, on a win, shows the
 * rate-app dialog if the app is not yet rated.
 */
package com.dalnevik.henrik.boardgames

import com.dalnevik.henrik.boardgames.Helpclasses.GameResult

class AfterGameAction(private val gameOverAction: GameOverAction) : () -> Unit {

    override fun invoke() {
        runAfterGame()
    }

    private fun runAfterGame() {
        gameOverAction.game.continueAfterGame()
        if(!gameOverAction.game.hasRatedApp()) {
            if (gameOverAction.result == GameResult.WIN)
                gameOverAction.game.showRateAppDialog()

        }
    }
}
