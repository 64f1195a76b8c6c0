/*
 * Shows a form fragment as a page after the book content. Its previous page is fixed at
 * construction, and next() returns nextPage, which this class leaves null. Progress and page
 * number are borrowed from the previous page.
 */
package app.reader.pages

import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import app.reader.asset.FormDetailFragment

class FormPage(
    private val formId: String,
    private val previousPage: PageAdapter.Page?,
    private val fragmentManager: FragmentManager
) : PageAdapter.Page {
    private var fragment: FormDetailFragment? = null

    private var nextPage: PageAdapter.Page? = null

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
        get() = previous()?.progress ?: 1.0

    override val pseudoPageNumber: Int?
        get() = previous()?.pseudoPageNumber

    override fun attach(container: ViewGroup) {
        val formDetailFragment = FormDetailFragment.newInstance(formId)
        fragmentManager.beginTransaction().add(container.id, formDetailFragment).commitAllowingStateLoss()
        fragmentManager.executePendingTransactions()
        // The tag lets isFor() match this view back to this page.
        formDetailFragment.view?.tag = this
        fragment = formDetailFragment
    }
}
