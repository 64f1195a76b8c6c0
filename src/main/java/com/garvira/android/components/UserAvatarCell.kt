/*
 * Shows one user's avatar, looking the user up in AppState by the id passed to the constructor and
 * opening that user's profile on tap. render reloads the image only when the URL differs from the
 * previous props: it cancels the old request, shows a neutral color, starts the shimmer and loads
 * the image sized to the view's width. If the view has no size yet, the load waits for the next
 * layout pass through pendingLayoutListener. unbind removes that listener, cancels the request and
 * stops the shimmer, so a recycled view carries nothing over.
 */
package com.garvira.android.components

import android.view.View
import androidx.appcompat.widget.TooltipCompat
import androidx.lifecycle.LifecycleOwner
import app.core.AppHolder
import app.image.ImageUrls
import com.garvira.android.R
import com.facebook.shimmer.ShimmerFrameLayout
import com.garvira.android.extensions.createShimmerListener
import com.garvira.android.extensions.openUser
import com.garvira.android.extensions.stopShimmer
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.User
import com.garvira.android.ui.base.StoreEpoxyModel
import de.hdodenhof.circleimageview.CircleImageView

class UserAvatarCell(owner: LifecycleOwner, private val userId: String) :
    StoreEpoxyModel<User?>(owner, R.layout.userAvatarCell) {

    init {
        // The model id combines a fixed label with userId, so each user's avatar cell has its own
        // id.
        id("UserAvatarItem", userId)
    }

    /**
     * Holds a deferred avatar load; it is non-null only while the view waits for its first usable
     * layout.
     */
    private var pendingLayoutListener: View.OnLayoutChangeListener? = null

    /**
     * Nulling the field after removal keeps a later call from removing a listener that has already
     * been detached.
     */
    private fun removePendingLayoutListener(imageView: View) {
        pendingLayoutListener?.let { imageView.removeOnLayoutChangeListener(it) }
        pendingLayoutListener = null
    }

    private fun openProfile(view: View) {
        openUser(view.context, userId)
    }

    override fun bind(view: View) {
        super.bind(view)
        // The tap target is the whole shimmer container, and it always opens the profile for the
        // constructor's userId, not for the props.
        view.findViewById<ShimmerFrameLayout>(R.id.rootLayout).setOnClickListener { openProfile(it) }
    }

    override fun unbind(view: View) {
        // Cancel pending loads
        removePendingLayoutListener(view.findViewById<CircleImageView>(R.id.avatarView))
        AppHolder.imageLoader.cancelRequest(view.findViewById<CircleImageView>(R.id.avatarView))

        // Reset the shimmer container visually
        val rootView = view.findViewById<ShimmerFrameLayout>(R.id.rootLayout)
        stopShimmer(rootView)
        view.findViewById<ShimmerFrameLayout>(R.id.rootLayout).setOnClickListener(null)

        super.unbind(view)
    }

    override fun mapStateToProps(state: AppState): User? {
        // Gives null when the user is not in the state; render then treats the image URL as null.
        return state.users.objects.get(userId)
    }

    override fun render(props: User?, oldProps: User?, view: View) {
        val newImageUrl = props?.image
        val oldImageUrl = oldProps?.image

        // Only re-bind avatar if the image URL changed
        if (newImageUrl != oldImageUrl) {
            // Cancel pending loads + remove stale bitmap
            removePendingLayoutListener(view.findViewById<CircleImageView>(R.id.avatarView))
            AppHolder.imageLoader.cancelRequest(view.findViewById<CircleImageView>(R.id.avatarView))
            view.findViewById<CircleImageView>(R.id.avatarView).setImageResource(R.color.neutral)

            // Start loading new avatar with shimmer…
            newImageUrl?.let { imageUrl ->
                view.findViewById<ShimmerFrameLayout>(R.id.rootLayout).startShimmer()

                // Load avatar when ImageView has width
                val imageView = view.findViewById<CircleImageView>(R.id.avatarView)
                // Only the width is passed to the image URL; for example, a 144 px wide view loads
                // ImageUrls.withWidth(imageUrl, 144), while the height only confirms that layout
                // has happened.
                if (imageView.width > 0 && imageView.height > 0 && !imageView.isLayoutRequested) {
                    AppHolder.imageLoader
                        .load(ImageUrls.withWidth(imageUrl, imageView.width))
                        .into(imageView, createShimmerListener(view.findViewById<ShimmerFrameLayout>(R.id.rootLayout)))
                } else {
                    // Until layout gives the view a size, the load is deferred, and the shimmer
                    // started above keeps running while it waits.
                    pendingLayoutListener = object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(
                            v: View,
                            left: Int,
                            top: Int,
                            right: Int,
                            bottom: Int,
                            oldLeft: Int,
                            oldTop: Int,
                            oldRight: Int,
                            oldBottom: Int
                        ) {
                            // One-shot: the listener detaches itself and clears the field before
                            // loading, using the view's width after layout.
                            v.removeOnLayoutChangeListener(this)
                            pendingLayoutListener = null
                            AppHolder.imageLoader
                                .load(
                                    ImageUrls.withWidth(
                                        imageUrl,
                                        view.findViewById<CircleImageView>(R.id.avatarView).width
                                    )
                                )
                                .into(
                                    view.findViewById<CircleImageView>(R.id.avatarView),
                                    createShimmerListener(view.findViewById<ShimmerFrameLayout>(R.id.rootLayout))
                                )
                        }
                    }.also { imageView.addOnLayoutChangeListener(it) }
                }
            }
        }
        // The tooltip is updated on every render, even when the avatar URL is unchanged.
        TooltipCompat.setTooltipText(view.findViewById<ShimmerFrameLayout>(R.id.rootLayout), props?.name.toString())
    }
}
