/*
 * Search result for a form; a missing image is replaced by a fixed default book image.
 */
package com.garvira.android.models

data class FormSearchResult(
    val image: String? = null,
    val title: String,
    val description: String? = null,
    val authors: List<Author>? = null
) {

    val imageUrlOrDefault: String
        get() = image ?: "https://storage.googleapis.com/s5-bucket/queensgate/defaults/book.jpg"
}
