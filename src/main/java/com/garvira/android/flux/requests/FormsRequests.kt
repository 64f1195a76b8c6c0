/*
 * Holds the request actions for forms: fetching, batch fetching, updating, listing readers,
 * reading contexts and recommendations, uploading books and articles, taking over a form, and
 * buying or redeeming one. Each class turns its constructor arguments into a Retrofit Call in
 * buildRequestCall, and its onSuccess handlers dispatch a nested Success action along with any
 * follow-up requests. Several classes read the shared app state while building a call: the
 * signed-in user, the auth id or the cached forms. Any request that needs the auth id returns null
 * from buildRequestCall when that id is missing. Classes that implement ReportedAction also build
 * an analytics event from AppState, and several merge in the form's metadata.
 */
package com.garvira.android.flux.requests

import analytics.Action as AnalyticsEvent
import analytics.formMetadata
import com.garvira.android.extensions.countHeaderValue
import com.garvira.android.extensions.getAppContext
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.actions.FormsActions
import com.garvira.android.flux.actions.ReportedAction
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Form
import com.garvira.android.models.FormCheckout
import com.garvira.android.models.Price
import com.garvira.android.models.PurchaseParams
import com.garvira.android.models.PurchaserInfo
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.Shelf
import com.garvira.android.network.models.Batch
import com.garvira.android.network.models.BatchResponseItem
import com.garvira.android.network.models.CommandeerBody
import com.garvira.android.network.models.FormRecommendation
import com.garvira.android.network.models.FormUpdate
import com.garvira.android.network.models.HTTPUser
import com.garvira.android.network.models.UploadArticleBody
import com.google.gson.Gson
import kotlinx.coroutines.channels.ReceiveChannel
import app.network.GarviraApiService as ApiService
import app.network.FileRequestBody
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.apache.commons.io.FilenameUtils
import com.garvira.android.R
import retrofit2.Call
import org.rekotlin.Action
import java.io.File
import java.util.Locale

object FormsRequests {
    /**
     * Loads one form by id. When fetchBook is set, it also loads the form's book, that book's
     * review count and the user's own review of it.
     */
    class Fetch(
        private val formId: String,
        private val fetchBook: Boolean = false,
    ) : DragonstoneRequest<Form>() {
        override fun buildRequestCall(client: ApiService): Call<Form>? {
            // A blank id, such as "" or "  ", returns null instead of calling getForm with an
            // empty path segment.
            if (formId.isBlank()) {
                return null
            }
            return client.getForm(formId)
        }

        override fun onSuccess(
            result: Form,
            headers: Headers,
        ) {
            // Success is dispatched before the book requests, and those requests take their id
            // from the returned form rather than from formId.
            dispatch(Success(result))
            if (fetchBook) {
                dispatch(BooksRequests.Fetch(result.book.id))
                dispatch(BooksRequests.FetchReviewsCount(result.book.id))
                dispatch(BooksRequests.FetchMineReview((result.book.id)))
            }
        }

        data class Success(
            val form: Form,
        ) : Action
    }

    /**
     * Loads many forms in one HTTP call by sending a JSON array of GET sub-requests, one per id,
     * to the batch endpoint.
     */
    class BatchFetch(
        private val formIds: List<String>,
    ) : DragonstoneRequest<List<BatchResponseItem<Form>>>() {
        override fun buildRequestCall(client: ApiService): Call<List<BatchResponseItem<Form>>>? {
            // An empty id list returns null because it would produce an empty batch body.
            if (formIds.isEmpty()) {
                return null
            }
            // For example, ids ["a", "b"] become two Batch entries with the paths "/forms/a" and
            // "/forms/b", and Gson serialises them in that order.
            val requests = formIds.map { id -> Batch("GET", "/forms/$id") }
            val json = Gson().toJson(requests)
            val body =
                RequestBody.create(
                    "application/json".toMediaTypeOrNull(),
                    json,
                )
            return client.batchForms(body)
        }

        override fun onSuccess(
            result: List<BatchResponseItem<Form>>,
            headers: Headers,
        ) {
            // Items without a body are dropped, so one failed sub-request does not block the rest.
            // If every item lacks a body, no Success is dispatched.
            val forms = result.mapNotNull { item -> item.body }
            if (forms.isNotEmpty()) {
                dispatch(Success(forms))
            }
        }

        data class Success(
            val forms: List<Form>,
        ) : Action
    }

