/*
 * Hosts the search screen: a search view drives the store's query and recent queries, and the
 * screen renders a set of tabbed result fragments. Each text change dispatches SetQuery at once
 * but holds its analytics event back. The event is tracked only after three seconds without
 * further typing, or right away in onStop. The tabs come from a lazily built TabRenderer provider,
 * and which tabs appear depends on AppConfig.educationProduct. render hides the recent-searches
 * list while the query is non-blank, and onDestroy clears the query in the store.
 */
package com.garvira.android.features.search

import android.os.Bundle
import android.view.View
import androidx.annotation.StringRes
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.setupWithNavController
import androidx.transition.TransitionInflater
import com.garvira.android.extensions.findAppCompatActivity
import com.garvira.android.extensions.searchManager
import com.garvira.android.extensions.getSearchTabType
import com.garvira.android.extensions.showKeyboard
import com.garvira.android.extensions.watchQuery
import com.garvira.android.flux.actions.SearchActions
import com.garvira.android.flux.states.AppState
import com.garvira.android.ui.base.StoreFragment
import com.garvira.android.ui.base.TabRenderer
import com.garvira.android.ui.base.TabRenderer.TabRendererProps
import com.garvira.android.ui.base.TabRenderer.TabType
import com.google.android.material.tabs.TabLayout
import analytics.Action
import analytics.AnalyticsTracker
import com.garvira.android.R
import app.core.AppConfig
import app.core.PrivacyLevel
import kotlinx.android.synthetic.main.search_fragment.view.*

class SearchFragment: StoreFragment<SearchFragment.Props>(R.layout.search_fragment) {
    // Built on first use. Its tabLayout getter reads the current view, so it only works while the
    // fragment's view exists.
    private val tabHost: TabRenderer.TabRendererProvider by lazy { object:
        TabRenderer.TabRendererProvider {
        override val fragmentManager get() = childFragmentManager
        override val tabLayout: TabLayout get() = view?.findViewById(R.id.search_tabs) ?: throw IllegalStateException()
        override val containerId = R.id.search_tab_content
        /**
         * A tab type passed in the arguments wins. Otherwise the first available tab is used,
         * which is ALL in both tab lists.
         */
        override val defaultTabType: TabType get() = arguments?.getSearchTabType() ?: availableTabs().first()

        override fun buildTabRendererProps(state: AppState) = object: TabRendererProps {
            // Every TabType here is cast to SearchTab. tabTypes below only yields SearchTab
            // values.
            override fun createFragment(tabRenderer: TabRenderer, tabType: TabType): Fragment = when(tabType as SearchTab) {
                // The ALL tab gets a callback that lets it ask the renderer to switch to another
                // tab.
                SearchTab.ALL -> AllSearchResultsFragment().apply { switchToTab = { tabRenderer.selectTab(it) } }
                SearchTab.BOOKS -> SearchResultsFragment.Forms()
                SearchTab.USERS -> SearchResultsFragment.Users()
                SearchTab.AUTHORS -> SearchResultsFragment.Authors()
                SearchTab.SENTENCES -> SearchResultsFragment.Sentences()
                SearchTab.GROUPS -> SearchResultsFragment.Groups()
                SearchTab.SHELVES -> SearchResultsFragment.Shelves()
            }
            override fun getTabTextResId(tabType: TabType) = (tabType as SearchTab).labelRes
            override val tabTypes get() = availableTabs()
        }
    } }

    private fun onQueryTextChange(query: String) {
        // The as? cast yields null when no SearchTab is selected, and that null goes into the
        // event's context.
        val selectedTab = fragmentHelper?.selectedTabType as? SearchTab
        // Each change replaces the earlier pending event. Typing "a", "ab" and "abc" less than
        // three seconds apart tracks only "abc".
        pendingEvent = Action.MetadataAction("Perform Search", mapOf("context" to selectedTab?.label, "query" to query))

        // The search event is only reported once typing has paused for a while
        view?.handler?.apply {
            // Cancelling the queued runnable before reposting it restarts the three-second wait on
            // every keystroke.
            removeCallbacks(clearQueryRunnable)
            postDelayed(clearQueryRunnable, 3000)
        }

        // The store gets every change immediately; only analytics waits.
        store.dispatch(SearchActions.SetQuery(query))
    }

    // Records the submitted query as a recent query and returns true.
    private fun onQueryTextSubmit(query: String) = store.dispatch(SearchActions.AddRecentQuery(query)).run { true }

