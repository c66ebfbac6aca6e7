/*
 * Wraps an ordered list of moves played as one turn, such as a jump chain.
 */
package com.dalnevik.henrik.boardgames.Checkers

import com.dalnevik.henrik.boardgames.Helpclasses.Move

import java.io.Serializable

class MoveSequence(moveList: ArrayList<Move>) : Serializable {
    val moves = moveList

}
