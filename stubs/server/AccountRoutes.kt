// Backend stand-in: the endpoints of account settings, admin search, switch user, on the in-memory state.
package stubs.server

fun Routes.accountRoutes() {
    // Users by username or name, for admins only (AdminRequests.SearchUsers).
    get("admin/users/search") { call ->
        if (!call.requireUser().admin) throw ApiError(403, "Admins only")
        val query = call.query("q").orEmpty()
        call.page(call.state.users.values.filter { user ->
            listOf(user.username, "${user.firstName} ${user.lastName.orEmpty()}").any { it.contains(query, ignoreCase = true) }
        }.map { user ->
            mapOf("id" to user.id, "result" to mapOf("name" to mapOf("first" to user.firstName, "last" to user.lastName),
                "username" to user.username, "email" to user.email, "product" to user.product))
        })
    }
}

/** PUT users/{id} with a map body (UserRequests.Update, RemoveEmail): name, username, email, password. */
fun Call.updateAccount(user: StoredUser): Reply {
    val body = json()
    body.string("username")?.let { username ->
        if (!username.matches(Regex("[a-zA-Z_0-9]{3,}"))) throw ApiError(406, "Invalid username", "invalid", "username")
        if (state.findUser(username)?.takeIf { it !== user } != null) throw ApiError(409, "Username already taken", "taken", "username")
        user.username = username
    }
    if (body.has("email")) {
        val email = body.string("email")
        if (email != null && !email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) throw ApiError(406, "Invalid email", "invalid", "email")
        if (email != null && state.findUser(email)?.takeIf { it !== user } != null) throw ApiError(409, "Email already taken", "taken", "email")
        user.email = email
    }
    body.get("name")?.takeIf { it.isJsonObject }?.asJsonObject?.let { name ->
        user.firstName = name.string("first")?.takeIf { it.isNotBlank() } ?: throw ApiError(406, "A first name is required", "invalid", "name")
        user.lastName = name.string("last")?.takeIf { it.isNotBlank() }
    }
    body.string("password")?.let { password ->
        if (password.length < 8) throw ApiError(406, "Password is too weak", "not-strong-enough", "password")
        user.setPassword(password)
    }
    return Reply.noContent()
}
