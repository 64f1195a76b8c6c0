/*
 * Defines the reading-group network requests as nested subclasses of DragonstoneRequest. Each one
 * builds a Retrofit call from GarviraApiService in buildRequestCall, then turns the response into
 * store actions, toasts or follow-up requests in onSuccess or onFailure. The batch variants
 * serialize a list of Batch sub-requests with Gson into one JSON body, and the results come back
 * as a list of BatchResponseItem. The paged fetches pass offset and limit, and they forward the
 * total count read from the response headers by xGarviraCountValue together with the page. Classes
 * that implement ReportedAction also build an analytics MetadataAction from the current AppState.
 */
package com.garvira.android.flux.requests

import com.garvira.android.extensions.getAppContext
import com.garvira.android.extensions.xGarviraCountValue
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.actions.GroupsActions
import com.garvira.android.flux.actions.ReportedAction
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.ContributionBoard
import com.garvira.android.models.Group
import com.garvira.android.models.NestedUser
import com.garvira.android.models.PagesReadBoard
import com.garvira.android.models.Request
import com.garvira.android.models.User
import com.garvira.android.network.models.Batch
import com.garvira.android.network.models.BatchResponseItem
import com.garvira.android.network.models.HTTPUser
import com.garvira.android.network.models.NameBody
import com.garvira.android.network.models.RawResponse
import com.garvira.android.network.models.RequestBodyBuilder
import com.garvira.android.network.models.UserIdsBody
import analytics.Action as AnalyticsAction
import analytics.formMetadata
import app.network.ApiException
import app.network.GarviraApiService
import com.google.gson.Gson
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import org.rekotlin.Action
import com.garvira.android.R
import retrofit2.Call

/**
 * Holds no state or members of its own; it only groups the request classes under one name.
 */
class GroupsRequests {

    class BatchFetchMembersCount(private val groupsIds: List<String>) :
            DragonstoneRequest<List<BatchResponseItem<Void>>>() {

        // One HEAD request per group; the member count is read from each response's headers.
        override fun buildRequestCall(client: GarviraApiService): Call<List<BatchResponseItem<Void>>>? {
            // An empty id list yields a null call instead of a batch with no entries.
            if (groupsIds.isEmpty()) return null
            // Each group id becomes its own HEAD entry, so the batch response has one item per id.
            val requests = groupsIds.map { Batch("HEAD", "/reading-groups/$it/users") }
            val serializedRequests = Gson().toJson(requests)
            val body = RequestBody.create("application/json".toMediaTypeOrNull(), serializedRequests)
            return client.batchVoidItems(body)
        }

        override fun onSuccess(result: List<BatchResponseItem<Void>>, headers: Headers) {
            // Pairs result item i with groupsIds[i], so it relies on the batch answering in
            // request order; for ids ["a","b"] whose items carry counts 3 and 7 this gives {"a":
            // 3, "b": 7}, and if an id is repeated, toMap keeps the last pair.
            val countsByGroup = result.mapIndexed { i: Int, void: BatchResponseItem<Void> ->
                val groupId = groupsIds[i]
                val count = void.headers.xGarviraCountValue()
                groupId to count
            }.toMap()
            dispatch(GroupsActions.SetBatchGroupMembersCount(countsByGroup))
        }
    }

    class BatchFetch(private val ids: List<String>) : DragonstoneRequest<List<BatchResponseItem<Group>>>() {

        override fun buildRequestCall(client: GarviraApiService): Call<List<BatchResponseItem<Group>>>? {
            // An empty id list gives a null call, just as in BatchFetchMembersCount.
            if (ids.isEmpty()) return null
            val requests = ids.map { Batch("GET", "/reading-groups/$it") }
            val serializedRequests = Gson().toJson(requests)
            val body = RequestBody.create("application/json".toMediaTypeOrNull(), serializedRequests)
            return client.batchGroups(body)
        }

        override fun onSuccess(result: List<BatchResponseItem<Group>>, headers: Headers) {
            // Items whose body is null are dropped, so any group whose sub-request returned no
            // body is missing from SetBatch.
            dispatch(GroupsActions.SetBatch(result.mapNotNull { it.body }))
        }
    }

    /**
     * Fetches one page of pending join requests; offset 50 with limit 50 asks for the second page
     * of fifty.
     */
    class FetchRequestsToJoin(
            private val groupId: String,
            private val offset: Int = 0,
            private val limit: Int = 50) : DragonstoneRequest<List<Request>>() {

        override fun buildRequestCall(client: GarviraApiService): Call<List<Request>> =
                client.getGroupRequests(groupId, offset, limit)

        override fun onSuccess(result: List<Request>, headers: Headers) {
            // The header count is the total across all pages. It is sent with the offset so the
            // page can be placed within that total.
            dispatch(GroupsActions.SetRequestsToJoin(groupId, result, headers.xGarviraCountValue(), offset))
        }
    }

