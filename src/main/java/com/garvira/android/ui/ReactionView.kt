/*
 * Shows one reaction character, either as a readmoji or as a plain emoji image. Assigning
 * character runs loadCharacter. A readmoji gets a static placeholder and an empty GifTextureView,
 * and a GifDownloader is started with this view as its listener. onGifDownloaded fills that
 * texture view from the file and swaps out the placeholder. A plain emoji is loaded into the image
 * view. The last downloaded file is kept and applied again on each ON_RESUME once attachLifecycle
 * has registered an observer. clearDisplay cancels pending loads and destroys the downloader.
 */
package com.garvira.android.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.view.children
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.R
import com.garvira.android.features.reactions.EmojiLibrary
import com.garvira.android.features.reactions.ReadmojiLibrary
import app.core.AppHolder
import pl.droidsonroids.gif.GifTextureView
import pl.droidsonroids.gif.InputSource
import java.io.File

class ReactionView(
    context: Context, val attrs: AttributeSet?
) : FrameLayout(context, attrs), ReadmojiLibrary.OnGifDownloadedListener {

    private var gifDownloader: ReadmojiLibrary.GifDownloader? = null
    private var lifecycleOwner: LifecycleOwner? = null
    private var lifecycleObserver: LifecycleObserver? = null

    /**
     * Last non-null file from the downloader; it stays set across later character changes and
     * clearDisplay.
     */
    private var gifFile: File? = null

    init {
        View.inflate(context, R.layout.layout_reaction_view, this)
    }

    /**
     * Every assignment reloads, even when the value is unchanged.
     */
    var character: String? = null
        set(value) {
            field = value
            loadCharacter()
        }

    fun loadCharacter() {
        // Assigning null returns here, so the previous reaction stays on screen.
        val character = character ?: return
        // Pending image loads are cancelled so a late result cannot reappear over the new
        // character.
        AppHolder.imageLoader.cancelRequest(findViewById<ImageView>(R.id.imageView))
        findViewById<ImageView>(R.id.imageView).visibility = View.GONE
        AppHolder.imageLoader.cancelRequest(findViewById<ImageView>(R.id.placeholder))
        findViewById<ImageView>(R.id.placeholder).visibility = View.GONE
        // A character found in both libraries is shown as a readmoji.
        val readmoji = ReadmojiLibrary.findByChar(character)
        if (readmoji != null) {
            setReadmoji(readmoji)
            return
        }
        val emoji = EmojiLibrary.shared.findEmojiByChar(character)
        // If neither library knows the character, both image views stay hidden.
        if (emoji != null) setEmoji(emoji)
    }

    private fun setEmoji(emoji: EmojiLibrary.Emoji) {
        // Drops any texture view left from an earlier readmoji so onGifDownloaded finds none.
        findViewById<android.view.ViewGroup>(R.id.animatedReadmojiContainer).removeAllViews()
        findViewById<android.view.View>(R.id.animatedReadmojiContainer).visibility = View.GONE
        AppHolder.imageLoader.load(emoji.getDrawableResId(context)).into(findViewById<ImageView>(R.id.imageView))
        findViewById<android.view.View>(R.id.imageView).visibility = View.VISIBLE
    }

    private fun setReadmoji(readmoji: ReadmojiLibrary.Readmoji) {
        findViewById<android.view.ViewGroup>(R.id.animatedReadmojiContainer).removeAllViews()
        findViewById<android.view.View>(R.id.animatedReadmojiContainer).visibility = View.GONE
        AppHolder.imageLoader.load(readmoji.placeholderResId)
            .into(findViewById<ImageView>(R.id.placeholder))
        findViewById<android.view.View>(R.id.placeholder).visibility = View.VISIBLE
        // A new empty texture view is added for each readmoji; onGifDownloaded later gives it its
        // file.
        val gifView = GifTextureView(context).apply {
            layoutParams = android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT
            )
        }
        findViewById<android.view.ViewGroup>(R.id.animatedReadmojiContainer).addView(gifView)
        // The previous downloader is destroyed before a new one replaces it.
        gifDownloader?.destroy()
        gifDownloader = ReadmojiLibrary.GifDownloader(readmoji)
        gifDownloader?.load(this)
    }

    /**
     * A null file leaves the placeholder showing.
     */
    override fun onGifDownloaded(file: File?) {
        if (file == null) return
        gifFile = file
        findViewById<android.view.View>(R.id.placeholder).visibility = View.GONE
        // If the container was emptied in the meantime, the placeholder is still hidden but
        // nothing is shown.
        val gifView = findViewById<android.view.ViewGroup>(R.id.animatedReadmojiContainer).children.firstOrNull() as? GifTextureView ?: return
        gifView.setInputSource(InputSource.FileSource(file))
        findViewById<android.view.View>(R.id.animatedReadmojiContainer).visibility = View.VISIBLE
    }

    /**
     * Unlike loadCharacter, this also destroys the downloader; character and gifFile keep their
     * values.
     */
    fun clearDisplay() {
        AppHolder.imageLoader.cancelRequest(findViewById<ImageView>(R.id.imageView))
        findViewById<ImageView>(R.id.imageView).visibility = View.GONE
        AppHolder.imageLoader.cancelRequest(findViewById<ImageView>(R.id.placeholder))
        findViewById<ImageView>(R.id.placeholder).visibility = View.GONE
        findViewById<android.view.ViewGroup>(R.id.animatedReadmojiContainer).removeAllViews()
        findViewById<android.view.View>(R.id.animatedReadmojiContainer).visibility = View.GONE
        gifDownloader?.destroy()
        gifDownloader = null
    }

    fun attachLifecycle(owner: LifecycleOwner) {
        // Any previous owner's observer is removed first, so only one owner replays the file.
        detachLifecycle()
        lifecycleOwner = owner
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // With no file yet, this does nothing; otherwise it reapplies the file to the
                // current texture view.
                onGifDownloaded(gifFile)
            }
        }
        owner.lifecycle.addObserver(observer)
        lifecycleObserver = observer
    }

    /**
     * When nothing is attached, only the two fields are reset.
     */
    fun detachLifecycle() {
        val observer = lifecycleObserver
        if (observer != null) {
            lifecycleOwner?.lifecycle?.removeObserver(observer)
        }
        lifecycleObserver = null
        lifecycleOwner = null
    }
}
