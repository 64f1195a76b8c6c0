/*
 * Reacts to reader, audio and auth actions by dispatching follow-up actions, then passes the
 * original action on. Each branch may read the store through getState and dispatch derived
 * actions, and every action, matched or not, reaches next at the end. Follow-ups are dispatched
 * before the triggering action goes to next, so getState inside a branch still shows the state
 * from before that action.
 */
package app.middleware

import org.rekotlin.Middleware
import com.garvira.android.flux.actions.AudioActions
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.actions.ReaderActions
import com.garvira.android.flux.requests.DictionaryRequests
import com.garvira.android.flux.requests.FormsRequests
import com.garvira.android.flux.requests.SegmentationsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.ReadingContext
import com.garvira.android.R.string as Strings

object ReaderMiddlewareHolder {
  private val middleware: Middleware<AppState> = { dispatch, getState ->
    { next ->
      { action ->
        when (action) {
          is ReaderActions.Open -> {
            val state = getState()
            dispatch(AudioActions.ClearAudioContent())
            // A context is chosen from the UI only when Open carries none, and the group id wins
            // over the course id. For example, with currentGroupId 5 and currentCourseId 9 the
            // result is Group(5). With neither set, no context is dispatched.
            if (action.readingContext == null) {
              if (state?.ui?.currentGroupId != null) {
                dispatch(ReaderActions.SetReadingContext(ReadingContext.Group(state.ui.currentGroupId)))
              } else if (state?.ui?.currentCourseId != null) {
                dispatch(ReaderActions.SetReadingContext(ReadingContext.Course(state.ui.currentCourseId)))
              }
            }
          }
          is ReaderActions.SetReadingContext -> {
            val state = getState()
            val course = state?.courses?.courses?.get(action.readingContext.courseId)
            // The toast appears only for a course that is found in the map and is archived. An
            // unknown courseId shows nothing.
            if (course != null && course.archived) {
              dispatch(FeedbackAction.ShowToast(textResId = Strings.courseArchivedMessage))
            }
          }
          is ReaderActions.Close -> {
            dispatch(FeedbackAction.ShowRateUsDialog)
            dispatch(AudioActions.ClearAudioContent())
          }
          is ReaderActions.SetTranslationKey -> {
            dispatch(DictionaryRequests.Translate(action.translationKey, action.postingContext))
          }
          is ReaderActions.SetSelection -> {
            val state = getState()
            // Because of the "!= true" test, a null anywhere in this chain counts as not
            // recording, so the audio is cleared. Only a confirmed active recording keeps it.
            if (state?.audioContent?.audioContent?.state?.isRecordActive() != true) {
              dispatch(AudioActions.ClearAudioContent())
            }
          }
          is ReaderActions.DeselectAll -> {
            val state = getState()
            if (state?.audioContent?.audioContent?.state?.isRecordActive() != true) {
              dispatch(AudioActions.ClearAudioContent())
            }
          }
          is AudioActions.SetAudioContent -> {
            dispatch(ReaderActions.HideChrome())
          }
          is AuthActions.SetAuth -> {
            val state = getState()
            val formId = state?.reader?.formId
            // Both fetches run only when the auth result is non-null and the reader has a formId.
            // They use that id and the same flag.
            if (action.result != null && formId != null) {
              dispatch(FormsRequests.Fetch(formId, true))
              dispatch(SegmentationsRequests.Fetch(formId, true))
            }
          }
        }
        // This runs for every action, including ones no branch matches, so no action is swallowed
        // here.
        next(action)
      }
    }
  }

  fun getMiddleware(): Middleware<AppState> = middleware
}
