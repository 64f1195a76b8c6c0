/*
 * A fragment that hosts the bookmark list. newInstance packs formId, userId and readingContext
 * into the arguments, and a lazily built controller reads them back. Each start dispatches a fetch
 * for bookmarked forms, plus fetches for the fixed form and the currently selected form.
 * onViewCreated attaches the controller's adapter to the bookmarksList view.
 */
package com.garvira.android.features.bookmarks

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.R
import com.garvira.android.extensions.getFormId
import com.garvira.android.extensions.getReadingContext
import com.garvira.android.extensions.getUserId
import com.garvira.android.extensions.setFormId
import com.garvira.android.extensions.setReadingContext
import com.garvira.android.extensions.setUserId
import com.garvira.android.flux.requests.BookmarksRequests
import com.garvira.android.models.ReadingContext
import com.garvira.android.ui.base.EpoxyFragment

class BookmarksFragment : EpoxyFragment(R.layout.fragmentBookmarks) {

    /**
     * The controller is lazy so that the arguments are read on first use, after newInstance has
     * set them. One controller serves the fragment for its whole life, including across recreated
     * views.
     */
    private val controller: BookmarksEpoxyController by lazy {
        BookmarksEpoxyController(
                this,
                formId = readFormIdArgument(),
                userId = readUserIdArgument(),
                readingContext = readReadingContextArgument(),
                fragmentManager = childFragmentManager
        )
    }

    companion object BookmarksFragmentFactory {
        fun newInstance(formId: String? = null, userId: String? = null, readingContext: ReadingContext? = null): BookmarksFragment {
            return BookmarksFragment().apply {
                val args = Bundle()
                args.setFormId(formId)
                args.setUserId(userId)
                args.setReadingContext(readingContext)
                arguments = args
            }
        }
    }

    private fun readFormIdArgument(): String? = arguments?.getFormId()

    private fun readReadingContextArgument(): ReadingContext? = arguments?.getReadingContext()

    private fun readUserIdArgument(): String? = arguments?.getUserId()

    override fun getRecyclerView(): RecyclerView? =
        view?.findViewById(R.id.bookmarksList)

    /**
     * This returns the same lazy instance on every call, so onStart and onViewCreated share one
     * controller.
     */
    override fun createEpoxyController(): BookmarksEpoxyController {
        return controller
    }

    override fun onStart() {
        super.onStart()

        // Bookmarked forms are refetched on every start so that the controller can resolve a form
        // to show.
        store.dispatch(BookmarksRequests.FetchBookmarkedForms())
        // The fixed-form fetch runs only when a formId argument was given.
        readFormIdArgument()?.let {
            store.dispatch(BookmarksRequests.FetchFromForm(it, readingContext = readReadingContextArgument()))
        }

        // selectedFormId starts as null and is set only through props or the filter cell, so this
        // fetch runs only after a form has been chosen.
        createEpoxyController().selectedFormId?.let {
            store.dispatch(BookmarksRequests.FetchFromForm(it, readingContext = readReadingContextArgument()))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If the view has no bookmarksList, getRecyclerView returns null and no adapter is
        // attached.
        getRecyclerView()?.adapter = createEpoxyController().adapter
    }

}
