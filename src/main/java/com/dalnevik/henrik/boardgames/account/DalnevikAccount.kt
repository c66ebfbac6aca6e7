/*
 * Holds the old account layout read from a users/<name> node, mapped by the Realtime Database
 * through the no-argument constructor and setters, with @Keep keeping the names that mapping
 * relies on. Reading username before it is set throws.
 */
package com.dalnevik.henrik.boardgames.account

import androidx.annotation.Keep
import com.dalnevik.henrik.boardgames.missions.MissionsData

@Keep
class DalnevikAccount {
    /**
     * convert requires this nested record and takes countryISO from it.
     */
    var account: Account? = null
    var games: HashMap<String, GameStats>? = null
    var friends: HashMap<String, String>? = null
    var missions: MissionsData? = null
    lateinit var username: String

    constructor()

    constructor(account: Account?, games: HashMap<String, GameStats>? = null, friends: HashMap<String, String>? = null, missions: MissionsData? = null, username: String) {
        this.account = account
        this.games = games
        this.friends = friends
        this.missions = missions
        this.username = username
    }
}
