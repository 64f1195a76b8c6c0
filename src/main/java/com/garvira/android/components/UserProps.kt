/*
 * Builds props for a leaderboard entry by looking up its user id in the state's user objects; user
 * is null when that lookup finds nothing.
 */
package com.garvira.android.components

import com.garvira.android.flux.states.AppState
import com.garvira.android.models.User

data class UserProps(
    val user: User?
) {
    companion object {
        fun create(state: AppState, data: LeaderboardEntry): UserProps =
            UserProps(
                user = state.users.objects[data.userId]
            )
    }
}
