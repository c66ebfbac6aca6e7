/*
 * Lists friends by name, each row with a PLAY label that challenges the friend and a remove icon.
 * Both actions are handed to ActivityFriends, which does the work. Listeners look up the name
 * through the holder's adapterPosition when tapped. bindPlayer sets the row text and shows or
 * hides the icon from this adapter's own flag.
 */
package com.dalnevik.henrik.boardgames.Helpclasses

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalnevik.henrik.boardgames.ActivityFriends
import com.dalnevik.henrik.fiveinarow.R

/**
 * Each adapter binds its rows with its own removable flag; the companion keeps the flag of the
 * most recently built adapter.
 */
class FriendsAdapter(val playersList: ArrayList<String>, private val isRemovable : Boolean) : RecyclerView.Adapter<FriendsAdapter.FriendsViewHolder>() {

    companion object FriendsAdapterCompanion {
        private var removable : Boolean = false
        fun isRemovable() : Boolean {
            return removable
        }
    }

    init {
        // Runs on every construction, e.g. building a removable list and then a non-removable one
        // leaves isRemovable() returning false.
        removable = isRemovable
    }

    override fun getItemCount(): Int {
        return playersList.size
    }

    override fun onBindViewHolder(holder: FriendsViewHolder, position: Int) {
        // The name is read at tap time through adapterPosition, so a row that moved after binding
        // still challenges the friend it shows.
        holder.itemView?.findViewById<TextView>(R.id.txtRankingPoints)?.setOnClickListener {
            with(holder) {
                (context as ActivityFriends).challengeFriend(playersList[holder.adapterPosition])
            }
        }

        // Removal is left to the activity; this adapter never changes playersList itself.
        holder.itemView?.findViewById<ImageView>(R.id.imgRemove)?.setOnClickListener {
            with(holder) {
                (context as ActivityFriends).removeFriend2(playersList[holder.adapterPosition])
            }
        }

        holder.bindPlayer(playersList[position], isRemovable)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FriendsViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.row_friends_listitem, parent, false)
        return FriendsViewHolder(view)
    }

    class FriendsViewHolder(v: View): RecyclerView.ViewHolder(v) {
        /**
         * Cast to ActivityFriends by both listeners.
         */
        var context: Context = v.context

        fun bindPlayer(name: String, removable: Boolean) {
            itemView.findViewById<TextView>(R.id.txt_request_name).text = name
            // The same view acts as the play button, so its text and visibility are reset on each
            // bind.
            itemView.findViewById<TextView>(R.id.txtRankingPoints).text = "PLAY"
            itemView.findViewById<TextView>(R.id.txtRankingPoints).visibility = View.VISIBLE
            // The icon is shown or hidden on every bind, so a recycled row follows this list.
            itemView.findViewById<ImageView>(R.id.imgRemove).visibility = if (removable) View.VISIBLE else View.GONE
        }
    }

}
