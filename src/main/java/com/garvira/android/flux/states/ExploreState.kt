/*
 * Holds explore data in one immutable value with a default for every field, so ExploreState() is
 * an empty state: stores by key, top-bar items, footer form id lists and nullable totals per key,
 * a footer sorting order that starts as PERTINENCE, and lists of ints per sidebar section.
 */
package com.garvira.android.flux.states

import com.garvira.android.flux.requests.ExploreAction
import com.garvira.android.models.Bookstore
import com.garvira.android.models.BookstoreTopBarItem

data class ExploreState(
    val homeStoreId: String? = null,
    val topBarItems: List<BookstoreTopBarItem> = listOf(),
    val stores: Map<String, Bookstore> = mapOf(),
    val storeIdsBySlug: Map<String, String> = mapOf(),
    val storeFooterFormIdsMap: Map<String, List<String>> = mapOf(),
    val storeTotalFooterFormCountMap: Map<String, Int?> = mapOf(),
    val storeFooterSortingOrder: ExploreAction.SetSortingOrder.SortingOrder = ExploreAction.SetSortingOrder.SortingOrder.PERTINENCE,
    val expandedSidebarSections: Map<String, List<Int>> = mapOf(),
    val schoolStoreIds: Map<String, String> = mapOf()
)
