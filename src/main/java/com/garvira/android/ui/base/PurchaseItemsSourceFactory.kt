/*
 * Builds paged sources of one user's purchases. Each source reads the item list and total count
 * held for that user id in the user state. It fetches further pages by dispatching a purchase
 * fetch for the same user. The factory keeps the lifecycle owner and user id and hands them to
 * every source it creates.
 */
package com.garvira.android.ui.base

import androidx.lifecycle.LifecycleOwner
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.PurchaseItem

/**
 * A {@link PagedDataSource} factory for user purchases.
 */
class PurchaseItemsSourceFactory(private val lifecycleOwner: LifecycleOwner,
                                 private val userId: String)
    : PagedSourceFactory<PurchaseItem>() {

    override fun createDataSource(localOnly: Boolean): PurchaseItemsSource {
        return PurchaseItemsSource(lifecycleOwner, localOnly, userId)
    }

    class PurchaseItemsSource(lifecycleOwner: LifecycleOwner, localOnly: Boolean,
                              private val userId: String)
        : PagedDataSource<PurchaseItem>(lifecycleOwner, localOnly) {

        override fun selectData(state: AppState)
                : PagedDataSource.Page<PurchaseItem> {
            // Items and count come from one entry; a user with no entry yields null for both.
            return PagedDataSource.Page(
                    state.users.purchaseItems[userId]?.items,
                    state.users.purchaseItems[userId]?.totalCount)
        }

        override fun fetchPage(offset: Int, limit: Int) {
            // Offset comes before limit in this action, so a page at offset 20 with limit 10 is
            // FetchPurchases(userId, 20, 10).
            store.dispatch(UserRequests.FetchPurchases(userId, offset, limit))
        }

    }

}