    /**
     * Sends a FormUpdate that carries only the title. A null title is passed through as it stands.
     */
    class Update(
        private val formId: String,
        private val title: String? = null,
    ) : DragonstoneRequest<ResponseBody>() {
        override fun buildRequestCall(client: ApiService): Call<ResponseBody> {
            return client.updateForm(formId, FormUpdate(title))
        }

        override fun onFailure(error: Throwable) {
            // The base failure handling runs first, and then a long snackbar with the generic
            // error text is shown.
            super.onFailure(error)
            dispatch(
                FeedbackAction.ShowSnackbar(
                    R.string.errorMessage,
                    duration = FeedbackAction.ShowSnackbar.Duration.Long,
                ),
            )
        }

        override fun onSuccess(
            result: ResponseBody,
            headers: Headers,
        ) {
            // Success repeats the id and title that were sent rather than any server reply, and a
            // confirmation snackbar follows it.
            dispatch(Success(formId, title))
            dispatch(FeedbackAction.ShowSnackbar(R.string.formUpdatedMessage))
        }

        data class Success(
            val formId: String,
            val title: String?,
        ) : Action
    }

    /**
     * Pages through the users who have the form on their reading shelf, 50 at a time by default,
     * starting at offset.
     */
    class FetchReaders(
        val formId: String,
        private val limit: Int = 50,
        private val offset: Int = 0,
    ) : DragonstoneRequest<List<HTTPUser.UserResult>>() {
        override fun buildRequestCall(client: ApiService): Call<List<HTTPUser.UserResult>> {
            return client.getFormUsers(formId, Shelf.Slug.READING.value, limit, offset)
        }

        override fun onSuccess(
            result: List<HTTPUser.UserResult>,
            headers: Headers,
        ) {
            // The user records for the returned ids are requested before Success is dispatched.
            dispatch(UserRequests.BatchFetch(result.map { it.user }))
            // The offset is passed back so the receiver can tell which page these readers belong
            // to. totalCount comes from the count response header and is null when that header is
            // absent.
            dispatch(Success(formId, offset, result.map { it.user }, headers.countHeaderValue()))
        }

        data class Success(
            val formId: String,
            val offset: Int,
            val readers: List<String>,
            val totalCount: Int?,
        ) : Action
    }

    /**
     * Loads the reading contexts for a form and passes the whole list to Success, keyed by formId.
     */
    class FetchReadingContexts(
        val formId: String,
    ) : DragonstoneRequest<List<ReadingContext>>() {
        override fun buildRequestCall(client: ApiService): Call<List<ReadingContext>> {
            return client.getFormReadingContexts(formId)
        }

        override fun onSuccess(
            result: List<ReadingContext>,
            headers: Headers,
        ) {
            dispatch(Success(formId, result))
        }

        data class Success(
            val formId: String,
            val readingContexts: List<ReadingContext>,
        ) : Action
    }

    class FetchRecommendations(
        val formId: String,
    ) : DragonstoneRequest<List<FormRecommendation>>() {
        // Recommendations are only fetched for admin users.
        override fun buildRequestCall(client: ApiService): Call<List<FormRecommendation>>? {
            return if (state.currentUser?.admin == true) {
                client.getFormRecommendations(formId)
            } else {
                null
            }
        }

        override fun onSuccess(
            result: List<FormRecommendation>,
            headers: Headers,
        ) {
            // Only the id of each recommended form is kept. The list stays in server order and is
            // tied to the source formId.
            dispatch(Success(formId, result.map { it.formId }))
        }

        data class Success(
            val formId: String,
            val recommendedFormIds: List<String>,
        ) : Action
    }

