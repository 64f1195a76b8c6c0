/*
 * Builds the list cell for one highlight from its highlight, the matching quote and up to three of
 * its annotations. HighlightData is the fixed input and also the source of the cell's id.
 * mapStateToProps goes through HighlightProps.create, which looks the quote up by the data's
 * reading context and collects the annotation preview and total count. render hands props and
 * prevProps to the private companion's updateContent, which compares each part with the previous
 * props and rebuilds only what changed. bind wires the tap and reaction text from data alone, and
 * unbind and a vanished quote both run clearView, which resets the dynamic parts.
 */
package com.garvira.android.components

import android.content.Context
import android.text.SpannableString
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.extensions.appContext
import com.garvira.android.extensions.openQuote
import com.garvira.android.features.quote.QuoteFragment
import com.garvira.android.flux.requests.AnnotationsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Annotation
import com.garvira.android.models.Highlight
import com.garvira.android.models.Quote
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.Segmentation
import com.garvira.android.models.feedHighlightBackgroundColorId
import com.garvira.android.ui.GarviraTextView
import com.garvira.android.ui.LineBackgroundColorSpan
import com.garvira.android.ui.base.StoreEpoxyModel
import com.google.android.material.button.MaterialButton
import app.core.AppComponent
import kotlin.math.roundToInt
import com.garvira.android.R.color as Colors
import com.garvira.android.R
import com.garvira.android.R.layout as Layouts

/**
 * HighlightCells provides reusable views/models for displaying Highlights.
 */
class HighlightCells {

    /**
     * Holds data for a highlight item.
     */
    data class HighlightData(
        val highlight: Highlight,
        val readingContext: ReadingContext?
    ) {
        /**
         * The cell id is built from this string, so it changes whenever any part of the highlight
         * or reading context changes.
         */
        override fun toString(): String = "Data(highlight=$highlight, readingContext=$readingContext)"
    }

    /**
     * HighlightItemCell is the list cell for a highlight item.
     */
    class HighlightItemCell(
        owner: LifecycleOwner,
        override val data: HighlightData
    ) : StoreEpoxyModel<HighlightProps>(
        owner,
        Layouts.highlight_item_cell
    ) {
        init {
            // Two cells with equal highlight and reading context get the same id.
            id("HighlightItemCell", data.toString())
        }

        /**
         * Reactions and the container tap depend only on data, never on props, so they are set
         * once per bind instead of on every render.
         */
        override fun bind(view: View) {
            super.bind(view)
            bindReactions(view, data)
        }

        override fun unbind(view: View) {
            // Child annotation views are unbound and removed before the base class unbinds.
            clearView(view)
            super.unbind(view)
        }

        override fun mapStateToProps(state: AppState): HighlightProps {
            return HighlightProps.create(state, data)
        }

        override fun render(props: HighlightProps, prevProps: HighlightProps?, view: View) {
            // owner is passed on so that the annotation views built inside can bind to it.
            updateContent(view, data, props, prevProps, owner)
        }
    }

    /**
     * Props for the highlight view.
     */
    data class HighlightProps(
        val quote: Quote? = null,
        val annotations: List<Annotation>? = null,
        val annotationsCount: Int? = null
    ) {
        /**
         * Lists all three fields under a fixed "Props" label.
         */
        override fun toString(): String =
            "Props(quote=$quote, annotations=$annotations, annotationsCount=$annotationsCount)"

        companion object {
            /**
             * Props stay all null when the quote is missing; annotations are then not looked up at
             * all.
             */
            fun create(state: AppState, data: HighlightData): HighlightProps {
                // Quotes are read from the namespace for this reading context, and a missing quote
                // returns HighlightProps() at once.
                val quote = state.quotes.ns(data.readingContext)
                    .quotesById[data.highlight.quoteId] ?: return HighlightProps()

                // Only the first three ids are taken, and ids with no annotation in state are
                // dropped, so ids [a, b, c, d] with b missing give [a, c].
                val annotations = data.highlight.annotationsIds
                    ?.take(3)
                    ?.mapNotNull { state.annotations.annotations[it] }

                // The count covers every id, not just the preview, and is null when the highlight
                // has no id list.
                val annotationsCount = data.highlight.annotationsIds?.size

                return HighlightProps(quote, annotations, annotationsCount)
            }
        }
    }

