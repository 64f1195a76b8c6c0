/*
 * Tracks which user ids chose a reaction character.
 */
package com.garvira.android.models

data class Reaction(val character: String, val users: List<String>) {
    fun isMine(userId: String?): Boolean = users.contains(userId)
}
