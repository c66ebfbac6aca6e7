/*
 * Supplies the same Connect4 overlay drawable for every board cell.
 */
package com.dalnevik.henrik.boardgames.Chess

import com.dalnevik.henrik.fiveinarow.R

object Connect4ForegroundFn {
    fun cellDrawable(row: Int, col: Int): Int = R.drawable.ic_c4_fg
}
