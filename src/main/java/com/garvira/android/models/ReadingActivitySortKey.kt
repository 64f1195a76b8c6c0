/*
 * Lists the sort orders for reading activity, each mapped to a display string resource and to a
 * serialized string; both whens are exhaustive, so a new constant must be added to each.
 */
package com.garvira.android.models

import androidx.annotation.StringRes
import com.garvira.android.R

enum class ReadingActivitySortKey {
    FORM,
    LATEST,
    POPULARITY;

    @get:StringRes
    val nameResId: Int
        get() = when (this) {
            FORM -> R.string.reading_activity_sort_form
            POPULARITY -> R.string.reading_activity_sort_popularity
            LATEST -> R.string.reading_activity_sort_latest
        }

    val serializedName: String
        get() = when (this) {
            FORM -> "sentence"
            POPULARITY -> "-score"
            LATEST -> "-last_change"
        }
}
