package app.network.interceptors

import auth.AuthSession
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import retrofit2.Invocation
import java.lang.reflect.Method

/**
 * This interceptor adds an access token to requests.
 * If any requests need to bypass adding the access token, the
 * [SkipAuth] annotation can be added. This will skip the access
 * token.
 *
 * If no access token exists, the request will be
 * executed as normal.
 */
class AuthInterceptor : Interceptor {

    @Target(AnnotationTarget.FUNCTION)
    @Retention(AnnotationRetention.RUNTIME)
    annotation class SkipAuth

    /**
     * Determines, based on annotations, if a request needs
     * to bypass adding the access token. If so, the service
     * method of the request is annotated with [SkipAuth].
     *
     * @return True, if the request needs to bypass adding the access
     *      token, false otherwise.
     */
    private fun Request.isIgnored(): Boolean {
        // The Invocation tag is present only for requests built by Retrofit; others are never
        // skipped.
        val method: Method? = tag(Invocation::class.java)?.method()
        // SkipAuth is kept at runtime, which is what lets reflection find it here.
        val skip = method?.getAnnotation(SkipAuth::class.java)
        return skip != null
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        var request: Request = chain.request()

        if(request.isIgnored().not()) {
            // The token is read on each request, so a change of session applies to the next call.
            val accessToken: String? = AuthSession.instance.accessToken
            // A null or empty token leaves the request without an Authorization header.
            if(accessToken.isNullOrEmpty().not()) {
                // header() replaces any Authorization header set earlier.
                request = request.newBuilder()
                    .header("Authorization", "Bearer $accessToken")
                    .build()
            }
        }

        return chain.proceed(request)
    }
}
