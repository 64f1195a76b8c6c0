/*
 * Shows a read-aloud item in a feed by overriding ConnectedCell's mapStateToProps, which builds
 * CellProps from app state plus the item's id and reading context, and render, which passes those
 * props to the ReadAloudCell. bind wires taps on the cell and the optional button to
 * openReadAloud, and registers an observer that stops audio when the owner pauses. unbind removes
 * that observer and clears the listeners and the cell's props before calling super.
 */
package com.garvira.android.components

import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import com.garvira.android.extensions.openReadAloud
import com.garvira.android.features.readaloud.ReadAloudCell
import com.garvira.android.features.readaloud.ReadAloudCell.CellProps
import com.garvira.android.flux.states.AppState
import com.garvira.android.ui.base.ConnectedCell
import com.google.android.material.button.MaterialButton
import com.garvira.android.R

class FeedReadAloudItemCell {
  class EpoxyModel(
      owner: LifecycleOwner,
      override val data: ReadAloudData)
    : ConnectedCell<CellProps>(
        owner = owner,
        layoutRes = R.layout.feed_read_aloud_item_cell) {
    /**
     * Keeps the bound view so that an ON_PAUSE from the owner stops playback in that row's cell.
     */
    private class ReadAloudPauseObserver(private val view: View)
      : LifecycleObserver {
      @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
      fun onPause() {
        view.findViewById<ReadAloudCell>(R.id.readAloudCell).stopAudio()
      }
    }

    /**
     * Holds the observer registered in bind so that unbind can remove it from the owner's
     * lifecycle.
     */
    private var observer: LifecycleObserver? = null

    init {
      // The id includes data.toString(), so two models with equal data get the same id.
      id("FeedReadAloudItemCell", data.toString())
    }

    override fun mapStateToProps(state: AppState): CellProps {
      // Open and delete actions are always requested for feed rows.
      return CellProps.create(
          state = state,
          readAloudId = data.readAloudId,
          readingContext = data.readingContext,
          showOpenAction = true,
          showDeleteAction = true)
    }

    override fun render(
        props: CellProps,
        lastProps: CellProps?,
        view: View) {
      view.findViewById<ReadAloudCell>(R.id.readAloudCell).bind(props)
    }

    override fun bind(view: View) {
      super.bind(view)
      view.findViewById<MaterialButton>(R.id.readAloudButton).apply {
        visibility =
            if (data.showCommentButton) {
              setOnClickListener {
                it.context.openReadAloud(
                    readAloudId = this@EpoxyModel.data.readAloudId,
                    readingContext = this@EpoxyModel.data.readingContext,
                    autoPlay = true)
              }
              View.VISIBLE
            } else View.GONE
      }
      view.findViewById<ReadAloudCell>(R.id.readAloudCell).apply {
        setOnClickListener {
          view.context.openReadAloud(
              readAloudId = this@EpoxyModel.data.readAloudId,
              readingContext = this@EpoxyModel.data.readingContext)
        }
      }
      // A new observer is created on each bind and tied to this view, so pausing the owner stops
      // audio for the row currently shown.
      observer = ReadAloudPauseObserver(view).also {
        owner.lifecycle.addObserver(it)
      }
    }

    override fun unbind(view: View) {
      // The observer is removed first, so a later pause no longer reaches a view that may be
      // reused.
      observer?.let(owner.lifecycle::removeObserver)
      observer = null
      view.findViewById<ReadAloudCell>(R.id.readAloudCell)
          .setOnClickListener(null)
      // Null props reset the cell before the view is handed to another model.
      view.findViewById<ReadAloudCell>(R.id.readAloudCell)
          .bind(null)
      view.findViewById<MaterialButton>(R.id.readAloudButton)
          .setOnClickListener(null)
      super.unbind(view)
    }
  }
}
