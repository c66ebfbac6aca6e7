/*
 * Shows the player's stats for the current game: streak, points, match counts, a list of the
 * latest games and a switch for whether latest games are kept. Apart from the streak, the counters
 * are read from prefs whose keys start with the current game id.
 */
package com.dalnevik.henrik.boardgames

import android.os.Bundle
import android.view.View
import com.dalnevik.henrik.boardgames.Helpclasses.SavedGamesAdapter
import com.dalnevik.henrik.fiveinarow.R
import kotlinx.android.synthetic.main.activity_stats.*

class ActivityStats : ActivityBaseNew() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if(!finishIfNoBundle(savedInstanceState)) return

        setContentView(R.layout.activity_stats)
        showStats()
    }

    fun showStats() {
        btn_back?.setOnClickListener { onBackPressed() }
        // The streak key has no game id prefix, so the streak is shared by all games.
        txt_streak?.text = getIntPref("gameStreak").toString()
        // Each key is the game id text followed by a fixed suffix, so every game keeps its own
        // counters.
        txt_points?.text = getPointsPref( "${getCurrentGame().getGameId()}myOnlinePoints").toString()
        txt_matches?.text = getIntPref( "${getCurrentGame().getGameId()}myOnlineGames").toString()
        txt_matches_won?.text = getIntPref( "${getCurrentGame().getGameId()}myOnlineWins").toString()
        txt_matches_lost?.text = getIntPref( "${getCurrentGame().getGameId()}myOnlineLosses").toString()

        val games = loadList("latest_games_key2")
        val filteredGames = games.filter { it.gameId == getCurrentGame().getGameId() }
        if (filteredGames.isNotEmpty()) {
            // "stats" is the same origin value on which the details screen hides its delete
            // button.
            rv_stats?.adapter = SavedGamesAdapter(filteredGames, "stats")
        } else {
            txt_latest_games?.visibility = View.GONE
        }

        // An empty string means saving is on, "no" means it is off, and any other value leaves the
        // box unchecked. The listener is attached after the box is checked, so this initial state
        // does not write the pref.
        cb_save_latest_games?.isChecked = (getStringPref("save_latest_game") == "")
        cb_save_latest_games?.setOnCheckedChangeListener { _, isChecked -> if (isChecked)  setStringPref("save_latest_game", "") else setStringPref("save_latest_game", "no") }
    }
}
