package com.dalnevik.henrik.boardgames

import android.app.Dialog
import android.view.View

class ChoiceClickListener4(private val callback: (pieceCode: Int) -> Unit, private val white : Boolean, private val dialog : Dialog) : View.OnClickListener {
    override fun onClick(button : View) {
        // Passes 13 for white and 23 otherwise; the callback runs before the dialog is
        // dismissed.
        callback(if(white) 13 else 23)
        dialog.dismiss()
    }
}
