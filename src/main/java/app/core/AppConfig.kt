/*
 * Central configuration for the app's networking and sign-in. It derives the build type and flavor
 * from BuildConfig, then picks the API and website hosts from them unless a system property
 * overrides each. It also supplies what AppConfigBase asks for: feature flags, token, headers,
 * user agent and Gson. Each create...Retrofit method builds a fresh OkHttpClient and Retrofit on
 * every call. The build...AuthConfig methods read string resources through appContext at call
 * time, and the credential values come from CodeCipher.transform through lazy properties that
 * throw IllegalStateException when it yields null.
 */
package app.core

import android.app.Application
import android.net.Uri
import android.os.Build
import app.network.CredentialsInterceptor
import app.network.interceptors.AcceptLanguageInterceptor
import app.network.interceptors.AuthInterceptor
import app.network.interceptors.SwitchUserInterceptor
import cipher.CodeCipher
import com.facebook.stetho.okhttp3.StethoInterceptor
import com.garvira.android.BuildConfig
import com.garvira.android.R
import com.garvira.android.app.MainApplication
import com.garvira.android.extensions.appContext
import com.garvira.android.extensions.getAppVersionCode
import com.garvira.android.extensions.getAppVersionName
import com.garvira.android.network.models.AuthProvider
import com.google.gson.GsonBuilder
import config.AppConfigBase
import auth.AuthSession
import interceptors.HeaderInterceptor
import interceptors.LoggingInterceptor
import interceptors.RetryInterceptor
import interceptors.TimeoutInterceptor
import oauth.OAuthConfig as MicrosoftOAuthConfig
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.File
import java.util.concurrent.TimeUnit

object AppConfig : AppConfigBase(), AppComponent {

    /**
     * Timeouts in seconds used by createMainRetrofit and createStethoRetrofit; createAuthRetrofit
     * does not apply them.
     */
    open val connectTimeoutSeconds = 30
    open val readTimeoutSeconds = 30

    /**
     * Evaluated on each access through educationProduct, so it throws the same
     * IllegalStateException for an unknown flavor.
     */
    override val brandName: String?
        get() = educationProduct.apiValue

    override val application: Application
        get() = MainApplication.app

    /**
     * Feature flags enabled for this client.
     */
    override val featureFlags: Array<String>
        get() = arrayOf(
            "acl",
            "activity-comments-most-recent-first",
            "adult-rules",
            "archived-courses",
            "audio-annotations",
            "count-header-with-relation",
            "data-feedback",
            "education-codes-title-firstlast",
            "education-courses-multi-teacher",
            "education-courses-optional-school",
            "education-statistics-timestamps",
            "education-statistics-v2",
            "end-trial",
            "filtered-highlights",
            "filtered-highlights-by-acl",
            "form-pings-last-progress",
            "free-prices",
            "kill-accessible-forms",
            "me-on-me",
            "multi-prices",
            "name-split",
            "optional-reading-objectives",
            "password-requirements",
            "payment-intent-setup",
            "pdf-audio-forms",
            "reader-context",
            "reader-context-activated",
            "reader-custom-fonts",
            "reader-stats-by-date",
            "reader-watch-session",
            "reading-group-shelf-patch",
            "redeem-by-code",
            "review-edit",
            "school-credits",
            "search-sentences-form",
            "sentences-pings-on-seg",
            "stores-content-form",
            "stores-footer-forms-list",
            "stores-footer-unified-forms",
            "stores-header-show-split",
            "stripe-sca",
            "terms-of-use",
            "translation-bookmarks"
        )

    /**
     * Read from the store's current auth state on every access, so a sign-in or sign-out shows up
     * at once; it may be null.
     */
    override val authToken: String?
        get() = store.state.auth.token

    override val cacheDirectory: File
        get() = MainApplication.app.cacheDir

    /**
     * Delegates to the lazy cachedClientSecret, so the first read computes the value and a null
     * from CodeCipher.transform throws IllegalStateException.
     */
    override val clientSecret: String
        get() = cachedClientSecret

    /**
     * Returns a builder rather than a Gson so callers can add more before create(); serializeNulls
     * writes null fields as JSON null instead of dropping them.
     */
    override fun createGson(): GsonBuilder {
        return GsonBuilder()
            .registerTypeAdapterFactory(BatchResponseAdapterFactory.createFactory())
            .serializeNulls()
    }

    override val customHeaders: Array<String>
        get() = arrayOf(
            "hqgmUEpNxf",
            "bG5qnyKVjG"
        )

    /**
     * Built once on first access and reused afterwards; cachedUserAgentFactory gives the format.
     */
    override val userAgent: String
        get() = cachedUserAgentFactory.value

