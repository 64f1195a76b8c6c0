/*
 * Holds the one optional piece of user content that a feed cell renders.
 */
package com.garvira.android.components

import com.garvira.android.models.UserContent

data class ContentProps(
    val userContent: UserContent? = null
)
