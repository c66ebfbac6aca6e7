/*
 * Shows, for each side, how many pawns, towers, horses, runners and queens are missing from a
 * chess board, and swaps the piece images between two drawable sets. The constructor inflates
 * view_chess_capture into this view, and every later findViewById lookup depends on that layout's
 * ids. updateCaptures tallies piece codes in one pass over the 8x8 board. For each of the ten
 * piece slots it then either lights the icon and shows an orange badge with the missing count, or
 * dims the icon and clears the badge. setSkinType only changes images, so it is independent of the
 * order of updateCaptures calls.
 */
package com.dalnevik.henrik.boardgames.Chess

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.dalnevik.henrik.boardgames.applyRoundedBorder
import com.dalnevik.henrik.fiveinarow.R

class ChessCaptureView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    init {
        // Inflation has to come first, because the border styling below and every findViewById in
        // this class look up children of view_chess_capture.
        inflate(context, R.layout.view_chess_capture, this)
        val chessCaptureContainer = findViewById<ConstraintLayout>(R.id.cl_background)
        // Styles the background container once, at construction, with black and darkBlackOpacity
        // colors through applyRoundedBorder.
        chessCaptureContainer.applyRoundedBorder(
            4, R.color.black, 0, R.color.darkBlackOpacity
        )
    }

    /**
     * Recomputes all ten slots from scratch on each call, so it can be run after every move. It
     * reads state.board[row][column] for rows and columns 0 to 7, so the board must be at least 8
     * by 8 or the indexing fails.
     */
    fun updateCaptures(state: ChessBoard) {
        var whitePawnCount = 0
        var whiteTowerCount = 0
        var whiteHorseCount = 0
        var whiteRunnerCount = 0
        var whiteQueenCount = 0

        var blackPawnCount = 0
        var blackTowerCount = 0
        var blackHorseCount = 0
        var blackRunnerCount = 0
        var blackQueenCount = 0
        // Codes 1 and 10 to 13 count as white, 2 and 20 to 23 as black; every other value, empty
        // or not, hits the empty else branch and is not tallied.
        for (row in 0..7) {
            for (column in 0..7) {
                when (state.board[row][column]) {
                    1 -> whitePawnCount +=1
                    10 -> whiteTowerCount +=1
                    11 -> whiteHorseCount +=1
                    12 -> whiteRunnerCount +=1
                    13 -> whiteQueenCount +=1
                    2 -> blackPawnCount+=1
                    20 -> blackTowerCount+=1
                    21 -> blackHorseCount+=1
                    22 -> blackRunnerCount+=1
                    23 -> blackQueenCount+=1
                    else -> {}
                }
            }
        }

        // Any count other than 8 shows badge 8 - count: for example, 5 white pawns left shows "3".
        // Exactly 8 dims the icon to 0.1 alpha.
        if (whitePawnCount != 8) {
            val countImage = findViewById<ImageView>(R.id.capture_white_pawn)
            countImage.alpha = 1f

            val countBadge = findViewById<TextView>(R.id.capture_white_pawn_count)
            countBadge.applyRoundedBorder(
                0,
                0,
                40,
                R.color.orange
            )
            countBadge.text = (8 - whitePawnCount).toString()
        } else {
            val countImage = findViewById<ImageView>(R.id.capture_white_pawn)
            countImage.alpha = 0.1f

            val countBadge = findViewById<TextView>(R.id.capture_white_pawn_count)
            // Both background and text are cleared because the same badge views are reused across
            // calls; without this, a badge from an earlier call would stay visible once the count
            // is full again.
            countBadge.background = null
            countBadge.text = ""
        }

        // Passes only for counts 0 or 1, since the tally is never negative, and shows 2 - count:
        // one tower left shows "1". A count of 2 or more, for example 3, dims the icon instead, so
        // no zero or negative badge appears.
        if (whiteTowerCount != 2 && whiteTowerCount < 3) {
            val countImage = findViewById<ImageView>(R.id.capture_white_tower)
            countImage.alpha = 1f

            val countBadge = findViewById<TextView>(R.id.capture_white_tower_count)
            countBadge.applyRoundedBorder(
                0,
                0,
                40,
                R.color.orange
            )
            countBadge.text = (2 - whiteTowerCount).toString()
        } else {
            val countImage = findViewById<ImageView>(R.id.capture_white_tower)
            countImage.alpha = 0.1f

            val countBadge = findViewById<TextView>(R.id.capture_white_tower_count)
            countBadge.background = null
            countBadge.text = ""
        }

        // Same rule as towers: only 0 or 1 horses on the board produce a badge.
        if (whiteHorseCount != 2 && whiteHorseCount < 3) {
            val countImage = findViewById<ImageView>(R.id.capture_white_horse)
            countImage.alpha = 1f

            val countBadge = findViewById<TextView>(R.id.capture_white_horse_count)
            countBadge.applyRoundedBorder(
                0,
                0,
                40,
                R.color.orange
            )
            countBadge.text = (2 - whiteHorseCount).toString()
        } else {
            val countImage = findViewById<ImageView>(R.id.capture_white_horse)
            countImage.alpha = 0.1f

            val countBadge = findViewById<TextView>(R.id.capture_white_horse_count)
            countBadge.background = null
            countBadge.text = ""
        }

        // Same rule as towers, applied to the runner codes 12 and 22.
        if (whiteRunnerCount != 2 && whiteRunnerCount < 3) {
            val countImage = findViewById<ImageView>(R.id.capture_white_runner)
            countImage.alpha = 1f

            val countBadge = findViewById<TextView>(R.id.capture_white_runner_count)
            countBadge.applyRoundedBorder(
                0,
                0,
                40,
                R.color.orange
            )
            countBadge.text = (2 - whiteRunnerCount).toString()
        } else {
            val countImage = findViewById<ImageView>(R.id.capture_white_runner)
            countImage.alpha = 0.1f

            val countBadge = findViewById<TextView>(R.id.capture_white_runner_count)
            countBadge.background = null
            countBadge.text = ""
        }

        // The queen slot reacts only when no queen is left, and then shows a fixed "1"; one or
        // more queens, however many, dims the icon.
        if (whiteQueenCount == 0) {
            val countImage = findViewById<ImageView>(R.id.capture_white_queen)
            countImage.alpha = 1f

            val countBadge = findViewById<TextView>(R.id.capture_white_queen_count)
            countBadge.applyRoundedBorder(
                0,
                0,
                40,
                R.color.orange
            )
            countBadge.text = "1"
        } else {
            val countImage = findViewById<ImageView>(R.id.capture_white_queen)
            countImage.alpha = 0.1f

            val countBadge = findViewById<TextView>(R.id.capture_white_queen_count)
            countBadge.background = null
            countBadge.text = ""
        }

        // Black slots follow the same rules as white, except that a full set is dimmed to 0.2
        // alpha rather than 0.1.
        if (blackPawnCount != 8) {
            val countImage = findViewById<ImageView>(R.id.capture_black_pawn)
            countImage.alpha = 1f
            val countBadge = findViewById<TextView>(R.id.capture_black_pawn_count)
            countBadge.applyRoundedBorder(
                0,
                0,
                40,
                R.color.orange
            )
            countBadge.text = (8 - blackPawnCount).toString()
        } else {
            val countImage = findViewById<ImageView>(R.id.capture_black_pawn)
            countImage.alpha = 0.2f
            val countBadge = findViewById<TextView>(R.id.capture_black_pawn_count)
            countBadge.background = null
            countBadge.text = ""
        }

        if (blackTowerCount != 2 && blackTowerCount < 3) {
            val countImage = findViewById<ImageView>(R.id.capture_black_tower)
            countImage.alpha = 1f
            val countBadge = findViewById<TextView>(R.id.capture_black_tower_count)
            countBadge.applyRoundedBorder(
                0,
                0,
                40,
                R.color.orange
            )
            countBadge.text = (2 - blackTowerCount).toString()
        } else {
            val countImage = findViewById<ImageView>(R.id.capture_black_tower)
            countImage.alpha = 0.2f
            val countBadge = findViewById<TextView>(R.id.capture_black_tower_count)
            countBadge.background = null
            countBadge.text = ""
        }

        if (blackHorseCount != 2 && blackHorseCount < 3) {
            val countImage = findViewById<ImageView>(R.id.capture_black_horse)
            countImage.alpha = 1f
            val countBadge = findViewById<TextView>(R.id.capture_black_horse_count)
            countBadge.applyRoundedBorder(
                0,
                0,
                40,
                R.color.orange
            )
            countBadge.text = (2 - blackHorseCount).toString()
        } else {
            val countImage = findViewById<ImageView>(R.id.capture_black_horse)
            countImage.alpha = 0.2f
            val countBadge = findViewById<TextView>(R.id.capture_black_horse_count)
            countBadge.background = null
            countBadge.text = ""
        }

        if (blackRunnerCount != 2 && blackRunnerCount < 3) {
            val countImage = findViewById<ImageView>(R.id.capture_black_runner)
            countImage.alpha = 1f
            val countBadge = findViewById<TextView>(R.id.capture_black_runner_count)
            countBadge.applyRoundedBorder(
                0,
                0,
                40,
                R.color.orange
            )
            countBadge.text = (2 - blackRunnerCount).toString()
        } else {
            val countImage = findViewById<ImageView>(R.id.capture_black_runner)
            countImage.alpha = 0.2f
            val countBadge = findViewById<TextView>(R.id.capture_black_runner_count)
            countBadge.background = null
            countBadge.text = ""
        }

        if (blackQueenCount == 0) {
            val countImage = findViewById<ImageView>(R.id.capture_black_queen)
            countImage.alpha = 1f
            val countBadge = findViewById<TextView>(R.id.capture_black_queen_count)
            countBadge.applyRoundedBorder(
                0,
                0,
                40,
                R.color.orange
            )
            countBadge.text = "1"
        } else {
            val countImage = findViewById<ImageView>(R.id.capture_black_queen)
            countImage.alpha = 0.2f
            val countBadge = findViewById<TextView>(R.id.capture_black_queen_count)
            countBadge.background = null
            countBadge.text = ""
        }
    }

    /**
     * An empty styleId selects the plain drawables for all ten icons, and any other value selects
     * the retro2 set, so only two looks exist here. Badges and alpha values set by updateCaptures
     * are left as they are.
     */
    fun setSkinType(styleId: String) {
        findViewById<ImageView>(R.id.capture_white_pawn).setImageResource(if (styleId == "") R.drawable.ic_white_pawn else R.drawable.ic_white_pawn_retro2)
        findViewById<ImageView>(R.id.capture_black_pawn).setImageResource(if (styleId == "") R.drawable.ic_black_pawn else R.drawable.ic_black_pawn_retro2)
        findViewById<ImageView>(R.id.capture_white_tower).setImageResource(if (styleId == "") R.drawable.ic_white_tower else R.drawable.ic_white_tower_retro2)
        findViewById<ImageView>(R.id.capture_black_tower).setImageResource(if (styleId == "") R.drawable.ic_black_tower else R.drawable.ic_black_tower_retro2)
        findViewById<ImageView>(R.id.capture_white_horse).setImageResource(if (styleId == "") R.drawable.ic_white_horse else R.drawable.ic_white_horse_retro2)
        findViewById<ImageView>(R.id.capture_black_horse).setImageResource(if (styleId == "") R.drawable.ic_black_horse else R.drawable.ic_black_horse_retro2)
        findViewById<ImageView>(R.id.capture_white_runner).setImageResource(if (styleId == "") R.drawable.ic_white_runner else R.drawable.ic_white_runner_retro2)
        findViewById<ImageView>(R.id.capture_black_runner).setImageResource(if (styleId == "") R.drawable.ic_black_runner else R.drawable.ic_black_runner_retro2)
        findViewById<ImageView>(R.id.capture_white_queen).setImageResource(if (styleId == "") R.drawable.ic_white_queen else R.drawable.ic_white_queen_retro2)
        findViewById<ImageView>(R.id.capture_black_queen).setImageResource(if (styleId == "") R.drawable.ic_black_queen else R.drawable.ic_black_queen_retro2)
    }
}
