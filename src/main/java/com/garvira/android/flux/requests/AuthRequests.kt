/*
 * Defines the request actions for sign-in, sign-up and related account calls. Each nested class
 * builds one Retrofit Call in buildRequestCall from its constructor arguments, and its onSuccess
 * or onFailure turns the outcome into a rekotlin Action through dispatch. Provider logins extend
 * BaseAuthRequestAction: they pass it a MetadataAction success event, fixed at construction, and
 * an isSignUp flag. Silent variants extend SilentAuthRequest and only dispatch a plain Success.
 * Most bodies read AuthSession.getInstance().refreshToken when the call is built, not when the
 * object is created, so the session singleton must be ready by then.
 */
package com.garvira.android.flux.requests

import analytics.Action.MetadataAction
import analytics.accountTypeAnalyticsName
import analytics.AnalyticsTracker
import app.core.AppConfig
import app.core.PrivacyLevel
import app.network.ApiException
import app.network.GarviraApiService as ApiService
import app.network.TermsOfUseApi
import auth.AuthSession
import com.garvira.android.extensions.DiscriminatedTypeAdapter
import com.garvira.android.flux.actions.ReportedAction
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.models.Country
import com.garvira.android.models.Invite
import com.garvira.android.models.UserName
import com.garvira.android.network.models.Auth
import com.garvira.android.network.models.AuthProvider
import com.garvira.android.network.models.RawResponse
import com.garvira.android.network.models.TermsOfUseVersion
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.annotations.JsonAdapter
import org.rekotlin.Action
import okhttp3.Headers
import retrofit2.Call
import java.util.Locale

/**
 * Works only as a namespace: it holds no state, and callers create the nested classes directly,
 * for example AuthRequests.FetchCountry().
 */
class AuthRequests {

    /**
     * Overrides neither onSuccess nor onFailure, so both outcomes fall to DragonstoneRequest's
     * defaults.
     */
    class DeleteOneTimeToken(private val token: String) : DragonstoneRequest<Void>() {
        override fun buildRequestCall(client: ApiService): Call<Void> {
            return client.deleteOneTimeToken(token)
        }
    }

    /**
     * Email sign-up that also sends an account type. It handles its own success instead of going
     * through BaseAuthRequestAction. AuthenticateGoogle dispatches this class's Success too, so
     * reducers matching SignUpEducation.Success see both email and Google education sign-ups.
     */
    class SignUpEducation(
        private val name: UserName,
        private val username: String,
        private val email: String,
        private val password: String,
        private val accountType: AccountType,
        val termsOfUseVersion: String?
    ) : DragonstoneRequest<Auth.Result>() {

        override fun onFailure(error: Throwable) {
            dispatch(Failure(error))
        }

        /**
         * The metadata has two keys: "provider" is always the email provider's analytics name, and
         * "kind" comes from the account type.
         */
        override fun onSuccess(result: Auth.Result, headers: Headers) {
            eventReporter.logEvent(
                eventName = "Signed Up",
                metadata = mapOf(
                    "provider" to AuthProvider.EMAIL.analyticsName,
                    "kind" to accountType.accountTypeAnalyticsName()
                )
            )
            dispatch(Success(result))
        }

        /**
         * Posts to loginPassword, the same endpoint as the sign-up branch of AuthenticatePassword,
         * and adds accountType to the body.
         */
        override fun buildRequestCall(client: ApiService): Call<Auth.Result> =
            client.loginPassword(
                Auth.Password(
                    username = username,
                    password = password,
                    client = AuthSession.getInstance().refreshToken,
                    name = name,
                    email = email,
                    accountType = accountType,
                    termsOfUseVersion = termsOfUseVersion
                )
            )

        data class Success(val result: Auth.Result) : Action
        data class Failure(val error: Throwable?) : Action
    }

    /**
     * Lists HTTP 404 as an Unreported code for this request through the RequestAction annotation.
     */
    @RequestAction.Unreported(httpCodes = [404])
    class LookupInvite(private val code: String) : DragonstoneRequest<Invite>() {
        override fun buildRequestCall(client: ApiService) = client.lookupEducationCode(code)

