/*
 * Selects a list of form ids. Each subclass either reads its list from AppState, giving null when
 * the state has no entry, or returns a fixed list. As data classes, sources built with equal
 * arguments compare equal.
 */
package com.garvira.android.components

import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Shelf

sealed class ResumeReadingSource {

    abstract fun select(state: AppState): List<String>?

    data class ShelfSlug(private val userId: String, private val shelfSlug: Shelf.Slug) : ResumeReadingSource() {
        override fun select(state: AppState) = state.shelves.slugUserShelves[userId]?.get(shelfSlug)?.items
    }

    data class FormRecommendations(private val formId: String, private val limit: Int = 10) : ResumeReadingSource() {
        /**
         * take keeps at most the first limit ids.
         */
        override fun select(state: AppState) = state.forms.recommendations[formId]?.take(limit)
    }

    data class FormIds(private val formIds: List<String>): ResumeReadingSource() {
        override fun select(state: AppState) = formIds
    }

    data class BooksByAuthor(private val authorId: String, private val excludedFormIds: List<String> = emptyList(), private val limit: Int = 10): ResumeReadingSource() {
        override fun select(state: AppState): List<String>? {
            // Excluded ids are filtered out before take, so the limit counts only kept ids; for
            // example, 12 ids with 2 excluded yields 10.
            return state.authors.authorForms[authorId]?.items?.filter { !excludedFormIds.contains(it) }?.take(limit)
        }
    }
}
