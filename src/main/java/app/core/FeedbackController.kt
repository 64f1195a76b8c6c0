/*
 * Turns feedback actions passing through the store into on-screen effects: queued dialogs, toasts
 * and a throttled in-app review prompt. After handling, every action is passed on down the
 * middleware chain. Dialog actions go into a shared FIFO queue and are shown one at a time.
 * currentDialog marks the dialog on screen; when a FeedbackDialogFragment is dismissed it clears
 * that mark and posts showNextDialog to take the next entry. The queue and currentDialog are only
 * touched from main-thread coroutines and Handler posts.
 */
package app.core

import android.content.DialogInterface
import android.os.Handler
import android.preference.PreferenceManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.garvira.android.R
import app.core.AppComponent as AppHost
import app.core.AppConfig as AppEnvironment
import com.garvira.android.app.MainApplication
import com.garvira.android.extensions.appContext
import com.garvira.android.flux.actions.FeedbackAction.ShowDialog
import com.garvira.android.flux.actions.FeedbackAction.ShowRateUsDialog
import com.garvira.android.flux.actions.FeedbackAction.ShowToast
import com.garvira.android.flux.actions.FeedbackAction.ShowTokenRevokedToast
import com.garvira.android.flux.states.AppState
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.tasks.Task
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.rekotlin.Action

object FeedbackController : AppHost {
    /**
     * Curried middleware in the store's shape: (dispatch, getState) yields a function that takes
     * next and returns the action handler. Both dispatch and getState are ignored, so only next is
     * captured.
     */
    val middleware: ((Action) -> Unit, () -> AppState) -> (((Action) -> Unit) -> (Action) -> Unit) =
        MiddlewareProvider

    /**
     * The dialog action whose fragment is currently added. While it is non-null, showNextDialog
     * shows nothing. It is cleared only in FeedbackDialogFragment.onDismiss, so the queue moves on
     * only when such a fragment is dismissed.
     */
    private var currentDialog: ShowDialog? = null
    /**
     * Pending dialog actions in arrival order; showNextDialog always takes index 0.
     */
    private val dialogQueue = mutableListOf<ShowDialog>()

    /**
     * Shows the queued dialogs, skipping items without a dialog fragment,
     * until a dialog is displayed or the queue is empty.
     */
    private fun showNextDialog() {
        // If the current activity is not an AppCompatActivity, this returns and the queue keeps
        // its items until the next add or dismissal tries again.
        val currentActivity = store.state.ui.currentActivity as? AppCompatActivity ?: return
        if (currentActivity.isFinishing) {
            // This callback means that the current activity will be destroyed
            // The desired behavior is to wait for the activity to "restore" to be able to display
            // dialogs/messages and others
            Handler().post {
                // Each retry reads the current activity from the store again. Once the state
                // points at a new activity, the queue drains there; while it is still the
                // finishing one, this posts again on every pass.
                showNextDialog()
            }
            return
        }
        // Keep showing until we get a dialog to show, or the dialogQueue is empty
        // One obvious reason that we still might not show any dialog is that there might be
        // null buildDialogFragment()s in the queue. 
        // Always remove the dialog from the queue when attempting to show it.  
        while (currentDialog == null && dialogQueue.isNotEmpty()) {
            val showDialog = dialogQueue.removeAt(0)
            // Example: with queue [A, B] where A builds null, A is dropped, B's fragment is added,
            // B becomes currentDialog and the loop ends.
            val dialog = showDialog.buildDialogFragment() ?: continue
            // Enforce the empty constructor requirement at runtime in debug mode.
            // Check for a constructor that has no parameters
            if (AppEnvironment.buildEnvironment == BuildType.Debug) {
                // Only debug builds pay for this reflection over public constructors. If none has
                // zero parameters, check throws IllegalStateException with the message below.
                val isEmptyConstructor = dialog.javaClass.constructors.any {
                    it.parameterTypes.isEmpty()
                }
                check(isEmptyConstructor) {
                    "Dialog fragment class ${dialog::class} must have a parameterless constructor to enable fragment re-creation. (This likely means that there's an implicit closure in the class.)"
                }
            }
            // commitAllowingStateLoss lets the add go through even after the activity has saved
            // its state, without throwing; the null argument means the fragment gets no tag.
            currentActivity.supportFragmentManager
                .beginTransaction()
                .add(dialog, null)
                .commitAllowingStateLoss()
            // Setting this ends the loop. The action has already been removed from the queue, so
            // it is never shown twice.
            currentDialog = showDialog
        }
    }

