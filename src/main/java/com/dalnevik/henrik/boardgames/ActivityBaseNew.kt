package com.dalnevik.henrik.boardgames

import android.app.Dialog
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.i_2
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.firebase.database.DatabaseReference

class DismissClickListener(private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismiss()
    }
}

class ActionThread(private val action: () -> Unit) : Thread() {
    override fun run() {
        try {
            action()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }
}

object InitCompleteListener : OnInitializationCompleteListener {
    override fun onInitializationComplete(initializationStatus: InitializationStatus?) {}
}

class DatabaseRunnable(private val reference: DatabaseReference) : Runnable {
    override fun run() {
        reference.f()
    }
}

class SnapPositionHelper : i_2() {
    override fun a(layoutManager: RecyclerView.o, velocityX: Int, velocityY: Int): Int {
        // With no view to measure from, no snap target is chosen.
        val centerView = c(layoutManager) ?: return RecyclerView.NO_POSITION

        val position = layoutManager.l(centerView)
        var targetPosition = -1
        // Only horizontal scrolling moves to a neighbour item
        if (layoutManager.a()) {
            // A negative X velocity moves back one item, and zero or positive moves forward one.
            targetPosition = if (velocityX < 0) {
                position - 1
            } else {
                position + 1
            }
        }

        // Clamps the target into 0..count-1, so a fling past either end stays on the first or last
        // item, and -1 from a vertical-only layout becomes 0.
        return Math.min(layoutManager.j() - 1, Math.max(targetPosition, 0))
    }
}
