/*
 * Defines the user-related network requests for a rekotlin store. Each nested class builds one API
 * call from its constructor arguments. On success it dispatches actions that carry the response
 * into state, and it often dispatches further requests for schools, forms, authors or follows.
 * List reads usually pass counts, relative counts or privacy values parsed from the response
 * headers along with the body. Batch requests pack several GET sub-requests into one JSON body and
 * pair the replies back up by position. Some classes also supply an analytics event through
 * ReportedAction, and a few return no call when the input is empty or state lacks what is needed.
 */
package com.garvira.android.flux.requests

import analytics.Action as AnalyticsEvent
import app.network.ApiException
import app.network.GarviraApiService as ApiService
import com.garvira.android.extensions.isTransientNetworkError
import com.garvira.android.extensions.relativeCountFromHeaders
import com.garvira.android.extensions.countFromHeaders
import com.garvira.android.extensions.privacyFromHeaders
import com.garvira.android.flux.actions.AuthorActions
import com.garvira.android.flux.actions.ReportedAction
import com.garvira.android.flux.actions.UsersActions
import com.garvira.android.flux.requests.RequestAction.Unreported
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AuthorStats
import com.garvira.android.models.Course
import com.garvira.android.models.GrantableCourse
import com.garvira.android.models.Group
import com.garvira.android.models.NestedUser
import com.garvira.android.models.PaymentIntentResponse
import com.garvira.android.models.PrivacyContainer
import com.garvira.android.models.PrivacyValue
import com.garvira.android.models.Profile
import com.garvira.android.models.PurchaseItem
import com.garvira.android.models.ReadingCategoryPreferences
import com.garvira.android.models.ReadingHourPreferences
import com.garvira.android.models.ReadingObjectives
import com.garvira.android.models.ReadingStatistics
import com.garvira.android.models.RelativeCount
import com.garvira.android.models.Request
import com.garvira.android.models.Review
import com.garvira.android.models.School
import com.garvira.android.models.User
import com.garvira.android.models.UserName
import com.garvira.android.network.models.Batch
import com.garvira.android.network.models.BatchResponseItem
import com.garvira.android.network.models.HTTPUser
import com.garvira.android.network.models.PrivacyValueBody
import com.garvira.android.network.models.RawResponse
import com.garvira.android.network.models.RequestBodyBuilder
import app.core.AppConfig
import retrofit2.Call
import org.rekotlin.Action
import com.google.gson.Gson
import okhttp3.RequestBody
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import java.util.Calendar
import java.util.concurrent.CancellationException

/**
 * Holds no state of its own and serves only as a namespace for the request classes.
 */
object UserRequests {
    class Fetch(private val id: String) : DragonstoneRequest<User>() {
        override fun buildRequestCall(client: ApiService): Call<User> = client.getUser(id)

        /**
         * The user is stored first, and then the schools are fetched with FetchSchools' defaults
         * (offset 0, limit 100, libraries on). That request uses the id from the response, not the
         * id that was asked for.
         */
        override fun onSuccess(result: User, headers: Headers) {
            dispatch(UsersActions.SetUser(result))
            dispatch(FetchSchools(result.id))
        }
    }

    class BatchFetch(private val ids: List<String>) : DragonstoneRequest<List<BatchResponseItem<User>>>() {
        /**
         * An empty id list returns null instead of building a call. Otherwise every id becomes one
         * GET /users/<id> sub-request, and the whole list goes out as a single JSON array in one
         * batch call.
         */
        override fun buildRequestCall(client: ApiService): Call<List<BatchResponseItem<User>>>? =
            if (ids.isEmpty()) {
                null
            } else {
                val requests = ids.map { Batch("GET", "/users/$it") }
                val body = RequestBody.create("application/json".toMediaTypeOrNull(), Gson().toJson(requests))
                client.batchUsers(body)
            }

        /**
         * Items whose body is null are dropped, so SetBatch can hold fewer users than ids were
         * asked for. For example, ids [a, b, c] where b comes back without a body give SetBatch
         * two users.
         */
        override fun onSuccess(result: List<BatchResponseItem<User>>, headers: Headers) {
            dispatch(
                UsersActions.SetBatch(result.mapNotNull { it.body })
            )
        }
    }

