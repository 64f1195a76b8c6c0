/*
 * Pairs a bookmark's quote with that quote's form, both taken from app state.
 */
package com.garvira.android.components

import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Form
import com.garvira.android.models.Quote

data class QuoteFormProps(
  val quote: Quote?,
  val form: Form?
) {
  override fun toString(): String = "Props(quote=$quote, form=$form)"

  companion object {
    fun create(appState: AppState, data: BookmarkData): QuoteFormProps {
      // The quote comes from the namespace for the bookmark's reading context and is null if it is
      // not loaded.
      val quote = appState.quotes.ns(data.readingContext)
        .quotesById[data.bookmark.quoteId]
      return QuoteFormProps(
        quote,
        appState.forms.objects[quote?.formId]
      )
    }
  }
}
