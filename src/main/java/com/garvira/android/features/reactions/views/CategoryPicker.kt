/*
 * Builds a horizontal strip of reaction-category buttons, with a thin colored indicator bar under
 * each one. bindCategories inflates one view per category plus a matching spacer, and keeps both
 * in lists in category order; setting selectedIndex shows only the spacer at that position. Taps
 * are reported through categoryDidSelect with the category stored in the tapped view's tag.
 * Lifecycle attachments of the inner reaction views are released when the picker leaves the
 * window.
 */
package com.garvira.android.features.reactions.views

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TableLayout
import androidx.appcompat.widget.TooltipCompat
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.features.reactions.adapters.ReactionsPickerEpoxyController
import com.garvira.android.ui.ReactionView
import com.garvira.android.R

class CategoryPicker(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs),
    View.OnClickListener {

    /**
     * Height of the indicator bar: 4dp converted to pixels for this screen, for example 8px at
     * density 2.
     */
    private val spacingPx = TypedValue
        .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, resources.displayMetrics).toInt()
    private var spacers: MutableList<View> = mutableListOf()

    /**
     * Changing the index only moves the indicator and never calls categoryDidSelect.
     */
    var selectedIndex: Int = 0
        set(value) {
            field = value
            updateSelection()
        }

    private fun updateSelection() {
        spacers.forEachIndexed { index, view ->
            view.visibility = if (selectedIndex == index) View.VISIBLE else View.INVISIBLE
        }
    }

    var categoryDidSelect: ((ReactionsPickerEpoxyController.ReactionCategory) -> Unit)? = null
    private var categoryViews: ArrayList<View> = arrayListOf()

    fun bindCategories(
        lifecycleOwner: LifecycleOwner,
        categories: List<ReactionsPickerEpoxyController.ReactionCategory>
    ) {
        val spacingLayout = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        val reactionsLayout = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        categoryViews.clear()

        // Each category view and its spacer get width 0 with weight 1 in two rows of equal width.
        // With 4 categories on a 400px picker, each takes 100px, so every spacer lines up under
        // its own category.
        categories.forEach { currentCategory ->
            val it = View.inflate(context, R.layout.reactions_category_row, null)
            it.findViewById<ReactionView>(R.id.reactionView).attachLifecycle(lifecycleOwner)
            it.findViewById<ReactionView>(R.id.reactionView).character = currentCategory.emoji
            it.tag = currentCategory
            it.setOnClickListener(this)
            it.layoutParams = TableLayout.LayoutParams(0, TableLayout.LayoutParams.MATCH_PARENT, 1f)
            TooltipCompat.setTooltipText(it, context.getString(currentCategory.titleResId))
            this.categoryViews.add(it)
            reactionsLayout.addView(it)

            val spacer = View(context)
            spacer.apply {
                layoutParams = TableLayout.LayoutParams(
                    0,
                    spacingPx,
                    1f
                )
                setBackgroundColor(ResourcesCompat.getColor(resources, R.color.category_indicator, null))
                visibility = INVISIBLE
            }
            spacers.add(spacer)
            spacingLayout.addView(spacer)
        }

        // First spacer should always be visible
        spacers.first().visibility = View.VISIBLE

        addView(reactionsLayout)
        addView(spacingLayout)
    }

    override fun onClick(view: View?) {
        // bindCategories sets this tag to a ReactionCategory on every view given this listener, so
        // the cast holds for each tap.
        categoryDidSelect?.invoke(view?.tag as ReactionsPickerEpoxyController.ReactionCategory)
    }

    override fun onDetachedFromWindow() {
        categoryViews.forEach { it.findViewById<ReactionView>(R.id.reactionView).detachLifecycle() }
        categoryViews.clear()
        super.onDetachedFromWindow()
    }
}
