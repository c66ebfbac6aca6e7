/*
 * A single Sudoku board cell view that inflates its own layout and shows a main digit plus a line
 * of note digits. Notes toggle, so adding a digit that is already present removes it, and the
 * notes left are kept in ascending order.
 */
package com.dalnevik.henrik.boardgames.Sudoku

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.dalnevik.henrik.fiveinarow.R
import kotlinx.android.synthetic.main.view_sudoku_cell.view.*

class SudokuCell @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : FrameLayout(context, attrs, defStyle) {

    var removable = false

    init {
        inflate(context, R.layout.view_sudoku_cell, this)
    }

    // When clearNotes is false, which is the default, existing notes stay under the new digit.
    fun setDigit(text: String, clearNotes: Boolean = false) {
        txt_digit.text = text
        if (clearNotes) txt_note.text = ""
    }

    fun setNotesVisible(visible: Boolean) {
        txt_note.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun addNote(number: Int) {
        val txt = txt_note.text.toString()
        if (txt.contains(number.toString())) {
            removeNote(number)
        } else {
            // Rebuilding from 1 to 9 keeps the notes sorted with no repeats; for example, notes
            // "37" plus 5 give "357".
            val newTxt = txt+number
            var sortedTxt = ""
            for (i in 1..9) {
                if (newTxt.contains(i.toString())) sortedTxt += i
            }
            txt_note.text = sortedTxt
        }
    }

    fun removeNote(number: Int) {
        val txt = txt_note.text.toString()
        if (txt.contains(number.toString())) {
            txt_note.text = txt.replace(number.toString(), "")
        }
    }
}
