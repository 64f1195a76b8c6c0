/*
 * Shows one tab of search results for the query held in the app store as a paged RecyclerView
 * list. The base fragment connects to the store, turns the state into Props and rebinds on each
 * update. Each rebind removes the previous touch listener and clears the adapter for a blank
 * query. Otherwise it dispatches ClearResults when the query changed, installs a fresh controller
 * from the abstract factory, and adds a listener that records the query as recent. Each nested
 * subclass supplies a controller with a type label, a total-count selector, a data source and a
 * cell model that logs the click before default handling.
 */
package com.garvira.android.features.search

import androidx.paging.PagedList
import androidx.recyclerview.widget.RecyclerView
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.garvira.android.R
import com.garvira.android.components.AuthorCell
import com.garvira.android.components.BookCell
import com.garvira.android.components.GroupCells
import com.garvira.android.components.SearchResultCells as SentenceCell
import com.garvira.android.components.ShelfCell
import com.garvira.android.components.UserCell
import com.garvira.android.extensions.hideKeyboard
import com.garvira.android.extensions.toAnalyticsValue
import com.garvira.android.flux.actions.SearchActions
import com.garvira.android.flux.connect
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AuthorSearchResult
import com.garvira.android.models.FormSearchResult
import com.garvira.android.models.Group
import com.garvira.android.models.SearchResultItem
import com.garvira.android.models.SentenceSearchResult
import com.garvira.android.models.Shelf
import com.garvira.android.models.UserSearchResult
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.BaseFragment
import com.garvira.android.ui.base.DataSources
import com.garvira.android.ui.base.PagedDataSourceFactory
import kotlinx.android.synthetic.main.recycler_view.*

abstract class SearchResultsFragment<T : Any> : BaseFragment() {
    // Carries only the non-blank search query; mapToProps returns null rather than a Props with a
    // blank query.
    data class Props(val query: kotlin.String)

    // Listener added by the latest bindResults call, kept so the next call can remove it before
    // adding another; without this, listeners would pile up and each touch would dispatch
    // AddRecentQuery once per past binding.
    private var touchListener: RecyclerView.OnItemTouchListener? = null

    // Inflates the shared recycler_view layout, whose RecyclerView the synthetic recyclerView
    // property refers to.
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.recycler_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The layout manager and touch handler are set before connect, so the list is ready
        // whenever bindResults attaches an adapter.
        recyclerView.layoutManager = UnpredictiveLinearLayoutManager(recyclerView.context)
        // hideKeyboardOnTouch returns false, so the RecyclerView still handles the touch for
        // scrolling and clicks.
        recyclerView.setOnTouchListener(::hideKeyboardOnTouch)

