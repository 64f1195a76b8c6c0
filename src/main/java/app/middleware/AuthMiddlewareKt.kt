/*
 * Intercepts sign-in, invite, user and feedback actions in a ReKotlin store to run their side
 * effects: it opens login or onboarding screens, keeps the analytics tracker's user identity in
 * step with the auth state, shows toasts and dispatches follow-up requests. The middleware is
 * curried: it first receives dispatch and getState, then the next link, then each action. Every
 * branch runs before next(action), so getState() returns the state from before the reducer applied
 * the current action. UI work is posted to the main dispatcher through GlobalScope. Only the two
 * feedback-dialog branches can stop an action from reaching next.
 */
package app.middleware

import analytics.AnalyticsTracker
import analytics.AnalyticsTracker.UserProperty
import analytics.accountTypeAnalyticsName
import android.content.Intent
import android.widget.Toast
import app.core.AppComponent
import app.core.AppConfig
import app.core.PrivacyLevel
import app.core.TrackingIdStore
import app.network.ApiException
import com.garvira.android.R
import com.garvira.android.app.MainApplication
import com.garvira.android.extensions.appContext
import com.garvira.android.features.login.LoginActivity
import com.garvira.android.features.onboarding.OnboardingActivity
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.actions.UsersActions
import com.garvira.android.flux.requests.AuthRequests
import com.garvira.android.flux.requests.CoursesRequests
import com.garvira.android.flux.requests.SchoolRequests
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.LoginStatus
import com.garvira.android.models.Course
import com.google.firebase.iid.FirebaseInstanceId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.qualifier.Qualifier
import org.rekotlin.Action

/**
 * Returns, for each action, a function that may call dispatch any number of times and then usually
 * calls next once; re-dispatched actions pass through this middleware again from the start.
 */
