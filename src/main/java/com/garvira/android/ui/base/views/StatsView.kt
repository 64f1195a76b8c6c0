/*
 * Shows a number, an optional label below it and an optional pill label, inflated from one layout.
 * Both show methods wrap their arguments in Data and go through bind, which sets all three texts
 * on every call. The label falls back from explicit text, to a resource passed by the caller, to a
 * resource named by the statsStyle attribute in XML. Label resources may be plain strings or
 * plurals picked by the counter. Child views come from a per-instance id cache.
 */
package com.garvira.android.ui.base.views

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.AnyRes
import androidx.annotation.StringRes
import com.garvira.android.R
import com.garvira.android.extensions.applyText
import com.garvira.android.extensions.setTextOrHide
import java.text.NumberFormat

class StatsView(context: Context, attr: AttributeSet) : FrameLayout(context, attr) {

    /**
     * Child views keyed by id, filled on first lookup.
     */
    private val viewCache = mutableMapOf<Int, View>()
    /**
     * Label resource from the statsStyle attribute; 0 when the attribute is not set, which bind
     * treats as no default label.
     */
    private val defaultStyleResId: Int

    init {
        inflate(context, R.layout.view_stats, this)
        val ta = context.theme.obtainStyledAttributes(attr, R.styleable.StatsView, 0, 0)
        defaultStyleResId = ta.getResourceId(R.styleable.StatsView_statsStyle, 0)
    }

    fun showCounter(counter: Int?) {
        bind(Data(counter))
    }

    fun showCounterWithLabel(counter: Int?, @AnyRes labelResId: Int) {
        bind(Data(counter = counter, labelTextResId = labelResId))
    }

    /**
     * The number uses the default locale's NumberFormat, so 12345 becomes "12,345" in a US locale;
     * counterText is used only when counter is null.
     */
    fun bind(data: Data) {
        val numberText: CharSequence? = data.counter?.let { NumberFormat.getInstance().format(it) } ?: data.counterText
        findCachedView<TextView>(R.id.stats_view_number_text)!!
            .applyText(numberText)

        val labelText = findCachedView<TextView>(R.id.statsViewLabelText)!!

        // Label precedence: labelText, then labelTextResId, then the style default; null hides the
        // label through setTextOrHide.
        val text: CharSequence? = data.labelText ?: when {
            data.labelTextResId != 0 -> data.labelTextResId.resolveLabelText(data.counter)
            defaultStyleResId != 0 -> defaultStyleResId.resolveLabelText(data.counter)
            else -> null
        }
        labelText.setTextOrHide(text)
        // Unset maxLines means unlimited lines, so a bind without it undoes a limit from an
        // earlier bind.
        labelText.maxLines = data.labelMaxLines ?: Int.MAX_VALUE
        labelText.ellipsize = data.labelTruncateAt

        // Pill text prefers the literal text over the string resource; neither hides the pill.
        findCachedView<TextView>(R.id.pillLabel)!!
            .setTextOrHide(
                when {
                    data.pillText != null -> data.pillText
                    data.pillTextResId != 0 -> resources.getString(data.pillTextResId)
                    else -> null
                }
            )
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T : View> findCachedView(id: Int): T? {
        // Looks up cache for the given id and returns it if found.
        var childView = viewCache.get(id)
        if (childView == null) {
            // Not cached yet, so look it up in the view hierarchy
            childView = findViewById<T>(id)
            // Add child into view cache for use in the future
            if (childView != null) {
                viewCache.put(id, childView)
            }
        }

        return childView as T?
    }

    /**
     * A plurals resource picks its form by quantity, so counter 1 can choose the singular form;
     * with no counter 42 is used, and any resource type other than plurals or string throws.
     */
    private fun Int.resolveLabelText(quantity: Int?): CharSequence? {
        if (this == 0) return null
        return when (resources.getResourceTypeName(this)) {
            "plurals" -> resources.getQuantityString(this, quantity ?: 42) // fallback count when none is given
            "string" -> resources.getString(this)
            else -> throw IllegalArgumentException()
        }
    }

    /**
     * All fields are optional; unset resource ids are 0 and mean none.
     */
    data class Data(
        val counter: Int? = null,
        val counterText: CharSequence? = null,
        val labelText: CharSequence? = null,
        @AnyRes val labelTextResId: Int = 0,
        val labelMaxLines: Int? = null,
        val labelTruncateAt: TextUtils.TruncateAt? = null,
        val pillText: CharSequence? = null,
        @StringRes val pillTextResId: Int = 0
    )
}
