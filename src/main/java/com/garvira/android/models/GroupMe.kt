/*
 * The current user's membership flag, plus an optional request and invitation, in a group.
 */
package com.garvira.android.models

data class GroupMe(
        val member: Boolean = false,
        val request: String? = null,
        val invitation: String? = null
)
