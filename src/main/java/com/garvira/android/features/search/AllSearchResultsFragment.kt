/*
 * Shows the combined search screen, with up to five results from each category for the current
 * query. When the query in the app state changes to a non-blank value, render dispatches one
 * limited request per category. The private controller reads the same state and builds one titled
 * section per category. Each section shows a loading cell, a no-results message or result cells
 * that log their clicks. Touching the list records the query as a recent search and hides the
 * keyboard. When AppConfig.educationProduct equals EDUCATION, groups are neither requested nor
 * shown.
 */
package com.garvira.android.features.search

import analytics.AnalyticsTracker
import android.annotation.SuppressLint
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.R
import com.garvira.android.components.AuthorCell
import com.garvira.android.components.BookCell
import com.garvira.android.components.GroupCells
import com.garvira.android.components.LoadingCell
import com.garvira.android.components.SearchResultCells
import com.garvira.android.components.SectionMedium
import com.garvira.android.components.ShelfCell
import com.garvira.android.components.SmallSectionModel
import com.garvira.android.components.SpacerModel
import com.garvira.android.components.TextViewData
import com.garvira.android.components.UserCell
import com.garvira.android.extensions.hideKeyboard
import com.garvira.android.extensions.toAnalyticsValue
import com.garvira.android.flux.actions.SearchActions
import com.garvira.android.flux.requests.SearchRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AuthorSearchResult
import com.garvira.android.models.FormSearchResult
import com.garvira.android.models.Group
import com.garvira.android.models.SearchResultItem
import com.garvira.android.models.SentenceSearchResult
import com.garvira.android.models.Shelf
import com.garvira.android.models.UserSearchResult
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.BaseConnectedEpoxyController
import com.garvira.android.ui.base.EpoxyRecyclerFragment
import app.core.AppConfig
import app.core.PrivacyLevel

class AllSearchResultsFragment: EpoxyRecyclerFragment<AllSearchResultsFragment.QueryProps>(R.layout.fragment_all_search_results) {
    /**
     * The controller is built on first access and copies switchToTab only at that moment.
     * Assigning the fragment's switchToTab after that does not reach the controller's see-all
     * actions.
     */
    private val controller by lazy {
        EpoxyController(this).apply {
            switchToTab = this@AllSearchResultsFragment.switchToTab
        }
    }

    /**
     * This callback is read only when the lazy controller is built, so it has to be set before
     * that point to take effect.
     */
    var switchToTab: ((tab: SearchFragment.SearchTab) -> Unit)? = null

    override fun createEpoxyController(): com.airbnb.epoxy.EpoxyController = controller

    override fun getRecyclerView(): RecyclerView? = view?.findViewById<RecyclerView>(R.id.recycler_view)

    /**
     * These props carry only the query, and equality compares only the query. Any other state
     * change therefore produces equal props, and render reacts to query changes alone.
     */
    class QueryProps(
            val query: String
    ) {
        companion object {
            fun fromState(state: AppState): QueryProps = QueryProps(state.search.query)
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is QueryProps) return false

            if (query != other.query) return false

            return true
        }

        // The hash uses only the query, to stay consistent with equals.
        override fun hashCode(): Int {
            return query.hashCode()
        }

