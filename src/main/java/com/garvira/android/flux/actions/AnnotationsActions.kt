/*
 * Declares the ReKotlin actions that carry annotation data to the store. These include one or many
 * annotations, a post request, and replies to an annotation.
 */
package com.garvira.android.flux.actions

import com.garvira.android.models.Annotation
import com.garvira.android.models.AnnotationReply
import com.garvira.android.models.PostedAnnotation
import com.garvira.android.models.PostingContext

import org.rekotlin.Action

class AnnotationsActions {
    data class SetAnnotation(val annotation: Annotation) : Action
    /**
     * Carries the target quote id, the annotation content and its posting context. localId stays
     * null unless the caller supplies one.
     */
    data class PostAnnotation(
        val quoteId: String,
        val annotation: PostedAnnotation,
        val postingContext: PostingContext,
        val localId: String? = null
    ) : Action
    data class SetBatch(val annotations: List<Annotation>) : Action
    /**
     * Carries the full list of replies for one annotation id, unlike SetReply, which carries a
     * single reply.
     */
    data class SetAnnotationReplies(
        val annotationId: String,
        val annotationsReplies: List<AnnotationReply>
    ) : Action

    data class SetReply(
        val annotationId: String,
        val reply: AnnotationReply
    ) : Action
}
