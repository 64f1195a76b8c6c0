/*
 * Renders a school row whose content comes from the app store. Each SchoolCell looks up its School
 * by id in AppState, and render hands the current and previous School to bindCell. bindCell then
 * sets the check and lock icons by mode, the separator, click handling, the name, the image and
 * the academy subtitle, or clears the cell when the school is null. The image is loaded at the
 * view's measured width, so an unmeasured view gets a one-shot layout listener that defers the
 * load. These listeners are tracked per image view in a weak map, so a later bind or clearCell can
 * detach a stale one.
 */
package com.garvira.android.components

import android.content.Context
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.R
import com.garvira.android.extensions.openSchool
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.EpochTimestamp
import com.garvira.android.models.FRENCH_ACADEMY
import com.garvira.android.models.School
import com.garvira.android.ui.base.StoreEpoxyModel
import app.core.AppComponent
import app.core.AppHolder.imageLoader
import app.image.ImageUrls as ImageUrlBuilder
import java.lang.ref.WeakReference
import java.util.WeakHashMap

class SchoolCells {

    data class Data(
        val schoolId: String,
        val mode: CellMode = CellMode.INFO,
        val showSeparator: Boolean = false
    ) {
        /**
         * Nullable: when it is null, bindCell installs no click listener, so the expired-school
         * snackbar is not shown either.
         */
        var onClick: ((String, Context) -> Unit)? = { schoolId, context ->
            CellBinder.defaultOnClick(schoolId, context)
        }
    }

    /**
     * INFO takes the else branch in bindCell: check shown, lock hidden. CHOOSER hides the check,
     * shows the lock for expired subscriptions and blocks their clicks.
     */
    enum class CellMode {
        INFO, CHOOSER
    }

    /**
     * Receiver for the private binding extensions below, so they can be called only through this
     * companion.
     */
    companion object CellBinder : AppComponent {

        fun defaultOnClick(schoolId: String, context: Context) =
            context.openSchool(schoolId)

    }

    class SchoolCell(
        owner: LifecycleOwner,
        override val data: Data
    ) : StoreEpoxyModel<School?>(
        owner, R.layout.content_component_school_cell
    ) {

        init {
            // Data's toString covers only constructor properties, so onClick never affects the id;
            // rows with the same school, mode and separator flag get the same id.
            id("SchoolCell", data.toString())
        }

        override fun onViewInflated(view: View) {
            super.onViewInflated(view)
            // Clipping is configured once per inflated view rather than on every bind.
            with(CellBinder) { setupImageView(view) }
        }

        override fun unbind(view: View) {
            // Clearing first cancels the image request and detaches any deferred layout listener,
            // so a recycled view never later receives this school's picture.
            CellBinder.clearCell(view)
            super.unbind(view)
        }

        /**
         * Null until the school is in the store, which makes render clear the cell.
         */
        override fun mapStateToProps(state: AppState) =
            state.schools.schools[data.schoolId]

        /**
         * prevSchool lets bindCell skip the image reload when the URL is unchanged.
         */
        override fun render(school: School?, prevSchool: School?, view: View) {
            with(CellBinder) { bindCell(view, data, school, prevSchool) }
        }


    }

}

/**
 * Maps each image view to its single pending layout listener; keys and values are both weak, so a
 * discarded view or listener is not kept reachable through this map.
 */
private val pendingLayoutListeners = WeakHashMap<View, WeakReference<View.OnLayoutChangeListener>>()

/**
 * Every field except the image is redrawn on each call; the image reloads only when its URL
 * differs from prevItem's, which includes a first bind where prevItem is null.
 */
