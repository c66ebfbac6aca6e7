/*
 * Custom bottom bar that inflates a row of buttons and lets the host screen choose which ones
 * appear and what they do. The host passes callbacks to configureButtons: each non-null callback
 * makes its button visible and wires its click. After that, every direct child of the button row
 * gets a touch listener that dims it while pressed. Notes mode is a local on/off state that the
 * label and icon color follow. The chat and helper badges are shown by the host and cleared when
 * those areas are tapped.
 */
package com.dalnevik.henrik.boardgames.Helpclasses

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.dalnevik.henrik.boardgames.setVisible
import com.dalnevik.henrik.fiveinarow.R

class BottomField @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Current notes mode, flipped by toggleNotes, which repaints the label, icon and text color to
     * match.
     */
    var notesActive = false
    var shouldPlayChatSound = true

    /**
     * Inflating with this view as root attaches the layout's views as children, so every
     * findViewById below searches that layout.
     */
    init {
        inflate(context, R.layout.bottomfield, this)
    }

    /**
     * Hides the settings button whether or not configureButtons showed it; a later
     * configureButtons call with onSettings makes it visible again.
     */
    fun hideSettingsButton(){
        findViewById<LinearLayout>(R.id.btn_settings).visibility = View.GONE
    }

    fun hideUndoButton(){
        findViewById<LinearLayout>(R.id.btn_undo).visibility = View.GONE
    }

    /**
     * Text and colors are set from the new state, so the label matches notesActive only while the
     * flag is changed through this method.
     */
    fun toggleNotes(){
        notesActive = !notesActive
        if (notesActive){
            findViewById<TextView>(R.id.txt_notes).setText("Note ON")
            findViewById<ImageView>(R.id.img_notes).setColorFilter(ContextCompat.getColor(context, R.color.lightBlue))
            findViewById<TextView>(R.id.txt_notes).setTextColor(resources.getColor(R.color.lightBlue))
        } else {
            findViewById<TextView>(R.id.txt_notes).setText("Note OFF")
            findViewById<ImageView>(R.id.img_notes).setColorFilter(ContextCompat.getColor(context, R.color.white))
            findViewById<TextView>(R.id.txt_notes).setTextColor(resources.getColor(R.color.white))
        }
    }

    /**
     * Shows or hides the chat new-message badge through the setVisible extension.
     */
    fun setChatNewIndicator(show: Boolean){
        findViewById<TextView>(R.id.txt_chat_new).setVisible(show)
    }

    fun setHelperNewIndicator(show: Boolean){
        findViewById<TextView>(R.id.txt_helper_new).setVisible(show)
    }

    @SuppressLint("ClickableViewAccessibility")
    fun configureButtons(
            onBack: (() -> Unit)? = null,
            onNew: (() -> Unit)? = null,
            onRematch: (() -> Unit)? = null,
            onSettings: (() -> Unit)? = null,
            onUndo: (() -> Unit)? = null,
            onNote: (() -> Unit)? = null,
            onChat: (() -> Unit)? = null,
            onHelper: (() -> Unit)? = null,
            backgroundColor: Int? = null
    ){
        // A null callback leaves its button as the layout defines it; each click calls the
        // captured callback.
        onBack?.let {
            findViewById<LinearLayout>(R.id.btn_back).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.btn_back).setOnClickListener { onBack() }
        }
        onNew?.let {
            findViewById<LinearLayout>(R.id.btn_new).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.btn_new).setOnClickListener { onNew() }
        }
        onRematch?.let {
            findViewById<LinearLayout>(R.id.btn_rematch).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.btn_rematch).setOnClickListener { onRematch() }
        }
        onSettings?.let {
            findViewById<LinearLayout>(R.id.btn_settings).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.btn_settings).setOnClickListener { onSettings() }
        }
        onUndo?.let {
            findViewById<LinearLayout>(R.id.btn_undo).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.btn_undo).setOnClickListener { onUndo() }
        }
        onNote?.let {
            findViewById<LinearLayout>(R.id.btn_note).visibility = View.VISIBLE
            // onNote runs before toggleNotes, so code inside onNote still sees notesActive as it
            // was before the tap.
            findViewById<LinearLayout>(R.id.btn_note).setOnClickListener { onNote();toggleNotes() }
            // Only the label text is reset here; notesActive and the colors keep their current
            // values.
            findViewById<TextView>(R.id.txt_notes).setText("Note OFF")
        }
        onChat?.let {
            findViewById<ConstraintLayout>(R.id.cl_chat).visibility = View.VISIBLE
            // The badge is cleared after the host callback returns.
            findViewById<ConstraintLayout>(R.id.cl_chat).setOnClickListener { onChat()
                setChatNewIndicator(false)
            }
        }
        onHelper?.let {
            findViewById<ConstraintLayout>(R.id.cl_helper).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.cl_helper).setOnClickListener { onHelper()
                setHelperNewIndicator(false)
            }
        }
        backgroundColor?.let {
            findViewById<LinearLayout>(R.id.ll_buttons).setBackgroundColor(it)
        }
        // Covers every direct child of the row, including buttons left hidden; other views get the
        // listener only if they are direct children of ll_buttons.
        for (i in 0 until findViewById<LinearLayout>(R.id.ll_buttons).childCount) {
            findViewById<LinearLayout>(R.id.ll_buttons).getChildAt(i).setOnTouchListener(
                    ButtonPressAlphaListener
            )
        }

    }

    // Dims a button while it is pressed.
    private object ButtonPressAlphaListener : View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        override fun onTouch(view: View, me: MotionEvent): Boolean {
            // Returning false below lets the view's own click handling run as well as the alpha
            // change.
            if (me.action == MotionEvent.ACTION_DOWN) {
                view.alpha = 0.5f
            }
            if (me.action == MotionEvent.ACTION_UP) {
                view.alpha = 1.0f
            }
            return false
        }
    }
}
