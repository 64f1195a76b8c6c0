package com.garvira.android.components

/**
 * The strip's users, resolved from the app state by [source].
 */
data class UserAvatarStripData(val source: ReadersSource)
