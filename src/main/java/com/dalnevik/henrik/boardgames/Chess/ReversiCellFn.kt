/*
 * Supplies the same Reversi cell background for every board position.
 */
package com.dalnevik.henrik.boardgames.Chess

import com.dalnevik.henrik.fiveinarow.R

object ReversiCellFn {
    fun cellDrawable(row: Int, col: Int): Int = R.drawable.background_cell_reversi
}
