/*
 * Declares what the network set-up reads from the app's configuration. Implementations supply
 * every value. brandName and authToken may be null, and createGson hands back a builder for the
 * caller to finish and build.
 */
package config

import android.app.Application
import com.google.gson.GsonBuilder
import java.io.File

/**
 * What the app's network set-up reads from its configuration (app.core.AppConfig): the headers that
 * HeaderInterceptor sends, the session token, the cache and the JSON set-up.
 */
abstract class AppConfigBase {
    abstract val brandName: String?
    abstract val application: Application
    abstract val featureFlags: Array<String>
    abstract val authToken: String?
    abstract val cacheDirectory: File
    abstract val clientSecret: String
    abstract fun createGson(): GsonBuilder
    abstract val customHeaders: Array<String>
    abstract val userAgent: String
}