    /**
     * The 404 listed here is the same status that onFailure reads as "username not taken".
     */
    @Unreported(404)
    class Lookup(
        val username: String
    ) : DragonstoneRequest<Void>() {
        data class Result(
            val username: String,
            val exists: Boolean
        ) : Action

        override fun buildRequestCall(client: ApiService) = client.checkUsername(username)

        /**
         * Only an ApiException with code 404 dispatches exists = false. Any other failure, such as
         * a network error or a 500, dispatches no Result at all, so the username's state stays as
         * it was.
         */
        override fun onFailure(error: Throwable) {
            if (error is ApiException && error.code() == 404) {
                dispatch(Result(username, false))
            }
        }

        /**
         * Any successful response, with or without a body, means the username exists. Only the
         * headers are available here.
         */
        override fun onSuccess(headers: Headers) {
            dispatch(Result(username, true))
        }
    }

    class FetchProfile(private val id: String) : DragonstoneRequest<Profile>() {
        override fun buildRequestCall(client: ApiService): Call<Profile> = client.getUserProfile(id)

        /**
         * The profile is stored under the requested id. The pinned forms are then batch-fetched
         * only when the profile has any, since a null pinnedForms skips that step.
         */
        override fun onSuccess(result: Profile, headers: Headers) {
            dispatch(UsersActions.SetProfile(id, result))
            result.pinnedForms?.let {
                dispatch(FormsRequests.BatchFetch(it.value))
            }
        }
    }

    class UpdateProfile<T>(
        val id: String,
        val name: String,
        val value: PrivacyContainer<T>?
    ) : DragonstoneRequest<RawResponse>() {
        /**
         * The body holds one key, name, mapped to the given container, so each request changes a
         * single profile field. The success handler dispatches nothing, so state is not updated
         * from the response.
         */
        override fun buildRequestCall(client: ApiService): Call<RawResponse> {
            val body = RequestBodyBuilder()
                .put(name, value)
                .toJsonObject()

            return client.updateUserProfile(id, body)
        }

        override fun onSuccess(headers: Headers) {}
    }

    @Unreported(403)
    class FetchFriends(private val id: String, private val offset: Int, private val limit: Int) : DragonstoneRequest<List<NestedUser>>() {
        /**
         * The argument order here is offset then limit, while getClassmates and getUserReviews
         * take limit then offset.
         */
        override fun buildRequestCall(client: ApiService): Call<List<NestedUser>> = client.getFriends(id, offset, limit)

        /**
         * Along with the page of users, the total count and the privacy value are both read from
         * the response headers.
         */
        override fun onSuccess(result: List<NestedUser>, headers: Headers) {
            dispatch(UsersActions.SetFriends(id, result, countFromHeaders(headers), privacyFromHeaders(headers)))
        }
    }

    @Unreported(403)
    class FetchFollowersCount(private val id: String) : DragonstoneRequest<Void>() {
        override fun buildRequestCall(client: ApiService): Call<Void> = client.checkFollowers(id)

        /**
         * The response carries no body, so the followers count comes only from the headers.
         */
        override fun onSuccess(headers: Headers) {
            dispatch(UsersActions.SetFollowersCount(id, countFromHeaders(headers)))
        }
    }

    class FetchFriendsPrivacy(private val id: String) : DragonstoneRequest<Void>() {
        override fun buildRequestCall(client: ApiService): Call<Void> = client.checkFollowers(id)

        /**
         * Only the privacy value is read from the headers of this call, and no count is taken.
         */
        override fun onSuccess(headers: Headers) {
            dispatch(UsersActions.SetFriendsPrivacy(id, privacyFromHeaders(headers)))
        }
    }

    class FetchFollowingPrivacy(private val id: String) : DragonstoneRequest<Void>() {
        override fun buildRequestCall(client: ApiService): Call<Void> = client.checkFollowing(id)

        override fun onSuccess(headers: Headers) {
            dispatch(UsersActions.SetFollowingPrivacy(id, privacyFromHeaders(headers)))
        }
    }

    class FetchFollowers(private val id: String, private val offset: Int, private val limit: Int) : DragonstoneRequest<List<NestedUser>>() {
        override fun buildRequestCall(client: ApiService): Call<List<NestedUser>> = client.getFollowers(id, offset, limit)

        /**
         * Unlike FetchFriends and FetchFollowing, this passes no privacy value, only the header
         * count.
         */
        override fun onSuccess(result: List<NestedUser>, headers: Headers) {
            dispatch(UsersActions.SetFollowers(id, result, countFromHeaders(headers)))
        }
    }

