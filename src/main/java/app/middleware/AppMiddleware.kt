/*
 * Runs side effects for each store action, then always passes the action on to next. Three checks
 * run in a fixed order. Reported actions are tracked in analytics, async actions are started, and
 * specific actions trigger follow-ups: chained fetches, cancelled downloads, dialogs, navigation
 * or system intents. Follow-ups go through dispatch and read current state through getState. The
 * asset client and analytics tracker are resolved from Koin at the moment they are needed. The two
 * dialog providers at the end supply the fragments shown by the failure handlers.
 */
package app.middleware

import analytics.AnalyticsTracker
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import app.asset.AssetsClient
import com.garvira.android.extensions.getAppContext
import com.garvira.android.extensions.openBookstoreTarget
import com.garvira.android.extensions.openTeacherBuyBookCallout
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.actions.FormsActions
import com.garvira.android.flux.actions.ReaderActions
import com.garvira.android.flux.actions.ReportedAction
import com.garvira.android.flux.actions.TtsAction
import com.garvira.android.flux.requests.AsyncAction
import com.garvira.android.flux.requests.AuthRequests
import com.garvira.android.flux.requests.CoursesRequests
import com.garvira.android.flux.requests.ExploreAction
import com.garvira.android.flux.requests.FeedRequests
import com.garvira.android.flux.requests.FormsRequests
import com.garvira.android.flux.requests.GroupsRequests
import com.garvira.android.flux.requests.SchoolRequests
import com.garvira.android.flux.requests.ShelvesRequests
import com.garvira.android.flux.states.AppState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.rekotlin.Action
import app.network.ApiException
import org.koin.core.component.KoinComponent
import com.garvira.android.R
import org.koin.core.context.GlobalContext