        /**
         * The status is filled in only when the error is an ApiException. An ApiException with
         * code 404 gives Failure(404, error), and any other Throwable gives Failure(null, error).
         */
        override fun onFailure(error: Throwable) = dispatch(
            Failure(
                httpStatus = (error as? ApiException)?.code(),
                error = error
            )
        )

        override fun onSuccess(result: Invite, headers: Headers) {
            dispatch(Success(result))
        }

        data class Success(val invite: Invite) : Action
        data class Failure(val httpStatus: Int? = null, val error: Throwable?) : Action
    }

    /**
     * Only invite.code goes to the server, wrapped in RedeemInviteBody. The RawResponse body is
     * not read, because only the headers-only onSuccess is overridden.
     */
    class RedeemInvite(val invite: Invite) : DragonstoneRequest<RawResponse>() {
        override fun buildRequestCall(client: ApiService) = client.redeemEducationCode(Auth.RedeemInviteBody(invite.code))

        override fun onFailure(error: Throwable) = dispatch(
            Failure(
                httpStatus = (error as? ApiException)?.code(),
                error = error
            )
        )

        override fun onSuccess(headers: Headers) {
            dispatch(Success())
        }

        /**
         * A plain class, not a data class, so two instances are never equal; reducers have to
         * match it by type.
         */
        class Success : Action
        data class Failure(val httpStatus: Int?, val error: Throwable?) : Action
    }

    /**
     * Sign-in only. The constructor property client has the same name as the buildRequestCall
     * parameter, so the body uses this.client to reach the credential string.
     */
    class AuthenticateTwitter(
        private val client: String,
        private val secret: String
    ) : BaseAuthRequestAction(
        successEvent = MetadataAction(
            "Signed In",
            mapOf("provider" to AuthProvider.TWITTER.analyticsName)
        )
    ) {
        override val isSignUp = false

        override fun buildRequestCall(client: ApiService): Call<Auth.Result> =
            client.updateTwitterAuth(
                Auth.Twitter(
                    this.client,
                    secret,
                    AuthSession.getInstance().refreshToken
                )
            )
    }

    /**
     * create picks both the endpoint and the event name. true means loginFacebook and "Signed Up";
     * false means updateFacebookAuth and "Signed In". termsOfUseVersion is sent either way.
     */
    class AuthenticateFacebook(
        private val token: String,
        val create: Boolean = false,
        val termsOfUseVersion: String?
    ) : BaseAuthRequestAction(
        successEvent = MetadataAction(
            name = if (create) "Signed Up" else "Signed In",
            metadata = mapOf("provider" to AuthProvider.FACEBOOK.analyticsName)
        )
    ) {
        /**
         * Reads the same create flag as the success event, so isSignUp and the event name always
         * agree.
         */
        override val isSignUp = create

        override fun buildRequestCall(client: ApiService): Call<Auth.Result> {
            val facebook = Auth.Facebook(token, AuthSession.getInstance().refreshToken, termsOfUseVersion)
            return if (create) client.loginFacebook(facebook) else client.updateFacebookAuth(facebook)
        }
    }

    /**
     * Whether email is set decides sign-up or sign-in. With an email, the request goes to
     * loginPassword and logs "Signed Up"; with email null, it goes to updatePasswordAuth and logs
     * "Signed In".
     */
    class AuthenticatePassword(
        val username: String,
        val password: String,
        val name: UserName? = null,
        val email: String? = null,
        val termsOfUseVersion: String? = null
    ) : BaseAuthRequestAction(
        successEvent = MetadataAction(
            name = if (email != null) "Signed Up" else "Signed In",
            metadata = mapOf("provider" to AuthProvider.EMAIL.analyticsName)
        )
    ) {
        override val isSignUp = email != null

        /**
         * The two branches build identical Password bodies; only the endpoint changes.
         */
        override fun buildRequestCall(client: ApiService): Call<Auth.Result> =
            (if (email != null) client.loginPassword(
                Auth.Password(
                    username = username,
                    password = password,
                    client = AuthSession.getInstance().refreshToken,
                    name = name,
                    email = email,
                    termsOfUseVersion = termsOfUseVersion
                )
            ) else client.updatePasswordAuth(
                Auth.Password(
                    username = username,
                    password = password,
                    client = AuthSession.getInstance().refreshToken,
                    name = name,
                    email = email,
                    termsOfUseVersion = termsOfUseVersion
                )
            ))
    }

