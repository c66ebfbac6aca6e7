package com.dalnevik.henrik.boardgames

import android.app.Dialog
import android.view.View

class ChoiceClickListener1(private val callback: (pieceCode: Int) -> Unit, private val white : Boolean, private val dialog : Dialog) : View.OnClickListener {
    override fun onClick(button : View) {
        // Passes 10 for white and 20 otherwise; each of the four choice listeners differs
        // only by these two values.
        callback(if(white) 10 else 20)
        dialog.dismiss()
    }
}
