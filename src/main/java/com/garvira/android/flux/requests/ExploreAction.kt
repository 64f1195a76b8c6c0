/*
 * Defines the actions for browsing bookstores. Request actions call the API and, on success,
 * dispatch plain data actions that carry the result. Fetching a store by id or by slug sends a
 * follow-up footer forms request, but only when the returned store has a footer. That footer
 * request takes its sort order from state.explore when the call is built. It then reports the page
 * of form ids with its offset and total count.
 */
package com.garvira.android.flux.requests

import org.rekotlin.Action
import android.content.Context
import app.network.GarviraApiService as ApiClient
import com.garvira.android.extensions.countHeaderValue
import com.garvira.android.models.Bookstore
import com.garvira.android.models.BookstoreRoot
import com.garvira.android.models.BookstoreTarget
import okhttp3.Headers
import retrofit2.HttpException
import com.garvira.android.R

class ExploreAction : Action {
    class FetchBookstoreRoot : DragonstoneRequest<BookstoreRoot>() {
        override fun buildRequestCall(client: ApiClient) = client.getBookstoreRoot()

        override fun onSuccess(result: BookstoreRoot, headers: Headers) {
            dispatch(SetBookstoreRoot(result))
        }
    }

    data class FetchBookstore(
        val storeId: String
    ) : DragonstoneRequest<Bookstore>() {
        override fun buildRequestCall(client: ApiClient) = client.getBookstore(storeId)

        override fun onSuccess(result: Bookstore, headers: Headers) {
            dispatch(SetBookstore(result))

            if (result.footer != null) {
                // The id given to this request is reused here. The slug variant must take the id
                // from the response instead.
                dispatch(FetchBookstoreFooterForms(storeId))
            }
        }
    }

    class FetchBookstoreBySlug(
        private val storeSlug: String
    ) : DragonstoneRequest<Bookstore>() {
        override fun buildRequestCall(client: ApiClient) = client.lookupBookstore(storeSlug)

        override fun onSuccess(result: Bookstore, headers: Headers) {
            dispatch(
                Success(
                    storeSlug = storeSlug,
                    store = result
                )
            )

            if (result.footer != null) {
                // A slug lookup does not know the store id until the response arrives, so the
                // footer request takes it from result.storeId.
                dispatch(FetchBookstoreFooterForms(result.storeId))
            }
        }

        data class Success(val storeSlug: String, val store: Bookstore) : Action
    }

    /**
     * The annotation marks a 404 as unreported, and onFailure turns it into an empty page instead.
     */
    @RequestAction.Unreported(httpCodes = [404])
    data class FetchBookstoreFooterForms(
        val storeId: String,
        val offset: Int = 0,
        val limit: Int = 60
    ) : DragonstoneRequest<List<String>>() {
        /**
         * The sort order is read from state when the call is built. A later SetSortingOrder
         * therefore needs a new request to take effect.
         */
        override fun buildRequestCall(client: ApiClient) = client.getStoreFooterForms(
            storeId, offset, limit, state.explore.storeFooterSortingOrder.urlParamName
        )

        override fun onSuccess(result: List<String>, headers: Headers) {
            // The total comes from a response header and may be null.
            val totalCount = headers.countHeaderValue
            dispatch(PopulateBookstoreFooterForms(storeId, result, offset, totalCount))
        }

        override fun onFailure(error: Throwable) {
            if ((error as? HttpException)?.code() == 404) {
                // A 404 is reported as an empty page of forms ending at the current offset.
                dispatch(PopulateBookstoreFooterForms(storeId, emptyList(), offset, offset))
            }
            // The superclass handler still runs for every error, including a 404, after the empty
            // page is dispatched.
            super.onFailure(error)
        }
    }

    data class SetBookstoreRoot(val bookstoreRoot: BookstoreRoot) : Action
    data class SetBookstore(val bookstore: Bookstore) : Action

    data class SetSortingOrder(val sortingOrder: SortingOrder?) : Action {
        /**
         * PERTINENCE has a null urlParamName, and that null is passed unchanged to
         * getStoreFooterForms as the sort argument.
         */
        enum class SortingOrder(val titleResId: Int, val urlParamName: String?) {
            PERTINENCE(R.string.store_collection_ordering_pertinence, null),
            TITLE(R.string.store_collection_ordering_title, "title"),
            AUTHOR(R.string.store_collection_ordering_author, "authors.name"),
            CHEAPER_PRICES(R.string.store_collection_ordering_cheaper_prices, "prices.amount"),
            LATEST_ADDITIONS(
                R.string.store_collection_ordering_latest_additions,
                "publication_date"
            ),
        }
    }

    /**
     * The offset is the position of the first entry of formIds. On a 404 at offset 60, this
     * carries no ids and a totalCount of 60.
     */
    data class PopulateBookstoreFooterForms(
        val storeId: String,
        val formIds: List<String>,
        val offset: Int,
        val totalCount: Int?
    ) : Action

    data class ExpandOrCollapseSidebarSection(
        val storeId: String,
        val sideSectionIndex: Int,
        val collapse: Boolean
    ) : Action

    data class NavigateToTarget(val target: BookstoreTarget, val context: Context) : Action
}
