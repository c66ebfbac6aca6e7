/*
 * Serializable board move from one (y, x) cell to another, valid by default.
 */
package com.dalnevik.henrik.boardgames.Helpclasses

import androidx.annotation.Keep

import java.io.Serializable

@Keep
class Move(val fromY: Int, val fromX: Int, val toY: Int, val toX: Int, var isValid: Boolean = true): Serializable{
}
