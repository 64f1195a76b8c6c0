/*
 * Renders one school in a RecyclerView. It watches only the store's schools slice from onStart
 * until onStop, and each new state passes that school to the adapter.
 */
package com.garvira.android.features.schools.controllers

import androidx.recyclerview.widget.RecyclerView
import app.core.AppComponent
import com.garvira.android.flux.states.SchoolState
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.LifecycleCallbacks
import org.rekotlin.StoreSubscriber
import school.ui.SchoolAdapter

class SchoolStateController(private val schoolId: String, recyclerView: RecyclerView) : LifecycleCallbacks, StoreSubscriber<SchoolState>,
    AppComponent {

    private val adapter = SchoolAdapter()

    init {
        recyclerView.adapter = adapter
        recyclerView.layoutManager = UnpredictiveLinearLayoutManager(recyclerView.context)
    }

    /**
     * Unsubscribes on stop, matching the subscription made in onStart.
     */
    override fun onStop() {
        store.unsubscribe(this)
        super.onStop()
    }

    override fun newState(state: SchoolState) {
        // The adapter receives null when the school is not in the map.
        adapter.setSchool(state.schools[schoolId])
    }

    override fun onStart() {
        super.onStart()
        // Only observe the schools part of the app state
        store.subscribe(this) { subscription -> subscription.select { appState -> appState.schools } }
    }
}