    class FetchFollowing(private val id: String, private val offset: Int, private val limit: Int) : DragonstoneRequest<List<NestedUser>>() {
        override fun buildRequestCall(client: ApiService): Call<List<NestedUser>> = client.getFollowing(id, offset, limit)

        override fun onSuccess(result: List<NestedUser>, headers: Headers) {
            dispatch(UsersActions.SetFollowing(id, result, countFromHeaders(headers), privacyFromHeaders(headers)))
        }
    }

    class FetchFriendsRequests(private val id: String) : DragonstoneRequest<List<Request>>() {
        override fun buildRequestCall(client: ApiService): Call<List<Request>> = client.getFriendRequests(id)

        override fun onSuccess(result: List<Request>, headers: Headers) {
            dispatch(UsersActions.SetFriendsRequests(id, result, countFromHeaders(headers)))
        }
    }

    class PostFriendRequest(
        val id: String,
        val friendId: String
    ) : DragonstoneRequest<RawResponse>(), ReportedAction {
        /**
         * Each social-graph request below names its analytics event with a fixed string and does
         * not read the state.
         */
        override fun analyticsEvent(state: AppState) = AnalyticsEvent.MetadataAction("Add Friend")

        override fun buildRequestCall(client: ApiService): Call<RawResponse> = client.addFriend(id, friendId)

        /**
         * Sending a friend request also makes the user follow the friend. That chained request has
         * its own call and its own analytics event.
         */
        override fun onSuccess(result: RawResponse, headers: Headers) {
            dispatch(PostFollow(id, friendId))
        }
    }

    class DeleteFriendRequest(
        val id: String,
        val friendId: String,
        val token: String
    ) : DragonstoneRequest<RawResponse>(), ReportedAction {
        override fun analyticsEvent(state: AppState) = AnalyticsEvent.MetadataAction("Cancel Friend Request")

        /**
         * Only the invitation token reaches the API. The id and friendId are carried but not sent.
         */
        override fun buildRequestCall(client: ApiService): Call<RawResponse> = client.deleteInvitation(token)

        override fun onSuccess(result: RawResponse, headers: Headers) {}
    }

    class DeleteFriend(
        val id: String,
        val friendId: String
    ) : DragonstoneRequest<RawResponse>(), ReportedAction {
        override fun analyticsEvent(state: AppState) = AnalyticsEvent.MetadataAction("Remove Friend")

        override fun buildRequestCall(client: ApiService): Call<RawResponse> = client.deleteFriend(id, friendId)

        /**
         * Removing a friend also unfollows them, mirroring PostFriendRequest, which follows on
         * add.
         */
        override fun onSuccess(result: RawResponse, headers: Headers) {
            dispatch(DeleteFollow(id, friendId))
        }
    }

    class PostFollow(
        val id: String,
        val friendId: String
    ) : DragonstoneRequest<RawResponse>(), ReportedAction {
        override fun analyticsEvent(state: AppState) = AnalyticsEvent.MetadataAction("Follow User")

        override fun buildRequestCall(client: ApiService): Call<RawResponse> = client.followUser(id, friendId)

        override fun onSuccess(headers: Headers) {}
    }

    class DeleteFollow(
        val id: String,
        val friendId: String
    ) : DragonstoneRequest<RawResponse>(), ReportedAction {
        override fun analyticsEvent(state: AppState) = AnalyticsEvent.MetadataAction("Unfollow User")

        override fun buildRequestCall(client: ApiService): Call<RawResponse> = client.unfollowUser(id, friendId)

        override fun onSuccess(result: RawResponse, headers: Headers) {}
    }

    class AcceptFriendRequest(
        val id: String,
        val friendId: String,
        val token: String
    ) : DragonstoneRequest<RawResponse>(), ReportedAction {
        override fun analyticsEvent(state: AppState) = AnalyticsEvent.MetadataAction("Accept Friend Request")

        override fun buildRequestCall(client: ApiService): Call<RawResponse> = client.acceptInvitation(token)

        /**
         * The pending requests list is refetched so that the accepted invitation drops out. Then
         * the user follows the new friend.
         */
        override fun onSuccess(headers: Headers) {
            dispatch(FetchFriendsRequests(id))
            dispatch(PostFollow(id, friendId))
        }
    }

