/*
 * Holds a bookmark, its optional reading context, and whether to display it as a card.
 */
package com.garvira.android.components

import com.garvira.android.models.Bookmark
import com.garvira.android.models.ReadingContext

data class BookmarkData(val bookmark: Bookmark,
                        val readingContext: ReadingContext?,
                        val displayAsCard: Boolean) {
}
