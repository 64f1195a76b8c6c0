/*
 * Reduces the annotations slice of the app state, which holds a map of annotations keyed by id and
 * a map of reply lists keyed by annotation id. The branches form one else-if chain, so an action
 * changes at most one thing; each branch copies the map it touches and returns a new state through
 * copy, and any other action returns the slice unchanged. An offline-enqueued post inserts a local
 * annotation under its local id, and a later PostAnnotation carrying that local id removes it
 * again. SetAuth empties both maps.
 */
package app.flux.reducers

import com.garvira.android.flux.actions.AnnotationsActions
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.OfflineActions
import com.garvira.android.flux.requests.AnnotationsRequests
import com.garvira.android.flux.states.AnnotationsState
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Annotation
import com.garvira.android.models.TextContent
import com.garvira.android.models.UserContent
import org.rekotlin.Action

object AnnotationsReducer {

    fun reduceAnnotations(action: Action, state: AppState): AnnotationsState {
        var newState = state.annotations

        if (action is AnnotationsActions.SetBatch) {
            val newAnnotations = newState.annotations.toMutableMap()
            // Merges the batch into the existing map: an incoming annotation replaces one with the
            // same id, and all others are kept. If the batch repeats an id, the last one wins,
            // because associate keeps the last pair for a key.
            newAnnotations += action.annotations.associate { it.id to it }
            newState = newState.copy(annotations = newAnnotations)
        }

        else if (action is AnnotationsActions.SetAnnotation) {
            val newAnnotations = newState.annotations.toMutableMap()
            newAnnotations[action.annotation.id] = action.annotation
            newState = newState.copy(annotations = newAnnotations)
        }

        else if (action is AnnotationsActions.PostAnnotation) {
            // Without a local id there is no placeholder to drop, so the slice is returned
            // unchanged.
            val localId = action.localId ?: return newState
            val newAnnotations = newState.annotations.toMutableMap()
            newAnnotations.remove(localId)
            newState = newState.copy(annotations = newAnnotations)
        }

        else if (action is AnnotationsRequests.DeleteAnnotation) {
            val newAnnotations = newState.annotations.toMutableMap()
            // filter builds a new map without the deleted id; when that id is absent the contents
            // stay the same.
            val result = newAnnotations.filter { (id, _) -> id != action.annotationId }
            newState = newState.copy(annotations = result)
        }

        else if (action is AnnotationsRequests.DeleteReply.Success) {
            val newRepliesMap = newState.replies.toMutableMap()
            // When the annotation has no replies loaded, the state is left as it is rather than
            // given an empty list.
            newRepliesMap[action.annotationId] = newState.replies[action.annotationId]
                ?.filter { it.id != action.replyId } ?: return newState
            newState = newState.copy(replies = newRepliesMap)
        }

        else if (action is AnnotationsActions.SetAnnotationReplies) {
            val annotationsRepliesMap = newState.replies.toMutableMap()
            // Replaces the whole reply list for the annotation rather than merging it.
            annotationsRepliesMap[action.annotationId] = action.annotationsReplies
            newState = newState.copy(replies = annotationsRepliesMap)
        }

        else if (action is AnnotationsActions.SetReply) {
            val annotationRepliesMap = newState.replies.toMutableMap()
            val annotationReplies = newState.replies[action.annotationId].orEmpty().toMutableList()
            // A reply whose id already exists is replaced at the same position, and a new reply is
            // put first. For example, [a, b] plus a new c gives [c, a, b], while an updated b
            // gives [a, b'].
            val indexOfSameItem = annotationReplies.indexOfFirst { it.id == action.reply.id }
            if (indexOfSameItem > -1) {
                annotationReplies.removeAt(indexOfSameItem)
                annotationReplies.add(indexOfSameItem, action.reply)
            } else {
                annotationReplies.add(0, action.reply)
            }
            annotationRepliesMap[action.annotationId] = annotationReplies
            newState = newState.copy(replies = annotationRepliesMap)
        }

        else if (action is AuthActions.SetAuth) {
            // Changing auth drops every cached annotation and reply.
            newState = newState.copy(annotations = mapOf(), replies = mapOf())
        }

        else if (action is OfflineActions.Enqueue) {
            val req = action.actionParams
            val currentUser = state.currentUser
            // Only Post params create a local annotation, and only when a user is logged in; other
            // enqueued requests leave the slice alone. The quote id falls back to the local id.
            if (req is AnnotationsRequests.Post.Params && currentUser != null) {
                val annotation = Annotation(
                    id = req.localId,
                    user = currentUser,
                    quoteId = req.quoteId ?: req.localId,
                    content = UserContent.Text(listOf(TextContent(text = req.text))),
                    acl = null, readingGroupId = null, created = req.created)
                // state.annotations is the same slice as newState here, because no earlier branch
                // ran for this action.
                val updatedAnnotations = state.annotations.annotations + (annotation.id to annotation)
                newState = newState.copy(annotations = updatedAnnotations)
            }
        }

        return newState
    }
}
