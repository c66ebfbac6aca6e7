/*
 * Empty interface declaring no members, usable only as a type tag.
 */
package com.dalnevik.henrik.boardgames.Chess.rules;

public interface Marker {
}
