/*
 * Lists missions in a RecyclerView and handles claiming them. onViewCreated builds a claim
 * callback and passes it, with the host's mission list, to MissionsAdapter. When the adapter
 * invokes the callback, it marks the mission as claimed in a string preference keyed by its title,
 * adds its exp and points, saves the missions and redraws the list. The host is assumed to be
 * ActivityBackground; both casts throw otherwise.
 */
package com.dalnevik.henrik.boardgames

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.dalnevik.henrik.boardgames.Helpclasses.Mission
import com.dalnevik.henrik.boardgames.Helpclasses.MissionsAdapter
import com.dalnevik.henrik.fiveinarow.R

class RankingsFragment : Fragment() {

    private fun createClaimHandler(): (Mission) -> Unit {
        return { mission ->
            val activity = context as ActivityBackground
            activity.apply {
                setStringPref(mission.title, getString(R.string.missions_claimed))
                addExp(mission.exp)
                addIntPref("missionPoints", mission.points)
                showMissionPoints()
                showTopicMessage(0, "Mission completed!")
                saveMissions()
                // Refresh adapter to reflect claimed mission
                val recycler: RecyclerView? = this@RankingsFragment.view?.findViewById(R.id.recyclerView)
                // Redraws every row, since the handler does not know the claimed mission's
                // position.
                recycler?.adapter?.notifyDataSetChanged()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_rankings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This runs here rather than in onCreateView because setupRecyclerAdapter finds the list
        // through view, which is set only after onCreateView returns.
        setupRecyclerAdapter(createClaimHandler())
    }

    private fun setupRecyclerAdapter(onClaim: (Mission) -> Unit) {
        val activity = activity
        // When the fragment is detached, or the layout has no recyclerView, no adapter is set and
        // the list stays empty.
        if (activity != null) {
            val recyclerMissions: RecyclerView? = view?.findViewById(R.id.recyclerView)
            if (recyclerMissions != null) {
                recyclerMissions.adapter = MissionsAdapter((activity as ActivityBackground).getMissions(), onClaim)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