    class UpdateFriendsPrivacy(
        val id: String,
        val privacy: PrivacyValue
    ) : DragonstoneRequest<Void>() {
        /**
         * The privacy value is wrapped in PrivacyValueBody. Neither privacy update changes state
         * on success.
         */
        override fun buildRequestCall(client: ApiService): Call<Void> = client.updateFriends(id, PrivacyValueBody(privacy))

        override fun onSuccess(headers: Headers) {}
    }

    class UpdateFollowingPrivacy(
        val id: String,
        val privacy: PrivacyValue
    ) : DragonstoneRequest<Void>() {
        override fun buildRequestCall(client: ApiService): Call<Void> = client.updateFollowing(id, PrivacyValueBody(privacy))

        override fun onSuccess(headers: Headers) {}
    }

    class FetchReadingGroups(private val id: String) : DragonstoneRequest<List<Group>>() {
        override fun buildRequestCall(client: ApiService): Call<List<Group>> = client.getUserGroups(id)

        /**
         * Member counts for every returned group are requested before the groups themselves are
         * stored.
         */
        override fun onSuccess(result: List<Group>, headers: Headers) {
            dispatch(GroupsRequests.BatchFetchMembersCount(result.map { it.id }))
            dispatch(UsersActions.SetReadingGroups(id, result))
        }
    }

    class FetchReadingGroupsInvitations(private val id: String) : DragonstoneRequest<List<Request>>() {
        override fun buildRequestCall(client: ApiService): Call<List<Request>> = client.getUserGroupInvitations(id)

        override fun onSuccess(result: List<Request>, headers: Headers) {
            dispatch(UsersActions.SetReadingGroupsInvitations(id, result))
        }
    }

    class FetchAnnotationsCount(private val id: String) : DragonstoneRequest<Void>() {
        override fun buildRequestCall(client: ApiService): Call<Void> = client.checkUserAnnotations(id)

        /**
         * The response carries no body, so the annotations count comes only from the headers.
         */
        override fun onSuccess(headers: Headers) {
            dispatch(UsersActions.SetAnnotationsCount(id, countFromHeaders(headers)))
        }
    }

    /**
     * offset and limit default to 0 and 100. fetchStudents decides whether the students of the
     * returned courses are loaded too.
     */
    class FetchCourses(
        val userId: String,
        val sort: Course.Sort,
        val offset: Int = 0,
        val limit: Int = 100,
        val fetchStudents: Boolean = false
    ) : DragonstoneRequest<List<Course>>() {
        /**
         * Success carries the whole request, so a reducer can read its sort, offset and limit
         * along with the courses.
         */
        data class Success(
            val request: FetchCourses,
            val courses: List<Course>,
            val totalCount: RelativeCount?,
        ) : Action

        /**
         * The API takes limit before offset here, which is the reverse of the constructor order.
         */
        override fun buildRequestCall(client: ApiService): Call<List<Course>> =
            client.getUserCourses(userId, sort.key, limit, offset)

        override fun onSuccess(result: List<Course>, headers: Headers) {
            dispatch(Success(this, result, relativeCountFromHeaders(headers)))
            // Null student lists count as empty, and the ids are merged and deduplicated. For
            // example, [[a, b], null, [b, c]] becomes [a, b, c]. If no course has students, the
            // list is empty and BatchFetch builds no call.
            if (fetchStudents) {
                dispatch(
                    BatchFetch(result.map { it.studentIds ?: listOf() }.flatten().distinct())
                )
            }
        }
    }

    /**
     * A 400 is listed here, and onFailure dispatches Failure for that status and for every other
     * error too.
     */
    @Unreported(400)
    class FetchGrantableCourses(val grantTypeSlug: String) : DragonstoneRequest<List<GrantableCourse>>() {
        data class Success(
            val grantTypeSlug: String,
            val result: List<GrantableCourse>,
        ) : Action

        /**
         * Success and Failure are both keyed by grantTypeSlug, so results for different slugs can
         * be kept apart.
         */
        data class Failure(val grantTypeSlug: String, val error: Throwable) : Action

        override fun buildRequestCall(client: ApiService) =
            client.getGrantableCourses(grantTypeSlug)

        override fun onFailure(error: Throwable) = dispatch(Failure(grantTypeSlug, error))

        override fun onSuccess(result: List<GrantableCourse>, headers: Headers) =
            dispatch(Success(grantTypeSlug, result))
    }

