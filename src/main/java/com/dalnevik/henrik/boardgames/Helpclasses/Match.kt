/*
 * Match record linking up to two ActivePlayer entries, an opponent and an accepted flag stored as
 * a string defaulting to "0".
 */
package com.dalnevik.henrik.boardgames.Helpclasses

import androidx.annotation.Keep

@Keep
class Match {
    var p2id: ActivePlayer? = null
    var accepted: String = "0"
    var p1id: ActivePlayer? = null
    var opponent: ActivePlayer? = null

    constructor() {
        this.accepted = "0"
    }

    /**
     * The same player object is stored as both p1id and opponent.
     */
    constructor(player1: ActivePlayer) {
        this.p1id = player1
        this.opponent = player1
        this.accepted = "0"
    }
}
