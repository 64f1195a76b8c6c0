/*
 * Describes the reader screen as one immutable ReKotlin state: open form and segmentation,
 * position and history, selection and dictionary keys, pings, assets, settings, panel visibility
 * and search. selectedQuoteRef derives a quote from the ids and current selection.
 */
package com.garvira.android.flux.states

import com.google.gson.annotations.Expose as Exclude
import app.asset.Asset
import com.garvira.android.features.reader.ReaderSettings
import com.garvira.android.models.DictionaryKey
import com.garvira.android.models.NavigationStack
import com.garvira.android.models.QuoteRef
import com.garvira.android.models.ReaderPing
import com.garvira.android.models.ReaderPosition
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.SentenceSearchResult
import org.rekotlin.StateType

/**
 * Four selection-related fields carry Gson's Expose annotation under the alias Exclude; every
 * field has a default, so ReaderState() is the empty starting state.
 */
data class ReaderState(
  val formId: String? = null,
  val segmentationId: String? = null,

  val openPosition: ReaderPosition? = null,
  val navigationStack: NavigationStack = NavigationStack(),
  @field:Exclude val selection: ReaderSelection? = null,
  @field:Exclude val selectedText: String? = null,
  @field:Exclude val dictionaryKey: DictionaryKey.Dictionary? = null,
  @field:Exclude val translationKey: DictionaryKey.Translation? = null,
  val sessionIdentifier: String? = null,
  var archivedPings: Map<String, ReaderPing> = emptyMap(),
  val localPing: ReaderPing? = null,
  val assets: Map<String, Asset> = emptyMap(),
  val settings: ReaderSettings = ReaderSettings.default,
  val isChromeVisible: Boolean = true,
  val isSettingsPanelVisible: Boolean = false,
  val progressPeekValue: Double? = null,
  val search: Search = Search(),
  val readingContext: ReadingContext? = null,
  val currentPageInfo: ReaderPageInfo? = null,
): StateType {

  data class Search(
    val isOpened: Boolean = false,
    val query: String = "",
    val recentQueries: List<String> = emptyList(),
    val results: PagedData<SentenceSearchResult> = PagedData(),
  ) {
    companion object {
      /**
       * Cap of 10 for recentQueries; Search does not trim the list itself, so whatever adds a
       * query must apply it.
       */
      const val RECENT_QUERY_LIMIT = 10
    }
  }

  /**
   * Rebuilt on each read: null unless both ids are set and the selection is a Sentence, in which
   * case it carries both ids plus that sentence's id and text.
   */
  val selectedQuoteRef: QuoteRef?
    get() {
      // Local copies let the null check narrow both ids to String.
      val currentFormId = formId
      val currentSegmentationId = segmentationId

      if (currentFormId == null || currentSegmentationId == null) {
        return null
      }

      return when (val selectionValue = selection) {
        is ReaderSelection.Sentence -> QuoteRef(
          formId = currentFormId,
          segmentationId = currentSegmentationId,
          sentenceId = selectionValue.sentenceElement.sentenceId,
        ).also { ref ->
          ref.text = selectionValue.sentenceElement.text
        }

        else -> null
      }
    }
}
