/*
 * Value key that pairs a read-aloud id with a reading context; data-class equality compares both
 * fields.
 */
package com.garvira.android.features.readaloud

import com.garvira.android.models.ReadingContext

data class ReadAloudKey(val readAloudId: String, val readingContext: ReadingContext) {
    override fun toString(): String = "Data(readAloudId=$readAloudId, readingContext=$readingContext)"
}
