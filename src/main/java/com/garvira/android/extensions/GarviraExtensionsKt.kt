/*
 * Extension helpers for the networking layer: they turn a Retrofit call into a coroutine Deferred,
 * read a response body without consuming it, parse custom response headers into typed values, and
 * classify exceptions as transient network errors. The helpers do not depend on each other, except
 * that the count getter builds on the relative-count getter. Each header getter returns null when
 * its header is absent, and the parsing getters also return null when the value cannot be parsed.
 */
package com.garvira.android.extensions

import com.garvira.android.models.PrivacyValue
import com.garvira.android.models.RelativeCount
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.charset.Charset
import java.util.Date
import java.util.Locale
import javax.net.ssl.SSLException
import kotlin.math.roundToLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import okhttp3.Headers
import okhttp3.ResponseBody
import okhttp3.internal.http2.ConnectionShutdownException
import okhttp3.internal.http2.StreamResetException
import okhttp3.internal.readBomAsCharset
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

/**
 * Enqueues the call asynchronously and returns at once. The Deferred completes with the Response,
 * including for non-2xx HTTP codes, or fails with the callback's throwable. Cancelling the
 * Deferred also cancels the underlying call.
 */
fun <T> Call<T>.awaitResponse(): Deferred<Response<T>> {
    val deferred = CompletableDeferred<Response<T>>()

    // This handler runs on every completion, but it cancels the call only when the Deferred itself
    // was cancelled. Errors thrown by cancel are logged rather than rethrown.
    deferred.invokeOnCompletion {
        if (deferred.isCancelled) {
            try {
                cancel()
            } catch (e: Throwable) {
                Timber.e(e, "Failed to cancel request call")
            }
        }
    }

    enqueue(object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>?) {
            if (response != null) {
                deferred.complete(response)
            } else {
                deferred.completeExceptionally(IllegalStateException("response is null"))
            }
        }

        override fun onFailure(call: Call<T>, t: Throwable?) {
            // A null throwable is replaced, so a failure always completes the Deferred
            // exceptionally instead of leaving it pending.
            deferred.completeExceptionally(t ?: IllegalStateException())
        }
    })

    return deferred
}

val Locale.asAcceptLanguage: String get() = language

// Reads the whole body as a string without consuming it from the source.
fun ResponseBody.stringRetained(): String {
    val source = source()
    // Requesting Long.MAX_VALUE bytes pulls the whole body into the source's buffer. The string is
    // then read from a clone, which leaves the buffered bytes in place for later readers.
    source.request(Long.MAX_VALUE)
    val buffer = source.buffer()

    // The charset falls back to UTF-8 when there is no content type, or when the content type
    // names no charset.
    var charset = Charset.forName("UTF-8")
    val contentType = contentType()
    if (contentType != null) {
        charset = contentType.charset(charset) ?: charset
    }

    // A byte-order mark, when present, decides the charset; otherwise the charset chosen above is
    // kept.
    val bomAwareCharset = source.readBomAsCharset(charset)

    return buffer.clone().readString(bomAwareCharset)
}

val Headers.xGarviraCount: Int?
    get() = xGarviraCountRelative?.value

val Headers.xGarviraCountRelative: RelativeCount?
    get() {
        val countValue = get("X-Garvira-Count")
        if (countValue != null) {
            return RelativeCount.fromXGarviraCount(countValue)
        }
        return null
    }

val Headers.xGarviraDependencies: List<String>?
    get() {
        val value = get("X-Garvira-Dependencies")
        if (value != null) {
            // Splits on bare commas without trimming, so "a, b" yields "a" and " b".
            return value.split(",")
        } else {
            return null
        }
    }

val Headers.xGarviraDeprecated: Date?
    get() {
        // The header is read as seconds since the epoch, so "1.5" becomes 1500 ms. A value that is
        // not a number gives null.
        val value = get("X-Garvira-Deprecated")?.toDoubleOrNull()?.let {
            Date((it * 1_000).roundToLong())
        }
        return value
    }

val Headers.xGarviraNewSegmentation get() = get("X-Garvira-New-Segmentation")
val Headers.xGarviraPassword get() = get("X-Garvira-Password")
val Headers.xGarviraPrivacy: PrivacyValue?
    get() {
        val header = get("X-Garvira-Privacy")
        if (header != null) {
            return try {
                // valueOf needs the exact constant name, so unknown or differently cased values
                // map to null.
                PrivacyValue.valueOf(header)
            } catch (e: IllegalArgumentException) {
                null
            }
        } else {
            return null
        }
    }
val Headers.xGarviraViewport get() = get("X-Garvira-Viewport")

/**
 * Uses is checks, so subclasses of the listed types also count. A cause wrapped inside another
 * exception is not inspected.
 */
val Throwable.isTransientNetworkError
    get() = when (this) {
        is ConnectException -> true
        is ConnectionShutdownException -> true
        is SocketTimeoutException -> true
        is SSLException -> true
        is StreamResetException -> true
        is UnknownHostException -> true
        else -> false
    }
