/*
 * Friendship state; the flag is read from the JSON key "is".
 */
package com.garvira.android.models

import com.google.gson.annotations.SerializedName

data class UserFriend(
    @SerializedName("is") val isFriend: Boolean = false,
    val requested: String? = null,
    val received: String? = null
)
