/*
 * Holds a board cell's row and column, and the ImageView that draws it.
 */
package com.dalnevik.henrik.boardgames.Helpclasses

import android.widget.ImageView

class BoardSpot(
    val row: Int,
    val column: Int,
    val imgSpot: ImageView,
    selected: Boolean = false,
    disabled: Boolean = false
)
