/*
 * Shows one radio button per highlight colour for a quote and turns a tap into a queued offline
 * request. The request puts the tapped colour, or removes the highlight if that colour is already
 * current. bind rebuilds the buttons from data.currentColor each time and checks the current one;
 * unbind empties the group. With a quoteRef, the request is dispatched directly when the user is
 * connected, or wrapped in a login request when not. Without a quoteRef but with a quoteId, a
 * different request type is enqueued. When archived, the buttons are disabled and onDisabledTap
 * shows a snackbar.
 */
package com.garvira.android.components

import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.core.content.ContextCompat
import com.garvira.android.extensions.dpToPx
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.actions.OfflineActions
import com.garvira.android.flux.requests.QuotesRequests
import com.garvira.android.models.EpochTimestamp
import com.garvira.android.models.Highlight
import com.garvira.android.models.selectorBackground
import com.garvira.android.ui.base.BaseEpoxyModel
import app.core.AppComponent
import kotlin.math.roundToInt
import com.garvira.android.R
import com.garvira.android.R.style as ResourceStyles

class HighlightsSelectorCell(private val d: HighlightFormState) : BaseEpoxyModel(R.layout.highlightsSelectorCell),
  AppComponent {

  override val data: HighlightFormState
    get() = d

  init {
    // The id includes the whole state's string, so any change in state gives a new item id.
    id("HighlightsSelectorCell", d.toString())
  }

  /**
   * color is the current colour captured when the buttons were built, not read again at tap time.
   * If current is Yellow, tapping Yellow sends RemoveColor and tapping any other colour sends
   * PutColor.
   */
  private fun onColorSelected(
    group: RadioGroup, selector: RadioButton, color: Highlight.Color?, clickedColor: Highlight.Color,
    view: View
  ) {
    // The tapped button is checked at once, before the store reacts.
    group.check(selector.id)
    val quoteRef = data.quoteRef
    if (quoteRef != null) {
      val action = OfflineActions.Enqueue(
        if (color == clickedColor)
          QuotesRequests.BaseHighlightUpdateRequest.Params.Remove(
            QuotesRequests.HighlightOperation.RemoveColor(
              data.readingContext.asHighlightPostingContext,
              EpochTimestamp.now
            ),
            quoteRef,
            data.sessionId
          )
        else QuotesRequests.BaseHighlightUpdateRequest.Params.Put(
          QuotesRequests.HighlightOperation.PutColor(
            clickedColor,
            data.readingContext.asHighlightPostingContext,
            EpochTimestamp.now
          ),
          quoteRef,
          data.sessionId,
          clickedColor
        )
      )
      // When not connected, the check is undone and the request is handed to the login action
      // instead of being dispatched now.
      if (data.isUserConnected) {
        store.dispatch(action)
      } else {
        group.clearCheck()
        store.dispatch(AuthActions.RequestLogin(action))
      }
      // Returning here means the quoteId path runs only when there is no quoteRef.
      return
    }
    // If quoteId is also null, no action is dispatched.
    data.quoteId?.let { quoteId ->
      store.dispatch(
        OfflineActions.Enqueue(
          QuotesRequests.PutQuoteHighlight.Params(
            quoteId,
            data.formId,
            if (color == clickedColor) {
              // Operations on this path are built without the EpochTimestamp.now argument that the
              // quoteRef path passes.
              QuotesRequests.HighlightOperation.RemoveColor(
                data.readingContext.asHighlightPostingContext
              )
            } else {
              QuotesRequests.HighlightOperation.PutColor(
                clickedColor, data.readingContext.asHighlightPostingContext
              )
            },
            data.sessionId
          )
        )
      )
    }
  }

  private fun onDisabledTap(view: View) {
    if (data.isArchived) {
      store.dispatch(
        FeedbackAction.ShowSnackbar(
          R.string.highlightsArchivedMessage
        )
      )
    }
  }

  override fun bind(view: View) {
    super.bind(view)
    val group = view.findViewById<RadioGroup>(R.id.colorSelectorGroup)
    // The group is emptied first, so rebinding a recycled view does not append a second set of
    // buttons.
    group.removeAllViews()
    Highlight.Color.values().forEach { color ->
      val currentColor = data.currentColor
      // Each button is 40 dp square with 8 dp margins on every side; at a density of 2 that is 80
      // px with 16 px margins.
      val selectorView = RadioButton(view.context, null, ResourceStyles.highlightSelector).apply {
        this.background = ContextCompat.getDrawable(view.context, color.selectorBackground)
        this.layoutParams = RadioGroup.LayoutParams(
          view.context.dpToPx(40f).roundToInt(),
          view.context.dpToPx(40f).roundToInt()
        ).apply {
          val padding = view.context.dpToPx(8f).roundToInt()
          this.setMargins(padding, padding, padding, padding)
        }
        this.setOnClickListener {
          onColorSelected(
            group, this, currentColor,
            color, it
          )
        }
        isEnabled = !data.isArchived
      }
      group.setOnClickListener { onDisabledTap(it) }
      group.addView(selectorView)
      // check runs after addView because RadioGroup gives a child without an id a generated id
      // when it is added.
      if (currentColor == color) {
        group.check(selectorView.id)
      }
    }
  }

  /**
   * Buttons are dropped here and rebuilt on the next bind.
   */
  override fun unbind(view: View) {
    view.findViewById<RadioGroup>(R.id.colorSelectorGroup).removeAllViews()
    super.unbind(view)
  }
}
