/*
 * Caches books, reviews and histograms in maps keyed by string for a ReKotlin store; bookReviewIds
 * and mineReviews hold plain strings rather than Review objects.
 */
package com.garvira.android.flux.states

import com.garvira.android.models.Book
import com.garvira.android.models.HistogramValue
import com.garvira.android.models.Review
import org.rekotlin.StateType

/**
 * reviewCounts allows null values, so a key that is present can still carry no count.
 */
data class BooksState(
    val books: Map<String, Book> = emptyMap(),
    val histograms: Map<String, List<HistogramValue>> = emptyMap(),
    val mineReviews: Map<String, String> = emptyMap(),
    val bookReviewIds: Map<String, List<String>> = emptyMap(),
    val reviews: Map<String, Review> = emptyMap(),
    val reviewCounts: Map<String, Int?> = emptyMap()
) : StateType
