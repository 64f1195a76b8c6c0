/*
 * Assembles a bookstore from a required header, lists of sidebar sections and contents, and a
 * nullable footer; the JSON keys id, sidebar and content fill storeId, sidebarSections and
 * contents.
 */
package com.garvira.android.models

import com.google.gson.annotations.SerializedName

data class Bookstore(
    @SerializedName("id")
    val storeId: String,
    val header: BookstoreHeader,
    @SerializedName("sidebar")
    val sidebarSections: List<BookstoreSidebarSection>,
    @SerializedName("content")
    val contents: List<BookstoreContent>,
    val footer: BookstoreFooter?
)
