/*
 * Shows one full-width bookstore image whose URL is built from the ImageView's width. bind loads
 * at once when the view is laid out with a nonzero size. Otherwise it waits for one layout pass
 * through a self-removing listener stored in pendingLayoutListener. unbind cancels the request and
 * removes any listener that is still waiting. Equality and hash depend only on the image.
 */
package com.garvira.android.components.bookstore

import android.view.View
import android.widget.ImageView

import app.core.AppHolder

import com.garvira.android.R
import com.garvira.android.models.BookstoreContent
import com.garvira.android.ui.base.BaseEpoxyModel

import app.image.ImageUrls as ImageUrlBuilder

class BookstoreImageEpoxyModel(
    val image: BookstoreContent.Image
) : BaseEpoxyModel(R.layout.bookstore_image_v2) {

    init {
        // The id comes from the image's string form, so equal images keep the same id across
        // rebuilds.
        id("BookstoreImageItem", image.toString())
        spanSizeOverride { totalSpanCount, _, _ -> totalSpanCount }
    }

    private var pendingLayoutListener: View.OnLayoutChangeListener? = null

    override fun bind(view: View) {
        super.bind(view)
        view.findViewById<ImageView>(R.id.imageView).apply {
            // Both dimensions must be nonzero with no layout pending, since the URL is built from
            // the current width.
            if (width > 0 && height > 0 && !isLayoutRequested) {
                AppHolder.imageLoader().load(ImageUrlBuilder.withWidth(image.imageUrl, view.findViewById<ImageView>(R.id.imageView).width)).into(view.findViewById<ImageView>(R.id.imageView))
            } else {
                // The image URL depends on the view width, so wait for the first layout
                pendingLayoutListener?.let { removeOnLayoutChangeListener(it) }
                pendingLayoutListener = object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                        // It unregisters and clears the field before loading, which makes the
                        // listener one-shot.
                        removeOnLayoutChangeListener(this)
                        pendingLayoutListener = null
                        AppHolder.imageLoader().load(ImageUrlBuilder.withWidth(image.imageUrl, view.findViewById<ImageView>(R.id.imageView).width)).into(view.findViewById<ImageView>(R.id.imageView))
                    }
                }.also { addOnLayoutChangeListener(it) }
            }
        }
    }

    override val data: BookstoreContent.Image?
        get() = image

    override fun unbind(view: View) {
        AppHolder.imageLoader().cancelRequest(view.findViewById<ImageView>(R.id.imageView))
        // Removing a waiting listener stops a later layout from loading this image into a view now
        // bound to another model.
        pendingLayoutListener?.let { view.findViewById<ImageView>(R.id.imageView).removeOnLayoutChangeListener(it) }
        pendingLayoutListener = null
        super.unbind(view)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is BookstoreImageEpoxyModel) {
            return false
        }
        if (image != other.image) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        return image.hashCode()
    }

    override fun toString() = "EpoxyModel(image=$image)"
}
