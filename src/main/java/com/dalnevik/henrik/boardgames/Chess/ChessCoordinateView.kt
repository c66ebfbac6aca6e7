/*
 * Fills in one board square's coordinate labels: a rank digit for column 0 and a file letter for
 * row 7, both colored from the square's light or dark shade. It also hands out its indicator image
 * to callers. The layout is inflated in init, and updateLabels is then called with the square's
 * row, column and orientation flag.
 */
package com.dalnevik.henrik.boardgames.Chess

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.dalnevik.henrik.fiveinarow.R

class ChessCoordinateView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    init {
        inflate(context, R.layout.view_chess_alphabet, this)
    }

    /**
     * A square is light when row and column differ in parity: (0,1) is light, while (0,0) and
     * (1,1) are dark.
     */
    private fun isLightSquare(row: Int, col: Int): Boolean {
        return if (col % 2 == 0) row % 2 != 0 else row % 2 == 0
    }

    /**
     * Both labels are rewritten on every call, and squares outside column 0 or row 7 get an empty
     * string, which replaces any earlier text.
     */
    fun updateLabels(row: Int, col: Int, reverse: Boolean) {
        val digitUi = findViewById<TextView>(R.id.txt_digit)
        digitUi.setTextColor(ContextCompat.getColor(this.context, getSquareColor(row, col)))
        digitUi.text = getDigitLabel(row, col, reverse)

        val letterUi = findViewById<TextView>(R.id.txt_letter)
        letterUi.setTextColor(ContextCompat.getColor(this.context, getSquareColor(row, col)))
        letterUi.text = getLetterLabel(row, col, reverse)
    }

    fun getIndicator(): ImageView {
        return findViewById(R.id.img_indicator)
    }

    /**
     * Returns a color resource id rather than a resolved color; updateLabels resolves it with
     * ContextCompat.getColor.
     */
    fun getSquareColor(row: Int, col: Int): Int {
        return if (isLightSquare(row, col)) R.color.beige else R.color.darkBlack
    }

    private fun getDigitLabel(row: Int, col: Int, reverse: Boolean): String {
        // Row 0 reads "1", or "8" when reverse is set. Any row outside 0 to 6 falls to the else
        // branch and reads like row 7.
        if (col == 0) {
            return when (row) {
                0 -> if (reverse) "8" else "1"
                1 -> if (reverse) "7" else "2"
                2 -> if (reverse) "6" else "3"
                3 -> if (reverse) "5" else "4"
                4 -> if (reverse) "4" else "5"
                5 -> if (reverse) "3" else "6"
                6 -> if (reverse) "2" else "7"
                else -> if (reverse) "1" else "8"
            }
        } else {
            return ""
        }
    }

    private fun getLetterLabel(row: Int, col: Int, reverse: Boolean): String {
        // Column 0 reads "h", or "a" when reverse is set. Columns outside 0 to 6 read like column
        // 7.
        if (row == 7) {
            return when (col) {
                0 -> if (reverse) "a" else "h"
                1 -> if (reverse) "b" else "g"
                2 -> if (reverse) "c" else "f"
                3 -> if (reverse) "d" else "e"
                4 -> if (reverse) "e" else "d"
                5 -> if (reverse) "f" else "c"
                6 -> if (reverse) "g" else "b"
                else -> if (reverse) "h" else "a"
            }
        } else {
            return ""
        }
    }
}
