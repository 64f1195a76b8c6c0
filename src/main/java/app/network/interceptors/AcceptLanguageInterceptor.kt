package app.network.interceptors

import com.garvira.android.extensions.primaryLanguage
import okhttp3.Interceptor
import okhttp3.Response
import java.util.Locale

/**
 * This interceptor is responsible for adding the system language
 * to all outgoing requests.
 */
class AcceptLanguageInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
        // Only the primary language of the default locale is sent, read again on every request.
        val language = Locale.getDefault().primaryLanguage
        // header() replaces any Accept-Language already set on the request.
        return chain.proceed(request.header("Accept-Language", language).build())
    }
}
