/*
 * Shows one bookstore book, looked up by id in the app state, as a list row or grid cell with its
 * cover, title, authors, price or read button, download badge and shelf menu. Each render first
 * clears the recycled view with resetView and then starts a two-stage cover load. CoverTarget
 * receives a small preview bitmap, sized from coverWidth, and then loads the full cover over it.
 * onViewInflated measures the cell to set coverWidth for later renders. The click handlers log an
 * event when eventSource is set, then open the book detail, the reader or the shelf picker.
 */
package com.garvira.android.components.bookstore

import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.fragment.FragmentNavigatorExtras
import analytics.StoreItemType
import com.garvira.android.extensions.AuthorFormatter
import com.garvira.android.extensions.CoverImages
import com.garvira.android.extensions.getSupportFragmentManager
import com.garvira.android.extensions.openBookDetail
import com.garvira.android.extensions.setAddBookToShelfSource
import com.garvira.android.extensions.setFormId
import com.garvira.android.features.reader.activities.ReaderActivity
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Form
import com.garvira.android.models.getImageUrlOrDefault
import com.garvira.android.models.FormType
import com.garvira.android.models.Price
import com.garvira.android.models.User
import com.garvira.android.ui.ShelfSelectorDialogFragment
import com.garvira.android.ui.base.StoreEpoxyModel
import com.garvira.android.ui.base.views.DownloadedBadge
import app.core.AppHolder
import app.core.RichTextHelper
import com.squareup.picasso.Target
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import app.markup.StringFormatter
import app.image.ImageUrls
import com.garvira.android.R

