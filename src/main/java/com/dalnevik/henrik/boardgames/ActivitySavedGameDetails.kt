/*
 * Shows one stored game record. The record, its list position and its origin come from intent
 * extras, and the screen fills the top field, result title, winner marker and move list from them.
 * When the record has no turns, a no-moves text is shown instead of the list. Deleting reloads the
 * stored list, removes the entry by its position among games with the same gameId, saves the list
 * and closes the screen. The delete button is hidden when the origin is "stats".
 */
package com.dalnevik.henrik.boardgames

import android.os.Bundle
import android.view.View
import com.dalnevik.henrik.boardgames.Chess.MoveSummaryAdapter
import com.dalnevik.henrik.boardgames.Helpclasses.ActivePlayer
import com.dalnevik.henrik.boardgames.Helpclasses.GameResult
import com.dalnevik.henrik.boardgames.Helpclasses.SavedGame
import com.dalnevik.henrik.boardgames.Helpclasses.TopField
import com.dalnevik.henrik.boardgames.Helpclasses.Winner
import com.dalnevik.henrik.fiveinarow.R
import kotlinx.android.synthetic.main.activity_saved_game_details.*
import java.io.IOException

class ActivitySavedGameDetails : ActivityBaseNew() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if(!finishIfNoBundle(savedInstanceState)) return

        setContentView(R.layout.activity_saved_game_details)
        // A missing extra makes these casts throw, because getSerializableExtra yields null and
        // the casts are not nullable.
        val game = intent.getSerializableExtra("game") as SavedGame
        val gamePosition = intent.getSerializableExtra("gamePosition") as Int
        val origin = intent.getSerializableExtra("origin") as String

        // isFinished is passed as the swap flag, so when it is true the opponent takes the first
        // slot and this player the second.
        setupTopField(topfield_saved_game, game.opponent, game.me, game.isFinished)

        // PLAYER1 marks the first slot, so the marker follows the swap. An unswapped game with
        // WIN, or a swapped game with LOSE, marks the first slot; a finished game with LOSE, for
        // example, marks the opponent shown there.
        if(game.gameResult ==GameResult.DRAW) {
            topfield_saved_game.showWinner(Winner.DRAW)
        } else topfield_saved_game.showWinner(if (!game.isFinished && game.gameResult == GameResult.WIN || game.isFinished && game.gameResult == GameResult.LOSE) Winner.PLAYER1 else Winner.PLAYER2)

        btn_back.setOnClickListener { onBackPressed() }

        btn_delete_game.setOnClickListener {
            val savedGames = loadList("saved_games_key2").toMutableList()
            // gamePosition counts only the saved games of this game, as the list showed them.
            savedGames.remove(savedGames.filter { it.gameId == game.gameId }[gamePosition])
            // A failed save is only logged and the screen still finishes, so the entry reappears
            // the next time the list is loaded.
            try {
                saveList(this, "saved_games_key2", savedGames)
            } catch (e : IOException) {
                e.printStackTrace()
            }
            finish() }

        if(origin =="stats") btn_delete_game.visibility = View.GONE
        // The !! throws if the record has no result.
        showResultTitle(game.gameResult!!)
        if(game.turns.isNotEmpty()) {
            rv_chess_summary.adapter = MoveSummaryAdapter(game)
        } else {
            txt_no_moves.visibility = View.VISIBLE
        }
        addBannerAd(adview_saved_game)
    }

    fun showResultTitle(result : GameResult) {
        when(result) {
            GameResult.WIN -> txt_saved_game_title.text = "YOU WON"
            GameResult.LOSE -> txt_saved_game_title.text = "YOU LOST"
            else -> txt_saved_game_title.text = "DRAW"
        }
    }

    /**
     * My flag comes from the activity's own country, not from me.country, and the opponent's name
     * is their userId.
     */
    fun setupTopField(topfield : TopField, opponent : ActivePlayer, me : ActivePlayer, swap : Boolean) {
        val myAvatar = getAvatarResource(me.avatar)
        val opponentAvatar = getAvatarResource(opponent.avatar)
        val countryFlag1 = getCountryFlagId(country)
        val countryFlag2 = getCountryFlagId(opponent.country)
        if (!swap) {
            topfield.updatePlayers(myAvatar, R.color.transparent, getUsername(), countryFlag1, me.points.toString(), opponentAvatar, R.color.transparent, opponent.userId, countryFlag2, opponent.points.toString())
        } else topfield.updatePlayers(opponentAvatar, R.color.transparent, opponent.userId, countryFlag2, opponent.points.toString(), myAvatar, R.color.transparent, getUsername(), countryFlag1, me.points.toString())


    }
}