    /**
     * Ignores dispatch and getState and returns the same shared factory for every store.
     */
    private object MiddlewareProvider :
        ((Action) -> Unit, () -> AppState) -> (((Action) -> Unit) -> (Action) -> Unit) {
        override fun invoke(dispatch: (Action) -> Unit, getState: () -> AppState) = MiddlewareFactory
    }

    private object MiddlewareFactory : ((Action) -> Unit) -> ((Action) -> Unit) {
        /**
         * Each call wraps next in a fresh ActionHandler and returns a reference bound to its
         * handleAction.
         */
        override fun invoke(next: (Action) -> Unit) = ActionHandler(next)::handleAction
    }

    private class ActionHandler(private val next: (Action) -> Unit) {
        fun handleAction(action: Action) {
            when (action) {
                is ShowDialog -> {
                    // The queue add and the show attempt run later on the main thread, so next
                    // receives the action before the dialog is queued.
                    GlobalScope.launch(Dispatchers.Main) {
                        dialogQueue.add(action)
                        showNextDialog()
                    }
                }
                is ShowToast -> {
                    GlobalScope.launch(Dispatchers.Main) {
                        // Literal text takes precedence over the resource id. If text is null and
                        // textResId is 0, the coroutine throws IllegalStateException and no toast
                        // appears.
                        val toastText = if (action.text != null) {
                            action.text!!
                        } else if (action.textResId != 0) {
                            appContext.getString(action.textResId)
                        } else {
                            throw IllegalStateException()
                        }

                        Toast.makeText(
                            /* context = */
                            appContext,
                            /* text = */
                            toastText,
                            /* duration = */
                            action.duration
                        ).show()
                    }
                }
                is ShowTokenRevokedToast -> {
                    GlobalScope.launch(Dispatchers.Main) {
                        // A fixed long toast with the revoked-token string; the action carries no
                        // data that is used here.
                        Toast.makeText(
                            /* context = */
                            appContext,
                            /* resId = */
                            R.string.show_refresh_token_revoked_dialog_text,
                            /* duration = */ Toast.LENGTH_LONG
                        ).show()
                    }
                }
                is ShowRateUsDialog -> {
                    // Throttled by a timestamp in the default shared preferences. A missing key
                    // reads as 0, so on the first call the difference is the full current time,
                    // which passes the check.
                    val sharedPreference =
                        PreferenceManager.getDefaultSharedPreferences(MainApplication.instance)
                    val lastTimeDisplay = sharedPreference.getLong("latest_rate_app_display", 0L)
                    // more than 1 week, or never being shown, show again:
                    if (System.currentTimeMillis() - lastTimeDisplay >= 604800000L) {
                        // The review request is asynchronous. The timestamp is written only in
                        // launchReviewIfSuccessful, so repeated actions before it completes each
                        // start their own request.
                        val reviewManager = ReviewManagerFactory.create(appContext)
                        val request = reviewManager.requestReviewFlow()
                        request.addOnCompleteListener { task ->
                            launchReviewIfSuccessful(reviewManager, task)
                        }
                    }
                }
            }

            // Every action, handled or not, continues down the chain; for the coroutine branches
            // this happens before their bodies run.
            next(action)
        }

        /**
         * Runs when the review request completes. On failure, or when there is no current
         * activity, it returns without launching or saving, so the throttle stays open and the
         * next action tries again.
         */
        private fun launchReviewIfSuccessful(manager: ReviewManager, task: Task<ReviewInfo>) {
            if (task.isSuccessful) {
                val reviewInfo = task.result
                val currentActivity = store.state.ui.currentActivity ?: return
                // The timestamp is saved right after the launch is requested; the task this call
                // returns is not awaited.
                manager.launchReviewFlow(currentActivity, reviewInfo)
                val sharedPreference =
                    PreferenceManager.getDefaultSharedPreferences(MainApplication.instance)
                sharedPreference.edit().putLong(
                    "latest_rate_app_display",
                    System.currentTimeMillis()
                ).apply()
            }
        }

    }

    /**
     * Dialog fragments must extend this for the queue to advance. onDismiss clears currentDialog
     * and posts the next attempt so it runs after this dismissal callback returns.
     */
    abstract class FeedbackDialogFragment : DialogFragment() {
        override fun onDismiss(dialog: DialogInterface) {
            super.onDismiss(dialog)
            currentDialog = null
            Handler().post {
                showNextDialog()
            }
        }
    }
}
