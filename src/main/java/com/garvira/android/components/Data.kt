/*
 * Holds one leaderboard row: a rank, a user id and ready-made count text.
 */
package com.garvira.android.components

data class LeaderboardEntry(val rank: Int, val userId: String, val countDescription: String)
