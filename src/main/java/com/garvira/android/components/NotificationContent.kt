/*
 * Models each kind of in-app notification as a variant of one sealed hierarchy that gives an image
 * URL, a formatted message and a click action. Intermediate sealed groups for posts, users,
 * courses, annotations, groups, schools and read-alouds hold the shared target field and a common
 * onClick. Each leaf adds its own string resource and picks where its image comes from. Text is
 * built by passing a string resource, a new RichTextHelper and one or more names to
 * StringFormatter.format. Clicks hand ids to extension functions on Context that open the matching
 * screen, and many variants skip navigation when the id they need is null.
 */
package com.garvira.android.components

import android.content.Context
import com.garvira.android.R
import com.garvira.android.extensions.openCourse
import com.garvira.android.extensions.openFeedItem
import com.garvira.android.extensions.openGroup
import com.garvira.android.extensions.openGroupFragment
import com.garvira.android.extensions.openPost
import com.garvira.android.extensions.openQuote
import com.garvira.android.extensions.openReadAloud
import com.garvira.android.extensions.openBook
import com.garvira.android.extensions.openSchool
import com.garvira.android.extensions.openUser
import com.garvira.android.features.book.BookFragment
import com.garvira.android.features.courses.CourseFragment
import com.garvira.android.features.group.activities.GroupMembersFragment
import com.garvira.android.features.quote.QuoteFragment
import com.garvira.android.features.schools.SchoolFragment
import com.garvira.android.models.Annotation
import com.garvira.android.models.Course
import com.garvira.android.models.Group
import com.garvira.android.models.Notification
import com.garvira.android.models.ReadAloud
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.School
import com.garvira.android.models.User
import com.garvira.android.models.UserReport
import app.markup.StringFormatter
import app.core.RichTextHelper

/**
 * Being sealed, every subtype is declared in this file, so a when over NotificationContent can be
 * exhaustive. Leaves are data classes except EmptyContent and ReadAloudNotice, which compare by
 * identity.
 */
sealed class NotificationContent {

    /**
     * Receives the Context because every target screen is opened through an extension function on
     * Context.
     */
    abstract fun onClick(context: Context): Unit

    /**
     * Nullable, and null whenever the related user, course or school is absent, so callers must
     * handle a missing image.
     */
    abstract val imageUrl: String?

    abstract fun getText(context: Context): CharSequence

    /**
     * Groups notifications about a feed item. Leaves differ only in text and image, and all open
     * the post through feedItemId.
     */
    sealed class PostContent : NotificationContent() {

        /**
         * The source user supplies the image and the first format argument, and the school name
         * supplies the second.
         */
        data class SchoolPost(
            override val feedItemId: String?,
            private val school: School?,
            private val source: User?,
        ) : PostContent() {

            override val imageUrl get() = source?.image

            override fun getText(context: Context) = StringFormatter.format(
                context, R.string.schoolPostText, RichTextHelper(context), source?.name, school?.name
            )
        }

        data class Comment(
            override val feedItemId: String?,
            private val user: User?,
        ) : PostContent() {

            override val imageUrl get() = user?.image

            /**
             * Falls back to the localized "someone" string when the user or its name is null,
             * unlike SchoolPost and Mention, which pass a possibly null name straight to the
             * formatter.
             */
            override fun getText(context: Context) = StringFormatter.format(
                context, R.string.commentText, RichTextHelper(context), user?.name ?: context.getString(R.string.someone)
            )
        }

        data class CommentMention(
            override val feedItemId: String?,
            private val user: User?,
        ) : PostContent() {

            override val imageUrl get() = user?.image

            override fun getText(context: Context) = StringFormatter.format(
                context, R.string.commentMentionText, RichTextHelper(context), user?.name ?: context.getString(R.string.someone)
            )
        }

        data class Mention(
            override val feedItemId: String?,
            private val source: User?
        ) : PostContent() {

            override val imageUrl get() = source?.image

            override fun getText(context: Context) = StringFormatter.format(
                context, R.string.mentionPostText, RichTextHelper(context), source?.name
            )
        }

