/*
 * Builds and shows the game-over dialog for a game against the computer, with AfterGameAction set
 * to run when it is dismissed. A draw shows a plain message. A win awards exp, plus a bonus when
 * the daily bonus is claimed, records a win for the current difficulty and shows the progress from
 * its old to its new value. A loss shows a reward dialog with no exp or icon. For every result,
 * the games counters, the last game date and the missions are then stored, and the dialog is shown
 * only if the activity is not finishing.
 */
package com.dalnevik.henrik.boardgames

import android.app.Activity
import android.graphics.Color
import com.dalnevik.henrik.boardgames.Helpclasses.GameDialog
import com.dalnevik.henrik.boardgames.Helpclasses.GameResult
import com.dalnevik.henrik.fiveinarow.R

class GameOverAction(val game: ActivityGame, val result : GameResult, val customMessage : String?, val activity : Activity) : () -> Unit {

    override fun invoke() {
        showGameOverDialog()
    }

    private fun showGameOverDialog() {
        val dialog = GameDialog(game)
        dialog.setDismissAction(AfterGameAction(this))

        if (result == GameResult.DRAW) {
            val title = game.getString(R.string.game_over)
            val subtitle = game.getString(R.string.nowinner)
            dialog.showMessage(title, subtitle, "Try again! ;)")

        } else if (result == GameResult.WIN) {

            val myExp = game.getIntPref("myExp")
            // The old progress value is read before any addExp call, so the dialog receives both
            // the before and after values.
            val oldProgressValue =  game.getExpProgress()
            val dailyBonus = game.claimDailyBonus()
            val currentLevel = game.getLevelForExp(myExp)
            var bonusExp = 0
            // Bonus exp is added only when claimDailyBonus returns true; otherwise bonusExp stays 0 in
            // the dialog.
            if(dailyBonus) {
                // getBonusExp is called twice; the value shown is the one from the second call.
                game.addExp(game.getBonusExp())
                bonusExp = game.getBonusExp()
            }
            game.addExp(game.getWinExp())
            game.addIntPref("${game.getDifficultyName()}Win", 1)

            val newProgressValue = game.getExpProgress()
            val title = game.getString(R.string.game_over)

            dialog.showReward(title, null, customMessage ?: game.getString(R.string.you_won), "", Color.parseColor("#00FF00"), R.drawable.ic_crown2, oldProgressValue, newProgressValue,0, bonusExp, currentLevel + 1, true, game.getWinExp())
            game.playSound("win")

        } else if (result == GameResult.LOSE) {
            val title = game.getString(R.string.game_over)
            dialog.showReward(title, null, customMessage ?: "${game.getString(R.string.computer)} ${game.getString(R.string.won)}", "", Color.parseColor("#00FF00"), null, 0,0,0,0,0, false, 1)
            game.playSound("lose")
        }

        // These updates run for every result, including when the dialog is not shown.
        game.addIntPref("myAIGames", 1)
        game.addIntPref("totalGamesPlayed", 1)
        game.setStringPref("lastGame", game.getDateKey())
        game.saveMissions()

        // This check keeps a dialog from being shown for an activity that is closing.
        if (!activity.isFinishing) {
            dialog.show()
        }
    }
}
