package com.dalnevik.henrik.boardgames.Helpclasses

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dalnevik.henrik.boardgames.ActivityBackground
import com.dalnevik.henrik.fiveinarow.R

class AppListAdapter(private val gamesList: List<PlayerRecord>) : RecyclerView.Adapter<AppListAdapter.AppViewHolder>() {

    override fun onBindViewHolder(holder: AppViewHolder, pos: Int) {
        // The score is passed on as the image resource id for the row icon.
        holder.bind(gamesList[pos].name, gamesList[pos].id, gamesList[pos].score)
    }

    override fun getItemCount(): Int = gamesList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.row_apps, parent, false)
        return AppViewHolder(view)
    }

    class AppViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        fun bind(name: String, id: String, i: Int) {
            itemView.findViewById<TextView>(R.id.txt_app_name).text = name
            itemView.findViewById<ImageView>(R.id.img_app_icon).setImageResource(i)
            // The listener is set again on every bind because recycled holders would otherwise
            // keep the previous row's id.
            itemView.setOnClickListener(AppClickListener(itemView, name, i, id))
        }

        private class AppClickListener(private val view: View, name: String, i: Int, id: String) : View.OnClickListener {
            private val id: String = id

            /**
             * The context is cast to ActivityBackground so the id of the tapped row can be handed
             * to switchGame.
             */
            override fun onClick(v: View?) {
                // Here we are referencing the context and not the activity, since an activity can be seen as an context.
                val context = view.context
                // Since we know that the context is a base class of the activity, we can safely cast it to an activity.
                (context as ActivityBackground).switchGame(id)
            }
        }
    }
}
