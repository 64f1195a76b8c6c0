/*
 * Builds the shelf-related network requests, the sort keys they send, and the actions dispatched
 * when they succeed. Each request class turns its constructor arguments into one API call, and on
 * success dispatches a Success or store action, often followed by another request. Fetching a
 * user's shelves chains into a batch of HEAD calls whose response headers carry form counts.
 * Fetching a shelf's forms chains into a batch fetch of those forms. Sort keys are read from
 * state.shelves.sortingShelfParams at call-build time. RemoveFormFromAllShelves reads the known
 * sources of a form and dispatches one removal request per source.
 */
package com.garvira.android.flux.requests

import androidx.annotation.CallSuper
import androidx.annotation.StringRes
import analytics.Action as AnalyticsEvent
import analytics.Action.MetadataAction
import analytics.StoreItemType
import analytics.formMetadata
import analytics.privacyAnalyticsName
import analytics.shelfSlugAnalyticsName
import app.network.ApiException
import app.network.GarviraApiService
import com.garvira.android.extensions.filterNonNullValues
import com.garvira.android.extensions.getAppContext
import com.garvira.android.extensions.openShelf
import com.garvira.android.extensions.xGarviraCountRelative
import com.garvira.android.extensions.xGarviraCountValue
import com.garvira.android.extensions.xGarviraPrivacyValue
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.actions.ReportedAction
import com.garvira.android.flux.actions.ShelvesAction
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.FormSource
import com.garvira.android.models.PrivacyValue
import com.garvira.android.models.RelativeCount
import com.garvira.android.models.Shelf
import com.garvira.android.network.models.Batch
import com.garvira.android.network.models.BatchResponseItem
import com.garvira.android.network.models.FormResult
import com.garvira.android.network.models.RawResponse
import com.garvira.android.network.models.SimplePrivacyBody
import com.garvira.android.network.models.TitleBody
import org.rekotlin.Action
import com.google.gson.Gson
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import com.garvira.android.R
import retrofit2.Call

object ShelvesRequests {

    // --- Sorting

    enum class SortingShelvesKey {
        /**
         * A leading "-" in a serialized name reverses the same field, so each REVERSE_ key pairs
         * with its plain key.
         */
        TITLE,
        REVERSE_TITLE,
        AUTHORS,
        REVERSE_AUTHORS,
        PUBLICATION_DATE,
        REVERSE_PUBLICATION_DATE,
        LAST_ADDED;

        /**
         * Every key except LAST_ADDED maps to a fixed string. LAST_ADDED depends on the slug, so
         * callers that sort a slug shelf pass it. Without a slug, LAST_ADDED falls through to
         * "-added_at".
         */
        fun serializedName(slug: Shelf.Slug? = null): String = when (this) {
            TITLE -> "title"
            REVERSE_TITLE -> "-title"
            AUTHORS -> "authors"
            REVERSE_AUTHORS -> "-authors"
            PUBLICATION_DATE -> "publication_date"
            LAST_ADDED -> sortingSerializedName(slug)
            REVERSE_PUBLICATION_DATE -> "-publication_date"
        }

        /**
         * Both this when and the one in serializedName cover every constant, so a new key needs a
         * branch in each.
         */
        @StringRes
        fun getNameResId() = when (this) {
            TITLE -> R.string.sorting_title
            REVERSE_TITLE -> R.string.sorting_reverse_title
            AUTHORS -> R.string.sorting_authors
            REVERSE_AUTHORS -> R.string.sorting_reverse_authors
            PUBLICATION_DATE -> R.string.sorting_publication_date
            LAST_ADDED -> R.string.sorting_last_added
            REVERSE_PUBLICATION_DATE -> R.string.sorting_reverse_publication_date
        }

