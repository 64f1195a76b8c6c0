/*
 * Reads the declared length of the request body. A missing body counts as 0, and OkHttp's -1 for
 * an unknown length also falls under the limit, so only bodies known to exceed 1,000,000 bytes get
 * longer timeouts.
 */
package interceptors

import app.core.AppConfig
import okhttp3.Interceptor
import okhttp3.Response
import java.util.concurrent.TimeUnit

/**
 * Gives uploads (requests with a body over a megabyte) four times the read and write timeouts.
 */
class TimeoutInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val size = chain.request().body?.contentLength() ?: 0L
        if (size <= 1_000_000L) return chain.proceed(chain.request())
        // Both timeouts come from the read setting: a read timeout of 30 gives 120 seconds for
        // each.
        val seconds = AppConfig.readTimeoutSeconds * 4
        return chain.withReadTimeout(seconds, TimeUnit.SECONDS)
            .withWriteTimeout(seconds, TimeUnit.SECONDS)
            .proceed(chain.request())
    }
}
