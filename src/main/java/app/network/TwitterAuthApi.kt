/*
 * Declares the two calls of the OAuth 1.0a sign-in. request_token takes the callback to get a
 * request token, then access_token exchanges that token and the user's verifier for an access
 * token. Both return the raw body for the caller to parse.
 */
package app.network

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The Twitter API's OAuth 1.0a token endpoints, on the client of AppConfig.createAuthRetrofit: each
 * answers a raw form-encoded body (oauth_token, oauth_token_secret, ...).
 */
interface TwitterAuthApi {
    @POST("oauth/request_token")
    fun requestToken(@Query("oauth_callback") callback: String): Call<ResponseBody>

    @POST("oauth/access_token")
    fun accessToken(@Query("oauth_token") token: String, @Query("oauth_verifier") verifier: String): Call<ResponseBody>
}
