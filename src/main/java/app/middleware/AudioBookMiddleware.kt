/*
 * Middleware that dispatches fetch requests for the audio book player's form and then forwards
 * every action to next unchanged. Opening the player fetches segmentations with audio assets.
 * Going onto Wi-Fi fetches them again unless the form is fully downloaded. A non-null auth result
 * fetches both the form and its segmentations.
 */
package app.middleware

import com.garvira.android.flux.actions.AudioBookPlayerActions
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.UIActions
import com.garvira.android.flux.requests.FormsRequests
import com.garvira.android.flux.requests.SegmentationsRequests
import com.garvira.android.flux.states.AppState
import org.rekotlin.Action

fun getAudioBookMiddleware(): ((Action) -> Unit, () -> AppState?) -> (((Action) -> Unit) -> (Action) -> Unit) {
    return { dispatch, getState ->
        {
            next -> { action ->
            when (action) {
                is AudioBookPlayerActions.Open -> {
                    dispatch(SegmentationsRequests.Fetch(action.formId, fetchAudioAssets = true))
                }

                is UIActions.SetConnectedOnWifi -> {
                    if (action.isOnWifi) {
                        // The != true test lets the fetch through both when isFormFullyDownloaded
                        // returns false and when state is null on this second read.
                        getState()?.audioBookPlayer?.formId
                            ?.takeIf { getState()?.isFormFullyDownloaded(it) != true }
                            ?.let { dispatch(SegmentationsRequests.Fetch(it, fetchAudioAssets = true)) }
                    }
                }

                is AuthActions.SetAuth -> {
                    val formId = getState()?.audioBookPlayer?.formId
                    // If there is no open player form or the auth result is null, nothing is
                    // dispatched.
                    if (action.result != null && formId != null) {
                        dispatch(FormsRequests.Fetch(formId, true))
                        dispatch(SegmentationsRequests.Fetch(formId, fetchAudioAssets = true))
                    }
                }
            }

            next(action)
            }
        }
    }
}
