/*
 * A grid layout manager that reports no support for predictive item animations, so RecyclerView
 * skips its predictive pre-layout pass.
 */
package com.garvira.android.ui

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class UnpredictiveGridLayoutManager(
    context: Context,
    spanCount: Int = 1,
    orientation: Int = RecyclerView.VERTICAL,
    reverseLayout: Boolean = false,
) : GridLayoutManager(context, spanCount, orientation, reverseLayout) {

    /**
     * Matches the constructor RecyclerView uses for XML layoutManager attributes. It starts from
     * the defaults, then copies the parsed orientation, reverse, stack and span settings.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) :
            this(context) {
        val properties =
            RecyclerView.LayoutManager.getProperties(context, attrs, defStyleAttr, defStyleRes)
        orientation = properties.orientation
        reverseLayout = properties.reverseLayout
        stackFromEnd = properties.stackFromEnd
        spanCount = properties.spanCount
    }

    override fun supportsPredictiveItemAnimations(): Boolean = false
}
