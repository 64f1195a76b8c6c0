package com.garvira.android.features.readaloud

import com.garvira.android.models.ReadingContext

/**
 * Cell id equality depends on every field here.
 */
data class Data(
        val readAloudId: String,
        val readingContext: ReadingContext?,
        val showOpenAction: Boolean,
        val showDeleteAction: Boolean
)