class BookstoreFormItem(
    owner: LifecycleOwner,
    private val formId: String,
    displayMode: DisplayMode
) : StoreEpoxyModel<BookstoreFormItem.Props>(
    owner,
    when (displayMode) {
        /**
         * The display mode only selects the layout resource. Both layouts need every view id
         * looked up below, because the findViewById results are used directly.
         */
        DisplayMode.LIST -> R.layout.component_bookstore_form
        DisplayMode.GRID -> R.layout.component_bookstore_form_grid
    }
) {
    // When this is null, clicks log nothing. Otherwise it prefixes the event name, so "Home" logs
    // "Home Item" or "Home Read".
    private var eventSource: String? = null
    // Passed unchanged with each logged event and may be null.
    private var eventParams: Map<String, Any?>? = null
    // Kept so that resetView can cancel this item's pending preview load before the view is
    // reused.
    private var coverTarget: CoverTarget? = null
    // Size hint for the cover URL, replaced by the view width / 32 once laid out
    private var coverWidth: Int = 7

    init {
        // The Epoxy id combines a fixed type name with formId, so two items for the same form
        // would share an id.
        id("BookstoreFormItem", formId)
    }

    // Both setters are read when a click happens, not during render, so they can change after
    // binding.
    fun setEventParams(params: Map<String, Any?>?) {
        eventParams = params
    }

    fun setEventSource(source: String?) {
        eventSource = source
    }

    companion object {
        /**
         * Pairs the cover ImageView with formId as a shared-element transition; render sets the
         * same transitionName on that ImageView.
         */
        private fun onCoverClicked(
            component: BookstoreFormItem,
            view: View,
            form: Form,
            @Suppress("UNUSED_PARAMETER") _p0: View
        ): Unit {
            if (component.eventSource != null) {
                component.eventReporter.logEvent("${component.eventSource} Item", component.eventParams)
            }
            val navigatorExtras =
                FragmentNavigatorExtras(view.findViewById<ImageView>(R.id.component_bookstore_form_cover_image) to component.formId)
            view.context.openBookDetail(
                component.formId,
                navigatorExtras = navigatorExtras,
                imageUrl = form.imageUrlOrDefault
            )
        }

        /**
         * Logs under the "Read" suffix, then launches the reader for this form id.
         */
        private fun onReadClicked(
            component: BookstoreFormItem,
            view: View,
            @Suppress("UNUSED_PARAMETER") _p0: View
        ): Unit {
            if (component.eventSource != null) {
                component.eventReporter.logEvent("${component.eventSource} Read", component.eventParams)
            }
            ReaderActivity.open(view.context, component.formId)
        }

        /**
         * The picker receives the form id and the STORE source as arguments and is shown with no
         * fragment tag.
         */
        private fun onMenuClicked(
            form: Form,
            view: View
        ): Unit {
            val dialog = ShelfSelectorDialogFragment()
            val arguments = Bundle()
            arguments.setFormId(form.id)
            arguments.setAddBookToShelfSource(StoreItemType.STORE)
            dialog.arguments = arguments
            dialog.show(view.context.getSupportFragmentManager(), null)
        }
    }

    // The props hold only the entry for this item's formId, plus the download flag and the current
    // user.
    override fun mapStateToProps(state: AppState): Props = Props.fromState(formId, state)
    override fun render(
        props: Props,
        previousProps: Props?,
        view: View
    ) {
        // Reset runs before the null check, so a form missing from the state leaves a blank,
        // listener-free cell.
        resetView(view)
        val form = props.form ?: return
        val bestPrice = form.bestPrice
        // The preview URL uses coverWidth as it stands at this moment. Before the first layout
        // this is the default of 7; after a 640 px layout it is 20.
        val target = CoverTarget(form, view)
        AppHolder.imageLoader.load(ImageUrls.withWidth(form.imageUrlOrDefault, coverWidth))
            .into(target)
        coverTarget = target
        // Owned books show the read button and skip all price handling; the buy label stays hidden
        // from resetView.
        if (form.access) {
            view.findViewById<Button>(R.id.component_bookstore_form_read_button).setVisibility(
                View.VISIBLE
            )
        } else {
            when (bestPrice) {
                is Price.Store.PublisherCredits -> {
                    view.findViewById<ImageView>(R.id.publisherCoinImage).setVisibility(
                        View.VISIBLE
                    )
                    val price = view.findViewById<TextView>(R.id.buyLabel)
                    // The amount picks the plural form and also fills the format argument, so 1
                    // gives the singular string and 3 the plural. StringFormatter then turns the
                    // markup into styled text.
                    val quantity: Int = bestPrice.amount
                    val text =
                        view.resources.getQuantityString(R.plurals.component_bookstore_form_publisher_credits,
                            quantity,
                            bestPrice.amount)
                    price.text = StringFormatter.format(text, RichTextHelper(view.context))
                    price.setVisibility(View.VISIBLE)
                }

                is Price.Store.SimonSchuster -> {
                    val price = view.findViewById<TextView>(R.id.buyLabel)
                    price.setText(R.string.component_bookstore_form_simon_schuster_book)
                    price.setVisibility(View.VISIBLE)
                }

                else -> {
                    view.findViewById<TextView>(R.id.buyLabel).setVisibility(
                        View.GONE
                    )
                }
            }
        }
        view.findViewById<TextView>(R.id.component_bookstore_form_title).text = form.title
        // Null authors hide the label; non-null authors are formatted with the third argument set
        // to false.
        if (form.authors != null) {
            val authors = view.findViewById<TextView>(R.id.component_bookstore_form_authors)
            authors.text = AuthorFormatter.format(view.context, form.authors, false)
            authors.setVisibility(View.VISIBLE)
        } else {
            view.findViewById<TextView>(R.id.component_bookstore_form_authors).visibility = View.GONE
        }
        view.findViewById<ImageView>(R.id.component_bookstore_form_cover_image).transitionName = formId
        // These listeners capture this render's form; resetView removes them so a recycled cell
        // cannot act for an old book.
        view.setOnClickListener { p0 -> onCoverClicked(this, view, form, p0) }
        view.findViewById<Button>(R.id.component_bookstore_form_read_button).setOnClickListener { p0 -> onReadClicked(this, view, p0) }
        val downloadedBadge = view.findViewById<DownloadedBadge>(R.id.downloadedBadge)
        // A null flag passes through unchanged, the same value resetView sets.
        downloadedBadge.updateDownloadState(props.isFullyDownloaded)
        val buttonMenu = view.findViewById<ImageButton>(R.id.menu)
        // The CoverTarget callbacks set this visibility again after the full cover load finishes.
        buttonMenu.setVisibility(
            if (form.isAvailable()) View.VISIBLE else View.GONE
        )
        buttonMenu.setOnClickListener { p0 -> onMenuClicked(form, p0) }
        view.findViewById<ImageView>(R.id.audio_icon).visibility = if (form.formType == FormType.AUDIO) View.VISIBLE else View.GONE
    }

    // Runs once per inflated view, so the elevation, the strike-through and the width measurement
    // are not repeated on each bind.
    override fun onViewInflated(view: View) {
        super.onViewInflated(view)
        ViewCompat.setElevation(
            view.findViewById<View>(R.id.component_bookstore_cover_card_view),
            view.resources.getDimension(R.dimen.bookstore_cover_elevation)
        )
        // Add strike-through to old price
        val oldPriceView = view.findViewById<TextView>(R.id.component_bookstore_form_list_price)
        oldPriceView.paintFlags = oldPriceView.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        // If the view already has a size and no pending layout, coverWidth is set now. Otherwise a
        // one-shot listener removes itself on the first layout change, so later layouts do not
        // update it. A 320 px wide cell gives 10.
        if (view.width > 0 && view.height > 0 && !view.isLayoutRequested) {
            coverWidth = view.getWidth() / 32
        } else {
            view.addOnLayoutChangeListener(
                object : View.OnLayoutChangeListener {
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
                        view.removeOnLayoutChangeListener(this)
                        coverWidth = view.getWidth() / 32
                    }
                }
            )
        }
    }

    // Returns the cell to a neutral state: it cancels both image loads, clears the images, hides
    // optional views and detaches click listeners.
    fun resetView(view: View): Unit {
        val target = coverTarget
        if (target != null) {
            AppHolder.imageLoader.cancelRequest(target)
        }
        coverTarget = null
        view.findViewById<ImageView>(R.id.coverPreview).setImageResource(
            0
        )
        // The full cover is loaded straight into this ImageView by CoverTarget, so it is cancelled
        // separately from the target.
        AppHolder.imageLoader.cancelRequest(view.findViewById<ImageView>(R.id.component_bookstore_form_cover_image))
        view.findViewById<ImageView>(R.id.component_bookstore_form_cover_image).setImageResource(
            android.R.color.transparent
        )
        view.findViewById<View>(R.id.dealInfo).setVisibility(
            View.GONE
        )
        view.findViewById<ImageView>(R.id.publisherCoinImage).setVisibility(
            View.GONE
        )
        view.findViewById<View>(R.id.component_bookstore_form_list_price).setVisibility(View.GONE)
        view.findViewById<TextView>(R.id.buyLabel).setVisibility(View.GONE)
        view.findViewById<TextView>(R.id.buyLabel).setEnabled(true)
        view.findViewById<TextView>(R.id.buyLabel).text = ""
        view.findViewById<View>(R.id.component_bookstore_form_read_button).setOnClickListener(null)
        view.findViewById<View>(R.id.component_bookstore_form_read_button).setVisibility(View.GONE)
        view.findViewById<ImageButton>(R.id.menu).setOnClickListener(null)
        view.findViewById<ImageButton>(R.id.menu).setVisibility(View.GONE)
        view.findViewById<TextView>(R.id.component_bookstore_form_title).text = ""
        view.findViewById<TextView>(R.id.component_bookstore_form_authors).setVisibility(View.GONE)
        view.findViewById<TextView>(R.id.component_bookstore_form_authors).text = ""
        view.setOnClickListener(null)
        view.findViewById<DownloadedBadge>(R.id.downloadedBadge).updateDownloadState(
            null
        )
    }

    // Resetting on unbind stops pending loads from writing into a view that another item may now
    // use.
    override fun unbind(view: View) {
        resetView(view)
        super.unbind(view)
    }

    // Two-stage cover: the preview bitmap is shown first, then the full cover is loaded into the
    // main ImageView.
    private class CoverTarget(
        private val form: Form,
        private val view: View
    ) : Target {
        override fun onBitmapLoaded(
            bitmap: Bitmap?,
            from: Picasso.LoadedFrom?
        ) {
            // A null bitmap is ignored, and the placeholder and preview stay as they are.
            if (bitmap == null) {
                return
            }
            view.findViewById<ImageView>(R.id.coverPreview).setImageBitmap(
                bitmap
            )
            view.findViewById<ImageView>(R.id.placeholder).setVisibility(
                View.GONE
            )
            // Loads without a fade so the full cover replaces the preview in one step. The
            // callback then sets the visibility of the preview and overlays.
            CoverImages
                .create(AppHolder.imageLoader, form)
                .noFade()
                .into(
                    view.findViewById(R.id.component_bookstore_form_cover_image),
                    object : Callback {
                        // On failure the preview and placeholder stay visible, while the menu
                        // shadow, menu and coin are set as on success.
                        override fun onError(e: Exception?) {
                            view.findViewById<ImageView>(R.id.coverPreview).visibility = View.VISIBLE
                            view.findViewById<ImageView>(R.id.placeholder).visibility = View.VISIBLE
                            view.findViewById<View>(R.id.menuShadow).visibility = View.VISIBLE
                            val buttonMenu = view.findViewById<ImageButton>(R.id.menu)
                            buttonMenu.visibility = if (form.isAvailable()) View.VISIBLE else View.GONE
                            val publisherCoinImage = view.findViewById<ImageView>(R.id.publisherCoinImage)
                            // The coin is driven by whether any listed price uses publisher
                            // credits, not by bestPrice or access. Null prices hide it.
                            publisherCoinImage.visibility = if (form.prices?.any { price -> price is Price.Store.PublisherCredits } == true) View.VISIBLE else View.GONE
                        }

                        // The full cover now covers the preview, so the preview and placeholder
                        // are hidden.
                        override fun onSuccess() {
                            view.findViewById<ImageView>(R.id.coverPreview).visibility = View.GONE
                            view.findViewById<ImageView>(R.id.placeholder).visibility = View.GONE
                            view.findViewById<View>(R.id.menuShadow).visibility = View.VISIBLE
                            val buttonMenu = view.findViewById<ImageButton>(R.id.menu)
                            buttonMenu.visibility = if (form.isAvailable()) View.VISIBLE else View.GONE
                            val publisherCoinImage = view.findViewById<ImageView>(R.id.publisherCoinImage)
                            publisherCoinImage.visibility = if (form.prices?.any { price -> price is Price.Store.PublisherCredits } == true) View.VISIBLE else View.GONE
                        }
                    }
                )
        }

        /**
         * Nothing is shown while loading; resetView has already cleared the images.
         */
        override fun onPrepareLoad(placeHolderDrawable: Drawable?): Unit {
        }

        /**
         * If even the preview fails, the cover area stays on the placeholder, and the menu,
         * shadow, coin and deal info are all hidden.
         */
        override fun onBitmapFailed(e: Exception?, placeHolderDrawable: Drawable?) {
            view.findViewById<ImageView>(R.id.coverPreview).visibility = View.VISIBLE
            view.findViewById<ImageView>(R.id.placeholder).visibility = View.VISIBLE
            view.findViewById<View>(R.id.menuShadow).visibility = View.GONE
            view.findViewById<ImageButton>(R.id.menu).visibility = View.GONE
            view.findViewById<ImageView>(R.id.publisherCoinImage).visibility = View.GONE
            view.findViewById<View>(R.id.dealInfo).visibility = View.GONE
        }
    }

    // Every field is nullable, so a form missing from the state yields props with a null form.
    data class Props(
        val form: Form? = null,
        val isFullyDownloaded: Boolean? = null,
        val currentUser: User? = null
    ) {
        companion object {
            /**
             * The form comes from the forms map by id, and the download flag and user come from
             * the same state snapshot.
             */
            fun fromState(
                formId: String,
                state: AppState
            )= BookstoreFormItem.Props(
                state.forms.objects[formId],
                state.isFormFullyDownloaded(formId),
                state.currentUser
            )
        }
    }
}
