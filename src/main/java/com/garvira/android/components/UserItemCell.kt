/*
 * Renders a user row with avatar, cover, name and handle, redrawn from the store whenever that
 * user's entry changes. Each render first clears the row, then loads images whose URLs are sized
 * to each image view's width. When a view has no measured size yet, or a layout is pending,
 * loading waits for a layout listener that removes itself after its first call. Pending avatar
 * listeners are kept in a shared weak map, so the next clear can detach them before the row is
 * reused for another user.
 */
package com.garvira.android.components

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import app.core.AppHolder
import app.image.ImageUrls
import com.garvira.android.models.coverUrlOrDefault
import com.garvira.android.R
import com.garvira.android.extensions.openUser
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.User
import com.garvira.android.ui.base.StoreEpoxyModel
import de.hdodenhof.circleimageview.CircleImageView
import java.lang.ref.WeakReference
import java.util.WeakHashMap

class UserItemCell {

    class UserItemCellComponent(owner: LifecycleOwner, private val userId: String) :
        StoreEpoxyModel<UserItemCell.UserProps>(owner, R.layout.user_item_cell) {

        init {
            // The model id depends only on userId.
            id("FeedUserItemCell", userId)
        }

        /**
         * The props hold null until the user is in the store; bindUser then leaves the row blank.
         */
        override fun mapStateToProps(state: AppState) = UserProps.create(state, userId)

        override fun render(props: UserProps, oldProps: UserProps?, view: View) {
            bindUser(view, props)
        }
    }

    data class UserProps(
        val user: User?
    ) {

        companion object {

            fun create(state: AppState, userId: String): UserProps {
                val user = state.users.objects[userId]

                return UserProps(user)
            }
        }
    }

    private companion object {

        /**
         * Maps an avatar view to its pending layout listener. Weak keys let discarded views be
         * collected, while the listener stays reachable through the view's own listener list for
         * as long as it is attached.
         */
        private val avatarListeners = WeakHashMap<View, WeakReference<View.OnLayoutChangeListener>>()

        private fun bindUser(view: View, props: UserProps) {
            // Clearing first removes any listener, image and text left over from a previous user
            // before anything new is bound.
            clearViews(view)

            val user = props.user ?: return

            // Image URLs are sized to the view, so wait for a layout pass when the size is not known yet
            if (user.image != null) {
                val avatarView = view.findViewById<CircleImageView>(R.id.userItemAvatar)
                // A width or height of 0, or a pending layout, means the size is not final yet, so
                // the load is deferred.
                if (avatarView.width > 0 && avatarView.height > 0 && !avatarView.isLayoutRequested) {
                    AppHolder.imageLoader.load(ImageUrls.withWidth(user.image, avatarView.width))
                        .into(avatarView)
                } else {
                    val avatarListener = AvatarLayoutListener(user, view)
                    // Recorded so that clearViews can detach it if the row is rebound before
                    // layout happens.
                    avatarListeners[avatarView] = WeakReference(avatarListener)
                    avatarView.addOnLayoutChangeListener(avatarListener)
                }
            }

            val coverView = view.findViewById<ImageView>(R.id.userItemCover)
            // The cover loads even when the user has none, using coverUrlOrDefault.
            if (coverView.width > 0 && coverView.height > 0 && !coverView.isLayoutRequested) {
                AppHolder.imageLoader.load(ImageUrls.withWidth(user.coverUrlOrDefault, coverView.width))
                    .into(coverView)
            } else {
                // This listener is not recorded in avatarListeners; it detaches itself on its
                // first layout change.
                coverView.addOnLayoutChangeListener(CoverLayoutListener(user, view))
            }

            view.findViewById<TextView>(R.id.userName).text = user.name.toString()

            // Formats the username through the userHandleFormat string resource.
            view.findViewById<TextView>(R.id.userHandle).text =
                view.resources.getString(R.string.userHandleFormat, user.username)

            view.setOnClickListener {
                openUser(view, user, it)
            }
        }

        private fun openUser(root: View, user: User, view: View) {
            root.context.openUser(user.id)
        }

        private fun clearViews(view: View) {
            view.findViewById<CircleImageView>(R.id.userItemAvatar).let { avatar ->
                avatarListeners.remove(avatar)?.get()?.let { avatar.removeOnLayoutChangeListener(it) }
            }
            // Cancels loads before clearing the images, so an in-flight request cannot fill the
            // view afterwards.
            AppHolder.imageLoader.cancelRequest(view.findViewById<CircleImageView>(R.id.userItemAvatar))
            view.findViewById<CircleImageView>(R.id.userItemAvatar).setImageResource(0)
            AppHolder.imageLoader.cancelRequest(view.findViewById<ImageView>(R.id.userItemCover))
            view.findViewById<ImageView>(R.id.userItemCover).setImageResource(0)
            view.findViewById<TextView>(R.id.userName).text = ""
            view.findViewById<TextView>(R.id.userHandle).text = ""
            view.setOnClickListener(null)
        }

        private class AvatarLayoutListener(private val user: User, private val root: View) :
            View.OnLayoutChangeListener {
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
                // Removes itself first so the image loads only once, whatever later layouts do.
                v.removeOnLayoutChangeListener(this)
                // Reads the avatar width after layout, when it is finally known.
                AppHolder.imageLoader.load(
                    ImageUrls.withWidth(
                        user.image,
                        root.findViewById<CircleImageView>(R.id.userItemAvatar).width
                    )
                ).into(root.findViewById<CircleImageView>(R.id.userItemAvatar))
            }

        }

        private class CoverLayoutListener(private val user: User, private val root: View) :
            View.OnLayoutChangeListener {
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
                v.removeOnLayoutChangeListener(this)

                // Same one-shot pattern for the cover, using the width measured in this layout
                // pass.
                AppHolder.imageLoader.load(
                    ImageUrls.withWidth(
                        user.coverUrlOrDefault,
                        root.findViewById<ImageView>(R.id.userItemCover).width
                    )
                ).into(root.findViewById<ImageView>(R.id.userItemCover))
            }

        }
    }
}
