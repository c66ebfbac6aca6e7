/*
 * A LinearLayout that inflates view_progressdialog into itself and becomes the content of its own
 * Dialog, so one object controls both. show() takes the disc image from the hosting
 * ActivityBaseNew's current game, starts a looping slide and opens the dialog. dismiss() clears
 * the animation and closes the dialog. The setters change the title, buttons and cancelability.
 */
package com.dalnevik.henrik.boardgames.Helpclasses

import android.app.Dialog
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.dalnevik.henrik.boardgames.ActivityBaseNew
import com.dalnevik.henrik.fiveinarow.R

class ProgressDialog(context: Context, attrs:
AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr){

    private val dialog : Dialog
    internal var anim : Animation

    init {
        LayoutInflater.from(context).inflate(R.layout.view_progressdialog, this)
        dialog = Dialog(context, R.style.DialogStyle)
        dialog.setContentView(this)
        // Transparent window background so only the inflated layout is drawn.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        // Slides the disc 100 px down and back, 600 ms per leg, repeating until dismiss clears it.
        anim = TranslateAnimation(0F, 0F, 0F, 100F)
        anim.duration = 600
        anim.repeatMode = Animation.REVERSE
        anim.repeatCount = Animation.INFINITE
    }

    fun dismiss() {
        findViewById<ImageView>(R.id.imgProgressDisc)?.clearAnimation()
        // Closes only while showing and swallows any exception, so a repeat call does nothing.
        if (isShowing()) {
            try {
                dialog.dismiss()
            } catch (E: Exception) {

            }
        }
    }

    /**
     * Hides the whole button row, not just one button.
     */
    fun hideButtons()  {
        findViewById<LinearLayout>(R.id.llButtons)?.visibility = View.GONE
    }

    fun hidePositiveButton(){
        findViewById<Button>(R.id.btnPositive)?.visibility = View.GONE
    }

    fun isShowing() : Boolean {
        return dialog.isShowing
    }

    fun show() {
        // Requires the context to be an ActivityBaseNew, or the cast throws.
        findViewById<ImageView>(R.id.imgProgressDisc).setImageResource((context as ActivityBaseNew).getCurrentGame().imageRes)
        findViewById<ImageView>(R.id.imgProgressDisc).startAnimation(anim)
        dialog.show()
    }

    fun setCancelable(isCancelable : Boolean) {
        dialog.setCancelable(isCancelable)
    }

    fun setTitle(text : String) {
        findViewById<TextView>(R.id.txtDialogTitle).text = text
    }

    /**
     * Also overwrites the title and hides the positive button, leaving one choice. A null
     * negativeClick makes that button do nothing.
     */
    fun setNegativeButton(title: String, negativeText: String, negativeClick: (() -> Unit)?) {
        findViewById<TextView>(R.id.txtDialogTitle)?.text = title
        findViewById<Button>(R.id.btnNegative)?.text = negativeText
        findViewById<Button>(R.id.btnNegative)?.setOnClickListener { negativeClick?.invoke() }
        findViewById<Button>(R.id.btnPositive)?.visibility = View.GONE
    }

}
