/*
 * Declares ReKotlin actions carrying comment payloads as a single comment, a plain list, a list
 * tied to one feed item, or counts.
 */
package com.garvira.android.flux.actions

import com.garvira.android.models.Comment
import org.rekotlin.Action

class CommentActions {
    data class SetComments(val comments: List<Comment>) : Action

    data class SetFeedComments(
        val feedItemId: String,
        val comments: List<Comment>,
        val offset: Int,
        val count: Int?
    ) : Action

    /**
     * Maps ids to counts whose values may be null.
     */
    data class SetBatchCommentsCount(val counts: Map<String, Int?>) : Action

    data class SetComment(val comment: Comment) : Action
}
