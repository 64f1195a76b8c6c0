/*
 * Wraps the chain's proceed in a loop that catches only I/O errors. An HTTP error status comes
 * back as a response and is never retried.
 */
package interceptors

import app.network.ExponentialBackoffDelay
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

/**
 * Retries a GET or HEAD that failed with an I/O error, up to [MAX_ATTEMPTS] times with a growing
 * delay; other methods are sent once, since repeating them could repeat their effect.
 */
class RetryInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (request.method != "GET" && request.method != "HEAD") return chain.proceed(request)
        var delay = ExponentialBackoffDelay(delayMs = 500, maxDelayMs = 4_000)
        var attempt = 1
        while (true) {
            try {
                return chain.proceed(request)
            } catch (e: IOException) {
                // MAX_ATTEMPTS counts the first try. Failures on attempts 1 and 2 wait and retry,
                // and the third is rethrown. Once the call is cancelled, any failure is rethrown
                // at once.
                if (attempt >= MAX_ATTEMPTS || chain.call().isCanceled()) throw e
                // Blocks the calling thread. The first wait is 500 ms.
                Thread.sleep(delay.delayMs)
                delay = delay.next()
                attempt++
            }
        }
    }

    companion object {
        const val MAX_ATTEMPTS = 3
    }
}
