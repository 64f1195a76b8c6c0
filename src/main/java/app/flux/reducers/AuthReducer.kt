/*
 * Computes the next AuthState from each action and the current AppState, and so drives the login
 * screen's status machine. Actions that show a screen set loginStatus and usually clear
 * errorMessage and errorField. Request actions move loginStatus to a matching PENDING status.
 * Their success or failure results either store token and userId, or restore an input or selector
 * status together with a localized error message. Most branches copy state.auth and change a few
 * fields. Any action not listed returns state.auth unchanged.
 */
package app.flux.reducers

import app.network.messageFor
import app.network.ApiException
import com.garvira.android.R
import com.garvira.android.extensions.appContext
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.actions.SuActions
import com.garvira.android.flux.requests.AuthRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.AuthRecord
import com.garvira.android.flux.states.AuthState
import com.garvira.android.flux.states.LoginStatus
import app.core.AppConfig
import app.core.PrivacyLevel
import app.core.RichTextHelper
import org.rekotlin.Action
import app.markup.getMarkupText

/**
 * Holds no fields. The result depends only on the action, state.auth, AppConfig.educationProduct
 * and string resources read through appContext.
 */
object AuthReducer {
/**
 * Reads and returns only the auth slice of AppState. Each branch yields a whole AuthState, so
 * fields a branch does not name keep their current values.
 */
fun reduce(action: Action, state: AppState): AuthState {
    return when (action) {
        is AuthActions.RequestLogin -> state.auth.copy(
            errorMessage = null, errorField = null, continuationAction = action.continuationAction,
            signUpEmail = null, educationSignUp = false, subscribeNewslettersAfterSignUp = false
        )
        is AuthActions.SetAuth -> {
            // result is tested before error. If both are set, the success branch wins; if neither
            // is set, the state is returned unchanged.
            when {
                // A successful login clears any earlier error and the stored continuationAction,
                // and returns loginStatus to IDLE.
                action.result != null -> state.auth.copy(
                    token = action.result.token, userId = action.result.id,
                    errorMessage = null, errorField = null, continuationAction = null, loginStatus = LoginStatus.IDLE
                )
                action.error != null -> {
                    val error = action.error
                    // describeError gives the message from an ApiException, and a generic string
                    // for any other Throwable.
                    val errorMessage = describeError(error)
                    // Only an ApiException can name a field. Any other error leaves errorField
                    // null.
                    val errorField = (error as? ApiException)?.apiField
                    // Sends each pending status back to the screen that started it, so the user
                    // sees the error on that screen. For example, EMAIL_SIGN_UP_PENDING becomes
                    // EMAIL_SIGN_UP_INPUT and FACEBOOK_SIGN_UP_PENDING becomes SIGN_UP_SELECTOR.
                    val loginStatus = when (state.auth.loginStatus) {
                        LoginStatus.EMAIL_SIGN_IN_PENDING -> LoginStatus.EMAIL_SIGN_IN_INPUT
                        LoginStatus.EMAIL_SIGN_UP_PENDING -> LoginStatus.EMAIL_SIGN_UP_INPUT
                        // Education builds have no sign-in selector, so fall back to the email form
                        LoginStatus.GOOGLE_SIGN_IN_PENDING -> when (AppConfig.educationProduct) {
                            // This when is used as a value with no else branch, so each
                            // PrivacyLevel must be handled here.
                            PrivacyLevel.EDUCATION -> LoginStatus.EMAIL_SIGN_IN_INPUT
                            PrivacyLevel.PUBLIC -> LoginStatus.SIGN_IN_SELECTOR
                        }
                        LoginStatus.FACEBOOK_SIGN_IN_PENDING,
                        LoginStatus.TWITTER_SIGN_IN_PENDING -> LoginStatus.SIGN_IN_SELECTOR
                        LoginStatus.GOOGLE_SIGN_UP_PENDING,
                        LoginStatus.FACEBOOK_SIGN_UP_PENDING -> LoginStatus.SIGN_UP_SELECTOR
                        else -> state.auth.loginStatus
                    }
                    // On failure, token and userId are both cleared, as is continuationAction.
                    state.auth.copy(token = null, userId = null, errorMessage = errorMessage, errorField = errorField,
                        continuationAction = null, loginStatus = loginStatus)
                }
                else -> state.auth
            }
        }
        is AuthRequests.SilentAuthRequest.Success -> state.auth.copy(
            token = action.result.token, userId = action.result.id
        )
        is AuthActions.Logout -> AuthState(token = null, userId = null, errorMessage = null, errorField = null,
                                           contactEmail = state.auth.contactEmail,
                                           termsOfUseVersion = state.auth.termsOfUseVersion,
                                           canShowSubscriptionExpiredDialog = true, canShowRevokedTokenToast = true)
        is SuActions.SwitchUser -> state.auth.copy(suId = action.targetUserId)
        is SuActions.Logout -> state.auth.copy(suId = null)
        is AuthActions.ShowSignInSelector -> state.auth.copy(loginStatus = LoginStatus.SIGN_IN_SELECTOR,
            educationSignUp = false)
        is AuthActions.ShowSignUpSelector -> state.auth.copy(loginStatus = LoginStatus.SIGN_UP_SELECTOR,
            educationSignUp = false)
        is AuthActions.ShowEmailSignInInput -> state.auth.copy(errorMessage = null, errorField = null,
            loginStatus = LoginStatus.EMAIL_SIGN_IN_INPUT, educationSignUp = false)
        is AuthActions.ShowEmailSignUpInput -> state.auth.copy(errorMessage = null, errorField = null,
            loginStatus = LoginStatus.EMAIL_SIGN_UP_INPUT,
            signUpEmail = action.email ?: state.auth.signUpEmail, educationSignUp = false)
        is AuthActions.ShowForgotPasswordInput -> state.auth.copy(errorMessage = null, errorField = null,
            loginStatus = LoginStatus.FORGOT_PASSWORD_INPUT)
        is AuthRequests.AuthenticatePassword -> state.auth.copy(errorMessage = null, errorField = null,
            loginStatus = when (action.email) {
                // A null email marks a sign-in, and any non-null email marks a sign-up. So
                // AuthenticatePassword(email = "a@b") gives EMAIL_SIGN_UP_PENDING.
                null -> LoginStatus.EMAIL_SIGN_IN_PENDING
                else -> LoginStatus.EMAIL_SIGN_UP_PENDING
            })
        is AuthRequests.AuthenticateGoogle -> state.auth.copy(errorMessage = null, errorField = null,
            loginStatus = when (action.mode) {
                is AuthRequests.AuthenticateGoogle.Mode.SignIn -> LoginStatus.GOOGLE_SIGN_IN_PENDING
                is AuthRequests.AuthenticateGoogle.Mode.SignUp -> LoginStatus.GOOGLE_SIGN_UP_PENDING
            })
        is AuthRequests.AuthenticateFacebook -> state.auth.copy(errorMessage = null, errorField = null,
            loginStatus = when (action.create) {
                // The create flag selects sign-up over sign-in for Facebook.
                true -> LoginStatus.FACEBOOK_SIGN_UP_PENDING
                false -> LoginStatus.FACEBOOK_SIGN_IN_PENDING
            })
        is AuthRequests.AuthenticateTwitter -> state.auth.copy(errorMessage = null, errorField = null,
            loginStatus = LoginStatus.TWITTER_SIGN_IN_PENDING)
        is AuthRequests.ResetPassword -> state.auth.copy(errorMessage = null, errorField = null,
            loginStatus = LoginStatus.RESET_PASSWORD_PENDING)
        is AuthRequests.ResetPassword.Success -> state.auth.copy(errorMessage = null, errorField = null,
            loginStatus = LoginStatus.EMAIL_SIGN_IN_INPUT)
        is AuthRequests.ResetPassword.Failure -> {
            // appContext is read once here and then used to resolve the error string.
            val context = appContext
            val errorMessage = when (action.httpStatus) {
                // HTTP status 404 gets its own message. Every other status goes through
                // describeError.
                404 -> context.getString(R.string.reset_password_error_not_found)
                else -> describeError(action.error)
            }
            // Returns to the forgot-password form so the user can fix the address and submit it
            // again.
            state.auth.copy(errorMessage = errorMessage, errorField = null, loginStatus = LoginStatus.FORGOT_PASSWORD_INPUT)
        }
        is AuthActions.ShowEduLoginSelector -> state.auth.copy(errorMessage = null, errorField = null,
            loginStatus = LoginStatus.EDU_LOGIN_SELECTOR, educationSignUp = false)
        is AuthActions.ShowInviteInput -> state.auth.copy(errorMessage = null, errorField = null,
            loginStatus = LoginStatus.INVITE_INPUT)
        is AuthRequests.LookupInvite -> state.auth.copy(errorMessage = null, errorField = null,
            loginStatus = LoginStatus.INVITE_LOOKUP_PENDING)
        is AuthRequests.LookupInvite.Success -> state.auth.copy(errorMessage = null, errorField = null,
            invite = action.invite)
        is AuthActions.ShowInviteLoginSelector -> state.auth.copy(errorMessage = null, errorField = null,
            loginStatus = LoginStatus.INVITE_LOGIN_SELECTOR)
        is AuthActions.ShowConfirmInvite -> state.auth.copy(errorMessage = null, errorField = null,
            loginStatus = LoginStatus.CONFIRM_INVITE)
        is AuthRequests.LookupInvite.Failure -> {
            // Invite failures never use describeError. Any status other than 404 gets one fixed
            // message.
            val context = appContext
            val errorMessage = when (action.httpStatus) {
                // The 404 text is built with getMarkupText and a RichTextHelper, rather than the
                // plain getString used on the next line.
                404 -> context.getMarkupText(R.string.invite_error_not_found, RichTextHelper(context))
                else -> context.getString(R.string.invite_error_unknown)
            }
            // Returns to INVITE_INPUT so the invite code can be entered again.
            state.auth.copy(errorMessage = errorMessage, errorField = null, loginStatus = LoginStatus.INVITE_INPUT)
        }
        is AuthActions.ShowEducationSignUpInput ->
            state.auth.copy(errorMessage = null, errorField = null,
                loginStatus = LoginStatus.EDUCATION_SIGN_UP_INPUT, educationSignUp = true)
        is AuthRequests.SignUpEducation -> state.auth.copy(errorMessage = null, errorField = null,
            loginStatus = LoginStatus.EDUCATION_SIGN_UP_PENDING)
        is AuthRequests.SignUpEducation.Failure -> {
            // Works like the SetAuth error path, but always returns to EDUCATION_SIGN_UP_INPUT and
            // leaves token and userId untouched.
            state.auth.copy(errorMessage = describeError(action.error),
                errorField = (action.error as? ApiException)?.apiField,
                loginStatus = LoginStatus.EDUCATION_SIGN_UP_INPUT)
        }
        is AuthRequests.FetchCountry.Success -> {
            val context = appContext
            // Only the exact code "US" selects the US contact address. Any other code, whatever
            // its case, gets the default address.
            state.auth.copy(country = action.country, contactEmail = context.getString(when (action.country.code) {
                "US" -> R.string.contact_email_us
                else -> R.string.contact_email_default
            }))
        }
        is AuthRequests.GetTermsOfUseVersion.Success -> {
            // Stores the terms version. Logout carries this value over into the new state.
            state.auth.copy(termsOfUseVersion = action.termsOfUseVersion)
        }
        is AuthActions.SetSubscribeNewslettersAfterSignUp ->
            state.auth.copy(subscribeNewslettersAfterSignUp = action.subscribe)
        is AuthRequests.SubscribeToNewsletters -> state.auth.copy(subscribeNewslettersAfterSignUp = false)
        is AuthActions.RecordAuth -> {
            // Adding a pair to the map replaces any earlier record for the same provider, so each
            // provider keeps only the timestamp from its last RecordAuth.
            val records = state.auth.records + (action.authProvider to AuthRecord(action.timestamp))
            state.auth.copy(records = records)
        }
        is FeedbackAction.ShowSubscriptionExpiredDialog -> when (state.auth.id != null) {
            // The dialog flag is cleared only while state.auth.id is non-null. When it is null the
            // state is unchanged, and the flag stays true. Logout sets it to true again.
            true -> state.auth.copy(canShowSubscriptionExpiredDialog = false)
            false -> state.auth
        }
        is FeedbackAction.ShowTokenRevokedToast -> when (state.auth.id != null) {
            // The toast flag follows the same rule as the dialog flag above, and Logout also sets
            // it back to true.
            true -> state.auth.copy(canShowRevokedTokenToast = false)
            false -> state.auth
        }
        else -> state.auth
    }
}

/**
 * Falls back to R.string.error_generic in three cases: when error is null, when it is not an
 * ApiException, or when messageFor returns null.
 */
private fun describeError(error: Throwable?): String {
    if (error is ApiException) {
        return error.messageFor(appContext) ?: appContext.getString(R.string.error_generic)
    }
    return appContext.getString(R.string.error_generic)
}
}
