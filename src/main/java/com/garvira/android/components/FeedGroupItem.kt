/*
 * Renders one reading group as a feed cell whose props come from the app state, looked up by group
 * id. FeedGroupItemCell maps AppState to Props through the shared PropsFactory, and passes each
 * render to the one shared binder. The binder first clears every view, along with any image
 * request or pending layout listener left from the view's previous use. It then fills in the name,
 * cover, avatar, counts and click action. Images need a measured width, so a view that is not laid
 * out yet gets a one-shot layout listener that loads the image later, and pendingLayoutListeners
 * records it so the next reset can detach it.
 */
package com.garvira.android.components

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.extensions.openReadingGroup
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Group
import com.garvira.android.ui.base.StoreEpoxyModel
import app.core.AppHolder
import de.hdodenhof.circleimageview.CircleImageView
import app.image.ImageUrls as ImageUrlBuilder
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import com.garvira.android.R
import com.garvira.android.R.plurals as PluralResources

object FeedGroupItem {

    // -------------------------------------------------------------------------
    // Cell
    // -------------------------------------------------------------------------

    class FeedGroupItemCell(
        owner: LifecycleOwner,
        private val readingGroupId: String,
    ) : StoreEpoxyModel<Props>(owner, R.layout.feedGroupItemCell) {

        init {
            // The id joins a fixed prefix with the group id, so cells for different groups get
            // different ids.
            id("FeedGroupItemCell", readingGroupId)
        }

        override fun mapStateToProps(state: AppState): Props {
            // Either field can be null when the state holds no entry for this id, and bindGroup
            // handles both cases.
            return Props.factory.create(state, readingGroupId)
        }

        override fun render(props: Props, oldProps: Props?, view: View) {
            // oldProps is ignored, so every render rebinds the whole view from scratch.
            binder.bind(view, props)
        }
    }

    // -------------------------------------------------------------------------
    // Props
    // -------------------------------------------------------------------------

    data class Props(
        val readingGroup: Group?,
        val membersCount: Int?,
    ) {
        companion object {
            val factory = PropsFactory()
        }

        class PropsFactory {
            fun create(state: AppState, readingGroupId: String): Props {
                val group = state.groups.readingGroups.get(readingGroupId)
                val membersCount = state.groups.membersCount.get(readingGroupId)
                return Props(
                    readingGroup = group,
                    membersCount = membersCount,
                )
            }
        }
    }

    // -------------------------------------------------------------------------
    // Binder
    // -------------------------------------------------------------------------

    val binder = FeedGroupItemBinder()

    class FeedGroupItemBinder() {

        // One map serves every cell because the binder is a single instance. Keys are weak and
        // values are WeakReferences, so the map holds neither the view nor the listener; the
        // listener stays alive only while the view still has it registered.
        private val pendingLayoutListeners = WeakHashMap<View, WeakReference<View.OnLayoutChangeListener>>()

        fun bind(itemView: View, props: Props) {
            bindGroup(itemView, props)
        }

