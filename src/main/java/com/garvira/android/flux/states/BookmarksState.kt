/*
 * Keeps paged bookmarks per string key and one paged list of bookmarked forms; unlike its sibling
 * states, it does not implement StateType.
 */
package com.garvira.android.flux.states

import com.garvira.android.models.Bookmark
import com.garvira.android.models.BookmarkedForm

data class BookmarksState(
    val formBookmarks: Map<String, PagedData<Bookmark>> = emptyMap(),
    val bookmarkedForms: PagedData<BookmarkedForm> = PagedData()
)
