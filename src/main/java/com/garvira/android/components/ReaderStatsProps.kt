/*
 * Carries the values a reader stats view renders as one data class: role flags, optional reading
 * objectives, nullable time and count fields, and an offline flag, with equality taken from all
 * fields.
 */
package com.garvira.android.components

import com.garvira.android.models.ReadingObjectives

data class ReaderStatsProps(
  val isCurrentUser: Boolean,
  val isTeacher: Boolean,
  val readingObjectives: ReadingObjectives?,
  val readingTimeMinutes: Int?,
  val pagesRead: Int?,
  val annotationCount: Int?,
  val highlightCount: Int?,
  val reactionCount: Int?,
  val isOffline: Boolean,
) {

  // Printed under the short name "Props".
  override fun toString(): String =
    "Props(isCurrentUser=$isCurrentUser, isTeacher=$isTeacher, readingObjectives=$readingObjectives, readingTimeMinutes=$readingTimeMinutes, pagesRead=$pagesRead, annotationCount=$annotationCount, highlightCount=$highlightCount, reactionCount=$reactionCount, isOffline=$isOffline)"
}