val authMiddleware: ((Action) -> Unit, () -> AppState?) -> ((Action) -> Unit) -> (Action) -> Unit =
    { dispatch, getState ->
        { next ->
            { action ->
                var shouldProceed = true

                // The when has no else branch, so any action type not listed here reaches next
                // with no side effects.
                when (action) {
                    is AuthActions.RequestLogin -> {
                        // show login activity
                        (action.context ?: getState()?.ui?.currentActivity)?.let {
                            // An explicit context in the action takes precedence over the current
                            // activity. If both are null, no screen opens, but the selector action
                            // below is still dispatched.
                            GlobalScope.launch(Dispatchers.Main) { it.startActivity(Intent(it, LoginActivity::class.java)) }
                        }

                        // dispatch specific login method selector
                        dispatch(when (AppConfig.educationProduct) {
                            PrivacyLevel.PUBLIC -> AuthActions.ShowSignInSelector
                            PrivacyLevel.EDUCATION -> AuthActions.ShowEduLoginSelector
                        })
                    }

                    is AuthActions.RequestCodeRedeem -> {
                        // Unlike RequestLogin, this branch only uses the current activity from the
                        // UI state.
                        getState()?.ui?.currentActivity?.let {
                            GlobalScope.launch(Dispatchers.Main) { it.startActivity(Intent(it, LoginActivity::class.java)) }
                        }

                        dispatch(AuthActions.ShowInviteInput)
                    }

                    is AuthActions.SetAuth -> {
                        // note: this will proceed with the action whether or not an error is present

                        val auth = action.result
                        val error = action.error

                        // A result takes priority over an error. If both are null, only
                        // next(action) runs.
                        if (auth != null) {
                            // delete instance id
                            try {
                                // Any Throwable from deleting the instance id is logged and then
                                // swallowed, so the rest of the login steps still run.
                                FirebaseInstanceId.getInstance().deleteInstanceId()
                            } catch (e: Throwable) {
                                koinGet<AnalyticsTracker>().logError("delete firebase instance id failure", e)
                            }

                            val userId = auth.id

                            // The user fetch later leads to a SetUser or SetBatch action, and
                            // those branches fill in the username and account type that are
                            // cleared below.
                            dispatch(UserRequests.Fetch(userId))

                            if (auth.accountDeletionCancelled) {
                                GlobalScope.launch(Dispatchers.Main) {
                                    Toast.makeText(appContext, appContext.getString(R.string.accountDeletionCancelled), Toast.LENGTH_SHORT).show()
                                }
                            }

                            // update analytics: user id, username and account type
                            koinGet<AnalyticsTracker>().apply {
                                // At this point only the id is known for the new user, so the
                                // previous user's name and account type are reset until the fetch
                                // completes.
                                this.userId = userId
                                username = null
                                setUserProperty(UserProperty.ACCOUNT_TYPE, null)
                            }

                            // When an invite is pending, the login activity stays open to show the
                            // confirmation. Otherwise the activity is finished and any saved
                            // continuation action is replayed.
                            getState()?.auth?.invite?.let {
                                dispatch(AuthActions.ShowConfirmInvite)
                            } ?: run {
                                MainApplication.instance.loginActivity?.finish()

                                getState()?.auth?.continuationAction?.let {
                                    dispatch(it)
                                }
                            }

                            // signedUp is true, for example, when this action comes from the
                            // SignUpEducation.Success branch below.
                            if (action.signedUp) {
                                getState()?.auth?.let {
                                    if (it.subscribeNewslettersAfterSignUp) {
                                        dispatch(AuthRequests.SubscribeToNewsletters())
                                    }
                                }
                            }
                        } else if (error !== null) {
                            // ApiException errors are not sent to the error log; every other
                            // Throwable is logged.
                            if (error !is ApiException) {
                                koinGet<AnalyticsTracker>().logError("auth failure", error)
                            }

                            val loginStatus = getState()?.auth?.loginStatus

                            // The failure dialog appears only when the helper below returns true.
                            // A missing state or login status never shows it.
                            if (loginStatus !== null && loginStatus.isIgnorableAuthError(error)) {
                                dispatch(FeedbackAction.ShowAuthFailureDialog(error))
                            }
                        }
                    }

                    is AuthActions.Logout -> {
                        // update analytics tracker
                        koinGet<AnalyticsTracker>().apply {
                            // Clears the analytics identity and rotates the tracking id, so events
                            // after logout are not tied to the previous user.
                            userId = null
                            username = null
                            setUserProperty(UserProperty.ACCOUNT_TYPE, null)
                        }

                        koinGet<TrackingIdStore>().refreshTrackingId()

                        // clear google state if it exists
                        getState()?.ui?.currentActivity?.let {
                            // Only activities that implement AppComponent expose a Google sign-in
                            // proxy. Other activities skip the sign-out.
                            if (it is AppComponent) {
                                it.googleSignInProxy.signOut(it)
                            }
                        }

                        // if needed, request login for another user
                        if (AppConfig.educationProduct.isClassScoped && action.canRequestLogin) {
                            // The null context makes the RequestLogin branch fall back to the
                            // current activity.
                            dispatch(AuthActions.RequestLogin(null))
                        }
                    }

                    is AuthRequests.ResetPassword.Success -> {
                        // Uses placeholder text when the response has no email, so the formatted
                        // string always gets an argument.
                        val email = action.response.email ?: "???"
                        dispatch(FeedbackAction.ShowToast(appContext.getString(R.string.passwordResetEmailSent, email)))
                    }

                    is AuthRequests.LookupInvite.Success -> {
                        val inviteAction = action.invite.action

                        // dispatch returns Unit, which is non-null, so the school is fetched only
                        // when the invite has no course.
                        inviteAction.course?.let { dispatch(CoursesRequests.Fetch(it.courseId)) }
                            ?: inviteAction.school?.id?.let { dispatch(SchoolRequests.Fetch(it)) }

                        // A known auth id means the user is already logged in and can confirm the
                        // invite directly. Without one, the invite-specific login selector is
                        // shown first.
                        val authId = getState()?.auth?.id
                        if (authId == null) {
                            dispatch(AuthActions.ShowInviteLoginSelector)
                        } else {
                            dispatch(AuthActions.ShowConfirmInvite)
                        }
                    }

                    is AuthRequests.RedeemInvite -> {
                        // Runs on the redeem request itself, not on its result. state is a
                        // snapshot captured before the coroutine runs, so educationSignUp is read
                        // from that snapshot.
                        getState()?.let { state ->
                            val activity = state.ui.currentActivity
                            val token = state.auth.token

                            if (token != null && activity != null) {
                                GlobalScope.launch(Dispatchers.Main) {
                                    val loginActivity = MainApplication.instance.loginActivity
                                    loginActivity?.finish()

                                    if (state.auth.educationSignUp) {
                                        activity.startActivity(Intent(activity, OnboardingActivity::class.java))
                                    }
                                }
                            }
                        }
                    }

                    is AuthRequests.RedeemInvite.Success -> {
                        // fetch state for onboarding once redeemed, so that it holds the class or school joined
                        getState()?.auth?.takeIf { it.educationSignUp }?.id?.let { authId ->
                            dispatch(UserRequests.FetchSchools(authId))
                            // Fetched only for education sign-ups that have an auth id, so that
                            // onboarding can list the newly joined class or school.
                            dispatch(UserRequests.FetchCourses(authId, Course.Sort.Name))
                        }
                        // Refetches the invited course, if there is one, so its data reflects the
                        // redemption.
                        getState()?.auth?.invite?.action?.course?.courseId?.let { courseId ->
                            dispatch(CoursesRequests.Fetch(courseId))
                        }

                        dispatch(FeedbackAction.ShowToast(appContext.getString(R.string.inviteRedeemed)))
                    }

                    is AuthRequests.RedeemInvite.Failure -> {
                        dispatch(FeedbackAction.ShowToast(appContext.getString(R.string.inviteRedeemFailed)))
                    }

                    is UsersActions.SetUser -> {
                        // Only the logged-in user's record updates analytics and triggers the
                        // country lookup. With no auth id, the comparison is against null and no
                        // update happens.
                        if (action.user.id == getState()?.auth?.id) {
                            koinGet<AnalyticsTracker>().apply {
                                username = action.user.username
                                setUserProperty(UserProperty.ACCOUNT_TYPE, action.user.accountType?.accountTypeAnalyticsName())
                            }

                            dispatch(AuthRequests.FetchCountry())
                        }
                    }

                    is UsersActions.SetBatch -> {
                        // Uses the first user in the batch whose id matches the auth id. If none
                        // matches, nothing changes.
                        action.users.firstOrNull { it.id == getState()?.auth?.id }?.let {
                            koinGet<AnalyticsTracker>().apply {
                                username = it.username
                                setUserProperty(UserProperty.ACCOUNT_TYPE, it.accountType?.accountTypeAnalyticsName())
                            }
                        }
                    }

                    is FeedbackAction.ShowSubscriptionExpiredDialog -> {
                        if (getState()?.auth?.canShowSubscriptionExpiredDialog != true) {
                            // Blocks the action unless the flag is exactly true, so a null state
                            // also suppresses the dialog. Neither the reducers nor later
                            // middleware see a blocked action.
                            shouldProceed = false
                        }
                    }

                    is FeedbackAction.ShowTokenRevokedToast -> {
                        if (getState()?.auth?.canShowRevokedTokenToast != true) {
                            // Uses the same exactly-true rule as the subscription dialog.
                            shouldProceed = false
                        }
                    }

                    is AuthRequests.SignUpEducation.Success -> {
                        // Passing true for signedUp lets the SetAuth branch run the newsletter
                        // check. That SetAuth goes through this middleware before the courses
                        // fetch on the next line is dispatched.
                        dispatch(AuthActions.SetAuth(action.result, null, true))
                        dispatch(UserRequests.FetchCourses(action.result.id, Course.Sort.Name))

                        // Pending invites lead to the confirmation screen after the education
                        // sign-up.
                        if (getState()?.auth?.invite != null) {
                            dispatch(AuthActions.ShowConfirmInvite)
                        }
                    }
                }

                // Reached for every action; it is skipped only when a feedback branch has cleared
                // shouldProceed.
                if (shouldProceed) next(action)
            }
        }
    }