        /**
         * Chooses which timestamp LAST_ADDED sorts by. READ gives "-last_ping" and BOUGHT gives
         * "-last_update". A null slug, or any slug not listed, gives "-added_at".
         */
        private fun sortingSerializedName(slug: Shelf.Slug?): String = when (slug) {
            Shelf.Slug.ALL,
            Shelf.Slug.WANTS_TO_READ,
            Shelf.Slug.READING,
            Shelf.Slug.READ -> "-last_ping"
            Shelf.Slug.BOUGHT,
            Shelf.Slug.FINISHED_ON_GARVIRA,
            Shelf.Slug.TO_RATE,
            Shelf.Slug.LAST_READ,
            Shelf.Slug.LAST_SEEN,
            Shelf.Slug.REDEEMED,
            Shelf.Slug.UPLOADED,
            Shelf.Slug.SAVED_ARTICLES -> "-last_update"
            else -> "-added_at"
        }
    }

    // --- Fetch Shelves requests

    class FetchShelvesForUser(
        private val userId: String,
        private val offset: Int = 0,
        private val limit: Int = 50
    ) : DragonstoneRequest<List<Shelf>>() {

        /**
         * Pages through the user's shelves, 50 at a time by default.
         */
        override fun buildRequestCall(client: GarviraApiService) = client.fetchUserShelves(userId, offset, limit)

        /**
         * Success carries the offset so the page can be placed in the list. The count batch then
         * covers only the shelf ids returned in this page.
         */
        override fun onSuccess(result: List<Shelf>, headers: Headers) {
            dispatch(Success(userId, result, offset, headers.xGarviraCountRelative))
            dispatch(BatchShelvesCount(userId, result.map { it.id }))
        }

        /**
         * totalCount is nullable and comes from a response header, not from counting the page.
         */
        data class Success(
            val userId: String,
            val shelves: List<Shelf>,
            val offset: Int,
            val totalCount: RelativeCount?
        ) : Action

    }

    /**
     * Same flow as FetchShelvesForUser, but sorted by "-last_modified" with a smaller default
     * page. It has its own Success type, so the two lists arrive as different actions.
     */
    class FetchLastModifiedShelves(
        private val userId: String,
        private val offset: Int = 0,
        private val limit: Int = 10
    ) : DragonstoneRequest<List<Shelf>>() {

        /**
         * The sort here is a fixed literal rather than a SortingShelvesKey read from state.
         */
        override fun buildRequestCall(client: GarviraApiService) =
            client.fetchUserShelves(userId, offset, limit, sortKey = "-last_modified")

        /**
         * Also chains into the count batch, so recently modified shelves get counts too.
         */
        override fun onSuccess(result: List<Shelf>, headers: Headers) {
            dispatch(Success(userId, result, offset, headers.xGarviraCountRelative))
            dispatch(BatchShelvesCount(userId, result.map { it.id }))
        }

        data class Success(
            val userId: String,
            val shelves: List<Shelf>,
            val offset: Int,
            val totalCount: RelativeCount?
        ) : Action

    }

    // Use the batch requests to get the counts of forms in each shelf.

    class BatchShelvesCount(
        private val userId: String,
        private val shelvesIds: List<String>
    ) : DragonstoneRequest<List<BatchResponseItem<Void>>>() {

        /**
         * The body is a JSON array of HEAD entries. It lists one entry per Shelf.Slug value, in
         * declaration order, then one per custom shelf id. With S slugs and ids [a, b], entries 0
         * to S-1 are slug paths, entry S is /shelves/a/forms and entry S+1 is /shelves/b/forms.
         */
        override fun buildRequestCall(client: GarviraApiService): Call<List<BatchResponseItem<Void>>> =
            client.batchVoidItemsPlain(
                RequestBody.create(
                    "application/json".toMediaType(),
                    Gson().toJson(
                        (Shelf.Slug.values().map {
                            // Slug shelves are addressed under the user, custom shelves by their
                            // own id.
                            Batch("HEAD", "/users/$userId/shelves/${it.value}/forms")
                        } + shelvesIds.map {
                            Batch("HEAD", "/shelves/$it/forms")
                        }).toTypedArray()
                    )
                )
            )

        /**
         * Matches results to requests by position, so it depends on the response keeping request
         * order. Slug i takes result[i], and take(result.size) stops a short response from
         * overrunning. For custom shelves, drop(slugs.size) skips the slug part and the index
         * restarts at 0, so result[S] maps to shelvesIds[0]. If the response has S or fewer items,
         * the custom map is empty. Slug counts use the relative count header, while custom counts
         * use the plain value.
         */
        override fun onSuccess(result: List<BatchResponseItem<Void>>, headers: Headers) {
            val slugs = Shelf.Slug.values()
            dispatch(
                ShelvesAction.SetFormsCountForShelves(
                    id = userId,
                    slugShelfCounts = slugs.take(result.size).withIndex().associate {
                        it.value to result[it.index].headers.xGarviraCountRelative
                    }.filterNonNullValues(),
                    countsForCustomShelves = result.drop(slugs.size).take(shelvesIds.size).withIndex().associate {
                        shelvesIds[it.index] to it.value.headers.xGarviraCountValue()
                    }.filterNonNullValues()
                )
            )
        }

    }

