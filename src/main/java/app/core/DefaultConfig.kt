/*
 * Reads the build's environment flavour from BuildConfig on every access.
 */
package app.core

import com.garvira.android.BuildConfig

/**
 * The build's flavour group: "gp" (public) or "edu" (education).
 */
object DefaultConfig {
    val flavorGroup: String
        get() = BuildConfig.FLAVOR_environment
}
