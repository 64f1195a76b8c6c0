/*
 * Places a floating selection toolbar inside a host FrameLayout and turns its button taps into
 * store dispatches. At construction the toolbar is added invisible, and a store subscription calls
 * render with Props built from AppState on each change. render rebinds the toolbar, rewires
 * onAction to the latest props, and shows or hides the toolbar. showToolbar asks
 * computeToolbarPosition for a point, turns it into gravity and margins, and plays the show
 * animation; hideToolbar plays the hide animation. The animation and animationState fields are
 * shared by both paths and reset through clearAnimation before each new animation, so a show can
 * interrupt a hide and the reverse.
 */
package com.garvira.android.features.reader

import android.annotation.SuppressLint
import android.graphics.PointF
import android.graphics.RectF
import android.view.Gravity
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout

import androidx.lifecycle.LifecycleOwner

import app.core.AppComponent

import analytics.formMetadata
import analytics.readingContextMetadata

import com.garvira.android.R
import com.garvira.android.extensions.LanguageUtils
import com.garvira.android.extensions.copyToClipboard
import com.garvira.android.extensions.openQuote
import com.garvira.android.extensions.openReactionsPicker
import com.garvira.android.features.quote.QuoteFragment
import com.garvira.android.features.quote.activities.QuoteShareActivity
import com.garvira.android.features.reactions.ReactionTarget
import com.garvira.android.features.reader.views.SelectionToolbar
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.actions.OfflineActions
import com.garvira.android.flux.actions.ReaderActions
import com.garvira.android.flux.connect
import com.garvira.android.flux.requests.QuotesRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.ReaderSelection
import com.garvira.android.models.AudioContent
import com.garvira.android.models.DictionaryKey
import com.garvira.android.models.EpochTimestamp
import com.garvira.android.models.Form
import com.garvira.android.models.Highlight
import com.garvira.android.models.Quote
import com.garvira.android.models.QuoteRef
import com.garvira.android.models.ReadingContext

import java.util.Locale

import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Controller might be a strong word when named this way. It's more of a
 * facade to the actual [SelectionToolbar] view.
 **/
