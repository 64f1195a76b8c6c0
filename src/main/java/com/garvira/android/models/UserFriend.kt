package com.garvira.android.models

import com.google.gson.annotations.SerializedName as c

/**
 * Every field has a default, so a bare UserFriend() means not a friend, with no requested or
 * received value.
 */
data class UserFriend(
    @c("is") val isFriend: Boolean = false,
    val requested: String? = null,
    val received: String? = null
)
