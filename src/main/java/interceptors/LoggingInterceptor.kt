/*
 * Logs one line before passing the request on and one after its response comes back. The duration
 * is in whole milliseconds, so 2,700,000 ns logs as 2 ms. If the chain throws, the second line is
 * not logged.
 */
package interceptors

import app.core.Logger
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Logs each request's method and URL, then its status and duration.
 */
class LoggingInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val start = System.nanoTime()
        Logger.debug("--> %s %s", request.method, request.url)
        val response = chain.proceed(request)
        Logger.debug("<-- %d %s (%d ms)", response.code, request.url, (System.nanoTime() - start) / 1_000_000)
        return response
    }
}
