package oauth

import android.net.Uri
import com.garvira.android.network.models.AuthProvider

/**
 * Config for an OAuth request
 */
data class OAuthConfig(
    val authProvider: AuthProvider,
    /**
     * endpoint for OAuth requests
     */
    val authEndpoint: Uri,
    /**
     * OAuth client id
     */
    val clientId: String,
    /**
     * redirect URL sent as the request's redirect_uri
     */
    val redirectUri: Uri,
    /**
     * redirect URL handed to the request activity
     */
    val webRedirectUri: Uri = redirectUri,
    val scopes: List<String> = listOf(),
    val additionalParameters: Map<String, String> = mapOf()
)
