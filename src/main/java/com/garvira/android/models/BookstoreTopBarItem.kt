/*
 * Pairs a top bar label with its target, which stays reassignable.
 */
package com.garvira.android.models

data class BookstoreTopBarItem(
    val title: String,
    var target: BookstoreTarget
)
