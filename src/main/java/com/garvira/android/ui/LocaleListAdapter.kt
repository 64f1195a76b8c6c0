/*
 * Lays out one flat list of rows for a locale picker: an optional top locale and its separator,
 * then the preferred locales and a separator if there are any, then all other locales. The
 * constructor removes duplicates across these sections. getCount, getItem and getItemViewType each
 * map a position to a section with the same index arithmetic, so all three must change together.
 * getView uses the row type to choose a layout and getItem to find the locale. Separator rows have
 * no locale, and getItem returns Unit for them.
 */
package com.garvira.android.ui

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.annotation.StringRes
import com.garvira.android.R
import com.garvira.android.extensions.layoutInflater
import java.util.Locale

/**
 * [android.widget.BaseAdapter] implementation for drawing the Locale list.
 */
class LocaleListAdapter(
    private val selectedLocale: Locale? = null,
    private val topLocale: Locale? = null,
    @StringRes private val topIndicatorResId: Int = 0,
    preferredLocales: List<Locale> = emptyList(),
    otherLocales: List<Locale> = emptyList()
) : BaseAdapter(), Filterable {

    /**
     * The top locale is dropped here so that it appears only once, in the top row.
     */
    private val preferredLocales: List<Locale> =
        preferredLocales.filter { it != topLocale }
    /**
     * Drops the top locale and anything in the preferred list, so each locale lands in at most one
     * section.
     */
    private val otherLocales: List<Locale> =
        otherLocales.filter { it != topLocale && !preferredLocales.contains(it) }

    /**
     * The top row and its separator count 2, and the preferred rows count their size plus one
     * separator when the list is not empty; for example, a top locale, three preferred and five
     * others give 2 + 4 + 5 = 11 rows.
     */
    override fun getCount(): Int {
        var count = if (topLocale == null) 0 else 2
        if (preferredLocales.isNotEmpty()) {
            count += preferredLocales.size + 1
        }
        count += otherLocales.size
        return count
    }

    /**
     * Continuing the 11-row example, position 5 becomes index 3, which equals the preferred size,
     * so it is a separator and returns Unit; position 6 becomes index 4, which is past the
     * separator, so it maps to otherLocales[0].
     */
    override fun getItem(position: Int): Any {
        var index = position
        if (topLocale != null) {
            when (position) {
                0 -> return topLocale
                1 -> return Unit
                else -> index -= 2
            }
        }

        val list: List<Any>
        if (preferredLocales.isNotEmpty()) {
            if (index < preferredLocales.size) {
                list = preferredLocales
            } else if (index == preferredLocales.size) {
                return Unit
            } else {
                list = otherLocales
                index -= (preferredLocales.size + 1)
            }
        } else {
            list = otherLocales
        }
        return list[index]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Follows getItem's position mapping but returns the ordinal of the row's layout type instead
     * of the item.
     */
    override fun getItemViewType(position: Int): Int {
        var index = position
        var top: Any? = topLocale
        if (top != null) {
            when (position) {
                // Position 0 leaves top non-null, so the preferred branch is skipped and the last
                // line takes the top locale's row type.
                0 -> {
                }
                1 -> return RowType.SEPARATOR.ordinal
                else -> {
                    index = position - 2
                    top = null
                }
            }
        }

        if (top == null && preferredLocales.isNotEmpty()) {
            return if (index < preferredLocales.size) {
                rowTypeFor(preferredLocales[index]).ordinal
            } else if (index == preferredLocales.size) {
                RowType.SEPARATOR.ordinal
            } else {
                rowTypeFor(otherLocales[index - preferredLocales.size - 1]).ordinal
            }
        }
        // Reached for the top row, or, when there are no preferred locales, for
        // otherLocales[index].
        return rowTypeFor(top as Locale? ?: otherLocales[index]).ordinal
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val context = parent.context
        val rowType = RowType.values()[getItemViewType(position)]
        if (rowType == RowType.SEPARATOR) {
            return convertView
                ?: context.layoutInflater.inflate(R.layout.os_cell_list_separator_view, parent, false)
        }

        // The tag stores the RowType the view was inflated for, so a recycled view is reused only
        // when its layout matches this row; otherwise a new view is inflated and tagged.
        val view = if (convertView != null && rowType == convertView.tag) {
            convertView
        } else {
            val createdView = when (rowType) {
                RowType.LABEL_ACTIVE -> context.layoutInflater
                    .inflate(R.layout.os_cell_label_active, parent, false)
                RowType.LABEL_DEFAULT -> context.layoutInflater
                    .inflate(R.layout.os_cell_label_default, parent, false)
                else -> throw IllegalStateException()
            }
            createdView.tag = rowType
            createdView
        }

        val textView = view as TextView
        val locale = getItem(position) as Locale
        var label = locale.displayName.capitalize()
        // Only the top locale gets the indicator text, merged through a format string; a resource
        // id of 0, the default, means no indicator.
        if (locale == topLocale && topIndicatorResId != 0) {
            label = context.getString(R.string.locale_with_indicator, label, context.getString(topIndicatorResId))
        }
        textView.text = label
        return view
    }

    /**
     * One type per RowType constant, which matches the ordinals returned by getItemViewType, so
     * the list keeps a separate recycle pool for each layout.
     */
    override fun getViewTypeCount(): Int {
        return RowType.values().size
    }

    override fun getFilter(): Filter {
        return LocaleFilter()
    }

    /**
     * Only a locale equal to selectedLocale uses the active layout, and a null selectedLocale
     * gives every row the default one.
     */
    private fun rowTypeFor(locale: Locale): RowType {
        return if (locale == selectedLocale) {
            RowType.LABEL_ACTIVE
        } else {
            RowType.LABEL_DEFAULT
        }
    }

    /**
     * Locale filter implementation.
     */
    class LocaleFilter : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            return FilterResults()
        }

        @SuppressLint("DefaultLocale")
        override fun convertResultToString(resultValue: Any?): CharSequence {
            // Values that are not a Locale, such as the Unit of a separator row, turn into an
            // empty string.
            val locale = resultValue as? Locale
            return locale?.displayName?.capitalize() ?: ""
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
        }
    }

    enum class RowType {
        LABEL_ACTIVE, LABEL_DEFAULT, SEPARATOR
    }
}
