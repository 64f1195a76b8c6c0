/*
 * Renders the header of one feed item in a list and handles that row's menu actions.
 * FeedItemHeader.mapStateToProps calls Props.fromState, which turns the ids on a FeedItem into
 * users, groups, forms, courses and schools held in AppState. render then passes the new and
 * previous Props to bindItem, which picks a per-type bind method by item type. Each bind method
 * fills a string resource's placeholders through StringFormatter, and a RichTextHelper maps each
 * tapped link key to a navigation call. Pin, unpin, edit, report, delete and privacy changes are
 * sent back to the store as dispatches, and pin replacement and delete first ask for confirmation
 * in a dialog.
 */
package com.garvira.android.components

import android.content.Context
import android.content.DialogInterface
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.core.view.isInvisible
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.extensions.findAppCompatActivity
import com.garvira.android.extensions.findMainNavController
import com.garvira.android.extensions.openAuthor
import com.garvira.android.extensions.openBook
import com.garvira.android.extensions.openCourse
import com.garvira.android.extensions.openGroup
import com.garvira.android.extensions.openPostToFeed
import com.garvira.android.extensions.openSchool
import com.garvira.android.extensions.openUser
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.requests.FeedRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Acl
import com.garvira.android.models.Author
import com.garvira.android.models.Course
import com.garvira.android.models.FeedItem
import com.garvira.android.models.FeedType
import com.garvira.android.models.Form
import com.garvira.android.models.Group
import com.garvira.android.models.School
import com.garvira.android.models.User
import com.garvira.android.models.UserContent
import com.garvira.android.ui.HostActivity
import com.garvira.android.ui.base.StoreEpoxyModel
import app.core.AppComponent
import app.core.AppHolder
import app.core.RichTextHelper
import de.hdodenhof.circleimageview.CircleImageView
import app.image.ImageUrls as ImageUrlBuilder
import com.garvira.android.R
import app.markup.StringFormatter

/**
 * Namespace for the feed-row key, the Epoxy model, its Props snapshot and the private binder. It
 * holds no state of its own.
 */
class FeedItemRows {

    /**
     * Identifies one header row. feedType gives the feed the row appears in; when it is null, the
     * row reports no pinned state and canPin is false, so the pin and unpin menu entries stay
     * hidden.
     */
    data class FeedItemKey(val feedItemId: String, val feedType: FeedType? = null)

    /**
     * Store-backed Epoxy model for the feed item header. It maps AppState to Props and delegates
     * all view work to the binder's bindItem and clearView.
     */
    class FeedItemHeader(owner: LifecycleOwner, override val data: FeedItemRows.FeedItemKey) :
        StoreEpoxyModel<FeedItemRows.Props>(owner, R.layout.feed_item_header) {

        init {
            // The data class toString includes both the item id and the feed type. The same item
            // shown in two different feeds therefore gets two distinct Epoxy ids.
            id("FeedItemHeader", data.toString())
        }

        override fun onViewInflated(view: View) {
            super.onViewInflated(view)

            val bodyTextView = view.findViewById<TextView>(R.id.header_text)
            // Without LinkMovementMethod the clickable spans built by RichTextHelper would not
            // react to taps. It is set once at inflation instead of on every bind.
            bodyTextView.movementMethod = LinkMovementMethod.getInstance()
            val timeTextView = view.findViewById<TextView>(R.id.date_text)
            // The date line can hold reading-group links, as built in bindReadingGroups, so it
            // needs the same movement method.
            timeTextView.movementMethod = LinkMovementMethod.getInstance()
        }

        override fun unbind(view: View) {
            // Clearing first cancels any pending avatar load and detaches the menu listener before
            // the view is recycled for another item.
            clearView(view)
            super.unbind(view)
        }

        override fun mapStateToProps(state: AppState): FeedItemRows.Props {
            return Props.fromState(state, data)
        }

        override fun render(props: FeedItemRows.Props, prevProps: FeedItemRows.Props?, view: View) {
            // prevProps is null on the first render for this view. bindItem uses that null to do a
            // full clear, and uses the previous privacy props to skip redundant updates.
            bindItem(view, props, prevProps)
        }
    }

