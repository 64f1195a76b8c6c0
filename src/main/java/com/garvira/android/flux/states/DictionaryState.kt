/*
 * Caches dictionary entries and translations alongside paged user and course bookmarks, and
 * pruned() narrows the entry cache to the keys that bookmarks reference. Only translations carries
 * Gson's Expose annotation, aliased as StateField.
 */
package com.garvira.android.flux.states

import com.garvira.android.models.DictionaryBookmark
import com.garvira.android.models.DictionaryEntry
import com.garvira.android.models.DictionaryKey
import com.garvira.android.models.TranslationEntry
import com.google.gson.annotations.Expose as StateField

data class DictionaryState(
    val entries: Map<DictionaryKey.Dictionary, DictionaryEntry> = emptyMap(),
    @StateField val translations: Map<DictionaryKey.Translation, TranslationEntry> = emptyMap(),
    val userBookmarks: PagedData<DictionaryBookmark>? = PagedData(),
    val courseBookmarks: Map<String, PagedData<DictionaryBookmark>> = emptyMap()
) {

    // Keeps only the dictionary entries that are referenced by a user or course bookmark.
    fun pruned(): DictionaryState {
        // A null userBookmarks counts as no bookmarks; the cast throws if any bookmark's query key
        // is not a Dictionary key.
        val userBookmarkedQueries = (userBookmarks?.items ?: emptyList())
            .map { it.query.key as DictionaryKey.Dictionary }
        val courseBookmarkedQueries = courseBookmarks.values.flatten()
            .map { it.query.key as DictionaryKey.Dictionary }
        // The hash set gives fast membership checks and merges keys bookmarked by both the user
        // and a course.
        val bookmarkedQueries = LinkedHashSet<DictionaryKey.Dictionary>().apply {
            addAll(userBookmarkedQueries)
            addAll(courseBookmarkedQueries)
        }
        // Example: entries for A, B and C with bookmarks on A and C keep only A and C, while all
        // other fields are copied unchanged.
        val newEntries = entries.filter { it.key in bookmarkedQueries }
        return copy(entries = newEntries)
    }
}
