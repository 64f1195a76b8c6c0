/*
 * Shows one sentence search result as an Epoxy cell. Data holds a nullable result and a
 * replaceable click callback, and the cell hands binding and unbinding to SearchResultBinder.
 */
package com.garvira.android.components

import android.content.Context
import android.view.View
import com.garvira.android.extensions.openQuote
import com.garvira.android.features.quote.QuoteFragment
import com.garvira.android.models.QuoteRef
import com.garvira.android.models.SentenceSearchResult
import com.garvira.android.ui.base.BaseEpoxyModel
import com.garvira.android.R.layout as Layouts

class SearchResultCells {
    class Data(
        val searchResult: SentenceSearchResult?,
    ) {
        /**
         * The callback can be replaced after construction. It is left out of equals, hashCode and
         * the id.
         */
        var onClick: (Context, QuoteRef) -> Unit = SearchResultCells.Companion::defaultOnClick

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Data) return false

            if (searchResult != other.searchResult) return false

            return true
        }

        override fun hashCode(): Int {
            return searchResult?.hashCode() ?: 0
        }

        override fun toString(): String = "Data(searchResult=$searchResult)"
    }

    class SearchResultCell(
        override val data: Data,
    ) : BaseEpoxyModel(Layouts.sentence_cell) {
        init {
            // The id depends only on the search result, through toString.
            id("SentenceCell", data.toString())
        }

        override fun bind(view: View) {
            super.bind(view)

            SearchResultBinder.bind(view, data)
        }

        override fun unbind(view: View) {
            SearchResultBinder.unbind(view)

            super.unbind(view)
        }
    }

    companion object {
        /**
         * By default the quote opens in feed mode with no reading context.
         */
        fun defaultOnClick(
            context: Context,
            quoteRef: QuoteRef,
        ) {
            context.openQuote(
                QuoteFragment.QuoteMode.Feed,
                quoteRef = quoteRef,
                readingContext = null,
            )
        }
    }
}
