/*
 * Middleware that manages the recorded audio file kept in state. An upload request marks the
 * content as uploading. Clearing the content, or a success from any of four audio post requests,
 * deletes the file from disk. Each handler reads state before the action is passed to next, and
 * every action is forwarded unchanged.
 */
package app.middleware

import analytics.AnalyticsTracker
import com.garvira.android.flux.actions.AudioActions
import com.garvira.android.flux.requests.AnnotationsRequests
import com.garvira.android.flux.requests.AudioRequests
import com.garvira.android.flux.requests.FeedRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AudioContent
import java.io.File
import org.rekotlin.Action
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

fun getAudioMiddleware(): ((Action) -> Unit, () -> AppState?) -> ((Action) -> Unit) -> (Action) -> Unit  {
    return { dispatch, getState ->
        { next ->  { action ->
            when (action) {
                is AudioActions.ClearAudioContent -> {
                    // Deletion is skipped while an upload is in progress. A null state or missing
                    // content also passes this check, but deleteAudioFile then finds no filename
                    // and does nothing.
                    if (getState()?.audioContent?.audioContent?.state != AudioContent.State.UPLOADING)
                        deleteAudioFile(getState())
                }

                is FeedRequests.PostAudioComment.Success -> {
                    deleteAudioFile(getState())
                }

                is FeedRequests.PostAudioToFeed.Success -> {
                    deleteAudioFile(getState())
                }

                is AnnotationsRequests.PostAudio.Success -> {
                    deleteAudioFile(getState())
                }

                is AnnotationsRequests.PostAudioReply.Success -> {
                    deleteAudioFile(getState())
                }

                is AudioRequests.UploadAudio -> {
                    dispatch(AudioActions.SetAudioContentState(AudioContent.State.UPLOADING))
                }
            }

            next(action)
            }
        }
    }
}

/**
 * A false return from File.delete is ignored. Only a thrown error is logged, using a tracker that
 * is resolved from Koin inside an anonymous KoinComponent.
 */
fun deleteAudioFile(state: AppState?) {
    try {
        state?.audioContent?.audioContent?.filename?.let {
            File(it).delete()
        }
    } catch (t: Throwable) {
        object : KoinComponent {
            val tracker: AnalyticsTracker = get()
        }.tracker.logError("audio file deletion error", t)
    }
}
