/*
 * Holds a row's title, description and separator flag, plus an optional click action.
 */
package com.garvira.android.components

data class DescriptionRow(
    val description: CharSequence,
    val title: CharSequence,
    val showSeparator: Boolean
) {
    var action: (() -> Unit)? = null
}
