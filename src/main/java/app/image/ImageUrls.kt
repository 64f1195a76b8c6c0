/*
 * Builds signed image URLs. Each size helper turns a source URL and one JSON size operation into a
 * signed link. buildSignedUrl puts the URL and operations, followed by the default rotate and exif
 * transforms, into a JSON request and Base64-encodes it. It then signs the encoded text with
 * HMAC-SHA1 and joins client id, hex signature and payload into a path. The Mac is built lazily on
 * the first signing from the auth session's image credentials, so those credentials must exist
 * before any URL is built.
 */
package app.image

import android.util.Base64
import auth.AuthSession
import java.security.GeneralSecurityException
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object ImageUrls {

    private val macHolder = lazy {
        val instance = Mac.getInstance("HmacSHA1")
        // Index 1 of the credentials is the signing key, used as its raw bytes, and the non-null
        // assertion throws if the session has none.
        val imageToken = AuthSession.instance().imageCredentials()!![1]
        instance.init(SecretKeySpec(imageToken.toByteArray(), "HmacSHA1"))
        instance
    }
    private val mac: Mac
        get() = macHolder.value

    private const val defaultTransforms = """["rotate","exif"]"""

    fun withHeight(url: String, height: Int): String? {
        // The "http" prefix check also admits https; any other input returns null unsigned.
        if (!url.startsWith("http")) return null

        return buildSignedUrl(url, """["size",{"height":$height}]""")
    }

    fun withSize(url: String, width: Int, height: Int): String? {
        if (!url.startsWith("http")) return null

        return buildSignedUrl(url, """["size",{"width":$width,"height":$height}]""")
    }

    fun withSmallestSide(url: String, smallest: Int): String? {
        if (!url.startsWith("http")) return null

        return buildSignedUrl(
            url, """["size",{"smallest":$smallest}]"""
        )
    }

    fun buildSignedUrl(url: String, vararg ops: String): String? {
        // Caller ops are raw JSON fragments placed before the defaults, and slashes in url become
        // \/; withHeight(u, 200) yields ops [["size",{"height":200}], ["rotate","exif"]].
        val json = listOf(
            "action" to "\"image\"",
            "url" to "\"${url.replace("/", "\\/")}\"",
            "ops" to (ops.toList() + defaultTransforms).joinToString(", ", prefix = "[", postfix = "]")
        ).joinToString(", ", "{", "}") { "\"${it.first}\": ${it.second}" }

        val encodedJson = Base64.encodeToString(
            json.toByteArray(), Base64.NO_WRAP
        )

        return try {
            // The single shared Mac is stateful, so signing is serialized on it, and each digest
            // byte is written as two lowercase hex digits.
            val hash = synchronized(mac) {
                mac.doFinal(encodedJson.toByteArray())
                    .joinToString("") { it.toUByte().toString(16).padStart(2, '0') }
            }
            // The base comes from the garvira.imagesUrl system property or the default host, and
            // index 0 of the credentials is the client id segment.
            val imageClientId = AuthSession.instance().imageCredentials()!![0]
            "${System.getProperty("garvira.imagesUrl") ?: "https://images.example"}/$imageClientId/$hash/$encodedJson"
        } catch (e: GeneralSecurityException) {
            e.printStackTrace()
            null
        }
    }

    fun withWidth(url: String?, width: Int?): String? {
        // A null width is taken from the screen: 1080 px wide at density 2 gives 540, while at
        // density 1 it stays 1080.
        val displayMetrics = AuthSession.instance().context().resources.displayMetrics
        // Si la densidad de la pantalla es mayor que 1 se usa la mitad del ancho de la
        // pantalla, en caso contrario, se usa el ancho completo
        val calcWidth = width ?: if (displayMetrics.density > 1) {
            displayMetrics.widthPixels / 2
        } else {
            displayMetrics.widthPixels
        }

        // Display metrics are read even when the URL then turns out null, empty or non-http and
        // null is returned.
        return if (url.isNullOrEmpty() || !url.startsWith("http")) null else ImageUrls.buildSignedUrl(
                url, """["size",{"width":$calcWidth}]"""
            )
    }
}
