/*
 * An Epoxy list model that shows one saved dictionary bookmark by hosting a child fragment in its
 * cell. bind gives the cell view a fresh id, builds the fragment that matches the bookmark's query
 * kind and places it in that container; unbind removes the fragment it remembered. The fragment
 * field is the only state the two share, so each bind must be followed by its unbind before the
 * next bind, or the earlier fragment stays in the manager.
 */
package com.garvira.android.features.dictionary

import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.R
import com.garvira.android.models.DictionaryBookmark
import com.garvira.android.models.ReadingContext
import com.garvira.android.ui.base.BaseEpoxyModel

/**
 * One saved word or translation of the bookmarks list. The cell hosts, as a child fragment, the
 * dictionary panel in cell mode (collapsed) or the translation panel of the bookmark; links tapped
 * in a definition go to [listener].
 */
class DictionaryBookmarkView(
    private val owner: LifecycleOwner,
    val bookmark: DictionaryBookmark,
    private val courseId: String?,
    private val fragmentManager: FragmentManager,
    private val listener: OnWordSelectedListener?,
) : BaseEpoxyModel(R.layout.dictionary_fragment_container) {
    override val data: Any get() = bookmark

    private var fragment: Fragment? = null

    override fun bind(view: View) {
        super.bind(view)
        // The fragment manager finds a container by id, so each cell's container gets its own.
        view.id = View.generateViewId()
        val newFragment = when (val query = bookmark.query) {
            is DictionaryBookmark.Query.Dictionary ->
                DictionaryFragment.create(
                    query.key,
                    courseId?.let { ReadingContext.Course(it).asHighlightPostingContext },
                    DictionaryFragment.DisplayMode.CELL,
                    isExpanded = false
                ).also { it.setListener(listener) }
            is DictionaryBookmark.Query.Translation ->
                TranslationFragment.newInstance(query.key, TranslationFragment.Factory.Source.OTHER, courseId)
            // Unknown kinds have no key to show.
            is DictionaryBookmark.Query.Unknown -> return
        }
        // Remembered so that unbind removes exactly this fragment.
        fragment = newFragment
        // commitAllowingStateLoss lets binding happen after the host's state has been saved, at
        // the cost of this transaction being lost if that state is restored.
        fragmentManager.beginTransaction().replace(view.id, newFragment).commitAllowingStateLoss()
    }

    override fun unbind(view: View) {
        fragment?.let { fragmentManager.beginTransaction().remove(it).commitAllowingStateLoss() }
        // Cleared so that a later unbind without a bind, or after an Unknown query, removes
        // nothing.
        fragment = null
        super.unbind(view)
    }
}
