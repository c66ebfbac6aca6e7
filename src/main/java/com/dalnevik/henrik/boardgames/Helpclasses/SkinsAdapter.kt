/*
 * Shows selectable skins inside a dialog and dims and disables any skin above the player's level.
 * The constructor stores the pick callback and the dialog in companion fields, and
 * SkinClickListener reads those fields when a row is tapped. An adapter must therefore be built
 * before any skin row can be clicked, or the lateinit fields throw.
 */
package com.dalnevik.henrik.boardgames.Helpclasses

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dalnevik.henrik.boardgames.ActivityBaseNew
import com.dalnevik.henrik.fiveinarow.R

class SkinsAdapter(private val skinsList: ArrayList<Skin>,
 action: (String) -> Unit, dialog1: Dialog) :
    RecyclerView.Adapter<SkinsAdapter.SkinViewHolder>() {

    init {
        reload = action
        dialog = dialog1
    }

    override fun getItemCount(): Int {
        return skinsList.size
    }

    override fun onBindViewHolder(holder: SkinViewHolder, position: Int) {
        holder.context
        holder.bind(skinsList[position].id, skinsList[position].imageRes, skinsList[position].level)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SkinViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.row_skin, parent, false)
        return SkinViewHolder(view)
    }

    companion object {
        /**
         * These are shared by all instances. Each new adapter overwrites both, so clicks go to the
         * callback and dialog of the most recently built adapter.
         */
        lateinit var reload: (String) -> Unit
        lateinit var dialog: Dialog
    }

    class SkinViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val context: Context = v.context

        fun bind(name: String, imageRes: Int, level: Int) {
            itemView.findViewById<ImageView>(R.id.img_skin).setImageResource(imageRes)
            itemView.findViewById<TextView>(R.id.txt_skin).text = name

            // With player level 5, a level 3 skin is shown fully opaque and enabled, while a level
            // 7 skin is dimmed and labelled "Level 7+". An entry named "placeholder" is always
            // dimmed with a blank label.
            if ((context as ActivityBaseNew).getLevel() >= level && name != "placeholder") {
                itemView.findViewById<ImageView>(R.id.img_skin).setAlpha(1f)
                itemView.findViewById<TextView>(R.id.txt_skin).text = ""
                itemView.isClickable = true
                itemView.isFocusable = true
                itemView.isEnabled = true
            } else {
                itemView.findViewById<ImageView>(R.id.img_skin).setAlpha(0.4f)
                if (name != "placeholder") {
                    itemView.findViewById<TextView>(R.id.txt_skin).text = "Level $level+"
                } else {
                    itemView.findViewById<TextView>(R.id.txt_skin).text = ""
                }

                itemView.isClickable = false
                itemView.isFocusable = false
                itemView.isEnabled = false
            }

            // The listener is attached to every row, locked ones included.
            itemView.setOnClickListener(SkinClickListener(name))
        }
    }
}
