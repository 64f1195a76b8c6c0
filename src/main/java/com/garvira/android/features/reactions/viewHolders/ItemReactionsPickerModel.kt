/*
 * Shows one cell of the reactions picker, holding either an emoji image or a readmoji image, and
 * handles taps and long presses on it. bind chooses which image view is visible and wires the
 * readmoji handlers directly. render, fed by store state mapped through Props, loads the emoji in
 * the chosen skin and wires its handlers. Both tap paths go through selectEmoji, which dispatches
 * a recent-emoji action before calling the listener from Data. unbind cancels image requests and
 * hides both views, so a reused cell starts blank.
 */
package com.garvira.android.features.reactions.viewHolders

import android.view.View

import androidx.lifecycle.LifecycleOwner

import tooltips.showEmojiTooltip
import tooltips.showReadmojiTooltip

import app.core.AppHolder.imageLoader
import com.garvira.android.R
import com.garvira.android.features.reactions.EmojiLibrary
import com.garvira.android.features.reactions.ReadmojiLibrary
import com.garvira.android.flux.actions.ReactionsActions
import com.garvira.android.flux.states.AppState
import com.garvira.android.ui.base.StoreEpoxyModel
import kotlinx.android.synthetic.main.item_reactions_picker.view.*

class ItemReactionsPickerModel(owner: LifecycleOwner,
                               override val data: Data) : StoreEpoxyModel<ItemReactionsPickerModel.Props>(owner, R.layout.item_reactions_picker) {

    init {
        // Data's generated toString covers only emoji, readmoji and categoryIndex, so the two
        // listener vars declared in its body never change the id.
        id("ItemReactionsPickerEpoxyModel", data.toString())
    }

    // Records the picked emoji as recent and notifies the listener
    private fun selectEmoji(emojiChar: String) {
        // In the readmoji path data.emoji is null, so the recorded entry carries a null emoji
        // alongside the readmoji.
        val recentEmoji = data.emoji?.copy(char = emojiChar)
        store.dispatch(ReactionsActions.AddRecentEmoji(EmojiLibrary.ComplexEmoji(recentEmoji, data.readmoji)))
        data.emojiSelectedListener(emojiChar)
    }

    override fun bind(view: View) {
        super.bind(view)
        // Reports this cell's category every time it is bound.
        data.skinChangeListener?.invoke(data.categoryIndex)
        // The emoji image itself is loaded in render, because it depends on the skin index held in
        // the store.
        if (data.emoji != null) {
            view.gifImageView.visibility = View.VISIBLE
            imageLoader.cancelRequest(view.reactionView)
            view.reactionView.visibility = View.GONE
        } else if (data.readmoji != null) {
            imageLoader.load(data.readmoji.placeholderResId).into(view.reactionView)
            view.reactionView.visibility = View.VISIBLE
            imageLoader.cancelRequest(view.gifImageView)
            view.gifImageView.visibility = View.GONE

            view.setOnClickListener { selectEmoji(data.readmoji.char) }

            view.setOnLongClickListener {
                data.readmoji.let {
                    showReadmojiTooltip(it, view)
                    true
                }
            }
        }
    }

    override fun unbind(view: View) {
        view.setOnLongClickListener(null)
        listOf(view.gifImageView, view.reactionView).forEach { v ->
            imageLoader.cancelRequest(v)
            // Resource 0 leaves the view with no drawable, so a stale image is not shown when the
            // view is reused.
            v.setImageResource(0)
            v.visibility = View.GONE
        }
        super.unbind(view)
    }

    override fun mapStateToProps(state: AppState) = Props.fromState(state)

    override fun render(props: Props, oldProps: Props?, view: View) {
        data.emoji?.let { emoji ->
            @Suppress("NAME_SHADOWING")
            val emoji = props.emojiSkinIndex?.let { emojiSkinIndex ->
                emoji.skins?.let { skins ->
                    if (emojiSkinIndex < skins.size) {
                        skins[emojiSkinIndex]
                    } else {
                        emoji
                    }
                }
            } ?: emoji

            imageLoader.load(emoji.getDrawableResId(view.context)).into(view.gifImageView)

            view.setOnClickListener {
                selectEmoji(emoji.char)
            }

            view.setOnLongClickListener {
                showEmojiTooltip(emoji, view)
                true
            }
        }
    }

    data class Data(
            val emoji: EmojiLibrary.Emoji?,
            val readmoji: ReadmojiLibrary.Readmoji?,
            val categoryIndex: Int
    ) {
        var skinChangeListener: ((categoryIndex: Int) -> Unit)? = null

        var emojiSelectedListener: (emojiChar: String) -> Unit = {}
    }

    data class Props(val emojiSkinIndex: Int?) {
        companion object {
            fun fromState(state: AppState) = Props(
                    emojiSkinIndex = state.reactions.emojiSkinIndex
            )
        }
    }
}
