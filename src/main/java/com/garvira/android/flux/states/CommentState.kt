/*
 * Holds comments in an immutable map keyed by string, empty by default.
 */
package com.garvira.android.flux.states

import com.garvira.android.models.Comment

data class CommentState(
    val objects: Map<String, Comment> = emptyMap()
)
