/*
 * Models a piece of audio being recorded for one of several targets: an annotation, a feed
 * comment, a feed post, a read-aloud session or a read-aloud reply. Each target holds a recording
 * State and an optional filename. Callers move an item between states through reduce, which
 * returns a copy with the new state. Passing a null filename keeps the old one in every variant
 * except FeedPost.
 */
package com.garvira.android.models

import com.garvira.android.flux.states.ReaderSelection

sealed class AudioContent {

    abstract val state: State
    abstract fun reduce(state: State, filename: String? = null): AudioContent
    abstract val filename: String?

    enum class State {
        ASKING_FOR_PERMISSION,
        ASKING_FOR_RECORD,
        RECORDING,
        RECORDED,
        UPLOADING,
        UPLOAD_ERROR;

        // True from recording through upload and upload failure, and false while still asking for
        // permission or for a recording to start.
        fun isRecordActive() = when (this) {
            RECORDED,
            RECORDING,
            UPLOADING,
            UPLOAD_ERROR -> true
            ASKING_FOR_PERMISSION,
            ASKING_FOR_RECORD -> false
        }
    }

    data class Annotation(
        val readingContext: ReadingContext? = null,
        val selection: ReaderSelection? = null,
        override val filename: String? = null,
        val quoteId: String? = null,
        val annotationId: String? = null,
        override val state: State
    ) : AudioContent() {

        override fun reduce(state: State, filename: String?): AudioContent =
            copy(state = state, filename = filename ?: this.filename)

        /**
         * Returns a reference only when both ids are given and the selection is a Sentence, and
         * null otherwise. For example, a null formId gives null even when a sentence is selected.
         */
        fun selectedQuoteRef(formId: String?, segmentationId: String?): QuoteRef? =
            if (formId == null || segmentationId == null || selection !is ReaderSelection.Sentence) {
                null
            } else QuoteRef(
                formId,
                segmentationId,
                selection.sentenceElement.sentenceId
            ).apply {
                // The sentence's text is also copied onto the new reference.
                text = selection.sentenceElement.text
            }
    }

    data class FeedComment(
        val feedItemId: String,
        override val filename: String?,
        override val state: State,
    ) : AudioContent() {

        override fun reduce(state: State, filename: String?): AudioContent =
            copy(state = state, filename = filename ?: this.filename)
    }

    data class FeedPost(
        val feedType: FeedType,
        val privacyValue: PrivacyValue,
        override val filename: String?,
        override val state: State
    ) : AudioContent() {

        /**
         * Unlike the other variants, a null filename here clears the stored one.
         */
        override fun reduce(state: State, filename: String?): AudioContent =
            copy(state = state, filename = filename)
    }

    data class ReadAloud(
        override val state: State,
        val formId: String,
        val segmentationId: String,
        val readingContext: ReadingContext,
        val languageCode: String?,
        val sessionId: String?,
        val startSentenceId: Int,
        val endSentenceId: Int,
        val created: EpochTimestamp,
        val title: String? = null,
        override val filename: String? = null
    ) : AudioContent() {

        override fun reduce(state: State, filename: String?): AudioContent =
            copy(state = state, filename = filename ?: this.filename)
    }

    data class ReadAloudReply(
        override val state: State,
        override val filename: String?
    ) : AudioContent() {

        override fun reduce(state: State, filename: String?): AudioContent =
            copy(state = state, filename = filename ?: this.filename)
    }
}
