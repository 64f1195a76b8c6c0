// Sign-in service stand-ins: the providers' side of Google, Microsoft, Apple, Clever, Simon &
// Schuster, Harlequin, HarperCollins, WSJ, Facebook, Twitter, CNED, GAR and e-sidoc sign-in, which
// can't be had here. Each hands out what the app gets from the real service (an OAuth redirect with
// a code or a token, a Google account, a ticket, a CNED account, Twitter's tokens) and records it in
// the backend stand-in, whose auth endpoints exchange it for an account. Twitter's API token
// endpoints are served by the backend stand-in under "twitter/" (the setting garvira.twitterApiUrl).
package stubs.server

import java.net.URI
import java.net.URLDecoder
import java.util.UUID

/**
 * The provider's authorization page, signed in as [email]: the redirect the app catches
 * ([redirectUri]) with the request's state and a new code, or an access token when the request
 * asks for one (response_type=token), or for Twitter's request token (oauth_token) a verifier.
 */
fun ServerState.authorize(provider: String, requestUri: String, redirectUri: String, email: String, firstName: String, lastName: String? = null): String {
    val query = URI(requestUri).rawQuery.split('&').map { it.split('=', limit = 2) }
        .associate { it[0] to URLDecoder.decode(it.getOrElse(1) { "" }, Charsets.UTF_8) }
    val code = issueCode(provider, email, firstName, lastName)
    val answer = when {
        "oauth_token" in query -> "oauth_token=${query["oauth_token"]}&oauth_verifier=$code"
        // Here the access token comes back in the query after "?", unlike OAuth 2.0's implicit
        // grant, which returns it in the URL fragment.
        query["response_type"] == "token" -> "access_token=$code"
        else -> "code=$code"
    }
    return "$redirectUri?$answer" + (query["state"]?.let { "&state=$it" } ?: "")
}

/**
 * Twitter's OAuth 1.0a token endpoints, answering form-encoded bodies: a request token for the
 * authorization page, then for its verifier the user's access token and secret (which PUT
 * auth/twitter takes). The app's key and secret (basic authentication) are not checked.
 */
fun Routes.twitterRoutes() {
    post("twitter/oauth/request_token") { call ->
        call.query("oauth_callback") ?: throw ApiError.badRequest("oauth_callback is required")
        formReply("oauth_token" to UUID.randomUUID().toString(), "oauth_token_secret" to UUID.randomUUID().toString(), "oauth_callback_confirmed" to "true")
    }
    post("twitter/oauth/access_token") { call ->
        val identity = call.state.authStore.exchange("twitter", call.query("oauth_verifier") ?: throw ApiError.badRequest("oauth_verifier is required"))
        val token = UUID.randomUUID().toString()
        val secret = UUID.randomUUID().toString()
        call.state.authStore.providerCodes[token] = identity
        call.state.authStore.twitterSecrets[token] = secret
        // The reply has no user_id, unlike Twitter's access-token response, and screen_name is the
        // first name the test gave.
        formReply("oauth_token" to token, "oauth_token_secret" to secret, "screen_name" to identity.firstName)
    }
}

private fun formReply(vararg values: Pair<String, String>) =
    Reply.bytes(values.joinToString("&") { "${it.first}=${it.second}" }.toByteArray(), "application/x-www-form-urlencoded")

/** A Google account: its id, which the app sends as the code of auth/google. */
fun ServerState.googleAccount(email: String, firstName: String, lastName: String? = null): String =
    issueCode("google", email, firstName, lastName)

/** A GAR or e-sidoc ticket ([provider] "gar" or "esidoc") for the sign-in link. */
fun ServerState.issueTicket(provider: String, email: String, firstName: String, lastName: String? = null): String =
    issueCode(provider, email, firstName, lastName)

fun ServerState.cnedAccount(login: String, password: String, firstName: String, lastName: String? = null) {
    authStore.cnedAccounts[login] = ProviderIdentity("cned", login, null, firstName, lastName) to password
}

private fun ServerState.issueCode(provider: String, email: String, firstName: String, lastName: String?): String =
    UUID.randomUUID().toString().also { authStore.providerCodes[it] = ProviderIdentity(provider, email, email, firstName, lastName) }
