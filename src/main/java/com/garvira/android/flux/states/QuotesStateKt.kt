/*
 * Maps a reader context to the key under which QuotesState stores its quote namespace.
 */
@file:JvmName("QuotesStateKt")

package com.garvira.android.flux.states

import com.garvira.android.models.PostingContext
import com.garvira.android.models.ReaderContext
import com.garvira.android.models.ReadingContext

/**
 * Reading and posting contexts for the same course or school get the same key, so they share one
 * namespace; null and other contexts map to "public".
 */
internal fun getNsName(nsName: ReaderContext?) =
    when (nsName) {
        is ReadingContext.Course -> "course:${nsName.courseId}"
        is PostingContext.Course -> "course:${nsName.courseId}"
        is ReadingContext.School -> "school:${nsName.schoolId}"
        is PostingContext.School -> "school:${nsName.schoolId}"
        else -> "public"
    }