        override fun toString(): String {
            return "Props(query=$query)"
        }
    }

    override fun mapStateToProps(state: AppState): QueryProps = QueryProps.fromState(state)

    override fun render(props: QueryProps, prevProps: QueryProps?) {
        // Requests go out only for a non-blank query that differs from the previous props.
        // prevProps is null on the first render, so a non-blank first query always triggers them.
        // For example, going from "ca" to "cat" dispatches six requests, or five in the education
        // setup. Rendering "cat" again dispatches none.
        if (props.query.isNotBlank() && props.query != prevProps?.query) {
            store.dispatch(SearchRequests.Forms(query = props.query, limit = 5))
            store.dispatch(SearchRequests.Users(query = props.query, limit = 5))
            store.dispatch(SearchRequests.Authors(query = props.query, limit = 5))
            // This request is built positionally, with null as its second argument and 5 as the
            // limit.
            store.dispatch(SearchRequests.Sentences(props.query, null, 5))
            // This check matches the one in buildModels, so the group section never shows a
            // loading cell for a request that was not sent.
            if (AppConfig.educationProduct != PrivacyLevel.EDUCATION) {
                store.dispatch(SearchRequests.Groups(query = props.query, limit = 5))
            }
            store.dispatch(SearchRequests.Shelves(query = props.query, limit = 5))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The controller's state is stored in the same bundle, and onViewStateRestored reads it
        // back.
        createEpoxyController().onSaveInstanceState(outState)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        getRecyclerView()?.layoutManager = UnpredictiveLinearLayoutManager(view.context)

        // Touching the results saves the current query as a recent search
        getRecyclerView()?.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            // This is called for the touch events the list sees, not just the first one. The same
            // AddRecentQuery can therefore be dispatched several times in one gesture. Returning
            // the superclass result (false) leaves the events to the list and its children.
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                store.dispatch(SearchActions.AddRecentQuery(store.state.search.query))
                return super.onInterceptTouchEvent(rv, e)
            }
        })

        // The keyboard is hidden on each touch event that reaches this listener.
        getRecyclerView()?.setOnTouchListener { v, event ->
            activity?.window?.let { window ->
                hideKeyboard(window)
            }
            // Returning false lets the RecyclerView go on handling the event, so scrolling still
            // works.
            false
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        // savedInstanceState is null when there is nothing to restore, and it is passed on
        // unchanged. The controller's state is restored before its adapter is set on the list
        // below.
        createEpoxyController().onRestoreInstanceState(savedInstanceState)
        this.view?.findViewById<RecyclerView>(R.id.recycler_view)?.adapter = createEpoxyController().adapter
    }

    /**
     * A snapshot of the current query and at most five results per category for that query. A null
     * list means the state holds no entry under that query, and the controller shows it as
     * loading.
     */
    private class EpoxyControllerProps(
            val query: String,
            val formResults: List<SearchResultItem<FormSearchResult>>?,
            val userResults: List<SearchResultItem<UserSearchResult>>?,
            val authorResults: List<SearchResultItem<AuthorSearchResult>>?,
            val sentenceResults: List<SearchResultItem<SentenceSearchResult>>?,
            val groupResults: List<SearchResultItem<Group>>?,
            val shelfResults: List<SearchResultItem<Shelf>>?
    ) {
        companion object {
            fun fromState(state: AppState): EpoxyControllerProps {
                val query = state.search.query
                return EpoxyControllerProps(
                        query = query,
                        formResults = state.search.forms[query]?.items?.take(5),
                        userResults = state.search.users[query]?.items?.take(5),
                        authorResults = state.search.authors[query]?.items?.take(5),
                        sentenceResults = state.search.sentences[query]?.items?.take(5),
                        groupResults = state.search.groups[query]?.items?.take(5),
                        shelfResults = state.search.shelves[query]?.items?.take(5)
                )
            }
        }

        /**
         * Two snapshots are equal when the query matches and each list is equal item by item, or
         * both lists are null.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is EpoxyControllerProps) return false

            if (query != other.query) return false
            if (formResults != other.formResults) return false
            if (userResults != other.userResults) return false
            if (authorResults != other.authorResults) return false
            if (sentenceResults != other.sentenceResults) return false
            if (groupResults != other.groupResults) return false
            if (shelfResults != other.shelfResults) return false

            return true
        }

        /**
         * Each field is folded in with the usual multiplier of 31. A null list contributes 0,
         * which keeps the hash consistent with equals.
         */
        override fun hashCode(): Int {
            var result = query.hashCode()
            result = 31 * result + (formResults?.hashCode() ?: 0)
            result = 31 * result + (userResults?.hashCode() ?: 0)
            result = 31 * result + (authorResults?.hashCode() ?: 0)
            result = 31 * result + (sentenceResults?.hashCode() ?: 0)
            result = 31 * result + (groupResults?.hashCode() ?: 0)
            result = 31 * result + (shelfResults?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "EpoxyControllerProps(query=$query, formResults=$formResults, userResults=$userResults, " +
                    "authorResults=$authorResults, sentenceResults=$sentenceResults, groupResults=$groupResults, " +
                    "shelfResults=$shelfResults)"
        }
    }

    /**
     * The controller builds list models from the current EpoxyControllerProps. The lifecycle owner
     * is passed on to the cells that take one.
     */
    private class EpoxyController(owner: LifecycleOwner): BaseConnectedEpoxyController<EpoxyControllerProps>(owner) {
        var switchToTab: ((tab: SearchFragment.SearchTab) -> Unit)? = null

        /**
         * This appends one section in a fixed order: an optional spacer, then the header, then a
         * loading cell, a no-results message or one model per result. Each key embeds the tab, so
         * the spacer, loading and no-results models of different sections never share an id.
         */
        private fun <T> addResultItemModels(query: String, results: List<SearchResultItem<T>>?, forTab: SearchFragment.SearchTab, itemModelMapper: (item: SearchResultItem<T>, index: Int) -> EpoxyModel<*>) {
            // modelCountBuiltSoFar counts the models added during the current build. Only the
            // first section starts without a spacer above it.
            if (modelCountBuiltSoFar > 0) {
                SpacerModel("Spacer${forTab}", 16f).addTo(this)
            }

            SectionMedium.SectionMediumModel(
                data = SectionMedium.Data(
                    titleResId = forTab.labelRes,
                    moreButtonTitleResId = R.string.see_all
                ).apply {
                    // This logs the click, then switches to the category's own tab. If switchToTab
                    // is null, the click is only logged.
                    action = {
                        eventReporter.logEvent("Click See All Search Results", mapOf("target" to forTab.label))
                        switchToTab?.invoke(forTab)
                    }
                }
            ).addTo(this)

            // A null list means the results for this query are not in the state yet.
            if (results == null) {
                LoadingCell("LoadingIndicator$forTab").addTo(this)
            }
            else {
                if (results.isEmpty()) {
                    // The no-results text is formatted with the query itself.
                    SmallSectionModel(
                        key = "NoResultsText$forTab",
                        data = TextViewData(
                            textResId = R.string.search_no_results,
                            textResFormatArgs = listOf(query),
                            textColorId = R.color.search_no_results_text,
                            textAlignment = 2
                        )
                    ).addTo(this)
                } else {
                    // index counts from 0 within the at most five shown items, and each mapper
                    // logs it as result_index.
                    results.forEachIndexed { index, item ->
                        itemModelMapper(item, index).addTo(this)
                    }
                }
            }
        }


        override fun buildModels() {
            val props = props
            val query = props.query
            // A blank query builds no models, which leaves the list empty. This includes the
            // footer spacer.
            if (query.isBlank()) { return }

            // The order of these calls sets the section order: books, users, authors, sentences,
            // groups, then shelves.
            addResultItemModels(query, props.formResults, SearchFragment.SearchTab.BOOKS) { searchResult, index ->
                BookCell.BookCellItem(owner, BookCell.CellData.SearchResult(searchResult).apply {
                    clickHandler = { context, formId ->
                        eventReporter.logEvent("Click Book Search Result", mapOf("context" to SearchFragment.SearchTab.ALL.label, "book_title" to searchResult.result.title.toAnalyticsValue(), "form" to formId, "result_index" to index))
                        BookCell.defaultOnClick(context, formId)
                    }
                })
            }

            // Each mapper logs the ALL tab as its context, which tells these clicks apart from
            // clicks on the category tabs.
            addResultItemModels(query, props.userResults, SearchFragment.SearchTab.USERS) { searchResult, index ->
                UserCell.UserCellConnector(owner, UserCell.CellData(searchResult = searchResult).apply {
                    clickHandler = { context, userId ->
                        eventReporter.logEvent("Click User Search Result", mapOf("context" to SearchFragment.SearchTab.ALL.label, "user" to userId, "username" to searchResult.result.username.toAnalyticsValue(), "result_index" to index))
                        UserCell.defaultOnClick(context, userId)
                    }
                })
            }

            addResultItemModels(query, props.authorResults, SearchFragment.SearchTab.AUTHORS) { searchResult, index ->
                AuthorCell.Model(AuthorCell.Data(searchResult).apply {
                    onClick = { view, authorId ->
                        eventReporter.logEvent("Click Author Search Result", mapOf("context" to SearchFragment.SearchTab.ALL.label, "author" to authorId, "author_name" to searchResult.result.name.toAnalyticsValue(), "result_index" to index))
                        AuthorCell.defaultOnClick(view, authorId)
                    }
                })
            }

            // Unlike the other cells, this data is built from searchResult.result alone. Its click
            // reports the form id carried by quoteRef.
            addResultItemModels(query, props.sentenceResults, SearchFragment.SearchTab.SENTENCES) { searchResult, index ->
                SearchResultCells.SearchResultCell(SearchResultCells.Data(searchResult.result).apply {
                    onClick = { context, quoteRef ->
                        eventReporter.logEvent("Click Sentence Search Result", mapOf("context" to SearchFragment.SearchTab.ALL.label, "form" to quoteRef.formId, "result_index" to index))
                        SearchResultCells.defaultOnClick(context, quoteRef)
                    }
                })
            }

            // When this is skipped, no group header, spacer or loading cell appears at all.
            if (AppConfig.educationProduct != PrivacyLevel.EDUCATION) {
                addResultItemModels(query, props.groupResults, SearchFragment.SearchTab.GROUPS) { searchResult, index ->
                    GroupCells.GroupCell(owner, GroupCells.Data(group = searchResult.result).apply {
                        onClick = { context, groupId ->
                            eventReporter.logEvent("Click Reading Group Search Result", mapOf("context" to SearchFragment.SearchTab.ALL.label, "group" to groupId, "group_name" to searchResult.result.name.toAnalyticsValue(), "result_index" to index))
                            GroupCells.defaultOnClick(context, groupId)
                        }
                    })
                }
            }

            addResultItemModels(query, props.shelfResults, SearchFragment.SearchTab.SHELVES) { searchResult, index ->
                ShelfCell.ShelfCellView(owner, ShelfCell.Data(ShelfCell.Source.Shelf(searchResult.result))).apply {
                    // Unlike the other sections, the click handler is set on the shelf model
                    // itself rather than on its data.
                    onClick = { source, parentShelfIds, context ->
                        eventReporter.logEvent("Click Shelf Search Result", mapOf("context" to SearchFragment.SearchTab.ALL.label, "shelf" to searchResult.result.id, "shelf_title" to searchResult.result.title.toAnalyticsValue(), "result_index" to index))
                        ShelfCell.defaultOnClick(source, parentShelfIds, context)
                    }
                }
            }

            // A closing spacer follows the last section whenever the query is non-blank.
            SpacerModel("FooterSpacer", 16f).addTo(this)
        }

        /**
         * This reads the same state.search.query as the fragment, so the sections always match the
         * query that triggered the requests.
         */
        override fun mapStateToProps(state: AppState): EpoxyControllerProps = EpoxyControllerProps.fromState(state)
    }

    private companion object
}
