/*
 * Shows sentence search results for the reader, or the recent queries when the query is empty, in
 * a RecyclerView fed by a paged Epoxy controller that reads the app store. The controller maps
 * store state into Props, then builds header, item and footer models around the paged results, and
 * dispatches reader actions when an entry is tapped. The panel holds the segmentation and theme,
 * which the controller reads while it builds models. Results appear only after attachLifecycle,
 * which creates the controller and gives its adapter to the list.
 */
package com.garvira.android.features.reader.views

import android.annotation.SuppressLint
import android.content.Context
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.BackgroundColorSpan
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

import androidx.core.content.ContextCompat
import androidx.core.view.forEach
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.components.CellView
import com.garvira.android.components.DescriptionRow
import com.garvira.android.components.LargeSectionView
import com.garvira.android.components.LinkCellView
import com.garvira.android.components.LoadingCell
import com.garvira.android.components.SearchResultCell
import com.garvira.android.components.SpacerModel
import com.garvira.android.extensions.styleWith
import com.garvira.android.features.reader.ReaderTheme
import com.garvira.android.features.reader.ThemeChangeListener
import com.garvira.android.flux.actions.ReaderActions
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.ReaderPosition
import com.garvira.android.models.RelativeCount
import com.garvira.android.models.Segmentation
import com.garvira.android.models.SegmentationChapter
import com.garvira.android.models.SentenceSearchResult
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.BaseConnectedPagedEpoxyController
import com.garvira.android.ui.base.DataSources

import kotlinx.android.synthetic.main.f_reader_search_panel.view.*

import com.garvira.android.R

class ReaderSearchPanel(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), ThemeChangeListener {
  /**
   * Null until attachLifecycle and again after detachController; while null, segmentation changes
   * trigger no rebuild.
   */
  private var controller: BaseConnectedPagedEpoxyController<Props, SentenceSearchResult>? = null

  // ################
  // Inner types
  // ################

  interface Listener {
    /**
     * Receives the exact text of the tapped recent query.
     */
    fun onSuggestionSelected(suggestion: String)

    /**
     * Called from the list's item touch listener for every touch event the list considers
     * intercepting.
     */
    fun onInterceptTouch()
  }

