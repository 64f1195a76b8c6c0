/*
 * Rebuilds each request with values read from AppConfig at send time and passes it on. The feature
 * flags go comma-joined into one header, so flags a and b send "a,b".
 */
package interceptors

import app.core.AppConfig
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sends the client's description with every request: its user agent, the API features it supports,
 * its product and its custom headers.
 */
class HeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
            .header("User-Agent", AppConfig.userAgent)
            .header("X-Garvira-Features", AppConfig.featureFlags.joinToString(","))
        AppConfig.brandName?.let { request.header("X-Garvira-Product", it) }
        // addHeader appends rather than replaces, so each custom header becomes its own header
        // line under the same name.
        AppConfig.customHeaders.forEach { request.addHeader("X-Garvira-Client-Header", it) }
        return chain.proceed(request.build())
    }
}
