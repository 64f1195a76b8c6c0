// Backend stand-in: the state the stand-in of the app's backend keeps in memory (accounts,
// sessions, what each user owns, the catalogue from Seed.kt), and the hooks a test calls to set
// it. The hooks are Kotlin calls only, never endpoints the app could reach.
package stubs.server

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/** An account. The password is kept only as a salted PBKDF2 hash; a null hash has no password. */
class StoredUser(
    val id: String,
    var username: String,
    var firstName: String,
    var lastName: String?,
    var email: String?,
    val accountType: String?,
    val created: Long,
    private var salt: ByteArray? = null,
    private var passwordHash: ByteArray? = null,
) {
    /** User.admin: only a test makes an admin. */
    var admin = false
    /** The product the account was made in ("PUBLIC", "EDUCATION"), as an admin's search shows it. */
    var product = "PUBLIC"

    fun setPassword(password: String) {
        salt = ByteArray(16).also(java.security.SecureRandom()::nextBytes)
        passwordHash = hash(password, salt!!)
    }

    val hasPassword: Boolean get() = passwordHash != null
    val acceptedTermsOfUse = mutableListOf<String>()
    var newsletters = false
    /** Publisher credits by publisher currency (User.publisherCredits); none unless a test grants them. */
    val publisherCredits = linkedMapOf<String, Int>()
    /** Sign-in providers linked to the account (User.connections besides "password"). */
    val connections = linkedSetOf<String>()
    /** User.has_subscription: none unless a test gives one (CourseRoutes' subscribe hook). */
    var hasSubscription = false

    fun checkPassword(password: String): Boolean =
        salt.let { salt -> salt != null && passwordHash != null && MessageDigest.isEqual(hash(password, salt), passwordHash) }

    companion object {
        fun hash(password: String, salt: ByteArray): ByteArray =
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).encoded
    }
}

class ServerState {
    private val parts = HashMap<Class<*>, Any>()

    /** The state of one area's endpoints, made on first use: `val ServerState.x get() = part { X() }`. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> part(type: Class<T>, create: () -> T): T = synchronized(parts) { parts.getOrPut(type, create) as T }

    inline fun <reified T : Any> part(noinline create: () -> T): T = part(T::class.java, create)

    private val random = SecureRandom()
    private var nextUserNumber = 1

    val users = linkedMapOf<String, StoredUser>()
    /** Session token -> user id, handed at sign-in and revoked at logout. */
    val sessions = mutableMapOf<String, String>()
    /** One-time sign-in token -> user id; valid until the app deletes it. */
    val oneTimeTokens = mutableMapOf<String, String>()
    /** (user id, form id) pairs the user may read; nobody owns anything unless a test grants it. */
    val access = mutableSetOf<Pair<String, String>>()
    var country = "US"
    /** The current terms-of-use version of each product ("public", "education"). */
    val termsOfUseVersions = mutableMapOf("public" to "2024-01-15", "education" to "2024-01-15")

    val authors = Seed.authors.associateByTo(linkedMapOf()) { it.id }
    val books = Seed.books.associateByTo(linkedMapOf()) { it.formId }
    val stores = Seed.stores.associateByTo(linkedMapOf()) { it.id }
    var rootStoreId = Seed.ROOT_STORE_ID
    val topBar = Seed.topBar.toMutableList()

    init {
        Seed.users().forEach { users[it.id] = it }
    }

    /**
     * Creates an account as password sign-up does, with the checks whose errors the client turns
     * into messages (app.network.ApiErrorMessages): 406 for an invalid field (a short password
     * with code "not-strong-enough"), 409 for a username or email in use.
     */
    fun register(
        username: String,
        password: String,
        email: String?,
        firstName: String = username,
        lastName: String? = null,
        accountType: String? = null,
        acceptedTermsOfUse: String? = null,
    ): StoredUser {
        if (!username.matches(Regex("[a-zA-Z_0-9]{3,}"))) throw ApiError(406, "Invalid username", "invalid", "username")
        if (email != null && !email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) throw ApiError(406, "Invalid email", "invalid", "email")
        if (password.length < 8) throw ApiError(406, "Password is too weak", "not-strong-enough", "password")
        if (findUser(username) != null) throw ApiError(409, "Username already taken", "taken", "username")
        if (email != null && findUser(email) != null) throw ApiError(409, "Email already taken", "taken", "email")
        val salt = ByteArray(16).also(random::nextBytes)
        val user = StoredUser(
            "user-${nextUserNumber++}", username, firstName, lastName, email, accountType,
            System.currentTimeMillis() / 1000, salt, StoredUser.hash(password, salt),
        )
        acceptedTermsOfUse?.let(user.acceptedTermsOfUse::add)
        users[user.id] = user
        return user
    }

    /** The account whose username or email is [login], ignoring case. */
    fun findUser(login: String): StoredUser? =
        users.values.firstOrNull { it.username.equals(login, true) || it.email.equals(login, true) }

    fun openSession(user: StoredUser): String = newToken().also { sessions[it] = user.id }

    fun userForToken(token: String): StoredUser? = sessions[token]?.let(users::get)

    fun hasAccess(userId: String?, formId: String): Boolean = userId != null && (userId to formId) in access

    // Test hooks.

    fun grantAccess(userId: String, formId: String) {
        access += userId to formId
    }

    fun grantPublisherCredits(userId: String, publisherCurrency: String, amount: Int) {
        val credits = users.getValue(userId).publisherCredits
        credits[publisherCurrency] = (credits[publisherCurrency] ?: 0) + amount
    }

    /** A one-time sign-in token for the link the app opens (PUT auth/one-time). */
    fun issueOneTimeToken(userId: String): String = newToken().also { oneTimeTokens[it] = userId }

    private fun newToken(): String =
        ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
}
