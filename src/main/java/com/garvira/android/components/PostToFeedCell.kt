/*
 * Store-connected list cell that shows the current user's avatar and opens the post-to-feed screen
 * for its feed type on click. mapStateToProps takes the user's image URL from AppState, and render
 * loads it at the avatar's measured width. If the avatar has not been laid out yet, a one-shot
 * layout listener delays the load until it has a size. clearAvatar runs at the start of each
 * render and on unbind, so only the latest render's request and listener stay active.
 */
package com.garvira.android.components

import android.view.View
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.extensions.openPostToFeed
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.FeedType
import com.garvira.android.ui.base.StoreEpoxyModel
import app.core.AppHolder
import de.hdodenhof.circleimageview.CircleImageView
import app.image.ImageUrls
import com.garvira.android.R

class PostToFeedCell(owner: LifecycleOwner, private val feedType: FeedType):
        StoreEpoxyModel<String?>(owner, R.layout.post_to_feed_cell) {

    init {
        id("PostToFeedCell", feedType.toString())
    }

    override val data: FeedType = feedType

    /**
     * Kept so clearAvatar can detach a layout listener that is still waiting when a new render or
     * unbind comes first.
     */
    private var pendingLayoutListener: View.OnLayoutChangeListener? = null

    private fun clearAvatar(view: View) {
        AppHolder.imageLoader.cancelRequest(view.findViewById<CircleImageView>(R.id.userAvatar))
        pendingLayoutListener?.let { view.findViewById<CircleImageView>(R.id.userAvatar).removeOnLayoutChangeListener(it) }
        pendingLayoutListener = null
        view.findViewById<CircleImageView>(R.id.userAvatar).setImageResource(0)
        view.setOnClickListener(null)
    }

    override fun unbind(view: View) {
        clearAvatar(view)
        super.unbind(view)
    }

    override fun mapStateToProps(state: AppState) = state.currentUser?.image

    override fun render(props: String?, prevProps: String?, view: View) {
        clearAvatar(view)

        if (props != null) {
            val avatar = view.findViewById<CircleImageView>(R.id.userAvatar)
            // The image URL is built from the current width, which is only final once the view is
            // measured and has no layout pending.
            if (avatar.width > 0 && avatar.height > 0 && !avatar.isLayoutRequested) {
                AppHolder.imageLoader
                        .load(ImageUrls.withWidth(props, avatar.width))
                        .placeholder(R.drawable.avatar_placeholder)
                        .into(avatar)
            } else {
                pendingLayoutListener = object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                        // The listener removes itself and clears the field, so it fires once and
                        // clearAvatar never tries to remove it again.
                        v.removeOnLayoutChangeListener(this)
                        pendingLayoutListener = null
                        AppHolder.imageLoader
                                .load(ImageUrls.withWidth(props, view.findViewById<CircleImageView>(R.id.userAvatar).width))
                                .placeholder(R.drawable.avatar_placeholder)
                                .into(view.findViewById<CircleImageView>(R.id.userAvatar))
                    }
                }.also { avatar.addOnLayoutChangeListener(it) }
            }
        }

        // The click listener is set even when props is null, so the cell stays clickable without
        // an avatar.
        view.setOnClickListener { view.context.openPostToFeed(feedType) }
    }
}
