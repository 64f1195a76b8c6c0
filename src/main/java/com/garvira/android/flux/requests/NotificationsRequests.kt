package com.garvira.android.flux.requests

import app.network.GarviraApiService as ApiService
import com.garvira.android.extensions.countHeaderValue
import com.garvira.android.flux.actions.NotificationsActions
import com.garvira.android.models.EpochTimestamp
import com.garvira.android.models.Notification
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.Request
import com.garvira.android.network.models.BeforeBody
import com.garvira.android.network.models.RawResponse
import org.rekotlin.Action
import okhttp3.Headers

object NotificationsRequests {
    /* Fetching */

    class Fetch(
            private val userId: String,
            private val before: EpochTimestamp = EpochTimestamp.now,
            private val limit: Int) : DragonstoneRequest<List<Notification>>() {
        override fun buildRequestCall(client: ApiService) = client.getNotifications(
                id = userId,
                before = before.seconds,
                limit = limit
        )

        /**
         * Stores the page, then batch-fetches every entity the notifications refer to; sets
         * deduplicate ids so each is requested once per page.
         */
        override fun onSuccess(result: List<Notification>, headers: Headers) {
            // Notifications with a null type are dropped before anything is stored or any related
            // entity is fetched.
            val notifications = result.filter { it.type != null }
            dispatch(
                    NotificationsActions.SetUserNotifications(
                            userId,
                            notifications,
                            headers.countHeaderValue() ?: 0
                    )
            )

            val userIds = hashSetOf<String>()
            val groupIds = hashSetOf<String>()
            val annotationIds = hashSetOf<String>()
            val feedItemCommentIds = hashSetOf<Pair<String, String>>()
            val readingAloudIds = mutableMapOf<ReadingContext?, MutableSet<String>>()
            val readAloudReplyIds = mutableMapOf<String, MutableSet<String>>()
            val feedItemIds = hashSetOf<String>()
            val reviewIds = hashSetOf<String>()
            val courseIds = hashSetOf<String>()
            val schoolIds = hashSetOf<String>()

            notifications.forEach { notification ->
                notification.follower?.let { userIds.add(it) }
                notification.requester?.let { userIds.add(it) }
                notification.inviter?.let { userIds.add(it) }
                notification.readingGroupId?.let { groupIds.add(it) }
                notification.annotation?.let { annotationIds.add(it) }
                // A comment id is only usable together with its activity id, so both must be
                // present.
                if (notification.activity != null && notification.comment != null) {
                    feedItemCommentIds.add(Pair(notification.activity, notification.comment))
                }
                notification.source?.let { userIds.add(it) }
                notification.courseId?.let { courseIds.add(it) }
                notification.schoolId?.let { schoolIds.add(it) }
                notification.readAloudId?.let {
                    // Read-aloud ids are grouped by reading context because each batch fetch takes
                    // a single context.
                    readingAloudIds.getOrPut(notification.readingContext) { mutableSetOf() }.add(it)
                }
                notification.accepter?.let { userIds.add(it) }

                // For reported content the id lives in reported.id and is routed to the matching
                // fetch by its type; unlisted types fetch nothing.
                notification.reported?.let { reported ->
                    when (reported.type) {
                        Notification.Reported.Type.ActivityComment -> {
                            // A reported comment without an activity id is skipped, since comments
                            // are fetched by pair.
                            notification.activity?.let {
                                feedItemCommentIds.add(Pair(it, reported.id))
                            }
                        }
                        Notification.Reported.Type.Annotation -> {
                            annotationIds.add(reported.id)
                        }
                        Notification.Reported.Type.AnnotationReply -> {
                            notification.annotation?.let {
                                // Annotation replies are fetched one by one and only when the
                                // parent annotation id is known.
                                dispatch(AnnotationsRequests.FetchReply(it, reported.id))
                            }
                        }
                        Notification.Reported.Type.Activity -> {
                            feedItemIds.add(reported.id)
                        }
                        Notification.Reported.Type.Review -> {
                            reviewIds.add(reported.id)
                        }
                        Notification.Reported.Type.ReadAloudReply -> {
                            notification.readAloudId?.let {
                                readAloudReplyIds.getOrPut(it){ mutableSetOf() }.add(reported.id)
                            }
                        }
                        else -> Unit
                    }

                    notification.reporter?.let { userIds.add(it) }
                    // The notification's user is only collected for reported notifications.
                    userIds.add(notification.user)
                }
            }

            // Batch fetches are dispatched even when their id list is empty.
            dispatch(BooksRequests.BatchFetchReviews(reviewIds.toList()))
            dispatch(FeedRequests.BatchFetchFeedItems(feedItemIds.toList()))
            dispatch(UserRequests.BatchFetch(userIds.toList()))
            dispatch(GroupsRequests.BatchFetch(groupIds.toList()))
            dispatch(AnnotationsRequests.BatchFetch(annotationIds.toList()))
            dispatch(FeedRequests.BatchFetchComments(feedItemCommentIds.toList()))
            dispatch(CoursesRequests.BatchFetch(courseIds.toList()))
            dispatch(SchoolRequests.BatchFetch(schoolIds.toList()))
            for ((context, readAloudIds) in readingAloudIds) {
                dispatch(
                    ReadAloudsRequests.BatchFetchByIds(
                        readAloudIds.toList(), context
                    )
                )
            }
            // Replies are fetched individually, one request per reply id under its read-aloud.
            for((readAloudId,replyIds) in readAloudReplyIds){
                replyIds.forEach { dispatch(ReadAloudsRequests.FetchReply(readAloudId,it)) }
            }
        }
    }

    /**
     * Marks every notification older than the given time as read; the default is the moment of
     * construction.
     */
    class MarkAsRead(val userId: String, private val before: EpochTimestamp = EpochTimestamp.now)
        : DragonstoneRequest<RawResponse>() {
        override fun buildRequestCall(client: ApiService)
                = client.markNotificationsRead(userId, BeforeBody(before.seconds))
    }

    class FetchUnreadCount(private val userId: String) : DragonstoneRequest<Void>() {
        override fun buildRequestCall(client: ApiService) =
                client.checkNotifications(userId, EpochTimestamp.now.seconds)

        /**
         * Only the count header is used; a missing header counts as 0 unread.
         */
        override fun onSuccess(headers: Headers) {
            dispatch(NotificationsActions.SetUnreadCount(headers.countHeaderValue() ?: 0))
        }
    }

    class FetchRequests(val offset: Int, private val limit: Int) : DragonstoneRequest<List<Request>>() {
        override fun buildRequestCall(client: ApiService)
                = client.getInvitations(limit, offset)

        override fun onSuccess(result: List<Request>, headers: Headers) {
            // Unknown request types are filtered from the stored list, but the count and the group
            // and course fetches still use the full result.
            dispatch(Success(result.filter{ it.type != Request.Type.UNKNOWN }, offset, headers.countHeaderValue()))

            dispatch(GroupsRequests.BatchFetch(result.mapNotNull { it.readingGroupId }))
            dispatch(CoursesRequests.BatchFetch(result.mapNotNull { it.courseId }))
        }

        /**
         * The count stays null when the header is missing, unlike the notification fetches which
         * fall back to 0.
         */
        data class Success(val requests: List<Request>, val offset: Int, val count: Int?) : Action
    }
}
