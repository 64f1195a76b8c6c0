/*
 * Draws an emoji's drawable in text as a square whose side is the text size times a resource
 * ratio, with its vertical placement set by a second resource ratio.
 */
package com.garvira.android.extensions

import android.content.Context
import android.graphics.drawable.Drawable

import androidx.annotation.Keep
import androidx.core.content.ContextCompat

import com.garvira.android.features.reactions.EmojiLibrary

import com.garvira.android.R.dimen as Dimens

import kotlin.math.roundToInt

@Keep
class EmojiSpan(private val context: Context, private val emoji: EmojiLibrary.Emoji) :
        DrawableReplacementSpan() {
    private val sizeRatio = context.getDimensionFloat(Dimens.emoji_size_ratio)
    private val verticalOffsetRatio = context.getDimensionFloat(Dimens.emoji_vertical_offset_ratio)

    override fun getDrawable(textSize: Float): Drawable? {
        // For example, 40px text with a 0.8 ratio gives 32px bounds; the base class calls this
        // again whenever the text size changes.
        val size = (textSize * sizeRatio).roundToInt()
        val drawable = ContextCompat.getDrawable(context, emoji.getDrawableResId(context))

        drawable?.setBounds(0, 0, size, size)
        return drawable
    }

    override fun getVerticalOffsetRatio(): Float {
        return verticalOffsetRatio
    }
}
