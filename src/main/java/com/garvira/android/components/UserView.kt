/*
 * Shows a user's name and avatar inside a selectable list row. UserCell2 maps store state to Props
 * by looking up the user by id, creates a UserView as its content, and fills it in bindContent.
 * Clicks go to the optional Data.onClick with the user id. The avatar is loaded at the view's
 * measured width, so before layout a single pending layout listener defers the load. unbind
 * detaches that listener and cancels any request, so a recycled view gets no stale picture.
 */
package com.garvira.android.components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.R
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.User
import com.garvira.android.ui.DividerView
import app.core.AppComponent
import app.core.AppHolder.imageLoader
import de.hdodenhof.circleimageview.CircleImageView
import app.image.ImageUrls as ImageUrlBuilder

class UserView(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs), AppComponent {

    /**
     * The layout is inflated into this view itself, so its children are found through it.
     */
    init {
        inflate(
            context,
            R.layout.content_comment_user,
            this
        )


    }

    data class Data(val userId: String) {
        /**
         * Null by default, so a click does nothing unless a handler is assigned.
         */
        var onClick: ((String) -> Unit)? = null
    }


    data class Props(
        val user: User?
    ) {

        companion object UserPropsFactory {

            /**
             * A user absent from the store yields Props with a null user.
             */
            fun create(
                state: AppState,
                data: Data
            ) = Props(
                state.users.objects[data.userId]
            )
        }
    }

    class UserCell2(
        owner: LifecycleOwner,
        override val data: Data,
        isSelected: Boolean
    ) : com.garvira.android.ui.base.SelectableComponent<Props>(
        owner, isSelected, true
    ) {

        /**
         * Holds at most one deferred avatar load per cell, so a later bind or unbind can detach
         * it.
         */
        private var pendingLayoutListener: View.OnLayoutChangeListener? = null

        override fun bind(view: View) {
            super.bind(view)
            // The separator is forced visible on every bind.
            view.findViewById<DividerView>(R.id.separator).visibility = View.VISIBLE
        }

        override fun unbind(view: View) {
            // The listener is detached before the request is cancelled, so a layout pass after
            // unbind cannot start a new load.
            pendingLayoutListener?.let { view.findViewById<CircleImageView>(R.id.userPic).removeOnLayoutChangeListener(it) }
            pendingLayoutListener = null
            imageLoader.cancelRequest(view.findViewById<CircleImageView>(R.id.userPic))
            super.unbind(view)
        }

        override fun createContentView(context: Context) =
            UserView(context)

        override fun onItemClicked(context: Context) {
            data.onClick?.invoke(data.userId)
        }

        override fun mapStateToProps(state: AppState) =
            Props.create(
                state, data
            )

        override fun bindContent(
            props: Props,
            prevProps: Props?,
            view: View
        ) {
            // The picture is touched on a fresh bind and when the image value changes; other user
            // updates leave it alone.
            if (prevProps == null || props.user?.image != prevProps.user?.image) {

                // A null user or null image takes the else branch, which cancels any load and
                // blanks the avatar.
                if (props.user?.image != null) {

                    val userPic = view.findViewById<CircleImageView>(R.id.userPic)

                    // The load starts at once only with a real size and no pending layout;
                    // otherwise the width would be zero or stale.
                    if (userPic.width > 0 && userPic.height > 0 && !userPic.isLayoutRequested) {
                        // Load the image
                        imageLoader.load(
                            ImageUrlBuilder.withWidth(
                                props.user.image,
                                view.findViewById<CircleImageView>(R.id.userPic).width
                            )
                        ).placeholder(R.drawable.review_avatar_placeholder)
                            .into(view.findViewById<CircleImageView>(R.id.userPic))
                    } else {
                        // Wait for the layout to be measured
                        pendingLayoutListener?.let { userPic.removeOnLayoutChangeListener(it) }
                        // The listener captures this bind's props; because each deferred bind
                        // replaces it, only the newest image loads after layout.
                        pendingLayoutListener = object : OnLayoutChangeListener {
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
                                // Self-removal and clearing the field make the listener one-shot,
                                // so a later unbind has nothing left to detach.
                                v.removeOnLayoutChangeListener(this)
                                pendingLayoutListener = null

                                imageLoader.load(
                                    ImageUrlBuilder.withWidth(
                                        props.user.image,
                                        view.findViewById<CircleImageView>(R.id.userPic).width
                                    )
                                )
                                    .placeholder(R.drawable.review_avatar_placeholder)
                                    .into(
                                        view.findViewById<CircleImageView>(R.id.userPic)
                                    )
                            }
                        }.also { userPic.addOnLayoutChangeListener(it) }
                    }


                } else {

                    // Cancelling first stops an earlier image from arriving after the avatar is
                    // blanked.
                    imageLoader.cancelRequest(view.findViewById<CircleImageView>(R.id.userPic))
                    view.findViewById<CircleImageView>(R.id.userPic).setImageResource(0)
                }
            }


            view.findViewById<TextView>(R.id.user_last_name)
                .text = props.user?.name.toString()
        }
    }

}
