/*
 * Declares the tracking operations the app calls: start, initialize with a lifecycle owner, event
 * tracking and intent handling. Its companion builds a BatchIntegration from a TrackingIdStore.
 */
package app.core

import analytics.Action
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.lifecycle.LifecycleOwner

/**
 * Interface defining the methods required in the tracking service.
 */
interface TrackingService {

    fun start()
    fun initialize(application: Application, owner: LifecycleOwner)
    fun trackEvent(action: Action)
    fun attach(context: Context)
    fun onActivityIntent(activity: Activity, intent: Intent?)
    fun handleIntent(intent: Intent?)

    companion object TrackingServiceFactory {
        // Each call constructs a new BatchIntegration, so the caller decides whether a single
        // instance is kept.
        fun create(trackingIdProvider: TrackingIdStore): TrackingService {
            return BatchIntegration(trackingIdProvider)
        }
    }
}
