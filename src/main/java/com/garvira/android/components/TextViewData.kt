/*
 * Immutable bundle of text-view settings: literal text or a resource id with format arguments,
 * plus font, color, alignment, line limit and ellipsis, defaulting to zero ids, nulls and start
 * alignment.
 */
package com.garvira.android.components

import android.text.TextUtils
import android.view.View
import androidx.annotation.ColorRes
import androidx.annotation.FontRes

data class TextViewData(
    val text: CharSequence? = null,
    val textResId: Int = 0,
    val textResFormatArgs: List<Any> = emptyList(),
    @FontRes val textFontResId: Int = 0,
    @ColorRes val textColorId: Int = 0,
    val textAlignment: Int = View.TEXT_ALIGNMENT_TEXT_START,
    val maxLines: Int? = null,
    val truncateAt: TextUtils.TruncateAt? = null
) {
    /**
     * Prints every field, but labels the output "Data" instead of the class name.
     */
    override fun toString(): String =
        "Data(text=$text, textResId=$textResId, textResFormatArgs=$textResFormatArgs, textFontResId=$textFontResId" +
            ", textColorId=$textColorId, textAlignment=$textAlignment, maxLines=$maxLines, truncateAt=$truncateAt)"
}
