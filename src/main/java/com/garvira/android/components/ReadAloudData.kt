/*
 * Bundles a read-aloud id, its reading context and a comment-button flag that defaults to shown;
 * toString labels the value Data.
 */
package com.garvira.android.components

import com.garvira.android.models.ReadingContext

data class ReadAloudData(
    val readAloudId: String,
    val readingContext: ReadingContext,
    val showCommentButton: Boolean = true
) {

    override fun toString() =
        "Data(readAloudId=$readAloudId, readingContext=$readingContext, showCommentButton=$showCommentButton)"
}
