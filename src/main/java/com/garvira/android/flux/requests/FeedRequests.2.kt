package com.garvira.android.flux.requests

import com.garvira.android.models.FeedItem
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.getReadingContext
import org.rekotlin.Action

/**
 * Gathers every id referenced by a page of feed items, then dispatches one batch fetch per entity
 * kind, so the page costs a fixed number of requests however many items it holds. Batches are
 * dispatched even when their id list is empty.
 */
internal fun onFeedItemsFetched(objects: List<FeedItem>, dispatch: (Action) -> Unit) {
    val quotesIdsTodo = mutableSetOf<String>()
    // Quotes are keyed by course or school because they are fetched within that reading context; a
    // plain set would lose which context each quote belongs to.
    val courseQuotesIdsTodo = mutableMapOf<String, Set<String>>()
    val schoolQuotesIdsTodo = mutableMapOf<String, Set<String>>()
    val formsIdsTodo = mutableSetOf<String>()
    val userIdsTodo = mutableSetOf<String>()
    val pgroupIdsTodo = mutableSetOf<String>()
    val schoolIdsTodo = mutableSetOf<String>()
    val coursesIdsTodo = mutableSetOf<String>()
    val booksIdsTodo = mutableSetOf<String>()
    val annotationsIdsTodo = mutableSetOf<String>()
    // A list, not a set, so a review id shared by several items is queued once per item.
    val reviewsIdsTodo = mutableListOf<String?>()
    val readAloudIdsTodo = mutableMapOf<ReadingContext, Set<String>>()

    // Sets drop duplicate ids across items.
    objects.forEach { item ->

        item.highlights?.mapNotNull { it.quoteId }?.let { quoteIds ->
            when {
                // A course takes precedence over a school: an item carrying both has its quotes
                // fetched only in the course context.
                item.courseId != null -> {
                    courseQuotesIdsTodo[item.courseId] =
                        courseQuotesIdsTodo[item.courseId].orEmpty().plus(quoteIds)
                }
                item.schoolId != null -> {
                    schoolQuotesIdsTodo[item.schoolId] =
                        schoolQuotesIdsTodo[item.schoolId].orEmpty().plus(quoteIds)
                }
                else -> {
                    quotesIdsTodo.addAll(quoteIds)
                }
            }
        }

        // Highlights without annotation ids are skipped; the rest are flattened into one set.
        item.highlights?.mapNotNull { it.annotationsIds }?.forEach {
            annotationsIdsTodo.addAll(it)
        }

        item.userId?.let { userIdsTodo.add(it) }
        item.creator?.let { userIdsTodo.add(it) }
        item.friendIds?.let { userIdsTodo.addAll(it) }
        item.formId?.let { formsIdsTodo.add(it) }
        item.readingGroupId?.let { pgroupIdsTodo.add(it) }
        item.userIds?.let { userIdsTodo.addAll(it) }
        item.courseId?.let { coursesIdsTodo.add(it) }
        item.schoolId?.let { schoolIdsTodo.add(it) }
        item.bookId?.let { booksIdsTodo.add(it) }
        item.reviewId?.let { reviewsIdsTodo.add(it) }

        // Only items with read-alouds compute a reading context, and ids are grouped by it so each
        // context gets its own batch.
        if (item.readAloudIds?.isNotEmpty() == true) {
            val context = item.getReadingContext()
            readAloudIdsTodo[context] =
                readAloudIdsTodo[context].orEmpty().plus(item.readAloudIds)
        }

        item.acl?.courseId?.let { coursesIdsTodo.add(it) }

        // The target id points to a different entity kind depending on the post type; other types
        // ignore it.
        when (item.itemType) {
            FeedItem.FeedItemType.POST_READING_GROUP -> {
                item.targetId?.let { pgroupIdsTodo.add(it) }
            }
            FeedItem.FeedItemType.POST_USER -> {
                item.targetId?.let { userIdsTodo.add(it) }
            }
            FeedItem.FeedItemType.POST_SCHOOL -> {
                item.targetId?.let { schoolIdsTodo.add(it) }
            }
            FeedItem.FeedItemType.POST_COURSE -> {
                item.targetId?.let { coursesIdsTodo.add(it) }
            }
            else -> {
            }
        }
    }

    dispatch(AnnotationsRequests.BatchFetch(annotationsIdsTodo.toList()))
    dispatch(QuotesRequests.BatchFetchById(quotesIdsTodo.toList(), null))

    // Batch all quotes with a course context
    courseQuotesIdsTodo.forEach { (courseId, quotesIds) ->
        dispatch(QuotesRequests.BatchFetchById(quotesIds.toList(), ReadingContext.Course(courseId)))
    }

    // Batch all quotes with a school context
    schoolQuotesIdsTodo.forEach { (schoolId, quotesIds) ->
        dispatch(QuotesRequests.BatchFetchById(quotesIds.toList(), ReadingContext.School(schoolId)))
    }

    dispatch(FormsRequests.BatchFetch(formsIdsTodo.toList()))
    dispatch(UserRequests.BatchFetch(userIdsTodo.toList()))
    dispatch(GroupsRequests.BatchFetch(pgroupIdsTodo.toList()))
    // Member counts use the same group ids as the group fetch.
    dispatch(GroupsRequests.BatchFetchMembersCount(pgroupIdsTodo.toList()))
    dispatch(SchoolRequests.BatchFetch(schoolIdsTodo.toList()))
    dispatch(CoursesRequests.BatchFetch(coursesIdsTodo.toList()))
    dispatch(BooksRequests.BatchFetch(booksIdsTodo.toList()))
    dispatch(BooksRequests.BatchFetchReviews(reviewsIdsTodo.toList()))

    // Batch fetch all read alouds matching a certain context
    readAloudIdsTodo.forEach { (context, readAloudIds) ->
        dispatch(ReadAloudsRequests.BatchFetchByIds(readAloudIds.toList(), context))
    }
}