    class FetchClassmates(val userId: String, val offset: Int, private val limit: Int) : DragonstoneRequest<List<NestedUser>>() {
        /**
         * The API takes limit before offset, while the constructor takes offset before limit.
         */
        override fun buildRequestCall(client: ApiService): Call<List<NestedUser>> =
            client.getClassmates(userId, limit, offset)

        /**
         * The offset goes into the action so the page can be placed at the right position in the
         * stored list.
         */
        override fun onSuccess(result: List<NestedUser>, headers: Headers) {
            dispatch(UsersActions.SetClassmates(userId, offset, result, countFromHeaders(headers)))
        }
    }

    class FetchClassmatesCount(val userId: String) : DragonstoneRequest<Void>() {
        override fun buildRequestCall(client: ApiService): Call<Void> = client.checkClassmates(userId)

        override fun onSuccess(headers: Headers) {
            dispatch(UsersActions.SetClassmatesCount(userId, countFromHeaders(headers)))
        }
    }

    class FetchReviews(
        val userId: String,
        val offset: Int = 0,
        private val limit: Int = 100
    ) : DragonstoneRequest<List<Review>>() {
        /**
         * The API takes limit before offset, in the same order as getClassmates.
         */
        override fun buildRequestCall(client: ApiService): Call<List<Review>> =
            client.getUserReviews(userId, limit, offset)

        override fun onSuccess(result: List<Review>, headers: Headers) {
            dispatch(UsersActions.SetReviews(userId, offset, result, countFromHeaders(headers)))
        }
    }

    class FetchSchools(
        private val id: String,
        val offset: Int = 0,
        private val limit: Int = 100,
        private val fetchLibraries: Boolean = true
    ) : DragonstoneRequest<List<School>>() {
        data class Success(
            val userId: String,
            val offset: Int,
            val response: List<School>,
            val count: Int?
        ) : Action

        /**
         * The schools call is built only when the app runs as the education product. Otherwise
         * null is returned instead of a call.
         */
        override fun buildRequestCall(client: ApiService): Call<List<School>>? =
            if (AppConfig.educationProduct.isEducation) client.getUserSchools(id, limit, offset) else null

        override fun onSuccess(result: List<School>, headers: Headers) {
            dispatch(Success(id, offset, result, countFromHeaders(headers)))

            // Libraries are fetched only for the signed-in user's own schools, and only when
            // fetchLibraries is set. Schools without an id are skipped.
            if (fetchLibraries && this.state.auth.id == id) {
                result.forEach { school ->
                    school.id?.let {
                        dispatch(SchoolRequests.FetchLibrary(it))
                    }
                }
            }
        }
    }

    class FetchReadingStatistics(
        private val userId: String,
        private val dateRanges: List<Pair<Calendar, Calendar>>
    ) : DragonstoneRequest<List<BatchResponseItem<ReadingStatistics>>>() {
        data class Success(
            val userId: String,
            val stats: Map<Pair<Calendar, Calendar>, ReadingStatistics>
        ) : Action

        /**
         * An empty range list returns null. Each range becomes a GET to
         * /users/<id>/statistics/<range key>, and the JSON is built with the app's configured Gson
         * rather than a plain one.
         */
        override fun buildRequestCall(client: ApiService): Call<List<BatchResponseItem<ReadingStatistics>>>? {
            if (dateRanges.isEmpty()) return null

            val urlBase = "/users/$userId/statistics/"
            val requests = dateRanges.map {
                Batch("GET", "$urlBase${ReadingStatistics.getRangeKey(it.first, it.second)}")
            }
            val body =
                RequestBody.create("application/json".toMediaTypeOrNull(), AppConfig.createGson().create().toJson(requests))

            return client.batchReadingStatistics(body)
        }

        override fun onSuccess(
            result: List<BatchResponseItem<ReadingStatistics>>,
            headers: Headers
        ) {
            // The replies are matched to the ranges by position. take guards against a short reply
            // list, and extra replies are ignored. Ranges whose reply has no body are dropped. For
            // example, 3 ranges with 2 replies, where the second body is null, give a map holding
            // only the first range. If the same range appears twice, toMap keeps the later entry.
            dispatch(Success(
                userId,
                dateRanges.take(result.size)
                    .mapIndexedNotNull { i, range -> result[i].body?.let { range to it } }
                    .toMap(),
            ))
        }
    }

    class FetchAllTimeReadingStats(private val userId: String) : DragonstoneRequest<ReadingStatistics>() {
        data class Success(
            val userId: String,
            val stats: ReadingStatistics
        ) : Action