    class FetchInvitations(
            private val groupId: String,
            private val offset: Int = 0,
            private val limit: Int = 50) : DragonstoneRequest<List<Request>>() {

        override fun buildRequestCall(client: GarviraApiService): Call<List<Request>> =
                client.getGroupInvitations(groupId, offset, limit)

        override fun onSuccess(result: List<Request>, headers: Headers) {
            // Same paging contract as FetchRequestsToJoin: page, total count from headers and
            // offset.
            dispatch(GroupsActions.SetGroupInvitations(groupId, result, headers.xGarviraCountValue(), offset))
        }
    }

    class FetchPagesReadLeaderBoard(private val groupId: String) : DragonstoneRequest<List<PagesReadBoard>>() {

        override fun buildRequestCall(client: GarviraApiService): Call<List<PagesReadBoard>> =
                client.getPagesReadLeaderboard(groupId)

        override fun onSuccess(result: List<PagesReadBoard>, headers: Headers) {
            // The base handling runs before this class dispatches its own actions.
            super.onSuccess(result, headers)
            // Asks for every user listed on the board before Success is dispatched, so names and
            // avatars can be loaded for the leaderboard rows.
            dispatch(UserRequests.BatchFetch(result.map { it.userId }))
            dispatch(Success(groupId, result))
        }

        /**
         * Action that carries the board rows together with the group they belong to.
         */
        data class Success(val groupId: String, val boards: List<PagesReadBoard>) : Action
    }

    class FetchContributionLeaderBoard(private val groupId: String) : DragonstoneRequest<List<ContributionBoard>>() {

        override fun buildRequestCall(client: GarviraApiService): Call<List<ContributionBoard>> =
                client.getContributionLeaderboard(groupId)

        override fun onSuccess(result: List<ContributionBoard>, headers: Headers) {
            super.onSuccess(result, headers)
            // Same sequence as the pages-read board: batch-fetch the listed users, then dispatch
            // Success.
            dispatch(UserRequests.BatchFetch(result.map { it.userId }))
            dispatch(Success(groupId, result))
        }

        data class Success(val groupId: String, val boards: List<ContributionBoard>) : Action
    }

    /**
     * Loads one group. When fetchForms is true, it also loads the forms the group references.
     */
    class Fetch(private val id: String, private val fetchForms: Boolean = false) : DragonstoneRequest<Group>() {
        override fun buildRequestCall(client: GarviraApiService): Call<Group> = client.getReadingGroup(id)

        override fun onSuccess(result: Group, headers: Headers) {
            dispatch(GroupsActions.SetGroup(id, result))
            // Forms are fetched only when the flag is set and the group's forms list is not null.
            if (fetchForms) result.forms?.let { dispatch(FormsRequests.BatchFetch(it)) }
        }
    }

    class FetchMembersCount(private val id: String) : DragonstoneRequest<Void>() {
        /**
         * The call has a Void body, so the member count comes only from the response headers.
         */
        override fun buildRequestCall(client: GarviraApiService): Call<Void> = client.checkReadingGroupUsers(id)

        /**
         * Overrides the headers-only success callback, because there is no body to receive.
         */
        override fun onSuccess(headers: Headers) {
            dispatch(GroupsActions.SetGroupMembersCount(id, headers.xGarviraCountValue()))
        }
    }

    class FetchMembers(private val groupId: String,
                       private val offset: Int = 0,
                       private val limit: Int = 50) : DragonstoneRequest<List<NestedUser>>() {

        override fun buildRequestCall(client: GarviraApiService): Call<List<NestedUser>> =
                client.getGroupUsers(groupId, offset, limit)

        override fun onSuccess(result: List<NestedUser>, headers: Headers) {
            // Same paging contract as the other list fetches, this time for the group's users.
            dispatch(GroupsActions.SetGroupMembers(groupId, result, headers.xGarviraCountValue(), offset))
        }
    }

    class SendInvitations(private val id: String, private val usersIds: List<String>)
        : DragonstoneRequest<RawResponse>(), ReportedAction {

        override fun analyticsEvent(state: AppState) = AnalyticsAction.MetadataAction(name = "Invite to Reading Group")

        override fun buildRequestCall(client: GarviraApiService): Call<RawResponse> {
            // All user ids go out in a single body, so one call invites the whole list.
            return client.addGroupUsers(id, UserIdsBody(usersIds))
        }

        override fun onSuccess(result: RawResponse, headers: Headers) {
            // The only success effect is a toast; no group state is updated here.
            val message = getAppContext().getString(R.string.reading_group_invitation_sent)
            dispatch(FeedbackAction.ShowToast(message))
        }
    }

