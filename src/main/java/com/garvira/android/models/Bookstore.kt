package com.garvira.android.models

import com.google.gson.annotations.SerializedName as c

/**
 * Footer is nullable but has no default, so null must be passed explicitly.
 */
data class Bookstore(
    @c("id")
    val storeId: String,
    val header: BookstoreHeader,
    @c("sidebar")
    val sidebarSections: List<BookstoreSidebarSection>,
    @c("content")
    val contents: List<BookstoreContent>,
    val footer: BookstoreFooter?
)