    override val transitionCallback: TabRenderer.TabRendererProvider get() = tabHost
    override fun mapStateToProps(state: AppState) = Props.fromState(state)
    override fun render(props: Props, previousProps: Props?) {
        view?: return
        // Whitespace-only queries count as blank, so the recent-searches list stays visible for
        // them.
        if (props.query.isNotBlank()) {
            view!!.recent_search_recycler_view.visibility = View.GONE
        } else {
            view!!.recent_search_recycler_view.visibility = View.VISIBLE
        }
    }

    override fun onDestroy() {
        // Clears the query so the shared search state does not keep the old text after this
        // fragment is gone.
        store.dispatch(SearchActions.SetQuery(""))
        super.onDestroy()
    }

    override fun onDestroyView() = super.onDestroyView()

    override fun onStop() {
        // The queued run is cancelled and the runnable is invoked directly. Any pending event is
        // tracked now and the later run never happens.
        view?.handler?.removeCallbacks(clearQueryRunnable)
        clearQueryRunnable.run()
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.toolbar.setupWithNavController(findNavController())
        view.search_view.apply {
            // Search configuration is looked up by the hosting activity's component name.
            setSearchableInfo(view.context.searchManager.getSearchableInfo(view.context.findAppCompatActivity()?.componentName))
        }
        // Names the search view so the move transitions set below can animate it as a shared
        // element.
        ViewCompat.setTransitionName(view.search_view, "searchView")
        sharedElementEnterTransition = TransitionInflater.from(requireContext()).inflateTransition(android.R.transition.move)
        sharedElementReturnTransition = TransitionInflater.from(requireContext()).inflateTransition(android.R.transition.move)

        val controller = RecentSearchesEpoxyController(this)
        controller.clearButtonPressed = { store.dispatch(SearchActions.ClearRecentQueries()) }
        controller.onQuerySelected = {
            view.search_view.setQuery(it, false)
        }

        with(view.recent_search_recycler_view) {
            adapter = controller.adapter
        }
        // Waiting for the started state means focus, the keyboard and query watching begin only
        // once the view is visible. The watcher is tied to the view lifecycle scope.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            view.search_view.apply {
                requestFocus()
                showKeyboard(findFocus())
                watchQuery(
                    viewLifecycleOwner.lifecycleScope,
                    onQueryChangeSuccess = this@SearchFragment::onQueryTextChange,
                    onQuerySubmitSuccess = this@SearchFragment::onQueryTextSubmit
                )
            }
        }
    }

    data class Props(
        val query: String
    ) { companion object {
        fun fromState(state: AppState) = Props(
            query = state.search.query
        )
    } }

    enum class SearchTab: TabType {
        ALL,
        BOOKS,
        USERS,
        AUTHORS,
        SENTENCES,
        GROUPS,
        SHELVES;

        /**
         * Fixed English text that goes into the analytics event context, separate from the
         * localized tab titles in labelRes.
         */
        val label: String get() = when(this) {
            ALL -> "All"
            BOOKS -> "Books"
            USERS -> "Users"
            AUTHORS -> "Authors"
            SENTENCES -> "Sentences"
            GROUPS -> "Reading Groups"
            SHELVES -> "Shelves"
        }

        @get:StringRes val labelRes: Int get() = when(this) {
            ALL -> R.string.all
            BOOKS -> R.string.results_tab_books
            USERS -> R.string.results_tab_users
            AUTHORS -> R.string.results_tab_authors
            SENTENCES -> R.string.results_tab_sentences
            GROUPS -> R.string.groups
            SHELVES -> R.string.results_tab_shelves
        }
    }

    private var pendingEvent: Action? = null
    // Tracks the pending event, if there is one, and then clears it, so running it twice reports
    // the event once.
    private val clearQueryRunnable = Runnable {
        pendingEvent?.also { eventReporter.track(it) }
        pendingEvent = null
    }

    private companion object {
        /**
         * The EDUCATION level leaves out the GROUPS tab; PUBLIC shows all seven tabs.
         */
        fun availableTabs(): List<SearchTab> = when(AppConfig.educationProduct) {
            PrivacyLevel.EDUCATION -> listOf(SearchTab.ALL, SearchTab.BOOKS, SearchTab.USERS, SearchTab.AUTHORS, SearchTab.SENTENCES, SearchTab.SHELVES)
            PrivacyLevel.PUBLIC -> listOf(SearchTab.ALL, SearchTab.BOOKS, SearchTab.USERS, SearchTab.AUTHORS, SearchTab.SENTENCES, SearchTab.GROUPS, SearchTab.SHELVES)
        }
    }
}
