/*
 * Shows a feed for the FeedType stored in the fragment's arguments, which newInstance writes and
 * the feedType getter reads back. The Epoxy controller is built lazily with that type and a header
 * builder that adds a leaderboard cell only for group feeds. On first creation the fragment
 * dispatches a feed request once it is started. Controller state travels through the
 * saved-instance bundle, and the adapter is attached when view state is restored.
 */
package app.feed

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.components.LeaderboardCell
import com.garvira.android.extensions.getFeedType
import com.garvira.android.extensions.setFeedType
import com.garvira.android.features.feed.FeedEpoxyController
import com.garvira.android.flux.requests.FeedRequests
import com.garvira.android.models.FeedType
import com.garvira.android.ui.base.BaseFragment
import com.garvira.android.R

class FeedFragment : BaseFragment(R.layout.feed) {
    /**
     * checkNotNull throws IllegalStateException when arguments are missing or hold no feed type,
     * so instances need arguments set up like those from newInstance.
     */
    val feedType: FeedType
        get() {
            return checkNotNull(arguments?.getFeedType())
        }

    /**
     * Lazy, so arguments are read on first use; that may be in onSaveInstanceState or
     * onViewStateRestored.
     */
    private val controller by lazy {
        FeedEpoxyController(feedType, this, ::buildHeaderEpoxyModels)
    }

    private fun buildHeaderEpoxyModels(): List<EpoxyModel<*>> {
        // Copied to a local because the getter re-reads arguments on each access, which blocks the
        // smart cast to FeedType.Group.
        val type = feedType
        return if (type is FeedType.Group) {
            listOf(LeaderboardCell(this, type.groupId))
        } else {
            emptyList()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Load the feed only on first creation, not when restoring state.
        if (savedInstanceState == null) {
            // launchWhenStarted suspends until the lifecycle reaches STARTED, so the dispatch
            // waits for the fragment to start.
            lifecycleScope.launchWhenStarted {
                store.dispatch(FeedRequests.GetFeed(feedType))
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        controller.onSaveInstanceState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        // Controller state is restored before the adapter is attached to the RecyclerView.
        controller.onRestoreInstanceState(savedInstanceState)
        view?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter = controller.adapter
    }

    companion object Factory {
        /**
         * Creates a new instance of this [FeedFragment].
         */
        fun newInstance(feedType: FeedType) = FeedFragment().apply {
            arguments = Bundle().apply {
                setFeedType(feedType)
            }
        }
    }
}
