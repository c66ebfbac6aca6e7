package com.dalnevik.henrik.boardgames

import android.app.Dialog
import android.view.View

class ChoiceClickListener1(private val callback: (chosenScore: Int) -> Unit, private val alternate : Boolean, private val dialog : Dialog) : View.OnClickListener {
    override fun onClick(button : View) {
        // Passes 10 in alternate mode and 20 otherwise; each of the four choice listeners differs
        // only by these two values.
        callback(if(alternate) 10 else 20)
        dialog.dismiss()
    }
}
