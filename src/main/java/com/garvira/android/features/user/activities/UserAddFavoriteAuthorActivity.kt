/*
 * Shows a searchable list of authors that lets the signed-in user pick a favorite author. Typed
 * text goes to the store as the shared search query, and `store.connect` turns a non-blank query
 * into props that drive rendering. Each render swaps in a new Epoxy controller, and a new query
 * also dispatches a fetch of its first 50 authors. Tapping an author dispatches a profile update
 * and closes the screen. Closing the screen also resets the shared query.
 */
package com.garvira.android.features.user.activities

import android.os.Bundle
import com.garvira.android.R
import com.garvira.android.components.AuthorCell
import com.garvira.android.features.search.SearchResultsEpoxyController
import com.garvira.android.features.search.SearchResultsFragment
import com.garvira.android.flux.actions.SearchActions
import com.garvira.android.flux.connect
import com.garvira.android.flux.requests.SearchRequests
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AuthorSearchResult
import com.garvira.android.models.PrivacyContainer
import com.garvira.android.models.SearchResultItem
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.BaseSearchActivity
import com.garvira.android.ui.base.DataSources
import com.garvira.android.ui.base.PagedDataSourceFactory
import app.core.AppConfig
import kotlinx.android.synthetic.main.activity_user_list.*

class UserAddFavoriteAuthorActivity : BaseSearchActivity(R.layout.activity_user_list) {

    // A blank or whitespace-only query maps to null, which clears the list instead of running a
    // search.
    private fun searchQueryFromState(appState: AppState): SearchResultsFragment.Props? =
            appState.search.query.takeIf { it.isNotBlank() }?.let { SearchResultsFragment.Props(it) }

    private fun renderSearchResults(props: SearchResultsFragment.Props?, prevProps: SearchResultsFragment.Props?) {
        if (props == null) {
            recyclerView.adapter = null
            return
        }

        // On the first render `prevProps` is null, so the first non-blank query always triggers a
        // fetch; after that, a fetch happens only when the query text differs.
        if (props.query != prevProps?.query) {
            fetchAuthors(props.query)
        }

        // Every render builds a fresh controller and adapter for the current query rather than
        // reusing the previous one.
        val epoxyController = buildEpoxyController(props.query)
        recyclerView.adapter = epoxyController.adapter
        epoxyController.requestModelBuild()
    }

    // The total count is looked up in the store's author results by the exact query string; it is
    // null until results for that query are stored.
    private fun buildEpoxyController(query: String) =
            object : SearchResultsEpoxyController<AuthorSearchResult>(this, query, modelIdBaseKey = "Author", getTotalItemCount = {
                it.search.authors[query]?.totalCount
            }) {
                override fun buildDataSourceFactory(): PagedDataSourceFactory<SearchResultItem<AuthorSearchResult>> =
                        DataSources.authorSearch(this@UserAddFavoriteAuthorActivity, query)

                override fun buildItemModelInternal(position: Int, item: SearchResultItem<AuthorSearchResult>): AuthorCell.Model =
                        AuthorCell.Model(AuthorCell.Data(item).also { builder ->
                            builder.onClick = { _, authorId ->
                                store.state.auth.id?.let { userId ->
                                    val profile = store.state.users.profiles[userId]
                                    // Keeps whatever privacy the user's current favorite author
                                    // already has, and uses the configured default when there is
                                    // no profile or no favorite yet.
                                    val privacy = profile?.favoriteAuthor?.privacy ?: AppConfig.educationProduct.privacyValue
                                    // With no signed-in user id nothing is dispatched, but the
                                    // activity still finishes below.
                                    store.dispatch(UserRequests.UpdateProfile(userId, "favorite_author", PrivacyContainer(privacy, authorId)))
                                }

                                finish()
                            }
                        })
            }

    private fun fetchAuthors(query: String) {
        store.dispatch(SearchRequests.Authors(query, limit = 50, offset = 0))
    }

    override fun getSearchHint(): CharSequence =
            getString(R.string.search_favorite_genres_hint)

    override fun onQueryTextChange(query: String) {
        store.dispatch(SearchActions.SetQuery(query))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        recyclerView.layoutManager = UnpredictiveLinearLayoutManager(recyclerView.context)
        store.connect(this, { searchQueryFromState(it) }, { props, prevProps -> renderSearchResults(props, prevProps) })
    }

    override fun onDestroy() {
        // Empties the shared search query so the store does not keep this screen's text after it
        // is destroyed.
        store.dispatch(SearchActions.SetQuery(""))
        super.onDestroy()
    }
}