  private inner class ReaderSearchResultsEpoxyController(owner: LifecycleOwner) :
    BaseConnectedPagedEpoxyController<Props, SentenceSearchResult>(owner) {
    override fun mapStateToProps(state: AppState) =
      Props(state.reader.search.query, state.reader.search.results.totalCount, state.reader.search.recentQueries)

    override fun buildDataSourceFactory() = DataSources.sentences(owner)

    override fun addHeaderModels(itemCount: Int) {
      super.addHeaderModels(itemCount)

      // Recent searches headers
      val recentQueries = props.recentQueries
      // Recent queries appear only when the query is empty and the stored list is non-null and
      // non-empty; otherwise the result-count header is used.
      if (props.query.isEmpty() && recentQueries != null && recentQueries.isNotEmpty()) {
        LargeSectionView.LargeSectionItem(LargeSectionView.LargeSectionData(
          title = context.getString(R.string.recent_searches)
        )).addTo(this)

        recentQueries.forEach { query ->
          CellView.CellItem(CellView.CellData(
            title = query,
            titleTextColorId = if (readerTheme.isLight) R.color.gray700 else R.color.gray000
          ).apply {
            onClick = {
              listener?.onSuggestionSelected(query)
            }
          }).addTo(this)
        }

        // Clear all
        LinkCellView.DefaultLinkCell(LinkCellView.LinkCellData(titleResId = R.string.clear_all)).apply {
          setOnClick {
            store.dispatch(ReaderActions.ClearRecentQueries())
          }
        }.addTo(this)
      } else {
        // While the total is null, no count header is added.
        props.totalItemsCount?.let {
          LargeSectionView.LargeSectionItem(LargeSectionView.LargeSectionData(
            title = resources.getQuantityString(R.plurals.x_search_results_for_y, it.value, it.value, props.query)
          )).addTo(this)
        }
      }
    }

    override fun addFooterModels(additionalItemCount: Int) {
      if (props.query.isNotEmpty()) {
        val totalItemsCount = props.totalItemsCount
        // The loading spinner stays while the total is unknown or hasMoreThan reports more results
        // than those already listed.
        if (totalItemsCount == null || totalItemsCount.hasMoreThan(additionalItemCount)) {
          SpacerModel("FooterLoadingSpacer", 64f).addTo(this)
          LoadingCell("FooterLoadingIndicator").addTo(this)
        }
      }

      // Called last so the spinner models come before anything the base class appends.
      super.addFooterModels(additionalItemCount)
    }

    override fun buildItemModel(
      position: Int,
      result: SentenceSearchResult?
    ): EpoxyModel<*> {
      val totalItemsCount = props.totalItemsCount
      // Position is zero-based, so the row at position 4 is the fifth item and the check asks for
      // more than 5.
      val hasMoreItems = totalItemsCount == null || totalItemsCount.hasMoreThan(position + 1)
      val row = segmentation.let { segmentation ->
        if (result == null || segmentation == null) {
          // Unloaded rows (null result) and rows without a segmentation get empty placeholder
          // text.
          DescriptionRow("", "", hasMoreItems)
        } else {
          DescriptionRow(
            buildResultDescription(result), buildResultTitle(result), hasMoreItems
          ).apply {
            // Logs the tap, moves the reader to the sentence with Search as the source, and only
            // then closes the panel.
            action = {
              eventReporter.logEvent("Click Reader Search Result", mapOf("result_index" to position))

              store.dispatch(
                ReaderActions.SetCurrentPosition(
                  ReaderPosition.Sentence(
                    result.sentence,
                    ReaderPosition.Source.Search
                  )
                ))
              store.dispatch(ReaderActions.CloseSearchPanel())
            }
          }
        }
      }

      return SearchResultCell(row)
    }

    private fun buildResultTitle(result: SentenceSearchResult): CharSequence {
      val markupColor = ContextCompat.getColor(context, readerTheme.panelColor)

      return SpannableStringBuilder(result.text).apply {
        // Gives styleWith the em tag pair and a background span in the theme's panel color for the
        // marked text.
        styleWith(this, "<em>", "</em>", { listOf(Pair(BackgroundColorSpan(markupColor), 0)) })
      }
    }

    private fun buildResultDescription(result: SentenceSearchResult): CharSequence {
      val segmentation = segmentation ?: return ""

      // Returns an empty description when there is no segmentation or no top-level chapter for the
      // result's asset.
      val chapter = segmentation.topLevelChapterForAsset(result.asset) ?: return ""
      val pageNumber: Int? = segmentation.pseudoPageNumberForSentenceId(result.sentence)

      // For example, page 12 in chapter "Intro" gives x_in_y with both values, an untitled chapter
      // gives page_x with 12, and a missing page number gives just the chapter title.
      return when {
        pageNumber == null -> chapter.title

        TextUtils.isEmpty(chapter.title) -> resources.getString(R.string.page_x, pageNumber)

        else -> resources.getString(R.string.x_in_y, chapter.title, pageNumber)
      }
    }
  }

  data class Props(
    val query: String,
    val totalItemsCount: RelativeCount?,
    val recentQueries: List<String>?
  )

  // ################
  // Public members
  // ################

  var listener: Listener? = null

  var segmentation: Segmentation? = null
    set(value) {
      // Rebuilds only when the new value differs by equality, so item descriptions pick up the new
      // page and chapter data.
      if (field != value) {
        field = value
        controller?.requestForcedModelBuild()
      }
    }

  /**
   * Read during model building for text and markup colors; WHITE until onThemeChanged is first
   * called.
   */
  private var readerTheme = ReaderTheme.WHITE

  // ################
  // Init
  // ################

  init {
    View.inflate(context, R.layout.f_reader_search_panel, this)
    rv.layoutManager = UnpredictiveLinearLayoutManager(context)

    rv.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
      override fun onInterceptTouchEvent(rv: RecyclerView, event: MotionEvent): Boolean {
        listener?.onInterceptTouch()
        // Returns the default result, so the listener only observes the touch and never changes
        // the list's own handling.
        return super.onInterceptTouchEvent(rv, event)
      }
    })
  }

  override fun onThemeChanged(theme: ReaderTheme) {
    readerTheme = theme

    // The panel background uses the theme's background color.
    setBackgroundColor(ContextCompat.getColor(context, theme.backgroundColor))

    // Applies the theme to the direct children only.
    forEach { view ->
      theme.applyTo(view)
    }
  }

  // ################
  // Public Methods
  // ################

  fun attachLifecycle(owner: LifecycleOwner) {
    // Each call makes a new controller and replaces the list's adapter.
    controller = ReaderSearchResultsEpoxyController(owner).also {
      rv.adapter = it.adapter
    }
  }

  fun detachController() {
    // Only drops the reference; later segmentation changes no longer force a rebuild.
    controller = null
  }

  @SuppressLint("ClickableViewAccessibility")
  override fun onTouchEvent(event: MotionEvent?): Boolean {
    // Consumes every touch that reaches the panel, so none pass through to views underneath.
    return true
  }
}
