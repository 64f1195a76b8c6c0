/*
 * Shows one feed item and its comments in an Epoxy-driven list, with a comment input below it.
 * When the view is created, the fragment subscribes to the store through its view lifecycle owner
 * and maps each state to Props for this item id. Each new Props is pushed into a lazily built
 * controller, and the input is shown or hidden to match. Every start dispatches fetches for the
 * item and its comments.
 */
package com.garvira.android.features.feed.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.R
import com.garvira.android.extensions.getFeedItemId
import com.garvira.android.extensions.getUserReport
import com.garvira.android.extensions.setToolbarBackNavigation
import com.garvira.android.features.feed.FeedDetailEpoxyController
import com.garvira.android.features.feed.FeedDetailEpoxyController.Props
import com.garvira.android.features.feed.views.CommentInputAccessoryView
import com.garvira.android.flux.connect
import com.garvira.android.flux.requests.FeedRequests
import com.garvira.android.models.FeedItem
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.EpoxyFragment

class FeedItemFragment : EpoxyFragment() {

    /**
     * Built once on first access, so it keeps the item id and user report read at that moment. A
     * reply press is passed to the comment input's mentionUser through the current view, and is
     * dropped when there is no view.
     */
    private val controller by lazy {
        FeedDetailEpoxyController(this, itemId, userReport).apply {
            onReplyButtonPressed = { view?.findViewById<CommentInputAccessoryView>(R.id.commentInput)?.mentionUser(it) }
        }
    }

    override fun getRecyclerView() = view?.findViewById<RecyclerView>(R.id.recyclerView)

    /**
     * Read from the arguments on each access. Throws IllegalStateException when the arguments are
     * missing or hold no item id.
     */
    private val itemId get() = arguments?.getFeedItemId() ?: throw IllegalStateException()

    private val userReport get() = arguments?.getUserReport()

    private fun applyProps(props: Props, previousProps: Props?) {
        createEpoxyController().props = props
        // The comment input is hidden for highlight items
        view?.findViewById<CommentInputAccessoryView>(R.id.commentInput)?.apply {
            // Example: an item of type HIGHLIGHTS gives GONE. Any other type, or a null feedItem
            // before the fetch arrives, gives VISIBLE.
            visibility = if (props.feedItem?.itemType == FeedItem.FeedItemType.HIGHLIGHTS) {
                View.GONE
            } else {
                View.VISIBLE
            }
        }
    }

    // region - Lifecycle

    override fun createEpoxyController() = controller

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_feed_detail, container, false)
    }

    override fun onDestroyView() {
        view?.findViewById<CommentInputAccessoryView>(R.id.commentInput)?.reset()
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // Both requests run on every onStart, so coming back to this screen fetches the item and
        // its comments again.
        store.dispatch(FeedRequests.FetchFeedItem(itemId))
        store.dispatch(FeedRequests.FetchCommentsForFeedItem(itemId))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The item id picks this item's slice of the store state for each update.
        store.connect(viewLifecycleOwner, { state -> Props.fromState(state, itemId) }) { props: Props, previousProps: Props? ->
            applyProps(props, previousProps)
        }

        view.findViewById<Toolbar>(R.id.toolbar).setToolbarBackNavigation(this)

        view.findViewById<CommentInputAccessoryView>(R.id.commentInput).bindFeedItem(this, itemId)

        view.findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = UnpredictiveLinearLayoutManager(view.context)
        }
    }

    // endregion
}
