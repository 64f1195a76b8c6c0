/*
 * Holds a posted annotation's string id alongside its user content.
 */
package com.garvira.android.models

data class PostedAnnotation(
    val id: String,
    val content: UserContent
)
