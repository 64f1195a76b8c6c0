package com.garvira.android.features.reader

import app.core.AppComponent
import com.garvira.android.R
import android.view.MenuItem
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import androidx.appcompat.widget.SearchView
import com.garvira.android.extensions.findAppCompatActivity
import com.garvira.android.extensions.getSearchManager
import com.garvira.android.extensions.hideKeyboard
import com.garvira.android.features.reader.activities.ReaderActivity
import com.garvira.android.features.reader.views.ReaderSearchPanel
import com.garvira.android.flux.actions.ReaderActions
import com.garvira.android.flux.requests.ReaderRequests
import com.garvira.android.flux.states.AppState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Handles the ReaderSearchPanel reaction to actions.  Parent activity must have a search MenuItem
 * with a SearchView action view.
 *
 * State flow for this class:
 * - When search menu is opened, add "OpenSearchPanel" action
 * - When query text is changed, start a delayed search
 * - When query text is submitted, add "AddRecentQuery" action and search right away
 * - When search menu is closed, add "CloseSearchPanel" action
 * - If the SearchState has been opened, show the search panel
 * - If the SearchState has been closed, hide the search panel and collapse the search menu
 */
class ReaderSearchHandler(
    private val searchMenuItem: MenuItem,
    private val searchPanel: ReaderSearchPanel
) : ReaderActivity.ReaderStateListener, AppComponent {

    /**
     * Holds the pending delayed search; it is cancelled before any new search starts and on
     * detach, so at most one is pending.
     */
    private var searchJob: Job? = null
    /**
     * Negative panel height, which moves the panel up by its full height so it sits just out of
     * view; it is read at call time, so it follows the current height.
     */
    private val hideOffset get() = -searchPanel.height.toFloat()

    private val searchView: SearchView get() = searchMenuItem.actionView as SearchView

    init {
        // Set up the menu items
        searchMenuItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            // Returning true lets the collapse go ahead; the store is told, and the panel is
            // hidden when the state change comes back.
            override fun onMenuItemActionCollapse(item: MenuItem) = true.also {
                store.dispatch(ReaderActions.CloseSearchPanel())
            }

            override fun onMenuItemActionExpand(item: MenuItem) = true.also {
                store.dispatch(ReaderActions.OpenSearchPanel())
            }
        })

        // Set up the SearchView
        findAppCompatActivity(searchPanel.context)?.let { appCompatActivity ->
            searchView.setSearchableInfo(
                appCompatActivity.getSearchManager().getSearchableInfo(
                    appCompatActivity.componentName
                )
            )
            searchView.queryHint = appCompatActivity.getString(R.string.readerSearchHint)
        }
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // A null text is left unhandled by returning false; otherwise every keystroke restarts
            // the delayed search.
            override fun onQueryTextChange(newText: String?): Boolean = newText?.let { query ->
                startSearch(query.trim(), false)
                true
            } ?: false

            override fun onQueryTextSubmit(query: String?): Boolean = query?.let { query ->
                startSearch(query.trim(), true)
                true
            } ?: false
        })

        // Set up the suggestions panel
        searchPanel.listener = object : ReaderSearchPanel.Listener {
            override fun onSuggestionSelected(query: String) {
                // Submitting here goes through onQueryTextSubmit, so a chosen suggestion is saved
                // as a recent query and searched right away.
                searchView.setQuery(query, true)
            }

            // Touching the results keeps a non-blank query in the recent list even when it was
            // never submitted.
            override fun onInterceptTouch() {
                // Save the query
                searchView.query.toString().let { query ->
                    if (query.isNotBlank()) {
                        store.dispatch(ReaderActions.AddRecentQuery(query))
                    }
                }

                // Hide the keyboard
                findAppCompatActivity(searchView.context)?.window?.let { window ->
                    hideKeyboard(window)
                }
            }
        }
    }

    override fun detach() {
        // Stops a pending delayed search so it cannot dispatch after the handler is detached.
        searchJob?.cancel()
        searchJob = null
        super.detach()
    }

    /**
     * Acts only when isOpened differs from the previous state; a null previous state counts as a
     * change, so the first state always shows or hides the panel.
     */
    override fun onStateChanged(state: AppState, previousState: AppState?) {
        // If the search panel has been opened or closed, adjust the panel visibility
        if (previousState?.reader?.search?.isOpened != state.reader.search.isOpened) {
            if (state.reader.search.isOpened) {
                // The segmentation is set before the panel appears; it may be null if the id has
                // no matching entry.
                searchPanel.segmentation = state.segmentations.objects[state.reader.segmentationId]
                showSearchPanel()
            } else {
                hideSearchPanel()
            }
        }
    }

    private fun hideSearchPanel() {
        // Hide the search panel
        if (searchPanel.visibility == View.VISIBLE) {
            // Cancels a running show animation so its translation does not fight the hide
            // animation.
            searchPanel.animate()?.cancel()
            searchPanel.animate()
                .setDuration(
                    searchPanel.resources.getInteger(R.integer.animationDuration).toLong()
                )
                .setInterpolator(AccelerateInterpolator())
                .translationY(hideOffset)
                .withEndAction {
                    // The panel becomes invisible only after it has slid out of view; until then
                    // the visibility check above still sees it as visible.
                    searchPanel.visibility = View.INVISIBLE
                }
                .start()
        }

        // Collapse the search menu item
        searchMenuItem.collapseActionView()
    }

    private fun showSearchPanel() {
        // Show the search panel
        if (searchPanel.visibility != View.VISIBLE || searchPanel.translationY != 0f) {
            searchPanel.animate()?.cancel()
            // The panel starts from the hidden offset so it slides down into place.
            searchPanel.translationY = hideOffset
            searchPanel.animate()
                .setDuration(
                    searchPanel.resources.getInteger(R.integer.animationDuration).toLong()
                )
                .setInterpolator(DecelerateInterpolator())
                .translationY(0f)
                .start()
            // The panel is made visible right away, while it is still off view, so it can be seen
            // during the slide-in.
            searchPanel.visibility = View.VISIBLE
        }
    }

    /**
     * Submitted queries are saved and searched at once; typed queries wait 200 ms, and a newer
     * keystroke cancels the pending one.
     */
    private fun startSearch(query: String, addToHistory: Boolean) {
        searchJob?.cancel()
        searchJob = null
        if (addToHistory) {
            store.dispatch(ReaderActions.AddRecentQuery(query))
            performSearch(query)
        } else {
            // Wait a little while the query is still being typed
            searchJob = GlobalScope.launch(Dispatchers.Default) {
                try {
                    // Cancellation during the delay or during the search is caught, so a replaced
                    // search ends quietly.
                    delay(200)
                    try {
                        performSearch(query)
                    } catch (_: CancellationException) {}
                } catch (_: CancellationException) {}
            }
        }
    }

    private fun performSearch(query: String) {
        // A blank query clears old results and sends no request.
        if (query.isBlank()) {
            store.dispatch(ReaderActions.ClearSearchResults())
        } else {
            eventReporter.logEvent("Perform Reader Search", mapOf("query" to query))
            store.dispatch(ReaderRequests.SearchSentences(query))
        }
    }

    private companion object
}
