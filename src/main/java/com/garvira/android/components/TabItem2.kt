/*
 * Holds a tab's title string resource and its active and separator flags, with both flags off by
 * default.
 */
package com.garvira.android.components

import androidx.annotation.StringRes

data class TabItem2(@StringRes val titleResId: Int,
                    val isActive: Boolean = false,
                    val showSeparator: Boolean = false) {

    /**
     * Prints all three fields under a fixed "Data" label.
     */
    override fun toString(): String =
        "Data(titleResId=$titleResId, isActive=$isActive, showSeparator=$showSeparator)"
}
