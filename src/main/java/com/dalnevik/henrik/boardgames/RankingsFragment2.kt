/*
 * Shows the Top 25 tab by reading rankings/<current game id> once from the Firebase Realtime
 * Database. It keeps the 25 entries with the most points, in descending order, and hands them to a
 * RankingsAdapter. When the user's name is in that list, it also records the Top 25 mission, and
 * at first place the Number one mission, as int preferences.
 */
package com.dalnevik.henrik.boardgames

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.dalnevik.henrik.boardgames.Helpclasses.RankedPlayer
import com.dalnevik.henrik.boardgames.Helpclasses.RankingsAdapter
import com.dalnevik.henrik.fiveinarow.R

/**
 * The "Top 25" tab: the best online players of the current game, read from rankings/<game id>.
 */
class RankingsFragment2 : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_rankings2, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = activity as ActivityBackground
        // A single read, so the list does not update while the tab stays open.
        activity.getRootRef().child("rankings").child(activity.getCurrentGame().getGameId())
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    // Entries that do not map to a RankedPlayer are dropped before sorting.
                    val players = ArrayList(snapshot.children.mapNotNull { it.getValue(RankedPlayer::class.java) }
                        .sortedByDescending { it.points }.take(25))
                    showPlayers(activity, players)
                }

                override fun onCancelled(error: DatabaseError) {}
            })
    }

    private fun showPlayers(activity: ActivityBackground, players: ArrayList<RankedPlayer>) {
        // The callback can arrive after the view is destroyed; in that case nothing is shown.
        val view = view ?: return
        view.findViewById<RecyclerView>(R.id.rv_rankings).adapter = RankingsAdapter(players)
        // The empty-list message shows only when no player was read.
        view.findViewById<TextView>(R.id.txt_no_rankings).setVisible(players.isEmpty())
        // Being listed counts for the "Top 25" and "Number one" missions.
        val place = players.indexOfFirst { it.name == activity.getUsername() }
        if (place >= 0) {
            activity.setIntPref("top_25", 1)
            if (place == 0) activity.setIntPref("number_one", 1)
        }
    }
}
