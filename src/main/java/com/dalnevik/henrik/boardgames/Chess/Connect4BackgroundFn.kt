/*
 * Supplies the same Connect4 background drawable for every board cell.
 */
package com.dalnevik.henrik.boardgames.Chess

import com.dalnevik.henrik.fiveinarow.R

object Connect4BackgroundFn {
    fun cellDrawable(row: Int, col: Int): Int = R.drawable.ic_c4_bg
}
