/*
 * Holds per-game statistics stored in an account's games map, with every counter kept as a string
 * rather than a number; the empty constructor and @Keep serve database mapping.
 */
package com.dalnevik.henrik.boardgames.account

import androidx.annotation.Keep

@Keep
class GameStats {
    lateinit var gameId: String
    lateinit var gamePoints: String
    lateinit var gamesPlayed: String
    lateinit var gamesWon: String
    lateinit var gamesLost: String

    constructor()

    constructor(gameId: String, gamePoints: String, gamesPlayed: String, gamesWon: String, gamesLost: String) {
        this.gameId = gameId
        this.gamePoints = gamePoints
        this.gamesPlayed = gamesPlayed
        this.gamesWon = gamesWon
        this.gamesLost = gamesLost
    }
}