    class FetchShelfCount(
        private val id: String,
        private val shelf: Shelf.Slug
    ) : DragonstoneRequest<Void>() {

        /**
         * The Void result means only the response headers are used.
         */
        override fun buildRequestCall(client: GarviraApiService) = client.checkShelfForm(id, shelf.value)

        /**
         * The count is read from headers and dispatched under the given id.
         */
        override fun onSuccess(headers: Headers) {
            dispatch(ShelvesAction.SetFormsCountForAllShelf(id, headers.xGarviraCountValue()))
        }

    }

    class GetShelf(
        private val id: String
    ) : DragonstoneRequest<Shelf>() {

        /**
         * Fetches a single shelf by id.
         */
        override fun buildRequestCall(client: GarviraApiService) = client.getShelf(id)

        /**
         * The fetched shelf goes straight into the store with no follow-up request.
         */
        override fun onSuccess(result: Shelf, headers: Headers) {
            dispatch(ShelvesAction.SetShelf(result))
        }

    }

    class GetShelfForms(
        private val shelfId: String,
        private val limit: Int,
        private val offset: Int
    ) : DragonstoneRequest<List<String>>() {

        /**
         * Sort comes from state keyed by the plain shelfId. It is null when no key is stored, and
         * serializedName gets no slug, so LAST_ADDED sends "-added_at".
         */
        override fun buildRequestCall(client: GarviraApiService) = client.getShelfFormIds(
            shelfId,
            sort = state.shelves.sortingShelfParams[shelfId]?.serializedName(),
            limit = limit,
            offset = offset
        )

        /**
         * Records the page of ids first, then batch-fetches those forms so they can be shown.
         */
        override fun onSuccess(result: List<String>, headers: Headers) {
            dispatch(
                Success(
                    shelfId,
                    offset,
                    result,
                    headers.xGarviraCountRelative
                )
            )
            dispatch(FormsRequests.BatchFetch(result))
        }

        data class Success(
            val shelfId: String,
            val offset: Int,
            val formIds: List<String>,
            val totalCount: RelativeCount?
        ) : Action

    }

    /**
     * A 406 is left unreported because onFailure turns it into a specific user message.
     */
    @RequestAction.Unreported(httpCodes = [406])
    class CreateShelf(
        private val title: String,
        private val privacyValue: PrivacyValue,
        private val silent: Boolean
    ) : DragonstoneRequest<Shelf>(), ReportedAction {

        override fun analyticsEvent(state: AppState) = MetadataAction(name = "Create Shelf")

        /**
         * Only the title is sent at creation; privacy is applied afterwards in onSuccess.
         */
        override fun buildRequestCall(client: GarviraApiService) = client.createShelf(TitleBody(title))

        /**
         * statusCode is null for errors that are not an ApiException, and those get the generic
         * message.
         */
        override fun onFailure(error: Throwable) {
            val statusCode = (error as? ApiException)?.code()
            val errorMessageId = if (statusCode == 406) {
                R.string.user_already_created_shelf_error_msg
            } else {
                R.string.unknown_error_short_message
            }
            dispatch(
                FeedbackAction.ShowToast(
                    getAppContext().getString(
                        errorMessageId
                    )
                )
            )
        }

        /**
         * Once the shelf exists, four steps follow in order. Success adds it, the first 50 form
         * ids are loaded, the chosen privacy is applied, and both shelf lists of the owner are
         * refreshed. Each refresh in turn triggers a count batch.
         */
        override fun onSuccess(result: Shelf, headers: Headers) {

            dispatch(Success(result))
            dispatch(GetShelfForms(result.id, 50, 0))
            dispatch(UpdateShelfPrivacy(shelfId = result.id, privacy = privacyValue))
            dispatch(FetchShelvesForUser(result.user.id))
            dispatch(FetchLastModifiedShelves(result.user.id))

            // silent suppresses only the snackbar. Its action opens the new shelf for its owner.
            if (!silent) {
                dispatch(
                    FeedbackAction.ShowSnackbar(
                        textResId = R.string.new_custom_shelf_msg,
                        onActionClicked = { it.openShelf(result.user.id, shelfId = result.id) },
                        actionTextResId = R.string.see_shelf
                    )
                )
            }
        }

        data class Success(val shelf: Shelf) : Action

    }

