/*
 * Shows a loading page for a reader position before content pages exist. It maps the position to a
 * sentence id and asks the segmentation for progress and a pseudo page number, giving null when
 * any part is missing. Its neighbour fields are never set in this class, so next() and previous()
 * return null, and the adapter counts it as the only item.
 */
package app.reader.pages

import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import app.reader.asset.AssetPageFragment
import com.garvira.android.models.ReaderPosition
import com.garvira.android.models.Segmentation

class SegmentationPage(
    private val position: ReaderPosition?,
    private val segmentation: Segmentation?,
    private val delayLoadingIndicator: Boolean,
    private val fragmentManager: FragmentManager
) : PageAdapter.Page {

    private var fragment: AssetPageFragment? = null

    private var previousPage: PageAdapter.Page? = null
    private var nextPage: PageAdapter.Page? = null

    private fun resolveSentenceId(): Int? {
        // Anchor and Asset positions both use the first value of the asset's spans in the
        // segmentation; Sentence positions use their own id; any other position, or a missing
        // resource, yields null.
        return when (position) {
            is ReaderPosition.Anchor -> segmentation?.resources?.get(position.assetId)?.spans?.first
            is ReaderPosition.Asset -> segmentation?.resources?.get(position.assetId)?.spans?.first
            is ReaderPosition.Sentence -> position.sentenceId
            else -> null
        }
    }

    override fun destroy(container: ViewGroup) {
        fragment?.let {
            fragment = null
            fragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
            fragmentManager.executePendingTransactions()
        }
    }

    override fun isFor(view: View): Boolean = view.tag == this

    override fun next(): PageAdapter.Page? = nextPage

    override fun previous(): PageAdapter.Page? = previousPage

    override val progress: Double?
        get() = resolveSentenceId()?.let { segmentation?.progressForSentenceId(it) }

    override val pseudoPageNumber: Int?
        get() = resolveSentenceId()?.let { segmentation?.pseudoPageNumberForSentenceId(it) }

    override fun attach(container: ViewGroup) {
        // Unlike AssetPage, the fragment gets only the loading-indicator flag and no asset or page
        // index.
        val assetPageFragment = AssetPageFragment.newInstance(delayLoadingIndicator)
        fragmentManager.beginTransaction().add(container.id, assetPageFragment).commitAllowingStateLoss()
        fragmentManager.executePendingTransactions()
        // The tag lets isFor() recognise this page's view.
        assetPageFragment.view?.tag = this
        fragment = assetPageFragment
    }
}