    /**
     * 404 is an Unreported code here. Failure carries the HTTP status in the same way as
     * LookupInvite.
     */
    @RequestAction.Unreported(httpCodes = [404])
    class ResetPassword(private val username: String) : DragonstoneRequest<Auth.ResetPasswordResponse>() {
        override fun buildRequestCall(client: ApiService) = client.resetPassword(
            Auth.ResetPassword(
                username = username,
                client = AuthSession.getInstance().refreshToken
            )
        )

        override fun onFailure(error: Throwable) {
            // Null when the error is not an ApiException, for example when the failure happened
            // before any HTTP response.
            val httpStatus = (error as? ApiException)?.code()
            dispatch(Failure(httpStatus, error))
        }

        override fun onSuccess(result: Auth.ResetPasswordResponse, headers: Headers) {
            dispatch(Success(result))
        }

        /**
         * The only Success here that is a ReportedAction. Its analyticsEvent ignores the state and
         * always yields a "Reset Password" MetadataAction.
         */
        data class Success(val response: Auth.ResetPasswordResponse) : ReportedAction {
            override fun analyticsEvent(state: AppState) =
                MetadataAction("Reset Password")
        }

        data class Failure(val httpStatus: Int? = null, val error: Throwable?) : Action
    }

    /**
     * Base for background re-authentication: subclasses supply only buildRequestCall. Success is
     * dispatched with no analytics event, and failure is left to DragonstoneRequest.
     */
    abstract class SilentAuthRequest : DragonstoneRequest<Auth.Result>() {
        override fun onSuccess(result: Auth.Result, headers: Headers) {
            dispatch(Success(result))
        }

        data class Success(val result: Auth.Result) : Action
    }

    /**
     * mode decides the endpoint, the success event name and isSignUp. All three are derived from
     * the same val, so they cannot disagree.
     */
    class AuthenticateGoogle(
        private val serverAuthCode: String,
        val mode: Mode
    ) : BaseAuthRequestAction(
        successEvent = MetadataAction(
            name = mode.analyticsEventName,
            metadata = mapOf("provider" to AuthProvider.GOOGLE.analyticsName)
        )
    ) {
        override val isSignUp = mode is Mode.SignUp

        /**
         * Each subtype stores its kind string as a field, so a serialized Mode carries the "kind"
         * discriminator that ModeAdapter reads back.
         */
        @JsonAdapter(Companion.ModeAdapter::class)
        sealed class Mode(private val kind: String) {
            object SignIn : Mode(kind = "sign-in")
            data class SignUp(
                val termsOfUseVersion: String?,
                val accountType: AccountType? = null
            ) : Mode(kind = "sign-up")

            /**
             * The when is exhaustive over the sealed subtypes, so adding a new Mode breaks the
             * build here until it is given an event name.
             */
            val analyticsEventName: String
                get() = when (this) {
                    is SignIn -> "Signed In"
                    is SignUp -> "Signed Up"
                }
        }

        companion object {
            // Picks the Mode subtype from the "kind" field
            object ModeAdapter : DiscriminatedTypeAdapter<Mode>("kind") {
                /**
                 * "sign-in" returns the SignIn singleton. "sign-up" maps the same JSON object onto
                 * SignUp with a fresh Gson, which fills termsOfUseVersion and accountType. Any
                 * other kind throws IllegalArgumentException.
                 */
                override fun readObject(jsonObject: JsonObject, type: String): Mode = when (type) {
                    "sign-in" -> Mode.SignIn
                    "sign-up" -> Gson().fromJson(jsonObject, Mode.SignUp::class.java)
                    else -> throw IllegalArgumentException()
                }
            }
        }

        /**
         * When the education product is configured and this is a sign-up, the base onSuccess is
         * skipped. The success analytics event is reported directly, and SignUpEducation.Success
         * is dispatched in place of the base class's result handling.
         */
        override fun onSuccess(result: Auth.Result, headers: Headers) {
            if (AppConfig.educationProduct == PrivacyLevel.EDUCATION && mode is Mode.SignUp) {
                reportSuccessAnalyticsEvent()
                dispatch(SignUpEducation.Success(result))
            } else {
                super.onSuccess(result, headers)
            }
        }

        /**
         * SignIn goes to updateGoogleAuth with accountType null. SignUp goes to loginGoogle with
         * the mode's accountType, which may be null, and its terms version. Smart casting works
         * because mode is a val.
         */
        override fun buildRequestCall(client: ApiService) = when (mode) {
            is Mode.SignIn -> client.updateGoogleAuth(
                Auth.Google(
                    serverAuthCode = serverAuthCode,
                    clientId = AuthSession.getInstance().refreshToken,
                    accountType = null
                )
            )
            is Mode.SignUp -> client.loginGoogle(
                Auth.Google(
                    serverAuthCode = serverAuthCode,
                    clientId = AuthSession.getInstance().refreshToken,
                    accountType = mode.accountType,
                    termsOfUseVersion = mode.termsOfUseVersion
                )
            )
        }
    }

