/*
 * Overlays a rendered page and turns raw touches into Interaction values sent to onInteraction.
 * setContent loads the page's sentences, words, links and interactive elements, and taps, long
 * presses, drags, scrolls and pinches are hit-tested against them. Zoom and pan live in scale and
 * the two offsets. transformMatrix maps unzoomed page coordinates into the view, so hit tests
 * invert it and drawing applies it. A selection is anchored at a sentence by a long press,
 * extended by dragging, and its rectangles are drawn in the theme's selection colour.
 */
package com.garvira.android.features.reader.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import androidx.core.content.ContextCompat
import com.garvira.android.features.reader.ReaderTheme
import com.garvira.android.flux.states.ReaderSelection
import com.garvira.gutenberg.ContentElement

/**
 * Lies over a rendered page and turns touches into reader interactions: a tap on a link opens it,
 * other taps go through to the page, a long press selects the sentence under it (dragging on
 * extends the selection word by word), and pinching or panning zooms the page.
 */
class PageInteractionsView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    sealed class Interaction {
        data class SelectEvent(val selection: ReaderSelection) : Interaction()
        data class TapHyperlinkEvent(val hyperlink: ContentElement.Hyperlink) : Interaction()
        data class TapThroughEvent(val x: Float, val y: Float) : Interaction()
        data class PanZoomEvent(val scale: Float, val translationX: Float, val translationY: Float) : Interaction()
        object DismissEvent : Interaction()
    }

    var onInteraction: ((Interaction) -> Unit)? = null

    /** True while the page under this view can take a gesture of its own (an interactive element). */
    var interactiveGesturePending: () -> Boolean = { false }

    /** Selection needs somewhere to post to, so it can be switched off; taps and zoom stay. */
    var areGesturesEnabled = true

    val isZoomed: Boolean
        get() = scale > 1f

    private var assetId: String? = null
    private var sentences = listOf<ContentElement.Sentence>()
    private var words = listOf<ContentElement.Word>()
    private var hyperlinks = listOf<ContentElement.Hyperlink>()
    private var interactives = listOf<ContentElement.Interactive>()
    /**
     * The element the selection is anchored at; each drag step selects from it to the word under
     * the finger.
     */
    private var selectionStart: ContentElement? = null
    private var selectedRects = listOf<RectF>()
    /**
     * True from a long press until the finger lifts or the gesture is cancelled; while it is set,
     * moves extend the selection and scrolls do not pan.
     */
    private var selecting = false
    private var scale = 1f
    private var offsetX = 0f
    private var offsetY = 0f
    private val selectionPaint = Paint().apply { style = Paint.Style.FILL }

    /**
     * Replaces every element of the page and drops any selection, but keeps the current zoom and
     * pan.
     */
    fun setContent(assetId: String, contentElements: List<ContentElement>, readerTheme: ReaderTheme) {
        this.assetId = assetId
        sentences = contentElements.filterIsInstance<ContentElement.Sentence>()
        words = contentElements.filterIsInstance<ContentElement.Word>()
        hyperlinks = contentElements.filterIsInstance<ContentElement.Hyperlink>()
        interactives = contentElements.filterIsInstance<ContentElement.Interactive>()
        selectionPaint.color = ContextCompat.getColor(context, readerTheme.selectionColor)
        clearSelection()
    }

    fun clearSelection() {
        selectionStart = null
        selectedRects = emptyList()
        selecting = false
        invalidate()
    }

    fun resetZoom() {
        // Sends no event when the view is already at scale 1 with no offset.
        if (!isZoomed && offsetX == 0f && offsetY == 0f) return
        scale = 1f
        offsetX = 0f
        offsetY = 0f
        onInteraction?.invoke(Interaction.PanZoomEvent(scale, offsetX, offsetY))
    }

    /**
     * Scales about the view's centre and then adds the pan. For example, at scale 2 in a 100 by
     * 200 view, page point (0, 0) maps to (-50, -100) before the offsets are added.
     */
    private val transformMatrix: Matrix
        get() = Matrix().apply {
            postScale(scale, scale, width / 2f, height / 2f)
            postTranslate(offsetX, offsetY)
        }

    /** The point on the unzoomed page under a point of this view. */
    private fun pagePoint(x: Float, y: Float): FloatArray =
        floatArrayOf(x, y).also { Matrix().apply { transformMatrix.invert(this) }.mapPoints(it) }

    private fun <T : ContentElement> List<T>.at(x: Float, y: Float): T? {
        val (px, py) = pagePoint(x, y).let { it[0] to it[1] }
        // The first element in list order that has a rectangle containing the point wins.
        return firstOrNull { element -> element.rects.any { it.contains(px, py) } }
    }

    private fun select(start: ContentElement, end: ContentElement) {
        val assetId = assetId ?: return
        // The ends are ordered by startCFI, so dragging backwards from the anchor selects the same
        // range as dragging forwards.
        val (first, last) = if (end.startCFI < start.startCFI) end to start else start to end
        // A single sentence selected on its own stays a sentence selection; any other range
        // becomes a custom selection.
        val selection = if (first is ContentElement.Sentence && first == last) {
            ReaderSelection.Sentence(assetId, first, transformMatrix)
        } else {
            ReaderSelection.Custom(assetId, first, last, transformMatrix)
        }
        // Highlights the words inside the selection; when no word falls inside, the rectangles of
        // the two ends are drawn instead.
        selectedRects = words.filter { selection.containsElement(it) }.flatMap { it.rects }
            .ifEmpty { first.rects + last.rects }
        invalidate()
        onInteraction?.invoke(Interaction.SelectEvent(selection))
    }

    private val gestureListener = object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            val hyperlink = hyperlinks.at(e.x, e.y)
            // A link wins over everything else. Otherwise a tap with a selection showing only
            // dismisses it. Only with neither does the tap pass through, in view coordinates
            // rather than page coordinates.
            when {
                hyperlink != null -> onInteraction?.invoke(Interaction.TapHyperlinkEvent(hyperlink))
                selectedRects.isNotEmpty() -> {
                    clearSelection()
                    onInteraction?.invoke(Interaction.DismissEvent)
                }
                else -> onInteraction?.invoke(Interaction.TapThroughEvent(e.x, e.y))
            }
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            // With gestures switched off, a long press does nothing, while taps and zoom still
            // work.
            if (!areGesturesEnabled) return
            val sentence = sentences.at(e.x, e.y) ?: return
            selectionStart = sentence
            selecting = true
            select(sentence, sentence)
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            // The detector's distance is the last position minus the new one, so subtracting it
            // makes the page follow the finger.
            if (!isZoomed || selecting) return false
            offsetX -= distanceX
            offsetY -= distanceY
            onInteraction?.invoke(Interaction.PanZoomEvent(scale, offsetX, offsetY))
            return true
        }
    }

    private val scaleListener = object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Scale stays between 1 and MAX_SCALE; for example, 3 times a factor of 2 gives 4, not
            // 6. Pinching back to 1 also clears the pan, so the page is centred again.
            scale = (scale * detector.scaleFactor).coerceIn(1f, MAX_SCALE)
            if (scale == 1f) {
                offsetX = 0f
                offsetY = 0f
            }
            onInteraction?.invoke(Interaction.PanZoomEvent(scale, offsetX, offsetY))
            return true
        }
    }

    private val gestureDetector = GestureDetector(context, gestureListener)
    private val scaleDetector = ScaleGestureDetector(context, scaleListener)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only the down event is checked; returning false for it leaves the whole gesture to the
        // views beneath this one.
        if (event.actionMasked == MotionEvent.ACTION_DOWN && interactiveGesturePending() &&
            interactives.at(event.x, event.y) != null
        ) {
            // The page's interactive element takes this gesture itself.
            return false
        }
        // While selecting, moves extend the selection and skip both detectors; a move off every
        // word leaves the selection as it is.
        if (selecting && event.actionMasked == MotionEvent.ACTION_MOVE) {
            val start = selectionStart
            val word = words.at(event.x, event.y)
            if (start != null && word != null) select(start, word)
            return true
        }
        // Up and cancel end selecting but still reach the detectors, so a tap's up is seen.
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            selecting = false
        }
        // Every event that gets this far goes to both detectors, the scale detector first.
        scaleDetector.onTouchEvent(event)
        gestureDetector.onTouchEvent(event)
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.save()
        // The rectangles are in page coordinates, so the canvas is transformed to keep the
        // highlight over the zoomed text.
        canvas.concat(transformMatrix)
        selectedRects.forEach { canvas.drawRect(it, selectionPaint) }
        canvas.restore()
    }

    private companion object {
        const val MAX_SCALE = 4f
    }
}
