/*
 * Serializable user profile holding a username, an optional country and an optional list of
 * friend-request entries.
 */
package com.dalnevik.henrik.boardgames.Helpclasses

import androidx.annotation.Keep

import java.io.Serializable
import java.util.ArrayList

@Keep
class DatabaseProfile : Serializable {
    lateinit var username: String
    var friendRequestsList: ArrayList<String>? = null
    var country: String? = null


    /**
     * This constructor leaves username unset, and reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    constructor()
    constructor(username: String, country: String){
        this.username = username
        this.friendRequestsList = arrayListOf()
        this.country = country
    }
}
