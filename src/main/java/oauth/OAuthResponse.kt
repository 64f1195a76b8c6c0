/*
 * Holds the key-value pairs of an OAuth result and moves them in and out of an Intent as a
 * serializable HashMap extra named values; code reads the code entry.
 */
package oauth

import android.content.Intent
import java.util.HashMap

/**
 * Values returned by an OAuth request
 */
data class OAuthResponse(
    val values: Map<String, String>
) {
    companion object {

        fun parse(intent: Intent): OAuthResponse {
            @Suppress("UNCHECKED_CAST")
            val values = intent.getSerializableExtra("values") as HashMap<String, String>
            return OAuthResponse(values)
        }
    }

    val code: String? = values["code"]

    fun toIntent(): Intent {
        val intent = Intent()
        intent.putExtra("values", HashMap(values))
        return intent
    }
}
