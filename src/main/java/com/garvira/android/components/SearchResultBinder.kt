/*
 * Fills a search-result row from SearchResultCells.Data: it shows the title, the first author, the
 * matched text in a labelled description, and a cover image. A tap hands a QuoteRef to the data's
 * onClick. Every bind first clears the row, and unbind clears it too, so a reused row never keeps
 * fields, images or the click listener from an earlier result. A row with no searchResult stays
 * empty and has no click action.
 */
package com.garvira.android.components

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import app.core.AppHolder
import com.garvira.android.R
import com.garvira.android.components.SearchResultCells.Data as SearchResultData
import com.garvira.android.extensions.AuthorFormatter
import com.garvira.android.extensions.loadImage
import com.garvira.android.models.QuoteRef

object SearchResultBinder {

    fun bind(view: View, data: SearchResultData) {
        bindContent(view, data)
    }

    fun unbind(view: View) {
        clearViews(view)
    }

    private fun bindContent(view: View, data: SearchResultData) {
        clearViews(view)
        // A null searchResult leaves the row fully cleared.
        val searchResult = data.searchResult ?: return
        // The click listener is set only when a callback is present, so rows without one stay
        // non-clickable after clearViews.
        data.onClick?.let { view.setOnClickListener { openQuote(data, view, it) } }

        val titleTextView = view.findViewById<TextView>(R.id.titleText)
        titleTextView.text = AuthorFormatter.toStyledText(searchResult.form.title)

        // Only the first author is shown; with an empty author list the author field is hidden and
        // emptied.
        val firstAuthor = searchResult.form.authors.firstOrNull()?.name
        if (firstAuthor != null) {
            view.findViewById<TextView>(R.id.authorText).apply {
                isVisible = true
                text = AuthorFormatter.formatAuthorName(firstAuthor)
            }
        } else {
            view.findViewById<TextView>(R.id.authorText).apply {
                isGone = true
                text = ""
            }
        }

        view.findViewById<TextView>(R.id.descriptionText).text = AuthorFormatter.toStyledText(
            view.context.getString(
                R.string.searchResultLabel,
                searchResult.text
            )
        )

        // No image URL leaves the cover blank, because clearViews has already cancelled any
        // earlier request and removed the drawable.
        searchResult.form.image?.let { imageUrl ->
            AppHolder.imageLoader.loadImage(imageUrl)
                .into(view.findViewById<ImageView>(R.id.coverImage))
        }
    }

    /**
     * Both values are read again when the tap happens, and the QuoteRef carries the form id,
     * segmentation and sentence, plus the matched text.
     */
    private fun openQuote(data: SearchResultData, view: View, view1: View) {
        val onClick = data.onClick ?: return
        val searchResult = data.searchResult ?: return

        onClick(
            view.context,
            QuoteRef(
                searchResult.form.id,
                searchResult.segmentation,
                searchResult.sentence
            )
                .apply { text = searchResult.text }
        )
    }

    /**
     * Cancelling the image request before clearing the drawable keeps an earlier load from filling
     * the cover after the row has been reset.
     */
    private fun clearViews(view: View) {
        view.setOnClickListener(null)
        view.findViewById<TextView>(R.id.titleText).text = ""
        view.findViewById<TextView>(R.id.authorText).text = ""
        view.findViewById<TextView>(R.id.descriptionText).text = ""
        AppHolder.imageLoader.cancelRequest(view.findViewById<ImageView>(R.id.coverImage))
        view.findViewById<ImageView>(R.id.coverImage).setImageResource(0)
    }
}