        // mapToProps turns AppState into Props, and bindResults receives those Props together with
        // the previous Props.
        connect(store, this, ::mapToProps, ::bindResults)
    }

    // A blank query yields null, for example "   " gives null and "dune" gives Props("dune").
    private fun mapToProps(state: AppState): Props? {
        return state.search.query.takeIf { it.isNotBlank() }?.let { Props(it) }
    }

    // Rebuilds the list for the current query; the previous touch listener is removed first, so no
    // listener stays attached even on the blank-query early return.
    private fun bindResults(props: Props?, previousProps: Props?) {
        touchListener?.let { recyclerView.removeOnItemTouchListener(it) }

        // Null or blank Props detach the adapter, leaving an empty list and no recent-query
        // listener.
        if (props == null || props.query.isBlank()) {
            recyclerView.adapter = null
            return
        }

        // ClearResults is dispatched only when a prior non-null query differs from the new one, so
        // "dune" to "dun" dispatches ClearResults("dun"), while a first binding or a change from
        // blank to "dune" dispatches nothing.
        if (previousProps != null && props.query != previousProps.query) {
            store.dispatch(SearchActions.ClearResults(props.query))
        }

        // A new controller is built on every binding with the query captured; the adapter is
        // attached before the model build is requested.
        val controller = buildEpoxyController(props.query)
        recyclerView.adapter = controller.adapter
        controller.requestModelBuild()

        // Any touch on the results counts as using the query, so it is saved as a recent one
        val listener = object : RecyclerView.SimpleOnItemTouchListener() {
            // Called for every motion event in a gesture (down, move, up), so one touch can
            // dispatch AddRecentQuery several times; returning the superclass result leaves the
            // event to the items.
            override fun onInterceptTouchEvent(rv: RecyclerView, event: MotionEvent): Boolean {
                store.dispatch(SearchActions.AddRecentQuery(props.query))
                return super.onInterceptTouchEvent(rv, event)
            }
        }
        recyclerView.addOnItemTouchListener(listener)
        touchListener = listener
    }

    // Each subclass returns a controller whose data source, count and cells are tied to the given
    // query.
    protected abstract fun buildEpoxyController(query: kotlin.String): SearchResultsEpoxyController<T>

    // Does nothing once the fragment has no activity; returns false so the touch is not consumed.
    private fun hideKeyboardOnTouch(view: View, event: MotionEvent): Boolean {
        activity?.window?.let { hideKeyboard(it) }
        return false
    }

    // The constructor arguments are evaluated outside the object body, so this there is the
    // fragment; the count is null until state.search.users has an entry for this exact query.
    class Users : SearchResultsFragment<UserSearchResult>() {
        override fun buildEpoxyController(query: kotlin.String): SearchResultsEpoxyController<UserSearchResult> {
            return object : SearchResultsEpoxyController<UserSearchResult>(
                this,
                query,
                "User",
                { state -> state.search.users[query]?.totalCount }
            ) {
                // The fragment is passed along with the query, so the data source is tied to this
                // tab.
                override fun buildDataSourceFactory(): PagedDataSourceFactory<SearchResultItem<UserSearchResult>> {
                    return DataSources.userSearch(this@Users, query)
                }

                // index is the item's position in the results and is logged as result_index; the
                // handler logs the click, then defers to the default navigation.
                override fun buildItemModelInternal(index: Int, item: SearchResultItem<UserSearchResult>): UserCell.UserCellConnector {
                    // Inside the anonymous controller, a bare this is the controller, so the
                    // fragment is captured under its own name.
                    val users = this@Users
                    val props = UserCell.CellData(searchResult = item)
                    props.clickHandler = { context, userId ->
                        eventReporter.logEvent(
                            "Click User Search Result",
                            mapOf(
                                "context" to SearchFragment.SearchTab.USERS.label,
                                "user" to userId,
                                "username" to item.result.username.toAnalyticsValue(),
                                "result_index" to index
                            )
                        )
                        UserCell.defaultOnClick(context, userId)
                    }
                    return UserCell.UserCellConnector(users, props)
                }
            }
        }
    }

    // Same pattern as Users, reading its total from state.search.authors for this query.
    class Authors : SearchResultsFragment<AuthorSearchResult>() {
        override fun buildEpoxyController(query: kotlin.String): SearchResultsEpoxyController<AuthorSearchResult> {
            return object : SearchResultsEpoxyController<AuthorSearchResult>(
                this,
                query,
                "Author",
                { state -> state.search.authors[query]?.totalCount }
            ) {
                override fun buildDataSourceFactory(): PagedDataSourceFactory<SearchResultItem<AuthorSearchResult>> {
                    return DataSources.authorSearch(this@Authors, query)
                }

                // The author name goes through toAnalyticsValue before logging, and the author id
                // comes from the click callback.
                override fun buildItemModelInternal(index: Int, item: SearchResultItem<AuthorSearchResult>): AuthorCell.Model {
                    val props = AuthorCell.Data(item)
                    props.onClick = { view, authorId ->
                        eventReporter.logEvent(
                            "Click Author Search Result",
                            mapOf(
                                "context" to SearchFragment.SearchTab.AUTHORS.label,
                                "author" to authorId,
                                "author_name" to item.result.name.toAnalyticsValue(),
                                "result_index" to index
                            )
                        )
                        AuthorCell.defaultOnClick(view, authorId)
                    }
                    return AuthorCell.Model(props)
                }
            }
        }
    }

    // Same pattern as Users, with the "Group" label and counts from state.search.groups; analytics
    // names these reading groups.
    class Groups : SearchResultsFragment<Group>() {
        override fun buildEpoxyController(query: kotlin.String): SearchResultsEpoxyController<Group> {
            return object : SearchResultsEpoxyController<Group>(
                this,
                query,
                "Group",
                { state -> state.search.groups[query]?.totalCount }
            ) {
                override fun buildDataSourceFactory(): PagedDataSourceFactory<SearchResultItem<Group>> {
                    return DataSources.groupSearch(this@Groups, query)
                }

                // Unlike Users and Forms, the cell gets the controller's owner property instead of
                // a name bound to this@Groups.
                override fun buildItemModelInternal(index: Int, item: SearchResultItem<Group>): GroupCells.GroupCell {
                    val owner = owner
                    val props = GroupCells.Data(group = item.result)
                    props.onClick = { context, groupId ->
                        eventReporter.logEvent(
                            "Click Reading Group Search Result",
                            mapOf(
                                "context" to SearchFragment.SearchTab.GROUPS.label,
                                "group" to groupId,
                                "group_name" to item.result.name.toAnalyticsValue(),
                                "result_index" to index
                            )
                        )
                        GroupCells.defaultOnClick(context, groupId)
                    }
                    return GroupCells.GroupCell(owner, props)
                }
            }
        }
    }

    // Book results; analytics reports them under the BOOKS tab label and "Click Book Search
    // Result" event, not a form label.
    class Forms : SearchResultsFragment<FormSearchResult>() {
        override fun buildEpoxyController(query: kotlin.String): SearchResultsEpoxyController<FormSearchResult> {
            return object : SearchResultsEpoxyController<FormSearchResult>(
                this,
                query,
                "Form",
                { state -> state.search.forms[query]?.totalCount }
            ) {
                override fun buildDataSourceFactory(): PagedDataSourceFactory<SearchResultItem<FormSearchResult>> {
                    return DataSources.formSearch(this@Forms, query)
                }

                override fun buildItemModelInternal(index: Int, item: SearchResultItem<FormSearchResult>): BookCell.BookCellItem {
                    val forms = this@Forms
                    // The declared type widens the SearchResult variant to CellData so
                    // clickHandler is set through the general type.
                    val props: BookCell.CellData = BookCell.CellData.SearchResult(item)
                    props.clickHandler = { context, formId ->
                        eventReporter.logEvent(
                            "Click Book Search Result",
                            mapOf(
                                "context" to SearchFragment.SearchTab.BOOKS.label,
                                "book_title" to item.result.title.toAnalyticsValue(),
                                "form" to formId,
                                "result_index" to index
                            )
                        )
                        BookCell.defaultOnClick(context, formId)
                    }
                    return BookCell.BookCellItem(forms, props)
                }
            }
        }
    }

    // Shelf results, with counts read from state.search.shelves for this query.
    class Shelves : SearchResultsFragment<Shelf>() {
        override fun buildEpoxyController(query: kotlin.String): SearchResultsEpoxyController<Shelf> {
            return object : SearchResultsEpoxyController<Shelf>(
                this,
                query,
                "Shelf",
                { state -> state.search.shelves[query]?.totalCount }
            ) {
                override fun buildDataSourceFactory(): PagedDataSourceFactory<SearchResultItem<Shelf>> {
                    return DataSources.shelfSearch(this@Shelves, query)
                }

                // Here the click handler is set on the built model rather than on the data, and
                // the shelf id is taken from the result, not from the click arguments.
                override fun buildItemModelInternal(index: Int, item: SearchResultItem<Shelf>): ShelfCell.ShelfCellView {
                    val model = ShelfCell.ShelfCellView(
                        this@Shelves,
                        ShelfCell.Data(ShelfCell.Source.Shelf(item.result))
                    )
                    model.onClick = { source, reference, context ->
                        eventReporter.logEvent(
                            "Click Shelf Search Result",
                            mapOf(
                                "context" to SearchFragment.SearchTab.SHELVES.label,
                                "shelf" to item.result.id,
                                "shelf_title" to item.result.title.toAnalyticsValue(),
                                "result_index" to index
                            )
                        )
                        ShelfCell.defaultOnClick(source, reference, context)
                    }
                    return model
                }
            }
        }
    }

    // Sentence results; the click log records the form from the clicked quote reference and the
    // position, not the sentence text.
    class Sentences : SearchResultsFragment<SentenceSearchResult>() {
        override fun buildEpoxyController(query: kotlin.String): SearchResultsEpoxyController<SentenceSearchResult> {
            return object : SearchResultsEpoxyController<SentenceSearchResult>(
                this,
                query,
                "Sentence",
                { state -> state.search.sentences[query]?.totalCount }
            ) {
                override fun buildDataSourceFactory(): PagedDataSourceFactory<SearchResultItem<SentenceSearchResult>> {
                    return DataSources.sentenceSearch(this@Sentences, query)
                }

                override fun buildItemModelInternal(index: Int, item: SearchResultItem<SentenceSearchResult>): SentenceCell.SearchResultCell {
                    val props = SentenceCell.Data(item.result)
                    props.onClick = { context, quoteRef ->
                        eventReporter.logEvent(
                            "Click Sentence Search Result",
                            mapOf(
                                "context" to SearchFragment.SearchTab.SENTENCES.label,
                                "form" to quoteRef.formId,
                                "result_index" to index
                            )
                        )
                        SentenceCell.defaultOnClick(context, quoteRef)
                    }
                    return SentenceCell.SearchResultCell(props)
                }

                // The base configuration is applied first so these calls override it: pages and
                // the first load are 20 items each, and the next page is fetched only when within
                // 1 item of the loaded end.
                override fun configurePagedList(builder: PagedList.Config.Builder) {
                    super.configurePagedList(builder)

                    builder.setPageSize(20)
                    builder.setInitialLoadSizeHint(20)
                    builder.setPrefetchDistance(1)
                }
            }
        }
    }
}