    /**
     * Immutable snapshot of everything the header needs, already looked up from state. Every
     * lookup that misses leaves its field null, and the bind methods read those nulls as "skip" or
     * as an empty name. Because Props is a data class, bindItem can compare parts of it by value.
     */
    data class Props(
        val feedType: FeedType?,
        val feedItem: FeedItem?,
        val isPinned: Boolean = false,
        val user: User? = null,
        val user1: User? = null,
        val user2: User? = null,
        val friend1: User? = null,
        val creator: User? = null,
        val form: Form? = null,
        val readingGroup: Group? = null,
        val readingGroups: List<Group>? = null,
        val targetUser: User? = null,
        val targetCourse: Course? = null,
        val targetSchool: School? = null,
        val course: Course? = null,
        val school: School? = null,
        val canPin: Boolean = false,
        val privacyIndicatorProps: PrivacyIndicator.Props? = null
    ) {

        companion object {
            fun fromState(state: AppState, data: FeedItemRows.FeedItemKey): FeedItemRows.Props {
                val feedItem =
                    state.feeds.feedItems[data.feedItemId] ?: return Props(null, null)

                val feedType = data.feedType
                // The item counts as pinned only when the id stored as this feed's pinned item
                // equals this item's id.
                val isPinned = state.feeds.pinnedFeedItems[feedType?.feedId] == data.feedItemId
                val user = state.users.objects[feedItem.userId]
                // user1 and user2 are the first and second entries of userIds. For userIds [a, b,
                // c], user1 is a and user2 is b. With fewer than two ids, drop(1).firstOrNull()
                // gives null and user2 stays null.
                val user1 = feedItem.userIds?.firstOrNull()?.let { state.users.objects[it] }
                val user2 = feedItem.userIds?.drop(1)?.firstOrNull()?.let { state.users.objects[it] }
                val friend1 = feedItem.friendIds?.firstOrNull()?.let { state.users.objects[it] }
                val creator = state.users.objects[feedItem.creator]
                // For review creation the form comes from the book's first available form, not
                // from the item's formId. Every other type uses formId directly.
                val form = when (feedItem.itemType) {
                    FeedItem.FeedItemType.REVIEW_CREATION -> state.books.books[feedItem.bookId]?.forms?.firstFormAvailable?.let {
                        state.forms.objects[it]
                    }
                    else -> state.forms.objects[feedItem.formId]
                }
                // Posts to a reading group carry the group in targetId. Every other type uses
                // readingGroupId.
                val readingGroup = (if (feedItem.itemType == FeedItem.FeedItemType.POST_READING_GROUP) feedItem.targetId else feedItem.readingGroupId)?.let {
                    state.groups.readingGroups[it]
                }
                // mapNotNull drops acl group ids that are missing from state. The list can
                // therefore be shorter than the acl's ids, or empty.
                val readingGroups = feedItem.acl?.readingGroupIds?.mapNotNull { state.groups.readingGroups[it] }
                // Each target is resolved only for its matching post type. A targetId on any other
                // type is ignored, so at most one of targetUser, targetCourse and targetSchool is
                // non-null.
                val targetUser = if (feedItem.itemType == FeedItem.FeedItemType.POST_USER) {
                    feedItem.targetId?.let { state.users.objects[it] }
                } else {
                    null
                }
                val targetCourse = if (feedItem.itemType == FeedItem.FeedItemType.POST_COURSE) {
                    feedItem.targetId?.let { state.courses.courses[it] }
                } else {
                    null
                }
                val targetSchool = if (feedItem.itemType == FeedItem.FeedItemType.POST_SCHOOL) {
                    feedItem.targetId?.let { state.schools.schools[it] }
                } else {
                    null
                }
                // course and school come from the acl, not from targetId. They drive the context
                // header and the archived-course check on the menu button.
                val course = feedItem.acl?.courseId?.let { state.courses.courses[it] }
                val school = feedItem.acl?.schoolId?.let { state.schools.schools[it] }
                // Without a feed type nothing can be pinned, so canPin defaults to false.
                val canPin = feedType?.canPin(state) ?: false
                val privacyIndicatorProps = PrivacyIndicator.Props.create(state, feedItem.acl)

                return Props(
                    feedType = feedType,
                    feedItem = feedItem,
                    isPinned = isPinned,
                    user = user,
                    user1 = user1,
                    user2 = user2,
                    friend1 = friend1,
                    creator = creator,
                    form = form,
                    readingGroup = readingGroup,
                    readingGroups = readingGroups,
                    targetUser = targetUser,
                    targetCourse = targetCourse,
                    targetSchool = targetSchool,
                    course = course,
                    school = school,
                    canPin = canPin,
                    privacyIndicatorProps = privacyIndicatorProps
                )
            }
        }
    }

