/*
 * Same reporting as ContextReporter but through the selector fragment's event reporter: a non-null
 * context is tracked with screenName and the state captured at construction, unless suppressed.
 */
package com.garvira.android.features.reader.activities

import analytics.Action
import analytics.AnalyticsTracker
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.ReadingContext
import com.garvira.android.ui.ReadingContextSelectorFragment

internal class ContextReportingHandler(
    private val suppressed: Boolean,
    private val fragment: ReadingContextSelectorFragment,
    private val screenName: String,
    private val state: AppState
) : (ReadingContext?) -> Unit {
    override operator fun invoke(context: ReadingContext?) {
        val ctx = context ?: return
        if (suppressed) return
        fragment.eventReporter.track(Action.MetadataAction.create(screenName, ctx, state))
    }
}