    /**
     * Uploads a local book file as a new form. The file is wrapped in a FileRequestBody so that
     * upload progress can be observed through progressChannel.
     */
    class UploadBook(
        file: File,
        private val mimeType: String?,
        private val filename: String?,
    ) : DragonstoneRequest<Form>(), ReportedAction {
        /**
         * A null or unparseable MIME type gives a null media type.
         */
        private val requestBody = FileRequestBody(file, mimeType?.let { it.toMediaTypeOrNull() })

        // Uses the filename extension, falling back to the MIME type when there is none.
        private val typeAnalyticsName: String
            get() {
                // FilenameUtils returns null for a null filename and an empty string for a name
                // without an extension. Both cases fall through to the MIME type check.
                val extension = FilenameUtils.getExtension(filename)
                // For example, "Notes.PDF" gives "pdf". A file with no extension and the MIME type
                // "application/pdf" gives "pdf", and anything else gives "epub".
                return (extension?.takeIf { it.isNotBlank() })?.lowercase(Locale.ROOT) ?: run {
                    when (this@UploadBook.mimeType) {
                        "application/pdf" -> "pdf"
                        else -> "epub"
                    }
                }
            }

        /**
         * Reports the upload with its detected type, for example {"type": "epub"}.
         */
        override fun analyticsEvent(state: AppState): AnalyticsEvent.MetadataAction =
            AnalyticsEvent.MetadataAction(
                "Upload Book",
                mapOf(
                    "type" to typeAnalyticsName,
                ),
            )

        /**
         * The choice is made on the MIME type alone, not on the extension. A PDF is sent to
         * createPdfForm with the filename minus its extension, so "Notes.pdf" becomes "Notes".
         * requireNotNull throws IllegalArgumentException when a PDF upload has no filename.
         */
        override fun buildRequestCall(client: ApiService): Call<Form> =
            when (mimeType) {
                "application/pdf" ->
                    client.createPdfForm(
                        requestBody,
                        FilenameUtils.removeExtension(requireNotNull(filename)),
                    )
                else -> client.createFormFromEpub(requestBody)
            }

        /**
         * Reads the progress channel of the same requestBody that buildRequestCall sends.
         */
        val progressChannel: ReceiveChannel<Double>
            get() = requestBody.progressUpdates
    }

    /**
     * Asks the server to assign the form to the signed-in user, sending that user's id as a
     * single-element list.
     */
    class Commandeer(
        val formId: String,
    ) : DragonstoneRequest<Void>() {
        /**
         * If there is no auth id, the elvis return exits buildRequestCall with null before
         * commandeerForm is called.
         */
        override fun buildRequestCall(client: ApiService): Call<Void>? {
            return client.commandeerForm(
                formId,
                CommandeerBody(listOf(state.auth.id ?: return null)),
            )
        }

        /**
         * After Success, the form is fetched again with fetchBook left false, so the fresh copy
         * reaches the store through Fetch.Success.
         */
        override fun onSuccess(headers: Headers) {
            dispatch(Success(formId))
            dispatch(Fetch(formId = formId))
        }

        data class Success(
            val formId: String,
        ) : Action
    }

    /**
     * Saves a web page as a form by posting its URL, and reports the URL to analytics.
     */
    class UploadArticle(
        val url: String,
    ) : DragonstoneRequest<Form>(), ReportedAction {
        override fun analyticsEvent(state: AppState): AnalyticsEvent.MetadataAction =
            AnalyticsEvent.MetadataAction(
                "Save Article",
                mapOf("url" to url),
            )

        override fun buildRequestCall(client: ApiService): Call<Form> {
            return client.createArticleForm(UploadArticleBody(url))
        }

        override fun onFailure(error: Throwable) {
            // Shows only a toast with the generic error text, taken from the app context's string
            // resources.
            dispatch(FeedbackAction.ShowToast(getAppContext().getString(R.string.errorMessage)))
        }

        override fun onSuccess(
            result: Form,
            headers: Headers,
        ) {
            // Reuses Fetch.Success, so a saved article reaches the store the same way as a fetched
            // form.
            dispatch(Fetch.Success(result))
        }
    }

