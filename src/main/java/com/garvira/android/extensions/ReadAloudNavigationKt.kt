/*
 * Read-aloud navigation; the reader opener reads the app store's current state once and opens
 * nothing if data is missing.
 */
package com.garvira.android.extensions

import android.content.Context
import app.core.AppHolder
import com.garvira.android.features.reader.activities.ReaderActivity
import com.garvira.android.models.ReaderPosition
import com.garvira.android.models.ReadingContext

/*
 * The read-aloud screens under the names their callers use.
 */
fun Context.openReadAloudReplies(readAloudId: String, readingContext: ReadingContext?, addReplyOnOpen: Boolean) =
    openReadAloud(readAloudId, readingContext, addReplyOnOpen)

/** Opens the reader at the first sentence of the read-aloud, once it and its start quote are known. */
fun Context.openReaderForReadAloud(readAloudId: String, readingContext: ReadingContext?) {
    // A single snapshot of the state; nothing waits for the read-aloud or its quote to load.
    val state = AppHolder.store.state
    val readAloud = state.readAlouds.byId[readAloudId] ?: return
    // Quotes are looked up in the namespace of the reading context, so a quote loaded under
    // another context is not found.
    val sentenceId = state.quotes.ns(readingContext).quotesById[readAloud.startQuoteId]?.sentenceId ?: return
    ReaderActivity.open(this, readAloud.formId, ReaderPosition.Sentence(sentenceId, ReaderPosition.Source.Navigation), readingContext)
}
