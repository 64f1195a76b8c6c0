/*
 * Attaches an AuthorBioAdapter and a layout manager to the given RecyclerView at construction.
 * Between onStart and onPause it listens to the app store and rebinds the single bio row whenever
 * this author's entry changes.
 */
package com.garvira.android.features.author.controllers

import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.flux.states.AppState
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.LifecycleCallbacks
import app.core.AppComponent
import org.rekotlin.StoreSubscriber

class AuthorBioController(
    val authorId: String,
    private val recyclerView : RecyclerView
) : LifecycleCallbacks, StoreSubscriber<AppState>, AppComponent {

    private val adapter = AuthorBioAdapter(authorId)

    init {
        recyclerView.adapter = adapter
        recyclerView.layoutManager = UnpredictiveLinearLayoutManager(recyclerView.context)
    }

    override fun onStart() {
        super.onStart()
        store.subscribe(this) { subscription ->
            // Skip states in which this author's entry did not change
            subscription.select { it }.skipRepeats { old, new ->
                new.authors.authors[authorId] == old.authors.authors[authorId]
            }
        }
    }

    override fun newState(state: AppState) {
        // The state argument is not used here, because rebinding makes the holder read the author
        // again from the store.
        adapter.notifyDataSetChanged()
    }

    override fun onPause() {
        // Ends the subscription made in onStart, so no rebinds happen while paused.
        store.unsubscribe(this)
        super.onPause()
    }
}
