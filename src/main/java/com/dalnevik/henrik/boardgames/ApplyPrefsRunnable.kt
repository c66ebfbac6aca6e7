/*
 * When run, selects the named entry in the prefs store and applies it.
 */
package com.dalnevik.henrik.boardgames

class ApplyPrefsRunnable(private val name : String) : Runnable {
    override fun run() {
        ActivityBaseNew.getPrefsStore().select(name).apply()
    }
}
