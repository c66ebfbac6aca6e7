/*
 * Horizontal list layout manager that scales each visible item by its distance from the middle of
 * the list. After the base class scrolls, each child's center is compared with half the layout
 * width. Its scale falls linearly from 1 at the center to 0.6 at zoomRadius times that half-width,
 * and stays at 0.6 beyond.
 */
package com.dalnevik.henrik.boardgames.Helpclasses

import android.content.Context
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlin.math.abs
import kotlin.math.min

class CenterZoomLayoutManager(context: Context, orientation: Int, reverseLayout: Boolean) : LinearLayoutManager(context,orientation,reverseLayout) {
    private val maxZoomOut = 0.4f
    private val zoomRadius = 0.9f
    private var onItemCentered: ((String) -> Unit)? = null

    override fun scrollHorizontallyBy(dx: Int, recycler: RecyclerView.Recycler?, state: RecyclerView.State?): Int {
        if(orientation == RecyclerView.HORIZONTAL) {
            val scrolled = super.scrollHorizontallyBy(dx, recycler, state)
            // Shrink each child linearly with its distance from the horizontal center.
            val mid = width / 2f
            val d0 = 0f
            val d1 = zoomRadius * mid
            val s0 = 1f
            val s1 = 1f - maxZoomOut
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                val childMid = (getDecoratedLeft(child!!) + getDecoratedRight(child)) / 2f
                val d = min(d1, abs(mid - childMid))
                // Example: width 1000 gives mid 500 and d1 450; a child centered at 725 has d 225,
                // so scale is 1 + (0.6 − 1) × 225/450 = 0.8.
                val scale = s0 + (s1 - s0) * (d - d0) / (d1 - d0)
                child.scaleX = scale
                child.scaleY = scale
            }
            return scrolled
        } else {
            return 0
        }
    }
}