        override fun buildRequestCall(client: ApiService): Call<ReadingStatistics> =
            client.getUserReadingStatistics(userId)

        override fun onSuccess(result: ReadingStatistics, headers: Headers) {
            dispatch(Success(userId, result))
        }
    }

    class FetchAllTimeAuthorsStats(private val userId: String) :
        DragonstoneRequest<List<AuthorStats>>() {
        data class Success(
            val userId: String,
            val authorsStats: List<AuthorStats>
        ) : Action

        override fun buildRequestCall(client: ApiService): Call<List<AuthorStats>> {
            return client.getAuthorStats(userId)
        }

        /**
         * After the base handler runs, the author records for every returned author id are
         * requested before the stats are stored.
         */
        override fun onSuccess(result: List<AuthorStats>, headers: Headers) {
            super.onSuccess(result, headers)
            dispatch(AuthorActions.BatchFetch(result.map { it.id }))
            dispatch(Success(userId, result))
        }
    }

    class FetchReadingPreferencesHour(private val userId: String) :
        DragonstoneRequest<List<ReadingHourPreferences>>() {
        data class Success(
            val userId: String,
            val hoursPreferences: List<ReadingHourPreferences>
        ) : Action

        override fun buildRequestCall(client: ApiService): Call<List<ReadingHourPreferences>> {
            return client.getReadingHourPreferences(userId)
        }

        /**
         * The base handler runs first, and then the hour preferences are stored for this user.
         */
        override fun onSuccess(result: List<ReadingHourPreferences>, headers: Headers) {
            super.onSuccess(result, headers)
            dispatch(Success(userId, result))
        }
    }

    class FetchReadingPreferencesCategory(private val userId: String) :
        DragonstoneRequest<List<ReadingCategoryPreferences>>() {
        data class Success(
            val userId: String,
            val readingCategoryPreferences: List<ReadingCategoryPreferences>
        ) : Action

        override fun buildRequestCall(client: ApiService): Call<List<ReadingCategoryPreferences>> {
            return client.getReadingCategoryPreferences(userId)
        }

        /**
         * The base handler runs first, and then the category preferences are stored for this user.
         */
        override fun onSuccess(result: List<ReadingCategoryPreferences>, headers: Headers) {
            super.onSuccess(result, headers)
            dispatch(Success(userId, result))
        }
    }

    class UpdateReadingObjectives(
        private val readingObjectives: ReadingObjectives,
        private val context: String? = null
    ) : DragonstoneRequest<Void>(), ReportedAction {
        data class Success(val readingObjectives: ReadingObjectives) : Action

        /**
         * Here are some traced cases. An existing goal of null and a new goal of 20 give Toggle
         * with enabled true. An existing goal of 20 and a new goal of null give Toggle with
         * enabled false. Going from 20 to 30 gives Edit. Null and null also give Edit, with a null
         * goal, because the two values are equal.
         */
        override fun analyticsEvent(state: AppState): AnalyticsEvent.MetadataAction {
            val goal = readingObjectives.pageCount
            val existingGoal = state.currentUser?.readingObjectives?.pageCount
            // Setting a goal where none existed, or clearing one, is a toggle; anything else is an edit
            return if ((goal == null || existingGoal == null) && goal != existingGoal) {
                AnalyticsEvent.MetadataAction(
                    "Toggle Reading Goal",
                    mapOf("enabled" to (readingObjectives.pageCount != null))
                )
            } else {
                AnalyticsEvent.MetadataAction(
                    "Edit Reading Goal",
                    mapOf("context" to context, "goal" to readingObjectives.pageCount)
                )
            }
        }

        /**
         * The signed-in user's id comes from the state, not from the constructor. With no
         * signed-in user, null is returned and no call is built.
         */
        override fun buildRequestCall(client: ApiService): Call<Void>? {
            val id = state.auth.id ?: return null

            return client.updateReadingObjectives(
                id,
                HTTPUser.ReadingObjectives(readingObjectives)
            )
        }

        override fun onSuccess(headers: Headers) {
            dispatch(Success(readingObjectives))
        }
    }

