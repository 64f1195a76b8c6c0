// Backend stand-in: the auth and account endpoints of the app's backend, which can't be had here:
// password sign-up (POST auth/password), sign-in (PUT auth/password) and reset, the sign-in of each
// provider (codes, tickets and accounts handed out by the providers' stand-ins in
// SignInProviders.kt), one-time token login and delete, logout (DELETE auth), username lookup,
// newsletters, the user and account deletion, invite codes, the country and the terms of use
// (TermsOfUseApi and POST terms-of-use/{version}). Any client id is accepted.
package stubs.server

import com.google.gson.JsonObject

fun Routes.authRoutes() {
    // Sign-up: the body is Auth.Password as its own adapter writes it.
    post("auth/password") { call ->
        val body = call.json()
        val name = body.get("name")?.takeIf { it.isJsonObject }?.asJsonObject
        val username = body.required("username")
        val user = call.state.register(
            username = username,
            password = body.required("password"),
            email = body.string("email") ?: throw ApiError(406, "An email is required", "invalid", "email"),
            firstName = name?.string("first") ?: username,
            lastName = name?.string("last")?.takeIf { it.isNotBlank() },
            accountType = body.string("account_type"),
            acceptedTermsOfUse = body.string("accepted_terms_of_use"),
        )
        user.product = call.product
        Reply.ok(authResult(call, user))
    }

    // Sign-in with a username or an email.
    put("auth/password") { call ->
        val body = call.json()
        val user = call.state.findUser(body.required("username"))
            ?: throw ApiError(404, "User not found", "not-found", "username")
        if (!user.checkPassword(body.required("password"))) throw ApiError(403, "Wrong password", "wrong-password", "password")
        body.string("accepted_terms_of_use")?.let(user.acceptedTermsOfUse::add)
        Reply.ok(authResult(call, user))
    }

    // A reset mail goes to the account's address, which the answer names.
    post("auth/password/reset") { call ->
        val user = call.state.findUser(call.json().required("username"))
            ?: throw ApiError(404, "User not found", "not-found", "username")
        val email = user.email ?: throw ApiError(406, "The account has no email", "invalid", "username")
        call.state.authStore.passwordResetMails += email
        Reply.ok(mapOf("email" to email))
    }

    // Google, Microsoft and Facebook (a token): POST signs up (a new account for the provider's
    // identity), PUT signs in (or, signed in, links the provider's account to the user).
    for (provider in listOf("google", "microsoft", "facebook")) {
        post("auth/$provider") { call ->
            val body = call.json()
            val identity = call.state.authStore.exchange(provider, body.string("token") ?: body.required("code"))
            if (call.state.authStore.linkedUser(call.state, identity) != null) throw ApiError(409, "Account already exists", "taken", "email")
            Reply.ok(authResult(call, call.state.providerUser(identity, body.string("account_type"), body.string("accepted_terms_of_use")).also { it.product = call.product }))
        }
        put("auth/$provider") { call ->
            val body = call.json()
            val identity = call.state.authStore.exchange(provider, body.string("token") ?: body.required("code"))
            val user = call.state.linkedOrLinking(identity, call.user)
                ?: throw ApiError(404, "No account for this $provider account", "not-found", "code")
            Reply.ok(authResult(call, user))
        }
    }

    // Providers with one endpoint sign in, making the account on first use (signed in: linking it).
    // (Harlequin sends its access token as "jwt".)
    for (provider in listOf("apple", "clever", "simonschuster", "harlequin", "harpercollins", "wallstreetjournal", "gar", "esidoc")) {
        post("auth/$provider") { call ->
            val body = call.json()
            val identity = call.state.authStore.exchange(provider, body.string("code") ?: body.string("jwt") ?: body.required("ticket"))
            Reply.ok(authResult(call, call.state.linkedOrLinking(identity, call.user) ?: call.state.providerUser(identity).also { it.product = call.product }))
        }
    }

    // Twitter signs in with the user's access token and secret (SignInProviders.kt's twitterRoutes),
    // making the account on first use.
    put("auth/twitter") { call ->
        val body = call.json()
        val key = body.required("key")
        if (call.state.authStore.twitterSecrets.remove(key) != body.required("secret")) throw ApiError(403, "Invalid Twitter token", "invalid-grant", "secret")
        val identity = call.state.authStore.exchange("twitter", key)
        Reply.ok(authResult(call, call.state.linkedOrLinking(identity, call.user) ?: call.state.providerUser(identity).also { it.product = call.product }))
    }

    post("auth/cned") { call ->
        val body = call.json()
        val account = call.state.authStore.cnedAccounts[body.required("login")]
            ?: throw ApiError(404, "Unknown CNED login", "not-found", "login")
        if (account.second != body.required("password")) throw ApiError(403, "Wrong password", "wrong-password", "password")
        Reply.ok(authResult(call, call.state.providerUser(account.first).also { it.product = call.product }))
    }

    // One-time token login; the token stays valid until the app deletes it (set-password needs it).
    put("auth/one-time") { call ->
        val token = call.json().required("token")
        val user = call.state.oneTimeTokens[token]?.let(call.state.users::get)
            ?: throw ApiError(404, "Unknown one-time token", "not-found", "token")
        Reply.ok(authResult(call, user))
    }

    // The link's token is enough: the app deletes it before it stores the session it got for it.
    delete("auth/one-time") { call ->
        val token = call.query("token") ?: throw ApiError.badRequest("token is required")
        if (call.state.oneTimeTokens[token] == null || call.user?.let { it.id != call.state.oneTimeTokens[token] } == true) throw ApiError.notFound("One-time token")
        call.state.oneTimeTokens.remove(token)
        Reply.noContent()
    }

    // Logout: revokes the session the Authorization header carries (device_token repeats it).
    delete("auth") { call ->
        val user = call.requireUser()
        call.state.sessions.remove(call.token)
        call.query("device_token")?.let { if (call.state.sessions[it] == user.id) call.state.sessions.remove(it) }
        Reply.noContent()
    }

    // 200 when the username is taken, 404 when it is free (UserRequests.Lookup).
    head("users/lookup") { call ->
        val username = call.query("username") ?: throw ApiError.badRequest("username is required")
        call.state.users.values.firstOrNull { it.username.equals(username, true) }
            ?: throw ApiError.notFound("User")
        Reply(200)
    }

    post("emails/subscriptions/newsletters") { call ->
        call.requireUser().newsletters = true
        Reply.noContent()
    }

    get("users/{id}") { call ->
        val user = call.state.users[call.param("id")] ?: throw ApiError.notFound("User")
        Reply.ok(fullUserJson(call, user))
    }

    // The account is deleted after a grace period; signing in again before it ends cancels it.
    delete("users/{id}") { call ->
        val user = call.requireUser()
        if (user.id != call.param("id")) throw ApiError(403, "Not allowed")
        call.state.authStore.pendingDeletions += user.id
        Reply.ok(mapOf("status" to 200))
    }

    get("education/codes/lookup") { call ->
        val code = call.query("code") ?: throw ApiError.badRequest("code is required")
        Reply.ok(call.state.authStore.invites[code.uppercase()]?.json() ?: throw ApiError.notFound("Code"))
    }

    // Redeeming makes the user a member of the code's classroom or school; the answer is empty
    // (AuthRequests.RedeemInvite reads no body).
    post("education/codes/redeem") { call ->
        val user = call.requireUser()
        val invite = call.state.authStore.invites[call.json().required("code").uppercase()] ?: throw ApiError.notFound("Code")
        call.state.memberships.getOrPut(invite.targetId) { linkedSetOf() } += user.id
        Reply.noContent()
    }

    get("country") { call -> Reply.ok(mapOf("country" to call.state.country)) }

    get("apps/{product}/terms-of-use-version") { call ->
        val version = call.state.termsOfUseVersions[call.param("product")] ?: throw ApiError.notFound("Product")
        Reply.ok(mapOf("version" to version))
    }

    post("terms-of-use/{version}") { call ->
        val user = call.requireUser()
        val version = call.param("version")
        if (version !in call.state.termsOfUseVersions.values) throw ApiError.notFound("Terms-of-use version")
        if (version !in user.acceptedTermsOfUse) user.acceptedTermsOfUse += version
        Reply.noContent()
    }
}

