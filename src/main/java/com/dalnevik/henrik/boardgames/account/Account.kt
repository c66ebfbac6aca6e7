/*
 * Plain user record whose no-argument constructor leaves username, password and country unset, so
 * reading them before assignment throws; @Keep protects it from shrinking when filled by
 * reflection.
 */
package com.dalnevik.henrik.boardgames.account

import androidx.annotation.Keep

@Keep
class Account {

    lateinit var username: String
    lateinit var password: String
    var banned: String? = null
    var email: String? = null
    var deviceToken: String? = null
    lateinit var country: String
    var countryISO: String? = null

    constructor()


    constructor(username: String, password: String, banned: String? = null, email: String? = null, deviceToken: String? = null, country: String, countryISO: String? = null
    )
    {
        this.username = username
        this.password = password
        this.banned = banned
        this.email = email
        this.deviceToken = deviceToken
        this.country = country
        this.countryISO = countryISO
    }
}
