/*
 * Serializable board grid with an optional move and coordinates; board just returns gameBoard.
 */
package com.dalnevik.henrik.boardgames.Helpclasses

import java.io.Serializable

class GameState(val gameBoard : Array<Array<Int>>, val move : Move? = null, val coordinates : Pair<Int, Int>? = null) : Serializable {
    val board: Array<Array<Int>>
        get() = gameBoard
}
