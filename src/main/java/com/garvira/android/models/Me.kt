/*
 * Holds the current user's rating, which is null when absent.
 */
package com.garvira.android.models

data class Me(
    val rating: Float? = null,
)
