/*
 * Groups ReKotlin actions carrying book, histogram, review-count and review payloads as immutable
 * data classes with value equality.
 */
package com.garvira.android.flux.actions

import com.garvira.android.models.Book
import com.garvira.android.models.HistogramValue
import com.garvira.android.models.Review
import org.rekotlin.Action

class BooksActions {
    data class SetBook(val book: Book) : Action
    data class SetHistogram(
        val bookId: String,
        val histogram: List<HistogramValue>
    ) : Action

    data class SetReviewsCount(
        val bookId: String,
        val count: Int?
    ) : Action

    /**
     * Pairs a reviews list with an offset and a count that may be null.
     */
    data class SetReviewsForBook(
        val bookId: String,
        val offset: Int,
        val reviews: List<Review>,
        val count: Int?
    ) : Action

    data class SetMineReview(val review: Review) : Action
}
