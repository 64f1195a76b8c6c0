/*
 * Computes the books slice, which holds books, rating histograms, reviews, the user's own review
 * per book, review id lists per book and review counts. Each review object is stored once by id,
 * and mineReviews and bookReviewIds refer to it by id. For that reason, set and delete actions
 * update these maps together. SetAuth resets the whole slice.
 */
package app.flux.reducers

import com.garvira.android.extensions.overwriteWithPadding
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.BooksActions
import com.garvira.android.flux.actions.UsersActions
import com.garvira.android.flux.requests.BooksRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.BooksState
import org.rekotlin.Action

object BooksReducer {
fun booksReducer(action: Action, state: AppState): BooksState {
    return when (action) {
        is BooksActions.SetBook -> {
            state.books.copy(
                books = state.books.books.plus(action.book.id to action.book),
            )
        }

        is BooksRequests.BatchFetch.Success -> {
            // Map plus with the pairs lets fetched books replace cached ones with the same id, and
            // the last one wins for duplicate ids in the batch.
            state.books.copy(
                books = state.books.books + action.books.map { it.id to it },
            )
        }

        is BooksActions.SetHistogram -> {
            state.books.copy(
                histograms = state.books.histograms + (action.bookId to action.histogram),
            )
        }

        is BooksActions.SetMineReview -> {
            // mineReviews stores only the review id per book, and the review object goes into
            // reviews, so a new own review for a book replaces the previous link.
            state.books.copy(
                mineReviews = state.books.mineReviews.plus(action.review.bookId to action.review.id),
                reviews = state.books.reviews.plus(action.review.id to action.review),
            )
        }

        is BooksActions.SetReviewsForBook -> {
            // overwriteWithPadding rebuilds the book's id list from the old list, the new ids and
            // the offset, with an empty string as the padding value. The same reviews are cached
            // by id, and the count from the action replaces the stored one.
            state.books.copy(
                bookReviewIds = state.books.bookReviewIds.toMutableMap().apply {
                    put(
                        action.bookId,
                        overwriteWithPadding(
                            state.books.bookReviewIds[action.bookId],
                            action.reviews.map { it.id },
                            action.offset,
                            ""
                        )
                    )
                },
                reviews = state.books.reviews + action.reviews.map { it.id to it },
                reviewCounts = state.books.reviewCounts.plus(action.bookId to action.count),
            )
        }

        is BooksRequests.BatchFetchReviews.Success -> {
            state.books.copy(
                reviews = state.books.reviews + action.reviews.map { it.id to it },
            )
        }

        is UsersActions.SetReviews -> {
            state.books.copy(
                reviews = state.books.reviews + action.response.map { it.id to it },
            )
        }

        is BooksActions.SetReviewsCount -> {
            state.books.copy(
                reviewCounts = state.books.reviewCounts.plus(action.bookId to action.count),
            )
        }

        is BooksRequests.DeleteReview.Success -> {
            // This removes the user's link for the book, drops the id from the book's list and
            // lowers the count by one, never below zero: 1 becomes 0 and a missing count is stored
            // as 0. The review object itself stays in reviews.
            state.books.copy(
                mineReviews = state.books.mineReviews.minus(action.bookId),
                bookReviewIds = state.books.bookReviewIds.plus(
                    action.bookId to (state.books.bookReviewIds[action.bookId].orEmpty()
                        .filterNot { it == action.reviewId }),
                ),
                reviewCounts = state.books.reviewCounts.plus(
                    action.bookId to ((state.books.reviewCounts[action.bookId]?.minus(1) ?: 0)
                        .coerceAtLeast(0)),
                )
            )
        }

        is AuthActions.SetAuth -> {
            // Any auth change discards all cached books, histograms, reviews and counts at once.
            BooksState()
        }

        else -> {
            state.books
        }
    }
}
}
