/*
 * Wires a feed list into a `RecyclerView` by setting a linear layout manager and the adapter of a
 * new `FeedEpoxyController`, then requests the feed on every ON_START. Together with the
 * controller's own observer, each start dispatches both a feed request and a pinned-item request.
 */
package com.garvira.android.features.feed

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import app.core.AppComponent
import com.garvira.android.flux.requests.FeedRequests
import com.garvira.android.models.FeedType
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.LifecycleCallbacks

class FeedView(feedType: FeedType, owner: LifecycleOwner, recyclerView: RecyclerView) : LifecycleCallbacks, AppComponent {
    init {
        recyclerView.layoutManager = UnpredictiveLinearLayoutManager(recyclerView.context)
        // No header builder is passed, so only the controller's own headers appear.
        recyclerView.adapter = FeedEpoxyController(feedType, owner).adapter

        // load the feed each time the owner starts
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) {
                store.dispatch(FeedRequests.GetFeed(feedType))
            }
        })
    }
}