// true when the error is a 404 carrying "credentials_valid_in_product", or the login flow is still in a selector/pending state
private fun LoginStatus.isIgnorableAuthError(error: Throwable): Boolean {
    // A 404 ApiException with this extras key returns true before the login status is checked at
    // all.
    if (error is ApiException && error.code() == 404 && error.extras.containsKey("credentials_valid_in_product")) {
        return true
    }
    return when (this) {
        // Twitter appears only as a sign-in pending state. Any other status, including sign-up
        // with Twitter, gives false.
        LoginStatus.SIGN_IN_SELECTOR,
        LoginStatus.SIGN_UP_SELECTOR,
        LoginStatus.GOOGLE_SIGN_IN_PENDING,
        LoginStatus.GOOGLE_SIGN_UP_PENDING,
        LoginStatus.FACEBOOK_SIGN_IN_PENDING,
        LoginStatus.FACEBOOK_SIGN_UP_PENDING,
        LoginStatus.TWITTER_SIGN_IN_PENDING -> true
        else -> false
    }
}

// resolves a fresh instance from Koin at each call site
inline fun <reified T : Any> koinGet(qualifier: Qualifier? = null): T = object : KoinComponent {
    // The object expression gives access to Koin's get(). A new object is created on every call,
    // and the lookup uses the given qualifier against the global Koin context.
    val value: T = get(qualifier)
}.value
