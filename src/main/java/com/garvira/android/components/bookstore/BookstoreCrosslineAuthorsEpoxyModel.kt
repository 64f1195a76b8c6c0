/*
 * Describes a full-width crossline row of authors. Binding requests a batch fetch of every author
 * id in the row, and buildCrosslineModels adds one AuthorMiniatureCell per id to the given
 * controller, each tagged with the click event name and per-author metadata.
 */
package com.garvira.android.components.bookstore

import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import analytics.crosslineAuthorMetadata
import com.airbnb.epoxy.EpoxyController
import com.garvira.android.components.AuthorMiniatureCell
import com.garvira.android.flux.actions.AuthorActions
import com.garvira.android.models.BookstoreContent.Crossline.Authors
import com.garvira.android.R

internal data class BookstoreCrosslineAuthorsEpoxyModel(
    private val owner: LifecycleOwner,
    private val crosslineAuthors: Authors
) : BaseBookstoreCrosslineEpoxyModel(R.layout.model_bookstore_crossline_authors) {
    init {
        // The id is built from the content's string form, so rows with equal author content get
        // the same model id.
        id("BookstoreCrosslineAuthors", crosslineAuthors.toString())
        // The lambda returns the total span count, so this row always takes the full grid width.
        spanSizeOverride { totalSpanCount, _, _ -> totalSpanCount }
    }

    override fun bind(view: View) {
        super.bind(view)

        // The fetch is dispatched on every bind, including rebinds of the same row.
        store.dispatch(
            AuthorActions.BatchFetch(
                authorIds = crosslineAuthors.authorIds
            )
        )
    }

    override val crosslineContent get() = crosslineAuthors

    override fun findRecyclerView(view: View) = view.findViewById<RecyclerView>(R.id.recyclerView)

    override fun buildCrosslineModels(controller: EpoxyController) {
        crosslineAuthors.authorIds.forEachIndexed { index, authorId ->
            AuthorMiniatureCell(owner, authorId).apply {
                // Including the index keeps ids distinct if the same author id appears twice in
                // the list.
                id("Author", index.toString(), authorId)
                setEventName("Store - Click Crossline Author")
                setEventParams(crosslineAuthors.crosslineAuthorMetadata(authorId))
            }.addTo(controller)
        }
    }
}
