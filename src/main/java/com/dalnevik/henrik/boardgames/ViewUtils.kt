package com.dalnevik.henrik.boardgames

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.Patterns
import android.view.View
import android.view.animation.Animation
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.dalnevik.henrik.boardgames.Reversi.FlipAnimation
import com.dalnevik.henrik.fiveinarow.R
import java.util.Locale

// ===== View Extensions =====

/**
 * Applies rounded border styling to a view.
 */
fun View.applyRoundedBorder(
    strokeWidthDp: Int = 0,
    strokeColorRes: Int = R.color.transparent,
    cornerRadiusDp: Int = 0,
    fillColorRes: Int? = null
) {
    val shape = GradientDrawable()
    // With no context the shape keeps no stroke, radius or fill, but it is still set as the
    // background.
    context?.let {
        if (strokeWidthDp > 0) shape.setStroke(strokeWidthDp, ContextCompat.getColor(it, strokeColorRes))
        shape.cornerRadius = cornerRadiusDp.toFloat()
        fillColorRes?.let { color ->
            shape.setColor(ContextCompat.getColor(context, color))
        }
    }
    background = shape
}

/**
 * Restarts the activity without a transition
 * (Intent + finish + overridePendingTransition).
 */
fun Activity.restartActivity() {
    // Restarts with the same intent, so its extras carry over to the new instance.
    val intent = intent
    startActivity(intent)
    finish()
    // Called after finish() so that both the start and the finish run without an animation.
    overridePendingTransition(0, 0)
}

/**
 * Extension for ImageView to handle the flip animation.
 * Animation timing:
 * - the image is swapped and mirrored after 500ms
 * - 1000ms total animation duration
 * - Optional onComplete callback executed after flip finishes
 */
fun ImageView.flipImageResource(imageResId: Int, onComplete: (() -> Unit)? = null) {
    // 500ms is half of the 1000ms flip, when the view is at 90 degrees and edge-on. The image is
    // swapped there, and the mirroring keeps the back side from showing reversed.
    android.os.Handler().postDelayed({
        scaleX = -1f
        setImageResource(imageResId)
    }, 500L)

    val flipAnimation = FlipAnimation(0f, 180f, width / 2f, 0f)
    flipAnimation.duration = 1000L
    flipAnimation.fillAfter = true
    flipAnimation.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationEnd(animation: Animation) {
            onComplete?.invoke()
            // The mirroring undoes itself when the flip ends, and clearAnimation() drops the
            // fillAfter end state.
            scaleX = 1f
            clearAnimation()
        }
        override fun onAnimationRepeat(animation: Animation) {}
        override fun onAnimationStart(animation: Animation) {}
    })
    startAnimation(flipAnimation)
}

// ===== Common Extension Functions =====

fun View.setVisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

@JvmName("setViewVisible")
fun setVisible(view: View, visible: Boolean) = view.setVisible(visible)

// ===== Global Utility Functions =====

fun isValidEmail(email: CharSequence): Boolean {
    return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches()
}

fun String.containsProfanity(): Boolean {
    // This is a substring match on the lowercased text, so longer words that contain one of these
    // terms also return true.
    val text = this.lowercase(Locale.getDefault())
    return text.contains("fuck") || text.contains("cunt") ||
            text.contains("nigger") || text.contains("anal") ||
            text.contains("kuk") || text.contains("pussy") ||
            text.contains("penis") || text.contains("whore") ||
            text.contains("hitler") || text.contains("nazi") ||
            text.contains("porn") || text.contains("cock") ||
            text.contains("n1gger") || text.contains("hate") ||
            text.contains("bitch")
}

// Hidden when the first value is 2 or 5; the second value is not used
fun getVisibilityForStatus(status: Int, userSide: Int): Int {
    return when (status) {
        2, 5 -> View.INVISIBLE
        else -> View.VISIBLE
    }
}

// Hidden when the second value is 2 or 5; the first value is not used
fun getVisibilityForOtherStatus(currentStatus: Int, userSide: Int): Int {
     return when (userSide) {
        2, 5 -> View.INVISIBLE
        else -> View.VISIBLE
    }
}

fun isPasswordValid(password: String): Boolean {
    // The range is inclusive, so lengths 6 through 19 pass; for example, 20 characters fail.
    return password.length in 6..19
}
