/*
 * Describes one settings row: its label, preference key, icon and arrow actions.
 */
package com.dalnevik.henrik.boardgames.Helpclasses

class Setting(
    val name: String,
    val prefName: String,
    val iconRes: Int,
    val leftArrowAction: () -> Unit,
    val rightArrowAction: () -> Unit,
)
