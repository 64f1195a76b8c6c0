/*
 * Maps bookstore JSON, reading key "store" into storeId and "topbar" into topBar.
 */
package com.garvira.android.models

import com.google.gson.annotations.SerializedName

data class BookstoreRoot(
    @SerializedName("store")
    val storeId: String,
    @SerializedName("topbar")
    val topBar: List<BookstoreTopBarItem>
)
