/*
 * Shows one carousel page as an image button plus up to two text buttons, and turns taps on them
 * into an analytics event followed by a navigation action. Assigning a different carouselVariant
 * runs bindVariant, which hides every child, shows the parts the variant has, and moves the
 * primary button horizontally by the group's position. The image URL is sized to the image
 * button's width, so the load waits for a one-shot layout listener when the button has not been
 * measured yet. Child views are looked up by id once and then served from viewCache.
 */
package com.garvira.android.components.bookstore

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.annotation.IdRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.isGone
import androidx.core.view.isVisible
import analytics.carouselButtonMetadata
import analytics.targetMetadata
import app.core.AppComponent
import app.core.AppHolder
import com.garvira.android.flux.requests.ExploreAction
import com.garvira.android.models.BookstoreContent
import com.garvira.android.models.BookstoreContent.Carousel.ButtonGroup.Position.CENTER
import com.garvira.android.models.BookstoreContent.Carousel.ButtonGroup.Position.LEFT
import com.garvira.android.models.BookstoreContent.Carousel.ButtonGroup.Position.RIGHT
import app.image.ImageUrls as ImageUrlBuilder
import com.garvira.android.R

class BookstoreCarouselView(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs), AppComponent {

    /**
     * The equality check means assigning an equal variant does not rebind; assigning null runs
     * bindVariant, which leaves all three children hidden.
     */
    var carouselVariant: BookstoreContent.Carousel.Variant? = null
        set(value) {
            if (field != value) {
                field = value
                bindVariant()
            }
        }

    /**
     * Filled lazily by findCachedView, one entry per id, and never cleared, so each id is looked
     * up in the hierarchy at most once.
     */
    private val viewCache = mutableMapOf<Int, View>()

    private val imageButton: ImageButton get() = findCachedView(R.id.imageButton)
    private val buttonPrimary: Button get() = findCachedView(R.id.button_primary)
    private val buttonSecondary: Button get() = findCachedView(R.id.button_secondary)

    init {
        // Inflation has to come before the listener setup below, because the view getters look
        // children up in the inflated hierarchy.
        inflate(context, R.layout.view_bookstore_carousel, this)

        imageButton.setOnClickListener(::onItemClick)
        buttonPrimary.setOnClickListener(::onItemClick)
        buttonSecondary.setOnClickListener(::onItemClick)
    }

    /**
     * Each clickable id maps to a navigation target, an event name and analytics metadata, read
     * from the variant at tap time rather than at bind time.
     */
    private fun onItemClick(view: View) {
        val ctx = context ?: return
        val (target, eventName, metadata) = when (view.id) {
            R.id.imageButton -> {
                Triple(
                    carouselVariant?.target,
                    "Store - Click Carousel Item",
                    carouselVariant?.target?.let { target -> target.targetMetadata() }
                )
            }

            R.id.button_primary -> {
                Triple(
                    carouselVariant?.buttonGroup?.main?.target,
                    "Store - Click Carousel Main Button",
                    carouselVariant?.buttonGroup?.main?.let { button -> button.carouselButtonMetadata() }
                )
            }

            R.id.button_secondary -> {
                Triple(
                    carouselVariant?.buttonGroup?.secondary?.target,
                    "Store - Click Carousel Secondary Button",
                    carouselVariant?.buttonGroup?.secondary?.let { button -> button.carouselButtonMetadata() }
                )
            }

            else -> Triple(null, "", null)
        }

        // A tap with no target returns here, whether the variant is null, the button group lacks
        // that button, or the id is unknown. The empty event name from the fallback branch is
        // therefore never logged.
        target ?: return

        // The event is logged before navigation is dispatched, and both use the same target.
        eventReporter.logEvent(eventName, metadata)
        store.dispatch(ExploreAction.NavigateToTarget(target, context = ctx))
    }

    private fun bindVariant() {
        // Everything starts hidden so that buttons from an earlier variant do not stay visible.
        // For example, a variant without a secondary button leaves buttonSecondary gone.
        imageButton.isGone = true
        buttonPrimary.isGone = true
        buttonSecondary.isGone = true

        val variant = carouselVariant
        if (variant != null) {
            // Load right away when the view is already measured, otherwise wait for its first layout
            if (imageButton.width > 0 && imageButton.height > 0 && imageButton.isLayoutRequested.not()) {
                AppHolder.imageLoader
                    .load(
                        ImageUrlBuilder.withWidth(
                            url = variant.imageUrl,
                            width = imageButton.width
                        )
                    )
                    .into(imageButton)
            } else {
                // The listener captures this variant and loads its image on the next layout pass,
                // once the button has a real width.
                imageButton.addOnLayoutChangeListener(
                    CarouselImageLayoutListener(
                        variant,
                        this
                    )
                )
            }
            // The image button becomes visible before its image has loaded.
            imageButton.isVisible = true

            // Without a button group only the image is shown.
            variant.buttonGroup?.let { buttonGroup ->
                buttonPrimary.text = buttonGroup.main?.title
                buttonPrimary.isVisible = true

                // The secondary button stays hidden unless the group defines one.
                if (buttonGroup.secondary != null) {
                    buttonSecondary.text = buttonGroup.secondary?.title
                    buttonSecondary.isVisible = true
                }

                // The bias places the primary button between its horizontal constraints: 0 puts it
                // at the start, 0.5 centers it and 1 puts it at the end.
                val bias = when (buttonGroup.position) {
                    LEFT -> 0F
                    CENTER -> 0.5F
                    RIGHT -> 1F
                }

                // The current constraints are cloned so that only the primary button's horizontal
                // bias changes before they are applied back to the same layout.
                ConstraintSet().apply {
                    clone(findCachedView<ConstraintLayout>(R.id.layout_carousel))
                    setHorizontalBias(buttonPrimary.id, bias)
                    applyTo(findCachedView<ConstraintLayout>(R.id.layout_carousel))
                }
            }
        }
    }

    /**
     * The cast is unchecked, so the caller's type parameter must match the real view type, or the
     * failure surfaces at the use site.
     */
    private fun <T : View> findCachedView(@IdRes id: Int): T {
        return viewCache.getOrPut(id) { findViewById<T>(id) } as T
    }

    /**
     * A one-shot listener that loads the captured variant's image at whatever width the image
     * button has after its first layout callback.
     */
    private class CarouselImageLayoutListener(
        private val variant: BookstoreContent.Carousel.Variant,
        private val carouselView: BookstoreCarouselView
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
            // The listener removes itself first, so later layout passes do not start the load
            // again.
            view.removeOnLayoutChangeListener(this)
            AppHolder.imageLoader
                .load(
                    ImageUrlBuilder.withWidth(
                        url = variant.imageUrl,
                        width = carouselView.imageButton.width
                    )
                )
                .into(carouselView.imageButton)
        }
    }
}
