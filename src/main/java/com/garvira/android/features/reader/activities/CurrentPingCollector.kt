/*
 * Collects a flow of Unit ticks and, on each tick, dispatches a ping for the reader's current
 * sentence.
 */
package com.garvira.android.features.reader.activities

import com.garvira.android.flux.actions.ReaderActions
import com.garvira.android.models.ReaderPosition
import kotlinx.coroutines.flow.FlowCollector

class CurrentPingCollector(private val activity: ReaderActivity): FlowCollector<Unit> {
    override suspend fun emit(value: Unit) = collectPing(value)

    private fun collectPing(value: Unit) {
        (activity.stateOf()?.reader?.navigationStack?.currentPosition as? ReaderPosition.Sentence)?.let {
            activity.store.dispatch(ReaderActions.CreateAndPostCurrentPing(it.sentenceId))
        }
    }
}
