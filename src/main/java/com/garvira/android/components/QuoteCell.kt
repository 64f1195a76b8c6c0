/*
 * Renders one feed entry for a quote and its reading activity as a store-backed Epoxy model.
 * mapStateToProps builds props from AppState and the ReadingActivityPair, and render applies them
 * to the inflated quote_cell layout. Render compares with the previous props so the text, page
 * number, read alouds and annotations are rebuilt only when their inputs change. Which sections
 * appear depends on the reading activity source: Course shows stats, User and Form show the
 * reaction strip and context images, and all three show read alouds and annotations. Views added
 * at runtime are cleared before re-adding, and unbind cancels image loads and unbinds child
 * components.
 */
package com.garvira.android.components

import android.content.Context
import android.text.SpannableString
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.TooltipCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.lifecycle.LifecycleOwner
import app.core.AppConfig
import com.squareup.picasso.Picasso
import app.core.RichTextHelper
import com.garvira.android.extensions.appContext
import com.garvira.android.extensions.dpToPx
import com.garvira.android.extensions.findAppCompatActivity
import com.garvira.android.extensions.openQuote
import com.garvira.android.extensions.openReadAloud
import com.garvira.android.extensions.setTextOrHide
import com.garvira.android.features.quote.QuoteFragment
import com.garvira.android.features.reactions.ReactionTarget
import com.garvira.android.features.readaloud.ReadAloudCell
import com.garvira.android.features.readaloud.ReadAloudCommentView
import com.garvira.android.features.readaloud.ReadAloudCommentView.Props as CommentViewProps
import com.garvira.android.features.reader.ReaderTheme
import com.garvira.android.flux.actions.ReaderActions
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Highlight
import com.garvira.android.models.Quote
import com.garvira.android.models.ReaderPosition
import com.garvira.android.models.ReadingActivitySource
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.ReadingHighlight
import com.garvira.android.models.Segmentation
import com.garvira.android.models.feedHighlightBackgroundColorId
import com.garvira.android.models.hasNoFilter
import com.garvira.android.models.noAnnotationFilterAreSelected
import com.garvira.android.ui.LineBackgroundColorSpan
import com.garvira.android.ui.createHighlightCounterDrawable
import com.garvira.android.ui.base.StoreEpoxyModel
import com.google.android.material.button.MaterialButton
import de.hdodenhof.circleimageview.CircleImageView
import app.image.ImageUrls
import kotlin.math.roundToInt
import com.garvira.android.R
import app.markup.render as formatRichText
import com.garvira.android.components.Props as ReadingProps

