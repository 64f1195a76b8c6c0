/*
 * Sealed set of sources, each tagged with a type string and read and written by
 * ReadingActivitySourceAdapter under Gson; Course derives its reading context from courseId, Form
 * carries its own, User has none.
 */
package com.garvira.android.models

import com.google.gson.annotations.JsonAdapter

@JsonAdapter(ReadingActivitySourceAdapter::class)
sealed class ReadingActivitySource(val type: String) {
    open val readingContext: ReadingContext?
        get() = when (this) {
            is Course -> ReadingContext.Course(courseId)
            else -> null
        }

    data class Form(val formId: String, override val readingContext: ReadingContext?) : ReadingActivitySource("form")
    data class User(val userId: String) : ReadingActivitySource("user")
    data class Course(val courseId: String) : ReadingActivitySource("course")
}
