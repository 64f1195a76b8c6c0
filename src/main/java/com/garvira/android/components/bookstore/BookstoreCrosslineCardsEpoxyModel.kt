/*
 * Describes a full-width crossline row of cards and adds one nested ItemEpoxyModel per card to the
 * controller. On bind, each item first clears state left by an earlier binding of a recycled view.
 * It then loads the card image sized to the image view's width, either right away or after the
 * first layout. Finally it clips the view to its background outline and sets a click that logs an
 * event and navigates to the card's target. pendingLayoutListener is shared by bind, the deferred
 * listener and clearViews, so a recycled view does not keep a listener from a previous card.
 */
package com.garvira.android.components.bookstore

import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import analytics.crosslineCardMetadata
import app.core.AppComponent
import app.core.AppHolder
import com.airbnb.epoxy.EpoxyController
import com.garvira.android.flux.requests.ExploreAction
import com.garvira.android.models.BookstoreContent.Crossline.Cards
import com.garvira.android.ui.base.BaseEpoxyModel
import app.image.ImageUrls as ImageUrlBuilder
import com.garvira.android.R

internal data class BookstoreCrosslineCardsEpoxyModel(
    private val crosslineCards: Cards
) : BaseBookstoreCrosslineEpoxyModel(R.layout.model_bookstore_crossline_cards) {

    init {
        // The id comes from the content's string form, so equal card rows share an id.
        id("BookstoreCrosslineCards", crosslineCards.toString())
        spanSizeOverride { totalSpanCount, _, _ -> totalSpanCount }
    }

    override val crosslineContent get() = crosslineCards

    override fun findRecyclerView(view: View) = view.findViewById<RecyclerView>(R.id.recyclerView)

    override fun buildCrosslineModels(controller: EpoxyController) {
        // Putting the index in the id keeps it unique when two cards have equal string forms.
        crosslineCards.items.forEachIndexed { index, item ->
            ItemEpoxyModel(crosslineCards, item)
                .id("Card", index.toString(), item.toString())
                .addTo(controller)
        }
    }

    private data class ItemEpoxyModel(
        private val crosslineCards: Cards,
        val card: Cards.Item
    ) : BaseEpoxyModel(R.layout.model_bookstore_crossline_card), AppComponent {

        private val View.image: ImageView get() = findViewById(R.id.image)
        private val View.labelTextView: TextView get() = findViewById(R.id.labelTextView)
        /**
         * Holds the deferred image listener while it is attached, so clearViews can detach it if
         * the view is unbound before its first layout.
         */
        private var pendingLayoutListener: View.OnLayoutChangeListener? = null

        /**
         * Cancels any in-flight image request, detaches a pending layout listener, and blanks the
         * image, click handler and label, so nothing from a previous card can land on this view.
         */
        private fun View.clearViews() {
            AppHolder.imageLoader.cancelRequest(image)
            pendingLayoutListener?.let { image.removeOnLayoutChangeListener(it) }
            pendingLayoutListener = null
            image.setImageResource(android.R.color.transparent)
            setOnClickListener(null)
            labelTextView.text = ""
        }

        override fun bind(itemView: View) {
            super.bind(itemView)
            // Clearing first matters because a recycled view may still have a load or a listener
            // running for another card.
            itemView.clearViews()
            // Load right away when the image is already measured, otherwise wait for its first layout
            if (itemView.image.width > 0 && itemView.image.height > 0 && itemView.image.isLayoutRequested.not()) {
                AppHolder.imageLoader
                    .load(ImageUrlBuilder.withWidth(card.imageUrl, itemView.image.width))
                    .into(itemView.image)
            } else {
                // The listener is stored before it is added, so clearViews can remove it if unbind
                // happens first.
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
                        v.removeOnLayoutChangeListener(this)
                        // The field is reset once the listener has fired, so a later clearViews
                        // does not try to remove it again.
                        pendingLayoutListener = null
                        AppHolder.imageLoader
                            .load(ImageUrlBuilder.withWidth(card.imageUrl, itemView.image.width))
                            .into(itemView.image)
                    }
                }.also { itemView.image.addOnLayoutChangeListener(it) }
            }

            // Clipping to the background outline makes the image follow the background's shape,
            // such as rounded corners.
            itemView.outlineProvider = ViewOutlineProvider.BACKGROUND
            itemView.clipToOutline = true

            itemView.setOnClickListener {
                eventReporter.logEvent(
                    "Store - Click Crossline Card",
                    crosslineCards.crosslineCardMetadata(card)
                )
                // The card's own target is used, and the event metadata is built from both the row
                // and the card.
                store.dispatch(ExploreAction.NavigateToTarget(card.target, itemView.context))
            }

            itemView.labelTextView.text = card.title
        }

        /**
         * The views are cleared before the base unbind runs, which stops pending loads and
         * listeners for this card.
         */
        override fun unbind(view: View) {
            view.clearViews()
            super.unbind(view)
        }
    }
}
