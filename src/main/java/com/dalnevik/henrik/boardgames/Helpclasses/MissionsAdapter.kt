/*
 * Binds each Mission to a row showing its title, description, a percent bar and a reward button.
 * Claim state is not kept on Mission. onBindViewHolder reads a string pref keyed by the mission
 * title and compares it with the missions_claimed string. It then passes the claimed and complete
 * flags to bindMission. Reward taps go to a callback held in the companion, which every
 * constructor overwrites, so all instances call the callback given to the latest adapter.
 */
package com.dalnevik.henrik.boardgames.Helpclasses

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.dalnevik.henrik.boardgames.ActivityBackground
import com.dalnevik.henrik.boardgames.setVisible
import com.dalnevik.henrik.fiveinarow.R

class MissionsAdapter(private val missionsList: ArrayList<Mission>, onCompleteClick : (Mission) -> Unit) : RecyclerView.Adapter<MissionsAdapter.MissionViewHolder>() {

    companion object MissionsAdapterCompanion {
        internal lateinit var onCompleteClicked : (Mission) -> Unit
    }

  init {
      // Must run before any reward tap, since reading the lateinit callback unset throws
      // UninitializedPropertyAccessException.
      MissionsAdapterCompanion.onCompleteClicked = onCompleteClick
  }

    override fun getItemCount(): Int {
        return missionsList.size
    }

    override fun onBindViewHolder(holder: MissionViewHolder, position: Int) {
        val title = missionsList[position].title
        // The context must be an ActivityBackground; the title doubles as the preference key.
        val status = (holder.context as ActivityBackground).getStringPref(title)
        val claimed = status == (holder.context as ActivityBackground).getString(R.string.missions_claimed)
        // Uses >=, so overshooting still counts, e.g. progress 7 of target 5 is complete.
        val complete = missionsList[position].progress >= missionsList[position].target
        holder.bindMission(claimed, complete, missionsList[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MissionViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.row_mission, parent, false)
        return MissionViewHolder(view)
    }

    class MissionViewHolder(v: View): RecyclerView.ViewHolder(v) {
        var context: Context = v.context
        /**
         * Loaded once per holder and reused on each bind that needs the highlight.
         */
        private var rewardBackground = ContextCompat.getDrawable(context, R.drawable.background_button_select)

        fun bindMission(claimed : Boolean, complete : Boolean, mission: Mission) {
            itemView.findViewById<TextView>(R.id.txt_ach_title).text = mission.title
            itemView.findViewById<TextView>(R.id.txt_ach_desc).text = mission.description

            // The reward amount is hidden once claimed and shown otherwise.
            setVisible(itemView.findViewById<TextView>(R.id.txt_reward_amount), if (claimed) false else true)

            itemView.findViewById<TextView>(R.id.txt_ach_reward).setOnClickListener {
                // Only a complete, unclaimed mission fires the callback. The listener captures
                // this bind's flags and is replaced on rebind.
                if (!claimed && complete) {
                    with(MissionsAdapterCompanion) {
                        onCompleteClicked(mission)
                    }
                }
            }


            if (claimed) {
                itemView.findViewById<TextView>(R.id.txt_ach_reward).text = ""
                itemView.findViewById<TextView>(R.id.txt_ach_reward).background = null
                // A claimed mission always shows a full bar and a blank, unhighlighted button.
                itemView.findViewById<PercentView>(R.id.percent_mission).setPercentage(100F)
            } else {
                // Float division, e.g. 3 of 4 gives 75. Progress past target gives over 100. A
                // target of 0 gives Infinity, or NaN when progress is also 0.
                itemView.findViewById<PercentView>(R.id.percent_mission).setPercentage((mission.progress.toFloat() / mission.target) * 100)
                itemView.findViewById<TextView>(R.id.txt_reward_amount).text = "${mission.points} p | ${mission.exp} EXP"
                // Set on every bind so a recycled row does not keep another mission's highlight.
                itemView.findViewById<TextView>(R.id.txt_ach_reward).background = if (complete) rewardBackground else null
                if (complete) {
                    itemView.findViewById<TextView>(R.id.txt_ach_reward).text = itemView.context.getString(R.string.missions_reward)
                } else itemView.findViewById<TextView>(R.id.txt_ach_reward).text = "${mission.progress} / ${mission.target}"
            }
        }
    }
}
