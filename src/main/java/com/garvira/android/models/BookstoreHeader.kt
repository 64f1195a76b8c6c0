/*
 * Groups a header's title and image with a description that may be null.
 */
package com.garvira.android.models

data class BookstoreHeader(
    val title: BookstoreHeaderTitle,
    val image: BookstoreHeaderImage,
    val description: BookstoreHeaderDescription?
)
