/*
 * Serializable holder, kept by @Keep, of a userId defaulting to "Unknown" and a nullable Int list,
 * both set by the secondary constructor.
 */
package com.dalnevik.henrik.boardgames.Helpclasses

import androidx.annotation.Keep

import java.io.Serializable

@Keep
class Turn() : Serializable {
    var userId: String = "Unknown"
    var turnList: ArrayList<Int>? = arrayListOf(8)

    constructor(userId: String, turnList: ArrayList<Int> = arrayListOf(8)) : this() {
        this.userId = userId
        this.turnList = turnList
    }

}
