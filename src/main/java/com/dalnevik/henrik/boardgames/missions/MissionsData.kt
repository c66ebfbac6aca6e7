package com.dalnevik.henrik.boardgames.missions

import androidx.annotation.Keep

/**
 * Mission progress of a player.
 *
 * Kept from shrinking so that its property names stay as written.
 */
@Keep
class MissionsData(	var dailyGameBonus: Int? = null,
										var exp: Int? = null,
										var myFriendGames: Int? = null,
										var gameStreak: Int? = null,
										var myOnlineWins: Int?,
										var totalOnlineGames: Int?,
										var number_one: Int? = null,
										var top_25: Int? = null,
										var watchedVideos: Int? = null,
										var completedList: HashMap<String, String>? = null,
										var countryList: HashMap<String, String>? = null) {

	/**
	 * Empty constructor for code that builds the object first and fills the fields later; every
	 * field starts as null.
	 */
	constructor() : this(myOnlineWins = null, totalOnlineGames = null)
}
