/*
 * Holds the network requests for books and their reviews. Each nested class builds a Retrofit call
 * from GarviraApiService in buildRequestCall, and on success turns the response into store actions
 * through dispatch. Several successes start further requests: a fetched book can fetch its form, a
 * posted review refetches the book, the user's own review, the count and reactions, and a page of
 * reviews fetches its authors. Write requests also build analytics events from the book's first
 * available form in AppState, and batch variants send one JSON array of GET entries.
 */
package com.garvira.android.flux.requests

import app.network.GarviraApiService
import com.garvira.android.R
import analytics.Action.MetadataAction
import analytics.formMetadata
import com.garvira.android.extensions.getAppContext
import com.garvira.android.extensions.xGarviraCountValue
import com.garvira.android.flux.actions.BooksActions
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.actions.ReportedAction
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Book
import com.garvira.android.models.HistogramValue
import com.garvira.android.models.RawUserContent
import com.garvira.android.models.Review
import com.garvira.android.network.models.Batch
import com.garvira.android.network.models.BatchResponseItem
import com.garvira.android.network.models.Model
import com.garvira.android.network.models.RawResponse
import com.garvira.android.network.models.ReviewBody
import retrofit2.Call
import org.rekotlin.Action
import com.google.gson.Gson
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import java.net.HttpURLConnection

object BooksRequests {

	/**
	 * fetchForm defaults to false, so the refetches dispatched after posting or deleting never
	 * request the form.
	 */
	class Fetch(private val bookId: String, private val fetchForm: Boolean = false): DragonstoneRequest<Book>() {
		override fun buildRequestCall(client: GarviraApiService): Call<Book> = client.getBook(bookId)

		override fun onSuccess(result: Book, headers: Headers) {
			dispatch(BooksActions.SetBook(result))

			// SetBook is always dispatched first; the form is requested only when the book lists
			// an available form and fetchForm is true.
			result.forms?.firstFormAvailable?.let { formId ->
				if (fetchForm) {
					dispatch(FormsRequests.Fetch(formId))
				}
			}
		}
	}

	class BatchFetch(private val bookIds: List<String>) : DragonstoneRequest<List<BatchResponseItem<Book>>>() {
		data class Success(val books: List<Book>): Action

		/**
		 * With no ids this returns null instead of a call; otherwise ids ["a", "b"] become two
		 * Batch entries with paths /books/a and /books/b.
		 */
		override fun buildRequestCall(client: GarviraApiService): Call<List<BatchResponseItem<Book>>>? {
			return if (bookIds.isNotEmpty()) {
				val batchRequest = Gson().toJson(bookIds.map { bookId -> Batch(method = "GET", path = "/books/$bookId") })

				client.batchBooks(RequestBody.create("application/json".toMediaTypeOrNull(), batchRequest))
			} else null
		}

		override fun onSuccess(result: List<BatchResponseItem<Book>>, headers: Headers) {
			// Items without a body are dropped, so Success can hold fewer books than were
			// requested.
			val books = result.mapNotNull { it.body }
			dispatch(Success(books))
			// Only books that list an available form contribute an id to the form batch.
			val formIds = books.mapNotNull { it.forms?.firstFormAvailable }
			dispatch(FormsRequests.BatchFetch(formIds))
		}
	}

	class Histogram(private val bookId: String, private val size: Int): DragonstoneRequest<List<HistogramValue>>() {
		override fun buildRequestCall(client: GarviraApiService): Call<List<HistogramValue>> = client.getBookHistogram(bookId, size)

		override fun onSuccess(result: List<HistogramValue>, headers: Headers) {
			dispatch(BooksActions.SetHistogram(bookId, result))
		}
	}

	/**
	 * Creates or updates a Review holding just the rating value
	 */
	class PostRatingReview(private val bookId: String, private val rating: Int, private val ratingId: String?) : DragonstoneRequest<RawResponse>(), ReportedAction {

		/**
		 * The metadata is null when the book, its form id or the form object is missing from
		 * state.
		 */
		override fun analyticsEvent(state: AppState): MetadataAction =
			MetadataAction(
				"Set Book Rating",
				state.books.books[bookId]?.forms
					?.firstFormAvailable
					?.let { formId -> state.forms.objects[formId] }
					?.let { form -> formMetadata(form) }
			)

		override fun buildRequestCall(client: GarviraApiService): Call<RawResponse> {
			// A null ratingId creates a new review on the book; otherwise the existing review is
			// updated by its own id and bookId is not sent.
			return if (ratingId == null) {
				client.createBookReview(bookId, ReviewBody(rating))
			} else {
				client.updateReview(ratingId, ReviewBody(rating))
			}
		}

		/**
		 * Base handling runs first, then the same time-out toast is shown for every kind of error.
		 */
		override fun onFailure(error: Throwable) {
			super.onFailure(error)
			dispatch(FeedbackAction.ShowToast(getAppContext().getString(R.string.error_time_out)))
		}

		/**
		 * Refetching the book and the user's review lets state pick up the new rating.
		 */
		override fun onSuccess(result: RawResponse, headers: Headers) {
			dispatch(FeedbackAction.ShowToast(getAppContext().getString(R.string.rating_submitted_confirmation)))
			dispatch(Fetch(bookId))
			dispatch(FetchMineReview(bookId))
		}
	}

	class PostReview(private val bookId: String, private val rating: Int, private val title: String? = null, private val content: String? = null, private val reactions: List<String>? = null, private val reviewId: String? = null) : DragonstoneRequest<RawResponse>(), ReportedAction {

