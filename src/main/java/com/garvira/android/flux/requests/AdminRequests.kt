/*
 * Declares the admin user search request, which asks GarviraApiService for a page of user search
 * results matching a text query.
 */
package com.garvira.android.flux.requests

import app.network.GarviraApiService
import com.garvira.android.models.SearchResultItem
import com.garvira.android.models.UserSearchResult
import retrofit2.Call

object AdminRequests {

    class SearchUsers(
        private val query: String,
        private val offset: Int,
        private val limit: Int
    ) : DragonstoneRequest<List<SearchResultItem<UserSearchResult>>>() {

        override fun buildRequestCall(client: GarviraApiService): Call<List<SearchResultItem<UserSearchResult>>> {
            // The call passes limit before offset, the reverse of the constructor order.
            return client.adminSearchUsers(query, limit, offset)
        }
    }
}
