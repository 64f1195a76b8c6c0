/*
 * Adds spacing around RecyclerView items through a pluggable OffsetProvider. getItemOffsets
 * collects each item's adapter position, view type and span details, asks the provider for
 * fractional offsets, and rounds them to whole pixels. With no provider, or when the provider
 * returns null, the offsets stay zero. Two providers are supplied: even spacing along a single
 * row, and spacing spread evenly across a grid.
 */
package com.garvira.android.components

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.roundToInt

class GridSpacingDecoration : RecyclerView.ItemDecoration() {
    /**
     * Read on every offset pass.
     */
    var offsetProvider: OffsetProvider? = null

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        // The base call zeroes outRect, so any early return leaves the item with no spacing.
        super.getItemOffsets(outRect, view, parent, state)

        // A view that is not a child of this RecyclerView gets no offsets.
        val holder = parent.findContainingViewHolder(view) ?: return
        val layoutParams = view.layoutParams as? GridLayoutManager.LayoutParams

        val spanIndex: Int
        val spanSize: Int
        val spanCount: Int
        // Layouts that are not grids count as one full-width span: index 0, size 1, count 1.
        if (layoutParams != null) {
            spanIndex = layoutParams.spanIndex
            spanSize = layoutParams.spanSize
            // Falls back to one span when the params are grid params but the layout manager is not
            // a GridLayoutManager.
            spanCount = (parent.layoutManager as? GridLayoutManager)?.spanCount ?: 1
        } else {
            spanIndex = 0
            spanSize = 1
            spanCount = 1
        }

        offsetProvider?.getOffsets(
            adapterPosition = holder.adapterPosition,
            viewType = holder.itemViewType,
            spanIndex = spanIndex,
            spanSize = spanSize,
            spanCount = spanCount
        )?.also {
            outRect.left = it.left.roundToInt()
            outRect.right = it.right.roundToInt()
            outRect.top = it.top.roundToInt()
            outRect.bottom = it.bottom.roundToInt()
        }
    }

    data class Offsets(
        val left: Double,
        val top: Double,
        val right: Double,
        val bottom: Double
    )

    interface OffsetProvider {
        fun getOffsets(
            adapterPosition: Int,
            viewType: Int,
            spanIndex: Int,
            spanSize: Int,
            spanCount: Int
        ): Offsets?
    }

    /**
     * Gives the first adapter item spacing on both sides and every other item spacing only on its
     * right, so inner gaps and both ends are equal; vertical offsets are zero.
     */
    open class UniformSpacing(private val spacing: Double) : OffsetProvider {
        override fun getOffsets(
            adapterPosition: Int,
            viewType: Int,
            spanIndex: Int,
            spanSize: Int,
            spanCount: Int
        ): Offsets = Offsets(
            left = if (adapterPosition == 0) spacing else 0.0,
            top = 0.0,
            right = spacing,
            bottom = 0.0
        )
    }

    /**
     * Splits the horizontal spacing so outer edges and inner gaps match. With spacing 12 and 3
     * spans, span 0 gets left 12 and right 4, span 1 gets 8 and 8, and span 2 gets 4 and 12, so
     * each inner gap is 4+8 or 8+4, which is 12. Span values outside the range get no horizontal
     * offset, and every item gets vertical spacing below it.
     */
    open class GridSpacing(
        private val horizontalSpacing: Double,
        private val verticalSpacing: Double
    ) : OffsetProvider {
        override fun getOffsets(
            adapterPosition: Int,
            viewType: Int,
            spanIndex: Int,
            spanSize: Int,
            spanCount: Int
        ): Offsets = Offsets(
            // Items evenly share the horizontal spacing
            left =
            if (spanIndex >= 0 && spanSize > 0 && spanCount > 0 && spanIndex + spanSize <= spanCount) {
                (horizontalSpacing * (spanCount - spanIndex) / spanCount)
            } else 0.0,
            right =
            if (spanIndex >= 0 && spanSize > 0 && spanCount > 0 && spanIndex + spanSize <= spanCount) {
                (horizontalSpacing * (spanIndex + spanSize) / spanCount)
            } else 0.0,
            top = 0.0,
            bottom = verticalSpacing
        )
    }
}
