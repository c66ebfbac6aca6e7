/*
 * Names a skin, its image resource and the level that unlocks it.
 */
package com.dalnevik.henrik.boardgames.Helpclasses

class Skin(val id: String, val imageRes: Int, val level: Int)
