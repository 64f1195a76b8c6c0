/*
 * Carries the read aloud id and reading context for a container cell, with the open and delete
 * actions shown by default.
 */
package com.garvira.android.features.readaloud

import com.garvira.android.models.ReadingContext

data class ReadAloudContainerArgs(
        val readAloudId: String,
        val readingContext: ReadingContext?,
        val showOpenAction: Boolean = true,
        val showDeleteAction: Boolean = true
)
