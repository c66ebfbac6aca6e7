/*
 * Holds one player's identity, rating and optional extra data as serializable values; a
 * no-argument instance is a guest with 950 points.
 */
package com.dalnevik.henrik.boardgames.Helpclasses

import androidx.annotation.Keep

import java.io.Serializable

@Keep
class ActivePlayer(
        var userId: String = "Guest",
        var points: Int = 950,
        var avatar: String = "default",
        var country: String = "US",
        var extraData: String? = null ) : Serializable {
    var update: Update? = null
}
