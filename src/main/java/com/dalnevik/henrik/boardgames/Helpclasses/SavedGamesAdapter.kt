/*
 * Lists saved games in a RecyclerView, and each row shows the opponent's id, the date and a round
 * icon coloured by result. onBindViewHolder fills in the row and colours the icon through
 * resultColor and applyGradientBackground. It also attaches a SavedGameClickListener, which later
 * reads savedGamesList and origin back from this adapter.
 */
package com.dalnevik.henrik.boardgames.Helpclasses

import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.dalnevik.henrik.fiveinarow.R

class SavedGamesAdapter(val savedGamesList: List<SavedGame>, val origin: String) : RecyclerView.Adapter<SavedGamesAdapter.SavedGameViewHolder>() {

    override fun getItemCount(): Int {
        return savedGamesList.size
    }

    override fun onBindViewHolder(holder: SavedGameViewHolder, position: Int) {
        val view = holder.itemView
        val titleText = view.findViewById<TextView>(R.id.txt_title)

        titleText.text = "vs. " + savedGamesList[position].opponent.userId

        val dateText = view.findViewById<TextView>(R.id.txt_date)
        dateText.text = savedGamesList[position].date

        val imgIcon = view.findViewById<ImageView>(R.id.img_icon)
        // A stroke width of 0 draws no outline, so only the fill shows the result colour.
        applyGradientBackground(imgIcon, 0, R.color.transparent, resultColor(savedGamesList[position].gameResult))

        // Set click listener on the item view
        view.setOnClickListener(SavedGameClickListener(view, this, position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SavedGameViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_saved_game, parent, false)
        return SavedGameViewHolder(view)
    }

    /**
     * Replaces the view's background with an oval. strokeColor and fillColor are colour resource
     * ids, which are resolved through the view's context. A null fillColor leaves the oval
     * unfilled.
     */
    fun applyGradientBackground(
        view: View,
        stroke: Int = 0,
        strokeColor: Int = R.color.transparent,
        fillColor: Int? = null  // Optional solid fill color
    ) {
        val shapeDrawable = GradientDrawable()
        shapeDrawable.shape = GradientDrawable.OVAL
        view.context?.let { context ->
            shapeDrawable.setStroke(
                stroke,
                ContextCompat.getColor(context, strokeColor)
            )

            // Use solid color if provided
            fillColor?.let {
                shapeDrawable.setColor(ContextCompat.getColor(view.context, it))
            }
        }
        // Apply drawable
        view.background = shapeDrawable
    }

    /**
     * Maps a result to a colour resource id: WIN gives green, LOSE gives red, and any other value
     * falls back to light orange.
     */
    fun resultColor(gameResult: GameResult): Int {
        return when (gameResult) {
            GameResult.WIN -> R.color.green_profile
            GameResult.LOSE -> R.color.red
            else -> R.color.light_orange
        }
    }

    /**
     * Holds no fields, so onBindViewHolder looks up the views from itemView on every bind.
     */
    class SavedGameViewHolder(v: View) : RecyclerView.ViewHolder(v)
}
