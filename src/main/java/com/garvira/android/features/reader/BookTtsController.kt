/*
 * Reads a book aloud by handing sentences, page by page, to AppHolder.ttsController. start()
 * clears any earlier session and queues the first two non-empty pages. When a sentence from the
 * last queued page finishes, the listener queues one more page, starting at the id after the last
 * one already sent. The launched coroutine writes currentPage, firstSentenceId and nextSentenceId,
 * the listener reads them, and stop() resets all three and releases the engine.
 */
package com.garvira.android.features.reader

import android.os.SystemClock
import analytics.Action
import app.core.AppComponent
import app.core.AppHolder
import app.reader.pages.BookPaginator
import app.reader.pages.PageAdapter.Page
import com.garvira.android.flux.actions.ReaderActions
import com.garvira.android.models.ReaderPosition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import tts.SentenceListener
import tts.SpeechRequest
import java.util.Locale

class BookTtsController(
    private val paginator: BookPaginator,
    private val language: Locale,
    private val coroutineScope: CoroutineScope,
    private val analyticsMetadata: Map<String, Any?>
) : AppComponent {

    val isSpeaking get() = AppHolder.ttsController.isSpeaking()

    /**
     * Only one fetch runs at a time, because each appendFromPage cancels the previous job first.
     */
    private var appendJob: Job? = null
    /**
     * Zero means no session is running, and stop() reports a duration only when this is non-zero.
     */
    private var startedAtMillis: Long = 0

    private var currentPage: Page? = null
    /**
     * Id of the first sentence on the last fetched page, which is the threshold for fetching more;
     * it is Int.MAX_VALUE after a fetch that found nothing.
     */
    private var firstSentenceId: Int = SENTENCE_ID_GLOBAL_MIN
    /**
     * Lowest id the next fetch accepts, so sentences already queued are not sent again.
     */
    private var nextSentenceId: Int = SENTENCE_ID_GLOBAL_MIN

    private val ttsListener: SentenceListener = object : SentenceListener {
        override fun onSentenceStart(ttsSentence: SpeechRequest) {
            store.dispatch(ReaderActions.SetCurrentPosition(ReaderPosition.Sentence(ttsSentence.sentenceId, ReaderPosition.Source.Tts)))
        }

        override fun onSentenceDone(ttsSentence: SpeechRequest) {
            // Once the last fetched page is being read, queue the following one
            if (ttsSentence.sentenceId >= firstSentenceId) {
                // Example: if pages holding ids 1–3 and 4–6 are warmed up, firstSentenceId is 4
                // and nextSentenceId is 7, so finishing sentence 4 fetches the following page from
                // id 7.
                appendFromPage(currentPage, PAGES_AT_ONCE, nextSentenceId)
            }
        }
    }

    fun start(page: Page?) {
        eventReporter.track(Action.MetadataAction("Start TTS", analyticsMetadata))
        // Resetting first drops the earlier session's job, page and ids before the new warm-up
        // fetch starts.
        stop()
        startedAtMillis = SystemClock.uptimeMillis()
        appendFromPage(page, WARMUP_PAGES, SENTENCE_ID_GLOBAL_MIN)
    }

    private fun appendFromPage(startFrom: Page?, maxPages: Int, minSentenceId: Int) {
        appendJob?.cancel()
        appendJob = null
        appendJob = coroutineScope.launch {
            val (sentences, startedPage) = fetchSentences(
                startFrom,
                maxPages,
                minSentenceId
            )
            // startedPage is the page after the last one examined, so the next append begins
            // there.
            currentPage = startedPage
            firstSentenceId = sentences.lastOrNull()?.firstOrNull()?.sentenceId ?: SENTENCE_ID_GLOBAL_MAX
            nextSentenceId = sentences.lastOrNull()?.lastOrNull()?.sentenceId?.plus(1) ?: SENTENCE_ID_GLOBAL_MAX
            AppHolder.ttsController.speak(
                sentences.flatten().distinct(), language, ttsListener
            )
        }
    }

    fun stop() {
        if (startedAtMillis != 0L) {
            val duration = SystemClock.uptimeMillis() - startedAtMillis
            // Duration is reported in whole seconds, so 2500 ms of speech is sent as 2.
            eventReporter.track(Action.MetadataAction("Stop TTS", mapOf("duration" to duration / 1000) + analyticsMetadata))
        }
        startedAtMillis = 0
        appendJob?.cancel()
        appendJob = null
        currentPage = null
        firstSentenceId = SENTENCE_ID_GLOBAL_MIN
        nextSentenceId = SENTENCE_ID_GLOBAL_MIN
        AppHolder.ttsController.release()
    }

    /**
     * Collects the sentences of up to [maxPages] non-empty pages starting at [startFrom],
     * paired with the page to continue from.
     */
    private suspend fun fetchSentences(
        startFrom: Page?,
        maxPages: Int,
        minSentenceId: Int
    ): Pair<List<List<SpeechRequest>>, Page?> {
        var current = startFrom ?: return Pair(emptyList(), null)

        var speechData: List<List<SpeechRequest>> = listOf()

        while (true) {
            // Sentences below minSentenceId or without text are dropped, and a page left empty
            // does not count toward maxPages.
            val result = paginator.sentencesInPages(current).map { sentence ->
                sentence
                    .takeIf { it.sentenceId >= minSentenceId }?.text
                    ?.let { SpeechRequest(sentence.sentenceId, it) }
            }.filterNotNull()

            if (result.isNotEmpty()) {
                speechData = speechData + listOf(result)
                if (speechData.size >= maxPages) {
                    break
                }
            }

            val next = current.next() ?: break
            current = next
        }
        // Returns the page after the one where the loop stopped, or null when the book ran out.
        return Pair(speechData, current.next())
    }

    companion object {
        internal const val WARMUP_PAGES = 2

        internal const val PAGES_AT_ONCE = 1

        internal const val SENTENCE_ID_GLOBAL_MIN = Int.MIN_VALUE

        internal const val SENTENCE_ID_GLOBAL_MAX = Int.MAX_VALUE
    }
}
