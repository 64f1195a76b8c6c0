/*
 * Holds a search result's id, title, optional image and list of authors.
 */
package com.garvira.android.models

data class SentenceFormSearchResult(
    val id: String,
    val image: String? = null,
    val title: String,
    val authors: List<AuthorSearchResult>
)
