/*
 * Draws a horizontal row of Material buttons as one Epoxy cell. Data pairs a style with an ordered
 * list of items. ButtonGroupCell rebuilds the container's children on every bind, with a
 * fixed-width Space between neighbouring buttons. unbind removes the click listeners and the
 * children. createButton inflates the style's layout, sets the text and checked state, and sends
 * clicks to the item's callback. Equality and ids ignore the callbacks, so only titles, checked
 * flags and style decide whether the list sees a change.
 */
package com.garvira.android.components

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Space
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.core.view.children
import com.garvira.android.ui.base.BaseEpoxyModel
import com.google.android.material.button.MaterialButton
import com.garvira.android.R.dimen as Dimens
import com.garvira.android.R.id as Ids
import com.garvira.android.R.layout as Layouts

class ButtonGroupCells {
    /**
     * Equality covers the style and the item list in order. Item equality skips onClick, so two
     * Data objects that differ only in their callbacks are equal.
     */
    class Data(
        val style: ButtonStyle,
        val items: List<Item>,
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Data) return false

            if (style != other.style) return false
            if (items != other.items) return false

            return true
        }

        override fun hashCode(): Int {
            var result = style.hashCode()
            result = 31 * result + items.hashCode()
            return result
        }

        override fun toString(): String = "Data(style=$style, items=$items)"
    }

    class Item(
        @StringRes val titleResId: Int = 0,
        val isChecked: Boolean = false,
    ) {
        // Not part of equals/hashCode/toString
        var onClick: ((Context) -> Unit)? = null

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Item) return false

            if (titleResId != other.titleResId) return false
            if (isChecked != other.isChecked) return false

            return true
        }

        override fun hashCode(): Int {
            var result = titleResId
            result = 31 * result + (if (isChecked) 1 else 0)
            return result
        }

        override fun toString(): String = "Item(titleResId=$titleResId, isChecked=$isChecked)"
    }

    /**
     * Each style maps to its own button layout in buttonLayoutResId.
     */
    enum class ButtonStyle {
        MEDIUM_MAIN,
        LARGE_MAIN,
    }

    class ButtonGroupCell(
        override val data: Data,
    ) : BaseEpoxyModel(Layouts.button_group_cell) {
        init {
            // The id is built from toString, which lists the style and each item's title and
            // checked flag but no callbacks.
            id(data.toString())
        }

        override fun bind(view: View) {
            super.bind(view)

            val group = view.findViewById<LinearLayout>(Ids.container)
            // A recycled view may still hold buttons from an earlier bind, so the group is emptied
            // before it is refilled.
            group.removeAllViews()

            data.items.forEachIndexed { index, item ->
                if (index >= 1) {
                    val space = Space(view.context).also {
                        it.layoutParams = LinearLayout.LayoutParams(
                            view.resources.getDimensionPixelSize(Dimens.button_group_spacing),
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                        )
                    }
                    group.addView(space)
                }

                group.addView(
                    createButton(
                        root = group,
                        item = item,
                        style = data.style,
                    )
                )
            }
        }

        override fun unbind(view: View) {
            val group = view.findViewById<LinearLayout>(Ids.container)
            // Only the buttons have listeners; the Space children are skipped.
            group.children.filterIsInstance<MaterialButton>()
                .forEach { it.setOnClickListener(null) }
            group.removeAllViews()

            super.unbind(view)
        }
    }

    companion object {
        private fun createButton(
            root: ViewGroup,
            item: Item,
            style: ButtonStyle,
        ): MaterialButton {
            // Inflating with attachToRoot false keeps the layout params from root and leaves
            // adding the view to bind.
            val materialButton = LayoutInflater.from(
                root.context
            ).inflate(
                style.buttonLayoutResId(),
                root,
                false,
            ) as MaterialButton

            materialButton.run {
                text = when (item.titleResId) {
                    0 -> null
                    else -> root.context.getString(item.titleResId)
                }
                isChecked = item.isChecked
                setOnClickListener {
                    // Keep the checked state driven by the item
                    isChecked = item.isChecked
                    // The callback gets the button's context. With no callback set, a tap only
                    // restores the checked state.
                    item.onClick?.invoke(context)
                }
            }

            return materialButton
        }

        @LayoutRes
        private fun ButtonStyle.buttonLayoutResId(): Int = when (this) {
            ButtonStyle.MEDIUM_MAIN -> Layouts.button_medium_main
            ButtonStyle.LARGE_MAIN -> Layouts.button_large_main
        }
    }
}
