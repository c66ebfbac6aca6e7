package com.dalnevik.henrik.boardgames

import android.app.Dialog
import android.view.View

class ChoiceClickListener2(private val callback: (pieceCode: Int) -> Unit, private val white : Boolean, private val dialog : Dialog) : View.OnClickListener {
    override fun onClick(button : View) {
        // Passes 11 for white and 21 otherwise; the callback runs before the dialog is
        // dismissed.
        callback(if(white) 11 else 21)
        dialog.dismiss()
    }
}
