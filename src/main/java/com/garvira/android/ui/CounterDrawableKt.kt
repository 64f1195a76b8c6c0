/*
 * Builds badge drawables with up to two layers: a tinted background shape under a counter
 * drawable. If the shape fails to load or tinting yields null, only the counter layer remains.
 */
package com.garvira.android.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable

import androidx.core.content.ContextCompat

import com.garvira.android.R
import com.garvira.android.extensions.tintDrawable
import com.garvira.android.features.reader.ReaderTheme
import com.garvira.android.models.Highlight

fun Context.createCounterDrawable(isMine: Boolean, counter: Int): Drawable {
    val layers = mutableListOf<Drawable>()
    // Badges marked as mine use the mine tint and text attributes, and all others use the plain
    // ones.
    ContextCompat.getDrawable(this, R.drawable.shape_tag)?.tintDrawable(
        this,
        if (isMine) R.attr.mineTint else R.attr.plainTint,
    )?.let { layers.add(it) }
    layers.add(
        CounterDrawableFactory.create(
            this,
            counter,
            if (isMine) R.attr.mineText else R.attr.plainText,
            -1f,
        ),
    )
    return LayerDrawable(layers.toTypedArray())
}

fun Context.createHighlightCounterDrawable(
    readerTheme: ReaderTheme,
    color: Highlight.Color?,
    counter: Int
): Drawable {
    val layers = mutableListOf<Drawable>()
    // A null color falls back to the plain tint; otherwise the reader theme picks the tint for
    // that highlight color.
    ContextCompat.getDrawable(this, R.drawable.shape_marker)?.tintDrawable(
        this,
        color?.let { readerTheme.getHighlightColor(it) } ?: R.attr.plainTint,
    )?.let { layers.add(it) }
    // The text uses the mine attribute only for a colored marker on a non-light theme.
    layers.add(
        CounterDrawableFactory.create(
            this,
            counter,
            if (color != null && !readerTheme.isLight) R.attr.mineText else R.attr.plainText,
            0.5f,
        ),
    )
    return LayerDrawable(layers.toTypedArray())
}