        /**
         * Arguments go to the formatter as user name, then course name; swapping them changes
         * which placeholder each one fills.
         */
        data class CoursePost(
            override val feedItemId: String?,
            private val course: Course?,
            private val source: User?
        ) : PostContent() {

            override val imageUrl get() = source?.image

            override fun getText(context: Context) = StringFormatter.format(
                context, R.string.coursePostText, RichTextHelper(context), source?.name, course?.name
            )
        }

        data class ReadingGroupPost(
            override val feedItemId: String?,
            private  val readingGroup: Group?,
            private  val source: User?,
        ) : PostContent() {

            override val imageUrl get() = source?.image

            override fun getText(context: Context) = StringFormatter.format(
                context, R.string.readingGroupPostText, RichTextHelper(context), source?.name, readingGroup?.name
            )
        }

        /**
         * Abstract here, so each data class declares it as a constructor property and it takes
         * part in equals, hashCode and toString.
         */
        abstract val feedItemId: String?

        override fun onClick(context: Context) {
            // A null id makes the tap do nothing.
            feedItemId?.let { context.openPost(it) }
        }
    }

    /**
     * Each leaf takes only the user, who is both the person pictured and the profile opened on
     * click.
     */
    sealed class UserContent : NotificationContent() {

        data class Following(
            override val user: User?
        ) : UserContent() {

            override val imageUrl get() = user?.image

            override fun getText(context: Context) = StringFormatter.format(
                context, R.string.followingText, RichTextHelper(context), user?.name
            )
        }

        data class FriendAcceptance(
            override val user: User?
        ) : UserContent() {

            override val imageUrl get() = user?.image

            override fun getText(context: Context) = StringFormatter.format(
                context, R.string.friendAcceptanceText, RichTextHelper(context), user?.name
            )
        }

        data class FriendRequest(
            override val user: User?
        ) : UserContent() {

            override val imageUrl get() = user?.image

            override fun getText(context: Context) = StringFormatter.format(
                context, R.string.friendRequestText, RichTextHelper(context), user?.name
            )
        }

        abstract val user: User?

        override fun onClick(context: Context) {
            // Needs both the user and its id. For example, a Following whose user has a null id
            // does nothing when tapped.
            user?.id?.let { context.openUser(it) }
        }
    }

    sealed class CourseContent : NotificationContent() {

        data class JoinAcceptance(
            override val course: Course?,
            private val accepter: User?,
        ) : CourseContent() {

            /**
             * JoinAcceptance shows the course image through imageUrlOrDefault rather than the
             * accepter's avatar, while JoinRequest shows the requester.
             */
            override val imageUrl get() = course?.imageUrlOrDefault

            override fun getText(context: Context) = StringFormatter.format(
                context, R.string.courseJoinAcceptanceText, RichTextHelper(context), accepter?.name, course?.name
            )
        }

        data class JoinRequest(
            override val course: Course?,
            private val requester: User?,
        ) : CourseContent() {

            override val imageUrl get() = requester?.image

            /**
             * Overrides the base hook so a tap lands on pending invitations: for course id "c1",
             * onClick calls openCourse("c1", PENDING_INVITATIONS), whereas JoinAcceptance passes
             * null.
             */
            override fun getFilter() = CourseFragment.Tab.PENDING_INVITATIONS

            override fun getText(context: Context) = StringFormatter.format(
                context, R.string.courseJoinRequestText, RichTextHelper(context), requester?.name, course?.name
            )
        }

        abstract val course: Course?

        private var filter: CourseFragment.Tab? = null

        override fun onClick(context: Context) {
            // Calls getFilter() instead of reading the field, so a subclass override decides the
            // tab.
            course?.id?.let { context.openCourse(it, getFilter()) }
        }

        // Tab to open the course on; none by default
        open fun getFilter(): CourseFragment.Tab? = filter
    }

    /**
     * Leaves supply only their text; the image and the click behaviour are shared through
     * annotation.
     */
    sealed class AnnotationContent : NotificationContent() {

