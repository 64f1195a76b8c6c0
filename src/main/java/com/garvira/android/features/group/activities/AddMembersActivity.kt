/*
 * A search screen for picking a user to add to a group or a course. start passes the optional
 * group, course and school ids through the intent, and onCreate reads them back and connects to
 * the store's search query. Typing dispatches SetQuery. While the stored query is non-blank, the
 * screen issues a user search for each new query and rebuilds the Epoxy controller and adapter. A
 * blank query removes the adapter. Tapping a user sends a group invitation and/or adds them as a
 * course student, depending on which ids were given, then closes the screen.
 */
package com.garvira.android.features.group.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.components.UserCell
import com.garvira.android.extensions.getCourseId
import com.garvira.android.extensions.getGroupId
import com.garvira.android.extensions.getSchoolId
import com.garvira.android.extensions.putCourseId
import com.garvira.android.extensions.putGroupId
import com.garvira.android.extensions.putSchoolId
import com.garvira.android.features.search.SearchResultsEpoxyController
import com.garvira.android.features.search.SearchResultsFragment
import com.garvira.android.flux.actions.SearchActions
import com.garvira.android.flux.connect
import com.garvira.android.flux.requests.CoursesRequests
import com.garvira.android.flux.requests.GroupsRequests
import com.garvira.android.flux.requests.SearchRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.models.SearchResultItem
import com.garvira.android.models.UserSearchResult
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.BaseSearchActivity
import com.garvira.android.ui.base.DataSources
import com.garvira.android.ui.base.PagedDataSourceFactory
import app.core.AppConfig
import kotlinx.android.synthetic.main.add_members_activity.*
import com.garvira.android.R

class AddMembersActivity : BaseSearchActivity(R.layout.add_members_activity) {

    companion object {
        /**
         * Each id is optional and is read back from the intent in onCreate.
         */
        fun start(context: Context,
                  groupId: String?=null,
                  courseId: String?=null,
                  accountId: String?=null) {
            val intent = Intent(context, AddMembersActivity::class.java).apply {
                putCourseId(courseId)
                putGroupId(groupId)
                putSchoolId(accountId)
            }

            context.startActivity(intent)
        }
    }

    private var groupId: String? = null
    private var courseId: String? = null
    /**
     * School id from the intent. When it is set, both the search request and the paged data source
     * get this account and the STUDENT type. When it is null, both get null for the type too.
     */
    private var accountFilter: String? = null

    /**
     * A new controller is built per query. The count lambda looks up this exact query in
     * search.users, so it yields null while the map has no entry for it.
     */
    private fun buildEpoxyController(query: String) = object : SearchResultsEpoxyController<UserSearchResult>(
            this,
            query,
            "User",
            { it.search.users[query]?.totalCount }) {

        override fun buildDataSourceFactory(): PagedDataSourceFactory<SearchResultItem<UserSearchResult>> {
            return DataSources.userSearch(
                    this@AddMembersActivity,
                    query,
                    accountFilter,
                    accountFilter?.let { AccountType.STUDENT }
            )
        }

        // If both ids are set, one tap fires both the group invitation and the course enrollment.
        // The activity finishes after any tap, even when neither id is set.
        override fun buildItemModelInternal(position: Int, item: SearchResultItem<UserSearchResult>): EpoxyModel<*> {
            val cellData = UserCell.CellData(searchResult = item).apply {
                clickHandler = { _, userId ->
                    this@AddMembersActivity.groupId?.let {
                        store.dispatch(GroupsRequests.SendInvitations(it, listOf(userId)))
                    }
                    this@AddMembersActivity.courseId?.let {
                        store.dispatch(CoursesRequests.AddStudents(it, listOf(userId)))
                    }
                    finish()
                }
            }

            return UserCell.UserCellConnector(this@AddMembersActivity, cellData)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        groupId = intent.getGroupId()
        courseId = intent.getCourseId()
        accountFilter = intent.getSchoolId()

        recyclerView.layoutManager = UnpredictiveLinearLayoutManager(recyclerView.context)
        // The subscription follows this activity's lifecycle, and its props are null whenever the
        // query is blank.
        store.connect(this, { it.mapStateToResults() }) { props, prevProps ->
            onSearchResultsChanged(props, prevProps)
        }
    }

    /**
     * Clears the shared search query so it does not stay in the store after this screen, and
     * detaches the adapter before teardown.
     */
    override fun onDestroy() {
        store.dispatch(SearchActions.SetQuery(""))
        recyclerView.adapter = null
        super.onDestroy()
    }

    override fun getSearchHint(): CharSequence {
        return getString(if (AppConfig.educationProduct.isEducation) { R.string.add_school_members_hint } else { R.string.add_group_members_hint })
    }

    override fun onQueryTextChange(newQuery: String) {
        store.dispatch(SearchActions.SetQuery(newQuery))
    }

    /**
     * Fetches the first page (offset 0) of up to 50 users, with the same account and type filter
     * as the data source.
     */
    private fun searchUsers(query: String) {
        store.dispatch(SearchRequests.Users(query, 50, 0, accountFilter, accountFilter?.let { AccountType.STUDENT }))
    }

    // A blank query maps to no results state
    private fun AppState.mapStateToResults(): SearchResultsFragment.Props? {
        return search.query.takeIf { it.isNotBlank() }?.let {
            SearchResultsFragment.Props(it)
        }
    }

    /**
     * For example, when the query changes from "" to "ann", props hold "ann" and prevProps are
     * null, so a search request is sent. A later emission with the same query skips the request
     * but still builds a fresh controller and adapter.
     */
    private fun onSearchResultsChanged(props: SearchResultsFragment.Props?, prevProps: SearchResultsFragment.Props?) {
        if (props == null) {
            recyclerView.adapter = null
            return
        }

        if (props.query != prevProps?.query) {
            searchUsers(props.query)
        }

        val controller = buildEpoxyController(query = props.query)
        recyclerView.adapter = controller.adapter
        controller.requestModelBuild()
    }
}