    /**
     * Sends the same body as the SignIn branch of AuthenticateGoogle, to the same endpoint, but
     * logs no analytics and dispatches SilentAuthRequest.Success.
     */
    class AuthenticateGoogleSilent(val serverAuthCode: String) : SilentAuthRequest() {
        override fun buildRequestCall(client: ApiService) = client.updateGoogleAuth(
            Auth.Google(
                serverAuthCode = serverAuthCode,
                clientId = AuthSession.getInstance().refreshToken,
                accountType = null
            )
        )
    }

    /**
     * OAuth authorization-code sign-in that shares the Auth.OAuthCode body with several other
     * providers below. It is sign-in only, so isSignUp is fixed to false.
     */
    class AuthenticateClever(
        private val authorizationCode: String,
        private val redirectUri: String
    ) : BaseAuthRequestAction(
        successEvent = MetadataAction(
            name = "Signed In",
            metadata = mapOf("provider" to AuthProvider.CLEVER.analyticsName)
        )
    ) {
        override val isSignUp = false

        override fun buildRequestCall(client: ApiService) = client.loginClever(
            Auth.OAuthCode(
                authorizationCode = authorizationCode,
                clientId = AuthSession.getInstance().refreshToken,
                redirectUri = redirectUri
            )
        )
    }

    /**
     * Sends an access token already obtained, not an authorization code, together with the session
     * refreshToken.
     */
    class AuthenticateHarlequin(private val accessToken: String) : BaseAuthRequestAction(
        successEvent = MetadataAction(
            name = "Signed In",
            metadata = mapOf("provider" to AuthProvider.HARLEQUIN.analyticsName)
        )
    ) {
        override val isSignUp = false

        override fun buildRequestCall(client: ApiService) =
            client.loginHarlequin(Auth.HarlequinClientToken(accessToken, AuthSession.getInstance().refreshToken))
    }

    /**
     * The body has the same OAuthCode shape as AuthenticateClever; only the endpoint and the
     * provider's analytics name differ.
     */
    class AuthenticateHarperCollins(
        private val authCode: String,
        private val redirectUri: String
    ) : BaseAuthRequestAction(
        successEvent = MetadataAction(
            name = "Signed In",
            metadata = mapOf("provider" to AuthProvider.HARPERCOLLINS.analyticsName)
        )
    ) {
        override val isSignUp = false

        override fun buildRequestCall(client: ApiService) = client.loginHarperCollins(
            Auth.OAuthCode(
                authorizationCode = authCode,
                clientId = AuthSession.getInstance().refreshToken,
                redirectUri = redirectUri
            )
        )
    }

    /**
     * Sign-in only; posts an OAuthCode body to loginWallStreetJournal.
     */
    class AuthenticateWSJ(
        private val authCode: String,
        private val redirectUri: String
    ) : BaseAuthRequestAction(
        successEvent = MetadataAction(
            name = "Signed In",
            metadata = mapOf("provider" to AuthProvider.WSJ.analyticsName)
        )
    ) {
        override val isSignUp = false

        override fun buildRequestCall(client: ApiService) = client.loginWallStreetJournal(
            Auth.OAuthCode(
                authorizationCode = authCode,
                clientId = AuthSession.getInstance().refreshToken,
                redirectUri = redirectUri
            )
        )
    }

