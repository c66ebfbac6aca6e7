/*
 * Opens ActivitySavedGameDetails for the saved game at a fixed row position when that row is
 * tapped.
 */
package com.dalnevik.henrik.boardgames.Helpclasses

import android.content.Intent
import android.view.View

import com.dalnevik.henrik.boardgames.ActivitySavedGameDetails

import java.io.Serializable

internal class SavedGameClickListener : View.OnClickListener {
    private val itemView: View
    private val adapter: SavedGamesAdapter
    private val position: Int

    constructor(itemView: View, adapter: SavedGamesAdapter, position: Int) {
        this.itemView = itemView
        this.adapter = adapter
        this.position = position
    }

    override fun onClick(v: View) {
        // Position is fixed when the row is bound, so on tap this reads whatever game the
        // adapter's list holds at that index.
        val game = adapter.savedGamesList[position]

        val intent = Intent(itemView.context, ActivitySavedGameDetails::class.java)
        // The cast picks the Serializable overload of putExtra.
        intent.putExtra("game", game as Serializable)
        intent.putExtra("gamePosition", position)
        intent.putExtra("origin", adapter.origin)
        itemView.context.startActivity(intent)
    }
}
