package com.garvira.android.components

import com.garvira.android.models.ReadingActivity
import com.garvira.android.models.ReadingActivityParams

/**
 * One reading activity of a list, with the params the list was loaded with.
 */
data class ReadingActivityPair(
    val readingActivity: ReadingActivity,
    val readingActivityParams: ReadingActivityParams
)
