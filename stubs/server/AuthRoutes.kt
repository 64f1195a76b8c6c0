// Backend stand-in: the auth and account endpoints of the app's backend, which can't be had here:
// password sign-up (POST auth/password) and sign-in (PUT auth/password), one-time token login and
// delete, logout (DELETE auth), username lookup, newsletters, the user, the country and the terms
// of use (TermsOfUseApi and POST terms-of-use/{version}). Any client id is accepted.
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

    // One-time token login; the token stays valid until the app deletes it (set-password needs it).
    put("auth/one-time") { call ->
        val token = call.json().required("token")
        val user = call.state.oneTimeTokens[token]?.let(call.state.users::get)
            ?: throw ApiError(404, "Unknown one-time token", "not-found", "token")
        Reply.ok(authResult(call, user))
    }

    delete("auth/one-time") { call ->
        val user = call.requireUser()
        val token = call.query("token") ?: throw ApiError.badRequest("token is required")
        if (call.state.oneTimeTokens[token] != user.id) throw ApiError.notFound("One-time token")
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

private fun JsonObject.required(name: String): String =
    string(name) ?: throw ApiError.badRequest("$name is required")

/** Auth.Result: a new session for [user]. */
private fun authResult(call: Call, user: StoredUser) =
    mapOf("token" to call.state.openSession(user), "id" to user.id)

/** The client's models.User; email, terms, credits and the like only for the user themself. */
fun userJson(user: StoredUser, viewer: StoredUser?): Map<String, Any?> {
    val json = linkedMapOf<String, Any?>(
        "id" to user.id,
        "created" to user.created,
        "username" to user.username,
        "name" to mapOf("first" to user.firstName, "last" to user.lastName),
        "account_type" to user.accountType,
    )
    if (viewer?.id == user.id) {
        json += mapOf(
            "email" to user.email,
            "password" to user.hasPassword,
            "connections" to listOfNotNull("password".takeIf { user.hasPassword }),
            "accepted_terms_of_use" to user.acceptedTermsOfUse,
            "has_subscription" to false,
            "publisher_credits" to user.publisherCredits,
        )
    }
    return json
}