    /**
     * Generic single-field update of a group.
     */
    class UpdateGroup<T>(val groupId: String, val field: String, val value: T) : DragonstoneRequest<RawResponse>() {
        override fun buildRequestCall(client: GarviraApiService): Call<RawResponse> {
            // The body holds one entry keyed by field; for example field "name" with value "Book
            // Club" gives a JSON object whose only key is "name".
            val body = RequestBodyBuilder()
                    .put(field, value)
                    .toJsonObject()
            return client.updateReadingGroup(groupId, body)
        }
    }

    class CreateGroup(val name: String) : DragonstoneRequest<Group>(), ReportedAction {

        override fun analyticsEvent(state: AppState) =
                AnalyticsAction.MetadataAction(name = "Create Reading Group")

        override fun buildRequestCall(client: GarviraApiService): Call<Group> {
            return client.createReadingGroup(NameBody(name))
        }

        override fun onFailure(error: Throwable) {
            // A non-ApiException error gives a null code and falls to the generic message. Only
            // HTTP 406 is shown as the group name already existing.
            val stringId = when ((error as? ApiException)?.code()) {
                406 -> R.string.reading_group_name_already_exists
                else -> R.string.error_message
            }
            dispatch(FeedbackAction.ShowToast(getAppContext().getString(stringId)))
        }

        override fun onSuccess(result: Group, headers: Headers) {
            // The new group is added under the logged-in user's id. If state.auth.id is null,
            // nothing is dispatched.
            state.auth.id?.let {
                dispatch(GroupsActions.AddGroup(it, result))
            }
        }
    }

    class AddBookToReadingGroup(private val groupId: String, val formId: String) : DragonstoneRequest<RawResponse>(),
            ReportedAction {

        override fun analyticsEvent(state: AppState): AnalyticsAction.MetadataAction {
            // Metadata comes from the forms cache. If the form is not loaded, the event is sent
            // without metadata.
            val form = state.forms.objects[formId]
            return AnalyticsAction.MetadataAction(name = "Add Book to Reading Group",
                    metadata = form?.formMetadata())
        }

        override fun buildRequestCall(client: GarviraApiService): Call<RawResponse> {
            // Uses the replace-form endpoint to attach the form to the group.
            return client.replaceReadingGroupForm(groupId, formId)
        }

        override fun onSuccess(result: RawResponse, headers: Headers) {
            val message = getAppContext().getString(R.string.add_book_to_group_success)
            dispatch(FeedbackAction.ShowToast(message))
            // The toast comes first, then Success so the store can record the form on the group.
            dispatch(Success(groupId, formId))
        }

        data class Success(val groupId: String, val formId: String) : Action
    }

    class RemoveBookFromReadingGroup(private val groupId: String, private val formId: String)
        : DragonstoneRequest<RawResponse>(), ReportedAction {

        /**
         * Action dispatched after the form is removed from the group.
         */
        data class Success(val groupId: String, val formId: String) : Action

        override fun analyticsEvent(state: AppState): AnalyticsAction.MetadataAction {
            val form = state.forms.objects[formId]
            return AnalyticsAction.MetadataAction(name = "Remove Book from Reading Group",
                    metadata = form?.formMetadata())
        }

        override fun buildRequestCall(client: GarviraApiService): Call<RawResponse> {
            return client.removeReadingGroupForm(groupId, formId)
        }

        override fun onFailure(error: Throwable) {
            // The base failure handling runs before the generic error toast is shown.
            super.onFailure(error)
            dispatch(FeedbackAction.ShowToast(getAppContext().getString(R.string.error_message)))
        }

        override fun onSuccess(result: RawResponse, headers: Headers) {
            val message = getAppContext().getString(R.string.remove_book_from_group_success)
            dispatch(FeedbackAction.ShowToast(message))
            // Same order as adding: toast, then Success with the group and form ids.
            dispatch(Success(groupId, formId))
        }
    }

    class DeleteGroupRequest(val userId: String, val token: String, val groupId: String)
        : DragonstoneRequest<RawResponse>(), ReportedAction {
        /**
         * Declining removes the invitation by token through deleteInvitation.
         */
        override fun analyticsEvent(state: AppState) = AnalyticsAction.MetadataAction(name = "Decline Reading Group Invitation")

        /**
         * deleteInvitation is also used by the revoke, decline and remove-pending requests; only
         * their analytics names differ.
         */
        override fun buildRequestCall(client: GarviraApiService) = client.deleteInvitation(token)
    }