// Side effects use dispatch for follow-up actions; the original action is always handed on to next.
val appMiddleware: (dispatch: (Action) -> Unit, getState: () -> AppState?) -> ((Action) -> Unit) -> (Action) -> Unit =
    { dispatch, getState ->
        { next ->
            { action ->
                when (action) {
                    is ReportedAction -> {
                        // The event is built from the current state. If the state is null or
                        // analyticsEvent yields null, nothing is tracked. A new AnalyticsHolder,
                        // and so a fresh Koin lookup, is made for each tracked action.
                        getState()?.let(action::analyticsEvent)?.let { event ->
                            AnalyticsHolder().analytics.track(event)
                        }
                    }
                }

                // Async actions are started before next receives them. A null state throws
                // IllegalStateException here, so no later step runs for that action.
                when (action) {
                    is AsyncAction<*> -> action.start(dispatch, getState() ?: throw IllegalStateException())
                }

                when (action) {
                    is AuthActions.Logout -> {
                        AnalyticsHolder().analytics.logEvent("Logged Out")
                        // The token is deleted only when the flag is set and a token exists. It is
                        // read before this Logout reaches next, so the state still holds it at
                        // this point.
                        if (action.deleteToken) getState()?.auth?.token?.let { dispatch(AuthRequests.DeleteToken(it)) }
                        // Cancellation is posted to the main dispatcher instead of running inline,
                        // so it happens after this middleware returns.
                        GlobalScope.launch(Dispatchers.Main) {
                            GlobalContext.get().get<AssetsClient>().cancelAllDownloads()
                        }
                    }

                    is FormsActions.ClearForm -> {
                        // Clearing a form and deleting its assets both cancel the downloads queued
                        // for that form id.
                        GlobalScope.launch(Dispatchers.Main) {
                            GlobalContext.get().get<AssetsClient>().cancelFormDownloads(action.formId)
                        }
                    }

                    is FormsActions.DeleteFormAssets -> {
                        GlobalScope.launch(Dispatchers.Main) {
                            GlobalContext.get().get<AssetsClient>().cancelFormDownloads(action.formId)
                        }
                    }

                    is GroupsRequests.AddBookToReadingGroup.Success -> {
                        // Reading contexts are refetched so they include the group the book was
                        // just added to.
                        dispatch(FormsRequests.FetchReadingContexts(action.formId))
                    }

                    is CoursesRequests.AddBookToCourse.Success -> {
                        dispatch(FormsRequests.FetchReadingContexts(action.formId))
                        // The callout is shown only when the UI state holds a current activity. It
                        // is opened on the main thread.
                        getState()?.ui?.currentActivity?.let {
                            GlobalScope.launch(Dispatchers.Main) {
                                it.openTeacherBuyBookCallout(action.formId, action.courseId)
                            }
                        }
                    }

                    is CoursesRequests.SyncGrantedCourse.Success -> {
                        // The snackbar appears only when the sync asked to notify the user.
                        if (action.notifyUser) dispatch(FeedbackAction.ShowSnackbar(R.string.sync_granted_course_success))
                    }

                    is CoursesRequests.SyncGrantedCourse.Failure -> {
                        // Nothing is shown unless notifyUser is set. An auth-rejected ApiException
                        // shows the scope dialog for "google" or "microsoft", and shows nothing
                        // for any other slug. Any other error shows the generic message dialog.
                        if (action.notifyUser)
                            if ((action.error as? ApiException)?.isAuthRejected == true) {
                                when (action.grantTypeSlug) {
                                    "google" -> {
                                        dispatch(FeedbackAction.ShowMissingGoogleClassroomScopesDialog())
                                    }

                                    "microsoft" -> {
                                        dispatch(FeedbackAction.ShowMissingMicrosoftClassroomScopesDialog())
                                    }
                                }
                            } else {
                                dispatch(FeedbackAction.ShowDialog(MessageDialogProvider))
                            }
                    }

                    is ReaderActions.Open -> {
                        // Opening the reader fetches the form's reading contexts, whose success in
                        // turn fans out into the batch fetches below.
                        dispatch(FormsRequests.FetchReadingContexts(action.formId))
                    }

                    is FormsRequests.FetchReadingContexts.Success -> {
                        // Only non-null ids are collected. Each batch fetch is dispatched even
                        // when its list is empty, so contexts with groupIds [5, null] give
                        // GroupsRequests.BatchFetch([5]).
                        dispatch(GroupsRequests.BatchFetch(action.readingContexts.mapNotNull { it.groupId }
                            .toList()))
                        dispatch(CoursesRequests.BatchFetch(action.readingContexts.mapNotNull { it.courseId }
                            .toList()))
                        dispatch(SchoolRequests.BatchFetch(action.readingContexts.mapNotNull { it.schoolId }
                            .toList()))
                    }

                    is ExploreAction.PopulateBookstoreFooterForms -> {
                        dispatch(FormsRequests.BatchFetch(action.formIds))
                    }

                    is ExploreAction.NavigateToTarget -> {
                        GlobalScope.launch(Dispatchers.Main) {
                            action.context.openBookstoreTarget(action.target)
                        }
                    }

                    is FeedRequests.UpdateFeedItemPrivacy.Failure -> {
                        dispatch(FeedbackAction.ShowDialog(TitleDialogProvider))
                    }

                    is ShelvesRequests.FetchShelvesForUser.Success -> {
                        // One GetShelfForms request is dispatched per shelf, with the arguments 10
                        // and 0. Three shelves therefore produce three requests.
                        action.shelves.forEach {
                            dispatch(ShelvesRequests.GetShelfForms(it.id, 10, 0))
                        }
                    }

                    is ShelvesRequests.FetchLastModifiedShelves.Success -> {
                        action.shelves.forEach {
                            dispatch(ShelvesRequests.GetShelfForms(it.id, 10, 0))
                        }
                    }

                    is ShelvesRequests.FetchSlugShelfFormsRequest.Success -> {
                        // Only the first form id is fetched. An empty list dispatches nothing.
                        action.formsIds.firstOrNull()
                            ?.let { dispatch(FormsRequests.Fetch(it)) }
                    }

                    is ShelvesRequests.GetShelfForms.Success -> {
                        // Like the slug shelf case, only the first returned form is fetched, and
                        // an empty page does nothing.
                        action.formIds.firstOrNull()
                            ?.let { dispatch(FormsRequests.Fetch(it)) }
                    }

                    is TtsAction.OpenSystemSettings -> {
                        // The TTS settings screen is started from the application context, so the
                        // NEW_TASK flag is required to launch an activity outside an activity
                        // context.
                        Intent().apply {
                            this.action = "com.android.settings.TTS_SETTINGS"
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        }.let {
                            getAppContext().startActivity(it)
                        }
                    }

                    is TtsAction.InstallTtsData -> {
                        // The intent asks the TTS engine to install its voice data. It also needs
                        // NEW_TASK because it is started from the application context.
                        Intent().apply {
                            this.action = "android.speech.tts.engine.INSTALL_TTS_DATA"
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        }.let {
                            getAppContext().startActivity(it)
                        }
                    }
                }

                // Always the last step, after all side effects, so every action reaches the
                // following middleware and the reducer.
                next(action)
            }
        }
    }

/**
 * Resolves the tracker from Koin when constructed. Each instance performs its own lookup.
 */
private class AnalyticsHolder : KoinComponent {
    val analytics: AnalyticsTracker = getKoin().get()
}

/**
 * Passed to ShowDialog as a factory. Each invoke builds a new fragment instance.
 */
object MessageDialogProvider : () -> FeedbackAction.ShowDialog.DialogFragment {
    override fun invoke(): FeedbackAction.ShowDialog.DialogFragment {
        return MessageDialogFragment()
    }

    class MessageDialogFragment : FeedbackAction.ShowDialog.DialogFragment() {
        /**
         * A null listener on the positive button means it only closes the dialog.
         */
        override fun setupAlertDialog(builder: AlertDialog.Builder) {
            builder
                .setMessage(R.string.something_went_wrong)
                .setPositiveButton(R.string.i_understand, null)
        }
    }
}

/**
 * Factory for the dialog shown when a feed item privacy update fails. It creates a new fragment on
 * each call.
 */
object TitleDialogProvider : () -> FeedbackAction.ShowDialog.DialogFragment {
    override fun invoke(): FeedbackAction.ShowDialog.DialogFragment {
        return TitleDialogFragment()
    }

    /**
     * Shows only a title and one dismissing button. The title text carries the error, so no
     * message is set.
     */
    class TitleDialogFragment : FeedbackAction.ShowDialog.DialogFragment() {
        override fun setupAlertDialog(builder: AlertDialog.Builder) {
            builder
                .setTitle(R.string.update_privacy_error)
                .setPositiveButton(R.string.i_understand, null)
        }
    }
}
