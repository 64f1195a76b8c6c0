/*
 * Colors the seek bar's progress background by reader theme and shows the current user's picture
 * as the thumb. onThemeChanged stores the theme, tints the background track, then starts an image
 * load. When the bitmap arrives, thumbTarget builds a state-list thumb from two bordered copies,
 * and the disabled copy takes its border from the same theme color as the track. The border color
 * is read when the bitmap lands, so the stored theme must be set before loadThumb runs.
 * onAttachedToWindow reapplies the stored theme, which is WHITE until a call arrives.
 */
package com.garvira.android.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.core.content.ContextCompat
import com.garvira.android.extensions.tintBitmap
import com.garvira.android.features.reader.ReaderTheme
import com.garvira.android.features.reader.ThemeChangeListener
import com.garvira.android.models.CurrentUserProvider
import app.core.AppHolder
import com.squareup.picasso.Target
import com.squareup.picasso.Picasso
import com.garvira.android.R
import app.image.ImageUrls

class ThemableSeekBar(
    context: Context,
    attrs: AttributeSet?,
) : AppCompatSeekBar(context, attrs), ThemeChangeListener {
    /**
     * progressBackgroundTintListId reads this on every access, including from the image callback.
     */
    private var readerTheme: ReaderTheme = ReaderTheme.WHITE

    private val progressStyle = ProgressStyle.fromAttributes(context, attrs, ProgressStyle.READING_PROGRESS)

    /**
     * A getter rather than a stored value, so it follows readerTheme. Each of the four themes has
     * its own color resource.
     */
    private val progressBackgroundTintListId: Int
        get() {
            return when (progressStyle) {
                ProgressStyle.READING_PROGRESS -> {
                    return when (readerTheme) {
                        ReaderTheme.WHITE -> R.color.reading_progress_background_white
                        ReaderTheme.SEPIA -> R.color.reading_progress_background_sepia
                        ReaderTheme.GRAY -> R.color.reading_progress_background_gray
                        ReaderTheme.BLACK -> R.color.reading_progress_background_black
                    }
                }
            }
        }

    /**
     * Resolved from resources in pixels on each access.
     */
    private val userImageThumbBorderSize: Float
        get() = resources.getDimension(R.dimen.user_image_thumb_border_size)

    private val userImageThumbSize: Int
        get() = resources.getDimensionPixelSize(R.dimen.user_image_thumb_size)

    // Turns the loaded user image into the thumb, with a different border for the enabled state
    private val thumbTarget =
        object : Target {
            override fun onBitmapLoaded(
                bitmap: Bitmap?,
                from: Picasso.LoadedFrom?,
            ) {
                bitmap?.let {
                    val enabledDrawable =
                        it.tintBitmap(userImageThumbBorderSize, ContextCompat.getColor(context, R.color.user_thumb_border_enabled))
                    // ContextCompat.getColor gives the default color of the track's resource, so
                    // the disabled border matches the track for the theme stored at the moment the
                    // bitmap arrives.
                    val disabledDrawable =
                        it.tintBitmap(userImageThumbBorderSize, ContextCompat.getColor(context, progressBackgroundTintListId))
                    thumb =
                        StateListDrawable().apply {
                            addState(
                                intArrayOf(android.R.attr.state_enabled),
                                BitmapDrawable(resources, enabledDrawable),
                            )
                            addState(intArrayOf(), BitmapDrawable(resources, disabledDrawable))
                        }
                }
            }

            // A failed load and the preparing phase both leave the current thumb as it is.
            override fun onBitmapFailed(e: Exception?, drawable: Drawable?) = Unit

            override fun onPrepareLoad(drawable: Drawable?) = Unit
        }

    private fun loadThumb() {
        // No load starts when no user or no image is found, so the thumb keeps whatever it already
        // had.
        CurrentUserProvider.find(this)?.image?.let {
            val url =
                ImageUrls.withWidth(
                    it,
                    userImageThumbSize)
            // This runs on every theme change and every attach, so each one requests the image
            // again and rebuilds the thumb with the new border color.
            AppHolder.imageLoader.load(url).into(thumbTarget)
        }
    }

    private enum class ProgressStyle(private val rawValue: Int) {
        READING_PROGRESS(1)

        ;

        companion object {
            // Reads the style from the view's XML attributes, falling back to the given default
            fun fromAttributes(
                context: Context,
                attrs: AttributeSet?,
                default: ProgressStyle,
            ): ProgressStyle {
                return when (attrs) {
                    null -> default
                    else -> {
                        val typedArray =
                            context.theme.obtainStyledAttributes(attrs, R.styleable.ThemableSeekBar, 0, 0)
                        try {
                            val rawValue =
                                typedArray.getInteger(R.styleable.ThemableSeekBar_themableStyle, default.rawValue)
                            values().find { it.rawValue == rawValue } ?: default
                        } finally {
                            typedArray.recycle()
                        }
                    }
                }
            }
        }
    }

    override fun onThemeChanged(readerTheme: ReaderTheme) {
        this.readerTheme = readerTheme
        ContextCompat.getColorStateList(context, progressBackgroundTintListId)?.let { colorStateList ->
            progressBackgroundTintList = colorStateList
            // SRC_IN draws the tint color in place of the drawable's own colors while keeping its
            // shape.
            progressBackgroundTintMode = PorterDuff.Mode.SRC_IN
        }
        loadThumb()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        onThemeChanged(readerTheme)
    }
}
