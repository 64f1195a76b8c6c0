/*
 * Renders a bookstore page header: an optional image sized to the view's width, a title, and an
 * HTML description, each hidden when its show flag is off. The image URL needs the ImageView's
 * width. bind therefore loads at once if the view is already laid out, and otherwise registers a
 * one-shot layout listener held in pendingLayoutListener. unbind cancels the load, removes any
 * waiting listener and blanks the image. Equality and hash depend only on the header.
 */
package com.garvira.android.components.bookstore

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.text.HtmlCompat

import app.core.AppHolder

import com.garvira.android.R
import com.garvira.android.extensions.showText
import com.garvira.android.models.BookstoreHeader
import com.garvira.android.ui.base.BaseEpoxyModel

import app.image.ImageUrls as ImageUrlBuilder

class BookstoreHeaderEpoxyModel(
    val header: BookstoreHeader
) : BaseEpoxyModel(R.layout.bookstore_header_v2) {

    init {
        id("BookstoreHeaderItem", header.toString())
        spanSizeOverride { totalSpanCount, _, _ -> totalSpanCount }
    }

    private var pendingLayoutListener: View.OnLayoutChangeListener? = null

    override fun bind(view: View) {
        super.bind(view)
        // The image is shown only when its flag is set and the URL is not blank; a blank URL hides
        // it even if show is true.
        if (header.image.show && !header.image.value.isBlank()) {
            view.findViewById<ImageView>(R.id.imageView).apply {
                // Loading right away needs a nonzero size and no pending layout, because withWidth
                // uses the current width.
                if (width > 0 && height > 0 && !isLayoutRequested) {
                    AppHolder.imageLoader().load(ImageUrlBuilder.withWidth(header.image.value, view.findViewById<ImageView>(R.id.imageView).width)).into(view.findViewById<ImageView>(R.id.imageView))
                } else {
                    // The image URL depends on the view width, so wait for the first layout
                    pendingLayoutListener?.let { removeOnLayoutChangeListener(it) }
                    pendingLayoutListener = object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                            // The listener removes itself and clears the field, so it loads at
                            // most once per bind.
                            removeOnLayoutChangeListener(this)
                            pendingLayoutListener = null
                            AppHolder.imageLoader().load(ImageUrlBuilder.withWidth(header.image.value, view.findViewById<ImageView>(R.id.imageView).width)).into(view.findViewById<ImageView>(R.id.imageView))
                        }
                    }.also { addOnLayoutChangeListener(it) }
                }
            }.visibility = View.VISIBLE
        } else {
            view.findViewById<ImageView>(R.id.imageView).visibility = View.GONE
        }
        if (header.title.show) {
            view.findViewById<TextView>(R.id.titleTextView).showText(header.title.value)
        } else {
            view.findViewById<TextView>(R.id.titleTextView).visibility = View.GONE
        }
        // The comparison with true treats a null description the same as one that is switched off.
        if (header.description?.show == true) {
            // The description text is parsed as HTML in legacy mode before it is shown.
            view.findViewById<TextView>(R.id.descriptionTextView).showText(HtmlCompat.fromHtml(header.description.value, HtmlCompat.FROM_HTML_MODE_LEGACY))
        } else {
            view.findViewById<TextView>(R.id.descriptionTextView).visibility = View.GONE
        }
    }

    override fun unbind(view: View) {
        AppHolder.imageLoader().cancelRequest(view.findViewById<ImageView>(R.id.imageView))
        // A listener still waiting for layout is removed, so it cannot load this header into a
        // view that has since been rebound.
        pendingLayoutListener?.let { view.findViewById<ImageView>(R.id.imageView).removeOnLayoutChangeListener(it) }
        pendingLayoutListener = null
        // Setting a transparent resource keeps a recycled view from showing the previous header
        // image.
        view.findViewById<ImageView>(R.id.imageView).setImageResource(android.R.color.transparent)
        super.unbind(view)
    }

    override val data: BookstoreHeader?
        get() = header

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is BookstoreHeaderEpoxyModel) {
            return false
        }
        if (header != other.header) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        return header.hashCode()
    }

    override fun toString() = "EpoxyModel(header=$header)"

}
