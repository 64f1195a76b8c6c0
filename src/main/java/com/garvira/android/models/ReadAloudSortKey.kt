/*
 * Pairs each readaloud sort order with its request key; a leading minus means descending.
 */
package com.garvira.android.models

enum class ReadAloudSortKey(val requestKey: String) {
    CREATED_ASC("created"),
    CREATED_DESC("-created")
}