    class DeleteShelf(
        val shelfId: String
    ) : DragonstoneRequest<RawResponse>(), ReportedAction {

        /**
         * Recorded for analytics as a ReportedAction; this class defines no success handling of
         * its own.
         */
        override fun analyticsEvent(state: AppState) = MetadataAction(name = "Delete Shelf")

        override fun buildRequestCall(client: GarviraApiService) = client.deleteShelf(shelfId)

    }

    class UpdateShelfName(
        val shelfId: String,
        val name: String
    ) : DragonstoneRequest<Void>() {

        /**
         * Renaming sends only the new title.
         */
        override fun buildRequestCall(client: GarviraApiService) = client.updateShelfTitle(shelfId, TitleBody(name))

        /**
         * The override exists so a Void response with headers only is accepted.
         */
        override fun onSuccess(headers: Headers) {
            // Nothing to do on success.
        }

    }

    /**
     * Exactly one target is expected. If both slug and shelfId are given, slug wins.
     */
    class UpdateShelfPrivacy(
        val shelfId: String? = null,
        val slug: Shelf.Slug? = null,
        val privacy: PrivacyValue
    ) : DragonstoneRequest<RawResponse>(), ReportedAction {

        override fun analyticsEvent(state: AppState) = MetadataAction(
            name = "Set Shelf Privacy",
            metadata = mapOf("privacy" to privacy.privacyAnalyticsName())
        )

        /**
         * For a slug shelf the current signed-in user's id is used, not a passed one. Returns null
         * when no target is set, or when a slug is set but state.auth.id is null.
         */
        override fun buildRequestCall(client: GarviraApiService): Call<RawResponse>? {
            val body = SimplePrivacyBody(privacy)
            return if (slug != null) {
                state.auth.id?.let { client.updateUserShelf(it, slug.value, body) }
            } else if (shelfId != null) {
                client.updateShelfPrivacy(shelfId, body)
            } else null
        }

    }

    class AddFormToCustomShelf(
        val shelfId: String,
        val formId: String,
        val source: StoreItemType,
        private val message: String? = null
    ) : DragonstoneRequest<RawResponse>(), ReportedAction {

        /**
         * Form metadata is added only if the form is already in state. In Map plus, keys from the
         * right side win, so form metadata would override "shelf" or "source" on a clash.
         */
        override fun analyticsEvent(state: AppState) = MetadataAction(
            name = "Add Book to Shelf",
            metadata = mapOf("shelf" to "Custom", "source" to source.label) +
                    (state.forms.objects[formId]?.formMetadata() ?: emptyMap())
        )

        /**
         * Sends a one-element array, so each call adds a single form.
         */
        override fun buildRequestCall(client: GarviraApiService) =
            client.replaceShelfForms(shelfId, arrayOf(formId))

        /**
         * The toast appears only when a message was given.
         */
        override fun onSuccess(result: RawResponse, headers: Headers) {
            message?.let { dispatch(FeedbackAction.ShowToast(it)) }
        }

    }

    class AddFormToSlugShelf(
        val userId: String,
        val formId: String,
        val slug: Shelf.Slug,
        val source: StoreItemType
    ) : DragonstoneRequest<RawResponse>(), ReportedAction {

        override fun analyticsEvent(state: AppState) = MetadataAction(
            name = "Add Book to Shelf",
            metadata = mapOf("shelf" to slug.shelfSlugAnalyticsName(), "source" to source.label) +
                    (state.forms.objects[formId]?.formMetadata() ?: emptyMap())
        )

        /**
         * Targets a user's slug shelf by userId and slug value, rather than a shelf id.
         */
        override fun buildRequestCall(client: GarviraApiService) =
            client.replaceUserShelfForms(userId, slug.value, arrayOf(formId))

    }