    class RevokeRequestToJoinReadingGroup(val groupId: String, val token: String)
        : DragonstoneRequest<RawResponse>(), ReportedAction {
        override fun analyticsEvent(state: AppState) = AnalyticsAction.MetadataAction(name = "Cancel Reading Group Access Request")

        override fun buildRequestCall(client: GarviraApiService): Call<RawResponse> {
            // The request to join is cancelled by deleting its token.
            return client.deleteInvitation(token)
        }
    }

    class SendRequestToJoinReadingGroup(val groupId: String) : DragonstoneRequest<HTTPUser.RequestToken>(), ReportedAction {
        override fun analyticsEvent(state: AppState) = AnalyticsAction.MetadataAction(name = "Request Reading Group Access")

        override fun buildRequestCall(client: GarviraApiService): Call<HTTPUser.RequestToken>? {
            // Joining needs the logged-in user's id.
            val userId = state.auth.id
            return if (userId != null) client.joinReadingGroup(groupId = groupId, userId = userId)
            else {
                // When no one is logged in, this request is handed to RequestLogin and a null call
                // is returned.
                dispatch(AuthActions.RequestLogin(this))
                null
            }
        }

        override fun onSuccess(result: HTTPUser.RequestToken, headers: Headers) {
            // The returned token is stored for the group, which lets the request be revoked later.
            dispatch(GroupsActions.SetGroupRequest(groupId, result))
        }
    }

    class AcceptGroupRequest(val user: User, val token: String, val groupId: String) : DragonstoneRequest<RawResponse>(), ReportedAction {

        override fun analyticsEvent(state: AppState) = AnalyticsAction.MetadataAction(name = "Accept Reading Group Access Request")

        override fun buildRequestCall(client: GarviraApiService): Call<RawResponse> {
            // The same accept endpoint serves join requests and invitations; only the token
            // decides which one is accepted.
            return client.acceptInvitation(token)
        }

        /**
         * Overrides the headers-only success callback. The only effect is a confirmation toast.
         */
        override fun onSuccess(headers: Headers) {
            val message = getAppContext().getString(R.string.reading_group_request_confirmed)
            dispatch(FeedbackAction.ShowToast(message))
        }
    }

    class AcceptGroupInvitation(val userId: String,
                                val token: String,
                                val readingGroup: Group) : DragonstoneRequest<RawResponse>(), ReportedAction {

        override fun analyticsEvent(state: AppState) = AnalyticsAction.MetadataAction(name = "Accept Reading Group Invitation")

        override fun buildRequestCall(client: GarviraApiService): Call<RawResponse> {
            return client.acceptInvitation(token)
        }

        /**
         * Same endpoint as AcceptGroupRequest, with a different toast text and analytics name.
         */
        override fun onSuccess(headers: Headers) {
            val message = getAppContext().getString(R.string.reading_group_invitation_confirmed)
            dispatch(FeedbackAction.ShowToast(message))
        }
    }

    class DeclineGroupRequest(val token: String, val groupId: String, private val requestType: Request.Type) : DragonstoneRequest<RawResponse>(), ReportedAction {

        override fun analyticsEvent(state: AppState): AnalyticsAction.MetadataAction {
            // The event name depends on requestType. Any type other than invitation or request
            // gets an empty name.
            val name = when (requestType) {
                Request.Type.GROUP_INVITATION -> "Decline Reading Group Invitation"
                Request.Type.GROUP_REQUEST -> "Decline Reading Group Access Request"
                else -> ""
            }

            return AnalyticsAction.MetadataAction(name = name)
        }

        override fun buildRequestCall(client: GarviraApiService): Call<RawResponse> {
            return client.deleteInvitation(token)
        }
    }

    class RemovePendingInvitation(val token: String, val groupId: String)
        : DragonstoneRequest<RawResponse>(), ReportedAction {

        override fun analyticsEvent(state: AppState): AnalyticsAction.MetadataAction {
            // The invitations are checked before the requests, so a token found in both is
            // reported as an invitation. A token found in neither gets an empty name.
            val name = when {
                state.groups.invitations[groupId]?.any { it.token == token } == true -> "Cancel Reading Group Invitation"
                state.groups.requests[groupId]?.any { it.token == token } == true -> "Cancel Reading Group Access Request"
                else -> ""
            }

            return AnalyticsAction.MetadataAction(name = name)
        }

        /**
         * The pending entry is removed by its token, whichever list it came from.
         */
        override fun buildRequestCall(client: GarviraApiService) = client.deleteInvitation(token)
    }

    class RemoveMember(val userId: String, val groupId: String) : DragonstoneRequest<RawResponse>(), ReportedAction {
        override fun analyticsEvent(state: AppState) = AnalyticsAction.MetadataAction(name = "Remove Reading Group Member")

        /**
         * The member is removed by group id and user id, with no follow-up dispatch here.
         */
        override fun buildRequestCall(client: GarviraApiService) = client.removeGroupUser(groupId, userId)
    }
}
