/*
 * On tap, passes the skin name to SkinsAdapter's shared reload callback, then closes its shared
 * dialog.
 */
package com.dalnevik.henrik.boardgames.Helpclasses

import android.view.View

internal class SkinClickListener(private val skinName: String) : View.OnClickListener {

    override fun onClick(v: View) {
        SkinsAdapter.reload(skinName)
        SkinsAdapter.dialog.dismiss()
    }
}