    /**
     * Sign-in through loginSimonSchuster with an OAuthCode body; it logs "Signed In".
     */
    class SignInSimonSchuster(
        private val authCode: String,
        private val redirectUri: String
    ) : BaseAuthRequestAction(
        successEvent = MetadataAction(
            name = "Signed In",
            metadata = mapOf("provider" to AuthProvider.SIMONSCHUTER.analyticsName)
        )
    ) {
        override val isSignUp = false

        override fun buildRequestCall(client: ApiService) = client.loginSimonSchuster(
            Auth.OAuthCode(
                authorizationCode = authCode,
                clientId = AuthSession.getInstance().refreshToken,
                redirectUri = redirectUri
            )
        )
    }

    /**
     * Silent counterpart of SignInSimonSchuster: it posts the same OAuthCode body to
     * updateSimonSchusterAuth with no analytics.
     */
    class SignUpSimonSchusterSilent(
        private val authCode: String,
        private val redirectUri: String
    ) : SilentAuthRequest() {
        override fun buildRequestCall(client: ApiService) = client.updateSimonSchusterAuth(
            Auth.OAuthCode(
                authorizationCode = authCode,
                clientId = AuthSession.getInstance().refreshToken,
                redirectUri = redirectUri
            )
        )
    }

    /**
     * The empty onSuccess means nothing is dispatched after unlinking.
     */
    class UnlinkSimonSchuster : DragonstoneRequest<Void>() {
        override fun buildRequestCall(client: ApiService) = client.logoutSimonSchuster()

        override fun onSuccess(headers: Headers) {
            //no-op
        }
    }

    /**
     * Works like AuthenticateGoogle but also sends the granted scopes. Here SignUp requires a
     * non-null accountType, and onSuccess has no education-product override.
     */
    class AuthenticateMicrosoft(
        private val authCode: String,
        private val redirectUri: String,
        private val scopes: List<String>,
        private val mode: Mode
    ) : BaseAuthRequestAction(
        successEvent = MetadataAction(
            name = mode.analyticsEventName,
            metadata = mapOf("provider" to AuthProvider.MICROSOFT.analyticsName)
        )
    ) {
        override val isSignUp: Boolean = mode is Mode.SignUp

        /**
         * A separate sealed hierarchy from AuthenticateGoogle.Mode, so a Google mode cannot be
         * passed here even though the kinds use the same strings.
         */
        @JsonAdapter(Companion.ModeAdapter::class)
        sealed class Mode(private val kind: String) {
            object SignIn : Mode(kind = "sign-in")
            data class SignUp(
                val termsOfUseVersion: String?,
                val accountType: AccountType
            ) : Mode(kind = "sign-up")

            val analyticsEventName: String
                get() = when (this) {
                    is SignIn -> "Signed In"
                    is SignUp -> "Signed Up"
                }
        }

        companion object {
            // Picks the Mode subtype from the "kind" field
            object ModeAdapter : DiscriminatedTypeAdapter<Mode>("kind") {
                override fun readObject(jsonObject: JsonObject, type: String): Mode = when (type) {
                    "sign-in" -> Mode.SignIn
                    "sign-up" -> Gson().fromJson(jsonObject, Mode.SignUp::class.java)
                    else -> throw IllegalArgumentException()
                }
            }
        }

        /**
         * The SignIn body omits accountType and termsOfUseVersion. Only SignUp, through
         * loginMicrosoft, sends them.
         */
        override fun buildRequestCall(client: ApiService) = when (mode) {
            is Mode.SignIn -> client.updateMicrosoftAuth(
                Auth.Microsoft(
                    authorizationCode = authCode,
                    clientId = AuthSession.getInstance().refreshToken,
                    redirectUri = redirectUri,
                    scopes = scopes
                )
            )
            is Mode.SignUp -> client.loginMicrosoft(
                Auth.Microsoft(
                    authorizationCode = authCode,
                    clientId = AuthSession.getInstance().refreshToken,
                    redirectUri = redirectUri,
                    scopes = scopes,
                    accountType = mode.accountType,
                    termsOfUseVersion = mode.termsOfUseVersion
                )
            )
        }
    }

