/*
 * Defines one paged search request per kind of result: users, authors, sentences, groups, forms
 * and shelves. Each class takes a query with limit and offset, builds its call from the API client
 * passed to buildRequestCall, and on a successful list dispatches the matching SearchActions
 * setter with the query, the list, the offset it was given and a count read from the response
 * headers. Forms also dispatches a batch fetch for the forms it found. Parameters are fixed at
 * construction, so another page needs a new instance.
 */
package com.garvira.android.flux.requests

import app.network.GarviraApiService as ApiService
import com.garvira.android.extensions.countRelative
import com.garvira.android.flux.actions.SearchActions
import com.garvira.android.models.AccountType
import com.garvira.android.models.AuthorSearchResult
import com.garvira.android.models.FormSearchResult
import com.garvira.android.models.GroupSearchResult
import com.garvira.android.models.SearchResultItem
import com.garvira.android.models.SentenceSearchResult
import com.garvira.android.models.Shelf
import com.garvira.android.models.UserSearchResult
import okhttp3.Headers

/**
 * A namespace only; each nested class is an independent request and none shares state with
 * another.
 */
object SearchRequests {
    /**
     * Example: Users("ann", 20, offset = 40) sends limit 20 and offset 40; schoolId and
     * accountType are optional filters and are sent as null when not given.
     */
    class Users(
        private val query: String,
        private val limit: Int,
        private val offset: Int = 0,
        private val schoolId: String? = null,
        private val accountType: AccountType? = null,
    ) : DragonstoneRequest<List<SearchResultItem<UserSearchResult>>>() {
        /**
         * accountType is sent by its enum constant name, so a missing account type becomes a null
         * argument.
         */
        override fun buildRequestCall(
            client: ApiService,
        ) = client.searchUsers(query, limit, offset, schoolId, accountType?.name)

        override fun onSuccess(
            result: List<SearchResultItem<UserSearchResult>>,
            headers: Headers,
        ) {
            // Carries the original query and offset alongside the list so the action can pair the
            // results with the request that produced them; count comes from the headers, not from
            // the list size.
            dispatch(
                SearchActions.SetUsers(
                    query = query,
                    response = result,
                    offset = offset,
                    count = headers.countRelative,
                )
            )
        }
    }

    /**
     * Same pattern as Users without the school and account type filters; only the client method
     * and the dispatched action differ.
     */
    class Authors(
        private val query: String,
        private val limit: Int,
        private val offset: Int = 0,
    ) : DragonstoneRequest<List<SearchResultItem<AuthorSearchResult>>>() {
        override fun buildRequestCall(
            client: ApiService,
        ) = client.searchAuthors(query, limit, offset)

        override fun onSuccess(
            result: List<SearchResultItem<AuthorSearchResult>>,
            headers: Headers,
        ) {
            dispatch(
                SearchActions.SetAuthors(
                    query = query,
                    response = result,
                    offset = offset,
                    count = headers.countRelative,
                ),
            )
        }
    }

    /**
     * formId may be null and is passed to the client unchanged.
     */
    class Sentences(
        private val query: String,
        private val formId: String?,
        private val limit: Int,
        private val offset: Int = 0,
    ) : DragonstoneRequest<List<SearchResultItem<SentenceSearchResult>>>() {
        override fun buildRequestCall(
            client: ApiService,
        ) = client.searchSentences(query, formId, limit, offset)

        override fun onSuccess(
            result: List<SearchResultItem<SentenceSearchResult>>,
            headers: Headers,
        ) {
            dispatch(
                SearchActions.SetSentences(
                    query = query,
                    response = result,
                    offset = offset,
                    count = headers.countRelative,
                ),
            )
        }
    }

    class Groups(
        private val query: String,
        private val limit: Int,
        private val offset: Int = 0,
    ) : DragonstoneRequest<List<SearchResultItem<GroupSearchResult>>>() {
        override fun buildRequestCall(
            client: ApiService,
        ) = client.searchGroups(query, limit, offset)

        override fun onSuccess(
            result: List<SearchResultItem<GroupSearchResult>>,
            headers: Headers,
        ) {
            dispatch(
                SearchActions.SetGroups(
                    query = query,
                    response = result,
                    offset = offset,
                    count = headers.countRelative,
                ),
            )
        }
    }

    /**
     * Unlike the other searches, a successful page here leads to a second action that fetches the
     * found forms by id.
     */
    class Forms(
        private val query: String,
        private val limit: Int,
        private val offset: Int = 0,
    ) : DragonstoneRequest<List<SearchResultItem<FormSearchResult>>>() {
        override fun buildRequestCall(
            client: ApiService,
        ) = client.searchForms(query, limit, offset)

        override fun onSuccess(
            result: List<SearchResultItem<FormSearchResult>>,
            headers: Headers,
        ) {
            dispatch(
                SearchActions.SetForms(
                    query = query,
                    response = result,
                    offset = offset,
                    count = headers.countRelative,
                ),
            )
            // Collects the id of every returned form in result order; an empty result still
            // dispatches BatchFetch with an empty list.
            val formIds = result.map { it.id }
            // Dispatched after SetForms, so the search results action goes out before the form
            // details are requested.
            dispatch(FormsRequests.BatchFetch(formIds))
        }
    }

    /**
     * Results are full Shelf models wrapped in SearchResultItem rather than a separate search
     * result type.
     */
    class Shelves(
        private val query: String,
        private val limit: Int,
        private val offset: Int = 0,
    ) : DragonstoneRequest<List<SearchResultItem<Shelf>>>() {
        override fun buildRequestCall(
            client: ApiService,
        ) = client.searchShelves(query, limit, offset)

        override fun onSuccess(
            result: List<SearchResultItem<Shelf>>,
            headers: Headers,
        ) {
            dispatch(
                SearchActions.SetShelves(
                    query = query,
                    response = result,
                    offset = offset,
                    count = headers.countRelative,
                ),
            )
        }
    }
}