    /**
     * Stateless binder shared by every header row. Each method receives the view and Props it
     * works on, and store is used for reads and dispatches.
     */
    private companion object FeedItemBinder2 : AppComponent {

        /**
         * Pins the item directly when the feed has no pinned item yet. Otherwise it first asks
         * whether to replace the current pin. A null feedType returns without doing anything.
         */
        private fun showPinDialog(
            context: Context,
            feedItemId: String,
            feedType: FeedType?,
            feedItemType: FeedItem.FeedItemType
        ) {
            feedType ?: return

            // Already have a pinned item.
            val store = store
            // Reads state synchronously at tap time, so the check reflects the store as of the
            // menu click rather than the Props the row was rendered with.
            val state = store.state
            val pinnedFeedItemId = state.feeds.pinnedFeedItems[feedType.feedId]
            if (pinnedFeedItemId != null) {
                // The dialog cannot be dismissed by back or by an outside tap. Cancel has a null
                // listener, so closing the dialog with it dispatches nothing.
                AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.pin_replace_title))
                    .setMessage(context.getString(R.string.pin_replace_message))
                    .setPositiveButton(context.getString(R.string.pin_replace_confirm)) { dialogInterface, which ->
                        pinItemOnConfirm(feedType, feedItemId, feedItemType, dialogInterface, which)
                    }
                    .setNeutralButton(context.getString(android.R.string.cancel), null)
                    .setCancelable(false)
                    .create()
                    .show()
                return
            }

