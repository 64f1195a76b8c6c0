/*
 * Adds an Authorization header with HTTP basic credentials, built from key and secret, to every
 * request of its client. header() replaces any Authorization value the request already had.
 */
package app.network

import okhttp3.Credentials
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Signs each request of a client API with the app's key and secret (HTTP basic authentication).
 */
class CredentialsInterceptor(private val key: String, private val secret: String) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(
            chain.request().newBuilder()
                .header("Authorization", Credentials.basic(key, secret))
                .build()
        )
}
