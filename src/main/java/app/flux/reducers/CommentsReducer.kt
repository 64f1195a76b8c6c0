/*
 * Merges comments into the id-keyed objects map of the comments slice, where a comment with an
 * existing id replaces the stored one.
 */
package app.flux.reducers

import com.garvira.android.flux.actions.CommentActions
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.CommentState
import org.rekotlin.Action

object CommentsReducer {
fun commentsReducer(action: Action, state: AppState): CommentState {
    // Actions that match no branch return the current slice directly, so only the three comment
    // actions produce a copied state.
    val objects =
        when (action) {
            is CommentActions.SetComments -> {
                state.comments.objects + action.comments.associateBy { it.id }
            }

            is CommentActions.SetFeedComments -> {
                state.comments.objects + action.comments.associateBy { it.id }
            }

            is CommentActions.SetComment -> {
                state.comments.objects.plus(action.comment.id to action.comment)
            }

            else -> return state.comments
        }

    return state.comments.copy(objects = objects)
}
}
