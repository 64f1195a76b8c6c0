/*
 * Shows a readmoji, found by the first code point of its text, as an animated GIF once its file is
 * on disk, and as a static placeholder before that. While the file is missing, each drawable build
 * starts a download and registers a detach listener, which destroys the download along with the
 * view. The span itself is the download listener. When a download finishes, a TextView host is
 * invalidated.
 */
package com.garvira.android.extensions

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.TextView

import androidx.annotation.Keep
import androidx.core.content.res.ResourcesCompat

import com.garvira.android.R.dimen as Dimens

import callback.ViewDrawableCallback

import com.garvira.android.features.reactions.ReadmojiLibrary

import java.io.File

import kotlin.math.roundToInt

import pl.droidsonroids.gif.GifDrawable

@Keep
class ReadmojiSpan(private val unicode: String, private val view: View) :
        DrawableReplacementSpan(), ReadmojiLibrary.OnGifDownloadedListener {
    private var gifDownloader: ReadmojiLibrary.GifDownloader? = null

    private var horizontalInset = 0f
    private val animatedTextSizeRatio =
            view.context.getDimensionFloat(Dimens.readmoji_animated_text_size_ratio)
    private val staticTextSizeRatio =
            view.context.getDimensionFloat(Dimens.readmoji_static_text_size_ratio)
    private val insetRatio = view.context.getDimensionFloat(Dimens.readmoji_inset_ratio)
    private val verticalOffsetRatio = view.context.getDimensionFloat(Dimens.readmoji_vertical_offset_ratio)

    private val detachListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {}

        override fun onViewDetachedFromWindow(v: View) {
            gifDownloader?.destroy()
            gifDownloader = null
            v.removeOnAttachStateChangeListener(this)
        }
    }

    override fun getDrawable(textSize: Float): Drawable? {
        // The earlier download and detach listener are dropped first, so at most one download per
        // span is live whichever branch follows.
        gifDownloader?.destroy()
        gifDownloader = null
        view.removeOnAttachStateChangeListener(detachListener)
        // An unknown code point gives no drawable, so the span takes zero width; unicode must be
        // non-empty or codePointAt throws.
        val readmoji = ReadmojiLibrary.findByCodePoint(unicode.codePointAt(0)) ?: return null
        if (readmoji.file.isFile) {
            val size = textSize * animatedTextSizeRatio
            // For example, 40px text with ratios 1.2 and 0.1 gives a 48px GIF and a 4.8px inset,
            // so getSize reserves 48 - 10 = 38px.
            setHorizontalInset(size * insetRatio)
            val gif = GifDrawable(readmoji.file)
            gif.setBounds(0, 0, size.roundToInt(), size.roundToInt())
            gif.callback = ViewDrawableCallback(view)
            return gif
        } else {
            val downloader = ReadmojiLibrary.GifDownloader(readmoji)
            downloader.load(this)
            gifDownloader = downloader
            view.addOnAttachStateChangeListener(detachListener)
            setHorizontalInset(0f)
            val drawable = ResourcesCompat.getDrawable(view.resources, readmoji.placeholderResId, null)
            val size = (textSize * staticTextSizeRatio).roundToInt()
            drawable?.setBounds(0, 0, size, size)
            return drawable
        }
    }

    override fun getHorizontalInset(): Float {
        return horizontalInset
    }

    override fun getVerticalOffsetRatio(): Float {
        return verticalOffsetRatio
    }

    /**
     * Only a TextView host is invalidated.
     */
    override fun onGifDownloaded(file: File?) {
        (view as? TextView)?.invalidate()
    }

    fun setHorizontalInset(horizontalInset: Float) {
        this.horizontalInset = horizontalInset
    }
}
