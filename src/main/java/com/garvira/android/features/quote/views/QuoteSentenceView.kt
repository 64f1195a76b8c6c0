/*
 * Shows a quote in a TextView between a start and an end icon, and shows a shimmer placeholder
 * while `text` is null. Changing `text`, `textColor` or the view's text alignment runs
 * `refreshTextViews`, which reapplies the content, color and alignment to the inflated children.
 * After each layout, a listener caps `maxLines` at the number of lines that fit fully in the
 * TextView's height. Child views are found by id once and kept in `viewCache`.
 */
package com.garvira.android.features.quote.views

import android.content.Context
import android.text.SpannableString
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import com.facebook.shimmer.ShimmerFrameLayout
import com.garvira.android.R
import com.garvira.android.extensions.stopShimmer
import com.garvira.android.models.Highlight
import com.garvira.android.models.feedHighlightBackgroundColorId
import com.garvira.android.ui.LineBackgroundColorSpan

class QuoteSentenceView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    /**
     * Maps view ids to children already found. Only successful lookups are stored, so an id that
     * is not found is searched for again on every call.
     */
    private val viewCache = mutableMapOf<Int, View>()
    var text: String? = null
        set(value) {
            // Equal values are ignored, so reassigning the same text does not reset `maxLines` or
            // restart the shimmer.
            if (field != value) {
                field = value
                refreshTextViews()
            }
        }

    @ColorInt
    var textColor: Int = ContextCompat.getColor(context, R.color.quoteTextColor)
        set(value) {
            if (field != value) {
                field = value
                refreshTextViews()
            }
        }

    init {
        // The layout must be inflated here, before any setter runs, because `refreshTextViews`
        // reaches the children through `findViewById`.
        inflate(context, R.layout.view_quote_sentence, this)

        // Runs after every layout pass, but `adjustMaxLines` only acts while `maxLines` is still
        // unbounded.
        addOnLayoutChangeListener { view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            adjustMaxLines(
                    view,
                    left,
                    top,
                    right,
                    bottom,
                    oldLeft,
                    oldTop,
                    oldRight,
                    oldBottom
            )
        }
    }

    // Limits the text to the lines that fit entirely inside the view's height
    @Suppress("UNUSED_PARAMETER")
    private fun adjustMaxLines(
            view: View, left: Int, top: Int, right: Int, bottom: Int,
            oldLeft: Int, oldTop: Int,  oldRight: Int, oldBottom: Int
    ) {
        val layout = view.findViewById<TextView>(R.id.quoteText).layout
        // `layout` is null before the TextView's first measure, and `refreshTextViews` resets
        // `maxLines` to MAX_VALUE for new text. Together these limit clipping to once per text.
        // For example, line bottoms 20, 40, 60 and a height of 50 give indexOfLast = 1, so
        // maxLines = 2. If no line fits, the result is -1 + 1 = 0.
        if (view.findViewById<TextView>(R.id.quoteText).maxLines == Integer.MAX_VALUE && layout != null) {
            view.findViewById<TextView>(R.id.quoteText).maxLines = (0 until layout.lineCount).toList()
                    .indexOfLast { layout.getLineBottom(it) <= view.findViewById<TextView>(R.id.quoteText).height } + 1
        }
    }

    private fun refreshTextViews() {
        // Copies the mutable property into a local so the null check smart-casts.
        val _text = text
        if (_text != null) {
            (getCachedView(R.id.quoteShimmer) as ShimmerFrameLayout).visibility = GONE
            (getCachedView(R.id.quoteShimmer) as ShimmerFrameLayout).stopShimmer()
            (getCachedView(R.id.quoteText) as TextView).maxLines = Integer.MAX_VALUE
            (getCachedView(R.id.quoteText) as TextView).text = _text
            (getCachedView(R.id.quoteText) as TextView).textAlignment = textAlignment
        } else {
            (getCachedView(R.id.quoteShimmer) as ShimmerFrameLayout).startShimmer()
            (getCachedView(R.id.quoteText) as TextView).text = ""
            (getCachedView(R.id.quoteShimmer) as ShimmerFrameLayout).visibility = View.VISIBLE
        }
        (getCachedView(R.id.quoteStartIcon) as ImageView).setColorFilter(textColor)
        (getCachedView(R.id.quoteEndIcon) as ImageView).setColorFilter(textColor)
        (getCachedView(R.id.quoteText) as TextView).setTextColor(textColor)
    }

    fun getCachedView(it: Int): View? {
        var view = viewCache[it]
        if (view == null) {
            view = findViewById(it)
            if (view != null) {
                viewCache[it] = view
            }
        }
        return view
    }

    /**
     * Wraps the current text in one LineBackgroundColorSpan covering the whole string. The `text`
     * property is not changed, so `restoreText` can put the plain string back. Does nothing when
     * `text` is null.
     */
    fun highlightText(color: Highlight.Color) {
        text?.let {
            val highlightBackgroundColorId = color.feedHighlightBackgroundColorId

            SpannableString(it).apply {
                setSpan(
                    LineBackgroundColorSpan(
                        ContextCompat.getColor(
                            context,
                            highlightBackgroundColorId
                        )
                    ), 0, length, 0
                )
            }.apply {
                (getCachedView(R.id.quoteText) as TextView).text = this
            }
        }
    }

    fun restoreText() {
        (getCachedView(R.id.quoteText) as TextView).text = text
    }

    /**
     * Reruns the refresh so the inner TextView picks up the new alignment.
     */
    override fun setTextAlignment(layoutAlignment: Int) {
        super.setTextAlignment(layoutAlignment)
        refreshTextViews()
    }
}
