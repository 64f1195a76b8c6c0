/*
 * Derives who made a feed item and where it was read. The file's Java class name is pinned to
 * FeedItemKt.
 */
@file:JvmName("FeedItemKt")

package com.garvira.android.models

val FeedItem.makerId: String?
  get() = when (itemType) {
    FeedItem.FeedItemType.UNKNOWN -> null
    FeedItem.FeedItemType.READ_ALOUDS,
    FeedItem.FeedItemType.HIGHLIGHTS,
    FeedItem.FeedItemType.FRIENDS,
    FeedItem.FeedItemType.POST_READING_GROUP,
    FeedItem.FeedItemType.POST_USER,
    FeedItem.FeedItemType.POST_COURSE,
    FeedItem.FeedItemType.POST_SCHOOL -> userId
    // Null when userIds is null or empty.
    FeedItem.FeedItemType.GROUPS -> userIds?.firstOrNull()
    FeedItem.FeedItemType.GROUP_CREATION,
    FeedItem.FeedItemType.COURSE_CREATION,
    FeedItem.FeedItemType.REVIEW_CREATION -> creator
  }

val FeedItem.readingContext: ReadingContext?
  get() = when {
    // A course takes precedence over a school when both are set.
    courseId != null -> {
      ReadingContext.Course(courseId)
    }
    schoolId != null -> {
      ReadingContext.School(schoolId)
    }
    else -> null
  }
