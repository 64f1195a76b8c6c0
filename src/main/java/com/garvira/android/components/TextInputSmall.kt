/*
 * Wraps one inflated text field. setup applies the line floor, a sentence-capitalized multi-line
 * text type, an optional hint and the input font from Data, and input reads or writes the field's
 * text. Child lookups go through a per-instance id cache, so repeated access skips findViewById.
 */
package com.garvira.android.components

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.core.content.res.ResourcesCompat
import com.garvira.android.ui.GarviraEditText
import com.garvira.android.R.font as Fonts
import com.garvira.android.R.id as Ids
import com.garvira.android.R.layout as Layouts

class TextInputSmall @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?
) : FrameLayout(context, attrs) {
    private val viewCache = mutableMapOf<Int, View>()

    data class Data constructor(
        @StringRes val inputHintResId: Int? = null,
        val type: InputType = InputType.TEXT
    )

    enum class InputType {
        TEXT, TEXT_MULTILINE_INFINITE;

        // This is only a floor. setup leaves maxLines unbounded, so TEXT starts at one line and
        // both types grow with content.
        val minLines: Int
            get() = when (this) {
                TEXT -> 1
                TEXT_MULTILINE_INFINITE -> 5
            }
    }

    var input: String?
        get() = findCachedView<GarviraEditText>(Ids.inputField).text?.toString()
        set(value) {
            // Null is written as an empty string, so reading it back gives "" rather than null.
            findCachedView<GarviraEditText>(Ids.inputField).setText(value ?: "", TextView.BufferType.EDITABLE)
        }

    fun setup(data: Data) {
        findCachedView<GarviraEditText>(Ids.inputField).maxLines = Int.MAX_VALUE
        findCachedView<GarviraEditText>(Ids.inputField).minLines = data.type.minLines
        findCachedView<GarviraEditText?>(Ids.inputField)?.inputType = android.text.InputType.TYPE_CLASS_TEXT or
            android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
            android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
        if (data.inputHintResId != null) {
            findCachedView<GarviraEditText>(Ids.inputField)
                .setHint(resources.getString(data.inputHintResId))
        }
        findCachedView<GarviraEditText>(Ids.inputField)
            .setTypeface(ResourcesCompat.getFont(context, Fonts.inputFont), Typeface.NORMAL)
    }

    init {
        inflate(context, Layouts.textInputSmall, this)
    }

    /**
     * A view is cached only when it is found, so a missing id is searched again on the next call.
     * The cast to T is unchecked.
     */
    private fun <T : View?> findCachedView(@IdRes viewId: Int): T {
        return (viewCache[viewId] ?: findViewById<View>(viewId)?.also { viewCache[viewId] = it }) as T
    }
}
