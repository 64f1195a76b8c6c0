/*
 * Shows a full-height bottom sheet with a grid of readmojis and emojis, and dispatches an
 * add-reaction action for the one the user taps. onViewCreated wires up the search view, skin
 * button, recycler view and category picker. All of them share epoxyController and the
 * layoutManager field. A search query swaps the grid's content for results, picking a category
 * scrolls the grid, and scrolling sends back the category to highlight. The grid's span count is
 * recomputed from the recycler's width after layout, and store props only carry the skin index
 * used to redraw the skin button.
 */
package com.garvira.android.features.reactions

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.R
import com.garvira.android.components.GridSpacingDecoration
import com.garvira.android.extensions.clearFocusAndHideKeyboard
import com.garvira.android.extensions.getReactionTarget
import com.garvira.android.extensions.watchQuery
import com.garvira.android.features.reactions.adapters.ReactionsPickerEpoxyController
import com.garvira.android.features.reactions.views.CategoryPicker
import com.garvira.android.flux.actions.ReactionsActions
import com.garvira.android.flux.states.AppState
import com.garvira.android.ui.BaseConnectedFragment
import com.garvira.android.ui.UnpredictiveGridLayoutManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import skins.AppHost
import kotlin.math.floor

class ReactionsPickerBottomSheetDialogFragment(

) : BaseConnectedFragment<ReactionsPickerBottomSheetDialogFragment.Props>() {

  /**
   * Assigned in setupRecyclerView and null before it, so every use goes through ?. and does
   * nothing until the grid exists.
   */
  private var layoutManager: GridLayoutManager? = null

  /**
   * Built when the fragment is constructed, from the full readmoji and emoji libraries. Taps go to
   * emojiDidSelect, and the trailing lambda receives a position that it turns into the category
   * picker's selected index.
   */
  private val epoxyController =
      ReactionsPickerEpoxyController(
          this,
          ReadmojiLibrary.loadReadmojis(),
          EmojiLibrary.loadEmojisByCategory(),
          this::emojiDidSelect
      ) { position ->
        view?.findViewById<CategoryPicker>(R.id.category_picker)?.let {
          // when scrolled to the top, select the first category
          val isTop = layoutManager?.findFirstVisibleItemPosition() == 0
          // At the top of the list the first category always wins. For example, if the callback
          // reports 3 while item 0 is visible, index becomes 0.
          val index = if (isTop) 0 else position
          it.selectedIndex = index
        }
      }

  /**
   * Resolved once at construction and throws IllegalStateException if the library has no match. It
   * supplies the skin button icon and is the emoji handed to the skin picker.
   */
  private val defaultEmoji =
      EmojiLibrary.findEmojiByChar("\ud83d\udc50") ?: throw IllegalStateException()

  /**
   * setupRecyclerView runs before setupCategoryPicker, so the controller has already been asked to
   * build its models when the picker reads the displayed categories.
   */
  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    setupSearchView(view)
    setupSkinButton(view)
    setupRecyclerView(view)
    setupCategoryPicker(view)
  }

  /**
   * The analytics event is sent only when the target has an analytics name. An action is then
   * built from the current store state and dispatched only if it is non-null. The sheet is
   * dismissed in every case, and the state-loss variant avoids an exception when state is already
   * saved.
   */
  private fun emojiDidSelect(emojiString: String) {

    getReactionTarget().analyticsName?.let { analyticsName ->
      val readmoji = ReadmojiLibrary.findByChar(emojiString)
      val emoji = EmojiLibrary.findEmojiByChar(emojiString)
      val type = if (readmoji != null) "Readmoji" else "Emoji"
      // The readmoji's English title is preferred over the emoji's English name. With neither, the
      // value is the character followed by a single trailing space.
      val unicode = "$emojiString ${readmoji?.titles?.get("en") ?: emoji?.meta?.get("en")?.name ?: ""}"
      eventReporter.logEvent("Add Reaction", mapOf(
          "source" to "Picker",
          "target" to analyticsName,
          "type" to type,
          "unicode" to unicode
      ))
    }

    val appState = store.state

    getReactionTarget()
        .buildAddReactionAction(emojiString, appState)
        ?.let { store.dispatch(it) }

    dismissAllowingStateLoss()
  }

  /**
   * A non-blank query hides the category picker. Readmoji matches are listed before emoji matches,
   * and the grid jumps back to the top so results start in view.
   */
  private fun applySearchQuery(query: String) {

    view?.findViewById<CategoryPicker>(R.id.category_picker)?.let {
      it.visibility = if (query.isBlank()) View.VISIBLE else View.GONE
    }

    epoxyController.searchTitle = query

    val results = ArrayList<EmojiLibrary.ComplexEmoji>()

    ReadmojiLibrary.search(query).forEach { result ->
      results += EmojiLibrary.ComplexEmoji(readmoji = result)
    }

    EmojiLibrary.searchEmojis(query).forEach { result ->
      results += EmojiLibrary.ComplexEmoji(emoji = result)
    }

    epoxyController.searchResults = results

    layoutManager?.scrollToPosition(0)
  }

  /**
   * Throws if the fragment has no arguments or they yield no reaction target.
   */
  private fun getReactionTarget(): ReactionTarget =
      arguments?.let { it.getReactionTarget() } ?: throw IllegalStateException()

  private fun setupCategoryPicker(view: View) {
    view.findViewById<CategoryPicker>(R.id.category_picker).bindCategories(this, epoxyController.displayedCategoriesWithStartIndex.keys.toList())
    // Focus is cleared and any fling is stopped before the jump; otherwise an ongoing scroll could
    // carry the list past the chosen category.
    view.findViewById<CategoryPicker>(R.id.category_picker).categoryDidSelect = { category ->
      view.findViewById<SearchView>(R.id.searchView).clearFocusAndHideKeyboard()
      view.findViewById<RecyclerView>(R.id.reactionsRecyclerView).stopScroll()
      layoutManager?.let {
        // GridLayoutManager extends LinearLayoutManager, so the cast holds. An offset of 0 puts
        // the category's first item at the very top.
        val linearLayoutManager = it as LinearLayoutManager
        linearLayoutManager.scrollToPositionWithOffset(epoxyController.getStartIndexForCategory(category), 0)
      }
    }
  }

  private fun setupRecyclerView(view: View) {
    view.findViewById<RecyclerView>(R.id.reactionsRecyclerView).apply {
      setHasFixedSize(true)
      isDrawingCacheEnabled = true
      drawingCacheQuality = View.DRAWING_CACHE_QUALITY_HIGH
    }

    view.findViewById<RecyclerView>(R.id.reactionsRecyclerView).adapter = epoxyController.adapter

    // Starts with one span; refreshSpanCount replaces it once a width is known.
    val layoutManager: GridLayoutManager = UnpredictiveGridLayoutManager(view.context, 1)

    layoutManager.spanSizeLookup = epoxyController.spanSizeLookup
    this.layoutManager = layoutManager

    view.findViewById<RecyclerView>(R.id.reactionsRecyclerView).layoutManager = this.layoutManager
    view.findViewById<RecyclerView>(R.id.reactionsRecyclerView).addItemDecoration(
        GridSpacingDecoration().apply {
          offsetProvider = ReactionsGridSpacing(view.context)
        }
    )
    epoxyController.requestModelBuild()

    // Hides the keyboard as soon as the user starts dragging the grid.
    view.findViewById<RecyclerView>(R.id.reactionsRecyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
      override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
          view.findViewById<SearchView>(R.id.searchView).clearFocusAndHideKeyboard()
        }
      }
    })

    // set the span count once the recycler view has been laid out

    val recyclerView = view.findViewById<RecyclerView>(R.id.reactionsRecyclerView)
    // If the recycler has no size yet or is waiting for layout, a one-shot listener removes itself
    // and computes the span count after the first layout. A second, permanent listener below posts
    // a recompute to the main thread after every layout change.
    if (recyclerView.width <= 0 || recyclerView.height <= 0 || recyclerView.isLayoutRequested) {
      recyclerView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
        override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
          v.removeOnLayoutChangeListener(this)
          refreshSpanCount()
        }
      })
    } else {
      refreshSpanCount()
    }

    // refresh the span count on every layout change
    view.findViewById<RecyclerView>(R.id.reactionsRecyclerView).addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
      Handler(Looper.getMainLooper()).post { refreshSpanCount() }
    }
  }

  private fun setupSearchView(view: View) {
    view.findViewById<SearchView>(R.id.searchView).findViewById<EditText>(androidx.appcompat.R.id.search_src_text).apply {
      imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI
    }

    view.findViewById<SearchView>(R.id.searchView).watchQuery(lifecycleScope, onQueryChange = { query ->
      applySearchQuery(query)
    })
  }

  private fun setupSkinButton(view: View) {
    view.findViewById<ImageButton>(R.id.skinSelectorButton).setOnClickListener {
      AppHost.showSkinPicker(defaultEmoji, view.findViewById<ImageButton>(R.id.skinSelectorButton)) { skinIndex ->
        store.dispatch(ReactionsActions.SetEmojiSkinIndex(skinIndex))
      }
    }
  }

  /**
   * n items with n-1 gaps must fit the width minus both insets, giving n = floor((effective +
   * inset) / (item + inset)). For example, width 1080, inset 16 and item 48 give effective 1048,
   * then 1064 / 64 = 16.6, so 16 spans.
   */
  private fun refreshSpanCount() {

    val view = view ?: return

    val recyclerView = view.findViewById<RecyclerView>(R.id.reactionsRecyclerView)

    // measure the rv width and insets
    val rvWidth = recyclerView.width
    // Exits while the view is unmeasured; the layout listeners call this again later.
    if (rvWidth <= 0) return

    val rvHorizontalInset = view.resources.getDimension(R.dimen.grid_horizontal_inset)
    val rvPaddingDiff = rvHorizontalInset * 2

    val rvEffectiveWidth = rvWidth - rvPaddingDiff
    val itemSize = view.resources.getDimension(R.dimen.grid_item_size)

    val newSpanCount = floor((rvEffectiveWidth + rvHorizontalInset) / (itemSize + rvHorizontalInset)).toInt()

    // The controller and the layout manager get the same count, so the controller's span sizes
    // stay consistent with the grid.
    epoxyController.setSpanCount(newSpanCount)
    layoutManager?.spanCount = newSpanCount
  }

  /**
   * When the dialog is shown, the sheet is stretched to full height and opened expanded, and
   * skipCollapsed stops it from resting half-open when dragged down.
   */
  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val dialog = super.onCreateDialog(savedInstanceState)
    dialog.setOnShowListener {
      val bottomSheet = dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
      val layoutParams = bottomSheet.layoutParams
      layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
      bottomSheet.layoutParams = layoutParams

      val behavior = (dialog as BottomSheetDialog).behavior
      behavior.skipCollapsed = true
      behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }
    return dialog
  }

  override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.reactions_picker, container, false)
  }

  override fun render(props: Props, oldProps: Props?) {
    val view = view ?: return

    // No stored skin index, or no skins on the default emoji, falls back to the default emoji
    // itself.
    val emoji = props.emojiSkinIndex?.let { defaultEmoji.skins?.get(it) } ?: defaultEmoji

    view.findViewById<ImageButton>(R.id.skinSelectorButton).setImageResource(emoji.getDrawableResId(view.context))
  }

  override fun mapStateToProps(state: AppState): Props =
      ReactionsPickerBottomSheetDialogFragment.Props.fromState(state)

  /**
   * Carries only the skin index read from the reactions state.
   */
  data class Props(
      val emojiSkinIndex: Int?
  ) {
    companion object {
      fun fromState(state: AppState) =
          Props(
              state.reactions.emojiSkinIndex
          )
    }
  }

  /**
   * Rows spanning the whole grid get zero offsets. Every other cell uses the base spacing with the
   * horizontal inset and no vertical gap.
   */
  private class ReactionsGridSpacing(context: Context) : GridSpacingDecoration.GridSpacing(
      horizontalSpacing = context.resources.getDimension(R.dimen.grid_horizontal_inset).toDouble(),
      verticalSpacing = 0.0
  ) {
    override fun getOffsets(adapterPosition: Int, viewType: Int, spanIndex: Int, spanSize: Int, spanCount: Int): GridSpacingDecoration.Offsets =
        if (spanSize >= spanCount) {
          GridSpacingDecoration.Offsets(0.0, 0.0, 0.0, 0.0)
        } else {
          super.getOffsets(adapterPosition, viewType, spanIndex, spanSize, spanCount)
        }
  }

}
