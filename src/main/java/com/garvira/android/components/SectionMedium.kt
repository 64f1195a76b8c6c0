/*
 * Shows a section header with a title, an optional round avatar loaded from a URL, an optional
 * more-button wired to an action, and a background. The standalone view and the Epoxy model both
 * fill the inflated children through Binder.bindView, which resets them when given null. The sized
 * avatar URL needs the view's width, so an avatar that is not yet laid out gets a one-shot layout
 * listener. That listener is tracked weakly per avatar view so that the next bind can remove it.
 */
package com.garvira.android.components

import android.content.Context
import android.content.res.Resources
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.garvira.android.ui.base.BaseEpoxyModel
import com.google.android.material.button.MaterialButton
import app.core.AppHolder
import de.hdodenhof.circleimageview.CircleImageView
import app.image.ImageUrls
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import com.garvira.android.R.id as Ids
import com.garvira.android.R.layout as Layouts

class SectionMedium @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?
) : FrameLayout(context, attrs) {

    data class Data constructor(
        val title: CharSequence? = null,
        @StringRes val titleResId: Int = Resources.ID_NULL,
        val avatarImageUrl: String? = null,
        val moreButtonTitle: CharSequence? = null,
        @StringRes val moreButtonTitleResId: Int = Resources.ID_NULL,
        @DrawableRes val backgroundResId: Int = Resources.ID_NULL,
    ) {
        /**
         * Kept outside the constructor, so it is absent from equals and toString, and the model id
         * built from toString ignores it.
         */
        var action: ((Context) -> Unit)? = null
    }

    fun bind(data: Data?) {
        Binder.bindView(this, data)
    }

    init {
        inflate(context, Layouts.sectionMedium, this)
    }

    /**
     * Epoxy model that inflates the same layout and binds through the same path as the standalone
     * view.
     */
    class SectionMediumModel(data: Data) : BaseEpoxyModel(Layouts.sectionMedium) {
        override val data = data
        init {
            // Because the id comes from the Data string, two models with equal titles, URLs and
            // resource ids share an id even if their actions differ.
            id("SectionMedium", this.data.toString())
        }

        override fun bind(view: View) {
            super.bind(view)
            Binder.bindView(view, data)
        }

        override fun unbind(view: View) {
            // Binding null before super.unbind cancels the image request and drops any pending
            // layout listener, so a recycled view does not receive a stale avatar.
            Binder.bindView(view, null)
            super.unbind(view)
        }
    }

    private companion object Binder {
        /**
         * Weak keys and weak values let avatar views and listeners be collected. Entries exist
         * only so that a rebind can find a listener to remove.
         */
        private val pendingLayoutListeners = WeakHashMap<View, WeakReference<View.OnLayoutChangeListener>>()

        fun bindView(view: View, data: Data?) {
            // Cancels a load from a previous bind so it cannot land in the view after new data is
            // set.
            AppHolder.imageLoader.cancelRequest(view.findViewById<CircleImageView>(Ids.avatarView))
            view.findViewById<CircleImageView>(Ids.avatarView).let { avatar ->
                pendingLayoutListeners.remove(avatar)?.get()?.let { avatar.removeOnLayoutChangeListener(it) }
            }
            // Only the background and click listener are reset on null. The title, button text and
            // avatar keep their last values.
            if (data == null) {
                view.setBackgroundResource(Resources.ID_NULL)
                view.findViewById<MaterialButton>(Ids.sectionMoreButton).setOnClickListener(null)
                return
            }

            // A direct title wins over titleResId. With neither set, the title is empty.
            view.findViewById<TextView>(Ids.sectionTitleView)
                .text = data.title
                ?: if (data.titleResId != Resources.ID_NULL) {
                    view.resources.getString(data.titleResId)
                } else {
                    ""
                }
            val avatarImageUrl = data.avatarImageUrl
            if (avatarImageUrl != null) {
                view.findViewById<CircleImageView>(Ids.avatarView)
                    .setImageResource(Resources.ID_NULL)
                val avatarImageView = view.findViewById<CircleImageView>(Ids.avatarView)
                // The width feeds the sized URL, so a zero size or a pending layout, as on a
                // freshly recycled view, means waiting for the real width.
                if (avatarImageView.width <= 0 || avatarImageView.height <= 0 || avatarImageView.isLayoutRequested) {
                    avatarImageView.addOnLayoutChangeListener(AvatarLayoutListener(data, view).also { pendingLayoutListeners[avatarImageView] = WeakReference(it) })
                } else {
                    AppHolder.imageLoader.load(
                        ImageUrls.withWidth(avatarImageUrl, view.findViewById<CircleImageView>(Ids.avatarView).width)
                    )
                        .into(view.findViewById<CircleImageView>(Ids.avatarView))
                }

                view.findViewById<CircleImageView>(Ids.avatarView)
                    .visibility = View.VISIBLE
            } else {
                view.findViewById<CircleImageView>(Ids.avatarView)
                    .visibility = View.GONE
            }
            view.findViewById<MaterialButton>(Ids.sectionMoreButton).text = data.moreButtonTitle
                ?: if (data.moreButtonTitleResId != Resources.ID_NULL) {
                    view.context.getString(data.moreButtonTitleResId)
                } else {
                    ""
                }
            // Uses the same fallback as the title, so when neither button field is set the text is
            // "" and the button is hidden.
            view.findViewById<MaterialButton>(Ids.sectionMoreButton).visibility =
                if (view.findViewById<MaterialButton>(Ids.sectionMoreButton).text.isBlank()) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
            if (data.action != null) {
                view.findViewById<MaterialButton>(Ids.sectionMoreButton).setOnClickListener {
                    invokeAction(data, view, it)
                }
            } else {
                view.findViewById<MaterialButton>(Ids.sectionMoreButton).setOnClickListener(null)
            }
            view.setBackgroundResource(data.backgroundResId)
        }

        /**
         * Only the outer view's context reaches the action. The clicked button is not used.
         */
        private fun invokeAction(data: Data, outerView: View, clickedView: View) {
            data.action?.invoke(outerView.context)
        }

        private class AvatarLayoutListener(private val data: Data, private val boundView: View): View.OnLayoutChangeListener {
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
                // Removes itself first so the load runs only on the first layout after bind. It
                // also drops its map entry, so a later bind finds nothing to remove.
                view.removeOnLayoutChangeListener(this)
                pendingLayoutListeners.remove(view)
                AppHolder.imageLoader.load(
                    ImageUrls.withWidth(data.avatarImageUrl, boundView.findViewById<CircleImageView>(Ids.avatarView).width)
                )
                    .into(boundView.findViewById<CircleImageView>(Ids.avatarView))
            }
        }
    }
}
