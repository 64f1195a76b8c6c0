/*
 * Shows a Reaction decoration's character in an inflated ReactionView and opens the quote screen
 * when that view is tapped. The ReactionView is bound to the owner's lifecycle when a decoration
 * is set and released when this view leaves the window.
 */
package com.garvira.android.features.reader.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.ui.ReactionView
import com.garvira.android.R

class ReactionDecorationView(context: Context, attrs: AttributeSet? = null) : DecorationView(context, attrs) {
    /**
     * Throws until setDecoration has been called, so openQuote fails on a view that has no
     * decoration.
     */
    override val decoration get() = reactionDecoration ?: throw IllegalStateException()
    private var reactionDecoration: QuoteDecoration.Reaction? = null
    var owner: LifecycleOwner? = null

    init {
        inflate(context, R.layout.reaction_decoration, this)
        findViewById<ReactionView>(R.id.reaction).setOnClickListener(::onReactionClick)
    }

    override fun onDetachedFromWindow() {
        findViewById<ReactionView>(R.id.reaction).detachLifecycle()
        super.onDetachedFromWindow()
    }

    /**
     * Set owner first; otherwise the lifecycle is never attached for this decoration.
     */
    fun setDecoration(value: QuoteDecoration.Reaction) {
        reactionDecoration = value
        owner?.let {
            findViewById<ReactionView>(R.id.reaction).attachLifecycle(it)
        }
        findViewById<ReactionView>(R.id.reaction).character = value.character
    }

    private fun onReactionClick(sender: View?) {
        openQuote()
    }
}
