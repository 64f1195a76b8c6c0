package app.network.interceptors

import app.core.AppComponent
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the id of the user that is switched to, if any, to all outgoing requests.
 */
class SwitchUserInterceptor : Interceptor, AppComponent {

    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        // Auth state is read from the store on every request.
        val authState = store.state.auth

        // With no switched user id the request passes on unchanged.
        authState.suId?.let { suId ->
            request = request.newBuilder().addHeader("X-Garvira-Switch-User", suId).build()
        }

        // addHeader appends, so a header already set on the request stays next to this one.
        return chain.proceed(request)
    }
}
