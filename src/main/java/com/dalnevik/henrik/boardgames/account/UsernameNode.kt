/*
 * Pairs a username with an auth uid for database mapping; the constructor takes uid first.
 */
package com.dalnevik.henrik.boardgames.account

import androidx.annotation.Keep

@Keep
class UsernameNode {
    lateinit var username: String
    lateinit var uid: String

    constructor()

    constructor(uid: String, username: String) {
        this.username = username
        this.uid = uid
    }
}
