/*
 * A ConstraintLayout that inflates the number-choice layout into itself and marks one child of its
 * inner LinearLayout as active by background colour. Callers add the choice views to
 * containerView, then call setIndexActive with a zero-based child index.
 */
package com.dalnevik.henrik.boardgames.Sudoku

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.dalnevik.henrik.fiveinarow.R

class SudokuChoiceView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    init {
        View.inflate(context, R.layout.view_sudoku_choice, this)
    }

    // The LinearLayout that holds the number choices
    val containerView: LinearLayout
        get() = findViewById(R.id.ll_sudoku_choice)

    /**
     * Every child is painted white except the one at index, which gets lightBlue. An index outside
     * 0 until childCount leaves all children white.
     */
    fun setIndexActive(index: Int) {
        val container = findViewById<LinearLayout>(R.id.ll_sudoku_choice)
        for (i in 0 until container.childCount) {
            val child = container.getChildAt(i)
            child.setBackgroundColor(
                ContextCompat.getColor(context, if (i == index) R.color.lightBlue else R.color.white)
            )
        }
    }
}