    /**
     * Requests a checkout for the form, with the price key, purchaser and recipients. No onSuccess
     * override is defined here.
     */
    class CheckoutWithStripe(
        private val formId: String,
        private val priceKey: String,
        private val purchaserKind: String,
        private val purchaserId: String,
        private val recipientIds: List<String>,
    ) : DragonstoneRequest<FormCheckout>() {
        override fun buildRequestCall(client: ApiService): Call<FormCheckout> {
            return client.getFormCheckout(formId, priceKey, purchaserId, purchaserKind, recipientIds)
        }
    }

    @RequestAction.Unreported(httpCodes = [402, 403, 406])
    class PurchaseWithStripe(
        private val formId: String,
        private val priceKey: String,
        private val formCheckout: FormCheckout,
    ) : DragonstoneRequest<Void>(), ReportedAction {
        /**
         * Looks up the form in the cached state. When the form is present, its metadata is
         * appended to the method, amount and currency. When it is not cached, only those three
         * fields are sent.
         */
        override fun analyticsEvent(state: AppState): AnalyticsEvent.MetadataAction {
            val form = state.forms.objects[formId]
            val formMetadata = if (form != null) formMetadata(form) else null
            return AnalyticsEvent.MetadataAction(
                "Purchase Book",
                mapOf(
                    "method" to "stripe",
                    "amount" to (formCheckout.price.amount.toDouble() / 100.0),
                    "currency" to formCheckout.price.currency,
                ) + (formMetadata ?: emptyMap()),
            )
        }

        /**
         * Builds the purchase parameters from the checkout that was fetched earlier. The price
         * fields are copied from formCheckout.price, not from priceKey.
         */
        override fun buildRequestCall(client: ApiService): Call<Void>? {
            return client.purchaseStripe(
                formId,
                PurchaseParams.Stripe(
                    priceKey,
                    PurchaserInfo.User(state.auth.id ?: return null),
                    formCheckout.recipientIds ?: listOf(),
                    formCheckout.price.amount,
                    formCheckout.price.currency,
                    formCheckout.price.credits,
                    formCheckout.price.licence,
                ),
            )
        }

        override fun onSuccess(headers: Headers) {
        }
    }

    /**
     * Sends the same parameters as PurchaseWithStripe plus paymentId, which is passed by name
     * after the price fields.
     */
    class ConfirmPurchaseWithStripe(
        private val formId: String,
        private val priceKey: String,
        private val formCheckout: FormCheckout,
        private val paymentId: String,
    ) : DragonstoneRequest<Void>() {
        override fun buildRequestCall(client: ApiService): Call<Void>? {
            return client.confirmStripePurchase(
                formId,
                PurchaseParams.Stripe(
                    priceKey,
                    PurchaserInfo.User(state.auth.id ?: return null),
                    formCheckout.recipientIds ?: listOf(),
                    formCheckout.price.amount,
                    formCheckout.price.currency,
                    formCheckout.price.credits,
                    formCheckout.price.licence,
                    paymentId = paymentId,
                ),
            )
        }

        override fun onSuccess(headers: Headers) {
        }
    }