private fun SchoolCells.CellBinder.bindCell(
    view: View,
    data: SchoolCells.Data,
    item: School?,
    prevItem: School?
) {
    if (item == null) {
        clearCell(view)
        return
    }

    // A school without a subscription counts as not expired.
    val isExpired = item.subscription?.isExpired(EpochTimestamp.now) == true

    when (data.mode) {
        SchoolCells.CellMode.CHOOSER -> {
            view.findViewById<ImageView>(R.id.check).visibility = View.GONE
            view.findViewById<ImageView>(R.id.locked).visibility =
                if (isExpired) View.VISIBLE else View.GONE
        }
        else -> {
            view.findViewById<ImageView>(R.id.check).visibility = View.VISIBLE
            view.findViewById<ImageView>(R.id.locked).visibility = View.GONE
        }
    }

    view.findViewById<View>(R.id.separator).visibility =
        if (data.showSeparator.not()) View.GONE else View.VISIBLE

    if (data.onClick != null) {
        view.setOnClickListener {
            // Expiry is captured at bind time, so a subscription that expires while the row is on
            // screen stays clickable until the next render.
            if (isExpired && data.mode == SchoolCells.CellMode.CHOOSER) {
                store.dispatch(
                    FeedbackAction.ShowSnackbar(R.string.expired_school)
                )
            } else {
                data.onClick?.invoke(data.schoolId, view.context)
            }
        }
    }

    // bind name
    view.findViewById<TextView>(R.id.school_name).text = item.name

    // bind image
    if (item.imageUrlOrDefault != prevItem?.imageUrlOrDefault) {

        val schoolImage = view.findViewById<ImageView>(R.id.schoolImage)

        // A zero width or height, or a pending layout, means the measured width is not usable yet,
        // so the load waits for layout.
        if (
            schoolImage.width <= 0 || schoolImage.height <= 0 || schoolImage.isLayoutRequested
        ) {

            // Any listener left by an earlier bind is detached first, so each image view has at
            // most one deferred load and an older URL cannot overwrite a newer one.
            pendingLayoutListeners.remove(schoolImage)?.get()?.let { schoolImage.removeOnLayoutChangeListener(it) }
            schoolImage.addOnLayoutChangeListener(
                object : View.OnLayoutChangeListener {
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
                        // One-shot: the listener removes itself and its map entry before loading,
                        // so later layout passes do not reload.
                        v.removeOnLayoutChangeListener(this)
                        pendingLayoutListeners.remove(v)

                        // The width is read after layout; for example, a view laid out 120 px wide
                        // requests the URL sized for 120.
                        imageLoader.load(
                            ImageUrlBuilder.withWidth(
                                item.imageUrlOrDefault,
                                view.findViewById<ImageView>(R.id.schoolImage).width
                            )
                        ).into(
                            view.findViewById<ImageView>(R.id.schoolImage)
                        )
                    }
                }.also { pendingLayoutListeners[schoolImage] = WeakReference(it) }
            )
        } else {
            // Directly load the image if measured correctly
            imageLoader.load(
                ImageUrlBuilder.withWidth(
                    item.imageUrlOrDefault,
                    view.findViewById<ImageView>(R.id.schoolImage).width
                )
            )
                .into(
                    view.findViewById<ImageView>(R.id.schoolImage)
                )


        }
    }

    // bind sub title
    view.findViewById<TextView>(R.id.school_description).apply {
        // A missing opendata, a missing academy or an unknown key all produce an empty subtitle.
        text = FRENCH_ACADEMY[item.opendata?.academy].orEmpty()
    }
}

/**
 * Blanks the row so a recycled view shows nothing from its previous school; it is used for a null
 * item and on unbind.
 */
private fun SchoolCells.CellBinder.clearCell(view: View) {
    view.findViewById<TextView>(R.id.school_name).text =
        ""

    // The request is cancelled before the image is cleared, so an in-flight load cannot repaint
    // the blank view.
    imageLoader.cancelRequest(view.findViewById<ImageView>(R.id.schoolImage))
    view.findViewById<ImageView>(R.id.schoolImage).let { image ->
        pendingLayoutListeners.remove(image)?.get()?.let { image.removeOnLayoutChangeListener(it) }
    }
    view.findViewById<ImageView>(R.id.schoolImage).setImageResource(0)
    view.findViewById<TextView>(R.id.school_description).text =
        ""

    // The lock icon is not reset here; the next bindCell sets it in either mode.
    view.findViewById<ImageView>(R.id.check).visibility = View.GONE
    view.findViewById<View>(R.id.separator).visibility = View.GONE
    view.setOnClickListener(null)
}

/**
 * Clips the picture to the shape of the image view's background outline.
 */
private fun SchoolCells.CellBinder.setupImageView(view: View) {
    view.findViewById<ImageView>(R.id.schoolImage).apply {
        outlineProvider = ViewOutlineProvider.BACKGROUND
        clipToOutline = true
    }
}
