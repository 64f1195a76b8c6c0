/*
 * Turns one Notification into a NotificationContent for display by resolving the ids it carries
 * against the lookup tables in AppState. NotificationRowFactory.create is the only entry point and
 * hands straight to createRow. createRow switches on notification.type, reads the users, schools,
 * groups, courses, comments, annotations, books, feeds and read-alouds it needs, and wraps the
 * results in the matching content subclass. Most branches pass the looked-up values through
 * unchecked. Only the ReadAloudReply branch and a null type produce EmptyContent.EMPTY.
 */
package com.garvira.android.components

import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Notification
import com.garvira.android.models.User
import com.garvira.android.models.UserReport
import com.garvira.android.models.makerId

/**
 * createRow is private to this file, so other code reaches it only through this object.
 */
object NotificationRowFactory { fun create(state: AppState, notification: Notification) = createRow(state, notification) }

/**
 * Silences the complexity warning that the long when over every Kind would otherwise raise.
 */
@Suppress("ComplexMethod")
private fun createRow(state: AppState, notification: Notification): NotificationContent {
    // This when is used as an expression with no else branch, so it must name every Kind plus
    // null. Adding a Kind therefore needs a new branch here.
    return when (notification.type) {
        Notification.Kind.Following -> {
            // follower is declared nullable, and the content is built even when no user is found
            // for that id.
            val follower: User? = state.users.objects[notification.follower]
            NotificationContent.UserContent.Following(follower)
        }

        Notification.Kind.FriendRequest -> {
            val requester = state.users.objects[notification.requester]
            NotificationContent.UserContent.FriendRequest(requester)
        }

        Notification.Kind.FriendRequestAcceptance -> {
            val accepter = state.users.objects[notification.accepter]
            NotificationContent.UserContent.FriendAcceptance(accepter)
        }

        Notification.Kind.SchoolJoinRequest -> {
            val school = state.schools.schools[notification.schoolId]
            NotificationContent.SchoolContent.JoinRequest(school)
        }

        Notification.Kind.SchoolJoinAcceptance -> {
            val school = state.schools.schools[notification.schoolId]
            val accepter = state.users.objects[notification.accepter]
            NotificationContent.SchoolContent.JoinAcceptance(school, accepter)
        }

        Notification.Kind.ReadingGroupInvitation -> {
            val group = state.groups.readingGroups[notification.readingGroupId]
            val inviter = state.users.objects[notification.inviter]
            NotificationContent.GroupContent.Invitation(group, inviter)
        }

        Notification.Kind.ReadingGroupPost -> {
            // Post branches take the activity directly from the notification; only the group,
            // school or course and the poster are looked up in state.
            val post = notification.activity
            val group = state.groups.readingGroups[notification.readingGroupId]
            val poster = state.users.objects[notification.source]
            NotificationContent.PostContent.ReadingGroupPost(post, group, poster)
        }

        Notification.Kind.GroupJoinRequest -> {
            val group = state.groups.readingGroups[notification.readingGroupId]
            val requester = state.users.objects[notification.requester]
            NotificationContent.GroupContent.JoinRequest(group, requester)
        }

        Notification.Kind.SchoolPost -> {
            val post = notification.activity
            val school = state.schools.schools[notification.schoolId]
            val poster = state.users.objects[notification.source]
            NotificationContent.PostContent.SchoolPost(post, school, poster)
        }

        Notification.Kind.CoursePost -> {
            val post = notification.activity
            val course = state.courses.courses[notification.courseId]
            val poster = state.users.objects[notification.source]
            NotificationContent.PostContent.CoursePost(post, course, poster)
        }

        Notification.Kind.CourseJoinRequest -> {
            val course = state.courses.courses[notification.courseId]
            val requester = state.users.objects[notification.requester]
            NotificationContent.CourseContent.JoinRequest(course, requester)
        }

        Notification.Kind.CourseJoinAcceptance -> {
            val course = state.courses.courses[notification.courseId]
            val accepter = state.users.objects[notification.accepter]
            NotificationContent.CourseContent.JoinAcceptance(course, accepter)
        }

        Notification.Kind.CommentMention -> {
            // The poster and feed item are resolved in two steps: comment id to comment, then the
            // comment's fields. If the comment is missing, feedItem is null and the user lookup is
            // keyed with null.
            val comment = state.comments.objects[notification.comment]
            val poster = state.users.objects[comment?.userId]
            val feedItem: String? = comment?.feedItemId
            NotificationContent.PostContent.CommentMention(feedItem, poster)
        }

        Notification.Kind.Comment -> {
            val comment = state.comments.objects[notification.comment]
            val poster = state.users.objects[comment?.userId]
            val feedItem: String? = comment?.feedItemId
            NotificationContent.PostContent.Comment(feedItem, poster)
        }

        Notification.Kind.AnnotationReply -> {
            val annotation = state.annotations.annotations[notification.annotation]
            val poster = state.users.objects[notification.source]
            NotificationContent.AnnotationContent.Reply(annotation, poster)
        }

        Notification.Kind.AnnotationMention -> {
            val annotation = state.annotations.annotations[notification.annotation]
            // Unlike Reply, a Mention carries no poster, only the annotation.
            NotificationContent.AnnotationContent.Mention(annotation)
        }

        Notification.Kind.ActivityMention -> {
            val post = notification.activity
            val poster = state.users.objects[notification.source]
            NotificationContent.PostContent.Mention(post, poster)
        }

        Notification.Kind.ReplyMention -> {
            val annotation = state.annotations.annotations[notification.annotation]
            val poster = state.users.objects[notification.source]
            NotificationContent.AnnotationContent.ReplyMention(annotation, poster)
        }

        Notification.Kind.Report -> {
            val reportedType = notification.reported?.type
            val reportedId = notification.reported?.id
            // Looks up the annotation by notification.annotation first and falls back to the
            // reported id, so either field can identify a reported annotation.
            val reportedAnnotation = state.annotations.annotations[notification.annotation]
                ?: state.annotations.annotations[notification.reported?.id]
            // Picks where the report should navigate. ActivityComment goes to the comment's feed
            // item, Review goes to its book's firstFormAvailable, and ReadAloudReply goes to
            // notification.readAloudId. Every other type uses the reported id itself; for example,
            // an Activity with id "a1" navigates to "a1".
            val reportedUrl = when (reportedType) {
                Notification.Reported.Type.ActivityComment -> {
                    state.comments.objects[reportedId]?.feedItemId
                }
                // A chain of lookups: review by id, then its bookId, then the book, then its
                // forms. A miss at any step yields null.
                Notification.Reported.Type.Review -> state.books.books[state.books.reviews[reportedId]?.bookId]?.forms?.firstFormAvailable
                Notification.Reported.Type.ReadAloudReply -> notification.readAloudId
                else -> reportedId
            }
            // Finds who wrote the reported content, one lookup path per type. Both annotation
            // types reuse reportedAnnotation. There is no else branch, so every Type value must
            // appear here.
            val reportedPoster = when (reportedType) {
                Notification.Reported.Type.Annotation,
                Notification.Reported.Type.AnnotationReply -> reportedAnnotation?.user
                Notification.Reported.Type.Activity -> state.users.objects[state.feeds.feedItems[reportedId]?.makerId]
                Notification.Reported.Type.Review -> state.users.objects[state.books.reviews[reportedId]?.userId]
                Notification.Reported.Type.ActivityComment -> state.users.objects[state.comments.objects[reportedId]?.userId]
                Notification.Reported.Type.ReadAloudReply -> state.users.objects[state.readAlouds.repliesById[reportedId]?.userId]
                Notification.Reported.Type.Unknown,
                null -> null
            }
            // author is the reporter, not the reported content's author; contentId keeps the raw
            // reported id while navigationId holds the resolved target.
            val report = UserReport(
                author = state.users.objects[notification.reporter],
                navigationId = reportedUrl,
                contentId = reportedId,
                created = notification.created
            )
            NotificationContent.Report(
                userReport = report,
                reportedContentAuthor = reportedPoster,
                type = reportedType,
                reportedAnnotation = reportedAnnotation
            )
        }

        Notification.Kind.ReadAloudReply -> {
            val readAloud = state.readAlouds.byId[notification.readAloudId]
            val poster = state.users.objects[notification.user]
            // This is the only branch that checks its lookups: if either the read-aloud or the
            // poster is missing, the row falls back to empty content.
            if (readAloud != null && poster != null) {
                NotificationContent.ReadAloudContent.ReadAloudNotice(readAloud, notification.readingContext, poster)
            } else {
                NotificationContent.EmptyContent.EMPTY
            }
        }
        // A notification with no type maps to empty content instead of throwing.
        null -> NotificationContent.EmptyContent.EMPTY
    }
}
