/*
 * Declares the search actions that are dispatched to a rekotlin store: six actions that set
 * results, one for each result kind, plus actions for the current query, recent queries and
 * clearing results.
 */
package com.garvira.android.flux.actions

import com.garvira.android.models.AuthorSearchResult
import com.garvira.android.models.FormSearchResult
import com.garvira.android.models.GroupSearchResult
import com.garvira.android.models.RelativeCount
import com.garvira.android.models.SearchResultItem
import com.garvira.android.models.SentenceSearchResult
import com.garvira.android.models.Shelf
import com.garvira.android.models.UserSearchResult
import org.rekotlin.Action

class SearchActions {
    /**
     * Each Set action pairs the query with a list of typed results, an offset and a nullable
     * count. The six differ only in the item type inside SearchResultItem.
     */
    data class SetForms(
        val query: String,
        val response: List<SearchResultItem<FormSearchResult>>,
        val offset: Int,
        val count: RelativeCount?
    ) : Action

    data class SetUsers(
        val query: String,
        val response: List<SearchResultItem<UserSearchResult>>,
        val offset: Int,
        val count: RelativeCount?
    ) : Action

    data class SetAuthors(
        val query: String,
        val response: List<SearchResultItem<AuthorSearchResult>>,
        val offset: Int,
        val count: RelativeCount?
    ) : Action

    data class SetSentences(
        val query: String,
        val response: List<SearchResultItem<SentenceSearchResult>>,
        val offset: Int,
        val count: RelativeCount?
    ) : Action

    data class SetGroups(
        val query: String,
        val response: List<SearchResultItem<GroupSearchResult>>,
        val offset: Int,
        val count: RelativeCount?
    ) : Action

    data class SetShelves(
        val query: String,
        val response: List<SearchResultItem<Shelf>>,
        val offset: Int,
        val count: RelativeCount?
    ) : Action

    /**
     * This is a plain class, not a data class, so two instances are never equal. It carries no
     * data.
     */
    class ClearRecentQueries : Action
    data class AddRecentQuery(val query: String) : Action
    data class SetQuery(val query: String) : Action
    /**
     * Unlike ClearRecentQueries, this action carries a query string along with the clear request.
     */
    data class ClearResults(val query: String) : Action
}