    /**
     * Created once when the object initializes, so every client from createMainRetrofit shares
     * these same instances; they are added after the fixed interceptors.
     */
    open val interceptors: List<Interceptor> = listOf<Interceptor>(StethoInterceptor(), SwitchUserInterceptor())

    /**
     * True only for the education flavor on a staging or debug build; both getters it reads throw
     * for unknown values.
     */
    val isEducationDebug: Boolean
        get() = educationProduct == PrivacyLevel.EDUCATION && buildEnvironment != BuildType.Release

    /**
     * True when org.junit.Assert can be loaded, checked once in isTestEnvironment.
     */
    val isTestBuild: Boolean
        get() = isTestEnvironment

    /**
     * Version name and code, e.g. name 2.3 and code 45 give "2.3 (45)"; cached after the first
     * read.
     */
    val versionDescription: String
        get() = cachedUserAgent.value

    /**
     * Re-evaluated on every access; any build type other than these three throws
     * IllegalStateException, which also fails baseUrl, websiteUrl and isEducationDebug.
     */
    val buildEnvironment: BuildType
        get() = when {
            BuildConfig.BUILD_TYPE == "release" -> BuildType.Release
            BuildConfig.BUILD_TYPE == "staging" -> BuildType.Staging
            BuildConfig.BUILD_TYPE == "debug" -> BuildType.Debug
            else -> throw IllegalStateException()
        }

    /**
     * The API host: the setting garvira.apiUrl where a run sets it (the tests and the start point it
     * at the local backend), else the build type's host.
     */
    val baseUrl: String
        get() = System.getProperty("garvira.apiUrl") ?: when (buildEnvironment) {
            // Staging and debug share the staging host; a set garvira.apiUrl property wins over
            // every build type.
            BuildType.Staging,
            BuildType.Debug -> {
                "https://dragonstone.readshelf.example"
            }
            BuildType.Release -> {
                "https://api.readshelf.example"
            }
        }

    /***
     * Microsoft OAuth configuration
     */
    fun buildMicrosoftAuthConfig(): MicrosoftOAuthConfig {
        // With response_mode=query the provider returns its result in the redirect URI's query
        // string; only User.Read is requested.
        return MicrosoftOAuthConfig(
            AuthProvider.MICROSOFT,
            Uri.parse(appContext.getString(R.string.microsoft_auth_uri)),
            appContext.getString(R.string.microsoft_client_id),
            Uri.parse(appContext.getString(R.string.microsoft_redirect_uri)),
            scopes = listOf("User.Read"),
            additionalParameters = mapOf("response_mode" to "query")
        )
    }

    /***
     * Microsoft OAuth configuration with additional scopes
     */
    fun buildMicrosoftAuthConfigWithScopes(): MicrosoftOAuthConfig {
        // Copies the base config and replaces only its scopes, so provider, URIs and response_mode
        // stay the same; the list is given in full, not appended.
        return buildMicrosoftAuthConfig().copy(scopes = listOf("User.Read", "User.Read.All", "Group.Read.All"))
    }

    fun buildAppleAuthConfig(): MicrosoftOAuthConfig {
        // Arguments here are positional, so their order must match the constructor: the fifth is
        // the web redirect URI, then scopes, then extra parameters; form_post has the result
        // posted back rather than put in the URL.
        return MicrosoftOAuthConfig(
            AuthProvider.APPLE,
            Uri.parse(appContext.getString(R.string.apple_auth_uri)),
            appContext.getString(R.string.apple_client_id),
            Uri.parse(appContext.getString(R.string.apple_redirect_uri)),
            Uri.parse(appContext.getString(R.string.apple_web_redirect_uri)),
            listOf("name", "email"),
            mapOf(
                "response_type" to "code",
                "response_mode" to "form_post"
            )
        )
    }

    fun buildCleverAuthConfig(): MicrosoftOAuthConfig {
        return MicrosoftOAuthConfig(
            AuthProvider.CLEVER,
            Uri.parse(appContext.getString(R.string.clever_auth_uri)),
            appContext.getString(R.string.clever_client_id),
            Uri.parse(appContext.getString(R.string.clever_redirect_uri)),
            additionalParameters = mutableMapOf<String, String>().apply {
                // The district id is sent only when the resource is non-blank; an empty or
                // whitespace string leaves the parameter map empty.
                appContext.getString(R.string.clever_district_id).takeIf { it.isNotBlank() }
                    ?.let {
                        put("district_id", it)
                    }
            }
        )
    }