            // Reached only when this feed has no pinned item.
            store.dispatch(FeedRequests.PinItem(feedType, feedItemId, feedItemType))
        }

        /**
         * Dialog callback for the replace-pin confirmation. It dispatches the same PinItem request
         * as the direct path.
         */
        private fun pinItemOnConfirm(
            feedType: FeedType,
            feedItemId: String,
            feedItemType: FeedItem.FeedItemType,
            dialogInterface: DialogInterface,
            which: Int
        ) {
            store.dispatch(FeedRequests.PinItem(feedType, feedItemId, feedItemType))
        }

        /**
         * Header for a newly created course. It needs both the acl course and the creator; if
         * either is missing it returns without setting the header text.
         */
        private fun bindCourseCreation(view: View, props: FeedItemRows.Props) {
            val course = props.course ?: return
            val creator = props.creator ?: return
            // The course context header is skipped when the row is already shown inside a course
            // feed.
            if (props.feedType !is FeedType.Course) {
                (view.findViewById<View>(R.id.context_header) as FeedItemContextHeader).bindCourse(course)
            }

            view.findViewById<TextView>(R.id.header_text).text =
                StringFormatter.format(view.resources, R.string.feed_course_creation, object : RichTextHelper(view.context) {
                    // Link keys "user" and "course" open the creator and the course. Any other key
                    // goes to the default handler of RichTextHelper.
                    override fun getLinkHandler(): ((String) -> Unit) {
                        return { resourceType ->
                            when (resourceType) {
                                "user" -> openUser(context, creator.id)
                                "course" -> context.openCourse(course.id)
                                else -> super.getLinkHandler()?.invoke(resourceType)
                            }
                        }
                    }
                }, creator.name, course.name)
        }

        /**
         * Fills the date line with the elapsed time. When the item is shared with reading groups,
         * it also lists them as links.
         */
        private fun bindReadingGroups(view: View, props: FeedItemRows.Props) {
            val feedItem = props.feedItem ?: return

            // Taken from the acl ids, not from the resolved groups, so it can be non-empty even
            // when no group was found in state.
            val readingGroupIds = feedItem.acl?.readingGroupIds ?: emptyList()

            // Group links joined into one text, separated by commas.
            val sharedToString = props.readingGroups?.takeIf { it.isNotEmpty() }?.map { "{{link:${it.id}:${it.name}}}" }
                ?.fold(SpannableStringBuilder()) { b, s ->
                    if (b.isNotBlank()) {
                        b.append(", ")
                    }
                    b.append(s)
                }

            if (sharedToString != null) {
                view.findViewById<TextView>(R.id.date_text).text =
                    StringFormatter.format(view.context, R.string.feed_date_shared_with, object : RichTextHelper(view.context) {
                        override fun getLinkHandler(): ((String) -> Unit) {
                            // The link key handed to this handler is the group id from the token,
                            // which is why it can be passed straight to openGroup.
                            return { readingGroupId ->
                                if (readingGroupIds.isNotEmpty()) {
                                    openGroup(context, readingGroupId)
                                }
                            }
                        }
                    }, feedItem.created.elapsedTimeString, sharedToString)
            } else {
                // No resolved groups means the date line shows only the elapsed time.
                view.findViewById<TextView>(R.id.date_text).text = feedItem.created.elapsedTimeString
            }
        }

        /**
         * Header for new friendships. The number of friend ids picks the one, two or many string.
         * The last argument is the count of friends beyond the first; for example, 4 ids gives 3.
         */
        private fun bindFriends(view: View, props: FeedItemRows.Props) {
            val feedItem = props.feedItem
            // The elvis return also smart-casts feedItem to non-null for the rest of the method.
            feedItem?.friendIds ?: return

            view.findViewById<TextView>(R.id.header_text).text =
                StringFormatter.format(view.resources, when (feedItem.friendIds.size) {
                    1 -> R.string.feed_friends_one
                    2 -> R.string.feed_friends_two
                    else -> R.string.feed_friends_many
                }, object : RichTextHelper(view.context) {
                    override fun getLinkHandler(): ((String) -> Unit) {
                        return { resourceType ->
                            when (resourceType) {
                                "user1" -> props.user?.id?.let { openUser(context, it) }
                                "user2" -> props.friend1?.id?.let { openUser(context, it) }
                                else -> super.getLinkHandler()?.invoke(resourceType)
                            }
                        }
                    }
                }, props.user?.name ?: "", props.friend1?.name ?: "", feedItem.friendIds.size - 1)
        }

        /**
         * Header for a newly created reading group. It needs both the group and its creator, or it
         * leaves the header text unset.
         */
        private fun bindGroupCreation(view: View, props: FeedItemRows.Props) {
            val group = props.readingGroup ?: return
            val creator = props.creator ?: return

            view.findViewById<TextView>(R.id.header_text).text = StringFormatter.format(view.resources, R.string.feed_group_creation, object : RichTextHelper(view.context) {
                override fun getLinkHandler(): ((String) -> Unit) {
                    return { resourceType ->
                        when (resourceType) {
                            "user" -> openUser(context, creator.id)
                            "group" -> openGroup(context, group.id)
                            else -> super.getLinkHandler()?.invoke(resourceType)
                        }
                    }
                }
            }, creator.name, group.name)
        }

        /**
         * Header for users joining a group. The size of userIds picks the string, and a null list
         * falls to the many string.
         */
        private fun bindGroups(view: View, props: FeedItemRows.Props) {
            val group = props.readingGroup ?: return

            view.findViewById<TextView>(R.id.header_text).text =
                StringFormatter.format(view.resources, when (props.feedItem?.userIds?.size) {
                    1 -> R.string.feed_groups_one
                    2 -> R.string.feed_groups_two
                    else -> R.string.feed_groups_many
                }, object : RichTextHelper(view.context) {
                    override fun getLinkHandler(): ((String) -> Unit) {
                        return { resourceType ->
                            when (resourceType) {
                                "group" -> openGroup(context, group.id)
                                "user1" -> props.user1?.id?.let { openUser(context, it) }
                                "user2" -> props.user2?.id?.let { openUser(context, it) }
                                else -> super.getLinkHandler()?.invoke(resourceType)
                            }
                        }
                    }
                }, props.user1?.name ?: "", props.user2?.name ?: "", ((props.feedItem?.userIds?.size ?: 0) - 2).toString(), group.name)
        }

        /**
         * Header for highlights in a book. It needs both the highlights list and a resolved form,
         * or it returns before touching the view.
         */
        private fun bindHighlights(view: View, props: FeedItemRows.Props) {
            val feedItem = props.feedItem
            // This elvis return also smart-casts feedItem to non-null below.
            feedItem?.highlights ?: return
            val form = props.form ?: return

            // Only one context header is bound. The course takes precedence over the school, and
            // each is skipped inside its own feed type.
            when {
                props.course != null && props.feedType !is FeedType.Course ->
                    (view.findViewById<View>(R.id.context_header) as FeedItemContextHeader).bindCourse(props.course)
                props.school != null && props.feedType !is FeedType.School ->
                    (view.findViewById<View>(R.id.context_header) as FeedItemContextHeader)
                        .bindSchool(props.school)
            }

            // Only the first listed author is named and linked. When there are none, a localized
            // unknown-author name is shown and the "author" link does nothing.
            val author: Author? = form.authors?.firstOrNull()
            view.findViewById<TextView>(R.id.header_text).text =
                StringFormatter.format(view.resources, if (feedItem.highlights.size == 1) R.string.feed_highlight_one else  R.string.feed_highlights_many, object : RichTextHelper(view.context) {
                    override fun getLinkHandler(): ((String) -> Unit) {
                        return { resourceType ->
                            when (resourceType) {
                                "book" -> openBook(context, form.id)
                                "author" -> author?.id?.let { openAuthor(context, it) }
                                "user" -> props.user?.id?.let { openUser(context, it) }
                                else -> super.getLinkHandler()?.invoke(resourceType)
                            }
                        }
                    }
                }, props.user?.name ?: "", form.title, author?.name ?: view.resources.getString(R.string.unknown_author_name), feedItem.highlights.size)
        }

        /**
         * Header for a post to a course. It returns if the target course is not in state, while a
         * missing posting user only yields an empty name.
         */
        private fun bindPostCourse(view: View, props: FeedItemRows.Props) {
            val postingUser = props.user
            val course = props.targetCourse ?: return

            if (props.feedType !is FeedType.Course) {
                (view.findViewById<View>(R.id.context_header) as FeedItemContextHeader).bindCourse(course)
            }

            view.findViewById<TextView>(R.id.header_text).text =
                StringFormatter.format(view.resources, R.string.feed_post_course, object : RichTextHelper(view.context) {
                    override fun getLinkHandler(): ((String) -> Unit) {
                        return { resourceType ->
                            when (resourceType) {
                                "postingUser" -> postingUser?.id?.let { openUser(context, it) }
                                else -> super.getLinkHandler()?.invoke(resourceType)
                            }
                        }
                    }
                }, postingUser?.name ?: "")
        }

        /**
         * Header for a post to a reading group. Both user and group may be missing: names become
         * empty and their links do nothing.
         */
        private fun bindPostReadingGroup(view: View, props: FeedItemRows.Props) {
            val postingUser = props.user
            val readingGroup = props.readingGroup

            view.findViewById<TextView>(R.id.header_text).text =
                StringFormatter.format(view.resources, R.string.feed_post_reading_group, object : RichTextHelper(view.context) {
                    override fun getLinkHandler(): ((String) -> Unit) {
                        return { resourceType ->
                            when (resourceType) {
                                "user" -> postingUser?.id?.let { openUser(context, it) }
                                "group" -> readingGroup?.id?.let { openGroup(context, it) }
                                else -> super.getLinkHandler()?.invoke(resourceType)
                            }
                        }
                    }
                }, postingUser?.name ?: "", readingGroup?.name ?: "")
        }

        /**
         * Header for a post to a school. The context header is bound only when the school is known
         * and the row is not in a school feed.
         */
        private fun bindPostSchool(view: View, props: FeedItemRows.Props) {
            val postingUser = props.user
            val school = props.targetSchool

            if (school != null && props.feedType !is FeedType.School) {
                (view.findViewById<View>(R.id.context_header) as FeedItemContextHeader).bindSchool(school)
            }

            view.findViewById<TextView>(R.id.header_text).text =
                StringFormatter.format(view.resources, R.string.feed_post_school, object : RichTextHelper(view.context) {
                    override fun getLinkHandler(): ((String) -> Unit) {
                        return { resourceType ->
                            when (resourceType) {
                                "postingUser" -> postingUser?.id?.let { openUser(context, it) }
                                "school" -> school?.id?.let { openSchool(context, it) }
                                else -> super.getLinkHandler()?.invoke(resourceType)
                            }
                        }
                    }
                }, postingUser?.name ?: "", school?.name ?: "")
        }

        /**
         * Header for a post on a user's page. Equal ids pick the self string. If both users are
         * missing, null equals null and the self string is chosen as well.
         */
        private fun bindPostUser(view: View, props: FeedItemRows.Props) {
            val postingUser = props.user
            val targetUser = props.targetUser

            view.findViewById<TextView>(R.id.header_text).text =
                StringFormatter.format(view.resources, if (postingUser?.id == targetUser?.id) R.string.feed_post_user_self else R.string.feed_post_user_other, object : RichTextHelper(view.context) {
                    override fun getLinkHandler(): ((String) -> Unit) {
                        return { resourceType ->
                            when (resourceType) {
                                "postingUser" -> postingUser?.id?.let { openUser(context, it) }
                                "targetUser" -> targetUser?.id?.let { openUser(context, it) }
                                else -> super.getLinkHandler()?.invoke(resourceType)
                            }
                        }
                    }
                }, postingUser?.name ?: "", targetUser?.name ?: "")
        }

        /**
         * Header for read-alouds of a book. Unlike the other bind methods, it resolves the plural
         * form first with getQuantityString and then passes the finished text through
         * StringFormatter only to turn link markup into spans.
         */
        private fun bindReadAlouds(view: View, props: FeedItemRows.Props) {
            val form = props.form ?: return
            when {
                props.course != null && props.feedType !is FeedType.Course ->
                    (view.findViewById<View>(R.id.context_header) as FeedItemContextHeader).bindCourse(props.course)
                props.school != null && props.feedType !is FeedType.School ->
                    (view.findViewById<View>(R.id.context_header) as FeedItemContextHeader)
                        .bindSchool(props.school)
            }
            val author: Author? = form.authors?.firstOrNull()
            // A missing list counts as 0, which selects the resource's zero or other plural form
            // for the current locale.
            val readAloudsCount = props.feedItem?.readAloudIds?.size ?: 0
            val formatted =
                view.resources.getQuantityString(R.plurals.feed_read_alouds, readAloudsCount, props.user?.name ?: "", form.title, author?.name ?: view.resources.getString(R.string.unknown_author_name), readAloudsCount)
            view.findViewById<TextView>(R.id.header_text).text = StringFormatter.format(formatted, object : RichTextHelper(view.context) {
                override fun getLinkHandler(): ((String) -> Unit) {
                    return { resourceType ->
                        when (resourceType) {
                            "book" -> openBook(context, form.id)
                            "author" -> author?.id?.let { openAuthor(context, it) }
                            "user" -> props.user?.id?.let { openUser(context, it) }
                            else -> super.getLinkHandler()?.invoke(resourceType)
                        }
                    }
                }
            })
        }

        /**
         * Header for a new review. When the form or creator is missing, the header is set to empty
         * text instead of being left as it was.
         */
        private fun bindReviewCreation(view: View, props: FeedItemRows.Props) {
            val form = props.form
            val creator = props.creator

            view.findViewById<TextView>(R.id.header_text).text = if (form != null && creator != null) {
                StringFormatter.format(view.resources, R.string.feed_review_creation, object : RichTextHelper(view.context) {
                    override fun getLinkHandler(): ((String) -> Unit) {
                        return { resourceType ->
                            when (resourceType) {
                                "user" -> openUser(context, creator.id)
                                "form" -> openBook(context, form.id)
                                else -> super.getLinkHandler()?.invoke(resourceType)
                            }
                        }
                    }
                }, creator.name, form.title)
            } else {
                ""
            }
        }

        /**
         * Entry point for each render. It clears or resets the row, binds the date line, pinned
         * badge and header text for the item type, then the avatar, privacy indicator and menu
         * button.
         */
        private fun bindItem(
            view: View,
            props: FeedItemRows.Props,
            previousProps: FeedItemRows.Props?
        ) {
            // A missing item clears the view and stops. clearView returns Unit, so it can serve as
            // the return value.
            val feedItem = props.feedItem ?: return clearView(view)

            if (previousProps == null) {
                // First bind for this view: reset the recycled parts before binding. Later renders
                // update the row in place.
                clearView(view)
            }

            // The avatar defaults to the item's user. Group joins show the first joining user
            // instead, and the creation types show the creator.
            var imageUrl: String? = props.user?.image

            // Runs for every item type, because the date line is shared by all of them.
            bindReadingGroups(view, props)

            view.findViewById<View>(R.id.pinned_badge).visibility = if (props.isPinned) View.VISIBLE else View.GONE

            when (feedItem.itemType) {
                FeedItem.FeedItemType.HIGHLIGHTS -> bindHighlights(view, props)
                FeedItem.FeedItemType.FRIENDS -> bindFriends(view, props)
                FeedItem.FeedItemType.GROUPS -> {
                    bindGroups(view, props)
                    imageUrl = props.user1?.image
                }
                FeedItem.FeedItemType.GROUP_CREATION -> {
                    bindGroupCreation(view, props)
                    imageUrl = props.creator?.image
                }
                FeedItem.FeedItemType.POST_READING_GROUP -> bindPostReadingGroup(view, props)
                FeedItem.FeedItemType.POST_USER -> bindPostUser(view, props)
                FeedItem.FeedItemType.POST_COURSE -> bindPostCourse(view, props)
                FeedItem.FeedItemType.POST_SCHOOL -> bindPostSchool(view, props)
                FeedItem.FeedItemType.COURSE_CREATION -> {
                    bindCourseCreation(view, props)
                    imageUrl = props.creator?.image
                }
                FeedItem.FeedItemType.REVIEW_CREATION -> {
                    bindReviewCreation(view, props)
                    imageUrl = props.creator?.image
                }
                FeedItem.FeedItemType.READ_ALOUDS -> bindReadAlouds(view, props)
                else -> {}
            }

            if (imageUrl != null) {
                // The image URL is requested at the avatar dimension in pixels. When imageUrl is
                // null, no load starts.
                AppHolder.imageLoader.load(ImageUrlBuilder.withSmallestSide(imageUrl, view.resources.getDimensionPixelSize(
                        R.dimen.avatar_size))).into(view.findViewById<ImageView>(R.id.avatar))
            }

            // Only update the privacy indicator when its props changed.
            if (props.privacyIndicatorProps != previousProps?.privacyIndicatorProps) {
                view.findViewById<PrivacyIndicator>(R.id.privacy_indicator).setProps(props.privacyIndicatorProps)
            }

            // The listener is replaced on each render so it captures the current feedItem and
            // feedType. It sends both the new acl value and the item's current one.
            view.findViewById<PrivacyIndicator>(R.id.privacy_indicator).listener = object : PrivacyIndicator.OnPrivacyChangedListener {
                override fun onPrivacyChanged(acl: Acl) {
                    // A chosen acl without a value is ignored and nothing is dispatched.
                    val privacy = acl.value ?: return
                    store.dispatch(
                        FeedRequests.UpdateFeedItemPrivacy(
                            props.feedType,
                            feedItem.id,
                            privacy,
                            feedItem.acl?.value
                        )
                    )
                }
            }

            view.findViewById<ImageButton>(R.id.menu).apply {
                // isInvisible hides the button but keeps its layout space for items in an archived
                // course. The click listener is still rebound with the current props.
                isInvisible = props.course?.archived == true
                setOnClickListener { clickedView -> showItemMenu(view, props, feedItem, clickedView) }
            }
        }

        /**
         * Builds the overflow menu each time it is opened. It is anchored to the row's menu
         * button, and entries are shown or hidden from Props and the item's acl.
         */
        private fun showItemMenu(
            view: View,
            props: FeedItemRows.Props,
            feedItem: FeedItem,
            clickedView: View
        ) {
            val popupMenu = PopupMenu(
                view.context,
                view.findViewById(R.id.menu)
            )
            popupMenu.inflate(R.menu.feed_item)
            // Pin and unpin are mutually exclusive, and both require canPin. Pinning is offered
            // only when the item is not already pinned.
            popupMenu.menu.findItem(R.id.action_pin)?.isVisible = props.canPin && !props.isPinned
            popupMenu.menu.findItem(R.id.action_unpin)?.isVisible = props.canPin && props.isPinned
            // Edit is offered only for the four post types, when the acl grants edit and the
            // content is not audio. The safe calls on findItem mean an item missing from the menu
            // resource is simply skipped.
            popupMenu.menu.findItem(R.id.action_edit)?.isVisible = feedItem.itemType in
                    listOf(
                        FeedItem.FeedItemType.POST_COURSE,
                        FeedItem.FeedItemType.POST_READING_GROUP,
                        FeedItem.FeedItemType.POST_SCHOOL,
                        FeedItem.FeedItemType.POST_USER
                    ) && feedItem.acl?.can?.edit == true && feedItem.content !is UserContent.Audio
            // Delete follows only the acl permission. Report has no visibility rule here, so it
            // stays as the menu resource defines it.
            popupMenu.menu.findItem(R.id.action_delete)?.isVisible = feedItem.acl?.can?.delete == true

            popupMenu.setOnMenuItemClickListener { onItemMenuClick(view, props, feedItem, it) }
            popupMenu.show()
        }

        /**
         * Routes a menu choice to its action and always returns true, marking every click as
         * handled.
         */
        private fun onItemMenuClick(
            view: View,
            props: FeedItemRows.Props,
            feedItem: FeedItem,
            menuItem: MenuItem
        ): Boolean {
            val context = view.context
            val feedType = props.feedType
            when (menuItem.itemId) {
                R.id.action_pin -> showPinDialog(
                    context,
                    feedItem.id,
                    feedType,
                    feedItem.itemType
                )
                // Unpin and edit need a feed type and become no-ops when it is null. Pin handles
                // the same null inside showPinDialog.
                R.id.action_unpin -> feedType?.run {
                    store.dispatch(FeedRequests.UnpinItem(this, feedItem.id, feedItem.itemType))
                }
                R.id.action_edit -> feedType?.run { openPostToFeed(context, this, feedItem.id) }
                R.id.action_report -> store.dispatch(FeedbackAction.ShowReportContentDialog(
                    FeedbackAction.ShowReportContentDialog.Target.FeedItem(feedItem.id)
                ))
                // Delete goes through a confirmation dialog and, unlike pin, accepts a null feed
                // type.
                R.id.action_delete -> showDeleteDialog(context, feedType, feedItem.id)
            }
            return true
        }

        /**
         * Resets the parts of the row that would carry over to another item: the context header,
         * the avatar and the menu click listener.
         */
        private fun clearView(view: View) {
            view.findViewById<FeedItemContextHeader>(R.id.context_header).clear()

            // Cancelling first keeps a slower load for the previous item from landing in this
            // avatar after it has been reset.
            AppHolder.imageLoader.cancelRequest(view.findViewById<ImageView>(R.id.avatar))
            view.findViewById<CircleImageView>(R.id.avatar).setImageResource(0)
            view.findViewById<ImageButton>(R.id.menu).setOnClickListener(null)
        }

        /**
         * Non-cancelable confirmation. Only the confirm button reaches confirmDelete; Cancel
         * closes the dialog without dispatching.
         */
        private fun showDeleteDialog(context: Context, feedType: FeedType?, feedItemId: String) {
            val alertDialogBuilder = AlertDialog.Builder(context)
            alertDialogBuilder.setTitle(context.getString(R.string.delete_feed_item_title))
            alertDialogBuilder.setMessage(context.getString(R.string.delete_feed_item_message))
            alertDialogBuilder.setPositiveButton(context.getString(R.string.delete_feed_item_confirm)) { dialogInterface, which ->
                confirmDelete(feedType, feedItemId, context, dialogInterface, which)
            }
            alertDialogBuilder.setNeutralButton(context.getString(android.R.string.cancel), null)
            alertDialogBuilder.setCancelable(false)
            alertDialogBuilder.create().show()
        }

        /**
         * Dispatches the delete and then leaves the screen that showed the item. If the current
         * main destination is the feed-item screen, it is popped. Otherwise a HostActivity is
         * finished, and any other activity stays open.
         */
        private fun confirmDelete(
            feedType: FeedType?,
            feedItemId: String,
            context: Context,
            dialogInterface: DialogInterface,
            which: Int
        ) {
            store.dispatch(FeedRequests.DeleteFeedItem(feedType, feedItemId))
            val mainNavController = findAppCompatActivity(context)?.findMainNavController()
            val destination = mainNavController?.currentDestination
            // The pop happens only when the controller and its current destination exist and that
            // destination is the single feed-item screen.
            if (mainNavController != null && destination != null && destination.id == R.id.feedItemFragment) {
                mainNavController.popBackStack()
            } else {
                (findAppCompatActivity(context) as? HostActivity)?.finish()
            }
        }

    }
}
