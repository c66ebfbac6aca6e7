/*
 * Player data; name, id, score and rank can change.
 */
package com.dalnevik.henrik.boardgames.Helpclasses

class PlayerRecord(var name : String, var id : String, var score : Int, val iconURL : String, val rankingPoints : Int, var rank : Int) {

}
