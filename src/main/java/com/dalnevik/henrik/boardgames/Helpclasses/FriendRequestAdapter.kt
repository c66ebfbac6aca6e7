/*
 * Shows pending friend requests as rows with a name and accept and decline buttons, each calling
 * into the hosting ActivityFriends. Each click edits playersList in place, then passes that same
 * list back through showFriendRequests. The activity redraws the rows from there; this adapter
 * calls none of its own notify methods.
 */
package com.dalnevik.henrik.boardgames.Helpclasses

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalnevik.henrik.boardgames.ActivityFriends
import com.dalnevik.henrik.fiveinarow.R

class FriendRequestAdapter(val playersList: ArrayList<String>) : RecyclerView.Adapter<FriendRequestAdapter.FriendRequestViewHolder>() {

    override fun getItemCount(): Int {
        return playersList.size
    }

    /**
     * Both click handlers index playersList by the position given to this bind, not by the
     * holder's current position.
     */
    override fun onBindViewHolder(holder: FriendRequestViewHolder, position: Int) {
        with(holder.itemView) {
            // Accepting adds the friend, sets the "acceptedRequests" pref to 1, drops the name from
            // the shared list and has the activity redraw the requests.
            findViewById<ImageButton>(R.id.img_request_accept).setOnClickListener {
                (holder.context as ActivityFriends).acceptFriendRequest(playersList[position])
                (holder.context as ActivityFriends).setIntPref("acceptedRequests", 1)
                // remove(String) deletes the first equal entry, so with duplicate names the
                // earliest one goes.
                playersList.remove(playersList[position])
                holder.adapterPosition
                (holder.context as ActivityFriends).showFriendRequests(playersList)
            }
            // Declining follows the accept path but sets no preference.
            findViewById<ImageButton>(R.id.img_request_decline).setOnClickListener {
                (holder.context as ActivityFriends).rejectFriendRequest(playersList[position])
                playersList.remove(playersList[position])
                (holder.context as ActivityFriends).showFriendRequests(playersList)
            }
            findViewById<TextView>(R.id.txt_request_name).text = playersList[position]
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FriendRequestViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.row_friend_request, parent, false)
        return FriendRequestViewHolder(view)
    }

    class FriendRequestViewHolder(v: View): RecyclerView.ViewHolder(v) {
        /**
         * The click handlers cast this to ActivityFriends, so the list must be hosted by that
         * activity.
         */
        var context: Context = v.context
    }

}
