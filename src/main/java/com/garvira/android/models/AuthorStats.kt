package com.garvira.android.models

import u7.c

/**
 * Pages read is a non-null Int, so there is always a count.
 */
data class AuthorStats(val id: String, @c("pages_read") val pagesRead: Int)
