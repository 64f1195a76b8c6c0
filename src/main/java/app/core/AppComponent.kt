/*
 * Gives any implementer property-style access to shared app dependencies, each getter resolving
 * its object from the Koin container on every read instead of storing it.
 */
package app.core

import analytics.AnalyticsTracker
import androidx.work.WorkManager
import app.asset.AssetsClient
import app.network.GarviraApiService
import com.garvira.android.flux.states.AppState
import database.Database
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.qualifier.named
import org.rekotlin.StoreType

/**
 * Koin component exposing the dependencies shared across the app.
 */
interface AppComponent : KoinComponent {
    /**
     * The only lookup by qualifier: it resolves the binding registered under the name
     * "appIdlingResource", so that name must match the module definition exactly.
     */
    val appIdlingResource: AppIdlingResource
        get() = get(named("appIdlingResource"))

    val assetsClient: AssetsClient
        get() = get()

    val trackingService: TrackingService
        get() = get()

    val database: Database
        get() = get()

    val eventReporter: AnalyticsTracker
        get() = get()

    val authProxy: AuthProxy
        get() = get()

    val googleSignInProxy: GoogleSignInProxy
        get() = get()

    /**
     * Resolves GarviraApiService; as with every getter here, a missing Koin binding fails when the
     * property is read, not when the component is created.
     */
    val dragonstoneClient: GarviraApiService
        get() = get()

    val store: StoreType<AppState>
        get() = get()

    val workManager: WorkManager
        get() = get()
}