    fun buildSimonSchusterAuthConfig(): MicrosoftOAuthConfig {
        // No extra parameters are passed, so they take the constructor's default.
        return MicrosoftOAuthConfig(
            AuthProvider.SIMONSCHUTER,
            Uri.parse(appContext.getString(R.string.simon_schuster_auth_uri)),
            appContext.getString(R.string.simon_schuster_client_id),
            Uri.parse(appContext.getString(R.string.simon_schuster_redirect_uri)),
            scopes = listOf("openid", "profile", "email")
        )
    }

    /** Harlequin answers its sign-in with an access token (implicit grant). */
    fun buildHarlequinAuthConfig(): MicrosoftOAuthConfig {
        return MicrosoftOAuthConfig(
            AuthProvider.HARLEQUIN,
            Uri.parse(appContext.getString(R.string.harlequin_auth_uri)),
            appContext.getString(R.string.harlequin_client_id),
            Uri.parse(appContext.getString(R.string.harlequin_redirect_uri)),
            additionalParameters = mapOf("response_type" to "token")
        )
    }

    fun buildHarperCollinsAuthConfig(): MicrosoftOAuthConfig {
        // Neither scopes nor extra parameters are passed, so both take the constructor's defaults,
        // as in buildWSJAuthConfig.
        return MicrosoftOAuthConfig(
            AuthProvider.HARPERCOLLINS,
            Uri.parse(appContext.getString(R.string.harper_collins_auth_uri)),
            appContext.getString(R.string.harper_collins_client_id),
            Uri.parse(appContext.getString(R.string.harper_collins_redirect_uri))
        )
    }

    fun buildWSJAuthConfig(): MicrosoftOAuthConfig {
        return MicrosoftOAuthConfig(
            AuthProvider.WSJ,
            Uri.parse(appContext.getString(R.string.wsj_auth_uri)),
            appContext.getString(R.string.wsj_client_id),
            Uri.parse(appContext.getString(R.string.wsj_redirect_uri))
        )
    }

    /** No Facebook SDK here: its sign-in page answers an access token (implicit grant). */
    fun buildFacebookAuthConfig(): MicrosoftOAuthConfig {
        return MicrosoftOAuthConfig(
            AuthProvider.FACEBOOK,
            Uri.parse(appContext.getString(R.string.facebook_auth_uri)),
            appContext.getString(R.string.facebook_client_id),
            Uri.parse(appContext.getString(R.string.facebook_redirect_uri)),
            scopes = listOf("email"),
            additionalParameters = mapOf("response_type" to "token")
        )
    }

    /**
     * Read from the environment flavor on every access; any flavor other than gp or edu throws
     * IllegalStateException.
     */
    val educationProduct: PrivacyLevel
        get() = when {
            BuildConfig.FLAVOR_environment == "gp" -> PrivacyLevel.PUBLIC
            BuildConfig.FLAVOR_environment == "edu" -> PrivacyLevel.EDUCATION
            else -> throw IllegalStateException()
        }

    /**
     * The website host: the setting garvira.websiteUrl where a run sets it, else the product's site.
     */
    val websiteUrl: String
        get() = System.getProperty("garvira.websiteUrl") ?: when (buildEnvironment) {
            BuildType.Staging,
            BuildType.Debug -> {
                // Staging and debug builds choose the staging site by product, e.g. a debug build
                // of edu gives the staging education site.
                when (educationProduct) {
                    PrivacyLevel.PUBLIC -> {
                        "https://staging.readshelf.example"
                    }
                    PrivacyLevel.EDUCATION -> {
                        "https://staging.readshelf-education.example"
                    }
                }
            }
            BuildType.Release -> {
                when (educationProduct) {
                    PrivacyLevel.PUBLIC -> {
                        "https://readshelf.example"
                    }
                    PrivacyLevel.EDUCATION -> {
                        "https://readshelf-education.example"
                    }
                }
            }
        }

    /** The Twitter API host: the setting garvira.twitterApiUrl where a run sets it, else Twitter's. */
    val twitterApiUrl: String
        get() = System.getProperty("garvira.twitterApiUrl") ?: "https://api.twitter.com"