    class RemoveFormFromCustomShelf(
        val shelfId: String,
        val formId: String,
        private val reportAnalyticsEvent: Boolean = true
    ) : DragonstoneRequest<RawResponse>(), ReportedAction {

        /**
         * With reportAnalyticsEvent false, no event is sent. RemoveFormFromAllShelves uses this so
         * a bulk removal reports one event instead of one per shelf.
         */
        override fun analyticsEvent(state: AppState): AnalyticsEvent? =
            if (!reportAnalyticsEvent) null
            else MetadataAction(
                name = "Remove Book from Shelf",
                metadata = mapOf("shelf" to "Custom") + (state.forms.objects[formId]?.formMetadata() ?: emptyMap())
            )

        override fun buildRequestCall(client: GarviraApiService) =
            client.removeShelfForms(shelfId, arrayOf(formId))

    }

    class RemoveFormFromSlugShelf(
        val userId: String,
        val slug: Shelf.Slug,
        val formId: String,
        private val reportAnalyticsEvent: Boolean = true
    ) : DragonstoneRequest<RawResponse>(), ReportedAction {

        /**
         * Same suppression rule as RemoveFormFromCustomShelf, labelled by slug.
         */
        override fun analyticsEvent(state: AppState): AnalyticsEvent? =
            if (!reportAnalyticsEvent) null
            else MetadataAction(
                name = "Remove Book from Shelf",
                metadata = mapOf("shelf" to slug.shelfSlugAnalyticsName()) +
                        (state.forms.objects[formId]?.formMetadata() ?: emptyMap())
            )

        override fun buildRequestCall(client: GarviraApiService) =
            client.removeUserShelfForms(userId, slug.value, arrayOf(formId))

    }

    /**
     * Subclasses choose the result element type and how ids and sources are pulled from it.
     * Success dispatch and the follow-up form fetch are shared here.
     */
    abstract class FetchSlugShelfFormsRequest<T>(
        protected val userId: String,
        protected val slug: Shelf.Slug,
        protected val offset: Int
    ) : DragonstoneRequest<List<T>>() {

        /**
         * build picks the subclass matching slug.auto. Constructing the wrong subclass directly
         * fails the require in its init.
         */
        companion object {

            // Auto shelves return form results with their sources, the others plain form ids.
            fun build(userId: String, slug: Shelf.Slug, offset: Int = 0, limit: Int = 50): FetchSlugShelfFormsRequest<*> =
                if (slug.auto) FetchAutoShelfForms(userId, slug, offset, limit)
                else FetchDefaultShelfForms(userId, slug, offset, limit)
        }

        protected abstract fun mapFormIds(result: List<T>): List<String>

        protected abstract fun mapFormSources(result: List<T>): Map<String, List<FormSource>>?

        @CallSuper
        override fun onSuccess(result: List<T>, headers: Headers) {
            // Ids are computed once and reused for both the Success action and the batch fetch.
            val formIds = mapFormIds(result)
            dispatch(
                Success(
                    userId = userId,
                    slug = slug,
                    formsIds = formIds,
                    formSources = mapFormSources(result),
                    offset = offset,
                    totalCount = headers.xGarviraCountRelative,
                    privacyValue = headers.xGarviraPrivacyValue()
                )
            )
            dispatch(FormsRequests.BatchFetch(formIds))
        }

        /**
         * formSources is null for non-auto shelves. privacyValue comes from a response header
         * rather than the body.
         */
        data class Success(
            val userId: String,
            val slug: Shelf.Slug,
            val formsIds: List<String>,
            val formSources: Map<String, List<FormSource>>?,
            val offset: Int,
            val totalCount: RelativeCount?,
            val privacyValue: PrivacyValue?
        ) : Action

    }

