/*
 * Two screen states: browsing downloaded books, or selecting them for deletion.
 */
package com.garvira.android.features.books.fragments

enum class DisplayMode {
    LIST,
    EDIT
}
