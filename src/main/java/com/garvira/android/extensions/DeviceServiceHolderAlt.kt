/*
 * A context-taking wrapper around one Koin lookup.
 */
package com.garvira.android.extensions

import analytics.AnalyticsTracker
import android.content.Context

/** Hands out the app's analytics tracker; the context is not needed for it. */
@Suppress("UNUSED_PARAMETER")
class DeviceServiceHolderAlt(context: Context?) {
    /**
     * A getter, so every read resolves the tracker again.
     */
    val service: AnalyticsTracker get() = inject()
}
