/*
 * Handles a reading context picked in the selector fragment by always tracking a metadata action,
 * with no suppression flag, then dispatching SetReadingContext so the store adopts it.
 */
package com.garvira.android.features.reader.activities

import analytics.Action
import analytics.AnalyticsTracker
import com.garvira.android.flux.actions.ReaderActions
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.ReadingContext
import com.garvira.android.ui.ReadingContextSelectorFragment

internal class ContextSelectionHandler(
    private val fragment: ReadingContextSelectorFragment,
    private val screenName: String,
    private val state: AppState
) : (ReadingContext) -> Unit {
    override operator fun invoke(readingContext: ReadingContext) {
        // Tracking happens before the dispatch, so the event carries the state captured at
        // construction.
        fragment.eventReporter.track(Action.MetadataAction.create(screenName, readingContext, state))
        fragment.store.dispatch(ReaderActions.SetReadingContext(readingContext))
    }
}