    /**
     * Mirrors the SignIn branch of AuthenticateMicrosoft, including the scopes, through
     * SilentAuthRequest.
     */
    class AuthenticateMicrosoftSilent(
        private val authCode: String,
        private val redirectUri: String,
        private val scopes: List<String>
    ) : SilentAuthRequest() {
        override fun buildRequestCall(client: ApiService) = client.updateMicrosoftAuth(
            Auth.Microsoft(
                authorizationCode = authCode,
                clientId = AuthSession.getInstance().refreshToken,
                redirectUri = redirectUri,
                scopes = scopes
            )
        )
    }

    /**
     * Sends the login and password directly, not an OAuth code; sign-in only.
     */
    class AuthenticateCned(
        private val login: String,
        private val password: String
    ) : BaseAuthRequestAction(
        successEvent = MetadataAction(
            name = "Signed In",
            metadata = mapOf("provider" to AuthProvider.CNED.analyticsName)
        )
    ) {
        override val isSignUp = false

        override fun buildRequestCall(client: ApiService) =
            client.loginCned(Auth.Cned(login, password, AuthSession.getInstance().refreshToken))
    }

    /**
     * appleClientId and clientId are separate fields: clientId carries the session refreshToken,
     * and appleClientId comes from the caller.
     */
    class AuthenticateApple(
        private val appleClientId: String,
        private val authCode: String,
        private val redirectUri: String
    ) : BaseAuthRequestAction(
        successEvent = MetadataAction(
            name = "Signed In",
            metadata = mapOf("provider" to AuthProvider.APPLE.analyticsName)
        )
    ) {
        override val isSignUp = false

        override fun buildRequestCall(client: ApiService) = client.loginApple(
            Auth.Apple(
                clientId = AuthSession.getInstance().refreshToken,
                appleClientId = appleClientId,
                authCode = authCode,
                redirectUri = redirectUri
            )
        )
    }

    /**
     * The token is passed twice: raw, and formatted as a bearer value. For example, "abc" becomes
     * "Bearer abc".
     */
    class DeleteToken(private val authToken: String) : DragonstoneRequest<Void>() {
        override fun buildRequestCall(client: ApiService) =
            client.unregisterDevice(authToken, "Bearer $authToken")
    }

    /**
     * After the server accepts the version, the current user is fetched again through
     * UserRequests.Fetch. When state.auth.id is null, nothing is dispatched.
     */
    class AcceptTermsOfUse(private val version: String) : DragonstoneRequest<Void>() {
        override fun buildRequestCall(client: ApiService) = client.acceptTermsOfUse(version)

        override fun onSuccess(headers: Headers) {
            state.auth.id?.let { userId ->
                dispatch(UserRequests.Fetch(id = userId))
            }
        }
    }

    /**
     * Success dispatches nothing; failure falls to the DragonstoneRequest default.
     */
    class SubscribeToNewsletters : DragonstoneRequest<Void>() {
        override fun buildRequestCall(client: ApiService) =
            client.subscribeNewsletters()

        override fun onSuccess(headers: Headers) {
            //no-op
        }
    }

    class FetchCountry : DragonstoneRequest<Country>() {
        override fun buildRequestCall(client: ApiService) = client.getCountry()

        override fun onSuccess(result: Country, headers: Headers) {
            dispatch(Success(result))
        }

        data class Success(val country: Country) : Action
    }

    /**
     * Uses QueensgateRequest with TermsOfUseApi, not the main ApiService that every other request
     * here uses.
     */
    class GetTermsOfUseVersion : QueensgateRequest<TermsOfUseVersion>() {
        override fun buildRequestCall(client: TermsOfUseApi): Call<TermsOfUseVersion> {
            // The lowercase uses Locale.US, so PrivacyLevel.EDUCATION always becomes "education"
            // whatever the device locale, for example under Turkish casing rules.
            val product = AppConfig.educationProduct.name.lowercase(Locale.US)
            return client.fetchTermsVersion(product)
        }

        override fun onSuccess(result: TermsOfUseVersion, headers: Headers) {
            // Only the version string is dispatched; the rest of the TermsOfUseVersion response is
            // dropped.
            dispatch(Success(result.version))
        }

        data class Success(val termsOfUseVersion: String) : Action
    }
}