    class FetchDefaultShelfForms(
        userId: String,
        slug: Shelf.Slug,
        offset: Int,
        private val limit: Int
    ) : FetchSlugShelfFormsRequest<String>(userId, slug, offset) {

        init {
            // Throws IllegalArgumentException for auto slugs, which must use FetchAutoShelfForms.
            require(!slug.auto)
        }

        /**
         * The state key concatenates userId with the slug, so it does not collide with the plain
         * shelfId keys used by GetShelfForms. Passing the slug lets LAST_ADDED pick the per-slug
         * timestamp.
         */
        override fun buildRequestCall(client: GarviraApiService) = client.getUserShelfFormIds(
            userId,
            slug.value,
            sort = state.shelves.sortingShelfParams[userId + slug]?.serializedName(slug),
            offset = offset,
            limit = limit
        )

        /**
         * The result is already a list of ids.
         */
        override fun mapFormIds(result: List<String>): List<String> = result

        /**
         * Plain id lists carry no source data.
         */
        override fun mapFormSources(result: List<String>): Map<String, List<FormSource>>? = null

    }

    class FetchAutoShelfForms(
        userId: String,
        slug: Shelf.Slug,
        offset: Int,
        private val limit: Int
    ) : FetchSlugShelfFormsRequest<FormResult>(userId, slug, offset) {

        init {
            // Throws IllegalArgumentException for non-auto slugs.
            require(slug.auto)
        }

        override fun buildRequestCall(client: GarviraApiService) = client.getUserShelfFormResults(
            userId,
            slug.value,
            sort = state.shelves.sortingShelfParams[userId + slug]?.serializedName(slug),
            offset = offset,
            limit = limit
        )

        /**
         * Each FormResult contributes its form id, in response order.
         */
        override fun mapFormIds(result: List<FormResult>): List<String> = result.map { it.form }

        /**
         * Sources are keyed by form id. If a form id repeats, associate keeps the last entry.
         */
        override fun mapFormSources(result: List<FormResult>): Map<String, List<FormSource>>? =
            result.associate { it.form to it.sources }.filterNonNullValues()

    }

    class RemoveFormFromAllShelves(
        val userId: String,
        val formId: String
    ) : AsyncAction<Any>(), ReportedAction {

        /**
         * One event labelled with the ALL slug stands for the whole removal; the per-shelf
         * requests send none.
         */
        override fun analyticsEvent(state: AppState) = MetadataAction(
            name = "Remove Book from Shelf",
            metadata = mapOf("shelf" to Shelf.Slug.ALL.shelfSlugAnalyticsName()) +
                    (state.forms.objects[formId]?.formMetadata() ?: emptyMap())
        )

        /**
         * Only acts on the signed-in user's own shelves. For another user's id it returns success
         * without dispatching anything.
         */
        override suspend fun run(dispatch: (Action) -> Unit, state: AppState): AsyncAction.Result<Any> {
            val isCurrentUserShelf = userId == state.auth.id

            if (isCurrentUserShelf) {
                // With no known sources for the form, there is nothing to remove, and the result
                // is still success.
                val shelfSources = state.forms.userFormSources[formId] ?: return AsyncAction.Result.success(Unit)

                // Each source becomes one removal request. Custom shelves use their id, while
                // SemiShelf and Status both remove from a slug shelf. Unknown sources are skipped
                // via return@forEach.
                shelfSources.forEach {
                    val request = when (it) {
                        is FormSource.Shelf -> RemoveFormFromCustomShelf(
                            shelfId = it.shelfId,
                            formId = formId,
                            reportAnalyticsEvent = false
                        )
                        is FormSource.SemiShelf -> RemoveFormFromSlugShelf(
                            userId = userId,
                            slug = it.shelfSlug,
                            formId = formId,
                            reportAnalyticsEvent = false
                        )
                        is FormSource.Status -> RemoveFormFromSlugShelf(
                            userId = userId,
                            slug = it.shelfSlug,
                            formId = formId,
                            reportAnalyticsEvent = false
                        )
                        is FormSource.Unknown -> return@forEach
                    }
                    // Requests are dispatched without waiting for them to finish.
                    dispatch(request)
                }
            }
            // Success is returned regardless of how the dispatched removals turn out.
            return AsyncAction.Result.success(Unit)
        }

    }

}
