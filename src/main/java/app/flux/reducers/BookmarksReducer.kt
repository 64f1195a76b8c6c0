/*
 * Computes the bookmarks slice, which holds a paged bookmark list per form and one paged list of
 * bookmarked forms. Fetch results are merged in at their offset. Enqueued offline requests show up
 * at once: a post adds a bookmark under its local id, and a batch delete removes the matching
 * items. A later Post success swaps that local id for the server's quote id. Logout resets the
 * slice to a default BookmarksState.
 */
package app.flux.reducers

import app.placeholders.Placeholders
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.OfflineActions
import com.garvira.android.flux.requests.BookmarksRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.BookmarksState
import com.garvira.android.flux.states.PagedData
import com.garvira.android.flux.states.merge
import com.garvira.android.models.Bookmark
import com.garvira.android.models.RelativeCount
import org.rekotlin.Action

object BookmarksReducer {
fun bookmarksReducer(action: Action, state: AppState): BookmarksState {
    return when (action) {
        is BookmarksRequests.FetchFromForm.Success -> {
            state.bookmarks.copy(
                formBookmarks = state.bookmarks.formBookmarks + (action.formId to state.bookmarks.formBookmarks[action.formId].merge(
                    new = action.bookmarks,
                    offset = action.offset,
                    placeholder = Placeholders.bookmark,
                    totalCount = action.totalCount,
                )),
            )
        }

        is BookmarksRequests.FetchBookmarkedForms.Success -> {
            state.bookmarks.copy(
                bookmarkedForms = state.bookmarks.bookmarkedForms.merge(
                    new = action.bookmarkedForms,
                    offset = action.offset,
                    placeholder = Placeholders.bookmarkedForm,
                    totalCount = action.totalCount,
                )
            )
        }

        is OfflineActions.Enqueue -> {
            // Only the post and batch-delete request kinds change bookmarks; any other enqueued
            // request leaves the slice as it is.
            when (val params = action.actionParams) {
                is BookmarksRequests.FetchQuoteAndPost.Params -> {
                    // Append a pending bookmark, keyed by its local id, after the known items
                    val offset = (state.bookmarks.formBookmarks[params.quoteRef.formId]?.items?.size
                        ?: 0) + 1
                    // For example, with 3 known items offset is 4, so the new bookmark merges at
                    // index 3 and the total becomes exactly 4; with no list for the form it merges
                    // at index 0 with a total of 1.
                    state.bookmarks.copy(
                        formBookmarks = state.bookmarks.formBookmarks +
                                (params.quoteRef.formId to state.bookmarks.formBookmarks[params.quoteRef.formId].merge(
                                    new = listOf(
                                        Bookmark(
                                            quoteId = params.localId,
                                            created = params.created,
                                        )
                                    ),
                                    offset = offset - 1,
                                    placeholder = Placeholders.bookmark,
                                    totalCount = RelativeCount.eq(offset)
                                ))
                    )
                }

                is BookmarksRequests.BatchDelete.Params -> {
                    // Edits happen on a mutable copy so the previous state's map is not touched.
                    val formBookmarks = state.bookmarks.formBookmarks.toMutableMap()
                    // This drops items whose quoteId appears in params.map; items is null when the
                    // form has no stored list.
                    val items =
                        formBookmarks[params.formId]?.items?.filterNot { it.quoteId in params.map }
                    // With a null formId nothing is written. Otherwise the filtered list replaces
                    // the form's paging with an exact count of its size, so 5 items with 2 deleted
                    // leave 3 items and a count of 3.
                    params.formId?.let { formId ->
                        formBookmarks[formId] = PagedData(
                            items,
                            RelativeCount.eq(items?.size ?: 0),
                        )
                    }
                    state.bookmarks.copy(
                        formBookmarks = formBookmarks,
                    )
                }

                else -> {
                    state.bookmarks
                }
            }
        }

        is BookmarksRequests.Post.Success -> {
            // Replace the pending bookmark with one carrying the server's quote id
            val formBookmarks = state.bookmarks.formBookmarks.toMutableMap()
            // The pending bookmark is found by the same local id that the Enqueue branch used as
            // its quoteId.
            val items = formBookmarks[action.quote.formId]?.items?.toMutableList()
            val bookmarkItem = items?.find { it.quoteId == action.params.localId }
            // The pending item is removed even when the server returns no quote id, so a null id
            // drops it with no replacement; otherwise the updated copy is added at the end of the
            // list.
            items?.remove(bookmarkItem)
            action.quote.id?.let { quoteId ->
                bookmarkItem?.let {
                    items?.add(
                        it.copy(quoteId = quoteId)
                    )
                }
            }
            // The list is rewritten with an exact count of its new size; when the form had no
            // list, PagedData receives null items and a count of 0.
            action.quote.formId?.let { formId ->
                formBookmarks[formId] = PagedData(
                    items,
                    RelativeCount.eq(items?.size ?: 0)
                )
            }
            state.bookmarks.copy(
                formBookmarks = formBookmarks,
            )
        }

        is AuthActions.Logout -> {
            // Logout discards all bookmark data, including bookmarkedForms, by replacing the slice
            // with a default state.
            BookmarksState()
        }

        else -> {
            state.bookmarks
        }
    }
}
}
