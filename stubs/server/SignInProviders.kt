// Sign-in service stand-ins: the providers' side of Google, Microsoft, Apple, Clever, Simon &
// Schuster, CNED, GAR and e-sidoc sign-in, which can't be had here. Each hands out what the app
// gets from the real service (an OAuth redirect with a code, a Google account, a ticket, a CNED
// account) and records it in the backend stand-in, whose auth endpoints exchange it for an account.
package stubs.server

import java.net.URI
import java.net.URLDecoder
import java.util.UUID

/**
 * The provider's authorization page, signed in as [email]: the redirect the app catches
 * ([redirectUri]) with a new code and the request's state.
 */
fun ServerState.authorize(provider: String, requestUri: String, redirectUri: String, email: String, firstName: String, lastName: String? = null): String {
    val state = URI(requestUri).rawQuery.split('&').map { it.split('=', limit = 2) }
        .firstOrNull { it[0] == "state" }?.getOrNull(1)?.let { URLDecoder.decode(it, Charsets.UTF_8) }
    val code = issueCode(provider, email, firstName, lastName)
    return "$redirectUri?code=$code" + (state?.let { "&state=$it" } ?: "")
}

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