class SelectionToolbarController(
    owner: LifecycleOwner,
    private val container: FrameLayout,
    insetLeftPx: Float,
    insetRightPx: Float,
    insetTopPx: Float,
    insetBottomPx: Float,
    private val canHandleSelection: (ReaderSelection, String?) -> Boolean,
    private val startRecordAudio: (ReaderSelection?, ReadingContext?) -> Unit
) : AppComponent {
    /**
     * Snapshot of the store slices the controller reads; render compares it with the previous
     * snapshot using data class equality to decide whether to rebind or reposition.
     */
    data class Props(
        val readingContext: ReadingContext?,
        val readingContextAnalyticsMetadata: Map<String, Any?>?,
        val sessionId: String?,
        val form: Form?,
        val selection: ReaderSelection?,
        val selectedText: String?,
        val dictionaryKey: DictionaryKey.Dictionary?,
        val translationKey: DictionaryKey.Translation?,
        val audioAnnotation: AudioContent.Annotation?,
        val quoteRef: QuoteRef?,
        val quote: Quote?,
        val postTargets: ReaderPrivacyPostTargets,
        val toolbarProps: SelectionToolbar.SelectionProps,
        val isOffline: Boolean,
        val isReadOnly: Boolean,
        val currentUserIsConnected: Boolean
    ) {
        companion object {
            /**
             * quote is looked up in the quote namespace of the reading context's highlight posting
             * context, keyed by the selected quote ref. postTargets falls back to a default
             * ReaderPrivacyPostTargets when there is no reading context. isReadOnly is true only
             * when the course is found and archived, so a missing course counts as writable.
             * currentUserIsConnected only checks that an auth id exists.
             */
            fun fromState(state: AppState) = Props(
                readingContext = state.reader.readingContext,
                readingContextAnalyticsMetadata = state.reader.readingContext?.readingContextMetadata(state),
                sessionId = state.reader.sessionIdentifier,
                form = state.forms.objects[state.reader.formId],
                selection = state.reader.selection,
                selectedText = state.reader.selectedText,
                dictionaryKey = state.reader.dictionaryKey,
                translationKey = state.reader.translationKey,
                audioAnnotation = state.audioContent.audioContent as? AudioContent.Annotation,
                quoteRef = state.reader.selectedQuoteRef,
                quote = state.quotes.ns(state.reader.readingContext?.asHighlightPostingContext).quotesByRef[state.reader.selectedQuoteRef],
                postTargets = state.reader.readingContext?.asPrivacyPostTargets() ?: ReaderPrivacyPostTargets(),
                toolbarProps = SelectionToolbar.SelectionProps.fromState(state),
                isOffline = state.ui.isOffline,
                isReadOnly = state.courses.courses[state.reader.readingContext?.courseId]?.archived == true,
                currentUserIsConnected = state.auth.id != null
            )
        }
    }

    /**
     * Minimum pixel distances that computeHorizontalOffset and computeToolbarPosition keep between
     * the toolbar and the container edges.
     */
    private val insetLeft = insetLeftPx
    private val insetRight = insetRightPx
    private val insetTop = insetTopPx
    private val insetBottom = insetBottomPx

    /**
     * Kept so clearAnimation can detach the listener of the running animation and cancel it.
     */
    private var animation: Animation? = null
    /**
     * Null while no animation runs; it is set by the listener callbacks, not by the call that
     * starts the animation.
     */
    private var animationState: AnimationState? = null
    private val context = container.context
    private val toolbar: SelectionToolbar

    init {
        // The toolbar starts INVISIBLE, so hideToolbar returns early until the first show.
        // WRAP_CONTENT lets its own laid-out width drive the centering math.
        toolbar = SelectionToolbar(context).apply {
            visibility = View.INVISIBLE
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
        }.also {
            container.addView(it)
        }

        // render receives the new props and the previous ones, which are null on the first call.
        store.connect(
            owner,
            { Props.fromState(it) },
            ::render
        )
    }

    /**
     * Needs both a quote ref and a highlight posting context. If either is missing it returns
     * without opening the picker or clearing the selection.
     */
    private fun addReaction(props: Props) {
        val quoteRef = props.quoteRef ?: return
        val quotePostingContext = props.postTargets.asHighlightPostingContext ?: return
        val target = ReactionTarget.Quote(
            quoteRef = quoteRef,
            postingContext = quotePostingContext,
            sessionId = props.sessionId
        )

        context.openReactionsPicker(target)
        // Clearing the selection makes the next render hide the toolbar.
        store.dispatch(ReaderActions.DeselectAll())
    }

    private fun openAnnotate(props: Props) {
        context.openQuote(
            from = QuoteFragment.QuoteMode.ReaderAnnotate,
            quoteRef = props.quoteRef,
            readingContext = props.readingContext
        )
        store.dispatch(ReaderActions.DeselectAll())
    }

    /**
     * The listener is removed before cancel. Otherwise a cancelled hide could still set the
     * toolbar INVISIBLE, or reset animationState, after a new animation had started.
     */
    private fun clearAnimation() {
        animation?.setAnimationListener(null)
        animation?.cancel()
        animation = null
        animationState = null
    }

    private fun copyText(text: String?, form: Form?, readingContextAnalyticsMetadata: Map<String, Any?>?) {
        // Null text returns before logging, copying or deselecting.
        text ?: return
        eventReporter.logEvent(
            "Copy Text",
            mutableMapOf<String, Any?>("text_length" to text.length).also {
                // Reading-context metadata goes in first and form metadata after it, so a form key
                // overwrites a clashing key.
                readingContextAnalyticsMetadata?.let { eventProperties -> it.putAll(eventProperties) }
                form?.let { form -> it.putAll(form.formMetadata) }
            }
        )
        context.copyToClipboard(text)
        store.dispatch(FeedbackAction.ShowToast(context.getString(R.string.text_copied)))
        store.dispatch(ReaderActions.DeselectAll())
    }

    private fun defineText(props: Props) {
        // Offline, only a snackbar appears and the selection stays.
        if (props.isOffline) {
            showSnackbar()
            return
        }
        val text = props.selectedText
        val form = props.form
        val readingContextAnalyticsMetadata = props.readingContextAnalyticsMetadata
        // If either the text or the form is null, nothing is logged or dispatched and the
        // selection is kept.
        if (text != null && form != null) {
            eventReporter.logEvent(
                "Define Text",
                mutableMapOf<String, Any?>("text_length" to text.length).also {
                    readingContextAnalyticsMetadata?.let { eventProperties -> it.putAll(eventProperties) }
                    it.putAll(form.formMetadata)
                }
            )

            // Uses the form's language tag, or the device default when the form has none; for
            // example "fr" gives the tag "fr".
            val locale = form.language?.let { Locale.forLanguageTag(it) } ?: Locale.getDefault()
            val localeIdentifier = locale.toLanguageTag()
            val dictionaryKey = DictionaryKey.Dictionary(
                word = text,
                languageTag = localeIdentifier
            )
            // A non-null dictionaryKey makes render hide the toolbar, but the selection itself is
            // not cleared here.
            store.dispatch(ReaderActions.SetDictionaryKey(dictionaryKey))
        }
    }

    private fun showSnackbar() {
        store.dispatch(FeedbackAction.ShowSnackbar(R.string.unavailable_offline))
    }

    // Positive values are offsets from the left edge, negative ones from the right edge.
    private fun computeHorizontalOffset(rect: RectF?): Float {
        // Example: container 1000 wide and toolbar 200 wide. A centre at 300 gives max(300 − 100,
        // insetLeft) = 200 from the left. A centre at 900 gives −max(1000 − 1000, insetRight), so
        // the offset is the negative right inset. A null rect, or one entirely off either side,
        // centres the toolbar: 500 − 100 = 400.
        val horizontalMargin = toolbar.width / 2f
        if (rect == null || rect.right <= 0f || rect.left >= container.width) {
            return container.width / 2f - horizontalMargin
        }

        val center = rect.centerX()
        return if (center <= container.width / 2) {
            max(center - horizontalMargin, insetLeft)
        } else {
            -max(
                container.width - (center + horizontalMargin),
                insetRight
            )
        }
    }

    private fun computeToolbarPosition(selection: ReaderSelection): PointF {
        // Tries a placement above the selection first, then below, then a fixed top position.
        // Example: top 500, toolbarHeight 20, toolbarWidth 48, insetTop 24; 500 − 20 − 48 = 432 ≥
        // 24, so the toolbar goes above with y = 480.
        val transformedBoundingRect = selection.transform(selection.boundingRect)

        val toolbarWidth = context.resources.getDimension(R.dimen.selection_toolbar_height)
        val toolbarHeight = context.resources.getDimension(R.dimen.selection_toolbar_top_margin)
        val margin = context.resources.getDimension(R.dimen.selection_toolbar_bottom_margin)

        // In DOWN mode y is the toolbar's bottom edge, and x follows the first line rect of the
        // start element.
        if (transformedBoundingRect.top - toolbarHeight - toolbarWidth >= insetTop) {
            toolbar.mode = SelectionToolbar.Mode.DOWN
            val firstLineRect =
                selection.startElement.rects.firstOrNull()?.let(selection::transform)
            return PointF(
                computeHorizontalOffset(firstLineRect),
                transformedBoundingRect.top - toolbarHeight
            )
        } else if (transformedBoundingRect.bottom + margin + toolbarWidth <= container.height - insetBottom) {
            toolbar.mode = SelectionToolbar.Mode.UP
            val lastLineRect =
                selection.endElement.rects.lastOrNull()?.let(selection::transform)
            return PointF(
                computeHorizontalOffset(lastLineRect),
                transformedBoundingRect.bottom + margin
            )
        }

        // When neither side fits, the toolbar is centred horizontally and its bottom edge sits at
        // insetTop + toolbarWidth.
        toolbar.mode = SelectionToolbar.Mode.DOWN
        return PointF(
            (container.width - toolbar.width) / 2f,
            insetTop + toolbarWidth
        )
    }

    private fun hideToolbar() {
        // Already hidden or already hiding means a repeated hide neither restarts nor stacks
        // animations.
        if (toolbar.visibility == View.INVISIBLE) {
            return
        }
        if (animationState == AnimationState.HIDING) {
            return
        }

        // Cancels a show animation that may still be running.
        clearAnimation()

        val animation =
            AnimationUtils.loadAnimation(context, R.anim.selection_toolbar_hide).also {
                it.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationRepeat(animation: Animation?) {
                        animationState = AnimationState.HIDING
                    }

                    override fun onAnimationEnd(animation: Animation?) {
                        // The toolbar stays VISIBLE until the hide animation ends.
                        toolbar.visibility = View.INVISIBLE
                        animationState = null
                    }

                    override fun onAnimationStart(animation: Animation?) {
                        animationState = AnimationState.HIDING
                    }
                })
            }
        this.animation = animation
        toolbar.startAnimation(animation)
        toolbar.animation
    }

    private fun dispatchAction(action: SelectionToolbar.Action, props: Props) {
        // For an archived course, editing actions only raise a toast. Other actions, including
        // copy, define and translate, run as usual.
        if (props.isReadOnly) {
            when (action) {
                SelectionToolbar.Action.ANNOTATE,
                SelectionToolbar.Action.AUDIO_ANNOTATE,
                SelectionToolbar.Action.ADD_REACTION,
                SelectionToolbar.Action.HIGHLIGHT_GREEN,
                SelectionToolbar.Action.HIGHLIGHT_PINK,
                SelectionToolbar.Action.HIGHLIGHT_YELLOW,
                SelectionToolbar.Action.HIGHLIGHT_BLUE -> {
                    store.dispatch(FeedbackAction.ShowToast(textResId = R.string.archived_course_read_only))
                    return
                }
                else -> {
                }
            }
        }

        // Each action calls one helper. HIGHLIGHT_PINK applies Highlight.Color.RED.
        when (action) {
            SelectionToolbar.Action.COPY ->
                copyText(props.selectedText, props.form, props.readingContextAnalyticsMetadata)
            SelectionToolbar.Action.DEFINE ->
                defineText(props)
            SelectionToolbar.Action.TRANSLATE ->
                translateText(props)

            SelectionToolbar.Action.SHARE ->
                shareQuote(props)
            SelectionToolbar.Action.ANNOTATE ->
                openAnnotate(props)
            SelectionToolbar.Action.AUDIO_ANNOTATE ->
                startRecordAudio(props.selection, props.readingContext)
            SelectionToolbar.Action.ADD_REACTION ->
                addReaction(props)

            SelectionToolbar.Action.HIGHLIGHT_GREEN ->
                applyHighlight(Highlight.Color.GREEN, props)
            SelectionToolbar.Action.HIGHLIGHT_PINK ->
                applyHighlight(Highlight.Color.RED, props)
            SelectionToolbar.Action.HIGHLIGHT_YELLOW ->
                applyHighlight(Highlight.Color.YELLOW, props)
            SelectionToolbar.Action.HIGHLIGHT_BLUE ->
                applyHighlight(Highlight.Color.BLUE, props)
        }
    }

    private fun render(props: Props, prevProps: Props?) {
        // Rebinding happens only when the toolbar props changed and the host accepts the
        // selection.
        if (props.toolbarProps != prevProps?.toolbarProps && props.selection != null && canHandleSelection(props.selection, props.selectedText)) {
            toolbar.bindProps(props.toolbarProps)
        }
        if (props.selection != null) {
            // The lambda is rebuilt on every render so taps always use this render's props. With
            // no selection, taps do nothing.
            toolbar.onAction = { dispatchAction(it, props) }
        } else {
            toolbar.onAction = null
        }

        // Hidden when there is no selection, or a dictionary, translation or audio annotation is
        // open, or the selection is transient, or the host rejects it.
        if (
            props.selection == null ||
            props.dictionaryKey != null ||
            props.translationKey != null ||
            props.selection.isTransient ||
            props.audioAnnotation != null ||
            !canHandleSelection(props.selection, props.selectedText)
        ) {
            hideToolbar()
        } else if (
            props.selection != prevProps?.selection ||
            props.selectedText != prevProps?.selectedText
        ) {
            showToolbar(props.selection)
        }
    }

    private fun shareQuote(props: Props) {
        // Offline shows a snackbar. Without a quote ref it does nothing and keeps the selection.
        if (props.isOffline) {
            showSnackbar()
            return
        }
        val ref = props.quoteRef ?: return
        QuoteShareActivity.start(
            context,
            quoteRef = ref,
            readingContext = props.readingContext
        )
        store.dispatch(ReaderActions.DeselectAll())
    }

    @SuppressLint("RtlHardcoded")
    private fun showToolbar(selection: ReaderSelection) {
        val toolbarPosition = computeToolbarPosition(selection)
        val layoutParams = toolbar.layoutParams as FrameLayout.LayoutParams

        // The sign of x picks the anchor side. For example, x = −16 gives RIGHT gravity with
        // leftMargin 0 and rightMargin 16, while x = 200 gives LEFT with leftMargin 200.
        val horizontalGravity = if (toolbarPosition.x >= 0) Gravity.LEFT else Gravity.RIGHT
        val leftMargin = max(toolbarPosition.x.roundToInt(), 0)
        val rightMargin = max(-toolbarPosition.x.roundToInt(), 0)

        when (toolbar.mode) {
            SelectionToolbar.Mode.DOWN -> {
                layoutParams.gravity = horizontalGravity or Gravity.BOTTOM
                // Bottom gravity with a bottom margin of container.height − y puts the toolbar's
                // bottom edge at y; for example, height 2000 and y 480 give a margin of 1520.
                layoutParams.setMargins(leftMargin, 0, rightMargin, container.height - toolbarPosition.y.roundToInt())
            }
            SelectionToolbar.Mode.UP -> {
                layoutParams.gravity = horizontalGravity or Gravity.TOP
                layoutParams.setMargins(leftMargin, toolbarPosition.y.roundToInt(), rightMargin, 0)
            }
            else -> {
            }
        }
        // The params are assigned back so the view lays out with the new gravity and margins.
        toolbar.layoutParams = layoutParams

        // A toolbar that is visible and not hiding is only moved, without replaying the show
        // animation. A toolbar in the middle of hiding has that hide cancelled and is shown again.
        if (toolbar.visibility == View.VISIBLE &&
            animationState != AnimationState.HIDING
        ) {
            return
        }

        clearAnimation()

        // VISIBLE is set before the animation starts, so the show animation is drawn.
        toolbar.visibility = View.VISIBLE
        val animation =
            AnimationUtils.loadAnimation(context, R.anim.selection_toolbar_show).apply {
                setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationRepeat(animation: Animation?) {
                        animationState = AnimationState.SHOWING
                    }

                    override fun onAnimationEnd(animation: Animation?) {
                        animationState = null
                    }

                    override fun onAnimationStart(animation: Animation?) {
                        animationState = AnimationState.SHOWING
                    }
                })
            }
        this.animation = animation
        toolbar.startAnimation(animation)
    }

    private fun applyHighlight(color: Highlight.Color, props: Props) {
        // Returns without action when there is no quote ref, but throws IllegalStateException when
        // the post targets give no highlight posting context.
        val ref = props.quoteRef ?: return
        val quotePostingContext =
            props.postTargets.asHighlightPostingContext ?: throw IllegalStateException()
        val quote = props.quote
        // Picking the user's current color removes the highlight; any other color puts it. A
        // missing quote or missing own highlight counts as a different color, so the highlight is
        // put.
        if (quote?.me?.color != color) {
            val action = QuotesRequests.BaseHighlightUpdateRequest.Params.Put(
                operation = QuotesRequests.HighlightOperation.PutColor(
                    color = color,
                    postingContext = quotePostingContext,
                    at = EpochTimestamp.now
                ),
                quoteRef = ref,
                sessionId = props.sessionId,
                color = color
            )
            // A signed-out user is asked to log in first, and the put is enqueued as the login's
            // continuation.
            if (props.currentUserIsConnected) {
                store.dispatch(
                    OfflineActions.Enqueue(
                        actionParams = action
                    )
                )
            } else {
                store.dispatch(
                    AuthActions.RequestLogin(
                        continuationAction = OfflineActions.Enqueue(action)
                    )
                )
            }
        } else {
            // The remove is enqueued without checking the sign-in state. Neither branch clears the
            // selection.
            store.dispatch(
                OfflineActions.Enqueue(
                    actionParams = QuotesRequests.BaseHighlightUpdateRequest.Params.Remove(
                        operation = QuotesRequests.HighlightOperation.RemoveColor(
                            postingContext = quotePostingContext,
                            at = EpochTimestamp.now
                        ),
                        quoteRef = ref,
                        sessionId = props.sessionId
                    )
                )
            )
        }
    }

    private fun translateText(props: Props) {
        // Offline only shows a snackbar. The source language comes from the form as in defineText,
        // and the target comes from LanguageUtils.targetLanguageFor.
        if (props.isOffline) {
            showSnackbar()
            return
        }
        val text = props.selectedText
        val form = props.form
        val readingContextAnalyticsMetadata = props.readingContextAnalyticsMetadata
        if (text != null && form != null) {
            val sourceLocale =
                form.language?.let { Locale.forLanguageTag(it) } ?: Locale.getDefault()
            val sourceLanguage = sourceLocale.toLanguageTag()
            val targetLanguage = LanguageUtils.targetLanguageFor(sourceLanguage)
            eventReporter.logEvent(
                "Translate Text",
                mutableMapOf<String, Any?>(
                    "text_length" to text.length,
                    "source_language" to sourceLocale.toLanguageTag(),
                    "target_language" to targetLanguage
                ).also {
                    readingContextAnalyticsMetadata?.let { eventProperties -> it.putAll(eventProperties) }
                    it.putAll(form.formMetadata)
                }
            )

            val translationKey = DictionaryKey.Translation(
                text = text,
                inputLanguageTag = sourceLocale.toLanguageTag(),
                outputLanguageTag = targetLanguage
            )
            val postingContext = props.readingContext?.asHighlightPostingContext
            // The posting context may be null when there is no reading context. A non-null
            // translationKey makes render hide the toolbar.
            store.dispatch(ReaderActions.SetTranslationKey(translationKey, postingContext))
        }
    }

    /**
     * Only set while an animation is running; null means idle.
     */
    private enum class AnimationState {
        HIDING,
        SHOWING
    }
}
