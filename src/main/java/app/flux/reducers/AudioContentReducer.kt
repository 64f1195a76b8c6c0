/*
 * Holds at most one audio content item. Set actions replace it outright, while state and filename
 * updates go through the item's own reduce and do nothing when no item is held. The item is
 * cleared after any of five upload success actions, on logout, and on ClearAudioContent unless it
 * is uploading.
 */
package app.flux.reducers

import com.garvira.android.flux.actions.AudioActions
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.requests.AnnotationsRequests
import com.garvira.android.flux.requests.FeedRequests
import com.garvira.android.flux.requests.ReadAloudsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.AudioContentState
import com.garvira.android.models.AudioContent
import org.rekotlin.Action

object AudioContentReducer {

    fun reduceAudioContent(action: Action, state: AppState): AudioContentState {
        var newState = state.audioContent

        if (action is AudioActions.SetAudioContent) {
            // copy is called positionally, so the first parameter receives the new content.
            newState = newState.copy(action.content)
        }

        else if (action is AudioActions.SetAudioContentState) {
            // With no current item, the result stays null.
            val newAudioContent = newState.audioContent?.reduce(action.audioContentState)
            newState = newState.copy(newAudioContent)
        }

        else if (action is AudioActions.SetQuoteIdToAudioAnnotationState) {
            val updatedAudioContent = newState.audioContent
            // Only the Annotation variant takes a quote id; for any other content this action is
            // ignored.
            if (updatedAudioContent is AudioContent.Annotation) {
                val updatedAudioAnnotation = updatedAudioContent.copy(quoteId = action.quoteId)
                newState = newState.copy(updatedAudioAnnotation)
            }
        }

        else if (action is AudioActions.SetAudioContentFilename) {
            val newAudioContent = newState.audioContent?.reduce(
                state = action.audioContentState,
                filename = action.filename)
            newState = newState.copy(newAudioContent)
        }

        else if (action is AudioActions.ClearAudioContent) {
            // An item in UPLOADING state survives a clear request and is cleared only by a success
            // action below or by logout. With no item, the condition holds and clearing to null
            // has no effect.
            if (newState.audioContent?.state != AudioContent.State.UPLOADING)
                newState = newState.copy(null)
        }

        else if (action is FeedRequests.PostAudioComment.Success
            || action is FeedRequests.PostAudioToFeed.Success
            || action is AnnotationsRequests.PostAudio.Success
            || action is AnnotationsRequests.PostAudioReply.Success
            || action is ReadAloudsRequests.Upload.Success) {
            newState = newState.copy(null)
        }

        else if (action is AuthActions.Logout) {
            newState = newState.copy(null)
        }

        return newState
    }
}