    /**
     * Redeems the form with publisher credits, paying price.amount in price.publisherCurrency.
     */
    class RedeemWithPublisherCredits(
        private val formId: String,
        private val price: Price.Store.PublisherCredits,
    ) : DragonstoneRequest<Void>(), ReportedAction {
        override fun analyticsEvent(state: AppState): AnalyticsEvent {
            // The balance shown is what remains after this redemption, never negative. For
            // example, holding 3 credits against a price of 5 gives 5 subtracted from 3, which is
            // -2, coerced to 0. The value is null when there is no current user or no balance in
            // that currency.
            val remainingCredits =
                state.currentUser
                    ?.publisherCredits
                    ?.get(price.publisherCurrency)
                    ?.minus(price.amount)
                    ?.coerceAtLeast(0)
            val form = state.forms.objects[formId]
            val formMetadata = if (form != null) formMetadata(form) else null
            return AnalyticsEvent.MetadataAction(
                "Purchase Book",
                mapOf(
                    "method" to "publisher-credits",
                    "amount" to price.amount,
                    "publisher_currency" to price.publisherCurrency,
                    "remaining_credits" to remainingCredits,
                ) + (formMetadata ?: emptyMap()),
            )
        }

        override fun buildRequestCall(client: ApiService): Call<Void>? {
            return client.purchaseWithPublisherCredits(
                formId,
                PurchaseParams.PublisherCredits(
                    price.key,
                    price.amount,
                    price.publisherCurrency,
                    listOf(state.auth.id ?: return null),
                ),
            )
        }

        /**
         * Clears the cached form and fetches the signed-in user again, since that user's
         * publisherCredits hold the balance the analytics event reads. Success is dispatched last.
         */
        override fun onSuccess(headers: Headers) {
            dispatch(FormsActions.ClearForm(formId))
            state.auth.id?.let { dispatch(UserRequests.Fetch(id = it)) }
            dispatch(Success(formId, price))
        }

        data class Success(
            val formId: String,
            val price: Price.Store.PublisherCredits,
        ) : Action
    }

    /**
     * Redeems the form with the key of this price variant and records the redemption method in
     * analytics.
     */
    class RedeemWithSimonSchuster(
        private val formId: String,
        private val price: Price.Store.SimonSchuster,
    ) : DragonstoneRequest<Void>(), ReportedAction {
        override fun analyticsEvent(state: AppState): AnalyticsEvent {
            val form = state.forms.objects[formId]
            val formMetadata = if (form != null) formMetadata(form) else null
            return AnalyticsEvent.MetadataAction(
                "Purchase Book",
                mapOf(
                    "method" to "simonschuster",
                ) + (formMetadata ?: emptyMap()),
            )
        }

        override fun buildRequestCall(client: ApiService): Call<Void>? {
            return client.purchaseSimonSchuster(
                formId,
                PurchaseParams.SimonSchuster(price.key, listOf(state.auth.id ?: return null)),
            )
        }

        /**
         * Clears the cached form. No Success action is dispatched.
         */
        override fun onSuccess(headers: Headers) {
            dispatch(FormsActions.ClearForm(formId))
        }
    }

    /**
     * Redeems the form with this price variant's key for the signed-in user, in the same shape as
     * the redemption above.
     */
    class RedeemWithMediumEmployee(
        private val formId: String,
        private val price: Price.Store.MediumEmployee,
    ) : DragonstoneRequest<Void>(), ReportedAction {
        override fun analyticsEvent(state: AppState): AnalyticsEvent {
            val form = state.forms.objects[formId]
            val formMetadata = if (form != null) formMetadata(form) else null
            return AnalyticsEvent.MetadataAction(
                "Purchase Book",
                mapOf(
                    "method" to "medium-employee",
                ) + (formMetadata ?: emptyMap()),
            )
        }

        override fun buildRequestCall(client: ApiService): Call<Void>? {
            return client.purchaseMediumEmployee(
                formId,
                PurchaseParams.MediumEmployee(price.key, listOf(state.auth.id ?: return null)),
            )
        }

        override fun onSuccess(headers: Headers) {
            dispatch(FormsActions.ClearForm(formId))
        }
    }

    /**
     * Posts a request for the form by id and defines no success handling.
     */
    class Request(
        private val formId: String,
    ) : DragonstoneRequest<ResponseBody>() {
        override fun buildRequestCall(client: ApiService): Call<ResponseBody> {
            return client.createFormRequest(formId)
        }
    }

    /**
     * Looks up a form by ISBN, passing a null isbn straight to lookupForm.
     */
    class Lookup(
        private val isbn: String?,
    ) : DragonstoneRequest<Form>() {
        override fun buildRequestCall(client: ApiService): Call<Form> {
            return client.lookupForm(isbn)
        }
    }
}
