/*
 * When an animation ends, sets the image to transparent and resets alpha to 1, so the view is left
 * blank but fully opaque for its next image.
 */
package com.dalnevik.henrik.boardgames

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.widget.ImageView

class ClearImageAnimatorListener(private var view: ImageView) : AnimatorListenerAdapter() {

    override fun onAnimationStart(animation: Animator?) {}

    override fun onAnimationEnd(animation: Animator?) {
        view.setImageResource(android.R.color.transparent)
        view.alpha = 1f
    }
}
