/*
 * Immutable rekotlin state for search: six string-keyed maps of paged results, one per result
 * kind, plus recent queries and the current query.
 */
package com.garvira.android.flux.states

import com.garvira.android.models.AuthorSearchResult
import com.garvira.android.models.FormSearchResult
import com.garvira.android.models.Group
import com.garvira.android.models.SearchResultItem
import com.garvira.android.models.SentenceSearchResult
import com.garvira.android.models.Shelf
import com.garvira.android.models.UserSearchResult

import org.rekotlin.StateType

/**
 * Fields are read-only vals, so changes come from copy, which builds a new instance and leaves the
 * old one unchanged.
 */
data class SearchState(
    val forms: Map<String, PagedData<SearchResultItem<FormSearchResult>>> = mapOf(),
    val users: Map<String, PagedData<SearchResultItem<UserSearchResult>>> = mapOf(),
    val authors: Map<String, PagedData<SearchResultItem<AuthorSearchResult>>> = mapOf(),
    val sentences: Map<String, PagedData<SearchResultItem<SentenceSearchResult>>> = mapOf(),
    val groups: Map<String, PagedData<SearchResultItem<Group>>> = mapOf(),
    val shelves: Map<String, PagedData<SearchResultItem<Shelf>>> = mapOf(),
    val recentQueries: List<String> = listOf(),
    val query: String = ""
) : StateType {
    companion object {
        /**
         * Nothing in this class applies this limit to recentQueries.
         */
        const val RECENT_QUERY_LIMIT = 30
    }
}
