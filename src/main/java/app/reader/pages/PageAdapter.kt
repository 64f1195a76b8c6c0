/*
 * Adapts a linked chain of pages to a ViewPager that holds at most three items: the current page,
 * its previous page and its next page, all recomputed through next()/previous(). Positions are
 * relative: depth() is 1 when a previous page exists, so the current page sits at position 0 or 1.
 * When the user settles on a page, setPrimaryItem makes it current. The setter then triggers a
 * data change so the pager rebuilds around it, and listeners receive that page's quotes.
 */
package app.reader.pages

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.garvira.android.models.Quote

class PageAdapter : PagerAdapter() {
    interface Page {
        fun next(): Page?
        fun previous(): Page?
        fun depth(): Int = if (previous() != null) 1 else 0
        fun isFor(view: View): Boolean
        fun attach(container: ViewGroup)
        fun destroy(container: ViewGroup)
        fun onDeactivated() {}

        val progress: Double?
        val pseudoPageNumber: Int?
    }

    var currentPage: Page? = null
        set(value) {
            if (field == value) return
            // Any setPrimaryItem call made while the data change runs is ignored, so the setter is
            // not entered again halfway through.
            suppressSelection = true
            try {
                field?.onDeactivated()
                field = value
                notifyDataSetChanged()
                // Non-asset pages report an empty quote list.
                listener?.onQuotesChanged((value as? AssetPage)?.quotes ?: emptyList())
            } finally {
                suppressSelection = false
            }
        }
    private var listener: PageListener? = null

    interface PageListener {
        fun onQuotesChanged(quotes: List<Quote>)
    }

    fun setListener(value: PageListener?) {
        listener = value
    }

    /**
     * Steps distance times along the chain, backwards when negative: -1 takes one previous(), +2
     * takes next() twice. Returns null as soon as the chain ends.
     */
    private fun pageAt(page: Page, distance: Int): Page? {
        val n = Math.abs(distance)
        var current: Page? = page
        for (i in 0 until n) {
            current = if (distance < 0) current?.previous() else current?.next()
            if (current == null) return null
        }
        return current
    }

    override fun getCount(): Int {
        // Between 1 and 3, depending on which neighbours exist.
        val page = currentPage ?: return 0
        var c = 1
        if (page.previous() != null) c++
        if (page.next() != null) c++
        return c
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        (obj as? Page)?.destroy(container)
    }

    override fun getItemPosition(obj: Any): Int {
        val current = currentPage ?: return PagerAdapter.POSITION_NONE
        val page = obj as? Page
        // Example: if the current page has a previous page, that page is at 0, the current page at
        // 1 and the next page at 2. This relies on Page equality, since neighbours are often
        // rebuilt as new objects.
        return when (page) {
            current -> current.depth()
            current.previous() -> current.depth() - 1
            current.next() -> current.depth() + 1
            else -> PagerAdapter.POSITION_NONE
        }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Example: position 0 with depth 1 gives distance -1, the previous page.
        val page = currentPage?.let { pageAt(it, position - it.depth()) }
        page?.attach(container)
        // With no page, returns 0, which isViewFromObject() never matches.
        return page ?: 0
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return (obj as? Page)?.isFor(view) == true
    }

    private var suppressSelection = false
    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        if (suppressSelection) return
        (obj as? Page)?.let { currentPage = it }
    }
}
