/*
 * Shows a floating toolbar over a text selection in the reader and turns taps on its buttons into
 * Action values sent to onAction. SelectionProps.fromState reads AppState into flags, and
 * bindProps uses them to show, hide or activate buttons. Two ConstraintSets, built once in init,
 * stack the highlight row and the text-action row in opposite orders: DOWN puts the arrow at the
 * bottom and UP puts it at the top. Setting mode swaps between them, and onTouchEvent lets touches
 * over a visible arrow pass through.
 */
package com.garvira.android.features.reader.views

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.garvira.android.extensions.dpToPx
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.ReaderSelection
import com.garvira.android.models.Features
import com.garvira.android.models.Highlight
import com.garvira.android.models.hasFeature
import com.google.android.material.button.MaterialButton
import kotlin.math.roundToInt
import com.garvira.android.R.dimen as Dimens
import com.garvira.android.R.id as Ids
import com.garvira.android.R.layout as Layouts

class SelectionToolbar(
    context: Context,
    attributeSet: AttributeSet? = null
) : FrameLayout(context, attributeSet) {
    /**
     * Text actions sit above the highlight row, with the arrow at the bottom.
     */
    private val downConstraints = ConstraintSet()
    /**
     * Highlight row first, then text actions, with the arrow at the top.
     */
    private val upConstraints = ConstraintSet()

    enum class Action {
        ADD_REACTION,
        HIGHLIGHT_YELLOW,
        HIGHLIGHT_BLUE,
        HIGHLIGHT_PINK,
        HIGHLIGHT_GREEN,
        ANNOTATE,
        DEFINE,
        TRANSLATE,
        COPY,
        SHARE,
        AUDIO_ANNOTATE
    }

    enum class Mode { DOWN, UP }

    var onAction: ((Action) -> Unit)? = null

    /**
     * The layout is re-applied only when the value actually changes, so assigning the current mode
     * does nothing.
     */
    var mode: Mode = Mode.DOWN
        set(value) {
            if (field != value) {
                field = value
                applyMode(value)
            }
        }

    data class SelectionProps(
        val selection: ReaderSelection?,
        val selectedText: String?,
        val highlightColor: Highlight.Color?,
        val canDefine: Boolean,
        val canCopy: Boolean,
        val canAudio: Boolean
    ) {
        override fun toString(): String =
            "Props(selection=$selection, selectedText=$selectedText, highlightColor=$highlightColor, canDefine=$canDefine, canCopy=$canCopy, canAudio=$canAudio)"

        companion object {
            // Matches text made of three or more whitespace-separated words
            private val WORD_PATTERN = "([^\\s]*\\s+){3,}.*".toRegex()

            /**
             * A blank selectedText becomes null, so every flag that tests it treats blank as no
             * text.
             */
            fun fromState(state: AppState): SelectionProps {
                val selectedText = if (state.reader.selectedText.isNullOrBlank()) null else state.reader.selectedText
                val selection = state.reader.selection
                // The colour is null when readingContext gives no quote for selectedQuoteRef, or
                // when that quote's me is null.
                val highlightColor = state.quotes.ns(state.reader.readingContext)
                    .quotesByRef[state.reader.selectedQuoteRef]
                    ?.me?.color
                // Worked example: "one two three" has only two whitespace runs, so it does not
                // match and Define is offered; "one two three four" matches and Define is hidden.
                val canDefine = selectedText != null && !WORD_PATTERN.matches(selectedText)
                // Copy is offered only for text of at most 1000 characters.
                val canCopy = selectedText != null && selectedText.length <= 1000
                // A missing course or school compares as not-true, so audio stays allowed when
                // only the feature flag is set.
                val canAudio = state.currentUser.hasFeature(Features.RECORD_AUDIO) &&
                    state.courses.courses[state.reader.readingContext?.courseId]?.school?.audioDeactivated != true
                return SelectionProps(selection, selectedText, highlightColor, canDefine, canCopy, canAudio)
            }
        }
    }

    init {
        FrameLayout.inflate(context, Layouts.selectionToolbar, this)

        // Elevation plus a BOUNDS outline gives each row a rectangular shadow.
        listOf(findViewById<LinearLayout>(Ids.highlightContainer), findViewById<LinearLayout>(Ids.textActionsContainer))
            .forEach {
                it.elevation = resources.getDimension(Dimens.toolbarElevation)
                it.outlineProvider = ViewOutlineProvider.BOUNDS
            };

        // One shared listener routes every button through dispatchClick.
        val onClick = OnClickListener { dispatchClick(it) }

        findViewById<ImageButton>(Ids.addReactionButton).setOnClickListener(onClick)
        findViewById<ImageButton>(Ids.highlightYellowButton).setOnClickListener(onClick)
        findViewById<ImageButton>(Ids.highlightBlueButton).setOnClickListener(onClick)
        findViewById<ImageButton>(Ids.highlightPinkButton).setOnClickListener(onClick)
        findViewById<ImageButton>(Ids.highlightGreenButton).setOnClickListener(onClick)
        findViewById<ImageButton>(Ids.annotateButton).setOnClickListener(onClick)
        findViewById<MaterialButton>(Ids.defineButton).setOnClickListener(onClick)
        findViewById<MaterialButton>(Ids.translateButton).setOnClickListener(onClick)
        findViewById<MaterialButton>(Ids.copyButton).setOnClickListener(onClick)
        findViewById<MaterialButton>(Ids.shareButton).setOnClickListener(onClick)
        findViewById<ImageButton>(Ids.postAudioButton).setOnClickListener(onClick)

        // Numeric arguments are ConstraintSet constants: 6/7 are START/END, 3/4 TOP/BOTTOM, 0 as a
        // target is the parent, -2 is WRAP_CONTENT, and width 0 with default 0 stretches the row
        // between parent edges, but no narrower than toolbarMinWidth.
        downConstraints.run {
            clone(findViewById<ConstraintLayout>(Ids.toolbarLayout))

            setVisibility(Ids.arrowTop, View.GONE)

            constrainWidth(Ids.textActionsContainer, 0)
            constrainHeight(Ids.textActionsContainer, -2)
            connect(Ids.textActionsContainer, 6, 0, 6)
            connect(Ids.textActionsContainer, 7, 0, 7)
            connect(Ids.textActionsContainer, 3, Ids.arrowTop, 4)
            constrainDefaultWidth(Ids.textActionsContainer, 0)
            constrainMinWidth(Ids.textActionsContainer, resources.getDimensionPixelOffset(Dimens.toolbarMinWidth))

            constrainWidth(Ids.highlightContainer, -2)
            constrainHeight(Ids.highlightContainer, -2)
            connect(Ids.highlightContainer, 6, 0, 6)
            connect(Ids.highlightContainer, 7, 0, 7)
            connect(Ids.highlightContainer, 3, Ids.textActionsContainer, 4, context.dpToPx(4f).roundToInt())
            // When textActionsContainer is GONE, the 4dp gap above the highlight row collapses to
            // zero.
            setGoneMargin(Ids.highlightContainer, 3, 0)
            connect(Ids.highlightContainer, 4, Ids.arrowBottom, 3)

            setVisibility(Ids.arrowBottom, View.VISIBLE)
        }

        upConstraints.run {
            clone(findViewById<ConstraintLayout>(Ids.toolbarLayout))

            setVisibility(Ids.arrowTop, View.VISIBLE)

            constrainWidth(Ids.highlightContainer, -2)
            constrainHeight(Ids.highlightContainer, -2)
            connect(Ids.highlightContainer, 6, 0, 6)
            connect(Ids.highlightContainer, 7, 0, 7)
            connect(Ids.highlightContainer, 3, Ids.arrowTop, 4)

            constrainWidth(Ids.textActionsContainer, 0)
            constrainHeight(Ids.textActionsContainer, -2)
            connect(Ids.textActionsContainer, 6, 0, 6)
            connect(Ids.textActionsContainer, 7, 0, 7)
            connect(Ids.textActionsContainer, 3, Ids.highlightContainer, 4, context.dpToPx(4f).roundToInt())
            // When highlightContainer is GONE, the 4dp gap above the text-action row collapses to
            // zero.
            setGoneMargin(Ids.textActionsContainer, 3, 0)
            connect(Ids.textActionsContainer, 4, Ids.arrowBottom, 3)
            constrainDefaultWidth(Ids.textActionsContainer, 0)
            constrainMinWidth(Ids.textActionsContainer, resources.getDimensionPixelOffset(Dimens.toolbarMinWidth))

            setVisibility(Ids.arrowBottom, View.GONE)
        }

        // Called directly because the mode setter skips DOWN, which is already the field's value.
        applyMode(mode)
    }

    /**
     * The view is matched against each button found by id, and the first match picks the action; a
     * view that is not one of the eleven buttons yields null and onAction is not called.
     */
    private fun dispatchClick(view: View) {
        val action: Action?
        when (view) {
            findViewById<ImageButton>(Ids.addReactionButton) -> action = Action.ADD_REACTION
            findViewById<ImageButton>(Ids.highlightYellowButton) -> action = Action.HIGHLIGHT_YELLOW
            findViewById<ImageButton>(Ids.highlightBlueButton) -> action = Action.HIGHLIGHT_BLUE
            findViewById<ImageButton>(Ids.highlightPinkButton) -> action = Action.HIGHLIGHT_PINK
            findViewById<ImageButton>(Ids.highlightGreenButton) -> action = Action.HIGHLIGHT_GREEN
            findViewById<ImageButton>(Ids.annotateButton) -> action = Action.ANNOTATE
            findViewById<MaterialButton>(Ids.defineButton) -> action = Action.DEFINE
            findViewById<MaterialButton>(Ids.translateButton) -> action = Action.TRANSLATE
            findViewById<MaterialButton>(Ids.copyButton) -> action = Action.COPY
            findViewById<MaterialButton>(Ids.shareButton) -> action = Action.SHARE
            findViewById<ImageButton>(Ids.postAudioButton) -> action = Action.AUDIO_ANNOTATE
            else -> action = null
        }

        if (action != null) onAction?.invoke(action)
    }

    // Touches over the area of a visible arrow are not consumed
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The event is consumed only when its y lies below a visible top arrow and above a visible
        // bottom arrow. For example, if arrowTop is visible with bottom 20, a touch at y 10
        // returns false and falls through to views beneath.
        return (findViewById<ImageView>(Ids.arrowTop).getVisibility() != View.VISIBLE || event.y > findViewById<View>(
            Ids.arrowTop
        ).bottom.toFloat()) && (findViewById<ImageView>(Ids.arrowBottom).getVisibility() != View.VISIBLE || event.y < findViewById<View>(
            Ids.arrowBottom
        ).top.toFloat())
    }

    /**
     * applyTo also sets the visibility stored when each set was cloned in init, so both
     * containers' current visibility is saved first and restored afterward. Without this,
     * switching mode would undo what bindProps last showed or hid.
     */
    private fun applyMode(mode: SelectionToolbar.Mode) {
        val downState = findViewById<LinearLayout>(Ids.highlightContainer).getVisibility()
        val upState = findViewById<LinearLayout>(Ids.textActionsContainer).getVisibility()

        (if (mode === SelectionToolbar.Mode.DOWN) this.downConstraints else this.upConstraints).applyTo(
            this.findViewById<ConstraintLayout>(Ids.toolbarLayout)
        )

        findViewById<LinearLayout>(Ids.highlightContainer).setVisibility(downState)
        findViewById<LinearLayout>(Ids.textActionsContainer).setVisibility(upState)
    }

    fun bindProps(props: SelectionProps) {
        val selection = props.selection
        // A null or transient selection leaves every button as the previous bind left it.
        if (selection == null || selection.isTransient) return

        // Only a Sentence selection gets the highlight row; the button for the current colour is
        // marked activated, and the pink button tracks Highlight.Color.RED.
        if (selection is ReaderSelection.Sentence) {
            findViewById<ImageButton>(Ids.highlightYellowButton).setActivated(props.highlightColor === Highlight.Color.YELLOW)
            findViewById<ImageButton>(Ids.highlightBlueButton).setActivated(props.highlightColor === Highlight.Color.BLUE)
            findViewById<ImageButton>(Ids.highlightPinkButton).setActivated(props.highlightColor === Highlight.Color.RED)
            findViewById<ImageButton>(Ids.highlightGreenButton).setActivated(props.highlightColor === Highlight.Color.GREEN)
            findViewById<LinearLayout>(Ids.highlightContainer).setVisibility(VISIBLE)
        } else {
            findViewById<LinearLayout>(Ids.highlightContainer).setVisibility(View.GONE)
        }

        findViewById<View>(Ids.shareButton)
            .setVisibility(if (selection is ReaderSelection.Sentence) View.VISIBLE else View.GONE)

        // These three are reset to GONE first so that text from a previous bind cannot leave them
        // showing.
        findViewById<MaterialButton>(Ids.defineButton).setVisibility(View.GONE)
        findViewById<MaterialButton>(Ids.translateButton).setVisibility(View.GONE)
        findViewById<MaterialButton>(Ids.copyButton).setVisibility(View.GONE)

        val selectedText = props.selectedText
        // Translate shows for any non-blank text, while Define and Copy also depend on canDefine
        // and canCopy.
        if (!selectedText.isNullOrBlank()) {
            findViewById<MaterialButton>(Ids.defineButton).setVisibility(if (props.canDefine) View.VISIBLE else View.GONE)
            findViewById<MaterialButton>(Ids.translateButton).setVisibility(View.VISIBLE)
            findViewById<MaterialButton>(Ids.copyButton).setVisibility(if (props.canCopy) View.VISIBLE else View.GONE)
        }

        // The separator and the audio button always share one visibility.
        findViewById<View>(Ids.postAudioButtonSeparator)
            .setVisibility(if (props.canAudio) View.VISIBLE else View.GONE)
        findViewById<View>(Ids.postAudioButton)
            .setVisibility(if (props.canAudio) View.VISIBLE else View.GONE)
    }
}
