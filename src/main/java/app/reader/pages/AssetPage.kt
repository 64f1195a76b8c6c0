/*
 * Represents one page of one spine asset in the reader pager, and works out its neighbours on
 * demand instead of storing them. next() and previous() ask the host for the spine order and
 * per-asset page counts, then build fresh AssetPage instances or, past the end of the spine, take
 * the host's following page. A page index of Int.MAX_VALUE stands for the asset's last page until
 * its page count is known. attach() adds a fragment synchronously and tags its view so the adapter
 * can match views to pages, and detachFragment() undoes this and tells the host.
 */
package app.reader.pages

import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import app.reader.asset.AssetPageFragment
import com.garvira.android.models.Quote
import com.garvira.gutenberg.ContentElement
import kotlinx.coroutines.Deferred
import kotlin.math.max

/**
 * An asset page in the reader view.
 */
class AssetPage(
    val assetId: String,
    pageIndex: Int,
    private val delegate: AssetPageHost,
) : PageAdapter.Page {
    /**
     * Supplies the spine, page counts, sentence lookups and the fragment manager; next() treats a
     * null pageCount as a single page, and both navigation methods use null to decide whether
     * crossing into a neighbouring asset is allowed.
     */
    interface AssetPageHost {
        val fragmentManager: FragmentManager

        fun spine(): List<String>
        fun pageCount(assetId: String): Int?
        fun nextPageAfter(previousPage: AssetPage): FormPage?

        fun sentences(assetPage: AssetPage, startsOnPage: Boolean): Deferred<ContentElement.Sentence?>
        fun sentencesEnding(assetPage: AssetPage, endsOnPage: Boolean): Deferred<ContentElement.Sentence?>
        fun pseudoPageNumberFor(sentenceId: Int): Int?
        fun progressFor(sentenceId: Int): Double?

        fun onAttached(page: AssetPage)
        fun onDetached(page: AssetPage)
    }

    companion object

    /**
     * Negative indexes are clamped to 0, so -3 becomes 0, while Int.MAX_VALUE passes through
     * unchanged as the last-page marker.
     */
    val pageIndex: Int = max(pageIndex, 0)
    /**
     * Set only by attach() and cleared by detachFragment(), so it is non-null exactly while a
     * fragment is in the container.
     */
    var fragment: AssetPageFragment? = null
        private set

    /**
     * Empty while no fragment is attached.
     */
    val quotes: List<Quote>
        get() = fragment?.getQuotes() ?: emptyList()

    private fun resolvePageIndex(): Int {
        // Example: with the marker and a page count of 5 this resolves to 4; while the count is
        // still null the marker is returned unchanged.
        return if (pageIndex == Int.MAX_VALUE) delegate.pageCount(assetId)?.minus(1) ?: pageIndex else pageIndex
    }

    /**
     * Becomes -1 when the asset is not in the spine, so next() would then consider spine index 0.
     */
    private val assetIndex: Int
        get() = delegate.spine().indexOf(assetId)

    override val pseudoPageNumber: Int?
        get() {
            // Reads only a finished Deferred, so it never waits; it is null while the lookup is
            // pending or found no sentence.
            if (startSentences.isCompleted) {
                startSentences.getCompleted()?.let { return delegate.pseudoPageNumberFor(it.sentenceId) }
            }
            return null
        }

    override val progress: Double?
        get() {
            if (startSentences.isCompleted) {
                startSentences.getCompleted()?.let { return delegate.progressFor(it.sentenceId) }
            }
            return null
        }

    /**
     * Each read asks the host again rather than caching a Deferred here.
     */
    val startSentences: Deferred<ContentElement.Sentence?>
        get() = delegate.sentences(this, true)

    val firstVisibleSentences: Deferred<ContentElement.Sentence?>
        get() = delegate.sentences(this, false)

    val lastSentences: Deferred<ContentElement.Sentence?>
        get() = delegate.sentencesEnding(this, false)

    override fun next(): PageAdapter.Page? {
        val assetIndex = this.assetIndex
        val pageCount = delegate.pageCount(assetId) ?: 1
        // Example: on page 2 of an asset with 4 pages this returns page 3; on page 3 it falls
        // through to the next asset. An unresolved marker skips the same-asset step.
        return if (resolvePageIndex() != Int.MAX_VALUE && resolvePageIndex() + 1 < pageCount) {
            AssetPage(assetId, resolvePageIndex() + 1, delegate)
        } else if (assetIndex + 1 < delegate.spine().size) {
            val nextAssetId = delegate.spine()[assetIndex + 1]
            // Crossing to the next asset needs a known page count for this asset or the next one;
            // if both are unknown, there is no next page.
            val shouldSkipNext = delegate.pageCount(assetId) != null
            val canLinkToNext = delegate.pageCount(nextAssetId) != null
            if (shouldSkipNext || canLinkToNext) {
                AssetPage(nextAssetId, 0, delegate)
            } else null
        } else {
            // After the last spine item, the host decides what follows, such as a form page.
            delegate.nextPageAfter(this)
        }
    }

    override fun previous(): PageAdapter.Page? {
        val assetIndex = this.assetIndex
        // An unresolved last-page marker has no previous page.
        return if (resolvePageIndex() == Int.MAX_VALUE) {
            null
        } else if (resolvePageIndex() >= 1) {
            AssetPage(assetId, resolvePageIndex() - 1, delegate)
        } else if (assetIndex >= 1) {
            val prevAssetId = delegate.spine()[assetIndex - 1]
            val shouldSkip = delegate.pageCount(assetId) != null
            val count = delegate.pageCount(prevAssetId)
            // Crossing back needs a known page count for this asset or the previous one, mirroring
            // next().
            if (!shouldSkip && count == null) {
                null
            } else {
                // A known count lands on the previous asset's last page (count 5 gives index 4);
                // an unknown count uses the marker, which resolvePageIndex() turns into a real
                // index once the count arrives.
                if (count != null) AssetPage(prevAssetId, count - 1, delegate) else AssetPage(prevAssetId, Int.MAX_VALUE, delegate)
            }
        } else null
    }

    override fun onDeactivated() {
        fragment?.finishRender()
    }

    override fun toString(): String {
        return "Page(assetIndex=$assetIndex, pageIndex=${resolvePageIndex()})"
    }

    override fun attach(container: ViewGroup) {
        // Drops any earlier fragment first so repeated attach calls never stack fragments in the
        // container.
        detachFragment()

        val assetPageFragment: AssetPageFragment = AssetPageFragment.newInstance(assetId, pageIndex)
        delegate.fragmentManager.beginTransaction().add(container.id, assetPageFragment).commitAllowingStateLoss()
        // Running the transaction now creates the fragment's view, so the tag below can be set
        // immediately.
        delegate.fragmentManager.executePendingTransactions()

        // isFor() identifies this page's view by this tag.
        assetPageFragment.view?.setTag(this)
        delegate.onAttached(this)
        fragment = assetPageFragment
    }

    /**
     * Compares resolved indexes, so a marker page equals the explicit last page once the count is
     * known.
     */
    override fun equals(other: Any?): Boolean = (other === this) || // reference equality
            (other is AssetPage) && // type check
            (other.delegate == delegate) && // same delegate
            (other.assetId == assetId) && // same asset
            (other.resolvePageIndex() == resolvePageIndex()) // same resolved page index

    /**
     * Hashes only assetId, which stays consistent with equals because equal pages always share an
     * asset.
     */
    override fun hashCode(): Int {
        var result = 17
        result = 31 * result + assetId.hashCode()
        return result
    }

    override fun isFor(view: View): Boolean =
        view.tag == this

    override fun destroy(container: ViewGroup) {
        detachFragment()
    }

    private fun detachFragment() {
        fragment?.let {
            // Cleared before the removal runs, and onDetached() is called only after the
            // transaction has executed.
            fragment = null
            delegate.fragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
            delegate.fragmentManager.executePendingTransactions()
            delegate.onDetached(this)
        }
    }
}
