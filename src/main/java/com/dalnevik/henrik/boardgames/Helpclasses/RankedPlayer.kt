/*
 * Holds a player's name, points and country as a serializable record; the no-argument constructor
 * leaves empty strings and zero points.
 */
package com.dalnevik.henrik.boardgames.Helpclasses

import androidx.annotation.Keep

import java.io.Serializable

@Keep
class RankedPlayer : Serializable {

    var name: String = ""
    var points: Int = 0
    var country: String = ""

    constructor(name: String, points: Int, country: String) {
        this.name = name
        this.points = points
        this.country = country
    }

    constructor()
}