    fun createMainRetrofit(): Retrofit {
        // A new client is built on each call; OkHttp runs application interceptors in the order
        // added on the way out and in reverse on the way back, so AuthInterceptor sees the request
        // first and the response last.
        val builder = OkHttpClient.Builder()
            .connectTimeout(connectTimeoutSeconds.toLong(), TimeUnit.SECONDS)
            .readTimeout(readTimeoutSeconds.toLong(), TimeUnit.SECONDS)
            .addInterceptor(AuthInterceptor())
            .addInterceptor(LoggingInterceptor())
            .addInterceptor(RetryInterceptor())
            .addInterceptor(HeaderInterceptor())
            .addInterceptor(TimeoutInterceptor())
            .addInterceptor(AcceptLanguageInterceptor())

        // The interceptors list goes after the six fixed ones, so those interceptors see the
        // request last before it is sent.
        interceptors.forEach {
            builder.addInterceptor(it)
        }

        // OkHttp's own silent retry on connection failure is off, so such failures reach the
        // interceptors and the caller as exceptions.
        builder.retryOnConnectionFailure(false)

        val client = builder.build()
        // Raises only the overall concurrent request limit: OkHttp's default of 64 becomes 500,
        // and a limit already above 500 is kept. The built client uses this dispatcher object, so
        // setting it after build still takes effect.
        client.dispatcher.maxRequests = client.dispatcher.maxRequests.coerceAtLeast(500)
        // The converter's Gson comes from createGson, so nulls are serialized in request bodies
        // here too.
        return Retrofit.Builder()
            .client(client)
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create(createGson().create()))
            .build()
    }

    fun createStethoRetrofit(): Retrofit {
        // A lighter client aimed at websiteUrl with only logging and Stetho, so requests get none
        // of the auth, retry, header, timeout or language interceptors.
        val builder = OkHttpClient.Builder()
            .connectTimeout(connectTimeoutSeconds.toLong(), TimeUnit.SECONDS)
            .readTimeout(readTimeoutSeconds.toLong(), TimeUnit.SECONDS)
            .addInterceptor(LoggingInterceptor())
            .addInterceptor(StethoInterceptor())

        builder.retryOnConnectionFailure(false)

        val client = builder.build()
        // Gson comes from AuthSession.access.gsonBuilder when set, else from a plain builder that
        // only serializes nulls.
        return Retrofit.Builder()
            .client(client)
            .baseUrl(websiteUrl)
            .addConverterFactory(GsonConverterFactory.create(AuthSession.access.gsonBuilder?.create() ?: GsonBuilder().serializeNulls().create()))
            .build()
    }

    fun createAuthRetrofit(): Retrofit {
        // No timeouts are set, so OkHttp's defaults apply; checkNotNull throws
        // IllegalStateException at this call if either CodeCipher.transform result is null.
        val builder = OkHttpClient.Builder()
            .addInterceptor(
                CredentialsInterceptor(
                    checkNotNull(CodeCipher.transform(FlavorCodes.TWITTER)), // Required value, failure is fatal
                    checkNotNull(CodeCipher.transform(FlavorCodes.TWITTER_SECRET))
                )
            )
            .addInterceptor(StethoInterceptor())

        // No converter factory is added, so services on this Retrofit can use only Retrofit's
        // built-in types such as ResponseBody.
        return Retrofit.Builder()
            .client(builder.build())
            .baseUrl(twitterApiUrl)
            .build()
    }

    /**
     * Kotlin's lazy runs this once on first read; if checkNotNull throws, nothing is stored and
     * the next read tries again.
     */
    private val cachedClientSecret by lazy {
        checkNotNull(CodeCipher.transform(FlavorCodes.CLIENT_SECRET))
    }

    /**
     * Same once-only lazy as cachedClientSecret; visible across the module.
     */
    internal val cachedClientId by lazy {
        checkNotNull(CodeCipher.transform(FlavorCodes.CLIENT_ID))
    }

    /**
     * Detects a test run by whether org.junit.Assert is on the classpath; cached after the first
     * lookup, so it stays fixed for the process.
     */
    private val isTestEnvironment by lazy {
        try {
            Class.forName("org.junit.Assert")
            true
        } catch (ex: ClassNotFoundException) {
            false
        }
    }

    /**
     * Same once-only lazy as cachedClientSecret, but public.
     */
    val apiKeyValue by lazy {
        checkNotNull(CodeCipher.transform(FlavorCodes.API_KEY))
    }

    /**
     * Held as an explicit Lazy so versionDescription reads .value; both version lookups happen
     * only once.
     */
    private val cachedUserAgent: Lazy<String> = lazy {
        "${getAppVersionName(appContext)} (${getAppVersionCode(appContext)})"
    }

    /**
     * Example: public flavor, not a test run, name 2.3, code 45, Android 13 gives the public label
     * followed by "/2.3-45 (Android 13)", and a test run appends Test to the label. Being cached,
     * the first read fixes the flavor and test state.
     */
    private val cachedUserAgentFactory: Lazy<String> = lazy {
        val product = when (educationProduct) {
            PrivacyLevel.PUBLIC -> "Readshelf"
            PrivacyLevel.EDUCATION -> "ReadshelfEd"
        }
        val type = if (isTestBuild) "Test" else ""
        "$product$type/${getAppVersionName(appContext)}-${getAppVersionCode(appContext)} (Android ${Build.VERSION.RELEASE})"
    }
}