        private fun bindGroup(itemView: View, props: Props) {
            // The reset runs before the null check, so a cell with no group shows blank views and
            // not the previous group's data.
            resetViews(itemView)

            // With no group, every view stays cleared and no click listener is set.
            val group = props.readingGroup ?: return

            // Name
            itemView.findViewById<TextView>(R.id.groupName).text = group.name

            // Background cover image
            val coverView = itemView.findViewById<View>(R.id.backgroundImage)
            // A zero size or a pending layout means the width is not final yet, and reading it now
            // would ask for a zero-width image. A freshly inflated cell has width 0, so it takes
            // this branch and loads its image once onLayoutChange runs.
            if (coverView.width <= 0 || coverView.height <= 0 || coverView.isLayoutRequested) {
                // The listener is recorded so resetViews can detach it if the view is rebound
                // before layout happens.
                coverView.addOnLayoutChangeListener(CoverLayoutListener(group, itemView).also { pendingLayoutListeners[coverView] = WeakReference(it) })
            } else {
                val coverUrl = group.coverUrlOrDefault
                AppHolder.imageLoader
                    .load(ImageUrlBuilder.withWidth(coverUrl, itemView.findViewById<ImageView>(R.id.backgroundImage).width))
                    .into(itemView.findViewById<ImageView>(R.id.backgroundImage))
            }

            // Group avatar
            val avatarView = itemView.findViewById<View>(R.id.groupAvatar)
            // The avatar is deferred the same way as the cover, keyed under its own view in the
            // shared map.
            if (avatarView.width <= 0 || avatarView.height <= 0 || avatarView.isLayoutRequested) {
                avatarView.addOnLayoutChangeListener(AvatarLayoutListener(group, itemView).also { pendingLayoutListeners[avatarView] = WeakReference(it) })
            } else {
                val imageUrl = group.imageUrlOrDefault
                AppHolder.imageLoader
                    .load(ImageUrlBuilder.withWidth(imageUrl, itemView.findViewById<CircleImageView>(R.id.groupAvatar).width))
                    .into(itemView.findViewById<CircleImageView>(R.id.groupAvatar))
            }

            // Form count
            val formsCount = group.forms?.size ?: 0
            // A group whose forms is null counts as 0. The count both picks the plural form and
            // fills its format argument.
            itemView.findViewById<TextView>(R.id.formsCount).text =
                itemView.resources.getQuantityString(PluralResources.formsCount, formsCount, formsCount)

            // Members count
            val membersCount = props.membersCount ?: 0
            // A missing member count is shown as 0.
            itemView.findViewById<TextView>(R.id.membersCount).text =
                itemView.resources.getQuantityString(PluralResources.membersCount, membersCount, membersCount)

            // Click listener — open the group
            itemView.setOnClickListener {
                // This captures the group from the current bind; the next bind replaces the
                // listener through resetViews.
                openReadingGroup(itemView.context, group.id)
            }
        }

        // For each image view, the reset cancels any request still targeting it, then detaches a
        // listener still waiting for layout, so a deferred load for the old group cannot fire.
        // Only then does it clear the drawable.
        private fun resetViews(itemView: View) {
            itemView.findViewById<TextView>(R.id.groupName).text = ""

            val imageLoader = AppHolder.imageLoader
            imageLoader.cancelRequest(itemView.findViewById<ImageView>(R.id.backgroundImage))
            itemView.findViewById<ImageView>(R.id.backgroundImage).let { image ->
                pendingLayoutListeners.remove(image)?.get()?.let { image.removeOnLayoutChangeListener(it) }
            }
            itemView.findViewById<ImageView>(R.id.backgroundImage).setImageResource(0)
            imageLoader.cancelRequest(itemView.findViewById<CircleImageView>(R.id.groupAvatar))
            itemView.findViewById<CircleImageView>(R.id.groupAvatar).let { image ->
                pendingLayoutListeners.remove(image)?.get()?.let { image.removeOnLayoutChangeListener(it) }
            }
            itemView.findViewById<CircleImageView>(R.id.groupAvatar).setImageResource(0)

            itemView.findViewById<TextView>(R.id.formsCount).text = ""
            itemView.findViewById<TextView>(R.id.membersCount).text = ""
            // An unbound or group-less cell therefore ignores taps.
            itemView.setOnClickListener(null)
        }

        private class CoverLayoutListener(
            private val group: Group,
            private val itemView: View,
        ) : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                view: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                // The listener detaches itself first so later layout passes do not reload the
                // image. Its map entry stays until the next reset, where removing an
                // already-removed listener does nothing.
                view.removeOnLayoutChangeListener(this)
                // The width is read inside the callback, after layout has run, and not when the
                // listener was registered.
                AppHolder.imageLoader
                    .load(ImageUrlBuilder.withWidth(group.coverUrlOrDefault, itemView.findViewById<ImageView>(R.id.backgroundImage).width))
                    .into(itemView.findViewById<ImageView>(R.id.backgroundImage))
            }
        }

        private class AvatarLayoutListener(
            private val group: Group,
            private val itemView: View,
        ) : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                view: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                // This is the same one-shot pattern as the cover: detach first, then load using
                // the avatar's width after layout.
                view.removeOnLayoutChangeListener(this)
                AppHolder.imageLoader
                    .load(ImageUrlBuilder.withWidth(group.imageUrlOrDefault, itemView.findViewById<CircleImageView>(R.id.groupAvatar).width))
                    .into(itemView.findViewById<CircleImageView>(R.id.groupAvatar))
            }
        }
    }
}