/** The product an account is made in: the client's X-Garvira-Product (HeaderInterceptor), none for the public app. */
private val Call.product: String get() = header("X-Garvira-Product") ?: "PUBLIC"

private fun JsonObject.required(name: String): String =
    string(name) ?: throw ApiError.badRequest("$name is required")

/** Auth.Result: a new session for [user]; a pending account deletion is cancelled. */
private fun authResult(call: Call, user: StoredUser) = mapOf(
    "token" to call.state.openSession(user),
    "id" to user.id,
    "account_deletion_cancelled" to call.state.authStore.pendingDeletions.remove(user.id),
)

/** What sign-in keeps besides the accounts: provider codes and links, invites, mails and deletions. */
class AuthStore {
    /** Authorization codes and tickets the providers' stand-ins handed out: code -> identity. */
    val providerCodes = mutableMapOf<String, ProviderIdentity>()
    /** (provider, subject) -> user id. */
    val links = mutableMapOf<Pair<String, String>, String>()
    /** CNED login -> (identity, password). */
    val cnedAccounts = mutableMapOf<String, Pair<ProviderIdentity, String>>()
    /** Twitter access token -> its secret. */
    val twitterSecrets = mutableMapOf<String, String>()
    val invites = mutableMapOf<String, InviteCode>()
    val pendingDeletions = mutableSetOf<String>()
    val passwordResetMails = mutableListOf<String>()

