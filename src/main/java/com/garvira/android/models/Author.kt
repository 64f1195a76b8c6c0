/*
 * Holds an author's id, slug, name and image, where image, biography (a string-to-string map) and
 * role may be null.
 */
package com.garvira.android.models

data class Author(
    val id: String,
    val image: String?,
    val slug: String,
    val name: String,
    val biography: Map<String, String>? = null,
    val role: String? = null
)
