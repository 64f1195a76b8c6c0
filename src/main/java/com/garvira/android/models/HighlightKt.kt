/*
 * Adds Android resource lookups for highlight colors and derives a highlight's reading context
 * from its course or school ids.
 */
@file:JvmName("HighlightKt")

package com.garvira.android.models

import androidx.annotation.ColorRes
import com.garvira.android.models.Highlight.Color.*
import com.garvira.android.R
import com.garvira.android.R.color as ColorResources

/**
 * The when covers all four colors, so adding a color fails to compile until a drawable is mapped
 * here.
 */
@get:ColorRes
val Highlight.Color.selectorBackground: Int
    get() = when (this) {
        YELLOW -> R.drawable.selectorYellow
        BLUE -> R.drawable.selectorBlue
        RED -> R.drawable.selectorRed
        GREEN -> R.drawable.selectorGreen
    }

@get:ColorRes
val Highlight.Color.feedHighlightBackgroundColorId: Int
    get() = when (this) {
        YELLOW -> ColorResources.feedHighlightYellow
        BLUE -> ColorResources.feedHighlightBlue
        RED -> ColorResources.feedHighlightRed
        GREEN -> ColorResources.feedHighlightGreen
    }

val Highlight.readingContext: ReadingContext?
    get() {
        // A course id wins over a school id when both are set, and with neither there is no
        // context.
        if (courseId != null) return ReadingContext.Course(courseId)
        if (schoolId != null) return ReadingContext.School(schoolId)
        return null
    }