class QuoteCell(owner: LifecycleOwner, override val data: ReadingActivityPair) :
        StoreEpoxyModel<ReadingProps>(owner, R.layout.quote_cell) {

    init {
        // Builds the model id from the quote id plus the lastChange string, so the same quote with
        // a newer change gets a different id.
        id(data.readingActivity.quoteId, data.readingActivity.lastChange.toString())
    }

    /**
     * Appends one circular image with a tooltip to the container. The URL is built for the pixel
     * width of context_image_size, and Picasso loads it. Pending loads for these views are
     * cancelled in unbind.
     */
    private fun addContextImage(container: LinearLayout, tooltipText: CharSequence?, url: String?) {
        val imageView = CircleImageView(container.context)
        TooltipCompat.setTooltipText(imageView, tooltipText)
        container.addView(imageView)

        val imgSize = container.context.resources.getDimensionPixelSize(R.dimen.context_image_size)
        Picasso.get().load(ImageUrls.withWidth(url, imgSize)).into(imageView)
    }

    /**
     * Runs on every render, so the container is emptied first; without that, images would pile up
     * on each bind. The row is visible when there is a course or at least one group. The course
     * image comes first, then the groups in list order.
     */
    private fun bindContext(root: View, props: ReadingProps) {
        val container = root.findViewById<LinearLayout>(R.id.contextLayout).apply {
            removeAllViews()
        }
        val course = props.course
        val groups = props.groups
        if (course != null || !groups.isNullOrEmpty()) {
            container.visibility = View.VISIBLE
        } else {
            container.visibility = View.GONE
        }

        course?.let {
            addContextImage(container, it.name, it.imageUrlOrDefault)
        }
        groups?.forEach {
            addContextImage(container, it.name, it.imageUrlOrDefault)
        }
    }

    /**
     * Only called for the Course source. Besides the counts text, it fills the reaction strip, the
     * last-change time and one counter-plus-avatar row per highlight color.
     */
    private fun bindStats(root: View, props: ReadingProps) {
        val reactionRow = root.findViewById<ReactionStrip>(R.id.reactionStripView)
        bindReactionStrip(props, reactionRow)

        val teachersNumber = props.teachersNumber
        val studentsNumber = props.studentsNumber

        val quoteStats = root.findViewById<TextView>(R.id.statsTextView)
        // Picks a plural by teachersNumber first. For example, 2 teachers and 5 students selects
        // teachers_and_students_count with quantity 2 and arguments 2 and 5. 2 teachers and 1
        // student uses the one-student variant, and 0 teachers and 4 students uses students_count.
        // When both counts are 0 or less, quote_stats_empty is used.
        val quoteStatsText = when {
            teachersNumber > 0 -> when {
                studentsNumber == 1 -> root.resources.getQuantityString(R.plurals.teachers_and_one_student_count, teachersNumber, teachersNumber, studentsNumber)
                studentsNumber != 0 -> root.resources.getQuantityString(R.plurals.teachers_and_students_count, teachersNumber, teachersNumber, studentsNumber)
                else -> root.resources.getQuantityString(R.plurals.teachers_count, teachersNumber, teachersNumber)
            }
            studentsNumber > 0 -> root.resources.getQuantityString(R.plurals.students_count, studentsNumber, studentsNumber)
            else -> root.context.getString(R.string.quote_stats_empty)
        }
        quoteStats.text = quoteStatsText.formatRichText(RichTextHelper(root.context))

        val updatedAtText = root.findViewById<TextView>(R.id.updatedAtTextView)
        updatedAtText.text = props.readingActivity?.lastChange?.elapsedTimeString

        val usersAvatarsLayout = root.findViewById<LinearLayout>(R.id.usersAvatarsLayout)
        // Cleared because avatars are appended on each call.
        usersAvatarsLayout.removeAllViews()
        val highlightSize = root.context.dpToPx(24f).roundToInt()

        // For each color entry, adds a 24dp counter drawable showing that color and the number of
        // URLs, then an AvatarStrip of those URLs. For example, an entry with 3 URLs gives an icon
        // with count 3 followed by three avatars.
        props.usersAvatarsUrls?.forEach { (color, urls) ->
            val iv = ImageView(root.context)
            iv.id = View.generateViewId()
            iv.layoutParams = LinearLayout.LayoutParams(highlightSize, highlightSize)
            iv.setImageDrawable(root.context.createHighlightCounterDrawable(ReaderTheme.WHITE, Highlight.Color.fromColorName(color), urls.size))
            usersAvatarsLayout.addView(iv)

            val strip = AvatarStrip(root.context)
            usersAvatarsLayout.addView(strip)
            strip.setImageUrls(urls)
        }

        // Tapping the avatar area opens the quote in Feed mode on the HIGHLIGHTS tab.
        usersAvatarsLayout.setOnClickListener { _ ->
            root.context.openQuote(QuoteFragment.QuoteMode.Feed, props.quote?.id, readingContext = props.readingContext, initialTab = QuoteFragment.QuoteTab.HIGHLIGHTS)
        }
    }

    /**
     * A null or empty reaction list hides and unbinds the strip. Otherwise it is bound with two
     * flags: the first is true only for the Course source, the second is true for every source
     * except User.
     */
    private fun bindReactionStrip(props: ReadingProps, reactionStrip: ReactionStrip) {
        val reactionList = props.reactions

        if (reactionList.isNullOrEmpty()) {
            reactionStrip.visibility = View.GONE
            reactionStrip.unbind()

        } else {
            reactionStrip.visibility = View.VISIBLE
            reactionStrip.bind(
                    owner,
                    ReactionStrip.Data(
                            ReactionTarget.ReactionList(reactionList),
                            data.readingActivityParams.readingActivitySource is ReadingActivitySource.Course,
                            data.readingActivityParams.readingActivitySource !is ReadingActivitySource.User
                    )
            )
        }
    }

    private fun bindReadAlouds(root: View, props: ReadingProps, oldProps: ReadingProps?) {
        // Read alouds appear only when AppConfig.isEducationDebug is true and there is at least
        // one entry. Otherwise the section is cleared and hidden. The clearing runs only if the
        // section is not already GONE, so repeated binds with nothing to show do no work.
        if (!AppConfig.isEducationDebug || props.readAloudProps.isNullOrEmpty()) {
            val readAloudsLayout = root.findViewById<LinearLayout>(R.id.readAlouds)
            if (readAloudsLayout.visibility != View.GONE) {
                // clear unbind read aloud cells
                clearReadAlouds(readAloudsLayout)

                readAloudsLayout.visibility = View.GONE
            }
            return
        }
        // Skips the rebuild when the read-aloud list equals the previous one, so existing cells
        // and the show-more state are kept.
        if (props.readAloudProps == oldProps?.readAloudProps) {
            return
        }

        // Holds the props already turned into cells. Its size is the index where the next
        // show-more batch starts.
        val readAloudsDisplayed = ArrayList<CommentViewProps>()

        val readAloudsLayout = root.findViewById<LinearLayout>(R.id.readAlouds)
        clearReadAlouds(readAloudsLayout)

        val readAlouds = props.readAloudProps!!

        // The first bind shows at most three entries.
        readAlouds.take(3).forEach {
            addReadAloudCell(root.context, it, readAloudsLayout, readAloudsDisplayed)
        }
        readAloudsLayout.visibility = View.VISIBLE

        if (readAlouds.size > readAloudsDisplayed.size) {
            val showMoreButton = root.findViewById<MaterialButton>(R.id.showMoreReadAloudsButton)
            showMoreButton.visibility = View.VISIBLE
            showMoreButton.setOnClickListener {
                // Each tap adds the next batch of up to three. For example, with 8 entries: 3
                // shown, a tap adds indices 3–5 (6 shown), another adds 6–7 (8 shown), and then
                // the button hides. The listener captures this bind's list and is replaced on the
                // next rebuild.
                readAlouds.subList(
                    readAloudsDisplayed.size,
                    Math.min(
                        readAlouds.size,
                        readAloudsDisplayed.size + 3
                    )
                ).forEach {
                    addReadAloudCell(root.context, it, readAloudsLayout, readAloudsDisplayed)
                }
                showMoreButton.visibility = if (readAlouds.size > readAloudsDisplayed.size) View.VISIBLE else View.GONE
            }
        } else {
            root.findViewById<MaterialButton>(R.id.showMoreReadAloudsButton).visibility = View.GONE
        }
    }

    /**
     * Calls bind(null) on each ReadAloudCell child before removing all views. Shared by
     * bindReadAlouds and unbind.
     */
    fun clearReadAlouds(readAlouds: ViewGroup) {
        readAlouds.children.filterIsInstance<ReadAloudCell>().forEach {
            it.bind(null)
        }
        readAlouds.removeAllViews()
    }

    /**
     * Each cell fills the width with margins from the read_aloud dimensions. It is clickable only
     * when its read aloud has an id. The props are recorded in readAloudsDisplayed before binding,
     * so the list size always matches the number of cells added.
     */
    private fun addReadAloudCell(context: Context, props: CommentViewProps, container: ViewGroup, readAloudsDisplayed: MutableList<CommentViewProps>) {
        val readAloudCell = ReadAloudCommentView(context)
        val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
        val margin = context.resources.getDimensionPixelSize(R.dimen.read_aloud_margin_horizontal)
        val marginVertical = context.resources.getDimensionPixelSize(R.dimen.read_aloud_margin_vertical)
        lp.setMargins(margin, marginVertical, margin, marginVertical)
        readAloudCell.layoutParams = lp
        readAloudCell.background = context.getDrawable(R.drawable.read_aloud_background)
        readAloudCell.setOnClickListener(if (props.readAloudCellProps.readAloud?.readAloudId == null) null else View.OnClickListener { onReadAloudCellClick(context, props, it) })
        readAloudsDisplayed.add(props)
        readAloudCell.bindProps(props)
        container.addView(readAloudCell)
    }

    /**
     * Returns an empty string when the quote has no text. The color name of the given highlight
     * maps to a feed background color. With no highlight or color, quote_highlight_background is
     * used. A single span covers the whole text.
     */
    private fun buildQuoteText(context: Context, quote: Quote, readingHighlight: ReadingHighlight?): CharSequence {
        val quoteText = quote.text ?: return ""
        val highlightColor = readingHighlight?.color?.let { Highlight.Color.fromColorName(it) }
        val highlightColorId = highlightColor?.feedHighlightBackgroundColorId ?: R.color.quote_highlight_background
        return SpannableString(quoteText).apply {
            setSpan(
                LineBackgroundColorSpan(ContextCompat.getColor(context, highlightColorId)),
                0,
                length,
                0
            )
        }
    }

    /**
     * Does nothing when the context is null.
     */
    private fun openQuoteFromFeed(context: Context?, quoteId: String?, readingContext: ReadingContext?) {
        context?.openQuote(QuoteFragment.QuoteMode.Feed, quoteId, readingContext = readingContext)
    }

    /**
     * Annotations are shown only when hasNoFilter() is true or noAnnotationFilterAreSelected() is
     * false, and the list is non-empty. Otherwise the layout and its show-more button are cleared
     * and hidden, unless the layout is already GONE.
     */
    private fun bindAnnotations(root: View, props: ReadingProps, oldProps: ReadingProps?) {
        if (!data.readingActivityParams.run { hasNoFilter() || !noAnnotationFilterAreSelected() } || props.annotations.isNullOrEmpty()) {
            val annotationsLayout = root.findViewById<LinearLayout>(R.id.annotations)
            if (annotationsLayout.visibility != View.GONE) {
                annotationsLayout.removeAllViews()
                annotationsLayout.visibility = View.GONE
                root.findViewById<MaterialButton>(R.id.showMoreAnnotationsButton).visibility = View.GONE
            }
            return
        }
        // Skips the rebuild when the annotation list is unchanged.
        if (props.annotations == oldProps?.annotations) {
            return
        }

        val annotationsLayout = root.findViewById<LinearLayout>(R.id.annotations)
        annotationsLayout.removeAllViews()

        // Compared with annotationsCount, not the list size. Every item in props.annotations is
        // still added.
        val maxVisibilityThreshold = 3
        props.annotations.let {
            // Each view is inserted at its list index, so the order follows props.annotations. The
            // Form source uses the SHORT display mode and every other source uses SUMMARY.
            it.forEachIndexed { index, annotation ->
                val annotationView = AnnotationView(root.context)

                annotationView.bind(
                        this@QuoteCell.owner,
                        AnnotationView.Data(
                                annotation.id,
                                null,
                                mode = when(data.readingActivityParams.readingActivitySource) {
                                    is ReadingActivitySource.Form -> {
                                        AnnotationView.DisplayMode.SHORT
                                    }
                                    else -> {
                                        AnnotationView.DisplayMode.SUMMARY
                                    }
                                }
                        )
                )

                annotationsLayout.addView(
                        annotationView,
                        index
                )
            }
        }
        root.findViewById<MaterialButton>(R.id.showMoreAnnotationsButton).visibility = if (props.annotationsCount > maxVisibilityThreshold) View.VISIBLE else View.GONE
        // Show more opens the full quote in Feed mode rather than expanding in place.
        root.findViewById<MaterialButton>(R.id.showMoreAnnotationsButton).setOnClickListener {
            openQuoteFromFeed(
                root.context,
                props.quote?.id,
                props.readingContext
            )
        }
        annotationsLayout.visibility = View.VISIBLE
    }

    override fun mapStateToProps(state: AppState): ReadingProps {
        return ReadingProps.create(state, data)
    }

    /**
     * With no quote, returns before touching any view, so the previous content stays on screen.
     */
    override fun render(props: ReadingProps, oldProps: ReadingProps?, root: View) {
        val quote = props.quote ?: return

        /* Book (form) */
        if (!props.hasBookFilter && quote.formId != null && data.readingActivityParams.readingActivitySource !is ReadingActivitySource.Form) {

            root.findViewById<BookCell>(R.id.bookCell).run {
                bind(owner, BookCell.CellData.Form(formId = quote.formId))
                visibility = View.VISIBLE
            }
        } else {
            root.findViewById<BookCell>(R.id.bookCell).run {
                unbind()
                visibility = View.GONE
            }
        }

        // For the Form source, a tap on a quote with a formId dispatches the quote's sentence as
        // the current reader position and finishes the hosting activity. Other sources open the
        // quote.
        root.findViewById<ConstraintLayout>(R.id.quoteLayout).setOnClickListener {
            if (data.readingActivityParams.readingActivitySource is ReadingActivitySource.Form) {
                props.quote?.formId?.let {
                    store.dispatch(ReaderActions.SetCurrentPosition(ReaderPosition.Sentence(quote.sentenceId, ReaderPosition.Source.Quote)))
                    root.context?.findAppCompatActivity()?.finish()
                }
            } else {
                openQuoteFromFeed(
                        root.context,
                        props.quote?.id,
                        props.readingContext
                )
            }
        }

        /* Text */
        if (quote != oldProps?.quote) {
            root.findViewById<TextView>(R.id.quoteText).run {
                text = if (data.readingActivityParams.readingActivitySource is ReadingActivitySource.User || data.readingActivityParams.readingActivitySource is ReadingActivitySource.Form) {
                    buildQuoteText(root.context, quote, props.readingActivity?.highlights?.firstOrNull())
                } else {
                    quote.text
                }
            }
        }

        // The Form source limits the quote to two lines, ending with an ellipsis.
        if (data.readingActivityParams.readingActivitySource is ReadingActivitySource.Form) {
            root.findViewById<TextView>(R.id.quoteText).let { tv ->
                tv.maxLines = 2
                tv.ellipsize = TextUtils.TruncateAt.END
            }
        }

        /* Progress bar */
        quote.position?.let { pos ->
            root.findViewById<ProgressBar>(R.id.progressBar).run {
                progress = (pos.toFloat() * 100).roundToInt()
                visibility = View.VISIBLE
            }
        }

        /* Page number */
        if (oldProps?.quote == null || quote.sentenceId != oldProps.quote?.sentenceId) {
            root.findViewById<TextView>(R.id.pageNumberTextView).let {
                it.text = String.format(appContext.getString(R.string.reader_page_number_format), Segmentation.pseudoPageNumberForSentenceId(quote.sentenceId))
            }
        }

        // The read-aloud and annotation binds must run before the final visibility check below,
        // because it reads their child counts.
        when (data.readingActivityParams.readingActivitySource) {
            is ReadingActivitySource.Course -> {
                bindReadAlouds(root, props, oldProps)
                bindAnnotations(root, props, oldProps)
                bindStats(root, props)
            }
            is ReadingActivitySource.User -> {
                bindReadAlouds(root, props, oldProps)
                bindAnnotations(root, props, oldProps)

                val reactionRow = root.findViewById<ReactionStrip>(R.id.reactionStripView)
                bindReactionStrip(props, reactionRow)
                bindContext(root, props)

                // User entries hide the stats block and show the last-change time in their own
                // view, hidden when there is none.
                root.findViewById<ConstraintLayout>(R.id.statsLayout).visibility = View.GONE

                val updatedAt = root.findViewById<TextView>(R.id.lastChangeTextView)
                updatedAt.setTextOrHide(props.readingActivity?.lastChange?.elapsedTimeString?.toString())
            }
            is ReadingActivitySource.Form -> {
                bindReadAlouds(root, props, oldProps)
                bindAnnotations(root, props, oldProps)

                val reactionRow = root.findViewById<ReactionStrip>(R.id.reactionStripView)
                bindReactionStrip(props, reactionRow)
                bindContext(root, props)

                root.findViewById<ConstraintLayout>(R.id.statsLayout).visibility = View.GONE
            }
            else -> {}
        }

        // The quote text is hidden only when read alouds are shown without annotations
        root.findViewById<TextView>(R.id.quoteText).visibility =
            if (root.findViewById<LinearLayout>(R.id.readAlouds).childCount == 0 || root.findViewById<LinearLayout>(R.id.annotations).childCount != 0) View.VISIBLE else View.GONE
    }

    /**
     * Unbinds the book cell, cancels Picasso loads for the context images, unbinds the reaction
     * strip and clears read-aloud cells before calling the base unbind.
     */
    override fun unbind(root: View) {
        root.findViewById<BookCell>(R.id.bookCell).unbind()

        root.findViewById<LinearLayout>(R.id.contextLayout).children.forEach {
            if (it is CircleImageView) {
                Picasso.get().cancelRequest(it)
            }
        }

        root.findViewById<ReactionStrip>(R.id.reactionStripView).unbind()

        // clear read aloud cell view
        val readAlouds = root.findViewById<LinearLayout>(R.id.readAlouds)
        clearReadAlouds(readAlouds)
        super.unbind(root)
    }

    companion object {
        /**
         * Returns without opening anything when the read aloud has no id. Otherwise it opens it
         * with the cell's reading context.
         */
        private fun onReadAloudCellClick(
            context: Context,
            props: CommentViewProps,
            rootView: View
        ) {
            context.openReadAloud(
                props.readAloudCellProps.readAloud?.readAloudId ?: return,
                readingContext = props.readAloudCellProps.readingContext
            )
        }
    }
}
