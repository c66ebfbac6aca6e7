/*
 * Lists the stored games whose gameId matches the current game. The list is loaded in onResume
 * rather than onCreate, so it reflects changes made while another screen was on top, such as a
 * deletion in the details screen, which edits the same "saved_games_key2" list.
 */
package com.dalnevik.henrik.boardgames

import android.os.Bundle
import android.view.View
import com.dalnevik.henrik.boardgames.Helpclasses.SavedGamesAdapter
import com.dalnevik.henrik.fiveinarow.R
import kotlinx.android.synthetic.main.activity_saved_games.*

class ActivitySavedGames : ActivityBaseNew() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if(!finishIfNoBundle(savedInstanceState)) return

        setContentView(R.layout.activity_saved_games)
        btn_back.setOnClickListener { onBackPressed() }
    }

    override fun onResume() {
        super.onResume()
        val games = loadList("saved_games_key2")
        val filteredGames = games.filter { it.gameId == getCurrentGame().getGameId() }
        if (filteredGames.isNotEmpty()) {
            rv_saved_games.adapter = SavedGamesAdapter(filteredGames, "savedgames")
        } else {
            txt_no_games.visibility = View.VISIBLE
            rv_saved_games.visibility = View.GONE
        }
    }
}
