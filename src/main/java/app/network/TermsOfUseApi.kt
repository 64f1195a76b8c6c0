/*
 * Retrofit endpoint that fetches the terms-of-use version for the product substituted into the URL
 * path.
 */
package app.network

import com.garvira.android.network.models.TermsOfUseVersion
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

interface TermsOfUseApi {
    @GET("apps/{product}/terms-of-use-version")
    fun fetchTermsVersion(@Path("product") product: String): Call<TermsOfUseVersion>
}
