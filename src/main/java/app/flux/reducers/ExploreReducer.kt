/*
 * Builds the next ExploreState from the app state's explore slice for bookstore, footer form,
 * sorting and sidebar actions, and returns it unchanged for any other action. Stores are cached by
 * store id. Slugs and school ids map to those store ids, so one store can be reached by several
 * routes. Footer form ids are kept per store as a paged list, together with a total count. SetAuth
 * discards the whole slice and starts from a fresh ExploreState.
 */
package app.flux.reducers

import com.garvira.android.extensions.overwriteWithPadding
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.requests.ExploreAction
import com.garvira.android.flux.requests.SchoolRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.ExploreState
import org.rekotlin.Action

object ExploreReducer {
fun exploreReducer(action: Action, state: AppState): ExploreState = state.explore.let {
    // A null sorting order falls back to PERTINENCE.
    when (action) {
        is ExploreAction.SetBookstoreRoot -> it.copy(homeStoreId = action.bookstoreRoot.storeId, topBarItems = action.bookstoreRoot.topBar)
        is ExploreAction.SetBookstore -> it.copy(stores = it.stores.toMutableMap().apply { put(action.bookstore.storeId, action.bookstore) })
        is ExploreAction.FetchBookstoreBySlug.Success -> it.copy(
            stores = it.stores + (action.store.storeId to action.store),
            storeIdsBySlug = it.storeIdsBySlug + (action.storeSlug to action.store.storeId)
        )
        is ExploreAction.PopulateBookstoreFooterForms -> it.copy(
            // A first page replaces the store's previously known form ids
            storeFooterFormIdsMap = it.storeFooterFormIdsMap.toMutableMap().apply {
                // Starting from null on offset 0 drops ids left from an earlier listing or sort
                // order. Later pages are written into the existing list at their offset, with an
                // empty string passed as the filler.
                put(action.storeId, (if (action.offset == 0) null else get(action.storeId)).overwriteWithPadding(action.formIds, action.offset, ""))
            },
            storeTotalFooterFormCountMap = it.storeTotalFooterFormCountMap.toMutableMap().apply {
                // The total is replaced on every page, so the latest response decides the count.
                put(action.storeId, action.totalCount)
            }
        )
        is ExploreAction.SetSortingOrder -> it.copy(storeFooterSortingOrder = action.sortingOrder ?: ExploreAction.SetSortingOrder.SortingOrder.PERTINENCE)
        is AuthActions.SetAuth -> ExploreState()
        is SchoolRequests.FetchLibrary.Success -> it.run {
            // The school's library is cached like any other store, and the school id is linked to
            // its store id.
            copy(stores = stores + (action.library.storeId to action.library), schoolStoreIds = schoolStoreIds + (action.schoolId to action.library.storeId))
        }
        is ExploreAction.ExpandOrCollapseSidebarSection -> it.run {
            // A store with no recorded sections counts as having none expanded.
            val expandedSections = expandedSidebarSections[action.storeId] ?: listOf()
            // Expanding appends the index even when it is already listed. Collapsing uses list
            // minus, which removes only the first occurrence.
            copy(expandedSidebarSections = expandedSidebarSections + (action.storeId to (
                if (action.collapse) expandedSections - action.sideSectionIndex
                else expandedSections + action.sideSectionIndex
            )))
        }
        else -> it
    }
}
}
