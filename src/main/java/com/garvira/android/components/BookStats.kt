/*
 * A compact stats row for a book that shows up to three reaction characters with their total
 * count, and an average rating that can be clicked. bind ties the three reaction views to the
 * lifecycle owner and connects to the store. Each state is turned into Props and passed to
 * renderStats, which redraws the whole row. The outer container is hidden unless the count or the
 * rating is visible. Setting onRatingClicked asks the live connection to render again, so the
 * click listener follows the current callback.
 */
package com.garvira.android.components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import app.core.AppComponent
import com.garvira.android.flux.StoreConnection
import com.garvira.android.flux.connect
import com.garvira.android.flux.states.AppState
import com.garvira.android.ui.ReactionView
import com.garvira.android.R

class BookStats(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), AppComponent {
  private var subscription: StoreConnection? = null
  /**
   * Before bind there is no connection, so the callback is only stored and is applied on the first
   * render.
   */
  var onRatingClicked: (() -> Unit)? = null
    set(value) {
      field = value
      if (subscription != null) {
        subscription?.invalidate()
      }
    }

  private data class Props(
    val reactions: List<String>?,
    val totalReactionCount: Int?,
    val averageRating: Float?
  ) {
    companion object FACTORY {
      fun create(state: AppState, bookId: String): Props {
        // The count covers every reaction, but only three are shown. For example, 5 reactions show
        // 3 characters with the count "5".
        val fullReactions = state.reactions.objects[bookId]
        val reactions = fullReactions?.take(3)?.map { it.character }
        val totalReactionCount = fullReactions?.count()
        val averageRating = state.books.books[bookId]?.averageRating

        return Props(
          reactions = reactions,
          totalReactionCount = totalReactionCount,
          averageRating = averageRating
        )
      }
    }
  }

  init {
    val layout = LayoutInflater.from(context).inflate(R.layout.book_stats, this, true)
    // Hidden until the first render decides whether any stats exist.
    layout.findViewById<ConstraintLayout>(R.id.statsContainer).visibility = View.GONE
  }


  private fun renderStats(props: Props) {
    // A null or empty reaction list hides every reaction slot and the count.
    if (props.reactions.isNullOrEmpty()) {
      findViewById<ReactionView>(R.id.reaction1).visibility = View.GONE
      findViewById<ReactionView>(R.id.reaction2).visibility = View.GONE
      findViewById<ReactionView>(R.id.reaction3).visibility = View.GONE
      findViewById<TextView>(R.id.reactionCount).visibility = View.GONE
    } else {
      // Slots past the end of the list are hidden. For example, 2 reactions show slots 1 and 2 and
      // hide slot 3.
      listOf(
        findViewById<ReactionView>(R.id.reaction1),
        findViewById<ReactionView>(R.id.reaction2),
        findViewById<ReactionView>(R.id.reaction3)
      ).forEachIndexed { index, reactionView ->
        props.reactions.getOrNull(index)?.let { reaction ->
          reactionView.character = reaction
          reactionView.visibility = View.VISIBLE
        } ?: run { reactionView.visibility = View.GONE }

        val rating = props.totalReactionCount?.toString() ?: resources.getString(R.string.reaction_count_placeholder)
        findViewById<TextView>(R.id.reactionCount).text = rating
        findViewById<TextView>(R.id.reactionCount).visibility = View.VISIBLE
      }
    }

    val averageRating = props.averageRating

    // A null or non-positive rating hides the rating block. A rating of 3.96 is shown as "4.0",
    // with the default locale's decimal separator.
    if (averageRating != null && averageRating > 0) {
      findViewById<TextView>(R.id.ratingValue).text = "%.1f".format(averageRating)

      onRatingClicked?.let {
        // The listener reads onRatingClicked when clicked, not when it is attached.
        findViewById<ConstraintLayout>(R.id.ratingContainer).setOnClickListener { onRatingClicked?.invoke() }
      } ?: findViewById<ConstraintLayout>(R.id.ratingContainer).setOnClickListener(null)

      findViewById<ConstraintLayout>(R.id.ratingContainer).visibility = View.VISIBLE
    } else {
      findViewById<ConstraintLayout>(R.id.ratingContainer).visibility = View.GONE
      findViewById<ConstraintLayout>(R.id.ratingContainer).setOnClickListener(null)
    }

    // Keeps the outer container visible when either part is visible.
    if (findViewById<TextView>(R.id.reactionCount).visibility != View.VISIBLE && findViewById<ConstraintLayout>(R.id.ratingContainer).visibility != View.VISIBLE) {
      findViewById<ConstraintLayout>(R.id.statsContainer).visibility = View.GONE
    } else {
      findViewById<ConstraintLayout>(R.id.statsContainer).visibility = View.VISIBLE
    }
  }


  fun bind(owner: LifecycleOwner, bookId: String) {
    // unbind first releases the earlier connection and view lifecycles, so calling bind again is
    // allowed.
    unbind()

    listOf(
      findViewById<ReactionView>(R.id.reaction1),
      findViewById<ReactionView>(R.id.reaction2),
      findViewById<ReactionView>(R.id.reaction3)
    ).forEach {
      it.attachLifecycle(owner)
    }

    // The previous Props are ignored because renderStats always redraws everything.
    subscription = store.connect(owner, { state -> Props.FACTORY.create(state, bookId) }) { props, _ ->
      renderStats(props)
    }
  }

  fun unbind() {
    listOf(
      findViewById<ReactionView>(R.id.reaction1),
      findViewById<ReactionView>(R.id.reaction2),
      findViewById<ReactionView>(R.id.reaction3)
    ).forEach {
      it.detachLifecycle()
    }

    subscription?.terminate()
    subscription = null

    // Hides the row and drops the listener so a reused view shows no stale stats.
    findViewById<ConstraintLayout>(R.id.statsContainer).visibility = View.GONE
    findViewById<ConstraintLayout>(R.id.ratingContainer).setOnClickListener(null)
  }
}