		override fun analyticsEvent(state: AppState): MetadataAction =
			MetadataAction(
				"Add Book Review",
				mapOf("update" to if (state.books.mineReviews[bookId] != null) "True" else "False") +
					(state.books.books[bookId]?.forms
						?.firstFormAvailable
						?.let { formId -> state.forms.objects[formId] }
						?.let { form -> formMetadata(form) }
						?: mapOf<String, Any>())
			)

		override fun buildRequestCall(client: GarviraApiService): Call<RawResponse> {
			// Null or blank content is sent as no content, so "   " becomes null; null reactions
			// are sent as an empty list.
			val content = content?.let { if (it.isBlank()) null else it }?.let { RawUserContent.Text(it) }
			val body = ReviewBody(rating, title, content, reactions.orEmpty())

			return if (reviewId == null) {
				client.createBookReview(bookId, body)
			} else {
				client.updateReview(reviewId, body)
			}
		}

		override fun onFailure(error: Throwable) {
			super.onFailure(error)
			dispatch(FeedbackAction.ShowToast(getAppContext().getString(R.string.error_time_out)))
		}

		/**
		 * Besides the book and own review, this also refreshes the review count and the book's
		 * reactions.
		 */
		override fun onSuccess(result: RawResponse, headers: Headers) {
			dispatch(FeedbackAction.ShowToast(getAppContext().getString(R.string.rating_submitted_confirmation)))
			dispatch(Fetch(bookId))
			dispatch(FetchMineReview(bookId))
			dispatch(FetchReviewsCount(bookId))
			dispatch(ReactionsRequests.Fetch(Model.BOOKS, bookId, null))
		}
	}

	/**
	 * A 404 response, listed in the annotation, is marked unreported for this request.
	 */
	@RequestAction.Unreported(httpCodes = [HttpURLConnection.HTTP_NOT_FOUND])
	class FetchMineReview(private val bookId: String): DragonstoneRequest<Review>() {
		override fun buildRequestCall(client: GarviraApiService): Call<Review> = client.getBookReviewMine(bookId)

		override fun onSuccess(result: Review, headers: Headers) {
			dispatch(BooksActions.SetMineReview(result))
		}
	}

	/**
	 * @param offset that this fetch was requested with.
	 */
	class FetchReviewsForBook(private val bookId: String, val offset: Int = 0, private val limit: Int = 100) : DragonstoneRequest<List<Review>>() {

		override fun buildRequestCall(client: GarviraApiService): Call<List<Review>> =
			client.getBookReviews(id = bookId, limit = limit, offset = offset)

		override fun onSuccess(result: List<Review>, headers: Headers) {
			dispatch(BooksActions.SetReviewsForBook(bookId, offset, result, headers.xGarviraCountValue))
			// Author ids are deduplicated through a set, so three reviews by two users request two
			// users.
			dispatch(UserRequests.BatchFetch(result.map { it.userId }.toSet().toList()))
		}

	}

	class BatchFetchReviews(private val reviewIds: List<String>) : DragonstoneRequest<List<BatchResponseItem<Review>>>() {
		data class Success(val reviews: List<Review>): Action

		/**
		 * Same as the book batch: no call is built for an empty list, and each id becomes a GET on
		 * /reviews/id.
		 */
		override fun buildRequestCall(client: GarviraApiService): Call<List<BatchResponseItem<Review>>>? =
			if (reviewIds.isNotEmpty()) {
				val batchRequest = Gson().toJson(reviewIds.map { Batch(method = "GET", path = "/reviews/$it") })
				client.batchReviews(RequestBody.create("application/json".toMediaTypeOrNull(), batchRequest))
			} else null

		override fun onSuccess(result: List<BatchResponseItem<Review>>, headers: Headers) {
			dispatch(Success(result.mapNotNull { it.body }))
		}
	}

	/**
	 * The body is Void; the count is read only from the response header, so the headers-only
	 * onSuccess is overridden.
	 */
	class FetchReviewsCount(private val bookId: String) : DragonstoneRequest<Void>() {
		override fun buildRequestCall(client: GarviraApiService): Call<Void> = client.checkBookReviews(bookId)

		override fun onSuccess(headers: Headers) {
			dispatch(BooksActions.SetReviewsCount(bookId, headers.xGarviraCountValue))
		}
	}

	/**
	 * The delete call uses bookId alone; reviewId and userId are only carried into the Success
	 * action, and showToast decides whether the removal toast appears.
	 */
	class DeleteReview(private val bookId: String, private val reviewId: String, private val userId: String, private val showToast: Boolean) : DragonstoneRequest<RawResponse>(), ReportedAction {
		data class Success(val bookId: String, val reviewId: String, val userId: String): Action

		override fun analyticsEvent(state: AppState): MetadataAction = MetadataAction(
			"Delete Book Review",
			state.books.books[bookId]?.forms
				?.firstFormAvailable
				?.let { formId -> state.forms.objects[formId] }
				?.let { form -> formMetadata(form) }
		)
		override fun buildRequestCall(client: GarviraApiService): Call<RawResponse> = client.deleteMyBookReview(bookId)

		override fun onSuccess(result: RawResponse, headers: Headers) {
			// Success is dispatched before the book refetch, carrying the ids needed to drop the
			// review from state.
			dispatch(Success(bookId, reviewId, userId))
			dispatch(Fetch(bookId))
			if (showToast) {
				dispatch(FeedbackAction.ShowToast(getAppContext().getString(R.string.error_lists_review_removal)))
			}
		}
	}
}