    /**
     * Stateless renderer for a highlight item
     */
    private companion object HighlightItemRenderer : AppComponent {

        /**
         * Returns an empty string when the quote has no text. The background uses the highlight
         * colour's mapped resource, or the default feed colour when the highlight has no colour.
         */
        private fun buildQuoteText(quote: Quote, itemQuote: Highlight, context: Context): CharSequence {
            val text = quote.text ?: return ""
            val bgColor = ContextCompat.getColor(
                context,
                itemQuote.color?.feedHighlightBackgroundColorId ?: Colors.default_feed_highlight_background
            )
            // The span covers the whole text, from 0 to its length.
            val span = SpannableString(text)
            span.setSpan(
                LineBackgroundColorSpan(bgColor),
                0, span.length,
                0
            )
            return span
        }

        /**
         * Reactions are joined with no separator. The view is shown when the list is non-null and
         * hidden when it is null.
         */
        private fun bindReactions(view: View, data: HighlightData) {
            // Open quote when tapping the highlight container
            view.findViewById<ConstraintLayout>(R.id.highlightItemContainer).setOnClickListener {
                view.openQuote(data)
            }

            data.highlight.reactions?.let { reactions ->
                view.findViewById<GarviraTextView>(R.id.reactions).visibility = View.VISIBLE
                view.findViewById<GarviraTextView>(R.id.reactions)
                    .text = reactions.joinToString("")
            } ?: run {
                view.findViewById<GarviraTextView>(R.id.reactions).visibility = View.GONE
            }
        }

        /**
         * Opens the quote in feed mode using the highlight's quote id and the cell's reading
         * context.
         */
        private fun View.openQuote(data: HighlightData) {
            context.openQuote(
                from = QuoteFragment.QuoteMode.Feed,
                quoteId = data.highlight.quoteId,
                readingContext = data.readingContext
            )
        }

        /**
         * prevProps is null on the first render, so every comparison against it counts as a change
         * and each part is drawn.
         */
        private fun updateContent(view: View, data: HighlightData, props: HighlightProps, prevProps: HighlightProps?, owner: LifecycleOwner) {
            // With no quote, the view is cleared only if the last render had one, and nothing else
            // is updated.
            val quote = props.quote ?: run {
                if (prevProps?.quote != null) clearView(view)
                return
            }

            // The spanned text is rebuilt only when the quote differs, because the colour comes
            // from data, which is fixed for the cell.
            if (quote != prevProps?.quote) {
                view.findViewById<TextView>(R.id.quoteTextView).text =
                    buildQuoteText(quote, data.highlight, view.context)
            }

            // Progress
            quote.position?.let { position ->
                val progress = (position.toFloat() * 100).roundToInt()
                // The position is scaled by 100 and rounded, so 0.426 becomes 43. A null position
                // leaves the bar as it was, and only clearView hides it again.
                view.findViewById<ProgressBar>(R.id.progressBar).progress = progress
                view.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            }

            // Page number
            if (prevProps?.quote?.sentenceId != quote.sentenceId) {
                // The page label is recomputed only when the sentence id changes and shows the
                // pseudo page number for that sentence.
                view.findViewById<TextView>(R.id.pageNumberTextView).text = String.format(
                    appContext.getString(R.string.page_number_format),
                    Segmentation.pseudoPageNumberForSentenceId(quote.sentenceId)
                )
            }

            // Annotations
            val annotations = props.annotations
            // Null annotations mean the highlight has no id list or the quote was missing.
            if (annotations != null) {
                // The preview is rebuilt only when the annotation list changed.
                if (annotations != prevProps?.annotations) {
                    view.findViewById<LinearLayout>(R.id.annotationsContainer).removeAllViews()
                    // Each view is added at its list index, so the order on screen matches the
                    // preview order.
                    annotations.forEachIndexed { index, annotation ->
                        val item = AnnotationView(view.context)
                        item.bind(
                            owner,
                            AnnotationView.Data(
                                annotation.id,
                                null,
                                mode = AnnotationView.DisplayMode.SUMMARY,
                            ).apply {
                                // Deletes through the store, using the annotation's own quote id
                                // and this cell's reading context.
                                onDeleteConfirmed = {
                                    store.dispatch(
                                        AnnotationsRequests.DeleteAnnotation(
                                            quoteId = annotation.quoteId,
                                            readingContext = data.readingContext,
                                            annotationId = annotation.id,
                                            sessionId = sessionId
                                        )
                                    )
                                }
                                // Opens the quote in feed mode with annotationId, next to the
                                // highlight's quote id and reading context.
                                onReply = {
                                    view.context.openQuote(
                                        from = QuoteFragment.QuoteMode.Feed,
                                        quoteId = data.highlight.quoteId,
                                        annotationId = annotationId,
                                        readingContext = data.readingContext
                                    )
                                }
                            }
                        )
                        view.findViewById<LinearLayout>(R.id.annotationsContainer).addView(item, index)
                    }
                    // The list button appears only when there are more annotations than the
                    // preview shows: a count of 5 shows it, and a null count counts as 0 and hides
                    // it.
                    view.findViewById<MaterialButton>(R.id.annotationsListButton).visibility =
                        if ((props.annotationsCount ?: 0) > 3) View.VISIBLE else View.GONE

                    // props is captured here, and updateContent has already returned when
                    // props.quote is null, so the listener always sees a quote.
                    view.findViewById<MaterialButton>(R.id.annotationsListButton)
                        .setOnClickListener { openAnnotations(props, view) }

                    view.findViewById<LinearLayout>(R.id.annotationsContainer).visibility = View.VISIBLE
                }
            } else if (view.findViewById<LinearLayout>(R.id.annotationsContainer).visibility != View.GONE) {
                // The visibility check skips clearing when the container is already gone, so
                // repeated renders without annotations do no work.
                view.findViewById<LinearLayout>(R.id.annotationsContainer).removeAllViews()
                view.findViewById<LinearLayout>(R.id.annotationsContainer).visibility = View.GONE
                view.findViewById<MaterialButton>(R.id.annotationsListButton).visibility = View.GONE
            }
        }

        /**
         * This opens the full quote screen with no reading context, unlike the other openers,
         * which pass the cell's context.
         */
        private fun openAnnotations(props: HighlightProps, view: View) {
            view.context.openQuote(
                from = QuoteFragment.QuoteMode.Feed,
                quoteId = props.quote!!.id,
                readingContext = null
            )
        }

        /**
         * Resets the listeners and visibility of the parts that bind and updateContent set, for
         * both unbind and a vanished quote.
         */
        private fun clearView(view: View) {
            view.findViewById<ConstraintLayout>(R.id.highlightItemContainer).setOnClickListener(null)
            view.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE

            val container = view.findViewById<LinearLayout>(R.id.annotationsContainer)
            // Each child's unbind runs before the views are detached, and filterIsInstance skips
            // any child that is not an AnnotationView.
            container
                .children
                .filterIsInstance<AnnotationView>()
                .forEach { annotationView ->
                    annotationView.unbind()
                }
            view.findViewById<LinearLayout>(R.id.annotationsContainer).removeAllViews()
            view.findViewById<LinearLayout>(R.id.annotationsContainer).visibility = View.GONE

            view.findViewById<GarviraTextView>(R.id.reactions).visibility = View.GONE
            view.findViewById<MaterialButton>(R.id.annotationsListButton).setOnClickListener(null)
            view.findViewById<MaterialButton>(R.id.annotationsListButton).visibility = View.GONE
        }
    }
}
