/*
 * Shows ranked players in a RecyclerView, with one inflated row for each RankedPlayer.
 * onCreateViewHolder inflates the row layout. onBindViewHolder then passes the player at that
 * position to the holder, which fills in the name, points, placement and flag. Placement is taken
 * from the list position, so the list must already be sorted in ranking order.
 */
package com.dalnevik.henrik.boardgames.Helpclasses

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dalnevik.henrik.boardgames.ActivityBaseNew
import com.dalnevik.henrik.fiveinarow.R

import java.util.ArrayList

class RankingsAdapter(private val playersList: ArrayList<RankedPlayer>) : RecyclerView.Adapter<RankingsAdapter.RankingViewHolder>() {

    override fun onBindViewHolder(holder: RankingViewHolder, position: Int) {
        holder.bind(playersList[position].name, playersList[position].points, position, playersList[position].country)
    }

    override fun getItemCount(): Int {
        return playersList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RankingViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.row_rankings_listitem, parent, false)

        return RankingViewHolder(view)
    }

    /**
     * Keeps the row's context so that bind can ask the hosting ActivityBaseNew for a flag
     * drawable. Rows must be inflated from that activity, or the cast in bind fails.
     */
    class RankingViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        private val context: Context

        init {
            context = v.context
        }

        fun bind(name: String, points: Int, position: Int, country: String) {
            val txtName = itemView.findViewById<TextView>(R.id.txt_request_name)
            txtName.text = name

            val txtPoints = itemView.findViewById<TextView>(R.id.txtRankingPoints)
            // A player with 120 points shows as "120 p".
            txtPoints.text = points.toString() + " p"

            val txtPlacement = itemView.findViewById<TextView>(R.id.txtPlacement)
            // Position is zero-based, so position 0 shows "#1".
            txtPlacement.text = "#" + (position + 1).toString()

            val imgFlag = itemView.findViewById<ImageView>(R.id.imgFlag)
            val flagId = (context as ActivityBaseNew).getCountryFlagId(country)
            imgFlag.setImageResource(flagId)
        }
    }
}