    class Update(
        private val userId: String,
        private val email: String? = null,
        private val password: String? = null,
        private val username: String? = null,
        private val name: UserName? = null
    ) : DragonstoneRequest<Void>() {
        data class Success(
            val userId: String,
            val email: String? = null,
            val username: String? = null,
            val name: UserName? = null,
        ) : Action

        /**
         * Only the fields that are not null go into the body, so null here means "leave
         * unchanged". This means the request cannot clear a field; RemoveEmail does that instead.
         */
        override fun buildRequestCall(client: ApiService): Call<Void> {
            val body = mutableMapOf<String, Any?>()
            email?.let { body["email"] = it }
            password?.let { body["password"] = it }
            username?.let { body["username"] = it }
            name?.let {
                body["name"] = mapOf(
                    "first" to it.first,
                    "last" to it.last
                )
            }

            return client.updateUser(userId, body)
        }

        /**
         * The password is left out of Success, so it is never passed on to the store.
         */
        override fun onSuccess(headers: Headers) {
            dispatch(Success(userId, email, username, name))
        }
    }


    class RemoveEmail(private val userId: String) : DragonstoneRequest<Void>() {
        data class Success(val userId: String) : Action

        /**
         * Unlike Update, which skips null values, this puts the email key in the body with an
         * explicit null value.
         */
        override fun buildRequestCall(client: ApiService) =
            client.updateUser(userId, mapOf("email" to null))

        override fun onSuccess(headers: Headers) = dispatch(Success(userId))
    }

    class FetchPurchases(
        private val userId: String,
        private val offset: Int = 0,
        private val limit: Int = 50,
    ) : DragonstoneRequest<List<PurchaseItem>>() {
        data class Success(
            val userId: String,
            val purchaseItems: List<PurchaseItem>,
            val offset: Int,
            val totalCount: RelativeCount?,
        ) : Action

        /**
         * offset and limit default to 0 and 50.
         */
        override fun buildRequestCall(client: ApiService) =
            client.getUserPurchases(userId, offset, limit)

        /**
         * The purchases are stored with their offset and relative total. The forms they refer to
         * are then batch-fetched, with each form id requested once.
         */
        override fun onSuccess(result: List<PurchaseItem>, headers: Headers) {
            dispatch(Success(userId, result, offset, relativeCountFromHeaders(headers)))
            dispatch(FormsRequests.BatchFetch(result.map { it.formId }.distinct()))
        }
    }

    class CreateStripeToken(
        private val userId: String,
        private val paymentMethodId: String
    ) : DragonstoneRequest<RawResponse>() {
        data class Success(
            val userId: String,
        ) : Action

        override fun buildRequestCall(client: ApiService) =
            client.updateUserStripe(userId, HTTPUser.UserStripe(paymentMethodId))

        /**
         * The base handling runs first. The error is then logged only when it is neither a
         * cancellation nor a transient network error, so dropped connections and abandoned calls
         * are not reported.
         */
        override fun onFailure(error: Throwable) {
            super.onFailure(error)
            if (error !is CancellationException && !error.isTransientNetworkError) {
                eventReporter.logError("create stripe token error", error)
            }
        }

        override fun onSuccess(result: RawResponse, headers: Headers) {
            dispatch(Success(userId))
        }
    }

    class ClearStripeToken(
        private val userId: String,
    ) : DragonstoneRequest<RawResponse>() {
        data class Success(
            val userId: String,
        ) : Action

        /**
         * This sends the same Stripe update as CreateStripeToken, but with a null payment method.
         */
        override fun buildRequestCall(client: ApiService) =
            client.updateUserStripe(userId, HTTPUser.UserStripe(null))

        override fun onSuccess(result: RawResponse, headers: Headers) {
            dispatch(Success(userId))
        }
    }

    class SetupPaymentIntent : DragonstoneRequest<PaymentIntentResponse>() {
        data class Success(
            val clientSecret: String
        ) : Action

        override fun buildRequestCall(client: ApiService) = client.createPaymentIntent()

        /**
         * Only the client secret from the response is passed on to the store.
         */
        override fun onSuccess(result: PaymentIntentResponse, headers: Headers) {
            dispatch(Success(result.clientSecret))
        }
    }

    class DeleteAccount(
        private val id: String
    ) : DragonstoneRequest<RawResponse>(), ReportedAction {
        /**
         * No success handler is overridden here, so this class dispatches no action of its own
         * when the deletion succeeds.
         */
        override fun analyticsEvent(state: AppState) = AnalyticsEvent.MetadataAction("Delete Account")

        override fun buildRequestCall(client: ApiService): Call<RawResponse> =
            client.deleteUser(id)
    }
}
