/*
 * Supplies carousel pages to a ViewPager, creating a BookstoreCarouselView bound to each item's
 * mobile variant. Setting carousel notifies the pager only when the value differs. Each page
 * object is the view itself, which is added in instantiateItem and removed in destroyItem.
 */
package com.garvira.android.components.bookstore

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.garvira.android.models.BookstoreContent.Carousel

internal class CarouselPagerAdapter : PagerAdapter() {
    var carousel: Carousel? = null
        set(value) {
            if (field != value) {
                field = value
                notifyDataSetChanged()
            }
        }

    override fun isViewFromObject(view: View, obj: Any) = view == obj

    /**
     * With no carousel the pager shows zero pages.
     */
    override fun getCount() = carousel?.items?.size ?: 0

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // A position outside the item list, or a null carousel, yields an empty placeholder View,
        // so the pager still receives a page to add and remove.
        val view = carousel
            ?.takeIf { carousel -> position in carousel.items.indices }
            ?.let { carousel -> BookstoreCarouselView(context = container.context) }
            ?.apply { carouselVariant = carousel?.items?.get(position)?.mobile }
            ?: View(container.context)
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        (obj as? View)?.let { view -> container.removeView(view) }
    }
}
