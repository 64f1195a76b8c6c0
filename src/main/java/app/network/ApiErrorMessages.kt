/*
 * Turns an ApiException into user-facing text by picking a string resource from the HTTP status,
 * then from the error's field and code where the status alone is ambiguous. It returns null only
 * for a payment-required error carrying the no-subscription code, so callers get no message in
 * that case.
 */
package app.network

import android.content.Context
import com.garvira.android.R
import java.net.HttpURLConnection.HTTP_CONFLICT
import java.net.HttpURLConnection.HTTP_FORBIDDEN
import java.net.HttpURLConnection.HTTP_NOT_ACCEPTABLE
import java.net.HttpURLConnection.HTTP_NOT_FOUND
import java.net.HttpURLConnection.HTTP_PAYMENT_REQUIRED

private const val FIELD_EMAIL = "email"
private const val FIELD_USERNAME = "username"
private const val FIELD_PASSWORD = "password"
private const val CODE_NOT_STRONG_ENOUGH = "not-strong-enough"
private const val CODE_NO_SUBSCRIPTION = "no-subscription"

fun ApiException.messageFor(context: Context): String? {
    val messageResId = when (this.code()) {
        HTTP_FORBIDDEN -> R.string.error_forbidden
        HTTP_NOT_FOUND -> R.string.error_not_found
        // A conflict means a value is already in use: status 409 with field "email" gives the
        // email-taken text, and an unknown or null field gives the generic one.
        HTTP_CONFLICT -> when (apiField) {
            FIELD_EMAIL -> R.string.error_email_taken
            FIELD_USERNAME -> R.string.error_username_taken
            else -> R.string.error_generic
        }
        HTTP_NOT_ACCEPTABLE -> when (apiField) {
            FIELD_USERNAME -> R.string.error_username_invalid
            FIELD_EMAIL -> R.string.error_email_invalid
            FIELD_PASSWORD -> when (apiCode) {
                CODE_NOT_STRONG_ENOUGH -> R.string.error_password_weak
                else -> R.string.error_generic
            }
            else -> R.string.error_generic
        }
        // This branch returns directly instead of yielding a resource id, because it is the only
        // one that can produce null; any other code here still falls back to the generic text.
        HTTP_PAYMENT_REQUIRED -> return when (apiCode) {
            CODE_NO_SUBSCRIPTION -> null
            else -> context.getString(R.string.error_generic)
        }
        else -> R.string.error_generic
    }
    return context.getString(messageResId)
}
