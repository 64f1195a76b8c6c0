/*
 * Carries an author's name and slug, with an image that may be null.
 */
package com.garvira.android.models

data class AuthorSearchResult(
    val name: String,
    val slug: String,
    val image: String? = null
)
