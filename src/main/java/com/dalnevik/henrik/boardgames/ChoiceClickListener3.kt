package com.dalnevik.henrik.boardgames

import android.app.Dialog
import android.view.View

class ChoiceClickListener3(private val callback: (chosenScore: Int) -> Unit, private val alternate : Boolean, private val dialog : Dialog) : View.OnClickListener {
    override fun onClick(button : View) {
        // Passes 12 in alternate mode and 22 otherwise; the callback runs before the dialog is
        // dismissed.
        callback(if(alternate) 12 else 22)
        dialog.dismiss()
    }
}
