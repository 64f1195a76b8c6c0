/*
 * Callback that tracks a metadata action, with screenName and the state given at construction
 * rather than the current one, for a reading context; null contexts and suppressed instances
 * report nothing.
 */
package com.garvira.android.features.reader.activities

import analytics.Action
import analytics.AnalyticsTracker
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.ReadingContext

internal class ContextReporter(
    private val suppressed: Boolean,
    private val activity: ReaderActivity,
    private val screenName: String,
    private val state: AppState
) : (ReadingContext?) -> Unit {
    override operator fun invoke(context: ReadingContext?) {
        val ctx = context ?: return
        if (suppressed) return
        activity.eventReporter.track(Action.MetadataAction.create(screenName, ctx, state))
    }
}