        /**
         * The text names source, but the image still comes from the annotation's own user through
         * the shared imageUrl.
         */
        data class Reply(
            override val annotation: Annotation?,
            private val source: User?
        ) : AnnotationContent() {

            override fun getText(context: Context) = StringFormatter.format(
                context, R.string.replyText, RichTextHelper(context), source?.name
            )
        }

        data class ReplyMention(
            override val annotation: Annotation?,
            private val source: User?
        ) : AnnotationContent() {

            override fun getText(context: Context) = StringFormatter.format(
                context, R.string.replyMentionText, RichTextHelper(context), source?.name
            )
        }

        /**
         * Has no separate source user, so the annotation's own user is the one named in the text.
         */
        data class Mention(
            override val annotation: Annotation?
        ) : AnnotationContent() {

            override fun getText(context: Context) = StringFormatter.format(
                context, R.string.mentionText, RichTextHelper(context), annotation?.user?.name
            )
        }

        /**
         * The shared imageUrl below reads the annotation author's image for every leaf, including
         * Reply and ReplyMention, whose text names a different user.
         */
        abstract val annotation: Annotation?

        override val imageUrl get() = annotation?.user?.image

        override fun onClick(context: Context) {
            annotation?.let {
                // Opens the quote in feed mode, focused on this annotation. The reading context is
                // course-scoped only when acl carries a courseId: courseId "c7" gives
                // ReadingContext.Course("c7"), and a missing acl gives null.
                context.openQuote(
                    QuoteFragment.QuoteMode.Feed,
                    quoteId = it.quoteId,
                    annotationId = it.id,
                    readingContext = it.acl?.courseId?.let { courseId -> ReadingContext.Course(courseId) }
                )
            }
        }
    }

    sealed class GroupContent : NotificationContent() {

        data class Invitation(
            override val readingGroup: Group?,
            private val inviter: User?,
        ) : GroupContent() {

            override val imageUrl get() = inviter?.image

            override fun getText(context: Context) = StringFormatter.format(
                context, R.string.groupInvitationText, RichTextHelper(context), inviter?.name, readingGroup?.name
            )
        }

        data class JoinRequest(
            override val readingGroup: Group?,
            private val requester: User?,
        ) : GroupContent() {

            override val imageUrl get() = requester?.image

            override fun getText(context: Context) = StringFormatter.format(
                context, R.string.groupJoinRequestText, RichTextHelper(context), requester?.name, readingGroup?.name
            )

            /**
             * Replaces the group-level click: a join request opens the group's members screen on
             * the REQUEST tab instead of the group page.
             */
            override fun onClick(context: Context) {
                readingGroup?.id?.let {
                    context.openGroupFragment(it, GroupMembersFragment.GroupMembersTab.REQUEST)
                }
            }
        }

        abstract val readingGroup: Group?

        override fun onClick(context: Context) {
            // Used by Invitation, which does not override it.
            readingGroup?.id?.let { context.openGroup(it) }
        }
    }

    /**
     * The private constructor makes EMPTY the only instance. It returns empty text and no image,
     * and it ignores taps.
     */
    class EmptyContent private constructor() : NotificationContent() {

        override fun getText(context: Context) = ""

        override val imageUrl: String? get() = null

        companion object {
            val EMPTY = EmptyContent()
        }

        override fun onClick(context: Context) {}

    }

