/*
 * Models the single marker shown next to a sentence in the reader, and builds its view. create
 * reads the app state for the current reading context and returns at most one decoration per
 * quote: the user's annotations first, then others' annotations, then reactions, then highlights.
 * createView turns the result into the matching view, and tab chooses which tab of the quote
 * screen DecorationView.openQuote opens.
 */
package com.garvira.android.features.reader.views

import android.content.Context
import android.view.View
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.features.quote.QuoteFragment
import com.garvira.android.features.reader.ReaderTheme
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.QuoteRef
import com.garvira.android.models.ReadingContext
import com.garvira.gutenberg.ContentElement
import kotlin.math.max

sealed class QuoteDecoration {
    abstract val quoteRef: QuoteRef
    abstract val sentence: ContentElement.Sentence
    abstract val readingContext: ReadingContext?

    // For Annotations
    data class Annotation(
        override val quoteRef: QuoteRef,
        override val sentence: ContentElement.Sentence,
        override val readingContext: ReadingContext?,
        val isMine: Boolean,
        val counter: Int,
    ) : QuoteDecoration()

    // For Highlights
    data class Highlight(
        override val quoteRef: QuoteRef,
        override val sentence: ContentElement.Sentence,
        override val readingContext: ReadingContext?,
        val readerTheme: ReaderTheme,
        val color: com.garvira.android.models.Highlight.Color?,
        val counter: Int,
    ) : QuoteDecoration()

    // For Reactions
    data class Reaction(
        override val quoteRef: QuoteRef,
        override val sentence: ContentElement.Sentence,
        override val readingContext: ReadingContext?,
        val character: String,
    ) : QuoteDecoration()

    /**
     * Only the reaction view gets the lifecycle owner. The owner must be set before setDecoration,
     * because setDecoration attaches the ReactionView only if an owner is already present.
     */
    fun createView(owner: LifecycleOwner, context: Context): View {
        return when (this) {
            is Annotation -> {
                DecorationImageButton(context).also {
                    it.decoration = this
                }
            }
            is Highlight -> {
                DecorationToggleButton(context).also {
                    it.decoration = this
                }
            }
            is Reaction -> {
                ReactionDecorationView(context).also {
                    it.owner = owner
                    it.setDecoration(this)
                }
            }
        }
    }

    val tab: QuoteFragment.QuoteTab get() = when (this) {
        is Annotation -> QuoteFragment.QuoteTab.ANNOTATIONS
        is Highlight -> QuoteFragment.QuoteTab.HIGHLIGHTS
        is Reaction -> QuoteFragment.QuoteTab.REACTIONS
    }

    companion object {
        fun create(
            quoteRef: QuoteRef,
            sentence: ContentElement.Sentence,
            state: AppState,
        ): QuoteDecoration? {
            // Every lookup below uses the namespace of the current reading context; a quote
            // missing from that namespace yields no decoration.
            val readingContext = state.reader.readingContext
            val quote = state.quotes.ns(readingContext).quotesByRef[quoteRef]
                ?: return null
            // Missing counts default to 0, so the branches below compare plain numbers.
            val annotationsNumber = state.quotes.ns(readingContext).annotationCountsById[quote.id] ?: 0
            val highlightsNumber = state.quotes.ns(readingContext).highlightCountsById[quote.id] ?: 0
            return when {
                // The user's own annotations take priority over everything else. In the Me context
                // the counter stays 1; elsewhere it shows the total, raised to at least 1, e.g. a
                // count of 0 still gives 1.
                quote.me?.annotationsIds?.any() == true ->
                    Annotation(
                        quoteRef = quoteRef,
                        sentence = sentence,
                        readingContext = readingContext,
                        isMine = true,
                        counter = if (readingContext == ReadingContext.Me) {
                            1
                        } else {
                            max(1, annotationsNumber)
                        },
                    )
                // Other readers' annotations count only outside the Me context, e.g. a count of 3
                // gives an Annotation with isMine false and counter 3.
                readingContext != ReadingContext.Me && annotationsNumber >= 1 ->
                    Annotation(
                        quoteRef = quoteRef,
                        sentence = sentence,
                        readingContext = readingContext,
                        isMine = false,
                        counter = annotationsNumber,
                    )
                // The user's own first reaction comes before anyone else's reactions and before
                // highlights.
                quote.me?.reactions?.firstOrNull() != null ->
                    Reaction(
                        quoteRef = quoteRef,
                        sentence = sentence,
                        readingContext = readingContext,
                        character = quote.me?.reactions?.firstOrNull()!!,
                    )
                // Outside Me, the first stored reaction for the quote is shown; the condition has
                // just checked that this list has a first element before first() reads it.
                readingContext != ReadingContext.Me && state.reactions.objects[quote.id]?.firstOrNull() != null ->
                    Reaction(
                        quoteRef = quoteRef,
                        sentence = sentence,
                        readingContext = readingContext,
                        character = state.reactions.objects[quote.id]!!.first().character,
                    )
                // No decoration when the user has no highlight colour and either the context is Me
                // or nobody has highlighted the quote.
                quote.me?.color == null &&
                        (readingContext == ReadingContext.Me || highlightsNumber < 1) ->
                    null
                else -> {
                    // Reached when the user has a colour, or outside Me when highlightsNumber is
                    // at least 1, in which case color may be null. The counter never drops below
                    // 1, e.g. a user colour with a count of 0 gives 1.
                    Highlight(
                        quoteRef = quoteRef,
                        sentence = sentence,
                        readingContext = readingContext,
                        readerTheme = state.reader.settings.theme,
                        color = quote.me?.color,
                        counter = max(1, highlightsNumber),
                    )
                }
            }
        }
    }
}
