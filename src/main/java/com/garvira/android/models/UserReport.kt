/*
 * Report with a required creation time; the author, ids and reading context may be null.
 */
package com.garvira.android.models

data class UserReport(
    val author: User?,
    val navigationId: String?,
    val contentId: String?,
    val created: EpochTimestamp,
    val readingContext: ReadingContext? = null
)
