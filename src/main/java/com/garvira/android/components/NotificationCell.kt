/*
 * Epoxy row for one notification. NotificationRowFactory builds props from AppState that supply
 * the image URL, text and click action, while the notification gives the time and the constructor
 * flag picks the unread background. The avatar is reloaded only when its URL changes or the old
 * URL was null, and the request is sized to the image view. If the view has no size yet, a
 * one-shot layout listener defers the load until layout. pendingLayoutListener remembers that
 * listener so a new URL or unbind can remove it, along with cancelling any running request.
 */
package com.garvira.android.components

import android.view.View
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Notification
import com.garvira.android.ui.base.StoreEpoxyModel
import app.core.AppHolder
import de.hdodenhof.circleimageview.CircleImageView
import app.image.ImageUrls as ImageUrlBuilder
import com.garvira.android.R.color
import com.garvira.android.R.id
import com.garvira.android.R.layout

class NotificationCell(
    owner: LifecycleOwner,
    private val notification: Notification,
    private val isUnread: Boolean
) : StoreEpoxyModel<NotificationContent>(owner, layout.notification_cell) {

    private var pendingLayoutListener: View.OnLayoutChangeListener? = null

    override fun unbind(view: View) {
        // Cancelling before the view is recycled stops a late result from landing in another row's
        // image.
        AppHolder.imageLoader.cancelRequest(view.findViewById<CircleImageView>(id.image))
        pendingLayoutListener?.let { view.findViewById<CircleImageView>(id.image).removeOnLayoutChangeListener(it) }
        pendingLayoutListener = null
        view.setOnClickListener(null)
        super.unbind(view)
    }

    override fun mapStateToProps(state: AppState): NotificationContent {
        return NotificationRowFactory.create(state, notification)
    }

    override fun render(props: NotificationContent, oldProps: NotificationContent?, view: View) {

        // Resource 0 removes any unread background left on a recycled view.
        view.setBackgroundResource(if (isUnread) color.unread_background else 0)

        // A null old URL also forces a reload, so the first render, where oldProps is null, always
        // loads.
        props.imageUrl.let { imageUrl ->
            if (oldProps?.imageUrl == null || imageUrl != oldProps?.imageUrl) {
                AppHolder.imageLoader.cancelRequest(view.findViewById<CircleImageView>(id.image))
                pendingLayoutListener?.let { view.findViewById<CircleImageView>(id.image).removeOnLayoutChangeListener(it) }
                // Resource 0 empties the image, so the previous avatar is not shown while the new
                // one loads or when the new URL is null.
                view.findViewById<CircleImageView>(id.image).setImageResource(0)
                if (imageUrl != null) {
                    view.findViewById<CircleImageView>(id.image).run {
                        // A zero size or a pending layout means the width is not final yet, so the
                        // load waits for the next layout pass instead.
                        if (width > 0 && height > 0 && !isLayoutRequested) {
                            AppHolder.imageLoader.load(ImageUrlBuilder.withSmallestSide(imageUrl, width)).into(this)
                        } else {
                            // This replaces any earlier listener reference; the old one was
                            // removed just above.
                            pendingLayoutListener = ImageLayoutListener(imageUrl, view).also { addOnLayoutChangeListener(it) }
                        }
                    }
                }
            }
        }

        view.findViewById<TextView>(id.text).text = props.getText(view.context)

        view.findViewById<TextView>(id.time).text = notification.created.elapsedTimeString

        // The listener is set on every render, so a click always uses the latest props.
        view.setOnClickListener {
            props.onClick(view.context)
        }

    }

    class ImageLayoutListener(
        private val imageUrl: String,
        private val rootView: View
    ) : View.OnLayoutChangeListener {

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
            // The listener is removed first so the load runs once, on the first layout after it
            // was registered.
            v.removeOnLayoutChangeListener(this)
            // The image view is looked up from rootView at layout time, so the width used is the
            // laid-out one.
            AppHolder.imageLoader.load(
                ImageUrlBuilder.withWidth(imageUrl, rootView.findViewById<CircleImageView>(
                    id.image
                ).width)).into(rootView.findViewById<CircleImageView>(
                id.image
            ))
        }
    }

}
