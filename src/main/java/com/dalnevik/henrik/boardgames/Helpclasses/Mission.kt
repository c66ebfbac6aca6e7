/*
 * Mutable mission data: progress toward target, plus exp and points rewards.
 */
package com.dalnevik.henrik.boardgames.Helpclasses

class Mission(var title : String, var description : String, var progress : Int, var target : Int, var exp : Int, var points : Int) {
}
