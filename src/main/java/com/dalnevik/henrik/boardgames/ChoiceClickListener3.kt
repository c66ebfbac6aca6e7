package com.dalnevik.henrik.boardgames

import android.app.Dialog
import android.view.View

class ChoiceClickListener3(private val callback: (pieceCode: Int) -> Unit, private val white : Boolean, private val dialog : Dialog) : View.OnClickListener {
    override fun onClick(button : View) {
        // Passes 12 for white and 22 otherwise; the callback runs before the dialog is
        // dismissed.
        callback(if(white) 12 else 22)
        dialog.dismiss()
    }
}
