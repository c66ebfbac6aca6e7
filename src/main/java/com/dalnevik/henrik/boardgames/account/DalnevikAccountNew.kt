/*
 * Holds the new account layout that convert builds from the old one and that is saved under the
 * user's uid. The empty constructor and @Keep serve database mapping. username and countryISO are
 * lateinit and must be set before they are read, while the other fields may stay null.
 */
package com.dalnevik.henrik.boardgames.account

import androidx.annotation.Keep
import com.dalnevik.henrik.boardgames.missions.MissionsData

@Keep
class DalnevikAccountNew {
    lateinit var username: String
    lateinit var countryISO: String
    var games: HashMap<String, GameStats>? = null
    var friends: HashMap<String, String>? = null
    var missions: MissionsData? = null
    /**
     * convert sets this to the running app's package name.
     */
    var creationApp: String? = null

    constructor()

    constructor(username: String, countryISO: String, games: HashMap<String, GameStats>? = null, friends: HashMap<String, String>? = null, missions: MissionsData? = null, creationApp: String? = null) {
        this.username = username
        this.countryISO = countryISO
        this.games = games
        this.friends = friends
        this.missions = missions
        this.creationApp = creationApp
    }
}
