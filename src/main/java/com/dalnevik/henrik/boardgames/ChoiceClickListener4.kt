package com.dalnevik.henrik.boardgames

import android.app.Dialog
import android.view.View

class ChoiceClickListener4(private val callback: (chosenScore: Int) -> Unit, private val alternate : Boolean, private val dialog : Dialog) : View.OnClickListener {
    override fun onClick(button : View) {
        // Passes 13 in alternate mode and 23 otherwise; the callback runs before the dialog is
        // dismissed.
        callback(if(alternate) 13 else 23)
        dialog.dismiss()
    }
}
