/*
 * Gives network code one object to read session values from. Every property reads its source on
 * each access, so a sign-in or sign-out in the store shows on the next read without any refresh.
 * keychain only carries code positions from FlavorCodes, while imageCredentials passes two codes
 * through CodeCipher.
 */
package auth

import android.content.Context
import app.core.AppConfig
import app.core.AppHolder
import app.core.FlavorCodes
import cipher.CodeCipher
import com.garvira.android.extensions.getAppContext
import com.google.gson.GsonBuilder

/**
 * The signed-in session as the network code reads it: the token of the store's auth state, the
 * app's client id sent with each sign-in, the keys that protected assets and signed image URLs use
 * (hidden codes, passed through cipher.CodeCipher, undecoded), and the app context.
 */
object AuthSession {
    /**
     * Several spellings of one accessor, all returning this object. The JvmName keeps this
     * property's getter from clashing with getInstance() on the JVM.
     */
    @get:JvmName("instanceValue") val instance: AuthSession get() = this
    fun instance(): AuthSession = this
    fun getInstance(): AuthSession = this
    fun current(): AuthSession = this
    val access: AuthSession get() = this

    /** The bearer token of the signed-in user, or null when signed out. */
    val accessToken: String?
        get() = AppHolder.store.state.auth.token

    /** The app's client id, sent as "client" with each sign-in request. */
    val refreshToken: String
        get() = AppConfig.cachedClientId
    /**
     * Another name for refreshToken, which is the client id, not the bearer token.
     */
    val token: String
        get() = refreshToken

    val gsonBuilder: GsonBuilder?
        get() = AppConfig.createGson()

    /** Positions of the asset decryption keys among the hidden codes. */
    class Keychain(
        val prefixPosition: Int,
        val hmacPosition: Int,
        val cipherKeyPosition: Int,
        val pbkPosition: Int,
        val algorithmPosition: Int
    )

    /**
     * Builds a new Keychain on every read, and the getter never returns null.
     */
    val keychain: Keychain?
        get() = Keychain(
            prefixPosition = FlavorCodes.codeSix,
            hmacPosition = FlavorCodes.codeSeven,
            cipherKeyPosition = FlavorCodes.codeEight,
            pbkPosition = FlavorCodes.codeNine,
            algorithmPosition = FlavorCodes.codeEleven
        )

    /** The image service's client id and signing key, in that order. */
    fun imageCredentials(): List<String>? {
        // Returns null rather than a partial list if either code fails to transform. Otherwise the
        // list is always clientId, then key.
        val clientId = CodeCipher.transform(FlavorCodes.codeTwelve) ?: return null
        val key = CodeCipher.transform(FlavorCodes.codeFive) ?: return null
        return listOf(clientId, key)
    }

    fun context(): Context = getAppContext()
}
