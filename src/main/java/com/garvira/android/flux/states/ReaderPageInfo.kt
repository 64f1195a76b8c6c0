/*
 * Nullable ids of the first and last visible sentences on a page.
 */
package com.garvira.android.flux.states

data class ReaderPageInfo(
        val firstVisibleSentenceId: Int?,
        val lastVisibleSentenceId: Int?
)
