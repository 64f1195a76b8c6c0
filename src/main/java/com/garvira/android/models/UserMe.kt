/*
 * Groups optional friendship state with follower and followee flags, both defaulting to false.
 */
package com.garvira.android.models

data class UserMe(
    val friend: UserFriend? = null,
    val follower: Boolean = false,
    val followee: Boolean = false
)