    /** The identity behind a code; an OAuth code or a ticket works once, a Google account id stays. */
    fun exchange(provider: String, code: String): ProviderIdentity {
        val identity = providerCodes[code]?.takeIf { it.provider == provider }
            ?: throw ApiError(400, "Invalid $provider code", "invalid-grant", "code")
        if (provider != "google") providerCodes.remove(code)
        return identity
    }

    fun linkedUser(state: ServerState, identity: ProviderIdentity): StoredUser? =
        links[identity.provider to identity.subject]?.let(state.users::get)
}

val ServerState.authStore get() = part { AuthStore() }

/** Classroom or school id -> ids of its members (invite codes redeemed). */
class Memberships : HashMap<String, MutableSet<String>>()

val ServerState.memberships get() = part { Memberships() }

/** An account at a sign-in provider. */
class ProviderIdentity(val provider: String, val subject: String, val email: String?, val firstName: String, val lastName: String?)

/** An invite code of a classroom or a school, for students or teachers (models.Invite). */
class InviteCode(
    val code: String,
    val type: String,
    val targetId: String,
    val targetName: String,
    val isSchool: Boolean,
    val firstName: String? = null,
    val lastName: String? = null,
) {
    fun json() = mapOf(
        "code" to code,
        "action" to mapOf(
            "type" to type,
            (if (isSchool) "school" else "course") to mapOf("id" to targetId, "name" to targetName, "teachers" to emptyList<Any>()),
        ),
        "firstname" to firstName,
        "lastname" to lastName,
    )
}

/** The account linked to [identity], made (username from the email or name) and linked on first use. */
fun ServerState.providerUser(identity: ProviderIdentity, accountType: String? = null, acceptedTerms: String? = null): StoredUser {
    authStore.linkedUser(this, identity)?.let { return it }
    val base = (identity.email?.substringBefore('@') ?: identity.firstName).replace(Regex("[^a-zA-Z_0-9]"), "_").padEnd(3, '_')
    val username = generateSequence(1) { it + 1 }.map { if (it == 1) base else "$base$it" }.first { findUser(it) == null }
    val user = StoredUser(
        "user-${identity.provider}-${authStore.links.size + 1}", username, identity.firstName, identity.lastName,
        identity.email?.takeIf { findUser(it) == null }, accountType, System.currentTimeMillis() / 1000,
    )
    acceptedTerms?.let(user.acceptedTermsOfUse::add)
    users[user.id] = user
    authStore.links[identity.provider to identity.subject] = user.id
    user.connections += identity.provider
    return user
}

/** The client's models.User; email, terms, credits and the like only for the user themself. */
fun userJson(user: StoredUser, viewer: StoredUser?): Map<String, Any?> {
    val json = linkedMapOf<String, Any?>(
        "id" to user.id,
        "created" to user.created,
        "username" to user.username,
        "name" to mapOf("first" to user.firstName, "last" to user.lastName),
        "account_type" to user.accountType,
        "admin" to user.admin.takeIf { it },
    )
    if (viewer?.id == user.id) {
        json += mapOf(
            "email" to user.email,
            "password" to user.hasPassword,
            "connections" to listOfNotNull("password".takeIf { user.hasPassword }) + user.connections,
            "accepted_terms_of_use" to user.acceptedTermsOfUse,
            "has_subscription" to user.hasSubscription,
            "publisher_credits" to user.publisherCredits,
        )
    }
    return json
}

/** Test hook: an invite code of a classroom or, with [isSchool], a school. */
fun ServerState.issueInviteCode(type: String, targetId: String, targetName: String, isSchool: Boolean = false): String =
    "CODE${authStore.invites.size + 1}".also { authStore.invites[it] = InviteCode(it, type, targetId, targetName, isSchool) }
