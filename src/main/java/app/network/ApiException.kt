/*
 * Wraps a failed Retrofit response together with the code, field and other values found in its
 * JSON error body. The Factory's parseResponse reads the error body once and sorts its top-level
 * JSON entries into code, field or extras. It also keeps the raw text for the exception message.
 * apiCode and apiField feed both the user message lookup and the auth rejection check below.
 */
package app.network

import com.garvira.android.extensions.filterNonNullValues
import com.garvira.android.extensions.readBodyString
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import retrofit2.HttpException
import retrofit2.Response

open class ApiException(
    response: Response<*>,
    val apiCode: String?,
    val apiField: String?,
    val extras: Map<String, String>,
    private val responseBody: String?,
) : HttpException(response) {
    /**
     * Appends the raw body to the HTTP status line so logs show the server's explanation; the text
     * reads "null" when no body was read.
     */
    override val message: String
        get() = "${super.message()} ($responseBody)"

    /**
     * True only for a 400 whose code is one of the three token or scope rejections; any other
     * status or a null code gives false.
     */
    val isAuthRejected: Boolean
        get() = (code() == HTTP_400_BAD_REQUEST) && (apiCode in setOf(
            CODE_INSUFFICIENT_SCOPES,
            CODE_INVALID_GRANT,
            CODE_TOKEN_EXPIRED,
        ))

    companion object Factory {
        private const val HTTP_400_BAD_REQUEST = 400
        private const val CODE_INSUFFICIENT_SCOPES = "insufficient-scopes"
        private const val CODE_INVALID_GRANT = "invalid-grant"
        private const val CODE_TOKEN_EXPIRED = "token-expired"
        private const val CODE_KEY_CODE = "code"
        private const val CODE_KEY_FIELD = "field"

        fun parseResponse(response: Response<*>): ApiException {
            var errorCode: String? = null
            var errorDetails: String? = null
            val extras = mutableMapOf<String, String>()
            // An OkHttp response body can be consumed only once, so it is read a single time and
            // reused for both parsing and the message.
            val body = response.errorBody()?.let(::readBodyString)
            body?.let { bodyString ->
                // An unparsable body yields no code, field or extras
                val data = runCatching<Map<String, Any>> {
                    Gson().fromJson(
                        bodyString,
                        object : TypeToken<Map<String, Any>>() {}.type,
                    )
                }.getOrDefault(emptyMap()).filterNonNullValues()
                // Values are stringified with toString, so a JSON number 42 arrives as "42.0"
                // under Gson's default Double mapping, and nested objects become their map text.
                data.forEach { (key, value) ->
                    when (key) {
                        CODE_KEY_CODE -> errorCode = value.toString()
                        // The field key fills apiField; every key other than code and field lands
                        // in extras.
                        CODE_KEY_FIELD -> errorDetails = value.toString()
                        else -> extras[key] = value.toString()
                    }
                }
            }
            return ApiException(response, errorCode, errorDetails, extras, body)
        }
    }
}
