/*
 * Declares the rekotlin actions for authentication: storing an auth result, switching between
 * sign-in, sign-up, invite and education screens, logging out and requesting a login. The three
 * sign-in and sign-up selector objects also implement ReportedAction. Their analyticsEvent ignores
 * the given AppState and returns a fixed MetadataAction.
 */
package com.garvira.android.flux.actions

import analytics.Action.MetadataAction
import android.content.Context
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.EpochTimestamp
import com.garvira.android.network.models.Auth
import com.garvira.android.network.models.AuthProvider
import org.rekotlin.Action

class AuthActions {
    /**
     * Both result and error are nullable, so one action type can carry a success or a failure.
     * signedUp is false unless set.
     */
    data class SetAuth(val result: Auth.Result?, val error: Throwable?, val signedUp: Boolean = false) : Action

    object ShowSignInSelector : ReportedAction {
        override fun analyticsEvent(state: AppState) =
            MetadataAction("Show Sign In Screen")
    }

    object ShowSignUpSelector : ReportedAction {
        override fun analyticsEvent(state: AppState) =
            MetadataAction("Show Sign Up Screen")
    }

    /**
     * Unlike the two selector events, this one adds a provider entry taken from
     * AuthProvider.EMAIL.analyticsName.
     */
    object ShowEmailSignInInput : ReportedAction {
        override fun analyticsEvent(state: AppState) =
                MetadataAction("Click Sign-In",
                        mapOf("provider" to AuthProvider.EMAIL.analyticsName))
    }

    data class ShowEmailSignUpInput(val email: String? = null) : Action
    object ShowForgotPasswordInput : Action
    object ShowEduLoginSelector : Action
    /**
     * This is a class rather than an object, so each dispatch creates a new instance with identity
     * equality.
     */
    class RequestCodeRedeem : Action
    object ShowInviteInput : Action
    object ShowInviteLoginSelector : Action
    object ShowConfirmInvite : Action
    object ShowEducationSignUpInput : Action

    /**
     * By default a logout allows a login request and deletes the token. As a plain class it has no
     * value equality.
     */
    class Logout(val canRequestLogin: Boolean = true, val deleteToken: Boolean = true) : Action
    data class RequestLogin(
            val continuationAction: Action? = null,
            val context: Context? = null,
    ) : Action

    data class SetSubscribeNewslettersAfterSignUp(val subscribe: Boolean): Action

    data class RecordAuth(val authProvider: AuthProvider, val timestamp: EpochTimestamp) : Action
}