    /**
     * Unlike other leaves, userReport is non-null, so image and text read its author directly. The
     * nullable type chooses the navigation target.
     */
    data class Report(
        private val userReport: UserReport,
        private val reportedContentAuthor: User?,
        private val type: Notification.Reported.Type?,
        private val reportedAnnotation: Annotation?
    ) : NotificationContent() {

        override val imageUrl get() = userReport.author?.image

        override fun getText(context: Context) = StringFormatter.format(
            context, R.string.reportedContentText, RichTextHelper(context), userReport.author?.name, reportedContentAuthor?.name
        )

        override fun onClick(context: Context) {
            // Because type is nullable, both null and any type not listed fall to else and do
            // nothing.
            when (type) {
                Notification.Reported.Type.Activity -> {
                    // Activity reads contentId while the other id-based branches read
                    // navigationId. userReport is passed along with the id to the opened screen.
                    userReport.contentId?.let { context.openFeedItem(it, userReport) }
                }
                Notification.Reported.Type.ActivityComment -> {
                    userReport.navigationId?.let { context.openFeedItem(it, userReport) }
                }
                Notification.Reported.Type.Annotation -> {
                    // The Annotation and AnnotationReply branches make identical calls. Nothing
                    // guards this call, so a null reportedAnnotation still opens the quote screen,
                    // with null quote and annotation ids and no reading context.
                    context.openQuote(
                        QuoteFragment.QuoteMode.Feed,
                        quoteId = reportedAnnotation?.quoteId,
                        annotationId = reportedAnnotation?.id,
                        readingContext = reportedAnnotation?.acl?.courseId?.let { id -> ReadingContext.Course(id) },
                        userReport = userReport
                    )
                }
                Notification.Reported.Type.AnnotationReply -> {
                    context.openQuote(
                        QuoteFragment.QuoteMode.Feed,
                        quoteId = reportedAnnotation?.quoteId,
                        annotationId = reportedAnnotation?.id,
                        readingContext = reportedAnnotation?.acl?.courseId?.let { id -> ReadingContext.Course(id) },
                        userReport = userReport
                    )
                }
                Notification.Reported.Type.Review -> {
                    // Opens the book identified by navigationId directly on its REVIEWS tab.
                    userReport.navigationId?.let { context.openBook(it, BookFragment.Tab.REVIEWS) }
                }
                Notification.Reported.Type.ReadAloudReply -> {
                    // Uses the report's own reading context rather than deriving one from an
                    // annotation.
                    userReport.navigationId?.let { context.openReadAloud(it, userReport.readingContext) }
                }
                else -> {}
            }
        }
    }

    /**
     * Mirrors CourseContent: a shared school target, with an overridable tab chosen through
     * getFilter().
     */
    sealed class SchoolContent : NotificationContent() {

        data class JoinAcceptance(
            override val school: School?,
            private val accepter: User?,
        ) : SchoolContent() {

            /**
             * Shows the school image instead of the accepter's avatar.
             */
            override val imageUrl get() = school?.imageUrlOrDefault

            override fun getText(context: Context) = StringFormatter.format(
                context, R.string.schoolJoinAcceptanceText, RichTextHelper(context), accepter?.name, school?.name
            )
        }

        data class JoinRequest(
            override val school: School?
        ) : SchoolContent() {

            override val imageUrl get() = school?.imageUrlOrDefault

            /**
             * For school id "s1" a tap calls openSchool("s1", REQUESTS). Its text names only the
             * school, because no requester is held.
             */
            override fun getFilter() = SchoolFragment.TabType.REQUESTS

            override fun getText(context: Context) = StringFormatter.format(
                context, R.string.schoolJoinRequestText, RichTextHelper(context), school?.name
            )
        }

        abstract val school: School?

        private var filter: SchoolFragment.TabType? = null

        override fun onClick(context: Context) {
            school?.id?.let { context.openSchool(it, getFilter()) }
        }

        // Tab to open the school on; none by default
        open fun getFilter(): SchoolFragment.TabType? = filter
    }

    sealed class ReadAloudContent : NotificationContent() {

        /**
         * All fields are non-null, so the image, text and click need no null checks. As a plain
         * class it compares by identity.
         */
        class ReadAloudNotice(
            private val readAloud: ReadAloud,
            private val readingContext: ReadingContext?,
            private val user: User,
        ) : ReadAloudContent() {

            override val imageUrl get() = user.image

            override fun getText(context: Context): CharSequence = StringFormatter.format(
                context, R.string.readAloudText, RichTextHelper(context), user.name, readAloud.title
            )

            override fun onClick(context: Context) {
                // Always navigates; readingContext may be null and is passed through unchanged.
                context.openReadAloud(readAloud.readAloudId, readingContext)
            }
        }
    }
}
