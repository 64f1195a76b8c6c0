/*
 * Shows a bookstore carousel as a full-width ViewPager with tabs linked to it, advancing on its
 * own while bound. onViewInflated links the tabs to the pager once per inflated view. bind
 * installs a new adapter and starts an AutoScroller. unbind stops and drops that scroller before
 * clearing the adapter. Equality and hash depend only on the carousel.
 */
package com.garvira.android.components.bookstore

import android.view.View

import androidx.viewpager.widget.ViewPager

import com.garvira.android.R
import com.garvira.android.models.BookstoreContent
import com.garvira.android.ui.AutoScroller
import com.garvira.android.ui.base.BaseEpoxyModel
import com.google.android.material.tabs.TabLayout

class BookstoreCarouselEpoxyModel(
    private val carousel: BookstoreContent.Carousel
) : BaseEpoxyModel(R.layout.bookstore_carousel_v2) {

    private var autoScroller: AutoScroller? = null

    init {
        // The id is derived from the carousel's string form, so equal content gives an equal id
        // across rebuilds.
        id("BookstoreCarouselItem", carousel.toString())
        // Always takes the full span count, so the carousel fills the grid width.
        spanSizeOverride { totalSpanCount, _, _ -> totalSpanCount }
    }

    override fun bind(view: View) {
        super.bind(view)
        // Tabs appear only for two or more items; a one-item carousel hides them.
        view.findViewById<TabLayout>(R.id.carousel_tabs).visibility = if (carousel.items.size >= 2) {
            View.VISIBLE
        } else {
            View.GONE
        }
        view.findViewById<ViewPager>(R.id.carouselViewPager).also {
            it.adapter = CarouselPagerAdapter().also {
                it.carousel = carousel
            }
        }.also {
            autoScroller = AutoScroller(it, 5000)
        }
        autoScroller?.start()
    }

    override fun onViewInflated(view: View) {
        super.onViewInflated(view)
        view.findViewById<TabLayout>(R.id.carousel_tabs).setupWithViewPager(view.findViewById(R.id.carouselViewPager))
    }

    override fun unbind(view: View) {
        // Stopping before dropping the reference keeps the old scroller from running on after the
        // view is recycled.
        autoScroller?.stop()
        autoScroller = null
        view.findViewById<ViewPager>(R.id.carouselViewPager).adapter = null
        super.unbind(view)
    }

    override val data: BookstoreContent.Carousel?
        get() = carousel

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is BookstoreCarouselEpoxyModel) {
            return false
        }
        if (carousel != other.carousel) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        return carousel.hashCode()
    }

    override fun toString() = "EpoxyModel(carousel=$carousel)"

    override fun shouldSaveViewState(): Boolean = true
}
