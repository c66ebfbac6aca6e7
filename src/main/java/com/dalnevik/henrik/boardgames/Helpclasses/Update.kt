/*
 * Carries one message between two users: sender id, receiver id, an optional type string and an
 * optional payload of any type.
 */
package com.dalnevik.henrik.boardgames.Helpclasses

import androidx.annotation.Keep

import java.io.Serializable

@Keep // Keep class from being obfuscated
class Update : Serializable {

    /**
     * Fills both ids with "Unknown" and leaves type and data null.
     */
    constructor() : this("Unknown", "Unknown")

    constructor(userId:String, receiverId: String, updateType: String? = null, updateData: Any? = null) {
        this.updaterId = userId
        this.receiverId = receiverId
        this.updateType = updateType
        this.updateData = updateData
    }

    var updaterId: String
    var receiverId: String
    var updateType: String? = null
    var updateData: Any? = null
}
