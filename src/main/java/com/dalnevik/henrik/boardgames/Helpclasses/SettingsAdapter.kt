/*
 * Shows game settings as rows, each with a label, current value, icon, and previous and next
 * arrows. Each arrow runs the row's Setting action and then refreshes the whole list. That refresh
 * makes every row re-read its value text from the hosting ActivityGame by preference key.
 */
package com.dalnevik.henrik.boardgames.Helpclasses

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dalnevik.henrik.boardgames.ActivityGame
import com.dalnevik.henrik.fiveinarow.R

class SettingsAdapter(private val settingsList: List<Setting>) :
    RecyclerView.Adapter<SettingsAdapter.SettingViewHolder>() {

    override fun onBindViewHolder(holder: SettingViewHolder, position: Int) {
        holder.bind(
            settingsList[position].name,
            settingsList[position].prefName,
            settingsList[position].iconRes,
            settingsList[position].leftArrowAction,
            settingsList[position].rightArrowAction,
        )
    }

    override fun getItemCount(): Int {
        return settingsList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SettingViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.row_settings, parent, false)

        return SettingViewHolder(view, this)
    }

    /**
     * Holds its adapter so that an arrow tap can trigger a full rebind after running the action.
     */
    class SettingViewHolder(v: View, val adapter: SettingsAdapter) : RecyclerView.ViewHolder(v) {

        fun bind(
            name: String,
            prefName: String,
            iconRes: Int,
            leftAction: () -> Unit,
            rightAction: () -> Unit
        ) {
            itemView.findViewById<TextView>(R.id.txt_settings_name).text = name

            // Assumes the row's context is an ActivityGame. The value text is looked up by
            // prefName on every bind.
            itemView.findViewById<TextView>(R.id.txt_settings_property).text =
                (itemView.context as ActivityGame).getSettingValueText(prefName)

            itemView.findViewById<ImageButton>(R.id.img_settings_icon).setImageResource(iconRes)

            itemView.findViewById<ImageButton>(R.id.img_settings_prev).setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(v: View) {
                    leftAction()
                    // Rebinding every row re-reads each value text, so any value the action
                    // changed shows up.
                    adapter.notifyDataSetChanged()
                }
            })

            itemView.findViewById<ImageButton>(R.id.img_settings_next).setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(v: View) {
                    // Works like the left arrow: run the action, then rebind all rows.
                    rightAction()
                    adapter.notifyDataSetChanged()
                }
            })
        }
    }
}
