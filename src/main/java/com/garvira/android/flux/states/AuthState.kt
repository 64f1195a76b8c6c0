/*
 * Holds the authentication slice of a ReKotlin store as an immutable data class, so each update
 * yields a new copy. Every property except records carries Gson's Expose annotation under the
 * StateField alias, so records is the one field left out when Gson is set to serialize only
 * exposed fields.
 */
package com.garvira.android.flux.states

import com.google.gson.annotations.Expose as StateField
import com.garvira.android.models.Country
import com.garvira.android.models.Invite
import com.garvira.android.network.models.AuthProvider
import org.rekotlin.Action
import org.rekotlin.StateType

/**
 * The defaults describe a signed-out state: no token or ids, IDLE login status, and both show
 * flags set to true so the dialog and the toast can still appear.
 */
data class AuthState(
    @field:StateField val token: String? = null,
    @field:StateField val userId: String? = null,
    @field:StateField val suId: String? = null,
    @field:StateField val errorMessage: CharSequence? = null,
    @field:StateField val errorField: String? = null,
    @field:StateField val continuationAction: Action? = null,
    @field:StateField val loginStatus: LoginStatus = LoginStatus.IDLE,
    @field:StateField val signUpEmail: String? = null,
    @field:StateField val invite: Invite? = null,
    @field:StateField val showOnboarding: Boolean = false,
    @field:StateField val country: Country? = null,
    @field:StateField val contactEmail: String = "",
    @field:StateField val subscribeNewslettersAfterSignUp: Boolean = false,
    @field:StateField val educationSignUp: Boolean = false,
    @field:StateField val termsOfUseVersion: String? = null,
    @field:StateField val canShowSubscriptionExpiredDialog: Boolean = true,
    @field:StateField val canShowRevokedTokenToast: Boolean = true,
    val records: Map<AuthProvider, AuthRecord> = emptyMap()
) : StateType {
    // A substitute user id takes precedence over the signed-in user id
    val id: String?
        get() = suId ?: userId
}
